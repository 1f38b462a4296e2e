/*
 * Adds an orientation to a positioned view; direction must be assigned before isInView runs,
 * because reading an unset lateinit property throws.
 */
package app.ui2

import android.content.Context
import app.graphics.Rect2
import layout.Layout.Orientation

abstract class DirectionalView(context: Context, position: Rect2) : PositionedView(context, position) {
	lateinit var direction: Orientation

	override fun isInView(): Boolean {
		// Every orientation ends in a NullPointerException.
		when (direction) {
			Orientation.VERTICAL -> viewArea.width()
			Orientation.HORIZONTAL -> viewArea.height()
			else -> {}
		}
		throw NullPointerException()
	}
}
