package com.prinoren.task.bean.response

/**
 * Answer of the login, register and quick/guest/third-party login calls.
 * platformToken lets a later quick login back in; authToken signs the account calls;
 * secondToken is handed to the game.
 */
data class LoginResult(
    val res: BaseResult = BaseResult(),
    var platformId: Int = 0,
    val platformUId: String = "",
    val platformToken: String? = null,
    val authToken: String? = null,
    val secondToken: String = "",
    val thirdUId: String? = null,
    var email: String? = null,
    var phone: String? = null,
    val cancelUser: Boolean = false,
    /** For the login events: the account was made by this login (as a guest), when it was made, and now. */
    val isFirstJoin: Boolean = false,
    val isGuestReg: Boolean = false,
    val firstJoinDate: Long = 0,
    val loginDate: Long = 0,
    val isSkipBind: Boolean = false,
    val isNoNeedBind: Boolean = false,
    val isNeedPlay: Boolean = false,
    val floatActivity: Boolean? = null,
    val webPlayAddress: String? = null,
    val platfromAddress: String? = null,
    val platformAn: PlatformAn? = null,
    val ptExtra: Int = 0,
    val extra: Int = 0,
) {
    /** Which pay channels the select page offers. */
    data class PlatformAn(
        val qd: Boolean? = null,
        val sf: Boolean? = null,
        val pt: Boolean? = null,
    )
}
