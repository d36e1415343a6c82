/*
 * Callback that reports a click on a list item by its position.
 */
package com.garvavia.lovequotes.listener

interface OnItemClickListener {
    fun onClick(position: Int)
}
