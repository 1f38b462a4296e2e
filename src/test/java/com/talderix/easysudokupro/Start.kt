package com.talderix.easysudokupro

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import app.ui.BaseView
import com.talderix.easysudokupro.core.MainActivity
import com.talderix.easysudokupro.splash.SplashScreenActivity
import examplehosts.ExampleHostsServer
import gl.screen.AbstractScreenRender
import glstub.StubGl10
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import javax.microedition.khronos.egl.EGLConfig

/**
 * The start command (README, "Start"): `mvn -B -q process-test-classes surefire:test@default-test -Dtest=Start`. It does the device's part only:
 * launches the launcher activity with the App application, draws the splash once so that it hands
 * over to the main activity, plays the GL thread for the main activity's renderer through the GL10
 * stand-in (surface created and sized, queued events run, frames drawn) and prints what shows.
 * The web stand-in (stubs/examplehosts) is up for the whole run.
 * Not a test (no name surefire picks up by itself).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // The web stand-in answers the .example hosts (contact form, server clock, licences text) for the run.
        val web = ExampleHostsServer()
        val width = 720
        val height = 1280
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        val logo = splash.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        logo.layout(0, 0, width, height)
        logo.draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)))
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        val intent = shadowOf(splash).nextStartedActivity
        println("splash ${splash.javaClass.simpleName} (finishing: ${splash.isFinishing}) -> ${intent.component!!.className}")

        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val render = main._screenRender!!
        // The GL thread: events queued for it run before each frame.
        val glEvents = ConcurrentLinkedQueue<Runnable>()
        render._queGlThread = object : AbstractScreenRender.EventQueue {
            override fun post(r: Runnable) {
                glEvents.add(r)
            }
        }
        val gl = StubGl10()
        render.onSurfaceCreated(gl.gl, object : EGLConfig() {})
        render.onSurfaceChanged(gl.gl, width, height)
        var frames = 0
        var afterLoad = 0
        val deadline = System.currentTimeMillis() + 60_000
        while (afterLoad < 120 && System.currentTimeMillis() < deadline) {
            while (true) (glEvents.poll() ?: break).run()
            render.onDrawFrame(gl.gl)
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            Thread.sleep(2)
            frames++
            if (render.texturesLoaded) afterLoad++
        }
        println("renderer ${render.javaClass.simpleName}: $frames frames drawn, textures loaded: ${render.texturesLoaded} (${gl.textures.size} GL textures)")

        println("layers shown, bottom to top:")
        for (layer in render) {
            if (!layer.visible && !layer.busy) continue
            val parts = layer.filter { it.visible }.groupingBy { it.javaClass.simpleName }.eachCount()
            println("  ${layer.javaClass.simpleName}: " + parts.entries.joinToString(", ") { (name, n) -> if (n > 1) "$n x $name" else name })
        }
        val dialogs = render.dialogScreen.filter(BaseView::visible).map { it.javaClass.simpleName }
        println("dialog: " + (dialogs.joinToString(", ").ifEmpty { "none" }))
        if (render.isInGame()) {
            val board = render.gameScreen.gameBoard
            println("board (${render.gameScreen.levelScreen.getGameState()}):")
            for (row in 0 until 9) println("  " + (0 until 9).joinToString(" ") { board.values[row * 9 + it].toString().replace('0', '.') })
        } else {
            println("board: none (no game is on)")
        }
        main.finish()
        web.close()
    }
}
