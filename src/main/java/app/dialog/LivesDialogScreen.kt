package app.dialog

import android.content.Context
import android.graphics.Typeface
import app.font.FontScript
import app.gamelevel.BaseGameLevel
import app.graphics.GlRenderer
import app.property.PropertyData
import app.sprite.Dimension
import app.sprite.SizedSprite
import com.talderix.easysudokupro.R
import com.talderix.easysudokupro.core.App
import com.talderix.easysudokupro.core.AppSettings
import gfx.Assets
import javax.microedition.khronos.opengles.GL10
import app.text.Anchor
import app.text.TextLabel
import android.app.Activity
import app.locale.Language
import app.property.PropertyData as Repository
import app.sprite.BaseSprite
import app.ui.GlTouchTarget
import app.ui.GlTouchTarget as GlDialog
import gfx.CommonSheet
import texture.Texture

/**
 * Dialog showing the player's lives.
 *
 * With no lives left it shows the time until the next life and two ways to
 * recover lives; otherwise it shows the life count and an action button.
 *
 * The action button reads "Play" when [listener] is set and "Back" otherwise.
 */
class LivesDialogScreen (context: Context, typeface: Typeface, marginX: Float,
                         protected val numericType: FontScript, dialogWidth: Int, dialogHeight: Int)
    : GlDialog(context, dialogWidth, dialogHeight, DATABASE_WIDTH,
    DATABASE_HEIGHT, BUTTON_PANEL_ALPHA, Assets.COMMON, numericType.regularFont.texture) {

    /** When set, the action button shows "Play" instead of "Back". */
    var listener: BaseGameLevel? = null

    /** The dialog screen's life dialog: the digits follow the language's script. */
    constructor(activity: Activity, typeface: Typeface, marginX: Float, language: Language, dialogWidth: Int, dialogHeight: Int) :
        this(activity, typeface, marginX, if (language.info.rightToLeft) FontScript.ARABIC else FontScript.STANDARD, dialogWidth, dialogHeight)

    // the parts under the names the dialog screen gives them
    var gameLevel: BaseGameLevel? by ::listener
    var fromGame = false
    val closeButton get() = dialogPanel
    val okButton get() = actionPanel
    val buyButton get() = timePanel
    val seeAdsButton get() = adsPanel

    /** Heading shown while waiting for the next life. */
    private val timeLabel: TextLabel

    /** Heading shown above the life count. */
    private val countLabel: TextLabel

    /** Label of the full-recovery panel. */
    private val fullRecoverLabel: TextLabel

    /** Label of the one-life recovery panel. */
    private val oneRecoverLabel: TextLabel

    /** "Back" button label. */
    private val backLabel: TextLabel

    /** "Play" button label. */
    private val playLabel: TextLabel

    /** "See Ads" button label. */
    private val seeAdsLabel: TextLabel

    /** X offset of the see-ads label inside [adsPanel]. */
    private val seeAdsX: Float

    /** X offset of the icon drawn after the see-ads label. */
    private val iconX: Float

    private val dialogPanel: SizedSprite

    /** Action button at the bottom of the dialog (Play / Back). */
    private val actionPanel: SizedSprite

    /** Panel offering a full recovery of lives. */
    private val timePanel: SizedSprite

    /** Panel offering one life for watching an ad. */
    private val adsPanel: SizedSprite

    /**
     * Label sizes scale with marginX: headings and the see-ads label use 0.65, the two recovery
     * labels 0.55, and the Play/Back labels the full margin.
     */
    init {
        timeLabel = createLabel(getString(R.string.app_life_remaining_time),
            marginX * 0.65f, typeface)
        countLabel = createLabel(getString(R.string.app_life_count),
            marginX * 0.65f, typeface)

        val fullRecoverText = getString(R.string.app_recover_full_lives)
        fullRecoverLabel = createLabel(fullRecoverText, marginX * 0.55f, typeface)

        oneRecoverLabel = createLabel(getString(R.string.app_recover_one_life),
            marginX * 0.55f, typeface)

        backLabel = createLabel(
            getString(R.string.app_back), marginX, typeface)
        playLabel = createLabel(
            getString(R.string.app_play), marginX, typeface)
        seeAdsLabel = createLabel(
            getString(R.string.app_see_ads), marginX * 0.65f, typeface)

        // iconX depends on the measured label width, so the ad icon follows the translated text. A
        // 200-wide label gives iconX = 100 + 14.4 = 114.4.
        val seeAdsLabelWidth = measureWidth(seeAdsLabel)
        seeAdsX = -74.4f
        iconX = seeAdsLabelWidth / 2f + 14.400001f

        dialogPanel = SizedSprite(1140f,
            1780f, Dimension.HEIGHT,
            200f, Assets.COMMON.panelTexture
        )
        // All three sub-panels share x = 640, which is half of DATABASE_WIDTH (1280). Only their y
        // differs.
        actionPanel = SizedSprite(640f,
            320f,
            1040f, 200f)
        timePanel = SizedSprite(640f,
            650f,
            1040f, 300f)
        adsPanel = SizedSprite(640f,
            290f,
            1040f, 300f)

        // The outer panel is drawn at 80% of its 1140 x 1780 size.
        dialogPanel.scale = 0.8f

        addPanel(dialogPanel)
        addPanel(actionPanel); addPanel(timePanel); addPanel(adsPanel)
    }

    /**
     * Draws the lives dialog, toggling between the waiting state and the
     * lives-available state based on the current life count.
     */
    override fun draw(gl: GL10) {
        var x: Float; var y: Float; var length: Float
        val alignH = Anchor.CENTER
        val alignV = Anchor.CENTER

        // The base dialog draws first. Blending is then set to GL_ONE / GL_ONE_MINUS_SRC_ALPHA,
        // which expects premultiplied-alpha colours, for everything that follows.
        super.draw(gl)
        gl.glEnable(GL10.GL_BLEND); gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        val color = Assets.COMMON.defaultColor
        // The repository is refreshed on every frame before the heart status is read, so the
        // dialog can switch state while it is open.
        App.instance().repository().refresh()
        val heartStatus = PropertyData.heartStatus
        val count = heartStatus.count
        val refillSeconds = heartStatus.nextRefillMillis
        // Only a count of exactly zero selects the waiting state. Any other value shows the life
        // count.
        val hasHearts = count != 0

        // --- dialog outer panel ---
        this.drawPanel(gl, dialogPanel, 1f, 0.2f, 0.2f,
            color, 0, 0.7f)

        // --- icon ---
        x = 640f; y = 1500f
        length = 380f
        drawIcon(gl, x, y, length, length,
            color, Assets.COMMON.heartIcon, 1f, 1f, 1f, 1f)

        // --- three-part bar (left, middle, right) ---
        val halfBar = 600f / 2
        // The bar is 600 wide and centred on 640, so barLeft = 340 and barRight = 940. Each end
        // cap is 66.67 wide, leaving the middle from 406.67 to 873.33.
        val barLeft = 640f - halfBar
        val barRight = halfBar + 640f
        val barMid0 = barLeft + 66.666664f
        val barMid1 = barRight - 66.666664f
        y = 1100f
        drawBar(gl, barLeft, y, barMid0, 900f, color,
            Assets.COMMON.barLeft, 1f, 1f, 1f, BUTTON_PANEL_BACKGROUND_ALPHA)
        drawBar(gl, barMid0, y, barMid1, 900f, color,
            Assets.COMMON.barMiddle, 1f, 1f, 1f, BUTTON_PANEL_BACKGROUND_ALPHA)
        drawBar(gl, barMid1, y, barRight, 900f, color,
            Assets.COMMON.barRight, 1f, 1f, 1f, BUTTON_PANEL_BACKGROUND_ALPHA)

        // --- remaining time or life count ---
        if (!hasHearts) {
            // The heading sits 160 above the number, at 1160 against 1000.
            drawLabel(gl, timeLabel, 640f,
                160 + 1000f, alignV, 0f, 1f, 1f, 1f, 1f)
            drawNumber(gl, 640f,
                1000f, 140f,
                140f, numericType.regularFont,
                refillSeconds, alignH, 0f, 1f *
                        AppSettings.current.textScale,
                1f * AppSettings.current.textScale, 1f *
                        AppSettings.current.textScale, 1f)
        } else {
            drawLabel(gl, countLabel, 640f,
                160 + 1000f, alignV, 0f, 1f, 1f, 1f, 1f)
            drawCount(gl, 640f, 1000f,
                200f, 200f,
                numericType.regularFont, count, true, alignH, false, 0f,
                AppSettings.current.textScale * 1f, AppSettings.current.textScale *
                        1f, AppSettings.current.textScale *
                        1f, 1f
            )
        }

        // Visibility follows the same hasHearts test as the text above. The two recovery panels
        // appear only at zero lives, and the action button only when lives remain.
        timePanel.visible = !hasHearts
        adsPanel.visible = !hasHearts
        actionPanel.visible = hasHearts

        // --- sub-panel accent colours ---
        val accentR = AppSettings.current.colorR
        val accentG = AppSettings.current.colorG
        val accentB = AppSettings.current.colorB

        beginPanel(gl, timePanel)

        drawLabelOn(gl, fullRecoverLabel, timePanel, 0f,
            54f, alignV, 0f, accentR, accentG, accentB, 1f)
        // The fixed number 80 is drawn at the same x (-74.4) as seeAdsX, so the two recovery rows
        // line up. The clock icon follows it at x 80.4.
        drawNumberIcon(gl, timePanel, -74.4f,
            -50f,
            132.00002f, 132.00002f, numericType.regularFont, 80,
            true, alignH, true,
            0f, 1f, 1f, 1f, 1f
        )
        drawIconOn(gl, timePanel, 80.40001f,
            -50f, 120.00001f,
            120.00001f, color,
            Assets.COMMON.clockIcon, 1f, 1f, 1f, 1f
        )

        beginPanel(gl, adsPanel)

        drawLabelOn(gl, oneRecoverLabel, adsPanel, 0f,
            54f, alignV, 0f, accentR, accentG, accentB, 1f)
        drawLabelOn(gl, seeAdsLabel, adsPanel, seeAdsX,
            -50f, alignV, 0f,
            1f, 1f, 1f, 1f)
        drawIconOn(gl, adsPanel, iconX, -50f,
            120.00001f, 120.00001f,
            color, Assets.COMMON.adsIcon, 1f, 1f, 1f, 1f)

        beginPanel(gl, actionPanel)

        // The label is chosen on every frame, so setting or clearing listener takes effect on the
        // next draw.
        this.drawButtonLabel(gl,
            if ((listener != null)) playLabel else backLabel,
            actionPanel, alignV, 0f, 1f, 1f, 1f, 1f)

        // --- disable blend ---
        gl.glDisable(GL10.GL_BLEND)
    }

    /**
     * Back closes the outer panel and always reports the press as handled.
     */
    override fun onBackPressed(): Boolean {
        this.closePanel(dialogPanel); return true
    }

    override fun release() {
        timeLabel.release(); oneRecoverLabel.release(); countLabel.release()
        fullRecoverLabel.release()
        backLabel.release(); playLabel.release(); seeAdsLabel.release()
    }

    companion object {
        /** Alpha of the three bar segments. */
        private const val BUTTON_PANEL_BACKGROUND_ALPHA = 0.4f

        /**
         * Passed to GlDialog as the dialog's panel alpha.
         */
        private const val BUTTON_PANEL_ALPHA = 0.93f

        /** Design canvas width. */
        private const val DATABASE_WIDTH = 2560.0f / 2

        /** Design canvas height. */
        private const val DATABASE_HEIGHT = 3840.0f / 2
    }
}

// The framework's members under the names this dialog calls them.

private operator fun App.invoke(): App = this
private fun App.repository(): Repository = propertyData
private fun Repository.refresh() = getHeartStatus()
private val CommonSheet.defaultColor get() = textureId
private val AppSettings.current get() = AppSettings
private val AppSettings.textScale get() = textShade
private val AppSettings.colorR get() = themeRed
private val AppSettings.colorG get() = themeGreen
private val AppSettings.colorB get() = themeBlue
private fun TextLabel.release() = refresh()
private fun GlTouchTarget.measureWidth(label: TextLabel) = textWidth(label)
private fun GlTouchTarget.addPanel(panel: BaseSprite) = addSprite(panel)
private fun GlTouchTarget.closePanel(panel: BaseSprite) = pressSprite(panel)
private fun GlTouchTarget.drawPanel(gl: GL10, panel: BaseSprite, r: Float, g: Float, b: Float, texId: Int, state: Int, a: Float) =
    drawSprite(gl, panel, r, g, b, texId, state, a)
private fun GlTouchTarget.drawBar(gl: GL10, l: Float, t: Float, r: Float, b: Float, texId: Int, tex: Texture, red: Float, green: Float, blue: Float, a: Float) =
    drawQuad(gl, l, t, r, b, texId, tex, red, green, blue, a)
private fun GlTouchTarget.drawCount(gl: GL10, x: Float, y: Float, w: Float, h: Float, font: GlRenderer.FontStyle, value: Int, padded: Boolean, anchor: Anchor, shadow: Boolean, spacing: Float, r: Float, g: Float, b: Float, a: Float) =
    drawNumber(gl, x, y, w, h, font, value, padded, anchor, shadow, spacing, r, g, b, a)
