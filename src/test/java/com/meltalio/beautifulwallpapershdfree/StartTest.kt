/*
 * These tests start Splash under a chosen default time zone, because the consent dialog depends on
 * it: Europe/Paris shows it, while America/New_York and Asia/Tokyo do not. Once consent is
 * answered, Splash stores it in the CookiesConsent preferences and moves on. While starting, it
 * fills the static interstitial in BaseApplication and the cached ad in AdFetcher, then opens
 * MainActivity. The default zone is JVM-wide, so it is saved at construction and restored after
 * each test.
 */
package com.meltalio.beautifulwallpapershdfree

import android.content.Context
import android.text.Spanned
import android.text.style.URLSpan
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.ads.MobileAds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Captured before any test changes it, so tearDown can put back the zone that startSplash
     * overwrites.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun setUp() = freshInstall()

    @After
    fun tearDown() = TimeZone.setDefault(zone)

    private fun startSplash(zoneId: String): Splash {
        TimeZone.setDefault(TimeZone.getTimeZone(zoneId))
        return Robolectric.buildActivity(Splash::class.java).setup().get()
    }

    private fun opensMainActivity(splash: Splash) {
        waitFor { splash.isFinishing }
        // nextStartedActivity removes the intent it returns, so each call checks a new start.
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }

    @Test
    fun splashOpensMainActivityOutsideTheEu() {
        val splash = startSplash("America/New_York")
        assertNull(ShadowDialog.getLatestDialog())
        waitFor { splash.isFinishing }
        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertTrue(BaseApplication.getInterstitialAd() != null)
        assertTrue(AdFetcher.getCachedAd() != null)
        // MainActivity's fresh start shows the pending interstitial and drops it.
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        assertNull(BaseApplication.getInterstitialAd())
    }

    @Test
    fun euUserAnswersConsentOnceThenStartGoesOn() {
        val splash = startSplash("Europe/Paris")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val text = dialog.findViewById<TextView>(R.id.dialogText).text as Spanned
        assertEquals("We and our ad partners use cookies and device identifiers to show ads. " +
            "See our privacy policy.", text.toString())
        assertEquals(listOf("https://wallpaper-publisher.example/homepage/privacy-policy/"),
            text.getSpans(0, text.length, URLSpan::class.java).map { it.url })
        // Three seconds with no answer must not move the app on: Splash waits for the consent
        // button.
        idle(3_000)
        assertFalse(splash.isFinishing)
        dialog.findViewById<Button>(R.id.dialogButtonOk).performClick()
        opensMainActivity(splash)
        val consent = splash.getSharedPreferences("CookiesConsent", Context.MODE_PRIVATE)
        // Storing isFirstRun as false is what suppresses the dialog on the second start below.
        assertFalse(consent.getBoolean("isFirstRun", true))

        // Cleared so that the null check below cannot pick up the first start's dialog.
        ShadowDialog.reset()
        // freshInstall resets statics but leaves SharedPreferences as they are, so the stored
        // consent carries over.
        freshInstall() // a new process, same preferences
        opensMainActivity(startSplash("Europe/Paris"))
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun failedAdLoadsStillReachMainActivity() {
        // Set after setUp, because freshInstall switches it off again.
        MobileAds.standInLoadsFail = true
        opensMainActivity(startSplash("Asia/Tokyo"))
        assertNull(BaseApplication.getInterstitialAd())
        assertNull(AdFetcher.getCachedAd())
    }
}
