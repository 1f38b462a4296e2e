package app.dialog

import app.gamelevel.BaseGameLevel
import app.property.ItemKind

/**
 * The dialogs the game screen and its engine open (DialogScreen implements it). Each Boolean
 * answer tells whether a dialog was shown, so the caller waits for it.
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
}
