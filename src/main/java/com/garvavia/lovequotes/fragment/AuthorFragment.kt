/*
 * Lists authors one page at a time in a RecyclerView and opens FilteredQuoteActivity for a tapped
 * author. getAuthors returns a lambda that requests the current page and passes the call, with the
 * adapter, to getData. The page buttons hand that lambda to the inherited paging helpers, and the
 * first load runs it directly. Every load and every tap checks the network first and otherwise
 * launches the network error fragment, and the pending call is kept so onDetach can cancel it.
 */
package com.garvavia.lovequotes.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.activity.FilteredQuoteActivity
import com.garvavia.lovequotes.adapter.AuthorAdapter
import com.garvavia.lovequotes.api.ApiInterface
import com.garvavia.lovequotes.data.AppConstants
import com.garvavia.lovequotes.data.db.entity.Author
import com.garvavia.lovequotes.listener.OnItemClickListener
import com.garvavia.lovequotes.model.AuthorResponse
import com.garvavia.lovequotes.util.isNetworkAvailable
import retrofit2.Call

class AuthorFragment : BaseFragment() {

    /**
     * lazy delays requireContext until first use, which comes after the fragment is attached.
     */
    private val mContext: Context by lazy { requireContext() }
    private var call: Call<AuthorResponse>? = null
    private lateinit var adapter: AuthorAdapter
    /**
     * The adapter is built on this same list instance, so a click position from the adapter
     * indexes straight into it.
     */
    private var authorList: ArrayList<Author> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_author, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initVariable()
        initView()
        initListener()

        if (isNetworkAvailable())
            // getAuthors() only builds the loader lambda; the second pair of parentheses runs it
            // right away.
            getAuthors()()
        else
            launchNetworkErrorFragment(AppConstants.TYPE_NETWORK_ERROR)
    }

    /**
     * Must run before initView and initListener, since both read the lateinit adapter and would
     * throw if it were unset.
     */
    private fun initVariable() {
        adapter = AuthorAdapter(authorList)
    }

    private fun initView() {
        view!!.findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager = LinearLayoutManager(mContext)
        view!!.findViewById<RecyclerView>(R.id.recyclerView)?.setHasFixedSize(true)
        view!!.findViewById<RecyclerView>(R.id.recyclerView)?.adapter = adapter
    }

    private fun initListener() {
        adapter.setItemClickListener(object : OnItemClickListener {
            override fun onClick(position: Int) {
                if (isNetworkAvailable())
                // The tapped Author is passed as the extra "object", looked up by the adapter
                // position.
                startActivity(Intent(requireActivity(), FilteredQuoteActivity::class.java).putExtra(AppConstants.OBJECT, authorList[position]))
                else
                    launchNetworkErrorFragment(AppConstants.TYPE_NETWORK_ERROR)
            }
        })

        view!!.findViewById<ImageButton>(R.id.ibNextPage)?.setOnClickListener {
            // Each click builds a fresh lambda, and currentPage is read only when the lambda runs,
            // so it picks up whatever page the helper has set.
            goNextPage(getAuthors())
        }

        view!!.findViewById<ImageButton>(R.id.ibPreviousPage)?.setOnClickListener {
            goPreviousPage(getAuthors())
        }

        view!!.findViewById<ImageButton>(R.id.ibFirstPage)?.setOnClickListener {
            goFirstPage(getAuthors())
        }

        view!!.findViewById<ImageButton>(R.id.ibLastPage)?.setOnClickListener {
            goLastPage(getAuthors())
        }
    }

    private fun getAuthors(): () -> Unit {
        return {
            // The field is overwritten on each load, so only the newest request is left for
            // onDetach to cancel.
            call = ApiInterface.getInstance().getAuthors(currentPage.toString())
            getData(call, adapter)
        }
    }

    override fun onDetach() {
        // Cancelling the pending request on detach stops its result from arriving after the
        // fragment has lost its context.
        call?.cancel()
        super.onDetach()
    }

}
