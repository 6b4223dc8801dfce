/*
 * Connects the game's lifecycle, SDK startup, logout handling and role reporting to QGManager.
 * Each activity callback first runs the interface default and then, except on create, forwards to
 * the matching QGManager call. The floating button is shown on resume only when a user id exists
 * and hidden on pause. Startup is chained: privacy prompt, then registering the logout listener,
 * then QGManager.init, whose outcome reaches the ISdkInitCallback. The three role methods build
 * the same QGRoleInfo from a RoleInfo and send it with the current game activity.
 */
package com.prinoren.starcore

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.text.TextUtils
import com.prinoren.core.common.inf.IGameLifecycle
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.core.common.util.MgLog
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.common.util.RunnableHandler
import com.prinoren.task.CommonDataDepot
import com.prinoren.task.bean.RoleInfo
import com.prinoren.task.inf.ISdkExitPresenter
import com.prinoren.task.inf.ISdkUserCenterPresenter
import com.prinoren.ui.SdkUiPresenter
import com.prinoren.ui.presenter.ISdkDataPresenter
import com.prinoren.ui.presenter.ISdkInitCallback
import com.fenrotec.QGManager
import com.fenrotec.callback.QGCallBack
import com.fenrotec.entity.QGRoleInfo

class StarCorePresenter : IGameLifecycle, ISdkUserCenterPresenter, ISdkDataPresenter,
    ISdkExitPresenter {

    companion object {

        @JvmStatic
        val instance: StarCorePresenter by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            StarCorePresenter()
        }
    }

    override fun onGameActivityCreate(activity: Activity) {
        super.onGameActivityCreate(activity)
        MgLog.d("onGameActivityCreate")
    }

    override fun onGameActivityResume(activity: Activity) {
        super.onGameActivityResume(activity)
        QGManager.onResume(activity)
        // TextUtils.isEmpty is true for both null and "", so the button stays hidden until
        // QGManager reports a user id.
        if (!TextUtils.isEmpty(QGManager.getUID())) {
            QGManager.showFloat(true)
        }
    }

    override fun onGameActivityPause(activity: Activity) {
        super.onGameActivityPause(activity)
        QGManager.onPause(activity)
        //隐藏浮标
        QGManager.hideFloat()
    }

    override fun onGameActivityStop(activity: Activity) {
        super.onGameActivityStop(activity)
        QGManager.onStop(activity)
    }

    override fun onGameActivityRestart(activity: Activity) {
        super.onGameActivityRestart(activity)
        QGManager.onRestart(activity)
    }

    override fun onGameActivityNewIntent(activity: Activity, intent: Intent?) {
        super.onGameActivityNewIntent(activity, intent)
        // The intent is passed on even when null.
        QGManager.onNewIntent(intent)
    }

    override fun onGameActivityStart(activity: Activity) {
        super.onGameActivityStart(activity)
        QGManager.onStart(activity)
    }

    override fun onGameActivityDestroy(activity: Activity) {
        super.onGameActivityDestroy(activity)
        QGManager.onDestroy(activity)
    }

    override fun onApplicationCreate(application: Application) {
        super.onApplicationCreate(application)
        MgLog.d("onApplicationCreate")
        QGManager.initMsa(application)
    }

    override fun onSdkInit(activity: Activity, callback: ISdkInitCallback) {
        // QGManager.init runs only after the privacy step succeeds; on failure the activity is
        // finished and neither onInitSuccess nor onInitFail is called.
        QGManager.showPrivace(activity, object : QGCallBack {
            override fun onSuccess() {
                // Registered before QGManager.init is called, once each time the privacy step
                // succeeds.
                QGManager.setLogoutCallback(object : QGCallBack {
                    /**
                     * 注销成功回调
                     */
                    override fun onSuccess() {
                        QGManager.hideFloat()
                        // After a 1000 ms delay the stored login result is read; a null result, an
                        // empty platformUId or an unset logoutCallback skips the callback, so the
                        // game is told of a logout only while it still holds a platform user.
                        RunnableHandler.postDelayed({
                            val loginResult = CommonDataDepot.loginResultLiveData.value
                            if (!TextUtils.isEmpty(loginResult?.platformUId)) {
                                SdkUiPresenter.instance.logoutCallback?.invoke()
                            }
                        }, 1000)
                    }

                    /**
                     * 注销失败回调
                     *
                     * @param msg 注销失败的结果信息
                     */
                    override fun onFailed(msg: String?) {}
                })
                // The same product code string is read again for init below.
                MgLog.d(ResourceUtil.findStringByName("starcore_product_code"))
                QGManager.init(
                    activity,
                    ResourceUtil.findStringByName("starcore_product_code"),
                    object : QGCallBack {
                        override fun onSuccess() {
                            MgLog.d("onSuccess")
                            callback.onInitSuccess()
                        }

                        override fun onFailed(msg: String?) {
                            MgLog.d("fail:$msg")
                            // Failure always reports code 0, with the message as given, possibly
                            // null.
                            callback.onInitFail(0, msg)
                        }
                    })
            }

            override fun onFailed(msg: String?) {
                activity.finish()
            }
        })
    }

    /**
     * Numeric fields are sent as strings via toString, so a vipLevel of 3 arrives as "3".
     */
    override fun onCreateRole(roleInfo: RoleInfo) {
        val mgRoleInfo = QGRoleInfo().apply {
            this.balance = roleInfo.roleBalance.toString()
            if (roleInfo.guildName == null) {
            }
            this.roleId = roleInfo.roleId
            this.roleName = roleInfo.roleName
            this.serverName = roleInfo.serverName
            this.vipLevel = roleInfo.vipLevel.toString()
            this.roleLevel = roleInfo.roleLevel.toString()
            this.rolePower = roleInfo.battleStrength.toString()
        }
        QGManager.setGameRoleInfo(ContextUtil.gameActivity, mgRoleInfo)
    }

    /**
     * Builds the same record as onCreateRole, so a change to the mapping has to be made in all
     * three role methods.
     */
    override fun onLoginServer(roleInfo: RoleInfo) {
        val mgRoleInfo = QGRoleInfo().apply {
            this.balance = roleInfo.roleBalance.toString()
            roleInfo.guildName
            this.roleId = roleInfo.roleId
            this.roleName = roleInfo.roleName
            this.serverName = roleInfo.serverName
            this.vipLevel = roleInfo.vipLevel.toString()
            this.roleLevel = roleInfo.roleLevel.toString()
            this.rolePower = roleInfo.battleStrength.toString()
        }
        QGManager.setGameRoleInfo(ContextUtil.gameActivity, mgRoleInfo)
    }

    /**
     * Sends the full record again, not only the fields that changed.
     */
    override fun updateRoleInfo(roleInfo: RoleInfo) {
        val mgRoleInfo = QGRoleInfo().apply {
            this.balance = roleInfo.roleBalance.toString()
            roleInfo.guildName
            this.roleId = roleInfo.roleId
            this.roleName = roleInfo.roleName
            this.serverName = roleInfo.serverName
            this.vipLevel = roleInfo.vipLevel.toString()
            this.roleLevel = roleInfo.roleLevel.toString()
            this.rolePower = roleInfo.battleStrength.toString()
        }
        QGManager.setGameRoleInfo(ContextUtil.gameActivity, mgRoleInfo)
    }

    override fun onSdkLoginSuccess(uid: String) {

    }
}
