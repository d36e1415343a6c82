/*
 * Robolectric tests that drive MainActivity against the stubbed quotes API. TestSupport launches
 * the activity, runs the main looper, waits on conditions, toggles connectivity and reads the next
 * started activity. The tests cover the daily quotes list and its buttons, offline and
 * server-error states, the drawer's items with their dialogs and intents, the back and rate flow,
 * drawer locking, and the navigation and WorkManager extension helpers. The private extensions at
 * the top find the nav controller, the drawer, the shown fragment and dialogs by tag.
 */
package com.garvavia.lovequotes

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v4.app.DialogFragment
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.navigateUp
import androidx.work.ArrayCreatingInputMerger
import androidx.work.ktx.OneTimeWorkRequestBuilder
import androidx.work.ktx.setInputMerger
import apistub.ApiStub
import com.garvavia.lovequotes.TestSupport.app
import com.garvavia.lovequotes.TestSupport.idle
import com.garvavia.lovequotes.TestSupport.idleUntil
import com.garvavia.lovequotes.TestSupport.launchMain
import com.garvavia.lovequotes.TestSupport.nextStarted
import com.garvavia.lovequotes.TestSupport.setOnline
import com.garvavia.lovequotes.activity.MainActivity
import com.garvavia.lovequotes.api.ApiInterface
import com.garvavia.lovequotes.notification.NotificationWork
import com.garvavia.lovequotes.preference.PreferenceHelper
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val MainActivity.nav get() = findNavController(R.id.nav_host_fragment)
    private val MainActivity.drawer get() = findViewById<DrawerLayout>(R.id.drawer_layout)
    /**
     * The nav host's child fragment manager holds the destination fragments, and the last one is
     * treated as the screen now showing.
     */
    private fun MainActivity.screen() =
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).childFragmentManager.fragments.last()
    /**
     * Null once the dialog has been dismissed and removed, which the tests assert after closing
     * it.
     */
    private fun MainActivity.dialog(tag: String) = supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
    private fun DialogFragment.click(id: Int) = view!!.findViewById<View>(id).performClick().also { idle() }
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Taps a drawer item as a user does: open, tap, closed. */
    private fun MainActivity.tapDrawer(id: Int) {
        // Opening without animation makes the drawer open at once. A selected item runs only when
        // the drawer closes, as a later test checks, so the close is needed before idle runs the
        // result.
        drawer.openDrawer(GravityCompat.START, false)
        onNavigationItemSelected(findViewById<NavigationView>(R.id.nav_view).menu.findItem(id))
        drawer.closeDrawer(GravityCompat.START, false)
        idle()
    }

    private fun MainActivity.drawerShown(): Boolean {
        // The home button and back animate the drawer. Two seconds of looper time plus
        // computeScroll let the slide settle before visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        drawer.computeScroll()
        idle()
        return drawer.isDrawerVisible(GravityCompat.START)
    }

    @Test
    fun dailyQuotesShowAllButTheLastOfTheReplyAndButtonsOpenTheLists() {
        val activity = launchMain().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvRandomQuotes)
        // The list fills asynchronously from the stub, so the test waits before counting.
        idleUntil { list.adapter!!.itemCount > 0 }
        val reply = ApiInterface.getInstance().getDailyQuotes().execute().body()!!
        // The stub's reply is fetched again on the test thread. The screen shows one row fewer,
        // e.g. a reply of 6 quotes gives 5 rows.
        assertEquals(reply.size - 1, list.adapter!!.itemCount)
        idleUntil { list.findViewHolderForAdapterPosition(0) != null }
        // The first row matches the reply's first quote, so the quote left out is the last one.
        assertEquals(reply[0].quote, list.findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<TextView>(R.id.tvQuote).text.toString())
        // Each button opens the common list screen with its own request_type. Back returns to the
        // start screen before the next button is tried.
        for ((button, type) in listOf(R.id.tvSeeMore to "all", R.id.btnPopular to "popular", R.id.btnMostViewed to "most_viewed")) {
            activity.findViewById<View>(button).performClick()
            idle()
            assertEquals(R.id.commonQuoteListFragment, activity.nav.currentDestination?.id)
            assertEquals(type, activity.screen().arguments!!.getString("request_type"))
            activity.onBackPressed()
            idle()
        }
    }

    @Test
    fun offlineShowsInlineErrorAndRetryLoadsOnlyOnline() {
        // Connectivity is off before launch, so the first load already sees no network.
        setOnline(false)
        val activity = launchMain().get()
        val error = activity.findViewById<View>(R.id.lytNetError)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(app.getString(R.string.network_error_message), activity.text(R.id.tvErrorMessage))
        // The see-more link is INVISIBLE, not GONE, while the error shows.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.tvSeeMore).visibility)
        val retry = activity.findViewById<View>(R.id.btnRetry)
        // A retry while still offline keeps the error. Once online, the same button loads the
        // list, hides the error with GONE and shows the see-more link.
        retry.performClick()
        assertEquals(View.VISIBLE, error.visibility)
        setOnline(true)
        retry.performClick()
        val list = activity.findViewById<RecyclerView>(R.id.rvRandomQuotes)
        idleUntil { list.adapter!!.itemCount > 0 }
        assertEquals(View.GONE, error.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvSeeMore).visibility)
    }

    @Test
    fun serverErrorReplyShowsServerErrorText() {
        // The stub is stopped to free its port. A server bound on loopback to the port of
        // api_base_url then answers every path with 500 and no body, which the -1 length requests.
        ApiStub.stop()
        val port = Uri.parse(app.getString(R.string.api_base_url)).port
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
        server.start()
        try {
            val activity = launchMain().get()
            val message = app.getString(R.string.server_error_message)
            // The server error message must appear, not the network one.
            idleUntil { activity.text(R.id.tvErrorMessage) == message }
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.lytNetError).visibility)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun drawerExtrasShowAboutRateShareAndMoreApps() {
        val activity = launchMain().get()
        // The about dialog, tagged about_app, names the app in its description and is removed on
        // close.
        activity.tapDrawer(R.id.nav_about)
        val about = activity.dialog("about_app")!!
        assertTrue(about.view!!.findViewById<TextView>(R.id.tvAppDescription).text.contains(app.getString(R.string.app_name)))
        about.click(R.id.tvClose)
        assertNull(activity.dialog("about_app"))

        activity.tapDrawer(R.id.nav_rate)
        // OK opens the store page for this package. No closes the dialog and, unlike back on the
        // start screen, leaves the activity running.
        activity.dialog("rate_us")!!.click(R.id.btnOk)
        val store = nextStarted(activity)
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${app.packageName}", store.dataString)
        activity.tapDrawer(R.id.nav_rate)
        activity.dialog("rate_us")!!.click(R.id.tvNo)
        assertNull(activity.dialog("rate_us"))
        assertFalse(activity.isFinishing)

        // Share starts a chooser around an ACTION_SEND whose text contains the package name.
        activity.tapDrawer(R.id.nav_share)
        val chooser = nextStarted(activity)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(app.packageName))

        // More apps opens a market: URI.
        activity.tapDrawer(R.id.nav_more)
        val more = nextStarted(activity)
        assertEquals(Intent.ACTION_VIEW, more.action)
        assertEquals("market", more.data!!.scheme)
    }

    @Test
    fun drawerItemRunsOnlyWhenTheDrawerClosesAndOpeningResetsIt() {
        val activity = launchMain().get()
        activity.drawer.openDrawer(GravityCompat.START, false)
        // Selecting while the drawer is open starts nothing; closing it runs the pending item.
        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_share))
        idle()
        assertNull(nextStarted(activity))
        activity.drawer.closeDrawer(GravityCompat.START, false)
        assertNotNull(nextStarted(activity))
        // Opening again clears the pending item, so the next close starts nothing.
        activity.drawer.openDrawer(GravityCompat.START, false)
        activity.drawer.closeDrawer(GravityCompat.START, false)
        assertNull(nextStarted(activity))
    }

    @Test
    fun backAsksToRateOnceAndDrawerOpensOnlyOnTheStartScreen() {
        // The rate prompt shows only while asked_to_rate is false, so the flag is reset before
        // launch.
        PreferenceHelper.put("asked_to_rate", false)
        val activity = launchMain().get()
        val drawer = activity.drawer
        // On the start screen the drawer is unlocked and the home button opens it; back closes it.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START))
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.drawerShown())
        activity.onBackPressed()
        assertFalse(activity.drawerShown())

        // On a list screen the drawer is locked closed, and home navigates up instead of opening
        // it. Back on the start screen, the drawer is unlocked again.
        activity.findViewById<View>(R.id.btnPopular).performClick()
        idle()
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START))
        shadowOf(activity).clickMenuItem(android.R.id.home)
        idle()
        assertFalse(activity.drawerShown())
        assertEquals(R.id.mainFragment, activity.nav.currentDestination?.id)
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START))

        // Back on the start screen shows rate_us instead of finishing, and No then finishes. A
        // second launch finishes on back without the dialog, because the answer was stored.
        activity.onBackPressed()
        idle()
        assertFalse(activity.isFinishing)
        activity.dialog("rate_us")!!.click(R.id.tvNo)
        assertTrue(activity.isFinishing)
        val again = launchMain().get()
        again.onBackPressed()
        idle()
        assertTrue(again.isFinishing)
        assertNull(again.dialog("rate_us"))
    }

    @Test
    fun offlineDrawerTapsShowTheNetworkErrorDialog() {
        // The app is online at launch so the start screen loads, then goes offline for the drawer
        // taps.
        val activity = launchMain().get()
        setOnline(false)
        // Each list item shows a network_error dialog carrying error_type network_error and stays
        // on the start screen. The dialog is closed before the next item.
        for (item in listOf(R.id.nav_all_quotes, R.id.nav_authors, R.id.nav_tags)) {
            activity.tapDrawer(item)
            val error = activity.dialog("network_error")!!
            assertEquals("network_error", error.arguments!!.getString("error_type"))
            assertEquals(app.getString(R.string.network_error), error.view!!.findViewById<TextView>(R.id.tvTitle).text)
            assertEquals(R.id.mainFragment, activity.nav.currentDestination?.id)
            error.click(R.id.tvClose)
        }
    }

    @Test
    fun drawerNavigateUpAndWorkKtxHelpersDoWhatTheySay() {
        val activity = launchMain().get()
        val nav = activity.nav
        // At the start destination with no drawer, there is nothing to pop, so navigateUp returns
        // false. With the drawer, it opens the drawer and returns true.
        assertFalse((null as DrawerLayout?).navigateUp(nav))
        assertTrue(activity.drawer.navigateUp(nav))
        assertTrue(activity.drawerShown())
        activity.drawer.closeDrawer(GravityCompat.START, false)
        nav.navigate(R.id.action_mainFragment_to_favoritesFragment)
        idle()
        // Away from the start destination, navigateUp pops back to mainFragment.
        assertTrue(activity.drawer.navigateUp(nav))
        assertEquals(R.id.mainFragment, nav.currentDestination?.id)

        // The work-ktx builder's spec must name NotificationWork and the chosen input merger by
        // class name.
        @Suppress("DEPRECATION")
        val spec = OneTimeWorkRequestBuilder<NotificationWork>().setInputMerger(ArrayCreatingInputMerger::class).build().workSpec
        assertEquals(NotificationWork::class.java.name, spec.workerClassName)
        assertEquals(ArrayCreatingInputMerger::class.java.name, spec.inputMergerClassName)
    }
}
