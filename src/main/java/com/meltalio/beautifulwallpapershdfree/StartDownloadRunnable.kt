/*
 * Runs on the UI thread after a background database read and starts DownloadService with the
 * wallpapers under the "wallpapers" extra, copied into an ArrayList as that extra requires. A null
 * list starts nothing.
 */
package com.meltalio.beautifulwallpapershdfree

import android.content.Intent
import com.meltalio.beautifulwallpapershdfree.data.Wallpaper

internal class StartDownloadRunnable(
    private val wallpapers: List<Wallpaper>?,
    private val activity: MainActivity
) : Runnable {
    override fun run() {
        val wallpapers = wallpapers
        if (wallpapers != null) {
            val intent = Intent(activity, DownloadService::class.java)
            intent.putParcelableArrayListExtra("wallpapers", ArrayList(wallpapers))
            activity.startService(intent)
        }
    }
}
