/*
 * Holds a button's picture kind and enabled flag together with the bitmap resource and texture
 * that the game buttons draw for it.
 */
package app.game

import render.BitmapRes
import texture.Texture

//シンプルクラス
public class GameButtonPict(type:PictKind,enabled: Boolean, bitmapRes: BitmapRes, texture: Texture) {

    enum class PictKind{
        NOT_ITEM,
        AUTO_PENCILMARK,
        CHECK_MISTAKE,
        MARKER_OFF,
        MARKER_LEVEL1,
        MARKER_LEVEL2,
        TECHNIQUE_HINT
    }

    val type:PictKind = type
    val enabled:Boolean = enabled
    val bitmapRes: BitmapRes = bitmapRes
    val texture: Texture = texture

}
