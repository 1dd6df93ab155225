// Stand-in for the ad service's AdListener, which is not served here: no events are sent to it.
package com.google.android.gms.ads

/**
 * Has no callback methods, unlike the library's class, whose onAdLoaded and onAdFailedToLoad can
 * be overridden.
 */
abstract class AdListener
