// Stand-in for the ad service's MobileAds, which is not served here: it only logs the app id.
package com.google.android.gms.ads

import android.content.Context
import android.util.Log

object MobileAds {
    fun initialize(context: Context, appId: String) {
        // No SDK is started, unlike the library's initialize.
        Log.d("MobileAds", "initialized for $appId")
    }
}
