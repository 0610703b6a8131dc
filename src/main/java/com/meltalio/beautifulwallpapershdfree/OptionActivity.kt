/*
 * Turns the image saved as background.png in the app's external files folder into either the
 * device wallpaper or a contact's photo. setupViews decodes that file once into sourceBitmap,
 * shows it in a CropImageView and selects crop mode 1; the three mode icons then reshape the crop
 * frame through updateCropMode. The wallpaper and contacts buttons go through the permission
 * dispatcher, whose @NeedsPermission targets are onApplyClicked and pickContact. The wallpaper
 * path sizes the chosen region in an AsyncTask with createScaledBackground and passes it to
 * WallpaperManager. The contact path scales sourceBitmap to the provider's largest photo size and
 * writes it as a JPEG into the contacts data table. Either path may end in a delayed rate dialog,
 * and onDestroy waits for running tasks before recycling sourceBitmap.
 */
package com.meltalio.beautifulwallpapershdfree

import android.Manifest
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.ContactsContract
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.exifinterface.media.ExifInterface

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.isseiaoki.simplecropview.CropImageView
import com.meltalio.beautifulwallpapershdfree.ads.AppUtils
import com.meltalio.beautifulwallpapershdfree.ads.NativeAdHelper
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream

class OptionActivity : SlideMenuActivity() {

    /**
     * Selected crop mode: 1 uses the whole image, 2 a square frame and 3 a frame in the screen's
     * aspect ratio; the apply task reads it on its worker thread to choose how the wallpaper is
     * built.
     */
    private var cropMode: Int = 1
    private var sourceBitmap: Bitmap? = null
    /**
     * How many applyWallpaper tasks may still draw sourceBitmap; while any does, onDestroy leaves
     * its recycling to the last of them.
     */
    private var applyTasksRunning = 0
    /**
     * Square contact photo from the last pick, kept in a field so onDestroy can recycle it.
     */
    private var scaledBitmap: Bitmap? = null
    /**
     * Screen size in pixels from AppUtils, set in setupViews before the first updateCropMode call,
     * which needs it for mode 3's ratio.
     */
    var screenHeight: Int = 0
        private set
    var screenWidth: Int = 0
        private set
    /**
     * Assigned in onCreate before setupViews runs, since lateinit throws if it is read first.
     */
    private lateinit var mContext: Context
    /**
     * Set in setupViews; the task's null-checked calls skip the wallpaper steps if it is still
     * null.
     */
    private var wallpaperManager: WallpaperManager? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.option_layout)

        setSupportActionBar(findViewById(ViewIds.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)


        mContext = this

        setupSlideMenu()

        // Show native ad
        val adLayout = findViewById<FrameLayout>(ViewIds.adPlaceholder)

        // Uses whatever ad AdFetcher already holds instead of loading one here; setupViews later
        // hides this placeholder when there is no network.
        NativeAdHelper.showNativeAd(this, adLayout, AdFetcher.getCachedAd())


        // Runs last because it reads mContext and the toolbar views set up above.
        setupViews()



    }



    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        // The framework's handling comes first, and then the result goes to the dispatcher.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result to the dispatcher in PermissionUtilsKt.kt, which runs the
        // @NeedsPermission method on grant or the denied and never-ask callbacks otherwise.
        onRequestPermissionsResult(requestCode, grantResults)
    }



    private fun setupViews() {

        findViewById<ImageView>(ViewIds.imgMenu).setOnClickListener {
            if (!isMenuOpen()) {
                openMenu(R.id.menuContainer,  findViewById(ViewIds.imgMenu))
            } else {
                closeMenu()
            }
        }

        findViewById<Button>(ViewIds.btnContacts).setOnClickListener {
            // The dispatcher calls pickContact only once the contacts permissions are granted.
            requestContactsPermission()
        }
        findViewById<Button>(ViewIds.btnWallpaper).setOnClickListener {
            requestWallpaperPermission()
        }


        // The icons map to modes out of visual order: entire is 1, fit is 3 and scroll is 2,
        // matching the branches of updateCropMode and the apply task.
        findViewById<ImageView>(ViewIds.entire).setOnClickListener { updateCropMode(1) }
        findViewById<ImageView>(ViewIds.fit).setOnClickListener { updateCropMode(3) }
        findViewById<ImageView>(ViewIds.scroll).setOnClickListener { updateCropMode(2) }

        if (!AppUtils.isNetworkConnected(mContext)) {
            findViewById<View>(ViewIds.adPlaceholder).visibility = View.GONE
        }

        wallpaperManager = WallpaperManager.getInstance(mContext)

        screenWidth = AppUtils.getScreenWidth(mContext)
        screenHeight = AppUtils.getScreenHeight(mContext)


        val loadingLayout = findViewById<ConstraintLayout>(ViewIds.loadingLayout)
        loadingLayout.visibility = View.GONE

        // Both branches read the same fixed file; if it cannot be decoded the exception is not
        // caught here and setupViews stops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            val baseFoler: String? =
                getExternalFilesDir(null)?.absolutePath

            Log.d("baseFoler", baseFoler.toString())
            val source = ImageDecoder.createSource(
                contentResolver,
                Uri.fromFile(File("$baseFoler/background.png"))
            )
            // ImageDecoder returns an immutable bitmap by default; requiring a mutable one also
            // rules out hardware memory, so later software drawing and compressing can read its
            // pixels.
            sourceBitmap = ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
                decoder.isMutableRequired = true
            }
        } else {


            val baseFoler: String? =
                getExternalFilesDir(null)?.absolutePath

            sourceBitmap =
                MediaStore.Images.Media.getBitmap(
                    contentResolver,
                    Uri.fromFile(File("$baseFoler/background.png"))
                )

            // Only IOException is caught; it is reported and the screen carries on with the bitmap
            // already decoded above.
            try {
                val inputStream: InputStream? =
                    mContext.contentResolver.openInputStream(
                        Uri.parse(
                            baseFoler + "/background.png"
                        )
                    )
                inputStream.use { input ->
                    // the parsed result is not used
                    ExifInterface(input!!)
                }
            } catch (ex: IOException) {
                FirebaseCrashlytics.getInstance().recordException(ex)
                ex.printStackTrace()
            }
        }


        // The image is set before the crop frame is configured by setupCropImage and
        // updateCropMode.
        findViewById<CropImageView>(ViewIds.cropImageView).setImageBitmap(sourceBitmap)

        setupCropImage()

        // set entire radion button as default
        updateCropMode(1)
    }



    /**
     * Both the Yes and No buttons of the rate dialog store 1 under userRate; the default 0 means
     * the user has never answered.
     */
    private fun hasUserRated(): Boolean {
        val rateStatus = AppPrefs.getInt(mContext, AppPrefs.rateKey, 0, "userRate")
        return rateStatus == 1
    }



    /**
     * Stores the mode for the apply task, highlights the matching icon and reshapes the crop
     * frame. Mode 1 fits the frame to the whole image with handles hidden; mode 2 forces a square
     * of at least 200dp; mode 3 locks the frame to screenWidth:screenHeight with a 100dp minimum.
     * Any other value only stores the mode, which the task then turns into a null wallpaper and an
     * error toast.
     */
    private fun updateCropMode(cropMode: Int) {
        this.cropMode = cropMode
        when (cropMode) {
            1 -> {
                findViewById<ImageView>(ViewIds.entire).setImageResource(R.drawable.entire_select)
                findViewById<ImageView>(ViewIds.scroll).setImageResource(R.drawable.scroll_normal)
                findViewById<ImageView>(ViewIds.fit).setImageResource(R.drawable.fit_normal)
                findViewById<CropImageView>(ViewIds.cropImageView).setInitialFrameScale(1F)
                findViewById<CropImageView>(ViewIds.cropImageView)
                    .setHandleShowMode(CropImageView.ShowMode.NOT_SHOW)
                findViewById<CropImageView>(ViewIds.cropImageView).setEnabled(true)
                findViewById<CropImageView>(ViewIds.cropImageView)
                    .setCropMode(CropImageView.CropMode.FIT_IMAGE)
            }
            2 -> {
                findViewById<ImageView>(ViewIds.entire).setImageResource(R.drawable.entire_normal)
                findViewById<ImageView>(ViewIds.scroll).setImageResource(R.drawable.scroll_select)
                findViewById<ImageView>(ViewIds.fit).setImageResource(R.drawable.fit_normal)
                findViewById<CropImageView>(ViewIds.cropImageView).setInitialFrameScale(1F)
                findViewById<CropImageView>(ViewIds.cropImageView)
                    .setHandleShowMode(CropImageView.ShowMode.SHOW_ALWAYS)
                findViewById<CropImageView>(ViewIds.cropImageView).setMinFrameSizeInDp(200)
                findViewById<CropImageView>(ViewIds.cropImageView).setEnabled(true)
                findViewById<CropImageView>(ViewIds.cropImageView)
                    .setCropMode(CropImageView.CropMode.SQUARE)
            }
            3 -> {
                findViewById<ImageView>(ViewIds.entire).setImageResource(R.drawable.entire_normal)
                findViewById<ImageView>(ViewIds.scroll).setImageResource(R.drawable.scroll_normal)
                findViewById<ImageView>(ViewIds.fit).setImageResource(R.drawable.fit_select)
                findViewById<CropImageView>(ViewIds.cropImageView).setInitialFrameScale(1F)
                findViewById<CropImageView>(ViewIds.cropImageView)
                    .setHandleShowMode(CropImageView.ShowMode.SHOW_ALWAYS)
                findViewById<CropImageView>(ViewIds.cropImageView).setMinFrameSizeInDp(100)
                findViewById<CropImageView>(ViewIds.cropImageView).setCropEnabled(true)
                // On a 1080x1920 screen the frame keeps a 9:16 shape, so a crop scaled by height
                // in the apply task fills the screen with no margins.
                findViewById<CropImageView>(ViewIds.cropImageView).setCustomRatio(screenWidth, screenHeight)
            }
        }
    }



    /**
     * The PermissionRequest is passed on so the dialog can proceed to the system prompt or cancel
     * it.
     */
    @OnShowRationale(Manifest.permission.SET_WALLPAPER)
    fun showPermissionRationale(request: PermissionRequest) {
        AppUtils.showPermissionDialog(R.string.permission_storage_rationale, request, this)
    }

    @OnPermissionDenied(Manifest.permission.SET_WALLPAPER)
    fun onWallpapersPermissionDenied() {
        Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_SHORT).show()
    }

    @OnNeverAskAgain(Manifest.permission.SET_WALLPAPER)
    fun onWallpapersPermissionNeverAskAgain() {
        Toast.makeText(this, R.string.permission_storage_never_ask_again,
                Toast.LENGTH_SHORT).show()
    }


    /**
     * The contacts callbacks reuse the storage-permission strings.
     */
    @OnShowRationale(Manifest.permission.WRITE_CONTACTS)
    fun showContactsPermissionRationale(request: PermissionRequest) {
        AppUtils.showPermissionDialog(R.string.permission_storage_rationale, request, this)
    }

    @OnPermissionDenied(Manifest.permission.WRITE_CONTACTS)
    fun onContactsPermissionDenied() {
        Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_SHORT).show()
    }

    @OnNeverAskAgain(Manifest.permission.WRITE_CONTACTS)
    fun onContactsPermissionNeverAskAgain() {
        Toast.makeText(this, R.string.permission_storage_never_ask_again, Toast.LENGTH_SHORT).show()
    }

    // Create and launch the contact picking activity.
    @NeedsPermission(Manifest.permission.WRITE_CONTACTS)
    fun pickContact() {
        // Picking from the contacts content type returns a contact URI whose last segment
        // onActivityResult takes as the contact id; request code 4 is the one it matches.
        val i = Intent(Intent.ACTION_PICK)
        i.type = ContactsContract.Contacts.CONTENT_TYPE
        try {
            // With no activity to handle the pick, ActivityNotFoundException is reported and its
            // message shown through the application context.
            startActivityForResult(i, 4)
        } catch (e: ActivityNotFoundException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Toast.makeText(BaseApplication.getInstance(), e.message.toString(),
                    Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Asks the contacts provider for the largest display photo edge in pixels, used as both sides
     * of the square contact photo. The return inside try leaves only after finally closes the
     * cursor; 96 is used only below ICE_CREAM_SANDWICH, where that URI is not available.
     */
    private fun getMaxPhotoDimension(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            val cursor = contentResolver?.query(ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI,
                    arrayOf(ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM), null, null, null)
            try {
                cursor!!.moveToFirst()
                return cursor.getInt(0)
            } finally {
                cursor!!.close()
            }
        } else {
            // a reasonable maximum is otherwise 96
            96
        }
    }


    /**
     * Scales each axis on its own to scaledWidth x scaledHeight, so aspect ratio is not kept: a
     * 1080x1920 source asked for 720x720 is scaled by 0.667 across and 0.375 down. Height comes
     * before width in the parameters; the only caller passes equal values. A null bitmap throws at
     * the !!.
     */
    private fun scaleBitmap(bitmap: Bitmap?, scaledHeight: Int, scaledWidth: Int): Bitmap {
        val width: Int = bitmap!!.width
        val height: Int = bitmap.height
        val matrix = Matrix()
        // resize the bitmap
        matrix.postScale(scaledWidth / width.toFloat(), scaledHeight / height.toFloat())
        // recreate the new Bitmap
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false)
    }


    /**
     * Maps a contact id to the URI of its first matching raw contact, or null when none matches;
     * saveContactPhoto needs the raw contact because photo rows belong to raw contacts.
     */
    private fun findRawContactUri(context: Context, id: String?): Uri? {
        val cursor = context.contentResolver
            .query(ContactsContract.RawContacts.CONTENT_URI, arrayOf(ContactsContract.RawContacts._ID),
                    ContactsContract.RawContacts.CONTACT_ID + " = ?", arrayOf(id.toString()), null)
        // A cursor with no rows reports after-last, so an unknown id falls through to return null.
        if (!cursor!!.isAfterLast) {
            cursor.moveToFirst()
            val contactId = cursor.getLong(0)
            val uri = ContactsContract.RawContacts.CONTENT_URI
                .buildUpon()
                .appendPath(contactId.toString())
                .build()
            cursor.close()
            return uri
        }
        cursor.close()
        return null
    }


    /**
     * Writes the compressed photo as the raw contact's photo data row, replacing the existing
     * photo row or adding one, then shows a toast and maybe the rate dialog. Without a raw contact
     * it only logs and returns.
     */
    private fun saveContactPhoto(contactId: String?, stream: ByteArrayOutputStream) {
        val mResolver: ContentResolver = contentResolver

        val rawContactUri: Uri? = findRawContactUri(this, contactId)
        if (rawContactUri == null) {
            Log.e("rawContactUri", "is null")
            return
        }
        val values = ContentValues()
        var photoRow = -1
        // Selects the raw contact's rows of the photo MIME type; the id is a parsed number and the
        // type a framework constant.
        val where = ContactsContract.Data.RAW_CONTACT_ID +
                " == " + ContentUris.parseId(rawContactUri) + " AND " + ContactsContract.Data.MIMETYPE +
                "=='" +
                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'"
        val cursor = mResolver.query(ContactsContract.Data.CONTENT_URI,
                null, where, null, null)
        val idIdx = cursor!!.getColumnIndexOrThrow(ContactsContract.Data._ID)

        // Only the first photo row is updated; photoRow stays -1 when the contact has none.
        if (cursor.moveToFirst()) {
            photoRow = cursor.getInt(idIdx)
        }
        cursor.close()

        values.put(ContactsContract.Data.RAW_CONTACT_ID,
                ContentUris.parseId(rawContactUri))
        // Super primary marks this photo as the primary one across the aggregated contact.
        values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
        values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray())
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)

        try {
            // An existing row is updated by its _ID; otherwise a new photo row is inserted with
            // the same values.
            if (photoRow >= 0) {
                mResolver.update(ContactsContract.Data.CONTENT_URI, values,
                        ContactsContract.Data._ID + " = " + photoRow, null)
            } else {
                mResolver.insert(ContactsContract.Data.CONTENT_URI, values)
            }
            Toast.makeText(mContext, getString(R.string.complete), Toast.LENGTH_SHORT).show()

            // Show rate dialog
            if (!BaseApplication.isAdLoading() && !hasUserRated()) {
                showRateDialog()
            }

        } catch (ee: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ee)
            Toast.makeText(mContext, getString(R.string.error_msg), Toast.LENGTH_SHORT).show()
            ee.printStackTrace()
        }
    }


    /**
     * Only a successful pick with request code 4 is handled; a cancelled pick does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                4 -> {
                    val result = intent?.data
                    val contactId: String? = result?.lastPathSegment

                    // With a provider maximum of 720, sourceBitmap becomes a 720x720 bitmap and is
                    // written as JPEG at quality 80.
                    val largestDimension = getMaxPhotoDimension()
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    scaledBitmap = scaleBitmap(sourceBitmap, largestDimension, largestDimension)
                    scaledBitmap?.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)
                    saveContactPhoto(contactId, byteArrayOutputStream)
                }
            }
        }
    }


    /**
     * Reached only through the dispatcher once SET_WALLPAPER is granted.
     */
    @NeedsPermission(Manifest.permission.SET_WALLPAPER)
    fun onApplyClicked() {
        applyWallpaper()
    }


    /**
     * Shows the loading overlay, builds the wallpaper off the main thread and hides the overlay in
     * onPostExecute.
     */
    private fun applyWallpaper() {
        val loadingLayout = findViewById<ConstraintLayout>(ViewIds.loadingLayout)
        loadingLayout.visibility = View.VISIBLE

        val applyWallpaperTask = object : AsyncTask<Any?, Void?, Pair<Boolean, String?>>() {

            override fun doInBackground(vararg params: Any?): Pair<Boolean, String?> {


                val wallpaperBitmap: Bitmap?

                when (cropMode) {
                    // The whole source is drawn at screen width and centred vertically, ignoring
                    // the crop frame.
                    1 -> {
                        wallpaperBitmap = createScaledBackground(sourceBitmap, screenWidth, screenHeight, "entire")
                        // Declares a screen-sized wallpaper with a single offset step, matching
                        // the screen-sized bitmap; mode 2 makes neither call.
                        wallpaperManager?.setWallpaperOffsetSteps(1f,1f)
                        wallpaperManager?.suggestDesiredDimensions(screenWidth,screenHeight)
                    }
                    // The square crop is drawn onto a screenHeight x screenHeight canvas: an
                    // 800x800 crop on a 1920-tall screen scales by 2.4 to 1920x1920 with no
                    // horizontal offset, so the result is wider than the screen.
                    2 -> wallpaperBitmap = createScaledBackground(findViewById<CropImageView>(ViewIds.cropImageView).croppedBitmap, screenHeight, screenHeight, "fit")
                    3 -> {
                        // The crop already has the screen's shape, so scaling by height fills the
                        // canvas: a 540x960 crop scales by 2 to 1080x1920 with a zero offset.
                        wallpaperBitmap = createScaledBackground(findViewById<CropImageView>(ViewIds.cropImageView).croppedBitmap, screenWidth, screenHeight, "fit")
                        wallpaperManager?.setWallpaperOffsetSteps(1f,1f)
                        wallpaperManager?.suggestDesiredDimensions(screenWidth,screenHeight)
                    }
                    else -> wallpaperBitmap = null
                }

                // The pair holds success and a message; a null bitmap or an exception from
                // setBitmap becomes false with its text.
                return try {
                    wallpaperBitmap?.let {
                        wallpaperManager?.setBitmap(it)
                        Pair(true, "")
                    } ?: run {
                        Pair(false, "image was null")
                    }
                } catch (e: Exception) {
                    Pair(false, e.localizedMessage)
                }
            }

            // Runs on the main thread, so it may touch the overlay and show toasts.
            override fun onPostExecute(result: Pair<Boolean, String?>) {
                super.onPostExecute(result)
                val success = result.first
                val throwable = result.second
                loadingLayout.visibility = View.GONE
                // The count drops before the check, so the last task to finish after onDestroy is
                // the one that recycles sourceBitmap.
                applyTasksRunning--
                if (isDestroyed && applyTasksRunning == 0) sourceBitmap?.recycle()

                if (success) {
                    Toast.makeText(mContext, mContext.getString(R.string.toast_wallpaper_set), Toast.LENGTH_SHORT).show()

                    // Show rate dialog
                    if (!BaseApplication.isAdLoading() && !hasUserRated()) {
                        showRateDialog()
                    }
                } else {
                    // The second value is a message string, so it is wrapped in a new Exception
                    // for Crashlytics.
                    FirebaseCrashlytics.getInstance().recordException(Exception(throwable))
                    Toast.makeText(mContext, getString(R.string.error_msg), Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Counted before execute, so onDestroy sees the task as running from the moment it starts.
        applyTasksRunning++
        applyWallpaperTask.execute()
    }


    /**
     * Shows the rate dialog two seconds after a successful save or apply.
     */
    private fun showRateDialog() {
        Handler().postDelayed({
            // The activity may have been left during the delay; the dialog then is not shown.
            if (isFinishing) return@postDelayed

            // Sets the flag that both callers check, so later completions skip the dialog while it
            // stays set.
            BaseApplication.setAdLoading(true)
            val dialog: AlertDialog = MaterialAlertDialogBuilder(this, R.style.RoundedMaterialDialog)
                    .setView(R.layout.dialog_rate)
                    .show()

            dialog.findViewById<TextView>(R.id.dialogText)?.setText(R.string.rate_title)

            // Not now stores nothing, so the dialog can come back after the next success.
            dialog.findViewById<Button>(R.id.btnNotNow)?.setOnClickListener {
                dialog.dismiss()
            }

            dialog.findViewById<LinearLayout>(R.id.btnYes)?.setOnClickListener {
                // Opens this app's own store page, then records the answer so hasUserRated returns
                // true.
                AppUtils.openAppPage(mContext, getPackageName())

                AppPrefs.putInt(mContext, AppPrefs.rateKey, 1, "userRate")
                dialog.dismiss()
            }


            // No records the same value as Yes, so the dialog is not offered again.
            dialog.findViewById<LinearLayout>(R.id.btnNo)?.setOnClickListener {
                AppPrefs.putInt(mContext, AppPrefs.rateKey, 1, "userRate")
                dialog.dismiss()
            }
        }, 2000)
    }

    /**
     * Draws the bitmap scaled uniformly onto a new mwidth x mheight RGB_565 canvas, which has no
     * alpha and uses 2 bytes per pixel. "entire" matches the width and centres vertically; "fit"
     * matches the height and centres horizontally. Null is returned when the canvas cannot be
     * allocated or drawing fails.
     */
    fun createScaledBackground(bitmap: Bitmap?, mwidth: Int, mheight: Int, scalling: String): Bitmap?
    {
        // Called from the apply task's worker thread, so its toasts are posted with runOnUiThread.
        var background: Bitmap? = null

        try {
            background = Bitmap.createBitmap(mwidth, mheight,
                    Bitmap.Config.RGB_565)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            runOnUiThread {
                Toast.makeText(mContext, getString(R.string.error_msg), Toast.LENGTH_SHORT).show()
            }
            return null
        }

        try {
            // The 1.0 fallbacks only avoid dividing by zero before the null check below throws.
            val originalWidth: Float = bitmap?.getWidth()?.toFloat() ?: 1.0f
            val originalHeight: Float = bitmap?.getHeight()?.toFloat() ?: 1.0f

            Log.w("imageabc_height = ", originalHeight.toString())
            Log.w("imageabc_width = ", originalWidth.toString())

            if (background == null) {
                throw Exception("Background was null")
            }

            val canvas = Canvas(background!!)

            val transformation = Matrix()

            // For a 1000x2000 source on 1080x1920, scale is 1.08 and yTranslation is (1920 - 2160)
            // / 2 = -120, so 120 pixels are cut from both the top and bottom.
            if (scalling == "entire"){
                val scale = mwidth / originalWidth
                val xTranslation = 0.0f
                val yTranslation = (mheight - originalHeight * scale) / 2.0f

                transformation.postTranslate(xTranslation, yTranslation)
                // Translating after the scale is applied in this order (post, then pre) gives a
                // matrix that scales each pixel first and then shifts it.
                transformation.preScale(scale, scale)
            }

            // The same image in fit mode scales by 1920 / 2000 = 0.96 to 960 wide, so xTranslation
            // is (1080 - 960) / 2 = 60, leaving 60 pixels of black on each side.
            if (scalling=="fit"){
                val scale = mheight/ originalHeight
                val xTranslation = (mwidth - originalWidth * scale) / 2.0f
                val yTranslation = 0.0f


                transformation.postTranslate(xTranslation, yTranslation)
                transformation.preScale(scale, scale)
            }

            val paint = Paint()
            // Filtering smooths the bitmap when it is scaled up or down.
            paint.isFilterBitmap = true

            if (bitmap == null) {
                throw Exception("bitmap was null")
            }

            canvas.drawBitmap(bitmap, transformation, paint)


            Log.w("imagecanvas_height = ", background!!.height.toString())
            Log.w("imagecanvas_width = ", background!!.width.toString())
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            // Any failure in drawing returns null, which the apply task reports as image was null.
            runOnUiThread {
                Toast.makeText(mContext, getString(R.string.error_msg), Toast.LENGTH_SHORT).show()
            }
            return null
        }

        return background
    }

    private fun setupCropImage() {
        findViewById<CropImageView>(ViewIds.cropImageView).setCropEnabled(true)
    }

    /**
     * Sets the menu icon to match the menu's current state when the screen opens.
     */
    private fun setupSlideMenu() {
        updateMenuIcon(findViewById(ViewIds.imgMenu))
    }

    /**
     * Leaves this screen, as BackgroundFilterActivity's Back does.
     */
    private fun navigateBack() {
        super.onBackPressed()
        finish()
    }

    /**
     * Back closes an open slide menu first and leaves the screen only when it is closed.
     */
    override fun onBackPressed() {
        if (isMenuOpen()) {
            closeMenu()
        } else {
            navigateBack()
        }
    }

    override fun onDestroy() {
        // Frees the pixel memory of both bitmaps. Any later draw or read of them throws, so a
        // running apply task recycles sourceBitmap once it is done.
        if (applyTasksRunning == 0) sourceBitmap?.recycle()
        scaledBitmap?.recycle()
        super.onDestroy()
    }

}
