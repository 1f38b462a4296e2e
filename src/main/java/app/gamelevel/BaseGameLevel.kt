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
    var nextTime : Long = Long.MAX_VALUE
    var stepCount:  Int = 0
    var stepStartTime: Long = 0L
    var errorCount: Int = 0
    var hintCount: Int = 0
    var markCount: Int = 0
    var eraseCount: Int = 0
    var undoCount: Int = 0
    var deadline: Long = Long.MAX_VALUE
    var pendingStatus: StarLevel = StarLevel.NOT_YET
    var repeatCount:  Int = 0
    var nextLevel: BaseGameLevel? = null

    fun formatDescription(): String = displayMode.getName(
        context = context,
        locale = Locale.getDefault(),
        gameLevel = this,
    )

    /**
     * Saved counters are restored, but deadline, pendingStatus and repeatCount always go back to
     * their initial values. state and nextLevel are not touched.
     */
    fun restoreState(
        status: StarLevel,
        nextTime: Long,
        stepCount: Int,
        stepStartTime: Long,
        errorCount: Int,
        hintCount: Int,
        markCount: Int,
        eraseCount: Int,
        undoCount: Int,
    ) {
        this.status = status
        this.nextTime = nextTime
        this.stepCount = stepCount
        this.stepStartTime = stepStartTime
        this.errorCount = errorCount
        this.hintCount = hintCount
        this.markCount = markCount
        this.eraseCount = eraseCount
        this.undoCount = undoCount
        this.deadline = Long.MAX_VALUE
        this.pendingStatus = StarLevel.NOT_YET
        this.repeatCount = 0
    }

    fun getIdentifier(): String {
        val no = levelInfo.levelNo
        // levelNumber is zero-padded to four digits, so levelNo 3 with levelNumber 27 gives
        // "3-0027". Numbers above 9999 keep all their digits. toString gives the unpadded "3-27".
        val idx = String.format(Locale.US, "%04d", this.levelNumber)
        return "$no-$idx"
    }

    override fun toString(): String {
        val no = levelInfo.levelNo
        return "$no-$levelNumber"
    }
}
