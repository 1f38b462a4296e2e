package texture

import android.content.Context
import javax.microedition.khronos.opengles.GL10

/**
 * A part that owns GL textures. The renderer loads it on the GL thread, and on a new GL context
 * unloads and resets it before loading it again.
 */
interface GlTexture {
    fun load(context: Context, gl: GL10)

    fun unload(gl: GL10)

    /** Forgets the GL ids without deleting them (their context is gone). */
    fun reset()
}
