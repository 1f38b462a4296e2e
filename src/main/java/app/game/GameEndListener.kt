package app.game

/**
 * Told when the clear effect (GameEffectScreen) of the given mode has played to its end.
 */
fun interface GameEndListener {
    fun onGameEffectEnd(mode: GameEffectScreen.Mode)
}
