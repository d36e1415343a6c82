/*
 * Stand-in for the Navigation library's NavigationUI (androidx.navigation.ui), which is not served
 * in a version that fits the support library: the action bar follows the NavController (label as
 * title, drawer icon on the start destination, up arrow elsewhere) and up opens the drawer there.
 */
package androidx.navigation.ui

import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.graphics.drawable.DrawerArrowDrawable
import androidx.navigation.NavController

object NavigationUI {

    /**
     * The title is set only when the destination changes, so a screen that sets its own title
     * afterwards keeps it.
     */
    fun setupActionBarWithNavController(
        activity: AppCompatActivity,
        navController: NavController,
        drawerLayout: DrawerLayout?
    ) {
        val actionBar = activity.supportActionBar ?: return
        // Progress 0 draws the drawer (hamburger) icon, 1 the up arrow.
        val icon = DrawerArrowDrawable(actionBar.themedContext)
        navController.addOnNavigatedListener { controller, destination ->
            destination.label?.let { actionBar.title = it }
            val top = destination.id == controller.graph.startDestination
            actionBar.setDisplayHomeAsUpEnabled(!top || drawerLayout != null)
            icon.progress = if (top) 0f else 1f
            actionBar.setHomeAsUpIndicator(icon)
        }
    }

    /** On the start destination opens the drawer if there is one, else goes up one destination. */
    fun navigateUp(drawerLayout: DrawerLayout?, navController: NavController): Boolean {
        if (drawerLayout != null && navController.currentDestination?.id == navController.graph.startDestination) {
            drawerLayout.openDrawer(GravityCompat.START)
            return true
        }
        return navController.navigateUp()
    }
}
