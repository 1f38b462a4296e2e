/*
 * Builds the level-select entries for one Level from a bundled SQLite file, one row per entry,
 * creating GridCell for the tutorial and NumberGameLevel otherwise. The row count is checked
 * against level.limit: surplus rows are reported and dropped, and missing rows are reported and
 * padded with filler entries. The entries are then chained through nextLevel and handed to the
 * app's play data, and the result of attachPlayData is returned. The cursor and database are
 * closed in a finally block whether building succeeds or throws.
 */
package app.gamelevel

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import app.database.DatabaseHelper
import app.font.FontScript
import app.level.Level
import app.log.LogLevel
import app.sudoku.Pattern2
import com.talderix.MyFatalException
import com.talderix.easysudokupro.core.App
import com.talderix.firebase.AppLogger
import java.io.File
import java.util.Locale

class GameLevelData {
    companion object {
        @JvmField
        val sqliteDirectory = "sqlite${File.separator}"
    }

    /**
     * Reads the levels of [level] from its bundled database into [data],
     * links each level to the next one and attaches the play data.
     */
    suspend fun setUpGameLevels (
        context: Context,
        typeface: Typeface,
        numericType: FontScript,
        level: Level,
        data: MutableList<BaseGameLevel>,
        screenWidth: Int,
        screenHeight: Float,
    ): BaseGameLevel {
        // Every entry built here, filler entries included, uses the BASIC layout.
        val layoutType: Pattern2 = Pattern2.BASIC
        val isTutorial = (level == Level.TUTORIAL)
        var cursor: Cursor? = null
        var wrk_db: SQLiteDatabase? = null
        try {
            // Pads levelNo to three digits, so levelNo 7 names "level007.db" and passes
            // "sqlite/level007.zip" to the helper.
            val levelNo: String = String.format(Locale.US, "%03d", level.levelNo)
            val sqliteName: String = "level$levelNo.db"
            val sqliteZip: String = "${sqliteDirectory}level$levelNo.zip"
            val dbHelper = DatabaseHelper(App.instance, sqliteName, 1103, sqliteZip)
            wrk_db = dbHelper.readableDatabase
            AppLogger.log2(LogLevel.INFO, "GameLevelData", "DB path:" + wrk_db.path + " version:" + wrk_db.version)
            // Values are read back by column index 0 to 2, so the order of GlDA, GlDB and GlDC in
            // the select list must stay fixed.
            val query = String.format(
                (
                        "SELECT %s " +
                                "FROM %s " +
                                "ORDER BY %s ASC")
                ,
                "GlDA , GlDB , GlDC",
                "game_level_data_table", "GlDA" )
            cursor = wrk_db.rawQuery(query, null)
            var levelCount = 0
            while (cursor.moveToNext()) {
                // The check runs before a row is read, so no more than level.limit rows become
                // entries. The first surplus row is reported once and the loop stops.
                if (level.limit <= levelCount) {
                    val throws = MyFatalException("GameLevelDB has more then the number of questions the level was expected. :$levelNo")
                    AppLogger.reportSolo(throws)
                    break
                }
                val colIdx1 = cursor.getInt(0)
                val colIdx2 = cursor.getInt(1)
                val colIdx3 = cursor.getInt(2)
                // The tutorial maps GlDA to both level_number and identifier and GlDB to level_id.
                // Other levels map GlDA to levelIndex and GlDB to levelNumber. GlDC becomes the
                // seed in both cases.
                val gameLevel: BaseGameLevel = if (isTutorial) {
                    GridCell(
                        context = context,
                        typeface = typeface,
                        level = level,
                        level_number = colIdx1,
                        identifier = colIdx1,
                        level_id = colIdx2,
                        unit = screenWidth.toFloat(),
                        offset = screenHeight,
                        seed = colIdx3.toLong(),
                        pattern = layoutType,
                    )
                } else {
                    // position is the entry's 0-based place in the list, which NumberGameLevel
                    // turns into its grid slot.
                    NumberGameLevel(
                        context = context,
                        numericType = numericType,
                        level = level,
                        levelIndex = colIdx1,
                        levelNumber = colIdx2,
                        gameWidth = screenWidth.toFloat(),
                        gameHeight = screenHeight,
                        position = levelCount,
                        seed = colIdx3.toLong(),
                        layoutType = layoutType,
                    )
                }
                data.add(gameLevel)
                levelCount++
            }
            // This is reached only with fewer rows than the limit, because the surplus check stops
            // at exactly the limit.
            if (level.limit != levelCount) {
                val throws =
                    MyFatalException("GameLevelDB has less then the number of questions the level was expected. :$levelNo")
                AppLogger.reportSolo(throws)
                // A short table is padded up to level.limit. Each filler continues the previous
                // entry's index and number by one (from 1 when the table is empty) and uses a
                // fixed seed.
                var idx = levelCount
                while (idx < level.limit) {
                    // For example, if the table ends after an entry with index 39 and number 120,
                    // the next filler gets 40 and 121, then 41 and 122.
                    val baseGameLevel = data.getOrNull(idx - 1)
                    val levelIndex = (baseGameLevel?.levelIndex ?: 0) + 1
                    val levelNumber = (baseGameLevel?.levelNumber ?: 0) + 1
                    val quiz = levelNumber
                    val seed = 480000L
                    data.add(
                        if (isTutorial) GridCell(
                            context = context,
                            typeface = typeface,
                            level = level,
                            level_number = levelIndex,
                            identifier = levelIndex,
                            level_id = quiz,
                            unit = screenWidth.toFloat(),
                            offset = screenHeight,
                            seed = seed,
                            pattern = layoutType,
                        ) else NumberGameLevel(
                            context = context,
                            numericType = numericType,
                            level = level,
                            levelIndex = levelIndex,
                            levelNumber = quiz,
                            gameWidth = screenWidth.toFloat(),
                            gameHeight = screenHeight,
                            position = idx,
                            seed = seed,
                            layoutType = layoutType,
                        )
                    )
                    ++idx
                }
            }

            // Set NEXT link.
            val sz1 = data.size - 1
            // Needs at least two entries. Each entry except the last points at its successor, so
            // with 3 entries 0 links to 1 and 1 links to 2.
            if (0 < sz1) {
                var idx = 0
                while (true) {
                    data[idx].nextLevel = data[idx + 1]
                    if (++idx >= sz1) break
                }
            }
            // Also covers a single-entry list, where the loop above is skipped.
            data[data.size - 1].nextLevel = null

            val element = App.instance.playData.attachPlayData(data)
            return element
        } finally {
            cursor?.close()
            wrk_db?.close()
        }
    }
}
