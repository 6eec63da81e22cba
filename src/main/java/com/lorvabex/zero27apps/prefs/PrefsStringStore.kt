package com.lorvabex.zero27apps.prefs

import android.content.Context
import android.content.SharedPreferences

import com.lorvabex.zero27apps.StringStore

/** [StringStore] over a SharedPreferences file; keys are stored as given. */
class PrefsStringStore(context: Context, name: String = DEFAULT_FILE) : StringStore {

    private val prefs: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    override fun get(key: String): String? = prefs.getString(key, null)

    override fun put(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    override fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    private companion object {
        const val DEFAULT_FILE = "027apps"
    }
}
