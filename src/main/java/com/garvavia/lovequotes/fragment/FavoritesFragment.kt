/*
 * Shows the user's favorite quotes one page at a time in a RecyclerView, loading each page from
 * DataRepository on a background thread. quoteList is the one list shared with QuoteAdapter, so
 * every load clears and refills it in place and then notifies the adapter. page holds the current
 * 1-based page number, and quoteResponse holds the last result, whose totalPage bounds the
 * last-page button. Setup in onViewCreated runs in a fixed order: the adapter must exist before
 * the RecyclerView attaches it and before listeners are set on it.
 */
package com.garvavia.lovequotes.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.navigation.findNavController
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.adapter.QuoteAdapter
import com.garvavia.lovequotes.data.AppConstants
import com.garvavia.lovequotes.data.db.DataRepository
import com.garvavia.lovequotes.data.db.entity.Quote
import com.garvavia.lovequotes.listener.OnItemClickListener
import com.garvavia.lovequotes.model.QuoteResponse
import com.garvavia.lovequotes.util.AdUtil
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class FavoritesFragment : BaseFragment() {
    /**
     * Set in initVariable; reading it before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: QuoteAdapter

    /**
     * The adapter holds this same instance, so it is changed in place and never reassigned, or the
     * adapter would keep showing a stale list.
     */
    var quoteList = arrayListOf<Quote>()
    /**
     * The !! makes the first access throw if getInstance returns null.
     */
    val mRepo: DataRepository by lazy { DataRepository.getInstance()!! }
    private val requestManager: RequestManager by lazy { Glide.with(this) }
    var page = 1
    /**
     * Null until the first load completes, so goFirstPage and goLastPage do nothing before then.
     */
    var quoteResponse: QuoteResponse? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_favorites, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initVariable must run first because initView and initListener both use the adapter.
        initVariable()
        initView()
        initListener()
    }

    private fun initVariable() {
        adapter = QuoteAdapter(quoteList, requestManager)
    }

    private fun initView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.run {
            layoutManager = LinearLayoutManager(requireContext())
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.adapter = adapter

        // Fields outlive the view when the fragment is shown again with the same instance, so a
        // non-empty list is redisplayed without fetching it again.
        if (quoteList.isEmpty()) {
            getFavorites()
        } else {
            updateFooter(quoteResponse)
        }
    }

    private fun initListener() {
        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onClick(position: Int) {
                val args = bundleOf(
                    AppConstants.QUOTES to quoteList,
                    AppConstants.POSITION to position,
                    AppConstants.TITLE to "Favorite Quotes"
                )
                // The whole current page and the tapped index are passed so the pager can open on
                // that quote.
                view?.findNavController()?.navigate(R.id.action_favoritesFragment_to_quotePagerActivity, args)
            }
        })
        adapter.setOnShareListener(object : OnItemClickListener{
            override fun onClick(position: Int) {
                shareQuote(quoteList[position])
            }
        })
        adapter.setOnQuickViewListener(object : OnItemClickListener{
            override fun onClick(position: Int) {
                quickViewQuote(quoteList[position].quote)
            }
        })
        requireView().findViewById<ImageButton>(R.id.ibNextPage)?.setOnClickListener {
            goNextPage()
        }
        requireView().findViewById<ImageButton>(R.id.ibPreviousPage)?.setOnClickListener {
            goPreviousPage()
        }
        requireView().findViewById<ImageButton>(R.id.ibFirstPage)?.setOnClickListener {
            goFirstPage()
        }
        requireView().findViewById<ImageButton>(R.id.ibLastPage)?.setOnClickListener {
            goLastPage()
        }
    }

    private fun goFirstPage() {
        quoteResponse?.let {
            // If page is 3, it becomes 1 and a load starts; if it is already 1, nothing loads and
            // no ad check runs.
            if (page != 1) {
                page = 1
                getFavorites()
                AdUtil.checkAdCount()
            }
        }
    }

    private fun goLastPage() {
        quoteResponse?.let {
            // With totalPage 5 and page 2, page becomes 5 and loads; a second press is a no-op.
            if (page != it.totalPage) {
                page = it.totalPage
                getFavorites()
                AdUtil.checkAdCount()
            }
        }
    }

    private fun goNextPage() {
        // Next and previous change page and reload on every press.
        page++
        getFavorites()
        AdUtil.checkAdCount()
    }

    private fun goPreviousPage() {
        page--
        getFavorites()
        AdUtil.checkAdCount()
    }

    private fun getFavorites() {
        // Clearing before the async call keeps the old page from showing while the new one loads.
        quoteList.clear()
        adapter.notifyDataSetChanged()
        hideFooter()
        // Fetches on a background thread; quoteList is refilled and the adapter notified only
        // inside uiThread, so a later load replaces an earlier one instead of mixing with it.
        doAsync {
            val favorites = mRepo.getFavorites(page)
            uiThread {
                // A view left behind before the load finished is not touched.
                if (view == null) return@uiThread
                quoteResponse = favorites
                quoteList.clear()
                quoteList.addAll(favorites.quotes)
                // The adapter was already notified of the cleared list before the load, so here
                // the footer stays hidden and only the not-found text appears.
                if (quoteList.isEmpty()){
                    requireView().findViewById<TextView>(R.id.tvNotFound).visibility = View.VISIBLE
                }else {
                    adapter.notifyDataSetChanged()
                    updateFooter(quoteResponse)
                }
            }
        }
    }

}
