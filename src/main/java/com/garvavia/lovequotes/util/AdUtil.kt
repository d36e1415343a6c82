/*
 * Shows AdMob banner and interstitial ads from one app-wide singleton. Touching the object for the
 * first time runs init, which configures the lazily built interstitial and starts its first load.
 * After that, the interstitial reloads whenever it is closed, or when a show is asked for before
 * it is ready. Two counters decide how often checkAdCount and checkSwipeCount show it. Banners are
 * built fresh for each container.
 */
package com.garvavia.lovequotes.util

import android.view.View
import android.widget.FrameLayout
import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.app.App
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd

object AdUtil {

    /**
     * The interstitial is built with the application context, so it is not tied to any one
     * activity.
     */
    private val mInterstitialAd: InterstitialAd by lazy {
        InterstitialAd(App.instance.applicationContext)
    }
    /**
     * One request is shared by every banner, while each interstitial load builds its own.
     */
    private val adRequest = AdRequest.Builder().build()
    private var adCount = 0
    private var swipeCount = 0

    init {
        createInterstitialAd()
        loadInterstitialAd()
    }

    /**
     * Starting from zero, calls one to five only raise the count, and the sixth tries to show the
     * ad and resets. So every sixth call triggers a show.
     */
    fun checkAdCount() {
        if (adCount >= 5) {
            showInterstitialAd()
            adCount = 0
        } else {
            adCount += 1
        }
    }

    /**
     * This uses the same pattern with a threshold of ten, so every eleventh call triggers a show.
     */
    fun checkSwipeCount() {
        if (swipeCount >= 10) {
            showInterstitialAd()
            swipeCount = 0
        } else {
            swipeCount += 1
        }
    }

    private fun createInterstitialAd() {
        mInterstitialAd.adUnitId =
            App.instance.getString(R.string.interstitial_ad_unit_id)
        // Reloading on close keeps a fresh ad ready for the next show.
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                loadInterstitialAd()
            }
        }
    }

    private fun loadInterstitialAd() {
        val adRequest = AdRequest.Builder().build()
        mInterstitialAd.loadAd(adRequest)
    }

    private fun makeNewBannerAd(): AdView {
        val bannerAdView = AdView(App.instance.applicationContext)
        bannerAdView.adSize = AdSize.SMART_BANNER
        bannerAdView.adUnitId =
            App.instance.getString(R.string.banner_ad_unit_id)
        bannerAdView.adListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                // A failed banner is hidden so it takes no layout space.
                bannerAdView.visibility = View.GONE
            }
        }
        bannerAdView.loadAd(adRequest)
        return bannerAdView
    }


    fun showBannerAd(adContainer: FrameLayout) {
        adContainer.addView(makeNewBannerAd())
    }

    fun showInterstitialAd() {
        // If the ad is not ready, this starts a load instead, so a later call can show it.
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        } else {
            loadInterstitialAd()
        }
    }
}
