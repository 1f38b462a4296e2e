package app.game

import app.database.DatabaseHelper
import app.sudoku.GameLevel
import com.talderix.easysudokupro.core.App
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TutorialDataTest {
    /** Every tutorial has its page texts, ends on its flagged page, and asks only for cells its puzzle leaves empty. */
    @Test
    fun everyTutorialHasItsPagesOnItsPuzzle() {
        val data = TutorialData()
        App.instance.puzzleData // the app's own copy of puzzleData.db is in place before this reads it
        val puzzles = DatabaseHelper(App.instance, "puzzleData.db", 1, "sqlite/puzzleData.zip").readableDatabase
        for (level in GameLevel.values()) {
            runBlocking { data.loadTutorialDataAsync(level.value, true).await() }
            assertTrue(level.name, data.levelTitleIds.size >= 4)
            data.levelTitleIds.forEach { assertNotEquals(level.name, 0, it) }
            assertEquals(level.name, data.levelTitleIds.size - 1, data.lastPage)
            val clues = puzzles.rawQuery("SELECT PzDD FROM tu_table WHERE PzDC = ?", arrayOf(level.technique.index.toString()))
                .use { it.moveToFirst(); it.getBlob(0) }
            val asked = data.pointedCellIndexes.filterNotNull().flatMap { it.toList() }.map { it.toInt() } +
                data.checkedIndexes.filter { it != -1000 }
            assertTrue(level.name, asked.isNotEmpty())
            asked.forEach { assertEquals(level.name, 0.toByte(), clues[it]) }
        }
    }
}
