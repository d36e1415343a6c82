/*
 * Adds a nullable-receiver extension that passes this DrawerLayout and the NavController to
 * NavigationUI.navigateUp and returns its result, for use from onSupportNavigateUp.
 */
package androidx.navigation.ui

import android.support.v4.widget.DrawerLayout

import androidx.navigation.NavController

/**
 * Handles the [DrawerLayout] up button press. This should be called from your [ ::onSupportNavigateUp][AppCompatActivity.onSupportNavigateUp] implementation.
 *
 * @param navController the NavController to control the Navigation when an item is selected
 *
 * @return True if NavController handled the navigation
 */
fun DrawerLayout?.navigateUp(navController: NavController): Boolean {
    // A null receiver is passed on as null.
    return NavigationUI.navigateUp(this, navController)
}
