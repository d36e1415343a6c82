/*
 * Pages through the quote list, one QuoteDetailsFragment per page built from the Quote at that
 * position. As a state pager adapter, it can destroy fragments for distant pages and recreate them
 * through getItem.
 */
package com.garvavia.lovequotes.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import com.garvavia.lovequotes.data.db.entity.Quote
import com.garvavia.lovequotes.fragment.QuoteDetailsFragment

class QuoteVpAdapter(fm: FragmentManager, private val quoteList: ArrayList<Quote>): FragmentStatePagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
        return QuoteDetailsFragment.newInstance(quoteList[position])
    }

    override fun getCount(): Int {
        return quoteList.size
    }
}
