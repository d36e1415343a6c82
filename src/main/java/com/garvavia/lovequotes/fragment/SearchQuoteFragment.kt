/*
 * Shows one page of search results as a list, with buttons to move between pages. newInstance
 * stores a QuoteResponse and the query in the arguments. onViewCreated reads them into quoteList,
 * attaches a QuoteAdapter to the RecyclerView and hooks up the click listeners. Item clicks pass
 * the whole list, the position, the query and the current page to the pager screen; share and
 * quick view act on the quote at the clicked position. The paging buttons hand goNextPage and its
 * siblings a function that requests the query's quotes for currentPage, and that call is kept so
 * onDetach can cancel it.
 */
package com.garvavia.lovequotes.fragment

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.navigation.findNavController

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.adapter.QuoteAdapter
import com.garvavia.lovequotes.api.ApiInterface
import com.garvavia.lovequotes.data.AppConstants
import com.garvavia.lovequotes.data.db.entity.Quote
import com.garvavia.lovequotes.listener.OnItemClickListener
import com.garvavia.lovequotes.model.QuoteResponse

import kotlinx.android.synthetic.main.fragment_search_quote.*

import org.jetbrains.anko.bundleOf

import retrofit2.Call

class SearchQuoteFragment : BaseFragment() {

    companion object {

        fun newInstance(quoteResponse: QuoteResponse, query: String): SearchQuoteFragment {

            return SearchQuoteFragment().apply {
                arguments = bundleOf(AppConstants.QUOTE_RESPONSE to quoteResponse, AppConstants.QUERY_KEYWORD to query)
            }
        }
    }

    /**
     * Lazy, so the context is taken on first use, after attach; requireContext throws if the
     * fragment is not attached.
     */
    private val mContext: Context by lazy {
        requireContext()
    }

    private val requestManager: RequestManager by lazy {
        // Glide is bound to this fragment, so its image loads follow the fragment's lifecycle.
        Glide.with(this)
    }

    private var call: Call<QuoteResponse>? = null
    private lateinit var adapter: QuoteAdapter
    /**
     * Filled from the arguments; every click listener indexes into it by adapter position.
     */
    private var quoteList: ArrayList<Quote> = ArrayList()
    private var query: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_quote, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initVariable()
        initView()
        initListener()
    }

    private fun initVariable() {

        // The adapter is created before the arguments are read, with the same list that is filled
        // just below.
        adapter = QuoteAdapter(quoteList, requestManager)

        arguments?.apply {

            if (containsKey(AppConstants.QUOTE_RESPONSE)) {

                // The cast throws if the key holds a Parcelable of another type.
                response = getParcelable<Parcelable>(AppConstants.QUOTE_RESPONSE) as QuoteResponse

                response?.let {
                    // The list's contents are replaced, so a recreated view of this instance does
                    // not show the quotes twice.
                    quoteList.clear()
                    quoteList.addAll((it as QuoteResponse).quotes)
                    // The footer is updated only while the fragment is added to its activity.
                    if (isAdded) {
                        updateFooter(it)
                    }
                }
            }

            if (containsKey(AppConstants.QUERY_KEYWORD)) {
                query = getString(AppConstants.QUERY_KEYWORD)
            }
        }
    }

    private fun initView() {

        recyclerView.layoutManager = LinearLayoutManager(mContext)

        // Item changes never resize the RecyclerView itself, so it can skip relayout of its own
        // bounds.
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter

        // An empty result hides the paging footer and shows the not-found text instead of a blank
        // list.
        if (quoteList.isEmpty()) {
            hideFooter()
            tvNotFound.visibility = View.VISIBLE
        }
    }

    private fun initListener() {

        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onClick(position: Int) {

                // Tapping the third row passes position 2 together with the full list, so the
                // pager can open at that quote.
                val navArg = bundleOf(AppConstants.QUOTES to quoteList, AppConstants.POSITION to position, AppConstants.TITLE to query, AppConstants.PAGE to currentPage)
                view?.findNavController()?.navigate(R.id.action_searchFragment_to_quotePagerActivity, navArg)
            }

        })

        adapter.setOnShareListener(object : OnItemClickListener {
            override fun onClick(position: Int) {

                // The adapter position is used directly as the index into quoteList.
                val quote = quoteList[position]
                shareQuote(quote)
            }
        })

        adapter.setOnQuickViewListener(object : OnItemClickListener {
            override fun onClick(position: Int) {

                val quote = quoteList[position]
                quickViewQuote(quote.quote)
            }
        })

        // Safe calls, so a layout without these buttons simply gets no paging listeners.
        ibNextPage?.setOnClickListener {
            goNextPage(getNextQuotes())
        }

        ibPreviousPage?.setOnClickListener {
            goPreviousPage(getNextQuotes())
        }

        ibFirstPage?.setOnClickListener {
            goFirstPage(getNextQuotes())
        }

        ibLastPage?.setOnClickListener {
            goLastPage(getNextQuotes())
        }
    }

    /**
     * This returns a lambda instead of running it; the request is made only when the caller
     * invokes it, so currentPage is read at that moment.
     */
    private fun getNextQuotes() = {

        call = ApiInterface.getInstance().searchQuotes(query, currentPage.toString())
        getData(call, adapter)
    }

    override fun onDetach() {

        // Stops any pending page request once the fragment leaves its activity.
        call?.cancel()
        super.onDetach()
    }

    override fun onResume() {
        // Rebinds every row whenever the fragment comes back to the foreground, for example after
        // returning from the pager screen.
        adapter.notifyDataSetChanged()
        super.onResume()
    }
}
