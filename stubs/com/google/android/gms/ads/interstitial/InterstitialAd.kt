/* Stand-in for Google Mobile Ads (not served here): see MobileAds.kt. */
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.ResponseInfo

class InterstitialAd private constructor() {
    val responseInfo = ResponseInfo("stand-in-interstitial")
    private var callback: FullScreenContentCallback? = null

    fun setFullScreenContentCallback(callback: FullScreenContentCallback?) {
        this.callback = callback
    }

    fun show(activity: Activity) {
        // Displays nothing: it only posts the shown and dismissed callbacks, unlike the real SDK,
        // which shows the ad.
        MobileAds.answerShow(callback)
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            MobileAds.answerLoad(callback::onAdFailedToLoad) { callback.onAdLoaded(InterstitialAd()) }
        }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
