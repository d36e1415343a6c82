/*
 * Stand-in for the Navigation library's NavDeepLinkBuilder (androidx.navigation), which is not
 * served in a version that fits the support library. The PendingIntent opens the app's launcher
 * activity in a new task with extras naming the destination and its args; the NavHostFragment
 * created there shows the start destination and then navigates to that destination.
 */
package androidx.navigation

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle

class NavDeepLinkBuilder(private val context: Context) {
    private var destId = 0
    private var args: Bundle? = null

    /** The host navigates in the graph of its own layout, which is this one. */
    fun setGraph(navGraphId: Int) = this

    fun setDestination(destId: Int) = apply { this.destId = destId }

    fun setArguments(args: Bundle?) = apply { this.args = args }

    fun createPendingIntent(): PendingIntent {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .putExtra(KEY_DESTINATION, destId)
            .putExtra(KEY_ARGS, args)
        return PendingIntent.getActivity(
            context, destId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    internal companion object {
        const val KEY_DESTINATION = "androidx.navigation.deepLinkDestination"
        const val KEY_ARGS = "androidx.navigation.deepLinkArgs"
    }
}
