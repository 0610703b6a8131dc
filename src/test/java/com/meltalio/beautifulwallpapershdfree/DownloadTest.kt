/*
 * Drives a set's download end to end under Robolectric. A test taps a set tile and accepts the
 * reward dialog, then hands the service start the app asked for to a DownloadService controller.
 * It then plays the download manager: it writes each enqueued file and broadcasts its completion.
 * Progress is read back from the wallpaper table, where a row with a download id of 0 or more that
 * is not downloaded counts as in flight. service and lastFinished carry over between helper calls
 * within one test, so the helpers must run in that order.
 */
package com.meltalio.beautifulwallpapershdfree

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.meltalio.beautifulwallpapershdfree.adapter.WallpaperListAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File

/** J5: a set's tile, the reward, DownloadService and finished downloads. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val downloads get() = app.getSystemService(DownloadManager::class.java)
    /** The one DownloadService the phone runs; later start commands reach the same instance. */
    private var service: ServiceController<DownloadService>? = null
    /**
     * The id of the last finished download. Starting at -1 lets the first enqueued id, which is 0
     * or more, count as new.
     */
    private var lastFinished = -1L

    @Before
    fun setUp() {
        freshInstall()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /** Taps the tile, earns the reward and starts the service the app asked for, as the phone would. */
    private fun startSetDownload(main: MainActivity, tile: Int, header: Int) {
        val dialog = tapAndSayYes(main, tile)
        assertEquals(main.getString(R.string.watch_video_ad), dialog.findViewById<TextView>(R.id.dialogText)!!.text)
        assertEquals(header, shadowOf(dialog.findViewById<ImageView>(R.id.dialogImage)!!.drawable).createdFromResId)
        // The service start is recorded asynchronously, so the test waits until it is there before
        // taking it.
        waitFor { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        assertEquals(DownloadService::class.java.name, intent.component?.className)
        // The first start builds and creates the service with start id 1. A later start delivers
        // the new intent to the same instance with start id 2, as a running service would receive
        // it.
        service = service?.withIntent(intent)?.startCommand(0, 2) ?: Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
    }

    /** The phone's download manager finishes the next request: a file at its destination, a status, the broadcast. */
    private fun finishLatestDownload(category: Int, status: Int) {
        // Waits for an id above the last finished one, so each call handles a newly enqueued
        // request and not the one just completed.
        waitFor { (inFlight(category)?.downloadId ?: -1) > lastFinished }
        val id = inFlight(category)!!.downloadId!!
        lastFinished = id
        val cursor = downloads.query(DownloadManager.Query().setFilterById(id))
        cursor.moveToFirst()
        // This is the destination the app gave the request; writing bytes there leaves a real file
        // for the app to store.
        val file = File(Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))).path!!)
        cursor.close()
        file.parentFile!!.mkdirs()
        file.writeBytes(byteArrayOf(1, 2, 3))
        // The status goes in before the broadcast, so it is already in place whenever the
        // completion is handled.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(status)
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    }

    /** The row whose download was enqueued (its id stored) last and is not stored as downloaded. */
    private fun inFlight(category: Int) = dao().getByCategory(category).filter { it.downloadId!! >= 0 && !it.isDownloaded }.maxByOrNull { it.downloadId!! }

    private fun downloaded(category: Int) = dao().getByCategory(category).filter { it.isDownloaded }

    @Test
    fun twoFinishedDownloadsAreStoredAndTheTileGoes() {
        val main = launchMain()
        startSetDownload(main, 28, R.drawable.ic_dialog_header_first_app)
        // The loading overlay is up while the set downloads.
        assertEquals(View.VISIBLE, main.findViewById<View>(ViewIds.loadingOverlay).visibility)

        finishLatestDownload(2, DownloadManager.STATUS_SUCCESSFUL)
        waitFor { downloaded(2).size == 1 }
        finishLatestDownload(2, DownloadManager.STATUS_SUCCESSFUL)
        // Each success is waited for before the next request is finished, so both of the set's
        // rows end up stored in category 2, the set behind tile 28.
        waitFor { downloaded(2).size == 2 }

        for (wallpaper in downloaded(2)) {
            assertFalse(wallpaper.isRewarded)
            val file = File(Uri.parse(wallpaper.locationFileSystem).path!!)
            assertEquals(app.filesDir, file.parentFile)
            assertTrue(file.isFile)
        }
        // The grid shows the downloaded wallpapers and no longer the set's tile.
        waitFor {
            val shown = adapter(main).let { a -> (0 until a.itemCount).map { a.getItem(it) } }
            shown.none { it is WallpaperListAdapter.FirstAppItem } && shown.containsAll(downloaded(2))
        }
        // Category 3 belongs to the other tile and must stay untouched.
        assertEquals(0, downloaded(3).size)
    }

    @Test
    fun failedDownloadStoresNothingAndTheQueueGoesOn() {
        val main = launchMain()
        startSetDownload(main, 29, R.drawable.ic_dialog_header_second_app)
        finishLatestDownload(3, DownloadManager.STATUS_FAILED)
        // A fixed wait, since a failure leaves nothing to wait for; 500 ms gives the app time to
        // store a row if it would.
        idle(500)
        assertEquals(0, downloaded(3).size)
        // The second set's tile stays while none of its wallpapers is stored.
        assertTrue(adapter(main).let { a -> (0 until a.itemCount).any { a.getItem(it) is WallpaperListAdapter.SecondAppItem } })
        finishLatestDownload(3, DownloadManager.STATUS_SUCCESSFUL)
        waitFor { downloaded(3).size == 1 }
    }

    @Test
    fun secondSetWaitsForTheDownloadInFlight() {
        val main = launchMain()
        startSetDownload(main, 28, R.drawable.ic_dialog_header_first_app)
        waitFor { inFlight(2) != null }
        startSetDownload(main, 29, R.drawable.ic_dialog_header_second_app)
        finishLatestDownload(2, DownloadManager.STATUS_SUCCESSFUL)
        waitFor { downloaded(2).size == 1 }
        // The queue goes on with the second set, not the rest of the first.
        finishLatestDownload(3, DownloadManager.STATUS_SUCCESSFUL)
        waitFor { downloaded(3).size == 1 }
        // Only one row of the first set ever received a download id, so the queue switched to the
        // second set after one download.
        assertEquals(1, dao().getByCategory(2).count { it.downloadId!! >= 0 })
    }
}
