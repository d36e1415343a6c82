/*
 * Deprecated Kotlin helpers for building one-time work requests. One creates a
 * OneTimeWorkRequest.Builder from a reified Worker type, and the other accepts a KClass input
 * merger and hands its Java class to the builder.
 */
package androidx.work.ktx

import android.support.annotation.NonNull

import androidx.work.InputMerger
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker

import kotlin.DeprecationLevel
import kotlin.ReplaceWith
import kotlin.reflect.KClass

@Suppress("unused", "DEPRECATION")
@Deprecated(
    message = "Use androidx.work.OneTimeWorkRequestBuilder instead",
    replaceWith = ReplaceWith("", "androidx.work.OneTimeWorkRequestBuilder"),
    level = DeprecationLevel.WARNING
)
/**
 * The reified type parameter lets W::class.java be read at the call site, so callers name the
 * worker as a type argument instead of passing a class.
 */
inline fun <reified W : Worker> OneTimeWorkRequestBuilder() = OneTimeWorkRequest.Builder(W::class.java)

/**
 * @see OneTimeWorkRequest.Builder.setInputMerger
 */
@Suppress("unused", "DEPRECATION")
@Deprecated(
    message = "Use androidx.work.setInputMerger instead",
    replaceWith = ReplaceWith("", "androidx.work.setInputMerger"),
    level = DeprecationLevel.WARNING
)
fun OneTimeWorkRequest.Builder.setInputMerger(
    @NonNull inputMerger: KClass<out InputMerger>
): OneTimeWorkRequest.Builder {
    // Converts the KClass to its Java Class and calls the Java overload of setInputMerger,
    // returning the builder that call yields.
    return setInputMerger(inputMerger.java)
}
