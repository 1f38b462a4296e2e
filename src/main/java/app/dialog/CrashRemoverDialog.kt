/*
 * Four small game dialogs built on GlTouchTarget, each laying out its text, its buttons and a
 * show-again checkbox once in init. Each show-again or ask choice starts from its own stored
 * preference key. The other vars are state that the dialogs' own code leaves at its defaults.
 */
package app.dialog

import android.content.Context
import android.graphics.Typeface
import app.locale.Language
import app.ui.GlTouchTarget
import com.talderix.easysudokupro.R
import com.talderix.easysudokupro.core.Pref

/** Offers to clear the pencil marks that clash with the digit just entered at (targetX, targetY). */
class CrashRemoverDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    var use = false
    /**
     * Read from the preference once, when the dialog is built; later changes to the stored value
     * are not seen here.
     */
    var showAgain = Pref.getBoolean("PrKD", true)
    var targetX = 0
    var targetY = 0
    /**
     * Both answer buttons have the same 440 width and share one row below.
     */
    val useButton = button(R.string.app_yes, 440f)
    val cancelButton = button(R.string.app_no, 440f)
    /**
     * The box gets a lambda that reads showAgain, not the value at construction.
     */
    val showAgainCheckBox = check(R.string.app_show_again) { showAgain }

    init {
        // Back acts as No, because backSprite points at the cancel button.
        backSprite = cancelButton
        addText(R.string.app_crash_remover_explain)
        row(useButton, cancelButton)
        row(showAgainCheckBox)
        // Layout runs once, after every text and row has been added.
        layout()
    }
}

/** Offers to mark the cells of the mistake check. */
class MistakeRemoverDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    var use = false
    /**
     * This key is its own, so this dialog's choice is kept apart from the crash remover's.
     */
    var showAgain = Pref.getBoolean("PrKE", true)
    var changed = false
    var limit = 0
    var removedCount = 0
    var _mistakeArray = BooleanArray(0)
    var _emptyArray = BooleanArray(0)
    val useButton = button(R.string.app_yes, 440f)
    val cancelButton = button(R.string.app_no, 440f)
    val showAgainCheckBox = check(R.string.app_show_again) { showAgain }

    init {
        backSprite = cancelButton
        addText(R.string.app_mistake_remover_explain)
        row(useButton, cancelButton)
        row(showAgainCheckBox)
        layout()
    }
}

/** Asks before the auto pencil marks are filled in. */
class AutoPencilmarkDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    var confirmed = false
    var askNextMode = AskMode.OTHER

    /** Whether to ask again, kept apart for the cross-hatching levels (CRBE) and the others. */
    enum class AskMode(private val key: String) {
        /**
         * Each mode has its own key, so answering for one leaves the other mode's choice
         * unchanged.
         */
        OTHER("PrK1_K"), CRBE("PrK1_L");

        /**
         * Enum entries are single instances, so this read happens once per process and the value
         * is shared by every AutoPencilmarkDialog.
         */
        var ask = Pref.getBoolean(key, true)

        /**
         * Changing ask alone doesn't store it; save must be called.
         */
        fun save() = Pref.putBoolean(key, ask)
    }

    /**
     * Takes 0 instead of a string resource, unlike the fixed explain texts of the other dialogs.
     */
    val messageText = addText(0)
    val yesButton = button(R.string.app_yes, 440f)
    val noButton = button(R.string.app_no, 440f)
    /**
     * Reads askNextMode on each call, so switching the mode switches which stored choice the box
     * shows.
     */
    val askAgainCheckBox = check(R.string.app_show_again) { askNextMode.ask }

    init {
        backSprite = noButton
        row(yesButton, noButton)
        row(askAgainCheckBox)
        layout()
    }
}

/** Explains the pencil mark (pending) mode the first times it is used. */
class NoticeDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    /**
     * This key differs from the other dialogs' keys, so each dialog keeps its own choice.
     */
    var showAgain = Pref.getBoolean("PrK1_O", true)
    val okButton = button(R.string.app_ok)
    val showAgainCheckBox = check(R.string.app_show_again) { showAgain }

    init {
        backSprite = okButton
        addText(R.string.app_pending_mode_explain)
        row(okButton)
        row(showAgainCheckBox)
        layout()
    }
}
