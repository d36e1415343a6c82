/*
 * Wraps the app's private SharedPreferences file, named by PrefConstants.PREF_NAME, in typed read
 * and write functions. Writes go through put, which uses the set operator to pick an Editor method
 * from the value's runtime type, then the edit helper to apply the change. Reads use one getter
 * per type, each returning the stored value or the caller's default. When no default is given, the
 * fallback is "", -1, false or -1f. Every function shares the single prefs instance, which is
 * opened when the object is first used.
 */
package com.garvavia.lovequotes.preference

import android.content.Context
import android.content.SharedPreferences

import com.garvavia.lovequotes.app.App

object PreferenceHelper {
    /**
     * Opened once, when PreferenceHelper is first accessed, so App.instance must already be set by
     * then.
     */
    private val prefs: SharedPreferences = App.instance.getSharedPreferences(PrefConstants.PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Runs the given edits on one Editor and then calls apply(), which updates memory at once and
     * writes to disk in the background.
     */
    private inline fun SharedPreferences.edit(
        operation: SharedPreferences.Editor.() -> Unit) {
        val editor = this.edit()
        operation(editor)
        editor.apply()
    }

    /**
     * The first matching branch wins, so a null value matches String? and goes to putString. For
     * example, prefs["k"] = 5 writes an Int, and a Double throws UnsupportedOperationException.
     */
    operator fun SharedPreferences.set(key: String, value: Any?) {
        when (value) {
            is String? -> edit { putString(key, value) }
            is Int -> edit { putInt(key, value) }
            is Boolean -> edit { putBoolean(key, value) }
            is Float -> edit { putFloat(key, value) }
            is Long -> edit { putLong(key, value) }
            else -> throw UnsupportedOperationException("Not yet implemented")
        }
    }

    /**
     * Reified generics trick. Types other than the basic getter types throw
     * UnsupportedOperationException.
     */
    private inline operator fun <reified T> SharedPreferences.get(
        key: String, defaultValue: T? = null
    ): T {
        // T is reified, so the branch is chosen from the call site's type. For example,
        // prefs.get<Int>("k") on a missing key returns -1 when no default is given.
        return when (T::class) {
            String::class -> getString(key, defaultValue as? String ?: "")
            Int::class -> getInt(key, defaultValue as? Int ?: -1)
            Boolean::class -> getBoolean(key, defaultValue as? Boolean ?: false)
            Float::class -> getFloat(key, defaultValue as? Float ?: -1f)
            Long::class -> getLong(key, defaultValue as? Long ?: -1)
            else -> throw UnsupportedOperationException("Not yet implemented")
        } as T
    }

    /**
     * Any type that the set operator does not handle throws here.
     */
    fun put(key: String, value: Any?) {
        prefs[key] = value
    }

    /**
     * Returns the stored string, or the default when the key is missing. A null default becomes an
     * empty string.
     */
    fun getString(key: String, defaultValue: String? = null): String {
        return when (String::class) {
            String::class -> prefs.getString(key, defaultValue ?: "")
            Int::class -> prefs.getInt(key, defaultValue as? Int ?: -1)
            Boolean::class -> prefs.getBoolean(key, defaultValue as? Boolean ?: false)
            Float::class -> prefs.getFloat(key, defaultValue as? Float ?: -1f)
            Long::class -> prefs.getLong(key, defaultValue as? Long ?: -1)
            else -> throw UnsupportedOperationException("Not yet implemented")
        } as String
    }

    /**
     * For example, getInt("count") on an unset key returns -1, and getInt("count", 0) returns 0.
     */
    fun getInt(key: String, defaultValue: Int? = null): Int {
        return when (Int::class) {
            String::class -> prefs.getString(key, defaultValue as? String ?: "")
            Int::class -> prefs.getInt(key, defaultValue ?: -1)
            Boolean::class -> prefs.getBoolean(key, defaultValue as? Boolean ?: false)
            Float::class -> prefs.getFloat(key, defaultValue as? Float ?: -1f)
            Long::class -> prefs.getLong(key, defaultValue as? Long ?: -1)
            else -> throw UnsupportedOperationException("Not yet implemented")
        } as Int
    }

    /**
     * An unset key with no default reads as false.
     */
    fun getBoolean(key: String, defaultValue: Boolean? = null): Boolean {
        return when (Boolean::class) {
            String::class -> prefs.getString(key, defaultValue as? String ?: "")
            Int::class -> prefs.getInt(key, defaultValue as? Int ?: -1)
            Boolean::class -> prefs.getBoolean(key, defaultValue ?: false)
            Float::class -> prefs.getFloat(key, defaultValue as? Float ?: -1f)
            Long::class -> prefs.getLong(key, defaultValue as? Long ?: -1)
            else -> throw UnsupportedOperationException("Not yet implemented")
        } as Boolean
    }

    /**
     * An unset key with no default reads as -1f.
     */
    fun getFloat(key: String, defaultValue: Float? = null): Float {
        return when (Float::class) {
            String::class -> prefs.getString(key, defaultValue as? String ?: "")
            Int::class -> prefs.getInt(key, defaultValue as? Int ?: -1)
            Boolean::class -> prefs.getBoolean(key, defaultValue as? Boolean ?: false)
            Float::class -> prefs.getFloat(key, defaultValue ?: -1f)
            Long::class -> prefs.getLong(key, defaultValue as? Long ?: -1)
            else -> throw UnsupportedOperationException("Not yet implemented")
        } as Float
    }

    /**
     * An unset key with no default reads as -1L.
     */
    fun getLong(key: String, defaultValue: Long? = null): Long {
        return when (Long::class) {
            String::class -> prefs.getString(key, defaultValue as? String ?: "")
            Int::class -> prefs.getInt(key, defaultValue as? Int ?: -1)
            Boolean::class -> prefs.getBoolean(key, defaultValue as? Boolean ?: false)
            Float::class -> prefs.getFloat(key, defaultValue as? Float ?: -1f)
            Long::class -> prefs.getLong(key, defaultValue ?: -1)
            else -> throw UnsupportedOperationException("Not yet implemented")
        } as Long
    }
}
