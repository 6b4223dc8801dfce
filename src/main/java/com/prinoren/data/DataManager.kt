/*
 * Sends SDK events to an address read from string resources. The setters store login and role
 * details, and every later event is stamped with them. Events sent before setLoginInfo or
 * setRoleInfo therefore carry 0 and nulls. Each send is fire-and-forget on the IO dispatcher, and
 * its answer is not read.
 */
package com.prinoren.data

import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.common.util.http.OkHttpUtil
import com.prinoren.task.bean.request.BaseReqData
import com.prinoren.task.bean.response.OpResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The SDK's own data report: events (eventId + properties) posted to the "url_datareport" address
 * with the login and role they happened under.
 */
class DataManager private constructor() {
    private var platformId: Int = 0
    private var platformUId: String? = null
    private var serverId: String? = null
    private var roleId: String? = null

    companion object {
        /**
         * The instance is created on the first getInstance call; lazy's default mode makes that
         * creation synchronized.
         */
        private val sharedInstance: DataManager by lazy { DataManager() }

        @JvmStatic
        fun getInstance(): DataManager = sharedInstance
    }

    /** One report: the common fields plus the event. */
    class ReportData(
        val eventId: String,
        val properties: Map<String, String>,
        val platformId: Int,
        val platformUId: String?,
        val serverId: String?,
        val roleId: String?,
    ) : BaseReqData()

    fun setLoginInfo(platformId: Int, platformUId: String?) {
        this.platformId = platformId
        this.platformUId = platformUId
    }

    fun setRoleInfo(serverId: String?, roleId: String?) {
        this.serverId = serverId
        this.roleId = roleId
    }

    /** Sends the event in the background; a failed send is dropped. */
    fun sensorsTrack(eventId: String, properties: MutableMap<String, String>) {
        // The values are read now and the map is copied, so later changes by the caller, or to
        // login and role, don't alter this event.
        val data = ReportData(eventId, HashMap(properties), platformId, platformUId, serverId, roleId)
        val url = ResourceUtil.findStringByName("url_datareport")
        // When no address is configured, the event is dropped before any coroutine starts.
        if (url.isEmpty()) return
        CoroutineScope(Dispatchers.IO).launch {
            OkHttpUtil.instance.postJsonData(url, data, OpResult::class.java)
        }
    }
}
