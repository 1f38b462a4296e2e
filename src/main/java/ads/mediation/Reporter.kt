/*
 * Minimal logging sink with separate error and info methods.
 */
package ads.mediation

interface Reporter {
    fun logError(text: String)
    fun logInfo(text: String)
}
