/*
 * Presenter contract for the find-password page, whose step supplies the token that
 * ResetPwdPageData carries into the reset page.
 */
package com.prinoren.ui.presenter

import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.FindPwdFragment
import com.prinoren.ui.model.FindPwdPageData

interface IFindPwdPresenter {
    val sdkUiViewModel: SdkUiViewModel
    val findPwdPageData: FindPwdPageData
    fun initView(findPwdFragment: FindPwdFragment)
    fun getFindPwdCode()
    fun verifyResetPwdCode()
}
