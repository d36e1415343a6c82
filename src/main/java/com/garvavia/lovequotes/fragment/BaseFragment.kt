/*
 * Shared base for paged list screens that load one page at a time over Retrofit, show it in a
 * RecyclerView, and drive a footer of first, previous, next and last buttons. getData hides the
 * list and footer, shows the progress bar and enqueues the call. Its callback goes to
 * handleRetrofitResponse on success, to onRetrofitResponseFailure on an unsuccessful HTTP status,
 * or to onRetrofitFailure on a transport error. The go*Page methods change currentPage before
 * running the caller's block, which is meant to build the call for that page and pass it to
 * getData. The error paths roll currentPage back to the page of the last loaded response.
 */
package com.garvavia.lovequotes.fragment

import android.content.Intent
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.activity.ShareActivity
import com.garvavia.lovequotes.adapter.AuthorAdapter
import com.garvavia.lovequotes.adapter.QuoteAdapter
import com.garvavia.lovequotes.adapter.TagAdapter
import com.garvavia.lovequotes.data.AppConstants
import com.garvavia.lovequotes.data.db.entity.Quote
import com.garvavia.lovequotes.model.AuthorResponse
import com.garvavia.lovequotes.model.PagingResponse
import com.garvavia.lovequotes.model.QuoteResponse
import com.garvavia.lovequotes.model.TagResponse
import com.garvavia.lovequotes.util.AdUtil
import com.garvavia.lovequotes.util.isNetworkAvailable
import org.jetbrains.anko.bundleOf
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class BaseFragment : Fragment() {
    /**
     * Page to request next. It is set by the go*Page methods before their block runs and reset to
     * response.currentPage when a request fails, so a failed move from page 2 to page 3 leaves it
     * at 2.
     */
    var currentPage: Int = 1
    /**
     * Last successful paging body. It stays null until the first success, and while it is null
     * goFirstPage and goLastPage do nothing and the error paths leave currentPage alone.
     */
    var response: PagingResponse? = null

    /**
     * The support library's Fragment has no requireView; this gives the view or throws.
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    fun showProgressBar(){
        view?.findViewById<ProgressBar>(R.id.progress)?.visibility = View.VISIBLE
    }

    fun hideProgressBar(){
        view?.findViewById<ProgressBar>(R.id.progress)?.visibility = View.GONE
    }

    private fun showFooter() {
        view?.findViewById<ConstraintLayout>(R.id.lytFooter)?.visibility = View.VISIBLE
    }

    fun hideFooter(){
        view?.findViewById<ConstraintLayout>(R.id.lytFooter)?.visibility = View.GONE

    }

    /**
     * The dialog is shown only while the fragment is attached, because childFragmentManager needs
     * a host.
     */
    fun launchNetworkErrorFragment(errorType: String) {
        if (isAdded) {
            NetworkErrorFragment.newInstance(errorType).show(childFragmentManager, "network_error")
        }
    }


    /**
     * Runs before the request is enqueued, so the previous page is hidden while the next one
     * loads.
     */
    private fun updateUiBeforeApiCall() {
        val rvList = view?.findViewById<RecyclerView>(R.id.recyclerView)

        rvList?.visibility = View.GONE
        hideFooter()
        showProgressBar()
    }

    /**
     * Transport failure: the list comes back, and the footer and page number are rebuilt from the
     * last good response. If there is no response yet, the footer stays hidden.
     */
    fun onRetrofitFailure() {
        val rvList = view?.findViewById<RecyclerView>(R.id.recyclerView)

        if (isAdded) {
            hideProgressBar()
            rvList?.visibility = View.VISIBLE
            response?.let {
                updateFooter(it)
                currentPage = it.currentPage
            }
        }

        launchNetworkErrorFragment(AppConstants.TYPE_NETWORK_ERROR)
    }

    /**
     * The cast on adapter is picked by the body type, so the adapter must match it (for example a
     * QuoteAdapter for a QuoteResponse). Any body must also be a PagingResponse, or the cast below
     * throws.
     */
    fun <T> handleRetrofitResponse(response: Response<T>?, adapter: Any) {

        if (isAdded && response != null && response.body() != null) {
            val responseData: T = response.body()!!
            val rvList = view?.findViewById<RecyclerView>(R.id.recyclerView)

            when (responseData) {
                is AuthorResponse -> (adapter as AuthorAdapter).updateList(responseData.authors)
                is QuoteResponse -> (adapter as QuoteAdapter).updateList(responseData.quotes)
                is TagResponse -> (adapter as TagAdapter).updateList(responseData.tags)
            }
            hideProgressBar()
            // Each new page starts at its first item.
            rvList?.scrollToPosition(0)
            rvList?.visibility = View.VISIBLE

            // currentPage is not taken from this body; it keeps the value the go*Page method set.
            this.response = responseData as PagingResponse
            updateFooter(this.response)
        }
    }

    /**
     * Unsuccessful HTTP status: unlike onRetrofitFailure, this does not check isAdded and always
     * shows the footer. It then restores currentPage from the last good response.
     */
    fun onRetrofitResponseFailure() {
        hideProgressBar()
        view?.findViewById<RecyclerView>(R.id.recyclerView)?.visibility = View.VISIBLE
        showFooter()
        response?.let {
            currentPage = it.currentPage
        }
        launchNetworkErrorFragment(AppConstants.TYPE_SERVER_ERROR)
    }

    fun quickViewQuote(quote: String) {
        when {
            // A second quick view is not opened while one with the "quick_view" tag is still
            // shown.
            isAdded -> if (childFragmentManager.findFragmentByTag("quick_view") == null) {
                QuickViewFragment.newInstance(quote).show(childFragmentManager, "quick_view")
            }
        }
    }

    fun shareQuote(quote: Quote) {
        // ShareActivity receives the quote in the extras under the AppConstants.QUOTE key.
        startActivity(Intent(requireActivity(), ShareActivity::class.java).putExtras(bundleOf(
            AppConstants.QUOTE to quote)))
    }

    fun <T> getData(call: Call<T>?, adapter: Any) {
        // The loading state is set even when call is null, and then nothing is enqueued.
        updateUiBeforeApiCall()

        call?.enqueue(object : Callback<T> {
            override fun onFailure(call: Call<T>?, t: Throwable?) {
                onRetrofitFailure()
            }

            // A null response is ignored, so the progress bar stays visible.
            override fun onResponse(call: Call<T>?, response: Response<T>?) {
                if (response != null) {
                    if (response.isSuccessful) {
                        handleRetrofitResponse(response,adapter)
                    } else {
                        onRetrofitResponseFailure()
                    }
                }
            }
        })
    }

    /**
     * Sets the footer from the page position. With totalPage 5, page 1 disables first and previous
     * at alpha 0.2, page 5 disables last and next, and pages 2 to 4 enable all four.
     */
    fun updateFooter(response: PagingResponse?) {
        response?.let {
            // The label shows the body's currentPage, for example "Page 3".
            view!!.findViewById<TextView>(R.id.tvPageNumber)?.text =
                String.format("Page %d", it.currentPage)

            if (it.totalPage == 1) {
                view?.findViewById<ConstraintLayout>(R.id.lytFooter)?.visibility
            } else if (it.currentPage == 1) {
                view?.findViewById<ConstraintLayout>(R.id.lytFooter)?.visibility = View.VISIBLE
                view!!.findViewById<ImageButton>(R.id.ibFirstPage)?.isEnabled = false
                view!!.findViewById<ImageButton>(R.id.ibFirstPage)?.alpha = 0.2f
                view!!.findViewById<ImageButton>(R.id.ibPreviousPage)?.isEnabled = false
                view!!.findViewById<ImageButton>(R.id.ibPreviousPage)?.alpha = 0.2f
                view!!.findViewById<ImageButton>(R.id.ibLastPage)?.isEnabled = true
                view!!.findViewById<ImageButton>(R.id.ibLastPage)?.alpha = 1.0f
                view!!.findViewById<ImageButton>(R.id.ibNextPage)?.isEnabled = true
                view!!.findViewById<ImageButton>(R.id.ibNextPage)?.alpha = 1.0f
            } else if (it.currentPage == it.totalPage) {
                view?.findViewById<ConstraintLayout>(R.id.lytFooter)?.visibility = View.VISIBLE
                view!!.findViewById<ImageButton>(R.id.ibLastPage)?.isEnabled = false
                view!!.findViewById<ImageButton>(R.id.ibLastPage)?.alpha = 0.2f
                view!!.findViewById<ImageButton>(R.id.ibNextPage)?.isEnabled = false
                view!!.findViewById<ImageButton>(R.id.ibNextPage)?.alpha = 0.2f
                view!!.findViewById<ImageButton>(R.id.ibFirstPage)?.isEnabled = true
                view!!.findViewById<ImageButton>(R.id.ibFirstPage)?.alpha = 1.0f
                view!!.findViewById<ImageButton>(R.id.ibPreviousPage)?.isEnabled = true
                view!!.findViewById<ImageButton>(R.id.ibPreviousPage)?.alpha = 1.0f

            } else {
                view?.findViewById<ConstraintLayout>(R.id.lytFooter)?.visibility = View.VISIBLE
                view!!.findViewById<ImageButton>(R.id.ibFirstPage)?.isEnabled = true
                view!!.findViewById<ImageButton>(R.id.ibFirstPage)?.alpha = 1.0f
                view!!.findViewById<ImageButton>(R.id.ibPreviousPage)?.isEnabled = true
                view!!.findViewById<ImageButton>(R.id.ibPreviousPage)?.alpha = 1.0f
                view!!.findViewById<ImageButton>(R.id.ibLastPage)?.isEnabled = true
                view!!.findViewById<ImageButton>(R.id.ibLastPage)?.alpha = 1.0f
                view!!.findViewById<ImageButton>(R.id.ibNextPage)?.isEnabled = true
                view!!.findViewById<ImageButton>(R.id.ibNextPage)?.alpha = 1.0f

            }
        }
    }

    /**
     * Does nothing before the first response or when already on page 1. When offline it shows the
     * error dialog and leaves currentPage unchanged.
     */
    fun goFirstPage(block :() -> Unit){
        if (response != null && currentPage != 1) {

            if (isNetworkAvailable()) {
                currentPage = 1
                block()
                AdUtil.checkAdCount()
            } else {
                launchNetworkErrorFragment(AppConstants.TYPE_NETWORK_ERROR)
            }
        }
    }
    /**
     * Jumps to the last loaded totalPage: with totalPage 7, currentPage becomes 7 before the block
     * runs.
     */
    fun goLastPage(block :() -> Unit){
        if (response != null && currentPage != response?.totalPage) {
            if (isNetworkAvailable()) {
                currentPage = response?.totalPage!!
                block()
                AdUtil.checkAdCount()
            } else {
                launchNetworkErrorFragment(AppConstants.TYPE_NETWORK_ERROR)
            }
        }
    }
    /**
     * There is no bound check here. On the last page updateFooter disables the next button.
     */
    fun goNextPage(block :() -> Unit){
        if (isNetworkAvailable()) {
            currentPage += 1
           block()
            AdUtil.checkAdCount()
        } else {
            launchNetworkErrorFragment(AppConstants.TYPE_NETWORK_ERROR)
        }
    }
    /**
     * There is no bound check here. On page 1 updateFooter disables the previous button.
     */
    fun goPreviousPage(block :() -> Unit){
        if (isNetworkAvailable()) {
            currentPage -= 1
            block()
            AdUtil.checkAdCount()
        } else {
            launchNetworkErrorFragment(AppConstants.TYPE_NETWORK_ERROR)
        }
    }

}
