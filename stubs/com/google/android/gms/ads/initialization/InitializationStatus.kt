/* Stand-in for Google Mobile Ads (not served here): see MobileAds.kt. */
package com.google.android.gms.ads.initialization

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
