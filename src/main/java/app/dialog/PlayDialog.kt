package app.dialog

import android.content.Context
import android.graphics.Typeface
import app.gamelevel.BaseGameLevel
import app.locale.Language
import app.property.ItemKind
import app.text.Anchor
import app.ui.GlTouchTarget
import com.talderix.easysudokupro.R
import com.talderix.easysudokupro.core.Pref
import gfx.Assets
import javax.microedition.khronos.opengles.GL10

/** A level's start: its target and best time, the items it allows, and play or resume. */
class PlayDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    var gameLevel: BaseGameLevel? = null
    var fromGame = false
    /** How the dialog closed: 1 back, 2 a game was chosen. */
    var closeAction = 0

    /** Opens the item shop of item. */
    class ItemButton(val item: ItemKind, caption: Text) : Button(0f, 0f, 200f, 150f, caption.label)

    val titleText = addText(0, 0.8f)
    val targetText = addText(0)
    val bestTimeText = addText(0)
    val firstItemButton = item(ItemKind.AUTO_PENCILMARK)
    val secondItemButton = item(ItemKind.CHECK_MISTAKE)
    val thirdItemButton = item(ItemKind.MARKER)
    val fourthItemButton = item(ItemKind.TECHNIQUE_HINT)
    val playButton = button(R.string.app_play)
    val wipButton = button(R.string.app_resume)
    val changePuzzleButton = button(R.string.app_change_puzzle)
    val explainButton = button(R.string.app_explain)
    val backButton = button(R.string.app_back)

    private fun item(item: ItemKind) = ItemButton(item, caption(180f).apply { setText(getString(item.nameRes)) }).also { addSprite(it) }

    init {
        backSprite = backButton
        row(firstItemButton, secondItemButton, thirdItemButton, fourthItemButton)
        row(playButton)
        row(wipButton)
        row(changePuzzleButton)
        row(explainButton)
        row(backButton)
        layout()
    }
}

/** A cleared level: its stars, then back, replay, next, retry or more games. */
class ClearedDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    var gameLevel: BaseGameLevel? = null
    private var onShown: OnShownListener? = null

    /** Told once the dialog is up (the review bumper then opens over it). */
    interface OnShownListener {
        fun onShown()
    }

    private val titleText = addText(R.string.app_cleared, 0.8f)
    private val starText = addText(0, 1f)
    val nextButton = button(R.string.app_next)
    val retryButton = button(R.string.app_retry)
    val replayButton = button(R.string.app_replay, 440f)
    val houseAdButton = button(R.string.app_more_games, 440f)
    val backButton = button(R.string.app_back)

    init {
        backSprite = backButton
        row(nextButton)
        row(retryButton)
        row(replayButton, houseAdButton)
        row(backButton)
        layout()
    }

    /** Shows level's clear; with skipAnimation its stars show at once. */
    fun open(level: BaseGameLevel, listener: OnShownListener?, skipAnimation: Boolean) {
        gameLevel = level
        onShown = listener
        titleText.setText(level.formatDescription())
        titleText.update()
        prepare()
        if (skipAnimation) frame = STAR_FRAMES * 3
        animating = true
        show(Anchor.RIGHT)
    }

    override fun onAppeared() {
        val listener = onShown ?: return
        onShown = null
        for (b in listOf(backButton, replayButton, nextButton, retryButton, houseAdButton)) b.enable(false)
        listener.onShown()
    }

    /** The stars come in one by one, lit as far as the level's stars reach. */
    override fun draw(gl: GL10) {
        super.draw(gl)
        val stars = minOf(gameLevel?.status?.stars ?: 0, frame / STAR_FRAMES)
        for (i in 0 until 3) {
            val shade = if (i < stars) 1f else 0.3f
            drawIcon(gl, width / 2f + (i - 1) * 220f, starText.y, 180f, 180f, Assets.COMMON.textureId, Assets.COMMON.star, shade, shade * 0.85f, 0.2f * shade, 1f)
        }
    }

    companion object {
        private const val STAR_FRAMES = 10
    }
}

/** The pause menu. */
class PausingDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    /** Set when the game is left (saved) rather than resumed. */
    var exiting = false
    val closeButton = closeButton()
    val resumeButton = button(R.string.app_resume)
    val saveAndExitButton = button(R.string.app_save_and_exit)
    val quitButton = button(R.string.app_quit_game)

    init {
        addText(R.string.app_pause, 0.8f)
        row(resumeButton)
        row(saveAndExitButton)
        row(quitButton)
        layout()
    }
}

/** Asks whether to give the game up. */
class QuitGameDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    var confirmed = false
    val yesButton = button(R.string.app_yes, 440f)
    val noButton = button(R.string.app_no, 440f)

    init {
        backSprite = noButton
        addText(R.string.app_quit_game_confirm)
        row(yesButton, noButton)
        layout()
    }
}

/** Before a level: play it at once (skip) or learn its technique first (tutorial). */
class GuideDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    var showAgain = Pref.getBoolean("PrK1_M", true)
    /** 0 closed, 1 skip, 2 tutorial. */
    var result = 0
    var skipTask: Runnable? = null
    var tutorialTask: Runnable? = null
    val closeButton = closeButton()
    val tutorialButton = button(R.string.app_tutorial)
    val skipButton = button(R.string.app_skip)
    val showAgainCheckBox = check(R.string.app_show_again) { showAgain }

    init {
        addText(R.string.app_guide_message)
        row(tutorialButton)
        row(skipButton)
        row(showAgainCheckBox)
        layout()
    }
}

/** The stop-ads time is over: continue without ads (for jewels) or with them. */
class AdsWithoutContinueDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    val closeButton = closeButton()
    val continueWithoutAdsButton = button(R.string.app_continue_without_ads)
    val seeAdsButton = button(R.string.app_see_ads)

    init {
        addText(R.string.app_stop_ads_over)
        row(continueWithoutAdsButton)
        row(seeAdsButton)
        layout()
    }
}

/** Asks whether to leave the app. */
class QuitDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    var quit = false
    val closeButton = closeButton()
    val quitButton = button(R.string.app_quit, 440f)
    val cancelButton = button(R.string.app_cancel, 440f)
    val houseAdButton = button(R.string.app_more_games)

    init {
        addText(R.string.app_quit_confirm)
        row(quitButton, cancelButton)
        row(houseAdButton)
        layout()
    }
}
