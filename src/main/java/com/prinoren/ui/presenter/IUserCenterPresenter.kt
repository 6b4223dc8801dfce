/*
 * The user-center fragment passes itself to initView. The other functions are its buttons'
 * actions, the same set IFloatCenterPresenter declares apart from the VIP point pair.
 */
package com.prinoren.ui.presenter

import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.UserCenterFragment
import com.prinoren.ui.model.UserCenterPageData

/**
 * User center page: account info and the account actions.
 */
interface IUserCenterPresenter {
    val sdkUiViewModel: SdkUiViewModel
    val userCenterPageData: UserCenterPageData

    fun initView(userCenterFragment: UserCenterFragment)

    fun copyID()

    fun close()

    fun openChangePwdPage()

    fun openBindPhonePage()

    fun openBindPtPage()

    fun switchAccount()

    fun openCsPage()

    fun openWebPay()
}
