/*
 * Drives a ScreenRender through its GL callbacks with StubGl10, whose textures set records what
 * was loaded. The tests check that textures load, that a touch goes to the uppermost layer
 * covering it, and that a second GL context reloads textures. surface runs events posted for the
 * GL thread at once on the caller, then waits up to 20 s for texturesLoaded. touch flips y, so the
 * tests give points bottom-up.
 */
package gl.screen

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import app.screen.ScreenRender
import app.ui.event.ActionListener
import gfx.Assets
import glstub.StubGl10
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import javax.microedition.khronos.egl.EGLConfig

@RunWith(RobolectricTestRunner::class)
class AbstractScreenRenderTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun touch(render: AbstractScreenRender, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // Android's y counts from the top; the renderer turns it upwards.
        render.dispatchTouch(MotionEvent.obtain(t, t, action, x, render.surfaceHeight - y, 0))
    }

    private fun tap(render: AbstractScreenRender, x: Float, y: Float) {
        touch(render, MotionEvent.ACTION_DOWN, x, y)
        touch(render, MotionEvent.ACTION_UP, x, y)
    }

    /** A GL context (a surface made and sized) for render, with the lazy loads run at once; waits until all textures are in. */
    private fun surface(render: AbstractScreenRender, stub: StubGl10) {
        render._queGlThread = object : AbstractScreenRender.EventQueue {
            // Runs each posted event on the spot, so the lazy loads happen on the calling thread
            // with no GL thread needed.
            override fun post(r: Runnable) = r.run()
        }
        render.onSurfaceCreated(stub.gl, object : EGLConfig() {})
        render.onSurfaceChanged(stub.gl, 720, 1280)
        val deadline = System.currentTimeMillis() + 20_000
        while (!render.texturesLoaded && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // Runs main-thread work the loads posted, before the assertions.
        ShadowLooper.idleMainLooper()
        assertTrue(render.texturesLoaded)
        assertTrue(Assets.COMMON.textureId in stub.textures)
    }

    @Test
    fun theGameLayersLoadTheirTexturesDrawAndTheMenuAboveTakesATouchBeforeTheLevelSelect() {
        val render = ScreenRender(activity, 720, 1280)
        val stub = StubGl10()
        surface(render, stub)
        // Three frames, drawn with the textures in place.
        repeat(3) { render.onDrawFrame(stub.gl) }

        val taps = mutableListOf<String>()
        render.levelScreen.screenListener = ActionListener { _, i -> taps.add("level $i") }
        render.mainMenu.screenListener = ActionListener { _, i -> taps.add("menu $i") }

        // The tutorial banner of the level select lies under the menu's middle button (the ads toggle).
        val banner = render.levelScreen.children[0]
        val x = 360f
        // 720 / 7 is 102 in integer division, and halving it as a float gives 51f: a point low on
        // the screen, where the menu bar is.
        val y = 720 / 7 / 2f
        // Proves the point also lies on the banner, so the tap is contested by both layers.
        assertTrue(x in banner.position.left..banner.position.right && y - banner.viewArea.bottom in banner.position.bottom..banner.position.top)
        tap(render, x, y)
        // Only the menu hears it, as action 3; the banner beneath gets nothing.
        assertEquals(listOf("menu 3"), taps)

        // Above the menu bar the banner takes it.
        val bannerY = (banner.position.top + banner.position.bottom) / 2f - banner.viewArea.bottom
        tap(render, x, bannerY)
        // taps keeps the earlier entry, so the order of both taps is checked too; level 0 is the
        // banner's action.
        assertEquals(listOf("menu 3", "level 0"), taps)
    }

    @Test
    fun aNewGlContextLoadsTheTexturesAgain() {
        val render = ScreenRender(activity, 720, 1280)
        surface(render, StubGl10())
        // A new StubGl10 starts with no textures, so any texture found in it was loaded again for
        // this context.
        val lost = StubGl10()
        surface(render, lost)
        assertTrue(Assets.PARTICLES.textureId in lost.textures)
    }
}
