/*
 * Reset-password page contract; resetPwd works from the page data, which carries the account, the
 * reset token and both typed passwords.
 */
package com.prinoren.ui.presenter

import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.ResetPwdFragment
import com.prinoren.ui.model.ResetPwdPageData

interface IResetPwdPresenter {
    val sdkUiViewModel: SdkUiViewModel
    val resetPwdPageData: ResetPwdPageData
    fun initView(resetPwdFragment: ResetPwdFragment)
    fun resetPwd()
}
