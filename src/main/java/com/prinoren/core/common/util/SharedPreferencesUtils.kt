/*
 * Typed reads and writes on one private preferences file, reached through ContextUtil's
 * application context. Each getter supplies a fixed default for absent keys. Writes go through
 * apply, so they are visible at once and reach disk in the background.
 */
package com.prinoren.core.common.util

import android.content.Context
import android.content.SharedPreferences

/** The SDK's preferences (file "prinoren_sdk"), through the application context. */
object SharedPreferencesUtils {
    private const val NAME = "prinoren_sdk"

    /**
     * Fetched on every access; the platform caches the instance per file name.
     */
    private val sp: SharedPreferences
        get() = ContextUtil.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /** "" when absent. */
    @JvmStatic
    fun getString(key: String): String = sp.getString(key, "") ?: ""

    /**
     * Returns default, possibly null, only when the key is absent.
     */
    @JvmStatic
    fun getString(key: String, default: String?): String? = sp.getString(key, default)

    @JvmStatic
    fun setString(key: String, value: String?) {
        // A null value removes the key, as putString does in SharedPreferences.
        sp.edit().putString(key, value).apply()
    }

    /** 0 when absent. */
    @JvmStatic
    fun getInt(key: String): Int = sp.getInt(key, 0)

    /** 0 when absent. */
    @JvmStatic
    fun getLong(key: String): Long = sp.getLong(key, 0L)

    @JvmStatic
    fun setLong(key: String, value: Long) {
        sp.edit().putLong(key, value).apply()
    }

    /** false when absent. */
    @JvmStatic
    fun getBoolean(key: String): Boolean = sp.getBoolean(key, false)

    /** default (which may be null) when absent. */
    @JvmStatic
    fun getBoolean(key: String, default: Boolean?): Boolean? =
        if (sp.contains(key)) sp.getBoolean(key, false) else default

    @JvmStatic
    fun setBoolean(key: String, value: Boolean) {
        sp.edit().putBoolean(key, value).apply()
    }

    /** Stores each entry by its value's type (Int, Long, Boolean, Float, else its text); a null value removes the key. */
    @JvmStatic
    fun setMap(map: Map<String, Any?>) {
        val editor = sp.edit()
        // All entries share one editor and a single apply, so they land together. Any other type
        // is stored as text: a Double 1.5 becomes the string "1.5", which getLong or getInt cannot
        // read back.
        map.forEach { (k, v) ->
            when (v) {
                null -> editor.remove(k)
                is Int -> editor.putInt(k, v)
                is Long -> editor.putLong(k, v)
                is Boolean -> editor.putBoolean(k, v)
                is Float -> editor.putFloat(k, v)
                else -> editor.putString(k, v.toString())
            }
        }
        editor.apply()
    }

    @JvmStatic
    fun remove(key: String) {
        sp.edit().remove(key).apply()
    }
}
