/*
 * The callbacks through which the SDK reports init, login, logout, exit, payment and share results
 * to the game. Payment callbacks hand back the gameExt the game gave with the payment.
 */
package com.prinoren.sdk.entrance.listener

/** The game's callbacks from the SDK. */
interface SdkListener {
    fun onInitSuccess()

    /** token: the login's secondToken, for the game server. */
    fun onLoginSuccess(token: String)

    fun onLoginFail(code: Int, msg: String?)

    fun onLogoutSuccess()

    /** code 0: the player confirmed leaving the game. */
    fun onExit(code: Int)

    fun onPaySuccess(gameExt: String)

    fun onPayFail(gameExt: String, code: Int, msg: String?)

    fun onShareSuccess(platform: String)

    fun onShareCancel(platform: String)

    fun onShareError(platform: String)
}
