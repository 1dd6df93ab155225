// Stand-in for the ad service's UnifiedNativeAd, which is not served here: an ad is its headline.
package com.google.android.gms.ads.formats

/**
 * Made directly from a headline; the library's class is abstract, and its ads come from AdLoader.
 */
class UnifiedNativeAd(val headline: String) {
    fun interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd)
    }
}
