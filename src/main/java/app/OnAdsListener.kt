package app

/**
 * The ad jobs the dialogs ask the host for.
 */
interface OnAdsListener {
    /** Shows an interstitial, then the stored cleared-dialog task. */
    fun showAdsInterstitial()

    fun showRewardForJewel()

    fun showRewardForLife()
}
