/*
 * Shows one picture, lets the user shift its hue and saturation with two seek bars, and saves the
 * result to a fixed file before returning to OptionActivity. The picture comes either from a
 * downloaded wallpaper (a drawable resource or a file path) or from a gallery content URI, which
 * is decoded on a worker thread on API 28 and later. originalBitmap holds the decoded source and
 * filteredBitmap holds what is shown and saved. Every bar change rebuilds filteredBitmap from
 * originalBitmap through AppUtils extension functions, which also handle EXIF rotation on older
 * systems.
 */
package com.meltalio.beautifulwallpapershdfree

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.exifinterface.media.ExifInterface
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.meltalio.beautifulwallpapershdfree.ads.AppUtils
import com.meltalio.beautifulwallpapershdfree.ads.NativeAdHelper
import com.meltalio.beautifulwallpapershdfree.data.Wallpaper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class BackgroundFilterActivity : SlideMenuActivity() {

    private lateinit var mContext: Context
    private lateinit var sharedPref: SharedPreferences

    /**
     * Content URI of the gallery picture, set only on the gallery path; onSaveInstanceState keeps
     * it so a recreated screen reloads the same picture.
     */
    private var wallpaperUriAsString: String? = null
    /**
     * True when the intent flags a gallery pick; it selects which of the two loading paths
     * onCreate takes.
     */
    private var isFromExtra = false

    /**
     * Decoded source picture; it stays uninitialized until a decode succeeds, so code that may run
     * earlier checks isInitialized first.
     */
    private lateinit var originalBitmap: Bitmap
    /**
     * What the preview shows and what saveWallpaper writes; it is null until loading finishes.
     */
    private var filteredBitmap: Bitmap? = null

    private lateinit var selectedWallpaper: Wallpaper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_background_filter)
        updateMenuIcon(findViewById<ImageView>(ViewIds.imgMenu))

        mContext = this
        // Read only as a fallback source for the gallery URI when neither saved state nor the
        // intent supplies one.
        sharedPref =
            getSharedPreferences(packageName + ".v2.playerprefs", Context.MODE_MULTI_PROCESS)

        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)

        isFromExtra = intent.getBooleanExtra(AppUtils.imageFromGalleryKey, false)

        if (!isFromExtra) {
            // load image from either saved instance or intent extra
            selectedWallpaper = savedInstanceState?.getParcelable(AppUtils.selectedWallpaperKey)
                ?: intent.getParcelableExtra(AppUtils.selectedWallpaperKey)!!
            // originalBitmap is assigned only for a downloaded wallpaper with a non-null location
            // whose picture decodes. Otherwise the error is shown and the screen left.
            if (selectedWallpaper.isDownloaded) {
                val location = selectedWallpaper.locationFileSystem
                if (location != null) {
                    // Category index 1 treats location as the name of a drawable in this package;
                    // any other index treats it as a URI whose path is decoded as a file.
                    originalBitmap = if (selectedWallpaper.categoryIndex == 1) {
                        val resId = resources.getIdentifier(
                            location,
                            "drawable",
                            packageName
                        )
                        BitmapFactory.decodeResource(
                            resources,
                            resId
                        )
                    } else {
                        val uri = Uri.parse(location)
                        BitmapFactory.decodeFile(uri.path)
                    }
                }
            }
            if (!::originalBitmap.isInitialized) {
                showErrorAndFinish()
                return
            }

            // resize bitmap (75%)
            filteredBitmap = Bitmap.createScaledBitmap(
                originalBitmap, (originalBitmap.width * 0.75).toInt(),
                (originalBitmap.height * 0.75).toInt(), true
            )
            findViewById<ImageView>(ViewIds.imgPreview).setImageBitmap(filteredBitmap)
            findViewById<LinearLayout>(ViewIds.layoutLoading).visibility = View.GONE
        } else {
            // Saved state wins over the intent, so after recreation the URI saved in
            // onSaveInstanceState is used.
            wallpaperUriAsString = savedInstanceState?.getString(AppUtils.wallpaperUriKey)
                ?: intent.getStringExtra(AppUtils.wallpaperUriKey)
            // Fallback order: saved state or intent first, then the URI stored in preferences,
            // then the bundled resource URI.
            if (wallpaperUriAsString.isNullOrBlank()) {
                wallpaperUriAsString =
                    sharedPref.getString(
                        AppUtils.wallpaperUriKey,
                        "android.resource://$packageName/2131165410"
                    )
            }
            // Preferences can still return a blank string, which the first check lets through.
            if (wallpaperUriAsString.isNullOrBlank()) {
                wallpaperUriAsString = "android.resource://$packageName/2131165410"
            }
            findViewById<LinearLayout>(ViewIds.layoutLoading).visibility = View.VISIBLE
            // On API 28 and later, ImageDecoder decodes on a worker thread while the loading
            // layout stays visible. Older versions decode synchronously on the main thread and
            // correct the rotation from EXIF themselves.
            if (Build.VERSION.SDK_INT >= 28) {
                Thread {
                    // A picture that cannot be read (gone, no longer permitted, not an image)
                    // shows the error and leaves the screen.
                    try {
                        originalBitmap = ImageDecoder.decodeBitmap(
                            ImageDecoder.createSource(
                                contentResolver,
                                Uri.parse(wallpaperUriAsString)
                            ),
                            MutableDecodeListener
                        )
                    } catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                        runOnUiThread { showErrorAndFinish() }
                        return@Thread
                    }
                    // The gallery picture is shown at full size, unlike the 75% copy made for a
                    // downloaded wallpaper.
                    filteredBitmap = originalBitmap
                    // Views may only be touched on the UI thread, so the result is handed over
                    // through post.
                    findViewById<ImageView>(ViewIds.imgPreview).post {
                        findViewById<ImageView>(ViewIds.imgPreview).setImageBitmap(filteredBitmap)
                        findViewById<LinearLayout>(ViewIds.layoutLoading).visibility = View.GONE
                    }
                }.start()
            } else {
                try {
                    originalBitmap =
                        MediaStore.Images.Media.getBitmap(
                            contentResolver,
                            Uri.parse(wallpaperUriAsString)
                        )
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    showErrorAndFinish()
                    return
                }

                // adjust rotation from image
                var exif: ExifInterface? = null
                try {
                    // EXIF data is read from a second stream on the same URI. A read failure
                    // leaves exif null, and the resulting null orientation is passed to
                    // rotateBitmapByExif as it is.
                    mContext.contentResolver.openInputStream(Uri.parse(wallpaperUriAsString)).use {
                        exif = ExifInterface(it!!)
                    }
                } catch (e: IOException) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
                val orientation =
                    exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                originalBitmap = with(AppUtils) { originalBitmap.rotateBitmapByExif(
                    orientation
                ) }
                filteredBitmap = originalBitmap
                findViewById<ImageView>(ViewIds.imgPreview).setImageBitmap(filteredBitmap)
                findViewById<LinearLayout>(ViewIds.layoutLoading).visibility = View.GONE
            }
        }

        // generate native ad
        NativeAdHelper.showNativeAd(
            this,
            findViewById<FrameLayout>(ViewIds.adPlaceholder),
            AdFetcher.getCachedAd()
        )

        // set event listeners
        setupListeners()
    }

    /**
     * Wires the menu toggle, save, reset and both seek bars. Each bar listener reads the other
     * bar's current progress, so the two effects are always applied together.
     */
    private fun setupListeners() {
        updateMenuIcon(findViewById<ImageView>(ViewIds.imgMenu))
        findViewById<ImageView>(ViewIds.imgMenu).setOnClickListener {
            if (!isMenuOpen()) {
                openMenu((R.id.menuContainer), findViewById(ViewIds.imgMenu))
            } else {
                closeMenu()
            }
        }
        findViewById<Button>(ViewIds.btnSave).setOnClickListener { saveWallpaper() }
        findViewById<ImageButton>(ViewIds.btnReset).setOnClickListener {
            // These are the neutral points that give 0 hue and 0 saturation. Changing progress in
            // code fires each bar's listener, which redraws the preview; a bar already at its
            // neutral value does not fire.
            findViewById<SeekBar>(ViewIds.seekBarHue).progress = 180
            findViewById<SeekBar>(ViewIds.seekBarSaturation).progress = 100
        }
        findViewById<SeekBar>(ViewIds.seekBarHue).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Each change filters originalBitmap rather than the previous result, so effects
                // never stack. For example, hue progress 200 with saturation 100 gives +20 hue and
                // 0 saturation. Until the picture is decoded there is nothing to filter, for
                // example when restored bars report their progress while it still loads.
                if (!::originalBitmap.isInitialized) return
                filteredBitmap = with(AppUtils) { originalBitmap.applyColorEffect(
                    progress - 180,
                    findViewById<SeekBar>(ViewIds.seekBarSaturation).progress - 100
                ) }
                findViewById<ImageView>(ViewIds.imgPreview).setImageBitmap(filteredBitmap)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}

        })

        findViewById<SeekBar>(ViewIds.seekBarSaturation).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {

            // Mirrors the hue listener: this bar supplies saturation and the hue bar supplies hue.
            // For example, progress 150 with hue progress 180 gives 0 hue and +50 saturation.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (!::originalBitmap.isInitialized) return
                filteredBitmap = with(AppUtils) { originalBitmap.applyColorEffect(
                    findViewById<SeekBar>(ViewIds.seekBarHue).progress - 180,
                    progress - 100
                ) }
                findViewById<ImageView>(ViewIds.imgPreview).setImageBitmap(filteredBitmap)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    /**
     * While the slide menu is open, Back only closes it and the screen stays.
     */
    override fun onBackPressed() {
        if (isMenuOpen()) {
            closeMenu()
        } else {
            super.onBackPressed()
            finish()
        }
    }

    /**
     * Shows a generic error and closes the screen; both decode paths and the missing-wallpaper
     * case end here.
     */
    private fun showErrorAndFinish() {
        Toast.makeText(this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Writes the file on a worker thread. Every failure is reported to Crashlytics and shown as a
     * toast on the UI thread, and the screen stays open.
     */
    private fun saveWallpaper() {
        Thread {
            // External storage must be mounted before the app-specific external directory can be
            // used.
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                val baseFolder = getExternalFilesDir(null)?.absolutePath
                if (baseFolder == null) {
                    FirebaseCrashlytics.getInstance().recordException(Exception("baseFolder is null!"))
                    runOnUiThread {
                        Toast.makeText(this, getString(R.string.error_msg), Toast.LENGTH_SHORT)
                            .show()
                    }
                } else {
                    // Each save overwrites the same file in the app-specific external directory at
                    // JPEG quality 95. If filteredBitmap is null, the file is left truncated and
                    // empty. A file that cannot be written shows the error and stays here.
                    try {
                        FileOutputStream(File("${baseFolder}/background.png")).use {
                            filteredBitmap?.compress(Bitmap.CompressFormat.JPEG, 95, it)
                        }
                    } catch (e: IOException) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                        runOnUiThread {
                            Toast.makeText(this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show()
                        }
                        return@Thread
                    }

                    // go back to the option screen
                    val intent =
                        Intent(this, OptionActivity::class.java)
                    // If an OptionActivity already runs in this task, the activities above it,
                    // this one included, are closed and it is brought forward.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                }
            } else {
                FirebaseCrashlytics.getInstance().recordException(Exception("Media not mounted!"))
                runOnUiThread {
                    Toast.makeText(this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }


    /**
     * Only the gallery URI is stored here; on the download path, selectedWallpaper is read again
     * from the intent extra on recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(AppUtils.wallpaperUriKey, wallpaperUriAsString)
        super.onSaveInstanceState(outState)
    }
}
