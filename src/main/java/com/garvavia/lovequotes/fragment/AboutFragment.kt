/*
 * Shows an untitled about dialog with the app description, two underlined links and a close
 * control. The description comes from a format string with the app name filled in. Tapping the
 * page link opens a view intent whose URI getFacebookPageURL picks, based on whether the Facebook
 * app is installed and which version it is. The site link always goes through a chooser, and close
 * only dismisses.
 */
package com.garvavia.lovequotes.fragment

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garvavia.lovequotes.R

class AboutFragment : DialogFragment() {

    companion object {
        const val FACEBOOK_PAGE_ID = "SampleStudio"
        /**
         * The page id is interpolated at compile time, so the web URL and the fallback page URI
         * both follow the one constant.
         */
        const val FACEBOOK_URL = "https://www.facebook.com/$FACEBOOK_PAGE_ID"
        const val WEBSITE_URL = "http://www.samplestudio.example"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run in onCreate, before the dialog is built, or the no-title style and
        // theme are not applied.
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
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each lookup uses a safe call, so a layout without that id is skipped rather than
        // crashing.
        view.findViewById<TextView>(R.id.tvAppDescription)?.text = getString(
            R.string.app_description,
            getString(R.string.app_name)
        )
        // OR-ing keeps the view's existing paint flags and only adds the underline bit.
        view.findViewById<TextView>(R.id.tvPageLink)?.paintFlags = view.findViewById<TextView>(R.id.tvPageLink).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        view.findViewById<TextView>(R.id.tvSiteLink)?.paintFlags = view.findViewById<TextView>(R.id.tvSiteLink).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        view.findViewById<TextView>(R.id.tvPageLink)?.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW)
            browserIntent.data = Uri.parse(getFacebookPageURL())
            startActivity(browserIntent)
        }
        view.findViewById<TextView>(R.id.tvSiteLink)?.setOnClickListener {
            val site = Intent(Intent.ACTION_VIEW)
            site.data = Uri.parse(WEBSITE_URL)
            // createChooser makes the user pick a handler each time and uses the given string as
            // the chooser's title.
            val siteIntent = Intent.createChooser(site, "samplestudio.example")
            startActivity(siteIntent)
        }

        view.findViewById<TextView>(R.id.tvClose)?.setOnClickListener {
            dismiss()
        }
    }

    //method to get the right URL to use in the intent
    private fun getFacebookPageURL(): String {
        val context = requireContext()
        val packageManager = context.packageManager
        // getPackageInfo throws NameNotFoundException when the package is absent, so the catch
        // falls back to the plain web URL that any browser can open.
        return try {
            val versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode
            // At or above this version code the app is sent the web URL through its facewebmodal
            // handler; below it, a page URI built from the id is used.
            if (versionCode >= 3002850) { //newer versions of fb app
                "fb://facewebmodal/f?href=$FACEBOOK_URL"
            } else { //older versions of fb app
                "fb://page/$FACEBOOK_PAGE_ID"
            }
        } catch (e: PackageManager.NameNotFoundException) {
            FACEBOOK_URL //normal web url
        }
    }

}
