/*
 * Constructs the tier-3 dialogs in the order of the returned Tuple8 and gives each the two shared
 * sound listener objects right after construction. Four of them get the reduced height:
 * LivesDialogScreen, LivesPanel, ClockPanel and RewardPanel. The other four get the full
 * panelHeight. The return type matches what dialogScreenCoroutine3 awaits, and the body never
 * suspends.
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
 * Builds the eight tier-3 dialogs and gives each the shared button and dialog
 * sound listeners. Several of them get [panelHeight] minus [gameBoardHeight]
 * as their height.
 */
suspend fun CoroutineScope.tier3Deferred(
    activity: Activity, typeface: Typeface,
    margin: Float, language: Language, numericType: FontScript,
    panelWidth: Int, panelHeight: Int, gameBoardHeight: Int
): Tuple8<CounterPanel, BoardPanel,
        LivesDialogScreen, LivesPanel, ClockPanel, RewardPanel, AdType, NotePanel> {

    val counterpanel = CounterPanel(
        activity, typeface, margin, language, panelWidth, panelHeight)
    counterpanel.buttonSoundListener = ButtonSoundListener
    counterpanel.dialogSoundListener = DialogSoundListener

    val boardpanel = BoardPanel(
        activity, typeface, margin, language, panelWidth, panelHeight)
    boardpanel.buttonSoundListener = ButtonSoundListener
    boardpanel.dialogSoundListener = DialogSoundListener

    // Passing numericType selects the primary constructor, so the digit script comes from the
    // caller. The Language-based constructor, which picks ARABIC for right-to-left languages, is
    // not used here. The reduced height becomes the GlDialog dialog height.
    val livesdialogscreen = LivesDialogScreen(
       activity, typeface, margin, numericType, panelWidth, panelHeight - gameBoardHeight )
    livesdialogscreen.buttonSoundListener = ButtonSoundListener
    livesdialogscreen.dialogSoundListener = DialogSoundListener

    // LivesPanel, like LivesDialogScreen, receives no language argument.
    val lives_panel = LivesPanel(
        activity, typeface, margin, panelWidth, panelHeight - gameBoardHeight)
    lives_panel.buttonSoundListener = ButtonSoundListener
    lives_panel.dialogSoundListener = DialogSoundListener

    val clockpanel = ClockPanel(
        activity, typeface, margin, language, panelWidth, panelHeight - gameBoardHeight)
    clockpanel.buttonSoundListener = ButtonSoundListener
    clockpanel.dialogSoundListener = DialogSoundListener

    // Besides LivesDialogScreen, RewardPanel is the only tier-3 dialog that receives numericType.
    val rewardpanel = RewardPanel(
        activity, typeface, margin, language, numericType, panelWidth, panelHeight - gameBoardHeight)
    rewardpanel.buttonSoundListener = ButtonSoundListener
    rewardpanel.dialogSoundListener = DialogSoundListener

    val adtype = AdType(
        activity, typeface, margin, language, panelWidth, panelHeight)
    adtype.buttonSoundListener = ButtonSoundListener
    adtype.dialogSoundListener = DialogSoundListener

    val notepanel = NotePanel(
        activity, typeface, margin, language, panelWidth, panelHeight)
    notepanel.buttonSoundListener = ButtonSoundListener
    notepanel.dialogSoundListener = DialogSoundListener

    return Tuple8(counterpanel, boardpanel, livesdialogscreen, lives_panel, clockpanel, rewardpanel, adtype, notepanel)
}
