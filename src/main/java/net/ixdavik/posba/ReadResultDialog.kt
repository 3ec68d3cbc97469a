package net.ixdavik.posba

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog

/**
 * Shows the "show_message" argument with a copy button and a close button. The copy action runs
 * on copy; the dismiss action runs whenever the dialog goes away.
 */
class ReadResultDialog : DialogFragment() {
    private var onDismissAction: (() -> Unit)? = null
    private var onCopyAction: (() -> Unit)? = null

    fun setOnDismissAction(action: () -> Unit) {
        onDismissAction = action
    }

    fun setOnCopyAction(action: () -> Unit) {
        onCopyAction = action
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setMessage(arguments?.getString("show_message"))
            .setPositiveButton(R.string.read_dialog_copy) { _, _ -> onCopyAction?.invoke() }
            .setNegativeButton(R.string.read_dialog_close, null)
            .create()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        onDismissAction?.invoke()
    }
}
