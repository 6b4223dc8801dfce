/*
 * Builds the login home screen in one of two ways: it hides the panel and starts the single login
 * named by the loginBox config, or it wires the agreement link, the agreement checkbox and one
 * button per login platform. Each button's visibility comes from the ui.login config when it
 * exists, and otherwise from the store platform constant. All login buttons go through
 * choiceLoginWay, which checks the lock flag and acceptAgreement before calling
 * sdkUiViewModel.thirdLogin. Agreement links open the agreement page through showAgreement, and
 * initView must run first because it sets acceptAgreement.
 */
package com.prinoren.ui.presenter.impl

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.MutableLiveData
import com.prinoren.core.common.constant.PlatformDef
import com.prinoren.core.common.inf.IThirdAuthPresenter
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.common.util.RunnableHandler
import com.prinoren.core.ui.widget.PixelationCheckBox
import com.prinoren.core.ui.widget.PixelationLinearLayout
import com.prinoren.core.ui.widget.PixelationTextView
import com.prinoren.core.widget.MgToast
import com.prinoren.task.CommonDataDepot
import com.prinoren.ui.SdkUiActivity
import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.LoginHomeFragment
import com.prinoren.ui.presenter.ILoginHomePresenter
import java.lang.ref.WeakReference

/**
 * acceptAgreement is shared with the caller: initView writes it from the checkbox, and
 * choiceLoginWay reads it to decide whether a login may start.
 */
class LoginHomePresenter(override val sdkUiViewModel: SdkUiViewModel,override val acceptAgreement: MutableLiveData<Boolean>):ILoginHomePresenter{

    //记录开关锁状态
    private var isLock: WeakReference<Boolean>? = null
    /**
     * Held weakly so that this presenter does not keep the fragment reachable after the fragment
     * goes away.
     */
    private var weakFragment: WeakReference<LoginHomeFragment>? = null
    /**
     * Throttle flag for the agreement toast: a null or cleared reference means no toast is in its
     * three-second window, so the next blocked tap may show one again.
     */
    private var isAgreementTipsShowing: WeakReference<Boolean>? = null

    override fun initView(loginHomeFragment: LoginHomeFragment){
        weakFragment = WeakReference(loginHomeFragment)
        val thirdLoginDef = CommonDataDepot.sdkConfigLiveData.value?.ui?.loginBox
        // When loginBox names a platform that useLoginBox accepts, the content panel is hidden and
        // that login starts at once. The early return means no listeners or button visibility are
        // set up in that case. A null loginBox is passed to the lookup as an empty name.
        if(IThirdAuthPresenter.useLoginBox(thirdLoginDef)){//跳过登录页面，直接登录
            loginHomeFragment.findViewById<PixelationLinearLayout>("contentPanel")?.visibility = View.GONE
            choiceLoginWay(PlatformDef.getPlatformDefByName(thirdLoginDef?:""))
            return
        }
        //显示登录入口
        val loginConfig = CommonDataDepot.sdkConfigLiveData.value?.ui?.login
        val tvAg = loginHomeFragment.findViewById<PixelationTextView>("lb_agreement")
        tvAg?.setOnHtmlClickListener(object :PixelationTextView.OnHtmlClickListener{
            override fun onHtmlClick(flag: String, text: String) {
                // Link clicks are sent to the presenter held by sdkUiViewModel, so the lock check
                // in showAgreement still applies.
                sdkUiViewModel.loginHomePresenter.showAgreement(flag, text)
            }
        })
        val cbAg = loginHomeFragment.findViewById<PixelationCheckBox>("checkbox_agreement")
        if(cbAg != null){
            // Copies the checkbox's starting state before the listener is attached, so
            // acceptAgreement is correct even if the user never toggles the box.
            acceptAgreement.value = cbAg.isChecked
            cbAg.setOnCheckedChangeListener { pixelationCheckBox, isChecked ->
                acceptAgreement.value = isChecked
            }
        }else{
            // A layout without the checkbox counts as accepted, so choiceLoginWay never blocks on
            // the agreement.
            acceptAgreement.value = true
        }
        //华为
        val hw = loginHomeFragment.findView("btn_login_hms")
        if(hw != null){
            hw.setOnClickListener { view ->
                choiceLoginWay(PlatformDef.HUAWEI)
            }
            // Every button below uses the same rule. With a login config, the flag must be exactly
            // true, so a null or false flag hides the button. Without a config, the store platform
            // decides.
            if (loginConfig != null) {
                hw.visibility = if(loginConfig.huawei == true) View.VISIBLE else View.GONE
            }else{
                // For example, on a HUAWEI store build with no login config, the HUAWEI, Google,
                // Facebook and platform buttons show, but guest stays hidden because HUAWEI is
                // missing from its list.
                hw.visibility = if (PlatformDef.STOREPLATFORM == PlatformDef.HUAWEI) View.VISIBLE else View.GONE
            }
        }
        //谷歌
        val gp = loginHomeFragment.findView("btn_login_google")
        if(gp != null){
            gp.setOnClickListener { view ->
                choiceLoginWay(PlatformDef.GP)
            }
            if (loginConfig != null) {
                gp.visibility = if(loginConfig.google== true) View.VISIBLE else View.GONE
            }else{
                gp.visibility = if (PlatformDef.STOREPLATFORM == PlatformDef.HUAWEI || PlatformDef.STOREPLATFORM == PlatformDef.GP || PlatformDef.STOREPLATFORM == PlatformDef.NAVER || PlatformDef.STOREPLATFORM == PlatformDef.NOWGG) View.VISIBLE else View.GONE
            }
        }
       //FaceBook
        val fb = loginHomeFragment.findView("btn_login_facebook")
        if(fb != null){
            fb.setOnClickListener { view ->
                choiceLoginWay(PlatformDef.FB)
            }
            if (loginConfig != null) {
                fb.visibility = if(loginConfig.facebook== true) View.VISIBLE else View.GONE
            }else{
                fb.visibility = if (PlatformDef.STOREPLATFORM == PlatformDef.HUAWEI ||  PlatformDef.STOREPLATFORM == PlatformDef.GP || PlatformDef.STOREPLATFORM == PlatformDef.NAVER  || PlatformDef.STOREPLATFORM == PlatformDef.NOWGG) View.VISIBLE else View.GONE
            }
        }
        // 平台账号
        val tooye = loginHomeFragment.findView("btn_login_platform")
        if(tooye != null){
            tooye.setOnClickListener { view ->
                choiceLoginWay(PlatformDef.PT)
            }
            if (loginConfig != null) {
                tooye.visibility = if(loginConfig.platform== true) View.VISIBLE else View.GONE
            }else{
                tooye.visibility = if (PlatformDef.STOREPLATFORM == PlatformDef.HUAWEI || PlatformDef.STOREPLATFORM == PlatformDef.GP  || PlatformDef.STOREPLATFORM == PlatformDef.NAVER  || PlatformDef.STOREPLATFORM == PlatformDef.NOWGG) View.VISIBLE else View.GONE
            }
        }
        //游客登录
        val visitor = loginHomeFragment.findView("btn_login_guest")
        if(visitor != null){
            visitor.setOnClickListener { view ->
                choiceLoginWay(PlatformDef.GUEST)
            }
            if (loginConfig != null) {
                visitor.visibility = if(loginConfig.guest== true) View.VISIBLE else View.GONE
            }else{
                // Guest is the only config-less list that leaves out HUAWEI. It covers only GP,
                // NAVER and NOWGG.
                visitor.visibility = if (PlatformDef.STOREPLATFORM == PlatformDef.GP  || PlatformDef.STOREPLATFORM == PlatformDef.NAVER || PlatformDef.STOREPLATFORM == PlatformDef.NOWGG) View.VISIBLE else View.GONE
            }
        }
        //OPPO
        val oppo = loginHomeFragment.findView("btn_login_oppo")
        if(oppo != null){
            oppo.setOnClickListener { view ->
                choiceLoginWay(PlatformDef.OPPO)
            }
            if (loginConfig != null) {
                oppo.visibility = if(loginConfig.oppo == true) View.VISIBLE else View.GONE
            }else{
                oppo.visibility = if (PlatformDef.STOREPLATFORM == PlatformDef.OPPO) View.VISIBLE else View.GONE
            }
        }
        //QOO
        val qoo = loginHomeFragment.findView("btn_login_qoo")
        if(qoo != null){
            qoo.setOnClickListener { view ->
                choiceLoginWay(PlatformDef.QOO)
            }
            if (loginConfig != null) {
                qoo.visibility = if(loginConfig.qoo == true) View.VISIBLE else View.GONE
            }else{
                qoo.visibility = if (PlatformDef.STOREPLATFORM == PlatformDef.QOO) View.VISIBLE else View.GONE
            }
        }
        //NAVER
        val naver = loginHomeFragment.findView("btn_login_naver")
        if(naver != null){
            naver.setOnClickListener { view ->
                choiceLoginWay(PlatformDef.NAVER)
            }
            if (loginConfig != null) {
                naver.visibility = if(loginConfig.naver== true) View.VISIBLE else View.GONE
            }else{
                // Without a config, Naver shows only on a NAVER store build and only when
                // currentVersion is null or empty. A non-empty version hides it.
                naver.visibility =
                    if (PlatformDef.STOREPLATFORM == PlatformDef.NAVER)
                        if(TextUtils.isEmpty(CommonDataDepot.configLiveData.value?.currentVersion)){
                            View.VISIBLE
                        }else{
                            View.GONE
                        }
                    else View.GONE
            }
        }
        //NOWGG
        val nowGG = loginHomeFragment.findView("btn_login_nowgg")
        if(nowGG != null){
            nowGG.setOnClickListener { view ->
                choiceLoginWay(PlatformDef.NOWGG)
            }
            if (loginConfig != null) {
                nowGG.visibility = if(loginConfig.nowgg== true) View.VISIBLE else View.GONE
            }else{
                // Without a config, the NOWGG button stays hidden on every store, even a NOWGG
                // one. Only a config flag of true shows it.
                nowGG.visibility = View.GONE
            }
        }
        //ld
        val ldLogin = loginHomeFragment.findView("btn_login_ld")
        if(ldLogin != null){
            ldLogin.setOnClickListener { view ->
                choiceLoginWay(PlatformDef.LD)
            }
            if (loginConfig != null) {
                ldLogin.visibility = if(loginConfig.ld== true) View.VISIBLE else View.GONE
            }else{
                ldLogin.visibility = if (PlatformDef.STOREPLATFORM == PlatformDef.LD) View.VISIBLE else View.GONE
            }
        }
    }
    /**
     * This is the single entry for every login button and for the loginBox shortcut. While the
     * lock is true, taps are dropped silently.
     */
    override fun choiceLoginWay(platformDef: PlatformDef){
        //判断是否锁定
        if(isLock?.get()==true){
            return
        }
        // Only an explicit false blocks a login. A null value, as before initView has set it, lets
        // the login go ahead.
        if (acceptAgreement.value==false){
            if(isAgreementTipsShowing?.get()!=true){
                // Set before the toast so that repeated taps inside the window show just one
                // toast. The delayed clear opens the window again about 3000 ms later.
                isAgreementTipsShowing = WeakReference(true)
                MgToast.showLongTimeToast(
                    ContextUtil.currentActivity,ResourceUtil.findStringByName("login_tips_agreement"))
                //3秒后允许再次提示
                RunnableHandler.postDelayed({
                    isAgreementTipsShowing?.clear()
                },3000L)
            }
            return
        }
        // This point is reached only when not locked and the agreement is not refused. The actual
        // platform login is left to the view model.
        sdkUiViewModel.thirdLogin(platformDef)
    }
    /**
     * The flag is matched without regard to case against the two agreement kinds. Any other flag
     * leaves the bundle empty, but the page is still opened. configLiveData's value must be
     * non-null for a matched flag, or the !! throws.
     */
    override fun showAgreement(flag: String, text: String){
        //判断是否锁定
        if(isLock?.get()==true){
            return
        }
        val bundle = Bundle()
        if("termsofservice".equals(flag,true)){
            bundle.putString("url",CommonDataDepot.configLiveData.value!!.serviceAddress)
            bundle.putString("title",text)
        }else if("privacypolicy".equals(flag,true)){
            bundle.putString("url",CommonDataDepot.configLiveData.value!!.privacyAddress)
            bundle.putString("title",text)
        }
        // SdkUiActivity.sdkUiActivity must be set when a link is clicked, otherwise the !! throws
        // before any page is shown.
        sdkUiViewModel.showFragment(SdkUiActivity.sdkUiActivity!!, "TAG_PAGE_AGREEMENT",bundle)
    }
}
