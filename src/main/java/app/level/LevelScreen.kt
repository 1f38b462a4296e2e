/*
 * Builds the vertical level-select panel: one ProgressBanner per playable level, followed by a
 * house-ad banner. The scrollable content height ends just past the last banner that is shown. A
 * house-ad condition callback toggles that final banner and recomputes the height. refresh and
 * getLevelClearedProperty reload cleared-level progress from a single-thread executor via the play
 * data's write dispatcher, then time the load and report it when it is slow.
 */
package app.level

import android.content.Context
import android.graphics.Typeface
import app.housead.HouseAd
import app.panel.PanelView
import com.talderix.AnrException
import com.talderix.MyFatalException
import com.talderix.easysudokupro.core.App
import com.talderix.firebase.AppLogger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import java.util.concurrent.Executors
import kotlin.math.max
import app.game.PlayData
import app.game.loadLevelCleared
import app.ui2.PositionedView
import layout.Layout
import app.log.LogLevel

class LevelScreen(
    context: Context,
    tf: Typeface,
    width: Int,
    height: Int,
    shadowRadius: Float
): PanelView(context, width, height, Layout.Orientation.VERTICAL) {
    private val dispatcher: CoroutineDispatcher
    private val selectors: MutableList<ProgressBanner>

    companion object {
        // Shared by every instance, so loads started from several screens run one at a time on the
        // same thread.
        private val sharedExecutor = Executors.newSingleThreadExecutor()
    }

    init {
        val executorService = sharedExecutor
        dispatcher = executorService.asCoroutineDispatcher()
        selectors = mutableListOf()

        // 0-15
        for (l in Level.PLAYABLE_LEVELS) {
            // Order matters: the house-ad banner has to stay last, because the height code indexes
            // size - 1 and size - 2.
            selectors.add(ProgressBanner(context, tf, width, shadowRadius, l))
        }

        selectors.add(HouseAdBanner(context, tf, width, shadowRadius))
        run {
            val contentHeight = selectors.last().bounds.let {
                // Content ends 27% of a banner's height below its top, plus the shadow. For
                // example, top 1000, height 200 and shadow 4 give 1000 + 4 + 54 = 1058; the screen
                // height is used instead if it is larger.
                val bh = it.height() * 0.27f
                it.top + shadowRadius + bh
            }
            setContentHeight(max(contentHeight, height.toFloat()))
        }
        setItems(selectors)

        // House ad visibility
        val houseAd = HouseAd.factory.create(context)
        // The callback's return value tells the house ad whether it is shown; the banner is shown
        // only when the ad is both enabled and ready.
        houseAd.condition = { enabled ->
            val showHouseAd = enabled && houseAd.ready
            for (d in selectors) {
                if (d is HouseAdBanner) {
                    d.showBanner = showHouseAd
                }
            }
            AppLogger.log(LogLevel.INFO, "LevelScreen", "houseAd callback. enable:$enabled showHouseAd:$showHouseAd")
            val index = if (showHouseAd) selectors.size - 1 else selectors.size - 2
            val contentHeight = selectors[index].bounds.let {
                val bh = it.height() * 0.27f
                it.top + shadowRadius + bh
            }
            setContentHeight(max(contentHeight, height.toFloat()))
            showHouseAd
        }
    }

    /** Shows the banners' progress anew. */
    fun refresh() {
        // Fire-and-forget: a failure is only reported, not rethrown.
        getLevelClearedProperty().invokeOnCompletion { e -> if (e != null) AppLogger.reportSolo(e) }
    }

    fun getLevelClearedProperty(): Deferred<ProgressBanner> { return CoroutineScope(dispatcher).async {
        val startTs = System.nanoTime()
        val playData = App.instance.playData
        val levelSelectors = selectors
        if (levelSelectors.isEmpty()) {
            throw MyFatalException("getLevelClearedProperty levelSelectors size < 1")
        }
        // The load itself runs on playData.writeDispatcher while this coroutine waits; the await
        // time is logged separately from the total time.
        val defer = CoroutineScope(playData.writeDispatcher).async(block = LevelClearedLoader(playData, levelSelectors))
        val awaitStartTs = System.nanoTime()
        val result = defer.await()
        val endTs = System.nanoTime()
        val diffTs = endTs - startTs
        val msg = "updateLevelPropertyDeferred END:${diffTs / 1000000}ms await:${(endTs - awaitStartTs) / 1000000}ms"
        AppLogger.log(LogLevel.DEBUG, "LevelScreen", msg)
        // A load over 5000 ms is reported as an AnrException but not thrown, and the result is
        // still returned.
        if (diffTs / 1000000 > 5000) {
            AnrException("updateLevelPropertyDeferred ${diffTs / 1000000}ms > 5000").also { ex ->
                AppLogger.reportSolo(ex)
            }
        }
        result
    } }
}

// The names this screen uses, on the classes that hold them in this version.
private val PositionedView.bounds get() = position
private var HouseAdBanner.showBanner: Boolean
    get() = visible
    set(value) {
        visible = value
    }
private fun AppLogger.LogHelper.log(level: LogLevel, tag: String, message: String) = log2(level, tag, message)
private fun LevelClearedLoader(playData: PlayData, banners: List<ProgressBanner>): suspend CoroutineScope.() -> ProgressBanner =
    { loadLevelCleared(playData, banners) }
