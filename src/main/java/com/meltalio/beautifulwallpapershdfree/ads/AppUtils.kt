/*
 * Gathers stateless helpers the app calls from many places: opening Play Store pages, sharing
 * text, checking connectivity, rotating and recoloring bitmaps, copying files, reading screen
 * size, building a device name and showing a permission rationale dialog. Store pages are opened
 * first through a market: URI and, when no activity handles it, through the equivalent https URL.
 * Each method works only on its arguments, the fixed prefixes and the key strings, so the methods
 * can be called in any order. The rationale dialog ties into a PermissionsDispatcher request and
 * resumes or cancels it from its buttons.
 */
package com.meltalio.beautifulwallpapershdfree.ads

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.meltalio.beautifulwallpapershdfree.R
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import permissions.dispatcher.PermissionRequest

object AppUtils {
    /**
     * The market: prefixes need an app that handles that scheme; the https prefixes are the
     * fallback used when no activity accepts the market URI.
     */
    private const val MARKET_DETAILS_PREFIX = "market://details?id="
    private const val STORE_DETAILS_PREFIX = "https://play.google.com/store/apps/details?id="
    private const val MARKET_DEVELOPER_PREFIX = "market://developer?id="
    private const val STORE_DEVELOPER_PREFIX = "https://play.google.com/store/apps/developer?id="

    private const val REFERRAL_TAG = "Example-Dev"

    /**
     * A null packageName yields the prefix followed by the text "null", because Kotlin string
     * concatenation turns null into that text.
     */
    fun buildPlayStoreUrl(packageName: String?): String {
        return STORE_DETAILS_PREFIX + packageName
    }

    /**
     * Returns true only when an active network exists and reports itself connected; with no active
     * network the result is false.
     */
    fun isNetworkConnected(context: Context?): Boolean {
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        return !(activeNetwork == null || !activeNetwork.isConnected)
    }

    fun openAppPage(context: Context, packageName: String) {
        try {
            // If no activity can handle the market URI, startActivity throws
            // ActivityNotFoundException and the catch opens the same page through the https URL.
            // NEW_TASK lets a non-activity context start it.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_DETAILS_PREFIX + packageName))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(STORE_DETAILS_PREFIX + packageName))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    /**
     * Uses the same market-then-https fallback as openAppPage, built from REFERRAL_TAG; with a
     * null context nothing is launched in either branch.
     */
    fun openDeveloperPage(context: Context?) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_DEVELOPER_PREFIX + REFERRAL_TAG))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context?.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(STORE_DEVELOPER_PREFIX + REFERRAL_TAG))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context?.startActivity(intent)
        }
    }

    fun shareText(shareSubject: String, shareText: String, context: Context?) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject)
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText)
        // The chooser title comes from resources, so without a context no chooser is shown.
        if (context != null) {
            context.startActivity(Intent.createChooser(shareIntent, context.resources.getString(R.string.share)))
        }
    }

    /**
     * Only the three rotation values rotate; any other orientation, including null and the flipped
     * ones, returns this same bitmap. For example, ORIENTATION_ROTATE_90 on a 400x300 bitmap gives
     * a new 300x400 bitmap.
     */
    fun Bitmap.rotateBitmapByExif(orientation: Int?): Bitmap {
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotateBitmap(this, 90)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotateBitmap(this, 180)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotateBitmap(this, 270)
            else -> this
        }
    }

    private fun rotateBitmap(source: Bitmap, angle: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle.toFloat())
        // The whole source area is passed with the rotation matrix, so the result is a new bitmap
        // sized to the rotated bounds; filter = true smooths the resampling.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height,
                matrix, true)
    }

    /**
     * Draws onto a new ARGB_8888 bitmap of the same size and leaves the source untouched.
     * getColorFilter receives (saturation, hue), the reverse of this function's parameter order.
     */
    fun Bitmap.applyColorEffect(hue: Int, saturation: Int): Bitmap {
        // image size
        val width: Int = this.width
        val height: Int = this.height
        // create output bitmap
        val bmOut: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // color information
        val color = ColorFilterProvider.getColorFilter(saturation, hue)
        // paint class
        val paint = Paint()
        paint.colorFilter = color
        // create a canvas on the output bitmap
        val canvas = Canvas(bmOut)
        // Drawing at 0,0 with the filtered paint passes every source pixel through the color
        // filter into bmOut.
        canvas.drawBitmap(this, 0f, 0f, paint)
        return bmOut
    }

    @Throws(IOException::class)
    fun copyFile(src: File, dst: File) {
        // Both streams close in finally blocks, the output first, so a failed read or write still
        // releases them; if opening dst throws, the input stream is still closed.
        val inStream = FileInputStream(src)
        try {
            val outStream = FileOutputStream(dst)
            try {
                // copy in 1 KB chunks until the end of the source
                val buffer = ByteArray(1024)
                var read = inStream.read(buffer)
                // read returns -1 at end of file, which ends the loop. Each pass writes only the
                // bytes actually read, so a 2500-byte file is copied as 1024, 1024 and 452 bytes.
                while (read > 0) {
                    outStream.write(buffer, 0, read)
                    read = inStream.read(buffer)
                }
            } finally {
                outStream.close()
            }
        } finally {
            inStream.close()
        }
    }

    fun getScreenHeight(context: Context): Int {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        val display = wm.defaultDisplay
        val size = Point()
        // getSize fills size with the display's pixel dimensions; if that method is missing, the
        // older width and height getters are used instead.
        try {
            display.getSize(size)
        } catch (e: NoSuchMethodError) {
            size.x = display.width
            size.y = display.height
        }

        // Only y is returned; getScreenWidth repeats the same lookup and returns x.
        return size.y
    }

    fun getScreenWidth(context: Context): Int {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        val display = wm.defaultDisplay
        val size = Point()
        try {
            display.getSize(size)
        } catch (e: NoSuchMethodError) {
            size.x = display.width
            size.y = display.height
        }

        return size.x
    }

    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // If the model already starts with the manufacturer, only the model is used so the name
        // isn't repeated. With manufacturer "Acme", model "Acme X1" gives "Acme X1" and model "X1"
        // also gives "Acme X1". The check is case-sensitive.
        return if (model.startsWith(manufacturer)) {
            model.capitalize()
        } else {
            manufacturer.capitalize() + " " + model
        }
    }

    fun showPermissionDialog(dialogText: Int, request: PermissionRequest, context: Context) {
        // The dialog can't be cancelled, so it closes only through its two buttons. Each button
        // dismisses it, then proceeds with or cancels the request. The views are looked up after
        // show(), once the layout is in place.
        val dialog: AlertDialog = MaterialAlertDialogBuilder(context, R.style.RoundedMaterialDialog)
                .setView(R.layout.dialog_permission_rationale)
                .setCancelable(false)
                .show()

        val textDialogText = dialog.findViewById<TextView>(R.id.dialogText)
        val btnYes = dialog.findViewById<Button>(R.id.btnYes)
        val btnNotNow = dialog.findViewById<Button>(R.id.btnNotNow)

        textDialogText?.setText(dialogText)
        // Makes any links in the rationale text clickable.
        textDialogText?.movementMethod = LinkMovementMethod.getInstance()

        btnYes?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                request.proceed()
            }
        })

        btnNotNow?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                request.cancel()
            }
        })
    }

    /**
     * These are fixed keys; each getter returns the same literal on every call.
     */
    val selectedWallpaperKey: String
        get() = "selectedWallpaper"

    val imageFromGalleryKey: String
        get() = "imageFromGallery"

    val wallpaperUriKey: String
        get() = "wallpaperUri"
}
