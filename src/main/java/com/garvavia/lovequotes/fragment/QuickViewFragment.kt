/*
 * A dialog fragment that shows one quote string passed through newInstance. The text travels in
 * the arguments bundle, which the framework restores when the fragment is recreated, and
 * onViewCreated reads it back. Tapping the close text dismisses the dialog.
 */
package com.garvavia.lovequotes.fragment

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.data.AppConstants
import kotlinx.android.synthetic.main.fragment_quick_view.*
import org.jetbrains.anko.bundleOf

/**
 * Shows one quote's text in a dialog with a close control.
 */
class QuickViewFragment : DialogFragment() {

    companion object {
        fun newInstance(quote: String): QuickViewFragment = QuickViewFragment().apply {
            arguments = bundleOf(AppConstants.QUOTE to quote)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is created in onCreateDialog, which is why it sits
        // in onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_quick_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without the argument the text is null and the quote view stays empty.
        tvQuote.text = arguments?.getString(AppConstants.QUOTE)
        tvClose.setOnClickListener { dismiss() }
    }
}
