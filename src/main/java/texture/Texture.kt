package texture

/**
 * A rectangle of a square atlas image, in pixels from the image's top-left corner. A negative width
 * or height mirrors the region: it then runs leftwards (or upwards) from x (or y).
 */
class Texture(val x: Int, val y: Int, val width: Int, val height: Int, val atlasSize: Int) {
    /** Width over height, negative for a region mirrored on one axis. */
    val aspectRatio: Float get() = width.toFloat() / height
    val inverseAspectRatio: Float get() = height.toFloat() / width

    /** Texture coordinates of the left/top and right/bottom edges, 0..1 across the atlas. */
    val u0: Float get() = x.toFloat() / atlasSize
    val v0: Float get() = y.toFloat() / atlasSize
    val u1: Float get() = (x + width).toFloat() / atlasSize
    val v1: Float get() = (y + height).toFloat() / atlasSize
}
