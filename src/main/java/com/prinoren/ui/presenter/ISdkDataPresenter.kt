/*
 * onSdkInit reports its result through ISdkInitCallback. onSdkLoginSuccess takes the logged-in
 * uid, and the three role hooks each take the game's RoleInfo.
 */
package com.prinoren.ui.presenter

import android.app.Activity
import com.prinoren.task.bean.RoleInfo

/**
 * A channel SDK that must init after the SDK and hear about logins and roles (named by the
 * "data_presenter" string, e.g. StarCorePresenter).
 */
interface ISdkDataPresenter {
    fun onSdkInit(activity: Activity, callback: ISdkInitCallback)

    fun onSdkLoginSuccess(uid: String)

    fun updateRoleInfo(roleInfo: RoleInfo)

    fun onCreateRole(roleInfo: RoleInfo)

    fun onLoginServer(roleInfo: RoleInfo)
}
