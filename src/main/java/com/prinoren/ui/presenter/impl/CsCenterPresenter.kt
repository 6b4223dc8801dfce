/*
 * Presenter for a customer-service screen: it wires the fragment's back button, email label,
 * community text and account-deletion label to actions, and opens the support addresses held in
 * the app config. Every action reads its email or address from CommonDataDepot.configLiveData when
 * it runs, so that live data must already hold a value before initView or any open call, or the !!
 * throws. Addresses containing "facebook.com", and the community address, go to
 * SDKBrowser.openUrl. Other QA, manual-service and deletion addresses go through openWebView,
 * which adds an encoded "data" parameter and asks the view model to show the web view fragment.
 */
package com.prinoren.ui.presenter.impl

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import com.prinoren.browser.SDKBrowser
import com.prinoren.core.common.bean.BasicInfo
import com.prinoren.core.common.util.Base64Coder
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.core.common.util.MgLog
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.common.util.http.GsonUtil
import com.prinoren.core.ui.widget.PixelationTextView
import com.prinoren.core.widget.MgToast
import com.prinoren.task.CommonDataDepot
import com.prinoren.ui.SdkUiActivity
import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.CsCenterFragment
import com.prinoren.ui.model.CsCenterPageData
import com.prinoren.ui.presenter.ICsCenterPresenter
import java.net.URLEncoder
import kotlin.text.Charsets

class CsCenterPresenter(sdkUiViewModel: SdkUiViewModel, csCenterPageData: CsCenterPageData) : ICsCenterPresenter {

    private val sdkUiViewModel: SdkUiViewModel = sdkUiViewModel
    private val csCenterPageData: CsCenterPageData = csCenterPageData

    override fun getSdkUiViewModel(): SdkUiViewModel {
        return sdkUiViewModel
    }
    override fun getCsCenterPageData(): CsCenterPageData {
        return this.csCenterPageData
    }

    /**
     * Each view is looked up by name and handled inside ?.let, so a view the fragment lacks is
     * skipped without error.
     */
    override fun initView(csCenterFragment: CsCenterFragment) {
        csCenterFragment.findView("back")?.setOnClickListener { sdkUiViewModel.onBackPressed() }
        csCenterFragment.findViewById<PixelationTextView>("csCenter_csEmail")?.let { email ->
            email.setOnClickListener { copyEmail() }
            // A null or blank email only hides the label; its click listener and HTML text are
            // still set below.
            if (CommonDataDepot.configLiveData.value!!.csEmail.isNullOrBlank()) {
                email.visibility = View.GONE
            }
            email.setHtml(
                String.format(
                    ResourceUtil.findStringByName("csCenter_csEmail_des"),
                    CommonDataDepot.configLiveData.value!!.csEmail
                )
            )
        }

        csCenterFragment.findViewById<PixelationTextView>("cs_community")?.let {
            // Any HTML link click opens manual customer service, whatever its flag or text.
            it.setOnHtmlClickListener(object : PixelationTextView.OnHtmlClickListener{
                override fun onHtmlClick(flag: String, text: String) {
                    openManualCs()
                }
            })
        }

        // The delete-account label is clickable only when cancelUserAddress is non-blank;
        // otherwise it is hidden and gets no listener.
        csCenterFragment.findViewById<PixelationTextView>("csCenter_del_self")?.let { delSelf ->
            if (CommonDataDepot.configLiveData.value!!.cancelUserAddress.isNullOrBlank()) {
                delSelf.visibility = View.GONE
            } else {
                delSelf.setOnClickListener { openDelSelf() }
            }
        }

        // Called only for a non-blank community address, so the !! after it cannot fail here.
        if (!CommonDataDepot.configLiveData.value!!.communityAddress.isNullOrBlank()) {
            SDKBrowser.mayLaunchUrl(CommonDataDepot.configLiveData.value!!.communityAddress!!)
        }
    }

    /**
     * Needs a current SdkUiActivity for both the clipboard service and the toast. The email is
     * copied as plain text under the label "CSEMAIL".
     */
    override fun copyEmail() {
        val clipboardManager = SdkUiActivity.getSdkUiActivity()!!
            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData =
            ClipData.newPlainText("CSEMAIL", CommonDataDepot.configLiveData.value!!.csEmail)
        clipboardManager.setPrimaryClip(clipData)
        MgToast.showLongTimeToast(
            SdkUiActivity.getSdkUiActivity()!!,
            ResourceUtil.findStringByName("csCenter_csEmail_copy")
        )
    }

    private fun openWebView(urlStr: String) {
        // Device, session and role data are passed to the page as a compressed, Base64-encoded "data" parameter
        val dataMap: MutableMap<String, Any?> = mutableMapOf()
        dataMap["gameId"] = BasicInfo.instance.gameId
        dataMap["channelId"] = BasicInfo.instance.channelId
        dataMap["channelIdSecond"] = BasicInfo.instance.channelIdSecond
        dataMap["sdkVersion"] = BasicInfo.instance.sdkVersion
        dataMap["terminal"] = BasicInfo.instance.terminal
        dataMap["manufacturer"] = BasicInfo.instance.manufacturer
        dataMap["model"] = BasicInfo.instance.model
        dataMap["adjustAdId"] = BasicInfo.instance.adjustAdId
        dataMap["versionName"] = BasicInfo.instance.versionName
        dataMap["packageName"] = BasicInfo.instance.packageName
        dataMap["language"] = BasicInfo.instance.language
        dataMap["regions"] = BasicInfo.instance.regions

        // loginResultLiveData must hold a value before any web view is opened, or these !! calls
        // throw.
        dataMap["platformUId"] = CommonDataDepot.loginResultLiveData.value!!.platformUId
        dataMap["platformToken"] = CommonDataDepot.loginResultLiveData.value!!.platformToken
        dataMap["authToken"] = CommonDataDepot.loginResultLiveData.value!!.authToken

        // Role fields are added only once a role has been stored; without one these keys are
        // simply absent from the JSON.
        val roleInfo = CommonDataDepot.roleInfoLiveData.value
        roleInfo?.let {
            dataMap["serverId"] = roleInfo.serverId
            dataMap["serverName"] = roleInfo.serverName
            dataMap["roleId"] = roleInfo.roleId
            dataMap["roleName"] = roleInfo.roleName
            dataMap["roleLevel"] = roleInfo.roleLevel
            dataMap["vipLevel"] = roleInfo.vipLevel
        }

        // The map is turned into JSON by Gson, then compressed and Base64-encoded. It is
        // URL-encoded next so that Base64 characters such as '+', '/' and '=' stay intact inside
        // the query string.
        val dataBase64 = Base64Coder.compressAndEncode(GsonUtil.getInstance().toJson(dataMap), true)
        val encodedData = URLEncoder.encode(dataBase64, Charsets.UTF_8.name())

        val stringBuilder = StringBuilder(urlStr)
        // An address that already has a query, such as "host/cs?x=1", gets "&data=…"; a plain
        // "host/cs" gets "?data=…".
        if (urlStr.contains("?")) {
            stringBuilder.append("&data=$encodedData")
        } else {
            stringBuilder.append("?data=$encodedData")
        }
        val webUrl = if (!stringBuilder.startsWith("http")) {
            "https://${stringBuilder}"
        } else {
            stringBuilder.toString()
        }
        val bundle = Bundle()
        bundle.putString("url", webUrl)
        // Logs the address as passed in, before the data parameter and scheme were added.
        MgLog.d("webUrl:$urlStr")
        // The web view page is picked by the "TAG_PAGE_WEBVIEW" tag and gets the final address
        // under the "url" key.
        sdkUiViewModel.showFragment(
            SdkUiActivity.getSdkUiActivity()!!,
            "TAG_PAGE_WEBVIEW",
            bundle
        )
    }

    /**
     * The community address always goes to the external browser, never to openWebView; a null
     * address does nothing.
     */
    override fun openCommunity() {
        val config = CommonDataDepot.configLiveData.value!!
        config.communityAddress?.also {
            SDKBrowser.openUrl(ContextUtil.getGameActivity(), it)
        }
    }

    override fun openQa() {
        val config = CommonDataDepot.configLiveData.value!!
        config.qaAddress?.also {
            // For example, a Facebook help page opens in the browser without the data parameter,
            // while any other address goes to openWebView and receives the login and role data.
            if (it.contains("facebook.com")) {
                SDKBrowser.openUrl(ContextUtil.getGameActivity(), it)
            } else {
                openWebView(it)
            }
        }
    }

    override fun openManualCs() {
        val config = CommonDataDepot.configLiveData.value!!
        config.manualCsAddress?.also {
            if (it.contains("facebook.com")) {
                SDKBrowser.openUrl(ContextUtil.getGameActivity(), it)
            } else {
                openWebView(it)
            }
        }
    }

    override fun openDelSelf() {
        val config = CommonDataDepot.configLiveData.value!!
        config.cancelUserAddress?.also {
            if (it.contains("facebook.com")) {
                SDKBrowser.openUrl(ContextUtil.getGameActivity(), it)
            } else {
                openWebView(it)
            }
        }
    }

    /**
     * The presenter holds no listeners or resources of its own, so there is nothing to release
     * here.
     */
    override fun onDestroy() {

    }

}
