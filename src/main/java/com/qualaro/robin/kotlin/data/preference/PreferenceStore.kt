package com.qualaro.robin.kotlin.data.preference

import android.content.Context
import com.qualaro.robin.kotlin.MyApplicationKt

/** The app's stored preferences (signed-in user, app name, translations). */
class PreferenceStore {
    companion object {
        const val NAME = "app_preferences"

        /** The stored value of key, of the default's type, or the default when none is stored. */
        fun get(key: String, default: Any): Any {
            val prefs = MyApplicationKt.appInstance!!.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            if (!prefs.contains(key)) return default
            return when (default) {
                is Boolean -> prefs.getBoolean(key, default)
                is Int -> prefs.getInt(key, default)
                is Long -> prefs.getLong(key, default)
                is Float -> prefs.getFloat(key, default)
                else -> prefs.getString(key, default.toString()) ?: default
            }
        }
    }
}
