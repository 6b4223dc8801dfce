/*
 * Tells whether the code runs in the app's main process by comparing the manifest's process name
 * with the current one. The current name comes from Application.getProcessName, or else from the
 * running-process entry whose pid is this process's.
 */
package com.prinoren.core.common.util

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Process

object ProcessUtil {
    /** The application's main process name (its package's process). */
    @JvmStatic
    fun getMainProcessName(context: Context): String? {
        // applicationInfo.processName equals the package name unless the manifest sets
        // android:process.
        return context.applicationInfo?.processName ?: context.packageName
    }

    /** Whether this process is the one named mainProcessName. */
    @JvmStatic
    fun isMainProcess(context: Context, mainProcessName: String?): Boolean {
        // A null name never matches, so the answer is false.
        return mainProcessName != null && mainProcessName == currentProcessName(context)
    }

    private fun currentProcessName(context: Context): String? {
        val name = Application.getProcessName()
        if (!name.isNullOrEmpty()) return name
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        return am?.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
    }
}
