package app.ui

import android.content.Context
import app.screen.GlScreen
import javax.microedition.khronos.opengles.GL10

/**
 * A part of a layer (GlScreen): each frame the layer calls animate() and then, while visible,
 * draw(gl). Parts that are also InputHandlers get the layer's touches.
 */
open class BaseView(context: Context?) {
    val context: Context = context!!

    /** The layer the part was added to. */
    var scene: GlScreen? = null

    var visible = true
    /** A state of the part's own (toggled on, running); the layer does not read it. */
    open var isActive = false
    /** Set when the part's look changed and it wants a frame drawn. */
    var needsRedraw = false

    /**
     * Fades the part out: while width (frames) is above 0, each frame takes 1/width off alpha;
     * at 0 the fade stops and ended is set.
     */
    val fader = Fader()
    /** Set when the fade-out has ended. */
    var ended = false

    class Fader {
        var alpha = 1f
        var width = 0
    }

    open fun isEnabled(): Boolean = true

    open fun draw(gl: GL10) {}

    /** Keeps the part's touch area where it is drawn; animate() calls it each frame. */
    open fun syncShape() {}

    /** Called once per frame before draw, also while hidden. */
    open fun animate() {
        syncShape()
        if (fader.width > 0) {
            fader.alpha -= 1f / fader.width
            if (fader.alpha <= 0f) {
                fader.alpha = 0f
                fader.width = 0
                ended = true
            }
        }
    }

    fun getString(resId: Int): String = context.getString(resId)

    companion object {
        /** Right-to-left layout: mirrored positions and icons. */
        @JvmStatic
        var isRtl = false

        /** Large screen. */
        @JvmStatic
        var isTablet = false

        /** The alternative icon set. */
        @JvmStatic
        var altIcons = false
    }
}
