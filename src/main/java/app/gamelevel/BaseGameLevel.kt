/*
 * Holds one selectable level's fixed settings from the constructor plus mutable progress counters,
 * and draws as a vertical button from the shared asset sheet. Progress is loaded through
 * restoreState, while formatDescription, getIdentifier and toString derive text from the level's
 * own fields.
 */
package app.gamelevel

import android.content.Context
import layout.Layout.Orientation
import app.level.Level
import app.sudoku.GameKind
import app.sudoku.MarkerMode
import app.sudoku.Pattern2
import app.sudoku.PendingFlag
import app.sudoku.StarLevel
import app.ui2.BitmapButton
import gfx.Assets
import java.util.Locale

abstract class BaseGameLevel(
    context: Context,
    width: Float,
    height: Float,
    val levelInfo: Level,
    val levelIndex: Int,
    val levelNumber: Int,
    val layoutType: Pattern2 ,
    val displayMode: GameKind ,
    val seed: Long ,
    val showHints: Boolean ,
    val showTimer: Boolean ,
    val showMarkers: Boolean ,
    markerModeValid: MarkerMode ,
    val showErrors: Boolean ,
) : BitmapButton(
    context,
    0f,
    0f,
    width,
    height,
    Orientation.VERTICAL,
    Assets.COMMON,
) {
    val markerMode: MarkerMode = markerModeValid
    var state: PendingFlag = PendingFlag.PENDING1
    var status: StarLevel = StarLevel.NOT_YET
    var bestTime : Long = Long.MAX_VALUE
    var puzzleNo:  Int = 0
    var elapsedTime: Long = 0L
    var tryCount: Int = 0
    var autoPencilCount: Int = 0
    var checkMistakeCount: Int = 0
    var markerCount: Int = 0
    var techniqueHintCount: Int = 0
    var clearTime: Long = Long.MAX_VALUE
    var clearStar: StarLevel = StarLevel.NOT_YET
    var gainedStars:  Int = 0
    /**
     * GameLevelData.setUpGameLevels links this to the following list entry and sets it to null on
     * the last one.
     */
    var nextLevel: BaseGameLevel? = null

    /**
     * Delegates the text to displayMode and passes this level along, using the device's default
     * locale.
     */
    fun formatDescription(): String = displayMode.getName(
        context = context,
        locale = Locale.getDefault(),
        gameLevel = this,
    )

    /**
     * Saved counters are restored, but clearTime, clearStar and gainedStars always go back to
     * their initial values. state and nextLevel are not touched.
     */
    fun restoreState(
        status: StarLevel,
        bestTime: Long,
        puzzleNo: Int,
        elapsedTime: Long,
        tryCount: Int,
        autoPencilCount: Int,
        checkMistakeCount: Int,
        markerCount: Int,
        techniqueHintCount: Int,
    ) {
        this.status = status
        this.bestTime = bestTime
        this.puzzleNo = puzzleNo
        this.elapsedTime = elapsedTime
        this.tryCount = tryCount
        this.autoPencilCount = autoPencilCount
        this.checkMistakeCount = checkMistakeCount
        this.markerCount = markerCount
        this.techniqueHintCount = techniqueHintCount
        this.clearTime = Long.MAX_VALUE
        this.clearStar = StarLevel.NOT_YET
        this.gainedStars = 0
    }

    fun getIdentifier(): String {
        val no = levelInfo.levelNo
        // Pads the number to four digits with US locale digits, so levelNo 3 and levelNumber 42
        // give "3-0042". Five-digit numbers are kept whole: 12345 gives "3-12345".
        val idx = String.format(Locale.US, "%04d", this.levelNumber)
        return "$no-$idx"
    }

    /**
     * Unpadded counterpart of getIdentifier: the same inputs give "3-42".
     */
    override fun toString(): String {
        val no = levelInfo.levelNo
        return "$no-$levelNumber"
    }
}
