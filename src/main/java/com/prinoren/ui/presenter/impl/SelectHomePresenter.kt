/*
 * Runs the choice screen: initView shows or hides each option from the flags in the current login
 * result and wires its click to the shared select callback held on SdkUiPresenter.instance.
 * openWebPay reads the platform address from the same login result and opens it either in the
 * external browser or through openWebView. openWebView packs device, app, login and role data into
 * a single query parameter and asks the view model to show the web view fragment with that URL.
 */
package com.prinoren.ui.presenter.impl

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.prinoren.browser.SDKBrowser
import com.prinoren.core.common.bean.BasicInfo
import com.prinoren.core.common.util.Base64Coder
import com.prinoren.core.common.util.MgLog
import com.prinoren.core.common.util.http.GsonUtil
import com.prinoren.task.CommonDataDepot
import com.prinoren.ui.R
import com.prinoren.ui.SdkUiActivity
import com.prinoren.ui.SdkUiPresenter
import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.SelectHomeFragment
import com.prinoren.ui.presenter.ISelectHomePresenter
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * Builds the selection screen; each choice reports its code through the select callback, once,
 * and then closes the screen: 0 back, 1 sub, 2 main, 3 platform.
 */
class SelectHomePresenter(override val sdkUiViewModel: SdkUiViewModel) : ISelectHomePresenter {

    /**
     * Each option reads CommonDataDepot.loginResultLiveData once, when the view is built, so later
     * changes to the login result do not update the shown options.
     */
    override fun initView(selectHomeFragment: SelectHomeFragment) {
        // back
        selectHomeFragment.findView<View>(R.id.back)?.setOnClickListener {
            // The callback is cleared before it is invoked, so a second tap finds null and does
            // nothing. The screen is only closed when a callback was present.
            SdkUiPresenter.instance.selectCallback?.let {
                SdkUiPresenter.instance.selectCallback = null
                it.invoke(0)
                sdkUiViewModel.onBackPressed()
            }
        }

        // select main
        selectHomeFragment.findView<View>(R.id.btn_select_main)?.let {
            val loginResult = CommonDataDepot.loginResultLiveData.value
            // The option is shown only when platformAn.qd is exactly true. A missing login result,
            // a null platformAn or a null or false flag all hide it.
            if (loginResult != null && loginResult.platformAn?.qd == true) {
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }

            it.setOnClickListener {
                SdkUiPresenter.instance.selectCallback?.let {
                    SdkUiPresenter.instance.selectCallback = null
                    it.invoke(2)
                    sdkUiViewModel.onBackPressed()
                }
            }
        }

        // select sub
        selectHomeFragment.findView<View>(R.id.btn_select_sub)?.let {
            val loginResult = CommonDataDepot.loginResultLiveData.value
            // The same rule applies here with the sf flag, which controls the code 1 option.
            if (loginResult != null && loginResult.platformAn?.sf == true) {
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }

            it.setOnClickListener {
                SdkUiPresenter.instance.selectCallback?.let {
                    SdkUiPresenter.instance.selectCallback = null
                    it.invoke(1)
                    sdkUiViewModel.onBackPressed()
                }
            }
        }

        // platform
        selectHomeFragment.findView<View>(R.id.btn_select_pt)?.let {
            val loginResult = CommonDataDepot.loginResultLiveData.value
            // The same rule applies here with the pt flag, which controls the code 3 option.
            if (loginResult != null && loginResult.platformAn?.pt == true) {
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }

            it.setOnClickListener {
                SdkUiPresenter.instance.selectCallback?.let {
                    SdkUiPresenter.instance.selectCallback = null
                    it.invoke(3)
                    sdkUiViewModel.onBackPressed()
                }
            }
        }

        // platform extra
        selectHomeFragment.findViewById<TextView>(R.id.tv_select_ptextra)?.let {
            // Unlike the options above, this uses !! and expects a login result to be set before
            // initView runs; without one it throws a NullPointerException.
            val loginResult = CommonDataDepot.loginResultLiveData.value!!
            if (loginResult.ptExtra == 0) {
                it.visibility = View.GONE
            } else {
                it.visibility = View.VISIBLE
                // %% prints a literal percent sign, so a ptExtra of 15 shows "15%". A value of 0
                // hides the label instead.
                it.text = String.format("%d%%", loginResult.ptExtra)
            }
        }

        // extra
        selectHomeFragment.findViewById<TextView>(R.id.tv_select_extra)?.let {
            val loginResult = CommonDataDepot.loginResultLiveData.value!!
            if (loginResult.extra == 0) {
                it.visibility = View.GONE
            } else {
                it.visibility = View.VISIBLE
                // An extra of 20 shows "Extra 20%".
                it.text = String.format("Extra %d%%", loginResult.extra)
            }
        }
    }

    // Facebook addresses open in the external browser, everything else in the in-app web view
    @Throws(UnsupportedEncodingException::class)
    fun openWebPay() {
        val loginResult = CommonDataDepot.loginResultLiveData.value!!
        // When platfromAddress is null, nothing is opened and no error is raised.
        val webUrl = loginResult.platfromAddress
        if (webUrl != null) {
            // This is a substring test, so the text matches anywhere in the URL, including the
            // path or query.
            if (webUrl.contains("facebook.com")) {
                SDKBrowser.openUrl(SdkUiActivity.sdkUiActivity!!, webUrl)
            } else {
                openWebView(webUrl)
            }
        }
    }

    @Throws(UnsupportedEncodingException::class)
    private fun openWebView(url: String) {
        // Values are stored as they are, including nulls, so how null fields appear in the JSON
        // depends on GsonUtil's Gson settings.
        val map = hashMapOf<String, Any?>().apply {
            this["gameId"] = BasicInfo.instance.gameId
            this["channelId"] = BasicInfo.instance.channelId
            this["channelIdSecond"] = BasicInfo.instance.channelIdSecond
            this["sdkVersion"] = BasicInfo.instance.sdkVersion
            this["terminal"] = BasicInfo.instance.terminal
            this["manufacturer"] = BasicInfo.instance.manufacturer
            this["model"] = BasicInfo.instance.model
            this["adjustAdId"] = BasicInfo.instance.adjustAdId
            this["versionName"] = BasicInfo.instance.versionName
            this["packageName"] = BasicInfo.instance.packageName
            this["language"] = BasicInfo.instance.language
            this["regions"] = BasicInfo.instance.regions

            val loginResult = CommonDataDepot.loginResultLiveData.value!!
            this["platformUId"] = loginResult.platformUId
            this["platformToken"] = loginResult.platformToken
            this["authToken"] = loginResult.authToken

            // role data is only sent when a role is known
            val roleInfo = CommonDataDepot.roleInfoLiveData.value
            if (roleInfo != null) {
                this["serverId"] = roleInfo.serverId
                this["serverName"] = roleInfo.serverName
                this["roleId"] = roleInfo.roleId
                this["roleName"] = roleInfo.roleName
                this["roleLevel"] = roleInfo.roleLevel
                this["vipLevel"] = roleInfo.vipLevel
            }
        }
        val dataJson = GsonUtil.instance.toJson(map)
        // The JSON string is passed through Base64Coder.compressAndEncode, then URL-encoded so
        // that characters such as +, / or = in the result survive as a single query value.
        val data = Base64Coder.compressAndEncode(dataJson, true)
        val encodedData = URLEncoder.encode(data, Charsets.UTF_8.name())
        StringBuilder(url).apply {
            // The data is added as a new query parameter. For example, "a/b" becomes "a/b?data=…"
            // and "a/b?c=1" becomes "a/b?c=1&data=…".
            if (url.contains("?")) {
                append("&data=$encodedData")
            } else {
                append("?data=$encodedData")
            }

            val webUrl = if (!startsWith("http")) {
                "https://${this}"
            } else {
                this.toString()
            }

            // The web view fragment reads the final URL and a fixed portrait orientation from
            // these bundle keys.
            val bundle = Bundle().apply {
                putString("url", webUrl)
                putInt("orientation", Configuration.ORIENTATION_PORTRAIT)
            }
            MgLog.d("webUrl:$url")
            // SdkUiActivity.sdkUiActivity must be non-null here, or the !! throws before the
            // fragment is shown.
            sdkUiViewModel.showFragment(
                    SdkUiActivity.sdkUiActivity!!,
                    "TAG_PAGE_WEBVIEW",
                    bundle
            )
        }
    }
}
