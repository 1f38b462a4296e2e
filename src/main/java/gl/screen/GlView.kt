/*
 * Hosts an AbstractScreenRender in a GLSurfaceView, wiring up its event queue and forwarding
 * touches to it.
 */
package gl.screen

import android.annotation.SuppressLint
import android.content.Context
import android.opengl.GLSurfaceView
import android.view.MotionEvent
import app.logging.LoggerHolder
import app.log.LogLevel

class GlView(context: Context, private val screen: AbstractScreenRender, private val continuous: Boolean = true) : GLSurfaceView(context) {

    private fun log(message: String) {
        @Suppress("PrivatePropertyName")
        val P_TAG = "GlView"
        LoggerHolder.sink?.log(LogLevel.VERBOSE, P_TAG, message)
    }

    init {
        // Comes before setRenderer, so _queGlThread is ready when onSurfaceChanged starts the
        // texture loader.
        screen._queGlThread = GlEventQueue(this)
        setRenderer(screen)
    }

    fun destroy() {
        // Really pauses the GL thread, which the overridden onPause below does not.
        super.onPause()
        log("onDestroy")
    }

    fun stop() {
        log("onStop")
        // Pauses the GL thread only while textures are still loading.
        if (!screen.texturesLoaded) {
            super.onPause()
            log("onStop => AND texture loading is NOT completed. SO, call GlSurfaceView.onPause()")
        }
    }

    override fun onPause() {
        // Does not call super, so the GL thread and its context stay alive; only continuous
        // redrawing stops.
        setRenderMode(RENDERMODE_WHEN_DIRTY)
        log("onPause")
    }

    override fun onResume() {
        super.onResume()
        setRenderMode(
            if (continuous) {
                RENDERMODE_CONTINUOUSLY
            } else {
                RENDERMODE_WHEN_DIRTY
            }
        )
        log("onResume isContinuous : $continuous")
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val handled = screen.dispatchTouch(event)
        event.toString()
        return handled
    }
}
