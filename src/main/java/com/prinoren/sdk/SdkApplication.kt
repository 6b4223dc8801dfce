package com.prinoren.sdk

import android.content.Context
import com.prinoren.core.app.BaseSdkApplication
import com.prinoren.core.common.util.MgLog

/** The app's Application (manifest android:name): the SDK's BaseSdkApplication. */
class SdkApplication : BaseSdkApplication() {

    override fun onSdkCreate() {
        MgLog.d("SdkApplication onSdkCreate $packageName")
    }

    override fun attachBaseSdkContext(base: Context) {
    }
}
