/*
 * Sends store payments to StarCoreStorePresenter. initStorePay sets up the billing client
 * connection, and launchStorePay starts a billing flow. Payment results go unchanged to the
 * interface default.
 */
package com.prinoren.starcore.pay

import android.app.Activity
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.task.bean.PaymentInfo
import com.prinoren.task.inf.IStorePayPresenter

class StarCorePayPresenter : IStorePayPresenter {
    companion object {
        @JvmStatic
        val instance : StarCorePayPresenter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { StarCorePayPresenter() }
    }
    /**
     * Mutable and held by the shared instance, so a change here reaches every caller.
     */
    override var payChannelId: Int = 1145
    override fun initStorePay() {
        StarCoreStorePresenter.connectBillingClient()
    }

    override suspend fun launchStorePay(activity: Activity, paymentInfo: PaymentInfo, notifyUrl: String) {
        // The activity and notifyUrl arguments are not used; the flow always runs on the activity
        // returned by ContextUtil.getGameActivity().
        StarCoreStorePresenter.launchBillingFlow(ContextUtil.getGameActivity(), paymentInfo)
    }

    override fun querySkuDetailsInternal(
        inAppSkuList: List<String>,
        subSkuList: List<String>
    ) {
    }

    override suspend fun onStorePayResult(
        platformOrderId: String?,
        goodsId: String?,
        code: Int,
        msg: String?,
        purchaseData: String?,
        purchaseSign: String?
    ) {
        // All six values go unchanged to the interface's default handling.
        super.onStorePayResult(platformOrderId, goodsId, code, msg, purchaseData, purchaseSign)
    }
}
