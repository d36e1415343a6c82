/*
 * Shows a paged list of quotes whose endpoint depends on the request type given in the fragment
 * arguments. onViewCreated reads the arguments, sets the toolbar title and recycler view, and
 * wires the listeners, then loads the current page if the network is available. The same quoteList
 * is handed to the adapter and indexed by the click, share and quick-view listeners. The page
 * buttons pass the getQuotes loader to the base-class paging methods. The latest request is kept
 * in call so it can be cancelled on detach.
 */
package com.garvavia.lovequotes.fragment

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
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
import com.garvavia.lovequotes.util.isNetworkAvailable
import org.jetbrains.anko.bundleOf
import retrofit2.Call

class CommonQuoteListFragment : BaseFragment() {
    /**
     * Resolved on first use and then cached; requireContext throws if the fragment is not attached
     * at that moment.
     */
    private val mContext: Context by lazy { this.requireContext() }
    private lateinit var adapter: QuoteAdapter
    private var quoteList = ArrayList<Quote>()

    private var requestType: String? = null
    private val requestManager: RequestManager by lazy { Glide.with(this) }

    /**
     * Only the last request built by getCall is kept here, since each new one overwrites the
     * field, so onDetach can cancel that one alone.
     */
    private var call: Call<QuoteResponse>? = null

    /**
     * Stays "Love Quotes" when requestType matches none of the three cases in initView, and is
     * sent to the pager as its title.
     */
    private var title = "Love Quotes"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_common_quote_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: initVariable sets the lateinit adapter and the requestType that initView
        // and initListener read, and touching adapter first throws
        // UninitializedPropertyAccessException.
        initVariable()
        initView()
        initListener()
        if (isNetworkAvailable()) {
            // getQuotes only returns the loader, so invoke is what runs it for the page
            // currentPage holds now.
            getQuotes().invoke()
        } else {
            launchNetworkErrorFragment(AppConstants.TYPE_NETWORK_ERROR)
        }
    }

    /**
     * Initialize all variables and objects
     */
    private fun initVariable() {
        adapter = QuoteAdapter(quoteList, requestManager)
        arguments?.let { mArgs ->
            if (mArgs.containsKey(AppConstants.REQUEST_TYPE)) {
                // Left null when the key is absent, which keeps the default title and sends
                // getCall to the most-viewed endpoint.
                requestType = mArgs.getString(AppConstants.REQUEST_TYPE)
            }
        }
    }

    /**
     * Set the toolbar title for the request type and set up the recycler view
     */
    private fun initView() {
        // Each branch casts the host to AppCompatActivity, which throws for any other activity
        // type, while a missing action bar just skips the title.
        when (requestType) {
            AppConstants.TYPE_POPULAR -> {
                title = "Popular Quotes"
                (activity as AppCompatActivity).supportActionBar?.title = title
            }
            AppConstants.TYPE_ALL -> {
                title = "All Quotes"
                (activity as AppCompatActivity).supportActionBar?.title = title
            }
            AppConstants.TYPE_MOST_VIEWED -> {
                title = "Most Viewed Quotes"
                (activity as AppCompatActivity).supportActionBar?.title = title
            }
        }

        // view is the layout inflated in onCreateView and is available because this runs from
        // onViewCreated; the recycler is looked up again for each of the three settings.
        view?.findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager = LinearLayoutManager(mContext)
        view?.findViewById<RecyclerView>(R.id.recyclerView)?.setHasFixedSize(true)
        view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter = adapter
    }

    /**
     * Set the item, share and quick view listeners and the page navigation buttons
     */
    private fun initListener() {

        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onClick(position: Int) {
                // Passes the whole current list plus the tapped index so the pager can open at
                // that quote.
                view?.findNavController()?.navigate(R.id.action_commonQuoteListFragment_to_quotePagerActivity,
                    bundleOf(AppConstants.QUOTES to quoteList, AppConstants.POSITION to position, AppConstants.TITLE to title)
                )
            }
        })

        adapter.setOnShareListener(object : OnItemClickListener {
            override fun onClick(position: Int) {
                // position indexes quoteList directly, so it must match the list the adapter
                // shows.
                shareQuote(quoteList[position])
            }
        })

        adapter.setOnQuickViewListener(object : OnItemClickListener {
            override fun onClick(position: Int) {
                quickViewQuote(quoteList[position].quote)
            }
        })

        // Each button hands the loader to a base-class paging method instead of loading here; the
        // request is built only when that loader runs.
        view?.findViewById<ImageButton>(R.id.ibNextPage)?.setOnClickListener { goNextPage(getQuotes()) }
        view?.findViewById<ImageButton>(R.id.ibPreviousPage)?.setOnClickListener { goPreviousPage(getQuotes()) }
        view?.findViewById<ImageButton>(R.id.ibFirstPage)?.setOnClickListener { goFirstPage(getQuotes()) }
        view?.findViewById<ImageButton>(R.id.ibLastPage)?.setOnClickListener { goLastPage(getQuotes()) }
    }

    /**
     * Returns a function that loads the current page of quotes into the adapter
     */
    private fun getQuotes(): () -> Unit = { getData(getCall(), adapter) }

    private fun getCall(): Call<QuoteResponse> {
        // Each call re-reads currentPage when it is built, so a page change made before the
        // returned function runs is reflected in the request. Any requestType other than "all" or
        // "popular", null included, falls through to the most-viewed endpoint.
        call = when (requestType) {
            AppConstants.TYPE_ALL -> ApiInterface.getInstance().getQuotes(currentPage.toString())
            AppConstants.TYPE_POPULAR -> ApiInterface.getInstance().getPopularQuotes(currentPage.toString())
            else -> ApiInterface.getInstance().getMostViewedQuotes(currentPage.toString())
        }

        // Not null here because call was assigned just above.
        return call!!
    }

    override fun onDetach() {
        // Cancels only the most recent request, and does nothing when none was built, as when the
        // network was unavailable at start.
        call?.cancel()
        super.onDetach()
    }

    override fun onResume() {
        // Rebinds every row from quoteList whenever the fragment comes back to the foreground.
        adapter.notifyDataSetChanged()
        super.onResume()
    }
}
