package com.garvavia.lovequotes.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.garvavia.lovequotes.app.App
import com.garvavia.lovequotes.data.db.entity.Quote

fun copyQuote(quote: Quote) {
    val clipboard =
        App.instance.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The clipboard text is the quote, a blank line, then "-" and the author name.
    val clip = ClipData.newPlainText(
        "Copy Quote",
        quote.quote + "\n\n-" + quote.author.name
    )
    clipboard.setPrimaryClip(clip)
    val toast = Toast.makeText(App.instance, "Quote Copied to Clipboard", Toast.LENGTH_SHORT)
    toast.show()
}
