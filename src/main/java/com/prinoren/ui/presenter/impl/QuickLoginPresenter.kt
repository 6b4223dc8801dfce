/*
 * Drives the quick-login page: it wires the fragment's buttons, shows the platform UID, and then
 * either logs in at once for some third-party platforms or counts down from 3 and logs in when the
 * count reaches zero. quickLogin is reached from the button, from the countdown observer and from
 * initView. It cancels the timer first, and once isLoging is set every later call returns early.
 * The OPPO, QOO, LD, YL and STARCORE types go through sdkUiViewModel.thirdLogin. Every other type
 * runs a coroutine that calls UserTaskPresenter.quickLogin with the stored token, and a failure
 * sends the user back through toLoginHome.
 */
package com.prinoren.ui.presenter.impl

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.prinoren.core.common.constant.CommonStatusCode
import com.prinoren.core.common.constant.PlatformDef
import com.prinoren.core.common.inf.IThirdAuthPresenter
import com.prinoren.core.common.util.CountDown
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.common.util.RunnableHandler
import com.prinoren.core.ui.widget.PixelationTextView
import com.prinoren.core.widget.MgToast
import com.prinoren.core.widget.MgXLoading
import com.prinoren.task.UserTaskPresenter
import com.prinoren.ui.R
import com.prinoren.ui.SdkUiActivity
import com.prinoren.ui.SdkUiPresenter
import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.QuickLoginFragment
import com.prinoren.ui.model.QuickLoginPageData
import com.prinoren.ui.presenter.IQuickLoginPresenter
import java.util.Timer

class QuickLoginPresenter(
    override val sdkUiViewModel: SdkUiViewModel,
    override val quickLoginPageData: QuickLoginPageData
) : IQuickLoginPresenter {
    /**
     * Set when a login starts; it blocks repeat logins and also stops startCount from creating a
     * new timer.
     */
    var isLoging = false
    var timer: Timer? = null
    private val maxCd = 3
    /**
     * Remaining seconds, starting at maxCd; it is handed to CountDown.startCount with the timer,
     * and the observer in startCount reacts to each value.
     */
    var curCd = MutableLiveData(maxCd)
    var loginType: PlatformDef? = null


    /**
     * 初始化界面
     */
    override fun initView(quickLoginFragment: QuickLoginFragment) {
        quickLoginFragment.findView(R.id.back)?.let {
            it.setOnClickListener {
                toLoginHome()
            }
        }

        quickLoginFragment.findView(R.id.quick_login)?.let {
            it.setOnClickListener {
                quickLogin()
            }
        }

        quickLoginFragment.findView(R.id.to_login_home)?.let {
            it.setOnClickListener {
                toLoginHome()
            }
        }

        quickLoginFragment.findViewById<PixelationTextView>(R.id.showID)
            ?.let {
                it.setOnClickListener {
                    copyID()
                }
                val uidStr = String.format(
                    ResourceUtil.findStringByName("login_quick_platformUId"),
                    quickLoginPageData.platformUId
                )
                it.setHtml(uidStr)
            }

        loginType = PlatformDef.getPlatformDefById(
            IThirdAuthPresenter.getLastLoginInfo("lastLoginPlatformType").toInt()
        )

        // 三方平台隐藏界面并直接登录
        if (PlatformDef.OPPO == loginType || PlatformDef.QOO == loginType || PlatformDef.LD == loginType
            || PlatformDef.YL == loginType || PlatformDef.STARCORE == loginType || PlatformDef.MUMU == loginType
        ) {
            // For OPPO, QOO, LD, YL, STARCORE and MUMU the content panel is hidden and login
            // starts with no countdown; MUMU is not in quickLogin's third-party branch, so it
            // takes the token request path.
            quickLoginFragment.findView(R.id.contentPanel)?.let {
                it.visibility = View.GONE
            }

            quickLogin()
        }
    }

    override fun copyID() {
        // Both activity lookups use !!, so this needs SdkUiActivity to be present; the UID is
        // copied under the label "ID".
        val clipboard =
            SdkUiActivity.getSdkUiActivity()!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("ID", quickLoginPageData.platformUId)
        clipboard.setPrimaryClip(clip)
        MgToast.showLongTimeToast(
            SdkUiActivity.getSdkUiActivity()!!,
            ResourceUtil.findStringByName("platformUId_copy")
        )
    }

    override fun quickLogin() {
        // The timer is cancelled before the isLoging check, so a manual tap always stops the
        // countdown and it cannot fire a second login.
        cancelCount()
        if (isLoging) return

        isLoging = true
        // 三方快速登录授权
        when (loginType) {
            // loginType!! cannot fail here because each branch matched a non-null constant.
            PlatformDef.OPPO, PlatformDef.QOO, PlatformDef.LD, PlatformDef.YL, PlatformDef.STARCORE -> {
                sdkUiViewModel.thirdLogin(loginType!!)
            }

            else -> {
                // 发送网络请求
                RunnableHandler.runWithCoroutine(null, {
                    // 前置
                    MgXLoading.showLoading(SdkUiActivity.getSdkUiActivity()!!)
                }, {
                    // 快速登录
                    UserTaskPresenter.quickLogin(quickLoginPageData.platformToken)

                }, {
                    MgXLoading.hideLoading()
                    // 处理登录结果
                    sdkUiViewModel.handleLoginResult(it)

                    // 如果失败
                    if (!it.res.isSuccess) {
                        // A no-response or signature error keeps the quick-login data for another
                        // try, while any other failure code clears it; in both cases the user goes
                        // back to the login home.
                        if (it.res.code != CommonStatusCode.FAIL_NORESPONE.code && it.res.code != CommonStatusCode.FAIL_SIGNATURE_ERROR.code) {
                            // 失败时清空快速登录信息, 弹回平台登录
                            SdkUiPresenter.getInstance().clearQuickLoginData()
                        }
                        this@QuickLoginPresenter.toLoginHome()
                    }
                })

            }
        }

    }

    override fun toLoginHome() {
        // Third-party auth state is undone before the page is popped.
        SdkUiPresenter.getInstance().undoThirdAuth()

        sdkUiViewModel.onBackPressed()
    }


    /**
     * 开启倒计时
     */
    override fun startCount(quickLoginFragment: QuickLoginFragment) {
        // Renders the tips text with the current count and logs in at zero; for example 3, 2, 1
        // update the text and 0 calls quickLogin.
        val observer = Observer<Int> { newValue ->
            // 这里是当 LiveData 中的值发生变化时执行的代码

            quickLoginFragment
                .findViewById<PixelationTextView>(R.id.quickTips)?.let {
                    val htmlStr =
                        String.format(ResourceUtil.findStringByName("login_quick_tips"), newValue)
                    it.setHtml(htmlStr)
                }

            if (newValue == 0) {
                quickLogin()
            }
        }
        // Tied to the fragment's lifecycle, and each startCount call adds another observer.
        curCd.observe(quickLoginFragment, observer)

        // Only one timer is made, and none once login has begun, so a repeat startCount does not
        // restart the count.
        if (timer == null && !isLoging) {
            timer = Timer()
            CountDown.startCount(maxCd, curCd, timer!!)
        }
    }

    override fun cancelCount() {
        // Nulled after cancelling so that startCount can create a fresh timer later.
        timer?.cancel()
        timer = null
    }

}
