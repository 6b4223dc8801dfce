/*
 * Routes store payments across three presenters: a main one whose class is named by the
 * "pay_presenter" string resource and created by reflection, the WebPlayPresenter object and the
 * PtPlayPresenter object. Setup and SKU queries fan out to all three. prePay writes a channel id
 * into the PaymentInfo, asking the user to choose when the login result sets isNeedPlay. pay and
 * launchStorePay later dispatch on that stored id.
 */
package com.prinoren.select.play

import android.app.Activity
import com.prinoren.core.common.util.ReflectUtil
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.task.CommonDataDepot
import com.prinoren.task.bean.PaymentInfo
import com.prinoren.task.inf.IStorePayPresenter
import com.prinoren.task.inf.StorePayResult
import com.prinoren.ui.SdkUiPresenter
import com.prinoren.web.play.WebPlayPresenter
import kotlin.LazyThreadSafetyMode

class SelectPresenter : IStorePayPresenter {

    companion object {

        @JvmStatic
        val instance: SelectPresenter by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            SelectPresenter()
        }

        /**
         * Lookup and reflective creation happen on first access; a null instance throws
         * NullPointerException and a wrong type throws ClassCastException on that access.
         */
        @JvmStatic
        val mainInstance: IStorePayPresenter by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            val clsName = ResourceUtil.findStringByName("pay_presenter")
            ReflectUtil.getClassInstance(clsName)!! as IStorePayPresenter
        }

        @JvmStatic
        val subInstance: WebPlayPresenter by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            WebPlayPresenter
        }

        @JvmStatic
        val ptInstance: PtPlayPresenter by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            PtPlayPresenter
        }
    }

    override var payChannelId: Int = 0

    /**
     * Delegates are set up in a fixed order of main, web, pt; an exception in one stops the ones
     * after it.
     */
    override fun initStorePay() {
        mainInstance.initStorePay()
        subInstance.initStorePay()
        ptInstance.initStorePay()
    }

    override fun querySkuDetailsInternal(inAppSkuList: List<String>, subSkuList: List<String>) {
        mainInstance.querySkuDetailsInternal(inAppSkuList, subSkuList)
        subInstance.querySkuDetailsInternal(inAppSkuList, subSkuList)
        ptInstance.querySkuDetailsInternal(inAppSkuList, subSkuList)
    }

    override fun prePay(
        activity: Activity,
        paymentInfo: PaymentInfo,
        preCallback: (Activity, PaymentInfo) -> Unit
    ) {
        // The login result must already be posted; a null value throws here before any channel id
        // is set.
        val loginResult = CommonDataDepot.loginResultLiveData.value!!
        if (loginResult.isNeedPlay) {
            // super.prePay runs only inside this callback, after the user picks: type 1 selects
            // the web presenter, 2 the main one, 3 the pt one, and any other value leaves id 0.
            SdkUiPresenter.instance.showSelect { type ->
                paymentInfo.payChannelId = when (type) {
                    1 -> subInstance.payChannelId
                    2 -> mainInstance.payChannelId
                    3 -> ptInstance.payChannelId
                    else -> 0
                }
                super.prePay(activity, paymentInfo, preCallback)
            }
        } else {
            paymentInfo.payChannelId = mainInstance.payChannelId
            super.prePay(activity, paymentInfo, preCallback)
        }
    }

    override suspend fun pay(activity: Activity, paymentInfo: PaymentInfo): StorePayResult {
        // Branches are tested in order, so if two delegates share an id the main presenter wins,
        // then web; an id matching none falls back to the interface's default pay.
        return when (paymentInfo.payChannelId) {
            mainInstance.payChannelId -> {
                mainInstance.pay(activity, paymentInfo)
            }
            subInstance.payChannelId -> {
                subInstance.pay(activity, paymentInfo)
            }
            ptInstance.payChannelId -> {
                ptInstance.pay(activity, paymentInfo)
            }
            else -> {
                super.pay(activity, paymentInfo)
            }
        }
    }

    override suspend fun launchStorePay(
        activity: Activity,
        paymentInfo: PaymentInfo,
        notifyUrl: String
    ) {
        // There is no default branch here: any id other than the web or pt ids, including 0, goes
        // to the main presenter.
        when (paymentInfo.payChannelId) {
            subInstance.payChannelId -> {
                subInstance.launchStorePay(activity, paymentInfo, notifyUrl)
            }
            ptInstance.payChannelId -> {
                ptInstance.launchStorePay(activity, paymentInfo, notifyUrl)
            }
            else -> {
                mainInstance.launchStorePay(activity, paymentInfo, notifyUrl)
            }
        }
    }
}
