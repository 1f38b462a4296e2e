/*
 * Builds a vertically scrolling panel of game-level parts off the main thread and draws them
 * through OpenGL. setupGameLevelAsync runs setupMain on a single-thread dispatcher. setupMain
 * rebuilds the shared parts list under a mutex, scrolls to the first part and lays the parts out.
 * draw takes the same mutex. Above 1000 parts it renders only in-view parts inside the
 * firstVisible..lastVisible window and syncs the rest. Smaller lists fall back to the panel's own
 * drawing.
 */
package app.gamelevel

import android.content.Context
import android.graphics.Typeface
import app.font.FontScript
import app.text.Anchor
import app.level.Level
import app.log.LogLevel
import app.panel.PanelView as ScrollScreen
import com.talderix.firebase.AppLogger
import java.util.concurrent.Executors
import javax.microedition.khronos.opengles.GL10
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GameLevelScreen(context: Context, screenWidth: Int, screenHeight: Int, private val normalSize: Float) : ScrollScreen(context, screenWidth, screenHeight, layout.Layout.Orientation.VERTICAL) {
    /**
     * Margin that centres the tutorial row vertically. With screenWidth 1000 and a limit of 3, the
     * row spans 75 + 75 + 750 = 900, so a screenHeight of 1600 gives 350. A non-positive result
     * falls back to normalSize.
     */
    private val tutorialSize = run {
        val columnSize = (screenWidth * 0.25f)
        val padSize = columnSize * 0.15f
        val totalWidth = (padSize * 2 + (Level.Tutorial.limit - 1) * padSize + columnSize * Level.Tutorial.limit)
        val value = (screenHeight - totalWidth) / 2f
        if (value > 0) value else normalSize
    }
    private val mutex = Mutex()
    private val partLoader = GameLevelData()
    private val parts: ArrayList<BaseGameLevel> = ArrayList()
    private var firstVisible = 0
    private var lastVisible = 0

    init {
        setScrollbarAnchor(Anchor.RIGHT)
    }

    private suspend fun setupMain(level: Level, typeface: Typeface, numericType: FontScript): BaseGameLevel {
        var startTime = System.nanoTime()

        children.clear()

        // Holding the mutex keeps draw from iterating parts while the list is cleared and
        // refilled.
        var tryingGameLevel: BaseGameLevel = mutex.withLock {
            parts.clear()
            val gameLevelSize = if (level == Level.Tutorial) tutorialSize else normalSize
            val gameLevel = partLoader.setUpGameLevels(context, typeface, numericType, level, parts, gridSize, gameLevelSize)

            // first() throws if setUpGameLevels added no parts, so the loader must fill the list.
            val rootNode = parts.first().position
            val criticalY = if (level == Level.Tutorial) 0.27f else 0.5f
            // Scrolls past the first part by a fraction of its height, less for the tutorial, and
            // never above minY.
            var top = rootNode.top + normalSize + rootNode.height() * criticalY
            if (top < minY) {
                top = minY
            }
            scrollY = top
            layoutParts(parts)
            // Until the scroll callbacks narrow it, the visible window covers the whole list.
            lastVisible = parts.size

            gameLevel
        }

        var endTime = System.nanoTime();
        AppLogger.log(LogLevel.INFO, "GameLevelScreen", "setupMain END:${(endTime - startTime) / 1000000}ms | tryingGameLevel : $tryingGameLevel")

        return tryingGameLevel
    }

    fun focusOnLevel(baseGameLevel: BaseGameLevel) {
        val p = baseGameLevel.position
        centerOn((p.right + p.left) / 2f, (p.top + p.bottom) / 2f)
    }

    /**
     * A single thread makes overlapping setup requests run one at a time, in call order.
     */
    private val dispatcher: CoroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * Callers await the Deferred to get the level returned by the loader.
     */
    fun setupGameLevelAsync(level: Level, typeface: Typeface, numericType: FontScript): Deferred<BaseGameLevel> {
        return CoroutineScope(dispatcher).async{
             setupMain(level, typeface, numericType)
        }
    }


    override fun draw(glSurface: GL10) {
        if (!ready) {
            return
        }
        if (parts.size > 1000) {
            if (scroller.isDragging && scroller.isMoving) {
                recenter()
            }

            renderState.apply(projection)

            // Both values at zero mean the window was never set, so every in-view part is
            // rendered.
            if (firstVisible == 0 && lastVisible == 0) {
                // Blocks the render thread until any running setup releases the mutex.
                runBlocking {
                    mutex.withLock {
                        parts.forEach { part ->
                            if (part.isInView()) {
                                part.render(glSurface)
                            } else {
                                part.syncShape()
                            }
                        }
                    }
                }
            } else {
                runBlocking {
                    mutex.withLock {
                        for (i in parts.indices) {
                            val part = parts[i]
                            if (i < lastVisible && firstVisible <= i && part.isInView()) {
                                part.render(glSurface)
                            } else {
                                part.syncShape()
                            }
                        }
                    }
                }
            }
        } else {
            super.draw(glSurface)
        }
    }

    override fun updateFirstVisible(normalized: Float) {
        // Keeps an 8-part margin before the scroll position. With 2000 parts at 0.5, this gives
        // 992, clamped at 0.
        val value = (parts.size * normalized).toInt() - 8
        firstVisible = if (value < 0) 0 else value
    }

    override fun updateLastVisible(normalized: Float) {
        val value = (parts.size * normalized).toInt() + 8
        // The same margin after the scroll position. With 2000 parts at 0.5, this gives 1008,
        // capped at parts.size.
        lastVisible = if (parts.size <= value) parts.size else value
    }
}

private val Level.Companion.Tutorial get() = Level.TUTORIAL
private val ScrollScreen.gridSize get() = screenWidth
private fun AppLogger.LogHelper.log(level: LogLevel, tag: String, message: String) = log2(level, tag, message)
/**
 * Lets draw call render on parts, forwarding to the part's own draw.
 */
private fun BaseGameLevel.render(gl: GL10) = draw(gl)
