package app.sprite

/**
 * The side of a sprite whose length is given explicitly; the other side follows the texture's aspect ratio.
 */
enum class Dimension {
    /**
     * Width is given, and height is that length times inverseAspectRatio.
     */
    WIDTH,
    HEIGHT
}
