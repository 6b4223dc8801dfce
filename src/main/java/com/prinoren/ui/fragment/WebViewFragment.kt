/*
 * onViewCreated chooses between two cases. In the consent case agreementPresenter takes over; a
 * normal page gets its title, an optional screen orientation and its url. The web view is
 * destroyed with the page view. openPage is shared with NoticeFragment.
 */
package com.prinoren.ui.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.prinoren.ui.R
import com.prinoren.ui.SdkUiPresenter

/**
 * Shows the page at argument "url" with the optional "title", turning the screen to argument
 * "orientation" when given. Opened as the agreement page with no url, it is the first-run
 * privacy consent instead.
 */
class WebViewFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_webview, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findView(R.id.back)?.setOnClickListener { sdkUiViewModel.onBackPressed() }
        val url = arguments?.getString("url")
        // The first-run consent is opened with no url while its callback waits.
        if ("TAG_PAGE_AGREEMENT" == tag && arguments?.containsKey("url") != true &&
            SdkUiPresenter.instance.agreementCallback != null
        ) {
            // All three must hold: tag TAG_PAGE_AGREEMENT, no url key at all, and a waiting
            // callback; an empty url still counts as a key and shows a normal, blank page.
            sdkUiViewModel.agreementPresenter.initView(this)
            // Skips the title, orientation and loading; the back button set above stays active.
            return
        }
        // A missing title shows as empty text.
        findViewById<TextView>(R.id.title)?.text = arguments?.getString("title") ?: ""
        arguments?.let {
            // Sets the host activity's orientation; nothing here restores it when the page closes.
            if (it.containsKey("orientation")) requireActivity().requestedOrientation = it.getInt("orientation")
        }
        findViewById<WebView>(R.id.webview)?.openPage(url)
    }

    override fun onDestroyView() {
        findViewById<WebView>(R.id.webview)?.destroy()
        super.onDestroyView()
    }
}

/** Opens a page in the SDK's web view (JavaScript and DOM storage on, links stay inside). */
@SuppressLint("SetJavaScriptEnabled")
internal fun WebView.openPage(url: String?) {
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    webViewClient = WebViewClient()
    // A null or empty url loads nothing, but the settings above are still applied.
    if (!TextUtils.isEmpty(url)) loadUrl(url!!)
}
