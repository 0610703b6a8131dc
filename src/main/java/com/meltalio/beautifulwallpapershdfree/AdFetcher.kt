/*
 * Loads native ads into a NativeAdViewHolder and keeps the last loaded ad in a cache shared by
 * every AdFetcher. fetchAd first shows any cached ad, then starts a load through one lazily built
 * AdLoader unless a load is already running. The load callbacks cache and show the new ad; on
 * failure they fall back to the cached ad or hide the card. All of fetchAd runs under one lock.
 */
package com.meltalio.beautifulwallpapershdfree

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.meltalio.beautifulwallpapershdfree.ads.NativeAdCallback
import com.meltalio.beautifulwallpapershdfree.ads.NativeAdHelper

class AdFetcher(private val adUnitId: String) {

    companion object {
        /**
         * Held in the companion, so an ad loaded by one fetcher is shown by the others; each
         * successful load replaces it.
         */
        private var cachedAd: NativeAd? = null

        @JvmStatic
        fun getCachedAd(): NativeAd? = cachedAd

        @JvmStatic
        fun setCachedAd(ad: NativeAd?) {
            cachedAd = ad
        }
    }

    private val adOptions: NativeAdOptions = NativeAdOptions.Builder()
        .setReturnUrlsForImageAssets(false)
        .setAdChoicesPlacement(3)
        .build()

    private var adLoader: AdLoader? = null
    /**
     * The load callbacks read this field when they fire, not when the loader is built, so the
     * holder from the latest fetchAd call receives the result.
     */
    private var listener: NativeAdViewHolder? = null
    private val lock = Any()

    fun fetchAd(context: Context?, holder: NativeAdViewHolder?) {
        if (context == null || holder == null) return

        synchronized(lock) {
            this.listener = holder
            Log.i("AdFetcher", "AdFetcher called")

            // The cached ad is shown at once and a fresh load still follows, so the card may be
            // bound a second time when the new ad arrives.
            getCachedAd()?.let { ad ->
                listener?.bindAd(ad)
                listener?.showCard()
                Log.i("AdFetcher", "Holder populated with cached ad")
            }

            // Returning here keeps the new holder in listener, so the load already under way
            // delivers to it.
            if (adLoader?.isLoading == true) {
                Log.i("AdFetcher", "AdFetcher is already loading an ad")
                return
            }

            // Built once, so the context captured here on the first call is the one checked for
            // NativeAdCallback on every later load.
            if (adLoader == null) {
                adLoader = AdLoader.Builder(context, adUnitId)
                    .withNativeAdOptions(adOptions)
                    .forNativeAd(object : NativeAd.OnNativeAdLoadedListener {
                        override fun onNativeAdLoaded(ad: NativeAd) {
                            setCachedAd(ad)
                            listener?.bindAd(ad)
                            listener?.showCard()

                            if (context is NativeAdCallback) {
                                context.onNativeAdLoaded(ad)
                            }
                            Log.i("AdFetcher", "Ad is loaded successfully and it is cached")
                        }
                    })
                    .withAdListener(object : AdListener() {
                        override fun onAdFailedToLoad(errorCode: Int) {
                            Log.e("AdFetcher", NativeAdHelper.getErrorMessage(errorCode))
                            val cachedAd = getCachedAd()
                            if (cachedAd != null) {
                                listener?.bindAd(cachedAd)
                                listener?.showCard()
                                Log.i("AdFetcher", "Holder populated with cached ad")
                            } else {
                                listener?.hideCard()
                            }
                        }
                    })
                    .build()
            }

            adLoader?.loadAd(AdRequest.Builder().build())
        }
    }
}
