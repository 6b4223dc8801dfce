/*
 * Drives one shared BillingClient through connecting, product lookup, the purchase sheet and
 * consuming. Answers arrive asynchronously: setup and queries through their own callbacks, and new
 * purchases through onPurchasesUpdated on this object. Each answer is passed to onPurchase or
 * report, which move to the IO dispatcher before calling the pay presenter. A purchase is consumed
 * only once the order database no longer holds its row.
 */
package com.prinoren.starcore.pay

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.prinoren.core.common.constant.CommonStatusCode
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.core.common.util.MgLog
import com.prinoren.task.PayTaskPresenter
import com.prinoren.task.bean.PaymentInfo
import com.prinoren.task.db.OrderDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Google Play Billing for the StarCore pay channel. The purchase is bought under the server's
 * order id (obfuscated profile id); its answer goes to StarCorePayPresenter.onStorePayResult, which
 * keeps and verifies it. A verified purchase is consumed. Without Play the client never connects,
 * so a payment fails with the store's answer and nothing is paid.
 */
object StarCoreStorePresenter : PurchasesUpdatedListener {

    private var billingClient: BillingClient? = null

    private fun client(): BillingClient {
        // The client is built once and reused; later calls return the same client even after a
        // disconnect, and startConnection is retried on it.
        return billingClient ?: BillingClient.newBuilder(ContextUtil.applicationContext)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build().also { billingClient = it }
    }

    fun connectBillingClient() {
        val client = client()
        if (client.isReady) {
            return
        }
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                MgLog.d("billing setup: ${billingResult.responseCode} ${billingResult.debugMessage}")
                // Only a successful setup queries owned purchases; any other code is just logged,
                // and the client stays not ready.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Purchases paid but not yet consumed (e.g. the app stopped before verifying).
                    client.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
                    ) { result, purchases ->
                        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                            purchases.forEach { onPurchase(it) }
                        }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                // Nothing reconnects here; the next launchBillingFlow finds the client not ready
                // and calls connectBillingClient.
                MgLog.d("billing service disconnected")
            }
        })
    }

    fun launchBillingFlow(activity: Activity, paymentInfo: PaymentInfo?) {
        // A null payment returns with no report, so no answer reaches the pay presenter.
        val info = paymentInfo ?: return
        // The order id is read once here, so the sheet and any failure report use the order
        // current at launch, even when the callbacks run later.
        val platformOrderId = PayTaskPresenter.currentOrderId
        val client = client()
        if (!client.isReady) {
            connectBillingClient()
            // The payment fails at once instead of waiting for the connection; the caller has to
            // pay again once connected.
            report(platformOrderId, info.productCode, BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "Google Play billing is unavailable")
            return
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(
            listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(info.productCode)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )
        ).build()
        client.queryProductDetailsAsync(params) { result, detailsList ->
            val details: ProductDetails? = detailsList.firstOrNull()
            // An OK answer with an empty list also counts as a failure; report turns that OK into
            // ERROR.
            if (result.responseCode != BillingClient.BillingResponseCode.OK || details == null) {
                report(platformOrderId, info.productCode, result.responseCode, result.debugMessage)
                return@queryProductDetailsAsync
            }
            // The purchase sheet is launched from the main thread, because the details callback
            // may run on another thread.
            activity.runOnUiThread {
                val flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(
                        listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build())
                    )
                    .setObfuscatedAccountId(info.platformUId)
                    .setObfuscatedProfileId(platformOrderId ?: "")
                    .build()
                val launch = client.launchBillingFlow(activity, flowParams)
                // On OK the sheet is open, and the outcome arrives later in onPurchasesUpdated.
                if (launch.responseCode != BillingClient.BillingResponseCode.OK) {
                    report(platformOrderId, info.productCode, launch.responseCode, launch.debugMessage)
                }
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            purchases.forEach { onPurchase(it) }
        } else {
            // This covers user cancels and store errors; the failure is tied to the order current
            // now and carries no product id.
            report(PayTaskPresenter.currentOrderId, null, billingResult.responseCode, billingResult.debugMessage)
        }
    }

    /** A paid purchase goes to the server; once verified (no longer kept) it is consumed. */
    private fun onPurchase(purchase: Purchase) {
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            // PENDING purchases are left alone until a later update or connection query reports
            // them as PURCHASED.
            return
        }
        // The profile id set at launch carries the server order id; a purchase without one is
        // handled as bought outside the game.
        val platformOrderId = purchase.accountIdentifiers?.obfuscatedProfileId?.takeIf { it.isNotEmpty() }
        val goodsId = purchase.products.firstOrNull()
        CoroutineScope(Dispatchers.IO).launch {
            // Suspends until the purchase is stored and the server has answered its verification.
            StarCorePayPresenter.instance.onStorePayResult(
                platformOrderId, goodsId, CommonStatusCode.SUCCESS.code, null,
                purchase.originalJson, purchase.signature
            )
            val db = OrderDatabase.instance
            val kept = if (platformOrderId != null) db.inGameOrderDao().findByOrderId(platformOrderId)
            else db.outsideGameOrderDao().findByOrderId(purchase.signature)
            // A row that is still present means verification failed, so the purchase stays
            // unconsumed and can be sent again later.
            if (kept == null) {
                client().consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { result, _ ->
                    MgLog.d("consume $goodsId: ${result.responseCode}")
                }
            }
        }
    }

    /** A payment the store did not complete; a user cancel is reported as CANCEL. */
    private fun report(platformOrderId: String?, goodsId: String?, billingCode: Int, msg: String?) {
        // An OK without a purchase (e.g. an unknown product) is still no payment.
        val responseCode = if (billingCode == BillingClient.BillingResponseCode.OK) BillingClient.BillingResponseCode.ERROR else billingCode
        // For example, USER_CANCELED becomes the CANCEL code and text, whatever msg says.
        // ITEM_UNAVAILABLE with a null msg keeps its code and gets the text "Google Play billing
        // error" plus that code.
        val code = if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) CommonStatusCode.CANCEL.code else responseCode
        val des = if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) CommonStatusCode.CANCEL.des
        else if (msg.isNullOrEmpty()) "Google Play billing error $responseCode" else msg
        CoroutineScope(Dispatchers.IO).launch {
            // No purchase data or signature is passed, so onStorePayResult only settles a waiting
            // order and stores nothing.
            StarCorePayPresenter.instance.onStorePayResult(platformOrderId, goodsId, code, des, null, null)
        }
    }
}
