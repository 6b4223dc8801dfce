/*
 * Entry points the game calls, with results returned through Kotlin function types. login hands
 * back a LoginResult, showExitDialog and showSelect hand back an Int, and logoutCallback registers
 * a handler without logging out.
 */
package com.prinoren.ui.presenter

import com.prinoren.task.bean.response.LoginResult

/**
 * The SDK screens the game can open.
 */
interface ISdkUiPresenter {
    fun login(loginCallback: (LoginResult) -> Unit)
    fun logoutCallback(logoutCallback: () -> Unit)
    fun logout()
    fun userCenter()
    fun floatCenter()
    fun showExitDialog(exitCallback: (Int) -> Unit)
    fun vipCenter()
    fun showAgreement(agreementCallback: () -> Unit)
    fun bindAccountFromPayment()
    fun showNotice()
    fun showCancelUser()
    fun showWebview(url: String)
    fun showSelect(selectCallback: (Int) -> Unit)
}
