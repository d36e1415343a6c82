/*
 * Stand-in for the Navigation library's NavHostFragment (androidx.navigation.fragment), which is
 * not served in a version that fits the support library. Declared in a layout as
 * `<fragment android:name="androidx.navigation.fragment.NavHostFragment" app:navGraph="@xml/...">`:
 * it shows the graph's destinations as its child fragments in the container view it creates, and
 * opens the destination a NavDeepLinkBuilder intent names. Back is left to the activity, which
 * calls navigateUp (app:defaultNavHost is accepted and has no further effect).
 */
package androidx.navigation.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.navigation.NavController
import androidx.navigation.NavDeepLinkBuilder
import androidx.navigation.R

class NavHostFragment : Fragment() {
    private var graphResId = 0
    lateinit var navController: NavController
        private set

    override fun onInflate(context: Context, attrs: AttributeSet, savedInstanceState: Bundle?) {
        super.onInflate(context, attrs, savedInstanceState)
        val a = context.obtainStyledAttributes(attrs, R.styleable.NavHostFragment)
        graphResId = a.getResourceId(R.styleable.NavHostFragment_navGraph, 0)
        a.recycle()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        navController = NavController(this, graphResId)
        val stack = savedInstanceState?.getIntArray(KEY_BACK_STACK)
        if (stack != null) {
            // The child fragments and their back stack were restored by super.onCreate.
            stack.mapTo(navController.backStack) { navController.graph.destinations.getValue(it) }
            return
        }
        navController.navigate(navController.graph.startDestination)
        val extras = requireActivity().intent?.extras
        if (extras?.containsKey(NavDeepLinkBuilder.KEY_DESTINATION) == true) {
            navController.navigate(
                extras.getInt(NavDeepLinkBuilder.KEY_DESTINATION),
                extras.getBundle(NavDeepLinkBuilder.KEY_ARGS)
            )
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = this@NavHostFragment.id }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setTag(R.id.nav_controller_view_tag, navController)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putIntArray(KEY_BACK_STACK, navController.backStack.map { it.id }.toIntArray())
    }

    private companion object {
        const val KEY_BACK_STACK = "androidx.navigation.backStack"
    }
}
