/*
 * Drives a phone-binding screen. initView fills an area-code spinner from
 * CommonDataDepot.areaResult, preselects an area, and wires the text fields and buttons so user
 * input flows into bindPhonePageData. getBindPhoneCode and bindPhone both pass validateFormData
 * first, then run a request through RunnableHandler.runWithCoroutine, showing a loading dialog
 * first and hiding it when the result arrives. The spinner's codes and labels sit in two
 * index-aligned lists, with a hint entry at index 0 whose code is the tipsItem marker. On a
 * successful bind, the shared login result gets the formatted phone and is posted back before the
 * screen closes.
 */
package com.prinoren.ui.presenter.impl

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatSpinner
import com.prinoren.core.common.bean.BasicInfo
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
import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.BindPhoneFragment
import com.prinoren.ui.model.BindPhonePageData
import com.prinoren.ui.presenter.IBindPhonePresenter
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.Locale

/**
 * 绑定手机presenter
 */
class BindPhonePresenter constructor(
    override val sdkUiViewModel: SdkUiViewModel,
    override val bindPhonePageData: BindPhonePageData
) : IBindPhonePresenter {
    /**
     * Assigned at the start of initView; because it is lateinit, reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var weakFragment: WeakReference<BindPhoneFragment>
    /**
     * Marker stored in areaCode to mean that no real area is chosen; validateFormData rejects it
     * just like an empty code.
     */
    private val tipsItem = "tipsItem"
    /**
     * Built from a string resource on first use; SYNCHRONIZED makes concurrent first reads share
     * one Regex instance.
     */
    private val phoneRegex by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Regex(ResourceUtil.findStringByName("regex_phone"))
    }

    override fun initView(bindPhoneFragment: BindPhoneFragment) {
        weakFragment = WeakReference(bindPhoneFragment)
        // Without area data there is nothing to pick, so the screen closes at once, leaving
        // everything except weakFragment unset.
        if (null == CommonDataDepot.areaResult) {
            sdkUiViewModel.onBackPressed()
            return
        }
        val areaCodes = LinkedList<String>()
        val areaNames = LinkedList<String>()
        var curAreaCode: String? = null
        // Fills both lists in the same order, so an area with code 86 named Foo adds "86" and "Foo
        // +86". curAreaCode ends as the last area whose flag equals the device region, ignoring
        // case.
        CommonDataDepot.areaResult!!.areaJson!!.forEach {
            if (it.areaFlag.uppercase(Locale.getDefault()) == BasicInfo.getInstance().regions.uppercase(Locale.getDefault())) {
                curAreaCode = it.areaCode.toString()
            }
            areaCodes.add(it.areaCode.toString())
            areaNames.add("${it.areaName}  +${it.areaCode}")
        }

        // The first entry is a hint item rather than a real area code
        areaCodes.add(0, tipsItem)
        areaNames.add(0, ResourceUtil.findStringByName("bindPhone_hint_areaCode"))

        val areaAdapter = object : ArrayAdapter<String>(
            SdkUiActivity.sdkUiActivity!!,
            R.layout.item_select,
            areaNames
        ) {}
        areaAdapter.setDropDownViewResource(R.layout.item_single_choice)

        bindPhoneFragment.findViewById<AppCompatSpinner>(R.id.spinner)
            ?.run {
                adapter = areaAdapter

                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?, view: View?, position: Int, id: Long,
                    ) {
                        // Works only because the hint was prepended to both lists; position 0
                        // stores tipsItem, and position 3 stores the third real area's code.
                        bindPhonePageData.areaCode = areaCodes[position]
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }
                }
            }

        areaAdapter.notifyDataSetChanged()

        // The region match fills areaCode only when none is stored, so a code already in the page
        // data takes priority.
        curAreaCode?.takeIf { it.isNotEmpty() }?.let {
            if (bindPhonePageData.areaCode.isNullOrEmpty()) {
                bindPhonePageData.areaCode = it
            }
        }

        // The marker replaces an empty code so that later checks compare against one value.
        if (TextUtils.isEmpty(bindPhonePageData.areaCode)) {
            bindPhonePageData.areaCode = tipsItem
        }

        // Moves the spinner to the stored code's index in areaCodes; for the hint marker the
        // spinner keeps its default position.
        if (bindPhonePageData.areaCode != tipsItem) {
            bindPhoneFragment
                .findViewById<AppCompatSpinner>(R.id.spinner)?.setSelection(
                    areaCodes.indexOf(
                        bindPhonePageData.areaCode
                    )
                )
        }


        bindPhoneFragment.findView<View>(R.id.back)

            ?.setOnClickListener {
                sdkUiViewModel.onBackPressed()
            }

        bindPhoneFragment.findViewById<PixelationEditText>(R.id.phone)
            ?.run {
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(
                        text: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int,
                    ) {
                    }

                    override fun onTextChanged(
                        text: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int,
                    ) {
                        // Every edit pushes the whole untrimmed text into the LiveData, which
                        // validateFormData later reads.
                        bindPhonePageData.phone.value = text.toString()
                    }

                    override fun afterTextChanged(s: Editable?) {
                    }
                })
            }
        bindPhoneFragment.findViewById<PixelationEditText>(R.id.code)
            ?.run {
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(
                        text: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int,
                    ) {
                    }

                    override fun onTextChanged(
                        text: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int,
                    ) {
                        bindPhonePageData.code.value = text.toString()
                    }

                    override fun afterTextChanged(s: Editable?) {
                    }
                })
            }
        // Both buttons go through validateFormData, so an invalid form gets a toast and no network
        // call.
        bindPhoneFragment.findView<View>(R.id.get_code)

            ?.setOnClickListener {
                getBindPhoneCode()
            }

        bindPhoneFragment.findView<View>(R.id.bind_btn)

            ?.setOnClickListener {
                bindPhone()
            }
    }

    /**
     * Sends the SMS code to the chosen area and phone, which must pass the same checks as the
     * bind request.
     */
    override fun getBindPhoneCode() {
        if (!validateFormData()) {
            return
        }
        // The first lambda shows the loading dialog, the second performs the request, and the
        // third receives the result and hides the dialog before any toast.
        RunnableHandler.runWithCoroutine(
            null,
            {
                MgXLoading.showLoading(SdkUiActivity.sdkUiActivity!!)
            },
            {
                // Throws if there is no login result. The areaCode assertion and the String cast
                // hold only because validateFormData has just accepted both values.
                UserTaskPresenter.sendSms(
                    CommonDataDepot.loginResultLiveData.value!!.platformUId,
                    CommonDataDepot.loginResultLiveData.value!!.authToken,
                    bindPhonePageData.areaCode!!,
                    (bindPhonePageData.phone.value as String)
                )
            },
            {
                MgXLoading.hideLoading()
                // Three outcomes: a success toast, the server's own message if one exists, or the
                // generic no-response text.
                if (it.res.isSuccess()) {
                    MgToast.showLongTimeToast(
                        ContextUtil.getCurrentActivity(),
                        ResourceUtil.findStringByName("bindPhone_tips_code_send")
                    )
                } else if (!TextUtils.isEmpty(it.res.msg)) {
                    MgToast.showLongTimeToast(ContextUtil.getCurrentActivity(), it.res.msg!!)
                } else {
                    MgToast.showLongTimeToast(
                        ContextUtil.getCurrentActivity(),
                        CommonStatusCode.FAIL_NORESPONE.des
                    )
                }
            }
        )
    }

    /**
     * Checks area, then empty phone, then pattern, and stops at the first failure with its own
     * toast. For example, areaCode equal to tipsItem shows the area hint and never reaches the
     * phone checks.
     */
    private fun validateFormData(): Boolean {
        if (TextUtils.isEmpty(bindPhonePageData.areaCode) || tipsItem == bindPhonePageData.areaCode) {
            MgToast.showLongTimeToast(
                ContextUtil.getCurrentActivity(),
                ResourceUtil.findStringByName("bindPhone_hint_areaCode")
            )
            return false
        }
        if (TextUtils.isEmpty(bindPhonePageData.phone.value)) {
            MgToast.showLongTimeToast(
                ContextUtil.getCurrentActivity(),
                ResourceUtil.findStringByName("bindPhone_hint_phone")
            )

            return false
        }

        // A null value skips the match and falls through to the mismatch toast.
        val phoneStr = bindPhonePageData.phone.value
        phoneStr?.apply {
            // matches requires the whole string to fit the pattern; a valid number followed by a
            // trailing space fails.
            if (phoneRegex.matches(this)) {
                return true
            }
        }

        MgToast.showLongTimeToast(
            ContextUtil.getCurrentActivity(),
            ResourceUtil.findStringByName("bindPhone_phone_mismatch")
        )

        return false
    }

    /**
     * 绑定手机
     */
    override fun bindPhone() {
        if (!validateFormData()) {
            return
        }
        RunnableHandler.runWithCoroutine(
            null,
            {
                MgXLoading.showLoading(SdkUiActivity.sdkUiActivity!!)
            },
            {
                // The code is not validated locally; a null code is sent as an empty string and
                // the server decides.
                UserTaskPresenter.bindPhone(
                    CommonDataDepot.loginResultLiveData.value!!.platformUId,
                    CommonDataDepot.loginResultLiveData.value!!.authToken,
                    bindPhonePageData.areaCode!!,
                    (bindPhonePageData.phone.value as String),
                    bindPhonePageData.code.value ?: ""
                )
            },
            {
                MgXLoading.hideLoading()
                if (it.res.isSuccess()) {
                    // apply changes the current login object in place and then posts that same
                    // object. For area 86 and phone 12345, the stored phone becomes "(+86) 12345".
                    val loginRes = CommonDataDepot.loginResultLiveData.value!!.apply {
                        phone =
                            "(+${bindPhonePageData.areaCode}) ${bindPhonePageData.phone.value.toString()}"
                    }
                    // postValue delivers asynchronously, so observers may see the new phone only
                    // after this callback returns.
                    CommonDataDepot.loginResultLiveData.postValue(loginRes)
                    MgToast.showLongTimeToast(
                        ContextUtil.getCurrentActivity(),
                        ResourceUtil.findStringByName("bindPhone_tips_success")
                    )

                    // The screen closes only on success; on failure it stays open with the entered
                    // data so the user can retry.
                    sdkUiViewModel.onBackPressed()
                } else {
                    // Same fallback as the SMS path: the server message if present, otherwise the
                    // generic no-response description.
                    if (!TextUtils.isEmpty(it.res.msg)) {
                        MgToast.showLongTimeToast(ContextUtil.getCurrentActivity(), it.res.msg!!)
                    } else {
                        MgToast.showLongTimeToast(
                            ContextUtil.getCurrentActivity(),
                            CommonStatusCode.FAIL_NORESPONE.des
                        )
                    }

                }
            }
        )
    }


}
