/*
 * Starts browser intents, which can be pinned to a browser activity resolved in advance.
 * mayLaunchUrl stores one url and the activity resolved for it; openUrl reuses that activity only
 * when the url is exactly equal, and otherwise lets the system choose.
 */
package com.prinoren.browser

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.core.common.util.MgLog

/** Opens web pages in the device's browser. */
object SDKBrowser {
    /** Browser activity resolved ahead by mayLaunchUrl, with the url it was resolved for. */
    private var preparedUrl: String? = null
    private var preparedBrowser: ComponentName? = null

    @JvmStatic
    fun openUrl(activity: Activity, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Only the latest prepared url is remembered; any other url opens as a plain implicit
        // intent.
        if (url == preparedUrl) {
            preparedBrowser?.let { intent.component = it }
        }
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            MgLog.e("openUrl $url: $e")
        }
    }

    /** The url is likely to be opened soon: looks up the browser that will open it now. */
    @JvmStatic
    fun mayLaunchUrl(url: String) {
        val info = ContextUtil.applicationContext.packageManager.resolveActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)), PackageManager.MATCH_DEFAULT_ONLY
        )?.activityInfo
        preparedUrl = url
        preparedBrowser = info?.let { ComponentName(it.packageName, it.name) }
    }
}
