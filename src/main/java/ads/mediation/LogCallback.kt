package ads.mediation

/**
 * Told when a network fails to load or to play an interstitial, or fails a reward, so the next
 * network can take over.
 */
interface LogCallback {
    fun onInterstitialLoadFailed()

    fun onInterstitialPlayFailed()

    fun onRewardFailed(
        message: String
    )
}
