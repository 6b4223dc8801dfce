/*
 * Drives the email and password login screen. initView binds the fragment's two edit fields to
 * LiveData in PtLoginPageData in both directions, restores the last successful email and a
 * placeholder of the same length as the last password from SharedPreferences, and hooks up the
 * buttons. ptLogin validates the form and swaps the placeholder for the stored password. It then
 * runs the request in a coroutine behind a loading overlay, updates or clears the stored
 * credentials by outcome, and hands the result to SdkUiViewModel. initView has to run first,
 * because only it loads lastLoginPwdLength and lastLoginPwd, which the placeholder and its
 * substitution depend on.
 */
package com.prinoren.ui.presenter.impl

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import androidx.collection.ArrayMap
import com.prinoren.core.common.constant.CommonStatusCode
import com.prinoren.core.common.expand.toMd5Pwd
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
import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.PtLoginFragment
import com.prinoren.ui.model.PtLoginPageData
import com.prinoren.ui.presenter.IPtLoginPresenter
import java.lang.ref.WeakReference

/**
 * PtLoginPresenter
 * PT登陆页面的业务处理
 *
 */
internal class
/**
 * All field values and remembered credentials live in ptLoginPageData, so this presenter's
 * listeners and the fragment's observers read and write the same LiveData objects.
 */
PtLoginPresenter(
    override val sdkUiViewModel: SdkUiViewModel,
    override val ptLoginPageData: PtLoginPageData
) : IPtLoginPresenter {

    // The pattern text comes from a string resource looked up by name. It is compiled once, on
    // first use, under a lock, and then reused.
    private val emailRegex: Regex by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Regex(ResourceUtil.findStringByName("regex_email"))
    }
    private val pwdRegex: Regex by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Regex(ResourceUtil.findStringByName("regex_pwd"))
    }

    // Held weakly so that the presenter does not keep the fragment alive.
    private var weakFragment: WeakReference<PtLoginFragment>? = null


    /**
     * 初始化页面功能
     */
    override fun initView(ptLoginFragment: PtLoginFragment) {
        val emailEt = ptLoginFragment.findViewById<PixelationEditText>(R.id.email)
        val pwdEt = ptLoginFragment.findViewById<PixelationEditText>(R.id.pwd)

        //自动填充Email和Pwd
        ptLoginPageData.lastLoginPwdLength.value = SharedPreferencesUtils.getInt("lastLoginPwdLength")
        // Runs whenever lastLoginPwd gets a value while the fragment is active. The email is
        // written before the password because setting the email field fires its watcher, which
        // empties the password field, so the placeholder must land after that.
        ptLoginPageData.lastLoginPwd.observe(ptLoginFragment) {
            if (!TextUtils.isEmpty(ptLoginPageData.lastLoginEmail.value)) {
                ptLoginPageData.email.value = ptLoginPageData.lastLoginEmail.value
                emailEt!!.setText(ptLoginPageData.lastLoginEmail.value)
            }
            // The placeholder is rebuilt from lastLoginPwdLength and stored in pwd as well, so
            // validateFormData and ptLogin can recognise it by plain equality.
            ptLoginPageData.lastLoginPwdPlaceholder = buildSavePwdPlaceholder()
            ptLoginPageData.pwd.value = ptLoginPageData.lastLoginPwdPlaceholder
            pwdEt!!.setText(ptLoginPageData.lastLoginPwdPlaceholder)
        }

        //设置点击监听
        weakFragment = WeakReference(ptLoginFragment)
        val backBtn = ptLoginFragment.findView<View>(R.id.back)
        backBtn?.setOnClickListener {
            sdkUiViewModel.onBackPressed()
        }

        //绑定邮箱数据
        ptLoginPageData.lastLoginEmail.value = SharedPreferencesUtils.getString("lastLoginEmail")
        // Set before the watcher below is attached, so this restore does not clear the password
        // field.
        emailEt!!.setText(SharedPreferencesUtils.getString("lastLoginEmail"))

        emailEt.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    text: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    sequence: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // Any edit to the email empties the password, so a remembered password
                    // placeholder is not carried over to a different account.
                    ptLoginPageData.email.value = sequence.toString()
                    pwdEt!!.setText("")
                }

                override fun afterTextChanged(s: Editable?) {
                }

            }
        )

        //绑定密码数据
        //以密码长度的占位字符作为占位数据，更利于区分是否被用户更新
        ptLoginPageData.lastLoginPwd.value = SharedPreferencesUtils.getString("lastLoginPwd")
        // Written before the password watcher is attached, so pwd is not updated from this text.
        pwdEt!!.setText(SharedPreferencesUtils.getString("lastLoginPwd"))
        pwdEt.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    text: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    sequence: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // Keeps pwd in step with typing. If the typed text equals the placeholder
                    // exactly, ptLogin treats it as the remembered password.
                    ptLoginPageData.pwd.value = sequence.toString()
                }

                override fun afterTextChanged(s: Editable?) {
                }

            }
        )
        // Gaining focus while the field still shows the placeholder empties it for fresh typing.
        // Leaving it empty while the email is still the last one restores the placeholder. Both
        // changes go through postValue and reach the field through the pwd observer below.
        pwdEt.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                //获取焦点清空密码占位
                if(ptLoginPageData.lastLoginPwdPlaceholder == ptLoginPageData.pwd.value) {
                    ptLoginPageData.pwd.postValue("")
                }
            } else {
                //失去焦点且当前用户名是最后一次登录的用户名之时自动填充密码占位
                if (ptLoginPageData.email.value == ptLoginPageData.lastLoginEmail.value &&
                    TextUtils.isEmpty(ptLoginPageData.pwd.value) &&
                    !TextUtils.isEmpty(ptLoginPageData.lastLoginPwdPlaceholder)) {
                    ptLoginPageData.pwd.postValue(ptLoginPageData.lastLoginPwdPlaceholder)
                }
            }
        }

        // Values posted to the page data (focus, bind, reset) are shown in the fields too.
        ptLoginPageData.email.observe(ptLoginFragment) { if (emailEt.text.toString() != it) emailEt.setText(it) }
        ptLoginPageData.pwd.observe(ptLoginFragment) { if (pwdEt.text.toString() != it) pwdEt.setText(it) }

        //登陆点击事件
        val loginBtn = ptLoginFragment.findView<View>(R.id.login_btn)
        loginBtn?.setOnClickListener {
            ptLogin()
        }

        //注册点击事件
        val toRegisterBtn = ptLoginFragment.findView<View>(R.id.to_regist)
        toRegisterBtn?.setOnClickListener {
            toPtRegisterPage()
        }

        //找回密码点击事件
        val toFindPwdBtn = ptLoginFragment.findView<View>(R.id.to_find_pwd)
        toFindPwdBtn?.setOnClickListener {
            toFindPwdPage()
        }
    }

    //根据最后一次密码长度生成等长的占位字符串，占位内容并非密码明文，只用于让用户知晓密码占住密码输入框的位数
    private fun buildSavePwdPlaceholder(): String {
        // A length of 0 means nothing is remembered and gives an empty placeholder, which the
        // focus handler treats as having no placeholder.
        if(ptLoginPageData.lastLoginPwdLength.value == 0) {
            return ""
        }
        val sb = StringBuilder()
        // Characters cycle by position through l, n and *. For a length of 5 the loop gives l (1),
        // n (2), * (3), l (4), n (5), so the placeholder is "ln*ln".
        for(loop in 1..ptLoginPageData.lastLoginPwdLength.value!!) {
            if (loop % 3 == 0) {
                sb.append("*")
            } else if (loop % 3 == 1) {
                sb.append("l")
            } else {
                sb.append("n")
            }
        }
        return sb.toString()
    }

    /**
     * 校验登录请求的数据格式
     *
     */
    private fun validateFormData(): Boolean {
        // The checks run in order and stop at the first failure, each showing its own long toast,
        // so only one message appears per attempt.
        if (TextUtils.isEmpty(ptLoginPageData.email.value)) {
            MgToast.showLongTimeToast(
                ContextUtil.currentActivity,
                ResourceUtil.findStringByName("tips_email_empty")
            )
            return false
        }
        if (ptLoginPageData.email.value?.matches(emailRegex) == false) {
            MgToast.showLongTimeToast(
                ContextUtil.currentActivity,
                ResourceUtil.findStringByName("tips_email_mismatch")
            )
            return false
        }
        if (TextUtils.isEmpty(ptLoginPageData.pwd.value)) {
            MgToast.showLongTimeToast(
                ContextUtil.currentActivity,
                ResourceUtil.findStringByName("tips_pwd_empty")
            )
            return false
        }
        //与最后登陆的密码占位不相同时候再进入正则校验
        if (ptLoginPageData.pwd.value != ptLoginPageData.lastLoginPwdPlaceholder && ptLoginPageData.pwd.value?.matches(pwdRegex) == false) {
            MgToast.showLongTimeToast(
                ContextUtil.currentActivity,
                ResourceUtil.findStringByName("tips_pwd_mismatch")
            )
            return false
        }
        return true
    }

    /**
     * PT邮箱登录
     */
    override fun ptLogin() {
        //登录数据校验
        if (!validateFormData()) return
        //密码沿用之前的登录密码
        val pwd = if (ptLoginPageData.pwd.value == ptLoginPageData.lastLoginPwdPlaceholder) ptLoginPageData.lastLoginPwd.value!! else ptLoginPageData.pwd.value!!
        // pwd is fixed before the coroutine starts: if the field still holds the placeholder, the
        // stored lastLoginPwd value is sent instead. The overlay is shown only when an
        // SdkUiActivity instance exists, the request runs in suspendBlock, and postBlock receives
        // its result as it.
        RunnableHandler.runWithCoroutine(preBlock = {
                                             SdkUiActivity.sdkUiActivity?.let {
                                                 MgXLoading.showLoading(it)
                                             }
                                         },
                                         suspendBlock = {
                                             //发起PT登陆请求
                                             UserTaskPresenter.ptLogin(
                                                 ptLoginPageData.email.value ?: "",
                                                 pwd
                                             )
                                         },
                                         postBlock = {
                                             MgXLoading.hideLoading()
                                             //拿到PT登陆请求结果后隐藏loading
                                             if (it.res.isSuccess()) {
                                                 //记录本次PT登陆成功的密码到缓存中，同一个用户登录时如果密码未被用户重写则登录时自动沿用之前的登录密码
                                                 if (ptLoginPageData.email.value != ptLoginPageData.lastLoginEmail.value || pwd != ptLoginPageData.lastLoginPwd.value) {
                                                     // Storage is rewritten only when the account or the
                                                     // sent password changed. A placeholder login sends
                                                     // lastLoginPwd itself, so it writes nothing. The
                                                     // stored password becomes pwd.toMd5Pwd(), while the
                                                     // stored length is that of pwd as sent. For example,
                                                     // a 9-character typed password gives a 9-character
                                                     // placeholder on the next visit.
                                                     ptLoginPageData.lastLoginEmail.value = ptLoginPageData.email.value
                                                     ptLoginPageData.lastLoginPwdLength.value = pwd.length
                                                     ptLoginPageData.lastLoginPwd.value = pwd.toMd5Pwd()
                                                     SharedPreferencesUtils.setMap(
                                                         ArrayMap<String, Any?>().apply {
                                                             put("lastLoginEmail", ptLoginPageData.lastLoginEmail.value)
                                                             put("lastLoginPwdLength", ptLoginPageData.lastLoginPwdLength.value)
                                                             put("lastLoginPwd", ptLoginPageData.lastLoginPwd.value)
                                                         }
                                                     )
                                                 }
                                             } else {
                                                 //登陆失败，非网络问题，且当前最后一次登录用户名为本次登录使用的用户名时清除掉缓存中记录的最后一次登录密码
                                                 if (it.res.code != CommonStatusCode.FAIL_NORESPONE.code &&
                                                     it.res.code != CommonStatusCode.TIMEOUT.code &&
                                                     it.res.code != CommonStatusCode.FAIL_SIGNATURE_ERROR.code &&
                                                     ptLoginPageData.email.value == ptLoginPageData.lastLoginEmail.value
                                                 ) {
                                                     // Reached only for failure codes other than no
                                                     // response, timeout and signature error, and only
                                                     // for the remembered email. The length and password
                                                     // keys are set to null in preferences, while the
                                                     // LiveData values in ptLoginPageData keep their
                                                     // contents for this session.
                                                     SharedPreferencesUtils.setMap(
                                                         ArrayMap<String, Any?>().apply {
                                                             put("lastLoginPwdLength", null)
                                                             put("lastLoginPwd", null)
                                                         }
                                                     )
                                                 }
                                             }
                                             //交给sdkUiViewModel处理登陆结果
                                             sdkUiViewModel.handleLoginResult(it)
                                         })
    }

    /**
     * 进入PT注册页
     *
     */
    override fun toPtRegisterPage() {
        // Requires SdkUiActivity.sdkUiActivity to be set. The tag selects the register page in
        // showFragment.
        sdkUiViewModel.showFragment(SdkUiActivity.sdkUiActivity!!, "TAG_PAGE_REGISTER")
    }

    /**
     * 进入找回密码页
     *
     */
    override fun toFindPwdPage() {
        // Carries the current email over to the find-password page so that it opens already filled
        // in. postValue delivers it asynchronously, and a null email leaves that page's field
        // unchanged.
        ptLoginPageData.email.value?.let {
            sdkUiViewModel.findPwdPresenter.findPwdPageData.email.postValue(it)
        }
        sdkUiViewModel.showFragment(SdkUiActivity.sdkUiActivity!!, "TAG_PAGE_FINDPWD")
    }

}
