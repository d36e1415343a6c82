/*
 * Hosts a FilteredQuoteFragment that shows the Parcelable stored in the intent extra under the key
 * object. onCreate builds the layout, toolbar, back arrow and banner ad. Both onCreate and
 * onNewIntent then pass the incoming intent to launchFilteredQuoteFragment, which replaces
 * whatever fragment occupies the container.
 */
package com.garvavia.lovequotes.activity

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable

import com.garvavia.lovequotes.R
import com.garvavia.lovequotes.data.AppConstants
import com.garvavia.lovequotes.fragment.FilteredQuoteFragment
import com.garvavia.lovequotes.util.AdUtil

import org.jetbrains.anko.bundleOf

/**
 * Shows the quotes of the author or tag passed in the intent, in a [FilteredQuoteFragment]
 */
class FilteredQuoteActivity : BaseActivity() {

    /**
     * Initialization fun of this activity runs.
     *
     * @param [Bundle] savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filtered_quote)
        // The toolbar must be installed before enableBackArrow, which reads supportActionBar.
        setSupportActionBar(findViewById(R.id.toolbar))
        enableBackArrow()
        AdUtil.showBannerAd(findViewById(R.id.adLayout))
        launchFilteredQuoteFragment(intent)
    }

    /**
     * Handles new intent calls by launching [FilteredQuoteFragment] again
     * with the parcelable data of the new intent
     *
     * @param [Intent] intent
     */
    override fun onNewIntent(intent: Intent?) {
        // The fragment is rebuilt from the new intent, which also becomes the activity's intent, so
        // a recreated activity shows the latest quote.
        setIntent(intent)
        launchFilteredQuoteFragment(intent)
        super.onNewIntent(intent)
    }

    /**
     * This is used to launch [FilteredQuoteFragment] by bundling the parcelable
     * received in the intent
     *
     * @param [Intent] intent
     */
    private fun launchFilteredQuoteFragment(intent: Intent?) {
        // If the intent, its extras or the extra itself is missing, the key is kept in the bundle
        // but mapped to null.
        val bundle = bundleOf(AppConstants.OBJECT to intent?.extras?.getParcelable<Parcelable>(AppConstants.OBJECT))
        val fragment = FilteredQuoteFragment().apply {
            arguments = bundle
        }

        // Skips the transaction once the activity is finishing; commitAllowingStateLoss still
        // commits after state has been saved, at the risk of the change being dropped if the
        // activity is later restored.
        if (!isFinishing) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss()
        }

    }
}
