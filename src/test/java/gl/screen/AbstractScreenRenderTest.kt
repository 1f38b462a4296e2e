package gl.screen

import android.app.Activity
import android.app.Application
import android.os.SystemClock
import android.view.MotionEvent
import app.panel.PanelView
import app.render.board.TextureButton
import app.screen.GlScreen
import app.ui.event.ActionListener
import app.ui2.BitmapButton
import gfx.Assets
import glstub.StubGl10
import layout.Layout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import javax.microedition.khronos.egl.EGLConfig

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AbstractScreenRenderTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun touch(render: AbstractScreenRender, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // Android's y counts from the top; the renderer turns it upwards.
        render.dispatchTouch(MotionEvent.obtain(t, t, action, x, render.surfaceHeight - y, 0))
    }

    @Test
    fun layersLoadTheirTexturesDrawAndTheTopmostTouchableOneTakesATouch() {
        val render = object : AbstractScreenRender(activity) {
            var finished = false
            override fun onLoadProgress(progress: Float) {}
            override fun onLoadFinished() { finished = true }
        }
        render._queGlThread = object : AbstractScreenRender.EventQueue {
            override fun post(r: Runnable) = r.run()
        }
        val clicks = mutableListOf<String>()
        val below = PanelView(activity, 720, 1280, Layout.Orientation.VERTICAL).apply {
            layoutParts(listOf(BitmapButton(activity, 360f, 100f, 700f, 200f, Layout.Orientation.VERTICAL, Assets.COMMON, Assets.COMMON.box1)))
            screenListener = ActionListener { _, i -> clicks.add("below $i") }
            visible = true
        }
        val above = GlScreen(activity).apply {
            addParts(TextureButton(activity, 720, 1280, 360f, 100f, 100f, 0.68f, Assets.COMMON.exitIcon))
            screenListener = ActionListener { _, i -> clicks.add("above $i") }
            visible = true
        }
        val hidden = GlScreen(activity)
        hidden.addParts(TextureButton(activity, 720, 1280, 360f, 100f, 100f, 0.68f))
        hidden.screenListener = ActionListener { _, i -> clicks.add("hidden $i") }
        render.addScreen(below)
        render.addScreen(above)
        render.addScreen(hidden)

        val stub = StubGl10()
        render.onSurfaceCreated(stub.gl, object : EGLConfig() {})
        render.onSurfaceChanged(stub.gl, 720, 1280)
        val deadline = System.currentTimeMillis() + 10_000
        while (!render.finished && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(render.texturesLoaded)
        assertTrue(Assets.COMMON.textureId in stub.textures)
        repeat(3) { render.onDrawFrame(stub.gl) }

        // The button of the hidden top layer and the banner below lie under the same point.
        touch(render, MotionEvent.ACTION_DOWN, 360f, 100f)
        touch(render, MotionEvent.ACTION_UP, 360f, 100f)
        assertEquals(listOf("above 0"), clicks)

        // Beside the upper button, the touch falls through to the banner below.
        touch(render, MotionEvent.ACTION_DOWN, 600f, 100f)
        touch(render, MotionEvent.ACTION_UP, 600f, 100f)
        assertEquals(listOf("above 0", "below 0"), clicks)
    }
}
