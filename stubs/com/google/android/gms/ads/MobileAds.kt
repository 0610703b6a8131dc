/*
 * Stand-in for Google Mobile Ads (not served here): only the members the app calls. Loads answer
 * on the main looper and fill with a plain placeholder ad, unless a test sets
 * MobileAds.standInLoadsFail; show reports shown, (for a rewarded ad) the reward, then dismissed.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

object MobileAds {
    /** The stand-in's one switch: when true, every load fails with ERROR_CODE_NO_FILL. */
    @JvmStatic
    var standInLoadsFail = false

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        answer { listener.onInitializationComplete(InitializationStatus()) }
    }

    internal fun answer(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    /** Answers a load on the main looper: filled, or failed with no fill when the switch is on. */
    internal fun answerLoad(failed: (LoadAdError) -> Unit, filled: () -> Unit) = answer {
        if (standInLoadsFail) failed(LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill (stand-in)")) else filled()
    }

    /** Answers a full-screen show on the main looper: shown, then [reward] (if any), then dismissed. */
    internal fun answerShow(callback: FullScreenContentCallback?, reward: () -> Unit = {}) = answer {
        callback?.onAdShowedFullScreenContent()
        reward()
        callback?.onAdDismissedFullScreenContent()
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        const val ERROR_CODE_INTERNAL_ERROR = 0
        const val ERROR_CODE_INVALID_REQUEST = 1
        const val ERROR_CODE_NETWORK_ERROR = 2
        const val ERROR_CODE_NO_FILL = 3
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

class ResponseInfo(val responseId: String?)

abstract class AdListener {
    open fun onAdFailedToLoad(errorCode: Int) {}
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: com.google.android.gms.ads.rewarded.RewardItem)
}

class AdLoader private constructor(
    private val nativeAdListener: NativeAd.OnNativeAdLoadedListener?,
    private val adListener: AdListener?
) {
    var isLoading = false
        private set

    fun loadAd(request: AdRequest) {
        isLoading = true
        MobileAds.answerLoad({ isLoading = false; adListener?.onAdFailedToLoad(it.code) }) {
            isLoading = false
            nativeAdListener?.onNativeAdLoaded(NativeAd())
        }
    }

    class Builder(context: Context, adUnitId: String) {
        private var nativeAdListener: NativeAd.OnNativeAdLoadedListener? = null
        private var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { nativeAdListener = listener }
        fun withAdListener(listener: AdListener) = apply { adListener = listener }
        fun withNativeAdOptions(options: NativeAdOptions) = this
        fun build() = AdLoader(nativeAdListener, adListener)
    }
}
