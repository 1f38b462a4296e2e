package app.particle

import app.animation.Easing
import texture.Texture
import kotlin.math.min

/**
 * One particle: it starts at (x, y) with velocity (vx, vy) that shrinks by damping each frame, and
 * turns by rotationVel degrees a frame. Over its life (frames, after delay frames) its size is
 * initScale * grow(first tail frames) * (1 - shrink(life)), its alpha a * fadeIn(first tail
 * frames) * (1 - fadeOut(life)).
 */
class ParticleEmitter(
    val texture: Texture,
    var x: Float,
    var y: Float,
    private val initScale: Float,
    private val shrink: Easing,
    private val grow: Easing,
    private var vx: Float,
    private var vy: Float,
    private val damping: Float,
    private val tail: Int,
    var rotation: Float,
    private val rotationVel: Float,
    private val fadeIn: Easing,
    private val fadeOut: Easing,
    val r: Float,
    val g: Float,
    val b: Float,
    private val a: Float,
    private var delay: Int,
    private val life: Int
) {
    private var age = 0
    var size = 0f
        private set
    var alpha = 0f
        private set

    val shown: Boolean get() = delay <= 0 && age > 0

    /** Moves one frame on; false once the particle's life is over. */
    fun step(): Boolean {
        if (delay > 0) {
            delay--
            return true
        }
        age++
        x += vx
        y += vy
        vx *= damping
        vy *= damping
        rotation += rotationVel
        val t = min(1f, age / life.coerceAtLeast(1).toFloat())
        val start = min(1f, age / tail.coerceAtLeast(1).toFloat())
        size = initScale * grow.ease(start) * (1f - shrink.ease(t))
        alpha = a * fadeIn.ease(start) * (1f - fadeOut.ease(t))
        return age < life
    }

    companion object {
        /** Adds a particle (see the class) to emitters. */
        fun emit(
            emitters: MutableList<ParticleEmitter>, texture: Texture, emitX: Float, emitY: Float, initScale: Float,
            endScale: Easing, grow: Easing, vx0: Float, vy0: Float, damping: Float, tail: Int, rotation0: Float,
            rotationVel: Float, fadeIn: Easing, fadeOut: Easing, r: Float, g: Float, b: Float, a: Float, delay: Int, life: Int
        ) {
            val p = ParticleEmitter(texture, emitX, emitY, initScale, endScale, grow, vx0, vy0, damping, tail, rotation0,
                rotationVel, fadeIn, fadeOut, r, g, b, a, delay, life)
            synchronized(emitters) { emitters.add(p) }
        }
    }
}
