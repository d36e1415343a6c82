/*
 * Shared base for the app's activities. It sets up the action bar up arrow and a stable system UI
 * layout flag, makes up navigation finish the activity, and shows dialog fragments for network
 * errors and the about screen. Subclasses must call enableBackArrow only after
 * setSupportActionBar, because before that supportActionBar is null and the safe calls do nothing.
 */
package com.garvavia.lovequotes.activity

import android.support.v7.app.AppCompatActivity
import android.view.View

import com.garvavia.lovequotes.fragment.AboutFragment
import com.garvavia.lovequotes.fragment.NetworkErrorFragment

/**
 * This is a base activity class that contains the functionality that are shared
 * between different activities
 */
abstract class BaseActivity : AppCompatActivity()  {

    /**
     * Enables back button in activity
     */
    protected fun enableBackArrow() {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)
    }

    /**
     * Keeps the system UI layout stable
     */
    protected fun addWindowFlag() {
        val decor = window.decorView
        // Assigning the flag replaces any other system UI visibility flags already set on the
        // decor view.
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    /**
     * Handles the back button action
     *
     * @return [Boolean]
     */
    override fun onSupportNavigateUp(): Boolean {
        // Finishing first means up always closes this activity and returns to whatever lies
        // beneath it in the task; the super result is still returned.
        finish()
        return super.onSupportNavigateUp()
    }

    /**
     * Launches [NetworkErrorFragment] dialog fragment
     *
     * @param [String] errorType to be set for Network Error Fragment
     */
    fun launchNetworkErrorFragment(errorType: String) {
        NetworkErrorFragment.newInstance(errorType).show(supportFragmentManager, "network_error")
    }

    /**
     * Returns an action that launches the [AboutFragment] dialog fragment
     * unless it is already shown
     */
    fun showAboutApp(): () -> Unit = {
        if (supportFragmentManager.findFragmentByTag("about_app") == null) {
            // Nothing runs until the returned lambda is invoked, and the tag lookup stops repeated
            // invocations from stacking a second about dialog.
            AboutFragment().show(supportFragmentManager, "about_app")
        }
    }

}
