package app.panel

import android.content.Context
import app.graphics.GlRenderer
import app.graphics.Rect2
import app.screen.GlScreen
import app.text.Anchor
import app.ui.BaseView
import app.ui.event.InputHandler
import app.ui2.PositionedView
import layout.Layout
import java.util.concurrent.CopyOnWriteArrayList
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * A layer that shows positioned items (children) on a content taller than the screen, scrolled by
 * dragging. scrollY is the content y at the bottom of the screen, from minY to contentHeight less
 * the screen height. Each frame every item gets the visible area (its viewArea) and is drawn when
 * in view.
 */
open class PanelView(
    context: Context,
    val screenWidth: Int,
    val screenHeight: Int,
    val orientation: Layout.Orientation
) : GlScreen(context) {

    val children: MutableList<PositionedView> = CopyOnWriteArrayList()

    /** Set once items are laid out; nothing is drawn before. */
    var ready = false
    var minY = 0f
    private var contentHeight = screenHeight.toFloat()
    var scrollY = 0f
        set(value) {
            field = value.coerceIn(minY, max(minY, contentHeight - screenHeight))
        }
    private var scrollbarAnchor = Anchor.RIGHT

    /** The drag state: dragging while a finger moves the content, moving while it still glides. */
    class Scroller {
        var isDragging = false
        var isMoving = false
        var velocity = 0f
    }

    val scroller = Scroller()

    /** The visible part of the content. */
    val projection = Rect2()

    /** Hands the visible area to the items. */
    inner class RenderState {
        fun apply(area: Rect2) {
            area.left = 0f
            area.right = screenWidth.toFloat()
            area.bottom = scrollY
            area.top = scrollY + screenHeight
            for (c in children) c.viewArea = area
        }
    }

    val renderState = RenderState()

    private var downY = 0f
    private var lastY = 0f

    init {
        lazyLoad = true
    }

    fun setContentHeight(height: Float) {
        contentHeight = height
        scrollY = scrollY
    }

    fun setItems(items: List<PositionedView>) = layoutParts(items)

    /** Shows items, in place of the children before. */
    fun layoutParts(items: List<PositionedView>) {
        for (i in items) i.scene = this
        children.clear()
        children.addAll(items)
        ready = true
    }

    /** The items are the parts of this layer. */
    override fun iterator(): Iterator<BaseView> = children.iterator()

    fun setScrollbarAnchor(anchor: Anchor) {
        scrollbarAnchor = anchor
    }

    /** Scrolls so that the content point (x, y) is at the screen centre. */
    fun centerOn(x: Float, y: Float) {
        scrollY = y - screenHeight / 2f
    }

    /** Keeps the scroll inside its range and tells the visible window. */
    fun recenter() {
        scrollY = scrollY
        val total = max(contentHeight, 1f)
        updateFirstVisible(scrollY / total)
        updateLastVisible((scrollY + screenHeight) / total)
    }

    /** The screen top and bottom, as fractions of the content height, after each scroll. */
    open fun updateFirstVisible(normalized: Float) {}

    open fun updateLastVisible(normalized: Float) {}

    override fun draw(gl: GL10) {
        if (!ready) return
        if (!scroller.isDragging && abs(scroller.velocity) > 0.5f) {
            scrollY -= scroller.velocity
            scroller.velocity *= 0.92f
            recenter()
        } else {
            scroller.isMoving = scroller.isDragging
        }
        renderState.apply(projection)
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        for (c in children) {
            c.animate()
            if (c.visible && c.isInView()) c.draw(gl)
        }
        drawScrollbar(gl)
    }

    private fun drawScrollbar(gl: GL10) {
        val range = contentHeight - screenHeight - minY
        if (range <= 0f || !scroller.isMoving) return
        val barHeight = screenHeight * screenHeight / contentHeight
        val top = screenHeight - (screenHeight - barHeight) * (1f - (scrollY - minY) / range)
        val x = if (scrollbarAnchor == Anchor.LEFT || scrollbarAnchor == Anchor.START) 4f else screenWidth - 4f
        GlRenderer.fillRect(gl, x - 3f, top, x + 3f, top - barHeight, 1f, 1f, 1f, 0.5f)
    }

    private fun items(reversed: Boolean) = if (reversed) children.reversed() else children

    override fun onTouchDown(x: Float, y: Float): Boolean {
        downY = y
        lastY = y
        scroller.velocity = 0f
        scroller.isMoving = false
        for (c in items(true)) if (c.visible && c is InputHandler && c.onTouchDown(x, y)) break
        return true
    }

    override fun onTouchMove(x: Float, y: Float): Boolean {
        if (!scroller.isDragging && abs(y - downY) > screenHeight / 60f) {
            scroller.isDragging = true
            scroller.isMoving = true
            for (c in children) if (c is InputHandler) c.onTouchCancel(x, y)
        }
        if (scroller.isDragging) {
            scroller.velocity = y - lastY
            scrollY -= y - lastY
            recenter()
        } else {
            for (c in items(true)) if (c.visible && c is InputHandler && c.onTouchMove(x, y)) break
        }
        lastY = y
        return true
    }

    override fun onTouchUp(x: Float, y: Float): Boolean {
        if (scroller.isDragging) {
            scroller.isDragging = false
            scroller.velocity = min(max(scroller.velocity, -screenHeight / 10f), screenHeight / 10f)
        } else {
            // An item that takes the lift was clicked: the screen listener hears it.
            for (c in items(true)) if (c.visible && c is InputHandler && c.onTouchUp(x, y)) {
                press(c)
                break
            }
        }
        return true
    }

    override fun onTouchCancel(x: Float, y: Float): Boolean {
        scroller.isDragging = false
        for (c in children) if (c is InputHandler) c.onTouchCancel(x, y)
        return true
    }
}
