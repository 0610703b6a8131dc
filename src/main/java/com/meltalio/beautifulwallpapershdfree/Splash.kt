/*
 * Decides whether to show a one-time consent dialog, then plays the splash animation while ads
 * load, and opens MainActivity once both the ad loading and the animation are done. The ads load
 * in a fixed order: the interstitial request goes out first, and its success or failure callback
 * then starts the native ad request. When the native ad result arrives, proceedIfAdsReady checks
 * whether the animation is still running. If it has already stopped, it navigates at once;
 * otherwise it sets pendingNavigation so that the animation-end listener navigates instead.
 */
package com.meltalio.beautifulwallpapershdfree

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.meltalio.beautifulwallpapershdfree.ads.EuChecker

class Splash : AppCompatActivity() {

    /**
     * Navigates at animation end only if the ad callbacks have already set pendingNavigation. If
     * the ads finish later, proceedIfAdsReady sees the animation has stopped and navigates itself.
     */
    private val animationListener = object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            Log.d("SplashActivity", "Animation start")
        }

        override fun onAnimationEnd(animation: Animator) {
            Log.d("SplashActivity", "Animation ended")
            if (pendingNavigation) {
                Log.d("SplashActivity", "Either ads are loaded or not -> goToNextActivity")
                goToMainActivity()
            }
        }

        override fun onAnimationCancel(animation: Animator) {
            Log.d("SplashActivity", "Animation canceled")
        }

        override fun onAnimationRepeat(animation: Animator) {
            Log.d("SplashActivity", "Animation repeat")
        }
    }

    private val appContext: Context = this
    /**
     * Set only by proceedIfAdsReady, when the native ad result arrives while the splash animation
     * is still playing.
     */
    private var pendingNavigation: Boolean = false
    private var nativeAdLoader: AdLoader? = null

    override fun onBackPressed() {
        super.onBackPressed()
        BaseApplication.exitApp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        installSplashScreen()
        setContentView(R.layout.splash)

        // The progress bar stays hidden while the consent dialog may be showing.
        // loadInterstitialAd makes it visible once ad loading actually begins.
        findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
        if (Build.VERSION.SDK_INT < 21) {
            val wrapDrawable = DrawableCompat.wrap(findViewById<ProgressBar>(ViewIds.progressBar).indeterminateDrawable)
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(this, R.color.colorAccent))
            findViewById<ProgressBar>(ViewIds.progressBar).indeterminateDrawable =
                DrawableCompat.unwrap(wrapDrawable)
        }

        // Either path ends in loadInterstitialAd. With consent required, it runs only after the
        // user taps OK in the dialog.
        if (shouldShowConsent(appContext)) {
            showConsentDialog()
        } else {
            loadInterstitialAd()
        }
    }

    private fun goToMainActivity() {
        findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
        // Every completed splash writes these two values: adKey becomes 1 and rateCountKey becomes
        // 0, each in its own preferences file.
        AppPrefs.putInt(appContext, AppPrefs.adKey, 1, "SETTING")
        AppPrefs.putInt(appContext, AppPrefs.rateCountKey, 0, "userRate")
        startActivity(Intent(appContext, MainActivity::class.java))
        finish()
    }

    //    EU Consent
    private fun shouldShowConsent(context: Context): Boolean {
        // isFirstRun defaults to true and is only written by the consent button. So an EU user
        // sees the dialog on every launch until OK is tapped, while a non-EU user never gets the
        // flag written and never sees the dialog.
        val consentPrefs = context.getSharedPreferences("CookiesConsent", Context.MODE_PRIVATE)
        return consentPrefs.getBoolean("isFirstRun", true) && EuChecker.isEuUser(context)
    }

    private fun showConsentDialog() {
        MaterialAlertDialogBuilder(this, R.style.RoundedMaterialDialog)
            .setView(R.layout.dialog_gdpr)
            .setCancelable(false)
            .show().apply {
                findViewById<TextView>(R.id.dialogText)?.setText(R.string.dialogContent)
                findViewById<TextView>(R.id.dialogText)?.movementMethod =
                    LinkMovementMethod.getInstance()
                findViewById<Button>(R.id.dialogButtonOk)?.setOnClickListener(
                    ConsentClickListener(
                        this,
                        this@Splash
                    )
                )
            }
    }

    /**
     * Dismisses the dialog and stores isFirstRun as false before starting ad loading, so the
     * dialog is not shown on later launches.
     */
    class ConsentClickListener(
        private val dialog: AlertDialog,
        private val splash: Splash
    ) : View.OnClickListener {
        override fun onClick(view: View?) {
            dialog.dismiss()
            splash.appContext.getSharedPreferences("CookiesConsent", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("isFirstRun", false)
                .apply()
            splash.loadInterstitialAd()
        }
    }

    private fun loadInterstitialAd() {
        findViewById<LottieAnimationView>(ViewIds.splashAnimation).addAnimatorListener(animationListener)
        findViewById<LottieAnimationView>(ViewIds.splashAnimation).playAnimation()
        findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
        BaseApplication.loadInterstitialAd(this, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)
                Log.w("SplashActivity Ads", "onAdFailedToLoad:" + adError.message)
                // Once the activity is finishing, for example after a back press exits the app,
                // the callback stops here. This prevents it from starting the native ad load or
                // navigating.
                if (isFinishing) return
                // A failed interstitial clears the stored ad but still goes on to the native ad,
                // so navigation is never blocked by an ad failure.
                BaseApplication.setInterstitialAd(null)
                loadNativeAd()
            }

            override fun onAdLoaded(ad: InterstitialAd) {
                super.onAdLoaded(ad)
                if (isFinishing) return
                Log.i("SplashActivity Ads", "on InterstitialAdd Loaded")
                BaseApplication.setInterstitialAd(ad)
                ad.responseInfo?.responseId
                    ?.let { FirebaseCrashlytics.getInstance().setCustomKey("interstitial_ad_response_id", it) }
                // The response id is recorded only when present and is attached to crash reports
                // as a custom key.
                loadNativeAd()
            }
        })
    }

    private fun loadNativeAd() {
        val builder = AdLoader.Builder(this, getString(R.string.native_ad_id))
        // Both the loaded and the failed native ad paths end in proceedIfAdsReady. On failure the
        // cache is cleared first, so MainActivity is reached whether or not a native ad exists.
        builder.forNativeAd { ad ->
            // Cache the loaded native ad.
            AdFetcher.setCachedAd(ad)
            proceedIfAdsReady()
        }
        builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                Log.e(
                    "SplashActivity",
                    "The previous native ad failed to load. Attempting to load another."
                )
                AdFetcher.setCachedAd(null)
                proceedIfAdsReady()
            }
        })
        val adOptions = NativeAdOptions.Builder().build()
        builder.withNativeAdOptions(adOptions)
        nativeAdLoader = builder.build()
        nativeAdLoader?.loadAd(AdRequest.Builder().build())
    }

    private fun proceedIfAdsReady() {
        // Ad callbacks can arrive after the activity has started finishing. Returning here avoids
        // navigating a second time.
        if (isFinishing) return
        // Go to next activity if splash animation is stopped animating
        if (!findViewById<LottieAnimationView>(ViewIds.splashAnimation).isAnimating) {
            Log.d("SplashActivity", "Splash animation is stopped animating -> open next activity")
            goToMainActivity()
        } else {
            pendingNavigation = true
        }
    }
}
