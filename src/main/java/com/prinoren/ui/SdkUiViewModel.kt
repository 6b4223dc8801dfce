/*
 * Holds the SDK login and account screens: one presenter per page, fragment navigation inside
 * SdkUiActivity, and the handling of login results. Each presenter is built on first access,
 * receives this view model and, for most pages, its own page-data object. The navigation methods
 * work on the fragment manager of the shared static SdkUiActivity.sdkUiActivity and on fragment
 * tags such as "TAG_PAGE_LOGIN_HOME". Forward moves go through showFragment, which hides the
 * current page and adds or reveals the target, while onBackPressed maps the current tag to closing
 * the UI, popping the back stack or cancelling login. thirdLogin starts a login by platform, and
 * every finished attempt runs through handleLoginResult, which records the last login, posts it to
 * CommonDataDepot and then shows the bind prompt or hands off to SdkUiPresenter.
 */
package com.prinoren.ui

import android.os.Bundle
import android.text.TextUtils

import androidx.collection.ArrayMap
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.prinoren.core.common.constant.CommonStatusCode
import com.prinoren.core.common.constant.PlatformDef
import com.prinoren.core.common.inf.IThirdAuthPresenter
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.core.common.util.MgLog
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.common.util.RunnableHandler
import com.prinoren.core.widget.MgToast
import com.prinoren.core.widget.MgXDialog
import com.prinoren.core.widget.MgXLoading
import com.prinoren.task.CommonDataDepot
import com.prinoren.task.bean.response.LoginResult
import com.prinoren.task.inf.ISdkRealnamePresenter
import com.prinoren.ui.fragment.AlertBindFragment
import com.prinoren.ui.fragment.BaseFragment
import com.prinoren.ui.fragment.BindPhoneFragment
import com.prinoren.ui.fragment.BindPtFragment
import com.prinoren.ui.fragment.ChangePwdFragment
import com.prinoren.ui.fragment.CsCenterFragment
import com.prinoren.ui.fragment.FindPwdFragment
import com.prinoren.ui.fragment.FloatCenterFragment
import com.prinoren.ui.fragment.LoginHomeFragment
import com.prinoren.ui.fragment.NoticeFragment
import com.prinoren.ui.fragment.PtLoginFragment
import com.prinoren.ui.fragment.PtRegisterFragment
import com.prinoren.ui.fragment.QuickLoginFragment
import com.prinoren.ui.fragment.ResetPwdFragment
import com.prinoren.ui.fragment.SelectHomeFragment
import com.prinoren.ui.fragment.UserCenterFragment
import com.prinoren.ui.fragment.VipCenterFragment
import com.prinoren.ui.fragment.WebViewFragment
import com.prinoren.ui.model.BindPhonePageData
import com.prinoren.ui.model.BindPtPageData
import com.prinoren.ui.model.ChangePwdPageData
import com.prinoren.ui.model.CsCenterPageData
import com.prinoren.ui.model.FindPwdPageData
import com.prinoren.ui.model.FloatCenterPageData
import com.prinoren.ui.model.PtLoginPageData
import com.prinoren.ui.model.PtRegisterPageData
import com.prinoren.ui.model.QuickLoginPageData
import com.prinoren.ui.model.ResetPwdPageData
import com.prinoren.ui.model.UserCenterPageData
import com.prinoren.ui.model.VipCenterPageData
import com.prinoren.ui.presenter.IAgreementPresenter
import com.prinoren.ui.presenter.IAlertBindPresenter
import com.prinoren.ui.presenter.IBindPhonePresenter
import com.prinoren.ui.presenter.IBindPtPresenter
import com.prinoren.ui.presenter.IChangePwdPresenter
import com.prinoren.ui.presenter.ICsCenterPresenter
import com.prinoren.ui.presenter.IFindPwdPresenter
import com.prinoren.ui.presenter.IFloatCenterPresenter
import com.prinoren.ui.presenter.ILoginHomePresenter
import com.prinoren.ui.presenter.IPtLoginPresenter
import com.prinoren.ui.presenter.IPtRegisterPresenter
import com.prinoren.ui.presenter.IQuickLoginPresenter
import com.prinoren.ui.presenter.IResetPwdPresenter
import com.prinoren.ui.presenter.ISelectHomePresenter
import com.prinoren.ui.presenter.IUserCenterPresenter
import com.prinoren.ui.presenter.IVipCenterPresenter
import com.prinoren.ui.presenter.impl.AgreementPresenter
import com.prinoren.ui.presenter.impl.AlertBindPresenter
import com.prinoren.ui.presenter.impl.BindPhonePresenter
import com.prinoren.ui.presenter.impl.BindPtPresenter
import com.prinoren.ui.presenter.impl.ChangePwdPresenter
import com.prinoren.ui.presenter.impl.CsCenterPresenter
import com.prinoren.ui.presenter.impl.FindPwdPresenter
import com.prinoren.ui.presenter.impl.FloatCenterPresenter
import com.prinoren.ui.presenter.impl.LoginHomePresenter
import com.prinoren.ui.presenter.impl.PtLoginPresenter
import com.prinoren.ui.presenter.impl.PtRegisterPresenter
import com.prinoren.ui.presenter.impl.QuickLoginPresenter
import com.prinoren.ui.presenter.impl.ResetPwdPresenter
import com.prinoren.ui.presenter.impl.SelectHomePresenter
import com.prinoren.ui.presenter.impl.UserCenterPresenter
import com.prinoren.ui.presenter.impl.VipCenterPresenter

/**
 * sdk页面统一的数据仓
 */
open class SdkUiViewModel : ViewModel() {
    /**
     * 首页
     */
    val loginHomePresenter: ILoginHomePresenter by lazy {
        // Built lazily on first read and then kept for the life of the view model, so every page
        // asking for it shares one instance; unlike the other presenters it is given a
        // MutableLiveData starting at true rather than a page-data object.
        LoginHomePresenter(this, MutableLiveData(true))
    }

    /**
     * 快速登录
     */
    val quickLoginPresenter: IQuickLoginPresenter by lazy {
        QuickLoginPresenter(this, QuickLoginPageData())
    }

    /**
     * 绑定提示
     */
    val alertBindPresenter: IAlertBindPresenter by lazy {
        // No page-data object is passed here, and none is passed to the agreement and select
        // presenters either.
        AlertBindPresenter(this)
    }

    /**
     * 登录协议
     */
    val agreementPresenter: IAgreementPresenter by lazy {
        AgreementPresenter(this)
    }

    /**
     * 绑定平台数据仓
     */
    val bindPtPresenter: IBindPtPresenter by lazy {
        BindPtPresenter(this, BindPtPageData())
    }

    /**
     * 平台登录数据仓
     */
    val ptLoginPresenter: IPtLoginPresenter by lazy {
        PtLoginPresenter(this, PtLoginPageData())
    }

    /**
     * 平台注册数据仓
     */
    val ptRegisterPresenter: IPtRegisterPresenter by lazy {
        PtRegisterPresenter(this, PtRegisterPageData())
    }

    /**
     * 找回密码数据仓
     */
    val findPwdPresenter: IFindPwdPresenter by lazy {
        FindPwdPresenter(this, FindPwdPageData())
    }

    /**
     * 重置密码数据仓
     */
    val resetPwdPresenter: IResetPwdPresenter by lazy {
        ResetPwdPresenter(this, ResetPwdPageData())
    }

    /**
     * 浮标数据仓
     */
    val floatCenterPresenter: IFloatCenterPresenter by lazy {
        FloatCenterPresenter(this, FloatCenterPageData())
    }

    /**
     * 用户中心
     */
    val userCenterPresenter: IUserCenterPresenter by lazy {
        UserCenterPresenter(this, UserCenterPageData())
    }

    /**
     * vip中心
     */
    val vipCenterPresenter: IVipCenterPresenter by lazy {
        VipCenterPresenter(this, VipCenterPageData())
    }

    /**
     * 更改密码
     */
    val changePwdPresenter: IChangePwdPresenter by lazy {
        ChangePwdPresenter(this, ChangePwdPageData())
    }

    /**
     * 绑定手机
     */
    val bindPhonePresenter: IBindPhonePresenter by lazy {
        BindPhonePresenter(this, BindPhonePageData())
    }

    /**
     * 客服
     */
    val csCenterPresenter: ICsCenterPresenter by lazy {
        CsCenterPresenter(this, CsCenterPageData())
    }

    /**
     * select
     */
    val selectHomePresenter: ISelectHomePresenter by lazy {
        SelectHomePresenter(this)
    }

    /**
     * Removes the current page at once with commitNowAllowingStateLoss, so the removal is finished
     * before the navigation call that follows it in onBackPressed and handleLoginResult; the
     * removal gets no back-stack entry, so Back cannot bring the page back.
     */
    protected fun removeCurFragment() {
        try {
            // Without a live activity nothing is removed, and any Throwable from the transaction
            // is only printed so that callers carry on.
            val sdkUiActivity = SdkUiActivity.sdkUiActivity
            if (sdkUiActivity != null) {
                val curPage = sdkUiActivity.getCurFragment()
                if (curPage != null) {
                    sdkUiActivity.supportFragmentManager
                        .beginTransaction()
                        .remove(curPage)
                        .commitNowAllowingStateLoss()
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Each press dismisses a single layer, checked in order: an open dialog first, then a loading
     * overlay, and only then the current page.
     */
    open fun onBackPressed() {
        val sdkUiActivity = SdkUiActivity.sdkUiActivity
        if (sdkUiActivity == null) return
        if (MgXDialog.isShowing()) {
            MgXDialog.hideDialog()
        } else if (MgXLoading.isShowing()) {
            MgXLoading.hideLoading()
        } else {
            val curPage = sdkUiActivity.getCurFragment()
            // For these page tags Back closes the whole SDK UI instead of stepping back one page.
            if ("TAG_PAGE_USERCENTER" == curPage?.tag) {
                SdkUiPresenter.instance.closeSdkUi()
            } else if ("TAG_PAGE_FLOAT" == curPage?.tag) {
                SdkUiPresenter.instance.closeSdkUi()
            } else if ("TAG_PAGE_VIPCENTER" == curPage?.tag) {
                SdkUiPresenter.instance.closeSdkUi()
            } else if ("TAG_PAGE_NOTICE" == curPage?.tag) {
                SdkUiPresenter.instance.closeSdkUi()
            } else if ("TAG_PAGE_SELECT" == curPage?.tag) {
                SdkUiPresenter.instance.closeSdkUi()
            } else if ("TAG_PAGE_WEBVIEW" == curPage?.tag) {
                SdkUiPresenter.instance.closeSdkUi()
            } else if ("TAG_PAGE_AGREEMENT" == curPage?.tag && SdkUiPresenter.instance.agreementCallback != null) {
                return // the first-run consent stays until it is accepted
            } else if ("TAG_PAGE_BINDPT" == curPage?.tag && bindPtPresenter.bindPtPageData.isFromPayment()) {
                SdkUiPresenter.instance.closeSdkUi()
            } else {
                // Back on the login home page, or with no current page, cancels the login through
                // SdkUiPresenter.
                if (curPage != null && "TAG_PAGE_LOGIN_HOME" != curPage.tag) {
                    // Login home and quick login are added by showFragment without a back-stack
                    // entry, so a pop cannot take quick login away; it is removed explicitly and
                    // then everything on the back stack is popped to expose login home.
                    if ("TAG_PAGE_ALERTBIND" == curPage.tag || "TAG_PAGE_LOGIN_QUICK" == curPage.tag) {
                        removeCurFragment()
                        popBackToPage(sdkUiActivity, "TAG_PAGE_LOGIN_HOME")
                    } else if ("TAG_PAGE_RESETPWD" == curPage.tag) {
                        // Returns to the platform login page and drops every page stacked after it
                        // in one step.
                        popBackToPage(sdkUiActivity, "TAG_PAGE_LOGIN_PT")
                    } else {
                        sdkUiActivity.supportFragmentManager.popBackStack()
                    }
                } else {
                    SdkUiPresenter.instance.userLoginCancel()
                }
            }
        }
    }

    /**
     * Goes back to the page with the given tag when it is still in the fragment manager and
     * creates it otherwise. Popping by name only works for entries pushed under that name; in
     * showFragment only "TAG_PAGE_LOGIN_PT" and "TAG_PAGE_ALERTBIND" are pushed that way.
     */
    fun popBackToPage(sdkUiActivity: SdkUiActivity, pageTag: String) {
        val fragment = sdkUiActivity.supportFragmentManager.findFragmentByTag(pageTag)
        if (fragment != null) {
            // Login home has no back-stack entry of its own, so popping with a null name and
            // POP_BACK_STACK_INCLUSIVE clears every entry and leaves login home as the base page.
            if ("TAG_PAGE_LOGIN_HOME" == pageTag) {
                sdkUiActivity.supportFragmentManager.popBackStackImmediate(
                    null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                )
            } else {
                // Flag 0 pops the entries above the named one and keeps the named entry, so the
                // target page stays shown.
                sdkUiActivity.supportFragmentManager.popBackStackImmediate(
                    pageTag,
                    0
                )
            }
        } else {
            // The target is gone, so it is opened fresh as a forward move.
            showFragment(sdkUiActivity, pageTag)
        }
    }

    /**
     * Opens the page for a tag. An existing fragment with that tag is reused; otherwise a new one
     * is created from the tag table below. The current page is hidden, the target is added if
     * needed and shown, and everything is committed in one transaction.
     */
    fun showFragment(
        sdkUiActivity: SdkUiActivity,
        tag: String,
        bundle: Bundle? = null,
        withAnim: Boolean = true
    ) {
        // An empty tag is logged and ignored, so no transaction is started.
        if (TextUtils.isEmpty(tag)) {
            MgLog.e("跳转的fragmentTag为空！")
            return
        }
        val curFragment = sdkUiActivity.getCurFragment()
        // Asking for the page that is already visible does nothing; this avoids a second
        // transaction and a duplicate back-stack entry.
        if (curFragment != null && curFragment.isVisible && TextUtils.equals(tag, curFragment.tag)) {
            return
        }
        // The lookup is by tag, so a page hidden earlier comes back with its state rather than as
        // a new instance.
        var fragment =
            sdkUiActivity.supportFragmentManager.findFragmentByTag(tag) as BaseFragment?
        val transaction = sdkUiActivity.supportFragmentManager.beginTransaction()
        // The four animations are enter, exit, pop-enter and pop-exit: forward moves slide left,
        // and back-stack pops slide right.
        if (withAnim) transaction.setCustomAnimations(
            ResourceUtil.findAnimIdByName("fragment_slide_left_in"),
            ResourceUtil.findAnimIdByName("fragment_slide_left_out"),
            ResourceUtil.findAnimIdByName("fragment_slide_right_in"),
            ResourceUtil.findAnimIdByName("fragment_slide_right_out")
        )
        // The current page is hidden, not removed. When the transaction has a back-stack entry,
        // popping it shows that page again with its state intact.
        if (curFragment != null) transaction.hide(curFragment)
        if (fragment == null) {
            // A new fragment is created only when none exists for the tag. Login home and quick
            // login get no back-stack entry, so they act as base pages that a pop never removes.
            // An unknown tag leaves fragment null and nothing is committed.
            when (tag) {
                "TAG_PAGE_LOGIN_HOME" -> fragment =
                    BaseFragment.newInstance(LoginHomeFragment::class.java)

                "TAG_PAGE_LOGIN_QUICK" -> fragment =
                    BaseFragment.newInstance(QuickLoginFragment::class.java)

                "TAG_PAGE_LOGIN_PT" -> {
                    // Pushed under its own name so that popBackToPage can return to this page by
                    // tag, for example from reset password.
                    transaction.addToBackStack("TAG_PAGE_LOGIN_PT")
                    fragment = BaseFragment.newInstance(PtLoginFragment::class.java)
                }

                "TAG_PAGE_ALERTBIND" -> {
                    // Named entry as well, so the bind prompt can be found by name on the back
                    // stack.
                    transaction.addToBackStack("TAG_PAGE_ALERTBIND")
                    fragment = BaseFragment.newInstance(AlertBindFragment::class.java)
                }

                "TAG_PAGE_WEBVIEW" -> {
                    transaction.addToBackStack(null)
                    fragment = BaseFragment.newInstance(WebViewFragment::class.java)
                }

                "TAG_PAGE_AGREEMENT" -> {  //现在直接跳到 webViewFragment
                    transaction.addToBackStack(null)
                    fragment = BaseFragment.newInstance(WebViewFragment::class.java)
                }

                "TAG_PAGE_REGISTER" -> {
                    transaction.addToBackStack(null)
                    fragment = BaseFragment.newInstance(PtRegisterFragment::class.java)
                }

                "TAG_PAGE_FINDPWD" -> {
                    transaction.addToBackStack(null)
                    fragment = BaseFragment.newInstance(FindPwdFragment::class.java)
                }

                "TAG_PAGE_RESETPWD" -> {
                    transaction.addToBackStack(null)
                    fragment = BaseFragment.newInstance(ResetPwdFragment::class.java)
                }

                "TAG_PAGE_FLOAT" -> {
                    transaction.addToBackStack(null)
                    fragment = BaseFragment.newInstance(FloatCenterFragment::class.java)
                }

                "TAG_PAGE_USERCENTER" -> {
                    transaction.addToBackStack(null)
                    fragment = BaseFragment.newInstance(UserCenterFragment::class.java)
                }

                "TAG_PAGE_BINDPT" -> {
                    transaction.addToBackStack(null)
                    fragment = BaseFragment.newInstance(BindPtFragment::class.java)
                }

                "TAG_PAGE_BINDPHONE" -> {
                    transaction.addToBackStack(null)
                    fragment = BaseFragment.newInstance(BindPhoneFragment::class.java)
                }

                "TAG_PAGE_CHANGEPWD" -> {
                    transaction.addToBackStack(null)
                    fragment = BaseFragment.newInstance(ChangePwdFragment::class.java)
                }

                "TAG_PAGE_CSCENTER" -> {
                    transaction.addToBackStack(null)
                    fragment = BaseFragment.newInstance(CsCenterFragment::class.java)
                }

                "TAG_PAGE_VIPCENTER" -> {
                    transaction.addToBackStack(null)
                    fragment = BaseFragment.newInstance(VipCenterFragment::class.java)
                }

                "TAG_PAGE_NOTICE" -> {
                    transaction.addToBackStack(null)
                    fragment = BaseFragment.newInstance(NoticeFragment::class.java)
                }

                "TAG_PAGE_SELECT" -> {
                    transaction.addToBackStack(null)
                    fragment = BaseFragment.newInstance(SelectHomeFragment::class.java)
                }
            }
        }
        // With no fragment the transaction is dropped uncommitted, so the hide of the current page
        // does not happen either.
        if (fragment != null) {
            // Only a fragment not yet in the manager gets the bundle and is added under the tag. A
            // reused fragment keeps its old arguments, and because the back-stack calls above sit
            // only in the creation branch, reusing a page adds no back-stack entry.
            if (!sdkUiActivity.supportFragmentManager.fragments.contains(fragment)) {
                fragment.arguments = bundle
                transaction.add(R.id.fragment_container, fragment, tag)
            }
            transaction.show(fragment)
            // The commit is asynchronous and allowed after state saving, so it is not applied yet
            // when this method returns and it may be lost if the activity is later restored.
            transaction.commitAllowingStateLoss()
        }
    }

    /**
     * Same as the tag-based version, but the caller supplies the fragment and no back-stack entry
     * is ever added. Back therefore does not undo this move, and a null fragment means nothing is
     * committed.
     */
    fun showFragment(
        sdkUiActivity: SdkUiActivity,
        tag: String,
        fragment: Fragment?,
        bundle: Bundle? = null,
        withAnim: Boolean = true
    ) {
        if (TextUtils.isEmpty(tag)) {
            MgLog.e("跳转的fragmentTag为空！")
            return
        }
        val curFragment = sdkUiActivity.getCurFragment()
        if (curFragment != null && curFragment.isVisible && TextUtils.equals(tag, curFragment.tag)) {
            return
        }
        val transaction = sdkUiActivity.supportFragmentManager.beginTransaction()
        if (withAnim) transaction.setCustomAnimations(
            ResourceUtil.findAnimIdByName("fragment_slide_left_in"),
            ResourceUtil.findAnimIdByName("fragment_slide_left_out"),
            ResourceUtil.findAnimIdByName("fragment_slide_right_in"),
            ResourceUtil.findAnimIdByName("fragment_slide_right_out")
        )

        if (curFragment != null) transaction.hide(curFragment)
        if (fragment != null) {
            if (!sdkUiActivity.supportFragmentManager.fragments.contains(fragment)) {
                fragment.arguments = bundle
                transaction.add(R.id.fragment_container, fragment, tag)
            }
            transaction.show(fragment)
            transaction.commitAllowingStateLoss()
        }
    }

    /**
     * 处理登录结果
     */
    fun handleLoginResult(loginResult: LoginResult) {
        if (loginResult.res.isSuccess) {
            // A quick-login result takes its platform id from the stored "lastLoginPlatformType",
            // so the record written below keeps naming the real platform instead of the quick
            // path.
            if (loginResult.platformId == PlatformDef.QUICK.platformId) {
                loginResult.platformId = IThirdAuthPresenter.getLastLoginInfo("lastLoginPlatformType").toInt()
            }
            // These keys are what a later login reads back; "lastLoginPlatformType" is the value
            // reused by the quick-login branch above.
            val map = ArrayMap<String, Any?>()
            map["lastLoginPlatformUid"] = loginResult.platformUId
            map["lastLoginPlatformToken"] = loginResult.platformToken
            map["lastLoginPlatformType"] = loginResult.platformId
            map["lastLoginThirdUId"] = loginResult.thirdUId
            IThirdAuthPresenter.setLastLoginInfo(map)
            // postValue hands the result to the main thread asynchronously, and observers see only
            // the most recent value if several are posted close together.
            CommonDataDepot.loginResultLiveData.postValue(loginResult)
            // The bind prompt appears unless the result has either isSkipBind or isNoNeedBind set;
            // the current page is removed first, so Back from the prompt does not return to it.
            if (!loginResult.isSkipBind && !loginResult.isNoNeedBind) {
                val sdkUiActivity = SdkUiActivity.sdkUiActivity
                if (sdkUiActivity == null) return
                removeCurFragment()
                showFragment(sdkUiActivity, "TAG_PAGE_ALERTBIND")
            } else {
                // SdkUiPresenter.onLogin is called only from the realName callback, so real-name
                // handling always runs before the login is delivered.
                ISdkRealnamePresenter.realName(loginResult) {
                    SdkUiPresenter.instance.onLogin(loginResult)
                }
            }
        } else { // 登录失败
            // A failed login posts null, so observers of loginResultLiveData see the session
            // cleared.
            CommonDataDepot.loginResultLiveData.postValue(null)
            // User cancel and timeout fail silently; any other failure shows its message, or the
            // numeric code as text when the message is null.
            if (CommonStatusCode.CANCEL.code != loginResult.res.code && CommonStatusCode.TIMEOUT.code != loginResult.res.code) {
                MgToast.showLongTimeToast(
                    ContextUtil.getGameActivity(),
                    loginResult.res.msg ?: loginResult.res.code.toString()
                )
            }
        }
    }

    /**
     * 按平台发起登录
     */
    fun thirdLogin(platformDef: PlatformDef) {
        // Platform login opens its own page instead of starting a login here; the !! throws a
        // NullPointerException if no SdkUiActivity is alive.
        if (platformDef == PlatformDef.PT) {
            showFragment(SdkUiActivity.sdkUiActivity!!, "TAG_PAGE_LOGIN_PT")
        } else if (platformDef == PlatformDef.GUEST) {// 游客登录
            // Runs in three stages: the loading overlay appears, the guest login suspends, then
            // the result is stamped with the guest platform id, the overlay is hidden and the
            // result goes through handleLoginResult.
            RunnableHandler.runWithCoroutine(preBlock = {
                SdkUiActivity.sdkUiActivity?.let { MgXLoading.showLoading(it) }
            }, suspendBlock = { guestLoginCoroutine() }, postBlock = {
                it.platformId = platformDef.platformId
                MgXLoading.hideLoading()
                handleLoginResult(it)
            })
        } else if (platformDef == PlatformDef.GP
            || platformDef == PlatformDef.FB
            || platformDef == PlatformDef.HUAWEI
            || platformDef == PlatformDef.OPPO
            || platformDef == PlatformDef.QOO
            || platformDef == PlatformDef.NAVER
            || platformDef == PlatformDef.LD
            || platformDef == PlatformDef.NOWGG
            || platformDef == PlatformDef.YL
            || platformDef == PlatformDef.STARCORE
            || platformDef == PlatformDef.MUMU
        ) {
            // Platforms not listed in any branch above start nothing at all. For the listed ones
            // the result's platform id is overwritten with the requested platform before handling.
            RunnableHandler.runWithCoroutine(preBlock = {
                // 以下平台登录时不显示加载框
                if (platformDef != PlatformDef.OPPO
                    && platformDef != PlatformDef.LD
                    && platformDef != PlatformDef.QOO
                    && platformDef != PlatformDef.YL
                    && platformDef != PlatformDef.STARCORE
                    && platformDef != PlatformDef.MUMU
                ) {
                    // Only GP, FB, HUAWEI, NAVER and NOWGG get the loading overlay; hideLoading
                    // still runs afterwards for every platform.
                    SdkUiActivity.sdkUiActivity?.let { MgXLoading.showLoading(it) }
                }
            }, suspendBlock = { platformLoginCoroutine(platformDef) }, postBlock = {
                it.platformId = platformDef.platformId
                MgXLoading.hideLoading()

                handleLoginResult(it)

                if (!it.res.isSuccess) {
                    // 平台登录失败且使用登录框时，直接回调登录结果
                    val coreLoginBox = CommonDataDepot.sdkConfigLiveData.value?.ui?.loginBox
                    // With a login box in use, the failure goes straight to SdkUiPresenter.onLogin
                    // and the return ends the post block, so no navigation follows.
                    if (IThirdAuthPresenter.useLoginBox(coreLoginBox)) {
                        SdkUiPresenter.instance.onLogin(it)
                        return@runWithCoroutine
                    }
                }
                if (!it.res.isSuccess && SdkUiActivity.sdkUiActivity?.getCurFragment()?.tag != "TAG_PAGE_LOGIN_HOME") {
                    SdkUiActivity.sdkUiActivity?.let { showFragment(it, "TAG_PAGE_LOGIN_HOME") }
                }
            })
        }
    }
}
