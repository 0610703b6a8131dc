/* Stand-in for Google Mobile Ads (not served here): see MobileAds.kt. */
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/** A plain placeholder native ad: texts only, no icon, price, rating, store or advertiser. */
class NativeAd internal constructor() {
    /**
     * Fixed texts and null for every other asset, where the real SDK fills each one from the ad
     * that was served.
     */
    val headline: String? = "Placeholder ad"
    val body: String? = "A plain stand-in for a native ad."
    val callToAction: String? = "Open"
    val icon: Image? = null
    val price: String? = null
    val starRating: Double? = null
    val store: String? = null
    val advertiser: String? = null

    abstract class Image {
        abstract val drawable: Drawable?
    }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }
}

class NativeAdOptions private constructor() {
    class Builder {
        fun setReturnUrlsForImageAssets(returnUrls: Boolean) = this
        fun setAdChoicesPlacement(placement: Int) = this
        fun build() = NativeAdOptions()
    }
}

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var priceView: View? = null
    var starRatingView: View? = null
    var storeView: View? = null
    var advertiserView: View? = null
    var mediaView: MediaView? = null

    /** The stand-in tracks no impressions or clicks. */
    fun setNativeAd(ad: NativeAd?) {}
}

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs)
