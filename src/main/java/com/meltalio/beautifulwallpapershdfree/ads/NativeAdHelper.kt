/*
 * Displays a native ad inside a placeholder FrameLayout. showNativeAd inflates the ad layout and
 * registers its asset views. populateNativeAdView then fills those views from the ad and attaches
 * the ad to the view. A null ad clears and hides the placeholder instead. getErrorMessage turns ad
 * request error codes into readable text.
 */
package com.meltalio.beautifulwallpapershdfree.ads

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.meltalio.beautifulwallpapershdfree.R

object NativeAdHelper {

    /**
     * Only the four listed codes get specific text; any other code gives "Ads: Unknown error".
     */
    fun getErrorMessage(errorCode: Int): String {
        return when (errorCode) {
            AdRequest.ERROR_CODE_INTERNAL_ERROR -> "Ads: Internal error"
            AdRequest.ERROR_CODE_INVALID_REQUEST -> "Ads: Invalid request"
            AdRequest.ERROR_CODE_NETWORK_ERROR -> "Ads: Network error"
            AdRequest.ERROR_CODE_NO_FILL -> "Ads: No fill"
            else -> "Ads: Unknown error"
        }
    }

    /**
     * The headline, body and call-to-action views must already be set, as showNativeAd does,
     * because they are cast without null checks. Icon and price are optional.
     */
    private fun populateNativeAdView(unifiedNativeAd: NativeAd, adView: NativeAdView) {
        //Ad Headline
        (adView.headlineView as TextView).text = unifiedNativeAd.headline

        //Ad Body Text
        (adView.bodyView as TextView).text = unifiedNativeAd.body

        // Call to action button.
        (adView.callToActionView as Button).text = unifiedNativeAd.callToAction

        // Ad's app icon.
        val icon = unifiedNativeAd.icon
        if (icon == null) {
            // INVISIBLE keeps the icon's space in the layout, so the other assets don't shift.
            adView.iconView?.visibility = View.INVISIBLE
        } else {
            (adView.iconView as? ImageView)?.setImageDrawable(icon.drawable)
            adView.iconView?.visibility = View.VISIBLE
        }

        // Ad's price.
        if (unifiedNativeAd.price == null) {
            adView.priceView?.visibility = View.INVISIBLE
        } else {
            adView.priceView?.visibility = View.VISIBLE
            (adView.priceView as? TextView)?.text = unifiedNativeAd.price
        }

        // Assign native ad object to the native view.
        adView.setNativeAd(unifiedNativeAd)
    }

    fun showNativeAd(activity: AppCompatActivity, adPlaceholder: FrameLayout, ad: NativeAd?) {
        val adView = activity.layoutInflater.inflate(
                R.layout.ad_native, null) as NativeAdView
        adView.headlineView = adView.findViewById(R.id.native_ad_headline)
        adView.bodyView = adView.findViewById(R.id.native_ad_body)
        adView.priceView = adView.findViewById(R.id.native_ad_price)
        adView.iconView = adView.findViewById(R.id.native_ad_icon)
        adView.callToActionView = adView.findViewById(R.id.native_ad_call_to_action)

        if (ad != null) {
            adPlaceholder.visibility = View.VISIBLE
            populateNativeAdView(ad, adView)
            adPlaceholder.addView(adView)
        } else {
            // With no ad, all children are removed and GONE makes the placeholder take no space.
            adPlaceholder.removeAllViews()
            adPlaceholder.visibility = View.GONE
        }
    }
}
