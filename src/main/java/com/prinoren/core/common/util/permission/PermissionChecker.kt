/*
 * Logs each requested permission with its request code and whether the matching result was
 * granted.
 */
package com.prinoren.core.common.util.permission

import android.content.pm.PackageManager
import com.prinoren.core.common.util.MgLog

/**
 * Receives the permission answers that activities pass on through BaseSdkApplication; the SDK
 * asks for none itself, so it only logs them.
 */
object PermissionChecker {
    @JvmStatic
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // getOrNull tolerates a result array shorter than the permission list, such as an empty
        // one, and counts a missing entry as not granted.
        permissions.forEachIndexed { i, p ->
            val granted = grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED
            MgLog.d("permission $requestCode $p granted=$granted")
        }
    }
}
