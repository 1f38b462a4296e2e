package control

/**
 * The answer of the auto-pencilmark dialog: onConfirmed uses the item (false when it could not,
 * which keeps the dialog screen showing), onCanceled drops the request.
 */
interface OnESCAutoPencilmarkConfirmListener {
    fun onConfirmed(): Boolean

    fun onCanceled()
}
