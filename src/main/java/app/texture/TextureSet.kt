package app.texture

import android.content.Context
import render.BitmapRes
import texture.GlTexture
import javax.microedition.khronos.opengles.GL10

/**
 * Several images that a part loads and unloads together; null entries are skipped.
 */
class TextureSet(vararg val textures: BitmapRes?) : GlTexture {
    override fun load(context: Context, gl: GL10) {
        for (t in textures) t?.load(context, gl)
    }

    override fun unload(gl: GL10) {
        for (t in textures) t?.unload(gl)
    }

    override fun reset() {
        for (t in textures) t?.reset()
    }
}
