package app

import app.dialog.DialogScreen
import app.gamelevel.BaseGameLevel

/** Opens the cleared dialog of level (after the interstitial, or after the stop-ads offer). */
class ShowClearedDialogTask(private val screen: DialogScreen, private val level: BaseGameLevel) : Runnable {
    override fun run() = screen.showClearedDialog(level, false)
}
