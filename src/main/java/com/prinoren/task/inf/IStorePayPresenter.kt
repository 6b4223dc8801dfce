/*
 * Defines what each pay channel supplies and a default store pay flow built on PayTaskPresenter.
 * pay gets a server order and stops at once if that fails. Otherwise it opens the channel's store
 * flow on the main thread and suspends until the final result. Store answers pass through
 * onStorePayResult to PayTaskPresenter.
 */
package com.prinoren.task.inf

import android.app.Activity
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.select.play.SelectPresenter
import com.prinoren.task.PayTaskPresenter
import com.prinoren.task.bean.PaymentInfo
import com.prinoren.task.bean.response.ReqInitResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A pay channel. The game's calls go through the companion to SelectPresenter, which hands each
 * payment to the channel it belongs to (the pay_presenter store, web pay or platform pay).
 */
interface IStorePayPresenter {

    var payChannelId: Int

    fun initStorePay()

    /**
     * The companion passes empty lists where the init answer has none.
     */
    fun querySkuDetailsInternal(inAppSkuList: List<String>, subSkuList: List<String>)

    /** Opens the store's pay flow; the store's answer comes back through onStorePayResult. */
    suspend fun launchStorePay(activity: Activity, paymentInfo: PaymentInfo, notifyUrl: String)

    /** Picks the channel before paying; by default the payment goes on as it is. */
    fun prePay(activity: Activity, paymentInfo: PaymentInfo, preCallback: (Activity, PaymentInfo) -> Unit) {
        // Calls the callback at once with the same activity and payment.
        preCallback(activity, paymentInfo)
    }

    /** Store pay: the server's order, the store's pay flow, then the answer (verified purchase). */
    suspend fun pay(activity: Activity, paymentInfo: PaymentInfo): StorePayResult {
        val order = PayTaskPresenter.createOrder(paymentInfo)
        // The store is never opened in this case; the result carries the server's code and message
        // and the order's platformOrderId.
        if (!order.res.isSuccess) {
            return StorePayResult(
                paymentInfo.platformUId, order.platformOrderId, order.res.code, order.res.msg,
                paymentInfo.gameOrderId, paymentInfo.gameExt
            )
        }
        PayTaskPresenter.onStoreLaunched()
        // The store's pay flow is opened on the main thread, whatever dispatcher pay was called
        // on.
        withContext(Dispatchers.Main) {
            // A missing notify URL becomes an empty string.
            launchStorePay(activity, paymentInfo, order.notifyUrl ?: "")
        }
        // launchStorePay returning only means the flow was opened; the outcome comes from this
        // wait.
        return payBlock(paymentInfo)
    }

    /** The store's answer for a purchase; a paid one is kept until the server has verified it. */
    suspend fun onStorePayResult(
        platformOrderId: String?,
        goodsId: String?,
        code: Int,
        msg: String?,
        purchaseData: String?,
        purchaseSign: String?
    ) {
        PayTaskPresenter.onStorePayResult(platformOrderId, goodsId, code, msg, purchaseData, purchaseSign)
    }

    /** Waits until the order made for this payment is paid, failed or timed out. */
    suspend fun payBlock(paymentInfo: PaymentInfo): StorePayResult {
        return PayTaskPresenter.awaitPayResult(paymentInfo)
    }

    companion object {

        fun initStorePay() {
            SelectPresenter.instance.initStorePay()
            // The scope is not kept, so initStorePay returns before kept orders are checked and
            // nothing here cancels the check.
            CoroutineScope(Dispatchers.IO).launch {
                PayTaskPresenter.verifyKeptOrders()
            }
        }

        fun querySkuDetails(reqInitResult: ReqInitResult) {
            SelectPresenter.instance.querySkuDetailsInternal(
                reqInitResult.inAppSkuList ?: emptyList(),
                reqInitResult.subSkuList ?: emptyList()
            )
        }

        fun prePay(activity: Activity, paymentInfo: PaymentInfo, preCallback: (Activity, PaymentInfo) -> Unit) {
            SelectPresenter.instance.prePay(activity, paymentInfo, preCallback)
        }

        suspend fun storePay(paymentInfo: PaymentInfo): StorePayResult {
            return SelectPresenter.instance.pay(ContextUtil.gameActivity, paymentInfo)
        }
    }
}
