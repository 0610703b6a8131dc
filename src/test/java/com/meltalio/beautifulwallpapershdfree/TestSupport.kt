package com.meltalio.beautifulwallpapershdfree

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.meltalio.beautifulwallpapershdfree.adapter.WallpaperListAdapter
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.ads.MobileAds
import com.meltalio.beautifulwallpapershdfree.data.WallpapersDB
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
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
