/*
 * Shows a network or server error as a titled dialog, with the text chosen from the error type in
 * its arguments. newInstance stores that type under ERROR_TYPE, and onViewCreated reads it back to
 * set the title, icon and message. Create it through newInstance, because an instance made
 * directly has no arguments and keeps the layout's default texts.
 */
package com.garvavia.lovequotes.fragment

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.data.AppConstants

import kotlinx.android.synthetic.main.fragment_network_error.*

import org.jetbrains.anko.bundleOf

class NetworkErrorFragment : DialogFragment() {

    companion object {
        fun newInstance(errorType: String): NetworkErrorFragment {
            var bundle = bundleOf(AppConstants.ERROR_TYPE to errorType)
            var fragment = NetworkErrorFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set in onCreate, before the dialog is built, to take effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_network_error, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Missing arguments, a missing key or an unknown type all leave the title and message as
        // the layout defines them.
        arguments?.let {
            if (it.containsKey(AppConstants.ERROR_TYPE)) {
                it.getString(AppConstants.ERROR_TYPE)?.let {
                    when (it) {
                        AppConstants.TYPE_NETWORK_ERROR -> {
                            tvTitle.text = getString(R.string.network_error)
                            tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_network_check,0, 0,0)
                            tvMessage.text = getString(R.string.network_error_message)
                        }
                        AppConstants.TYPE_SERVER_ERROR -> {
                            tvTitle.text = getString(R.string.server_error)
                            tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cloud_off,0, 0,0)
                            tvMessage.text = getString(R.string.server_error_message)
                        }
                    }
                }
            }
        }

        // Close is the only button, and it dismisses the dialog.
        tvClose.setOnClickListener { dismiss() }
    }
}
