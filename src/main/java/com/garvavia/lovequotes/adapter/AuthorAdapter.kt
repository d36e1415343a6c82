/*
 * Binds a list of Author entities to item_author rows and reports row taps to one listener by
 * adapter position. The adapter keeps the list it is given by reference. updateList changes that
 * list's contents rather than replacing it, and each bind reads from it by position.
 */
package com.garvavia.lovequotes.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.data.db.entity.Author
import com.garvavia.lovequotes.listener.OnItemClickListener

/**
 * Rows show the author name and, when given, the quote count.
 */
class AuthorAdapter(private val authors: ArrayList<Author>) : RecyclerView.Adapter<AuthorAdapter.ViewHolder>() {

    /**
     * Null until setItemClickListener is called; taps before that do nothing.
     */
    private var itemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_author, parent, false))
    }

    override fun getItemCount(): Int = authors.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(authors[position])
    }

    fun setItemClickListener(listener: OnItemClickListener) {
        itemClickListener = listener
    }

    /**
     * Refills the same list in place, so callers indexing their own list see the new items.
     */
    fun updateList(list: ArrayList<Author>) {
        authors.clear()
        authors.addAll(list)
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            // adapterPosition is read at tap time, so it follows later inserts and removals. It is
            // NO_POSITION (-1) when the holder's position can't be worked out.
            itemView.setOnClickListener { itemClickListener?.onClick(adapterPosition) }
        }

        fun bindView(author: Author) {
            itemView.findViewById<TextView>(R.id.tvName).text = author.name
            itemView.findViewById<TextView>(R.id.tvQuoteCount).apply {
                text = author.quote_count
                // A null count hides the view, so an author with count null shows only the name.
                visibility = if (author.quote_count == null) View.GONE else View.VISIBLE
            }
        }
    }
}
