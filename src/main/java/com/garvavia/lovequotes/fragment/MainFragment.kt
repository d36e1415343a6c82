/*
 * Shows a horizontal list of daily quotes from the API and routes taps to the quote lists, the
 * quote pager and search. onViewCreated builds the adapter around the dailyQuotes list, attaches
 * it to the RecyclerView, wires the listeners and fetches only while that list is still empty. The
 * adapter and the request callback share the one dailyQuotes list. Each navigation first checks
 * isNetworkAvailable and calls launchNetworkErrorFragment when offline, while a failed fetch shows
 * the inline lytNetError panel instead.
 */
package com.garvavia.lovequotes.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.navigation.findNavController

import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.adapter.DailyQuotesAdapter
import com.garvavia.lovequotes.api.ApiInterface
import com.garvavia.lovequotes.data.AppConstants
import com.garvavia.lovequotes.data.db.entity.Quote
import com.garvavia.lovequotes.listener.OnItemClickListener
import com.garvavia.lovequotes.util.isNetworkAvailable

import kotlinx.android.synthetic.main.fragment_main.*

import org.jetbrains.anko.bundleOf

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainFragment : BaseFragment() {

    /**
     * requireContext throws when the fragment is not attached, so this is first read in initView,
     * after the view exists.
     */
    private val mContext by lazy {
        requireContext()
    }
    /**
     * The adapter holds this same list object, so the callback must change it in place with clear
     * and addAll; assigning a new list would leave the adapter showing the old one.
     */
    private var dailyQuotes: ArrayList<Quote> = ArrayList()
    private lateinit var adapter: DailyQuotesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without this flag onCreateOptionsMenu is never called and the search item does not
        // appear.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initVariable must run before initListener, because initListener reads the lateinit
        // adapter and would throw UninitializedPropertyAccessException otherwise.
        initVariable()
        initView()
        initListener()
    }

    private fun initVariable() {
        adapter = DailyQuotesAdapter(dailyQuotes)
    }

    private fun initView() {
        rvRandomQuotes.setHasFixedSize(true)
        rvRandomQuotes.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
        rvRandomQuotes.adapter = adapter

        // If the fragment instance is kept while its view is rebuilt, the quotes already loaded
        // are reused and no new request is made.
        if(dailyQuotes.isEmpty()) {
            if (isNetworkAvailable()) {
                getDailyQuotes()
            } else {
                showNetworkError(AppConstants.TYPE_NETWORK_ERROR)
            }
        }
    }

    private fun initListener() {
        tvSeeMore.setOnClickListener {
            if (isNetworkAvailable()) {
               // All three buttons open the same destination and differ only in the REQUEST_TYPE
               // value they pass.
               view?.findNavController()?.navigate(R.id.action_mainFragment_to_commonQuoteListFragment, bundleOf(AppConstants.REQUEST_TYPE to AppConstants.TYPE_ALL))
            } else {
               launchNetworkErrorFragment(AppConstants.TYPE_NETWORK_ERROR)
            }
        }

        btnPopular.setOnClickListener {
            if (isNetworkAvailable()) {
                view?.findNavController()?.navigate(R.id.action_mainFragment_to_commonQuoteListFragment, bundleOf(AppConstants.REQUEST_TYPE to AppConstants.TYPE_POPULAR))
            } else {
                launchNetworkErrorFragment(AppConstants.TYPE_NETWORK_ERROR)
            }
        }

        btnMostViewed.setOnClickListener {
            if (isNetworkAvailable()) {
                view?.findNavController()?.navigate(R.id.action_mainFragment_to_commonQuoteListFragment, bundleOf(AppConstants.REQUEST_TYPE to AppConstants.TYPE_MOST_VIEWED))
            } else {
                launchNetworkErrorFragment(AppConstants.TYPE_NETWORK_ERROR)
            }
        }

        // When still offline a Retry tap does nothing, and the error panel stays as it is.
        btnRetry?.setOnClickListener {
            if (isNetworkAvailable()) {
                getDailyQuotes()
            }
        }

        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onClick(position: Int) {
                // The whole list goes along with the tapped index, so tapping the third card opens
                // the pager at position 2.
                var bundle = bundleOf(AppConstants.QUOTES to dailyQuotes, AppConstants.POSITION to position, AppConstants.TITLE to "Daily Quotes")
                view?.findNavController()?.navigate(R.id.action_mainFragment_to_quotePagerActivity, bundle)
            }
        })

        adapter.setOnShareListener(object : OnItemClickListener {
            override fun onClick(position: Int) {
                // The position indexes the same list the adapter displays.
                shareQuote(dailyQuotes[position])
            }
        })
    }

    private fun getDailyQuotes() {
        // The old error panel is hidden before the request, so a retry that fails shows it again
        // with the new error type.
        hideNetworkError()
        showProgressBar()
        ApiInterface.getInstance().getDailyQuotes().enqueue(object : Callback<List<Quote>> {
            override fun onFailure(call: Call<List<Quote>>?, t: Throwable?) {
                hideProgressBar()
                // Any transport failure is reported as a network error, never as a server error.
                showNetworkError(AppConstants.TYPE_NETWORK_ERROR)
            }

            override fun onResponse(call: Call<List<Quote>>?, response: Response<List<Quote>>) {
                hideProgressBar()
                if (response.isSuccessful) {
                    // Clearing first stops a retry from adding a second copy. For example, with 5
                    // quotes in the body, 4 are shown.
                    dailyQuotes.clear()
                    // the last quote of the response is left out
                    dailyQuotes.addAll(response.body()!!.toMutableList().dropLast(1))
                    adapter.notifyDataSetChanged()
                    // The response can arrive after the view is gone, so tvSeeMore is null-checked
                    // before See more is shown again.
                    if (tvSeeMore != null && tvSeeMore.visibility == View.INVISIBLE) tvSeeMore.visibility = View.VISIBLE
                } else {
                    showNetworkError(AppConstants.TYPE_SERVER_ERROR)
                }
            }

        })
    }

    /**
     * An errorType other than the two handled ones still shows the panel but leaves its icon and
     * message unchanged.
     */
    private fun showNetworkError(errorType: String) {
        tvSeeMore?.visibility = View.INVISIBLE
        lytNetError?.visibility = View.VISIBLE
        when (errorType) {
            AppConstants.TYPE_NETWORK_ERROR -> {
                ivErrorIcon?.setImageResource(R.drawable.ic_no_wifi)
                tvErrorMessage?.text = getString(R.string.network_error_message)
            }
            AppConstants.TYPE_SERVER_ERROR -> {
                ivErrorIcon?.setImageResource(R.drawable.ic_cloud_off)
                tvErrorMessage?.text = getString(R.string.server_error_message)
            }
        }
    }

    private fun hideNetworkError() {
        // GONE lets the list take the panel's space while it is hidden.
        if (lytNetError != null && lytNetError.visibility == View.VISIBLE) lytNetError.visibility = View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_search, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            // Only the search item is handled here, and the result still comes from super.
            if (item.itemId == R.id.action_search) {
                if (isNetworkAvailable()) {
                    view?.findNavController()?.navigate(R.id.action_mainFragment_to_searchFragment)
                } else {
                   launchNetworkErrorFragment(AppConstants.TYPE_NETWORK_ERROR)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }


    override fun onResume() {
        super.onResume()
        // Returning to this screen redraws the kept quotes and restores See more, which an earlier
        // error may have hidden.
        if (dailyQuotes.isNotEmpty()) {
            adapter.notifyDataSetChanged()
            if (tvSeeMore != null && tvSeeMore.visibility == View.INVISIBLE) tvSeeMore.visibility = View.VISIBLE
        }
    }
}
