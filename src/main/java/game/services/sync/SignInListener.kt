package game.services.sync

/**
 * Callback for sign in.
 */
interface SignInListener {
    /**
     * Called before the games and leaderboards clients are created.
     */
    fun onConnected()
    fun onDisconnected()

    fun onError(exceptionString: String)
}
