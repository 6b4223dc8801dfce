/*
 * Start and cancel are synchronized, and both cancel the existing timer first, so calling start
 * twice still leaves a single timer. Each beat reads the current login from CommonDataDepot. Once
 * the login result is cleared, later beats do nothing, and a new login is picked up without a
 * restart.
 */
package com.prinoren.task

import com.prinoren.core.common.util.CountDown
import com.prinoren.core.common.util.MgLog
import com.prinoren.core.common.util.http.OkHttpUtil
import com.prinoren.task.bean.request.AccountData
import com.prinoren.task.bean.response.OpResult
import com.prinoren.task.constant.TaskConfig
import java.util.Timer
import kotlinx.coroutines.runBlocking

/** While a player is logged in, tells the server every minute that they are online. */
object HeartbeatPresenter {
    private const val PERIOD = 60_000L
    private var timer: Timer? = null

    @Synchronized
    fun startHeartbeat() {
        CountDown.cancel(timer)
        timer = Timer("SdkHeartbeat").also {
            CountDown.startCount(it, 0, PERIOD) { beat() }
        }
    }

    @Synchronized
    fun cancelHeartbeat() {
        CountDown.cancel(timer)
        timer = null
    }

    /** Runs on the timer's thread. */
    private fun beat() {
        // When there is no login, this tick sends nothing.
        val login = CommonDataDepot.loginResultLiveData.value ?: return
        val data = AccountData().apply {
            platformUId = login.platformUId
            authToken = login.authToken
        }
        // Blocks the timer thread until the request ends, so beats never overlap on the one timer
        // thread.
        val result = runBlocking {
            OkHttpUtil.instance.postJsonData(TaskConfig.buildBaseApiUrl(TaskConfig.URL_HEARTBEAT), data, OpResult::class.java)
        }
        MgLog.d("heartbeat ${login.platformUId}: ${result?.res}")
    }
}
