/*
 * Shows a notice page in a web view with a back button, and destroys the web view together with
 * the page view.
 */
package com.prinoren.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.prinoren.ui.R

/**
 * The game's pop-up notice: the page at argument "url".
 */
class NoticeFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_notice, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findView(R.id.back)?.setOnClickListener { sdkUiViewModel.onBackPressed() }
        // A missing argument gives null, and openPage then leaves the web view empty.
        val url = arguments?.getString("url")
        findViewById<WebView>(R.id.webview)?.openPage(url)
    }

    override fun onDestroyView() {
        // Runs while the page view still exists, so the lookup still finds the web view.
        findViewById<WebView>(R.id.webview)?.destroy()
        super.onDestroyView()
    }
}
