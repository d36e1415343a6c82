package com.garvavia.lovequotes

import android.support.v7.widget.RecyclerView
import com.garvavia.lovequotes.TestSupport.idleUntil
import com.garvavia.lovequotes.TestSupport.launchMain
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun dailyQuotesShowAllButTheLastOfTheReply() {
        val activity = launchMain().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvRandomQuotes)
        idleUntil { list.adapter!!.itemCount > 0 }
        assertEquals(5, list.adapter!!.itemCount)
    }
}
