/*
 * Runs posted work on the GlView's GL thread through queueEvent.
 */
package gl.screen

internal class GlEventQueue(private val view: GlView) : AbstractScreenRender.EventQueue {
    override fun post(r: Runnable) {
        view.queueEvent(r)
    }
}
