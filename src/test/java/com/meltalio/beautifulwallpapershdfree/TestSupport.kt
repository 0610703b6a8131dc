package com.meltalio.beautifulwallpapershdfree

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.meltalio.beautifulwallpapershdfree.adapter.WallpaperListAdapter
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.ads.MobileAds
import com.meltalio.beautifulwallpapershdfree.data.WallpapersDB
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Clears what the app keeps in statics, so each test starts as a fresh install, and does the host's part for Picasso. */
fun freshInstall() {
    WallpapersDB::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let { (it.get(null) as WallpapersDB?)?.close() }
    for ((owner, field) in listOf(WallpapersDB::class.java to "INSTANCE", AdFetcher::class.java to "cachedAd",
            BaseApplication::class.java to "interstitialAd", DownloadService::class.java to "statusListener",
            DownloadService::class.java to "lastStatus",
            // caches the first test's Application: one process runs many installs here
            ViewModelProvider.AndroidViewModelFactory::class.java to "sInstance")) {
        owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
    BaseApplication.setLoadCount(0)
    BaseApplication.setAdLoading(false)
    MobileAds.standInLoadsFail = false
    Robolectric.setupContentProvider(PicassoProvider::class.java, "com.meltalio.beautifulwallpapershdfree.com.squareup.picasso")
}

/** Writes a width x height picture of one colour as PNG, as a gallery or the editor would leave it. */
fun writePicture(file: File, width: Int, height: Int, color: Int) = file.outputStream().use {
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
}

/** Runs the main looper's clock on, giving worker threads (Room, the app's threads) time, until done() holds. */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Runs the main looper's clock on by ms, with real time for worker threads. */
fun idle(ms: Long) {
    repeat((ms / 50).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
}

/** MainActivity on a fresh install, once the prefilled catalogue shows in its grid. */
fun launchMain(): MainActivity {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    waitFor { (grid(main).adapter?.itemCount ?: 0) > 3 }
    return main
}

fun grid(activity: MainActivity): RecyclerView = activity.findViewById(ViewIds.recyclerView)

fun adapter(activity: MainActivity) = grid(activity).adapter as WallpaperListAdapter

fun dao() = WallpapersDB.getDatabase(RuntimeEnvironment.getApplication())!!.wallpaperDao()

/** Scrolls the grid to position and returns the holder bound there. */
fun holderAt(activity: MainActivity, position: Int): RecyclerView.ViewHolder {
    grid(activity).scrollToPosition(position)
    waitFor { grid(activity).findViewHolderForAdapterPosition(position) != null }
    return grid(activity).findViewHolderForAdapterPosition(position)!!
}

/** Taps the thumbnail of the grid item at position. */
fun tap(main: MainActivity, position: Int) =
    (holderAt(main, position) as WallpaperListAdapter.WallpaperViewHolder).thumbIcon.performClick()

/** Taps the grid item at position and answers Yes in the reward dialog it opens; returns the dialog. */
fun tapAndSayYes(main: MainActivity, position: Int): AlertDialog {
    tap(main, position)
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    dialog.findViewById<Button>(R.id.btnYes)!!.performClick()
    return dialog
}

/** The phone's answer to the last permission request, delivered as the system dialog delivers it. */
fun answerPermission(activity: Activity, granted: Boolean) {
    val request = shadowOf(activity).lastRequestedPermission
    if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result })
    Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
        .apply { isAccessible = true }.invoke(activity, request.requestCode, data)
}

/** The activities that activity started since the last call, oldest first, permission dialogs and pickers included. */
fun startedFrom(activity: Activity): List<Intent> =
    generateSequence { shadowOf(activity).nextStartedActivity }.toList().reversed()
