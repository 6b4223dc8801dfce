/*
 * Coordinates one payment at a time through payingOrder. createOrder sets it, and awaitPayResult
 * waits on its deferred answer while polling the server for a web payment. onStoreLaunched stops
 * that polling once a store owns the payment. Store answers arrive through onStorePayResult, which
 * settles the order when the ids match. Kept purchases stay in the order database until the server
 * accepts them, and verifyKeptOrders retries all of them.
 */
package com.prinoren.task

import com.prinoren.appevents.AppEventsPresenter
import com.prinoren.core.common.constant.CommonStatusCode
import com.prinoren.core.common.util.MgLog
import com.prinoren.core.common.util.http.OkHttpUtil
import com.prinoren.task.bean.PaymentInfo
import com.prinoren.task.bean.request.CreateOrderData
import com.prinoren.task.bean.request.VerifyOrderData
import com.prinoren.task.bean.response.BaseResult
import com.prinoren.task.bean.response.CreateOrderResult
import com.prinoren.task.bean.response.OpResult
import com.prinoren.task.constant.TaskConfig
import com.prinoren.task.db.InGameOrder
import com.prinoren.task.db.OrderDatabase
import com.prinoren.task.db.OutsideGameOrder
import com.prinoren.task.inf.StorePayResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Server side of a payment: the order (/sdk/Pay/order) and its verification (/sdk/Pay/...OrderVerify).
 * The order being paid waits for its answer, which comes either from the store
 * (onStorePayResult: the purchase is kept in the order database and verified by the server) or,
 * for a page paid outside the store (web pay), from the server saying the order is paid.
 */
object PayTaskPresenter {

    /** How long a payment waits for its answer before it is reported as timed out. */
    private const val PAY_TIMEOUT = 5 * 60 * 1000L

    /** How often a web-paid order is checked with the server. */
    private const val PRE_VERIFY_INTERVAL = 2000L

    /** The order being paid and the answer it waits for. */
    private class PayingOrder(val paymentInfo: PaymentInfo, val platformOrderId: String?) {
        /**
         * CompletableDeferred keeps only the first completion, and later complete calls return
         * false. So a store answer arriving after a web-pay success, or the reverse, changes
         * nothing.
         */
        val result = CompletableDeferred<StorePayResult>()

        /** true once the order was handed to a store: then only the store's answer settles it. */
        @Volatile
        var inStore = false
    }

    @Volatile
    private var payingOrder: PayingOrder? = null

    /** The server's id of the order being paid, or null. */
    val currentOrderId: String?
        get() = payingOrder?.platformOrderId

    suspend fun createOrder(paymentInfo: PaymentInfo): CreateOrderResult {
        val result = OkHttpUtil.instance.postJsonData(
            TaskConfig.buildAdvancedApiUrl(TaskConfig.URL_CREATEORDER),
            CreateOrderData(paymentInfo),
            CreateOrderResult::class.java
        ) ?: CreateOrderResult(BaseResult(CommonStatusCode.FAIL_NORESPONE.code, CommonStatusCode.FAIL_NORESPONE.des))
        // Only a successful order replaces the current one; a failed or unanswered request leaves
        // any earlier order in place.
        if (result.res.isSuccess) {
            payingOrder = PayingOrder(paymentInfo, result.platformOrderId)
        }
        return result
    }

    suspend fun verify(path: String, data: VerifyOrderData): BaseResult {
        val result = OkHttpUtil.instance.postJsonData(TaskConfig.buildAdvancedApiUrl(path), data, OpResult::class.java)
        return result?.res ?: BaseResult(CommonStatusCode.FAIL_NORESPONE.code, CommonStatusCode.FAIL_NORESPONE.des)
    }

    /** The current order is being paid in a store: its answer comes through onStorePayResult. */
    fun onStoreLaunched() {
        // Setting the flag ends the polling loop in awaitPayResult at its next check.
        payingOrder?.inStore = true
    }

    /** Waits for the answer of the order made last by createOrder. */
    suspend fun awaitPayResult(paymentInfo: PaymentInfo): StorePayResult {
        // Without a prior successful createOrder, the call answers FAIL_NORESPONE at once, with no
        // order id.
        val order = payingOrder ?: return payResult(paymentInfo, null, CommonStatusCode.FAIL_NORESPONE.code, CommonStatusCode.FAIL_NORESPONE.des)
        // coroutineScope returns only after the poll child ends, which is why the poll is
        // cancelled once an answer exists.
        val result = coroutineScope {
            val poll = launch(Dispatchers.IO) {
                // With PRE_VERIFY_INTERVAL at 2000 ms and a timeout of 300,000 ms, a web payment
                // is checked at most about 150 times.
                while (isActive && !order.inStore) {
                    delay(PRE_VERIFY_INTERVAL)
                    // The flag is checked again after the delay, so a store launch during the wait
                    // skips the web check.
                    if (order.inStore) break
                    val res = verify(TaskConfig.URL_NOTIFYORDER_PRE, verifyData(order.paymentInfo, order.platformOrderId))
                    if (res.isSuccess) {
                        onPaid(order.platformOrderId, order.paymentInfo.amount, order.paymentInfo.currency)
                        order.result.complete(payResult(order.paymentInfo, order.platformOrderId, res.code, res.msg))
                    }
                }
            }
            // Once the timeout passes, the answer is TIMEOUT with the order id, and the deferred
            // itself is never completed.
            val answer = withTimeoutOrNull(PAY_TIMEOUT) { order.result.await() }
                ?: payResult(paymentInfo, order.platformOrderId, CommonStatusCode.TIMEOUT.code, CommonStatusCode.TIMEOUT.des)
            poll.cancel()
            answer
        }
        // A newer createOrder may have replaced the slot in the meantime, so only this order's own
        // entry is cleared.
        if (payingOrder === order) {
            payingOrder = null
        }
        return result
    }

    /**
     * The store's answer. A paid purchase is kept in the order database, verified by the server and
     * removed once verified; the verification's answer is the payment's answer. Anything else is
     * handed on as it came.
     */
    suspend fun onStorePayResult(
        platformOrderId: String?, goodsId: String?, code: Int, msg: String?,
        purchaseData: String?, purchaseSign: String?
    ) {
        // A purchase without an order id (bought outside the game) may settle the order being paid only as a failure.
        val order = payingOrder?.takeIf { it.platformOrderId == platformOrderId || platformOrderId == null && code != CommonStatusCode.SUCCESS.code }
        // For example, with current order A: an answer for A settles it, and a failure with a null
        // id also settles it. A success with a null id is stored as an outside purchase and leaves
        // A waiting. Any answer for order B leaves A alone.
        if (code != CommonStatusCode.SUCCESS.code || purchaseData.isNullOrEmpty() || purchaseSign.isNullOrEmpty()) {
            // A success that lacks data or a signature is passed on like a failure, with its code
            // unchanged.
            order?.let { it.result.complete(payResult(it.paymentInfo, it.platformOrderId, code, msg)) }
            return
        }
        // Database work and verification run on IO; this call suspends until the server answers.
        val res = withContext(Dispatchers.IO) {
            if (platformOrderId.isNullOrEmpty()) {
                val row = OutsideGameOrder(goodsId, purchaseData, purchaseSign)
                val dao = OrderDatabase.instance.outsideGameOrderDao()
                // One transaction: the store may hand the same purchase over twice at once.
                OrderDatabase.instance.runInTransaction {
                    if (dao.findByOrderId(purchaseSign) == null) dao.insertAll(row)
                }
                // Verification runs whether or not the row was newly inserted, so a repeated
                // delivery retries it.
                verifyOutside(row)
            } else {
                val paymentInfo = order?.paymentInfo
                val row = InGameOrder(
                    platformOrderId, goodsId ?: "", purchaseData, purchaseSign,
                    paymentInfo?.amount ?: 0, paymentInfo?.currency ?: ""
                )
                val dao = OrderDatabase.instance.inGameOrderDao()
                OrderDatabase.instance.runInTransaction {
                    if (dao.findByOrderId(platformOrderId) == null) dao.insertAll(row)
                }
                verifyInGame(row, paymentInfo)
            }
        }
        // The verification's code and message become the payment's answer, success or not; a
        // failed verification leaves the row for verifyKeptOrders.
        order?.let { it.result.complete(payResult(it.paymentInfo, it.platformOrderId, res.code, res.msg)) }
    }

    /** Sends the purchases still kept (verification failed or never answered) to the server again. */
    suspend fun verifyKeptOrders() = withContext(Dispatchers.IO) {
        val db = OrderDatabase.instance
        // Kept in-game rows are sent without payment info, so only the row's own fields and its
        // order id reach the server.
        db.inGameOrderDao().getAll().forEach { verifyInGame(it, null) }
        db.outsideGameOrderDao().getAll().forEach { verifyOutside(it) }
    }

    private suspend fun verifyInGame(row: InGameOrder, paymentInfo: PaymentInfo?): BaseResult {
        val data = verifyData(paymentInfo, row.platformOrderId)
        data.goodsId = row.goodsId
        data.purchaseData = row.purchaseData
        data.purchaseSign = row.purchaseSign
        data.amount = row.purchaseAmount
        data.currency = row.purchaseCurrency
        // A subscription's purchase data says it renews itself.
        val path = if (row.purchaseData.contains("\"autoRenewing\":true")) TaskConfig.URL_NOTIFYORDER_SUBS else TaskConfig.URL_NOTIFYORDER_INAPP
        val res = verify(path, data)
        MgLog.d("verify ${row.platformOrderId}: ${res.code} ${res.msg}")
        if (res.isSuccess) {
            // The row is deleted only after the server accepts it, and its absence is what lets
            // StarCoreStorePresenter consume the purchase.
            OrderDatabase.instance.inGameOrderDao().delete(row)
            onPaid(row.platformOrderId, row.purchaseAmount, row.purchaseCurrency)
        }
        return res
    }

    /** A purchase without an order of the game (redeemed in the store) is verified as a gift. */
    private suspend fun verifyOutside(row: OutsideGameOrder): BaseResult {
        val data = verifyData(null, null)
        data.goodsId = row.goodsId
        data.purchaseData = row.purchaseData
        data.purchaseSign = row.purchaseSign
        val res = verify(TaskConfig.URL_NOTIFYORDER_GIFT, data)
        MgLog.d("verify outside order ${row.goodsId}: ${res.code} ${res.msg}")
        if (res.isSuccess) {
            OrderDatabase.instance.outsideGameOrderDao().delete(row)
        }
        return res
    }

    /** A verified order goes to the pay events (iap_*). */
    private fun onPaid(platformOrderId: String?, amount: Int, currency: String?) {
        // A null id or currency becomes an empty string, and the Int amount is passed as a Double;
        // for example, 499 becomes 499.0.
        AppEventsPresenter.instance.onPaySucceeded(false, platformOrderId ?: "", amount.toDouble(), currency ?: "")
    }

    private fun verifyData(paymentInfo: PaymentInfo?, platformOrderId: String?): VerifyOrderData {
        val data = VerifyOrderData()
        data.platformOrderId = platformOrderId
        // Without paymentInfo, the user, token, game order, amount and currency fields stay at
        // VerifyOrderData's defaults.
        paymentInfo?.let {
            data.platformUId = it.platformUId
            data.authToken = it.authToken
            data.gameOrderId = it.gameOrderId
            data.amount = it.amount
            data.currency = it.currency
        }
        return data
    }

    /**
     * Carries the game's own order id and gameExt back, so the answer can be matched to the game's
     * payment.
     */
    private fun payResult(paymentInfo: PaymentInfo, platformOrderId: String?, code: Int, msg: String?) =
        StorePayResult(paymentInfo.platformUId, platformOrderId, code, msg, paymentInfo.gameOrderId, paymentInfo.gameExt)
}
