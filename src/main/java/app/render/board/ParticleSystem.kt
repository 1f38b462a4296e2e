package app.render.board

import android.content.Context
import app.graphics.GlRenderer
import app.particle.ParticleEmitter
import app.ui.BaseView
import render.BitmapRes
import texture.GlTexture
import javax.microedition.khronos.opengles.GL10

/** The part that moves and draws the shared particles, from the sheet their textures lie on. */
class ParticleSystem(context: Context, private val sheet: BitmapRes) : BaseView(context), GlTexture {

    override fun animate() {
        super.animate()
        synchronized(emitters) { emitters.retainAll { it.step() } }
    }

    override fun draw(gl: GL10) {
        val shown = synchronized(emitters) { emitters.filter { it.shown } }
        if (shown.isEmpty()) return
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)
        for (p in shown) {
            GlRenderer.drawRotated(gl, p.x, p.y, p.size, p.size, p.rotation, sheet.textureId, p.texture,
                p.r * p.alpha, p.g * p.alpha, p.b * p.alpha, p.alpha)
        }
    }

    override fun load(context: Context, gl: GL10) = sheet.load(context, gl)

    override fun unload(gl: GL10) = sheet.unload(gl)

    override fun reset() = sheet.reset()

    companion object {
        /** The particles alive, shared by every emitter of the game. */
        @JvmStatic
        val emitters: MutableList<ParticleEmitter> = ArrayList()
    }
}
