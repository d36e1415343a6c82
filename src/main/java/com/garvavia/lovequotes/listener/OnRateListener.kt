/*
 * Callback for the two answers to a rating prompt: rate now or rate later.
 */
package com.garvavia.lovequotes.listener

interface OnRateListener {

    fun onRateNow()

    fun onRateLater()
}
