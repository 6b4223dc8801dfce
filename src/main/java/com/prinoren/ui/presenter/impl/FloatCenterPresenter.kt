/*
 * Drives the floating user center page: initView wires every button of the fragment and fills its
 * account labels from the login, config and role data held in CommonDataDepot. Entry buttons swap
 * the home content panel for an inner panel showing one sub-view (service, gift, setting or
 * WhatsApp), and the inner back button restores the home panel. initView stores the fragment and
 * may start getVipPoint, whose success path calls setVipPoint to fill the VIP views and set
 * mPoint, which the WhatsApp buttons then check. Link actions either pass an address to SDKBrowser
 * or open an in-SDK web view page whose URL carries a compressed, encoded data parameter with
 * device, login and role fields.
 */
package com.prinoren.ui.presenter.impl

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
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
import com.prinoren.core.ui.widget.PixelationTextView
import com.prinoren.core.widget.MgToast
import com.prinoren.core.widget.MgXLoading
import com.prinoren.task.CommonDataDepot
import com.prinoren.task.UserTaskPresenter
import com.prinoren.task.VipTaskPresenter
import com.prinoren.task.bean.response.VipPointResult
import com.prinoren.ui.R
import com.prinoren.ui.SdkUiActivity
import com.prinoren.ui.SdkUiPresenter
import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.FloatCenterFragment
import com.prinoren.ui.model.FloatCenterPageData
import com.prinoren.ui.presenter.IFloatCenterPresenter

import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.Locale

/**
 * sdkUiViewModel is used for all page changes in this class, through showFragment and
 * onBackPressed.
 */
class FloatCenterPresenter(override val sdkUiViewModel: SdkUiViewModel, override val floatCenterPageData: FloatCenterPageData) : IFloatCenterPresenter {

    /**
     * Filled in initView from the first part of the configured value; it stays empty when that
     * value has fewer than two parts, and copyWhatsappID then does nothing.
     */
    private var whatsAppId: String = ""

    /**
     * Set by initView; setVipPoint touches views only when this is non-null.
     */
    private var mFloatCenterFragment:FloatCenterFragment? = null

    private var mVipPointResult: VipPointResult? = null

    /**
     * Null until setVipPoint runs; both WhatsApp click checks read null as 0 points.
     */
    private var mPoint: Float? = null
    /**
     * Caches the first non-blank gift code, so later taps copy it again without a new request.
     */
    private var mGiftCode: String? = null

    /**
     * Needs a login result (the !! throws without one). The platform name is lowercased with the
     * default locale and joined to "nickname_" to pick a string resource; a platform named Guest
     * would look up nickname_guest.
     */
    private fun getPlatformTypeDes() : String {
        val loginResult = CommonDataDepot.loginResultLiveData.value!!
        val platformDef = PlatformDef.getPlatformDefById(loginResult.platformId)
        val platformName = platformDef.platformName.lowercase(Locale.getDefault())
        return String.format(ResourceUtil.findStringByName("userCenter_platformType_des"), ResourceUtil.findStringByName("nickname_$platformName"))
    }

    /**
     * Unlike getPlatformTypeDes this reads the login result with a safe call, so a missing result
     * or UId is formatted as the text null.
     */
    private fun getPlatformUIdDes() : String {
        return String.format(ResourceUtil.findStringByName("userCenter_platformUId_des"), CommonDataDepot.loginResultLiveData.value?.platformUId)
    }

    /**
     * A null or empty phone shows the unbound text in the same format slot.
     */
    private fun parsePhone(phone: String?): String {
        return String.format(ResourceUtil.findStringByName("userCenter_phone_des"), if (TextUtils.isEmpty(phone)) ResourceUtil.findStringByName("userCenter_phone_unbound") else phone)
    }


    /**
     * Same pattern as parsePhone: a null or empty email shows the unbound text.
     */
    private fun parseEmail(email: String?): String {
        return String.format(ResourceUtil.findStringByName("userCenter_email_des"), if (TextUtils.isEmpty(email)) ResourceUtil.findStringByName("userCenter_email_unbound") else email)
    }

    /**
     * Must run before setVipPoint can show anything, because it stores the fragment. Several
     * branches read the login result and config with !!, so both have to be loaded before the page
     * opens.
     */
    override fun initView(floatCenterFragment: FloatCenterFragment) {
        mFloatCenterFragment = floatCenterFragment
        // whatsAppId is configured as "<id>|<QR code content>"
        val whatsAppInfo = CommonDataDepot.configLiveData.value?.whatsAppId?.split("|")
        // Kept local: it is only used to draw the QR bitmap further down.
        var whatsAppQrCode = ""
        // A value of "abc|def" gives id "abc" and QR text "def". A value with no separator leaves
        // both empty, and parts after the second are ignored.
        if ((whatsAppInfo?.size ?: 0) >= 2) {
            whatsAppId = whatsAppInfo?.get(0) ?: ""
            whatsAppQrCode = whatsAppInfo?.get(1) ?: ""
        }
        val contentView = floatCenterFragment.findView(R.id.contentPanel)
        val inner:View? = floatCenterFragment.findView(R.id.floatCenter_inner)
        val innerHome: PixelationTextView? = floatCenterFragment.findViewById(R.id.floatCenter_inner_title)
        var back:View? = floatCenterFragment.findView(R.id.back)
        if (back != null) {
            back.setOnClickListener { sdkUiViewModel.onBackPressed() }
        }
        val service:View? = floatCenterFragment.findView(R.id.floatCenter_serviceCenter)
        val gift:View? = floatCenterFragment.findView(R.id.floatCenter_giftCenter)
        val setting:View? = floatCenterFragment.findView(R.id.floatCenter_settingCenter)
        val whatsapp:View? = floatCenterFragment.findView(R.id.floatCenter_whatsapp)
        val innerBack:View? = floatCenterFragment.findView(R.id.floatCenter_inner_back)
        // Hides all four sub-views, not only the open one. The entry buttons show their own
        // sub-view without hiding the others, so this reset keeps a single sub-view visible on the
        // next entry.
        if (innerBack != null) {
            innerBack.setOnClickListener {
                contentView?.setVisibility(View.VISIBLE)
                inner?.setVisibility(View.GONE)
                back?.setVisibility(View.VISIBLE)
                service?.setVisibility(View.GONE)
                gift?.setVisibility(View.GONE)
                setting?.setVisibility(View.GONE)
                whatsapp?.setVisibility(View.GONE)
            }
        }
        // Each entry button follows the same steps: hide home and back, set the inner title, show
        // the inner panel and its own sub-view.
        val btnService:View? = floatCenterFragment.findView(R.id.floatCenter_service)
        if (btnService != null) {
            btnService.setOnClickListener {
                contentView?.setVisibility(View.GONE)
                innerHome?.text = ResourceUtil.findStringByName("floatCenter_service")
                inner?.setVisibility(View.VISIBLE)
                back?.setVisibility(View.GONE)
                service?.setVisibility(View.VISIBLE)
            }
        }
        val btnGift:View? = floatCenterFragment.findView(R.id.floatCenter_gift)
        // The gift entry appears only when a role with both roleId and serverId exists and the
        // config has non-empty gift details and a non-empty VIP level list. These are the
        // role-view conditions below, plus the gift details check.
        if (btnGift != null) {
            val roleInfo = CommonDataDepot.roleInfoLiveData.value
            if (roleInfo != null) {
                val vipPoints = CommonDataDepot.configLiveData.value?.vipPoints
                val details = CommonDataDepot.configLiveData.value?.giftDetails ?: ""
                val show = !TextUtils.isEmpty(details) && vipPoints != null && vipPoints.isNotEmpty() && !TextUtils.isEmpty(roleInfo.roleId) && !TextUtils.isEmpty(roleInfo.serverId)
                if (show) {
                    btnGift.setVisibility(View.VISIBLE)
                } else {
                    btnGift.setVisibility(View.GONE)
                }
            } else {
                btnGift.setVisibility(View.GONE)
            }
            btnGift.setOnClickListener {
                contentView?.setVisibility(View.GONE)
                innerHome?.text = ResourceUtil.findStringByName("floatCenter_gift")
                inner?.setVisibility(View.VISIBLE)
                back?.setVisibility(View.GONE)
                gift?.setVisibility(View.VISIBLE)
            }
        }
        val btnSetting:View? = floatCenterFragment.findView(R.id.floatCenter_setting)
        if (btnSetting != null) {
            btnSetting.setOnClickListener {
                contentView?.setVisibility(View.GONE)
                innerHome?.text = ResourceUtil.findStringByName("floatCenter_setting")
                inner?.setVisibility(View.VISIBLE)
                back?.setVisibility(View.GONE)
                setting?.setVisibility(View.VISIBLE)
            }
        }
        // The single WhatsApp button is shown only when the login result has no web play address.
        // The !! needs a login result.
        val btnWhatsapp:View? = floatCenterFragment.findView(R.id.vip_btn_whatsapp_single)
        if (btnWhatsapp != null) {
            val loginResult = CommonDataDepot.loginResultLiveData.value!!
            val webPlayAddress = loginResult.webPlayAddress
            if (webPlayAddress.isNullOrBlank()) {
                btnWhatsapp.setVisibility(View.VISIBLE)
            } else {
                btnWhatsapp.setVisibility(View.GONE)
            }
            btnWhatsapp.setOnClickListener {

                val configResult = CommonDataDepot.configLiveData.value
                val vipLevel = configResult?.vipPoints?.getOrNull(0)
                // The feature needs at least the vipExp of the first level. mPoint is only filled
                // by setVipPoint after getVipPoint succeeds, and that only runs when the role view
                // is shown; until then the points count as 0.
                if ((vipLevel?.vipExp ?: 0).toFloat() > (mPoint ?: 0f)) {
                    // VIP level too low for this feature
                    MgToast.showLongTimeToast(SdkUiActivity.getSdkUiActivity()!!, ResourceUtil.findStringByName("vipCenter_vip_tips"))
                    return@setOnClickListener
                }

                // Reached only when the points meet the first level's vipExp. Equal values pass
                // because the check uses strict greater-than.
                contentView?.setVisibility(View.GONE)
                back?.setVisibility(View.GONE)
                innerHome?.text = ResourceUtil.findStringByName("vipCenter_vip_service")
                inner?.setVisibility(View.VISIBLE)
                whatsapp?.setVisibility(View.VISIBLE)
            }
        }
        // Tapping the UId label copies it to the clipboard through copyID.
        val platformUIdDes:PixelationTextView? = floatCenterFragment.findViewById("platformUIdDes")
        if (platformUIdDes != null) {
            platformUIdDes.setOnClickListener { copyID() }
            platformUIdDes.setHtml(getPlatformUIdDes())
        }
        val platformTypeDes:PixelationTextView? = floatCenterFragment.findViewById("platformTypeDes")
        if (platformTypeDes != null) {
            platformTypeDes.setHtml(getPlatformTypeDes())
        }
        // Tied to the fragment's lifecycle, so email and phone are redrawn each time the login
        // result changes while the page is active, including after a bind page updates it.
        CommonDataDepot.loginResultLiveData.observe(floatCenterFragment) { loginResult ->
            if (loginResult == null) {
                return@observe
            }
            val contentViewEmail = floatCenterFragment.findViewById("emailDes") as PixelationTextView?
            contentViewEmail?.setHtml(parseEmail(loginResult.email))
            val contentViewPhone = floatCenterFragment.findViewById("phoneDes") as PixelationTextView?
            contentViewPhone?.setHtml(parsePhone(loginResult.phone))
        }
        // Decided once from the store-platform constant. It hides the email label and the
        // switch-account button, and the variable is reused later for the notice button.
        var hide = PlatformDef.OPPO == PlatformDef.STOREPLATFORM
        val contentViewEmail = floatCenterFragment.findView("emailDes")
        if (hide) {
            contentViewEmail?.setVisibility(View.GONE)
        } else {
            contentViewEmail?.setVisibility(View.VISIBLE)
        }
        val btnPlay:View? = floatCenterFragment.findView("floatCenter_play")
        if (btnPlay != null) {
            // Hidden only when currentVersion is blank and floatActivity is exactly false. A null
            // floatActivity fails the == false test, so the play entry is still shown.
            val hidePlay = CommonDataDepot.configLiveData.value!!.currentVersion.isNullOrBlank() && CommonDataDepot.loginResultLiveData.value!!.floatActivity == false
            if (hidePlay) {
                btnPlay.visibility = View.GONE
            } else {
                btnPlay.visibility = View.VISIBLE
                val activity = floatCenterFragment.findView("vip_btn_activity")
                // openWebPay does nothing unless floatActivity is true, so this button can be
                // visible yet inactive.
                activity?.setOnClickListener { openWebPay() }
                val whatsApp = floatCenterFragment.findView("vip_btn_whatsapp")
                // Applies the same first-level VIP check as the single WhatsApp button before
                // showing the WhatsApp sub-view.
                whatsApp?.setOnClickListener {
                    val configResult = CommonDataDepot.configLiveData.value
                    val vipLevel = configResult?.vipPoints?.getOrNull(0)
                    if ((vipLevel?.vipExp ?: 0).toFloat() > (mPoint ?: 0f)) {
                        // VIP level too low for this feature
                        MgToast.showLongTimeToast(SdkUiActivity.getSdkUiActivity()!!, ResourceUtil.findStringByName("vipCenter_vip_tips"))
                        return@setOnClickListener
                    }

                    contentView?.setVisibility(View.GONE)
                    back?.setVisibility(View.GONE)
                    innerHome?.text = ResourceUtil.findStringByName("vipCenter_vip_service")
                    inner?.setVisibility(View.VISIBLE)
                    whatsapp?.setVisibility(View.VISIBLE)
                }
            }
        }
        val btnAccount = floatCenterFragment.findView("floatCenter_switch")
        if (btnAccount != null) {
            // When hidden the button also gets no click listener.
            if (hide) btnAccount.visibility = View.GONE
            else btnAccount.setOnClickListener { switchAccount() }
        }
        val community = floatCenterFragment.findView(R.id.vipCenter_vip_fb_community)
        community?.setOnClickListener { openCommunity() }
        val manual = floatCenterFragment.findView(R.id.vipCenter_vip_fb_fans)
        manual?.setOnClickListener { openManualCs() }

        val discord = floatCenterFragment.findView(R.id.vipCenter_vip_discord)
        discord?.setOnClickListener { openDiscordCommunity() }

        // openBindPtPages fetches a gift code when an email is bound, and opens the bind page
        // otherwise.
        val bindPt = floatCenterFragment.findView(R.id.vip_btn_bind)
        bindPt?.setOnClickListener { openBindPtPages() }
        val centerContact = floatCenterFragment.findView(R.id.vip_btn_more)
        centerContact?.setOnClickListener { openManualCs() }

        val bindBtn = floatCenterFragment.findView(R.id.vipCenter_bind_account)
        bindBtn?.setOnClickListener { openBindPtPage() }
        val bindPhoneBtn = floatCenterFragment.findView(R.id.vipCenter_bind_phone)
        bindPhoneBtn?.setOnClickListener { openBindPhonePage() }

        val changePwdBtn = floatCenterFragment.findView(R.id.vipCenter_change_pwd)
        changePwdBtn?.setOnClickListener { openChangePwdPage() }
        val agreementServiceBtn = floatCenterFragment.findView(R.id.vipCenter_agreement_service)
        // The flag strings are matched case-insensitively in showAgreement to choose the
        // configured address.
        agreementServiceBtn?.setOnClickListener { showAgreement("termsofservice", ResourceUtil.findStringByName("agreement_service")) }
        val agreementPrivacyBtn = floatCenterFragment.findView(R.id.vipCenter_agreement_privacy)
        agreementPrivacyBtn?.setOnClickListener { showAgreement("privacypolicy", ResourceUtil.findStringByName("agreement_privacy")) }

        val delBtn = floatCenterFragment.findView(R.id.vipCenter_csCenter_del_self)
        delBtn?.setOnClickListener { openDelSelf() }

        val btnNotice = floatCenterFragment.findView(R.id.floatCenter_activity)
        if (btnNotice != null) {
            // hide is reassigned here: the notice entry is hidden only when both currentVersion
            // and gamePopAddress are blank. The listener is attached either way.
            hide = CommonDataDepot.configLiveData.value!!.currentVersion.isNullOrBlank() &&
                    CommonDataDepot.configLiveData.value!!.gamePopAddress.isNullOrBlank()
            if (hide) btnNotice.visibility = View.GONE
            else btnNotice.visibility = View.VISIBLE
            btnNotice.setOnClickListener { showNotice() }
        }

        var view = floatCenterFragment.findViewById(R.id.vip_gift_detail) as TextView?
        if (view != null) {
            view.text = CommonDataDepot.configLiveData.value?.giftDetails
        }
        // With no QR text a null bitmap clears the image; otherwise a 300-size code is drawn by
        // CodeUtils.
        val imgWhatsapp = floatCenterFragment.findViewById(R.id.vip_whatsapp_qrcode) as ImageView?
        if (imgWhatsapp != null) {
            imgWhatsapp.setImageBitmap(if (whatsAppQrCode.isNotEmpty()) CodeUtils.createQRCode(whatsAppQrCode, 300) else null)
        }
        view = floatCenterFragment.findViewById(R.id.vip_whatsapp_id) as TextView?
        if (view != null) {
            // Shows an empty id inside the format when none was configured.
            view.text = String.format(ResourceUtil.findStringByName("vipCenter_vip_whatsapp"), whatsAppId)
        }
        val copyWhatsapp = floatCenterFragment.findViewById(R.id.vip_whatsapp_copy) as Button?
        if (copyWhatsapp != null) {
            copyWhatsapp.setOnClickListener { copyWhatsappID() }
        }

        // The role view is shown, and points are fetched, only for a role with roleId and serverId
        // and a non-empty VIP level list. In every other case mPoint stays null, so the WhatsApp
        // checks see 0 points.
        val role = CommonDataDepot.roleInfoLiveData.value
        if (role != null) {
            MgLog.d(GsonUtil.getInstance().toJson(CommonDataDepot.roleInfoLiveData.value))
            val vipPoints = CommonDataDepot.configLiveData.value?.vipPoints
            if (vipPoints != null && vipPoints.isNotEmpty()
                    && !TextUtils.isEmpty(role.roleId)
                    && !TextUtils.isEmpty(role.serverId)) {
                val roleView = floatCenterFragment.findView(R.id.floatCenter_roleView)
                if (roleView != null) {
                    roleView.visibility = View.VISIBLE
                }
                // Runs in a coroutine, so the VIP views are filled later by setVipPoint.
                getVipPoint()
            } else {
                val roleView = floatCenterFragment.findView(R.id.floatCenter_roleView)
                if (roleView != null) {
                    roleView.visibility = View.GONE
                }
            }
        } else {
            val roleView = floatCenterFragment.findView(R.id.floatCenter_roleView)
            if (roleView != null) {
                roleView.visibility = View.GONE
            }
        }
    }

    /**
     * Needs loaded config (!!). A null address or an uninitialized game activity makes the tap do
     * nothing, with no message.
     */
    fun openCommunity() {
        val configResult = CommonDataDepot.configLiveData.value!!
        val url = configResult.communityAddress
        if (url != null && ContextUtil.isGameActivityInitialized()) {
            SDKBrowser.openUrl(ContextUtil.getGameActivity(), url)
        }
    }

    /**
     * Same guard as openCommunity, using the Discord community address.
     */
    fun openDiscordCommunity() {
        val configResult = CommonDataDepot.configLiveData.value!!
        val url = configResult.communityDiscordAddress
        if (url != null && ContextUtil.isGameActivityInitialized()) {
            SDKBrowser.openUrl(ContextUtil.getGameActivity(), url)
        }
    }

    /**
     * Also reached from the "more" button in the VIP area. Same guard as openCommunity.
     */
    fun openManualCs() {
        val configResult = CommonDataDepot.configLiveData.value!!
        val url = configResult.manualCsAddress
        if (url != null && ContextUtil.isGameActivityInitialized()) {
            SDKBrowser.openUrl(ContextUtil.getGameActivity(), url)
        }
    }
    // Copy the platform user ID
    override fun copyID() {
        // Requires both the SDK UI activity and a login result; the clip is labelled "ID".
        val clipboardManager = SdkUiActivity.getSdkUiActivity()!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val loginResult = CommonDataDepot.loginResultLiveData.value!!
        val clipData = ClipData.newPlainText("ID", loginResult.platformUId)
        clipboardManager.setPrimaryClip(clipData)
        MgToast.showLongTimeToast(SdkUiActivity.getSdkUiActivity()!!, ResourceUtil.findStringByName("platformUId_copy"))
    }

    /**
     * Does nothing while whatsAppId is empty. It reuses the platform-ID copy toast text.
     */
    fun copyWhatsappID() {
        if (whatsAppId.isNotEmpty()) {
            val clipboardManager = SdkUiActivity.getSdkUiActivity()!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newPlainText("ID", whatsAppId)
            clipboardManager.setPrimaryClip(clipData)
            MgToast.showLongTimeToast(SdkUiActivity.getSdkUiActivity()!!, ResourceUtil.findStringByName("platformUId_copy"))
        }
    }

    /**
     * A safe call, so this does nothing when no SDK UI activity exists.
     */
    override fun close() {
        SdkUiActivity.getSdkUiActivity()?.finish()
    }

    /**
     * && binds tighter than ||, so the page opens for a PT-platform login or for any login with a
     * bound email. A non-PT login without an email gets the incompatible toast.
     */
    override fun openChangePwdPage() {
        val loginResult = CommonDataDepot.loginResultLiveData.value
        if (loginResult != null && loginResult.platformId == PlatformDef.PT.platformId || !CommonDataDepot.loginResultLiveData.value?.email.isNullOrBlank()) {
            sdkUiViewModel.showFragment(SdkUiActivity.getSdkUiActivity()!!, "TAG_PAGE_CHANGEPWD")
        } else {
            MgToast.showLongTimeToast(SdkUiActivity.getSdkUiActivity()!!, ResourceUtil.findStringByName("userCenter_change_pwd_incompatible"))
        }
    }

    /**
     * Proceeds only when there is no login result or its phone is blank. A cached area result is
     * reused only if its language and regions match the current BasicInfo; otherwise it is fetched
     * again.
     */
    override fun openBindPhonePage() {
        val loginResult = CommonDataDepot.loginResultLiveData.value
        if (loginResult == null || loginResult.phone.isNullOrBlank()) {
            if (CommonDataDepot.areaResult != null && CommonDataDepot.areaResult!!.language == BasicInfo.getInstance().language && CommonDataDepot.areaResult!!.regions == BasicInfo.getInstance().regions) {
                sdkUiViewModel.showFragment(SdkUiActivity.getSdkUiActivity()!!, "TAG_PAGE_BINDPHONE")
            } else {
                // Shows loading, requests the area list with the login's auth token (the !! needs
                // a login result), then handles the result on completion.
                RunnableHandler.runWithCoroutine(null, { MgXLoading.showLoading(SdkUiActivity.getSdkUiActivity()!!) },
                        { UserTaskPresenter.getArea(CommonDataDepot.loginResultLiveData.value!!.authToken) },
                        { getAreaResult ->
                            MgXLoading.hideLoading()
                            if (getAreaResult.res.isSuccess) {
                                CommonDataDepot.areaResult = getAreaResult
                                // Stamping the current language and regions makes the cache match
                                // on the next check.
                                CommonDataDepot.areaResult!!.language = BasicInfo.getInstance().language
                                CommonDataDepot.areaResult!!.regions = BasicInfo.getInstance().regions
                                // The recursive call now finds a matching cache and opens the
                                // bind-phone page without another request.
                                openBindPhonePage()
                            } else if (!TextUtils.isEmpty(getAreaResult.res.msg)) {
                                MgToast.showLongTimeToast(ContextUtil.getCurrentActivity(), getAreaResult.res.msg!!)
                            } else {
                                MgToast.showLongTimeToast(ContextUtil.getCurrentActivity(), CommonStatusCode.FAIL_NORESPONE.des)
                            }
                        })
            }
        } else {
            MgToast.showLongTimeToast(SdkUiActivity.getSdkUiActivity()!!, ResourceUtil.findStringByName("userCenter_tips_phone_bound"))
        }
    }

    /**
     * Unlike openBindPtPage, a bound email here leads to the gift code rather than a "bound"
     * toast.
     */
    fun openBindPtPages() {
        val loginResult = CommonDataDepot.loginResultLiveData.value
        if (loginResult != null && !loginResult.email.isNullOrBlank()) {
            getGift()
        } else {
            val bundle = Bundle()
            bundle.putBoolean("isFromUserCenter", true)
            sdkUiViewModel.showFragment(SdkUiActivity.getSdkUiActivity()!!, "TAG_PAGE_BINDPT", bundle)
        }
    }

    /**
     * Makes the request only while no code is cached. A successful response with a blank code
     * shows nothing and caches nothing, so the next tap asks again.
     */
    fun getGift() {
        if (mGiftCode == null) {
            RunnableHandler.runWithCoroutine(
                    null,
                    { MgXLoading.showLoading(SdkUiActivity.getSdkUiActivity()!!) },
                        {  VipTaskPresenter.getGift() },
                    WeakReference(sdkUiViewModel),
                    { result, viewModel ->
                        MgXLoading.hideLoading()
                        if (result.res.isSuccess) {
                            if (!result.giftCode.isNullOrBlank()) {
                                mGiftCode = result.giftCode
                                copyGiftCode(result.giftCode!!)
                            }
                        } else if (!TextUtils.isEmpty(result.res.msg)) {
                            MgToast.showLongTimeToast(ContextUtil.getCurrentActivity(), result.res.msg!!)
                        } else {
                            MgToast.showLongTimeToast(ContextUtil.getCurrentActivity(), CommonStatusCode.FAIL_NORESPONE.des)
                        }
                    })
        } else {
            copyGiftCode(mGiftCode!!)
        }
    }

    /**
     * Copies the code and shows it inside the copy toast text.
     */
    fun copyGiftCode(giftCode: String) {
        val clipboardManager = SdkUiActivity.getSdkUiActivity()!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = ClipData.newPlainText("ID", giftCode)
        clipboardManager.setPrimaryClip(clipData)
        MgToast.showLongTimeToast(SdkUiActivity.getSdkUiActivity()!!,
             String.format(ResourceUtil.findStringByName("vipCenter_gift_copy"), giftCode))
    }

    /**
     * A bound email only shows a toast. Otherwise the PT bind page opens with isFromUserCenter set
     * so it knows its caller.
     */
    override fun openBindPtPage() {
        val loginResult = CommonDataDepot.loginResultLiveData.value
        if (loginResult != null && !loginResult.email.isNullOrBlank()) {
            MgToast.showLongTimeToast(SdkUiActivity.getSdkUiActivity()!!, ResourceUtil.findStringByName("userCenter_tips_bindPt_bound"))
        } else {
            val bundle = Bundle()
            bundle.putBoolean("isFromUserCenter", true)
            sdkUiViewModel.showFragment(SdkUiActivity.getSdkUiActivity()!!, "TAG_PAGE_BINDPT", bundle)
        }
    }

    /**
     * Delegates to the shared presenter's logout.
     */
    override fun switchAccount() {
        SdkUiPresenter.getInstance().logout()
    }

    override fun openCsPage() {
        sdkUiViewModel.showFragment(SdkUiActivity.getSdkUiActivity()!!, "TAG_PAGE_CSCENTER")
    }

    /**
     * Acts only when floatActivity is true. A platfromAddress containing facebook.com goes to
     * SDKBrowser; any other address opens in the in-SDK web view with the data parameter added.
     */
    override fun openWebPay() {
        if (CommonDataDepot.loginResultLiveData.value!!.floatActivity == true) {
            val loginResult = CommonDataDepot.loginResultLiveData.value
            val url = loginResult?.platfromAddress
            if (url != null) {
                if (url.contains("facebook.com")) {
                    SDKBrowser.openUrl(SdkUiActivity.getSdkUiActivity()!!, url)
                } else {
                    openWebView(url)
                }
            }
        }
    }

    /**
     * Shows loading while the points are fetched.
     */
    override fun getVipPoint() {
        RunnableHandler.runWithCoroutine(
                null,
                { MgXLoading.showLoading(SdkUiActivity.getSdkUiActivity()!!) },
                { VipTaskPresenter.getVipPoint() },
                WeakReference(sdkUiViewModel),
                { result, viewModel ->
                    MgXLoading.hideLoading()
                    if (result.res.isSuccess) {
                        mVipPointResult = result
                        setVipPoint(result.vipPoints)
                    } else {
                        // On failure the page is left before the error toast, which shows the
                        // server message or the generic no-response text.
                        sdkUiViewModel.onBackPressed()
                        if (!TextUtils.isEmpty(result.res.msg)) {
                            MgToast.showLongTimeToast(ContextUtil.getCurrentActivity(), result.res.msg!!)
                        } else {
                            MgToast.showLongTimeToast(ContextUtil.getCurrentActivity(), CommonStatusCode.FAIL_NORESPONE.des)
                        }
                    }
                })
    }

    /**
     * The list is read as levels in rising vipExp order: the entry before the next level is the
     * current one. With levels at 100, 500 and 1000 exp and 300 points, the next level is 500's,
     * the low and current labels are 100's level, the target reads "500" and progress is
     * (300-100)*100/(500-100) = 50.
     */
    override fun setVipPoint(point: Float) {
        mPoint = point
        val vipPoints = CommonDataDepot.configLiveData.value?.vipPoints
        var vipLow = ResourceUtil.findStringByName("vipCenter_vip_normal_user")
        var vipCurLevel = ResourceUtil.findStringByName("vipCenter_vip_normal_user")
        var vipHighLevel = ResourceUtil.findStringByName("vipCenter_vip_vip_user")
        var vipMember = ResourceUtil.findStringByName("vipCenter_vip_vip")
        var progress = 0
        var needPointTotal = "MAX"
        if (vipPoints != null) {
            // The first level whose vipExp is strictly above the points. Each vipExp must be
            // non-null because of the !!.
            var nextLevel = vipPoints.find { level -> level.vipExp!! > point }
            val vipHighExp = nextLevel?.vipExp ?: 0
            var vipLowExp = 0
            // This first value is what the index 0 case keeps: 50 points against a first level of
            // 100 gives 50. When no level is higher, vipHighExp is 0 and the -1 branch replaces
            // the result.
            progress = ((point - vipLowExp) * 100 / vipHighExp).toInt()
            needPointTotal = vipHighExp.toString()
            // indexOf gives -1 when nextLevel is null, meaning the points reach every level.
            when (vipPoints.indexOf(nextLevel)) {
                // Below the first level the default normal-user and VIP-user labels stay, and the
                // target is the first level's exp.
                0 -> {
                }
                - 1 -> {
                    // Points exceed every level: show the top level as full
                    nextLevel = vipPoints.last()
                    // Reads the level below the last one; with a single level the low label keeps
                    // the normal-user text. With levels [100, 500, 1000] and 1200 points, the
                    // labels read 500's level up to 1000's level, the bar is full and the target
                    // shows "MAX".
                    if (vipPoints.size > 1) vipLow = vipPoints[vipPoints.indexOf(nextLevel) - 1].vipLevel ?: ""
                    vipCurLevel = nextLevel.vipLevel ?: ""
                    vipHighLevel = vipCurLevel
                    needPointTotal = "MAX"
                    vipMember = vipCurLevel
                    progress = 100
                }
                else -> {
                    // Progress is measured between the previous level's exp and the next one's,
                    // not from zero.
                    vipLow = vipPoints[vipPoints.indexOf(nextLevel) - 1].vipLevel ?: ""
                    vipCurLevel = vipLow
                    vipHighLevel = nextLevel?.vipLevel ?: ""
                    vipLowExp = vipPoints[vipPoints.indexOf(nextLevel) - 1].vipExp ?: 0
                    needPointTotal = vipHighExp.toString()
                    progress = ((point - vipLowExp) * 100 / (vipHighExp - vipLowExp)).toInt()
                    vipMember = vipCurLevel
                }
            }
            // Without a stored fragment the computed values are dropped, although mPoint is
            // already set.
            if (mFloatCenterFragment != null) {
                var view = mFloatCenterFragment!!.findViewById(R.id.vip_gold_text) as TextView?
                if (view != null) {
                    view.text = vipMember
                }
                var progressText = mFloatCenterFragment!!.findViewById(R.id.vip_level_exp_progress) as PixelationTextView?
                if (progressText != null) {
                    // Whole point values are printed without a decimal part.
                    progressText.text = formatFloat(point)
                }
                progressText = mFloatCenterFragment!!.findViewById(R.id.vip_level_exp_progress_next) as PixelationTextView?
                if (progressText != null) {
                    progressText.text = String.format(ResourceUtil.findStringByName("vipCenter_vip_progress"), needPointTotal)
                }
                val vipAccountLevel = mFloatCenterFragment!!.findViewById(R.id.vip_account_level) as TextView?
                if (vipAccountLevel != null) {
                    vipAccountLevel.text = String.format(ResourceUtil.findStringByName("vipCenter_vip_level"), vipCurLevel)
                }
                val progressPercent = mFloatCenterFragment!!.findViewById(R.id.progress_seek) as PixelationTextView?
                val progressShadow = mFloatCenterFragment!!.findViewById(R.id.progress_seek_shadow) as PixelationTextView?
                if (progressPercent != null) {
                    progressPercent.text = String.format("%d%%", progress)
                    // The shadow's horizontal bias follows the percentage, so 50 puts it in the
                    // middle of its constraints. The cast needs the shadow view to be present.
                    val layoutParams = progressShadow?.layoutParams as ConstraintLayout.LayoutParams
                    layoutParams.horizontalBias = progress / 100f
                    progressShadow?.layoutParams = layoutParams
                }
                val curVip = mFloatCenterFragment!!.findViewById(R.id.vip_level_cur) as TextView?
                if (curVip != null) {
                    curVip.text = vipLow
                }
                val nextVip = mFloatCenterFragment!!.findViewById(R.id.vip_level_next) as TextView?
                if (nextVip != null) {
                    nextVip.text = vipHighLevel
                }
            }
        }
    }

    /**
     * 300.0 prints as "300" and 12.5 as "12.5".
     */
    private fun formatFloat(f: Float): String =
            if (f % 1 == 0f) f.toInt().toString() else f.toString()

    /**
     * Needs loaded config. A null cancel address does nothing; a facebook.com address opens in
     * SDKBrowser, any other in the in-SDK web view with the data parameter.
     */
    fun openDelSelf() {
        val configResult = CommonDataDepot.configLiveData.value!!
        val url = configResult.cancelUserAddress
        if (url != null) {
            if (url.contains("facebook.com")) {
                SDKBrowser.openUrl(SdkUiActivity.getSdkUiActivity()!!, url)
            } else {
                openWebView(url)
            }
        }
    }

    /**
     * A flag that matches neither name still opens the agreement page, with an empty bundle.
     */
    fun showAgreement(flag: String, text: String) {
        val bundle = Bundle()
        if ("termsofservice".equals(flag, ignoreCase = true)) {
            val configResult = CommonDataDepot.configLiveData.value!!
            bundle.putString("url", configResult.serviceAddress)
            bundle.putString("title", text)
        } else if ("privacypolicy".equals(flag, ignoreCase = true)) {
            val configResult = CommonDataDepot.configLiveData.value!!
            bundle.putString("url", configResult.privacyAddress)
            bundle.putString("title", text)
        }
        sdkUiViewModel.showFragment(SdkUiActivity.getSdkUiActivity()!!, "TAG_PAGE_AGREEMENT", bundle)
    }

    /**
     * Does nothing without config or a game pop address.
     */
    fun showNotice() {
        val configResult = CommonDataDepot.configLiveData.value
        if (configResult != null) {
            val url = configResult.gamePopAddress
            if (url != null) {
                val bundle = Bundle()
                // The suffix is appended to the address as is, so an address ending in pop/
                // becomes pop/vertical in portrait and pop/horizontal otherwise.
                if (ContextUtil.getCurrentActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    bundle.putString("url", "${url}vertical")
                } else {
                    bundle.putString("url", "${url}horizontal")
                }
                sdkUiViewModel.showFragment(SdkUiActivity.getSdkUiActivity()!!, "TAG_PAGE_NOTICE", bundle)
            }
        }
    }

    /**
     * Collects device, game and login fields, plus role fields only when a role is set. They are
     * serialized to JSON, compressed and encoded by Base64Coder, then URL-encoded as UTF-8 so the
     * result fits in a query value. Needs a login result.
     */
    private fun openWebView(url: String) {
        val args = HashMap<String, Any?>()
        args["gameId"] = BasicInfo.getInstance().gameId
        args["channelId"] = BasicInfo.getInstance().channelId
        args["channelIdSecond"] = BasicInfo.getInstance().channelIdSecond
        args["sdkVersion"] = BasicInfo.getInstance().sdkVersion
        args["terminal"] = BasicInfo.getInstance().terminal
        args["manufacturer"] = BasicInfo.getInstance().manufacturer
        args["model"] = BasicInfo.getInstance().model
        args["adjustAdId"] = BasicInfo.getInstance().adjustAdId
        args["versionName"] = BasicInfo.getInstance().versionName
        args["packageName"] = BasicInfo.getInstance().packageName
        args["language"] = BasicInfo.getInstance().language
        args["regions"] = BasicInfo.getInstance().regions
        args["platformUId"] = CommonDataDepot.loginResultLiveData.value!!.platformUId
        args["platformToken"] = CommonDataDepot.loginResultLiveData.value!!.platformToken
        args["authToken"] = CommonDataDepot.loginResultLiveData.value!!.authToken
        val roleInfo = CommonDataDepot.roleInfoLiveData.value
        if (roleInfo != null) {
            args["serverId"] = roleInfo.serverId
            args["serverName"] = roleInfo.serverName
            args["roleId"] = roleInfo.roleId
            args["roleName"] = roleInfo.roleName
            args["roleLevel"] = roleInfo.roleLevel
            args["vipLevel"] = roleInfo.vipLevel
        }
        val encodedData = URLEncoder.encode(Base64Coder.compressAndEncode(GsonUtil.getInstance().toJson(args), true), Charsets.UTF_8.name())
        var newUrl = StringBuilder(url)
        // Adds the data parameter with & when the address already has a query, or with ? when it
        // has none.
        if (url.contains("?")) newUrl.append("&data=$encodedData")
        else newUrl.append("?data=$encodedData")
        val webUrl = if (!newUrl.startsWith("http")) "https://$newUrl" else newUrl.toString()
        val bundle = Bundle()
        bundle.putString("url", webUrl)
        // The data parameter carries login tokens, so only the base address is logged
        MgLog.d("webUrl:" + url)
        // The full URL, including the data parameter, goes only into the bundle for the web view
        // page.
        sdkUiViewModel.showFragment(SdkUiActivity.getSdkUiActivity()!!, "TAG_PAGE_WEBVIEW", bundle)
    }
}
