/*
 * Shows a list of Quote rows in a RecyclerView, filling each row with the quote's text and author
 * name and marking its favorite button from a repository count. Taps on the quote text and on
 * share are passed by adapter position to listeners set from outside. Favorite and copy are
 * handled here. Favorite, share and copy each call AdUtil.checkAdCount. Both listeners are
 * lateinit, so both setters must run before those rows are tapped.
 */
package com.garvavia.lovequotes.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.data.db.DataRepository
import com.garvavia.lovequotes.data.db.entity.Quote
import com.garvavia.lovequotes.listener.OnItemClickListener
import com.garvavia.lovequotes.util.AdUtil
import com.garvavia.lovequotes.util.copyQuote
import java.util.ArrayList
import kotlinx.android.synthetic.main.item_daily_quote.view.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class DailyQuotesAdapter(private val quotes: ArrayList<Quote>) : RecyclerView.Adapter<DailyQuotesAdapter.ViewHolder>() {

    /**
     * Created on first use by a bound row or a favorite tap, and the non-null assertion throws
     * there if getInstance returns null.
     */
    private val mRepo by lazy { DataRepository.getInstance()!! }
    private lateinit var onClickListener: OnItemClickListener
    private lateinit var onShareListener: OnItemClickListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_daily_quote, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return quotes.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val quote = quotes[position]
        holder.itemView.tvQuote.text = quote.quote
        holder.itemView.tvAuthor.text = quote.author.name
        // Favorite state is looked up off the main thread, then applied on the UI thread
        doAsync {
            val count = mRepo.getCount(quote.id)
            uiThread {
                // Holders are recycled, so a slow lookup can land on a holder rebound to another
                // quote; it is applied only while the holder still shows this quote.
                if (quotes.getOrNull(holder.adapterPosition)?.id == quote.id)
                    // Any nonzero count activates the button, so a count of 1 or 3 both show the
                    // quote as a favorite.
                    holder.itemView?.ibFavorite?.isActivated = count != 0
            }
        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onClickListener = listener
    }

    fun setOnShareListener(listener: OnItemClickListener) {
        this.onShareListener = listener
    }

    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView?.tvQuote?.setOnClickListener {
                onClickListener.onClick(adapterPosition)
            }

            itemView?.ibFavorite?.setOnClickListener {
                AdUtil.checkAdCount()
                // The button is flipped locally before the repository toggle, so the row reflects
                // the change without waiting for a rebind to re-read the count.
                it.isActivated = !it.isActivated
                mRepo.toggleFavorite(quotes[adapterPosition])

            }

            itemView?.ibShare?.setOnClickListener {
                onShareListener.onClick(adapterPosition)
                AdUtil.checkAdCount()

            }

            itemView?.ibCopy?.setOnClickListener {
                AdUtil.checkAdCount()
                // Uses the holder's current adapterPosition, so the copied quote matches the row
                // as it is now placed in the list.
                copyQuote(quotes[adapterPosition])
            }


        }
    }

}
