/*
 * Backs the change-password screen: it wires the fragment's buttons and three password fields,
 * checks the form, then sends the change request and reacts to the result. initView attaches text
 * watchers that copy each field's text into the LiveData of ChangePwdPageData, and every later
 * step reads the form only from there. change() runs validateFormData first and calls the network
 * task only when every check passes. On success it clears the stored password and quick-login
 * data, then either opens the user center or logs out, depending on whether a logout callback is
 * set.
 */
package com.prinoren.ui.presenter.impl

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import com.prinoren.core.common.constant.CommonStatusCode
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.common.util.RunnableHandler
import com.prinoren.core.ui.widget.PixelationEditText
import com.prinoren.core.widget.MgToast
import com.prinoren.core.widget.MgXLoading
import com.prinoren.task.CommonDataDepot
import com.prinoren.task.UserTaskPresenter
import com.prinoren.ui.R
import com.prinoren.ui.SdkUiActivity
import com.prinoren.ui.SdkUiPresenter
import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.ChangePwdFragment
import com.prinoren.ui.model.ChangePwdPageData
import com.prinoren.ui.presenter.IChangePwdPresenter
import java.lang.ref.WeakReference
import kotlin.LazyThreadSafetyMode
import kotlin.text.Regex

/**
 * 修改密码界面处理类
 */
class ChangePwdPresenter : IChangePwdPresenter {

    /**
     * Handles screen navigation, such as going back and showing the user-center page after a
     * successful change.
     */
    private val sdkUiViewModel: SdkUiViewModel
    /**
     * Holds the old, new and confirm password values that the text watchers write and that
     * validation and the request read.
     */
    private val changePwdPageData: ChangePwdPageData


    /**
     * 修改密码界面
     */
    lateinit var weakFragment: WeakReference<ChangePwdFragment>

    constructor(sdkUiViewModel: SdkUiViewModel, changePwdPageData: ChangePwdPageData) : super() {
        this.sdkUiViewModel = sdkUiViewModel
        this.changePwdPageData = changePwdPageData
    }

    //默认的在Lazy的时候是同步的方式
    private val pwdRegex by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { Regex(ResourceUtil.findStringByName("regex_pwd")) }

    override fun getChangePwdPageData() = changePwdPageData

    override fun getSdkUiViewModel() = sdkUiViewModel

    /**
     * Holds the fragment only through a WeakReference, so this presenter does not keep it alive;
     * weakFragment is lateinit and throws if read before this runs.
     */
    override fun initView(changePwdFragment: ChangePwdFragment) {
        weakFragment = WeakReference(changePwdFragment)

        // findView may return null; in that case the listener is simply not attached and the
        // button does nothing.
        changePwdFragment.findView(R.id.back)?.setOnClickListener {
            sdkUiViewModel.onBackPressed()
        }

        changePwdFragment.findView(R.id.change)?.setOnClickListener {
            change()
        }

        changePwdFragment.findViewById<PixelationEditText>(R.id.oldPwd)?.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Writes with .value rather than postValue, so the LiveData is updated at once on
                // the calling thread as each character is typed.
                changePwdPageData.oldPwd.value = s.toString()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        changePwdFragment.findViewById<PixelationEditText>(R.id.pwd)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                changePwdPageData.pwd.value = s.toString()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        changePwdFragment.findViewById<PixelationEditText>(R.id.pwd1)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                changePwdPageData.pwd1.value = s.toString()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

    }

    /**
     * 校验修改密码表单
     */
    private fun validateFormData(): Boolean {
        //旧密码不能为空
        if (TextUtils.isEmpty(changePwdPageData.oldPwd.value)) {
            // Checks run in a fixed order and stop at the first failure, so the user sees only one
            // toast per attempt.
            MgToast.showLongTimeToast(
                ContextUtil.getCurrentActivity(),
                ResourceUtil.findStringByName("changePwd_tips_oldPwd_empty")
            )
            return false
        }

        //新密码不能为空
        if (TextUtils.isEmpty(changePwdPageData.pwd.value)) {
            MgToast.showLongTimeToast(
                ContextUtil.getCurrentActivity(),
                ResourceUtil.findStringByName("changePwd_newPwd_hint")
            )
            return false
        }

        //确认新密码不能为空
        if (TextUtils.isEmpty(changePwdPageData.pwd1.value)) {
            MgToast.showLongTimeToast(
                ContextUtil.getCurrentActivity(),
                ResourceUtil.findStringByName("changePwd_newPwd1_hint")
            )
            return false
        }

        //新密码和确认新密码不一致
        if (changePwdPageData.pwd.value != changePwdPageData.pwd1.value) {
            // postValue clears both new-password values asynchronously. For example, "abc123"
            // against "abc124" fails here and resets both to "".
            changePwdPageData.pwd.postValue("")
            changePwdPageData.pwd1.postValue("")
            MgToast.showLongTimeToast(
                ContextUtil.getCurrentActivity(),
                ResourceUtil.findStringByName("tips_pwd_inconformity")
            )
            return false
        }

        //旧密码和新密码相同
        if (changePwdPageData.oldPwd.value == changePwdPageData.pwd.value) {
            // Reached only when pwd equals pwd1, so this also rules out a confirmation that
            // matches the old password.
            MgToast.showLongTimeToast(
                ContextUtil.getCurrentActivity(),
                ResourceUtil.findStringByName("changePwd_tips_pwd_same")
            )
            return false
        }

        //新密码不符合规则
        if (changePwdPageData.pwd.value?.let { pwdRegex.matches(it) } != true) {
            // A null value makes the let yield null, which is not true, so it fails like a
            // non-match. Regex.matches needs the whole string to fit the pattern, and the pattern
            // is loaded from a string resource on first use.
            MgToast.showLongTimeToast(
                ContextUtil.getCurrentActivity(),
                ResourceUtil.findStringByName("tips_pwd_mismatch")
            )
            return false
        }

        // All six checks passed, so the old, new and confirm values are non-empty and the non-null
        // assertions in change() hold for the form fields.
        return true
    }

    /**
     * 修改密码
     */
    override fun change() {
        // Validation shows its own toast, so a failed check just ends the click here with no
        // request sent.
        if (!validateFormData()) {
            return
        }

        // The loading view is shown before the request. It is hidden first in postBlock, so it
        // closes on both success and failure. The task needs a non-null login result and form
        // values, or the !! throws.
        RunnableHandler.runWithCoroutine(
            preBlock = {
                MgXLoading.showLoading(SdkUiActivity.sdkUiActivity!!)
            }, suspendBlock = {
                UserTaskPresenter.changePwd(
                    CommonDataDepot.loginResultLiveData.value!!.platformUId,
                    CommonDataDepot.loginResultLiveData.value!!.authToken,
                    changePwdPageData.oldPwd.value!!,
                    changePwdPageData.pwd.value!!
                )
            },
            postBlock = { opResult ->
                MgXLoading.hideLoading()
                if (opResult.res.isSuccess) {
                    //更新密码成功
                    MgToast.showLongTimeToast(
                        ContextUtil.getCurrentActivity(),
                        ResourceUtil.findStringByName("changePwd_tips_success")
                    )

                    //移除已经保存的密码
                    SdkUiPresenter.getInstance()
                        .clearSavedPwd(CommonDataDepot.loginResultLiveData.value!!.email!!)
                    //清除快速登录相关数据
                    SdkUiPresenter.getInstance().clearQuickLoginData()

                    // With no logout callback set, the user stays signed in and is sent to the
                    // user-center page. Otherwise logout() runs, so the user signs in again with
                    // the new password.
                    if (SdkUiPresenter.getInstance().logoutCallback == null) {
                        //跳转到用户中心界面
                        sdkUiViewModel.showFragment(SdkUiActivity.sdkUiActivity!!, "TAG_PAGE_USERCENTER")
                    } else {
                        //退出登录
                        SdkUiPresenter.getInstance().logout()
                    }

                } else {
                    //更新密码失败
                    if (!TextUtils.isEmpty(opResult.res.msg)) {
                        // Prefers the server's message when it is non-empty. An empty or null
                        // message falls back to the generic no-response description.
                        MgToast.showLongTimeToast(ContextUtil.getCurrentActivity(), opResult.res.msg!!)
                    } else {
                        // Covers a failed result that carries no usable message text.
                        MgToast.showLongTimeToast(
                            ContextUtil.getCurrentActivity(),
                            CommonStatusCode.FAIL_NORESPONE.des
                        )
                    }
                }
            })
    }
}
