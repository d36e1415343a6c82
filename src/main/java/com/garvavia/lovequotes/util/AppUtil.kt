/*
 * Gives the app a quote clipboard helper and store and share actions. The AppUtil actions only
 * start their activity when the returned lambda is invoked.
 */
package com.garvavia.lovequotes.util

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.garvavia.lovequotes.app.App
import com.garvavia.lovequotes.data.db.entity.Quote

/**
 * A quote "Be kind" by "Ann" is copied as "Be kind", a blank line, then "-Ann", and a short toast
 * confirms it.
 */
fun copyQuote(quote: Quote) {
    val clipboard =
        App.instance.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText(
        "Copy Quote",
        quote.quote + "\n\n-" + quote.author.name
    )
    clipboard.setPrimaryClip(clip)
    val toast = Toast.makeText(App.instance, "Quote Copied to Clipboard", Toast.LENGTH_SHORT)
    toast.show()
}

/**
 * Each helper returns the action, so MainActivity can run it after the drawer closes.
 */
object AppUtil {

    private const val STORE_URL = "https://play.google.com/store/"

    /**
     * The market scheme opens the store app, and view falls back to the https page.
     */
    fun rateApp(context: Context): () -> Unit = {
        view(context, "market://details?id=${context.packageName}",
            STORE_URL + "apps/details?id=${context.packageName}")
    }

    /**
     * The store web link is shared as plain text through a chooser.
     */
    fun shareApp(context: Context): () -> Unit = {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, STORE_URL + "apps/details?id=${context.packageName}")
        context.startActivity(Intent.createChooser(intent, "Share app"))
    }

    fun viewMoreApps(context: Context): () -> Unit = {
        view(context, "market://search?q=pub:Garvavia", STORE_URL + "search?q=pub:Garvavia")
    }

    /**
     * Opens the store link, or the web one when no store app handles it.
     */
    private fun view(context: Context, url: String, webUrl: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)))
        }
    }
}
