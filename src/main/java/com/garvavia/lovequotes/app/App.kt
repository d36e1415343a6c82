/*
 * Keeps the running Application in a static field for code with no context of its own, and starts
 * the ads library at launch.
 */
package com.garvavia.lovequotes.app

import android.app.Application

import com.garvavia.lovequotes.R
import com.google.android.gms.ads.MobileAds

class App : Application() {

    companion object {
        lateinit var instance: App
            private set
    }

    override fun onCreate() {
        super.onCreate()
        // This must be set before anything reads instance, because AppDatabase builds its database
        // from it.
        instance = this
        MobileAds.initialize(this, getString(R.string.admob_app_id))
    }


}
