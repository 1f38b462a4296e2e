/*
 * Draws a textured button from one bitmap and a set of texture states, and forwards touches to an
 * inner sprite that handles the press. Moves are tested against a scaled box around the last
 * touch-down point, and drawing is placed relative to the view area's lower-left corner. load must
 * run before draw, because the !! on the bitmap's first texture throws if it is null.
 */
package app.ui2

import android.content.Context
import app.color.RgbaColor
import app.graphics.GlRenderer
import app.graphics.Rect2
import app.screen.GlScreen
import app.sprite.SizedSprite
import app.ui.event.InputHandler
import collection.IndexedArray
import javax.microedition.khronos.opengles.GL10
import layout.Layout.Orientation
import render.BitmapRes
import app.texture.TextureSet
import texture.GlTexture
import texture.Texture
import touch.TouchListener

/** The layer's alpha, 1 for a button in none. */
private val GlScreen?.alpha: Float get() = this?.alpha ?: 1F

/**
 * [Texture] Button Object.
 *
 * - [SizedSprite] を内部に保有する.
 * - [Texture] のステートを内部に保有する.
 */
open class BitmapButton(
	context: Context,
	/** Center X of Button. */
	x: Float,
	/** Center Y of Button. */
	y: Float,
	/** Button width. */
	width: Float,
	/** Button height. */
	height: Float,
	private val direction: Orientation,
	buttonBitmapRes: BitmapRes,
	vararg states: Texture,
) : PositionedView(context, Rect2(x - width / 2F, y + height / 2F, x + width / 2F, y - height / 2F)), GlTexture, TouchListener, InputHandler {
	/**
	 * Last touch-down coordinates; onTouchMove tests its hit box around this point.
	 */
	var posX = 0F
	var posY = 0F
	/** 1.0 default. */
	var scale = 1F
	protected val hitArea = SizedSprite(x, y, width, height)
	private val bitmap = TextureSet(buttonBitmapRes)
	protected val tint = RgbaColor()
	/**
	 * Returns the same object as tint, so a change made through either name affects drawing.
	 */
	protected val color get() = tint
	/** States. */
	private val states = IndexedArray(*states)

	override fun load(context: Context, gl: GL10) {
		bitmap.load(context, gl)
	}

	override fun unload(gl: GL10) {
		bitmap.unload(gl)
	}

	override fun reset() {
		bitmap.reset()
	}

	override fun draw(gl: GL10) {
		gl.glEnable(GL10.GL_BLEND)
		// A source factor of one is the usual setting for premultiplied alpha.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
		val red = tint.red
		val green = tint.green
		val blue = tint.blue
		val alpha = tint.alpha * scene.alpha
		val stateIndex = states.index
		// Index 0 draws every state stacked in list order; index n draws only the nth state, so
		// index 2 picks items[1].
		if (stateIndex == 0) {
			for (state in states.items) {
				// Subtracting the view area's left and bottom turns the button's rectangle into
				// viewport coordinates.
				GlRenderer.drawQuad(
					gl,
					position.left - viewArea.left,
					position.top - viewArea.bottom,
					position.right - viewArea.left,
					position.bottom - viewArea.bottom,
					bitmap.textures[0]!!.textureId,
					state,
					red,
					green,
					blue,
					alpha
				)
			}
		} else {
			GlRenderer.drawQuad(
				gl,
				position.left - viewArea.left,
				position.top - viewArea.bottom,
				position.right - viewArea.left,
				position.bottom - viewArea.bottom,
				bitmap.textures[0]!!.textureId,
				states.items[stateIndex - 1],
				red,
				green,
				blue,
				alpha
			)
		}
		gl.glDisable(GL10.GL_BLEND)
	}

	override fun syncShape() {
		// Places the hit sprite at the button's viewport-relative center, then lets it update its
		// animation.
		hitArea.x = getOffsetX()
		hitArea.y = getOffsetY()
		hitArea.updateAnimation()
	}

	/** ヒット判定も同時に行う. */
	override fun onTouchMove(x: Float, y: Float): Boolean {
		val h = hitArea
		// These are the half-extents of the accepted box; a base width of 100 at scale 1.5 gives
		// 75, so a touch down at x 200 accepts x from 125 to 275.
		val w = h.baseWidth * scale / 2F
		val ht = h.baseHeight * scale / 2F
		// Outside the box the move is forwarded to hitArea as a cancel.
		return if (x < posX - w || posX + w < x || y < posY - ht || posY + ht < y) {
			h.onTouchCancel(x, y)
		} else {
			// Inside the box the move is sent twice, first at the real point and then with axes
			// pinned: VERTICAL keeps the real x and the down y, HORIZONTAL keeps the down x and
			// the real y, and other orientations use the down point. The result is true if either
			// call returns true.
			var handled = h.onTouchMove(x, y)
			handled = handled or h.onTouchMove(
				if (direction != Orientation.VERTICAL) posX else x,
				if (direction != Orientation.HORIZONTAL) posY else y
			)
			handled
		}
	}

	/** Sets the hit area [scale]; values of 0 or less mean 1. */
	fun changeScale(scale: Float) {
		this.scale = if (scale <= 0F) 1F else scale
	}

	/** Set Button position as center coordinates. */
	open fun setCenter(x: Float, y: Float) {
		// Uses the unscaled base size, so scale affects only the move hit test and not the drawn
		// rectangle.
		position.left = x - (hitArea.baseWidth / 2F)
		position.top = y + (hitArea.baseHeight / 2F)
		position.right = x + (hitArea.baseWidth / 2F)
		position.bottom = y - (hitArea.baseHeight / 2F)
		hitArea.x = x
		hitArea.y = y
	}

	override fun isPressed() = hitArea.focusable

	override fun onTouchCancel(x: Float, y: Float) = hitArea.onTouchCancel(x, y)

	override fun onTouchUp(x: Float, y: Float) = hitArea.onTouchUp(x, y)

	override fun onTouchDown(x: Float, y: Float): Boolean {
		posX = x
		posY = y
		return hitArea.onTouchDown(x, y)
	}

	override fun onBackPressed() = false

	override fun isEnabled() = false
}
