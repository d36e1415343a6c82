/*
 * Lists stored notifications, opens one as a quote detail, and deletes one or all of them through
 * a repository. Repository calls run in doAsync blocks, and the shared notifications list is
 * changed only in their uiThread blocks, each change followed by an adapter notify. The clear-all
 * menu item and the empty-list message are shown or hidden as the list fills or empties.
 * onViewCreated must build the adapter before the view and listeners use it.
 */
package com.garvavia.lovequotes.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.navigation.findNavController

import com.bumptech.glide.Glide
import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.adapter.NotificationAdapter
import com.garvavia.lovequotes.data.AppConstants
import com.garvavia.lovequotes.data.db.DataRepository
import com.garvavia.lovequotes.data.db.entity.Notification
import com.garvavia.lovequotes.listener.OnItemClickListener
import com.garvavia.lovequotes.preference.PrefConstants
import com.garvavia.lovequotes.preference.PreferenceHelper

import kotlinx.android.synthetic.main.fragment_notification.*

import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class NotificationFragment : Fragment() {
    private lateinit var adapter: NotificationAdapter
    /**
     * Passed by reference to the adapter, so each change here must be followed by a notify call.
     * It belongs to the fragment, so it outlives a recreated view.
     */
    private var notifications = arrayListOf<Notification>()
    /**
     * Resolved on first use; the !! throws there if getInstance returns null.
     */
    private val mRepo by lazy { DataRepository.getInstance()!! }
    /**
     * Null until onCreateOptionsMenu runs, so the visibility updates made through ?. before then
     * are skipped.
     */
    private var menuClear: MenuItem? = null
    private val requestManager by lazy { Glide.with(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: the lateinit adapter must exist before initView attaches it and
        // initListener registers on it.
        initVariable()
        initView()
        initListener()
    }

    private fun initVariable() {
        adapter = NotificationAdapter(notifications, requestManager)
    }

    private fun initView() {
        recyclerView?.layoutManager = LinearLayoutManager(requireContext())
        recyclerView?.setHasFixedSize(true)
        recyclerView?.adapter = adapter

        // A list kept from an earlier view is not fetched again, so addAll in getNotifications
        // cannot add the same rows twice.
        if (notifications.isEmpty()) {
            getNotifications()
        }

        // Defaults to true, so the off notice appears only when false has been stored.
        val enabled = PreferenceHelper.getBoolean(PrefConstants.IS_DAILY_NOTIFICATION_ON, true)

        if (!enabled) tvNotificationOff.visibility = View.VISIBLE
    }

    private fun initListener() {
        adapter.setItemClickListener(object : OnItemClickListener {
            override fun onClick(position: Int) {
                // Sends the tapped row's quote under AppConstants.QUOTE to the quote detail
                // destination.
                view?.findNavController()?.navigate(R.id.action_notificationFragment_to_quoteDetails, bundleOf(AppConstants.QUOTE to notifications[position].quote))
            }
        })

        adapter.setOnDeleteListener(object : OnItemClickListener {
            override fun onClick(position: Int) {
                // The item is read on the UI thread before the async delete, so the later lookup
                // goes by object rather than by this position.
                val notification = notifications[position]
                doAsync {
                    mRepo.removeNotification(notification)

                    uiThread {
                        // The row leaves the list only after the repository delete has returned.
                        // It is found again then, since an earlier delete may have moved it.
                        val index = notifications.indexOf(notification)
                        notifications.removeAt(index)
                        adapter.notifyItemRemoved(index)


                        // Removing the last row hides the clear item and shows the empty message,
                        // matching the state after a load with nothing stored.
                        if (notifications.isEmpty()) {
                            menuClear?.isVisible = false
                            tvNoNotification.visibility = View.VISIBLE
                        }
                    }
                }
            }
        })
    }

    private fun getNotifications() {
        doAsync {
            val stored = mRepo.getNotifications()

            uiThread {
                // The shared list is filled on the UI thread, next to the adapter's notify.
                notifications.addAll(stored)
                // With three stored rows, the list grows to three, the clear item is shown and the
                // whole adapter refreshes. With none, only the empty message appears.
                if (notifications.isEmpty())
                    tvNoNotification.visibility = View.VISIBLE
                else {
                    menuClear?.isVisible = true
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    private fun showClearAllDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage("Do you want to clear all notifications?")
        builder.setPositiveButton("Clear") { dialog, which ->
            dialog?.dismiss()

            // The repository is cleared off the UI thread first; the list and adapter are emptied
            // only after that call returns.
            doAsync {
                mRepo.removeAllNotifications()

                uiThread {
                    notifications.clear()
                    adapter.notifyDataSetChanged()

                    menuClear?.isVisible = false
                    tvNoNotification.visibility = View.VISIBLE
                }
            }
        }
        builder.setNegativeButton("Cancel") { dialog, which ->
            dialog?.dismiss()
        }

        builder.create().show()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_clear_all, menu)

        // Kept so that deletes, loads and clear-all can later toggle this item.
        menuClear = menu?.findItem(R.id.action_clear)
        // The clear item shows only while notifications are listed; a list kept from before the
        // view was recreated is not loaded again, so it counts here.
        menuClear?.isVisible = notifications.isNotEmpty()

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The dialog asks for confirmation; nothing is deleted if Cancel is chosen.
        if (item?.itemId == R.id.action_clear)
            showClearAllDialog()

        return super.onOptionsItemSelected(item)
    }

}
