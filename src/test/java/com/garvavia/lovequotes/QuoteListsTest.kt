/*
 * Robolectric tests for the paged lists: all quotes, popular and most viewed, authors, tags,
 * filtered quotes and the three search tabs. Each test launches MainActivity with ApiStub started.
 * It reaches a list through the main screen's buttons, the drawer or the search menu, then waits
 * with loaded until a BaseFragment's response reports the wanted page and its list is visible
 * again. Tapping a row should start FilteredQuoteActivity: opened checks that intent, and
 * filteredOf launches it to check the filtered list. Load errors are read from the error_type
 * argument of the network_error fragment that a list fragment adds.
 */
package com.garvavia.lovequotes

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.View
import androidx.navigation.fragment.NavHostFragment
import apistub.ApiStub
import com.garvavia.lovequotes.TestSupport.idle
import com.garvavia.lovequotes.TestSupport.idleUntil
import com.garvavia.lovequotes.TestSupport.launchMain
import com.garvavia.lovequotes.activity.FilteredQuoteActivity
import com.garvavia.lovequotes.activity.MainActivity
import com.garvavia.lovequotes.api.ApiInterface
import com.garvavia.lovequotes.data.db.entity.Author
import com.garvavia.lovequotes.data.db.entity.Tag
import com.garvavia.lovequotes.fragment.BaseFragment
import com.garvavia.lovequotes.fragment.SearchAuthorFragment
import com.garvavia.lovequotes.fragment.SearchFragment
import com.garvavia.lovequotes.fragment.SearchQuoteFragment
import com.garvavia.lovequotes.fragment.SearchTagFragment
import com.garvavia.lovequotes.model.QuoteResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuoteListsTest {
    private fun shown(a: MainActivity) = (a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
            as NavHostFragment).childFragmentManager.fragments.last() as BaseFragment

    private fun Fragment.list() = view!!.findViewById<RecyclerView>(R.id.recyclerView)

    private fun Fragment.tap(id: Int) = view!!.findViewById<View>(id).performClick()

    /**
     * The row must already be bound, so callers wait with loaded first.
     */
    private fun RecyclerView.tapRow(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView.performClick()

    /**
     * A page counts as loaded when the response reports it and the list is visible again. The list
     * is GONE while a page loads, as the failed-load test checks.
     */
    private fun BaseFragment.loaded(page: Int) = idleUntil { response?.currentPage == page && list().visibility == View.VISIBLE }

    private fun BaseFragment.ids() = (response as QuoteResponse).quotes.map { it.id }

    /**
     * The error_type argument of the shown network_error fragment, or null while none is shown.
     */
    private fun BaseFragment.error() =
        childFragmentManager.findFragmentByTag("network_error")?.arguments?.getString("error_type")

    /** Enabled state of first, previous, next, last. */
    private fun BaseFragment.footer() = listOf(R.id.ibFirstPage, R.id.ibPreviousPage, R.id.ibNextPage, R.id.ibLastPage)
        .map { view!!.findViewById<View>(it).isEnabled }

    /**
     * Opens the drawer without animation, calls the activity's item handler as a menu tap would,
     * closes it and runs the looper so the navigation completes.
     */
    private fun drawerTo(a: MainActivity, item: Int) {
        val drawer = a.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        a.onNavigationItemSelected(a.findViewById<NavigationView>(R.id.nav_view).menu.findItem(item))
        drawer.closeDrawer(GravityCompat.START, false)
        idle()
    }

    /**
     * Takes the next activity MainActivity started, checks that it is FilteredQuoteActivity
     * carrying o as "object", and returns the intent so it can be launched.
     */
    private fun opened(a: MainActivity, o: Any): Intent {
        val intent = TestSupport.nextStarted(a)
        assertEquals(FilteredQuoteActivity::class.java.name, intent.component!!.className)
        assertEquals(o, intent.getParcelableExtra("object"))
        return intent
    }

    /**
     * Launches the filtered screen from the intent and returns the list fragment it puts in
     * fragment_container.
     */
    private fun filteredOf(intent: Intent): BaseFragment {
        val f = Robolectric.buildActivity(FilteredQuoteActivity::class.java, intent).setup().get()
        idle()
        return f.supportFragmentManager.findFragmentById(R.id.fragment_container) as BaseFragment
    }

    @Test
    fun allQuotesPageThroughTheFooter() {
        val a = launchMain().get()
        a.findViewById<View>(R.id.tvSeeMore).performClick()
        idle()
        val f = shown(a)
        f.loaded(1)
        assertEquals("All Quotes", a.supportActionBar!!.title)
        // Page 1 is ids 1 to 10: ten quotes a page, served in id order.
        assertEquals((1..10).map { "$it" }, f.ids())
        assertEquals(10, f.list().adapter!!.itemCount)
        // On page 1, first and previous are disabled and next and last are enabled. On page 2 of 4
        // all four are enabled, and the last page is the reverse of page 1.
        assertEquals(listOf(false, false, true, true), f.footer())
        f.tap(R.id.ibNextPage)
        f.loaded(2)
        assertEquals((11..20).map { "$it" }, f.ids())
        assertEquals(listOf(true, true, true, true), f.footer())
        f.tap(R.id.ibLastPage)
        // Last jumps straight to page 4, the final page of all quotes here.
        f.loaded(4)
        assertEquals(listOf(true, true, false, false), f.footer())
        f.tap(R.id.ibPreviousPage)
        f.loaded(3)
        f.tap(R.id.ibFirstPage)
        f.loaded(1)
        assertEquals("1", f.ids()[0])
    }

    @Test
    fun popularAndMostViewedFollowTheirCounts() {
        val a = launchMain().get()
        // Five favourite increments for quote 35 and five views for 36 are expected to put each
        // first in its own order.
        repeat(5) { ApiInterface.getInstance().incrementCount("favorite", "35").execute() }
        repeat(5) { ApiInterface.getInstance().incrementCount("view", "36").execute() }
        a.findViewById<View>(R.id.btnPopular).performClick()
        idle()
        shown(a).loaded(1)
        assertEquals("Popular Quotes", a.supportActionBar!!.title)
        assertEquals("35", shown(a).ids()[0])
        a.onBackPressed()
        idle()
        a.findViewById<View>(R.id.btnMostViewed).performClick()
        idle()
        shown(a).loaded(1)
        assertEquals("Most Viewed Quotes", a.supportActionBar!!.title)
        assertEquals("36", shown(a).ids()[0])
    }

    @Test
    fun authorsOpenTheirQuotes() {
        val a = launchMain().get()
        drawerTo(a, R.id.nav_authors)
        val f = shown(a)
        f.loaded(1)
        // The first authors page holds 8 rows.
        assertEquals(8, f.list().adapter!!.itemCount)
        f.list().tapRow(0)
        val intent = opened(a, Author("1", "Mara Ellison", "5"))
        val q = filteredOf(intent)
        q.loaded(1)
        assertEquals("Mara Ellison", (q.activity as FilteredQuoteActivity).supportActionBar!!.title)
        assertTrue((q.response as QuoteResponse).quotes.all { it.author.id == "1" })
        // All five quotes of author 1 fit on one page.
        assertEquals(5, q.list().adapter!!.itemCount)

        // Another author through onNewIntent is still the one shown after the screen is recreated.
        val c = Robolectric.buildActivity(FilteredQuoteActivity::class.java, intent).setup()
        val other = Author("2", "Other", null)
        c.newIntent(Intent(intent).putExtra("object", other))
        // As the system relaunches it on rotation: with the activity's intent and its saved state.
        val saved = Bundle()
        // The relaunch below gets c.get().intent and this bundle, and the fragment must come back
        // with other as its object argument.
        c.pause().saveInstanceState(saved).stop()
        val again = Robolectric.buildActivity(FilteredQuoteActivity::class.java, c.get().intent).setup(saved).get()
        idle()
        assertEquals(other, again.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.arguments!!.get("object"))
    }

    @Test
    fun tagsOpenTheirQuotesPaged() {
        val a = launchMain().get()
        drawerTo(a, R.id.nav_tags)
        val f = shown(a)
        f.loaded(1)
        assertEquals(8, f.list().adapter!!.itemCount)
        f.list().tapRow(0)
        // Tag 1 "love"; the filtered screen's title puts "# " before the tag name.
        val q = filteredOf(opened(a, Tag("1", "love", "20")))
        q.loaded(1)
        assertEquals("# love", (q.activity as FilteredQuoteActivity).supportActionBar!!.title)
        q.tap(R.id.ibNextPage)
        q.loaded(2)
        // Page 2 is full with 10 rows, and each of its quotes carries tag 1.
        assertEquals(10, q.list().adapter!!.itemCount)
        assertTrue((q.response as QuoteResponse).quotes.all { t -> t.tags.any { it.id == "1" } })
    }

    @Test
    fun searchShowsTabsPagesAndOpensRows() {
        val a = launchMain().get()
        shadowOf(a).clickMenuItem(R.id.action_search)
        idle()
        val s = shown(a) as SearchFragment
        // Query of the latest submit. The wait in submit and the lookup in tab match fragments by
        // it, so tabs left from an earlier query are ignored.
        var q = ""
        fun submit(query: String) {
            q = query
            (a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView)
                .setQuery(query, true)
            // Waits until all three tab fragments for this query have views.
            idleUntil { s.childFragmentManager.fragments.count { it.arguments?.get("query") == q && it.view != null } == 3 }
        }
        fun <T : Fragment> tab(c: Class<T>) = s.childFragmentManager.fragments.filterIsInstance(c).single { it.arguments?.get("query") == q }
        fun notFound(f: Fragment) = f.view!!.findViewById<View>(R.id.tvNotFound).visibility == View.VISIBLE
        /** Rows of [f] after its view is made again while the fragment is kept. */
        fun rowsAfterNewView(f: Fragment): Int {
            // Detaching and attaching rebuild the view while the fragment instance stays, so the
            // row count shows whether the loaded results outlive the view.
            s.childFragmentManager.beginTransaction().detach(f).commitNow()
            s.childFragmentManager.beginTransaction().attach(f).commitNow()
            return f.list().adapter!!.itemCount
        }

        // "you" gives a full first page of quotes with a second page, and no author matches.
        submit("you")
        val tabs = s.view!!.findViewById<TabLayout>(R.id.lytTab)
        assertEquals(listOf("Quotes", "Authors", "Tags"), (0..2).map { tabs.getTabAt(it)!!.text })
        val quotes = tab(SearchQuoteFragment::class.java)
        assertEquals(10, quotes.list().adapter!!.itemCount)
        assertEquals(10, rowsAfterNewView(quotes))
        quotes.tap(R.id.ibNextPage)
        quotes.loaded(2)
        assertEquals(10, quotes.list().adapter!!.itemCount)
        assertTrue(notFound(tab(SearchAuthorFragment::class.java)))

        // "mara" matches no quote and one author, whose row opens that author.
        submit("mara")
        assertTrue(notFound(tab(SearchQuoteFragment::class.java)))
        tab(SearchAuthorFragment::class.java).list().tapRow(0)
        opened(a, Author("1", "Mara Ellison", "5"))
        assertEquals(1, rowsAfterNewView(tab(SearchAuthorFragment::class.java)))

        // "heart" matches one tag, whose row opens tag 2.
        submit("heart")
        tab(SearchTagFragment::class.java).list().tapRow(0)
        opened(a, Tag("2", "heart", "6"))
        assertEquals(1, rowsAfterNewView(tab(SearchTagFragment::class.java)))
    }

    @Test
    fun failedPageLoadsRollBackAndServerErrorsShow() {
        val a = launchMain().get()
        a.findViewById<View>(R.id.tvSeeMore).performClick()
        idle()
        val f = shown(a)
        f.loaded(1)
        (f.list().layoutManager as LinearLayoutManager).scrollToPosition(9)
        f.tap(R.id.ibNextPage)
        // The list is hidden while page 2 loads.
        assertEquals(View.GONE, f.list().visibility)
        f.loaded(2)
        idle()
        assertEquals(0, (f.list().layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())

        // With ApiStub stopped, the next page fails, and currentPage must stay at 2 rather than
        // move on to 3.
        ApiStub.stop()
        try {
            f.tap(R.id.ibNextPage)
            idleUntil { f.error() == "network_error" }
            assertEquals(2, f.currentPage)
        } finally {
            // Restarted in finally so the server is running again for the filtered load below.
            TestSupport.startApi()
        }
        // A filtered list for author 99 is expected to get a server error, shown as server_error.
        val err = filteredOf(Intent(a, FilteredQuoteActivity::class.java)
            .putExtra("object", Author("99", "Nobody", null)))
        idleUntil { err.error() == "server_error" }
    }
}
