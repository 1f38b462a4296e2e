/*
 * Picks and loads puzzles from a bundled SQLite database, which the helper opens from a zip asset
 * when the class is built. selectTable must run first because every query reads the lateinit
 * tableName. searchAndLoadPuzzleData picks a random puzzle number by round, layout and technique
 * range, then hands it to loadPuzzleData. loadPuzzleData copies the row's blobs into the board and
 * engine and records firstPuzzleNo and startCount. updateAtStartOfGame later uses those two to
 * write round plus one back to that row on a single-thread dispatcher.
 */
package app.game

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.database.DatabaseHelper
import app.gamelevel.BaseGameLevel
import app.log.LogLevel
import app.screen.AdsManager
import app.sudoku.GameKind
import app.sudoku.GameLevel
import app.sudoku.Pattern2
import app.sudoku.SolveStep
import app.util.DateFormatter
import com.talderix.MyFatalException
import com.talderix.easysudokupro.R
import com.talderix.easysudokupro.core.App
import com.talderix.firebase.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.Executors

class PuzzleData {

    /**
     * Set only by selectTable; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var tableName: String
    private val database: SQLiteDatabase
    /**
     * Round value read from the last loaded row; updateAtStartOfGame increments it before writing
     * it back.
     */
    private var startCount = 0
    /**
     * Reused buffer, cleared before each update so stale columns are never written.
     */
    private val values = ContentValues()
    /**
     * A single thread runs the queued database updates one at a time, in launch order.
     */
    internal val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Puzzle number of the most recent loadPuzzleData call, used as the update target for a new
     * game.
     */
    private var firstPuzzleNo = 0

    init {
        val start = System.nanoTime()
        logInfo("constructor start")
        val dbFileName = DB_NAME + ".db"
        val zipFileName = "sqlite" + File.separator + DB_NAME + ".zip"
        // On failure the disk-full message is shown and the error reported, then rethrown, so no
        // instance exists without a database.
        database = try {
            DatabaseHelper(App.instance, dbFileName, 1, zipFileName).writableDatabase
        } catch (e: Exception) {
            AdsManager.showForLevel(R.string.app_disk_full)
            AppLogger.reportSolo(e)
            throw e
        }
        val end = System.nanoTime()
        // Nanoseconds divided by 1,000,000 give milliseconds.
        logInfo("constructor END:" + (end - start) / 1000000 + "ms")
    }


    suspend fun searchAndLoadPuzzleData(
        gameLevel: BaseGameLevel?,
        gameEngine: GameEngine?,
        gameTable: BoardView?,
        prevPuzzleNo: Int
    ) {

        val levelInfo = gameLevel!!.levelInfo
        var minTechnique = levelInfo.startBoard!!
        var maxTechnique = levelInfo.endBoard!!


        // A tutorial narrows the range to a single technique taken from its level index.
        if (gameLevel.displayMode == GameKind.TUTORIAL) {
            val tutorialData = GameLevel.findByValue(gameLevel.levelIndex) ?: throw MyFatalException("searchAndLoadPuzzleData tutorial null. GameLevel:$gameLevel")
            minTechnique = tutorialData.technique
            maxTechnique = minTechnique
        }

        val playData = App.instance.playData
        val wipNoList: Set<Int>? = playData.wipPuzzleNoList()


        var pid = 0
        val puzzleNoList = ArrayList<Int>()
        val random = DateFormatter.random
        // First pass tries rounds 0 to 2 and drops WIP puzzles and the previous puzzle. For
        // example, round 0 gives [5, 7] with WIP {5} and previous 7, which leaves nothing, so
        // round 1 is tried next.
        for (tri in 0..2) {         //在第一層篩選wipNoList
            puzzleNoList.clear()

            puzzleNoList += queryPuzzleNumbers(
                tri,
                gameLevel.layoutType,
                minTechnique,
                maxTechnique
            )


            // A null WIP set means no WIP filtering.
            wipNoList?.let { puzzleNoList.removeAll(it) }

            puzzleNoList.remove(prevPuzzleNo) //remove Same as Before

            val cnt = puzzleNoList.count()

            if (cnt > 0) {
                pid = puzzleNoList[random.nextInt(cnt)]
                break
            }
        }

        // A pid of 0 is treated as nothing found.
        if (pid == 0) {

            // no WIP filtering here; keep raising the round up to the highest stored round
            var tri = 0
            var fallbackPid = 0
            // Second pass ignores WIP and scans every round up to the highest stored for this
            // layout and range.
            val maxRound = queryMaxRound(gameLevel.layoutType, minTechnique, maxTechnique)
            while (tri <= maxRound) {
                puzzleNoList.clear()

                puzzleNoList += queryPuzzleNumbers(
                    tri,
                    gameLevel.layoutType,
                    minTechnique,
                    maxTechnique
                )


                // Records the previous puzzle if any scanned round held it, so it can be reused
                // when nothing else exists.
                if (puzzleNoList.remove(prevPuzzleNo)) fallbackPid = prevPuzzleNo //remove Same as Before

                val cnt = puzzleNoList.count()

                if (cnt > 0) {
                    pid = puzzleNoList[random.nextInt(cnt)]
                    break
                }
                tri++
            }

            // Only the previous puzzle matches, so it is handed out again.
            if (pid == 0) pid = fallbackPid
            // Reached only when no round holds any matching puzzle.
            if (pid == 0) throw MyFatalException("searchAndLoadPuzzleData no puzzle. GameLevel:$gameLevel")
        }
        loadPuzzleData(gameLevel, gameEngine, gameTable, pid, false)
    }


    private fun queryPuzzleNumbers(
        round: Int,
        pattern: Pattern2,
        minTechnique: SolveStep,
        maxTechnique: SolveStep
    ): ArrayList<Int> {

        // Bounds are swapped when given in reverse, so min 5 and max 3 both become the inclusive
        // range 3..5.
        val tempMinTechnique =
            if (minTechnique.index > maxTechnique.index) maxTechnique.index else minTechnique.index
        val tempMaxTechnique =
            if (minTechnique.index < maxTechnique.index) maxTechnique.index else minTechnique.index



        val puzzleNoList = ArrayList<Int>()
        val sql = "SELECT %s FROM %s WHERE %s = %s AND %s = %s AND %s >= %s AND %s <= %s"

        val query = String.format(
            sql,
            PUZZLE_NO_COL,
            tableName, PCIG_ROUND_COL, round,
            LAYOUT_TYPE_COL, pattern.value,
            TECHNIQUE_COL, tempMinTechnique,
            TECHNIQUE_COL, tempMaxTechnique
        )


        // The cursor is closed in finally even if reading throws.
        val cursor = database.rawQuery(query, null)
        try {
            while (cursor.moveToNext())
                puzzleNoList.add(cursor.getInt(0))
        } finally {
            cursor.close()
        }
        return puzzleNoList


    }


    private fun queryMaxRound(pattern: Pattern2, minTechnique: SolveStep, maxTechnique: SolveStep): Int {
        // Same normalisation as queryPuzzleNumbers, but here the values are bound as arguments.
        val low = minOf(minTechnique.index, maxTechnique.index)
        val high = maxOf(minTechnique.index, maxTechnique.index)
        val cursor = database.rawQuery(
            "SELECT MAX($PCIG_ROUND_COL) FROM $tableName WHERE $LAYOUT_TYPE_COL = ? AND $TECHNIQUE_COL >= ? AND $TECHNIQUE_COL <= ?",
            arrayOf(pattern.value.toString(), low.toString(), high.toString())
        )
        try {
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        } finally {
            cursor.close()
        }
    }

    private fun logInfo(msg: String) {
        AppLogger.log2(LogLevel.INFO, "PuzzleData", msg)
    }

    fun selectTable(gameLevel: BaseGameLevel?) {
        val mode = gameLevel!!.displayMode
        tableName = if (mode == GameKind.TUTORIAL) TU_TABLE else PZ_TABLE
    }

    /**
     * Synchronized on this instance. A puzzleNo of 0 marks a level that has no puzzle assigned, so
     * a new game starts.
     */
    @Synchronized
    fun updateAtStartOfGame(gameLevel: BaseGameLevel?) {
        val s1 = gameLevel.toString()
        val errCnt = gameLevel!!.tryCount
        val prevStepCount = gameLevel.puzzleNo
        val threadId = Thread.currentThread().toString()
        logInfo("updateAtStartOfGame (gameLevel=$s1|try=$errCnt|puzNo=$prevStepCount) $threadId")

        if (gameLevel.puzzleNo == 0) {
            values.clear()
            values.put(PCIG_ROUND_COL, ++startCount)

            // The copy and the local tableName give the coroutine a snapshot that later calls
            // cannot change.
            val clone = ContentValues(values)
            val pid = firstPuzzleNo
            val tableName = tableName
            // The update is launched and not awaited, so the caller continues before the row is
            // written.
            CoroutineScope(dispatcher).launch {
                database.update(
                    tableName,
                    clone,
                    "$PUZZLE_NO_COL = ?",
                    arrayOf(pid.toString())
                )
            }


            // The counters and assignment are set before saving, so the stored level holds the new
            // puzzle and a zero elapsed time.
            ++gameLevel.tryCount
            gameLevel.puzzleNo = firstPuzzleNo
            gameLevel.elapsedTime = 0

            App.instance.playData.saveGameLevelDataAtGameStart(gameLevel)
            logInfo("New game started.")
        } else {
            logInfo("WIP game continued. : PlayData#saveGameLevelDataAtGameStart is NOT called.")
        }

    }


    /**
     * Expects the row for puzzleNo to exist. The board, engine and level must be non-null, or the
     * !! operators throw.
     */
    suspend fun loadPuzzleData(
        gameLevel: BaseGameLevel?, gameEngine: GameEngine?,
        gameBoard: BoardView?, puzzleNo: Int, resume: Boolean
    ) {


        val columns = "$MARKERS_COL , $ANSWER_COL , $PCIG_ROUND_COL"

        val query = String.format(
            "SELECT %s FROM %s WHERE %s = %s",
            columns, tableName, PUZZLE_NO_COL, puzzleNo
        )
        val cursor = database.rawQuery(query, null)
        try {
            cursor.moveToFirst()
            firstPuzzleNo = puzzleNo

            // The marker blob fills both markers and values. The blob's length drives the loop, so
            // the board arrays must be at least that long.
            var array = cursor.getBlob(0)
            for (i in array.indices) {
                gameBoard!!.markers[i] = array[i]
                gameBoard.values[i] = gameBoard.markers[i]
            }

            // Regions and notes come from fixed defaults, not from the row.
            array = DefaultBytes.REGIONS
            for (i in array.indices) gameBoard!!.regions[i] = array[i]

            array = DefaultBytes.NOTES
            for (i in array.indices) gameBoard!!.notes[i] = array[i]

            array = cursor.getBlob(1)
            for (i in array.indices) gameEngine!!.answer[i] = array[i]

            // If the row holds round 2, the next new game writes 3.
            startCount = cursor.getInt(2)

            // Resuming restores the saved play state; otherwise the game state is reset.
            if (resume) {
                App.instance.playData.loadPlayData(gameLevel!!, gameEngine!!, gameBoard!!)
            } else {
                App.instance.playData.resetGameState(gameEngine!!, gameBoard!!)
            }


            // Refreshes the buttons only after the board and engine state are final.
            gameEngine!!.updateButtonStates()
        } finally {
            cursor.close()
        }
    }


    companion object {
        private const val DB_NAME = "puzzleData"
        private const val PZ_TABLE = "pz_table"
        private const val TU_TABLE = "tu_table"
        private const val PUZZLE_NO_COL = "PzDA"
        private const val LAYOUT_TYPE_COL = "PzDB"
        private const val TECHNIQUE_COL = "PzDC"
        private const val MARKERS_COL = "PzDD"
        private const val ANSWER_COL = "PzDG"
        private const val PCIG_ROUND_COL = "PzDH"
    }


}
