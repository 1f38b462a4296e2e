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
import app.sprite.BaseSprite
import app.sprite.SizedSprite
import app.text.Anchor
import app.text.TextLabel
import app.text.WrappedText
import app.ui.BaseView
import app.ui.GlTouchTarget
import app.util.DateFormatter
import com.talderix.easysudokupro.R
import gfx.Assets
import javax.microedition.khronos.opengles.GL10
import kotlinx.coroutines.delay
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A dialog that prompts the player to watch a rewarded video
 */
class RewardedCountdownScreen(context: Context, typeface: Typeface, textSize: Float, language: Language, val numericType: FontScript, worldWidth: Int, worldHeight: Int): GlTouchTarget(context, worldWidth, worldHeight, 1280f, 1920f, 0.93f, Assets.COMMON, numericType.smallFont.texture) {

    private val buttonWidth = 520f
    private val textWidth = 320f
    private val watchVideoText = createText(getFormattedString(R.string.libs_watch_video_ad_and_receive_jewels, 2), textSize * 0.6f, typeface, language.info, Anchor.CENTER, 1040f, 1.1f)
    private val startingInText = createLabel(getString(R.string.libs_video_starting_in), textSize * 0.65f, typeface)
    private val noThanksText = createText(getString(R.string.libs_no_thx), textSize * 0.63f, typeface, language.info, Anchor.CENTER, 560f, 1.1f)
    private val watchNowText = createText(getString(R.string.libs_watch_the_video_now), textSize * 0.65f, typeface, language.info, Anchor.CENTER, 560f, 1.1f)
    private val getJewelsText: TextLabel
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
    var countdownSeconds = 0

    init {
        val getJewelsString = getFormattedString(R.string.libs_get_jewels, 2)
        getJewelsText = createLabel(getJewelsString, minOf(GlRenderer.fitTextSize(getJewelsString, typeface, 1040f, GlRenderer.textHeight(textSize, typeface)), textSize), typeface)
        val getJewelsHeight = GlRenderer.textHeight(getJewelsText.textSize, getJewelsText.typeface) / density
        val textHeight = textHeight(watchVideoText)
        val startingHeight = GlRenderer.textHeight(startingInText.textSize, startingInText.typeface) / density
        // taller of the two button captions
        val noHeight = textHeight(noThanksText).let { noH ->
            textHeight(watchNowText).let {
                if (noH < it) it else noH
            }
        }
        // Centers the content block in the 1920-high virtual space. For example, heights of 100
        // (title), 200 (wrapped text), 60 (starting line) and 100 (buttons) give a block of 1260
        // and a topMargin of 330. The 320 and 480 are the fixed gaps and the reward row.
        topMargin = (1920f - (getJewelsHeight + 320f + textHeight + startingHeight + noHeight + 480f)) / 2f
        // 80 of padding below the frame top, then half the title height, because labels are drawn
        // centered.
        getJewelsY = 1920f - topMargin - 80f - getJewelsHeight / 2f
        // Walks down the stack: title, a gap of 80, the reward row (160 + 160), 80, the wrapped
        // text, 80, the starting line, 80, then half the button height. Both buttons share this y,
        // at 640 ± 300.
        noThanksButton = SizedSprite(340f, getJewelsY - getJewelsHeight / 2f - 80f - 160f - 160f - 80f - textHeight - 80f - startingHeight / 2f - startingHeight / 2f - 80f - noHeight / 2f, buttonWidth, noHeight)
        watchNowButton = SizedSprite(940f, getJewelsY - getJewelsHeight / 2f - 80f - 160f - 160f - 80f - textHeight - 80f - startingHeight / 2f - startingHeight / 2f - 80f - noHeight / 2f, buttonWidth, noHeight)
        rewardY = getJewelsY - getJewelsHeight / 2f - 80f - 160f
        // Top edge of the wrapped text, which is drawn with Anchor.TOP.
        startingY = rewardY - 160f - 80f
        countdownY = startingY - textHeight - 80f - startingHeight / 2f
        // Divides by the font scale so the digits come out as tall as the "starting in" text.
        jewelSize = startingHeight / numericType.smallFont.scale
        // text and number are centered together as one row
        countdownX = 640f - (jewelSize + jewelSize * 0.7f / 2) / 2f
        // In RTL layouts, the draw call mirrors this x across the screen width.
        jewelX = 640f + (textWidth(startingInText) + jewelSize * 0.7f / 2) / 2f

        addSprite(noThanksButton)
        addSprite(watchNowButton)

        // A 70% black backdrop behind the panel.
        backdrop.red = 0f
        backdrop.green = 0f
        backdrop.blue = 0f
        backdrop.alpha = 0.7f
    }

    override fun draw(gl: GL10) {
        super.draw(gl)
        gl.glEnable(GL10.GL_BLEND)
        // This blend mode expects premultiplied-alpha textures. Only the frame pieces fade with
        // tint.alpha; everything else is drawn fully opaque.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        val common = gfx.Assets.COMMON

        // The frame is a nine-patch: corner pieces are 192×192, and the edges and center stretch
        // between them.
        drawQuad(gl, 0f, 1920f - topMargin, 192f, 1920f - topMargin - 192f, common.textureId, common.frameTopLeft, 1f, 1f, 1f, fader.alpha)
        drawQuad(gl, 192f, 1920f - topMargin, 1280f - 192f, 1920f - topMargin - 192f, common.textureId, common.frameTop, 1f, 1f, 1f, fader.alpha)
        drawQuad(gl, 1280f - 192f, 1920f - topMargin, 1280f, 1920f - topMargin - 192f, common.textureId, common.frameTopRight, 1f, 1f, 1f, fader.alpha)
        drawQuad(gl, 0f, 1920f - topMargin - 192f, 192f, topMargin + 192f, common.textureId, common.frameLeft, 1f, 1f, 1f, fader.alpha)
        drawQuad(gl, 192f, 1920f - topMargin - 192f, 1280f - 192f, topMargin + 192f, common.textureId, common.frameCenter, 1f, 1f, 1f, fader.alpha)
        drawQuad(gl, 1280f - 192f, 1920f - topMargin - 192f, 1280f, topMargin + 192f, common.textureId, common.frameRight, 1f, 1f, 1f, fader.alpha)
        drawQuad(gl, 0f, topMargin + 192f, 192f, topMargin, common.textureId, common.frameBottomLeft, 1f, 1f, 1f, fader.alpha)
        drawQuad(gl, 192f, topMargin + 192f, 1280f - 192f, topMargin, common.textureId, common.frameBottom, 1f, 1f, 1f, fader.alpha)
        drawQuad(gl, 1280f - 192f, topMargin + 192f, 1280f, topMargin, common.textureId, common.frameBottomRight, 1f, 1f, 1f, fader.alpha)

        drawLabel(gl, getJewelsText, 640f, getJewelsY, Anchor.CENTER, 0f, 0.3f, 0.3f, 0.3f, 1f)
        drawIcon(gl, 640f - textWidth / 3f, rewardY, textWidth, textWidth, common.textureId, common.knob, 1f, 1f, 1f, 1f)
        drawIcon(gl, 640f + textWidth / 3f, rewardY, textWidth, textWidth, common.textureId, common.knob, 1f, 1f, 1f, 1f)
        drawText(gl, watchVideoText, 640f, startingY, Anchor.CENTER, Anchor.TOP, 0f, 0.4f, 0.4f, 0.4f, 1f)
        drawLabel(gl, startingInText, countdownX, countdownY, Anchor.CENTER, 0f, 0.3f, 0.3f, 0.3f, 1f)
        drawNumber(gl, if (BaseView.isRtl) screenWidth - jewelX else jewelX, countdownY, jewelSize, jewelSize, numericType.smallFont, countdownSeconds, false, Anchor.CENTER, false, 0f, 0.3f, 0.3f, 0.3f, 1f)
        drawLabeledButton(gl, noThanksText, noThanksButton, -buttonWidth/2f, 0f, Anchor.START, Anchor.CENTER, 0f, 5f/255f, 140f/255f, 123f/255f, 1f)
        drawLabeledButton(gl, watchNowText, watchNowButton, buttonWidth/2f, 0f, Anchor.END, Anchor.CENTER, 0f, 5f/255f, 140f/255f, 123f/255f, 1f)
        // Spawns one particle every pick(25) frames. It lands within ±100 of the reward row's
        // center, with vz 15–44, blend 0.3–0.8 and a lifespan of 40–59 frames. frameTick starts at
        // 0, so the first frame spawns one.
        if (frameTick % BoardSizesHolder.sizes.scaleValue(25) == 0) {
            val x = 640f + 200f * (DateFormatter.random.nextFloat() - 0.5f)
            val y = rewardY + 200f * (DateFormatter.random.nextFloat() - 0.5f)
            val vz = 15f + DateFormatter.random.nextInt(30)
            val startScale = DateFormatter.random.nextFloat() / 100f + 1
            val theta = 12 * (DateFormatter.random.nextFloat() - 0.5f)
            val blend = 0.3f + DateFormatter.random.nextInt(6) / 10f
            val lifespan = 40 + DateFormatter.random.nextInt(20)
            ParticleEmitter.emit(ParticleSystem.emitters, Assets.PARTICLES.burst.random, x, y, vz, Easing.ZERO, Easing.ZERO, 0f, 0f, startScale, 10, 0f, theta, Easing.OUT_CUBIC, Easing.OUT_CUBIC, 1f, 1f, 1f, blend, 0, lifespan)
        }
        drawParticles(gl, ParticleSystem.emitters, Assets.PARTICLES, 1f)
        frameTick++
        gl.glDisable(GL10.GL_BLEND)
    }

    override fun drawLabeledButton(gl: GL10?, label: WrappedText, button: BaseSprite, offsetX: Float, offsetY: Float, captionAnchor: Anchor?, align: Anchor?, angle: Float, r: Float, g: Float, b: Float, alpha: Float) {
        // While a button is pressed, its caption moves down by 10 units.
        super.drawLabeledButton(gl, label, button, offsetX, offsetY + if (button.pressed) -10f else 0f, captionAnchor, align, angle, r, g, b, alpha)
    }

    /**
     * Flags are reset on every call, so a reused screen starts clean. Returns true when the
     * countdown runs out or Watch now is pressed, and false only for No thanks.
     */
    suspend fun showAndGetState(): Boolean {
        dialogActive.set(true)
        watchRequested.set(false)
        countdownSeconds = 5
        val countdownStart = System.currentTimeMillis()
        show()

        while (countdownSeconds > 0 && dialogActive.get() && !watchRequested.get()) {
            // Based on wall-clock time, so slow frames or late resumes don't stretch the
            // countdown. After 2300 ms, 2300 / 1000 = 2 by integer division, which leaves 3.
            countdownSeconds = 5 - ((System.currentTimeMillis() - countdownStart).toInt()) / 1000
            // The final pass skips the delay, so the call returns as soon as the countdown reaches
            // 0.
            if (countdownSeconds > 0)
                delay(50)
        }
        visible = false
        return dialogActive.get()
    }

    override fun release() {
        getJewelsText.refresh()
        watchVideoText.refresh()
        noThanksText.refresh()
        watchNowText.refresh()
        startingInText.refresh()
    }
}
