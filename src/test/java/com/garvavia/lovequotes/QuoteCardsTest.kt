/*
 * Robolectric tests for the quote cards: the daily cards on the main screen, the paged favourites
 * list, the repository's favourites paging, the quote pager with its detail links, and the share
 * screen. Most tests start MainActivity through TestSupport.launchMain, which first starts ApiStub
 * on the port of api_base_url, then click views and run the main looper with idleUntil until the
 * expected state appears. Database reads and writes go through bg, since Room rejects main-thread
 * queries. Server-side favourite and view counts are checked through rank and moved, which read a
 * quote's place in the popular or most-viewed order from the API.
 */
package com.garvavia.lovequotes

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Paint
import android.support.design.widget.NavigationView
import android.support.v4.app.DialogFragment
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.view.GravityCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.garvavia.lovequotes.TestSupport.app
import com.garvavia.lovequotes.TestSupport.idle
import com.garvavia.lovequotes.TestSupport.idleUntil
import com.garvavia.lovequotes.TestSupport.launchMain
import com.garvavia.lovequotes.TestSupport.nextStarted
import com.garvavia.lovequotes.TestSupport.settle
import com.garvavia.lovequotes.activity.FilteredQuoteActivity
import com.garvavia.lovequotes.activity.MainActivity
import com.garvavia.lovequotes.activity.QuotePagerActivity
import com.garvavia.lovequotes.activity.ShareActivity
import com.garvavia.lovequotes.api.ApiInterface
import com.garvavia.lovequotes.data.db.AppDatabase
import com.garvavia.lovequotes.data.db.DataRepository
import com.garvavia.lovequotes.data.db.entity.Author
import com.garvavia.lovequotes.data.db.entity.Quote
import com.garvavia.lovequotes.data.db.entity.Tag
import com.garvavia.lovequotes.fragment.FavoritesFragment
import com.garvavia.lovequotes.model.QuoteResponse
import com.garvavia.lovequotes.util.AdUtil
import java.io.File
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import retrofit2.Call

@RunWith(RobolectricTestRunner::class)
class QuoteCardsTest {
    private val api get() = ApiInterface.getInstance()
    private val db get() = AppDatabase.getInstance()

    /** Room refuses the main thread. */
    private fun <T> bg(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    /**
     * Number of favourite rows for id, read through bg: 1 after a first favourite tap, 0 after the
     * second.
     */
    private fun favCount(id: String) = bg { db.favoriteDao().getCount(id) }

    /** Position of [id] in the whole served order (counts of other tests may come before). */
    private fun rank(order: (String) -> Call<QuoteResponse>, id: String) =
        (1..4).flatMap { order("$it").execute().body()!!.quotes }.indexOfFirst { it.id == id }

    /**
     * True once id is served before index before, or already at index 0, where it cannot move
     * higher and a wait would otherwise time out. Example: before = 5 and the quote is now at
     * index 3 gives true; before = -1 (not among the four pages) passes only at index 0.
     */
    private fun moved(order: (String) -> Call<QuoteResponse>, id: String, before: Int) =
        rank(order, id).let { it < before || it == 0 }

    /**
     * A quote whose id is i as text and whose text is "q" plus i, all by author "1" with no tags;
     * quote(61) is id "61" with text "q61".
     */
    private fun quote(i: Int) = Quote("$i", "q$i", "", Author("1", "a", null), arrayListOf())

    /**
     * Rows are bound only after the adapter gets its data, so this waits for the holder at pos;
     * the !! cannot fail because the wait has just seen it non-null.
     */
    private fun RecyclerView.item(pos: Int): View {
        idleUntil { findViewHolderForAdapterPosition(pos) != null }
        return findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * Clicks the child with id, then runs the main looper so posted work such as started
     * activities and toasts is handled before the next check.
     */
    private fun View.tap(id: Int) = findViewById<View>(id).performClick().also { idle() }

    private fun dailyCards(a: MainActivity) = a.findViewById<RecyclerView>(R.id.rvRandomQuotes)

    /**
     * Reads AdUtil's private swipeCount by reflection; AdUtil is a Kotlin object, so that object
     * is the receiver passed to getInt.
     */
    private fun swipes() = AdUtil::class.java.getDeclaredField("swipeCount").run {
        isAccessible = true
        getInt(AdUtil)
    }

    /**
     * Opens the drawer without animation and calls the activity's own item handler as a menu tap
     * would. With settle = false the looper is not run, so the navigation stays pending for the
     * caller.
     */
    private fun MainActivity.tapDrawer(id: Int, settle: Boolean = true) {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        onNavigationItemSelected(findViewById<NavigationView>(R.id.nav_view).menu.findItem(id))
        drawer.closeDrawer(GravityCompat.START, false)
        if (settle) idle()
    }

    /**
     * The fragment the navigation host shows now: the last fragment of its child fragment manager.
     */
    private fun MainActivity.screen() =
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).childFragmentManager.fragments.last()

    @Test
    fun dailyCardOpensPagerSharesCopiesAndTogglesFavourite() {
        // Starts with no favourites so the count below goes from 0 to 1 and back to 0.
        bg { db.clearAllTables() }
        val a = launchMain().get()
        val card = dailyCards(a).item(1)
        // The same index from the API, so q is the quote that card 1 shows.
        val q = api.getDailyQuotes().execute().body()!![1]
        card.tap(R.id.tvQuote)
        val pager = nextStarted(a)
        assertEquals(QuotePagerActivity::class.java.name, pager.component!!.className)
        // The pager gets the whole daily list plus the tapped position, not only the tapped quote.
        assertEquals(1, pager.getIntExtra("position", -1))
        assertEquals(q, pager.getParcelableArrayListExtra<Quote>("quotes")!![1])
        card.tap(R.id.ibShare)
        val share = nextStarted(a)
        assertEquals(ShareActivity::class.java.name, share.component!!.className)
        assertEquals(q, share.getParcelableExtra<Quote>("quote"))
        card.tap(R.id.ibCopy)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        // Copy puts the quote text, a blank line, then "-" and the author name.
        assertEquals("${q.quote}\n\n-${q.author.name}", clip)
        assertEquals("Quote Copied to Clipboard", ShadowToast.getTextOfLatestToast())

        // Rank in the popular order before the favourite; the tap is expected to raise the quote's
        // count on the server and move it up.
        val before = rank(api::getPopularQuotes, q.id)
        card.tap(R.id.ibFavorite)
        // Waits for both effects: the local favourite row and the quote's move in the popular
        // order.
        idleUntil { favCount(q.id) == 1 && moved(api::getPopularQuotes, q.id, before) }
        assertTrue(card.findViewById<View>(R.id.ibFavorite).isActivated)
        card.tap(R.id.ibFavorite)
        idleUntil { favCount(q.id) == 0 }
    }

    @Test
    fun favouritesShowNotFoundThenPagedCardsWithQuickViewPagerAndRemove() {
        bg { db.clearAllTables() }
        val a = launchMain().get()
        // Leaving before the load returns: its late result must not touch the gone view.
        val host = (a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).childFragmentManager
        // With settle = false, the navigation runs only in executePendingTransactions, and back is
        // pressed while the favourites load is still pending.
        a.tapDrawer(R.id.nav_favorites, settle = false)
        host.executePendingTransactions()
        assertTrue(a.screen() is FavoritesFragment)
        a.onBackPressed()
        host.executePendingTransactions()
        // Nothing can be waited on for the dropped load, so the looper is turned for a while to
        // let its late result arrive after the view is gone.
        settle()
        a.tapDrawer(R.id.nav_favorites)
        // With the table empty, the favourites screen shows its not-found text.
        idleUntil { a.screen().view!!.findViewById<View>(R.id.tvNotFound).visibility == View.VISIBLE }
        a.onBackPressed()
        idle()
        // 61 favourites give pages of 30, 30 and 1.
        bg { (1..61).forEach { db.favoriteDao().addFavorite(quote(it)) } }
        a.tapDrawer(R.id.nav_favorites)
        val f = a.screen() as FavoritesFragment
        val list = f.view!!.findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil { list.adapter!!.itemCount == 30 }
        // Taps on a row of the page being replaced, before the next layout, are dropped.
        val old = list.item(0)
        val next = f.view!!.findViewById<View>(R.id.ibNextPage)
        // Next is clicked without running the looper, so the old row's favourite and copy clicks
        // come before the new page is laid out.
        next.performClick()
        old.findViewById<View>(R.id.ibFavorite).performClick()
        old.findViewById<View>(R.id.ibCopy).performClick()
        // A second quick tap: the page shown is one whole page, never two mixed.
        next.performClick()
        settle()
        // The list shown equals the quotes of the last response, and the adapter holds exactly
        // that list.
        assertEquals(f.quoteResponse!!.quotes, f.quoteList)
        assertEquals(f.quoteList.size, list.adapter!!.itemCount)
        f.view!!.tap(R.id.ibFirstPage)
        idleUntil { list.adapter!!.itemCount == 30 }
        // Quote 1 is still a favourite: the favourite tap on the old first row was dropped.
        assertEquals(1, favCount("1"))
        f.view!!.tap(R.id.ibLastPage)
        // The last page, page 3, holds only quote 61.
        idleUntil { list.adapter!!.itemCount == 1 }
        val card = list.item(0)
        assertEquals("q61", card.findViewById<TextView>(R.id.tvQuote).text.toString())
        card.tap(R.id.ibQuickView)
        val dialog = f.childFragmentManager.findFragmentByTag("quick_view") as DialogFragment
        assertEquals("q61", dialog.view!!.findViewById<TextView>(R.id.tvQuote).text.toString())
        // Tapping the row opens the pager. The list and position in its intent must point at quote
        // 61, whatever the list's length.
        card.tap(R.id.view)
        val pager = nextStarted(a)
        assertEquals(QuotePagerActivity::class.java.name, pager.component!!.className)
        assertEquals(quote(61), pager.getParcelableArrayListExtra<Quote>("quotes")!![pager.getIntExtra("position", -1)])
        card.tap(R.id.ibShare)
        assertEquals(quote(61), nextStarted(a).getParcelableExtra<Quote>("quote"))
        // The favourite button turns activated once the card has checked that the quote is a
        // favourite; tapping it then removes the row.
        idleUntil { card.findViewById<View>(R.id.ibFavorite).isActivated }
        card.tap(R.id.ibFavorite)
        idleUntil { favCount("61") == 0 }
    }

    @Test
    fun getFavoritesPagesThirtyAPage() {
        val repo = DataRepository.getInstance()!!
        // An empty table gives zero pages and no quotes, not one empty page.
        val none = bg { db.clearAllTables(); repo.getFavorites(1) }
        assertEquals(0, none.totalPage)
        assertTrue(none.quotes.isEmpty())
        // 30 favourites fill exactly one page, so totalPage is 1.
        val full = bg { (1..30).forEach { db.favoriteDao().addFavorite(quote(it)) }; repo.getFavorites(1) }
        assertEquals(1, full.totalPage)
        assertEquals(30, full.quotes.size)
        // A 31st favourite makes two pages, and page 2 holds only quote 31.
        val two = bg { db.favoriteDao().addFavorite(quote(31)); repo.getFavorites(2) }
        assertEquals(2, two.totalPage)
        assertEquals(2, two.currentPage)
        assertEquals(listOf(quote(31)), two.quotes)
    }

    @Test
    fun pagerShowsPositionCountsSwipesAndDetailsLinkAuthorTagsAndCountViews() {
        val a = launchMain().get()
        dailyCards(a).item(1).tap(R.id.tvQuote)
        val intent = nextStarted(a)
        val q = intent.getParcelableArrayListExtra<Quote>("quotes")!![1]
        // Rank in the most-viewed order before the pager opens; showing the page is expected to
        // count a view and move the quote up.
        val before = rank(api::getMostViewedQuotes, q.id)
        val swiped = swipes()
        // Builds the pager from the intent MainActivity tried to start, as the system would launch
        // it.
        val p = Robolectric.buildActivity(QuotePagerActivity::class.java, intent).setup().get()
        idle()
        assertEquals("Daily Quotes", p.supportActionBar!!.title)
        // The subtitle is position + 1 over list size: position 1 of 5 daily quotes shows "2 / 5".
        assertEquals("2 / 5", p.supportActionBar!!.subtitle)
        idleUntil { moved(api::getMostViewedQuotes, q.id, before) }

        // The page on screen is the fragment whose userVisibleHint is set.
        val page = p.supportFragmentManager.fragments.first { it.userVisibleHint }
        val v = page.view!!
        assertEquals(q.quote, v.findViewById<TextView>(R.id.tvQuote).text.toString())
        val author = v.findViewById<TextView>(R.id.tvAuthor)
        assertEquals(q.author.name, author.text.toString())
        // The author name is underlined, since tapping it opens that author's quotes.
        assertTrue(author.paintFlags and Paint.UNDERLINE_TEXT_FLAG != 0)
        author.performClick()
        val byAuthor = nextStarted(p)
        assertEquals(FilteredQuoteActivity::class.java.name, byAuthor.component!!.className)
        assertEquals(q.author, byAuthor.getParcelableExtra<Author>("object"))
        val tags = v.findViewById<LinearLayout>(R.id.lytTagsContainer)
        // One tag view per tag, in the quote's tag order.
        assertEquals(q.tags.map { it.name }, (0 until tags.childCount).map { (tags.getChildAt(it) as TextView).text.toString() })
        tags.getChildAt(0).performClick()
        assertEquals(q.tags[0], nextStarted(p).getParcelableExtra<Tag>("object"))

        // Offline, the author tap starts nothing and the page shows a network_error dialog
        // fragment instead.
        TestSupport.setOnline(false)
        author.performClick()
        idle()
        assertNull(nextStarted(p))
        assertNotNull(page.childFragmentManager.findFragmentByTag("network_error"))

        p.findViewById<ViewPager>(R.id.vpQuote).currentItem = 3
        idle()
        assertEquals("4 / 5", p.supportActionBar!!.subtitle)
        // The swipe count is expected to grow by 2 from its value before the pager opened,
        // wrapping at 11: 9 becomes 0.
        assertEquals((swiped + 2) % 11, swipes())
    }

    @Test
    fun shareScreenChangesFontSharesPngAndMainDestroyDeletesIt() {
        val q = quote(7)
        val s = Robolectric.buildActivity(ShareActivity::class.java,
            Intent(app, ShareActivity::class.java).putExtra("quote", q)).setup().get()
        idle()
        val text = s.findViewById<TextView>(R.id.tvQuote)
        assertEquals(q.quote, text.text.toString())
        // The second font row sets DejaVu Serif on the quote text.
        s.findViewById<RecyclerView>(R.id.recyclerView).item(1).performClick()
        assertNotNull(text.typeface)
        assertSame(ResourcesCompat.getFont(s, R.font.dejavu_serif), text.typeface)

        // Share writes images/<id>.png in the cache dir (here images/7.png for quote 7) and sends
        // it through a chooser as a content URI.
        s.findViewById<View>(R.id.ibShare).performClick()
        assertTrue(File(s.cacheDir, "images/7.png").isFile)
        val chooser = nextStarted(s)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("content", send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.scheme)

        // Destroying MainActivity deletes the whole images folder in the cache.
        launchMain().pause().stop().destroy()
        assertFalse(File(app.cacheDir, "images").exists())
    }
}
