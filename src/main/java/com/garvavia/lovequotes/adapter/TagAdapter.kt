/*
 * Shows a list of Tag entities as item_tag rows, with one optional listener that is told which
 * position was tapped. updateList mutates the caller's ArrayList rather than swapping in a new
 * one. A fragment that holds that list therefore indexes the same items as this adapter.
 */
package com.garvavia.lovequotes.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.data.db.entity.Tag
import com.garvavia.lovequotes.listener.OnItemClickListener

/**
 * Rows show the tag name and, when given, the quote count.
 */
class TagAdapter(private val tags: ArrayList<Tag>) : RecyclerView.Adapter<TagAdapter.ViewHolder>() {

    /**
     * Stays null until setOnItemClickListener is called; rows tapped before then are ignored.
     */
    private var itemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_tag, parent, false))
    }

    override fun getItemCount(): Int = tags.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(tags[position])
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        itemClickListener = listener
    }

    /**
     * Refills the same list in place, so callers indexing their own list see the new items.
     */
    fun updateList(list: ArrayList<Tag>) {
        tags.clear()
        tags.addAll(list)
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            // The listener is looked up at tap time, so setting it after holders exist still takes
            // effect.
            itemView.setOnClickListener { itemClickListener?.onClick(adapterPosition) }
        }

        fun bindView(tag: Tag) {
            itemView.findViewById<TextView>(R.id.tvName).text = tag.name
            itemView.findViewById<TextView>(R.id.tvQuoteCount).apply {
                text = tag.quote_count
                // Tag("2", "heart", null) shows only "heart": the count view is GONE and its text
                // is null.
                visibility = if (tag.quote_count == null) View.GONE else View.VISIBLE
            }
        }
    }
}
