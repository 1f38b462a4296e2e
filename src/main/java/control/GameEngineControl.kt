package control

/** Quits the running game (the pause dialog's confirmed quit). */
fun interface GameEngineControl {
    fun quitGame()
}
