/*
 * Defines the game-facing SDK surface as an abstract class. Lifecycle forwarding, init, login,
 * role, payment, sharing, events and config are left to the subclass. Helpers that touch only the
 * activity, window, splash or process are implemented here and need no SDK state.
 */
package com.prinoren.sdk.entrance

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import com.prinoren.browser.SDKBrowser
import com.prinoren.core.common.share.ShareObject
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.core.common.util.MgLog
import com.prinoren.core.common.util.ScreenUtil
import com.prinoren.core.common.util.SharedPreferencesUtils
import com.prinoren.core.widget.SplashView
import com.prinoren.sdk.entrance.listener.SdkListener
import com.prinoren.task.bean.PaymentInfo
import com.prinoren.task.bean.RoleInfo

/**
 * The SDK's entry API for the game (MgSDKManager is the implementation). Screen, splash, browser
 * and exit helpers that need no SDK state are implemented here.
 */
abstract class PrinoRenSdk {

    abstract fun showSplashView(activity: Activity, splashFinishListener: SplashView.SplashFinishListener?)

    abstract fun attachBaseContext(context: Context): Context

    abstract fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)

    abstract fun onNewIntent(activity: Activity, data: Intent?)

    abstract fun showExitDialog(activity: Activity)

    abstract fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray)

    abstract fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean)

    /**
     * Takes the listener through which later login, pay, share and exit results reach the game.
     */
    abstract fun init(activity: Activity, sdkListener: SdkListener)

    abstract fun login()

    abstract fun getLoginUid(): String?

    abstract fun userCenter()

    abstract fun vipCenter()

    abstract fun shouldInvoke(type: String): Boolean

    abstract fun logout()

    abstract fun sensorsTrack(eventId: String, properties: MutableMap<String, String>)

    abstract fun updateRoleInfo(roleInfo: RoleInfo)

    abstract fun onCreateRole(roleInfo: RoleInfo)

    abstract fun onCreateRoleFail(code: String, msg: String)

    abstract fun onLoginServer(roleInfo: RoleInfo)

    abstract fun onLoginServerFail(code: String, msg: String)

    abstract fun pay(paymentInfo: PaymentInfo)

    abstract fun share()

    abstract fun share(shareObject: ShareObject)

    abstract fun rateUs()

    abstract fun trackEvent(eventName: String, extendParams: Map<String, String?>?)

    abstract fun trackEvent(eventName: String, eventToken: String?, extendParams: Map<String, String?>?)

    abstract fun showPopup()

    abstract fun community()

    abstract fun fans()

    abstract fun discordCommunity()

    abstract fun cancelUser()

    abstract fun openMarketDetailPage()

    abstract fun getConfig(key: String, valueType: String, defaultVal: Any?): Any?

    /** Opens url in the SDK browser. */
    open fun openUrl(activity: Activity, url: String) {
        SDKBrowser.openUrl(activity, url)
    }

    /** Hands the window insets (with the display cutout) of the activity's window to listener. */
    open fun setOnCutoutChangeListener(activity: Activity, listener: OnApplyWindowInsetsListener) {
        // ViewCompat keeps one insets listener per view, so this replaces any listener set earlier
        // on the decor view.
        ViewCompat.setOnApplyWindowInsetsListener(activity.window.decorView, listener)
    }

    open fun requestFullScreen(activity: Activity) {
        ScreenUtil.getInstance(activity).requestFullScreen(activity)
    }

    /** The game has loaded: the splash may close once its minimum time is over. */
    open fun onGameReady() {
        SplashView.onGameReady()
    }

    /** Closes the game's activities and ends the process. */
    open fun exitGame() {
        MgLog.d("exitGame")
        // finishAffinity needs the game activity; when it was never set, the process is killed
        // directly.
        if (ContextUtil.isGameActivityInitialized()) {
            ContextUtil.gameActivity.finishAffinity()
        }
        // Ends the process at once, without waiting for the activities' destroy callbacks.
        Process.killProcess(Process.myPid())
    }

    /**
     * The height of the display cutout of the activity's window (0 without one). Whether the
     * screen has one is remembered in pref "hasNotchInScreen", so later launches need not wait
     * for it.
     */
    open fun getNotchHeight(activity: Activity): Int {
        var height = 0
        // The display cutout API exists from Android 9 (P); older versions always report 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // rootWindowInsets is null until the decor view is attached, and that case also gives
            // 0.
            val cutout = activity.window?.decorView?.rootWindowInsets?.displayCutout
            if (cutout != null) {
                // Takes the deepest safe inset on any side. For example, top 80 with bottom, left
                // and right 0 gives 80; a landscape left cutout of 90 gives 90.
                height = maxOf(maxOf(cutout.safeInsetTop, cutout.safeInsetBottom), maxOf(cutout.safeInsetLeft, cutout.safeInsetRight))
            }
        }
        // The pref is written on every call, so a later 0 result replaces an earlier true.
        SharedPreferencesUtils.setBoolean("hasNotchInScreen", height > 0)
        return height
    }
}
