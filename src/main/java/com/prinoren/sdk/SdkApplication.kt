/*
 * The Application subclass that fills in BaseSdkApplication's hooks. It logs SDK creation and,
 * each time the game activity resumes, hands that activity to MgSDKManager.
 */
package com.prinoren.sdk

import android.app.Activity
import android.content.Context
import com.prinoren.core.app.BaseSdkApplication
import com.prinoren.core.common.util.MgLog
import com.prinoren.sdk.entrance.MgSDKManager

/** The app's Application (manifest android:name): the SDK's BaseSdkApplication. */
class SdkApplication : BaseSdkApplication() {

    override fun onSdkCreate() {
        MgLog.d("SdkApplication onSdkCreate $packageName")
    }

    override fun attachBaseSdkContext(base: Context) {
    }

    /** Each time the game activity comes back (e.g. from the Wi-Fi settings) a failed init is retried. */
    override fun onActivityResumed(activity: Activity) {
        // The base handling runs first, and only the game activity triggers the manager; other
        // activities do not.
        super.onActivityResumed(activity)
        if (isGameActivity(activity)) {
            MgSDKManager.instance.onGameActivityResumed(activity)
        }
    }
}
