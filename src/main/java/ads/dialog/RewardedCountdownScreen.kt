/*
 * Draws an offer panel in a 1280×1920 virtual space: a title, two reward knobs, a wrapped prompt,
 * a starting-in label with a seconds counter, and two buttons. init computes every position once,
 * walking down from the title by measured text heights so the block sits vertically centered.
 * showAndGetState runs a five-second countdown, polling every 50 ms until time runs out or one of
 * two atomic flags, set by an outside action listener, ends it. It returns dialogActive. draw
 * reads countdownSeconds and tint alpha each frame and spawns particles around the knob row.
 */
package ads.dialog

import android.content.Context
import android.graphics.Typeface
import app.animation.Easing
import app.font.FontScript
import app.graphics.GlRenderer
import app.locale.Language
import app.particle.ParticleEmitter
import app.render.board.ParticleSystem
import app.settings.BoardSizesHolder
import app.sprite.SizedSprite
import app.text.Anchor
import app.text.Anchor as HAlign
import app.text.Anchor as HorizontalAlign
import app.text.TextLabel
import app.text.WrappedText
import app.ui.BaseView
import app.ui.GlTouchTarget
import app.util.DateFormatter
import com.talderix.easysudokupro.R
import gfx.Assets
import javax.microedition.khronos.opengles.GL10
import kotlinx.coroutines.delay
import app.language.LanguageInfo
import app.settings.BoardSizes
import gfx.CommonSheet
import gfx.ParticleSheet
import texture.Texture
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A dialog that prompts the player to watch a rewarded video
 */
class RewardedCountdownScreen(context: Context, typeface: Typeface, textSize: Float, language: Language, val numericType: FontScript, worldWidth: Int, worldHeight: Int): GlTouchTarget(context, worldWidth, worldHeight, 1280f, 1920f, 0.93f, Assets.COMMON, numericType.smallFont.sheet) {

    /**
     * Width of both button sprites; draw also offsets the captions by half of it.
     */
    private val buttonWidth = 520f
    /**
     * Side length of each knob icon; the two knobs sit textWidth / 3, about 107 units, left and
     * right of the centre.
     */
    private val textWidth = 320f
    /**
     * Wrapped at 1040 units, the same width the title is fitted to in init.
     */
    private val watchVideoText = createWrappedText(getFormattedString(R.string.libs_watch_video_ad_and_receive_jewels, 2), textSize * 0.6f, typeface, language.info, HorizontalAlign.CENTER, 1040f, 1.1f)
    private val startingInText = createTextLabel(getString(R.string.libs_video_starting_in), textSize * 0.65f, typeface)
    private val noThanksText = createWrappedText(getString(R.string.libs_no_thx), textSize * 0.63f, typeface, language.info, HorizontalAlign.CENTER, 560f, 1.1f)
    private val watchNowText = createWrappedText(getString(R.string.libs_watch_the_video_now), textSize * 0.65f, typeface, language.info, HorizontalAlign.CENTER, 560f, 1.1f)
    private val getJewelsText: TextLabel
    /**
     * Atomic because the action listener writes these while the showAndGetState loop reads them;
     * that method resets both when it starts.
     */
    val dialogActive = AtomicBoolean(true)
    val watchRequested = AtomicBoolean(false)

    val noThanksButton: SizedSprite
    val watchNowButton: SizedSprite
    private val topMargin: Float
    private val getJewelsY: Float
    private val rewardY: Float
    private val startingY: Float
    private val countdownY: Float
    private val countdownX: Float
    private val jewelX: Float
    private val jewelSize: Float
    private var frameTick = 0
    /**
     * Written by showAndGetState and read by draw for the on-screen number.
     */
    var countdownSeconds = 0

    init {
        val getJewelsString = getFormattedString(R.string.libs_get_jewels, 2)
        // measure returns the size at which the string spans 1040 units, so a string 2080 wide at
        // size 100 gives 50; taking the smaller of that and textSize keeps a long title within
        // that width.
        getJewelsText = createTextLabel(getJewelsString, minOf(textMeasurer.measure(getJewelsString, typeface, 1040f), textSize), typeface)
        val getJewelsHeight = GlRenderer.measureText(getJewelsText.textSize, getJewelsText.typeface) / density
        val textHeight = heightOf(watchVideoText)
        val startingHeight = GlRenderer.measureText(startingInText.textSize, startingInText.typeface) / density
        // taller of the two button captions
        val noHeight = heightOf(noThanksText).let { noH ->
            heightOf(watchNowText).let {
                if (noH < it) it else noH
            }
        }
        // The 320 and 480 are fixed gaps, and what remains of 1920 is split equally above and
        // below. Heights of 100, 200, 60 and 80 sum to 440; adding 800 gives 1240, which leaves
        // 680, so topMargin is 340.
        topMargin = (1920f - (getJewelsHeight + 320f + textHeight + startingHeight + noHeight + 480f)) / 2f
        // Centre of the title, 80 units below the panel's top edge.
        getJewelsY = 1920f - topMargin - 80f - getJewelsHeight / 2f
        // Walks down from the title through its lower half, the gaps, the knob row, the prompt,
        // the starting-in label and half the button height. Both buttons share this y, and only x
        // differs: 340 and 940, symmetric about 640.
        noThanksButton = SizedSprite(340f, getJewelsY - getJewelsHeight / 2f - 80f - 160f - 160f - 80f - textHeight - 80f - startingHeight / 2f - startingHeight / 2f - 80f - noHeight / 2f, buttonWidth, noHeight)
        watchNowButton = SizedSprite(940f, getJewelsY - getJewelsHeight / 2f - 80f - 160f - 160f - 80f - textHeight - 80f - startingHeight / 2f - startingHeight / 2f - 80f - noHeight / 2f, buttonWidth, noHeight)
        // Centre of the knob row, 240 units below the title's bottom edge.
        rewardY = getJewelsY - getJewelsHeight / 2f - 80f - 160f
        // Top edge of the wrapped prompt, since draw anchors it at TOP.
        startingY = rewardY - 160f - 80f
        // Vertical centre shared by the starting-in label and the number.
        countdownY = startingY - textHeight - 80f - startingHeight / 2f
        jewelSize = startingHeight / numericType.smallFont.scale
        // text and number are centered together as one row
        countdownX = 640f - (jewelSize + jewelSize * 0.7f / 2) / 2f
        jewelX = 640f + (widthOf(startingInText) + jewelSize * 0.7f / 2) / 2f

        addButton(noThanksButton)
        addButton(watchNowButton)

        // Black backdrop at 70% opacity behind the panel.
        backgroundRed = 0f
        backgroundGreen = 0f
        backgroundBlue = 0f
        backgroundAlpha = 0.7f
    }

    override fun draw(gl: GL10) {
        super.draw(gl)
        gl.glEnable(GL10.GL_BLEND)
        // GL_ONE with GL_ONE_MINUS_SRC_ALPHA is the blend for premultiplied-alpha textures;
        // blending stays on until the end of draw.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        val common = gfx.Assets.COMMON

        // Nine-slice frame with 192-unit corners and stretched edges and centre, spanning the full
        // width from topMargin to 1920 − topMargin; only the frame uses tint.alpha, while the
        // content below draws at alpha 1.
        drawFrame(gl, 0f, 1920f - topMargin, 192f, 1920f - topMargin - 192f, common.panelRegion, common.frameTopLeft, 1f, 1f, 1f, tint.alpha)
        drawFrame(gl, 192f, 1920f - topMargin, 1280f - 192f, 1920f - topMargin - 192f, common.panelRegion, common.frameTop, 1f, 1f, 1f, tint.alpha)
        drawFrame(gl, 1280f - 192f, 1920f - topMargin, 1280f, 1920f - topMargin - 192f, common.panelRegion, common.frameTopRight, 1f, 1f, 1f, tint.alpha)
        drawFrame(gl, 0f, 1920f - topMargin - 192f, 192f, topMargin + 192f, common.panelRegion, common.frameLeft, 1f, 1f, 1f, tint.alpha)
        drawFrame(gl, 192f, 1920f - topMargin - 192f, 1280f - 192f, topMargin + 192f, common.panelRegion, common.frameCenter, 1f, 1f, 1f, tint.alpha)
        drawFrame(gl, 1280f - 192f, 1920f - topMargin - 192f, 1280f, topMargin + 192f, common.panelRegion, common.frameRight, 1f, 1f, 1f, tint.alpha)
        drawFrame(gl, 0f, topMargin + 192f, 192f, topMargin, common.panelRegion, common.frameBottomLeft, 1f, 1f, 1f, tint.alpha)
        drawFrame(gl, 192f, topMargin + 192f, 1280f - 192f, topMargin, common.panelRegion, common.frameBottom, 1f, 1f, 1f, tint.alpha)
        drawFrame(gl, 1280f - 192f, topMargin + 192f, 1280f, topMargin, common.panelRegion, common.frameBottomRight, 1f, 1f, 1f, tint.alpha)

        drawTextLabel(gl, getJewelsText, 640f, getJewelsY, Anchor.CENTER, 0f, 0.3f, 0.3f, 0.3f, 1f)
        drawSprite(gl, 640f - textWidth / 3f, rewardY, textWidth, textWidth, common.panelRegion, common.knob, 1f, 1f, 1f, 1f)
        drawSprite(gl, 640f + textWidth / 3f, rewardY, textWidth, textWidth, common.panelRegion, common.knob, 1f, 1f, 1f, 1f)
        drawWrappedText(gl, watchVideoText, 640f, startingY, Anchor.CENTER, HAlign.TOP, 0f, 0.4f, 0.4f, 0.4f, 1f)
        // In right-to-left layouts, x is mirrored across the screen width.
        drawTextLabel(gl, startingInText, if (BaseView.isRtl) width - countdownX else countdownX, countdownY, Anchor.CENTER, 0f, 0.3f, 0.3f, 0.3f, 1f)
        drawNumber(gl, if (BaseView.isRtl) width - jewelX else jewelX, countdownY, jewelSize, jewelSize, numericType.smallFont, countdownSeconds, false, Anchor.CENTER, false, 0f, 0.3f, 0.3f, 0.3f, 1f)
        // Both captions use the same colour; the left caption is offset by −buttonWidth/2 and the
        // right one by +buttonWidth/2.
        drawLabeledButton(gl, noThanksText, noThanksButton, -buttonWidth/2f, 0f, Anchor.START, HAlign.CENTER, 0f, 5f/255f, 140f/255f, 123f/255f, 1f)
        drawLabeledButton(gl, watchNowText, watchNowButton, buttonWidth/2f, 0f, Anchor.END, HAlign.CENTER, 0f, 5f/255f, 140f/255f, 123f/255f, 1f)
        // Spawns one particle whenever frameTick is a multiple of the value that BoardSizesHolder
        // gives for 25; frameTick starts at 0, so the first frame spawns.
        if (frameTick % BoardSizesHolder.sizes.pick(25) == 0) {
            // Ranges: x and y fall within ±100 of the knob-row centre, vz is 15 to 44, startScale
            // is in [1, 1.01), theta is within ±6, blend is 0.3 to 0.8 and lifespan is 40 to 59.
            val x = 640f + 200f * (DateFormatter.getRandom().nextFloat() - 0.5f)
            val y = rewardY + 200f * (DateFormatter.getRandom().nextFloat() - 0.5f)
            val vz = 15f + DateFormatter.getRandom().nextInt(30)
            val startScale = DateFormatter.getRandom().nextFloat() / 100f + 1
            val theta = 12 * (DateFormatter.getRandom().nextFloat() - 0.5f)
            val blend = 0.3f + DateFormatter.getRandom().nextInt(6) / 10f
            val lifespan = 40 + DateFormatter.getRandom().nextInt(20)
            // blend goes in as the colour alpha and lifespan as the life, with no delay.
            ParticleEmitter.spawn(ParticleSystem.getEmitters(), Assets.PARTICLES.getParticleImage().get(), x, y, vz, Easing.ZERO, Easing.ZERO, 0f, 0f, startScale, 10, 0f, theta, Easing.OUT_CUBIC, Easing.OUT_CUBIC, 1f, 1f, 1f, blend, 0, lifespan)
        }
        // All emitters are drawn every frame, not only on spawn frames, so earlier particles keep
        // animating.
        drawParticles(gl, ParticleSystem.getEmitters(), Assets.PARTICLES.getParticleTexture(), 1f)
        frameTick++
        gl.glDisable(GL10.GL_BLEND)
    }

    override fun drawLabeledButton(gl: GL10?, label: WrappedText, button: SizedSprite, offsetX: Float, offsetY: Float, captionAnchor: Anchor?, align: HAlign?, angle: Float, r: Float, g: Float, b: Float, alpha: Float) {
        // A pressed button's caption drops 10 units, which gives a press effect.
        super.drawLabeledButton(gl, label, button, offsetX, offsetY + if (button.pressed) -10f else 0f, captionAnchor, align, angle, r, g, b, alpha)
    }

    suspend fun showAndGetState(): Boolean {
        // Both flags and the counter are reset so that a previous run's outcome does not carry
        // over.
        dialogActive.set(true)
        watchRequested.set(false)
        countdownSeconds = 5
        val countdownStart = System.currentTimeMillis()
        show()
        setAnchor(Anchor.BOTTOM)

        while (countdownSeconds > 0 && dialogActive.get() && !watchRequested.get()) {
            // Integer seconds left: after 2300 ms it is 5 − 2 = 3, and at 5000 ms it reaches 0, so
            // the loop ends without another delay.
            countdownSeconds = 5 - ((System.currentTimeMillis() - countdownStart).toInt()) / 1000
            if (countdownSeconds > 0)
                delay(50)
        }
        busy = false
        // True when the countdown ran out or watch-now was pressed; false after no-thanks.
        return dialogActive.get()
    }

    override fun dispose() {
        getJewelsText.refresh()
        watchVideoText.refresh()
        noThanksText.refresh()
        watchNowText.refresh()
        startingInText.refresh()
    }
}

// The framework's members under the names this dialog calls them.

private val GlRenderer.FontStyle.sheet get() = texture
private val GlTouchTarget.textMeasurer get() = this
private fun GlTouchTarget.measure(text: String, typeface: Typeface, width: Float) = width * 100f / GlRenderer.textWidth(text, 100f, typeface)
private fun GlRenderer.measureText(size: Float, typeface: Typeface) = textHeight(size, typeface)
private fun GlTouchTarget.createTextLabel(text: String, size: Float, typeface: Typeface) = createLabel(text, size, typeface)
private fun GlTouchTarget.createWrappedText(text: String, size: Float, typeface: Typeface, info: LanguageInfo, align: Anchor, maxWidth: Float, lineSpacing: Float) =
    createText(text, size, typeface, info, align, maxWidth, lineSpacing)
private fun GlTouchTarget.heightOf(label: TextLabel) = textHeight(label)
private fun GlTouchTarget.widthOf(label: TextLabel) = textWidth(label)
private fun GlTouchTarget.addButton(button: SizedSprite) = addSprite(button)
/**
 * The background colour is held on the backdrop, and these accessors forward to it.
 */
private var GlTouchTarget.backgroundRed: Float get() = backdrop.red; set(v) { backdrop.red = v }
private var GlTouchTarget.backgroundGreen: Float get() = backdrop.green; set(v) { backdrop.green = v }
private var GlTouchTarget.backgroundBlue: Float get() = backdrop.blue; set(v) { backdrop.blue = v }
private var GlTouchTarget.backgroundAlpha: Float get() = backdrop.alpha; set(v) { backdrop.alpha = v }
private val CommonSheet.panelRegion get() = textureId
private fun GlTouchTarget.drawFrame(gl: GL10, l: Float, t: Float, r: Float, b: Float, texId: Int, tex: Texture, red: Float, green: Float, blue: Float, a: Float) =
    drawQuad(gl, l, t, r, b, texId, tex, red, green, blue, a)
private fun GlTouchTarget.drawSprite(gl: GL10, x: Float, y: Float, w: Float, h: Float, texId: Int, tex: Texture, red: Float, green: Float, blue: Float, a: Float) =
    drawIcon(gl, x, y, w, h, texId, tex, red, green, blue, a)
private fun GlTouchTarget.drawTextLabel(gl: GL10, label: TextLabel, x: Float, y: Float, anchor: Anchor, z: Float, r: Float, g: Float, b: Float, a: Float) =
    drawLabel(gl, label, x, y, anchor, z, r, g, b, a)
private fun GlTouchTarget.drawWrappedText(gl: GL10, label: WrappedText, x: Float, y: Float, anchor: Anchor, vertical: Anchor, z: Float, r: Float, g: Float, b: Float, a: Float) =
    drawText(gl, label, x, y, anchor, vertical, z, r, g, b, a)
private fun BoardSizes.pick(n: Int) = scaleValue(n)
private fun DateFormatter.getRandom() = random
private fun ParticleEmitter.Companion.spawn(
    emitters: MutableList<ParticleEmitter>, texture: Texture, x: Float, y: Float, initScale: Float, shrink: Easing, grow: Easing, vx: Float, vy: Float,
    damping: Float, tail: Int, rotation: Float, rotationVel: Float, fadeIn: Easing, fadeOut: Easing, r: Float, g: Float, b: Float, a: Float, delay: Int, life: Int
) = emit(emitters, texture, x, y, initScale, shrink, grow, vx, vy, damping, tail, rotation, rotationVel, fadeIn, fadeOut, r, g, b, a, delay, life)
private fun ParticleSystem.Companion.getEmitters() = emitters
private fun ParticleSheet.getParticleImage() = burst
private fun ParticleSheet.Burst.get() = random
private fun ParticleSheet.getParticleTexture() = this
