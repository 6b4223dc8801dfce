/*
 * email, password and verifyCode start as empty strings, never null; bindPt replaces password with
 * its hashed form before posting.
 */
package com.prinoren.task.bean.request

/** Body of /sdk/UserLogin/upgrade: binds an e-mail and password to the logged-in account. */
class BindPtData : BaseReqData() {
    /** The platform id the account logged in with. */
    var accountType: Int = 0
    var email: String = ""
    var password: String = ""
    var verifyCode: String = ""
    var platformUId: String? = null
    var thirdUId: String? = null
    var authToken: String? = null
}
