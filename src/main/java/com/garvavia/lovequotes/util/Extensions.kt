/*
 * Small helpers shared by screens: a connectivity check through the application context, hiding
 * the soft keyboard for an activity, and dp-to-px conversion.
 */
package com.garvavia.lovequotes.util

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.net.ConnectivityManager
import android.view.inputmethod.InputMethodManager
import com.garvavia.lovequotes.app.App

/**
 * True when the active network is connected.
 */
fun isNetworkAvailable(): Boolean {
    val manager = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // activeNetworkInfo is null when there is no network, which yields false.
    return manager.activeNetworkInfo?.isConnected == true
}

fun Activity.hideKeyboard() {
    val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // With no focused view, the decor view's token still identifies this window.
    manager.hideSoftInputFromWindow((currentFocus ?: window.decorView).windowToken, 0)
}

/**
 * Dp to px with the system display metrics.
 */
fun Int.toPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()
