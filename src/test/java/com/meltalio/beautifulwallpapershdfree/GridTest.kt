/*
 * Checks the main grid against the prefilled catalogue: the order of wallpapers, ad rows and
 * tiles, the column count, the heart and the favourites filter, how a set's tile goes, and the ad
 * row's dependence on the network. items and names read the adapter's current list. Tests that
 * change data therefore wait until that list reflects the change.
 */
package com.meltalio.beautifulwallpapershdfree

import android.content.Context
import android.net.ConnectivityManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import com.meltalio.beautifulwallpapershdfree.adapter.WallpaperListAdapter
import com.meltalio.beautifulwallpapershdfree.data.Wallpaper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class GridTest {

    @Before
    fun setUp() = freshInstall()

    private fun items(main: MainActivity) = adapter(main).let { a -> (0 until a.itemCount).map { a.getItem(it) } }

    /**
     * Wallpapers appear by file name and other entries by class name, so two snapshots compare
     * order across every kind of entry.
     */
    private fun names(main: MainActivity) = items(main).map { (it as? Wallpaper)?.fileName ?: it?.javaClass?.simpleName }

    @Test
    fun prefilledCatalogueGridOrder() {
        val main = launchMain()
        val items = items(main)
        assertEquals(65, dao().getByCategory(1).size + dao().getByCategory(2).size + dao().getByCategory(3).size)
        // 25 category-1 wallpapers, 3 ad rows, 2 set tiles and the add-photo tile make 31, so 40
        // of the 65 rows do not show.
        assertEquals(31, items.size)
        assertEquals(listOf(4, 12, 20), items.indices.filter { items[it] is WallpaperListAdapter.AdItem })
        assertEquals(25, items.count { it is Wallpaper && it.categoryIndex == 1 })
        assertTrue(items[28] is WallpaperListAdapter.FirstAppItem)
        assertTrue(items[29] is WallpaperListAdapter.SecondAppItem)
        assertTrue(items[30] is WallpaperListAdapter.AddPhotoItem)
        // One column on a phone-sized screen; the sw600dp test below expects two.
        assertEquals(1, (grid(main).layoutManager as GridLayoutManager).spanCount)
        val first = holderAt(main, 0) as WallpaperListAdapter.WallpaperViewHolder
        // Picasso loads thumbnails asynchronously, hence the wait.
        waitFor { first.thumbIcon.drawable != null } // Picasso loaded the bundled thumbnail

        // A locked bonus wallpaper (catalogue index 20, grid position 23) shows the lock, not the heart.
        val locked = holderAt(main, 23) as WallpaperListAdapter.WallpaperViewHolder
        // Three ad rows come before catalogue index 20, which puts it at grid position 23.
        assertTrue((items[23] as Wallpaper).isRewarded)
        assertEquals(View.VISIBLE, locked.lockedIcon.visibility)
        assertEquals(View.VISIBLE, locked.fivePlusIcon.visibility)
        assertEquals(View.GONE, locked.favoriteIcon.visibility)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletsGetTwoColumns() {
        assertEquals(2, (grid(launchMain()).layoutManager as GridLayoutManager).spanCount)
    }

    @Test
    fun heartIsStoredAndFavouritesFilterShowsIt() {
        val main = launchMain()
        val order = names(main)
        val holder = holderAt(main, 0) as WallpaperListAdapter.WallpaperViewHolder
        holder.favoriteIcon.performClick()
        assertEquals(R.drawable.ic_favorite_filled_24px, shadowOf(holder.favoriteIcon.drawable).createdFromResId)
        // The icon changes at once, but the stored flag is written asynchronously and so is waited
        // for.
        waitFor { dao().getByCategory(1).single { it.fileName == "Beautiful_001" }.isFavorite }

        val spinner = findSpinner(main.findViewById(ViewIds.toolbar))
        // The touch comes before setSelection, so the selection follows a touch as a user's would.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        spinner.setSelection(1)
        // The favourites filter leaves 4 items, with the hearted wallpaper first.
        waitFor { adapter(main).itemCount == 4 }
        assertEquals("Beautiful_001", (adapter(main).getItem(0) as Wallpaper).fileName)

        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        spinner.setSelection(0)
        waitFor { adapter(main).itemCount == 31 }
        assertEquals(order, names(main)) // the hearted wallpaper keeps its place in the grid
    }

    private fun findSpinner(view: View): Spinner {
        waitFor { spinnerIn(view) != null }
        return spinnerIn(view)!!
    }

    /**
     * Searches the toolbar's children depth-first for the first Spinner. findSpinner waits because
     * the spinner may appear only after launch.
     */
    private fun spinnerIn(view: View): Spinner? = view as? Spinner ?: (view as? ViewGroup)?.let { group ->
        (0 until group.childCount).firstNotNullOfOrNull { spinnerIn(group.getChildAt(it)) }
    }

    @Test
    fun setTileGoesOnceOneOfItsWallpapersIsDownloaded() {
        val main = launchMain()
        val first = dao().getByCategory(2)[0]
        first.isDownloaded = true
        first.isRewarded = false
        first.locationFileSystem = "file:///nowhere.jpg"
        // The row is written off the main thread; the grid picks up the change through its
        // observed data.
        Thread { dao().insertArray(arrayOf(first)) }.start()
        // One downloaded wallpaper of category 2 is enough to drop its tile, while the category-3
        // tile stays.
        waitFor { items(main).none { it is WallpaperListAdapter.FirstAppItem } }
        val items = items(main)
        assertTrue(items.contains(first))
        assertTrue(items.any { it is WallpaperListAdapter.SecondAppItem })

        // A holder last used for a locked bonus wallpaper, rebound to the downloaded one, drops the lock.
        val holder = holderAt(main, 23) as WallpaperListAdapter.WallpaperViewHolder
        // Rebinding a recycled holder must clear lockedIcon, fivePlusIcon and favoriteIcon, since
        // a downloaded set wallpaper shows none of them.
        adapter(main).bindViewHolder(holder, items.indexOf(first))
        assertEquals(listOf(View.GONE, View.GONE, View.GONE),
            listOf(holder.lockedIcon, holder.fivePlusIcon, holder.favoriteIcon).map { it.visibility })
    }

    @Test
    fun adRowShowsTheAdWithNetworkAndHidesWithout() {
        val main = launchMain()
        val card = holderAt(main, 4).itemView
        waitFor { card.findViewById<TextView>(R.id.ad_headline).text == "Placeholder ad" }
        assertEquals(View.VISIBLE, card.findViewById<CardView>(R.id.cardView).visibility)

        val connectivity = main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, notifyItemChanged rebinds position 4, so the ad row's network
        // check runs again.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        adapter(main).notifyItemChanged(4)
        waitFor { holderAt(main, 4).itemView.findViewById<CardView>(R.id.cardView).visibility == View.GONE }
    }
}
