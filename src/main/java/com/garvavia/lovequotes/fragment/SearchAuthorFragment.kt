/*
 * Lists the authors handed in through the arguments in a RecyclerView. Tapping a row opens
 * FilteredQuoteActivity for that author when the network is available, and shows the network error
 * screen otherwise. onCreateView builds the adapter around the authors list before onViewCreated
 * fills that list from the arguments. This order only works because the adapter and the fragment
 * share one list instance. When the list is empty, a "not found" label is shown.
 */
package com.garvavia.lovequotes.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.activity.FilteredQuoteActivity
import com.garvavia.lovequotes.adapter.AuthorAdapter
import com.garvavia.lovequotes.data.AppConstants
import com.garvavia.lovequotes.data.db.entity.Author
import com.garvavia.lovequotes.listener.OnItemClickListener
import com.garvavia.lovequotes.util.isNetworkAvailable

import kotlinx.android.synthetic.main.fragment_search_author.*

import org.jetbrains.anko.bundleOf

class SearchAuthorFragment : BaseFragment() {
    private lateinit var adapter: AuthorAdapter
    /**
     * Shared with the adapter and never reassigned, so its contents must be changed in place.
     */
    private var authors = arrayListOf<Author>()
    private val mContext: Context by lazy { requireContext() }
    /**
     * Filled from the arguments under AppConstants.QUERY_KEYWORD and otherwise left empty.
     */
    private var query: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        initVariable()
        return inflater.inflate(R.layout.fragment_search_author, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRv()
        initListener()

        val bundle = arguments
        bundle?.let {
            if (it.containsKey(AppConstants.AUTHORS)) {
                // The list's contents are replaced, not the list, so the reference held by the
                // adapter stays valid and a recreated view does not list them twice.
                it.getParcelableArrayList<Author>(AppConstants.AUTHORS)?.let {
                    this.authors.clear()
                    this.authors.addAll(it)
                }
            }

            if (it.containsKey(AppConstants.QUERY_KEYWORD))
                this.query = it.getString(AppConstants.QUERY_KEYWORD)
        }

        // The label is only made visible here and never hidden again, so it stays shown for an
        // empty result.
        if (authors.isEmpty()) {
            tvNotFound.visibility = View.VISIBLE
        }
    }

    private fun initVariable() {
        // The adapter keeps this list reference, which at this point may still be empty.
        adapter = AuthorAdapter(authors)
    }

    private fun initRv() {
        recyclerView.layoutManager = LinearLayoutManager(mContext)
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
    }

    private fun initListener() {
        adapter.setItemClickListener(object : OnItemClickListener {
            override fun onClick(position: Int) {
                if (isNetworkAvailable())
                    // The position indexes the same list the adapter displays, so a row maps to
                    // its author.
                    startActivity(Intent(requireActivity(), FilteredQuoteActivity::class.java).putExtra(AppConstants.OBJECT, authors[position]))
                else
                    launchNetworkErrorFragment(AppConstants.TYPE_NETWORK_ERROR)
            }
        })
    }

    companion object {
        fun newInstance(authors: ArrayList<Author>, query: String) =
                SearchAuthorFragment().apply {
                    // The keys must match the ones onViewCreated checks for: AppConstants.AUTHORS
                    // and AppConstants.QUERY_KEYWORD.
                    arguments = bundleOf(AppConstants.AUTHORS to authors, AppConstants.QUERY_KEYWORD to query)
                }
    }
}
