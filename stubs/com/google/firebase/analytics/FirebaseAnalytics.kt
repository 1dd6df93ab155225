// Stand-in for Firebase Analytics, which is not served here: it writes to Logcat what it is told.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        Log.i(TAG, "collection enabled: $enabled")
    }

    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, "event: $name $params")
    }

    object Event {
        const val SELECT_CONTENT = "select_content"
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        /**
         * Ignores the context; unlike Firebase, nothing is sent off the device.
         */
        fun getInstance(context: Context) = instance
    }
}
