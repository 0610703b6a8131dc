package com.meltalio.beautifulwallpapershdfree.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.meltalio.beautifulwallpapershdfree.data.Wallpaper
import com.meltalio.beautifulwallpapershdfree.data.WallpapersDB

/**
 * The grid's view of the wallpaper table.
 */
class WallpapersViewModel(application: Application) : AndroidViewModel(application) {

    private val wallpaperDao = WallpapersDB.getDatabase(application)!!.wallpaperDao()

    fun observeAll(): LiveData<List<Wallpaper>> = wallpaperDao.observeAll()

    fun observeFavorites(): LiveData<List<Wallpaper>> = wallpaperDao.observeAllFavorites()

    /**
     * Downloaded wallpapers of the category, so a set's tile goes once its wallpapers are stored.
     * Runs on the calling thread.
     */
    fun countByCategory(category: Int): Int? = wallpaperDao.getByCategory(category).count { it.isDownloaded }

    /**
     * Unlocks the rewarded (bonus) wallpapers of category 1 on a worker thread.
     */
    fun refreshWallpapers() {
        Thread {
            val bonus = wallpaperDao.getByCategory(1).filter { it.isRewarded }
            bonus.forEach { it.isRewarded = false }
            wallpaperDao.insertArray(bonus.toTypedArray())
        }.start()
    }
}
