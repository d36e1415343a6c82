/*
 * Shows a swipeable pager of quotes passed in the intent extras, opening on a given position with
 * an optional toolbar title and a banner ad. Every page selection updates a "current / total"
 * subtitle and calls AdUtil.checkSwipeCount. The pager does not report a selection for the page it
 * starts on, so the listener reports that page itself once the first scroll settles.
 */
package com.garvavia.lovequotes.activity

import android.os.Bundle
import android.support.v4.view.ViewPager
import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.adapter.QuoteVpAdapter
import com.garvavia.lovequotes.data.AppConstants
import com.garvavia.lovequotes.data.db.entity.Quote
import com.garvavia.lovequotes.util.AdUtil
import kotlinx.android.synthetic.main.activity_quote_pager.*

class QuotePagerActivity : BaseActivity() {
    // Stays an empty list when the intent has no extras; in that case adapter stays null and the
    // pager gets no adapter.
    private var quoteList = arrayListOf<Quote>()
    private var position = 0
    private var title: String? = null
    private var page = 0
    private var adapter: QuoteVpAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initVariable()
        initView()
        initListener()
    }

    private fun initVariable() {
        intent.extras?.let {
            quoteList = it.getParcelableArrayList(AppConstants.QUOTES)
            position = it.getInt(AppConstants.POSITION)
            title = it.getString(AppConstants.TITLE)
            page = it.getInt(AppConstants.PAGE)
            // The adapter is built only here, from the list read out of the extras.
            adapter = QuoteVpAdapter(supportFragmentManager, quoteList)
        }

    }

    private fun initView() {
        setContentView(R.layout.activity_quote_pager)
        setSupportActionBar(toolbar)
        enableBackArrow()
        title?.apply {
            supportActionBar?.title = this
        }
        AdUtil.showBannerAd(adLayout)
        adapter?.let {
            vpQuote.adapter = it
            // Set after the adapter is attached, because ViewPager cannot move to an item before
            // it has an adapter.
            vpQuote.currentItem = position
        }
    }

    private fun initListener() {
        vpQuote.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Per-listener flag so that the synthetic initial selection fires only once.
            var first = true
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int, positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // The first settled scroll reports the initial page as selected
                if (first) {
                    // Zero offsets mean the pager is resting exactly on a page. Example: opened at
                    // position 3, it calls onPageSelected(3), which shows "4 / n" and counts one
                    // swipe.
                    if (positionOffset == 0f && positionOffsetPixels == 0) {
                        if (vpQuote.currentItem == 0)
                            onPageSelected(0)
                        else
                            onPageSelected(vpQuote.currentItem)
                        first = false
                    }
                }
            }

            override fun onPageSelected(position: Int) {
                AdUtil.checkSwipeCount()
                updateCounter(position)
            }
        })
    }

    private fun updateCounter(position: Int) {
        // Positions start at zero, so position 0 of a 10-quote list shows "1 / 10".
        supportActionBar?.subtitle = "${position + 1} / ${quoteList.size}"
    }

}
