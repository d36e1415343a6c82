/*
 * Shows a list of tags passed in at creation and opens the quotes filtered by a tapped tag.
 * newInstance stores the tags and a query string in the fragment arguments. onCreateView wraps the
 * tags list in the adapter, and onViewCreated attaches that adapter to the RecyclerView, wires the
 * click listener, then copies the tags from the arguments into that same list. A "not found" label
 * appears when no tags arrived. Tapping a tag checks connectivity first and shows the network
 * error screen when offline.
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
import android.widget.TextView

import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.activity.FilteredQuoteActivity
import com.garvavia.lovequotes.adapter.TagAdapter
import com.garvavia.lovequotes.data.AppConstants
import com.garvavia.lovequotes.data.db.entity.Tag
import com.garvavia.lovequotes.listener.OnItemClickListener
import com.garvavia.lovequotes.util.isNetworkAvailable

import org.jetbrains.anko.bundleOf

class SearchTagFragment : BaseFragment() {

    companion object {
        /**
         * The tags and query go into the arguments bundle rather than fields, so they survive
         * fragment recreation and are read back in onViewCreated.
         */
        fun newInstance(tags: ArrayList<Tag>, query: String): SearchTagFragment = SearchTagFragment().apply {
            arguments = bundleOf(
                    AppConstants.TAGS to tags,
                    AppConstants.QUERY_KEYWORD to query
            )
        }

    }

    /**
     * Resolved on first use in initRv and kept afterwards; requireContext throws if the fragment
     * is not attached at that moment.
     */
    private val mContext: Context by lazy { requireContext() }
    /**
     * This exact list instance is handed to the adapter, so it must be changed in place
     * (clear/addAll), never reassigned, or the adapter would keep showing the old list.
     */
    private var tags = ArrayList<Tag>()
    private var query = ""

    private lateinit var adapter: TagAdapter


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The lateinit adapter must exist before onViewCreated runs initRv and initListener, which
        // both read it.
        initVariable()

        return inflater.inflate(R.layout.fragment_search_tag, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initRv()

        initListener()

        // Tags replace the contents of the same list the adapter already holds, so a recreated view
        // does not list them twice. No notify call follows, so they appear because the adapter is
        // attached in initRv before the first layout.
        arguments?.let {
            if (it.containsKey(AppConstants.TAGS)) {
                tags.clear()
                tags.addAll(it.getParcelableArrayList(AppConstants.TAGS))
            }
            if (it.containsKey(AppConstants.QUERY_KEYWORD)) {
                query = it.getString(AppConstants.QUERY_KEYWORD)
            }
        }

        // Checked after the arguments are copied, so an empty or missing tag list shows the
        // not-found label over the empty RecyclerView.
        if (tags.isEmpty()) {
            this.view!!.findViewById<TextView>(R.id.tvNotFound).visibility = View.VISIBLE
        }
    }

    private fun initVariable() {
        adapter = TagAdapter(tags)
    }

    private fun initRv() {
        view!!.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(mContext)
            setHasFixedSize(true)
            adapter = this@SearchTagFragment.adapter
        }
    }

    private fun initListener() {
        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onClick(position: Int) {
                // Connectivity is checked at tap time, not when the list was shown, because the
                // filtered screen needs the network.
                if (isNetworkAvailable()) {
                    startActivity(
                            Intent(requireActivity(), FilteredQuoteActivity::class.java).putExtra(AppConstants.OBJECT, tags[position])
                    )
                } else {
                    launchNetworkErrorFragment(AppConstants.TYPE_NETWORK_ERROR)
                }
            }
        })

    }

}
