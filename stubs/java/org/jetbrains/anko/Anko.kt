/*
 * Stand-in for the Anko library's bundleOf, doAsync and uiThread (org.jetbrains.anko), which is not
 * served in a version that fits the support library.
 */
package org.jetbrains.anko

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Each value goes in under the put* its type needs, so that get*, getParcelable and
 * getParcelableArrayList read it back (a list of Parcelables included).
 */
@Suppress("UNCHECKED_CAST")
fun bundleOf(vararg params: Pair<String, Any?>): Bundle = Bundle().apply {
    for ((key, value) in params) {
        when (value) {
            null -> putSerializable(key, null)
            is String -> putString(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Boolean -> putBoolean(key, value)
            is Parcelable -> putParcelable(key, value)
            is ArrayList<*> ->
                if (value.all { it is Parcelable }) putParcelableArrayList(key, value as ArrayList<Parcelable>)
                else putSerializable(key, value)
            is Serializable -> putSerializable(key, value)
            else -> throw IllegalArgumentException("Unsupported bundle value for \"$key\": ${value.javaClass}")
        }
    }
}

/** The receiver of a [doAsync] block; [uiThread] passes the caller on if it still exists. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

// Daemon threads, so a finished program is not kept alive by idle workers.
private val executor = Executors.newCachedThreadPool { task -> Thread(task).apply { isDaemon = true } }
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Runs [task] on a background thread; an exception it throws ends it silently, as in Anko. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<*> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executor.submit { context.task() }
}

/** Runs [f] on the main looper (at once when already there); false when the caller is gone. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (Looper.myLooper() == Looper.getMainLooper()) f(ref) else mainHandler.post { f(ref) }
    return true
}
