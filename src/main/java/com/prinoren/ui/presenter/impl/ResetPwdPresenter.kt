/*
 * Runs the reset-password page. The two password fields are mirrored both ways with the LiveData
 * in resetPwdPageData. The reset button validates them, then sends the email, reset token and new
 * password to UserTaskPresenter.resetPwd in a coroutine with a loading overlay. On success, saved
 * credentials tied to the same account may be cleared and the user is popped back to the PT login
 * page. On failure, the server message or a default no-response text is shown as a toast.
 */
package com.prinoren.ui.presenter.impl

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import com.prinoren.core.common.constant.CommonStatusCode
import com.prinoren.core.common.constant.PlatformDef
import com.prinoren.core.common.inf.IThirdAuthPresenter
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.common.util.RunnableHandler
import com.prinoren.core.common.util.SharedPreferencesUtils
import com.prinoren.core.ui.widget.PixelationEditText
import com.prinoren.core.widget.MgToast
import com.prinoren.core.widget.MgXLoading
import com.prinoren.task.UserTaskPresenter
import com.prinoren.ui.R
import com.prinoren.ui.SdkUiActivity
import com.prinoren.ui.SdkUiPresenter
import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.ResetPwdFragment
import com.prinoren.ui.model.ResetPwdPageData
import com.prinoren.ui.presenter.IResetPwdPresenter
import java.lang.ref.WeakReference

class ResetPwdPresenter(
    override val sdkUiViewModel: SdkUiViewModel,
    override val resetPwdPageData: ResetPwdPageData
) : IResetPwdPresenter {
    /**
     * Pattern text comes from the "regex_pwd" string resource and is compiled once on first use
     * under synchronized lazy init.
     */
    private val pwdRegex: Regex by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Regex(
            ResourceUtil.findStringByName("regex_pwd")
        )
    }

    /**
     * Assigned in initView; lateinit, so reading it before initView throws.
     */
    lateinit var weakFragment: WeakReference<ResetPwdFragment>


    /**
     * 表单数据校验
     */
    private fun validateFormData(): Boolean {
        // Checks run in order: empty password, empty confirmation, mismatch, then pattern. The
        // first failure shows its toast and returns false. For example "abc" and "abd" clear both
        // fields and show the mismatch toast without ever reaching the regex check.
        resetPwdPageData.let {
            if (TextUtils.isEmpty(it.pwd.value)) {
                MgToast.showLongTimeToast(
                    ContextUtil.getCurrentActivity(),
                    ResourceUtil.findStringByName("tips_pwd_empty")
                )
                return false
            }

            if (TextUtils.isEmpty(it.pwd1.value)) {
                MgToast.showLongTimeToast(
                    ContextUtil.getCurrentActivity(),
                    ResourceUtil.findStringByName("tips_pwd1_empty")
                )
                return false
            }

            if (it.pwd.value != it.pwd1.value) {
                // postValue applies later on the main thread; the observers set up in initView
                // then empty both edit texts.
                it.pwd.postValue("")
                it.pwd1.postValue("")
                MgToast.showLongTimeToast(
                    ContextUtil.getCurrentActivity(),
                    ResourceUtil.findStringByName("tips_pwd_inconformity")
                )
                return false
            }

            // Kotlin matches needs the whole string to fit the pattern; a null value fails through
            // the != true comparison.
            if (it.pwd.value?.matches(pwdRegex) != true) {
                MgToast.showLongTimeToast(
                    ContextUtil.getCurrentActivity(),
                    ResourceUtil.findStringByName("tips_pwd_mismatch")
                )
                return false
            }
        }
        return true
    }

    /**
     * 初始化界面
     */
    override fun initView(resetPwdFragment: ResetPwdFragment) {
        // Kept weakly so the presenter does not keep the fragment alive.
        weakFragment = WeakReference(resetPwdFragment)

        resetPwdFragment.findView(R.id.back)?.let {
            it.setOnClickListener {
                sdkUiViewModel.onBackPressed()
            }
        }

        resetPwdFragment.findView(R.id.reset_pwd)?.let {
            it.setOnClickListener {
                this@ResetPwdPresenter.resetPwd()
            }
        }

        resetPwdFragment.findViewById<PixelationEditText>(R.id.pwd)?.let {
            it.addTextChangedListener(object : TextWatcher {
                // 当文本内容发生改变时调用
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    // Each keystroke writes the full current text into the page data, so
                    // validation always sees the latest input.
                    resetPwdPageData.pwd.value = s.toString();
                }

                // 在文本内容改变之前调用
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // 在文本内容改变之后调用
                override fun afterTextChanged(s: Editable?) {
                }
            })
        }

        resetPwdFragment.findViewById<PixelationEditText>(R.id.pwd1)?.let {
            it.addTextChangedListener(object : TextWatcher {
                // 当文本内容发生改变时调用
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    resetPwdPageData.pwd1.value = s.toString()
                }

                // 在文本内容改变之前调用
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // 在文本内容改变之后调用
                override fun afterTextChanged(s: Editable?) {
                }
            })
        }
        // The fields are cleared with the page data when the two passwords differ.
        resetPwdPageData.pwd.observe(resetPwdFragment) { pwd -> resetPwdFragment.findViewById<PixelationEditText>(R.id.pwd)?.let { if (it.text.toString() != pwd) it.setText(pwd) } }
        // setText is called only when the text differs. Otherwise setText would fire
        // onTextChanged, write the same value back, and trigger this observer again.
        resetPwdPageData.pwd1.observe(resetPwdFragment) { pwd -> resetPwdFragment.findViewById<PixelationEditText>(R.id.pwd1)?.let { if (it.text.toString() != pwd) it.setText(pwd) } }
    }

    override fun resetPwd() {
        // Validation guarantees pwd is non-empty, which the later pwd.value!! in the request
        // relies on.
        if (!validateFormData()) {
            return
        }

        // 发送网络请求
        RunnableHandler.runWithCoroutine(null, {
            // 前置
            MgXLoading.showLoading(SdkUiActivity.getSdkUiActivity()!!)
        }, {
            // 重置密码
            UserTaskPresenter.resetPwd(
                resetPwdPageData.email,
                resetPwdPageData.resetPassToken,
                resetPwdPageData.pwd.value!!
            )
        }, WeakReference(sdkUiViewModel), { resetPwdResult, viewModel ->

            // 后置
            MgXLoading.hideLoading()

            // The result is read from res; the view model comes through a weak reference and may
            // already be gone.
            if (resetPwdResult.res.isSuccess) {
                // 上次登录的邮箱
                val lastLoginEmail = SharedPreferencesUtils.getString("lastLoginEmail")

                // 上次登录邮箱为空或与当前邮箱相同时清除保存的密码
                if (lastLoginEmail.isBlank() || lastLoginEmail == resetPwdPageData.email) {
                    // A blank last email counts as a match, so the saved password for this email
                    // is cleared; if the last login platform was PT, quick-login data is cleared
                    // as well.
                    SdkUiPresenter.getInstance().clearSavedPwd(resetPwdPageData.email)

                    // 上次登录的是的PT平台账号
                    if (IThirdAuthPresenter.getLastLoginInfo("lastLoginPlatformType")
                            .toInt() == PlatformDef.PT.platformId
                    ) {
                        // 清空平台快速登录的账号
                        SdkUiPresenter.getInstance().clearQuickLoginData()
                    }
                }

                // 跳转到PT登录界面
                viewModel?.let {
                    // Only an exact email match resets the PT page's remembered password length to
                    // 0 and its password to empty; a blank last email leaves them as they are.
                    if (lastLoginEmail == resetPwdPageData.email) {
                        it.ptLoginPresenter.ptLoginPageData.lastLoginPwdLength.postValue(0)
                        it.ptLoginPresenter.ptLoginPageData.lastLoginPwd.postValue("")
                    }
                    // Navigation back to the PT login page happens only when viewModel is non-null.
                    it.popBackToPage(
                        SdkUiActivity.getSdkUiActivity()!!, "TAG_PAGE_LOGIN_PT"
                    )
                }
            } else {
                // The server message is preferred, and FAIL_NORESPONE's description is used when
                // it is null or empty.
                if (!TextUtils.isEmpty(resetPwdResult.res.msg)) {
                    MgToast.showLongTimeToast(
                        ContextUtil.getCurrentActivity(),
                        resetPwdResult.res.msg!!
                    )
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
