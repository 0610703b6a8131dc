/*
 * Starts the app process: it enables vector drawables from resources, makes itself reachable
 * through getInstance, and starts the Mobile Ads SDK. The companion object holds process-wide ad
 * state (one cached interstitial, a load counter and a loading flag) that callers read and write
 * through plain getters and setters. loadInterstitialAd starts a network load only while no
 * interstitial is cached.
 */
package com.meltalio.beautifulwallpapershdfree

import android.content.Context
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import kotlin.system.exitProcess

class BaseApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()

        // allow vector drawables to be loaded from resources
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // getInstance returns this field, so calling it before onCreate runs throws, because the
        // field is lateinit.
        mContext = this

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, InitStatusListener)
    }

    object InitStatusListener: OnInitializationCompleteListener{
        override fun onInitializationComplete(status: InitializationStatus) {}
    }

    companion object ApplicationHelper {
        private lateinit var mContext: BaseApplication
        /**
         * While this holds an ad, loadInterstitialAd does nothing; another load starts only after
         * setInterstitialAd(null).
         */
        private var interstitialAd: InterstitialAd? = null
        private var loadCount = 0
        private var adLoading = false

        fun getInstance(): BaseApplication {
            return mContext
        }

        fun getInterstitialAd(): InterstitialAd? {
            return interstitialAd
        }

        fun setInterstitialAd(interstitialAd: InterstitialAd?) {
            BaseApplication.interstitialAd = interstitialAd
        }

        fun setLoadCount(loadCount: Int) {
            BaseApplication.loadCount = loadCount
        }

        fun getLoadCount(): Int {
            return loadCount
        }

        fun setAdLoading(adLoading: Boolean) {
            BaseApplication.adLoading = adLoading
        }

        fun isAdLoading(): Boolean {
            return adLoading
        }

        /**
         * Ends the process immediately with status 0, without finishing any activity.
         */
        fun exitApp() {
            exitProcess(0)
        }

        fun loadInterstitialAd(context: Context, callback: InterstitialAdLoadCallback) {
            when {
                interstitialAd != null -> {
                    // interstitial already not null, let's not load it again
                    Log.d("MainActivity", "Interstitial is not null, aborting load...")
                }
                else -> {
                    // The result goes only to the callback and is never stored here, so the
                    // callback has to pass it to setInterstitialAd for the cache check above to
                    // take effect.
                    InterstitialAd.load(
                        context,
                        context.getString(R.string.interstitial_ad_id),
                        AdRequest.Builder().build(),
                        callback
                    )
                }
            }

        }
    }
}
