/* Stand-in for Firebase Crashlytics (not served here): logs what the app reports. */
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    fun setCustomKey(key: String, value: String) {
        Log.d(TAG, "$key = $value")
    }

    fun recordException(throwable: Throwable) {
        Log.w(TAG, "recorded", throwable)
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
