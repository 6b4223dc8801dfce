/*
 * One body type serves many account calls, so every field is optional. Each presenter sets just
 * what its call needs, and the rest go out at their defaults: null for the strings and 0 for
 * codeType.
 */
package com.prinoren.task.bean.request

/**
 * Body of the account calls (send e-mail/SMS code, forgot/update/change password, bind phone,
 * heartbeat, area list, VIP points, gift): only the fields the call needs are set.
 */
class AccountData : BaseReqData() {
    var platformUId: String? = null
    var authToken: String? = null
    var email: String? = null
    /** What the e-mail code is for (EmailCodeType.type). */
    var codeType: Int = 0
    var verifyCode: String? = null
    var updatePassToken: String? = null
    var password: String? = null
    var newPassword: String? = null
    var areaCode: String? = null
    var phone: String? = null
    var serverId: String? = null
    var roleId: String? = null
}
