/*
 * The settings dialogs, all built on GlTouchTarget: buttons are created as fields, grouped into
 * rows in init, and laid out once. Some labels are captions that the dialog keeps, so a button's
 * wording can change after layout, as updateAdsVolume does. Check boxes take their state from a
 * lambda, which reads the current value of a field or of the game services object. The highlight
 * choice dialogs compare each button's value with the current setting in update. In the Play Games
 * dialog, sign-in state turns its other buttons on or off.
 */
package app.dialog

import android.content.Context
import android.graphics.Typeface
import app.color.RgbaColor
import app.font.FontScript
import app.locale.Language
import app.sudoku.DigitColor
import app.ui.GlTouchTarget
import com.talderix.easysudokupro.R
import game.services.sync.GameServicesManager

/** The settings: sound, ads volume, timer, options, language, colours, Play Games, links. */
class SettingDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    /**
     * These captions become the labels of the buttons below, so changing their text relabels the
     * buttons without another layout.
     */
    val soundText = caption()
    val adsVolumeText = caption()
    val timerText = caption()
    val resetPopupsText = caption()
    /**
     * The feature check box reads this field through its lambda, so setting the field is what
     * changes the box.
     */
    var featureEnabled = false
    var popupsReset = false
    var timerInvisible = false
    var adsMuted = false

    val closeButton = closeButton()
    val soundButton = button(soundText)
    val adsVolumeButton = button(adsVolumeText)
    val timerButton = button(timerText)
    val featureToggleButton = check(R.string.app_option_feature, 440f) { featureEnabled }
    val languageButton = button(R.string.app_language, 440f)
    val choiceButton = button(R.string.app_colors, 440f)
    val gameServicesButton = button(R.string.app_game_services, 440f)
    val resetPopupsButton = button(resetPopupsText)
    val contactButton = button(R.string.app_contact, 440f)
    val helpButton = button(R.string.app_help, 440f)
    val privacyPolicyButton = button(R.string.app_privacy_policy, 440f)
    val termsButton = button(R.string.app_terms, 440f)
    val licensesButton = button(R.string.app_open_source_licenses, 440f)
    val restartButton = button(R.string.app_restart, 440f)
    val houseAdButton = button(R.string.app_more_games)

    init {
        addText(R.string.app_settings, 0.8f)
        // Buttons built at width 440 are set out two to a row; the wider house ad button sits in a
        // row by itself.
        row(soundButton, adsVolumeButton)
        row(timerButton, featureToggleButton)
        row(languageButton, choiceButton)
        row(gameServicesButton, resetPopupsButton)
        row(contactButton, helpButton)
        row(privacyPolicyButton, termsButton)
        row(licensesButton, restartButton)
        row(houseAdButton)
        layout()
    }

    fun updateAdsVolume(muted: Boolean) {
        adsMuted = muted
        // When muted is true the label reads as volume off, and when false as volume on. Calling
        // update after setText applies the new text.
        adsVolumeText.setText(getString(if (muted) R.string.app_ads_volume_off else R.string.app_ads_volume_on))
        adsVolumeText.update()
    }
}

/** The list of languages; OK keeps the one picked. */
class LanguageDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    /**
     * update compares buttons only with selectedLang, so a null value lights no button.
     * originalLang is not read in this class.
     */
    var selectedLang: Language? = null
    var originalLang: Language? = null

    class LangButton(val lang: Language, caption: Text) : Button(0f, 0f, 440f, 150f, caption.label)

    /**
     * Each Language value gets one button, in the enum's declaration order, with its caption taken
     * from the value's labelRes.
     */
    val langButtons = Language.values().map { LangButton(it, caption().apply { setText(getString(it.labelRes)) }).also { b -> addSprite(b) } }
    val okButton = button(R.string.app_ok)

    init {
        backSprite = okButton
        addText(R.string.app_language, 0.8f)
        // Pairs of buttons form rows, so with an odd number of languages the last one sits alone
        // above OK.
        langButtons.chunked(2).forEach { row(*it.toTypedArray()) }
        row(okButton)
        layout()
    }

    override fun update() {
        for (b in langButtons) b.highlighted = b.lang == selectedLang
    }
}

/** The colour choices: the theme colour of the app and the colour of the player's digits. */
class ChoiceDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int, numericType: FontScript) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {

    /**
     * The fill colour comes from the colour int itself, so the button shows the theme colour it
     * stands for.
     */
    class AppChoiceButton(val choice: Int) : Button(0f, 0f, 200f, 150f, null) {
        init { color = RgbaColor().apply { setFromColorInt(choice) } }
    }

    /**
     * The fill is built from the digit colour's red, green and blue parts.
     */
    class GameChoiceButton(val choice: DigitColor) : Button(0f, 0f, 200f, 150f, null) {
        init { color = RgbaColor(choice.fillRed, choice.fillGreen, choice.fillBlue) }
    }

    val closeButton = closeButton()
    val messageText = addText(R.string.app_choice_message)
    /**
     * THEME_COLORS has four entries, so these buttons make a single row.
     */
    private val appChoices = THEME_COLORS.map { AppChoiceButton(it).also { b -> addSprite(b) } }
    private val gameChoices = DigitColor.values().map { GameChoiceButton(it).also { b -> addSprite(b) } }

    init {
        row(*appChoices.toTypedArray())
        addText(R.string.app_digit_color)
        // The digit colour buttons form rows of four, with the leftover buttons in a shorter last
        // row.
        gameChoices.chunked(4).forEach { row(*it.toTypedArray()) }
        layout()
    }

    override fun update() {
        // If the saved theme colour does not equal any of the four values exactly, no theme button
        // is lit.
        for (b in appChoices) b.highlighted = b.choice == com.talderix.easysudokupro.core.AppSettings.themeColorInt
        for (b in gameChoices) b.highlighted = b.choice == DigitColor.current
    }

    companion object {
        /**
         * Color.rgb makes each of these an opaque colour int, and the buttons match them against
         * the saved setting.
         */
        val THEME_COLORS = intArrayOf(android.graphics.Color.rgb(64, 128, 192), android.graphics.Color.rgb(60, 150, 90), android.graphics.Color.rgb(210, 120, 40), android.graphics.Color.rgb(140, 80, 170))
    }
}

/** Whether the ads play with sound. */
class AdsVolumeDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    val muteButton = button(R.string.app_ads_volume_off)
    val unmuteButton = button(R.string.app_ads_volume_on)

    init {
        // A back press leaves the ads sound on.
        backSprite = unmuteButton
        addText(R.string.app_ads_volume, 0.8f)
        row(muteButton)
        row(unmuteButton)
        layout()
    }
}

/** Play Games: sign in or out, leaderboards, cloud sync and its settings. */
class GameServicesDialog(context: Context, typeface: Typeface, textSize: Float, language: Language, screenWidth: Int, screenHeight: Int) :
    GlTouchTarget(context, typeface, textSize, language.info, screenWidth, screenHeight) {
    /**
     * Both check boxes read this object through their lambdas, so it must be assigned before they
     * are read, or the lateinit access throws.
     */
    lateinit var _gameServices: GameServicesManager
    var signInRequested = false
    var signedIn = false
    private val signInText = caption(860f)

    val closeButton = closeButton()
    /**
     * Built from a caption so that update can switch the label between sign in and sign out.
     */
    val signInButton = button(signInText, 900f)
    val achievementsButton = button(R.string.app_leaderboards)
    val syncButton = button(R.string.app_sync_now)
    val autoSyncButton = check(R.string.app_auto_sync) { _gameServices.autoSync }
    val popupsButton = check(R.string.app_auto_sign_in) { _gameServices.autoSignIn }

    init {
        addText(R.string.app_game_services, 0.8f)
        row(signInButton)
        row(achievementsButton)
        row(syncButton)
        row(autoSyncButton)
        row(popupsButton)
        layout()
    }

    /** Shows the state signedIn: sign out, or sign in with the rest unavailable. */
    @Synchronized
    fun update(signedIn: Boolean) {
        // The method is synchronized on the dialog, so two calls cannot mix their label and
        // enabled states.
        this.signedIn = signedIn
        signInText.setText(getString(if (signedIn) R.string.app_sign_out else R.string.app_sign_in))
        signInText.update()
        // Leaderboards and sync are enabled only while signed in; the check boxes stay as they
        // are.
        achievementsButton.enable(signedIn)
        syncButton.enable(signedIn)
    }
}
