/*
 * Turns the shared web-view page into the consent page and records consent. initView hides the web
 * view and the back button, shows the agreement panel with its title and the asset text, and wires
 * the accept button. accept stores false under the first-login key, then closes the SDK UI and
 * runs the callback that SdkUiPresenter holds.
 */
package com.prinoren.ui.presenter.impl

import android.view.View
import android.widget.TextView
import com.prinoren.core.common.inf.IThirdAuthPresenter
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.common.util.SharedPreferencesUtils
import com.prinoren.ui.R
import com.prinoren.ui.SdkUiPresenter
import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.WebViewFragment
import com.prinoren.ui.presenter.IAgreementPresenter

/**
 * First-run privacy consent: shows the Privacy.txt asset and, once accepted, never again.
 */
class AgreementPresenter(override val sdkUiViewModel: SdkUiViewModel) : IAgreementPresenter {

    override fun initView(webViewFragment: WebViewFragment) {
        webViewFragment.findView(R.id.webview)?.visibility = View.GONE
        webViewFragment.findView(R.id.back)?.visibility = View.GONE
        webViewFragment.findView(R.id.agreement_panel)?.visibility = View.VISIBLE
        webViewFragment.findViewById<TextView>(R.id.title)?.text = ResourceUtil.findStringByName("agreement_title")
        webViewFragment.findViewById<TextView>(R.id.agreement_text)?.text =
            ResourceUtil.getStringFromAssets("Privacy", "txt")
        webViewFragment.findView(R.id.agreement_accept)?.setOnClickListener { accept() }
    }

    override fun accept() {
        SharedPreferencesUtils.setBoolean(IThirdAuthPresenter.SP_KEY_ISFIRSTLOGIN, false)
        // The callback is read and cleared before the UI closes. It therefore runs at most once
        // even if accept is reached again, and it runs after the SDK UI is gone.
        val callback = SdkUiPresenter.instance.agreementCallback
        SdkUiPresenter.instance.agreementCallback = null
        SdkUiPresenter.instance.closeSdkUi()
        callback?.invoke()
    }
}
