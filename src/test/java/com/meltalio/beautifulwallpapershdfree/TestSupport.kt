package com.meltalio.beautifulwallpapershdfree

import android.os.Looper
import com.google.android.gms.ads.MobileAds
import com.meltalio.beautifulwallpapershdfree.data.WallpapersDB
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Clears what the app keeps in statics, so each test starts as a fresh install, and does the host's part for Picasso. */
fun freshInstall() {
    for ((owner, field) in listOf(WallpapersDB::class.java to "INSTANCE", AdFetcher::class.java to "cachedAd",
            BaseApplication::class.java to "interstitialAd", DownloadService::class.java to "statusListener",
            DownloadService::class.java to "lastStatus")) {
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
