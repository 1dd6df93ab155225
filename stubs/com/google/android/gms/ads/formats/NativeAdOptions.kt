// Stand-in for the ad service's NativeAdOptions, which is not served here: it holds no options.
package com.google.android.gms.ads.formats

class NativeAdOptions private constructor() {
    /**
     * Has no setters, unlike the library's builder.
     */
    class Builder {
        fun build() = NativeAdOptions()
    }
}
