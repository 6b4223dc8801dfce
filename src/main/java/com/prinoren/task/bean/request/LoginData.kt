/*
 * Every login call sends this type. Fields that its loginType does not use stay null, and
 * loginType stays 0 until the presenter sets it.
 */
package com.prinoren.task.bean.request

/**
 * Body of /sdk/UserLogin/login. loginType is the PlatformDef id: PT logs in with email+password,
 * QUICK with platformToken, GUEST with the deviceId, a third party with thirdUId+thirdToken.
 */
class LoginData : BaseReqData() {
    var loginType: Int = 0
    var email: String? = null
    var password: String? = null
    var platformToken: String? = null
    var thirdUId: String? = null
    var thirdToken: String? = null
    var openIds: Map<String, String>? = null
}
