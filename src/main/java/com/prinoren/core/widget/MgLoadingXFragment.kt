/*
 * A DialogFragment loading panel: a spinner with a line of text beneath it that hides itself when
 * empty. The companion slot points at the instance last shown. Only that same instance clears the
 * slot, on dismiss or on destroy, so an older dialog never unregisters a newer one. Text given to
 * loadingView while no view exists is stored and applied whenever a TextView is attached.
 */
package com.prinoren.core.widget

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * The loading dialog MgXLoading shows: a spinner with an optional line of text.
 */
class MgLoadingXFragment : DialogFragment() {
    companion object {
        /**
         * The loading dialog currently shown, if any.
         */
        var lyLoadingXFragment: MgLoadingXFragment? = null
    }

    /**
     * Holds the text until the view exists, so it can be set right after construction.
     */
    class LoadingView {
        private var contentText: CharSequence? = null
        internal var textView: TextView? = null
            set(value) {
                field = value
                setContentText(contentText)
            }

        fun setContentText(text: CharSequence?) {
            contentText = text
            textView?.let {
                it.text = text
                // Null or empty text hides the line so the spinner stands alone; for example, ""
                // gives GONE and "Loading" gives VISIBLE.
                it.visibility = if (TextUtils.isEmpty(text)) View.GONE else View.VISIBLE
            }
        }
    }

    val loadingView = LoadingView()

    override fun show(manager: FragmentManager, tag: String?) {
        // The slot is set before super.show, so it is filled as soon as show is called, before the
        // fragment transaction runs.
        lyLoadingXFragment = this
        super.show(manager, tag)
    }

    /** Hidden from here on (MgXLoading.isShowing), though the fragment goes a moment later. */
    override fun dismissAllowingStateLoss() {
        if (lyLoadingXFragment === this) lyLoadingXFragment = null
        super.dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The window background is transparent so only the dark root panel shows around the
        // spinner.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER
        // This is 16 dp in pixels; for example, density 3.0 gives 48 px on every side.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        root.setPadding(padding, padding, padding, padding)
        root.setBackgroundColor(Color.argb(0xCC, 0, 0, 0))
        root.addView(ProgressBar(context))
        val textView = TextView(context)
        textView.setTextColor(Color.WHITE)
        textView.gravity = Gravity.CENTER
        root.addView(textView)
        loadingView.textView = textView
        return root
    }

    override fun onDestroyView() {
        loadingView.textView = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A newer loading dialog may already have taken the slot.
        if (lyLoadingXFragment === this) lyLoadingXFragment = null
    }
}
