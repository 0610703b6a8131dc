/*
 * Drives OptionActivity, which shows the saved background.png in a crop view. It applies the
 * picture as the system wallpaper in one of three modes, or as a contact photo. setUp writes a 300
 * by 200 red picture, as the editor's Save would, and registers ContactsProvider at the contacts
 * authority, so contact picks read and write real rows. Tests check the bitmap WallpaperManager
 * receives, the photo rows, the toasts and the rate dialog offered two seconds after a success.
 */
package com.meltalio.beautifulwallpapershdfree

import android.Manifest
import android.app.Activity
import android.app.WallpaperManager
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.isseiaoki.simplecropview.CropImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import standin.ContactsProvider
import java.io.File

/** J8 and J9: crop modes, set as wallpaper, set as contact photo, the rate dialog. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OptionTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        freshInstall()
        // background.png as the editor's Save leaves it: a landscape picture.
        File(app.getExternalFilesDir(null), "background.png").outputStream().use {
            // The picture is one uniform colour, so the mode checks only need to tell picture from
            // black.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.JPEG, 95, it)
        }
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
    }

    private fun open() = Robolectric.buildActivity(OptionActivity::class.java).setup().get()

    private fun icon(option: OptionActivity, id: Int) = shadowOf(option.findViewById<ImageView>(id).drawable).createdFromResId

    /** Applies in the given mode and returns the bitmap the phone's WallpaperManager received. */
    private fun apply(option: OptionActivity, modeButton: Int): Bitmap {
        option.findViewById<ImageView>(modeButton).performClick()
        option.findViewById<Button>(ViewIds.btnWallpaper).performClick()
        // Applying runs in the background, and the success toast marks that WallpaperManager has
        // the new bitmap.
        waitFor { ShadowToast.getTextOfLatestToast() == option.getString(R.string.toast_wallpaper_set) }
        // Clearing the toast makes the next apply wait for its own toast rather than match this
        // one.
        ShadowToast.reset()
        return shadowOf(WallpaperManager.getInstance(option)).getBitmap(WallpaperManager.FLAG_SYSTEM)!!
    }

    @Test
    fun applySetsTheWallpaperPerModeAndOffersToRateOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER) // granted at install
        val option = open()
        val crop = option.findViewById<CropImageView>(ViewIds.cropImageView)
        // The crop frame starts out covering the whole 300-pixel width.
        assertEquals(300, crop.croppedBitmap!!.width)
        assertEquals(listOf(R.drawable.entire_select, R.drawable.scroll_normal, R.drawable.fit_normal),
            listOf(ViewIds.entire, ViewIds.scroll, ViewIds.fit).map { icon(option, it) })
        val (width, height) = option.screenWidth to option.screenHeight

        // Entire: the whole picture across the screen's width, black above and below.
        val entire = apply(option, ViewIds.entire)
        assertEquals(width to height, entire.width to entire.height)
        assertEquals(Color.BLACK, entire.getPixel(0, 0))
        // A 300 by 200 picture scaled to screen width w is 2w/3 high. On a taller screen the top
        // row stays black and the centre is red.
        assertNotEquals(Color.BLACK, entire.getPixel(width / 2, height / 2))

        // The rate dialog two seconds later; Yes opens the store page and is stored.
        idle(2100)
        val rate = ShadowDialog.getLatestDialog() as AlertDialog
        rate.findViewById<View>(R.id.btnYes)!!.performClick()
        // Yes opens a view intent whose uri ends with the package name, the store page.
        assertTrue(startedFrom(option).any { it.action == Intent.ACTION_VIEW && it.data.toString().endsWith(option.packageName) })

        // Scroll: the centred square, screen-high. Fit: the screen-ratio frame fills the screen.
        val scroll = apply(option, ViewIds.scroll)
        assertEquals(R.drawable.scroll_select, icon(option, ViewIds.scroll))
        assertEquals(height to height, scroll.width to scroll.height)
        val fit = apply(option, ViewIds.fit)
        assertEquals(listOf(R.drawable.entire_normal, R.drawable.scroll_normal, R.drawable.fit_select),
            listOf(ViewIds.entire, ViewIds.scroll, ViewIds.fit).map { icon(option, it) })
        assertEquals(width to height, fit.width to fit.height)
        // Fit crops the picture to the screen's ratio, so even the corner is picture, not black.
        assertNotEquals(Color.BLACK, fit.getPixel(0, 0))

        // A new start with the answer stored offers no rate dialog.
        freshInstall()
        ShadowDialog.reset()
        apply(open(), ViewIds.entire)
        idle(2100)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun applyGoesOnAfterLeavingAndAFailedDrawSetsNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER)
        // AsyncTask work queues on this executor and runs only at runAll, so the screen can be
        // destroyed before the apply work starts.
        val worker = PausedExecutorService() // holds the apply task until the screen is left
        ShadowPausedAsyncTask.overrideExecutor(worker)
        val controller = Robolectric.buildActivity(OptionActivity::class.java).setup()
        val (width, height) = controller.get().screenWidth to controller.get().screenHeight
        controller.get().findViewById<Button>(ViewIds.btnWallpaper).performClick()
        // The work then runs with the screen gone, and must still set the wallpaper and show the
        // toast.
        controller.pause().stop().destroy()
        worker.runAll()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.toast_wallpaper_set), ShadowToast.getTextOfLatestToast())
        val set = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM)!!
        assertNotEquals(Color.BLACK, set.getPixel(width / 2, height / 2))

        // Scroll mode while the crop view has no picture: an error, and the wallpaper stays.
        ShadowToast.reset()
        val option = open()
        // With no drawable, the crop view has nothing to cut in scroll mode.
        option.findViewById<CropImageView>(ViewIds.cropImageView).setImageDrawable(null)
        option.findViewById<ImageView>(ViewIds.scroll).performClick()
        option.findViewById<Button>(ViewIds.btnWallpaper).performClick()
        // The executor override is still in force, so this apply also waits for runAll.
        worker.runAll()
        waitFor { option.findViewById<View>(ViewIds.loadingLayout).visibility == View.GONE }
        assertEquals(option.getString(R.string.error_msg), ShadowToast.getTextOfLatestToast())
        // assertSame checks that the exact bitmap set earlier is still the system wallpaper, so
        // nothing replaced it.
        assertSame(set, shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM))
    }

    private fun addRawContact(contactId: Long) {
        // A raw contact linked to the given contact id; the last test shows a contact without one
        // gets no photo row.
        app.contentResolver.insert(RawContacts.CONTENT_URI, ContentValues().apply { put(RawContacts.CONTACT_ID, contactId) })
    }

    /**
     * Reads every Data row's id and photo blob until moveToNext fails; use closes the cursor.
     */
    private fun photoRows() = app.contentResolver.query(Data.CONTENT_URI, arrayOf(Data._ID, Photo.PHOTO), null, null, null)!!.use { cursor ->
        generateSequence { if (cursor.moveToNext()) cursor.getLong(0) to cursor.getBlob(1) else null }.toList()
    }

    /** The contacts app answers the pick with contact contactId. */
    private fun pickContact(option: OptionActivity, contactId: Long) {
        option.findViewById<Button>(ViewIds.btnContacts).performClick()
        val pick = startedFrom(option).single { it.action == Intent.ACTION_PICK }
        // The result uri is the contacts content uri with the id appended.
        shadowOf(option).receiveResult(pick, Activity.RESULT_OK, Intent().setData(ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath("$contactId").build()))
    }

    @Test
    fun contactPhotoIsInsertedThenUpdated() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        addRawContact(7)
        val option = open()
        pickContact(option, 7)
        assertEquals(option.getString(R.string.complete), ShadowToast.getTextOfLatestToast())
        val first = photoRows().single()
        val photo = BitmapFactory.decodeByteArray(first.second, 0, first.second.size)
        // The stored photo is scaled to a MAX_PHOTO_SIZE square.
        assertEquals(ContactsProvider.MAX_PHOTO_SIZE to ContactsProvider.MAX_PHOTO_SIZE, photo.width to photo.height)
        idle(2100)
        assertTrue(ShadowDialog.getLatestDialog().isShowing) // the rate dialog, as after Apply

        pickContact(option, 7)
        // The second pick updates the existing row: there is still one row, with the same id.
        assertEquals(first.first, photoRows().single().first)
    }

    @Test
    fun contactsPermissionBranches() {
        val option = open()
        // Denied with rationale still allowed: denied toast; denied for good: never-ask-again toast.
        option.findViewById<Button>(ViewIds.btnContacts).performClick()
        // The contacts button requests its permissions with code 3.
        assertEquals(3, shadowOf(option).lastRequestedPermission.requestCode)
        // With a rationale still allowed, a denial shows permission_storage_denied.
        shadowOf(option.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true)
        answerPermission(option, granted = false)
        assertEquals(option.getString(R.string.permission_storage_denied), ShadowToast.getTextOfLatestToast())

        // The rationale dialog leads to the request; granted, the contact picker opens.
        option.findViewById<Button>(ViewIds.btnContacts).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<Button>(R.id.btnYes)!!.performClick()
        // Because a rationale is allowed, the second click showed the rationale dialog first, and
        // its Yes made this request.
        answerPermission(option, granted = true)
        assertTrue(startedFrom(option).any { it.action == Intent.ACTION_PICK })

        // Revoked with the rationale off, a denial shows the never-ask-again toast.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        shadowOf(option.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, false)
        option.findViewById<Button>(ViewIds.btnContacts).performClick()
        answerPermission(option, granted = false)
        assertEquals(option.getString(R.string.permission_storage_never_ask_again), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun contactWithoutRawContactStoresNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        val option = open()
        pickContact(option, 42)
        assertTrue(photoRows().isEmpty())
        // Contact 42 has no raw contact, so no photo row is written and no completion toast
        // appears.
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
