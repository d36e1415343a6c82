/*
 * Shows a list of quotes, each row with its text, its author and buttons to favorite, share, quick
 * view and copy it. Click handlers are attached once per ViewHolder and read adapterPosition when
 * tapped, so they act on whichever quote the holder shows at that moment. Text, share and
 * quick-view taps go to listeners the host sets through the three setters; favorite and copy are
 * handled here through the repository and copyQuote. Every button tap also calls
 * AdUtil.checkAdCount, and each bind looks up the favorite state off the main thread.
 */
package com.garvavia.lovequotes.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.bumptech.glide.RequestManager
import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.data.db.DataRepository
import com.garvavia.lovequotes.data.db.entity.Quote
import com.garvavia.lovequotes.listener.OnItemClickListener
import com.garvavia.lovequotes.util.AdUtil
import com.garvavia.lovequotes.util.copyQuote

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * quotes is the caller's list held by reference, so the rows reflect whatever that list holds when
 * they are bound.
 */
class FilteredQuoteAdapter(private val quotes: ArrayList<Quote>,
                           private val glide: RequestManager) :
        RecyclerView.Adapter<FilteredQuoteAdapter.ViewHolder>() {

    /**
     * lateinit, so setOnItemClickListener must be called before any quote text is tapped, or
     * reading it throws.
     */
    private lateinit var onClickListener: OnItemClickListener

    /**
     * Needs setOnQuickViewListener before the first quick-view tap, for the same reason.
     */
    private lateinit var onQuickViewListener: OnItemClickListener

    /**
     * Needs setOnShareListener before the first share tap.
     */
    private lateinit var onShareListener: OnItemClickListener

    /**
     * Resolved on first use, so DataRepository.getInstance() must be set by the time a row is bound or
     * clicked, or the !! throws.
     */
    private val mRepo by lazy {
        DataRepository.getInstance()!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_filtered_quote, parent, false))
    }

    override fun getItemCount() = quotes.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val quote = quotes[position]
        holder.bindView(quote)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onClickListener = listener
    }

    fun setOnShareListener(listener: OnItemClickListener) {
        onShareListener = listener
    }

    fun setOnQuickViewListener(listener: OnItemClickListener) {
        onQuickViewListener = listener
    }

    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView?.findViewById<TextView>(R.id.tvQuote)
                    ?.setOnClickListener { onClickListener.onClick(adapterPosition) }

            itemView?.findViewById<ImageButton>(R.id.ibFavorite)
                    ?.setOnClickListener {
                        AdUtil.checkAdCount()
                        // The icon flips at once on tap instead of waiting for the repository;
                        // bindView later sets it from the stored count.
                        it.isActivated = !it.isActivated
                        mRepo.toggleFavorite(quotes[adapterPosition])
                    }

            itemView?.findViewById<ImageButton>(R.id.ibShare)
                    ?.setOnClickListener {
                        // Share notifies its listener before the ad check, while the other buttons
                        // check first.
                        onShareListener.onClick(adapterPosition)
                        AdUtil.checkAdCount()
                    }

            itemView?.findViewById<ImageButton>(R.id.ibQuickView)
                    ?.setOnClickListener {
                        AdUtil.checkAdCount()
                        onQuickViewListener.onClick(adapterPosition)
                    }

            itemView?.findViewById<ImageButton>(R.id.ibCopy)
                    ?.setOnClickListener {
                        AdUtil.checkAdCount()
                        copyQuote(quotes[adapterPosition])
                    }
        }

        fun bindView(quote: Quote) {
            // Both views are looked up again on every bind rather than cached in the holder.
            itemView.findViewById<TextView>(R.id.tvQuote).text = quote.quote
            itemView.findViewById<TextView>(R.id.tvAuthor).text = quote.author.name

            // Favorite state is looked up off the main thread, then applied on the UI thread
            doAsync {
                val count = mRepo.getCount(quote.id)
                uiThread {
                    // Any nonzero count means the quote is a favorite; for example a count of 0
                    // clears the icon and 1 sets it. A holder rebound to another quote meanwhile
                    // is left alone.
                    if (quotes.getOrNull(adapterPosition)?.id == quote.id)
                        itemView?.findViewById<ImageButton>(R.id.ibFavorite)?.isActivated = count != 0
                }
            }
        }
    }

}
