package app.screen

import android.content.Context
import android.view.MotionEvent
import app.color.RgbaColor
import app.graphics.GlRenderer
import app.ui.BaseView
import app.ui.event.ActionListener
import app.ui.event.InputHandler
import java.util.concurrent.CopyOnWriteArrayList
import javax.microedition.khronos.opengles.GL10

/**
 * A layer of the GL view (gl.screen.AbstractScreenRender): a list of parts drawn in the order they
 * were added, each frame after their animate(). Touches go to the parts the other way round, the
 * last-added first, until one uses them. The renderer loads the parts that are GlTextures
 * (at once, or on its loader thread when lazyLoad is set).
 */
open class GlScreen(val context: Context) : Iterable<BaseView>, InputHandler {

    private val parts: MutableList<BaseView> = CopyOnWriteArrayList()

    var lazyLoad = false
    var visible = false
    /** The layer shows and takes touches while a job of it runs, even when not visible. */
    var busy = false
    var touchEnabled = true
    /** Fill the whole screen with background before the parts (hiding the layers below). */
    var backgroundEnabled = false
    val background = RgbaColor(0f, 0f, 0f, 1f)
    /** Multiplies the alpha of the parts that read it (scene.alpha). */
    var alpha = 1f
    /** Between onScreenStart and close. */
    var isActive = false
    var needsRedraw = false

    /** Told of press(child) and of clicks of parts with no listener of their own. */
    var screenListener: ActionListener? = null

    val isTouchable: Boolean get() = (visible || busy) && touchEnabled

    fun addParts(part: BaseView) {
        part.scene = this
        parts.add(part)
    }

    /** The parts, in the order they were added. */
    override fun iterator(): Iterator<BaseView> = parts.iterator()

    /** Clicks child: the screen listener hears it with the child's index in this layer. */
    fun press(child: BaseView) {
        screenListener?.onAction(child as? InputHandler ?: this, indexOf(child))
    }

    open fun onScreenStart() {
        isActive = true
    }

    open fun onResume() {}

    open fun close() {
        isActive = false
    }

    /** Asks for the layer to be drawn again. */
    open fun draw() {
        needsRedraw = true
    }

    open fun draw(gl: GL10) {
        for (part in parts) part.animate()
        if (!visible && !busy) return
        if (backgroundEnabled) {
            val m = context.resources.displayMetrics
            GlRenderer.fillRect(gl, 0f, m.heightPixels.toFloat(), m.widthPixels.toFloat(), 0f, background.red, background.green, background.blue, background.alpha)
        }
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        for (part in parts) if (part.visible) part.draw(gl)
        needsRedraw = false
    }

    /** Whether a touch at (tx, ty) falls on this layer; touches elsewhere go to the layers below. */
    open fun isPointInside(tx: Float, ty: Float): Boolean = true

    /** From the renderer, with y already turned upwards. */
    fun onTouch(ev: MotionEvent): Boolean = isPointInside(ev.x, ev.y) && onTouchEvent(ev)

    open fun onTouchEvent(ev: MotionEvent): Boolean = when (ev.actionMasked) {
        MotionEvent.ACTION_DOWN -> onTouchDown(ev.x, ev.y)
        MotionEvent.ACTION_MOVE -> onTouchMove(ev.x, ev.y)
        MotionEvent.ACTION_UP -> onTouchUp(ev.x, ev.y)
        MotionEvent.ACTION_CANCEL -> onTouchCancel(ev.x, ev.y)
        else -> false
    }

    private inline fun offer(handle: InputHandler.() -> Boolean): Boolean {
        for (i in parts.size - 1 downTo 0) {
            val part = parts[i]
            if (part.visible && part is InputHandler && part.handle()) return true
        }
        return false
    }

    override fun onTouchDown(x: Float, y: Float) = offer { onTouchDown(x, y) }

    override fun onTouchUp(x: Float, y: Float) = offer { onTouchUp(x, y) }

    override fun onTouchMove(x: Float, y: Float) = offer { onTouchMove(x, y) }

    override fun onTouchCancel(x: Float, y: Float) = offer { onTouchCancel(x, y) }

    override fun onBackPressed() = offer { onBackPressed() }

    /** The menu key; false when the layer does not use it. */
    open fun onMenuKey(): Boolean = false
}
