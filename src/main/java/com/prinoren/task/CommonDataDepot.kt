/*
 * A process-wide holder of the SDK's observable state: login result, role, init answer and SDK
 * config as LiveData, plus the cached area list.
 */
package com.prinoren.task

import androidx.lifecycle.MutableLiveData
import com.prinoren.task.bean.RoleInfo
import com.prinoren.task.bean.response.AreaResult
import com.prinoren.task.bean.response.LoginResult
import com.prinoren.task.bean.response.ReqInitResult
import com.prinoren.task.bean.response.SdkConfig

/**
 * The SDK's shared state: init answer, SDK config, login and role. Each live data is reachable
 * as a property and as getX().
 */
object CommonDataDepot {
    @JvmStatic
    @get:JvmName("loginResultLiveDataValue")
    val loginResultLiveData = MutableLiveData<LoginResult?>()

    @JvmStatic
    fun getLoginResultLiveData(): MutableLiveData<LoginResult?> = loginResultLiveData

    @JvmStatic
    @get:JvmName("roleInfoLiveDataValue")
    val roleInfoLiveData = MutableLiveData<RoleInfo?>()

    @JvmStatic
    fun getRoleInfoLiveData(): MutableLiveData<RoleInfo?> = roleInfoLiveData

    @JvmStatic
    @get:JvmName("configLiveDataValue")
    val configLiveData = MutableLiveData<ReqInitResult?>()

    @JvmStatic
    fun getConfigLiveData(): MutableLiveData<ReqInitResult?> = configLiveData

    /**
     * No explicit getter is declared for this one, so the generated getSdkConfigLiveData keeps its
     * name.
     */
    @JvmStatic
    val sdkConfigLiveData = MutableLiveData<SdkConfig?>()

    /** The phone area list, kept once fetched (with the language/regions it was fetched for). */
    @JvmStatic
    var areaResult: AreaResult? = null
}
