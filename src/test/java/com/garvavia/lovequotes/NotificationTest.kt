/*
 * Robolectric tests for the daily notification work, the notifications screen,
 * DataRepository.isNotificationAdded and PreferenceHelper's defaults. Database and WorkManager
 * queries go through bg so they stay off the test's main thread. runWork builds a scheduled worker
 * by class name and runs it with the default time zone shifted so the local hour equals a chosen
 * hour. Posted notifications are read back from the shadow NotificationManager, and screens are
 * checked through the nav controller's current destination.
 */
package com.garvavia.lovequotes

import android.app.NotificationManager
import android.content.Intent
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.WorkerWrapper
import apistub.ApiStub
import com.garvavia.lovequotes.TestSupport.app
import com.garvavia.lovequotes.TestSupport.idle
import com.garvavia.lovequotes.TestSupport.idleUntil
import com.garvavia.lovequotes.TestSupport.launchMain
import com.garvavia.lovequotes.TestSupport.settle
import com.garvavia.lovequotes.activity.MainActivity
import com.garvavia.lovequotes.data.db.AppDatabase
import com.garvavia.lovequotes.data.db.DataRepository
import com.garvavia.lovequotes.data.db.entity.Author
import com.garvavia.lovequotes.data.db.entity.Notification
import com.garvavia.lovequotes.data.db.entity.Quote
import com.garvavia.lovequotes.preference.PrefConstants
import com.garvavia.lovequotes.preference.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.FutureTask
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    /**
     * The repository's getInstance is nullable; !! fails the test at once if it returns null.
     */
    private val repo get() = DataRepository.getInstance()!!

    /** Room refuses the main thread, which is the test's thread. */
    private fun <T> bg(f: () -> T): T = FutureTask(f).also { thread(block = it::run) }.get()

    /**
     * Ids of every work request tagged notification_tag, as strings, so tests can diff the set
     * before and after a launch.
     */
    private fun tagged() = bg { WorkManager.getInstance().synchronous().getStatusesByTagSync("notification_tag").map { it.id.toString() }.toSet() }

    /** Builds the worker of [id] as WorkManager does and runs it, off the main thread, with the clock at [hour]. */
    private fun runWork(id: String, hour: Int): Worker.WorkerResult {
        val zone = TimeZone.getDefault()
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // Picks the offset that makes the local hour equal hour. Adding 36 keeps the sum positive,
        // and mod 24 minus 12 puts the offset in -12..+11. Hour 15 at 10 UTC gives
        // (15-10+36)%24-12 = 5, so GMT+05:00 and a local hour of 15. Hour 3 at 20 UTC gives 7, and
        // 20+7 wraps to 3.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+03d:00".format((hour - utc + 36) % 24 - 12)))
        try {
            // The worker class is read from WorkManager's own database, off the main thread.
            val name = bg { WorkManagerImpl.getInstance().workDatabase.workSpecDao().getWorkSpec(id).workerClassName }
            // The worker is built with no extras and run on its own thread. idleUntil keeps the
            // main looper turning meanwhile, so work posted to the main thread still runs.
            val work = FutureTask { WorkerWrapper.workerFromClassName(app, name, id, null).doWork() }
            thread(block = work::run)
            idleUntil { work.isDone }
            return work.get()
        } finally {
            // The real zone comes back even if the worker throws, so later tests see the normal
            // clock.
            TimeZone.setDefault(zone)
        }
    }

    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun screen(a: MainActivity) = a.findNavController(R.id.nav_host_fragment).currentDestination?.id

    @Test
    fun firstOpenEnqueuesDailyWorkThatNotifiesOncePerDayInTheWindowAndOpensDetails() {
        // A launch with IS_FIRST_OPEN false records the work already tagged. A first-open launch
        // must add exactly one request, and a further launch must add none.
        bg { AppDatabase.getInstance().clearAllTables() }
        PreferenceHelper.put(PrefConstants.IS_FIRST_OPEN, false)
        launchMain()
        val before = tagged()
        PreferenceHelper.put(PrefConstants.IS_FIRST_OPEN, true)
        launchMain()
        val added = tagged() - before
        assertEquals(1, added.size)
        launchMain()
        assertEquals(before + added, tagged())

        // At 03:00 the work ends in SUCCESS but neither records nor posts a notification.
        assertEquals(Worker.WorkerResult.SUCCESS, runWork(added.first(), 3))
        assertEquals(0, bg { repo.getNotifications() }.size)
        assertEquals(0, posted().size)

        // With the stub stopped at 15:00, the work asks for a retry and stores nothing.
        // TestSupport.startApi runs in finally before the next run.
        ApiStub.stop()
        try {
            assertEquals(Worker.WorkerResult.RETRY, runWork(added.first(), 15))
        } finally {
            TestSupport.startApi()
        }
        assertEquals(0, bg { repo.getNotifications() }.size)

        // The work ends only once the quote is posted and recorded.
        assertEquals(Worker.WorkerResult.SUCCESS, runWork(added.first(), 15))
        // One notification is posted, with a large icon and the recorded quote's text.
        assertEquals(1, posted().size)
        val rows = bg { repo.getNotifications() }
        val n = posted()[0]
        assertNotNull(n.getLargeIcon())
        assertEquals(rows[0].quote.quote, n.extras.getString(android.app.Notification.EXTRA_TEXT))

        // Another run on the same day succeeds without a second row: one notification per day.
        assertEquals(Worker.WorkerResult.SUCCESS, runWork(added.first(), 15))
        assertEquals(1, bg { repo.getNotifications() }.size)

        // Firing the content intent records an activity start. Launching MainActivity with that
        // intent opens the details screen for the same quote.
        n.contentIntent.send()
        val intent: Intent = shadowOf(app).nextStartedActivity
        val a = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        assertEquals(R.id.quoteDetails, screen(a))
        assertEquals(rows[0].quote.quote, a.findViewById<TextView>(R.id.tvQuote).text.toString())
    }

    /**
     * A minimal quote with text and picture URL built from the id, one author and no tags.
     */
    private fun quote(id: String) = Quote(id, "quote $id", "http://localhost/$id.png", Author("1", "A", null), arrayListOf())

    /**
     * Replaces all rows with the given ones, sets the daily-notification preference and opens the
     * notifications screen through the drawer. The drawer is closed so the item runs.
     */
    private fun openNotifications(prefOn: Boolean, vararg rows: Notification): MainActivity {
        PreferenceHelper.put(PrefConstants.IS_DAILY_NOTIFICATION_ON, prefOn)
        bg {
            AppDatabase.getInstance().clearAllTables()
            rows.forEach { repo.addNotification(it) }
        }
        val a = launchMain().get()
        val drawer = a.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        a.onNavigationItemSelected(a.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_notifications))
        drawer.closeDrawer(GravityCompat.START, false)
        idle()
        assertEquals(R.id.notificationFragment, screen(a))
        return a
    }

    private fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun notificationsScreenListsOpensDeletesAndClearsAll() {
        // With two rows and the preference on, the off notice stays hidden and the clear action is
        // offered.
        val a = openNotifications(true, Notification(date = "01 Jan 2024", quote = quote("1")),
            Notification(date = "02 Jan 2024", quote = quote("2")))
        val list = { a.findViewById<RecyclerView>(R.id.recyclerView) }
        idleUntil { list().adapter!!.itemCount == 2 }
        assertFalse(a.visible(R.id.tvNotificationOff))
        val clear = { a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_clear) }
        assertTrue(clear().isVisible)

        // The row at index 1 opens details for quote 2; back returns with clear still shown.
        list().getChildAt(1).performClick()
        idle()
        assertEquals(R.id.quoteDetails, screen(a))
        assertEquals("quote 2", a.findViewById<TextView>(R.id.tvQuote).text.toString())
        a.onBackPressed()
        idle()
        assertEquals(R.id.notificationFragment, screen(a))
        assertTrue(clear().isVisible)

        // Deleting the first row leaves only quote 2 in the database.
        list().getChildAt(0).findViewById<View>(R.id.ibDelete).performClick()
        idleUntil { list().adapter!!.itemCount == 1 }
        assertEquals(listOf("2"), bg { repo.getNotifications() }.map { it.quote.id })

        // The confirmation's negative button keeps the row. The positive one empties the database
        // and the list, shows the empty message and hides clear.
        shadowOf(a).clickMenuItem(R.id.action_clear)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        settle()
        assertEquals(1, bg { repo.getNotifications() }.size)
        shadowOf(a).clickMenuItem(R.id.action_clear)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { a.visible(R.id.tvNoNotification) }
        assertEquals(0, bg { repo.getNotifications() }.size)
        assertEquals(0, list().adapter!!.itemCount)
        assertFalse(clear().isVisible)
    }

    @Test
    fun emptyScreenWithNotificationsOffShowsBothMessages() {
        // With the preference off and no rows, both the empty message and the notifications-off
        // notice show.
        val a = openNotifications(false)
        idleUntil { a.visible(R.id.tvNoNotification) }
        assertTrue(a.visible(R.id.tvNotificationOff))
    }

    @Test
    fun isNotificationAddedOnlyForExactlyOneRowOfThatDate() {
        // No row for a date gives false, and one row gives true. Another date gives false, and a
        // second row on the same date makes it false again.
        bg {
            AppDatabase.getInstance().clearAllTables()
            assertFalse(repo.isNotificationAdded("01 Jan 2024"))
            repo.addNotification(Notification(date = "01 Jan 2024", quote = quote("1")))
            assertTrue(repo.isNotificationAdded("01 Jan 2024"))
            assertFalse(repo.isNotificationAdded("02 Jan 2024"))
            repo.addNotification(Notification(date = "01 Jan 2024", quote = quote("2")))
            assertFalse(repo.isNotificationAdded("01 Jan 2024"))
        }
    }

    @Test
    fun preferenceDefaultsAndRoundTrip() {
        val p = PreferenceHelper
        assertEquals("", p.getString("none"))
        assertEquals(-1, p.getInt("none"))
        assertFalse(p.getBoolean("none"))
        assertEquals(-1f, p.getFloat("none"), 0f)
        assertEquals(-1L, p.getLong("none"))
        assertEquals("d", p.getString("none", "d"))
        assertEquals(5, p.getInt("none", 5))
        assertTrue(p.getBoolean("none", true))
        assertEquals(2f, p.getFloat("none", 2f), 0f)
        assertEquals(7L, p.getLong("none", 7L))
        p.put("s", "v"); p.put("i", 3); p.put("b", true); p.put("f", 1.5f); p.put("l", 9L)
        assertEquals("v", p.getString("s", "d"))
        assertEquals(3, p.getInt("i"))
        assertTrue(p.getBoolean("b"))
        assertEquals(1.5f, p.getFloat("f"), 0f)
        assertEquals(9L, p.getLong("l"))
        p.put("s", null)
        assertEquals("", p.getString("s"))
    }
}
