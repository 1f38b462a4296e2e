package app.game

import control.OnESCAutoPencilmarkConfirmListener

/**
 * Uses an item for the game (onInvokeDialog: true when it was used, else its dialog opens), and
 * resumes the game when that dialog is dismissed. It is the answer to the dialog screen's
 * auto-pencilmark confirm: confirmed uses the item, cancelled resumes.
 */
interface InvokeDialogListener : OnESCAutoPencilmarkConfirmListener {
    fun dismiss()

    fun onInvokeDialog(): Boolean

    override fun onConfirmed() = onInvokeDialog()

    override fun onCanceled() = dismiss()
}
