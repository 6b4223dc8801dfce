/*
 * Runs an email registration page. initView wires the fragment's widgets so that each text edit is
 * copied into the LiveData fields of ptRegisterPageData, and the agreement checkbox is copied into
 * acceptAgreement. It also makes curCd drive the label and enabled state of the send-code button.
 * getPtRegisterCode checks the email, asks for a code in a coroutine, and on success starts a
 * 60-second countdown that writes into curCd. ptRegister requires the agreement and a valid form
 * before it submits; it saves the login fields on success and passes every result to
 * sdkUiViewModel.handleLoginResult.
 */
package com.prinoren.ui.presenter.impl

import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import androidx.collection.ArrayMap
import androidx.lifecycle.MutableLiveData
import com.prinoren.core.common.bean.BasicInfo
import com.prinoren.core.common.constant.CommonStatusCode
import com.prinoren.core.common.expand.toMd5Pwd
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.core.common.util.CountDown
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.common.util.RunnableHandler
import com.prinoren.core.common.util.SharedPreferencesUtils
import com.prinoren.core.ui.widget.PixelationButton
import com.prinoren.core.ui.widget.PixelationCheckBox
import com.prinoren.core.ui.widget.PixelationEditText
import com.prinoren.core.ui.widget.PixelationTextView
import com.prinoren.core.widget.MgToast
import com.prinoren.core.widget.MgXLoading
import com.prinoren.task.UserTaskPresenter
import com.prinoren.task.bean.request.RegisterData
import com.prinoren.ui.R
import com.prinoren.ui.SdkUiActivity
import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.constant.EmailCodeType
import com.prinoren.ui.fragment.PtRegisterFragment
import com.prinoren.ui.model.PtRegisterPageData
import com.prinoren.ui.presenter.IPtRegisterPresenter
import java.lang.ref.WeakReference

/**
 * The page data supplies the email, password and code LiveData that validation reads and that the
 * register request is built from.
 */
class PtRegisterPresenter(
    override val sdkUiViewModel: SdkUiViewModel,
    override val ptRegisterPageData: PtRegisterPageData
) : IPtRegisterPresenter {

    /**
     * Held weakly and assigned in initView; it is only read inside the countdown observer, which
     * initView registers after the assignment, so a fragment that is gone simply leaves the button
     * untouched.
     */
    lateinit var weakFragment: WeakReference<PtRegisterFragment>
    /**
     * Number of seconds handed to CountDown.startCount after a code is sent successfully.
     */
    private val maxCd = 60
    /**
     * Remaining cooldown in seconds; it starts at 0, so the send button begins enabled, and any
     * value above 0 disables it.
     */
    var curCd = MutableLiveData<Int>(0)
    /**
     * Starts false, and initView replaces it with the checkbox state, or with true when the layout
     * has no checkbox.
     */
    private val acceptAgreement = MutableLiveData<Boolean>(false)

    /**
     * Suppresses repeat agreement toasts: while its referent is true, no new toast is shown, and a
     * delayed clear after 3000 ms lets the next tap show it again.
     */
    private var isAgreementTipsShowing: WeakReference<Boolean>? = null

    /**
     * The pattern text is looked up by resource name and compiled once, on first use; matches()
     * must cover the whole input.
     */
    private val emailRegex: Regex by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Regex(ResourceUtil.findStringByName("regex_email"))
    }

    private val pwdRegex: Regex by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Regex(ResourceUtil.findStringByName("regex_pwd"))
    }

    private val codeRegex: Regex by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Regex(ResourceUtil.findStringByName("regex_code"))
    }

    /**
     * Must be called with the fragment before the countdown can update the button, because the
     * observer reads weakFragment.
     */
    override fun initView(ptRegisterFragment: PtRegisterFragment) {
        weakFragment = WeakReference(ptRegisterFragment)
        val viewModel = sdkUiViewModel

        with(ptRegisterFragment) {
            // 返回按钮
            findView(R.id.back)?.setOnClickListener {
                viewModel.onBackPressed()
            }

            // 显示用户协议
            findViewById<PixelationTextView>("lb_agreement")?.setOnHtmlClickListener(object :
                PixelationTextView.OnHtmlClickListener {
                override fun onHtmlClick(flag: String, text: String) {
                    viewModel.loginHomePresenter.showAgreement(flag, text)
                }
            })

            // 协议
            findViewById<PixelationCheckBox>("checkbox_agreement")?.let { checkBox ->
                acceptAgreement.value = checkBox.isChecked
                checkBox.setOnCheckedChangeListener { _, isChecked ->
                    acceptAgreement.value = isChecked
                }
            } ?: kotlin.run {
                acceptAgreement.value = true
            }

            // 发送邮箱验证码
            findView(R.id.send_email_code)?.setOnClickListener {
                getPtRegisterCode()
            }

            // 注册
            findView(R.id.regist_btn)?.setOnClickListener {
                ptRegister()
            }

            // 邮箱
            findViewById<PixelationEditText>(R.id.email)?.addTextChangedListener(object :
                TextWatcher {
                // Copies the whole current text on every change, so the LiveData always holds what
                // the field shows.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    ptRegisterPageData.email.value = s.toString()
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun afterTextChanged(s: Editable?) {

                }
            })

            // 密码
            findViewById<PixelationEditText>(R.id.pwd)?.addTextChangedListener(object :
                TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    ptRegisterPageData.pwd.value = s.toString()
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun afterTextChanged(s: Editable?) {

                }
            })

            // 验证码
            findViewById<PixelationEditText>(R.id.code_edit)?.addTextChangedListener(object :
                TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    ptRegisterPageData.code.value = s.toString()
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun afterTextChanged(s: Editable?) {

                }
            })

            // 邮箱验证码倒计时
            curCd.observe(ptRegisterFragment) { sec ->
                this@PtRegisterPresenter.weakFragment.get()
                    ?.findViewById<PixelationButton>(R.id.send_email_code)?.let { sendCode ->
                        if (sec > 0) {
                            sendCode.isEnabled = false
                            // The resource text is formatted with the seconds and then rendered as
                            // HTML, so it may carry markup.
                            val text = String.format(
                                ResourceUtil.findStringByName("send_email_code_cd"),
                                sec
                            )
                            sendCode.text = Html.fromHtml(text)
                        } else {
                            sendCode.isEnabled = true
                            sendCode.text = ResourceUtil.findStringByName("send_email_code")
                        }
                    }
            }
        }
    }

    /**
     * The empty check comes first, so null or "" gets the "empty" toast rather than the "mismatch"
     * one.
     */
    private fun validateEmail(): Boolean {
        if (TextUtils.isEmpty(ptRegisterPageData.email.value)) {
            MgToast.showLongTimeToast(
                ContextUtil.getCurrentActivity(),
                ResourceUtil.findStringByName("tips_email_empty")
            )
            return false
        }

        if (ptRegisterPageData.email.value?.matches(emailRegex) != true) {
            MgToast.showLongTimeToast(
                ContextUtil.getCurrentActivity(),
                ResourceUtil.findStringByName("tips_email_mismatch")
            )
            return false
        }

        return true
    }

    /**
     * Checks email, then password, then code, each as empty and then pattern; it stops at the
     * first failure, so only one toast is shown per attempt.
     */
    private fun validateFormData(): Boolean {
        if (!validateEmail()) {
            return false
        }

        if (TextUtils.isEmpty(ptRegisterPageData.pwd.value)) {
            MgToast.showLongTimeToast(
                ContextUtil.getCurrentActivity(),
                ResourceUtil.findStringByName("tips_pwd_empty")
            )
            return false
        }

        if (ptRegisterPageData.pwd.value?.matches(pwdRegex) != true) {
            MgToast.showLongTimeToast(
                ContextUtil.getCurrentActivity(),
                ResourceUtil.findStringByName("tips_pwd_mismatch")
            )
            return false
        }


        if (TextUtils.isEmpty(ptRegisterPageData.code.value)) {
            MgToast.showLongTimeToast(
                ContextUtil.getCurrentActivity(),
                ResourceUtil.findStringByName("tips_code_empty")
            )
            return false
        }

        if (ptRegisterPageData.code.value?.matches(codeRegex) != true) {
            MgToast.showLongTimeToast(
                ContextUtil.getCurrentActivity(),
                ResourceUtil.findStringByName("tips_code_mismatch")
            )
            return false
        }

        return true
    }

    override fun ptRegister() {
        if (acceptAgreement.value == false) {
            // A second tap within 3000 ms of the first toast returns without showing another.
            if (isAgreementTipsShowing?.get() != true) {
                isAgreementTipsShowing = WeakReference(true)

                MgToast.showLongTimeToast(
                    ContextUtil.getCurrentActivity(),
                    ResourceUtil.findStringByName("login_tips_agreement")
                )

                RunnableHandler.postDelayed({
                    isAgreementTipsShowing?.clear()
                }, 3000)
            }
            return
        }

        // Only reached once the agreement is accepted; a validation failure has already shown its
        // own toast.
        if (!validateFormData()) {
            return
        }

        // The first lambda shows the loading view, the second builds and sends the request, and
        // its return value arrives as `it` in the third.
        RunnableHandler.runWithCoroutine(null, {
            MgXLoading.showLoading(SdkUiActivity.getSdkUiActivity()!!)
        }, {
            val requestBody = RegisterData().apply {
                // The device token is set only when one exists; otherwise RegisterData keeps its
                // own default.
                BasicInfo.instance.fcmDeviceToken?.let { fcmDeviceToken = it }
                // These non-null assertions rely on validateFormData having just rejected empty
                // values.
                email = ptRegisterPageData.email.value!!
                password = ptRegisterPageData.pwd.value!!
                verifyCode = ptRegisterPageData.code.value!!
            }

            return@runWithCoroutine UserTaskPresenter.register(
                requestBody
            )
        }, {
            MgXLoading.hideLoading()

            if (it.res.isSuccess) {
                val email = ptRegisterPageData.email.value
                // Stores the email, the length of the plain password and its toMd5Pwd form, never
                // the plain password itself.
                val md5Pwd = ptRegisterPageData.pwd.value!!.toMd5Pwd()

                val onceMap: ArrayMap<String, Any?> = ArrayMap()

                onceMap.put("lastLoginEmail", email)
                onceMap.put("lastLoginPwdLength", ptRegisterPageData.pwd.value!!.length)
                onceMap.put("lastLoginPwd", md5Pwd)

                // 记住上次登录的pwd
                SharedPreferencesUtils.setMap(onceMap)
            }
            // Called on both success and failure, so handleLoginResult is the one place that
            // reacts to the outcome.
            sdkUiViewModel.handleLoginResult(it)
        })
    }

    /**
     * Needs only a valid email; the password and code are not checked here.
     */
    override fun getPtRegisterCode() {
        if (!validateEmail()) {
            return
        }

        RunnableHandler.runWithCoroutine(null, {
            MgXLoading.showLoading(SdkUiActivity.getSdkUiActivity()!!)
        }, {
            return@runWithCoroutine UserTaskPresenter.sendEmailCode(
                ptRegisterPageData.email.value!!,
                EmailCodeType.REGISTER.type
            )
        }, { opResult ->
            MgXLoading.hideLoading()

            if (opResult.res.isSuccess) {
                // Feeds 60 into curCd, so the observer in initView disables the send button until
                // the count reaches 0.
                CountDown.startCount(maxCd, curCd)
                MgToast.showLongTimeToast(
                    ContextUtil.getCurrentActivity(),
                    ResourceUtil.findStringByName("tips_email_send")
                )
            } else if (!opResult.res.msg.isNullOrBlank() && opResult.res.code != CommonStatusCode.TIMEOUT.code && opResult.res.code != CommonStatusCode.FAIL_NORESPONE.code) {
                MgToast.showLongTimeToast(
                    ContextUtil.getCurrentActivity(),
                    opResult.res.msg!!
                )
            } else {
                MgToast.showLongTimeToast(
                    ContextUtil.getCurrentActivity(),
                    ResourceUtil.findStringByName("tips_email_fail")
                )
            }
        })
    }

}
