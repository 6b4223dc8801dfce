/*
 * Contract for the float center page that FloatManager's button opens through
 * SdkUiPresenter.floatCenter. It repeats IUserCenterPresenter's account actions and adds
 * getVipPoint and setVipPoint for the VIP progress.
 */
package com.prinoren.ui.presenter

import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.FloatCenterFragment
import com.prinoren.ui.model.FloatCenterPageData

/**
 * Float center page, opened from the float button: account, service, gift, settings and VIP
 * progress.
 */
interface IFloatCenterPresenter {
    val sdkUiViewModel: SdkUiViewModel
    val floatCenterPageData: FloatCenterPageData

    fun initView(floatCenterFragment: FloatCenterFragment)

    fun copyID()

    fun close()

    fun openChangePwdPage()

    fun openBindPhonePage()

    fun openBindPtPage()

    fun switchAccount()

    fun openCsPage()

    fun openWebPay()

    fun getVipPoint()

    fun setVipPoint(point: Float)
}
