package com.meltalio.beautifulwallpapershdfree.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Upsert

/**
 * the DAO pattern class.
 */
@Dao
interface WallpaperDao {

    /**
     * The default conflict strategy aborts, so inserting a file_name that already exists throws
     * instead of replacing the row.
     */
    @Insert
    fun insertAll(wallpapers: ArrayList<Wallpaper>)

    /**
     * Rewrites the stored rows of these wallpapers (same file_name) in place, so they keep their
     * rowid and with it their place in the unordered queries below.
     */
    @Upsert
    fun insertArray(wallpapers: Array<Wallpaper>)

    @Query("SELECT * FROM wallpaper WHERE category_index == :category")
    fun getByCategory(category: Int): List<Wallpaper>

    @Query("DELETE FROM wallpaper")
    fun deleteAll()

    @Query("SELECT * FROM wallpaper")
    fun observeAll(): LiveData<List<Wallpaper>>

    @Query("SELECT * FROM wallpaper WHERE is_favorite == 1")
    fun observeAllFavorites(): LiveData<List<Wallpaper>>

    /**
     * Category values come from getCategory: 1 to 3 for the catalog blocks and 0 for an index
     * outside them.
     */
    @Query("SELECT COUNT(file_name) FROM wallpaper WHERE category_index == :category")
    fun countByCategory(category: Int): Int
}
