/* Stand-in for Google Mobile Ads (not served here): see MobileAds.kt. */
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardItem(val type: String, val amount: Int)

class RewardedAd private constructor() {
    private var callback: FullScreenContentCallback? = null

    fun setFullScreenContentCallback(callback: FullScreenContentCallback?) {
        this.callback = callback
    }

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        // Always grants a fixed reward of type "reward" and amount 1, where the real SDK grants a
        // reward only when the user earns it.
        MobileAds.answerShow(callback) { listener.onUserEarnedReward(RewardItem("reward", 1)) }
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            MobileAds.answerLoad(callback::onAdFailedToLoad) { callback.onAdLoaded(RewardedAd()) }
        }
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
