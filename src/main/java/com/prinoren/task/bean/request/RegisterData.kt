/*
 * register replaces password with its hashed form in place before posting.
 */
package com.prinoren.task.bean.request

/** Body of /sdk/UserLogin/register (fcmDeviceToken comes from BaseReqData). */
class RegisterData : BaseReqData() {
    var email: String = ""
    var password: String = ""
    var verifyCode: String = ""
}
