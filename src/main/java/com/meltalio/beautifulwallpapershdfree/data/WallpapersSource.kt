package com.meltalio.beautifulwallpapershdfree.data

import android.content.Context

/**
 * The static SINGLETON wallpaper source collecting all of them
 */

open class WallpapersSource {
    open fun loadWallpapers(context: Context) : ArrayList<Wallpaper> {
        throw NullPointerException()
    }

    companion object {
        /**
         * Every caller gets the WallpapersProvider catalog; the base loadWallpapers only throws.
         */
        val instance : WallpapersSource = WallpapersProvider()
    }
}
