/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: an in-memory SQLite store answering the calls OptionActivity makes (the largest photo
 * size, raw contacts by contact id, photo data rows: query, insert, update). Tests and the start
 * example register it as the host would; the app's manifest does not.
 */
package standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.DisplayPhoto
import android.provider.ContactsContract.RawContacts

class ContactsProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE raw_contacts (${RawContacts._ID} INTEGER PRIMARY KEY, ${RawContacts.CONTACT_ID} INTEGER)")
        db.execSQL("CREATE TABLE data (${Data._ID} INTEGER PRIMARY KEY, ${Data.RAW_CONTACT_ID} INTEGER, " +
                "${Data.MIMETYPE} TEXT, ${Data.IS_SUPER_PRIMARY} INTEGER, ${Data.DATA15} BLOB)")
        return true
    }

    /** raw_contacts or data, from the URI's first path segment. */
    private fun table(uri: Uri) = uri.pathSegments[0]

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        if (uri == DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI) {
            return MatrixCursor(arrayOf(DisplayPhoto.DISPLAY_MAX_DIM)).apply { addRow(arrayOf(MAX_PHOTO_SIZE)) }
        }
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert(table(uri), null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) =
        db.update(table(uri), values, selection, selectionArgs)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) =
        db.delete(table(uri), selection, selectionArgs)

    override fun getType(uri: Uri): String? = null

    companion object {
        /** The largest photo edge this stand-in keeps, in pixels. */
        const val MAX_PHOTO_SIZE = 256
    }
}
