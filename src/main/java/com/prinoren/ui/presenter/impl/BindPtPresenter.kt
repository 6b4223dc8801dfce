/*
 * Runs the screen that sends an email verification code and then submits an email, password and
 * code for the current login, under the name "bind". initView must run first: it reads the
 * fragment's arguments, keeps the fragment weakly, and wires the buttons and text fields. The text
 * watchers copy each field into bindPtPageData, and the checks and requests read it back from
 * there. The send button's countdown lives in curCd, and initView's observer turns each value into
 * the button's enabled state and label. After a successful bind, the result goes back through the
 * shared view model, either by returning to the previous page or by switching to the login page.
 */
package com.prinoren.ui.presenter.impl

import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import androidx.collection.ArrayMap
import androidx.lifecycle.MutableLiveData
import com.prinoren.core.common.constant.CommonStatusCode
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.core.common.util.CountDown
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.common.util.RunnableHandler
import com.prinoren.core.common.util.SharedPreferencesUtils
import com.prinoren.core.ui.widget.PixelationButton
import com.prinoren.core.ui.widget.PixelationEditText
import com.prinoren.core.widget.MgToast
import com.prinoren.core.widget.MgXLoading
import com.prinoren.task.CommonDataDepot
import com.prinoren.task.UserTaskPresenter
import com.prinoren.task.bean.request.BindPtData
import com.prinoren.ui.R
import com.prinoren.ui.SdkUiActivity
import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.constant.EmailCodeType
import com.prinoren.ui.fragment.BindPtFragment
import com.prinoren.ui.model.BindPtPageData
import com.prinoren.ui.presenter.IBindPtPresenter
import java.lang.ref.WeakReference
import kotlin.LazyThreadSafetyMode
import kotlin.text.Regex

/**
 * Holds no view references except through weakFragment, so the fragment's lifetime is not tied to
 * this presenter.
 */
class BindPtPresenter(
    override val sdkUiViewModel: SdkUiViewModel,
    override val bindPtPageData: BindPtPageData
) : IBindPtPresenter {

    /**
     * This is set only in initView, so reading it before initView has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var weakFragment: WeakReference<BindPtFragment>

    /**
     * The starting value handed to CountDown.startCount after a code is sent successfully.
     */
    private val maxCd = 60
    /**
     * The remaining countdown; any value above 0 keeps the send-code button disabled, and 0
     * enables it again.
     */
    var curCd: MutableLiveData<Int> = MutableLiveData(0)

    /**
     * The patterns come from string resources on first use; SYNCHRONIZED builds each one only once
     * even across threads. String.matches needs the whole input to match, not just part of it.
     */
    private val emailRegex by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Regex(ResourceUtil.findStringByName("regex_email"))
    }

    private val pwdRegex by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Regex(ResourceUtil.findStringByName("regex_pwd"))
    }

    private val codeRegex by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Regex(ResourceUtil.findStringByName("regex_code"))
    }

    override fun initView(bindPtFragment: BindPtFragment) {
        // Flags that are not in the arguments keep their current values. A flag stored as anything
        // other than Boolean makes the cast throw ClassCastException.
        bindPtFragment.arguments?.let {
            val isFromUserCenter = it["isFromUserCenter"]
            if (isFromUserCenter != null) {
                bindPtPageData.isFromUserCenter = isFromUserCenter as Boolean
            }

            val isFromPayment = it["isFromPayment"]
            if (isFromPayment != null) {
                bindPtPageData.isFromPayment = isFromPayment as Boolean
            }
        }

        weakFragment = WeakReference(bindPtFragment)

        // The observer is tied to the fragment's lifecycle, so it stops when the fragment is
        // destroyed. For example, curCd 5 shows the disabled button with 5 placed into the
        // send_email_code_cd format, and curCd 0 restores the plain label and enables it.
        curCd.observe(bindPtFragment) { curCdInt ->
            weakFragment.get()?.let { fragment ->
                fragment.findViewById<PixelationButton>(R.id.send_email_code)?.let {
                    if (curCdInt > 0) {
                        it.isEnabled = false
                        val sendEmailCodeCd = String.format(
                            ResourceUtil.findStringByName("send_email_code_cd"),
                            curCdInt
                        )
                        // fromHtml is used, so the countdown resource text may contain markup.
                        it.text = Html.fromHtml(sendEmailCodeCd)
                    } else {
                        it.isEnabled = true
                        it.text = ResourceUtil.findStringByName("send_email_code")
                    }
                }
            }
        }

        bindPtFragment.findView<View>(R.id.back)?.setOnClickListener {
            sdkUiViewModel.onBackPressed()
        }

        bindPtFragment.findView<View>(R.id.send_email_code)?.setOnClickListener {
            getBindPtCode()
        }

        bindPtFragment.findView<PixelationButton>(R.id.bind_btn)?.setOnClickListener {
            bind()
        }

        bindPtFragment.findViewById<PixelationEditText>(R.id.email)?.addTextChangedListener(
            object : TextWatcher {

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // Copied on every keystroke, so the checks and bind always read the latest
                    // text instead of querying the view.
                    bindPtPageData.email.value = s.toString()
                }

                override fun afterTextChanged(s: Editable?) {}
            }
        )

        bindPtFragment.findViewById<PixelationEditText>(R.id.pwd)?.addTextChangedListener(
            object : TextWatcher {

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // Same as the email field: the page data always holds the current password
                    // text.
                    bindPtPageData.pwd.value = s.toString()
                }

                override fun afterTextChanged(s: Editable?) {
                }
            }
        )

        bindPtFragment.findViewById<PixelationEditText>(R.id.code_edit)?.addTextChangedListener(
            object : TextWatcher {

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // The code field feeds bindPtPageData.code, which validateFormData checks
                    // against codeRegex.
                    bindPtPageData.code.value = s.toString()
                }

                override fun afterTextChanged(s: Editable?) {
                }
            }
        )
    }

    /**
     * 验证邮箱
     */
    private fun validateEmail(): Boolean {
        //获取邮箱的输入框的值
        //先判断是否为非空
        if (TextUtils.isEmpty(bindPtPageData.email.value)) {
            //给出提示
            MgToast.showLongTimeToast(
                ContextUtil.currentActivity,
                ResourceUtil.findStringByName("tips_email_empty")
            )
            // The empty check comes first, so the mismatch message is shown only for non-empty
            // input. A null value also counts as empty and stops here.
            return false
        }

        //再判断是否匹配
        if (bindPtPageData.email.value?.matches(emailRegex) == false) {
            //给出提示
            MgToast.showLongTimeToast(
                ContextUtil.currentActivity,
                ResourceUtil.findStringByName("tips_email_mismatch")
            )
            return false
        }

        return true;
    }

    /**
     * 获取账户邮箱认证码的方法
     */
    override fun getBindPtCode() {
        // Stops without a request when the email is empty or malformed; the validateEmail toast
        // has already told the user why.
        if (!validateEmail()) return
        // Each result path in postBlock hides the loading dialog that preBlock shows before it
        // shows any message.
        RunnableHandler.runWithCoroutine(
            preBlock = {
                MgXLoading.showLoading(SdkUiActivity.sdkUiActivity!!)
            },
            suspendBlock = {
                UserTaskPresenter.sendEmailCode(
                    bindPtPageData.email.value!!,
                    EmailCodeType.BINDPT.type,
                )
            },
            postBlock = { opResult ->
                MgXLoading.hideLoading()
                if (opResult.res.isSuccess) {
                    // Starts the countdown from maxCd into curCd; the observer from initView then
                    // disables the send button until the count reaches 0.
                    CountDown.startCount(maxCd, curCd)
                    MgToast.showLongTimeToast(
                        ContextUtil.currentActivity,
                        ResourceUtil.findStringByName("tips_email_send")
                    )
                } else {
                    // A blank message, a timeout or a no-response code gets the generic failure
                    // text; any other failure shows the server's own message.
                    if (opResult.res.msg.isNullOrBlank()
                        || opResult.res.code == CommonStatusCode.TIMEOUT.code
                        || opResult.res.code == CommonStatusCode.FAIL_NORESPONE.code
                    ) {
                        MgToast.showLongTimeToast(
                            ContextUtil.currentActivity,
                            ResourceUtil.findStringByName("tips_email_fail")
                        )
                    } else {
                        MgToast.showLongTimeToast(ContextUtil.currentActivity, opResult.res.msg!!)
                    }

                }
            }
        )
    }

    /**
     * 绑定邮箱的表单验证和合法验证
     * 如果不合法则给出提示
     */
    private fun validateFormData(): Boolean {
        // The checks run in a fixed order (email, password empty, password pattern, code empty,
        // code pattern) and stop at the first failure, so only one toast appears.
        if (!validateEmail()) {
            return false
        }

        if (TextUtils.isEmpty(bindPtPageData.pwd.value)) {
            MgToast.showLongTimeToast(
                ContextUtil.currentActivity,
                ResourceUtil.findStringByName("tips_pwd_empty")
            )
            return false
        }

        if (bindPtPageData.pwd.value?.matches(pwdRegex) == false) {
            MgToast.showLongTimeToast(
                ContextUtil.currentActivity,
                ResourceUtil.findStringByName("tips_pwd_mismatch")
            )
            return false
        }

        if (TextUtils.isEmpty(bindPtPageData.code.value)) {
            MgToast.showLongTimeToast(
                ContextUtil.currentActivity,
                ResourceUtil.findStringByName("tips_code_empty")
            )
            return false
        }

        if (bindPtPageData.code.value?.matches(codeRegex) == false) {
            MgToast.showLongTimeToast(
                ContextUtil.currentActivity,
                ResourceUtil.findStringByName("tips_code_mismatch")
            )
            return false
        }

        return true;
    }

    override fun bind() {
        if (!validateFormData()) return

        // Without a login result there are no identifiers to send, so bind returns with no message
        // and no loading dialog.
        if (CommonDataDepot.loginResultLiveData.value == null) return

        RunnableHandler.runWithCoroutine(
            preBlock = {
                MgXLoading.showLoading(SdkUiActivity.sdkUiActivity!!)
            },
            suspendBlock = {
                val loginResult = CommonDataDepot.loginResultLiveData.value!!
                var bindPtData = BindPtData().apply {
                    accountType = loginResult.platformId
                    email = bindPtPageData.email.value!!
                    password = bindPtPageData.pwd.value!!
                    verifyCode = bindPtPageData.code.value!!
                    platformUId = loginResult.platformUId
                    thirdUId = loginResult.thirdUId
                    authToken = loginResult.authToken
                }
                UserTaskPresenter.bindPt(bindPtData)
            },
            weakObject = WeakReference(sdkUiViewModel),
            postBlockWithWeakObject = { bindPtResult, sdkUiViewModel ->
                MgXLoading.hideLoading()
                if (bindPtResult.res.isSuccess) {
                    val sdkUiActivity = SdkUiActivity.sdkUiActivity
                    // If the activity or the view model is gone, nothing happens after the loading
                    // dialog is hidden.
                    if (sdkUiActivity != null && sdkUiViewModel != null) {
                        // Remembers the submitted email for the next login and stores null for
                        // both saved password entries.
                        SharedPreferencesUtils.setMap(
                            ArrayMap<String, Any?>().apply {
                                put("lastLoginEmail", bindPtPageData.email.value)
                                put("lastLoginPwdLength", null)
                                put("lastLoginPwd", null)
                            }
                        )

                        // The flags are read through the view model's presenter, not through this
                        // instance, so they match whatever presenter the view model holds now.
                        if (sdkUiViewModel.bindPtPresenter.bindPtPageData.isFromUserCenter
                            || sdkUiViewModel.bindPtPresenter.bindPtPageData.isFromPayment
                        ) {
                            // The returned email and phone are written into the shared login
                            // result, and postValue lets observers of loginResultLiveData see
                            // them.
                            val loginResult = CommonDataDepot.loginResultLiveData.value!!
                            loginResult.email = bindPtResult.email
                            loginResult.phone = bindPtResult.phone
                            CommonDataDepot.loginResultLiveData.postValue(loginResult)
                            MgToast.showLongTimeToast(
                                ContextUtil.currentActivity,
                                ResourceUtil.findStringByName("userCenter_tips_bindPt_success")
                            )
                            // In these two flows, a successful bind returns to the page that
                            // opened this screen.
                            sdkUiViewModel.onBackPressed()
                        } else {
                            MgToast.showLongTimeToast(
                                ContextUtil.currentActivity,
                                ResourceUtil.findStringByName("bindPt_tips_success")
                            )
                            // Otherwise the login page is filled with the submitted email and an
                            // empty password, and then shown.
                            sdkUiViewModel.ptLoginPresenter.ptLoginPageData.email.postValue(bindPtPageData.email.value)
                            sdkUiViewModel.ptLoginPresenter.ptLoginPageData.pwd.postValue("")
                            sdkUiViewModel.showFragment(sdkUiActivity, "TAG_PAGE_LOGIN_PT")
                        }
                    }


                } else {
                    // No response, a signature error or an empty message gets the generic bind
                    // failure text; any other failure shows the server's message.
                    if (bindPtResult.res.code == CommonStatusCode.FAIL_NORESPONE.code
                        || bindPtResult.res.code == CommonStatusCode.FAIL_SIGNATURE_ERROR.code
                        || TextUtils.isEmpty(bindPtResult.res.msg)
                    ) {
                        MgToast.showLongTimeToast(
                            ContextUtil.currentActivity,
                            ResourceUtil.findStringByName("bindPt_tips_fail")
                        )
                    } else {
                        MgToast.showLongTimeToast(ContextUtil.currentActivity, bindPtResult.res.msg!!)
                    }
                }
            }
        )

    }
}
