package app.sprite

import texture.Texture

/**
 * A sprite with explicit width and height values.
 */
open class Sprite(
    centerX: Float,
    centerY: Float,
    baseWidth: Float,
    baseHeight: Float,
    vararg textures: Texture,
) : BaseSprite(
    centerX,
    centerY,
    baseWidth,
    baseHeight,
    *textures
)
