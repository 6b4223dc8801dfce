/*
 * E-mail login page contract: ptLogin submits the page data, and the two to-functions move on to
 * the register or find-password page.
 */
package com.prinoren.ui.presenter

import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.PtLoginFragment
import com.prinoren.ui.model.PtLoginPageData

interface IPtLoginPresenter {
    val sdkUiViewModel: SdkUiViewModel
    val ptLoginPageData: PtLoginPageData
    fun initView(ptLoginFragment: PtLoginFragment)
    fun ptLogin()
    fun toPtRegisterPage()
    fun toFindPwdPage()
}
