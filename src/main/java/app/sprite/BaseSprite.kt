/*
 * Gives a centred, rectangular UI element touch handling, a press animation and drawing.
 * onTouchDown starts a shrink toward pressRatio times the base size. Dragging out, cancelling or
 * lifting the finger starts the return to base size, and lifting inside also calls clickListener.
 * These calls only record a start size, a target size and frame 0; updateAnimation, called once
 * per frame, moves width and height between them. The draw methods read the animated size through
 * displayWidth and displayHeight, so drawing follows the animation.
 */
package app.sprite

import app.graphics.GlRenderer
import app.settings.BoardSizesHolder
import app.settings.GameConst
import app.text.Anchor
import app.text.TextLabel
import app.ui.event.ActionListener
import app.ui.event.Controllable
import app.ui.event.InputHandler
import render.Renderable
import texture.Texture
import javax.microedition.khronos.opengles.GL10

/**
 * Lets an Easing be called like a function, so updateAnimation can write easing(x).
 */
private operator fun app.animation.Easing.invoke(t: Float) = ease(t)

/**
 * A UI sprite with a press animation and touch handling.
 */
abstract class BaseSprite(
    internal var x: Float,
    internal var y: Float,
    baseWidth: Float,
    baseHeight: Float,
    vararg val textures: Texture,
) : Renderable, InputHandler {

    internal var baseWidth: Float = baseWidth
    internal var baseHeight: Float = baseHeight
    // Width and height start at the base size, and the press animation changes them; scaleX and
    // scaleY report their ratio to the base size.
    internal var width: Float = this.baseWidth
    internal var height: Float = this.baseHeight

    override var visible: Boolean = true
    internal var enabled = true
    override var focusable = true
        set(value) {
            field = value
            // Turning focusable off dims the sprite to disabledAlpha, and turning it on restores
            // full opacity, overwriting any alpha set before.
            alpha = if(value) 1f else disabledAlpha
        }
    internal var hoverable = true
    internal var pressed = false
    internal var alpha = 1f
    internal var scale = 1f
    internal var displayScale = 1f
    private var animating: Boolean = false
    private var targetWidth = 0f
    private var targetHeight = 0f
    private var startWidth = 0f
    private var startHeight = 0f
    private var frame = 0
    // These defaults are read from GameConst when the sprite is built; pressedScale becomes scale
    // while pressed, and pressRatio scales the target size.
    internal var pressedScale = GameConst.pivotRatio
    internal var disabledAlpha = GameConst.smallScale
    internal var pressRatio = GameConst.maxZoom
    internal var easing = GameConst.buttonAnimation

    override var clickListener: ActionListener? = null
    internal var stateListener: Controllable? = null

    internal var owner: InputHandler? = null

    internal val baseHeightValue get() = baseHeight
    internal val scaleY get() = height / baseHeight
    internal val scaleX get() = width / baseWidth

    // The drawing size is the animated size times displayScale, so width 80 with displayScale 1.5
    // draws 120 wide.
    override val displayHeight get() = height * displayScale
    override val displayWidth get() = width * displayScale

    override val isEnabled: Boolean get() = enabled

    /**
     * Returns `true` if the sprite is focusable.
     */
    override val hoverableValue: Boolean
        get() = focusable

    // @Synchronized on the animation methods keeps calls from different threads from interleaving
    // their updates of start, target and frame.
    @Synchronized
    fun resetAnimation() {
        // Change target
        this.targetWidth = baseWidth
        this.targetHeight = baseHeight

        // Capture start
        this.startWidth = width
        this.startHeight = height

        scale = 1f
        frame = 0
        animating = true
    }

    // The hit test uses the base size around the centre (x, y), so the touch area stays fixed
    // while the sprite shrinks; a point exactly on an edge counts as outside.
    fun containsPoint(px: Float, py: Float): Boolean =
        px > (x - baseWidth / 2) && px < x + baseWidth / 2 && py > (y - baseHeight / 2) && py < y + baseHeight / 2


    @Synchronized
    fun stopAnimation() {
        // Instantly snap to final state
        animating = false
        // Unlike resetAnimation, this jumps straight to the base size with no frames.
        width = baseWidth
        height = baseHeight
        scale = 1f
    }

    @Synchronized
    fun startPressAnimation() {
        // Change target
        targetWidth = baseWidth * pressRatio
        targetHeight = baseHeight * pressRatio

        // Capture start
        startWidth = width
        startHeight = height

        scale = pressedScale
        frame = 0
        animating = true
    }

    @Synchronized
    fun updateAnimation() {
        // A disabled sprite keeps whatever size it had when it was disabled.
        if(!enabled || !animating) return // nothing to animate

        val sizes = BoardSizesHolder.sizes
        // Progress is frame divided by outerSize, then eased. With outerSize 10, frames 0 to 10
        // ease from 0 to 1, and frame 11 snaps exactly to the target and ends the animation.
        var x = frame.toFloat() / sizes.outerSize
        x = easing(x)
        if (frame > sizes.outerSize) {
            x = 1f
            animating = false
        }

        // Interpolate between START → TARGET
        width = startWidth + (targetWidth - startWidth) * x
        height = startHeight + (targetHeight - startHeight) * x

        frame++
    }

    // Touch event handlers
    override fun onTouchDown(px: Float, py: Float): Boolean {
        // Input is ignored when hoverable is true and focusable is false; when hoverable is false,
        // focusable no longer matters.
        if (enabled && !((hoverable) && !focusable) && containsPoint(px, py)) {
            startPressAnimation()
            pressed = true
            stateListener?.start()
            return true
        }
        return false
    }

    override fun onTouchUp(px: Float, py: Float): Boolean {
        if (enabled && !((hoverable) && !focusable) && pressed && containsPoint(px, py)) {
            // The click reports owner when one is set, so a containing handler can be the source.
            val source = owner ?: this
            resetAnimation()
            pressed = false
            stateListener?.stop()
            clickListener?.onAction(source, -1000)
            return true
        }
        // Any other release, including one outside the bounds, still returns the sprite to base
        // size and clears pressed, but fires no click.
        resetAnimation()
        pressed = false
        return false
    }

    override fun onTouchMove(px: Float, py: Float): Boolean {
        // Dragging out cancels the press, so a later onTouchUp back inside does not click.
        if (enabled && !((hoverable) && !focusable) && pressed && !containsPoint(px, py)) {
            resetAnimation()
            pressed = false
            stateListener?.pause()
            return true
        }
        return false
    }

    override fun onTouchCancel(px: Float, py: Float): Boolean {
        if (enabled && !((hoverable) && !focusable) && pressed) {
            resetAnimation()
            pressed = false
            stateListener?.cancel()
            return true
        }
        return false
    }

    /** Part of the sprite's size that its texture is drawn at. */
    internal var iconScale = 1f

    /**
     * Draws, when visible, texture state (1 for the first; 0 for all of them, layered) of the sheet
     * texId at the sprite's place and size.
     */
    fun drawIcon(gl: GL10, texId: Int, state: Int, alpha: Float) {
        if (!visible) return
        val w = displayWidth * iconScale
        val h = displayHeight * iconScale
        val a = alpha * this.alpha
        // State 0 layers every texture, state n draws textures[n - 1] alone, and an out-of-range n
        // draws nothing.
        val shown = if (state == 0) textures.toList() else listOfNotNull(textures.getOrNull(state - 1))
        for (t in shown) GlRenderer.drawIcon(gl, x, y, w, h, texId, t, a, a, a, a)
    }

    fun draw(gl: GL10, texId: Int, alpha: Float) = draw(gl, texId, 1f, 1f, 1f, alpha)

    /** Draws the first texture tinted (r, g, b), or a plain rectangle of that colour without one. */
    fun draw(gl: GL10, texId: Int, r: Float, g: Float, b: Float, alpha: Float) {
        if (!visible) return
        val a = alpha * this.alpha
        val w = displayWidth * iconScale
        val h = displayHeight * iconScale
        // Without textures a filled rectangle of the same size is drawn, top edge first; in both
        // branches the colour is multiplied by the combined alpha.
        if (textures.isEmpty()) GlRenderer.fillRect(gl, x - w / 2f, y + h / 2f, x + w / 2f, y - h / 2f, r * a, g * a, b * a, a)
        else GlRenderer.drawIcon(gl, x, y, w, h, texId, textures[0], r * a, g * a, b * a, a)
    }

    /** Draws the sprite as draw does, then label on it, placed by anchor and turned z degrees. */
    fun drawLabeled(
        gl: GL10, texId: Int, r: Float, g: Float, b: Float, alpha: Float,
        label: TextLabel, z: Float, anchor: Anchor, lr: Float, lg: Float, lb: Float, la: Float
    ) {
        if (!visible) return
        draw(gl, texId, r, g, b, alpha)
        val lx = when (anchor) {
            // For start and end anchors the label sits on the sprite's left or right edge,
            // measured with displayWidth and without iconScale.
            Anchor.START, Anchor.LEFT -> x - displayWidth / 2f
            Anchor.END, Anchor.RIGHT -> x + displayWidth / 2f
            else -> x
        }
        // Label opacity combines la with the sprite's own alpha and ignores the alpha parameter.
        val a = la * this.alpha
        label.draw(gl, lx, y, z, anchor, lr * a, lg * a, lb * a, a)
    }

    // Neither secondary actions nor back presses are consumed.
    override fun onSecondaryAction(): Boolean = false

    override fun onBackPressed(): Boolean = false
}
