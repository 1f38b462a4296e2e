/*
 * Renders a stack of GlScreen layers as a GLSurfaceView.Renderer and reloads their textures
 * whenever the GL context instance changes. onSurfaceChanged sets up a pixel-sized orthographic
 * projection and loads non-lazy textures at once on the GL thread. It then starts a
 * LazyTextureLoader thread, which hands each lazy screen to the GL thread through _queGlThread as
 * a TextureReloader and waits on a latch before moving on. Subclasses hear of this through
 * onLoadProgress and onLoadFinished. onDrawFrame draws the screens in list order and, depending on
 * setOnMain, either pads frames or samples the frame rate into BoardSizesHolder.sizes.
 */
package gl.screen

import android.app.Activity
import android.opengl.GLSurfaceView
import android.view.MotionEvent
import ca.ScreenItem
import app.color.RgbaColor
import app.settings.BoardSizesHolder
import app.screen.GlScreen
import texture.GlTexture
import app.logging.LoggerHolder
import app.logsink.LogSink
import app.log.LogLevel
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/** The log sink of this package's classes. */
internal val LoggerHolder.sink: LogSink? get() = logger

/**
 * Hands the throwable to the sink's report method; the catch blocks in this package use it.
 */
internal fun LogSink.error(e: Throwable) = report(e)

abstract class AbstractScreenRender(val activity: Activity) : GLSurfaceView.Renderer, Iterable<GlScreen>, ScreenItem {

    interface EventQueue {
        fun post(r: Runnable)
    }

    private class LazyTextureLoader(r: AbstractScreenRender) : Runnable {

        /**
         * Held weakly, so once the renderer has been collected, run returns without loading
         * anything.
         */
        private val screenRef = WeakReference(r)

        override fun run() {
            val screen = screenRef.get() ?: return
            // The context in use when loading starts, compared at the end to detect a newer
            // surface.
            val gl = screen.glContext
            var i = 0

            val totalWork = screen.screens.size

            while (i < totalWork) {

                // GL Threadに非同期で実行させる(SyncrinizedでGL-MainとSync)
                val gs = screen.screens[i]
                // Blocks this background thread until the GL thread has loaded the screen's
                // textures, so screens load one at a time in list order.
                if (gs.lazyLoad) {
                    val latch = CountDownLatch(1)
                    screen._queGlThread.post(TextureReloader(screen, gs, latch))
                    try {
                        latch.await()
                    } catch (e: InterruptedException) {
                        LoggerHolder.sink?.error(e)
                    }
                }

                // Progress is the share of screens processed: with 4 screens it reports 0.25, 0.5,
                // 0.75 and 1.0. With no screens the loop is skipped and loading finishes with no
                // progress call.
                screen.onLoadProgress((i + 1) / totalWork.toFloat())

                try {
                    Thread.sleep(50)
                } catch (e: InterruptedException) {
                    LoggerHolder.sink?.error(e)
                }

                ++i
            }
            // A newer context has its own loader, which reports that context's load.
            if (screen.glContext !== gl) return
            screen.texturesLoaded = true
            screen.onLoadFinished()
            log("onSurfaceChanged -> Lazy loading DONE. All texture loading FINISH.")
        }

    }

    // Runs on the GL thread and loads every texture of one screen with the current context,
    // skipping the load when no context is set.
    private class TextureReloader(
        screen: AbstractScreenRender,
        private val gs: GlScreen,
        private val latch: CountDownLatch
    ) : Runnable {

        private val screenRef = WeakReference(screen)

        override fun run() {
            val screen = screenRef.get() ?: return
            for (i in gs) {
                if (i is GlTexture) {
                    val gc = screen.glContext
                    if (gc != null) {
                        i.load(screen.activity, gc)
                    }
                }
            }
            // Releases the loader thread waiting in await.
            latch.countDown()
        }

    }

    val clearColor = RgbaColor()

    // Copy-on-write, so the GL and loader threads can iterate while screens are added; iterators
    // see a snapshot and cannot remove.
    private val screens: MutableList<GlScreen>
    // Written on the GL thread and read by the loader thread.
    @Volatile
    protected var glContext: GL10? = null
    // Set by the loader thread and read by GlView.stop on another thread.
    @Volatile
    var texturesLoaded: Boolean = false
    var surfaceWidth: Int = 0
    var surfaceHeight: Int = 0

    var lastTimestamp = 0L
    var frameCounter = 0
    var checkingFps = false
    val runtimeFps = FloatArray(5)
    var runtimeFpsIndex = 0

    var onMainThread = false

    companion object {
        fun log(message: String) {
            LoggerHolder.sink?.log(LogLevel.VERBOSE, "AbstractScreenRender", message)
        }
    }

    init {
        screens = CopyOnWriteArrayList()
    }

    // Must be assigned before the first onSurfaceChanged, because the loader posts through it;
    // GlView's init does this.
    lateinit var _queGlThread: EventQueue

    fun addScreen(screen: GlScreen) {
        screens.add(screen)
    }

    fun getResString(resId: Int): String = activity.getString(resId)

    fun dispatchTouch(ev: MotionEvent): Boolean {
        // Flips y so touches share the bottom-left origin of the orthographic projection; the
        // caller's event itself is changed.
        ev.setLocation(
            ev.x,
            surfaceHeight - ev.y
        )
        // Walks from the last added screen, which is drawn on top, and stops at the first
        // touchable screen that consumes the event; the result is true either way.
        for (i in screens.size - 1 downTo 0) {
            val gs = screens[i]
            if (gs.isTouchable && gs.onTouch(ev)) {
                break
            }
        }
        return true
    }

    fun setOnMain(value: Boolean) {
        onMainThread = value
        // true turns on frame padding in onDrawFrame; false clears the counters and starts a new
        // frame-rate measurement.
        if (value) {
            BoardSizesHolder.sizes.set(20)
        } else {
            checkingFps = false
            lastTimestamp = 0L
            frameCounter = 0
            runtimeFpsIndex = 0
            checkingFps = true
        }
    }

    override fun iterator(): MutableIterator<GlScreen> = screens.iterator()

    // リアルタイム描画
    override fun onDrawFrame(gl: GL10) {
        val s = if (onMainThread && !checkingFps)
            System.nanoTime()
        else
            0L

        gl.glClearColor(clearColor.red, clearColor.green, clearColor.blue, 1f)
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT)
        screens.forEach { it.draw(gl) }

        // Sleeps out the rest of a 50 ms frame: a 12 ms draw gives (50,000,000 - 12,000,000) /
        // 1,000,000 = 38 ms of sleep.
        if (onMainThread && !checkingFps) {
            val duration = System.nanoTime() - s
            val sleepTime = (50_000_000L - (duration)) / 1_000_000L
            if (sleepTime > 0L) {
                try {
                    Thread.sleep(sleepTime)
                } catch (e: Exception) {
                    LoggerHolder.sink?.error(e)
                }
            }
        }
        // FPSを計算
        if (checkingFps) {
            // Samples every 15 frames, and the first sample only records a timestamp. If 15 frames
            // took 250 ms, nsSprite is about 16,666,667 ns and fps is 60.
            if (frameCounter % 15.0f == 0f) {
                val now = System.nanoTime()
                if (lastTimestamp != 0L) {
                    val nsSprite = (now - lastTimestamp) / 15.0f
                    val fps = 1_000_000_000L / nsSprite
                    // Five samples fill runtimeFps. The sixth sample ends measurement and stores
                    // their average, raised to at least 15.
                    if (runtimeFpsIndex < runtimeFps.size) {
                        runtimeFps[runtimeFpsIndex] = fps.toFloat()
                    } else {
                        checkingFps = false
                        val avg = runtimeFps.sum() / runtimeFps.size
                        val size = if (avg < 15f) {
                            15
                        } else {
                            avg.toInt()
                        }
                        BoardSizesHolder.sizes.set(size)
                        log("Device FPS:$avg")
                    }
                    ++runtimeFpsIndex
                }
                lastTimestamp = now
            }
            ++frameCounter
        }
    }

    // 表示解像度が変わった
    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        log("onSurfaceChanged screen:$surfaceWidth/$surfaceHeight =>:$width/$height")
        surfaceWidth = width
        surfaceHeight = height
        gl.glViewport(0, 0, width, height)

        gl.glMatrixMode(GL10.GL_PROJECTION)
        gl.glLoadIdentity()
        gl.glOrthof(0.0f, width.toFloat(), 0.0f, height.toFloat(), 0.5f, -0.5f)
        gl.glMatrixMode(GL10.GL_MODELVIEW)
        gl.glLoadIdentity()

        // Compared by identity: a new GL10 instance means textures from the old context are stale,
        // so all are unloaded and reset before reloading.
        if (glContext !== gl) {
            log("onSurfaceChanged -> GLContext changed. reload textures.")
            for (i in screens) {
                for (j in i) {
                    if (j is GlTexture) {
                        j.unload(gl)
                        j.reset()
                    }
                }
            }
            // Assigned before the loader starts, so the context it captures matches this one.
            glContext = gl
            texturesLoaded = false
            // lazyLoadでないテクスチャをここで事前ロード
            screens.forEach { gs ->
                if (!gs.lazyLoad) {
                    gs.forEach { i ->
                        if (i is GlTexture) {
                            i.load(activity, gl)
                        }
                    }
                }
            }
            // Non-lazy textures are already loaded synchronously above, so drawing can begin while
            // lazy ones follow.
            onLoadProgress(0f)

            val thread = Thread(LazyTextureLoader(this))
            thread.start()
            log("onSurfaceChanged -> NON lazy loading DONE. Lazy loading START.")
        } else {
            log("onSurfaceChanged -> GLContext not changed. Nothing to do anymore.")
        }
    }

    abstract fun onLoadProgress(progress: Float)

    abstract fun onLoadFinished()

    // GL新規作成
    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        log("onSurfaceCreated")
    }

}
