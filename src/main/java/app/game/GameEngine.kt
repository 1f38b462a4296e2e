/*
 * Runs the rules of a Sudoku-style game on top of a BoardView: number and pencilmark input, undo
 * and redo, mistake checks, technique hints, completion scoring and saving. User actions arrive
 * through onCellPress, onNumberPress, clearCell, undo and redo. Each change is written to the
 * board and appended to moveHistory as a (cell, move) byte pair; saveGame then snapshots the board
 * into the shared play data, and updateButtonStates restyles the number pad. moveHistory and
 * undoCount are shared by recordMove, undo, redo and saveGame, and undone pairs stay at the end of
 * the list until a new group cuts them off. Step-by-step effects run on main-looper handlers that
 * hold the engine weakly, and completeGame scores the level, writes the cleared state and logs
 * analytics.
 */
package app.game

import android.content.ContentValues
import android.os.Handler
import android.os.Looper
import android.os.Message
import app.screen.AdapterFactory
import app.logging.FlurryLog
import app.level.Level as LevelCategory
import app.render.board.ParticleSystem as Effects
import app.settings.BoardSizesHolder
import app.settings.GameConst
import app.gamelevel.BaseGameLevel
import app.log.LogLevel
import app.sudoku.GameKind
import app.sudoku.GameState
import app.sudoku.MarkerMode
import app.sudoku.PendingFlag
import app.sudoku.StarLevel as StarRating
import app.sudoku.Toggle
import app.particle.ParticleEmitter as Particle
import com.talderix.firebase.AppLogger.LogHelper as ErrorReporter
import app.solver.PuzzleRecord
import app.solver.TechniqueSolver
import app.sound.SoundEffect
import gfx.Assets as Textures
import app.text.Anchor
import app.animation.Easing
import app.game.StyledGameButton as PadButton
import app.util.DateFormatter
import com.talderix.FirebaseToken
import com.talderix.MyException
import com.talderix.MyFatalException
import com.talderix.easysudokupro.R
import com.talderix.easysudokupro.core.AnalyticsEvent
import com.talderix.easysudokupro.core.App
import com.talderix.easysudokupro.core.Pref
import com.talderix.firebase.AppLogger
import kotlinx.coroutines.Dispatchers as q0_2
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.graphics.Rect2
import app.level.Level
import app.property.PropertyData
import app.render.board.ParticleSystem
import app.particle.ParticleEmitter
import app.sudoku.SolveStep
import app.sudoku.StarLevel
import app.text.WrappedText
import gfx.Assets
import gfx.CommonSheet
import gfx.ParticleSheet
import kotlinx.coroutines.Dispatchers
import texture.Texture

/**
 * Board arrays are indexed 0 until board.cellCount in row-major order with board.size cells per
 * row, so a cell's row is index / size and its column is index % size.
 */
class GameEngine(
    val view: GameScreen,
    val board: BoardView,
    val gameState: LevelCompleteScreen,
    val flow: GameEffectScreen,
    val hintHelper: TutorialScreen,
    val pencilManager: MarkerPanel,
) : Refreshable, Zone2, BoardView.OnMarkerChangeListener {
    /**
     * lateinit: completeGame calls onLevelCleared on it, so it must be set before any level can
     * end, or the access throws UninitializedPropertyAccessException.
     */
    lateinit var _onLoadAds: AdapterFactory

    /**
     * The solution, one byte per cell; isSolved, findMistakes and the tutorial step in inputNumber
     * compare board.values with it cell by cell.
     */
    val answer: ByteArray = ByteArray(board.cellCount)
    /**
     * Move log of byte pairs: a signed cell byte (index + 1), then a move byte. number*10 places a
     * value, 0 clears one, number*10 + pen id sets a mark, and the negated number*10 + old pen id
     * erases a mark. Consecutive pairs whose cell bytes share a sign form one group, which undo
     * and redo treat as a single step. Both bytes must fit a Byte, so index + 1 and number*10 + id
     * must stay within 127.
     */
    val moveHistory: MutableList<Byte> = ArrayList()
    /**
     * Number of pairs at the end of moveHistory that are undone; they stay in the list for redo
     * until recordMove starts a new group and drops them.
     */
    var undoCount: Int = 0
    /**
     * Scratch counts reused by updateButtonStates: slot v holds how many cells show value v, and
     * slot 0 holds the empty ones.
     */
    val candidateCounts = IntArray(board.size + 1)
    /**
     * When ON, a number is chosen first and cell taps apply it (onCellPress); when OFF, a cell is
     * chosen first and number taps fill it (onNumberPress).
     */
    var autoPencilMode: Toggle = Toggle.OFF
    /**
     * Pen used for new marks; NONE makes inputNumber place values instead of toggling marks.
     */
    var pendingMode: PendingFlag = PendingFlag.NONE
    var initialPendingMode: PendingFlag = PendingFlag.PENDING1
    /**
     * In the number-first mode, makes a cell tap clear the cell instead of entering markerValue;
     * onNumberPress turns it off again.
     */
    var eraseMode: Boolean = false
    /**
     * Set by setAutoCheck; in findMistakes it also counts empty cells without marks as mistakes.
     */
    var checkMistakes: Boolean = false
    /**
     * Set by the callers of completeGame, not by completeGame itself; onCellPress, onNumberPress,
     * startTutorial and inputNumber check it so a level is only completed once.
     */
    var gameEnded: Boolean = false
    /**
     * Read by countDownStart to pause and show a technique hint as soon as play starts.
     */
    var techniqueHintApply: Boolean = false
    /**
     * Set by loadPendingSet after a saved cell set was restored; countDownStart then shows the
     * technique panel.
     */
    var hasSavedPending: Boolean = false
    /**
     * When true, or while the tutorial is active, applyNumberToRegion also erases the placed
     * number's marks from the peer cells.
     */
    var showMistakes: Boolean = true

    /**
     * Returns the board to its starting puzzle: user entries (givens) are wiped, each shown value
     * goes back to the clue in markers, every mark is cleared, and history and undoCount are
     * emptied so neither undo nor redo stays enabled.
     */
    fun resetBoard() {
        for (i in 0 until board.cellCount) {
            board.givens[i] = 0
            board.values[i] = board.markers[i]
            for (m in 1..board.size) {
                board.modes[i][m - 1] = PendingFlag.NONE
            }
        }
        // -100 is the no-cell sentinel used for focusIndex and cursorIndex throughout; setting it
        // hides the focus.
        board.focusIndex = -100

        moveHistory.clear()
        undoCount = 0
        updateButtonStates()
    }

    /**
     * Dumps the level and the solver's whole grid into one message, so a hint the solver could not
     * explain can be looked at later.
     */
    fun reportSolverError(
        gameLevel: BaseGameLevel,
        puzzleRecord: PuzzleRecord,
        message: String,
    ) {
        // Every line of this report goes out at INFO level.
        val level = LogLevel.INFO
        // The MyException is thrown and caught right away so that it carries a stack trace to the
        // crash reporters; any other failure while building the text lands in the same catch and
        // is reported instead.
        try {
            val sb = StringBuilder()
            val cells = puzzleRecord.cellCount
            sb.append("Heuristic Solver Error!!!! ")
            sb.append(message)
            sb.append("{")
            sb.append("gameLevel:").append(gameLevel)
            sb.append("|puzzleNo:").append(gameLevel.puzzleNo)
            sb.append("|difficulty:").append(gameLevel.levelInfo.endBoard)
            sb.append("|expect:").append(gameLevel.levelInfo.endBoard.maxTechnique)
            sb.append("}")
            sb.append("{")
            sb.append(" cellAll:")
            // Each section has cellCount comma-separated entries, for example 81 on a 9 by 9 grid.
            for (i in 0 until cells) {
                sb.append(puzzleRecord.values[i]).append(",")
            }
            sb.append(" cellShape:")
            for (i in 0 until cells) {
                sb.append(puzzleRecord.shapes[i]).append(",")
            }
            sb.append(" cellColor:")
            for (i in 0 until cells) {
                sb.append(puzzleRecord.colors[i]).append(",")
            }
            sb.append(" pending:")
            for (i in 0 until cells) {
                sb.append(puzzleRecord.pendingText(i)).append(",")
            }
            sb.append("} EOF")
            throw MyException(sb.toString())

        } catch (e: Exception) {
            AppLogger.helper.log(level, "CrashCompensation", "%%% " + message + " %%%")
            AppLogger.helper.log(level, "CrashCompensation", DateFormatter.stackTraceOf(e))
            val token = FirebaseToken.createToken("Paste this Token to list.", 1103)
            val tokenPayload = FirebaseToken("", token, "").payload
            AppLogger.helper.report(level, "ReportCrash", tokenPayload)
            AppLogger.helper.sendCrash(e)
            AppLogger.crashReported = true
            FlurryLog.logError("", "Heuristic Solver Error!!!!", e)
        }
    }

    /**
     * Restyles each number button from how often its number appears on the board, and enables undo
     * and redo from the state of the history.
     */
    fun updateButtonStates() {
        val whiteBg = PadButton.ButtonStyle.WHITE
        val grayBg = PadButton.ButtonStyle.GRAY

        val counts = candidateCounts
        // counts is the same array as candidateCounts, so it must be zeroed here; without the
        // fill, counts would add up across calls.
        java.util.Arrays.fill(counts, 0)
        for (i in 0 until board.cellCount) {
            for (e in 0 until board.size + 1) {
                if (board.values[i].toInt() == e) {
                    candidateCounts[e]++
                }
            }
        }

        // Example on a 9 by 9 board: 8 copies of 5 leave its button white, 9 turn it gray because
        // all are placed, and 10 turn it red, since at least one row then holds 5 twice.
        for (number in 1 until counts.size) {
            if (counts[number] > board.size) {
                view.setNumberButtonStyle(number, PadButton.ButtonStyle.RED)
            } else if (counts[number] == board.size) {
                view.setNumberButtonStyle(number, grayBg)
            } else {
                view.setNumberButtonStyle(number, whiteBg)
            }
        }
        // Undo is live while some pair is not undone (size > undoCount*2), and redo while at least
        // one pair is undone. Example: 6 bytes with undoCount 1 leave both live, while undoCount 3
        // leaves only redo.
        view.undoButton.applyStyle(if (moveHistory.size > undoCount * 2) whiteBg else grayBg)
        view.redoButton.applyStyle(if (moveHistory.size > 0 && undoCount > 0) whiteBg else grayBg)
    }

    /**
     * Replaces the log with saved pairs; null yields an empty log. undoCount is not touched here
     * and must agree with the list, since undo and redo locate pairs from the end by undoCount*2.
     */
    fun setMoveHistory(list: ByteArray?) {
        moveHistory.clear()

        if (list == null) {
            return
        }

        for (move in list) {
            moveHistory.add(move)
        }
    }

    /**
     * Stores the flag; with saveAsDefault it is also written to preferences under the key PrKC.
     */
    override fun setAutoCheck(enabled: Boolean, saveAsDefault: Boolean) {
        checkMistakes = enabled
        if (saveAsDefault) {
            Pref.putBoolean("PrKC", enabled)
        }
    }

    /**
     * Copies saved bytes into cols as ints. Null or empty input returns false and leaves cols
     * untouched; otherwise cols is replaced and hasSavedPending is set, so countDownStart shows
     * the panel.
     */
    fun loadPendingSet(rows: ByteArray?, cols: MutableSet<Int>): Boolean {
        if (rows == null || rows.isEmpty()) {
            return false
        }
        cols.clear()
        for (z in rows) {
            cols.add(z.toInt())
        }
        hasSavedPending = true
        return true
    }

    /**
     * Switches the pen and swaps the pencil button's icon and active state; any pen other than
     * NONE turns pencil input on.
     */
    @JvmName("applyPendingMode") // pendingMode's own setter has the JVM name setPendingMode
    fun setPendingMode(mode: PendingFlag) {
        pendingMode = mode
        val active = mode != PendingFlag.NONE
        view.pencilButton.setIcon(if (active) view.pencilOnIcon else view.pencilOffIcon)
        view.pencilButton.isActive = active
    }

    /**
     * Undoes the newest group of pairs that are not undone, walking backward while the cell bytes
     * keep the sign of the first one. It then moves the focus to what the group before it left
     * behind.
     */
    fun undo() {
        var done = false
        if (moveHistory.size <= undoCount * 2) return
        // idx is the move byte of the newest pair that is not undone, and idx - 1 is its cell
        // byte; the cell is the absolute cell byte minus 1, and the number is the tens digit of
        // the move.
        var idx = moveHistory.size - 1 - undoCount * 2

        var prevShape = moveHistory[idx - 1] > 0
        var prevCell = Math.abs(moveHistory[idx - 1].toInt()) - 1
        var prevByte = moveHistory[idx].toInt()
        var prevNumber = Math.abs(prevByte) / 10 % 10
        val prevColor = moveHistory[idx - 1] > 0
        // Undo every move of the same group (moves of one group share the sign of their cell byte)
        while (true) {
            if (prevShape != prevColor) {
                done = false
                break
            }
            // firstOrNull gives null for a last digit that matches no PendingFlag id; that case is
            // reported as fatal below and nothing is changed.
            val myPen = PendingFlag.values().firstOrNull { it.id == Math.abs(prevByte) % 10 }
            // A move whose last digit matches NONE is a value entry or clear; its undo scans back
            // pair by pair for the latest earlier value move on the same cell. Example: in [5, 50,
            // -5, 70], undoing (-5, 70) finds (5, 50) two pairs back, so cell 4 returns to 5; with
            // no earlier entry the cell becomes empty.
            if (myPen == PendingFlag.NONE) {
                var preStartingValue = 0
                var i = 2
                while (i < idx) {
                    val b = Math.abs(moveHistory[idx - 1 - i].toInt()) - 1
                    val pennedNumber = Math.abs(moveHistory[idx - i].toInt())
                    if (b == prevCell && pennedNumber % 10 == 0) {
                        preStartingValue = pennedNumber / 10 % 10
                        break
                    }
                    i += 2
                }
                board.setValue(prevCell, preStartingValue) // undoは消去した状態になる。つまり preStartingValueがない場合は消去
            } else if (prevByte > 0) {
                board.setMode(prevCell, prevNumber, PendingFlag.NONE)
            } else if (myPen == null) {
                AppLogger.helper.recordFatal(MyFatalException("undo myPen is null !!"))
            } else {
                board.setMode(prevCell, prevNumber, myPen)
            }
            undoCount++
            idx = moveHistory.size - 1 - undoCount * 2
            // The log always has an even size, so idx is odd; it only drops to -1 once every pair
            // is undone.
            if (idx <= 0) {
                done = true
                break
            }
            prevShape = moveHistory[idx - 1] > 0
            prevCell = Math.abs(moveHistory[idx - 1].toInt()) - 1
            prevByte = moveHistory[idx].toInt()
            prevNumber = Math.abs(prevByte) / 10 % 10
        }
        // With the whole log undone, the focus is hidden and no number is selected.
        if (done) {
            board.focusIndex = -100
            board.markerValue = 0
        } else {
            // The cursor is hidden when the preceding group entered several numbers
            var adjacentUndoCount = undoCount
            // seq starts at the newest pair left after the undo, which is the last pair of the
            // preceding group; the loop counts that group's added marks, and two or more mean a
            // bulk fill, so focus and number are cleared.
            var seq = moveHistory.size - 1 - adjacentUndoCount * 2
            if (seq > 0) {
                var currShape = moveHistory[seq - 1] > 0
                var pennedByte = moveHistory[seq].toInt()
                var pen = PendingFlag.values().firstOrNull { it.id == Math.abs(pennedByte) % 10 }
                var count = 0
                while (currShape == prevShape && pen != PendingFlag.NONE) {
                    if (pennedByte > 0) {
                        count++
                    }
                    if (count > 1) {
                        break
                    }
                    adjacentUndoCount++
                    seq = moveHistory.size - 1 - adjacentUndoCount * 2
                    if (seq <= 0) {
                        break
                    }
                    currShape = moveHistory[seq - 1] > 0
                    pennedByte = moveHistory[seq].toInt()
                    pen = PendingFlag.values().firstOrNull { it.id == Math.abs(pennedByte) % 10 }
                }
                if (count > 1) {
                    prevCell = -100
                    prevByte = 0
                }
            }
            // An erase byte is negative and selects no number; otherwise markerValue becomes the
            // tens digit of the pair the focus now sits on.
            if (prevByte < 0) prevByte = 0
            board.focusIndex = prevCell
            board.markerValue = prevByte / 10 % 10
        }

        // Undoing can change which entries are wrong, so stale mistake highlights are dropped
        // before the state is saved.
        clearImpossibleMarks()
        saveGame()
        updateButtonStates()
        // After an undo, number highlighting follows the number-first mode.
        view.setHighlightEnabled(if (autoPencilMode == Toggle.ON) true else false)
    }

    /**
     * Keeps a mistake highlight only where findMistakes still reports a mistake. findMistakes
     * returns null only when includeNonCandidate is false, so with true the record is always
     * present here.
     */
    fun clearImpossibleMarks() {
        // マークを消す処理を入れる
        val highlightedIndices = board.getHighlightedIndices()
        if (highlightedIndices != null) {
            val record = findMistakes(gameState.gameLevel, true)
            if (record != null) {
                val mistakes = record.mistakes
                for (i in highlightedIndices) {
                    if (!mistakes[i.toInt()]) {
                        board.highlighted[i.toInt()] = false
                    }
                }
            }
        }
    }

    /**
     * Ordinals 0, 1 and 2 pick lineMarkerNone, lineMarkerBasic and lineMarkerSync as the marker
     * button icon; any other ordinal throws. The button counts as active for every mode except
     * NO_MARKER.
     */
    override fun onMarkerChanged(newLevel: MarkerMode) {
        val active = newLevel != MarkerMode.NO_MARKER
        when (newLevel.ordinal) {
            0 -> view.lineMarkerNone
            1 -> view.lineMarkerBasic
            2 -> view.lineMarkerSync
            else -> throw NoWhenBranchMatchedException()
        }.apply {
            view.markerButton.setIcon(this)
            view.markerButton.setMarkerActive(active)
        }
    }

    override fun setGameStatus(state: GameState, createdAt: Long) {
        gameState.changeState(state, createdAt)
    }

    /**
     * Stores the flag that gates pencilmark erasure in applyNumberToRegion; with saveAsDefault it
     * is also written under the key PrKB.
     */
    override fun setShowMistakes(v: Boolean, saveAsDefault: Boolean) {
        showMistakes = v
        if (saveAsDefault) {
            Pref.putBoolean("PrKB", v)
        }
    }

    override fun resetTimer() {
        board.onReset()
    }

    /**
     * persist only dismisses the effect screen; the play state itself is written by saveGame.
     */
    override fun persist() {
        flow.dismiss()
    }

    /**
     * Snapshots the play state into the shared ContentValues of playData and writes it from a
     * coroutine. The lock on playData keeps this from interleaving with completeGame, which clears
     * and fills the same object.
     */
    override fun saveGame() {
        val gameLevel = gameState.gameLevel
        gameLevel.elapsedTime = gameState.elapsedTime
        val playData = App.instance.playData
        synchronized(playData) {
            playData.contentValues.clear()
            // Only user entries (givens) are saved here, not the shown values.
            val cellValues = ByteArray(board.cellCount)
            for (i in board.givens.indices) {
                cellValues[i] = board.givens[i]
            }
            playData.contentValues.put("PlDL", cellValues)
            // Marks are flattened per cell: byte size*i + n holds the pen id of number n + 1 in
            // cell i. Example on 9 by 9: number 3 of cell 10 is byte 92.
            val modeBytes = ByteArray(board.cellCount * board.size)
            for (i in board.modes.indices) {
                for (n in board.modes[i].indices) {
                    modeBytes[board.size * i + n] = board.modes[i][n].id.toByte()
                }
            }
            playData.contentValues.put("PlDM", modeBytes)
            val history = ByteArray(moveHistory.size)
            for (i in 0 until moveHistory.size) {
                history[i] = moveHistory[i]
            }
            playData.contentValues.put("PlDN", history)
            playData.contentValues.put("PlDO", undoCount)
            playData.contentValues.put("PlDP", pendingMode.id)
            playData.contentValues.put("PlDG", gameLevel.elapsedTime)
            playData.contentValues.put("PlDH", gameLevel.autoPencilCount)
            playData.contentValues.put("PlDI", gameLevel.checkMistakeCount)
            playData.contentValues.put("PlDJ", gameLevel.markerCount)
            playData.contentValues.put("PlDK", gameLevel.techniqueHintCount)
            // A board without highlights is stored as an explicit null, not as an empty array.
            val highlightedIndices = board.getHighlightedIndices()
            if (highlightedIndices == null) {
                playData.contentValues.putNull("PlDR")
            } else {
                playData.contentValues.put("PlDR", highlightedIndices)
            }
            playData.contentValues.put("PlDS", board.currentMarkerMode().id)
            // The marker fields are read under BoardView.LOCK, and Long.MAX_VALUE stands for no
            // running marker.
            val markerTime = synchronized(BoardView.LOCK) {
                if (board.markerMode == MarkerMode.NO_MARKER) Long.MAX_VALUE else board.markerStartTime
            }
            playData.contentValues.put("PlDT", markerTime)
            playData.contentValues.put("PlDU", if (pencilManager.isFixed) 1 else 0)
            playData.contentValues.put("PlDV", toBytes(pencilManager.targetCells))
            playData.contentValues.put("PlDW", toBytes(pencilManager.highlightCells))
            playData.contentValues.put("PlDX", toBytes(pencilManager.excludedCells))
            playData.contentValues.put("PlDY", board.markerValue)
            // The coroutine gets a copy because the shared object is cleared and refilled by the
            // next save, possibly before this write runs.
            val values = ContentValues(playData.contentValues)
            val ordinalId = gameLevel.ordinalId
            CoroutineScope(playData.dispatcher).launch {
                playData.writePlayData(values, ordinalId)
            }
        }
    }

    /**
     * Restarts the same puzzle: board and history are reset, the clock goes back to its initial
     * base with no paused or elapsed time, and the result is saved.
     */
    override fun refresh() {
        resetBoard()
        gameState.baseTime = gameState.initialBaseTime
        gameState.pausedTime = 0L
        gameState.elapsedTime = 0L
        saveGame()
    }

    /**
     * Starts the cell-by-cell mistake walk with the cursor off the board. The first step runs at
     * once on the calling thread; later steps arrive as delayed messages on the main looper.
     */
    override fun flashMistakes(record: PuzzleRecord.CheckResult) {
        board.clearHighlights()
        board.cursorIndex = -100
        board.showCursor = true
        MistakeCheckHandler(this, record).apply {
            running = true
            index = 0
            foundMistake = false
            handleMessage(Message())
        }
    }

    /**
     * Records placing number at cell n, which the caller has already written to the board, after
     * erasing that number's marks from every peer cell. Peers are the row, the column, the region
     * (equal regions byte) and cells whose note digits share a non-zero digit with n's note. Each
     * erasure is a negative pair, and all of them plus the placement form one history group.
     */
    override fun applyNumberToRegion(n: Int, number: Int, isUser: Boolean) {
        val myPen = PendingFlag.NONE
        var initialized = false
        if (showMistakes || hintHelper.isActive) {
            var left = n / board.size * board.size
            val left1 = left + board.size
            // Row: size cells starting at n / size * size. Example on 9 by 9 with n = 40: cells 36
            // to 44.
            while (left < left1) {
                val pending = board.getMode(left, number)
                if (pending != myPen) {
                    board.setMode(left, number, myPen)
                    recordMove(initialized, left, (number * 10 + pending.id) * -1)
                    initialized = true
                }
                left++
            }
            // Column: from n % size in steps of size; for n = 40 that is 4, 13, 22 and so on up to
            // 76.
            var top = n % board.size
            while (top < board.cellCount) {
                val pending = board.getMode(top, number)
                if (pending != myPen) {
                    board.setMode(top, number, myPen)
                    recordMove(initialized, top, (number * 10 + pending.id) * -1)
                    initialized = true
                }
                top += board.size
            }
            val region = board.regions[n]
            for (slot in 0 until board.cellCount) {
                if (board.regions[slot] == region) {
                    val pending = board.getMode(slot, number)
                    if (pending != myPen) {
                        board.setMode(slot, number, myPen)
                        recordMove(initialized, slot, (number * 10 + pending.id) * -1)
                        initialized = true
                    }
                }
            }
            // A note holds two digits, ones and tens. A cell qualifies when either non-zero digit
            // of n's note matches either of its digits. Example: note 23 at n gives 3 and 2, so a
            // cell with note 30 (digits 0 and 3) qualifies.
            val note = board.notes[n]
            val highlightNumber = note % 10
            val redNumber = note / 10 % 10
            for (slot in 0 until board.cellCount) {
                val otherNote = board.notes[slot]
                val greenNumber = otherNote % 10
                val blueNumber = otherNote / 10 % 10
                if ((highlightNumber != 0) && (highlightNumber == greenNumber || highlightNumber == blueNumber)
                    ||
                    (redNumber != 0) && (redNumber == greenNumber || redNumber == blueNumber)
                ) {
                    val pending = board.getMode(slot, number)
                    if (pending != myPen) {
                        board.setMode(slot, number, myPen)
                        recordMove(initialized, slot, (number * 10 + pending.id) * -1)
                        initialized = true
                    }
                }
            }
        }
        // Joins the erasure group when marks were erased, and otherwise starts a new group. Since
        // the placement is last, undo reverts it first and then restores the erased marks.
        recordMove(initialized, n, number * 10)
        clearImpossibleMarks()
        // inputNumber passes false here because it saves and restyles by itself right afterwards.
        if (isUser) {
            saveGame()
            updateButtonStates()
        }
    }

    /**
     * Synchronized with the other locked entry points, so taps are handled one at a time. In the
     * number-first mode, only non-clue cells (markers 0) react, applying the selected number or
     * erasing; otherwise any cell is focused and its value becomes markerValue.
     */
    @Synchronized
    fun onCellPress(index: Int) {
        if (gameEnded) return
        if (autoPencilMode == Toggle.ON) {
            if (board.markers[index] == 0.toByte()) {
                selectCell(index)
                if (eraseMode) {
                    clearCell(index)
                } else {
                    val value = board.markerValue
                    if (value != 0) {
                        inputNumber(index, value)
                    }
                }
            }
        } else {
            selectCell(index)
            board.markerValue = board.values[board.focusIndex].toInt()
        }
    }

    /**
     * The number-first mode only selects the number and leaves erase mode. The cell-first mode
     * enters the number when a cell is focused (not -100) and that cell is not a clue.
     */
    @Synchronized
    fun onNumberPress(number: Int) {
        if (gameEnded) return
        if (autoPencilMode == Toggle.ON) {
            board.markerValue = number
            eraseMode = false
        } else {
            val idx = board.focusIndex
            if (
                idx != -100 &&
                board.markers[idx] == 0.toByte()
            ) {
                board.markerValue = number
                inputNumber(idx, number)
            }
        }
    }

    /**
     * Starts play: the start is recorded and the state becomes IN_PROGRESS at the current time.
     * When a hint is pending, play pauses one millisecond later and the hint is shown. A puzzle
     * that is already solved at start is completed at once and reported.
     */
    @Synchronized
    fun countDownStart() {
        val gameLevel = gameState.gameLevel
        App.instance.historyData.onLevelStarted(gameLevel)
        gameEnded = false
        val currentTimeMillis = System.currentTimeMillis()
        gameState.changeState(GameState.IN_PROGRESS, currentTimeMillis)
        if (techniqueHintApply) {
            logInfo("countDownStart techniqueHintApply")
            gameState.changeState(GameState.PAUSE, currentTimeMillis + 1L)
            flow.dismiss()
            applyTechniqueHint(gameLevel)
        } else if (hasSavedPending) {
            pencilManager.isShowing = true
        }
        // A capacity of 9*2*9 = 162 fits 81 cells with one digit and one comma each.
        val sb = StringBuilder(9 * 2 * 9)
        for (i in 0 until board.cellCount) {
            sb.append(board.values[i].toInt()).append(",")
        }
        logInfo("countDownStart. cellAll:$sb")
        if (isSolved()) {
            completeGame(false)
            gameEnded = true
            AppLogger.helper.recordException(MyFatalException("countDownStart Error!!"))
        }
    }

    /** Starts play once the start message is closed: the start is counted and the clock runs (countDownStart). */
    fun startGame() = countDownStart()

    /**
     * The status bar's tutorial button: the tutorial puzzle is skipped and ends as cleared with
     * one star (completeGame(true)).
     */
    @Synchronized
    fun startTutorial(completeCleared: Boolean) {
        // A call after the level has ended does nothing.
        if (gameEnded) return
        completeGame(completeCleared)
        gameEnded = true
    }

    /**
     * Scores the cleared level, keeps the best results, adds gained stars, writes the cleared
     * state, advances the trying level, shows the result and logs analytics. It does not set
     * gameEnded; each caller does that right after.
     */
    fun completeGame(completeCleared: Boolean) {
        val resultEvent = AnalyticsEvent.GAME_Result
        val currentTimeMillis = System.currentTimeMillis()
        gameState.changeState(GameState.END, currentTimeMillis)
        board.onGameCompleted()
        val gameLevel = gameState.gameLevel
        val prevStar = gameLevel.bestStar
        // Tutorial stars depend only on the flag: a skip (true) gives 1 star and a solve gives 3.
        if (gameLevel.kind == GameKind.TUTORIAL) {
            gameLevel.clearStar = if (!completeCleared) StarRating.STAR_3 else StarRating.STAR_1
        } else {
            gameLevel.clearTime = gameState.elapsedTime
            val clearTime = gameLevel.clearTime.toFloat()
            val targetTime = gameLevel.targetTime.toFloat()
            // Timed levels get 3 stars up to targetTime, 2 stars up to 1.5 times it, and 1 star
            // beyond. Example: target 300000 and clear 400000 ms give 2 stars, since 400000 <=
            // 450000.
            gameLevel.clearStar = if (clearTime <= 1.0f * targetTime) {
                StarRating.STAR_3
            } else if (clearTime <= targetTime * 1.5f) {
                StarRating.STAR_2
            } else {
                StarRating.STAR_1
            }
        }
        val clearType = _onLoadAds.onLevelCleared(gameLevel)
        // bestStar only rises, so gainedStars is never negative. Example: a previous best of 2 and
        // a clear with 3 add 1 to totalStars, while replaying for 1 star adds 0.
        if (gameLevel.clearStar.count > prevStar.count) {
            gameLevel.bestStar = gameLevel.clearStar
        }
        logInfo("gameCompleted prev:$prevStar/thisTime:${gameLevel.clearStar}/forAll:${gameLevel.bestStar}")
        if (gameLevel.clearTime < gameLevel.bestTime) {
            gameLevel.bestTime = gameLevel.clearTime
        }
        gameLevel.gainedStars = gameLevel.bestStar.count - prevStar.count
        val propertyData = App.instance.propertyData
        val gainedStars = gameLevel.gainedStars
        synchronized(propertyData) {
            propertyData.totalStars += gainedStars
            propertyData.save()
        }
        val propertyData1 = App.instance.propertyData
        synchronized(propertyData1) {
            // The first clear time is written once; the flag stops later clears from overwriting
            // it.
            if (propertyData1.firstClearFlag == 0) {
                propertyData1.firstClearTime = currentTimeMillis
                propertyData1.firstClearFlag = 1
                propertyData1.save()
            }
        }
        // Captured here because puzzleNo is reset to 0 below and the analytics result still needs
        // it.
        val puzzleNo = gameLevel.puzzleNo
        val playData = App.instance.playData
        synchronized(playData) {
            AppLogger.helper.log(
                LogLevel.INFO,
                "PlayData",
                "saveClearedGameLevelData (gameLevel=" + gameLevel + "|try=" + gameLevel.tryCount +
                        "|puzNo=" + gameLevel.puzzleNo + ") " + Thread.currentThread().toString()
            )
            // The cleared write resets the level's progress: no puzzle number or elapsed time, no
            // saved cells, marks or history, zero counters and no marker.
            gameLevel.puzzleNo = 0
            gameLevel.elapsedTime = 0L
            playData.contentValues.clear()
            playData.contentValues.put("PlDF", gameLevel.puzzleNo)
            playData.contentValues.put("PlDC", gameLevel.bestStar.id)
            playData.contentValues.put("PlDD", gameLevel.bestTime)
            playData.contentValues.put("PlDG", gameLevel.elapsedTime)
            playData.contentValues.putNull("PlDL")
            playData.contentValues.putNull("PlDM")
            playData.contentValues.putNull("PlDN")
            playData.contentValues.put("PlDO", 0)
            playData.contentValues.put("PlDP", 0)
            playData.contentValues.put("PlDQ", 0)
            playData.contentValues.put("PlDH", 0)
            playData.contentValues.put("PlDI", 0)
            playData.contentValues.put("PlDJ", 0)
            playData.contentValues.put("PlDK", 0)
            playData.contentValues.putNull("PlDR")
            playData.contentValues.put("PlDS", MarkerMode.NO_MARKER.id)
            playData.contentValues.put("PlDT", Long.MAX_VALUE)
            playData.contentValues.put("PlDU", 0)
            playData.contentValues.putNull("PlDV")
            playData.contentValues.putNull("PlDW")
            playData.contentValues.putNull("PlDX")
            playData.contentValues.put("PlDY", 0)
            val values = ContentValues(playData.contentValues)
            val ordinalId = gameLevel.ordinalId
            CoroutineScope(playData.dispatcher).launch {
                playData.writeClearedData(values, ordinalId)
            }
        }
        logInfo(
            "gameCompleted pre tryingGameLevelOrdinalIdInTheLevel:" + App.instance.playData.tryingOrdinalId +
                    "/ordinalId:" + gameLevel.ordinalId
        )
        // The trying level moves on only if this level has stars and was the one being tried;
        // updatedTrying becomes true in that case even when there is no next level.
        var updatedTrying = false
        if (gameLevel.bestStar != StarRating.NOT_YET) {
            val nextLevel = gameLevel.nextLevel
            if (App.instance.playData.tryingOrdinalId == gameLevel.ordinalId) {
                if (nextLevel != null) {
                    App.instance.playData.tryingOrdinalId = nextLevel.ordinalId
                }
                updatedTrying = true
            }
        }
        logInfo(
            "gameCompleted post tryingGameLevelOrdinalIdInTheLevel:" + App.instance.playData.tryingOrdinalId +
                    "/ordinalId:" + gameLevel.ordinalId
        )
        updateButtonStates()
        pencilManager.isShowing = false
        if (completeCleared) {
            flow.start(GameEffectScreen.Mode.COMPLETE_CLEARED, gameLevel.clearStar)
        } else {
            flow.showClearResult(clearType, gameLevel.clearStar)
        }
        // Pencilmark use counts when auto pencilmarks are free. Otherwise the move bytes at odd
        // indexes are scanned for a non-zero last digit, which means a mark was set or erased.
        // Example: -31 % 10 is -1, which counts.
        val autoPencilFree = if (App.instance.propertyData.isAutoPencilmarkFree()) 1 else 0
        var usePencilmark = autoPencilFree != 0
        if (autoPencilFree == 0) {
            val size = moveHistory.size
            var i = 1
            while (i < size) {
                if (moveHistory[i] % 10 != 0) {
                    usePencilmark = true
                    break
                }
                i += 2
            }
        }
        val kind = gameLevel.kind
        // Only the GAME and TUTORIAL kinds are logged; other kinds send no result.
        if (kind == GameKind.GAME) {
            val setting = LinkedHashMap<String, String>()
            setting["NumLock"] = autoPencilMode.name
            setting["ZenMode"] = if (gameState.isZenMode) "ON" else "OFF"
            AnalyticsEvent.GAME_Setting.log(setting)
            val result = LinkedHashMap<String, String>()
            result["Level"] = gameLevel.levelInfo.number.toString()
            result["GameLevel"] = gameLevel.levelName()
            result["PuzzleNo"] = puzzleNo.toString()
            result["ClearLevel"] = gameLevel.clearStar.count.toString()
            result["ClearTime"] = DateFormatter.formatTime(Locale.US, gameLevel.clearTime)
            result["AutoPencilmark(wFree)"] = (gameLevel.autoPencilCount + autoPencilFree).toString()
            result["CheckMistake"] = gameLevel.checkMistakeCount.toString()
            result["Marker"] = gameLevel.markerCount.toString()
            result["TechniqueHint"] = gameLevel.techniqueHintCount.toString()
            result["UsePencilmark"] = usePencilmark.toString()
            resultEvent.log(result)
        } else if (kind == GameKind.TUTORIAL) {
            val result = LinkedHashMap<String, String>()
            result["Level"] = gameLevel.levelInfo.number.toString()
            result["GameLevel"] = gameLevel.levelName()
            // A tutorial solved by play has 3 stars and logs Complete; a skipped one has 1 star
            // and logs Skip.
            result["ClearLevel"] = "TUTORIAL_" + if (gameLevel.clearStar.count >= 3) "Complete" else "Skip"
            resultEvent.log(result)
        }
        logInfo("gameCompleted tryCount:" + gameLevel.tryCount + "/updateTryingGameLevelOrdinalIdInTheLevel:" + updatedTrying)
        // On the first try of a non-tutorial level the trying level is expected to have moved on;
        // when it did not, the mismatch is recorded as an exception and play goes on.
        if (gameLevel.levelInfo != LevelCategory.TUTORIAL && gameLevel.tryCount == 1 && !updatedTrying) {
            logInfo(
                "GameCompleted OrdinalId:" + gameLevel.ordinalId + " -> tryingGameLevelOrdinalId:" +
                        App.instance.playData.tryingOrdinalId
            )
            AppLogger.helper.recordException(MyFatalException("Can't happen. tryCount is 1, Not update trying level."))
        }
    }

    /**
     * Packs the set's ints into bytes in iteration order, keeping only the low 8 bits of each. An
     * empty set returns the shared EMPTY_BYTES, so callers must not write into the result.
     */
    fun toBytes(set: Set<Int>): ByteArray {
        val size = set.size
        if (size == 0) {
            return EMPTY_BYTES
        }
        val bytes = ByteArray(size)
        var i = 0
        for (value in set) {
            bytes[i] = value.toByte()
            i++
        }
        return bytes
    }

    /**
     * A cell without a user entry loses all its marks as one group of erase pairs. A cell with an
     * entry loses the value, recorded as move 0 in a new group. A cell with neither records
     * nothing but is still saved.
     */
    fun clearCell(index: Int) {
        board.highlighted[index] = false
        if (board.givens[index] == 0.toByte()) {
            var initialized = false
            for (i in 1..board.size) {
                val pendingMode = board.modes[index][i - 1]
                if (pendingMode != PendingFlag.NONE) {
                    board.setMode(index, i, PendingFlag.NONE)
                    recordMove(initialized, index, (i * 10 + pendingMode.id) * -1)    // erase
                    initialized = true
                }
            }
        } else {
            board.givens[index] = 0
            board.values[index] = 0
            recordMove(false, index, 0)
        }
        saveGame()
        updateButtonStates()
    }


    /**
     * Focuses the cell. During the tutorial, choosing an empty cell listed for the current step
     * advances the tutorial. return@forEach only skips to the next element, so the scan runs to
     * the end while found stays true.
     */
    fun selectCell(index: Int) {
        board.focusIndex = index
        if (hintHelper.isActive && board.values[index] == 0.toByte()) {
            val pointedCellIndexes = hintHelper.tutorialData.pointedCells[hintHelper.step]
            var found = false
            pointedCellIndexes?.forEach {
                if (it.toInt() == index) {
                    found = true
                    return@forEach
                }
            }
            if (pointedCellIndexes == null) {
                // unexpected.
                AppLogger.helper.recordException(MyFatalException("Unexpected. pointedCellIndexes is null. " + hintHelper.step + " "))
            }
            if (found) {
                hintHelper.selectedCell = index
                hintHelper.advance()
            }
        }
    }

    /**
     * Applies one number to one cell. With a pen active it toggles that number's mark, first
     * clearing any user value within the same group. Without a pen it places the number, or clears
     * the cell if it already holds it, then handles completion, unit effects and pencilmark
     * conflicts. At the end it saves, restyles, and updates the tutorial and the technique panel's
     * targets.
     */
    fun inputNumber(index: Int, selectNumber: Int) {
        board.highlighted[index] = false
        if (pendingMode != PendingFlag.NONE) {
            var initialized = false
            if (board.givens[index] != 0.toByte()) {
                board.givens[index] = 0
                board.values[index] = 0
                recordMove(initialized, index, 0)
                initialized = true
            }
            // ペンマーク処理: 内容を逆転
            val pendingMode = board.modes[index][selectNumber - 1]
            // An existing mark for this number is erased whatever its pen; only an unmarked number
            // takes the current pen.
            if (pendingMode != PendingFlag.NONE) {
                board.setMode(index, selectNumber, PendingFlag.NONE)
                recordMove(initialized, index, (selectNumber * 10 + pendingMode.id) * -1)
            } else {
                board.setMode(index, selectNumber, this.pendingMode)
                recordMove(initialized, index, selectNumber * 10 + this.pendingMode.id)
            }
        } else { // ペンマーク処理以外
            if (board.givens[index].toInt() != selectNumber) { // 消去処理でないなら
                board.givens[index] = selectNumber.toByte()
                board.values[index] = selectNumber.toByte()
                // The solving entry is recorded before completeGame, and the method returns early
                // because the cleared state has already been written, so the play-state save at
                // the end never runs.
                if (isSolved()) {
                    recordMove(false, index, selectNumber * 10)
                    logInfo("inputNumber gameEnded (false expected) : $gameEnded -> false will call gameCompleted()")
                    if (!gameEnded) {
                        completeGame(false)
                        gameEnded = true
                    } else {
                        AppLogger.helper.recordException(MyFatalException("inputNumber CANNOT call gameCompleted."))
                    }
                    // Clear effect: rings of cells around the last input and a burst of particles
                    val gameBoard = board
                    SoundEffect.CHIME_A05.play()
                    val column = index % gameBoard.size
                    val line = index / gameBoard.size
                    // rings[r] holds the cells at Chebyshev distance r from the entry: the border
                    // of the square from column - r to column + r and line - r to line + r, with
                    // off-board cells (indexAt -100) left out. Example: at the center of a 9 by 9
                    // board ring 0 is one cell, ring 1 is eight cells, and rings 5 to 8 are empty.
                    val rings = ArrayList<ArrayList<Int>>()
                    for (radius in 0 until gameBoard.size) {
                        val ring = ArrayList<Int>()
                        for (x in column - radius..column + radius) {
                            for (y in line - radius..line + radius) {
                                if (x == column - radius || x == column + radius || y == line - radius || y == line + radius) {
                                    val cell = gameBoard.indexAt(x, y)
                                    if (cell != -100) {
                                        ring.add(cell)
                                    }
                                }
                            }
                        }
                        rings.add(ring)
                    }
                    val easeIn = Easing.IN_CUBIC
                    val easeOutQuint = Easing.OUT_QUINT
                    val easeOut = Easing.OUT_CUBIC
                    val centerX = gameBoard.cellCenterX(index)
                    val centerY = gameBoard.cellCenterY(index)
                    val random = DateFormatter.random
                    // 96 particles: the even ones are stars and the odd ones sparkles. turn in [0,
                    // 2) times pi covers a full circle, and distance runs from 0.1 to 1.1 times
                    // 3.5 cell sizes. Each particle starts 1/18 of its velocity away from the
                    // center, with a scale of 1 to 2 quarter cells, a rotation within plus or
                    // minus 15, and a life of 30 to 59.
                    for (n in 0..95) {
                        val turn = (random.nextFloat() * 2.0f).toDouble()
                        val distance = (random.nextFloat() + 0.1f) * gameBoard.cellSize * 3.5f
                        val angle = (turn * 3.141592653589793).toFloat().toDouble()
                        val sin = Math.sin(angle).toFloat()
                        val velocityX = distance * Math.cos(angle).toFloat()
                        val velocityY = distance * sin
                        val x = velocityX / 18f + centerX
                        val y = velocityY / 18f + centerY
                        val scale = (random.nextFloat() + 1.0f) * gameBoard.cellSize / 4.0f
                        val rotation = (random.nextFloat() - 0.5f) * 30
                        val life = ((random.nextFloat() + 1) * 30).toInt()
                        if (n % 2 == 0) {
                            Particle.spawn(
                                Effects.particles, Textures.atlas.star, x, y, scale, easeOut, easeOut, velocityX,
                                velocityY, 0.95f, 20, 0.0f, rotation, easeOutQuint, easeIn, 1.0f, 1.0f, 1.0f, 1.0f, 0,
                                life
                            )
                        } else {
                            Particle.spawn(
                                Effects.particles, Textures.atlas.sparkles.next(), x, y, scale * 1.2f, easeOut,
                                easeOut, velocityX, velocityY, 0.95f, 20, 0.0f, rotation, easeOutQuint, easeIn, 1.0f,
                                1.0f, 1.0f, 1.0f, 0, life
                            )
                        }
                    }
                    gameBoard.startEffect(index, 8)
                    gameBoard.focusAnimation = 1.0f
                    // The ring effect runs on Dispatchers.Default through the q0_2.a extension, so
                    // this call returns before the effect ends.
                    CoroutineScope(q0_2.a).launch {
                        gameBoard.playRingEffect(rings)
                    }
                    return
                }
                // フォーカスを変える演出と、候補候補を消す処理
                board.focusAnimation = 1f    // フォーカス演出開始
                // A bitmask of bits 0 to size: shl binds after +, so this is (1 shl (size + 1)) -
                // 1, which is 1023 for size 9. Each value in a unit clears its bit, so a unit
                // holding 1 to size once each leaves only bit 0, that is 1. An empty cell stops
                // the scan with bits still set, and a duplicate leaves the bit of the missing
                // digit set.
                var judgment = (1 shl board.size + 1) - 1
                // Region check
                val row = board.regions[index]
                // Units are tried in the order region, column, row, note groups, and only the
                // first complete one gets the chime and the effect; note groups are only tried
                // when the cell has a note.
                var ptr = 0
                while (ptr < board.cellCount) {
                    if (row == board.regions[ptr]) {
                        if (board.values[ptr].toInt() == 0) {
                            break
                        }
                        judgment = judgment and (1 shl board.values[ptr].toInt()).inv()
                    }
                    ptr++
                }
                if (judgment != 1) {        // Region not complete: check the column
                    judgment = (1 shl board.size + 1) - 1
                    var step = index % board.size
                    while (step < board.cellCount) {
                        if (board.values[step].toInt() == 0) {
                            break
                        }
                        judgment = judgment and (1 shl board.values[step].toInt()).inv()
                        step += board.size
                    }
                    if (judgment == 1) {    // 縦は完成判定
                        SoundEffect.CHIME_A01.play()
                        board.completeEffect = true
                        step = index % board.size
                        while (step < board.cellCount) {
                            board.clearEffect(step)
                            board.startEffect(step, 3)
                            step += board.size
                        }
                    } else        // Column not complete: check the row
                    {
                        judgment = (1 shl board.size + 1) - 1
                        var regionStep = board.size * (index / board.size)
                        while (regionStep < board.size + board.size * (index / board.size)) {
                            if (board.values[regionStep].toInt() == 0) {
                                break
                            }
                            judgment = judgment and (1 shl board.values[regionStep].toInt()).inv()
                            regionStep++
                        }
                        if (judgment == 1) {
                            SoundEffect.CHIME_A01.play()
                            board.completeEffect = true
                            regionStep = board.size * (index / board.size)
                            while (regionStep < board.size + board.size * (index / board.size)) {
                                board.clearEffect(regionStep)
                                board.startEffect(regionStep, 3)
                                regionStep++
                            }
                        } else        // Row not complete: check the notes
                        {
                            judgment = (1 shl board.size + 1) - 1
                            val note = board.notes[index]
                            // The two note digits are checked on their own, so both note groups
                            // can chime for one entry.
                            if (note != 0.toByte()) {
                                val highlightNumber = note % 10
                                val redNumber = note / 10 % 10
                                var noteStep = 0
                                while (noteStep < board.cellCount) {
                                    val otherNote = board.notes[noteStep]
                                    val greenNumber = otherNote % 10
                                    val blueNumber = otherNote / 10 % 10
                                    if (greenNumber == highlightNumber || blueNumber == highlightNumber) {
                                        if (board.values[noteStep].toInt() == 0) {
                                            break
                                        }
                                        judgment =
                                            judgment and (1 shl board.values[noteStep].toInt()).inv()
                                    }
                                    noteStep++
                                }
                                if (judgment == 1) {    // 同一ハイライトのNote成立判定
                                    SoundEffect.CHIME_A01.play()
                                    board.completeEffect = true
                                    noteStep = 0
                                    while (noteStep < board.cellCount) {
                                        val otherNote = board.notes[noteStep]
                                        val greenNumber = otherNote % 10
                                        val blueNumber = otherNote / 10 % 10
                                        if (greenNumber == highlightNumber || blueNumber == highlightNumber) {
                                            board.clearEffect(noteStep)
                                            board.startEffect(noteStep, 3)
                                        }
                                        noteStep++
                                    }
                                }

                                if (redNumber != 0) { // 同じ赤の条件
                                    judgment = (1 shl board.size + 1) - 1
                                    noteStep = 0
                                    while (noteStep < board.cellCount) {
                                        val note = board.notes[noteStep]
                                        val greenNumber = note % 10
                                        val blueNumber = note / 10 % 10
                                        if (greenNumber == redNumber || blueNumber == redNumber) {
                                            if (board.values[noteStep].toInt() == 0) {
                                                break
                                            }
                                            judgment =
                                                judgment and (1 shl board.values[noteStep].toInt()).inv()
                                        }
                                        noteStep++
                                    }
                                    if (judgment == 1) {
                                        SoundEffect.CHIME_A01.play()
                                        board.completeEffect = true
                                        noteStep = 0
                                        while (noteStep < board.cellCount) {
                                            val note = board.notes[noteStep]
                                            val greenNumber = note % 10
                                            val blueNumber = note / 10 % 10
                                            if (greenNumber == redNumber || blueNumber == redNumber) {
                                                board.clearEffect(noteStep)
                                                board.startEffect(noteStep, 3)
                                            }
                                            noteStep++
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {    // Region complete
                    SoundEffect.CHIME_A01.play()
                    board.completeEffect = true
                    for (cell in 0 until board.cellCount) {
                        if (board.regions[cell] == row) {
                            board.clearEffect(cell)
                            board.startEffect(cell, 3)
                        }
                    }
                }
                // 縦横領域　Note候補の消し込み処理
                var redsuji = false
                // redsuji becomes true when any cell in the entry's column, row, region or note
                // group still has a mark for the number, the entry's own cell included; each later
                // scan runs only while nothing has been found.
                var g = index % board.size
                while (g < board.cellCount) {
                    if (hasPendingAt(g, selectNumber)) {
                        redsuji = true
                        break
                    }
                    g += board.size
                }
                if (!redsuji) {
                    g = board.size * (index / board.size)
                    while (g < board.size + board.size * (index / board.size)) {
                        if (hasPendingAt(g, selectNumber)) {
                            redsuji = true
                            break
                        }
                        g++
                    }
                }
                if (!redsuji) {
                    g = 0
                    val region = board.regions[index]
                    while (g < board.cellCount) {
                        if (board.regions[g] == region && hasPendingAt(g, selectNumber)) {
                            redsuji = true
                            break
                        }
                        g++
                    }
                }
                if (!redsuji) {
                    g = 0
                    val note = board.notes[index]
                    val highlightNumber = note % 10
                    val redNumber = note / 10 % 10
                    while (g < board.cellCount) {
                        val note = board.notes[g]
                        val greenNumber = note % 10
                        val blueNumber = note / 10 % 10
                        if (highlightNumber != 0 && (highlightNumber == greenNumber || highlightNumber == blueNumber) ||
                            redNumber != 0 && (redNumber == greenNumber || redNumber == blueNumber)
                        ) {
                            if (hasPendingAt(g, selectNumber)) {
                                redsuji = true
                                break
                            }
                        }
                        g++
                    }
                }
                if (!redsuji) {    // 同じ所にpenMarkが無いなら
                    recordMove(false, index, selectNumber * 10)
                } else {
                    // Outside the tutorial the dialog listener decides: true pauses the game here,
                    // while false erases the peers' marks and records the entry through
                    // applyNumberToRegion. During the tutorial the second path is always taken.
                    if (!hintHelper.isActive) {
                        val pause = view._onInvokeDialogListener.onPencilmarkConflict(index, selectNumber)
                        if (pause) {
                            view.gameState.changeState(GameState.PAUSE, System.currentTimeMillis())
                        }
                        if (!pause) {
                            applyNumberToRegion(index, selectNumber, false)
                        }
                    } else {
                        applyNumberToRegion(index, selectNumber, false)
                    }
                }
            } else {        // 消去処理
                board.givens[index] = 0
                board.values[index] = 0
                recordMove(false, index, 0)
            }
        }
        saveGame()
        updateButtonStates()
        // The tutorial advances only when the cell now holds the answer's value.
        if (hintHelper.isActive && board.values[index] == answer[index]) {
            hintHelper.advance()
        }
        // Each entered cell leaves the technique panel's target set; once none are left, the panel
        // is hidden and cleared.
        if (pencilManager.isShowing) {
            pencilManager.targetCells.remove(index)
            if (pencilManager.targetCells.size == 0) {
                pencilManager.isShowing = false
                pencilManager.clear()
            }
        }
    }

    /**
     * True when cell n has a mark of any pen for number myNum, which is 1-based.
     */
    fun hasPendingAt(n: Int, myNum: Int): Boolean {
        return board.modes[n][myNum - 1] != PendingFlag.NONE
    }

    fun logInfo(s: String) {
        val logLevel = LogLevel.INFO
        AppLogger.helper.log(logLevel, "GameEngine", s)
    }

    /**
     * Reapplies the oldest undone group, walking forward while the cell bytes keep the first
     * pair's sign. It then focuses the last redone pair, unless the group added more than one
     * mark.
     */
    fun redo() {
        var done = false
        if (!(moveHistory.size > 0 && undoCount > 0)) return
        // idx points at the move byte of the oldest undone pair. Example: 8 bytes with undoCount 2
        // give idx 5, which is the pair at bytes 4 and 5.
        var idx = moveHistory.size - 1 - undoCount * 2 + 2
        val firstShape = moveHistory[idx - 1] > 0
        var currShape = firstShape
        var cell = Math.abs(moveHistory[idx - 1].toInt()) - 1
        var move = moveHistory[idx].toInt()
        var number = Math.abs(move) / 10 % 10
        var addedCount = 0
        // Redo every move of the same group
        while (true) {
            if (currShape != firstShape) {
                done = false
                break
            }
            val myPen = PendingFlag.values().firstOrNull { it.id == Math.abs(move) % 10 }
            // A value move sets the number directly (0 for a clear) and restarts the count of
            // added marks. An added mark counts toward hiding the focus, and an erased mark is
            // removed again.
            if (myPen == PendingFlag.NONE) {
                board.setValue(cell, number)
                addedCount = 0
            } else if (move > 0) {
                if (myPen == null) {
                    AppLogger.helper.recordFatal(MyFatalException("redo myPen is null !!"))
                } else {
                    board.setMode(cell, number, myPen)
                }
                addedCount++
            } else {
                board.setMode(cell, number, PendingFlag.NONE)
            }
            // undoCount drops by one per redone pair; reaching 0 means nothing is left to redo.
            if (--undoCount <= 0) {
                done = true
                break
            }
            idx = moveHistory.size - 1 - undoCount * 2 + 2
            currShape = moveHistory[idx - 1] > 0
            cell = Math.abs(moveHistory[idx - 1].toInt()) - 1
            move = moveHistory[idx].toInt()
            number = Math.abs(move) / 10 % 10
        }
        // When the walk stopped at the next group, cell and move were already read from that
        // group, so the last redone pair is read again.
        if (!done) {
            val nextIdx = moveHistory.size - 1 - (undoCount + 1) * 2 + 2
            cell = Math.abs(moveHistory[nextIdx - 1].toInt()) - 1
            move = moveHistory[nextIdx].toInt()
        }
        if (addedCount > 1) {
            cell = -100
            move = 0
        }
        if (move < 0) move = 0
        board.focusIndex = cell
        board.markerValue = move / 10 % 10

        clearImpossibleMarks()
        saveGame()
        updateButtonStates()
        view.setHighlightEnabled(if (autoPencilMode == Toggle.ON) true else false)
    }

    /**
     * True only when every cell's value equals answer; a fill that is valid but different from
     * answer counts as unsolved.
     */
    fun isSolved(): Boolean {
        for (i in 0 until board.cellCount) {
            if (board.values[i] != answer[i]) {
                return false
            }
        }
        logInfo("checkAnswerCorrects true")
        return true
    }

    /**
     * Walks the mistakes of one check cell by cell on the main looper, one step per message. The
     * engine is held weakly, so the walk stops silently once it is gone.
     */
    class MistakeCheckHandler(
        outer: GameEngine,
        record: PuzzleRecord.CheckResult,
    ) : Handler(Looper.getMainLooper()) {
        val engineRef: WeakReference<GameEngine>
        val record: PuzzleRecord.CheckResult

        var running = false
        var index = 0
        var foundMistake = false

        init {
            engineRef = WeakReference(outer)
            this.record = record
        }

        override fun handleMessage(msg: Message) {
            val outer = engineRef.get() ?: return
            // Dropping queued steps keeps a single chain running, even when handleMessage is also
            // called directly.
            removeMessages(0)
            if (!running) {
                return
            }
            val current = index
            val mistakes = record.mistakes
            if (!(current < mistakes.size)) {
                // ミスチェック終了
                running = false
                outer.board.showCursor = false
                val checkRecord = record
                val engine = outer.view
                if (checkRecord.hasMistake) {
                    engine.checkButton.stopBlinking()
                    // When the only mistakes are entries, input is unblocked and play resumes.
                    // Otherwise the hint panel explains the mark problems with singular or plural
                    // texts and points at the first mistaken cell, or cell 0 if none is flagged.
                    if (checkRecord.missingCount <= 0 && checkRecord.nonCandidateCount <= 0) {
                        engine.inputBlocker.isBlocking = false
                        engine.refreshPlayState()
                    } else {
                        val mistakeHint = engine.mistakeHint
                        synchronized(mistakeHint) {
                            mistakeHint.setAlpha(0.0f)
                            mistakeHint.hideAt = BoardSizesHolder.frameTimeAfter(10)
                            val nonCandidateCount = checkRecord.nonCandidateCount
                            mistakeHint.showNonCandidate = nonCandidateCount > 0
                            mistakeHint.nonCandidateLabel.setText(
                                if (nonCandidateCount > 1) mistakeHint.getString(R.string.app_non_candidate_pencilmarks)
                                else if (nonCandidateCount > 0) mistakeHint.getString(R.string.app_non_candidate_pencilmark)
                                else ""
                            )
                            mistakeHint.nonCandidateLabel.layout()
                            val missingCount = checkRecord.missingCount
                            mistakeHint.showMissing = missingCount > 0
                            mistakeHint.missingLabel.setText(
                                if (missingCount > 1) mistakeHint.getString(R.string.app_cells_need_pencilmark)
                                else if (missingCount > 0) mistakeHint.getString(R.string.app_cell_needs_pencilmark)
                                else ""
                            )
                            mistakeHint.missingLabel.layout()
                            mistakeHint.focusCell = 0
                            for (i in checkRecord.mistakes.indices) {
                                if (checkRecord.mistakes[i]) {
                                    mistakeHint.focusCell = i
                                    break
                                }
                            }
                            mistakeHint.updateLayout()
                            val currentBounds = mistakeHint.currentBounds
                            val targetBounds = mistakeHint.targetBounds
                            // The panel's current bounds are moved to the target corner and
                            // collapsed to zero width and height.
                            currentBounds.x = targetBounds.x
                            currentBounds.y = targetBounds.y
                            currentBounds.dx = 0.0f
                            currentBounds.dy = 0.0f
                            mistakeHint.frame = 0
                            mistakeHint.isShowing = true
                            mistakeHint.visible = true
                        }
                        engine.inputBlocker.isBlocking = false
                    }
                } else {
                    // revert hint used.
                    val gameLevel1 = engine.gameState.gameLevel
                    // A check that finds nothing is given back: the level's count goes down by one
                    // and, outside the tutorial, the stored total goes up by one and is saved.
                    val propertyData1 = App.instance.propertyData
                    synchronized(propertyData1) {
                        if (gameLevel1.kind == GameKind.TUTORIAL) {
                            gameLevel1.checkMistakeCount--
                        } else {
                            propertyData1.checkMistakeCount++
                            propertyData1.save()

                            gameLevel1.checkMistakeCount--
                        }
                    }
                    engine.checkButton.stopBlinking()
                    val messagePanel = engine.messagePanel
                    synchronized(messagePanel) {
                        messagePanel.visible = false
                        messagePanel.setMessage(messagePanel.getString(R.string.app_mistake_not_found_explain))
                        messagePanel.dismissible = false
                        messagePanel.showAt(Anchor.TOP)
                    }
                    engine.inputBlocker.isBlocking = false
                }
                // foundMistake only sees cells that are not clues, and it must agree with the
                // record; a mismatch is reported, not thrown.
                if (foundMistake != record.hasMistake) {
                    ErrorReporter.report("checkMistake", IllegalStateException("checkMistake illegalState."))
                }
                return
            }
            var interval: Long = 0
            val gameBoard = outer.board
            // Clue cells (markers non-zero) pass with no delay. Other cells take four frame
            // delays, becoming a highlight if wrong or showing the cursor if right.
            if (gameBoard.markers[current] == 0.toByte()) {
                if (mistakes[current]) {
                    gameBoard.highlighted[current] = true
                    foundMistake = true
                } else {
                    gameBoard.cursorIndex = current
                }
                interval = GameConst.frameDelay * 4L
            }
            index = current + 1
            sendMessageDelayed(obtainMessage(0), interval)
        }
    }

    /**
     * Appends a pair and always returns true. enable true joins the previous pair's group by
     * copying its cell byte's sign, so the log must already hold a pair. enable false starts a new
     * group: undone pairs are dropped, the sign flips from the last pair (positive on an empty
     * log), and undoCount resets. Example: (4, 50) new, (7, 31) new and (8, 41) joined give 5, 50,
     * -8, 31, -9, 41.
     */
    fun recordMove(enable: Boolean, index: Int, myNumber: Int): Boolean {
        if (enable) {
            // Same group as the previous move: keep its sign
            val sign = if (moveHistory[moveHistory.size - 2] > 0) 1 else -1
            moveHistory.add(((Math.abs(index) + 1) * sign).toByte())
            moveHistory.add(myNumber.toByte())
        } else {
            // position is where the undone pairs begin; for example, 10 bytes with undoCount 2
            // keep the first 6.
            val position = moveHistory.size - undoCount * 2
            while (moveHistory.size > position) {
                moveHistory.removeAt(moveHistory.size - 1)
            }
            // New group: flip the sign of the previous move
            val sign = if (moveHistory.size < 2 || moveHistory[moveHistory.size - 2] <= 0) 1 else -1
            moveHistory.add(((Math.abs(index) + 1) * sign).toByte())
            moveHistory.add(myNumber.toByte())
            undoCount = 0
        }
        return true
    }

    /**
     * Clears the pencilmarks of the empty cells and fills in the candidates step by step.
     */
    fun applyPendingHints() {
        // Highlights are dropped from every cell whose givens entry is 0.
        for (i in 0 until board.cellCount) {
            if (board.givens[i] == 0.toByte()) {
                board.highlighted[i] = false
            }
        }
        val cells = IntArray(board.cellCount) { board.regions[it].toInt() }

        val notes = IntArray(board.cellCount) { board.notes[it].toInt() }

        val values = IntArray(board.cellCount) { board.values[it].toInt() }

        // Candidates are computed from the values now shown, before any mark is erased.
        val entityIdToDigit = PuzzleRecord(cells, notes).findCandidates(values)

        var hasHistory = false
        for (i in 0 until board.cellCount) {
            // Existing marks on non-clue cells are erased as one group; hasHistory records whether
            // that group exists, so the fill below joins it.
            if (board.markers[i] == 0.toByte()) {
                for (next in 1..board.size) {
                    val pending = board.getMode(i, next)
                    if (pending != PendingFlag.NONE) {
                        board.setMode(i, next, PendingFlag.NONE) // 入っているものを一旦消す
                        recordMove(hasHistory, i, (next * 10 + pending.id) * -1)
                        hasHistory = true
                    }
                }
            }
        }

        // The fill runs cell by cell through PencilMarkHandler, and its first step runs right
        // away.
        PencilMarkHandler(
            this,
            entityIdToDigit,
            hasHistory
        ).apply {
            running = true
            index = 0
            handleMessage(Message())
        }
    }

    /**
     * Writes the candidates cell by cell as PENDING1 marks on the main looper, logging each with
     * last digit 1 so undo and redo treat it as an added mark. The engine is held weakly.
     */
    class PencilMarkHandler(
        outer: GameEngine,
        record: Map<Int, List<Int>>,
        addToHistory: Boolean,
    ) : Handler(Looper.getMainLooper()) {
        val engineRef: WeakReference<GameEngine>
        val pendingLists: Map<Int, List<Int>>
        /**
         * Starts as whether the erase group exists; after the first mark it is true, so every
         * later mark joins the same group.
         */
        var addToHistory: Boolean
        var running = false
        var index = 0

        init {
            val mResult = record
            this.addToHistory = addToHistory
            engineRef = WeakReference(outer)
            pendingLists = mResult
        }

        override fun handleMessage(msg: Message) {
            val outer = engineRef.get() ?: return
            removeMessages(0)
            if (!running) {
                return
            }
            // After the last cell, the pad is restyled, the check button stops, input is unblocked
            // and play resumes.
            if (!(index < outer.board.cellCount)) {
                running = false
                outer.updateButtonStates()
                val screen = outer.view
                screen.checkButton.stopBlinking()
                screen.inputBlocker.isBlocking = false
                screen.refreshPlayState()
                return
            }
            var interval: Long = 0
            val numbersToFill = pendingLists[index]
            if (numbersToFill != null) {
                // 各ターゲット数字に対して
                for (number in numbersToFill) {
                    outer.board.setMode(index, number, PendingFlag.PENDING1)
                    outer.recordMove(addToHistory, index, number * 10 + 1)
                    addToHistory = true
                }
                // Only cells that received candidates wait four frame delays; the others pass with
                // no delay.
                interval = GameConst.frameDelay * 4L
            }
            index++
            sendMessageDelayed(obtainMessage(0), interval)
        }
    }

    /**
     * Collects wrong entries and, where marks are checked, wrong marks into a CheckResult. An
     * entry that differs from answer is a mistake. Marks are checked when any exist and checking
     * is allowed (tutorial ordinal 4 and up, otherwise the level's isSolvable); a marked cell is
     * then a mistake if one of its marks is not a solver candidate or none of them equals the
     * answer.
     */
    fun findMistakes(gameLevel: BaseGameLevel, includeNonCandidate: Boolean): PuzzleRecord.CheckResult? {
        val totalCells = board.cellCount
        val hasMistaken = BooleanArray(totalCells)
        val cellsForTechnique = BooleanArray(totalCells)
        val cells = IntArray(totalCells)
        val notes = IntArray(totalCells)
        val entityIdToDigit = IntArray(totalCells)
        val pendingModes = Array(totalCells) { BooleanArray(board.size + 1) }
        var hasPending = false
        var hasUnmarkedCell = false
        var hasEntryInMiss = false
        var i = 0
        while (i < board.cellCount) {
            cells[i] = board.regions[i].toInt()
            notes[i] = board.notes[i].toInt()
            entityIdToDigit[i] = board.values[i].toInt()
            if (entityIdToDigit[i] == 0) { // 入力されていないところ
                var hasInput = false
                for (number in 1..board.size) {
                    if (board.getMode(i, number) != PendingFlag.NONE) {
                        pendingModes[i][number] = true
                        hasPending = true
                        hasInput = true
                    }
                }
                // ペンマークなし
                if (!hasInput) {
                    cellsForTechnique[i] = true
                    hasUnmarkedCell = true
                }
            } else if (entityIdToDigit[i] != answer[i].toInt()) {
                hasMistaken[i] = true
                hasEntryInMiss = true
            }
            i++
        }
        val category = gameLevel.levelInfo
        val checkPending = if (category == LevelCategory.TUTORIAL) {
            gameLevel.ordinalId >= 4
        } else {
            category.endBoard.isSolvable
        }
        var nonCandidates = 0
        var candidateMistakes = 0
        if (hasPending && checkPending) {
            val solver = PuzzleRecord(cells, notes)
            solver.setPendings(entityIdToDigit, pendingModes)
            val affectedIds = HashSet<Int>()
            // Example: answer 4 with marks 2 and 7, where 7 is no longer a candidate;
            // candidateMistakes rises by 1 for the 7, nonCandidates rises by 1 because neither
            // mark is 4, and the cell goes once into affectedIds.
            for (n in solver.pendingCells) {
                var nonCandidateFound = false
                var validatedFound = false
                for (flagnumber in 1..solver.size) {
                    if (solver.pendings[n][flagnumber]) {
                        if (!solver.isCandidate(n, flagnumber)) {
                            candidateMistakes++
                            affectedIds.add(n)
                        }
                        nonCandidateFound = true
                        if (answer[n].toInt() == flagnumber) {
                            validatedFound = true
                        }
                    }
                }
                if (nonCandidateFound) {
                    if (!validatedFound) {
                        nonCandidates++
                        affectedIds.add(n)
                    }
                }
            }

            val list = BooleanArray(solver.cellCount)
            for (id in affectedIds) {
                list[id] = true
            }
            for (l2 in 0 until solver.cellCount) {
                if (list[l2]) {
                    hasMistaken[l2] = true
                    hasEntryInMiss = true
                }
            }

            // For a user check (includeNonCandidate false) with unmarked empty cells, the dialog
            // listener may take over; a true answer unblocks input and returns null, so callers
            // must handle null.
            if (!includeNonCandidate && hasUnmarkedCell) {
                val entracement = view._onInvokeDialogListener.onCheckMistake(
                    hasEntryInMiss, candidateMistakes, nonCandidates, hasMistaken, cellsForTechnique
                )
                if (entracement) {
                    view.inputBlocker.isBlocking = false
                }
                if (entracement) {
                    return null
                }
            }
            // With automatic checking on, each unmarked empty cell also counts as a mistake and
            // adds to nonCandidates.
            if (checkMistakes && !includeNonCandidate) {
                for (l3 in 0 until totalCells) {
                    if (cellsForTechnique[l3]) {
                        hasMistaken[l3] = true
                        nonCandidates++
                        hasEntryInMiss = true
                    }
                }
            }
        }
        // The two steps above only run inside the mark check; with no marks, or checking not
        // allowed, only wrong entries are reported.
        return PuzzleRecord.CheckResult(
            hasEntryInMiss,
            candidateMistakes,
            nonCandidates,
            hasMistaken
        )
    }

    /**
     * Finds the next solving technique for the current board and shows it on the technique panel;
     * existing mistakes take priority and are flashed instead. A pencil-free technique is tried
     * first. If none is found, unmarked cells may be filled with candidates before the full
     * technique search.
     */
    fun applyTechniqueHint(gameLevel: BaseGameLevel) {
        logInfo("applyTechniqueHint {gameLevel:$gameLevel|puzzleNo:${gameLevel.puzzleNo}}")
        val sb = StringBuilder(9 * 2 * 9)

        run {
            var i = 0
            while (i < board.cellCount) {
                sb.append(board.values[i].toInt()).append(",")
                i++
            }
        }
        logInfo("applyTechniqueHint cellAll:$sb")

        val puzzleRecord = findMistakes(gameLevel, true)
        if (puzzleRecord != null && puzzleRecord.hasMistake) {
            // すでにエラーがあるので、先にエラーをすべてハイライト
            flashMistakes(puzzleRecord)
            logInfo("applyTechniqueHint hasMistaken ${puzzleRecord.mistakes.contentToString()}")
            return
        }

        var intelligentEntryRequired = false
        var hasPending = false
        val cellsForTechnique = BooleanArray(board.cellCount)
        val numberEntry = IntArray(board.cellCount)
        val notes2 = IntArray(board.cellCount)
        val entityIdToDigit = IntArray(board.cellCount)
        val pendingModes = Array(board.cellCount) { BooleanArray(board.size + 1) }

        var i = 0
        while (i < board.cellCount) {
            numberEntry[i] = board.regions[i].toInt()
            notes2[i] = board.notes[i].toInt()
            entityIdToDigit[i] = board.values[i].toInt()
            if (entityIdToDigit[i] == 0) { // 入力されていないところ
                var noPendingMode = true

                for (number in 1..board.size) {
                    if (board.getMode(i, number) != PendingFlag.NONE) {
                        pendingModes[i][number] = true
                        hasPending = true
                        noPendingMode = false
                    }
                }

                // ペンマークなし
                if (noPendingMode) {
                    intelligentEntryRequired = true
                    cellsForTechnique[i] = true
                }
            }

            i++
        }
        val solver = PuzzleRecord(numberEntry, notes2)
        // The dump only goes to the log; a failure while building it is recorded and the hint goes
        // on.
        try {
            val sb1 = StringBuilder()
            sb1.append("{GameLevel:").append(gameLevel)
            sb1.append("|puzzleNo:").append(gameLevel.puzzleNo)
            sb1.append("}{ shape:")
            for (value in numberEntry) {
                sb1.append(value).append(",")
            }
            sb1.append(" color:")
            for (value in notes2) {
                sb1.append(value).append(",")
            }
            sb1.append(" all:")
            for (value in entityIdToDigit) {
                sb1.append(value).append(",")
            }
            sb1.append(" pending:")
            for (marks in pendingModes) {
                for (mark in marks) {
                    sb1.append(if (mark) "o" else "x")
                }
                sb1.append(",")
            }
            logInfo(sb1.append("} EOF").toString())
        } catch (e: Exception) {
            AppLogger.helper.recordException(e)
        }
        solver.setPendings(entityIdToDigit, pendingModes)
        var prePendingTechnique: TechniqueSolver.Result? = null
        // The pencil-free search runs when there are no marks or the level's maxTechnique is at
        // level 2 or below; the panel only shows a technique when one is found.
        if (!hasPending || gameLevel.levelInfo.endBoard.maxTechnique.level <= 2) {
            val panel = pencilManager
            synchronized(MarkerPanel.LOCK) {
                panel.markerMode = panel.board.currentMarkerMode()
                panel.clear()
                panel.firstHighlights.reset()
                panel.secondHighlights.reset()
                panel.showUntil = BoardSizesHolder.frameTimeAfter(10)
                // A TechniqueSolver is created on first use and kept on the panel for later hints.
                val techniqueSolver = panel.solver ?: TechniqueSolver(panel).also { panel.solver = it }
                panel.technique = techniqueSolver.findPendingTechnique(panel.context, solver)
                val technique = panel.technique
                if (technique != null) {
                    panel.applyTechnique(technique)
                    panel.setGameLevel(gameLevel)
                    panel.scheduleHide(panel.showUntil)
                }
                prePendingTechnique = panel.technique
            }
            logInfo("applyTechniqueHint prePendingTechnique:$prePendingTechnique")
            if (prePendingTechnique == null && !gameLevel.levelInfo.endBoard.isSolvable) {
                reportSolverError(gameLevel, solver, "HeuristicSolver call unexpected pencil technique")
            }
        }
        if (prePendingTechnique == null) {
            // Candidates are filled only into empty cells without marks, as one history group, and
            // the solver gets the new marks before it searches again.
            if (!hasPending || intelligentEntryRequired) {
                val affectedIds = solver.findCandidates(entityIdToDigit)
                var hasPendingEntryUpadted = false
                for (n in 0 until board.cellCount) {
                    val affected = affectedIds[n]
                    if (affected != null) {
                        for (flagnumber in affected) {
                            if (cellsForTechnique[n]) { // ペンマークの無いセルにのみ自動記入
                                board.setMode(n, flagnumber, PendingFlag.PENDING1)

                                board.highlighted[n] = false

                                pendingModes[n][flagnumber] = true
                                recordMove(
                                    hasPendingEntryUpadted,
                                    n,
                                    flagnumber * 10 + 1
                                )
                                hasPendingEntryUpadted = true
                            }
                        }
                    }
                }
                // 再評価を実行
                solver.setPendings(
                    entityIdToDigit,
                    pendingModes
                )
                updateButtonStates()
            }
            val panel = pencilManager
            val techniqueResult = synchronized(MarkerPanel.LOCK) {
                panel.markerMode = panel.board.currentMarkerMode()
                panel.clear()
                panel.firstHighlights.reset()
                panel.secondHighlights.reset()
                panel.showUntil = BoardSizesHolder.frameTimeAfter(10)
                val techniqueSolver = panel.solver ?: TechniqueSolver(panel).also { panel.solver = it }
                val result = techniqueSolver.findTechnique(panel.context, solver)
                panel.technique = result
                panel.applyTechnique(result)
                panel.setGameLevel(gameLevel)
                panel.scheduleHide(panel.showUntil)
                result
            }
            logInfo("applyTechniqueHint postPendingTechnique:$techniqueResult")
            // UNEXPECTED, or a technique above the level's maxTechnique, is reported with a full
            // dump through reportSolverError; the hint is still shown.
            if (techniqueResult == TechniqueSolver.Result.UNEXPECTED) {
                reportSolverError(gameLevel, solver, "HeuristicSolver call UNEXPECTED")
            } else if (techniqueResult.level > gameLevel.levelInfo.endBoard.maxTechnique.level) {
                reportSolverError(gameLevel, solver, "HeuristicSolver call $techniqueResult")
            }
        }
        // The state is saved whether or not marks were added, so filled candidates persist.
        saveGame()
    }

    /**
     * EMPTY_BYTES is shared by every toBytes call on an empty set.
     */
    companion object {
        @JvmField
        val EMPTY_BYTES = ByteArray(0)
    }

    /** The technique panel reaches the engine's board. */
    private val MarkerPanel.board: BoardView get() = this@GameEngine.board
}

// The names the engine calls, on the parts that have them under other names.
private val AppLogger.LogHelper.helper get() = this
/**
 * These wrappers forward to the real members: log and the level form of report go to log2, the
 * other report form, sendCrash and recordException go to reportSolo, and recordFatal goes to
 * reportFatal.
 */
private fun AppLogger.LogHelper.log(level: LogLevel, tag: String, message: String) = log2(level, tag, message)
private fun AppLogger.LogHelper.report(level: LogLevel, tag: String, message: String) = log2(level, tag, message)
private fun AppLogger.LogHelper.report(tag: String, e: Throwable) = reportSolo(e)
private fun AppLogger.LogHelper.sendCrash(e: Throwable) = reportSolo(e)
private fun AppLogger.LogHelper.recordFatal(e: Throwable) = reportFatal(e)
private fun AppLogger.LogHelper.recordException(e: Throwable) = reportSolo(e)
private fun FlurryLog.Logger.logError(name: String?, message: String?, e: Throwable?) = logException(name, message, e)
private fun DateFormatter.stackTraceOf(e: Throwable) = stackTrace(e)
private fun DateFormatter.formatTime(locale: Locale, millis: Long) = formatDuration(locale, millis)
private fun FirebaseToken.Companion.createToken(text: String, version: Int) = withCode(text, version)
private val FirebaseToken.payload get() = value
private fun AnalyticsEvent.log(params: Map<String, String>) = track(params)
/**
 * Maps q0_2.a to Dispatchers.Default, where the ring effect coroutine runs.
 */
private val q0_2.a get() = Dispatchers.Default
private val ParticleSystem.Companion.particles get() = emitters
private fun ParticleEmitter.Companion.spawn(
    emitters: MutableList<ParticleEmitter>, texture: Texture, x: Float, y: Float, scale: Float, shrink: Easing, grow: Easing,
    vx: Float, vy: Float, damping: Float, tail: Int, rotation: Float, rotationVel: Float, fadeIn: Easing, fadeOut: Easing,
    r: Float, g: Float, b: Float, a: Float, delay: Int, life: Int
) = emit(emitters, texture, x, y, scale, shrink, grow, vx, vy, damping, tail, rotation, rotationVel, fadeIn, fadeOut, r, g, b, a, delay, life)
private val Assets.atlas get() = COMMON
private val CommonSheet.sparkles get() = Assets.PARTICLES.burst
private fun ParticleSheet.Burst.next() = random
private val App.historyData get() = puzzleData
private fun PuzzleData.onLevelStarted(level: BaseGameLevel) = updateAtStartOfGame(level)
private fun app.screen.AdapterFactory.onLevelCleared(level: BaseGameLevel) = createAdapter(level)
private val SolveStep.maxTechnique get() = technique
private val SolveStep.isSolvable get() = advanced
private val Level.number get() = levelNo
private val StarLevel.count get() = stars
private val StarLevel.id get() = level
private val PendingFlag.id get() = value
private val MarkerMode.id get() = value
private var PropertyData.totalStars get() = stars; set(v) { stars = v }
private var PropertyData.checkMistakeCount get() = checkCount; set(v) { checkCount = v }
private fun PropertyData.save() = saveData()
/**
 * Auto pencilmarks count as free once isTutorialDone is true.
 */
private fun PropertyData.isAutoPencilmarkFree() = isTutorialDone()
private val PlayData.contentValues get() = pendingValues
private val PlayData.dispatcher get() = writeDispatcher
private var PlayData.tryingOrdinalId get() = lastOrdinal; set(v) { lastOrdinal = v }
private fun PlayData.writePlayData(values: ContentValues, id: Int) = SaveCellDataJob(this, values, id).run()
private fun PlayData.writeClearedData(values: ContentValues, id: Int) = SaveClearedLevelDataJob(this, values, id).run()
private val BaseGameLevel.ordinalId get() = levelNumber
private val BaseGameLevel.kind get() = displayMode
private val BaseGameLevel.targetTime get() = seed
private var BaseGameLevel.bestStar get() = status; set(v) { status = v }
private fun BaseGameLevel.levelName() = formatDescription()
private fun GameEffectScreen.showClearResult(mode: GameEffectScreen.Mode, star: StarLevel) = start(mode, star)
/** Null on a page that points at no cell. */
private val TutorialData.pointedCells: List<ByteArray?> get() = pointedCellIndexes
private fun BoardView.onGameCompleted() = resetMarker()
private fun BoardView.startEffect(index: Int, count: Int) = spawnParticles(index, count)
private fun BoardView.clearEffect(index: Int) = flashCell(index)
/**
 * completeEffect and focusAnimation only write through setFlashScale; their getters return the
 * fixed values true and 1, so reading them does not reflect the board.
 */
private var BoardView.completeEffect: Boolean get() = true; set(v) = setFlashScale(if (v) 1f else 0f)
private var BoardView.focusAnimation: Float get() = 1f; set(v) = setFlashScale(v)
private val GameScreen.pencilButton get() = pendingButton
private val GameScreen.pencilOnIcon get() = pendingAltItem
private val GameScreen.pencilOffIcon get() = pendingItem
private val GameScreen.lineMarkerNone get() = markerOffItem
private val GameScreen.lineMarkerBasic get() = markerLevel1Item
private val GameScreen.lineMarkerSync get() = markerLevel2Item
private val GameScreen.gameState get() = levelScreen
private val GameScreen.checkButton get() = checkMistakeButton
private val GameScreen.mistakeHint get() = infoPanel
private val GameScreen.messagePanel get() = resultView
private val GameScreen.inputBlocker get() = this
/**
 * isBlocking is the inverse of touchEnabled, and inputBlocker is the screen itself.
 */
private var GameScreen.isBlocking get() = !touchEnabled; set(v) { touchEnabled = !v }
private fun GameScreen.setNumberButtonStyle(number: Int, style: PadButton.ButtonStyle) = setNumberStyle(number, style)
private fun GameScreen.setHighlightEnabled(on: Boolean) = updateNumLockButtons(on)
private fun GameScreen.refreshPlayState() = resumeGameState()
private fun GameButton2.stopBlinking() = setMarkerActive(false)
private fun ResultView.setMessage(text: String) = setText(text)
private fun ResultView.showAt(anchor: Anchor) = show(anchor)
/**
 * setAlpha also activates the panel, and the hideAt setter stores the frame count and starts
 * fadeIn with it.
 */
private fun InfoPanel.setAlpha(alpha: Float) { isActive = true; fade.value = alpha }
private var InfoPanel.hideAt get() = frameCount; set(v) { frameCount = v; fadeIn(v) }
private var InfoPanel.showNonCandidate get() = hasTopLabel; set(v) { hasTopLabel = v }
private var InfoPanel.showMissing get() = hasBottomLabel; set(v) { hasBottomLabel = v }
private val InfoPanel.nonCandidateLabel get() = topLabel
private val InfoPanel.missingLabel get() = bottomLabel
private var InfoPanel.focusCell get() = position; set(v) { position = v }
private fun InfoPanel.updateLayout() = updateTargetRect()
private val InfoPanel.currentBounds get() = startRect
private val InfoPanel.targetBounds get() = targetRect
private var InfoPanel.isShowing get() = animating; set(v) { animating = v }
private fun WrappedText.layout() = refresh()
/**
 * Returns the frame count unchanged, so showUntil and hideAt are set to 10.
 */
private fun BoardSizesHolder.Companion.frameTimeAfter(frames: Int) = frames
/** A bounds rectangle as its corner (x, y) and its size (dx, dy); y grows upwards. */
private var Rect2.x get() = left; set(v) { left = v }
private var Rect2.y get() = top; set(v) { top = v }
/**
 * dx and dy are width and height; setting one keeps the left or top edge and moves the right or
 * bottom one, so setting 0 collapses the rectangle onto its corner.
 */
private var Rect2.dx get() = right - left; set(v) { right = left + v }
private var Rect2.dy get() = top - bottom; set(v) { bottom = top - v }
/**
 * The technique button is enabled only on GAME levels.
 */
private fun MarkerPanel.setGameLevel(level: BaseGameLevel) { techniqueButton.enabled = level.displayMode == GameKind.GAME }
