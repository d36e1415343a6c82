/*
 * Shows Notification rows in a RecyclerView, each with date, quote text, author name and a
 * background image loaded through the supplied Glide RequestManager. Taps on a row and on its
 * delete button are passed as the row's adapter position to two optional listeners that the host
 * registers through the setters.
 */
package com.garvavia.lovequotes.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.data.db.entity.Notification
import com.garvavia.lovequotes.listener.OnItemClickListener

class NotificationAdapter(private val notifications: ArrayList<Notification>,
                          val glide: RequestManager) : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    /**
     * Both listeners are nullable and invoked with ?., so until one is set the matching tap does
     * nothing.
     */
    private var itemClickListener: OnItemClickListener? = null
    private var onDeleteListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false))
    }

    override fun getItemCount(): Int {
        return notifications.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(notifications[position])
    }

    fun setItemClickListener(listener: OnItemClickListener) {
        this.itemClickListener = listener
    }
    fun setOnDeleteListener(listener: OnItemClickListener) {
        this.onDeleteListener = listener
    }

    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        /**
         * The row click handler is attached once per holder and reads adapterPosition at tap time,
         * so it reports the current row even after the holder is rebound.
         */
        init {
            itemView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    itemClickListener?.onClick(adapterPosition)
                }

            })
        }
        fun bindView(notification: Notification) {
            itemView?.findViewById<TextView>(R.id.tvDate)?.text = notification.date
            itemView?.findViewById<TextView>(R.id.tvQuote)?.text = notification.quote.quote
            itemView?.findViewById<TextView>(R.id.tvAuthor)?.text = notification.quote.author.name
            itemView?.findViewById<ImageView>(R.id.ivQuote)?.let {
                // The placeholder drawable shows until Glide has loaded background_url into the
                // image view.
                glide.load(notification.quote.background_url).apply(RequestOptions().placeholder(R.drawable.placeholder)).into(it)
            }
            // Unlike the row click, the delete handler is replaced on every bind, but it still
            // reads adapterPosition when tapped instead of capturing this notification.
            itemView?.findViewById<ImageButton>(R.id.ibDelete)?.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    onDeleteListener?.onClick(adapterPosition)
                }
            })
        }
    }
}
