/*
 * Implementations must provide the first group. The second group are default methods that forward
 * straight to the first, passing the arguments in the same positions and returning the same
 * result, so callers can use either name.
 */
package app.dialog

import app.gamelevel.BaseGameLevel
import app.property.ItemKind

/**
 * The dialogs the game screen and its engine open (DialogScreen implements it). Each Boolean
 * answer tells whether a dialog was shown, so the caller waits for it. The second group gives the
 * game's names for the same dialogs.
 */
interface GameDialogListener {
    fun showMessageDialog(contents: MessageDialog.Contents, message: String?)

    fun showAutoPencilmarkDialog(mainu: BaseGameLevel): Boolean

    fun showMistakeRemoverDialog(use: Boolean, numX: Int, explain: Int, isRaw: BooleanArray, forbiddenIs: BooleanArray): Boolean

    fun showCrashRemoverDialog(mosaic: Int, boxWidth: Int): Boolean

    fun showItemShopDialog(item: ItemKind, doWhite: Boolean)

    fun showSettingDialog(noAds: Boolean, doWhite: Boolean, boolValue: Boolean)

    fun onGamePartsFrameOut()

    fun showPausingDialog(quitVisible: Boolean)

    fun showNoticeDialog(): Boolean

    fun showAdsWithoutContinueDialog(mainU: BaseGameLevel)

    fun showClearedDialog(gameLevel: BaseGameLevel, doWhite: Boolean)

    fun showMessage(contents: MessageDialog.Contents, message: String) = showMessageDialog(contents, message)
    fun confirmAutoPencilMark(level: BaseGameLevel) = showAutoPencilmarkDialog(level)
    /**
     * The arguments pass through by position only; the parameter names differ on each side.
     */
    fun onCheckMistake(hasMistake: Boolean, nonCandidates: Int, missing: Int, mistakes: BooleanArray, unmarked: BooleanArray) =
        showMistakeRemoverDialog(hasMistake, nonCandidates, missing, mistakes, unmarked)
    /**
     * cell goes to mosaic and number goes to boxWidth, by position.
     */
    fun onPencilmarkConflict(cell: Int, number: Int) = showCrashRemoverDialog(cell, number)
    fun showItemShortage(item: ItemKind, fromGame: Boolean) = showItemShopDialog(item, fromGame)
    /**
     * The three flags also map by position: inGame to noAds, timerHidden to doWhite, option to
     * boolValue.
     */
    fun showSettings(inGame: Boolean, timerHidden: Boolean, option: Boolean) = showSettingDialog(inGame, timerHidden, option)
    fun onLevelScreenClosed() = onGamePartsFrameOut()
    fun showPauseMenu(quitVisible: Boolean) = showPausingDialog(quitVisible)
    /**
     * Returns the Boolean from showNoticeDialog, so the caller can still wait on the dialog.
     */
    fun showPendingModeInfo() = showNoticeDialog()
    fun showTechniqueTutorial(level: BaseGameLevel) = showAdsWithoutContinueDialog(level)
    /**
     * withAds is passed as doWhite.
     */
    fun onLevelFinished(level: BaseGameLevel, withAds: Boolean) = showClearedDialog(level, withAds)
}
