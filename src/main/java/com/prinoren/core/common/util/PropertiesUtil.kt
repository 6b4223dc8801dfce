/*
 * Reads a system property by reflection on the hidden android.os.SystemProperties class. It
 * returns the given default whenever the value is empty or any step throws.
 */
package com.prinoren.core.common.util

import android.content.Context

/**
 * Reads Android system properties (e.g. set with `adb shell setprop log.tag.mglog true`).
 */
object PropertiesUtil {
    /** The property's value, or def when it is unset or can't be read. */
    @JvmStatic
    fun getString(context: Context, key: String, def: String): String? {
        return try {
            val c = Class.forName("android.os.SystemProperties")
            // The static get(key, def) is invoked with a null receiver.
            val v = c.getMethod("get", String::class.java, String::class.java).invoke(null, key, def) as String?
            if (v.isNullOrEmpty()) def else v
        } catch (e: Throwable) {
            def
        }
    }
}
