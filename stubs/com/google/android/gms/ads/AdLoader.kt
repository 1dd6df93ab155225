// Stand-in for the ad service's AdLoader, which is not served here: loadAds hands the asked number of
// plain native ads to the forUnifiedNativeAd callback at once.
package com.google.android.gms.ads

import android.content.Context

import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd

class AdLoader private constructor(private val onAdLoaded: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener?) {

    fun loadAds(request: AdRequest, count: Int) {
        for (i in 1..count) onAdLoaded?.onUnifiedNativeAdLoaded(UnifiedNativeAd("Sample ad $i"))
    }

    class Builder(context: Context, adUnitId: String) {
        private var onAdLoaded: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener? = null

        fun forUnifiedNativeAd(listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener) = apply { onAdLoaded = listener }

        /**
         * The listener is dropped; the library reports load failures and clicks to it.
         */
        fun withAdListener(listener: AdListener) = this

        fun withNativeAdOptions(options: NativeAdOptions) = this

        fun build() = AdLoader(onAdLoaded)
    }
}
