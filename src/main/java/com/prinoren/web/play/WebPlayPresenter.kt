/*
 * Web-payment presenter, kept as a single object: prePay stamps this presenter's channel id on the
 * payment, then pay attaches the logged-in platform token, creates an order and opens the returned
 * web payment address in a webview. It then returns whatever payBlock yields on the IO dispatcher.
 * A missing address ends in a failure result instead.
 */
package com.prinoren.web.play

import android.app.Activity
import android.text.TextUtils
import com.prinoren.core.common.inf.IGameLifecycle
import com.prinoren.core.common.util.RunnableHandler
import com.prinoren.task.CommonDataDepot
import com.prinoren.task.PayTaskPresenter
import com.prinoren.task.bean.PaymentInfo
import com.prinoren.task.inf.IStorePayPresenter
import com.prinoren.task.inf.StorePayResult
import com.prinoren.ui.SdkUiPresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 综合平台的web支付展示
 */
object WebPlayPresenter : IGameLifecycle, IStorePayPresenter {

    /**
     * Lets Java callers reach this object through a static getter.
     */
    @JvmStatic
    val instance: WebPlayPresenter = this

    override var payChannelId: Int = 1101

    override fun prePay(
        activity: Activity, paymentInfo: PaymentInfo,
        preCallback: (Activity, PaymentInfo) -> Unit
    ) {
        // Set before delegating, so the inherited flow sees the web channel.
        paymentInfo.payChannelId = payChannelId
        super.prePay(activity, paymentInfo, preCallback)
    }

    /**
     * Requires a login result; the !! throws if none is set.
     */
    override suspend fun pay(activity: Activity, paymentInfo: PaymentInfo): StorePayResult {
        //pay 是基于无UI的，这里将Web支付入口展示出来
        paymentInfo.platformToken = CommonDataDepot.loginResultLiveData.value!!.platformToken

        //------综合计费请求------
        val orderResult = PayTaskPresenter.createOrder(paymentInfo)
        val payAddress = orderResult.webPlayAddress
        // Covers both a null and an empty address; no webview is shown.
        if (TextUtils.isEmpty(payAddress)) {
            return StorePayResult(
                paymentInfo.platformUId,
                null,
                WebPlayStatusCode.FAIL_PLAY_NU_URL.code,
                WebPlayStatusCode.FAIL_PLAY_NU_URL.des,
                paymentInfo.gameOrderId,
                paymentInfo.gameExt
            )
        } else {
            //Web 支付页面地址
            payAddress?.let {
                // The webview is opened on the UI thread.
                RunnableHandler.runOnUiThread {
                    SdkUiPresenter.getInstance().showWebview(it)
                }
            }
            return withContext(Dispatchers.IO) {
                payBlock(paymentInfo)
            }
        }
    }

    /**
     * Left empty, like the two hooks below.
     */
    override fun querySkuDetailsInternal(inAppSkuList: List<String>, subSkuList: List<String>) {
    }

    override fun initStorePay() {
    }

    override suspend fun launchStorePay(
        activity: Activity,
        paymentInfo: PaymentInfo,
        notifyUrl: String
    ) {
    }

}
