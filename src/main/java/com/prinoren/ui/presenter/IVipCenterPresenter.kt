/*
 * The VIP center fragment passes itself to initView. getVipPoint and setVipPoint carry the
 * progress as a Float, copyGiftCode takes the code to copy, and the rest are button actions, with
 * no openBindPhonePage.
 */
package com.prinoren.ui.presenter

import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.VipCenterFragment
import com.prinoren.ui.model.VipCenterPageData

/**
 * VIP center page: gift, service and contact tabs and the VIP progress.
 */
interface IVipCenterPresenter {
    val sdkUiViewModel: SdkUiViewModel
    val vipCenterPageData: VipCenterPageData

    fun initView(vipCenterFragment: VipCenterFragment)

    fun getVipPoint()

    fun setVipPoint(point: Float)

    fun copyID()

    fun copyGiftCode(giftCode: String)

    fun close()

    fun openChangePwdPage()

    fun openBindPtPage()

    fun getGift()

    fun switchAccount()

    fun openCsPage()

    fun openCommunity()

    fun openDiscordCommunity()

    fun openManualCs()

    fun openWebPay()
}
