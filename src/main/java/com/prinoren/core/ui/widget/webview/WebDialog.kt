/*
 * Tracks at most one web dialog. isShowing is false when none is held, and close dismisses it and
 * forgets it.
 */
package com.prinoren.core.ui.widget.webview

import android.app.Dialog

/**
 * The SDK's full-screen web dialog over the game. SdkUiPresenter.showExitDialog closes an open one
 * instead of asking to exit. Nothing in this app opens one, so the exit dialog always shows.
 */
object WebDialog {
    private var dialog: Dialog? = null

    fun isShowing(): Boolean = dialog?.isShowing == true

    fun close() {
        dialog?.dismiss()
        dialog = null
    }
}
