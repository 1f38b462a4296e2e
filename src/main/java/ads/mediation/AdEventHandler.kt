/*
 * Callbacks for an ad flow's start, progress, messages, errors, counts and completion.
 */
package ads.mediation

interface AdEventHandler {
    fun onProgress(resultCode: Int)

    fun onComplete()

    fun onStart()

    fun onMessage(message: String)

    fun onError(message: String)

    fun onCount(count: Int)
}
