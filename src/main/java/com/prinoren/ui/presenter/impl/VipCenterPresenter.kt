/*
 * Drives the VIP center screen: initView wires tab switching, back handling and link buttons on
 * the fragment, fills the account and WhatsApp text from CommonDataDepot's config and login data,
 * and starts a point request. The point result goes to setVipPoint, which picks the current and
 * next tier from the configured vipPoints list and writes level names, progress text and a
 * percentage into the views. Point, gift code and WhatsApp id are kept as presenter state, so
 * later taps (the WhatsApp gate, gift copy, ID copy) reuse them. initView must run first so that
 * setVipPoint has a fragment to write into. The other actions open pages through sdkUiViewModel or
 * external addresses through SDKBrowser, and the web pay page gets session and role data appended
 * as an encoded query parameter.
 */
package com.prinoren.ui.presenter.impl

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.prinoren.browser.SDKBrowser
import com.prinoren.core.common.bean.BasicInfo
import com.prinoren.core.common.constant.CommonStatusCode
import com.prinoren.core.common.constant.PlatformDef
import com.prinoren.core.common.util.Base64Coder
import com.prinoren.core.common.util.CodeUtils
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.core.common.util.MgLog
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.common.util.RunnableHandler
import com.prinoren.core.common.util.http.GsonUtil
import com.prinoren.core.ui.widget.PixelationCheckedTextView
import com.prinoren.core.ui.widget.PixelationTextView
import com.prinoren.core.widget.MgToast
import com.prinoren.core.widget.MgXLoading
import com.prinoren.task.CommonDataDepot
import com.prinoren.task.VipTaskPresenter
import com.prinoren.task.bean.response.GiftResult
import com.prinoren.task.bean.response.VipPoint
import com.prinoren.task.bean.response.VipPointResult
import com.prinoren.ui.R
import com.prinoren.ui.SdkUiActivity
import com.prinoren.ui.SdkUiPresenter
import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.VipCenterFragment
import com.prinoren.ui.model.VipCenterPageData
import com.prinoren.ui.presenter.IVipCenterPresenter
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.HashMap
import kotlin.text.Charsets

/**
 * Both constructor values come from the interface; sdkUiViewModel handles page changes and back
 * navigation, and every asynchronous request is tied to it through a WeakReference.
 */
class VipCenterPresenter(override val sdkUiViewModel: SdkUiViewModel, override val vipCenterPageData: VipCenterPageData) :
    IVipCenterPresenter {

    /**
     * Set by initView; setVipPoint only updates views while this is non-null, so a point result
     * that arrives before initView is stored but not shown.
     */
    private var mVipCenterFragment: VipCenterFragment? = null

    /**
     * Caches the first non-blank gift code from a successful request, so that later gift taps copy
     * it again without a new request.
     */
    private var mGiftCode: String? = null

    /**
     * Last point passed to setVipPoint; the WhatsApp button treats a null here as 0.
     */
    private var mPoint: Float? = null

    /**
     * Holds only a successful point response; initView checks it to decide whether to request
     * points.
     */
    private var mVipPointResult: VipPointResult? = null

    /**
     * Filled in initView from the first part of the configured value; it stays empty when the
     * value has fewer than two parts, and then copyID does nothing.
     */
    private var whatsAppId = ""
    override fun initView(vipCenterFragment: VipCenterFragment) {
        mVipCenterFragment = vipCenterFragment
        // the configured value has the form "whatsAppId|qrCodeContent"
        var qrCodeContent = ""
        val waIds = CommonDataDepot.configLiveData.value?.whatsAppId?.split("|")
        waIds?.let {
            // With fewer than two parts, both the id and the QR content stay empty; any parts
            // after the second are ignored.
            if (it.size >= 2) {
                whatsAppId = waIds?.get(0) ?: ""
                qrCodeContent = waIds?.get(1) ?: ""
            }
        }
        val tab_gift = vipCenterFragment.findViewById<PixelationCheckedTextView>(R.id.vip_tab_gift)
        val tab_service = vipCenterFragment.findViewById<PixelationCheckedTextView>(R.id.vip_tab_service)
        val tab_contact = vipCenterFragment.findViewById<PixelationCheckedTextView>(R.id.vip_tab_contactus)
        val content_gift = vipCenterFragment.findView<View>(R.id.vip_view_gift)
        val content_service = vipCenterFragment.findView<View>(R.id.vip_view_service)
        val content_contact = vipCenterFragment.findView<View>(R.id.vip_view_contactus)
        val content_whatsapp=vipCenterFragment.findView<View>(R.id.vip_view_whatsapp)
        val vip_btn_back = vipCenterFragment.findView<View?>(R.id.back)
        // The back button first closes an open WhatsApp panel and returns to the service view;
        // only when that panel is hidden does it leave the page.
        vip_btn_back?.setOnClickListener {
            if(content_whatsapp!=null&&content_whatsapp.visibility==View.VISIBLE){
                content_service?.visibility=View.VISIBLE
                content_whatsapp.visibility=View.GONE
            }else{
                sdkUiViewModel.onBackPressed()
            }
        }
        // The three tabs are mutually exclusive: each one checks itself, unchecks the other two,
        // shows only its own content and always hides the WhatsApp panel.
        tab_gift?.setOnClickListener {
            tab_gift.isChecked=true
            tab_service?.isChecked=false
            tab_contact?.isChecked=false
            content_gift?.visibility=View.VISIBLE
            content_service?.visibility=View.GONE
            content_contact?.visibility=View.GONE
            content_whatsapp?.visibility=View.GONE
        }
        tab_service?.setOnClickListener {
            tab_gift?.isChecked=false
            tab_service?.isChecked=true
            tab_contact?.isChecked=false
            content_gift?.visibility=View.GONE
            content_service?.visibility=View.VISIBLE
            content_contact?.visibility=View.GONE
            content_whatsapp?.visibility=View.GONE
        }
        tab_contact?.setOnClickListener {
            tab_gift?.isChecked=false
            tab_service?.isChecked=false
            tab_contact?.isChecked=true
            content_gift?.visibility=View.GONE
            content_service?.visibility=View.GONE
            content_contact?.visibility=View.VISIBLE
            content_whatsapp?.visibility=View.GONE
        }
        // Example: if the first tier's vipExp is 100 and mPoint is 80, then 100 > 80 and a toast
        // is shown; with mPoint 100 the panel opens, because equal counts as reached.
        vipCenterFragment.findView<View>(R.id.vip_btn_whatsapp)?.setOnClickListener {
            val initRes = CommonDataDepot.configLiveData.value
            val vipPointLimit = initRes?.vipPoints?.getOrNull(0)?.vipExp;
            // The WhatsApp panel opens only once the point reaches the first tier's vipExp. Below
            // that, a toast is shown and the service view stays in place. Points not yet loaded
            // count as 0.
            if ((vipPointLimit ?: 0).toFloat() > (mPoint ?: 0f)) {
                MgToast.showLongTimeToast(
                    SdkUiActivity.sdkUiActivity!!,
                    ResourceUtil.findStringByName("vipCenter_vip_tips")
                )
            } else {
                content_service?.visibility=View.GONE
                content_whatsapp?.visibility=View.VISIBLE
            }
        }
        // With no bound email this opens the bind page; with an email bound it requests or copies
        // the gift code.
        vipCenterFragment.findView<View>(R.id.vip_btn_bind)?.setOnClickListener {
            openBindPtPage()
        }
        vipCenterFragment.findView<View>(R.id.vip_btn_more)?.setOnClickListener {
            openManualCs()
        }
        vipCenterFragment.findView<View>(R.id.vip_btn_activity)?.setOnClickListener {
            openManualCs()
        }
        vipCenterFragment.findView<View>(R.id.vipCenter_vip_fb_community)?.setOnClickListener {
            openCommunity()
        }
        vipCenterFragment.findView<View>(R.id.vipCenter_vip_fb_fans)?.setOnClickListener {
            openManualCs()
        }
        vipCenterFragment.findView<View>(R.id.vipCenter_vip_discord)?.setOnClickListener {
            openDiscordCommunity()
        }
        vipCenterFragment.findView<View?>(R.id.vip_whatsapp_copy)?.setOnClickListener {
            copyID()
        }
        val qrcode = vipCenterFragment.findViewById<ImageView>(R.id.vip_whatsapp_qrcode)
        // The QR bitmap is built only from non-empty content; otherwise the image is set to null.
        qrcode?.setImageBitmap(
            if (qrCodeContent.length > 0) CodeUtils.createQRCode(
                qrCodeContent,
                300
            ) else null
        )
        val giftDetails = vipCenterFragment.findViewById<TextView>(R.id.vip_gift_detail)
        giftDetails?.text=CommonDataDepot.configLiveData.value?.giftDetails
        val wa_tvId = vipCenterFragment.findViewById<TextView>(R.id.vip_whatsapp_id)
        // The string resource is used as a format pattern filled with whatsAppId, which may be
        // empty.
        wa_tvId?.text = ResourceUtil.findStringByName("vipCenter_vip_whatsapp").format(whatsAppId)
        val acc_tvId = vipCenterFragment.findViewById<TextView>(R.id.vip_account_id)
        acc_tvId?.text =
            ResourceUtil.findStringByName("vipCenter_vip_id").format(CommonDataDepot.loginResultLiveData.value?.platformUId)
        // Points are requested only while no successful result is held, so calling initView again
        // on this presenter after a success makes no new request.
        mVipPointResult ?: getVipPoint()
    }

    /**
     * Each call returns a new suspending lambda for RunnableHandler.runWithCoroutine to run; the
     * same applies to giftTask below.
     */
    private fun vipPointTask(): suspend () -> VipPointResult = { VipTaskPresenter.getVipPoint() }

    private fun giftTask(): suspend () -> GiftResult = { VipTaskPresenter.getGift() }

    /**
     * The callback hides the loading indicator before checking the response. On success it stores
     * the result and passes vipPoints to setVipPoint.
     */
    override fun getVipPoint() {
        RunnableHandler.runWithCoroutine(null, { MgXLoading.showLoading(SdkUiActivity.sdkUiActivity!!) },
            vipPointTask(), WeakReference(sdkUiViewModel), { vipPointResult, _ ->
                MgXLoading.hideLoading()
                if (vipPointResult.res.isSuccess) {
                    mVipPointResult = vipPointResult
                    vipPointResult?.vipPoints?.let {
                        setVipPoint(it)
                    }
                } else {
                    // On failure the page is closed first, and then the server message is shown,
                    // or the no-response status text when that message is empty.
                    sdkUiViewModel.onBackPressed()
                    if (!TextUtils.isEmpty(vipPointResult.res.msg)) {
                        MgToast.showLongTimeToast(ContextUtil.getCurrentActivity(), vipPointResult.res.msg!!)
                    } else {
                        MgToast.showLongTimeToast(
                            ContextUtil.getCurrentActivity(),
                            CommonStatusCode.FAIL_NORESPONE.des
                        )
                    }
                }

            })
    }

    /**
     * Tiers are searched in list order, so the list is assumed to be sorted by vipExp ascending.
     * Example with vipExp 100, 500 and 1000: point 50 matches tier 0 and gives 50%; point 300
     * matches tier 1, the previous tier's exp is 100, and (300-100)*100/(500-100) gives 50%; point
     * 1200 matches no tier and shows MAX.
     */
    override fun setVipPoint(point: Float) {
        mPoint = point
        val reqInitResult = CommonDataDepot.configLiveData.value
        val vipPoints: List<VipPoint>? = reqInitResult?.vipPoints
        var curLevelS: String = ResourceUtil.findStringByName("vipCenter_vip_normal_user")
        var levelText: String = ResourceUtil.findStringByName("vipCenter_vip_normal_user")
        var nextLevelS: String = ResourceUtil.findStringByName("vipCenter_vip_vip_user")
        var goldText: String = ResourceUtil.findStringByName("vipCenter_vip_vip")
        // The default of 100 is kept only for the highest level, where nothing is computed.
        var bias: Int = 100
        var targetText = ""
        // With no configured tiers, mPoint is still stored but no view is touched.
        if (vipPoints.isNullOrEmpty()) return
        vipPoints.apply {
            // The first tier whose vipExp is strictly above the point is the next target; a point
            // equal to a tier's exp counts as having reached it.
            val targetP = find { point < it.vipExp!! }
            val target = (targetP?.vipExp ?: 0)
            targetText = target.toString()

            // With no target, the last tier is the current level and curLevelS becomes the tier
            // before it; with a single tier, curLevelS keeps the normal-user text.
            if (indexOf(targetP) == -1) {  // 等级最高
                val curP = last()
                if (size > 1) curLevelS = get(indexOf(curP) - 1).vipLevel ?: ""
                levelText = curP?.vipLevel ?: ""
                nextLevelS = curP?.vipLevel ?: ""
                targetText = "MAX"
                goldText = levelText

            } else if (indexOf(targetP) == 0) {  //初始等级且未到达升级目标，0/XXXX
                // Below the first tier, the level texts keep their normal-user defaults and the
                // progress is measured from 0, for example 30 of 120 gives 25.
                bias = ((point - 0) * 100f / target).toInt()
            } else {

                // For a middle target, the tier just before it is the current level and the
                // progress covers only the span between the two exp values.
                val curP = get(indexOf(targetP) - 1)
                curLevelS = curP.vipLevel ?: ""
                levelText = curP.vipLevel ?: ""
                nextLevelS = targetP?.vipLevel ?: ""
                val curExp = curP.vipExp ?: 0
                targetText = target.toString()
                // The integer truncation drops the fraction: 33.9 becomes 33.
                bias = ((point - curExp) * 100f / (target - curExp)).toInt()
                goldText = levelText
            }
        }
        if (mVipCenterFragment != null) {
            mVipCenterFragment!!.findViewById<TextView>(R.id.vip_gold_text)?.text = goldText
            //显示进度
            val v = mVipCenterFragment!!.findViewById<PixelationTextView>(R.id.vip_level_exp_progress)
            v?.setText(formatFloat(point))
            mVipCenterFragment!!.findViewById<PixelationTextView>(R.id.vip_level_exp_progress_next)?.apply {
                text = ResourceUtil.findStringByName("vipCenter_vip_progress").format(targetText)
            }

            //显示vip等级
            mVipCenterFragment!!.findViewById<TextView>(R.id.vip_account_level)?.apply {
                text = ResourceUtil.findStringByName("vipCenter_vip_level").format(levelText)
            }
            //百分比进度
            val progressText = mVipCenterFragment!!.findViewById<PixelationTextView>(R.id.progress_seek)
            val progressTextShadow = mVipCenterFragment!!.findViewById<PixelationTextView>(R.id.progress_seek_shadow)
            if (progressText != null) {
                // Shows the percentage, for example 50 as "50%".
                progressText.text = "%d%%".format(bias)

                val params = progressTextShadow?.layoutParams as ConstraintLayout.LayoutParams
                // Maps the percentage to the constraint bias of the shadow text, for example 50 to
                // 0.5, which positions it along the bar.
                params.horizontalBias = bias / 100f
                progressTextShadow?.layoutParams = params
            }
            //对应的vip级别进度
            mVipCenterFragment!!.findViewById<TextView>(R.id.vip_level_cur)?.text = curLevelS
            mVipCenterFragment!!.findViewById<TextView>(R.id.vip_level_next)?.apply {
                text = nextLevelS
            }
        }
    }

    /**
     * Whole values print without a decimal part (12.0 as "12"); other values use Float.toString
     * (12.5 as "12.5").
     */
    private fun formatFloat(value: Float): String {
        if (value % 1 == 0f) {  // 判断是否为整数
            return value.toInt().toString()  // 返回整数部分
        } else {
            return value.toString()  // 返回原始的浮点数
        }
    }

    /**
     * Copies only a non-empty id, under the clip label "ID", and then confirms with a toast.
     */
    override fun copyID() {
        if (whatsAppId.length > 0) {
            val clipboardManager: ClipboardManager =
                SdkUiActivity.sdkUiActivity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboardManager.setPrimaryClip(ClipData.newPlainText("ID", whatsAppId))
            MgToast.showLongTimeToast(
                SdkUiActivity.sdkUiActivity!!,
                ResourceUtil.findStringByName("platformUId_copy")
            )
        }
    }

    /**
     * Copies the given code under the clip label "ID" and fills the code into the confirmation
     * toast text.
     */
    override fun copyGiftCode(giftCode: String) {
        val clipboardManager: ClipboardManager =
            SdkUiActivity.sdkUiActivity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.setPrimaryClip(ClipData.newPlainText("ID", giftCode))
        MgToast.showLongTimeToast(
            SdkUiActivity.sdkUiActivity!!, ResourceUtil.findStringByName("vipCenter_gift_copy").format(giftCode)
        )
    }

    /**
     * Finishes the host activity if one is set; nothing happens when it is null.
     */
    override fun close() {
        SdkUiActivity.sdkUiActivity?.finish()
    }

    override fun openChangePwdPage() {
        //如果是PT登录或当前账号绑定PT显示改密码页
        if (CommonDataDepot.loginResultLiveData.value?.platformId == PlatformDef.PT.platformId
            || !CommonDataDepot.loginResultLiveData.value?.email.isNullOrBlank()
        ) {
            // Reached when the login platform is PT or when an email is bound; other accounts get
            // the incompatible toast.
            sdkUiViewModel.showFragment(SdkUiActivity.sdkUiActivity!!, "TAG_PAGE_CHANGEPWD")
        } else {
            MgToast.showLongTimeToast(
                SdkUiActivity.sdkUiActivity!!,
                ResourceUtil.findStringByName("userCenter_change_pwd_incompatible")
            )
        }
    }

    override fun openBindPtPage() {
        // A null or blank email sends the user to the bind page, marked as opened from the user
        // center.
        if (CommonDataDepot.loginResultLiveData.value?.email.isNullOrBlank()) {
            Bundle().apply {
                putBoolean("isFromUserCenter", true)
                sdkUiViewModel.showFragment(SdkUiActivity.sdkUiActivity!!, "TAG_PAGE_BINDPT", this@apply)
            }
        } else {
            getGift()
        }
    }

    /**
     * The gift code is requested at most until the first non-blank code arrives; after that, each
     * call copies the cached code.
     */
    override fun getGift() {
        if (mGiftCode != null) {
            copyGiftCode(mGiftCode!!)
        } else {
            RunnableHandler.runWithCoroutine(null, { MgXLoading.showLoading(SdkUiActivity.sdkUiActivity!!) },
                giftTask(), WeakReference(sdkUiViewModel), { gift, _ ->
                    MgXLoading.hideLoading()
                    if (gift.res.isSuccess) {
                        // A successful response with a blank code does nothing, and mGiftCode
                        // stays null, so the next tap sends a new request.
                        if (!gift.giftCode.isNullOrBlank()) {
                            gift.giftCode?.let {
                                mGiftCode = it
                                copyGiftCode(it)
                            }
                        }
                    } else {
                        // Errors show the server message, or the no-response status text when that
                        // message is empty.
                        if (!TextUtils.isEmpty(gift.res.msg)) {
                            MgToast.showLongTimeToast(ContextUtil.getCurrentActivity(), gift.res.msg!!)
                        } else {
                            MgToast.showLongTimeToast(
                                ContextUtil.getCurrentActivity(),
                                CommonStatusCode.FAIL_NORESPONE.des
                            )
                        }
                    }

                })
        }
    }

    /**
     * Delegates to the shared presenter's logout.
     */
    override fun switchAccount() {
        SdkUiPresenter.instance.logout()
    }

    override fun openCsPage() {
        sdkUiViewModel.showFragment(SdkUiActivity.sdkUiActivity!!, "TAG_PAGE_CSCENTER")
    }

    /**
     * This and the two methods below open their configured address only when it is non-null; a
     * null address makes the tap do nothing.
     */
    override fun openCommunity() {
        CommonDataDepot.configLiveData.value!!.communityAddress?.also {
            SDKBrowser.openUrl(SdkUiActivity.sdkUiActivity!!, it)
        }
    }

    override fun openDiscordCommunity() {
        CommonDataDepot.configLiveData.value!!.communityDiscordAddress?.also {
            SDKBrowser.openUrl(SdkUiActivity.sdkUiActivity!!, it)
        }
    }

    override fun openManualCs() {
        CommonDataDepot.configLiveData.value!!.manualCsAddress?.also {
            SDKBrowser.openUrl(SdkUiActivity.sdkUiActivity!!, it)
        }

    }

    /**
     * Addresses containing "facebook.com" open through SDKBrowser as they are; all other addresses
     * go to the in-app web view page with session data appended.
     */
    @Throws(UnsupportedEncodingException::class)
    override fun openWebPay() {
        CommonDataDepot.configLiveData.value!!.webPlayAddress?.also {
            if (it.contains("facebook.com")) {
                SDKBrowser.openUrl(SdkUiActivity.sdkUiActivity!!, it)
            } else {
                openWebView(it)
            }
        }
    }

    /**
     * Collects device and app fields from BasicInfo and the login tokens into a map, serializes it
     * to JSON, passes it through Base64Coder.compressAndEncode and URL-encodes the result as
     * UTF-8, then appends it as the data query parameter. The resulting address is passed to the
     * web view fragment under the key "url".
     */
    @Throws(UnsupportedEncodingException::class)
    private fun openWebView(url: String) {
        val params: HashMap<String, Any?> = HashMap()
        params["gameId"] = BasicInfo.instance.gameId
        params["channelId"] = BasicInfo.instance.channelId
        params["channelIdSecond"] = BasicInfo.instance.channelIdSecond
        params["sdkVersion"] = BasicInfo.instance.sdkVersion
        params["terminal"] = BasicInfo.instance.terminal
        params["manufacturer"] = BasicInfo.instance.manufacturer
        params["model"] = BasicInfo.instance.model
        params["adjustAdId"] = BasicInfo.instance.adjustAdId
        params["versionName"] = BasicInfo.instance.versionName
        params["packageName"] = BasicInfo.instance.packageName
        params["language"] = BasicInfo.instance.language
        params["regions"] = BasicInfo.instance.regions
        params["platformUId"] = CommonDataDepot.loginResultLiveData.value!!.platformUId
        params["platformToken"] =
            CommonDataDepot.loginResultLiveData.value!!.platformToken
        params["authToken"] = CommonDataDepot.loginResultLiveData.value!!.authToken
        // Role and server fields are added only once role info has been set; otherwise the map
        // holds only device and login data.
        if (CommonDataDepot.roleInfoLiveData.value != null) {
            params["serverId"] = CommonDataDepot.roleInfoLiveData.value!!.serverId
            params["serverName"] = CommonDataDepot.roleInfoLiveData.value!!.serverName
            params["roleId"] = CommonDataDepot.roleInfoLiveData.value!!.roleId
            params["roleName"] = CommonDataDepot.roleInfoLiveData.value!!.roleName
            params["roleLevel"] = CommonDataDepot.roleInfoLiveData.value!!.roleLevel
            params["vipLevel"] = CommonDataDepot.roleInfoLiveData.value!!.vipLevel
        }
        val data = URLEncoder.encode(
            Base64Coder.compressAndEncode(
                GsonUtil.instance.toJson(params),
                true
            ), Charsets.UTF_8.name()
        )
        var builder = StringBuilder(url)
        // Uses "&" when the address already has a query string, so the existing parameters are
        // kept, and "?" otherwise.
        if (url.contains("?")) {
            builder.append("&data=" + data)
        } else {
            builder.append("?data=" + data)
        }
        var webUrl = builder.toString()
        // An address with no scheme gets an https prefix; one starting with http or https is left
        // as it is.
        if (!webUrl.startsWith("http")) {
            webUrl = "https://$webUrl"
        }
        val bundle = Bundle()
        bundle.putString("url", webUrl)
        // the data parameter carries the session tokens, so only the base address is logged
        MgLog.d("webUrl:$url")
        sdkUiViewModel.showFragment(
            SdkUiActivity.sdkUiActivity!!, "TAG_PAGE_WEBVIEW",
            bundle
        )
    }
}
