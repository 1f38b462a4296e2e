/*
 * Keeps per-puzzle progress in one SQLite table, one row per puzzle keyed by the unique PlDA
 * column (a level number), with PlDB holding the level kind's number. Every database call is sent
 * to writeDispatcher, a single-thread executor, so reads and writes run one at a time in the order
 * they were queued. Blocking callers wait with runBlocking, and suspend callers await.
 * attachPlayData loads a range of rows into the companion's shared sparse arrays, then restores
 * each BaseGameLevel from them and sets the current level and lastOrdinal. loadPlayData restores
 * one board's stored blobs into the engine and the view. Writers build their values in
 * pendingValues under the object lock, copy them, and launch the write. playDataContainerList and
 * renewPlayDataContainerList move the whole table to and from RemoteConfig containers.
 */
package app.game

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.SparseArray
import android.util.SparseIntArray
import app.screen.AdsManager
import app.cloudsync.RemoteConfig
import app.common.MigrationList
import app.database.Migration
import app.database.PlainSQLiteHelper
import app.level.Level
import app.gamelevel.BaseGameLevel
import app.log.LogLevel
import app.sudoku.GameLevel
import app.sudoku.MarkerMode
import app.sudoku.PendingFlag
import app.sudoku.StarLevel
import app.util.DateFormatter
import com.talderix.MyFatalException
import com.talderix.easysudokupro.R
import com.talderix.easysudokupro.core.App
import com.talderix.easysudokupro.core.Pref
import com.talderix.firebase.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.EnumMap
import java.util.HashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors

/**
 * Manages storage and retrieval of game level progress data in a SQLite database.
 */
@Suppress("DuplicatedCode")
class PlayData {
    /**
     * Writable handle opened once in init; the helper is given version 1 and an empty migration
     * list. Columns left out of an insert take the schema defaults: PlDD and PlDT default to
     * Long.MAX_VALUE, PlDS to MarkerMode.NO_MARKER's value, and most others to 0.
     */
    internal val database: SQLiteDatabase
    /**
     * Set by attachPlayData to the current level's number, plus one when the range had rows and
     * none was left NOT_YET. For example, levels 101..103 all cleared give 104, and a half-cleared
     * range gives the first NOT_YET level.
     */
    var lastOrdinal = 0

    /**
     * Single worker thread, so a write launched by a save method finishes before any read queued
     * after it. Each call wraps it in a new CoroutineScope, so no shared scope cancels these jobs.
     */
    internal val writeDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    internal val pendingValues = ContentValues()

    private val readDispatcher = Executors.newCachedThreadPool().asCoroutineDispatcher()

    companion object {
        @JvmStatic
        internal val levelIndexCache: SparseIntArray = SparseIntArray(Level.values().size)

        // Shared by all PlayData instances; hasClearedLevelType looks it up with a Level's kind.
        val clearedLevelTypes: MutableSet<GameLevel> = HashSet(GameLevel.values().size)

        // Array based on the number of stages
        private val levelResults: SparseArray<StarLevel> = SparseArray(Level.L01.limit)
        // Best and elapsed times are kept as boxed Long so that a missing key reads back as null.
        // The SparseIntArray caches return 0 for a missing key. The capacity from Level.L01.limit
        // is only the initial size, and the arrays grow past it.
        private val bestTimes: SparseArray<Long> = SparseArray(Level.L01.limit)
        private val tryCounts: SparseIntArray = SparseIntArray(Level.L01.limit)
        private val puzzleNos: SparseIntArray = SparseIntArray(Level.L01.limit)
        private val elapsedTimes: SparseArray<Long> = SparseArray(Level.L01.limit)
        private val autoPencilCounts: SparseIntArray = SparseIntArray(Level.L01.limit)
        private val checkMistakeCounts: SparseIntArray = SparseIntArray(Level.L01.limit)
        private val markerCounts: SparseIntArray = SparseIntArray(Level.L01.limit)
        private val techniqueHintCounts: SparseIntArray = SparseIntArray(Level.L01.limit)

    }

    /**
     * Opening time is measured here so the constructor's cost is logged in milliseconds.
     */
    init {
        val startTime = System.nanoTime()

        AppLogger.log2(LogLevel.INFO, "PlayData", "constructor start")

        try {
            // Calling writableDatabase creates the file and table and index on first use, so a
            // full disk or I/O failure surfaces here rather than later.
            database = PlainSQLiteHelper(
                App.instance, "playData.db", 1,
                MigrationList(emptyArray<Migration>()),
                "play_data_table",
                "create table play_data_table (" +
                        "_id integer primary key autoincrement not null, " +
                        "PlDA integer unique not null, " +
                        "PlDB integer not null, " +
                        "PlDC integer default 0, " +
                        "PlDD integer default " + (Long.MAX_VALUE) + ", " +
                        "PlDE integer default 0, " +
                        "PlDF integer default 0, " +
                        "PlDG integer default 0, " +
                        "PlDH integer default 0, " +
                        "PlDI integer default 0, " +
                        "PlDJ integer default 0, " +
                        "PlDK integer default 0, " +
                        "PlDL blob, " +
                        "PlDM blob, " +
                        "PlDN blob, " +
                        "PlDO integer default 0, " +
                        "PlDP integer default 0, " +
                        "PlDQ integer default 0, " +
                        "PlDR blob, " +
                        "PlDS integer default " + MarkerMode.NO_MARKER.value + ", " +
                        "PlDT integer default " + Long.MAX_VALUE + ", " +
                        "PlDU integer default 0, " +
                        "PlDV blob, " +
                        "PlDW blob, " +
                        "PlDX blob, " +
                        "PlDY integer default 0 " +
                        ")",
                "create index ordinalID_idx on play_data_table (PlDA)"
            ).writableDatabase
            // Nanoseconds divided by 1_000_000 with integer division; for example 12_800_000 ns
            // logs as 12ms.
            AppLogger.log2(LogLevel.INFO, "PlayData", "constructor END:${(System.nanoTime() - startTime) / 1_000_000}ms")
        } catch (e: Exception) {
            // On any failure the app_disk_full string is passed to AdsManager.showForLevel. The
            // exception is then rethrown, so the PlayData constructor fails and no instance
            // exists.
            AdsManager.showForLevel(R.string.app_disk_full)
            throw e
        }
    }

    /**
     * Updates the row whose PlDA equals ordinalId and never inserts. When no row matched, the call
     * logs and reports a fatal RuntimeException but returns normally. Callers run it on
     * writeDispatcher.
     */
    internal fun updateOrdinalRow(values: ContentValues, ordinalId: Int) {
        if (database.update("play_data_table", values, "PlDA = ?", arrayOf(ordinalId.toString())) <= 0) {
            val msg = "PlayData.UpdateTask invalidate. ordinalId:$ordinalId|$values"
            val exception = RuntimeException(msg)
            AppLogger.log2(LogLevel.WARN, "PlayData", msg)
            AppLogger.reportFatal(exception)
        }
    }

    /**
     * Counts rows whose PlDC status is 1 or more. COUNT(*) always yields exactly one row, so
     * moveToLast lands on it, and an empty table gives 0. numberOfClearedGames runs it on
     * writeDispatcher.
     */
    internal fun countStartedGames(): Int {
        val sql = String.format("SELECT COUNT(*) FROM %s WHERE %s >= %s", "play_data_table", "PlDC", 1)
        var cursor: Cursor? = null
        return try {
            cursor = database.rawQuery(sql, null)
            cursor.moveToLast()
            cursor.getInt(0)
        } finally {
            cursor?.close()
        }
    }

    /**
     * Blocks the calling thread until every job queued earlier on writeDispatcher and then this
     * count have finished. Any error is reported and 0 is returned. It must not be called from a
     * job already on writeDispatcher, because that job would wait on its own thread.
     */
    fun numberOfClearedGames(): Int {
        val deferred = CoroutineScope(writeDispatcher).async { countStartedGames() }
        return runBlocking {
            try {
                deferred.await()
            } catch (e: Throwable) {
                AppLogger.reportSolo(e)
                0
            }
        }
    }

    /**
     * Like the no-argument count, but it also filters on PlDB. levelNo is written straight into
     * the SQL, so 3 gives "... PlDC >= 1 AND PlDB = 3". runBlocking can throw InterruptedException
     * if the caller is interrupted while waiting.
     */
    @Throws(InterruptedException::class)
    fun numberOfClearedGames(levelNo: Int): Int {
        val deferred = CoroutineScope(writeDispatcher).async {
            var cursor: Cursor? = null
            try {
                val sql = String.format(
                    "SELECT COUNT(*) FROM %s WHERE %s >= %s AND %s = %s",
                    "play_data_table", "PlDC", 1, "PlDB", levelNo
                )
                cursor = database.rawQuery(sql, null)
                cursor.moveToLast()
                cursor.getInt(0)
            } finally {
                cursor?.close()
            }
        }
        return runBlocking {
            try {
                deferred.await()
            } catch (e: Throwable) {
                AppLogger.reportSolo(e)
                0
            }
        }
    }

    /**
     * データベースからゲームレベルの進行状況を取得します。
     * Retrieves level progress from the database.
     */
    suspend fun attachPlayData(gameLevels: List<BaseGameLevel>): BaseGameLevel {
        // The range query needs a first and a last element, so an empty list is rejected before
        // anything is queued.
        if (gameLevels.isEmpty()) {
            throw MyFatalException("attachPlayData gameLevels size < 1")
        }

        // Load game state from the DB
        val deferred = CoroutineScope(writeDispatcher).async {
            val startTime = System.nanoTime()

            // The caches are shared across instances and hold only the previous range. Clearing
            // them first keeps earlier rows from being read as part of this range.
            levelResults.clear()
            bestTimes.clear()
            tryCounts.clear()
            puzzleNos.clear()
            elapsedTimes.clear()
            autoPencilCounts.clear()
            checkMistakeCounts.clear()
            markerCounts.clear()
            techniqueHintCounts.clear()

            // The list is taken as sorted by level number, so its ends bound the query. For levels
            // 101..150 the query becomes WHERE PlDA >= 101 AND PlDA <= 150 ORDER BY PlDA ASC.
            val sql =
                String.format(
                    "SELECT %s FROM %s WHERE %s >= %s AND %s <= %s ORDER BY %s ASC",
                    "PlDA , PlDC , PlDD , PlDE , PlDF , PlDG , PlDH , PlDI , PlDJ , PlDK",
                    "play_data_table",
                    "PlDA",
                    gameLevels[0].levelNumber,
                    "PlDA",
                    gameLevels.last().levelNumber,
                    "PlDA"
                )
            var cursor: Cursor? = null
            // This stays the first level when the table has no usable rows, and it is also the
            // value returned if the loop never moves it.
            var currentLevel = gameLevels[0]
            try {
                cursor = database.rawQuery(sql, null)
                while (cursor.moveToNext()) {
                    val ordinalId = cursor.getInt(0)
                    val statusValue = cursor.getInt(1)
                    // Any stored status value that matches no StarLevel entry is treated as
                    // NOT_YET.
                    val status = StarLevel.values().firstOrNull { it.level == statusValue } ?: StarLevel.NOT_YET
                    // Column indexes follow the SELECT list: 2 is PlDD, 3 is PlDE, and so on up to
                    // 9 for PlDK.
                    val bestTime: Long = cursor.getLong(2)
                    val tryCount: Int = cursor.getInt(3)
                    val puzzleNo: Int = cursor.getInt(4)
                    val elapsedTime: Long = cursor.getLong(5)
                    val autoPencilCount: Int = cursor.getInt(6)
                    val checkMistakeCount: Int = cursor.getInt(7)
                    val markerCount: Int = cursor.getInt(8)
                    val techniqueHintCount: Int = cursor.getInt(9)

                    // PlDA is unique, so each ordinalId is put at most once per load.
                    levelResults.put(ordinalId, status)
                    bestTimes.put(ordinalId, bestTime)
                    tryCounts.put(ordinalId, tryCount)
                    puzzleNos.put(ordinalId, puzzleNo)
                    elapsedTimes.put(ordinalId, elapsedTime)
                    autoPencilCounts.put(ordinalId, autoPencilCount)
                    checkMistakeCounts.put(ordinalId, checkMistakeCount)
                    markerCounts.put(ordinalId, markerCount)
                    techniqueHintCounts.put(ordinalId, techniqueHintCount)
                }
                val cursorWhileTime = System.nanoTime()

                // Restore each level; the current level ends the leading run of cleared levels
                var isFullyCleared = true
                currentLevel = gameLevels[0]
                val startLevelInfo = currentLevel.levelInfo

                for (gamelevel in gameLevels) {
                    val ordinalId = gamelevel.levelNumber
                    val status = levelResults.get(ordinalId)
                    // A level with no row ends the cleared run only when the range starts in
                    // Level.TUTORIAL. There, the first missing level becomes current. In other
                    // ranges a missing row is skipped, and it neither stops the run nor becomes
                    // current.
                    if (status == null) {
                        if (startLevelInfo == Level.TUTORIAL) {
                            if (isFullyCleared)
                                currentLevel = gamelevel
                            isFullyCleared = false
                        }
                    } else {
                        // The boxed caches give null for an absent key, while the SparseIntArray
                        // gets below give 0.
                        val bestTime = bestTimes.get(ordinalId)
                        val tryCount = tryCounts.get(ordinalId)
                        val puzzleNo = puzzleNos.get(ordinalId)
                        val elapsedTime = elapsedTimes.get(ordinalId)

                        // Missing times fall back to Long.MAX_VALUE for the best time and 0 for
                        // the elapsed time, which match the PlDD and PlDG column defaults.
                        gamelevel.restoreState(
                            status,
                            bestTime ?: Long.MAX_VALUE,
                            puzzleNo, elapsedTime ?: 0L,
                            tryCount,
                            autoPencilCounts.get(ordinalId),
                            checkMistakeCounts.get(ordinalId),
                            markerCounts.get(ordinalId),
                            techniqueHintCounts.get(ordinalId)
                        )

                        // The restored status is checked, not the cached one. With statuses
                        // cleared, cleared, NOT_YET, cleared, the current level moves to the
                        // first, then the second, then the third, where the run stops, and
                        // isFullyCleared ends false.
                        if (isFullyCleared)
                            currentLevel = gamelevel
                        if (gamelevel.status == StarLevel.NOT_YET)
                            isFullyCleared = false

                        // A null here only means the key was missing from the boxed cache. It is
                        // reported without throwing, since restoreState has already used the
                        // fallbacks.
                        if (bestTime == null || elapsedTime == null) {
                            val msg = "attachData bestTime or elapsedTime is null."
                            val es = MyFatalException(msg)
                            AppLogger.reportSolo(es)
                        }
                    }
                }
                val gameLevelLoopTime = System.nanoTime()

                // Report levels with a result that come after the first uncleared level
                if (currentLevel.levelInfo != Level.TUTORIAL) {
                    // After the first NOT_YET level, every later level with a result is collected.
                    // With statuses cleared, NOT_YET, cleared, cleared, two keys are appended,
                    // each as gameLevel.toString() followed by a comma, and one report is sent.
                    var hasRecord = false
                    var isContinuous = true
                    val invalidateKeys = StringBuilder()
                    for (gameLevel in gameLevels) {
                        if (isContinuous) {
                            if (gameLevel.status == StarLevel.NOT_YET)
                                isContinuous = false
                        } else {
                            if (gameLevel.status != StarLevel.NOT_YET) {
                                hasRecord = true
                                invalidateKeys.append(gameLevel.toString()).append(",")
                            }
                        }
                    }
                    if (hasRecord) {
                        val exception = MyFatalException("attachData Data is not continuous. :$invalidateKeys")
                        AppLogger.reportSolo(exception)
                    }
                }

                // cursor.count counts rows in the whole range, so an empty result keeps
                // lastOrdinal at the current level. For example, when all of 101..103 are stored
                // and cleared, the current level is 103 and lastOrdinal becomes 104.
                lastOrdinal = currentLevel.levelNumber
                if (cursor.count > 0 && isFullyCleared) {
                    ++lastOrdinal
                }

                val checkCodeTime = System.nanoTime()
                // Splits the total time into the cursor scan, the restore loop and the continuity
                // check, each in whole milliseconds.
                val loopTiming = " cursorWhile:${(cursorWhileTime - startTime) / 1_000_000}ms " +
                        "gameLevelLoop:${(gameLevelLoopTime - cursorWhileTime) / 1_000_000}ms " +
                        "checkCode:${(checkCodeTime - gameLevelLoopTime) / 1_000_000}ms"
                AppLogger.log2(
                    LogLevel.INFO, "PlayData",
                    "attachData END:${(checkCodeTime - startTime) / 1_000_000}ms$loopTiming"
                )
            } finally {
                cursor?.close()
            }
            // This value is the result of the deferred and is returned to the caller by the await
            // below.
            currentLevel
        }

        // Remember the level being played
        val currentLevelInfo = gameLevels[0].levelInfo
        // Runs on the caller's thread before the query finishes, so PrKG is written even if the
        // load later fails.
        Pref.putInt("PrKG", currentLevelInfo.levelNo)

        // Any exception from the queued load is rethrown here to the suspend caller.
        return deferred.await()
    }

    /**
     * Makes two passes on writeDispatcher. First, for each playable level, it finds a baseline
     * PlDA: the first row in PlDA order whose status is unknown or NOT_YET. If every row is
     * cleared, the last row is used, and a level with no rows gives 0. Second, it reads every row,
     * sending full data for rows no more than 10 below their level's baseline and a trimmed
     * container for the others.
     */
    fun playDataContainerList(): List<RemoteConfig.PlayDataContainer> {
        val deferred = CoroutineScope(writeDispatcher).async {
            val baselineMap = EnumMap<Level, Int>(Level::class.java)
            for (level in Level.PLAYABLE_LEVELS) {
                val sql = String.format(
                    "SELECT %s FROM %s WHERE %s = %s ORDER BY %s ASC",
                    "PlDA , PlDC",
                    "play_data_table",
                    "PlDB",
                    level.levelNo,
                    "PlDA"
                )
                var cursor: Cursor? = null
                try {
                    cursor = database.rawQuery(sql, null)
                    var bestPuzzleNo = 0
                    while (cursor.moveToNext()) {
                        // Each row's PlDA is kept before the status check, so the row that breaks
                        // the loop is itself the baseline.
                        bestPuzzleNo = cursor.getInt(0)
                        val statusValue = cursor.getInt(1)
                        val status = StarLevel.values().firstOrNull { it.level == statusValue }
                        if (status == null || status == StarLevel.NOT_YET)
                            break
                    }
                    baselineMap[level] = bestPuzzleNo
                } finally {
                    cursor?.close()
                }
            }

            val list = mutableListOf<RemoteConfig.PlayDataContainer>()

            // No WHERE or ORDER BY, so every row is read in the table's own order. Indexes 0..24
            // map in order to PlDA..PlDY, matching the container's arguments.
            val sql = String.format(
                "SELECT %s FROM %s ",
                "PlDA , PlDB , PlDC , PlDD , PlDE , PlDF , PlDG , PlDH , PlDI , PlDJ , PlDK , PlDL , PlDM , PlDN , PlDO " +
                        ", PlDP , PlDQ , PlDR , PlDS , PlDT , PlDU , PlDV , PlDW , PlDX , PlDY",
                "play_data_table"
            )
            var cursor: Cursor? = null
            try {
                cursor = database.rawQuery(sql, null)
                while (cursor.moveToNext()) {
                    val ordinalId = cursor.getInt(0)
                    val levelInfoNo = cursor.getInt(1)
                    val statusValue = cursor.getInt(2)
                    val bestTime = cursor.getLong(3)
                    val tryCount = cursor.getInt(4)

                    // Full data only for rows near the first uncleared puzzle of their level
                    val container: RemoteConfig.PlayDataContainer =
                        if (baselineMap[Level.byLevelNo(levelInfoNo)]?.let { baseline ->
                                ordinalId >= baseline - 10
                            } == true) {
                            RemoteConfig.PlayDataContainer(
                                ordinalId,
                                levelInfoNo, statusValue,
                                bestTime, tryCount,
                                cursor.getInt(5), cursor.getLong(6), cursor.getInt(7), cursor.getInt(8),
                                cursor.getInt(9), cursor.getInt(10), cursor.getBlob(11),
                                cursor.getBlob(12), cursor.getBlob(13), cursor.getInt(14), cursor.getInt(15),
                                cursor.getInt(16), cursor.getBlob(17), cursor.getInt(18), cursor.getLong(19),
                                cursor.getInt(20), cursor.getBlob(21), cursor.getBlob(22), cursor.getBlob(23),
                                cursor.getInt(24)
                            )
                        } else {
                            // The trimmed container keeps only the key, kind, status, best time
                            // and try count. Every other field takes a value matching its schema
                            // default, such as NO_MARKER and Long.MAX_VALUE.
                            RemoteConfig.PlayDataContainer(
                                ordinalId,
                                levelInfoNo,
                                statusValue, bestTime, tryCount, 0, 0L, 0, 0, 0, 0, null, null,
                                null, 0, 0, 0, null, MarkerMode.NO_MARKER.value, Long.MAX_VALUE, 0, null, null, null, 0
                            )
                        }
                    list.add(container)
                }
            } finally {
                cursor?.close()
            }

            list
        }
        return runBlocking {
            try {
                deferred.await()
            } catch (e: Throwable) {
                // Any failure is rethrown as a java.util.concurrent.CancellationException whose
                // cause is the original error.
                val exception = CancellationException("playDataContainerList $e")
                exception.initCause(e)
                throw exception
            }
        }
    }

    fun hasClearedLevelType(level: Level): Boolean {
        // True only if the shared set holds this level's kind.
        return clearedLevelTypes.contains(level.kind)
    }

    /**
     * データベースから盤面のプレイデータを読み込み、UI状態を復元します。
     * Loads board play data and restores UI state from the database.
     */
    suspend fun loadPlayData(gameLevel: BaseGameLevel, engine: GameEngine, boardView: BoardView) {
        // Column indexes follow the SELECT list: 0 is PlDL, 1 is PlDM, and so on up to 13 for
        // PlDY. moveToFirst expects a row for this level. With no row, the first get throws, and
        // the error reaches the caller as a MyFatalException.
        val deferred = CoroutineScope(writeDispatcher).async {
            var cursor: Cursor? = null
            try {
                val sql = String.format(
                    "SELECT %s FROM %s WHERE %s = %s", "PlDL , PlDM , PlDN , PlDO , PlDP , PlDQ , PlDR , PlDS , PlDT , " +
                            "PlDU , PlDV , PlDW , PlDX , PlDY", "play_data_table", "PlDA", gameLevel.levelNumber
                )
                cursor = database.rawQuery(sql, null)
                cursor.moveToFirst()

                // MODE
                boardView.loadModes(cursor.getBlob(1))
                // GIVEN
                boardView.loadGivens(cursor.getBlob(0))
                // Undo / (Replay)
                engine.setMoveHistory(cursor.getBlob(2))
                // Index 3 is PlDO.
                engine.undoCount = cursor.getInt(3)

                // PlDP is matched against PendingFlag values, and an unknown value falls back to
                // NONE.
                val replayNextMode = cursor.getInt(4)
                var mode: PendingFlag? = null
                for (entry in PendingFlag.values()) {
                    if (entry.value == replayNextMode) {
                        mode = entry
                        break
                    }
                }
                engine.setPendingMode(mode ?: PendingFlag.NONE)

                // PlDQ equal to 1 sets tutorialDone under the propertyData lock.
                // updateUsedFreeAutoPencilmark writes PlDQ from that same flag.
                val propertyData = App.instance.propertyData
                val v = cursor.getInt(5) == 1
                synchronized(propertyData) {
                    propertyData.tutorialDone = v
                }

                // Each byte of PlDR is used as a cell index into boardView.highlighted. A null
                // blob leaves the highlights as they are.
                val storedBlob = cursor.getBlob(6)
                if (storedBlob != null) {
                    for (index in storedBlob)
                        boardView.highlighted[index.toInt()] = true
                }

                // MARKER
                val storedMarkerMode = MarkerMode.findByValue(cursor.getInt(7))
                // The marker is applied only for a known stored mode, and only if startMarker
                // accepts the time run since PlDT, the marker's start.
                val markerApplied =
                    storedMarkerMode != null && boardView.startMarker(storedMarkerMode, System.currentTimeMillis() - cursor.getLong(8))

                // If PlDU is 1, the technique hint is re-enabled and the three pending sets are
                // not loaded, so hasDoneQueue stays false. Otherwise `or` is not short-circuit, so
                // all three loadPendingSet calls run even after one returns true.
                var hasDoneQueue = false
                // UI techniqueHint
                if (cursor.getInt(9) == 1) {
                    engine.techniqueHintApply = true
                } else {
                    // REQUEST
                    // DeQueue Data
                    hasDoneQueue = engine.loadPendingSet(
                        cursor.getBlob(10),
                        engine.pencilManager.targetCells
                    ) or
                            engine.loadPendingSet(
                                cursor.getBlob(11),
                                engine.pencilManager.highlightCells
                            ) or
                            engine.loadPendingSet(
                                cursor.getBlob(12),
                                engine.pencilManager.excludedCells
                            )
                }

                // The marker's number is restored only when a marker or some pending set was
                // actually loaded.
                if (markerApplied || hasDoneQueue) {
                    // Index 13 is PlDY.
                    boardView.setMarkerValue(cursor.getInt(13))
                }
            } finally {
                cursor?.close()
            }
        }
        try {
            deferred.await()
        } catch (e: Throwable) {
            // Every failure, including a missing row or a bad blob, reaches the caller as a
            // MyFatalException with the cause attached.
            throw MyFatalException("loadPlayData $e", e)
        }
    }

    /**
     * Resets in memory the modes, givens, move history, undo count, pending mode and tutorialDone
     * that loadPlayData restores. It does not touch the database and runs on the caller's thread.
     */
    fun resetGameState(engine: GameEngine, boardView: BoardView) {
        boardView.loadModes(null)
        boardView.loadGivens(null)
        engine.setMoveHistory(null)
        engine.undoCount = 0
        engine.setPendingMode(PendingFlag.NONE)

        val propertyData = App.instance.propertyData
        synchronized(propertyData) {
            propertyData.tutorialDone = false
        }
    }

    @Synchronized
    fun saveGameLevelDataAtGameStart(gameLevel: BaseGameLevel) {
        AppLogger.log2(
            LogLevel.INFO, "PlayData",
            "saveGameLevelDataAtGameStart (gameLevel=${gameLevel}|try=${gameLevel.tryCount}|puzNo=${gameLevel.puzzleNo}) "
        )

        pendingValues.clear()

        pendingValues.put("PlDE", gameLevel.tryCount)
        pendingValues.put("PlDF", gameLevel.puzzleNo)
        pendingValues.put("PlDG", gameLevel.elapsedTime)
        pendingValues.put("PlDH", gameLevel.autoPencilCount)
        pendingValues.put("PlDI", gameLevel.checkMistakeCount)
        pendingValues.put("PlDJ", gameLevel.markerCount)
        pendingValues.put("PlDK", gameLevel.techniqueHintCount)
        // The copy is what the launched job uses, so a later synchronized call may clear
        // pendingValues without changing this write.
        val values = ContentValues(pendingValues)

        val ordinalId = gameLevel.levelNumber
        val levelInfoNo = gameLevel.levelInfo.levelNo
        // Fire-and-forget: the caller is never told whether the write succeeded. The count and the
        // insert or update run as one job on the single writer thread, so no other write from this
        // class can run between them.
        CoroutineScope(writeDispatcher).launch {
            var cursor: Cursor? = null
            try {
                // Insert or update
                val sql =
                    String.format(
                        "SELECT COUNT(*) FROM %s WHERE %s = %s",
                        "play_data_table",
                        "PlDA",
                        ordinalId
                    )
                cursor = database.rawQuery(sql, null)
                cursor.moveToLast()
                if (cursor.getLong(0) == 0L) {
                    // Insert
                    values.put("PlDA", ordinalId)
                    values.put("PlDB", levelInfoNo)
                    if (database.insert("play_data_table", null, values) == -1L) {
                        val msg = "PlayData.InsertOrUpdateTask insert invalidate. ordinalId:$ordinalId|$values"
                        val exception = RuntimeException(msg)
                        AppLogger.log2(LogLevel.WARN, "PlayData", msg)
                        AppLogger.reportFatal(exception)
                    }
                } else {
                    // Update
                    val args = arrayOf(ordinalId.toString())
                    // An update changes only the seven staged columns and leaves PlDA, PlDB and
                    // the board blobs as stored. Failures are logged and reported, never thrown.
                    if (database.update("play_data_table", values, "PlDA = ?", args) <= 0) {
                        val msg = "PlayData.InsertOrUpdateTask invalidate. ordinalId:$ordinalId|$values"
                        val exception = RuntimeException(msg)
                        AppLogger.log2(LogLevel.WARN, "PlayData", msg)
                        AppLogger.reportFatal(exception)
                    }
                }
            } finally {
                cursor?.close()
            }
        }
    }

    @Synchronized
    fun updateUsedFreeAutoPencilmark(gameLevel: BaseGameLevel) {
        pendingValues.clear()
        // PlDQ stores tutorialDone as 1 or 0, the value loadPlayData reads back into propertyData.
        pendingValues.put("PlDQ", if (App.instance.propertyData.tutorialDone) 1 else 0)

        val values = ContentValues(pendingValues)
        val ordinalId = gameLevel.levelNumber
        CoroutineScope(writeDispatcher).launch {
            // This runs after any writes queued earlier. If the level has no row yet, nothing is
            // written and a fatal report is sent.
            updateOrdinalRow(values, ordinalId)
        }
    }

    /**
     * Replaces the table with the rows from the cloud; false when that failed.
     */
    fun renewPlayDataContainerList(list: List<RemoteConfig.PlayDataContainer>): Boolean =
        PlayDataCloudRenewJob(this, list).run()

    /**
     * Returns every distinct nonzero PlDF puzzle number. The SQL excludes 0, and the HashSet
     * collapses duplicates. On failure the stack trace is logged and null is returned, which
     * callers can tell apart from an empty set when no row has a puzzle.
     */
    suspend fun wipPuzzleNoList(): Set<Int>? {
        val deferred = CoroutineScope(writeDispatcher).async {
            val list = HashSet<Int>()

            val sql =
                String.format("SELECT %s FROM %s WHERE %s <> %s ", "PlDF", "play_data_table", "PlDF", 0)

            var cursor: Cursor? = null
            try {
                cursor = database.rawQuery(sql, null)
                while (cursor.moveToNext()) {
                    list.add(cursor.getInt(0))
                }
            } finally {
                cursor?.close()
            }

            list
        }
        return try {
            deferred.await()
        } catch (e: Throwable) {
            AppLogger.log2(LogLevel.INFO, "PlayData", "getWipPuzzleNoList:" + DateFormatter.stackTrace(e))
            null
        }
    }
}
