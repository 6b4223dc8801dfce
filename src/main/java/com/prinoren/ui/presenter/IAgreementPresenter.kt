/*
 * AgreementPresenter implements this: initView fills the web-view page with the consent text, and
 * accept records consent and closes the SDK UI.
 */
package com.prinoren.ui.presenter

import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.WebViewFragment

/**
 * The first-run privacy consent shown on the agreement page.
 */
interface IAgreementPresenter {
    val sdkUiViewModel: SdkUiViewModel
    fun initView(webViewFragment: WebViewFragment)
    fun accept()
}
