/*
 * Posts VIP requests whose body names the current account and role, read fresh from
 * CommonDataDepot on each call. A null reply becomes a result carrying the FAIL_NORESPONE code.
 */
package com.prinoren.task

import com.prinoren.core.common.constant.CommonStatusCode
import com.prinoren.core.common.util.http.OkHttpUtil
import com.prinoren.task.bean.request.AccountData
import com.prinoren.task.bean.response.BaseResult
import com.prinoren.task.bean.response.GiftResult
import com.prinoren.task.bean.response.VipPointResult
import com.prinoren.task.constant.TaskConfig

/** VIP calls for the logged-in account (read from CommonDataDepot). */
object VipTaskPresenter {

    private fun noResponse() = BaseResult(CommonStatusCode.FAIL_NORESPONE.code, CommonStatusCode.FAIL_NORESPONE.des)

    /**
     * Reads the LiveData values at call time. A call made before login sends null platformUId and
     * authToken, and one made before a role is set leaves serverId and roleId null; neither case
     * is stopped here.
     */
    private fun accountData() = AccountData().apply {
        val login = CommonDataDepot.loginResultLiveData.value
        platformUId = login?.platformUId
        authToken = login?.authToken
        CommonDataDepot.roleInfoLiveData.value?.let {
            serverId = it.serverId
            roleId = it.roleId
        }
    }

    suspend fun getVipPoint(): VipPointResult {
        return OkHttpUtil.instance.postJsonData(TaskConfig.buildBaseApiUrl(TaskConfig.URL_VIP_POINT), accountData(), VipPointResult::class.java)
            ?: VipPointResult(noResponse())
    }

    /** The account's VIP gift code. */
    suspend fun getGift(): GiftResult {
        return OkHttpUtil.instance.postJsonData(TaskConfig.buildBaseApiUrl(TaskConfig.URL_GET_GIFT), accountData(), GiftResult::class.java)
            ?: GiftResult(noResponse())
    }
}
