/*
 * Shows a quote over its picture, lets the user pick the quote's font and shares the quote view as
 * a PNG through the FileProvider. MainActivity deletes the images folder when it is destroyed.
 */
package com.garvavia.lovequotes.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.adapter.FontSelectorAdapter
import com.garvavia.lovequotes.data.AppConstants
import com.garvavia.lovequotes.data.db.entity.Quote
import com.garvavia.lovequotes.listener.OnItemClickListener
import com.garvavia.lovequotes.util.GlideApp
import kotlinx.android.synthetic.main.activity_share.*
import java.io.File
import java.io.FileOutputStream

/**
 * Expects the launching intent to carry a Quote under AppConstants.QUOTE. shareImage is reached
 * only through the share button wired in onCreate, so it always runs after quote has been set.
 */
class ShareActivity : BaseActivity() {

    /**
     * FontSelectorAdapter gets this same array, and the clicked position indexes into it. The
     * adapter's item order therefore has to match this order.
     */
    private val fonts = arrayOf(R.font.dejavu_sans, R.font.dejavu_serif, R.font.dejavu_sans_mono)

    private lateinit var quote: Quote

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        setSupportActionBar(toolbar)
        enableBackArrow()

        quote = intent.getParcelableExtra(AppConstants.QUOTE)
        tvQuote.text = quote.quote
        tvAuthor.text = "- " + quote.author.name
        GlideApp.with(this).load(quote.background_url).placeholder(R.drawable.placeholder).into(ivCover)

        val adapter = FontSelectorAdapter(this, fonts)
        adapter.setItemClickListener(object : OnItemClickListener {
            override fun onClick(position: Int) {
                // Only the quote text changes font; the author line keeps its typeface.
                tvQuote.typeface = ResourcesCompat.getFont(this@ShareActivity, fonts[position])
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = adapter

        ibShare.setOnClickListener { shareImage() }
    }

    /**
     * Draws the quote view into a PNG under cacheDir/images and sends it with a content URI.
     */
    private fun shareImage() {
        // Captures the quote layout at its current on-screen size, so the layout must already be
        // laid out: createBitmap rejects a zero width or height.
        val bitmap = Bitmap.createBitmap(lytQuote.width, lytQuote.height, Bitmap.Config.ARGB_8888)
        lytQuote.draw(Canvas(bitmap))
        val dir = File(cacheDir, "images")
        dir.mkdirs()
        // The name comes only from the quote id, so sharing the same quote again overwrites the
        // same file instead of adding one.
        val file = File(dir, quote.id + AppConstants.EXT_PNG)
        // PNG is lossless, so the quality of 100 has no effect; use closes the stream even if
        // compress throws.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // The authority has to match a FileProvider the app declares, and the file must lie under
        // a path that provider shares; otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "com.garvavia.lovequotes.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/png"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        // Lets the app picked in the chooser read the content URI without any storage permission
        // of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, "Share quote"))
    }
}
