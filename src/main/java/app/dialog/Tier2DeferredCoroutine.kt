/*
 * Constructs the tier-2 dialogs in the order of the returned Tuple8 and gives each the same two
 * shared sound listener objects immediately after construction. Unlike the tier-1 and tier-3
 * builders, it takes no FontScript or board height, so every dialog here gets the full panelWidth
 * and panelHeight. Its return type matches what dialogScreenCoroutine2 awaits, and nothing in the
 * body suspends.
 */
package app.dialog

import android.app.Activity
import android.graphics.Typeface
import app.locale.Language
import app.sound.ButtonSoundListener
import app.sound.DialogSoundListener
import kotlinx.coroutines.CoroutineScope
import tuple.Tuple8

/**
 * Builds the eight tier-2 dialogs and gives each the shared button and dialog
 * sound listeners.
 */
suspend fun CoroutineScope.tier2Deferred(
    activity: Activity, typeface: Typeface,
    margin: Float, language: Language, panelWidth: Int,
    panelHeight: Int
): Tuple8<ClearedDialog, GameListener, StatsPanel,
        Destination, ActionPad, HelpPanel, AdsSettings, MainScreen> {

    // The same activity, typeface and margin are passed to every dialog below, so all eight share
    // one font face and one margin.
    val cleareddialog = ClearedDialog(
        activity, typeface, margin, language, panelWidth, panelHeight)
    cleareddialog.buttonSoundListener = ButtonSoundListener
    cleareddialog.dialogSoundListener = DialogSoundListener

    // GameListener is the only tier-2 dialog constructed without a language argument.
    val gamelistener = GameListener(
        activity, typeface, margin,  panelWidth, panelHeight)
    gamelistener.buttonSoundListener = ButtonSoundListener
    gamelistener.dialogSoundListener = DialogSoundListener

    val statspanel = StatsPanel(
        activity, typeface, margin, language, panelWidth, panelHeight)
    statspanel.buttonSoundListener = ButtonSoundListener
    statspanel.dialogSoundListener = DialogSoundListener

    val destination = Destination(
        activity, typeface, margin, language, panelWidth, panelHeight)
    destination.buttonSoundListener = ButtonSoundListener
    destination.dialogSoundListener = DialogSoundListener

    val actionpad = ActionPad(
        activity, typeface, margin, language, panelWidth, panelHeight)
    actionpad.buttonSoundListener = ButtonSoundListener
    actionpad.dialogSoundListener = DialogSoundListener

    val helppanel = HelpPanel(
        activity, typeface, margin, language, panelWidth, panelHeight)
    helppanel.buttonSoundListener = ButtonSoundListener
    helppanel.dialogSoundListener = DialogSoundListener

    val adssettings = AdsSettings(
        activity, typeface, margin, language, panelWidth, panelHeight)
    adssettings.buttonSoundListener = ButtonSoundListener
    adssettings.dialogSoundListener = DialogSoundListener

    val mainscreen = MainScreen(
        activity, typeface, margin, language, panelWidth, panelHeight)
    mainscreen.buttonSoundListener = ButtonSoundListener
    mainscreen.dialogSoundListener = DialogSoundListener

    // Each slot has a distinct type, so any reordering of these arguments breaks compilation
    // instead of silently swapping dialogs.
    return Tuple8(cleareddialog, gamelistener, statspanel, destination, actionpad, helppanel, adssettings, mainscreen)
}
