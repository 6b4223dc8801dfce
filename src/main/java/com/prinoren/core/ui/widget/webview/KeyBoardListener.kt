/*
 * Resizes a WebView, and optionally moves a second view, when the soft keyboard appears or
 * disappears. After init(), every layout pass and touch on the WebView schedules a delayed check
 * that compares the window's visible height with the root view height. The check captures the
 * WebView's full height once, then shrinks or shifts views on a keyboard show, or restores the
 * saved layout height on a hide. The keyBoardShowing flag lets the restore run only after a show.
 */
package com.prinoren.core.ui.widget.webview

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import com.prinoren.core.common.util.MgLog
import com.prinoren.core.common.util.ScreenUtil

class KeyBoardListener(private val window: Window?, private val moveAbleView: ViewGroup?, private val webView: WebView) {
    private val context: Context

    /**
     * Starts at 0, so the first check always counts as a change.
     */
    private var usableHeightPrevious = 0
    /**
     * 0 means the full height is not yet captured; a hide resets it so the next check captures it
     * again.
     */
    var webViewHeight = 0
    private var webViewLayoutParams: ViewGroup.LayoutParams? = null
    /**
     * Saved at init and restored on hide, so a special value such as MATCH_PARENT is kept as is.
     */
    var webViewLayoutHeight: Int = 0
    private var keyBoardShowing: Boolean = false

    init {
        this.context = webView.context
    }

    /**
     * Must run after the WebView has layout params, since later steps use them with a non-null
     * assertion.
     */
    fun init() {
        webViewLayoutParams = webView.layoutParams
        webViewLayoutHeight = webViewLayoutParams?.height ?: 0
        webView.viewTreeObserver
            .addOnGlobalLayoutListener {
                Handler().postDelayed({
                    possiblyResizeChildOfContent()
                }, 100)
            }

        webView.setOnTouchListener { v, event ->
            Handler().postDelayed({
                possiblyResizeChildOfContent()
            }, 200)
            // Returning false lets the WebView still handle the touch.
            false
        }
    }

    private fun possiblyResizeChildOfContent() {
        if (webViewHeight == 0) {
            webViewHeight = webView.height
            if (window != null) {
                ScreenUtil.getInstance(webView.context).hideNavigationBar(window)
            }
        }
        val usableHeightNow = computeUsableHeight()
        MgLog.d("usableHeightNow:$usableHeightNow")
        MgLog.d("usableHeightPrevious:$usableHeightPrevious")
        if (usableHeightNow != usableHeightPrevious) {

            usableHeightPrevious = usableHeightNow
            val rootViewHeight = webView.rootView.height
            val heightDifference = rootViewHeight - usableHeightNow
            // Example: root 2000 and visible 1200 give a difference of 800, which is over 500, so
            // this counts as a show; visible 1950 gives 50, which counts as a hide.
            if (heightDifference > rootViewHeight / 4) {
                // keyboard probably just became visible
                if (moveAbleView != null) {
                    // Puts the view's bottom edge at the bottom of the visible area, just above
                    // the keyboard.
                    moveAbleView.y = ((usableHeightNow - moveAbleView.height).toFloat())
                    if (usableHeightNow < webViewHeight) {
                        // Moves the WebView down by the lost height and shrinks it to the visible
                        // height.
                        webView.y =  ((webViewHeight - usableHeightNow).toFloat())
                        webViewLayoutParams!!.height = usableHeightNow
                    } else {
                        webView.translationY = 0f
                        webViewLayoutParams!!.height = webViewHeight
                    }
                } else {
                    webViewLayoutParams!!.height = if (usableHeightNow < webViewHeight) usableHeightNow else webViewHeight
                }
                this.keyBoardShowing = true
                invalidate()
            } else {
                // keyboard probably just become hidden
                onKeyBoardHidden()
            }
        }
    }

    private fun onKeyBoardHidden() {
        if (!this.keyBoardShowing) {
            return
        }
        this.keyBoardShowing = false
        if (moveAbleView != null) {
            moveAbleView.translationY = 0f
            webView.translationY = 0f
        }
        webViewLayoutParams!!.height = webViewLayoutHeight
        if (window != null) {
            ScreenUtil.getInstance(webView.context).hideNavigationBar(window)
        }
        webViewHeight = 0
        invalidate()
    }

    private fun invalidate() {
        webView.requestLayout()
        webView.invalidate()
        if (webView.parent != null) {
            webView.parent.requestLayout()
        }
        if (moveAbleView != null) {
            moveAbleView.requestLayout()
            moveAbleView.invalidate()
            if (moveAbleView.getParent() != null) {
                moveAbleView.getParent().requestLayout()
            }
        }
    }

    private fun computeUsableHeight(): Int {
        val r = Rect()
        webView.rootView.getWindowVisibleDisplayFrame(r)
        // The visible frame leaves out the area covered by the keyboard.
        return (r.bottom - r.top)  // Visible height
    }


}
