package render

import android.content.Context
import android.graphics.BitmapFactory
import app.graphics.GlRenderer
import texture.GlTexture
import javax.microedition.khronos.opengles.GL10

/**
 * An image in the app's assets (fileName relative to the assets folder) and the GL texture it is
 * uploaded to. textureId is 0 while it is not loaded.
 */
open class BitmapRes(
    val format: Format,
    val mode: Mode,
    val fileName: String,
    val filter: Filter = Filter.DEFAULT,
    val wrap: Wrap = Wrap.NORMAL
) : GlTexture {

    /** How the image is decoded: its pixel config and whether it is scaled by density. */
    class Format(val config: android.graphics.Bitmap.Config, val scaled: Boolean) {
        object Presets {
            val LOGO = Format(android.graphics.Bitmap.Config.ARGB_8888, true)
            val IMAGE = Format(android.graphics.Bitmap.Config.ARGB_8888, false)
        }
    }

    enum class Mode { NORMAL }

    /** GL_LINEAR sampling (DEFAULT) or GL_NEAREST. */
    enum class Filter(val glValue: Int) { DEFAULT(GL10.GL_LINEAR), NEAREST(GL10.GL_NEAREST) }

    /** GL_REPEAT (NORMAL) or GL_CLAMP_TO_EDGE. */
    enum class Wrap(val glValue: Int) { NORMAL(GL10.GL_REPEAT), CLAMP(GL10.GL_CLAMP_TO_EDGE) }

    @Volatile
    var textureId: Int = 0

    override fun load(context: Context, gl: GL10) {
        if (textureId != 0) return
        val options = BitmapFactory.Options().apply {
            inPreferredConfig = format.config
            inScaled = format.scaled
        }
        val bitmap = context.assets.open(fileName).use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IllegalStateException("cannot decode $fileName")
        textureId = GlRenderer.upload(gl, bitmap, filter.glValue, wrap.glValue)
        bitmap.recycle()
    }

    override fun unload(gl: GL10) {
        if (textureId != 0) GlRenderer.deleteTexture(gl, textureId)
        textureId = 0
    }

    override fun reset() {
        textureId = 0
    }
}
