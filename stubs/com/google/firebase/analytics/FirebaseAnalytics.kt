/* Stand-in for Firebase Analytics (not served here): logs what the app reports. */
package com.google.firebase.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    /**
     * Ignores activity and class override; Firebase records the screen class too.
     */
    fun setCurrentScreen(activity: Activity, screenName: String?, screenClassOverride: String?) {
        Log.d(TAG, "screen: $screenName")
    }

    fun logEvent(name: String, params: Bundle?) {
        Log.d(TAG, "event: $name $params")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
