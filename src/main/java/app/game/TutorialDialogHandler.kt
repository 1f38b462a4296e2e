package app.game

import app.property.ItemKind
import com.talderix.easysudokupro.core.App

class TutorialDialogHandler(private val game: GameScreen) : InvokeDialogListener {
	override fun dismiss() {
		game.resumeGameState()
	}

	/**
	 * Returns true only when auto pencilmark could be used and applied. Otherwise it opens the
	 * AUTO_PENCILMARK dialog and returns false.
	 */
	override fun onInvokeDialog(): Boolean {
		val game = game
		val gameLevel = game.levelScreen.getGameLevel()
		val n = App.instance.propertyData.useAutoPencilmark(gameLevel)
		return if (n) {
			// The panel and controller are refreshed before the setting is saved.
			game.gameEngine.applyPendingHints()
			game.gameEngine.updateButtonStates()
			App.instance.playData.updateUsedFreeAutoPencilmark(gameLevel)
			true
		} else {
			game._onInvokeDialogListener.showItemShopDialog(ItemKind.AUTO_PENCILMARK, true)
			false
		}
	}
}
