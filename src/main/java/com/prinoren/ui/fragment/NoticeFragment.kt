package com.prinoren.ui.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.prinoren.ui.R

/**
 * The game's pop-up notice: the page at argument "url".
 */
class NoticeFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_notice, container, false)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findView(R.id.back)?.setOnClickListener { sdkUiViewModel.onBackPressed() }
        val url = arguments?.getString("url")
        findViewById<WebView>(R.id.webview)?.let { webView ->
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.webViewClient = WebViewClient()
            if (!TextUtils.isEmpty(url)) webView.loadUrl(url!!)
        }
    }

    override fun onDestroyView() {
        findViewById<WebView>(R.id.webview)?.destroy()
        super.onDestroyView()
    }
}
