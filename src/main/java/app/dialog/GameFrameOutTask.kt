package app.dialog

/**
 * Run once the game's parts have left the screen after the cleared dialog's back (kind 0) or the
 * pause dialog's save and exit (kind 1): the dialogs close and the host goes back to the level's
 * puzzle list (event 2).
 */
class GameFrameOutTask(private val screen: DialogScreen, private val kind: Int) : Runnable {
    override fun run() {
        screen.log("GameFrameOutTask kind:$kind")
        screen.isShowing = false
        screen.sendEvent(2)
    }
}
