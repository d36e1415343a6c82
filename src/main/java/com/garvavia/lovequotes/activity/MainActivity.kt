/*
 * Hosts the app's navigation graph behind a toolbar and a navigation drawer, with a banner ad
 * below. Tapping a drawer item does not act at once: it stores a deferred lambda in action, and
 * the drawer listener runs that lambda only once the drawer has finished closing. The drawer can
 * be opened only on the start destination. Pressing back there shows a one-time rate dialog before
 * the activity finishes. When the activity is destroyed it deletes the images folder under the
 * cache directory.
 */
package com.garvavia.lovequotes.activity

import android.content.Context
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.view.MenuItem
import android.view.View
import androidx.navigation.findNavController
import androidx.navigation.ui.NavigationUI
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.data.AppConstants
import com.garvavia.lovequotes.fragment.AskToRateFragment
import com.garvavia.lovequotes.listener.OnRateListener
import com.garvavia.lovequotes.notification.NotificationWork
import com.garvavia.lovequotes.preference.PrefConstants
import com.garvavia.lovequotes.preference.PreferenceHelper
import com.garvavia.lovequotes.util.AdUtil
import com.garvavia.lovequotes.util.AppUtil
import com.garvavia.lovequotes.util.isNetworkAvailable
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.bundleOf

class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Lazily resolves to this activity; it is passed to the AppUtil helpers and to deleteCache.
     */
    val mContext: Context by lazy {
        this@MainActivity
    }

    // Runs when the drawer has closed
    private var action: () -> Unit = {}

    /**
     * Lazy, so the lookup happens only after initView has called setContentView; before that the
     * nav host view does not exist yet.
     */
    private val navController by lazy {
        findNavController(R.id.nav_host_fragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so the window is built with it, and initView
        // must inflate the layout before initListener touches drawer_layout.
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        initVariable()
        initView()
        initListener()
    }

    private val notificationWork: PeriodicWorkRequest =
        PeriodicWorkRequest.Builder(
            NotificationWork::class.java,
            1, TimeUnit.HOURS
        )
            .addTag(AppConstants.NOTIFICATION_WORK_TAG)
            .build()

    private fun initVariable() {
        if (PreferenceHelper.getBoolean(PrefConstants.IS_FIRST_OPEN, true)) {
            WorkManager.getInstance().enqueue(notificationWork)
            PreferenceHelper.put(PrefConstants.IS_FIRST_OPEN, false)
        }
    }

    private fun initView() {
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)


        // Passing drawer_layout makes the toolbar show a drawer icon on top-level destinations and
        // an up arrow everywhere else.
        NavigationUI.setupActionBarWithNavController(this, navController, drawer_layout)

        nav_view.setNavigationItemSelectedListener(this)

        AdUtil.showBannerAd(adLayout)

    }


    private fun initListener() {
        // Unlocks the drawer only on the start destination and locks it closed elsewhere, so the
        // drawer menu can only be reached from the start screen.
        navController.addOnNavigatedListener { _, destination ->

            if (destination.id == navController.graph.startDestination) {
                drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            } else {
                drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            }
        }

        drawer_layout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerStateChanged(newState: Int) {
            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            }

            // Running the stored choice only after the close animation ends keeps navigation and
            // dialogs from starting while the drawer is still moving.
            override fun onDrawerClosed(drawerView: View) {
                action()

            }

            override fun onDrawerOpened(drawerView: View) {
                // Resetting on open means that closing the drawer without picking an item runs
                // nothing, instead of repeating the previous choice.
                action = {}
            }
        })
    }

    /**
     * Every branch only stores a lambda and nothing runs yet; closing the drawer triggers
     * onDrawerClosed, which invokes it. An id not listed leaves the empty lambda set in
     * onDrawerOpened. Returning true marks the item as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_about -> action = showAboutApp()
            R.id.nav_all_quotes -> action = navigateToAllQuotes()
            R.id.nav_authors -> action = navigateToAuthors()
            R.id.nav_favorites -> action = navigateToFavorites()
            R.id.nav_more -> action = AppUtil.viewMoreApps(mContext)
            R.id.nav_notifications -> action = navigateToNotifications()
            R.id.nav_rate -> action = askToRate()
            R.id.nav_share -> action = AppUtil.shareApp(mContext)
            R.id.nav_tags -> action = navigateToTags()
        }
        drawer_layout?.closeDrawer(GravityCompat.START)
        return true
    }

    private fun navigateToFavorites(): () -> Unit = {
        navController.navigate(R.id.action_mainFragment_to_favoritesFragment)
    }

    /**
     * The network check runs when the lambda is invoked, that is after the drawer closes, not when
     * the item is tapped.
     */
    private fun navigateToAllQuotes(): () -> Unit = {
        if (isNetworkAvailable()) {
            val bundle = bundleOf(AppConstants.REQUEST_TYPE to AppConstants.TYPE_ALL)
            navController.navigate(R.id.action_mainFragment_to_commonQuoteListFragment, bundle)
        } else {
            launchNetworkErrorFragment(AppConstants.TYPE_NETWORK_ERROR)
        }
    }

    private fun navigateToAuthors(): () -> Unit = {
        if (isNetworkAvailable()) {
            navController.navigate(R.id.action_mainFragment_to_authorFragment)
        } else {
            launchNetworkErrorFragment(AppConstants.TYPE_NETWORK_ERROR)
        }
    }

    private fun navigateToTags(): () -> Unit = {
        if (isNetworkAvailable()) {
            navController.navigate(R.id.action_mainFragment_to_tagFragment)
        } else {
            launchNetworkErrorFragment(AppConstants.TYPE_NETWORK_ERROR)
        }
    }

    private fun navigateToNotifications(): () -> Unit = {
        navController.navigate(R.id.action_mainFragment_to_notificationFragment)
    }

    /**
     * Example: if the drawer is open, the up button closes it. On the start destination it opens
     * the drawer. Anywhere else it goes up one level in the graph.
     */
    override fun onSupportNavigateUp(): Boolean {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else if (navController.currentDestination?.id == navController.graph.startDestination) {
            drawer_layout.openDrawer(GravityCompat.START)
        } else {
            findNavController(R.id.nav_host_fragment).navigateUp()
        }
        return false
    }

    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else if (navController.currentDestination?.id == navController.graph.startDestination) {
            // The flag is set by either button in the rate dialog, so once the user has answered,
            // back on the start screen finishes right away.
            if (PreferenceHelper.getBoolean(PrefConstants.ASKED_TO_RATE, false)) {
                finish()
            } else {
                // askToRate returns a lambda, and the trailing () invokes it immediately; finish
                // is passed in as the "later" callback.
                askToRate {
                    finish()
                }()
            }
        } else {
            findNavController(R.id.nav_host_fragment).navigateUp()
        }
    }

    /**
     * The tag lookup stops repeated back presses or drawer taps from stacking a second dialog.
     * "Rate now" stores the flag and invokes the lambda returned by rateApp without running block,
     * so the activity stays open. "Later" stores the flag and then runs block: finish when called
     * from back, nothing when called from the drawer.
     */
    private fun askToRate(block: () -> Unit = {}): () -> Unit = {
        if (!isFinishing && supportFragmentManager.findFragmentByTag("rate_us") == null) {
            AskToRateFragment().showDialog(
                supportFragmentManager,
                "rate_us",
                object : OnRateListener {
                    override fun onRateNow() {
                        PreferenceHelper.put(PrefConstants.ASKED_TO_RATE, true)
                        AppUtil.rateApp(mContext)()
                    }

                    override fun onRateLater() {
                        PreferenceHelper.put(PrefConstants.ASKED_TO_RATE, true)
                        block()
                    }
                })
        }
    }

    private fun deleteCache(context: Context) {
        // Any exception is swallowed, so a failed delete never stops onDestroy from reaching
        // super.
        try {
            val dir = File(context.cacheDir, "images")
            deleteDir(dir)
        } catch (e: Exception) {
        }
    }

    /**
     * Works depth-first because File.delete removes only empty directories, and it returns false
     * at the first child it cannot delete. Example: for images/a.png and images/sub/b.png it
     * deletes a.png, then b.png, then sub, then images. A null path or a path that does not exist
     * returns false.
     */
    private fun deleteDir(dir: File?): Boolean {
        if (dir != null && dir.isDirectory) {
            val children: Array<String> = dir.list()
            for (i in children.indices) {
                val success = deleteDir(File(dir, children[i]))
                if (!success) {
                    return false
                }
            }
            return dir.delete()
        } else
            return if (dir != null && dir.isFile) {
                dir.delete()
            } else {
                false
            }
    }

    override fun onDestroy() {
        deleteCache(mContext)
        super.onDestroy()
    }
}
