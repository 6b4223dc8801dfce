/*
 * Handles store payment by sending the player to a web checkout page instead of an in-app store
 * purchase. The singleton object's prePay stamps its channel id onto the order. Its pay checks
 * that the logged-in account has a platform address, opens that address, then reports a finished
 * status after a one-second wait on the IO dispatcher. The SKU query, init and launch hooks do
 * nothing. Every path reads the current login value from CommonDataDepot with !!, so a login
 * result must be posted before paying.
 */
package com.prinoren.select.play

import android.app.Activity
import android.text.TextUtils
import com.prinoren.appevents.AppEventsPresenter
import com.prinoren.browser.SDKBrowser
import com.prinoren.core.common.bean.BasicInfo
import com.prinoren.core.common.inf.IGameLifecycle
import com.prinoren.core.common.util.Base64Coder
import com.prinoren.core.common.util.MgLog
import com.prinoren.core.common.util.http.GsonUtil
import com.prinoren.task.CommonDataDepot
import com.prinoren.task.bean.PaymentInfo
import com.prinoren.task.inf.IStorePayPresenter
import com.prinoren.task.inf.StorePayResult
import com.prinoren.ui.SdkUiActivity
import com.prinoren.ui.SdkUiPresenter
import com.prinoren.web.play.WebPlayStatusCode
import java.net.URLEncoder
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PtPlayPresenter : IGameLifecycle, IStorePayPresenter {

    /**
     * Exposes the object itself as a static field for Java callers.
     */
    @JvmStatic
    val instance: PtPlayPresenter = PtPlayPresenter

    /**
     * Channel id copied onto each order in prePay.
     */
    override var payChannelId: Int = 9999

    override fun prePay(
        activity: Activity,
        paymentInfo: PaymentInfo,
        preCallback: (Activity, PaymentInfo) -> Unit
    ) {
        // Set before delegating to the interface's prePay so the order carries this presenter's
        // channel id from here on.
        paymentInfo.payChannelId = payChannelId
        super.prePay(activity, paymentInfo, preCallback)
    }


    override suspend fun pay(activity: Activity, paymentInfo: PaymentInfo): StorePayResult {
        // Throws NullPointerException if no login result has been posted yet.
        val loginResult = CommonDataDepot.loginResultLiveData.value!!
        // A null or empty address ends the payment with the FAIL_PLAY_NU_URL code and message,
        // without opening any page or firing the checkout event.
        if (TextUtils.isEmpty(loginResult.platfromAddress)) {
            return StorePayResult(
                paymentInfo.platformUId,
                null,
                WebPlayStatusCode.FAIL_PLAY_NU_URL.code,
                WebPlayStatusCode.FAIL_PLAY_NU_URL.des,
                paymentInfo.gameOrderId,
                paymentInfo.gameExt
            )
        }
        // Returns as soon as the page is opened, so the result below says nothing about what the
        // player does on the page.
        openWebPay()
        return withContext(Dispatchers.IO) {
            // The blocking sleep runs on an IO thread rather than the caller's. The result is
            // PLAY_FINISH with an empty message whenever an address exists.
            Thread.sleep(1000)
            StorePayResult(
                paymentInfo.platformUId,
                null,
                WebPlayStatusCode.PLAY_FINISH.code,
                "",
                paymentInfo.gameOrderId,
                paymentInfo.gameExt
            )
        }
    }

    override fun querySkuDetailsInternal(
        inAppSkuList: List<String>,
        subSkuList: List<String>
    ) {

    }

    override fun initStorePay() {
    }

    override suspend fun launchStorePay(
        activity: Activity,
        paymentInfo: PaymentInfo,
        notifyUrl: String
    ) {
    }


    fun openWebPay() {
        val loginResult = CommonDataDepot.loginResultLiveData.value!!

        // A null address returns silently, with no checkout event.
        loginResult.platfromAddress?.let {
            AppEventsPresenter.getInstance().onCheckOutOrder()

            // Facebook pages go to the browser, everything else to the SDK web view
            if (it.contains("facebook.com")) {
                // Needs a live SdkUiActivity, or the !! throws.
                SDKBrowser.openUrl(SdkUiActivity.getSdkUiActivity()!!, it)
            } else {
                openWebView(it)
            }
        }
    }


    private fun openWebView(url: String) {
        val params = HashMap<String, Any?>()
        params["gameId"] = BasicInfo.getInstance().getGameId()
        params["channelId"] = BasicInfo.getInstance().getChannelId()
        params["channelIdSecond"] = BasicInfo.getInstance().getChannelIdSecond()
        params["sdkVersion"] = BasicInfo.getInstance().getSdkVersion()
        params["terminal"] = BasicInfo.getInstance().getTerminal()
        params["manufacturer"] = BasicInfo.getInstance().getManufacturer()
        params["model"] = BasicInfo.getInstance().getModel()
        params["adjustAdId"] = BasicInfo.getInstance().getAdjustAdId()
        params["versionName"] = BasicInfo.getInstance().getVersionName()
        params["packageName"] = BasicInfo.getInstance().getPackageName()
        params["language"] = BasicInfo.getInstance().getLanguage()
        params["regions"] = BasicInfo.getInstance().getRegions()
        // These three fields come from the same login value; a missing login throws here.
        params["platformUId"] = CommonDataDepot.loginResultLiveData.value!!.platformUId
        params["platformToken"] = CommonDataDepot.loginResultLiveData.value!!.platformToken
        params["authToken"] = CommonDataDepot.loginResultLiveData.value!!.authToken
        // Role fields are added only when role info is present; otherwise those keys are absent
        // from the JSON.
        CommonDataDepot.roleInfoLiveData.value?.let {
            params["serverId"] = it.serverId
            params["serverName"] = it.serverName
            params["roleId"] = it.roleId
            params["roleName"] = it.roleName
            params["roleLevel"] = it.roleLevel
            params["vipLevel"] = it.vipLevel
        }

        // Parameters are passed to the page as compressed Base64 JSON in the "data" query parameter
        val json = GsonUtil.getInstance().toJson(params)
        val data = URLEncoder.encode(
            Base64Coder.compressAndEncode(json, true),
            Charsets.UTF_8.name()
        )

        val sbStr = StringBuilder(url)
        // Keeps any existing query, e.g. host/p?x=1 becomes host/p?x=1&data=D, while host/p
        // becomes host/p?data=D.
        if (url.contains("?")) {
            sbStr.append("&data=$data")
        } else {
            sbStr.append("?data=$data")
        }
        val webUrl = if (!sbStr.startsWith("http")) {
            "https://$sbStr"
        } else {
            sbStr.toString()
        }

        // Logs the address as given, before data and the scheme are added.
        MgLog.d("webUrl:${url}")
        SdkUiPresenter.getInstance().showWebview(webUrl)
    }

}
