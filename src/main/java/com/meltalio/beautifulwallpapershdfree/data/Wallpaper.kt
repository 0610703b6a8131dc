/*
 * Describes one wallpaper in three roles: a Room row keyed by file_name, an item the list adapter
 * can show, and a Parcelable that can pass between Android components. The nine constructor
 * properties are the stored fields. sortIndex sits in the class body, so the hand-written equals,
 * hashCode and toString leave it out, while the parcel form carries it as the last value.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order, so any
 * new field has to be added to both at the same position.
 */
package com.meltalio.beautifulwallpapershdfree.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.NonNull
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.meltalio.beautifulwallpapershdfree.adapter.WallpaperListAdapter

/**
 * The wallpaper entity, also used as a list item
 */

@Entity
data class Wallpaper(

    @NonNull @PrimaryKey @ColumnInfo(name = "file_name")
    val fileName: String,

    @NonNull @ColumnInfo(name = "category_name")
    val categoryName: String,

    @NonNull @ColumnInfo(name = "category_index")
    val categoryIndex: Int,

    @ColumnInfo(name = "location_original")
    val locationOriginal: String?,

    @ColumnInfo(name = "location_file_system")
    var locationFileSystem: String?,

    @ColumnInfo(name = "download_id")
    var downloadId: Long?,

    @NonNull @ColumnInfo(name = "is_rewarded")
    var isRewarded: Boolean,

    @NonNull @ColumnInfo(name = "is_favorite")
    var isFavorite: Boolean,

    @NonNull @ColumnInfo(name = "is_downloaded")
    var isDownloaded: Boolean): WallpaperListAdapter.ListItem(), Parcelable {

    /**
     * Rebuilds a wallpaper from the values writeToParcel wrote, reading them back in exactly that
     * order. A null downloadId was written as -1, so it comes back as -1L rather than null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte()) {
        // sortIndex is written last, so it is read only after the nine constructor values.
        sortIndex = parcel.readInt()
    }

    /**
     * Position used for ordering the item. It is not part of equality or the hash, so two rows
     * that differ only here compare equal.
     */
    var sortIndex: Int = 0

    // Override equal in place of standard auto-generated - need to exclude sortIndex from comparison
    override fun equals(other: Any?): Boolean {

        if (this === other) return true
        if (other !is Wallpaper) return false

        if (fileName != other.fileName) return false
        if (categoryName != other.categoryName) return false
        if (categoryIndex != other.categoryIndex) return false
        if (locationOriginal != other.locationOriginal) return false
        if (locationFileSystem != other.locationFileSystem) return false
        if (downloadId != other.downloadId) return false
        if (isRewarded != other.isRewarded) return false
        if (isFavorite != other.isFavorite) return false
        return isDownloaded == other.isDownloaded
    }

    /**
     * Combines the same nine fields that equals compares, so equal wallpapers always share a hash.
     * Null fields count as 0 and booleans as 1 or 0, and each step multiplies the running value by
     * 31.
     */
    override fun hashCode(): Int {
        var result = fileName.hashCode()
        result = 31 * result + categoryName.hashCode()
        result = 31 * result + categoryIndex
        result = 31 * result + (locationOriginal?.hashCode() ?: 0)
        result = 31 * result + (locationFileSystem?.hashCode() ?: 0)
        result = 31 * result + (downloadId?.hashCode() ?: 0)
        result = 31 * result + (if (isRewarded) 1 else 0)
        result = 31 * result + (if (isFavorite) 1 else 0)
        result = 31 * result + (if (isDownloaded) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "Wallpaper(fileName=$fileName, categoryName=$categoryName, categoryIndex=$categoryIndex, locationOriginal=$locationOriginal, locationFileSystem=$locationFileSystem, downloadId=$downloadId, isRewarded=$isRewarded, isFavorite=$isFavorite, isDownloaded=$isDownloaded)"
    }

    /**
     * The field order here defines the parcel layout that the Parcel constructor reads back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fileName)
        parcel.writeString(categoryName)
        parcel.writeInt(categoryIndex)
        parcel.writeString(locationOriginal)
        parcel.writeString(locationFileSystem)
        parcel.writeLong(downloadId?: -1L)
        parcel.writeByte(if (isRewarded) 1 else 0)
        parcel.writeByte(if (isFavorite) 1 else 0)
        parcel.writeByte(if (isDownloaded) 1 else 0)
        parcel.writeInt(sortIndex)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up the creator through a static CREATOR field, which this companion object
     * named CREATOR provides. createFromParcel simply delegates to the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<Wallpaper> {
        override fun createFromParcel(parcel: Parcel): Wallpaper? {
            return Wallpaper(parcel)
        }

        override fun newArray(size: Int): Array<Wallpaper?> {
            return arrayOfNulls(size)
        }
    }
}
