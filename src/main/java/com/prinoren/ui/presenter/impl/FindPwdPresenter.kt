/*
 * Runs the password-recovery screen by binding the fragment's email and code fields to
 * FindPwdPageData LiveData, checking them against patterns read from string resources, and calling
 * UserTaskPresenter to send a recovery email code and then verify it. A successful send starts a
 * countdown in curCd, which the fragment observes to disable and relabel the send button. A
 * successful verification copies the email and returned token into the reset-password presenter's
 * page data, then shows the reset page. initView sets weakFragment, which the countdown observer
 * reads.
 */
package com.prinoren.ui.presenter.impl

import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.prinoren.core.common.constant.CommonStatusCode
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.core.common.util.CountDown
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.common.util.RunnableHandler
import com.prinoren.core.ui.widget.PixelationButton
import com.prinoren.core.ui.widget.PixelationEditText
import com.prinoren.core.widget.MgToast
import com.prinoren.core.widget.MgXLoading
import com.prinoren.task.UserTaskPresenter
import com.prinoren.task.bean.response.FindPwdResult
import com.prinoren.task.bean.response.OpResult
import com.prinoren.ui.R
import com.prinoren.ui.SdkUiActivity
import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.constant.EmailCodeType
import com.prinoren.ui.fragment.FindPwdFragment
import com.prinoren.ui.model.FindPwdPageData
import com.prinoren.ui.presenter.IFindPwdPresenter
import java.lang.ref.WeakReference

class FindPwdPresenter(override val sdkUiViewModel: SdkUiViewModel, override val findPwdPageData: FindPwdPageData) : IFindPwdPresenter {

    /**
     * Reading this before initView throws, since it is lateinit. It is held weakly so the
     * presenter does not keep the fragment alive.
     */
    lateinit var weakFragment: WeakReference<FindPwdFragment>

    /**
     * Both patterns are built on first use from string resources, and the synchronized lazy gives
     * one instance even across threads.
     */
    private val emailRegex by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Regex(ResourceUtil.findStringByName("regex_email"))
    }
    private val codeRegex by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Regex(ResourceUtil.findStringByName("regex_code"))
    }

    /**
     * Each call installs new listeners and observers, so calling it twice on the same fragment
     * would attach them twice.
     */
    override fun initView(findPwdFragment: FindPwdFragment) {
        weakFragment = WeakReference(findPwdFragment)

        findPwdFragment.findView(R.id.back)?.setOnClickListener {
            sdkUiViewModel.onBackPressed()
        }

        findPwdFragment.findView(R.id.send_email_code)?.setOnClickListener {
            getFindPwdCode()
        }
        findPwdFragment.findView(R.id.resetPwdCode)?.setOnClickListener {
            verifyResetPwdCode()
        }
        findPwdFragment.findViewById<PixelationEditText>(R.id.email)?.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke writes the whole text, so validation always reads the latest
                // input.
                findPwdPageData.email.value = s.toString()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        // The equality check breaks a loop: setText would fire the watcher, which sets the
        // LiveData, which fires this observer again.
        findPwdPageData.email.observe(findPwdFragment) { email -> findPwdFragment.findViewById<PixelationEditText>(R.id.email)?.let { if (it.text.toString() != email) it.setText(email) } }
        findPwdFragment.findViewById<PixelationEditText>(R.id.code_edit)?.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Only the field-to-data direction is bound for the code, so changes to code.value
                // are not written back to the field.
                findPwdPageData.code.value = s.toString()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        // Shows the remaining cooldown on the send button and re-enables it when it reaches zero
        curCd.observe(findPwdFragment, Observer {
            weakFragment.get()?.run {
                findViewById<PixelationButton>(R.id.send_email_code)?.let { button ->
                    if (it > 0) {
                        button.isEnabled = false
                        // The format string receives the current curCd value and is parsed as
                        // HTML, so markup in the resource is rendered.
                        val msg = String.format(ResourceUtil.findStringByName("send_email_code_cd"), it)
                        button.text = Html.fromHtml(msg)
                    } else {
                        button.isEnabled = true
                        button.text = ResourceUtil.findStringByName("send_email_code")
                    }
                }
            }
        })
    }

    private fun validateEmail(): Boolean {
        // Null and empty both give the empty-email tip, and only non-empty text reaches the
        // pattern check, which must match the whole string.
        if (TextUtils.isEmpty(findPwdPageData.email.value)) {
            MgToast.showLongTimeToast(ContextUtil.currentActivity, ResourceUtil.findStringByName("tips_email_empty"))
            return false
        }
        if (!(findPwdPageData.email.value?.let { emailRegex.matches(it) } == true)) {
            MgToast.showLongTimeToast(ContextUtil.currentActivity, ResourceUtil.findStringByName("tips_email_mismatch"))
            return false
        }
        return true
    }

    /**
     * curCd starts at 0, so the send button is enabled until a send succeeds.
     */
    private val maxCd = 60
    var curCd = MutableLiveData(0)
    override fun getFindPwdCode() {
        if (!validateEmail()) return
        // The preBlock shows loading, the suspend block sends the request, and the postBlock hides
        // loading and branches on the result.
        RunnableHandler.runWithCoroutine<OpResult>(preBlock = {
            MgXLoading.showLoading(SdkUiActivity.sdkUiActivity!!)
        }, suspendBlock = {
            UserTaskPresenter.sendEmailCode(findPwdPageData.email.value!!, EmailCodeType.FINDPWD.type)
        }, postBlock = {
            MgXLoading.hideLoading()
            if (it.res.isSuccess) {
                // The countdown starts only after a successful send, so a failed request leaves
                // the button usable for an immediate retry.
                CountDown.startCount(maxCd, curCd)
                MgToast.showLongTimeToast(ContextUtil.currentActivity, ResourceUtil.findStringByName("findPwd_send_tips"))
            } else if (!TextUtils.isEmpty(it.res.msg)) {
                MgToast.showLongTimeToast(ContextUtil.currentActivity, it.res.msg!!)
            } else {
                MgToast.showLongTimeToast(ContextUtil.currentActivity, CommonStatusCode.FAIL_NORESPONE.des)
            }
        })

    }

    /**
     * The email is checked first, so at most one tip is shown per attempt, and the email tip comes
     * before any code tip.
     */
    private fun validateFormData(): Boolean {
        if (!validateEmail()) return false
        if (TextUtils.isEmpty(findPwdPageData.code.value)) {
            MgToast.showLongTimeToast(ContextUtil.currentActivity, ResourceUtil.findStringByName("tips_code_empty"))
            return false
        }
        if (!(findPwdPageData.code.value?.let { codeRegex.matches(it) } == true)) {
            MgToast.showLongTimeToast(ContextUtil.currentActivity, ResourceUtil.findStringByName("tips_code_mismatch"))
            return false
        }
        return true
    }

    override fun verifyResetPwdCode() {
        if (!validateFormData()) return
        // The view model is passed through a weak reference and arrives as model, which may be
        // null by the time the result comes back.
        RunnableHandler.runWithCoroutine(preBlock = {
            MgXLoading.showLoading(SdkUiActivity.sdkUiActivity!!)
        }, suspendBlock = {
            UserTaskPresenter.findPwd(findPwdPageData.email.value!!, findPwdPageData.code.value!!)
        }, weakObject = WeakReference(sdkUiViewModel), postBlockWithWeakObject = { findPwdResult: FindPwdResult, model: SdkUiViewModel? ->
            MgXLoading.hideLoading()
            if (findPwdResult.res.isSuccess) {
                // If the model is gone, a successful result is silently dropped, with no
                // navigation and no toast.
                if (model != null) {
                    model.resetPwdPresenter.resetPwdPageData.run {
                        email = findPwdPageData.email.value!!
                        // A missing token is stored as an empty string rather than null.
                        resetPassToken = findPwdResult.updatePassToken ?: ""
                    }
                    model.showFragment(SdkUiActivity.sdkUiActivity!!, "TAG_PAGE_RESETPWD")
                }
            } else if (!TextUtils.isEmpty(findPwdResult.res.msg)) {
                MgToast.showLongTimeToast(ContextUtil.currentActivity, findPwdResult.res.msg!!)
            } else {
                MgToast.showLongTimeToast(ContextUtil.currentActivity, CommonStatusCode.FAIL_NORESPONE.des)
            }
        })
    }
}
