package com.meltalio.beautifulwallpapershdfree

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import com.meltalio.beautifulwallpapershdfree.adapter.WallpaperListAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J4: a locked bonus wallpaper, the rewarded ad, the read permission and the unlock. */
@RunWith(RobolectricTestRunner::class)
class RewardTest {

    @Before
    fun setUp() = freshInstall()

    /**
     * Counts the still-locked wallpapers of category 1; a fresh install holds five, which the
     * asserts below rely on.
     */
    private fun bonusLocked() = dao().getByCategory(1).count { it.isRewarded }

    @Test
    fun rewardAndReadPermissionUnlockTheBonusWallpapers() {
        val main = launchMain()
        val dialog = tapAndSayYes(main, 23)
        assertEquals(main.getString(R.string.bonus_watch_video_ad), dialog.findViewById<TextView>(R.id.dialogText)!!.text)
        // Tapping Yes closes the dialog itself before any ad is loaded.
        assertTrue(!dialog.isShowing)

        // The reward asks for read storage (code 1); a denial does nothing.
        waitFor { main.rewardGranted }
        // Read only after rewardGranted flips, since the permission request follows the earned
        // reward.
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(1, asked.requestCode)
        answerPermission(main, granted = false)
        // Gives any work the denial might start time to run, so the unchanged count of five is
        // meaningful.
        idle(500)
        assertEquals(5, bonusLocked())

        // The next reward is granted through the system dialog and unlocks the five.
        tapAndSayYes(main, 23)
        waitFor { main.rewardGranted }
        answerPermission(main, granted = true)
        waitFor { bonusLocked() == 0 }
        // Item 23 is rebound after the unlock, and its favourite icon becomes visible only then.
        waitFor { (holderAt(main, 23) as WallpaperListAdapter.WallpaperViewHolder).favoriteIcon.visibility == View.VISIBLE }
        assertEquals(View.GONE, main.findViewById<View>(ViewIds.loadingOverlay).visibility)
        waitFor { main.rewardedAd != null } // preloaded silently after the dismissal
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun withoutNetworkYesOnlyToasts() {
        val main = launchMain()
        val connectivity = main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network is how the app sees the device as offline, so no ad load or
        // permission request follows.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        tapAndSayYes(main, 23)
        assertEquals(main.getString(R.string.checkinternet), ShadowToast.getTextOfLatestToast())
        idle(500)
        assertEquals(null, shadowOf(main).lastRequestedPermission)
    }

    @Test
    fun failedAdLoadToastsAndUnlocksNothing() {
        val main = launchMain()
        // Set after launchMain, so ads loaded at launch still fill and only the reward load fails.
        MobileAds.standInLoadsFail = true
        tapAndSayYes(main, 23)
        waitFor { ShadowToast.getTextOfLatestToast() == main.getString(R.string.error_msg) }
        assertEquals(View.GONE, main.findViewById<View>(ViewIds.loadingOverlay).visibility)
        assertNull(shadowOf(main).lastRequestedPermission)
        assertEquals(5, bonusLocked())
    }

    @Test
    fun adClosedBeforeTheRewardToastsAndPreloadsAnother() {
        val main = launchMain()
        // Cleared so that the dismissal below counts as an ad closed before any reward.
        main.rewardGranted = false
        // The ad SDK reports a dismissal with no reward earned (the user closed the ad early).
        val callback = MainActivity::class.java.getDeclaredField("rewardAdCallback")
            .apply { isAccessible = true }.get(main) as FullScreenContentCallback
        // The private rewardAdCallback is read by reflection and invoked directly, so no ad is
        // loaded or shown first.
        callback.onAdDismissedFullScreenContent()
        assertEquals(main.getString(R.string.complete_video_ad), ShadowToast.getTextOfLatestToast())
        waitFor { main.rewardedAd != null }
        assertEquals(View.GONE, main.findViewById<View>(ViewIds.loadingOverlay).visibility)
    }
}
