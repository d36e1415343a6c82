/*
 * Binds Quote items into RecyclerView rows with text, author, a Glide-loaded background and
 * favorite, share, quick-view and copy buttons. Each holder wires its button handlers once, in
 * init, and each handler resolves its quote from adapterPosition when tapped. bindView only fills
 * the views and starts a background favorite lookup. Row, share and quick-view taps go to host
 * listeners, while favoriting and copying are handled here through the repository and copyQuote.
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
import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.data.db.DataRepository
import com.garvavia.lovequotes.data.db.entity.Quote
import com.garvavia.lovequotes.listener.OnItemClickListener
import com.garvavia.lovequotes.util.AdUtil
import com.garvavia.lovequotes.util.copyQuote
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class QuoteAdapter(private val quotes: ArrayList<Quote>, private val glide: RequestManager) : RecyclerView.Adapter<QuoteAdapter.ViewHolder>() {

    /**
     * Reading a lateinit listener that was never set throws UninitializedPropertyAccessException,
     * so all three setters must be called before any row, share or quick-view tap.
     */
    private lateinit var onClickListener: OnItemClickListener
    private lateinit var onShareListener: OnItemClickListener
    private lateinit var onQuickViewListener: OnItemClickListener
    /**
     * Created on first use. The !! means DataRepository.getInstance() must return an instance by
     * the first bind or favorite tap, or a NullPointerException is thrown.
     */
    private val mRepo by lazy { DataRepository.getInstance()!! }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_quote, parent, false))
    }

    override fun getItemCount(): Int {
        return quotes.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(quotes[position])
    }

    /**
     * Refills the existing backing list in place, so the list the holders read stays the same
     * object. It then redraws every row, since no finer change notifications are sent.
     */
    fun updateList(list:ArrayList<Quote>){
        quotes.clear()
        quotes.addAll(list)
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        fun bindView(quote: Quote) {
            itemView.findViewById<TextView>(R.id.tvQuote).text = quote.quote
            itemView.findViewById<TextView>(R.id.tvAuthor).text = quote.author.name

            glide.load(quote.background_url).into(itemView.findViewById<ImageView>(R.id.ivQuote))

            //Check if quote exists in favorites or not
            doAsync {
                // getCount runs on the doAsync background thread. A count of 0 leaves the favorite
                // button deactivated, and any other value, e.g. 1, activates it.
                val count = mRepo.getCount(quote.id)
                uiThread {
                    // A recycled holder may get this result after it was rebound to another quote,
                    // so it is applied only while the holder still shows this quote.
                    if (quotes.getOrNull(adapterPosition)?.id == quote.id)
                        itemView.findViewById<ImageButton>(R.id.ibFavorite)?.isActivated = count != 0
                }
            }
        }

        init {
            itemView?.findViewById<View>(R.id.view)?.setOnClickListener( object: View.OnClickListener{
                override fun onClick(view: View?) {
                    if (adapterPosition == RecyclerView.NO_POSITION) return
                    onClickListener.onClick(adapterPosition)
                }
            })

            itemView?.findViewById<ImageButton>(R.id.ibFavorite)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Right after the list is replaced, before the next layout, the row has no
                    // position and the tap is dropped.
                    if (adapterPosition == RecyclerView.NO_POSITION) return
                    AdUtil.checkAdCount()
                    // The button state flips before the repository call, so the favorite icon
                    // changes at once without waiting for the stored state.
                    v.isActivated = !v.isActivated
                    // The quote is looked up at tap time through adapterPosition, so it follows
                    // list updates.
                    mRepo.toggleFavorite(quotes[adapterPosition])
                }

            })

            itemView?.findViewById<ImageButton>(R.id.ibShare)?.setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View?) {
                    if (adapterPosition == RecyclerView.NO_POSITION) return
                    // Share notifies the listener first and counts toward ads afterwards, the
                    // reverse order of the other buttons.
                    onShareListener.onClick(adapterPosition)
                    AdUtil.checkAdCount()
                }

            })

            itemView?.findViewById<ImageButton>(R.id.ibQuickView)?.setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View?) {
                    if (adapterPosition == RecyclerView.NO_POSITION) return
                    AdUtil.checkAdCount()
                    onQuickViewListener.onClick(adapterPosition)
                }
            })

            itemView?.findViewById<ImageButton>(R.id.ibCopy)?.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    if (adapterPosition == RecyclerView.NO_POSITION) return
                    AdUtil.checkAdCount()
                    // copyQuote receives the Quote itself, looked up at tap time like the favorite
                    // toggle.
                    copyQuote(quotes[adapterPosition])                }
            })
        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener){
        this.onClickListener = listener
    }
    fun setOnShareListener(listener: OnItemClickListener){
        this.onShareListener = listener
    }
    fun setOnQuickViewListener(listener: OnItemClickListener){
        this.onQuickViewListener = listener
    }
}
