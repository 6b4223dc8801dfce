/*
 * Drives the SDK's user center screen. It connects the fragment's views to actions, fills labels
 * from the shared login state, and hides entries based on the store platform and the remote
 * config. Most values come from CommonDataDepot live data, and several reads use !!, so a login
 * result, a config and the SDK activity must exist before initView or any action runs. Each action
 * shows a toast, hands a page tag to sdkUiViewModel.showFragment, or logs out. Bind-phone and web
 * pay do extra work before navigating: one refreshes a cached area list, the other packs
 * parameters into a URL.
 */
package com.prinoren.ui.presenter.impl

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.prinoren.browser.SDKBrowser
import com.prinoren.core.common.bean.BasicInfo
import com.prinoren.core.common.constant.CommonStatusCode
import com.prinoren.core.common.constant.PlatformDef
import com.prinoren.core.common.util.Base64Coder
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.core.common.util.MgLog
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.common.util.RunnableHandler
import com.prinoren.core.common.util.http.GsonUtil
import com.prinoren.core.ui.widget.PixelationTextView
import com.prinoren.core.widget.MgToast
import com.prinoren.core.widget.MgXLoading
import com.prinoren.task.CommonDataDepot
import com.prinoren.task.UserTaskPresenter
import com.prinoren.task.bean.RoleInfo
import com.prinoren.task.bean.response.AreaResult
import com.prinoren.task.bean.response.LoginResult
import com.prinoren.ui.R
import com.prinoren.ui.SdkUiActivity
import com.prinoren.ui.SdkUiPresenter
import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.UserCenterFragment
import com.prinoren.ui.model.UserCenterPageData
import com.prinoren.ui.presenter.IUserCenterPresenter
import java.net.URLEncoder
import java.util.HashMap
import java.util.Locale

class UserCenterPresenter(override val sdkUiViewModel: SdkUiViewModel, override val userCenterPageData: UserCenterPageData) :
    IUserCenterPresenter {

    /**
     * Builds the resource key from the logged-in platform's name in lowercase, so a platformName
     * of "Abc" looks up "nickname_abc". The text found under that key fills the platform type
     * template.
     */
    private fun getPlatformTypeDes(): String {
        return String.format(
            ResourceUtil.findStringByName("userCenter_platformType_des"),
            ResourceUtil.findStringByName("nickname_" + PlatformDef.getPlatformDefById(CommonDataDepot.loginResultLiveData.value!!.platformId).platformName.lowercase(
                Locale.getDefault()))
        )
    }

    /**
     * Uses a safe call, so with no login result the template receives null as its argument instead
     * of throwing.
     */
    private fun getPlatformUIdDes(): String {
        return String.format(
            ResourceUtil.findStringByName("userCenter_platformUId_des"),
            CommonDataDepot.loginResultLiveData.value?.platformUId
        )
    }

    /**
     * A null or empty phone is replaced by the "unbound" text before formatting, so the label
     * always shows a value.
     */
    private fun parsePhone(phone: String?): String {
        return String.format(
            ResourceUtil.findStringByName("userCenter_phone_des"),
            if (TextUtils.isEmpty(phone)) ResourceUtil.findStringByName("userCenter_phone_unbound") else phone
        )
    }

    /**
     * Works like parsePhone: a null or empty email shows the "unbound" text instead.
     */
    private fun parseEmail(email: String?): String {
        return String.format(
            ResourceUtil.findStringByName("userCenter_email_des"),
            if (TextUtils.isEmpty(email)) ResourceUtil.findStringByName("userCenter_email_unbound") else email
        )
    }

    /**
     * Wires every user center entry in one pass. A view missing from the layout makes its
     * safe-call chain do nothing.
     */
    override fun initView(userCenterFragment: UserCenterFragment) {
        userCenterFragment.findView(R.id.back)?.setOnClickListener {
            sdkUiViewModel.onBackPressed()
        }
        val platformUIdDes = userCenterFragment.findViewById("platformUIdDes") as PixelationTextView?
        platformUIdDes?.setOnClickListener {
            copyID()
        }
        // The platform UID and type are set once here, not in the observer below, so they do not
        // refresh if the login result changes later.
        platformUIdDes?.setHtml(getPlatformUIdDes())

        val platformTypeDes = userCenterFragment.findViewById("platformTypeDes") as PixelationTextView?
        platformTypeDes?.setHtml(getPlatformTypeDes())
        // The observer is tied to the fragment's lifecycle and runs again on each new login
        // result. This lets the email and phone labels update after a bind without rebuilding the
        // page.
        CommonDataDepot.loginResultLiveData.observe(userCenterFragment) { loginResult: LoginResult? ->
            loginResult?.run {
                val emailDes = userCenterFragment.findViewById("emailDes") as PixelationTextView?
                emailDes?.setHtml(parseEmail(email))

                val phoneDes = userCenterFragment.findViewById("phoneDes") as PixelationTextView?
                phoneDes?.setHtml(parsePhone(phone))
            }
        }

        // OPPO and QOO store builds hide the account management entries
        val isOppoOrQoo = PlatformDef.OPPO == PlatformDef.STOREPLATFORM || PlatformDef.QOO == PlatformDef.STOREPLATFORM

        // The email label is hidden on the same store builds that hide the account entries.
        userCenterFragment.findView("emailDes")?.visibility = if (isOppoOrQoo) View.GONE else View.VISIBLE
        userCenterFragment.findView("userCenter_change_pwd")?.run {
            if (isOppoOrQoo) {
                visibility = View.GONE
            } else {
                setOnClickListener {
                    openChangePwdPage()
                }
            }
        }
        // Unlike the other account entries, bind-phone stays visible on every store build.
        userCenterFragment.findView("userCenter_bind_phone")?.run {
            setOnClickListener {
                openBindPhonePage()
            }
        }
        userCenterFragment.findView("userCenter_bind_account")?.run {
            if (isOppoOrQoo) {
                visibility = View.GONE
            } else {
                setOnClickListener {
                    openBindPtPage()
                }
            }
        }
        userCenterFragment.findView("userCenter_web_pay")?.run {
            // Throws if no config has been loaded. A null or blank web pay address hides the
            // entry, so openWebPay is reached from here only with a non-blank address.
            val url = CommonDataDepot.configLiveData.value!!.webPlayAddress
            if (url.isNullOrBlank()) {
                visibility = View.GONE
            } else {
                setOnClickListener {
                    openWebPay()
                }
            }
        }
        userCenterFragment.findView("userCenter_account_switch")?.run {
            if (isOppoOrQoo) {
                visibility = View.GONE
            } else {
                setOnClickListener {
                    switchAccount()
                }
            }
        }
        userCenterFragment.findView(R.id.userCenter_cs)?.setOnClickListener {
            openCsPage()
        }
    }

    override fun copyID() {
        // Needs both the SDK activity and a login result, because both are dereferenced with !!.
        val cm = SdkUiActivity.sdkUiActivity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = ClipData.newPlainText("ID", CommonDataDepot.loginResultLiveData.value!!.platformUId)
        cm.setPrimaryClip(clipData)
        MgToast.showLongTimeToast(
            SdkUiActivity.sdkUiActivity!!,
            ResourceUtil.findStringByName("platformUId_copy")
        )
    }

    override fun close() {
        SdkUiActivity.sdkUiActivity?.finish()
    }

    override fun openChangePwdPage() {
        // Password change is allowed for PT platform accounts, or for any account that has an
        // email. For example, a non-PT login with email "" gets the "incompatible" toast and no
        // page opens.
        if (CommonDataDepot.loginResultLiveData.value?.platformId != PlatformDef.PT.platformId
            && CommonDataDepot.loginResultLiveData.value?.email.isNullOrBlank()
        ) {
            MgToast.showLongTimeToast(
                SdkUiActivity.sdkUiActivity!!,
                ResourceUtil.findStringByName("userCenter_change_pwd_incompatible")
            )
            return
        }
        sdkUiViewModel.showFragment(SdkUiActivity.sdkUiActivity!!, "TAG_PAGE_CHANGEPWD")
    }

    override fun openBindPhonePage() {
        // An account that already has a phone only gets a toast. Otherwise the page opens only
        // after a usable area list exists.
        if (CommonDataDepot.loginResultLiveData.value?.phone.isNullOrBlank()) {
            // The cached area list is reused only if it was fetched for the current language and
            // regions. If either differs, or nothing is cached, the list is fetched again.
            if (CommonDataDepot.areaResult == null || CommonDataDepot.areaResult!!.language != BasicInfo.instance.language
                || CommonDataDepot.areaResult!!.regions != BasicInfo.instance.regions
            ) {
                // The loading indicator is shown before the task runs and hidden first thing in
                // the result callback, so it closes on both success and failure.
                RunnableHandler.runWithCoroutine(null, {
                    MgXLoading.showLoading(SdkUiActivity.sdkUiActivity!!)
                }, getAreaTask(), {
                    MgXLoading.hideLoading()
                    if (it.res.isSuccess) {
                        CommonDataDepot.areaResult = it
                        // Stamping the current language and regions onto the result lets the check
                        // above pass on the next call.
                        CommonDataDepot.areaResult!!.language = BasicInfo.instance.language
                        CommonDataDepot.areaResult!!.regions = BasicInfo.instance.regions
                        // Re-enters this method, which now finds a matching cache and opens the
                        // bind-phone page.
                        openBindPhonePage()
                    } else if (!TextUtils.isEmpty(it.res.msg)) {
                        MgToast.showLongTimeToast(
                            ContextUtil.getCurrentActivity(),
                            it.res.msg!!
                        )
                    } else {
                        MgToast.showLongTimeToast(
                            ContextUtil.getCurrentActivity(),
                            CommonStatusCode.FAIL_NORESPONE.des
                        )
                    }
                })
                // Returns here so the page opens only from the callback, after the fetch succeeds.
                return
            }
            sdkUiViewModel.showFragment(SdkUiActivity.sdkUiActivity!!, "TAG_PAGE_BINDPHONE")
        } else {
            MgToast.showLongTimeToast(
                SdkUiActivity.sdkUiActivity!!,
                ResourceUtil.findStringByName("userCenter_tips_phone_bound")
            )
        }
    }

    /**
     * Fetches the phone area list that the bind-phone page offers.
     */
    private fun getAreaTask(): suspend () -> AreaResult = {
        UserTaskPresenter.getArea(CommonDataDepot.loginResultLiveData.value!!.authToken)
    }

    override fun openBindPtPage() {
        // Binding a PT account is offered only while the login has no email. The flag tells the
        // bind page that it was opened from the user center.
        if (CommonDataDepot.loginResultLiveData.value?.email.isNullOrBlank()) {
            val bundle = Bundle()
            bundle.putBoolean("isFromUserCenter", true)
            sdkUiViewModel.showFragment(SdkUiActivity.sdkUiActivity!!, "TAG_PAGE_BINDPT", bundle)
        } else {
            MgToast.showLongTimeToast(
                SdkUiActivity.sdkUiActivity!!,
                ResourceUtil.findStringByName("userCenter_tips_bindPt_bound")
            )
        }
    }

    override fun switchAccount() {
        // Switching account is just a logout through the shared SDK presenter.
        SdkUiPresenter.instance.logout()
    }

    override fun openCsPage() {
        sdkUiViewModel.showFragment(SdkUiActivity.sdkUiActivity!!, "TAG_PAGE_CSCENTER")
    }

    override fun openWebPay() {
        // A null address does nothing. An address containing "facebook.com" goes to SDKBrowser,
        // and any other address opens in the in-app web view page.
        val url = CommonDataDepot.configLiveData.value!!.webPlayAddress
        if (url != null) {
            if (url.contains("facebook.com")) {
                SDKBrowser.openUrl(SdkUiActivity.sdkUiActivity!!, url)
            } else {
                openWebView(url)
            }
        }
    }

    private fun openWebView(url: String) {
        // Collects device, app and session fields into one map that is serialized as JSON.
        val map = HashMap<String, Any?>()
        map["gameId"] = BasicInfo.instance.gameId
        map["channelId"] = BasicInfo.instance.channelId
        map["channelIdSecond"] = BasicInfo.instance.channelIdSecond
        map["sdkVersion"] = BasicInfo.instance.sdkVersion
        map["terminal"] = BasicInfo.instance.terminal
        map["manufacturer"] = BasicInfo.instance.manufacturer
        map["model"] = BasicInfo.instance.model
        map["adjustAdId"] = BasicInfo.instance.adjustAdId
        map["versionName"] = BasicInfo.instance.versionName
        map["packageName"] = BasicInfo.instance.packageName
        map["language"] = BasicInfo.instance.language
        map["regions"] = BasicInfo.instance.regions

        map["platformUId"] = CommonDataDepot.loginResultLiveData.value!!.platformUId
        map["platformToken"] = CommonDataDepot.loginResultLiveData.value!!.platformToken
        map["authToken"] = CommonDataDepot.loginResultLiveData.value!!.authToken
        val roleInfo: RoleInfo? = CommonDataDepot.roleInfoLiveData.value
        // Server and role fields are added only after the game has reported role info, so the JSON
        // omits them before that.
        if (roleInfo != null) {
            map["serverId"] = roleInfo.serverId
            map["serverName"] = roleInfo.serverName
            map["roleId"] = roleInfo.roleId
            map["roleName"] = roleInfo.roleName
            map["roleLevel"] = roleInfo.roleLevel
            map["vipLevel"] = roleInfo.vipLevel
        }
        // The parameters travel as a compressed, Base64-encoded JSON in the "data" query parameter
        val data = Base64Coder.compressAndEncode(GsonUtil.instance.toJson(map), true).let {
            // The Base64 output is URL-encoded because characters such as +, / and = would
            // otherwise be changed inside a query string.
            URLEncoder.encode(it, Charsets.UTF_8.name())
        }
        var webUrl = StringBuilder(url)
        // Chooses the separator so that any existing query is kept: an address with "?" gets
        // "&data=…" and one without gets "?data=…".
        if (url.contains("?")) {
            webUrl.append("&data=$data")
        } else {
            webUrl.append("?data=$data")
        }
        if (!webUrl.startsWith("http")) {
            webUrl = StringBuilder("https://$webUrl")
        }

        val bundle = Bundle()
        bundle.putString("url", webUrl.toString())
        // Logs the address without the data parameter. The full URL reaches the web view page only
        // through the bundle.
        MgLog.d("webUrl:$url")
        sdkUiViewModel.showFragment(SdkUiActivity.sdkUiActivity!!, "TAG_PAGE_WEBVIEW", bundle)
    }

}
