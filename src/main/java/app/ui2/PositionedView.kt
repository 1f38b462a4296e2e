/*
 * Gives a view a rectangle in a y-up space, with top above bottom, and measures it against the
 * visible viewport area.
 */
package app.ui2

import android.content.Context
import app.graphics.Rect2
import app.ui.BaseView

abstract class PositionedView(context: Context, val position: Rect2) : BaseView(context) {
	/** Visible region of viewport. */
	var viewArea = Rect2.ZERO

	open fun getHeight() = position.top - position.bottom

	open fun getWidth() = position.right - position.left

	/**
	 * Takes the center minus the view area's left edge; left 100 and right 300 with a view left of
	 * 50 gives 150.
	 */
	open fun getOffsetX(): Float = ((position.left + position.right) / 2F) - viewArea.left

	open fun getOffsetY(): Float = ((position.top + position.bottom) / 2F) - viewArea.bottom

	/** Return false if out of View. */
	open fun isInView(): Boolean = isOverlapping(position, viewArea)

	/**
	 * The comparisons are strict, so a rectangle that only touches an edge of the view area counts
	 * as outside.
	 */
	open fun isOverlapping(position: Rect2, viewArea: Rect2) =
		position.top > viewArea.bottom && position.bottom < viewArea.top && position.right > viewArea.left && position.left < viewArea.right
}
