/*
 * Builds each playable level's puzzle list through GameLevelData and checks its length and the
 * uniqueness of the level numbers across all levels. It then records a two-star clear through the
 * play data's write job and rebuilds the list to see where it lands. A second case seeds a level
 * database with an empty table and checks that the list is still filled to the limit. Both cases
 * share the App instance, so its play data carries over between the calls in a test.
 */
package app.gamelevel

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import app.font.FontScript
import app.game.SaveClearedLevelDataJob
import app.level.Level
import app.sudoku.StarLevel
import com.talderix.easysudokupro.core.App
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameLevelDataTest {
    private val app = App.instance

    /**
     * Fills data with the level's entries and returns the entry the list is positioned on; every
     * check below compares against both.
     */
    private fun levels(level: Level, data: MutableList<BaseGameLevel>) = runBlocking {
        GameLevelData().setUpGameLevels(app, Typeface.DEFAULT, FontScript.STANDARD, level, data, 1080, 1920f)
    }

    /** Every level's database holds its rows; after a cleared puzzle the list stays on it and the next one is the one to try. */
    @Test
    fun theLevelListHasEveryRowAndTheNextPuzzleIsTheOneToTry() {
        val ordinals = HashSet<Int>()
        for (level in Level.PLAYABLE_LEVELS) {
            val data = ArrayList<BaseGameLevel>()
            // The returned entry is the first one, because nothing has been cleared yet in this
            // level.
            val current = levels(level, data)
            assertSame(data[0], current)
            assertEquals(level.name, level.limit, data.size)
            data.forEach { ordinals.add(it.levelNumber) }
        }
        // One level number per row across all levels: if two levels shared a number, the set would
        // come out shorter than the sum of the limits.
        assertEquals(Level.PLAYABLE_LEVELS.sumOf { it.limit }, ordinals.size)

        val data = ArrayList<BaseGameLevel>()
        levels(Level.L02, data)
        val playData = app.playData
        // The start of the game is saved before the clear job runs, in the order a real play
        // follows.
        playData.saveGameLevelDataAtGameStart(data[0])
        // The job is run on the play data's own write dispatcher and awaited, so the rows are
        // written before the list is rebuilt.
        runBlocking(playData.writeDispatcher) {
            SaveClearedLevelDataJob(playData, ContentValues().apply { put("PlDC", StarLevel.STAR_2.level) }, data[0].levelNumber).run()
        }
        val again = ArrayList<BaseGameLevel>()
        val current = levels(Level.L02, again)
        assertSame(again[0], current)
        assertEquals(StarLevel.STAR_2, again[0].status)
        // lastOrdinal points at the second entry's number, the puzzle that follows the cleared
        // one.
        assertEquals(again[1].levelNumber, playData.lastOrdinal)
    }

    /** A level database whose table holds no rows still gives the level's full list, padded from the first puzzle. */
    @Test
    fun anEmptyLevelTableIsPaddedToTheLevelsLimit() {
        // The parent directory is created first, because the database file may be opened before
        // the app has ever made its database folder.
        val file = app.getDatabasePath("level001.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("CREATE TABLE game_level_data_table (GlDA integer, GlDB integer, GlDC integer)")
            // The version is set so that opening the file as the level database takes the table as
            // it stands.
            it.version = 1103
        }
        val data = ArrayList<BaseGameLevel>()
        levels(Level.L01, data)
        assertEquals(Level.L01.limit, data.size)
        // Padded entries take level indexes counting up from 1.
        assertEquals(listOf(1, 2), data.take(2).map { it.levelIndex })
    }
}
