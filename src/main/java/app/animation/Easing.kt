package app.animation

/**
 * Easing curves: ease(t) maps the progress t in 0..1 to the eased progress (0 at the start, 1 at the
 * end). ZERO is linear; FULL jumps to the end at once.
 */
enum class Easing {
    ZERO, FULL, IN_QUAD, OUT_QUAD, IN_CUBIC, OUT_CUBIC, OUT_QUINT, IN_BACK, OUT_BACK, BUTTON_PUSH;

    fun ease(t: Float): Float {
        val u = 1f - t
        return when (this) {
            ZERO -> t
            FULL -> 1f
            IN_QUAD -> t * t
            OUT_QUAD -> 1f - u * u
            IN_CUBIC -> t * t * t
            OUT_CUBIC -> 1f - u * u * u
            OUT_QUINT -> 1f - u * u * u * u * u
            IN_BACK -> t * t * ((BACK + 1f) * t - BACK)
            OUT_BACK -> 1f - u * u * ((BACK + 1f) * u - BACK)
            BUTTON_PUSH -> 1f - u * u * u * u
        }
    }

    private companion object {
        const val BACK = 1.70158f
    }
}
