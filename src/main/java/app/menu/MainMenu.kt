/*
 * Builds a bottom bar of five equal buttons under a full-width ActionPad, and routes keys, touches
 * and closing through them. While the pad is open, touches and the back and menu keys are
 * swallowed; otherwise back and menu press the back and exit buttons. close() deactivates the
 * screen and, unless suppressBack is set, notifies the Callback and draws once. The ads and sound
 * toggles take their levels at build time, and again through refresh() when reloadPending is set.
 */
package app.menu

import android.content.Context
import android.graphics.Typeface
import android.view.MotionEvent
import app.language.LanguageInfo
import app.text.Anchor
import app.ui.BaseView
import app.locale.Language
import app.render.board.TextureButton
import app.screen.GlScreen
import app.sound.SoundEffect
import app.sound.VolumeLevel
import app.ui.ActionPad
import com.talderix.easysudokupro.R
import com.talderix.easysudokupro.core.App
import gfx.Assets

class MainMenu(
    context: Context,
    typeface: Typeface,
    locale: Language,
    screenWidth: Int,
    screenHeight: Int,
    bottomLimit: Int,
    private val listener:
    Callback
) : GlScreen(context) {
    /**
     * When true, close() deactivates the screen without calling the listener or redrawing;
     * onResume sets it back to false.
     */
    var suppressBack = false
    private val bottomLimit: Int
    private val menuButton: ActionPad
    private val backButton: TextureButton
    private val musicButton: TextureButton
    private val adsToggle: ToggleButton
    private val soundToggle: ToggleButton
    private val exitButton: TextureButton

    init {
        this.bottomLimit = bottomLimit
        val anchor = Anchor.BOTTOM
        val b1 = bottomLimit.toFloat()
        menuButton = ActionPad(
            context = context,
            screenWidth = screenWidth,
            screenHeight = screenHeight,
            x = 0f,
            y = b1,
            size = screenWidth.toFloat(),
            layoutSpec = 0f
        )
        menuButton.setAnchor(anchor)
        addChild(sprite = menuButton)

        // Five slots, each bottomLimit wide, share the width with padding on both sides of every
        // slot. With screenWidth 1000 and bottomLimit 100, padding is 50 and the centers fall at
        // 100, 300, 500, 700 and 900.
        val padding = (screenWidth - bottomLimit * 5) / 10f
        val b2 = b1 / 2f
        // x is a button center: half a slot plus one padding for the first, then one slot plus two
        // paddings per step.
        var x = b2 + padding

        // The back icon is the mirrored one for right-to-left languages.
        backButton = TextureButton(
            context = context,
            screenWidth = screenWidth,
            screenHeight = screenHeight,
            x = x,
            y = b2,
            size = bottomLimit.toFloat(),
            layoutSpec = 0.68f,
            *arrayOf(
                if (locale.info.mirrored) Assets.Common.backMirroredIcon else Assets.Common.backIcon
            )
        )
        backButton.setScale(scale = 0.64f)
        backButton.setAnchor(anchor)
        addChild(sprite = backButton)
        x += b1 + 2f * padding

        musicButton = TextureButton(
            context = context,
            screenWidth = screenWidth,
            screenHeight = screenHeight,
            x = x,
            y = b2,
            size = b1,
            layoutSpec = 0.68f,
            *arrayOf(
                Assets.Common.musicIcon
            )
        )
        musicButton.setScale(scale = 0.64f)
        musicButton.setAnchor(anchor)
        addChild(sprite = musicButton)
        x += b1 + 2f * padding

        // Starts at HIGH whatever the saved choice is; refreshSettings later applies removeAds.
        adsToggle = ToggleButton(
            context = context,
            screenWidth = screenWidth,
            screenHeight = screenHeight,
            x = x,
            y = b2,
            size = b1,
            layoutSpec = 0.68f,
            typeface = typeface,
            labelRes = R.string.app_ads,
            volumeSetting = VolumeLevel.HIGH
        )
        adsToggle.setScale(scale = 0.64f)
        adsToggle.setAnchor(anchor)
        addChild(sprite = adsToggle)
        x += b1 + 2f * padding

        val soundPlayer = SoundEffect
        soundToggle = ToggleButton(
            context = context,
            screenWidth = screenWidth,
            screenHeight = screenHeight,
            x = x,
            y = b2,
            size = b1,
            layoutSpec = 0.68f,
            typeface = typeface,
            labelRes = R.string.app_sound,
            volumeSetting = soundPlayer.currentVolume
        )
        soundToggle.setScale(scale = 0.64f)
        soundToggle.setAnchor(anchor)
        addChild(sprite = soundToggle)
        x += b1 + 2f * padding

        exitButton = TextureButton(
            context = context,
            screenWidth = screenWidth,
            screenHeight = screenHeight,
            x = x,
            y = b2,
            size = b1,
            layoutSpec = 0.68f,
            *arrayOf(
                Assets.Common.exitIcon
            )
        )
        exitButton.setScale(scale = 0.64f)
        exitButton.setAnchor(anchor)
        addChild(sprite = exitButton)
        isVisible = true
    }

    override fun onResume() {
        suppressBack = false
    }

    override fun close() {
        // isActive goes false first so that the draw() below actually renders.
        isActive = false
        if (!suppressBack) {
            listener.onClose()
            draw()
        }
    }

    override fun draw() {
        // Drawing is skipped while the menu is active; drawBase draws regardless.
        if (!isActive) super.draw()
    }

    override fun isPointInside(
        tx: Float,
        ty: Float
    ): Boolean =
        ty <= bottomLimit

    override fun onTouchEvent(event: MotionEvent): Boolean =
        menuButton.isOpen() || super.onTouchEvent(event)

    override fun onMenuKey(): Boolean {
        if (menuButton.isOpen()) return true
        press(child = exitButton)
        return true
    }

    override fun onBackPressed(): Boolean {
        if (menuButton.isOpen()) return true
        press(child = backButton)
        return true
    }

    fun drawBase() {
        super.draw()
    }

    fun refreshSettings() {
        // With removeAds set, the ads toggle shows ZERO, otherwise HIGH; the sound toggle follows
        // SoundEffect.currentVolume.
        val adsVolume =
            if (App.instance.propertyData.removeAds)
                VolumeLevel.ZERO
            else
                VolumeLevel.HIGH
        adsToggle.setVolumeSetting(volumeSetting = adsVolume)
        val soundPlayer = SoundEffect
        soundToggle.setVolumeSetting(volumeSetting = soundPlayer.currentVolume)
    }

    /** Set when the settings shown may be stale (a level was opened); refresh() then shows them anew. */
    @JvmField
    var reloadPending = false

    fun refresh() {
        // The flag is cleared before reloading, so repeated calls reload only once per setting of
        // the flag.
        if (reloadPending) {
            reloadPending = false
            refreshSettings()
        }
    }

    fun interface Callback {
        fun onClose()
    }
}

// The names the menu uses, on the classes that hold them in this version.
private fun MainMenu.addChild(sprite: BaseView) = addParts(sprite)
private var MainMenu.isVisible: Boolean
    get() = visible
    set(value) {
        visible = value
    }
/**
 * Chooses between the mirrored and plain back icons.
 */
private val LanguageInfo.mirrored get() = rightToLeft
private val Assets.Common get() = Assets.COMMON
