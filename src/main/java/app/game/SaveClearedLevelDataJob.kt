/*
 * Holds column values and a row id until run passes them to playData.updateOrdinalRow.
 */
package app.game

import android.content.ContentValues

class SaveClearedLevelDataJob(val playData: PlayData,private val content: ContentValues, private val id: Int) {

    fun run() {
        playData.updateOrdinalRow(content, id)
    }
}
