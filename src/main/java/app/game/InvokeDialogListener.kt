package app.game

/**
 * Uses an item for the game (onInvokeDialog: true when it was used, else its dialog opens), and
 * resumes the game when that dialog is dismissed.
 */
interface InvokeDialogListener {
    fun dismiss()

    fun onInvokeDialog(): Boolean
}
