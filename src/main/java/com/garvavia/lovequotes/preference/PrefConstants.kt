/*
 * Holds the key names and the preferences file name used by PreferenceHelper's SharedPreferences
 * storage.
 */
package com.garvavia.lovequotes.preference

class PrefConstants {
    companion object {
        const val IS_FIRST_OPEN = "is_first_open"
        const val PREF_NAME = "love_quotes"
        const val IS_DAILY_NOTIFICATION_ON = "daily_notification"
        const val ASKED_TO_RATE = "asked_to_rate"
    }
}
