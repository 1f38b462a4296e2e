package app.flags

/**
 * Told when the player asks for a survey and none can be shown.
 */
fun interface Callback {
    fun onSurveyUnavailable()
}
