package ads.mediation

/**
 * Told by every network when an ad starts showing and when it has finished.
 */
interface AdController {
    fun onAdShown()

    fun onAdFinished()
}
