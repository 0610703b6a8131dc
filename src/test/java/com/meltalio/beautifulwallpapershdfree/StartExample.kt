package com.meltalio.beautifulwallpapershdfree

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start example (not part of the test run): starts the app from Splash as the phone would,
 * follows the activities it starts until MainActivity shows, prints that screen and its grid size,
 * and writes a picture of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        freshInstall() // registers Picasso's provider, which the manifest declares
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        // An EU time zone shows the consent dialog: answer it as the user would.
        ShadowDialog.getLatestDialog()?.findViewById<Button>(R.id.dialogButtonOk)?.performClick()
        waitFor { splash.isFinishing }
        val intent = shadowOf(splash).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val grid = main.findViewById<RecyclerView>(ViewIds.recyclerView)
        waitFor { (grid.adapter?.itemCount ?: 0) > 3 }
        idle(1_000) // let Picasso deliver the thumbnails
        println("Screen: ${main.javaClass.simpleName}, grid items: ${grid.adapter?.itemCount}")

        val view = main.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        val file = File("target/start-screen.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${file.absolutePath}")
    }
}
