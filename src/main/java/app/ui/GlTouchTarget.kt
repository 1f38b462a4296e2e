package app.ui

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import app.animation.Easing
import app.color.RgbaColor
import app.graphics.GlRenderer
import app.language.LanguageInfo
import app.log.LogLevel
import app.particle.ParticleEmitter
import app.settings.BoardSizesHolder
import app.sprite.BaseSprite
import app.sprite.SizedSprite
import app.sprite.Sprite
import app.text.Anchor
import app.text.TextLabel
import app.text.WrappedText
import app.texture.TextureSet
import app.ui.event.ActionListener
import app.ui.event.Controllable
import app.ui.event.InputHandler
import com.talderix.firebase.AppLogger
import gfx.Assets
import render.BitmapRes
import texture.GlTexture
import texture.Texture
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * A dialog: a part of a layer (GlScreen) that shows a panel laid out in a virtual space of width x
 * height units (y up), fitted and centred into the screen. show() slides it in from a side and
 * dismiss() out to one; dialogListener hears when it has appeared and when it has gone. While
 * visible it takes every touch of its layer: its sprites (addSprite) get them, their clicks reach
 * onChildClickListener, and a tap that no sprite took goes to onTouch. The parts a subclass builds
 * with text(), button(), check() and row() are stacked by layout() and drawn here; subclasses that
 * draw more call the draw helpers, which take virtual coordinates.
 */
open class GlTouchTarget(
    context: Context,
    val screenWidth: Int,
    val screenHeight: Int,
    val width: Float,
    val height: Float,
    val panelAlpha: Float,
    backdropAlpha: Float,
    private val slideDistance: Float,
    vararg sheets: BitmapRes
) : BaseView(context), GlTexture, InputHandler {

    constructor(context: Context, screenWidth: Int, screenHeight: Int, width: Float, height: Float, panelAlpha: Float, vararg sheets: BitmapRes) :
        this(context, screenWidth, screenHeight, width, height, panelAlpha, 0.5f, height, *sheets)

    /** A dialog of the common sheet in the 1280 x 1920 space whose part builders use typeface, fontSize and info. */
    constructor(context: Context, typeface: Typeface, fontSize: Float, info: LanguageInfo, screenWidth: Int, screenHeight: Int) :
        this(context, screenWidth, screenHeight, 1280f, 1920f, 0.93f, Assets.COMMON) {
        style(typeface, fontSize, info)
    }

    /** Hears the dialog slide in (show) and out (hide). */
    interface Listener {
        fun show()

        fun hide()
    }

    /** Told once the dialog has slid in, and once it has slid out and is hidden. */
    interface DialogListener {
        fun onDialogAppeared(dialog: GlTouchTarget)

        fun onDialogDisappeared(dialog: GlTouchTarget)
    }

    /** A button of the dialog; with checked set it is a check box showing that state. */
    open class Button(x: Float, y: Float, width: Float, height: Float, var label: TextLabel?) : Sprite(x, y, width, height) {
        /** Drawn greyed; still clickable. */
        var locked = false
        /** Drawn with a bright frame. */
        var highlighted = false
        var checked: (() -> Boolean)? = null
        /** Its colour, when not the dialogs' teal. */
        var color: RgbaColor? = null
        /** A second line under the label. */
        var sub: TextLabel? = null

        fun enable(b: Boolean) {
            enabled = b
            focusable = b
        }

        /** Back to the resting state (not pressed, full size). */
        fun refresh() {
            stopAnimation()
            pressed = false
        }
    }

    /** A text of the dialog, drawn centred on (x, y) at scale. */
    class Text(val label: WrappedText) {
        var x = 0f
        var y = 0f
        var visible = true
        var scale = 1f
        val text: String get() = label.text
        val textSize: Float get() = label.textSize

        fun setText(s: String) = label.setText(s)

        fun update() = label.refresh()
    }

    private val textures = TextureSet(*sheets)

    /** Screen pixels per virtual unit, and where the virtual space starts on the screen. */
    val scale = min(screenWidth / width, screenHeight / height)
    private val originX = (screenWidth - width * scale) / 2f
    private val originY = (screenHeight - height * scale) / 2f

    /** The colour laid over the screen behind the panel. */
    val backdrop = RgbaColor(0f, 0f, 0f, backdropAlpha)
    val baseScale = 1f
    var textScale = 1f
    /** Drawn without a panel, over the whole screen. */
    var fillsScreen = false
    /** The back key presses backSprite; otherwise it is only taken. */
    var dismissible = true

    var buttonSoundListener: Controllable? = null
    var dialogSoundListener: Listener? = null
    var onChildClickListener: ActionListener? = null
    var dialogListener: DialogListener? = null

    // the same members under the names other callers use
    var onClickListener: Controllable? by ::buttonSoundListener
    var onTouchListener: Listener? by ::dialogSoundListener
    var isShowing: Boolean by ::visible
    var busy: Boolean by ::visible
    val fade: Fader get() = fader
    val tint: Fader get() = fader

    fun setSoundListener(l: Controllable?) { buttonSoundListener = l }

    fun setActionListener(l: ActionListener?) { onChildClickListener = l }

    fun setAnchor(from: Anchor) = show(from)

    fun text(res: Int): String = getString(res)

    fun formattedText(res: Int, vararg args: Any): String = getFormattedString(res, *args)

    /** Frames since the dialog's content animation (re)started, counted while animating. */
    var frame = 0
    var animating = true

    protected var backSprite: BaseSprite? = null

    private val sprites = mutableListOf<BaseSprite>()
    private val rows = mutableListOf<List<Any>>()
    private val soundRelay = object : Controllable {
        override fun start() { buttonSoundListener?.start() }
        override fun stop() { buttonSoundListener?.stop() }
        override fun pause() { buttonSoundListener?.pause() }
        override fun cancel() { buttonSoundListener?.cancel() }
    }

    init {
        // hidden until shown
        visible = false
    }

    protected var panelTop = height
    protected var panelBottom = 0f

    // the slide: moving in (or out, when closing) from side over frames, after delay frames
    private var side = Anchor.BOTTOM
    private var closing = false
    private var moving = false
    private var slideFrame = 0
    private var slideFrames = 1
    private var slideDelay = 0
    private var offsetX = 0f
    private var offsetY = 0f

    // the content's scroll, when it is taller than its area
    private var contentTop = 0f
    private var contentBottom = 0f
    private var contentHeight = 0f
    private var scroll = 0f
    private var downX = 0f
    private var downY = 0f
    private var lastY = 0f

    // what the part builders use
    protected var typeface: Typeface = Typeface.DEFAULT
    protected var fontSize = 100f
    protected var languageInfo: LanguageInfo? = null

    /** Sets the typeface, size and language of the texts the builders make. */
    protected fun style(typeface: Typeface, fontSize: Float, info: LanguageInfo) {
        this.typeface = typeface
        this.fontSize = fontSize
        languageInfo = info
    }

    /** A text of res (or an empty one) as a row of its own. */
    protected fun addText(res: Int, size: Float = 0.6f, maxWidth: Float = 1000f): Text =
        Text(createText(if (res == 0) "" else getString(res), fontSize * size, typeface, languageInfo!!, Anchor.CENTER, maxWidth, 1.1f))
            .also { rows.add(listOf(it)) }

    /** A button labelled res (none for 0), not yet placed: give it to row(). */
    protected fun button(res: Int, w: Float = 900f, h: Float = 150f): Button =
        button(Text(createText(if (res == 0) "" else getString(res), fontSize * 0.5f, typeface, languageInfo!!, Anchor.CENTER, w - 40f, 1f)), w, h)

    /** A button whose label is caption's text. */
    protected fun button(caption: Text, w: Float = 440f, h: Float = 150f): Button =
        Button(width / 2f, 0f, w, h, caption.label).also { addSprite(it) }

    /** A text that is no row: a button's caption. */
    protected fun caption(w: Float = 400f): Text = Text(createText("", fontSize * 0.5f, typeface, languageInfo!!, Anchor.CENTER, w, 1f))

    /** A check box labelled res showing checked(). */
    protected fun check(res: Int, w: Float = 900f, checked: () -> Boolean): Button =
        button(res, w).also { it.checked = checked }

    /** Buttons side by side in one row. */
    protected fun row(vararg buttons: Button) {
        rows.add(buttons.toList())
    }

    /** The close button in the panel's top right corner; the back key presses it. */
    protected fun closeButton(): Button = Button(width - 150f, 0f, 120f, 120f, createLabel("X", fontSize * 0.6f, typeface))
        .also { addSprite(it); backSprite = it; corner = it }

    private var corner: Button? = null

    /** Stacks the rows with a visible part, centred in the height, and fits the panel round them. */
    open fun layout() {
        if (rows.isEmpty()) return
        val shown = rows.map { r -> r.filter { (it as? Button)?.visible ?: (it as Text).visible } }.filter { it.isNotEmpty() }
        val heights = shown.map { r -> r.maxOf { if (it is Button) it.baseHeight else { it as Text; it.label.measure().second * it.scale } } }
        val gap = 40f
        val total = heights.sum() + gap * (heights.size - 1)
        var top = min(height / 2f + total / 2f, height - 240f)
        panelTop = top + 200f
        shown.forEachIndexed { i, r ->
            val y = top - heights[i] / 2f
            val rowWidth = r.sumOf { ((it as? Button)?.baseWidth ?: 0f).toDouble() }.toFloat() + gap * (r.size - 1)
            var x = width / 2f - rowWidth / 2f
            for (part in r) {
                if (part is Button) {
                    part.x = x + part.baseWidth / 2f
                    part.y = y
                    x += part.baseWidth + gap
                } else if (part is Text) {
                    part.x = width / 2f
                    part.y = y
                }
            }
            top -= heights[i] + gap
        }
        panelBottom = top - 40f
        corner?.y = panelTop - 100f
        layoutContent(height, 0f, panelTop - panelBottom + 40f)
    }

    open fun updateLayout() = layout()

    fun addSprite(sprite: BaseSprite) {
        sprite.clickListener = ActionListener { source, param -> onChildClickListener?.onAction(source, param) }
        sprite.stateListener = soundRelay
        sprites.add(sprite)
    }

    /** Clicks sprite, as a touch on it would. */
    fun pressSprite(sprite: BaseSprite) {
        buttonSoundListener?.stop()
        onChildClickListener?.onAction(sprite, -1000)
    }

    fun createLabel(text: String, size: Float, typeface: Typeface) = TextLabel(text, size, typeface)

    fun createText(text: String, size: Float, typeface: Typeface, info: LanguageInfo, align: Anchor, maxWidth: Float, lineSpacing: Float) =
        WrappedText(text, size, typeface, info, align, maxWidth, lineSpacing)

    fun getFormattedString(resId: Int, vararg args: Any): String = context.getString(resId, *args)

    val density: Float get() = context.resources.displayMetrics.density

    fun textHeight(label: TextLabel): Float = label.measure().second

    fun textHeight(part: Text): Float = textHeight(part.label) * part.scale

    fun textWidth(label: TextLabel): Float = label.measure().first

    /** Scales part by f times the dialog's base scale. */
    fun setTextScale(part: Text, f: Float) {
        part.scale = f * baseScale
    }

    fun log(s: String) = AppLogger.log2(LogLevel.INFO, javaClass.simpleName, s)

    // ---- showing -----------------------------------------------------------------------------------

    /** Slides the dialog in from side over frames, after delay frames. */
    fun show(from: Anchor = Anchor.BOTTOM, frames: Int = BoardSizesHolder.sizes.outerSize, delay: Int = 0) {
        startSlide(from, frames, delay, false)
        visible = true
        fader.alpha = 1f
        fader.width = 0
        dialogSoundListener?.show()
    }

    /** Slides the dialog out toward side; then it hides and dialogListener hears of it. */
    fun dismiss(to: Anchor = Anchor.BOTTOM, frames: Int = BoardSizesHolder.sizes.outerSize, delay: Int = 0) {
        if (!visible) return
        startSlide(to, frames, delay, true)
        dialogSoundListener?.hide()
    }

    private fun startSlide(side: Anchor, frames: Int, delay: Int, closing: Boolean) {
        this.side = side
        this.closing = closing
        slideFrames = max(frames, 1)
        slideDelay = delay
        slideFrame = 0
        moving = true
        place(if (closing) 0f else 1f)
    }

    fun isClosing(): Boolean = closing && moving

    /** Makes the dialog ready to show: laid out again, buttons at rest, content scrolled to its top. */
    open fun prepare() {
        layout()
        for (s in sprites) if (s is Button) s.refresh()
        scroll = 0f
        frame = 0
    }

    /** Moves the dialog away by part (0 in place, 1 off screen) toward its side. */
    private fun place(part: Float) {
        val d = slideDistance * part
        offsetX = when (side) { Anchor.LEFT, Anchor.START -> -d; Anchor.RIGHT, Anchor.END -> d; else -> 0f }
        offsetY = when (side) { Anchor.BOTTOM -> -d; Anchor.TOP -> d; else -> 0f }
    }

    /** Called each frame. */
    open fun update() {}

    /** Called once the dialog has slid in. */
    protected open fun onAppeared() {}

    override fun animate() {
        super.animate()
        if (moving) {
            if (slideDelay > 0) slideDelay-- else {
                slideFrame++
                val t = Easing.OUT_CUBIC.ease(min(1f, slideFrame / slideFrames.toFloat()))
                place(if (closing) t else 1f - t)
                if (slideFrame >= slideFrames) {
                    moving = false
                    if (closing) {
                        closing = false
                        visible = false
                        dialogListener?.onDialogDisappeared(this)
                    } else {
                        onAppeared()
                        dialogListener?.onDialogAppeared(this)
                    }
                }
            }
        }
        if (visible && animating) frame++
        for (s in sprites) s.updateAnimation()
        update()
    }

    // ---- scrolling ---------------------------------------------------------------------------------

    /** The content, contentHeight tall, shows between top and bottom and scrolls when taller. */
    fun layoutContent(top: Float, bottom: Float, contentHeight: Float) {
        contentTop = top
        contentBottom = bottom
        this.contentHeight = contentHeight
        scrollTo(scroll)
    }

    private val maxScroll: Float get() = max(0f, contentHeight - (contentTop - contentBottom))

    fun scrollTo(value: Float) {
        scroll = value.coerceIn(0f, maxScroll)
    }

    // ---- touches (layer pixels, y up) --------------------------------------------------------------

    private fun vx(x: Float) = (x - originX) / scale - offsetX
    private fun vy(y: Float) = (y - originY) / scale - offsetY - scroll

    private inline fun offer(handle: BaseSprite.() -> Boolean): Boolean {
        for (i in sprites.indices.reversed()) if (sprites[i].visible && sprites[i].handle()) return true
        return false
    }

    override fun onTouchDown(x: Float, y: Float): Boolean {
        if (!visible) return false
        downX = x
        downY = y
        lastY = y
        if (!moving) offer { onTouchDown(vx(x), vy(y)) }
        return true
    }

    override fun onTouchMove(x: Float, y: Float): Boolean {
        if (!visible) return false
        if (!moving && !offer { onTouchMove(vx(x), vy(y)) } && maxScroll > 0f) scrollTo(scroll + (y - lastY) / scale)
        lastY = y
        return true
    }

    override fun onTouchUp(x: Float, y: Float): Boolean {
        if (!visible) return false
        if (moving) return true
        val slop = screenWidth / 30f
        if (!offer { onTouchUp(vx(x), vy(y)) } && abs(x - downX) < slop && abs(y - downY) < slop) onTouch(vx(x), vy(y))
        return true
    }

    override fun onTouchCancel(x: Float, y: Float): Boolean {
        if (!visible) return false
        for (s in sprites) s.onTouchCancel(vx(x), vy(y))
        return true
    }

    /** A tap at (x, y) (virtual) that no sprite took; true when used. */
    open fun onTouch(x: Float, y: Float): Boolean = false

    override fun onBackPressed(): Boolean {
        if (!visible) return false
        if (dismissible && !moving) backSprite?.takeIf { it.visible }?.let { pressSprite(it) }
        return true
    }

    // ---- textures ----------------------------------------------------------------------------------

    override fun load(context: Context, gl: GL10) = reloadTextures(context, gl)

    open fun reloadTextures(context: Context, gl: GL10) = textures.load(context, gl)

    override fun unload(gl: GL10) = textures.unload(gl)

    override fun reset() {
        textures.reset()
        release()
    }

    /** The GL context is gone: texts and images are to be built again. */
    open fun release() {
        for (r in rows) for (p in r) ((p as? Text)?.label ?: (p as? Button)?.label)?.refresh()
        for (s in sprites) (s as? Button)?.label?.refresh()
        dispose()
    }

    /** Subclasses' texts are to be built again. */
    open fun dispose() {}

    // ---- drawing (virtual coordinates) -------------------------------------------------------------

    private fun sx(x: Float) = originX + (x + offsetX) * scale
    private fun sy(y: Float) = originY + (y + offsetY + scroll) * scale
    private val alpha: Float get() = fader.alpha

    override fun draw(gl: GL10) {
        val a = alpha
        if (backdrop.alpha > 0f) {
            val b = backdrop.alpha * a
            GlRenderer.fillRect(gl, 0f, screenHeight.toFloat(), screenWidth.toFloat(), 0f, backdrop.red * b, backdrop.green * b, backdrop.blue * b, b)
        }
        if (!fillsScreen && rows.isNotEmpty()) {
            val p = panelAlpha * a
            GlRenderer.fillRect(gl, sx(60f), sy(panelTop), sx(width - 60f), sy(panelBottom), 0.13f * p, 0.16f * p, 0.22f * p, p)
        }
        for (r in rows) for (part in r) if (part is Text && part.visible) drawText(gl, part.label, part.x, part.y, Anchor.CENTER, Anchor.CENTER, 0f, 1f, 1f, 1f, 1f, part.scale)
        for (s in sprites) if (s is Button && s.visible) drawButton(gl, s)
    }

    /** A button: teal (grey when locked), darker while pressed, a yellow frame when highlighted. */
    private fun drawButton(gl: GL10, b: Button) {
        val a = b.alpha
        val w = b.displayWidth
        val h = b.displayHeight
        if (b.highlighted) fillRect(gl, b.x - w / 2f - 10f, b.y + h / 2f + 10f, b.x + w / 2f + 10f, b.y - h / 2f - 10f, 1f, 0.85f, 0.2f, a)
        val shade = if (b.pressed) 0.6f else 1f
        val c = if (b.locked) LOCKED else b.color ?: TEAL
        fillRect(gl, b.x - w / 2f, b.y + h / 2f, b.x + w / 2f, b.y - h / 2f, c.red * shade, c.green * shade, c.blue * shade, a)
        val check = b.checked
        if (check != null) {
            val cx = b.x - w / 2f + h / 2f
            fillRect(gl, cx - h / 3f, b.y + h / 3f, cx + h / 3f, b.y - h / 3f, 1f, 1f, 1f, a)
            if (check()) fillRect(gl, cx - h / 5f, b.y + h / 5f, cx + h / 5f, b.y - h / 5f, 0.1f, 0.1f, 0.1f, a)
        }
        val sub = b.sub
        b.label?.let { drawLabel(gl, it, b.x, if (sub == null) b.y else b.y + h / 5f, Anchor.CENTER, 0f, 1f, 1f, 1f, a) }
        sub?.let { drawLabel(gl, it, b.x, b.y - h / 5f, Anchor.CENTER, 0f, 1f, 1f, 0.6f, a) }
    }

    fun fillRect(gl: GL10, left: Float, top: Float, right: Float, bottom: Float, r: Float, g: Float, b: Float, a: Float) {
        val f = a * alpha
        GlRenderer.fillRect(gl, sx(left), sy(top), sx(right), sy(bottom), r * f, g * f, b * f, f)
    }

    /** Draws region tex of texture texId between the edges. */
    fun drawQuad(gl: GL10, left: Float, top: Float, right: Float, bottom: Float, texId: Int, tex: Texture, r: Float, g: Float, b: Float, a: Float) {
        val f = a * alpha
        GlRenderer.drawQuad(gl, sx(left), sy(top), sx(right), sy(bottom), texId, tex, r * f, g * f, b * f, f)
    }

    /** Draws region tex of texture texId centred on (cx, cy). */
    fun drawIcon(gl: GL10, cx: Float, cy: Float, w: Float, h: Float, texId: Int, tex: Texture, r: Float, g: Float, b: Float, a: Float) =
        drawQuad(gl, cx - w / 2f, cy + h / 2f, cx + w / 2f, cy - h / 2f, texId, tex, r, g, b, a)

    /** The holder's texture texId is the whole image, scaled into it: drawn centred on (cx, cy). */
    fun drawBitmap(gl: GL10, cx: Float, cy: Float, w: Float, h: Float, texId: Int, srcX: Int, srcY: Int, srcW: Int, srcH: Int, r: Float, g: Float, b: Float, a: Float) =
        drawIcon(gl, cx, cy, w, h, texId, WHOLE, r, g, b, a)

    /** Draws sprite's texture (state as BaseSprite.drawIcon: 0 all) tinted (r, g, b). */
    fun drawSprite(gl: GL10, sprite: BaseSprite, r: Float, g: Float, b: Float, texId: Int, state: Int, a: Float) {
        if (!sprite.visible) return
        val shown = if (state == 0) sprite.textures.toList() else listOfNotNull(sprite.textures.getOrNull(state - 1))
        val w = sprite.displayWidth * sprite.scale
        val h = sprite.displayHeight * sprite.scale
        if (shown.isEmpty()) fillRect(gl, sprite.x - w / 2f, sprite.y + h / 2f, sprite.x + w / 2f, sprite.y - h / 2f, r, g, b, a * sprite.alpha)
        for (t in shown) drawIcon(gl, sprite.x, sprite.y, w, h, texId, t, r, g, b, a * sprite.alpha)
    }

    fun drawLabel(gl: GL10, label: TextLabel, x: Float, y: Float, anchor: Anchor, z: Float, r: Float, g: Float, b: Float, a: Float) =
        drawText(gl, label, x, y, anchor, Anchor.CENTER, z, r, g, b, a)

    fun drawText(gl: GL10, label: TextLabel, x: Float, y: Float, anchor: Anchor, vertical: Anchor, z: Float, r: Float, g: Float, b: Float, a: Float, size: Float = 1f) {
        val f = a * alpha
        label.draw(gl, sx(x), sy(y), scale * size, scale * size, z, anchor, vertical, r * f, g * f, b * f, f)
    }

    /** Draws value with the digit font in a w x h cell per digit, placed by anchor. */
    fun drawNumber(gl: GL10, x: Float, y: Float, w: Float, h: Float, font: GlRenderer.FontStyle, value: Int, padded: Boolean, anchor: Anchor, shadow: Boolean, spacing: Float, r: Float, g: Float, b: Float, a: Float) {
        val f = a * alpha
        GlRenderer.drawText(gl, sx(x), sy(y), w * scale, h * scale, font, value, spacing, padded, anchor, shadow, r * f, g * f, b * f, f)
    }

    /** Draws the time millis (m:ss) with the digit font. */
    fun drawNumber(gl: GL10, x: Float, y: Float, w: Float, h: Float, font: GlRenderer.FontStyle, millis: Long, anchor: Anchor, spacing: Float, r: Float, g: Float, b: Float, a: Float) {
        val f = a * alpha
        GlRenderer.drawTime(gl, sx(x), sy(y), w * scale, h * scale, font, millis, spacing, false, anchor, r * f, g * f, b * f, f)
    }

    /** A bar at x, w wide, showing where the scrolled content is; none when it all fits. */
    fun drawScrollBar(gl: GL10, x: Float, w: Float, r: Float, g: Float, b: Float, a: Float) {
        val area = contentTop - contentBottom
        if (maxScroll <= 0f || area <= 0f) return
        val bar = area * area / contentHeight
        val top = contentTop - (area - bar) * scroll / maxScroll - scroll
        fillRect(gl, x - w / 2f, top, x + w / 2f, top - bar, r, g, b, a)
    }

    // sub-panels: a sprite drawn as a box, with things placed from its centre

    fun beginPanel(gl: GL10, panel: BaseSprite) {
        if (!panel.visible) return
        val w = panel.displayWidth / 2f
        val h = panel.displayHeight / 2f
        val shade = if (panel.pressed) 0.6f else 1f
        fillRect(gl, panel.x - w, panel.y + h, panel.x + w, panel.y - h, 0.02f * shade, 0.55f * shade, 0.48f * shade, panel.alpha)
    }

    fun drawLabelOn(gl: GL10, label: TextLabel, panel: BaseSprite, dx: Float, dy: Float, anchor: Anchor, z: Float, r: Float, g: Float, b: Float, a: Float) {
        if (panel.visible) drawLabel(gl, label, panel.x + dx, panel.y + dy, anchor, z, r, g, b, a)
    }

    fun drawIconOn(gl: GL10, panel: BaseSprite, dx: Float, dy: Float, w: Float, h: Float, texId: Int, tex: Texture, r: Float, g: Float, b: Float, a: Float) {
        if (panel.visible) drawIcon(gl, panel.x + dx, panel.y + dy, w, h, texId, tex, r, g, b, a)
    }

    fun drawNumberIcon(gl: GL10, panel: BaseSprite, dx: Float, dy: Float, w: Float, h: Float, font: GlRenderer.FontStyle, value: Int, padded: Boolean, anchor: Anchor, shadow: Boolean, spacing: Float, r: Float, g: Float, b: Float, a: Float) {
        if (panel.visible) drawNumber(gl, panel.x + dx, panel.y + dy, w, h, font, value, padded, anchor, shadow, spacing, r, g, b, a)
    }

    fun drawButtonLabel(gl: GL10, label: TextLabel, panel: BaseSprite, anchor: Anchor, z: Float, r: Float, g: Float, b: Float, a: Float) =
        drawLabelOn(gl, label, panel, 0f, 0f, anchor, z, r, g, b, a)

    /** Draws button as a box of colour (r, g, b) with label placed from its centre moved by (offsetX, offsetY). */
    open fun drawLabeledButton(gl: GL10?, label: WrappedText, button: SizedSprite, offsetX: Float, offsetY: Float, captionAnchor: Anchor?, align: Anchor?, angle: Float, r: Float, g: Float, b: Float, alpha: Float) {
        if (gl == null || !button.visible) return
        val w = button.displayWidth / 2f
        val h = button.displayHeight / 2f
        fillRect(gl, button.x - w, button.y + h, button.x + w, button.y - h, r, g, b, alpha * button.alpha)
        drawText(gl, label, button.x + offsetX, button.y + offsetY, captionAnchor ?: Anchor.CENTER, align ?: Anchor.CENTER, angle, 1f, 1f, 1f, alpha * button.alpha)
    }

    /** Draws the shown particles of emitters (placed in virtual coordinates) from sheet. */
    fun drawParticles(gl: GL10, emitters: List<ParticleEmitter>, sheet: BitmapRes, a: Float) {
        val shown = synchronized(emitters) { emitters.filter { it.shown } }
        for (p in shown) {
            val f = p.alpha * a * alpha
            GlRenderer.drawRotated(gl, sx(p.x), sy(p.y), p.size * scale, p.size * scale, p.rotation, sheet.textureId, p.texture, p.r * f, p.g * f, p.b * f, f)
        }
    }

    /** The nudge (in text heights) of a button's caption: down a little while pressed. */
    fun textOffset(button: BaseSprite): Float = if (button.pressed) -0.05f else 0f

    companion object {
        private val WHOLE = Texture(0, 0, 1, 1, 1)
        private val TEAL = RgbaColor(0.02f, 0.55f, 0.48f)
        private val LOCKED = RgbaColor(0.4f, 0.4f, 0.4f)

        /** The scale at which text of size fits width (size 1 at that scale). */
        fun fitScale(text: String, size: Float, width: Float): Float {
            val w = Paint().apply { textSize = size }.measureText(text)
            return if (w > 0f) width / w else Float.MAX_VALUE
        }
    }
}
