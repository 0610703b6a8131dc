/*
 * Checks the slide-in menu shared by the main grid, the editor and OptionActivity. The icon
 * toggles a MenuFragment in menuContainer, and Back closes an open menu before it leaves a screen.
 * An open menu survives recreation, and the menu's expandable list shows its texts and starts link
 * intents. Every toggle idles 500 ms so the fragment transaction and the slide finish before
 * anything is checked.
 */
package com.meltalio.beautifulwallpapershdfree

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.net.Uri
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** J10: the slide menu and Back on the three screens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MenuTest {

    @Before
    fun setUp() = freshInstall()

    /**
     * The icon's source resource: ic_menu while closed, ic_close while open.
     */
    private fun menuIcon(activity: Activity) = shadowOf(activity.findViewById<ImageView>(ViewIds.imgMenu).drawable).createdFromResId

    /** The menu fragment shown in menuContainer; one being removed (its slide-out runs on draw) counts as closed. */
    private fun menu(activity: Activity) =
        ((activity as SlideMenuActivity).supportFragmentManager.findFragmentById(R.id.menuContainer) as? MenuFragment)?.takeUnless { it.isRemoving }

    private fun toggle(activity: Activity) {
        activity.findViewById<ImageView>(ViewIds.imgMenu).performClick()
        idle(500)
    }

    /**
     * The editor opened on the first category-1 wallpaper, which it can read without a download.
     */
    private fun editor() = Robolectric.buildActivity(BackgroundFilterActivity::class.java, Intent()
        .putExtra(com.meltalio.beautifulwallpapershdfree.ads.AppUtils.selectedWallpaperKey, dao().getByCategory(1)[0])).setup()

    private fun option(): OptionActivity {
        val app = RuntimeEnvironment.getApplication()
        // OptionActivity reads background.png, so a small picture is written before it starts.
        writePicture(File(app.getExternalFilesDir(null), "background.png"), 30, 20, Color.TRANSPARENT)
        return Robolectric.buildActivity(OptionActivity::class.java).setup().get()
    }

    @Test
    fun menuIconOpensAndClosesTheMenuOnEveryScreen() {
        val main = launchMain()
        // The same open-and-close sequence must hold on each of the three screens.
        for (screen in listOf(main, editor().get(), option())) {
            assertEquals(R.drawable.ic_menu, menuIcon(screen))
            toggle(screen)
            assertTrue(menu(screen)!!.isVisible)
            assertEquals(R.drawable.ic_close, menuIcon(screen))
            toggle(screen)
            assertNull(menu(screen))
            assertEquals(R.drawable.ic_menu, menuIcon(screen))
        }
    }

    @Test
    fun backClosesTheMenuFirstThenLeaves() {
        launchMain()
        for (screen in listOf(editor().get(), option())) {
            toggle(screen)
            // The first Back only closes the menu, and the screen keeps running.
            screen.onBackPressed()
            idle(500)
            assertNull(menu(screen))
            assertEquals(R.drawable.ic_menu, menuIcon(screen))
            assertFalse(screen.isFinishing)
            screen.onBackPressed()
            // With the menu closed, the second Back finishes the screen.
            assertTrue(screen.isFinishing)
        }
        val main = launchMain()
        toggle(main)
        main.onBackPressed() // with the menu closed Back ends the process: not pressed here
        idle(500)
        assertNull(menu(main))
    }

    @Test
    fun openMenuSurvivesRecreation() {
        launchMain()
        val controller = editor()
        toggle(controller.get())
        // After recreation the restored menu is still shown, and the icon is back to ic_close.
        controller.recreate()
        idle(500)
        assertEquals(R.drawable.ic_close, menuIcon(controller.get()))
        assertTrue(menu(controller.get()) != null)
    }

    private fun list(activity: Activity): ExpandableListView {
        toggle(activity)
        val list = activity.findViewById<ExpandableListView>(R.id.expandableList)
        // Measuring and laying out give the list child views, which clickGroup picks by position.
        // The 2000-pixel height leaves room for all six headers.
        list.measure(0, 0)
        list.layout(0, 0, 320, 2000)
        return list
    }

    private fun clickGroup(list: ExpandableListView, group: Int) {
        // The child at this position is the header for that group only while no group above it is
        // expanded.
        list.performItemClick(list.getChildAt(group), group, group.toLong())
        idle(100)
    }

    @Test
    fun menuShowsTheAppAndExpandsItsTexts() {
        val main = launchMain()
        val list = list(main)
        assertEquals(main.getString(R.string.app_name), main.findViewById<TextView>(R.id.txtAppName).text)
        // The version text the menu shows.
        assertEquals("2.05", main.findViewById<TextView>(R.id.txtAppVersion).text)
        assertEquals(6, list.expandableListAdapter.groupCount)
        val header = list.expandableListAdapter.getGroupView(1, false, null, list)
        assertEquals(main.getString(R.string.permissions), header.findViewById<TextView>(R.id.lblListHeader).text)
        // Group 1 expands in place and shows the expand icon; group 4 is a link and shows ic_link.
        assertEquals(R.drawable.ic_expand, shadowOf(header.findViewById<ImageView>(R.id.expandableIcon).drawable).createdFromResId)
        val link = list.expandableListAdapter.getGroupView(4, false, null, list)
        assertEquals(R.drawable.ic_link, shadowOf(link.findViewById<ImageView>(R.id.expandableIcon).drawable).createdFromResId)

        clickGroup(list, 1)
        assertTrue(list.isGroupExpanded(1))
        val child = list.expandableListAdapter.getChildView(1, 0, false, null, list).findViewById<TextView>(R.id.lblListItem)
        // The first child of the permissions group opens with the contacts text.
        assertTrue(child.text.startsWith(main.getString(R.string.contacts)))
    }

    @Test
    fun linkHeadersStartTheirIntents() {
        val main = launchMain()
        val list = list(main)
        // Privacy policy with nothing to open it: a toast; with a browser: the page.
        clickGroup(list, 2)
        assertEquals(main.getString(R.string.error_msg), ShadowToast.getTextOfLatestToast())
        val page = Intent(Intent.ACTION_VIEW, Uri.parse("https://wallpaper-publisher.example/homepage/privacy-policy/"))
        // Registering a browser for exactly this intent lets the second click start it.
        shadowOf(main.packageManager).addResolveInfoForIntent(page, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        clickGroup(list, 2)
        clickGroup(list, 4)
        clickGroup(list, 5)
        val started = startedFrom(main)
        // Starts are recorded in click order: the page, then a chooser wrapping the share of the
        // store link, then a market-scheme view for group 5.
        assertEquals(page.data, started[0].data)
        assertEquals(Intent.ACTION_CHOOSER, started[1].action)
        val share = started[1].getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://play.google.com/store/apps/details?id=${main.packageName}", share.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("market", started[2].data!!.scheme)
    }
}
