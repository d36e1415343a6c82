/*
 * Lists font choices given as resource ids and highlights the selected one with black text on a
 * black rectangle, showing the rest in gray. Tapping a row tells the optional listener, stores
 * that row as selected and redraws every row, so only one row is highlighted at a time. The
 * selection starts at the first font, and each bind loads its font through ResourcesCompat using
 * App.instance.
 */
package com.garvavia.lovequotes.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.app.App
import com.garvavia.lovequotes.listener.OnItemClickListener

class FontSelectorAdapter(val context: Context,
                          val fonts: Array<Int>) : RecyclerView.Adapter<FontSelectorAdapter.ViewHolder>() {

    private var onClickListener: OnItemClickListener? = null

    /**
     * Index into fonts of the highlighted row; starting at 0 means the first font shows as
     * selected before any tap.
     */
    private var selectedFont = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_font_selector, parent, false))
    }

    override fun getItemCount(): Int = fonts.size

    /**
     * bind reads the holder's adapterPosition rather than the position argument.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind()

    fun setItemClickListener(listener: OnItemClickListener) {
        onClickListener = listener
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // With no listener set, a tap only moves the highlight.
                onClickListener?.onClick(adapterPosition)
                selectedFont = adapterPosition
                // Rebinding all rows clears the old highlight; for example, tapping row 3 while
                // row 0 is selected turns row 0 gray and row 3 black.
                notifyDataSetChanged()
            }
        }

        fun bind() {
            if (adapterPosition == selectedFont) {
                itemView?.findViewById<TextView>(R.id.tvFont)?.setTextColor(Color.BLACK)
                itemView?.findViewById<TextView>(R.id.tvFont)?.background = ContextCompat.getDrawable(context, R.drawable.rectangle_black)
            } else {
                itemView?.findViewById<TextView>(R.id.tvFont)?.setTextColor(Color.GRAY)
                itemView?.findViewById<TextView>(R.id.tvFont)?.background = ContextCompat.getDrawable(context, R.drawable.rectangle_darker_gray)
            }

            // Each entry of fonts is a font resource id, loaded again on every bind.
            val font: Typeface? = ResourcesCompat.getFont(App.instance, fonts[adapterPosition])
            itemView?.findViewById<TextView>(R.id.tvFont)?.typeface = font
        }

    }

}
