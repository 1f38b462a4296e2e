/*
 * Handles the tutorial dialog. If property data grants auto pencil marks for the current level, it
 * applies the pending hints, refreshes the buttons, records that use and returns true. Otherwise
 * it opens the item shop for AUTO_PENCILMARK and returns false. When the dialog is dismissed, the
 * game state resumes.
 */
package app.game

import app.property.ItemKind
import app.dialog.GameDialogListener
import app.gamelevel.BaseGameLevel
import com.talderix.easysudokupro.core.App

class TutorialDialogHandler(private val game: GameScreen) : InvokeDialogListener {
	override fun dismiss() {
		game.resumeGameState()
	}

	override fun onInvokeDialog(): Boolean {
		val game = game
		val gameLevel = game.levelScreen.getGameLevel()
		val n = App.getInstance().getPropertyData().useAutoPencilmark(gameLevel)
		return if (n) {
			game.gameEngine.applyPendingHints()
			game.gameEngine.updateButtonStates()
			App.getInstance().getPlayData().saveAutoPencilmark(gameLevel)
			true
		} else {
			game._onInvokeDialogListener.invokeDialog(ItemKind.AUTO_PENCILMARK, true)
			false
		}
	}
}

/**
 * Private helpers that keep the calls above short.
 */
private fun App.Companion.getInstance() = instance
private fun App.getPropertyData() = propertyData
private fun App.getPlayData() = playData
private fun PlayData.saveAutoPencilmark(level: BaseGameLevel) = updateUsedFreeAutoPencilmark(level)
private fun GameDialogListener.invokeDialog(item: ItemKind, doWhite: Boolean) = showItemShopDialog(item, doWhite)
