/*
 * A TextureButton that draws a texture with a volume-level icon on its side face and a text label
 * above it. The label text comes from a string resource, and its size is fitted to a height of a
 * quarter of the button size. setVolumeSetting swaps only the stored icon, so the change shows on
 * the next draw.
 */
package app.menu

import android.content.Context
import android.graphics.Typeface
import app.graphics.GlRenderer
import app.render.board.TextureButton
import app.sound.VolumeLevel
import app.text.Anchor as TextAlign
import app.text.TextLabel
import texture.Texture
import javax.microedition.khronos.opengles.GL10

class ToggleButton(
    context: Context,
    screenWidth: Int,
    screenHeight: Int,
    x: Float,
    y: Float,
    size: Float,
    layoutSpec: Float,
    typeface: Typeface,
    labelRes: Int,
    volumeSetting: VolumeLevel
) : TextureButton(
    context = context,
    screenWidth = screenWidth,
    screenHeight = screenHeight,
    x = x,
    y = y,
    size = size,
    layoutSpec = layoutSpec
) {
    private val label: TextLabel = TextLabel(
        text = context.getString(labelRes),
        size = GlRenderer.fitTextSize(
            typeface = typeface,
            height = size * 0.25f
        ),
        typeface = typeface
    )
    /**
     * Holds the level's icon texture rather than the level itself.
     */
    private var volumeSetting: Texture = volumeSetting.icon

    public override fun drawLabel(
        gl: GL10,
        tw: Float,
        th: Float,
        parentBaseScale: Float,
        parentScale: Float,
        effectiveAlpha: Float
    ) {
        // Centered on tw and raised by 0.56 of the parent base scale above the button's y. RGB is
        // multiplied by effectiveAlpha, while alpha combines the color and scale alphas.
        label.draw(
            gl = gl,
            x = tw,
            y = parentBaseScale * 0.56f + (th + parentScale),
            z = 0f,
            anchor = TextAlign.CENTER,
            r = effectiveAlpha * color.red,
            g = effectiveAlpha * color.green,
            b = effectiveAlpha * color.blue,
            alpha = color.alpha * scale.alpha
        )
    }

    override fun drawBackground(
        gl: GL10,
        tw: Float,
        th: Float,
        parentBaseScale: Float,
        parentScale: Float,
        effectiveAlpha: Float
    ) {
        // Face 0 of the button's textures goes on the front and the volume icon on the side. The
        // radius also scales with baseSize, and both sizes scale by sizeScale.
        GlRenderer.drawTexture(
            gl = gl,
            x = tw,
            y = th + parentScale,
            radius = baseSize * parentBaseScale * sizeScale,
            height = parentBaseScale * sizeScale,
            face = texture(face = 0),
            side = volumeSetting,
            r = effectiveAlpha,
            g = effectiveAlpha,
            b = effectiveAlpha,
            alpha = color.alpha * scale.alpha
        )
    }

    fun setVolumeSetting(volumeSetting: VolumeLevel) {
        this.volumeSetting = volumeSetting.icon
    }
}

/**
 * Forwards text, size and typeface, in that order, to app.text.TextLabel.
 */
private fun TextLabel(text: String, size: Float, typeface: Typeface) = app.text.TextLabel(text, size, typeface)
