/*
 * Shows a paged list of quotes for a single author or tag, which comes from the fragment arguments
 * and is fetched over the network. onViewCreated builds the adapter and action-bar title, wires
 * the row and paging buttons, then loads the current page or opens a network-error fragment. Each
 * load builds a new Retrofit call from currentPage and the queried object. It stores that call so
 * onDetach can cancel it, and hands it with the adapter to getData.
 */
package com.garvavia.lovequotes.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.activity.QuotePagerActivity
import com.garvavia.lovequotes.adapter.QuoteAdapter
import com.garvavia.lovequotes.api.ApiInterface
import com.garvavia.lovequotes.data.AppConstants
import com.garvavia.lovequotes.data.db.entity.Author
import com.garvavia.lovequotes.data.db.entity.Quote
import com.garvavia.lovequotes.data.db.entity.Tag
import com.garvavia.lovequotes.listener.OnItemClickListener
import com.garvavia.lovequotes.model.QuoteResponse
import com.garvavia.lovequotes.util.isNetworkAvailable
import kotlinx.android.synthetic.main.fragment_filtered_quote.view.*

import java.util.ArrayList

import retrofit2.Call

class FilteredQuoteFragment : BaseFragment() {
    /**
     * Holds the Author or Tag from the arguments; the title and getCall treat anything that is not
     * an Author as a Tag.
     */
    private var objectToQuery: Any? = null
    /**
     * The same list instance backs the adapter and is sent whole to the pager, so adapter
     * positions index straight into it.
     */
    private var quoteList = ArrayList<Quote>()

    private lateinit var adapter: QuoteAdapter

    /**
     * Only the most recent request is kept, which is the one onDetach cancels.
     */
    private var call: Call<QuoteResponse>? = null

    private val mContext by lazy { requireContext() }

    private val requestManager: RequestManager by lazy { Glide.with(this) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_filtered_quote, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: the adapter must exist before initView attaches it and initListener
        // registers on it.
        initVariable()
        initView()
        initListener()
        if (isNetworkAvailable()) {
            getQuotes().invoke()
        } else launchNetworkErrorFragment(AppConstants.TYPE_NETWORK_ERROR)
    }

    private fun initVariable() {
        adapter = QuoteAdapter(quoteList, requestManager)
        this.arguments?.apply {
            if (containsKey(AppConstants.OBJECT)) {
                objectToQuery = getParcelable(AppConstants.OBJECT)
                objectToQuery.apply {
                    // Authors show their name, while tags get a prefix; a tag named love shows "#
                    // love".
                    if (this is Author) setTitle(this.name) else setTitle("# " + (this as Tag).name)
                }
            }
        }
    }

    private fun initView() {
        view!!.recyclerView.layoutManager = LinearLayoutManager(mContext)
        view!!.recyclerView.setHasFixedSize(true)
        view!!.recyclerView.adapter = adapter
    }

    private fun setTitle(title: String) {
        (activity as AppCompatActivity).supportActionBar?.title = title
    }

    private fun getTitle(): String {
        return (activity as AppCompatActivity).supportActionBar?.title.toString()
    }

    private fun initListener() {
        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onClick(position: Int) {
                // Sends the full list, the clicked position and the current title, so the pager
                // opens on the same quote under the same heading.
                startActivity(Intent(activity, QuotePagerActivity::class.java).putExtra(AppConstants.QUOTES, quoteList).putExtra(AppConstants.POSITION, position).putExtra(AppConstants.TITLE, getTitle()))
            }
        })

        adapter.setOnShareListener(object : OnItemClickListener {
            override fun onClick(position: Int) {
                shareQuote(quoteList[position])
            }
        })

        adapter.setOnQuickViewListener(object : OnItemClickListener {
            override fun onClick(position: Int) {
                quickViewQuote(quoteList[position].quote)
            }
        })

        // Each paging button passes a loader lambda, so the call is built from currentPage as it
        // is when the lambda runs, not when the button is clicked.
        view!!.ibNextPage?.setOnClickListener {
            goNextPage(getQuotes())
        }

        view!!.ibPreviousPage?.setOnClickListener {
            goPreviousPage(getQuotes())
        }

        view!!.ibFirstPage?.setOnClickListener {
            goFirstPage(getQuotes())
        }

        view!!.ibLastPage?.setOnClickListener {
            goLastPage(getQuotes())
        }
    }

    private fun getQuotes(): () -> Unit = {
        getData(getCall(), adapter)
    }

    private fun getCall(): Call<QuoteResponse> {
        // The page number is sent as a string together with the author or tag id.
        call = if (objectToQuery is Author) ApiInterface.getInstance().getQuotesByAuthor(currentPage.toString(), (objectToQuery as Author).id)
        else ApiInterface.getInstance().getQuotesByTag(currentPage.toString(), (objectToQuery as Tag).id)
        return call!!
    }

    override fun onDetach() {
        // Cancels any pending request so its response is not delivered after the fragment has
        // detached.
        call?.apply {
            cancel()
        }
        super.onDetach()
    }

    override fun onResume() {
        // Redraws the rows whenever the fragment resumes, such as on returning from the pager
        // activity.
        adapter.notifyDataSetChanged()
        super.onResume()
    }
}
