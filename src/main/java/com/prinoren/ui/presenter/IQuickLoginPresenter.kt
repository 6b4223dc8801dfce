/*
 * Quick-login page contract. startCount and cancelCount come as a pair, and the start takes the
 * fragment that the count runs on.
 */
package com.prinoren.ui.presenter

import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.QuickLoginFragment
import com.prinoren.ui.model.QuickLoginPageData

interface IQuickLoginPresenter {
    val sdkUiViewModel: SdkUiViewModel
    val quickLoginPageData: QuickLoginPageData
    fun initView(quickLoginFragment: QuickLoginFragment)
    fun copyID()
    fun quickLogin()
    fun toLoginHome()
    fun startCount(quickLoginFragment: QuickLoginFragment)
    fun cancelCount()
}
