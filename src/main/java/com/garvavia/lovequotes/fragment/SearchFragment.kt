/*
 * Shows a search box in the options menu and, when a query is submitted, fetches matching results
 * with Retrofit and shows them in a tabbed pager. onCreateOptionsMenu sets up the whole search
 * view. Its text watcher shows or hides the close button. Submitting clears the pager and calls
 * searchQuotes, and the close button resets the pager and hides the tabs. searchQuotes keeps the
 * pending request in the call field, which onDetach cancels. A successful body becomes a
 * SearchVpAdapter; failures open a network or server error screen.
 */
package com.garvavia.lovequotes.fragment

import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.SearchView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.adapter.SearchVpAdapter
import com.garvavia.lovequotes.api.ApiInterface
import com.garvavia.lovequotes.data.AppConstants
import com.garvavia.lovequotes.model.SearchResponse
import com.garvavia.lovequotes.util.AdUtil
import com.garvavia.lovequotes.util.hideKeyboard
import com.garvavia.lovequotes.util.isNetworkAvailable

import kotlinx.android.synthetic.main.fragment_search.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchFragment : BaseFragment() {

    /**
     * Pending search request, null until the first submit; replaced by each new search.
     */
    private var call: Call<SearchResponse>? = null
    private var adapter: SearchVpAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without this flag onCreateOptionsMenu is never called, and none of the search view below
        // would be set up.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Keeps up to three pages on each side of the current one alive, so switching tabs does
        // not rebuild them.
        vpSearch.offscreenPageLimit = 3
        // The tabs take their titles and count from whatever adapter vpSearch is given later in
        // searchQuotes.
        lytTab.setupWithViewPager(vpSearch)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {

        inflater?.inflate(R.menu.menu_search_expanded, menu)

        val searchItem = menu?.findItem(R.id.action_search)
        // A missing item or action view throws here, because a null result is cast to the non-null
        // SearchView type.
        val searchView = searchItem?.actionView as SearchView
        searchView.setIconifiedByDefault(true)
        searchView.isFocusable = true
        // Opens the field already expanded instead of showing only the search icon.
        searchView.isIconified = false
        searchView.requestFocusFromTouch()
        searchView.queryHint = "Search Quotes"

        val searchField: EditText = searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text)
        searchField.setHintTextColor(Color.WHITE)

        val ivCloseSearch = searchView.findViewById<ImageView>(android.support.v7.appcompat.R.id.search_close_btn)
        // Starts hidden because the field is empty; the watcher below shows it once text is typed.
        ivCloseSearch.visibility = View.GONE

        // Same field as searchField, fetched again as AutoCompleteTextView for the reflection
        // below; any exception there is swallowed and the default cursor stays.
        val textView = searchView.findViewById<AutoCompleteTextView>(android.support.v7.appcompat.R.id.search_src_text)
        // Custom cursor drawable is only reachable through the hidden TextView field
        try {
            val mCursorDrawableRes = TextView::class.java.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.isAccessible = true;
            mCursorDrawableRes.set(textView, R.drawable.search_cursor);
        } catch (e: Exception) {
        }

        searchField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                // Typing one character shows the close button, and deleting back to an empty field
                // hides it.
                if (s.isNotEmpty()) {
                    ivCloseSearch.visibility = View.VISIBLE
                } else {
                    ivCloseSearch.visibility = View.GONE
                }
            }
        })

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextChange(newText: String?): Boolean {
                // Returning false leaves typing to the default handling; nothing is searched until
                // submit.
                return false
            }

            override fun onQueryTextSubmit(query: String?): Boolean {

                if (isNetworkAvailable()) {
                    query?.let {
                        // Old results are dropped before the request starts, so the pager stays
                        // empty while the new search runs.
                        adapter = null
                        vpSearch.removeAllViews()

                        // Surrounding spaces are removed, so "  love " is sent as "love".
                        searchQuotes(it.trim())
                        searchView.clearFocus()
                        AdUtil.checkAdCount()
                    }

                } else {
                    // Without a network the query is never sent, and the current results stay as
                    // they are.
                    launchNetworkErrorFragment(AppConstants.TYPE_NETWORK_ERROR)
                }

                // False lets the SearchView also run its own default submit action after this
                // listener.
                return false
            }
        })

        ivCloseSearch.setOnClickListener {
            // Setting empty text also fires the watcher, which hides this button again.
            searchField.setText("")
            adapter = null
            vpSearch.removeAllViews()
            lytTab.visibility = View.GONE
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun searchQuotes(query: String) {

        showProgressBar()
        // The call is kept in a field so onDetach can cancel it; each submit cancels the previous
        // one, so a late reply to an earlier query cannot replace these results.
        call?.cancel()
        call = ApiInterface.getInstance().searchAll(query)

        call?.enqueue(object : Callback<SearchResponse> {

            override fun onFailure(call: Call<SearchResponse>?, t: Throwable?) {
                // A cancelled call was replaced or left on purpose; it is no network error.
                if (call?.isCanceled == true) return
                // The progress bar is hidden only for real failures; cancelled calls returned
                // above and leave it as it is.
                hideProgressBar()
                launchNetworkErrorFragment(AppConstants.TYPE_NETWORK_ERROR)
            }

            override fun onResponse(call: Call<SearchResponse>?, response: Response<SearchResponse>) {

                hideProgressBar()

                // A success with a null body changes nothing on screen apart from hiding the
                // progress bar.
                if (response.isSuccessful) {

                    // The adapter is built with the query this request was sent for, not the
                    // field's current text.
                    response.body()?.let { res ->
                        adapter = SearchVpAdapter(childFragmentManager, res, query)
                        vpSearch.adapter = adapter
                        lytTab.visibility = View.VISIBLE
                    }

                } else {
                    // HTTP error statuses count as server errors, unlike transport failures, which
                    // go to onFailure.
                    launchNetworkErrorFragment(AppConstants.TYPE_SERVER_ERROR)
                }
            }
        })
    }

    override fun onDetach() {

        // Cancelling makes onFailure return early, so no error screen opens for a fragment that is
        // leaving.
        call?.cancel()

        // The activity is still attached here because super.onDetach runs last.
        val activity = requireActivity()
        activity.hideKeyboard()

        super.onDetach()
    }
}
