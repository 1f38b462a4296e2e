package app.sprite

import texture.Texture
import kotlin.math.abs

/**
 * This class represents a sprite with resolved width and height values at initialisation.
 */
open class SizedSprite : BaseSprite {

    /**
     * Creates a SizedSprite object with specified explicit width and height values.
     */
    constructor(
        centerX: Float,
        centerY: Float,
        baseWidth: Float,
        baseHeight: Float,
        vararg textures: Texture,
    ) : super(
        centerX,
        centerY,
        baseWidth,
        baseHeight,
        *textures
    )


    /**
     * Creates a SizedSprite object in such a way that one of its dimension will have a specified value
     * and the other will be derived based on the aspect ratio of its first texture.
     *
     * This constructor requires at least one texture to get the aspect ratio from.
     */
    constructor(
        centerX: Float,
        centerY: Float,
        scaledDim: Dimension,
        size: Float,
        vararg textures: Texture,
    ) : super(
        centerX,
        centerY,
        when (scaledDim) {
            Dimension.WIDTH -> size
            // Height is given, so width is aspectRatio times size. For example, ratio 2 and size
            // 50 give width 100.
            Dimension.HEIGHT -> abs(textures[0].aspectRatio * size)
        },
        when (scaledDim) {
            // Width is given, so height is inverseAspectRatio times size. abs keeps both derived
            // sides non-negative even with a negative ratio or size.
            Dimension.WIDTH -> abs(textures[0].inverseAspectRatio * size)
            Dimension.HEIGHT -> size
        },
        *textures
    ) {
        // The sizes above already read the first texture, so an empty array fails before this check.
        require(textures.isNotEmpty()) { "'Side and length' constructor was invoked in spite of having no textures." }
    }
}
