package ads.mediation

/**
 * Told when an ad shows and closes, and given free-text log lines.
 */
interface LogCallback {
    fun onClose()

    fun onShow()

    fun log(
        text: String
    )
}
