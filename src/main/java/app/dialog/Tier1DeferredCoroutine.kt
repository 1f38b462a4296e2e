/*
 * Constructs the tier-1 dialogs one after another in the order of the returned Tuple8. Each dialog
 * is wired to the same two sound listener objects right after its constructor runs. The result
 * type is exactly what dialogScreenCoroutine1 awaits, so a Deferred producing this tuple can be
 * handed to it. Although the function is declared suspend, nothing in the body suspends, so all
 * eight dialogs are built without leaving the calling coroutine.
 */
package app.dialog

import android.app.Activity
import android.graphics.Typeface
import app.font.FontScript
import app.locale.Language
import app.sound.ButtonSoundListener
import app.sound.DialogSoundListener
import kotlinx.coroutines.CoroutineScope
import tuple.Tuple8

/**
 * Builds the eight tier-1 dialogs and gives each the shared button and dialog
 * sound listeners. Dialogs that take [numericType] get [panelHeight] minus
 * [gameBoardHeight] as their height.
 */
public suspend fun CoroutineScope.tier1Deferred(
    activity: Activity,
    typeface: Typeface,
    margin: Float,
    language: Language,
    panelWidth: Int,
    panelHeight: Int,
    numericType: FontScript,
    gameBoardHeight: Int
): Tuple8<ConsoleLog, MarkerPanel,
        TechniquePanel, GameBoard, AdNetwork, ScorePanel, TimerPanel, ResultPanel> {

    val consolelog = ConsoleLog(
        activity, typeface, margin, language, panelWidth, panelHeight)
    consolelog.buttonSoundListener = ButtonSoundListener
    consolelog.dialogSoundListener = DialogSoundListener

    // MarkerPanel is the only tier-1 dialog built without a language argument.
    val markerpanel = MarkerPanel(
        activity, typeface, margin,  panelWidth, panelHeight)
    markerpanel.buttonSoundListener = ButtonSoundListener
    markerpanel.dialogSoundListener = DialogSoundListener

    val techniquepanel = TechniquePanel(
        activity, typeface, margin, language, panelWidth, panelHeight)
    techniquepanel.buttonSoundListener = ButtonSoundListener
    techniquepanel.dialogSoundListener = DialogSoundListener

    val gameboard = GameBoard(
        activity, typeface, margin, language, panelWidth, panelHeight)
    gameboard.buttonSoundListener = ButtonSoundListener
    gameboard.dialogSoundListener = DialogSoundListener

    // The height is the Int difference: for example, panelHeight 1920 and gameBoardHeight 1280
    // give 640. A gameBoardHeight above panelHeight would give a negative height.
    val adnetwork = AdNetwork(
        activity, typeface, margin, language, numericType, panelWidth, panelHeight - gameBoardHeight)
    adnetwork.buttonSoundListener = ButtonSoundListener
    adnetwork.dialogSoundListener = DialogSoundListener

    val scorepanel = ScorePanel(
        activity, typeface, margin, language, numericType, panelWidth, panelHeight - gameBoardHeight)
    scorepanel.buttonSoundListener = ButtonSoundListener
    scorepanel.dialogSoundListener = DialogSoundListener

    val timerpanel = TimerPanel(
        activity, typeface, margin, language, panelWidth, panelHeight)
    timerpanel.buttonSoundListener = ButtonSoundListener
    timerpanel.dialogSoundListener = DialogSoundListener

    val resultpanel = ResultPanel(
        activity, typeface, margin, language, numericType, panelWidth, panelHeight - gameBoardHeight)
    resultpanel.buttonSoundListener = ButtonSoundListener
    resultpanel.dialogSoundListener = DialogSoundListener

    // All eight element types differ, so putting a dialog in the wrong slot fails to compile
    // rather than silently swapping dialogs.
    return Tuple8(consolelog, markerpanel, techniquepanel, gameboard, adnetwork, scorepanel, timerpanel, resultpanel)
}
