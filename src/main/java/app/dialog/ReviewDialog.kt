/*
 * Four dialogs for the review and update flow, all built the same way: each button is a field,
 * init stacks the buttons into rows, and layout runs once. The star picker keeps the player's
 * choice in stars and shows it through update, which lights every button below that count. open
 * clears the choice before showing. The other three dialogs only set out their buttons and expose
 * them as fields.
 */
package app.dialog

import android.content.Context
import android.graphics.Typeface
import app.locale.Language
import app.ui.GlTouchTarget
import com.talderix.easysudokupro.R

/** Asks how many stars the game deserves. */
class ReviewBumperDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    /**
     * The player's pick, 0 after open, meaning none. update lights each button whose index is
     * below it, so 3 lights the first three.
     */
    var stars = 0
    val starText = addText(0)
    val star1Button = button(0, 160f)
    val star2Button = button(0, 160f)
    val star3Button = button(0, 160f)
    val star4Button = button(0, 160f)
    val star5Button = button(0, 160f)
    val submitButton = button(R.string.app_submit, 440f)
    val laterButton = button(R.string.app_later, 440f)
    /**
     * Order matters here: the button at index i gets the label i + 1 and is lit when i < stars.
     */
    private val starButtons = listOf(star1Button, star2Button, star3Button, star4Button, star5Button)

    init {
        backSprite = laterButton
        starButtons.forEachIndexed { i, b -> b.label?.setText("${i + 1}") }
        addText(R.string.app_review_bumper_message)
        row(*starButtons.toTypedArray())
        row(submitButton, laterButton)
        layout()
    }

    /** Opens with no star picked; submit waits for one. */
    fun open() {
        // The earlier pick, its text and the enabled submit button are cleared before prepare and
        // show, so the dialog never opens with a stale rating lit.
        stars = 0
        starText.setText("")
        starText.update()
        submitButton.enable(false)
        prepare()
        show()
    }

    override fun update() {
        // A value of 0 lights no button, and any value of 5 or more lights all five.
        starButtons.forEachIndexed { i, b -> b.highlighted = i < stars }
    }
}

/** Asks for a store review. */
class ReviewDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    val okButton = button(R.string.app_review_now)
    val laterButton = button(R.string.app_later)
    val declineButton = button(R.string.app_no_thanks)

    init {
        // A back press counts as Later here, not as a refusal.
        backSprite = laterButton
        addText(R.string.app_review_message)
        row(okButton)
        row(laterButton)
        row(declineButton)
        layout()
    }
}

/** Asks a player who gave fewer than five stars for their feedback. */
class ReviewFeedbackDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    var stars = 0
    val okButton = button(R.string.app_send_feedback)
    val declineButton = button(R.string.app_no_thanks)

    init {
        backSprite = declineButton
        addText(R.string.app_review_feedback_message)
        row(okButton)
        row(declineButton)
        layout()
    }
}

/** Asks for an update from the store; forced when its close button is hidden. */
class RequestUpdateDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    val closeButton = closeButton()
    val messageText = addText(R.string.app_request_update)
    val updateButton = button(R.string.app_update)

    init {
        // The close button is not placed in a row; only the update button is.
        row(updateButton)
        layout()
    }
}
