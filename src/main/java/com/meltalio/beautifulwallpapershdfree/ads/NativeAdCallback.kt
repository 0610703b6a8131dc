/*
 * Receives the result of a native ad load, possibly null.
 */
package com.meltalio.beautifulwallpapershdfree.ads

import com.google.android.gms.ads.nativead.NativeAd

interface NativeAdCallback {
    fun onNativeAdLoaded(ad: NativeAd?)
}
