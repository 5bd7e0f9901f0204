/*
 * The host passes the title and message under KEY_TITLE and KEY_MESSAGE, shows the fragment with a
 * tag, and gets one callback back: a button press or a cancel.
 */
package com.nordara.onstation

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Confirmation dialog that reports its buttons and its cancel to the hosting activity, which must
 * implement NoticeDialogListener. The fragment's tag tells the activity which dialog answered.
 */
class NoticeDialogFragment : DialogFragment() {

    interface NoticeDialogListener {
        fun onDialogCancel(dialog: DialogFragment)
        fun onDialogNegativeClick(dialog: DialogFragment)
        fun onDialogPositiveClick(dialog: DialogFragment)
    }

    private lateinit var listener: NoticeDialogListener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This throws ClassCastException if the host activity does not implement
        // NoticeDialogListener. onAttach runs before onCreateDialog, so the listener is set before
        // any button exists.
        listener = context as NoticeDialogListener
    }

    /**
     * If there are no arguments or a key is missing, getString gives null and that title or
     * message stays empty.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireActivity(), R.style.AlertDialog)
            .setTitle(arguments?.getString(KEY_TITLE))
            .setMessage(arguments?.getString(KEY_MESSAGE))
            .setPositiveButton(R.string.ok) { _, _ -> listener.onDialogPositiveClick(this) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> listener.onDialogNegativeClick(this) }
            .create()

    /**
     * Back or a tap outside cancels the dialog. A button tap dismisses it without cancelling, so a
     * button press does not also reach this method.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener.onDialogCancel(this)
    }

    companion object {
        const val KEY_TITLE = "title"
        const val KEY_MESSAGE = "message"
    }
}
