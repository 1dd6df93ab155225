// Stand-in for the ad service's AdRequest, which is not served here: a request carries nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        /**
         * The id is ignored; the library marks requests from that device as test requests.
         */
        fun addTestDevice(deviceId: String) = this

        fun build() = AdRequest()
    }
}
