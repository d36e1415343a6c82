/*
 * Shows one quote handed in through the fragment arguments: its background image, text, underlined
 * author and a row of tag labels, with buttons to favourite, share and copy it. Tapping the author
 * or a tag opens FilteredQuoteActivity for that object when the network is available, and shows
 * the network error screen otherwise. The favourite button's state is read from the repository on
 * a background thread on view creation and on every resume. A remote view count is sent from
 * showQuote and from setUserVisibleHint, and two fields record the visibility hint and whether a
 * send has succeeded.
 */
package com.garvavia.lovequotes.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.activity.FilteredQuoteActivity
import com.garvavia.lovequotes.api.ApiInterface
import com.garvavia.lovequotes.app.App
import com.garvavia.lovequotes.data.AppConstants
import com.garvavia.lovequotes.data.db.DataRepository
import com.garvavia.lovequotes.data.db.entity.Quote
import com.garvavia.lovequotes.util.AdUtil
import com.garvavia.lovequotes.util.copyQuote
import com.garvavia.lovequotes.util.isNetworkAvailable
import com.garvavia.lovequotes.util.GlideApp

import kotlinx.android.synthetic.main.fragment_quote_details.*

import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class QuoteDetailsFragment : BaseFragment() {
    /**
     * Set from the arguments in initVariable; reading it before onViewCreated throws because it is
     * lateinit.
     */
    internal lateinit var quote: Quote
    /**
     * Resolved on first use, which is the Glide call in showQuote; requireContext throws if the
     * fragment is not attached at that moment.
     */
    private val mContext: Context by lazy { requireContext() }
    /**
     * The !! throws if DataRepository.getInstance() returns null.
     */
    internal val mRepo: DataRepository by lazy { DataRepository.getInstance()!! }
    /**
     * Null until setUserVisibleHint is first called, then the last hint given.
     */
    private var isFragmentVisible: Boolean? = null
    /**
     * Becomes true only after the server answers a view count request successfully; a failed
     * request leaves it false.
     */
    private var isViewCountIncremented = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_quote_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initVariable()
        initView()
        initListener()
    }

    private fun initVariable() {
        // The cast to a non-null Quote throws if there are no arguments or they hold no quote
        // under AppConstants.QUOTE.
        quote = arguments?.getParcelable(AppConstants.QUOTE) as Quote
    }

    private fun initView() {
        showQuote(quote)
    }

    private fun initListener() {
        tvAuthor.setOnClickListener {
            if (isNetworkAvailable())
                startActivity(Intent(requireActivity(), FilteredQuoteActivity::class.java).putExtra(AppConstants.OBJECT, quote.author))
            else
                launchNetworkErrorFragment(AppConstants.TYPE_NETWORK_ERROR)
        }
        ibFavorite.setOnClickListener { view ->
            AdUtil.checkAdCount()
            // The button flips at once, without waiting for the repository toggle.
            view.isActivated = !view.isActivated
            mRepo.toggleFavorite(quote)
        }
        ibShare.setOnClickListener {
            shareQuote(quote)
            AdUtil.checkAdCount()
        }
        ibCopy.setOnClickListener {
            AdUtil.checkAdCount()
            copyQuote(quote)
        }
    }

    private fun showQuote(quote: Quote) {
        GlideApp.with(mContext)
                .load(quote.background_url)
                .placeholder(R.drawable.placeholder)
                .into(ivQuote)
        tvQuote.text = quote.quote
        tvAuthor.text = quote.author.name
        // The bitwise OR adds underlining and keeps the flags the view already has.
        tvAuthor.paintFlags = tvAuthor.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        for (tag in quote.tags) {
            val textView = TextView(App.instance)
            textView.text = tag.name
            textView.setTextColor(Color.WHITE)
            textView.setBackgroundResource(R.drawable.rectangle_darker_gray)

            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
            // These values are raw pixels, so the gap around each tag label is 10 px on every
            // side.
            params.setMargins(10, 10, 10, 10)
            textView.layoutParams = params

            textView.setOnClickListener {
                if (isNetworkAvailable())
                    startActivity(Intent(requireActivity(), FilteredQuoteActivity::class.java).putExtra(AppConstants.OBJECT, tag))
                else
                    launchNetworkErrorFragment(AppConstants.TYPE_NETWORK_ERROR)
            }

            // Each pass adds one label per tag to the container.
            lytTagsContainer.addView(textView)
        }
        checkIfQuoteIsFav()

        // With no hint ever given, the count is sent here. With the hint true, it is sent only if
        // no earlier send succeeded. With the hint false, nothing is sent here.
        if (isFragmentVisible == null) {
            increaseViewCount()
        } else if (isFragmentVisible!!) {
            if (!isViewCountIncremented)
                increaseViewCount()
        }

    }

    private fun checkIfQuoteIsFav() {
        doAsync {
            // Any non-zero count for this id marks the quote as a favourite.
            val count: Int = mRepo.getCount(quote.id)
            uiThread {
                // The view may be gone when the count returns after the user left.
                ibFavorite?.isActivated = count != 0
            }
        }
    }

    private fun increaseViewCount() {
        ApiInterface.getInstance().incrementCount(AppConstants.VIEW, quote.id).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>?, response: Response<Void>) {
                if (response.isSuccessful)
                    isViewCountIncremented = true
            }

            override fun onFailure(call: Call<Void>?, t: Throwable?) {}
        })
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (isVisibleToUser) {
            isFragmentVisible = true
            try {
                // The view count request is sent every time the fragment becomes visible.
                // Exceptions thrown while building or enqueuing it are swallowed.
                increaseViewCount()
            } catch (e: Exception) {
            }

        } else {
            isFragmentVisible = false
        }
    }

    override fun onResume() {
        try {
            // Re-reads the favourite state, so a change made on another screen shows up on return.
            checkIfQuoteIsFav()
        } catch (e: Exception) {
        }
        super.onResume()
    }

    companion object {
        /**
         * Stores the quote under AppConstants.QUOTE, the key initVariable reads.
         */
        fun newInstance(quote: Quote) =
                QuoteDetailsFragment().apply {
                    arguments = bundleOf(AppConstants.QUOTE to quote)
                }
    }
}
