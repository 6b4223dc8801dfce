/*
 * Starts the system Wi-Fi settings screen from the given activity. Any exception, such as no
 * activity handling the intent, is only logged.
 */
package com.prinoren.core.common.util

import android.app.Activity
import android.content.Intent
import android.provider.Settings

object NetworkUtils {
    /** Opens the system Wi-Fi settings. */
    @JvmStatic
    fun toWifiSettings(activity: Activity) {
        try {
            activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        } catch (e: Exception) {
            MgLog.e("toWifiSettings: $e")
        }
    }
}
