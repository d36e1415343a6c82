/*
 * Shows a fixed-width rating prompt whose cover image Glide loads and whose two controls each
 * dismiss the dialog and then report the choice to an OnRateListener. The listener is set only by
 * showDialog, which stores it before calling show, so a dialog opened with plain show reports
 * nothing. onResume resizes the window every time the dialog returns to the front.
 */
package com.garvavia.lovequotes.fragment

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.listener.OnRateListener
import com.garvavia.lovequotes.util.toPx

class AskToRateFragment : DialogFragment() {

    /**
     * A plain field that is not saved in any bundle, so after recreation it is null and the safe
     * calls below do nothing.
     */
    private var onRateListener: OnRateListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
            STYLE_NO_TITLE,
            android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ask_to_rate, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initListener()
    }

    private fun initView() {
        // Called from onViewCreated, so view is already non-null here and the view!! depends on
        // that call order.
        Glide.with(requireContext())
            .load(R.drawable.img_ask_to_rate)
            .into(view!!.findViewById<ImageView>(R.id.ivCover))
    }

    private fun initListener() {
        view!!.findViewById<Button>(R.id.btnOk)?.setOnClickListener {
            // The dialog is dismissed before the listener runs, so whatever the listener starts
            // appears over a prompt that is already closing.
            dismiss()
            onRateListener?.onRateNow()
        }

        view!!.findViewById<TextView>(R.id.tvNo)?.setOnClickListener {
            dismiss()
            onRateListener?.onRateLater()
        }
    }

    fun showDialog(manager: FragmentManager?, tag: String?, listener: OnRateListener) {
        // The listener must be stored before show so it is in place by the time the click handlers
        // can fire.
        this.onRateListener = listener
        show(manager, tag)
    }

    override fun onResume() {
        super.onResume()
        val window = dialog.window
        val layoutParams = window?.attributes
        // Width is 300 passed through toPx and height wraps content; setting this in onResume
        // means the dialog's window already exists.
        layoutParams?.width = 300.toPx()
        layoutParams?.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window?.attributes = layoutParams
    }
}
