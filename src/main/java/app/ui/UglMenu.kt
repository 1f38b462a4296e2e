/*
 * Tracks which button sprite is pressed across a touch gesture and fires an action when the press
 * ends over it. Down presses the first enabled, focusable sprite under the pointer and starts
 * feedback. Move releases a pressed sprite once the pointer leaves it, and up passes a pressed
 * sprite still under the pointer to buttonListener. Hit tests depend on type: SizedSprite uses a
 * centred rectangle, while other Sprite types use isInsideRound. When no button acts, a handler
 * returns handlesTouch or !locked.
 */
package app.ui

import android.content.Context
import app.sprite.BaseSprite
import app.sprite.SizedSprite
import app.sprite.Sprite
import app.texture.TextureSet
import app.ui.event.ActionListener
import app.ui.event.Controllable
import app.ui.event.InputHandler
import java.util.concurrent.CopyOnWriteArrayList
import javax.microedition.khronos.opengles.GL10
import render.BitmapRes
import texture.GlTexture

// Base menu that owns a set of buttons and routes touch input to them.
abstract class UglMenu(context: Context?, vararg bitmapRes: BitmapRes?) :
    BaseView(context), GlTexture, InputHandler, Iterable<BaseSprite> {

    /**
     * Copy-on-write lets buttons be added while a touch loop runs; the loops read a snapshot.
     * Order of adding decides which overlapping button wins.
     */
    val buttons: MutableList<BaseSprite> = CopyOnWriteArrayList()
    val textures = TextureSet(*bitmapRes)
    var buttonListener: ActionListener? = null
    var feedbackListener: Controllable? = null
    var locked = false

    fun addButton(abstractUglButton: BaseSprite) { buttons.add(abstractUglButton) }
    fun updateButtons() { for (sprite in buttons) sprite.stopAnimation() }
    /**
     * While locked, this reports the view as disabled.
     */
    override fun isEnabled() = !locked
    override fun load(context: Context, gl: GL10) { textures.load(context, gl) }
    override fun unload(gl: GL10) { textures.unload(gl) }
    override fun reset() {}
    override fun iterator() = buttons.iterator()
    override fun onBackPressed() = !locked

    override fun onTouchCancel(x: Float, y: Float): Boolean {
        clearPresses()
        for (sprite in buttons) releaseButton(sprite)
        // Returns true if a subclass claims the point; otherwise it returns true only while
        // unlocked.
        return handlesTouch(x, y) || !locked
    }

    override fun onTouchMove(x: Float, y: Float): Boolean {
        // If a subclass claims the point, every pressed button is released with cancel feedback.
        // Because releaseButton and the check below use the same conditions, the loop then finds
        // nothing to release.
        if (consumesTouch(x, y)) {
            for (sprite in buttons) releaseButton(sprite)
        }
        // The first pressed button the pointer has left is released and ends the handling.
        for (sprite in buttons) {
            if (sprite is SizedSprite) {
                if (sprite.enabled && sprite.focusable && sprite.pressed && !isInsideRect(sprite, x, y)) {
                    // Leaving a button only pauses feedback, unlike the cancel in releaseButton.
                    sprite.resetAnimation(); sprite.pressed = false; feedbackListener?.pause()
                    return true
                }
            } else if (sprite is Sprite) {
                if (sprite.enabled && sprite.focusable && sprite.pressed && !isInsideRound(sprite, x, y)) {
                    sprite.resetAnimation(); sprite.pressed = false; feedbackListener?.pause()
                    return true
                }
            }
        }
        return handlesTouch(x, y) || !locked
    }

    override fun onTouchUp(x: Float, y: Float): Boolean {
        onPressEnd(x, y)
        // The first pressed button still under the pointer fires its action.
        for (sprite in buttons) {
            if (sprite is SizedSprite) {
                if (sprite.enabled && sprite.focusable && sprite.pressed && isInsideRect(sprite, x, y)) {
                    // Feedback stops before the action runs, and the listener always gets -1000 as
                    // its second argument.
                    sprite.resetAnimation(); sprite.pressed = false; feedbackListener?.stop(); buttonListener?.onAction(sprite, -1000)
                    return true
                }
            } else if (sprite is Sprite) {
                if (sprite.enabled && sprite.focusable && sprite.pressed && isInsideRound(sprite, x, y)) {
                    sprite.resetAnimation(); sprite.pressed = false; feedbackListener?.stop(); buttonListener?.onAction(sprite, -1000)
                    return true
                }
            }
        }
        return handlesTouch(x, y) || !locked
    }

    override fun onTouchDown(x: Float, y: Float): Boolean {
        onPressStart(x, y)
        // The first enabled button under the pointer becomes pressed.
        for (sprite in buttons) {
            if (sprite is SizedSprite) {
                // This check does not look at pressed, so a repeated down on the same button
                // presses it again.
                if (sprite.enabled && sprite.focusable && isInsideRect(sprite, x, y)) {
                    sprite.startPressAnimation(); sprite.pressed = true; feedbackListener?.start()
                    return true
                }
            } else if (sprite is Sprite) {
                if (sprite.enabled && sprite.focusable && isInsideRound(sprite, x, y)) {
                    sprite.startPressAnimation(); sprite.pressed = true; feedbackListener?.start()
                    return true
                }
            }
        }
        return handlesTouch(x, y) || !locked
    }

    /**
     * Feedback is cancelled only for a sprite that was actually pressed. The result is always
     * false.
     */
    fun releaseButton(sprite: BaseSprite): Boolean {
        if (sprite.enabled && sprite.focusable && sprite.pressed) { sprite.resetAnimation(); sprite.pressed = false; feedbackListener?.cancel() }
        return false
    }

    // Hooks for subclasses.
    open fun clearPresses() {}
    open fun consumesTouch(x: Float, y: Float) = false
    open fun handlesTouch(x: Float, y: Float) = false
    open fun isInsideRect(sprite: SizedSprite, x: Float, y: Float): Boolean {
        // sprite.x and sprite.y are the centre. For example, x=100 and baseWidth=40 give the span
        // 80..120, and both edges count as inside.
        val left = sprite.x - sprite.baseWidth / 2f; val top = sprite.y - sprite.baseHeight / 2f
        return x in left..(left + sprite.baseWidth) && y in top..(top + sprite.baseHeight)
    }
    /**
     * The base version always misses, so plain Sprite buttons get no hits unless a subclass
     * overrides this.
     */
    open fun isInsideRound(sprite: Sprite?, x: Float, y: Float) = false
    open fun onPressEnd(x: Float, y: Float) {}
    open fun onPressStart(x: Float, y: Float) {}
}
