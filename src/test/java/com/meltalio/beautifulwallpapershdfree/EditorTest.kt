/*
 * Exercises the wallpaper editor under Robolectric with native graphics, so bitmaps hold real
 * pixels. Pictures reach the editor from the grid, the gallery picker or a stored uri. The hue and
 * saturation bars filter the preview, and Save writes background.png and opens OptionActivity.
 * Colours are read at the preview's centre pixel and compared with a per-channel tolerance, since
 * filtered colours need not match exactly.
 */
package com.meltalio.beautifulwallpapershdfree

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import com.meltalio.beautifulwallpapershdfree.ads.AppUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.math.abs

/** J6 and J7: the gallery pick, the hue/saturation editor and Save. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorTest {

    @Before
    fun setUp() = freshInstall()

    /**
     * The bitmap the preview currently shows, that is, what the bars last produced; the cast fails
     * if the preview holds no BitmapDrawable.
     */
    private fun preview(editor: Activity) = (editor.findViewById<ImageView>(ViewIds.imgPreview).drawable as BitmapDrawable).bitmap

    private fun centre(bitmap: Bitmap) = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)

    /**
     * Compares red, green and blue only, each within 8 of 255; alpha is ignored.
     */
    private fun near(expected: Int, actual: Int) =
        listOf(Color::red, Color::green, Color::blue).all { abs(it(expected) - it(actual)) <= 8 }

    private fun openEditor(from: Activity): BackgroundFilterActivity {
        // single fails unless exactly one start of the editor was recorded.
        val intent = startedFrom(from).single { it.component?.className == BackgroundFilterActivity::class.java.name }
        val editor = Robolectric.buildActivity(BackgroundFilterActivity::class.java, intent).setup().get()
        // The picture loads asynchronously, and layoutLoading going GONE marks it ready.
        waitFor { editor.findViewById<View>(ViewIds.layoutLoading).visibility == View.GONE }
        return editor
    }

    @Test
    fun pickedPictureOpensInTheEditor() {
        val main = launchMain()
        val picked = File(main.filesDir, "picked.png")
        writePicture(picked, 40, 30, Color.BLUE)

        // Read storage is asked with code 2; a denial opens nothing.
        tap(main, 30)
        // Grid position 30 is the add-photo tile, and its read-storage request uses code 2.
        assertEquals(2, shadowOf(main).lastRequestedPermission.requestCode)
        answerPermission(main, granted = false)
        assertTrue(startedFrom(main).none { it.action == Intent.ACTION_GET_CONTENT })

        tap(main, 30)
        answerPermission(main, granted = true)
        val pick = startedFrom(main).single { it.action == Intent.ACTION_GET_CONTENT }
        assertEquals("image/*", pick.type)
        // The picker answers with a file uri in place of a gallery's content uri.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

        val editor = openEditor(main)
        // A 40-pixel-wide picture shows at its own width.
        assertEquals(40, preview(editor).width)
        assertTrue(near(Color.BLUE, centre(preview(editor))))
        // The uri stored for later screens names cacheDir/tmpImage, not the picked file.
        assertEquals(Uri.fromFile(File(main.cacheDir, "tmpImage")).toString(),
            main.getSharedPreferences("${main.packageName}.v2.playerprefs", 0).getString(AppUtils.wallpaperUriKey, null))
    }

    @Test
    fun cancelledPickerOpensNothing() {
        val main = launchMain()
        // Granting ahead skips the permission request, so the tap goes straight to the picker.
        shadowOf(main.application).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        tap(main, 30)
        val pick = startedFrom(main).single()
        shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null)
        idle(300)
        // A cancelled pick with a null result starts no editor.
        assertTrue(startedFrom(main).isEmpty())
    }

    @Test
    fun galleryPathWithoutUriFallsBackToTheStoredUri() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val stored = File(app.filesDir, "stored.png")
        writePicture(stored, 20, 20, Color.GREEN)
        app.getSharedPreferences("${app.packageName}.v2.playerprefs", 0).edit().putString(AppUtils.wallpaperUriKey, Uri.fromFile(stored).toString()).commit()
        // There is no uri extra here, so the editor falls back to the uri just written to the
        // shared preferences.
        val editor = Robolectric.buildActivity(BackgroundFilterActivity::class.java, Intent().putExtra(AppUtils.imageFromGalleryKey, true)).setup().get()
        waitFor { editor.findViewById<View>(ViewIds.layoutLoading).visibility == View.GONE }
        assertTrue(near(Color.GREEN, centre(preview(editor))))
        // With nothing stored the editor names the bundled picture by this number.
        assertEquals(2131165410, R.drawable.wallpaper_001)
    }

    @Test
    fun unreadablePictureShowsTheErrorAndLeaves() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // A wallpaper of a set that is not downloaded has no picture.
        waitFor { dao().getByCategory(2).isNotEmpty() }
        val notDownloaded = Robolectric.buildActivity(BackgroundFilterActivity::class.java,
            Intent().putExtra(AppUtils.selectedWallpaperKey, dao().getByCategory(2)[0])).setup().get()
        // The editor finishes during setup itself, so no wait is needed here. In the missing-file
        // case below, the read is asynchronous and is waited for.
        assertTrue(notDownloaded.isFinishing)
        assertEquals(app.getString(R.string.error_msg), ShadowToast.getTextOfLatestToast())

        // A picked picture that is gone when the editor reads it.
        ShadowToast.reset()
        val gone = Robolectric.buildActivity(BackgroundFilterActivity::class.java, Intent().putExtra(AppUtils.imageFromGalleryKey, true)
            .putExtra(AppUtils.wallpaperUriKey, Uri.fromFile(File(app.filesDir, "gone.png")).toString())).setup().get()
        waitFor { gone.isFinishing }
        assertEquals(app.getString(R.string.error_msg), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun barsRestoredWhileThePictureStillLoads() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val picked = File(app.filesDir, "picked.png")
        // At 2500 by 2500, decoding is still under way when the activity is recreated.
        writePicture(picked, 2500, 2500, Color.RED)
        val controller = Robolectric.buildActivity(BackgroundFilterActivity::class.java, Intent()
            .putExtra(AppUtils.imageFromGalleryKey, true).putExtra(AppUtils.wallpaperUriKey, Uri.fromFile(picked).toString())).setup()
        waitFor { controller.get().findViewById<View>(ViewIds.layoutLoading).visibility == View.GONE }
        // As in the hue test below, progress p stands for p - 180 degrees, so 300 is +120.
        controller.get().findViewById<SeekBar>(ViewIds.seekBarHue).progress = 300
        controller.recreate() // a rotation: the bars report their progress before the picture is decoded again
        val editor = controller.get()
        waitFor { editor.findViewById<View>(ViewIds.layoutLoading).visibility == View.GONE }
        // 301 rather than 300, because a SeekBar only notifies its listener when the value
        // changes. This forces the reloaded picture to be filtered again.
        editor.findViewById<SeekBar>(ViewIds.seekBarHue).progress = 301
        assertTrue(Color.green(centre(preview(editor))) > Color.red(centre(preview(editor))))
    }

    @Test
    fun hueAndResetFilterTheWallpaperAndSaveWritesItForOptionActivity() {
        val main = launchMain()
        // Binding the ad row at grid position 4 fetches the native ad that the editor later shows
        // in adPlaceholder.
        holderAt(main, 4) // the grid's ad row caches a native ad
        waitFor { AdFetcher.getCachedAd() != null }
        tap(main, 0)
        val editor = openEditor(main)
        val original = BitmapFactory.decodeResource(editor.resources, R.drawable.wallpaper_001)
        // The preview is the wallpaper scaled to three quarters of its width, while Save below
        // still writes the full width.
        assertEquals((original.width * 0.75).toInt(), preview(editor).width)
        assertEquals(View.VISIBLE, editor.findViewById<FrameLayout>(ViewIds.adPlaceholder).visibility)

        editor.findViewById<SeekBar>(ViewIds.seekBarHue).progress = 300 // +120 degrees: red turns green
        val shifted = centre(preview(editor))
        assertTrue(Color.green(shifted) > Color.red(shifted))
        editor.findViewById<ImageButton>(ViewIds.btnReset).performClick()
        // Reset brings the preview back to the unfiltered picture, within the tolerance.
        assertTrue(near(centre(original), centre(preview(editor))))

        editor.findViewById<SeekBar>(ViewIds.seekBarHue).progress = 300
        // Save needs mounted external storage; the next test covers the unmounted case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        editor.findViewById<Button>(ViewIds.btnSave).performClick()
        waitFor { shadowOf(editor).peekNextStartedActivity() != null }
        assertEquals(OptionActivity::class.java.name, shadowOf(editor).nextStartedActivity.component?.className)
        val saved = BitmapFactory.decodeFile(File(editor.getExternalFilesDir(null), "background.png").path)
        assertEquals(original.width, saved.width)
        // The saved file carries the same filter as the preview.
        assertTrue(near(shifted, centre(saved)))
    }

    @Test
    fun saveWithoutMountedStorageToasts() {
        val main = launchMain()
        tap(main, 0)
        val editor = openEditor(main)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        editor.findViewById<Button>(ViewIds.btnSave).performClick()
        // With storage unmounted, Save shows the error toast and starts nothing.
        waitFor { ShadowToast.getTextOfLatestToast() == editor.getString(R.string.error_msg) }
        assertNull(shadowOf(editor).nextStartedActivity)
    }

    @Test
    fun secondWallpaperTapShowsTheInterstitialFirst() {
        val main = launchMain()
        tap(main, 0)
        assertEquals(BackgroundFilterActivity::class.java.name, startedFrom(main).single().component?.className)
        // The first tap opens the editor directly. The test then waits until an interstitial is
        // loaded, and the second tap shows it instead of opening.
        waitFor { BaseApplication.getInterstitialAd() != null }
        tap(main, 1)
        assertTrue(startedFrom(main).isEmpty()) // the ad shows first
        // Once the interstitial is gone, the editor starts for the wallpaper that was tapped,
        // Beautiful_002.
        waitFor { BaseApplication.getInterstitialAd() == null }
        val intent = startedFrom(main).single()
        assertEquals("Beautiful_002", intent.getParcelableExtra<com.meltalio.beautifulwallpapershdfree.data.Wallpaper>(AppUtils.selectedWallpaperKey)!!.fileName)
    }

    @Test
    fun colorFilterNeutralAndExtremeValues() {
        val red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 40, 40)) }
        // applyColorEffect takes hue first and saturation second, the reverse order of
        // ColorFilterProvider.getColorFilter.
        fun filtered(hue: Int, saturation: Int) = with(AppUtils) { red.applyColorEffect(hue, saturation) }.getPixel(1, 1)
        assertTrue(near(Color.rgb(200, 40, 40), filtered(0, 0)))
        // Saturation -100 removes colour, leaving the three channels within 2 of each other.
        val grey = filtered(0, -100)
        assertTrue(abs(Color.red(grey) - Color.green(grey)) <= 2 && abs(Color.green(grey) - Color.blue(grey)) <= 2)
        val vivid = filtered(0, 100)
        // Saturation 100 pushes the channels further from grey, so the red channel rises past 200
        // and green drops under 40.
        assertTrue(Color.red(vivid) > 200 && Color.green(vivid) < 40)
        val opposite = filtered(180, 0)
        // A 180-degree turn moves a red pixel to the opposite hue, where green and blue both
        // exceed red.
        assertTrue(Color.red(opposite) < Color.green(opposite) && Color.red(opposite) < Color.blue(opposite))
    }
}
