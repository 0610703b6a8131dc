/*
 * Holds one RecyclerView row that shows a native ad inside a NativeAdView. The constructor finds
 * the ad view and attaches a first set of asset views; bindAd then reattaches each asset from the
 * ad_* ids, fills it from the ad and hands the ad to the view with setNativeAd last. hideCard and
 * showCard toggle the surrounding CardView, so a row can stay in the list but take no space.
 */
package com.meltalio.beautifulwallpapershdfree

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

class NativeAdViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val adView: NativeAdView

        init {
            // The layout must contain a NativeAdView with this id, or the cast throws when the
            // holder is built.
            adView = view.findViewById<View>(R.id.native_ad_view) as NativeAdView
            adView.headlineView = view.findViewById(R.id.native_ad_headline)
            adView.bodyView = view.findViewById(R.id.native_ad_body)
            adView.callToActionView = view.findViewById(R.id.native_ad_call_to_action)
            adView.iconView = view.findViewById(R.id.native_ad_icon)
            adView.priceView = view.findViewById(R.id.native_ad_price)
        }

        fun hideCard() {
            itemView.findViewById<CardView>(R.id.cardView).visibility = View.GONE
        }

        fun showCard() {
            itemView.findViewById<CardView>(R.id.cardView).visibility = View.VISIBLE
        }

        /**
         * A null ad makes every optional field null, so those views are hidden and the headline is
         * cleared; all asset views are registered before setNativeAd, which runs last.
         */
        fun bindAd(ad: NativeAd?) {

            (adView.findViewById<MediaView>(R.id.ad_media)).also {
                adView.mediaView = it
            }

            // These assignments replace the views set in init, so the ad_* ids are the ones that
            // end up registered.
            adView.headlineView = adView.findViewById(R.id.ad_headline)
            adView.bodyView = adView.findViewById(R.id.ad_body)
            adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
            adView.iconView = adView.findViewById(R.id.ad_app_icon)
            adView.priceView = adView.findViewById(R.id.ad_price)
            adView.starRatingView = adView.findViewById(R.id.ad_stars)
            adView.storeView = adView.findViewById(R.id.ad_store)
            adView.advertiserView = adView.findViewById(R.id.ad_advertiser)

            (adView.headlineView as? TextView)?.text = ad?.headline

            // Each optional asset follows one pattern: a null value hides its view, otherwise the
            // text or image is set and the view shown; a view missing from the layout is skipped
            // by the safe call.
            val bodyText = ad?.body
            adView.bodyView?.let {
                if (bodyText == null) {
                    // INVISIBLE keeps the view's space, so the layout does not shift between ads
                    // with and without a body.
                    it.visibility = View.INVISIBLE
                } else {
                    it.visibility = View.VISIBLE
                    (it as? TextView)?.text = bodyText
                }
            }

            val callToActionText = ad?.callToAction
            adView.callToActionView?.let {
                if (callToActionText == null) {
                    it.visibility = View.INVISIBLE
                } else {
                    it.visibility = View.VISIBLE
                    (it as? Button)?.text = callToActionText
                }
            }

            val icon = ad?.icon
            adView.iconView?.let {
                if (icon == null) {
                    // Unlike the other assets, a missing icon uses GONE, so its space collapses.
                    it.visibility = View.GONE
                } else {
                    (it as? ImageView)?.setImageDrawable(icon.drawable)
                    it.visibility = View.VISIBLE
                }
            }

            val price = ad?.price
            adView.priceView?.let {
                if (price == null) {
                    it.visibility = View.INVISIBLE
                } else {
                    it.visibility = View.VISIBLE
                    (it as? TextView)?.text = price
                }
            }

            val starRating = ad?.starRating
            adView.starRatingView?.let {
                if (starRating == null) {
                    it.visibility = View.INVISIBLE
                } else {
                    (it as? RatingBar)?.rating = starRating.toFloat()
                    it.visibility = View.VISIBLE
                }
            }

            val store = ad?.store
            adView.storeView?.let {
                if (store == null) {
                    it.visibility = View.INVISIBLE
                } else {
                    it.visibility = View.VISIBLE
                    (it as? TextView)?.text = store
                }
            }

            val advertiser = ad?.advertiser
            adView.advertiserView?.let {
                if (advertiser == null) {
                    it.visibility = View.INVISIBLE
                } else {
                    (it as? TextView)?.text = advertiser
                    it.visibility = View.VISIBLE
                }
            }

            adView.setNativeAd(ad)
        }

}
