package com.garvavia.lovequotes

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.NetworkInfo.DetailedState
import android.net.Uri
import android.os.Looper
import androidx.work.impl.WorkManagerInitializer
import apistub.ApiStub
import com.garvavia.lovequotes.activity.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * The host's part for the tests: the API stand-in on the port of api_base_url, WorkManager's
 * provider (Robolectric creates no manifest providers), and a main looper run until a result.
 */
object TestSupport {
    val app get() = RuntimeEnvironment.getApplication()

    fun startApi() {
        ApiStub.start(Uri.parse(app.getString(R.string.api_base_url)).port)
    }

    fun launchMain(): ActivityController<MainActivity> {
        startApi()
        Robolectric.setupContentProvider(WorkManagerInitializer::class.java, "${app.packageName}.workmanager-init")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller
    }

    /** Runs the main looper, waiting for background work and HTTP replies, until [done] holds. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Gives background work that nothing can be waited on for about 1.5 s of main-looper turns. */
    fun settle() = repeat(60) { idle(); Thread.sleep(25) }

    fun setOnline(online: Boolean) {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            if (online) ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED) else null)
    }

    fun nextStarted(activity: Activity) = shadowOf(activity).nextStartedActivity
}
