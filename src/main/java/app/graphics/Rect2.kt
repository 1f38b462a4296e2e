/*
 * Mutable rectangle with float edges. Height is top minus bottom, so top lies above bottom in y-up
 * coordinates. copyFrom leaves the fields unchanged and returns false when given null.
 */
package app.graphics

class Rect2(
    var left: Float = 0f,
    var top: Float = 0f,
    var right: Float = 0f,
    var bottom: Float = 0f,
) {
    fun copyFrom(other: Rect2?): Boolean {
        if (other == null) return false
        left = other.left
        top = other.top
        right = other.right
        bottom = other.bottom
        return true
    }

    fun height(): Float {
        return top - bottom
    }

    fun width(): Float {
        return right - left
    }

    companion object {
        val NONE: Rect2? = null
        val ZERO = Rect2(0f, 0f, 0f, 0f)
    }
}
