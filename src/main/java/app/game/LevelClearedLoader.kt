/*
 * Recounts the shared per-level totals in PlayData from the rows whose PlDC is at least 1, and
 * records GameLevel types for tutorial rows. Each banner then gets its level's count as a
 * percentage of the level's limit. Returns the banner whose level is stored under PrKG.
 */
package app.game

import android.database.Cursor
import app.level.Level
import app.level.ProgressBanner
import app.sudoku.GameLevel
import com.talderix.MyFatalException
import com.talderix.easysudokupro.core.Pref
import com.talderix.firebase.AppLogger

internal fun loadLevelCleared(playData: PlayData, banners: List<ProgressBanner>): ProgressBanner {

    // Clearing both shared caches first makes a repeat call recount instead of adding to old
    // totals.
    PlayData.levelIndexCache.clear()
    PlayData.clearedLevelTypes.clear()
    val sql: String = String.format("SELECT %s FROM %s WHERE %s >= %s",
            "PlDB , PlDA", "play_data_table", "PlDC", 1)
    val cursor: Cursor = playData.database.rawQuery(sql, null)
    try {
        while (cursor.moveToNext()) {
            val levelId: Int = cursor.getInt(0)
            PlayData.levelIndexCache.put(
                    levelId, PlayData.levelIndexCache.get(levelId)+1)
            val level: Level? = Level.byLevelNo(levelId)
            if (level === Level.TUTORIAL) {
                val typeId: Int = cursor.getInt(1)
                val type: GameLevel? = GameLevel.findByValue(typeId)
                if (type != null) {
                    PlayData.clearedLevelTypes.add(type)
                } else {
                    val e = MyFatalException("Tutorial.getTutorial() return null. ordinalId:" + typeId)
                    AppLogger.reportFatal(e)
                }
            }
        }
        val tutorial: Level? = Level.byLevelNo(Pref.getInt("PrKG", Level.TUTORIAL.levelNo))
        // Falls back to the first banner if none matches; an empty list throws here.
        var topLevel: ProgressBanner = banners[0]
        for (o: ProgressBanner in banners) {
            val levelCount: Int = PlayData.levelIndexCache.get(o.level.levelNo)
            // For example, 15 rows against a limit of 60 give 25.0.
            o.setProgress(levelCount.toFloat() * 100 / o.level.limit)
            if (o.level === tutorial) {
                topLevel = o
            }
        }
        return topLevel
    } finally {
        cursor.close()
    }
}
