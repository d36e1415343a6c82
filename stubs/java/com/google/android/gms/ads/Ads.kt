/*
 * Stand-in for the Google Mobile Ads classes the app calls (com.google.android.gms.ads): ad
 * services are not rebuilt and no network is used. Nothing is ever served: a banner reports a
 * failed load to its listener, an interstitial is never loaded.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

object MobileAds {
    fun initialize(context: Context, applicationCode: String) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        /** Full width, height that suits the screen. */
        val SMART_BANNER = AdSize(-1, -2)
    }
}

open class AdListener {
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
}

/** An empty banner view; each load reports [AdRequest.ERROR_CODE_NO_FILL] on the main thread. */
class AdView(context: Context) : View(context) {
    var adSize: AdSize? = null
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post { adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL) }
    }
}

/** Never loaded, so [show] is never reached by the app. */
class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    val isLoaded = false

    fun loadAd(request: AdRequest) {}
    fun show() {}
}
