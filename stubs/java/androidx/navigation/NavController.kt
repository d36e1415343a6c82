/*
 * Stand-in for the Navigation library's NavController, NavGraph, NavDestination and
 * findNavController extensions (androidx.navigation), which are not served in a version that fits
 * the support library. Only the members the app calls, doing the real work: the graph is parsed
 * from an XML resource, fragment destinations replace the host's child fragment with a back-stack
 * entry, activity destinations start the activity with the args as extras.
 */
package androidx.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Xml
import android.view.View
import androidx.navigation.fragment.NavHostFragment
import org.xmlpull.v1.XmlPullParser

/** A `<fragment>` or `<activity>` of the graph, with its actions (action id -> destination id). */
class NavDestination internal constructor(
    val id: Int,
    val label: CharSequence?,
    internal val className: String,
    internal val isActivity: Boolean
) {
    internal val actions = HashMap<Int, Int>()
}

/** The graph read from an XML resource: `<navigation app:startDestination>` and its destinations. */
class NavGraph internal constructor(context: Context, resId: Int) {
    var startDestination = 0
        private set
    internal val destinations = HashMap<Int, NavDestination>()

    init {
        val res = context.resources
        val parser = res.getXml(resId)
        var last: NavDestination? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            val attrs = Xml.asAttributeSet(parser)
            when (parser.name) {
                "navigation" -> res.obtainAttributes(attrs, R.styleable.NavGraph).apply {
                    startDestination = getResourceId(R.styleable.NavGraph_startDestination, 0)
                    recycle()
                }
                "fragment", "activity" -> {
                    val a = res.obtainAttributes(attrs, R.styleable.NavDestination)
                    val dest = NavDestination(
                        a.getResourceId(R.styleable.NavDestination_android_id, 0),
                        a.getText(R.styleable.NavDestination_android_label),
                        a.getString(R.styleable.NavDestination_android_name)!!,
                        parser.name == "activity"
                    )
                    a.recycle()
                    destinations[dest.id] = dest
                    last = dest
                }
                "action" -> res.obtainAttributes(attrs, R.styleable.NavAction).apply {
                    last!!.actions[getResourceId(R.styleable.NavAction_android_id, 0)] =
                        getResourceId(R.styleable.NavAction_destination, 0)
                    recycle()
                }
            }
        }
        parser.close()
    }
}

/** Navigates inside one [NavHostFragment], which owns it. */
class NavController internal constructor(private val host: NavHostFragment, graphResId: Int) {
    val graph = NavGraph(host.requireContext(), graphResId)
    internal val backStack = ArrayList<NavDestination>()
    private val listeners = ArrayList<(NavController, NavDestination) -> Unit>()

    val currentDestination: NavDestination?
        get() = backStack.lastOrNull()

    /**
     * [resId] is an action of the current destination or a destination id. A fragment destination
     * becomes the host's child (args as its arguments) on top of the back stack; an activity
     * destination is started with the args as extras and leaves the back stack as it is.
     */
    fun navigate(resId: Int, args: Bundle? = null) {
        val destId = currentDestination?.actions?.get(resId) ?: resId
        val dest = graph.destinations[destId]
            ?: throw IllegalArgumentException("Unknown navigation action or destination $resId")
        val activity = host.requireActivity()
        if (dest.isActivity) {
            activity.startActivity(Intent(activity, Class.forName(dest.className)).apply {
                args?.let { putExtras(it) }
            })
            return
        }
        // commit() runs later, so a fragment that sets its own title in onViewCreated keeps it
        // over the label the listeners set below.
        val transaction = host.childFragmentManager.beginTransaction()
            .replace(host.id, Fragment.instantiate(activity, dest.className, args))
        if (backStack.isNotEmpty()) transaction.addToBackStack(null)
        transaction.commit()
        backStack.add(dest)
        dispatch()
    }

    /** Pops the top destination; false when only the start destination is left. */
    fun navigateUp(): Boolean {
        if (backStack.size < 2) return false
        host.childFragmentManager.popBackStack()
        backStack.removeAt(backStack.size - 1)
        dispatch()
        return true
    }

    /** The listener is called at once for the current destination, then on every change. */
    fun addOnNavigatedListener(listener: (controller: NavController, destination: NavDestination) -> Unit) {
        listeners.add(listener)
        currentDestination?.let { listener(this, it) }
    }

    private fun dispatch() {
        val dest = currentDestination ?: return
        listeners.toList().forEach { it(this, dest) }
    }
}

/** The NavController of the nearest [NavHostFragment] view at or above this view. */
fun View.findNavController(): NavController {
    var view: View? = this
    while (view != null) {
        (view.getTag(R.id.nav_controller_view_tag) as? NavController)?.let { return it }
        view = view.parent as? View
    }
    throw IllegalStateException("View $this does not have a NavController set")
}

/** The NavController of the [NavHostFragment] whose view has the id [viewId]. */
fun Activity.findNavController(viewId: Int): NavController =
    findViewById<View>(viewId).findNavController()
