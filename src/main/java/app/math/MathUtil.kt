package app.math

/** Small number helpers of the GL parts. */
object MathUtil {
    fun min(a: Float, b: Float) = kotlin.math.min(a, b)
}
