/*
 * Loads tags from the API one page at a time and lets the user page through them and open the
 * quotes for a tag. onViewCreated builds the adapter over the shared tagList, sets up the
 * RecyclerView and listeners, then fetches the current page or shows the network error screen when
 * offline. Each fetch goes through getTags, which returns a function that builds a fresh Retrofit
 * call for currentPage and passes it with the adapter to getData. The four paging buttons hand
 * that same function to the BaseFragment page helpers. The latest call is kept so onDetach can
 * cancel it.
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
import com.garvavia.lovequotes.adapter.TagAdapter
import com.garvavia.lovequotes.api.ApiInterface
import com.garvavia.lovequotes.data.AppConstants
import com.garvavia.lovequotes.data.db.entity.Tag
import com.garvavia.lovequotes.listener.OnItemClickListener
import com.garvavia.lovequotes.model.TagResponse
import com.garvavia.lovequotes.util.isNetworkAvailable

import retrofit2.Call

class TagFragment : BaseFragment() {

    private val mContext: Context by lazy { requireContext() }

    /**
     * Shared by reference with the adapter; the click handler indexes it by adapter position, so
     * both must hold the same rows.
     */
    private var tagList = ArrayList<Tag>()
    private lateinit var adapter: TagAdapter
    /**
     * Only the most recently created request; earlier ones are overwritten by getCall and no
     * longer reachable for cancelling.
     */
    private var call: Call<TagResponse>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tag, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initVariable()
        initView()
        initListener()

        // getTags() only builds the fetch function; invoke() is what starts the first request.
        if (isNetworkAvailable()) getTags().invoke()
        else launchNetworkErrorFragment(AppConstants.TYPE_NETWORK_ERROR)
    }

    private fun initVariable() {
        adapter = TagAdapter(tagList)
    }

    private fun initView() {

        // The safe calls mean a layout without this RecyclerView skips the setup silently instead
        // of throwing.
        view!!.findViewById<RecyclerView>(R.id.recyclerView)?.apply {
            layoutManager = LinearLayoutManager(mContext)

        }

        view!!.findViewById<RecyclerView>(R.id.recyclerView)?.apply {
            setHasFixedSize(true)

        }

        view!!.findViewById<RecyclerView>(R.id.recyclerView)?.apply {
            adapter = this@TagFragment.adapter

        }


    }

    private fun initListener() {
        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onClick(position: Int) {
                if (isNetworkAvailable()) {
                    startActivity(
                            Intent(requireActivity(), FilteredQuoteActivity::class.java).putExtra(AppConstants.OBJECT, tagList[position])
                    )
                } else launchNetworkErrorFragment(AppConstants.TYPE_NETWORK_ERROR)
            }
        })

        // The buttons do not fetch themselves; they pass the fetch function to the paging helpers,
        // which decide when to run it.
        view!!.findViewById<ImageButton>(R.id.ibNextPage)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                goNextPage(getTags())
            }
        })

        view!!.findViewById<ImageButton>(R.id.ibPreviousPage)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                goPreviousPage(getTags())
            }
        })

        view!!.findViewById<ImageButton>(R.id.ibFirstPage)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                goFirstPage(getTags())
            }
        })

        view!!.findViewById<ImageButton>(R.id.ibLastPage)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                goLastPage(getTags())
            }
        })

    }

    /**
     * Returns a lambda instead of running the fetch, so every invocation calls getCall again and
     * reads currentPage at that moment, not when the lambda was made.
     */
    private fun getTags() = {
        getData(getCall(), adapter)
    }

    private fun getCall(): Call<TagResponse>? {
        // The page number is sent as a string, for example page 3 becomes "3"; storing the call
        // here replaces any earlier one.
        call = ApiInterface.getInstance().getTags(currentPage.toString())
        return call
    }

    override fun onDetach() {
        // Cancels the latest request when the fragment leaves its activity; nothing happens if no
        // fetch was ever started.
        call?.cancel()
        super.onDetach()
    }

}
