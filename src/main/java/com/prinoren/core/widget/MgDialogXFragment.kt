/*
 * A DialogFragment whose setters store the title, message and button callbacks in fields.
 * onCreateDialog turns those fields into an AlertDialog when the dialog is created, so changes
 * made after that are not shown. show records the fragment in the static slot.
 */
package com.prinoren.core.widget

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * The dialog MgXDialog shows: an optional title, a message and one or two buttons.
 */
class MgDialogXFragment : DialogFragment() {
    companion object {
        /**
         * The dialog currently shown, if any.
         */
        var lyDialogXFragment: MgDialogXFragment? = null
    }

    private var title: CharSequence? = null
    /**
     * Empty until setMessenge is called, so an unset message shows a blank body.
     */
    private var messenge: CharSequence = ""
    private var positiveText: CharSequence? = null
    private var positiveClicked: (() -> Unit)? = null
    private var negativeText: CharSequence? = null
    private var negativeClicked: (() -> Unit)? = null

    fun setTitle(title: CharSequence?) {
        this.title = title
    }

    fun setMessenge(messenge: CharSequence) {
        this.messenge = messenge
    }

    fun setPositiveButton(text: CharSequence, clicked: () -> Unit) {
        positiveText = text
        positiveClicked = clicked
    }

    fun setNegativeButton(text: CharSequence, clicked: () -> Unit) {
        negativeText = text
        negativeClicked = clicked
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Recorded before super.show, so the slot is set before the dialog is even created.
        lyDialogXFragment = this
        super.show(manager, tag)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        title?.let { builder.setTitle(it) }
        builder.setMessage(messenge)
        // A button is added only when its text was set, so a dialog with no texts has no buttons.
        // AlertDialog dismisses itself after a button's callback.
        positiveText?.let { text -> builder.setPositiveButton(text) { _, _ -> positiveClicked?.invoke() } }
        negativeText?.let { text -> builder.setNegativeButton(text) { _, _ -> negativeClicked?.invoke() } }
        return builder.create()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A newer dialog may already have taken the slot.
        if (lyDialogXFragment === this) lyDialogXFragment = null
    }
}
