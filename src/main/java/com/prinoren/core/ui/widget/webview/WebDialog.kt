package com.prinoren.core.ui.widget.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * A full-screen dialog hosting a WebView over the given activity. Only one is open at a time;
 * SdkUiPresenter.showExitDialog closes it instead of asking to exit while it is showing.
 */
object WebDialog {
    private var dialog: Dialog? = null

    @SuppressLint("SetJavaScriptEnabled")
    fun show(activity: Activity, url: String) {
        close()
        val webView = WebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        val newDialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        newDialog.setContentView(
            webView,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        newDialog.setOnDismissListener {
            webView.destroy()
            if (dialog === newDialog) dialog = null
        }
        dialog = newDialog
        newDialog.show()
        // Keeps the page above the soft keyboard while it is up.
        KeyBoardListener(newDialog.window, null, webView).init()
        webView.loadUrl(url)
    }

    fun isShowing(): Boolean = dialog?.isShowing == true

    fun close() {
        dialog?.dismiss()
        dialog = null
    }
}
