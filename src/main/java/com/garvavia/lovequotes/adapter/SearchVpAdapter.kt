package com.garvavia.lovequotes.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import com.garvavia.lovequotes.data.AppConstants
import com.garvavia.lovequotes.fragment.SearchAuthorFragment
import com.garvavia.lovequotes.fragment.SearchQuoteFragment
import com.garvavia.lovequotes.fragment.SearchTagFragment
import com.garvavia.lovequotes.model.SearchResponse

/**
 * Quotes, authors and tags of one search. The state adapter builds fresh pages for each new
 * adapter, so a new search never shows the previous one's fragments.
 */
class SearchVpAdapter(fm: FragmentManager, private val searchResponse: SearchResponse,
                      private val query: String) : FragmentStatePagerAdapter(fm) {

    private val titles = arrayOf(AppConstants.TYPE_QUOTES, AppConstants.TYPE_AUTHORS, AppConstants.TYPE_TAGS)

    override fun getItem(position: Int): Fragment = when (position) {
        0 -> SearchQuoteFragment.newInstance(searchResponse.quote, query)
        1 -> SearchAuthorFragment.newInstance(searchResponse.authors, query)
        else -> SearchTagFragment.newInstance(searchResponse.tags, query)
    }

    override fun getCount(): Int = titles.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
