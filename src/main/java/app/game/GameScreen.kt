/*
 * Builds and wires the in-game Sudoku screen. The constructor sizes the board, a six-column grid
 * of buttons and the bottom bar to fit the window, then connects each control to GameEngine calls,
 * item-stock checks and dialog requests. A level loads through onSetGameMain on a background
 * coroutine, which resets the board, runs the engine, puzzle and tutorial loads in parallel and
 * sets up the buttons from the level's flags. The caller and the coroutine meet through the
 * loadReady flag, guarded by lock, and whichever finishes second triggers the next step. Frame-end
 * callbacks chain the board, level screen and button animations, and private extensions at the end
 * map the names used here onto the underlying members.
 */
package app.game

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import app.settings.BoardSizesHolder as AnimationConfig
import gfx.Assets
import app.level.Level as LevelCategory
import app.property.ItemKind
import app.dialog.MessageDialog
import app.dialog.GameDialogListener
import app.render.board.ParticleSystem
import app.ui.event.ActionListener
import app.ui.event.InputHandler as Actionable
import app.font.FontScript
import app.text.Anchor
import app.anim.FrameIoState
import app.game.GameButtonPict as ItemButton
import app.game.BoardView as GameBoard
import app.gamelevel.BaseGameLevel
import app.gamelevel.GridCell
import app.locale.Language
import app.log.LogLevel
import app.sudoku.StarLevel as CompletionState
import app.sudoku.Confirmation
import app.sudoku.Pattern2 as Difficulty
import app.sudoku.GameKind
import app.sudoku.GameState
import app.sudoku.MarkerMode
import app.sudoku.Toggle as NumLock
import app.sudoku.PendingFlag
import app.sudoku.GameLevel as Tutorial
import app.game.GameEffectScreen as ModePanel
import app.ui.BaseView as GlParts
import app.ui.GlTouchTarget
import app.screen.GlScreen
import app.solver.TechniqueSolver
import app.sound.ButtonSoundListener
import app.sound.DialogSoundListener as CloseSoundListener
import app.sound.ButtonSoundListener as ScrollSoundListener
import app.screen.AdsManager
import app.screen.TimeUtil
import com.talderix.MyFatalException
import com.talderix.easysudokupro.R
import com.talderix.easysudokupro.core.App
import com.talderix.easysudokupro.core.Pref
import com.talderix.easysudokupro.core.AppSettings as Theme
import com.talderix.firebase.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import app.graphics.GlRenderer
import app.property.PropertyData
import app.settings.BoardSizes
import app.sprite.BaseSprite
import app.ui.event.Controllable
import com.talderix.easysudokupro.core.AppSettings
import gfx.CommonSheet

/**
 * Main game screen containing Puzzle.
 */
class GameScreen(context: Context, typeface: Typeface,
                 numericType: FontScript, language: Language,
                 windowWidth: Int, windowHeight: Int) : GlScreen(context),
    GlTouchTarget.DialogListener, GameEndListener, LevelLoadHook,
    FrameEndListener {

    /**
     * Shared monitor for loadReady. Every read and write of that flag in this class happens inside
     * synchronized(lock), on both the UI side and the loading coroutine.
     */
    companion object {
        @JvmField
        val lock = Any()
    }

    /**
     * Receives every dialog request raised here, such as the pause menu, settings, item shortage
     * and messages. Because it is lateinit, it must be assigned before any button handler or frame
     * callback that uses it runs; otherwise Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var _onInvokeDialogListener: GameDialogListener
    /**
     * Records whether the current load resumes work in progress. Each onSetGameMain run writes it
     * at its start, and showStartMessage and the start-message close paths read it to choose their
     * text and to decide whether a tutorial advances.
     */
    lateinit var _tryWip: Confirmation
    /**
     * True while the loaded level is a tutorial. onSetGameMain sets it and passes it to the item
     * buttons' tutorial mode.
     */
    var tutorialLevel = false
    /**
     * While this is true, resumeGameState leaves a paused game paused. Every load path resets it
     * to false before loading.
     */
    var activityPausing = false
    /**
     * Rendezvous flag between a load's caller and its coroutine. Each side sets it to true when it
     * is done, and whichever side finds it already true performs the follow-up step.
     */
    var loadReady = false
    /**
     * Level to come back to after a technique tutorial. It is taken from the level screen before
     * the tutorial loads and reloaded by returnToGame, which throws if it was never assigned.
     */
    lateinit var _gameLevel: BaseGameLevel

    val pendingItem: ItemButton
    val pendingAltItem: ItemButton
    /**
     * The two num-lock pictures. updateNumLockButtons swaps numLockButton between them, and the
     * button starts with the off picture.
     */
    val numLockOffItem: ItemButton
    val numLockOnItem: ItemButton
    val markerOffItem: ItemButton
    val markerLevel1Item: ItemButton
    val markerLevel2Item: ItemButton
    /**
     * Board placed by the layout computed in init. It is also the part whose frame end starts the
     * buttons' entry animation in onFrameEnd.
     */
    val gameBoard: GameBoard
    val number1Button: StyledGameButton
    val number2Button: StyledGameButton
    val number3Button: StyledGameButton
    val number4Button: StyledGameButton
    val number5Button: StyledGameButton
    val number6Button: StyledGameButton
    val number7Button: StyledGameButton
    val number8Button: StyledGameButton
    val number9Button: StyledGameButton
    val undoButton: StyledGameButton
    val redoButton: StyledGameButton
    val eraseButton: StyledGameButton
    val pendingButton: StyledGameButton
    val numLockButton: StyledGameButton
    val autoPencilMarkButton: GameButton2
    val checkMistakeButton: GameButton2
    val markerButton: MarkerGameButton
    val techniqueHintButton: GameButton2
    /**
     * Bottom-bar screen holding the game state, level and elapsed time. Most handlers pause the
     * game through it before opening a dialog.
     */
    val levelScreen: LevelCompleteScreen
    val tutorialScreen: TutorialScreen
    val markerPanel: MarkerPanel
    val infoPanel: InfoPanel
    val modePanel: ModePanel
    val particleSystem: ParticleSystem
    /**
     * Central engine that every input handler delegates to. It also receives the board's marker
     * changes.
     */
    val gameEngine: GameEngine
    val scrollBoardView: ScrollBoardView
    val resultView: ResultView
    /**
     * One tutorial level per Tutorial.all entry, looked up by the tutorial's index when the marker
     * panel opens a technique tutorial.
     */
    val techniqueViews: Array<GridCell>

    /**
     * Pictures are built first, then the layout sizes are computed, then the parts that need those
     * sizes. Only then are the listeners attached, because they capture the parts and gameEngine.
     */
    init {
        val notItem = ItemButton.PictKind.NOT_ITEM
        // The number font's sheet is read again before each digit picture. Each digit button takes
        // that sheet and its own glyph.
        var sheet = numericType.numberFont.sheet
        val number1Item = ItemButton(notItem, true, sheet, sheet.digits.one)
        sheet = numericType.numberFont.sheet
        val number2Item = ItemButton(notItem, true, sheet, sheet.digits.two)
        sheet = numericType.numberFont.sheet
        val number3Item = ItemButton(notItem, true, sheet, sheet.digits.three)
        sheet = numericType.numberFont.sheet
        val number4Item = ItemButton(notItem, true, sheet, sheet.digits.four)
        sheet = numericType.numberFont.sheet
        val number5Item = ItemButton(notItem, true, sheet, sheet.digits.five)
        sheet = numericType.numberFont.sheet
        val number6Item = ItemButton(notItem, true, sheet, sheet.digits.six)
        sheet = numericType.numberFont.sheet
        val number7Item = ItemButton(notItem, true, sheet, sheet.digits.seven)
        sheet = numericType.numberFont.sheet
        val number8Item = ItemButton(notItem, true, sheet, sheet.digits.eight)
        sheet = numericType.numberFont.sheet
        val number9Item = ItemButton(notItem, true, sheet, sheet.digits.nine)

        val uiSheet = Assets.uiSheet
        // Right-to-left languages get mirrored undo and redo pictures. The same flag swaps their
        // columns further down.
        val rightToLeft = language.info.rightToLeft
        val undoItem = ItemButton(notItem, false, uiSheet, if (language.info.rightToLeft) uiSheet.undoRtl else uiSheet.undo)
        val redoItem = ItemButton(notItem, false, uiSheet, if (language.info.rightToLeft) uiSheet.redoRtl else uiSheet.redo)
        val eraseItem = ItemButton(notItem, true, uiSheet, uiSheet.erase)
        pendingItem = ItemButton(notItem, true, uiSheet, uiSheet.pending)
        pendingAltItem = ItemButton(notItem, true, uiSheet, uiSheet.pendingAlt)
        numLockOffItem = ItemButton(notItem, false, uiSheet, uiSheet.numLockOff)
        numLockOnItem = ItemButton(notItem, true, uiSheet, uiSheet.numLockOn)
        val autoPencilMarkItem = ItemButton(ItemButton.PictKind.AUTO_PENCILMARK, false, uiSheet, uiSheet.autoPencilMark)
        val checkMistakeItem = ItemButton(ItemButton.PictKind.CHECK_MISTAKE, false, uiSheet, uiSheet.checkMistake)
        markerOffItem = ItemButton(ItemButton.PictKind.MARKER_OFF, false, uiSheet, uiSheet.markerOff)
        markerLevel1Item = ItemButton(ItemButton.PictKind.MARKER_LEVEL1, false, uiSheet, uiSheet.markerLevel1)
        markerLevel2Item = ItemButton(ItemButton.PictKind.MARKER_LEVEL2, false, uiSheet, uiSheet.markerLevel2)
        val techniqueHintItem = ItemButton(ItemButton.PictKind.TECHNIQUE_HINT, false, uiSheet, uiSheet.techniqueHint)

        // All starting sizes are proportional to the window width. For example, width 1080 gives
        // outS 1026 (the board span), a bottom bar of about 174.2, a button width of about 176.1
        // (six buttons span 1.03·outS) and gaps of 27. The height needed is three button rows plus
        // the bottom bar, the board and two gaps: 528.4 + 174.2 + 1026 + 54 ≈ 1782.6.
        val screenWidth = windowWidth.toFloat()
        var outS = 0.95f * screenWidth
        var boardWidth = outS * 1.0f  // Height of game board
        var bottomBarHeight = screenWidth / 6.2f
        val maxBoardWidth = outS * 1.03f
        var btnWidth = maxBoardWidth / 6.0f
        var btnHeight = 1.0f * btnWidth
        var blankHeight = 0.025f * screenWidth
        val blankTotal = blankHeight * 2f
        var heightNeeded = btnHeight * 3f + (bottomBarHeight + boardWidth) + blankTotal
        val screenHeight = windowHeight.toFloat()

        // if out of view, adjust parts size smaller
        if (heightNeeded > screenHeight) {
            // The first pass shrinks the board in 1% steps down to 0.9·outS and the button height
            // down to 0.95·btnWidth. Each flag records that its part reached its floor, and the
            // loop stops once both have. With a 1080×1600 window the floors still need about 501.9
            // + 174.2 + 923.4 + 54 ≈ 1653.5, which is above 1600.
            var adjustFlag1 = false
            var adjustFlag2 = false
            var count = 0
            while (heightNeeded > screenHeight) {
                count++
                if (boardWidth > outS * 0.9f) {
                    boardWidth /= 1.01f
                } else {
                    adjustFlag1 = true
                }
                if (btnHeight > 0.95f * btnWidth) {
                    btnHeight /= 1.01f
                } else {
                    adjustFlag2 = true
                }
                heightNeeded = btnHeight * 3f + (bottomBarHeight + boardWidth) + blankTotal
                if (adjustFlag1 && adjustFlag2) {
                    break
                }
            }
            // Once both floors are reached, the gaps drop to 1% of the width (10.8 at width 1080),
            // and the example then needs about 1621. The second loop therefore shrinks the bottom
            // bar and outS together in 1% steps. It keeps the board at 0.9·outS and the buttons at
            // 0.95·btnWidth until everything fits.
            if (adjustFlag1 && adjustFlag2) {
                blankHeight = screenWidth * 0.01f
                val smallBlankTotal = blankHeight * 2f
                var shrunkHeight = btnHeight * 3f + (bottomBarHeight + boardWidth) + smallBlankTotal
                while (shrunkHeight > screenHeight) {
                    count++
                    bottomBarHeight /= 1.01f
                    outS /= 1.01f
                    boardWidth = outS * 0.9f
                    btnWidth = outS * 1.03f / 6.0f
                    btnHeight = 0.95f * btnWidth
                    shrunkHeight = btnHeight * 3f + (bottomBarHeight + boardWidth) + smallBlankTotal
                }
            }
            logDebug("adjust width :" + count + " boardWidth:" + outS / boardWidth)
        } else if (heightNeeded < screenHeight / 1.01f) {
            // expand parts size to fill the entire view
            var count = 0
            // Growth caps are: board up to maxBoardWidth (1.03·outS), button height up to
            // 1.3·btnWidth, and gaps up to 3% of the width. Each grows 1% per step until the
            // height reaches the window or all three caps are hit. For 1080×1920, 1782.6 is below
            // 1920/1.01 ≈ 1901, so this branch runs. A height within 1% below the window skips
            // adjustment entirely.
            var adjustFlag1 = false
            var adjustFlag2 = false
            var adjustFlag3 = false
            while (heightNeeded < screenHeight) {
                count++
                if (boardWidth < maxBoardWidth) {
                    boardWidth *= 1.01f
                } else {
                    adjustFlag1 = true
                }
                if (btnHeight < 1.3f * btnWidth) {
                    btnHeight *= 1.01f
                } else {
                    adjustFlag2 = true
                }
                if (blankHeight < 0.03f * screenWidth) {
                    blankHeight *= 1.01f
                } else {
                    adjustFlag3 = true
                }
                heightNeeded = blankHeight * 2f + (btnHeight * 3f + (bottomBarHeight + boardWidth))
                if (adjustFlag1 && adjustFlag2 && adjustFlag3) {
                    break
                }
            }
            logDebug("adjust height :" + count + " boardHeight:" + boardWidth / outS)
        } else {
            logDebug("No need to adjust the parts size.")
        }

        // GameBoard position
        val boardLeft = (screenWidth - outS) / 2.0f
        // Vertical positions are found by subtracting upward from the window bottom: the bottom
        // bar, a gap, the board, a gap, then three button rows, with row0 nearest the board.
        val bottomBarTop = screenHeight - bottomBarHeight
        val boardBottom = bottomBarTop - blankHeight
        // The six button columns are centred. At width 1080 the margin on each side is (1080 −
        // 6·176.13)/2 ≈ 11.6, and column n starts at buttonsLeft + n·btnWidth.
        val buttonsLeft = (screenWidth - 6 * btnWidth) / 2.0f
        val boardTop = boardBottom - boardWidth
        val buttonsTop = boardTop - blankHeight
        val column2 = btnWidth * 2f + buttonsLeft
        val row0 = buttonsTop - btnHeight * 0f
        val column3 = 3f * btnWidth + buttonsLeft
        val column4 = 4 * btnWidth + buttonsLeft
        val row1 = buttonsTop - btnHeight * 1f
        val row2 = buttonsTop - 2f * btnHeight
        val column0 = 0f * btnWidth + buttonsLeft
        val column1 = 1f * btnWidth + buttonsLeft
        val column5 = buttonsLeft + 5 * btnWidth
        val redoLeft: Float
        val undoLeft: Float
        // Undo and redo swap places for right-to-left languages
        if (rightToLeft) {
            redoLeft = column0
            undoLeft = column1
        } else {
            undoLeft = column0
            redoLeft = column1
        }

        // The board spans outS horizontally, but its vertical extent is boardWidth, which the
        // layout may have shrunk or grown.
        gameBoard = GameBoard(context, boardLeft, boardBottom, outS + boardLeft, boardTop, numericType)

        // Grid layout: digits 1–9 fill columns 2–4 in three rows, with 1–3 in row0. Undo and redo
        // sit in columns 0–1 of row0, the item buttons fill columns 0–1 of rows 1–2, and column 5
        // holds erase, pending and num-lock.
        number1Button = StyledGameButton(context, windowWidth, windowHeight, column2, row0, btnWidth, btnHeight, number1Item)
        number2Button = StyledGameButton(context, windowWidth, windowHeight, column3, row0, btnWidth, btnHeight, number2Item)
        number3Button = StyledGameButton(context, windowWidth, windowHeight, column4, row0, btnWidth, btnHeight, number3Item)
        number4Button = StyledGameButton(context, windowWidth, windowHeight, column2, row1, btnWidth, btnHeight, number4Item)
        number5Button = StyledGameButton(context, windowWidth, windowHeight, column3, row1, btnWidth, btnHeight, number5Item)
        number6Button = StyledGameButton(context, windowWidth, windowHeight, column4, row1, btnWidth, btnHeight, number6Item)
        number7Button = StyledGameButton(context, windowWidth, windowHeight, column2, row2, btnWidth, btnHeight, number7Item)
        number8Button = StyledGameButton(context, windowWidth, windowHeight, column3, row2, btnWidth, btnHeight, number8Item)
        number9Button = StyledGameButton(context, windowWidth, windowHeight, column4, row2, btnWidth, btnHeight, number9Item)
        undoButton = StyledGameButton(context, windowWidth, windowHeight, undoLeft, row0, btnWidth, btnHeight, undoItem)
        redoButton = StyledGameButton(context, windowWidth, windowHeight, redoLeft, row0, btnWidth, btnHeight, redoItem)
        eraseButton = StyledGameButton(context, windowWidth, windowHeight, column5, row0, btnWidth, btnHeight, eraseItem)
        pendingButton = StyledGameButton(context, windowWidth, windowHeight, column5, row1, btnWidth, btnHeight, pendingItem)
        numLockButton = StyledGameButton(context, windowWidth, windowHeight, column5, row2, btnWidth, btnHeight, numLockOffItem)
        autoPencilMarkButton = GameButton2(context, windowWidth, windowHeight, column0, row1, btnWidth, btnHeight,
            autoPencilMarkItem, numericType)
        checkMistakeButton = GameButton2(context, windowWidth, windowHeight, column0, row2, btnWidth, btnHeight,
            checkMistakeItem, numericType)
        markerButton = MarkerGameButton(context, windowWidth, windowHeight, column1, row1, btnWidth, btnHeight,
            markerOffItem, numericType)
        techniqueHintButton = GameButton2(context, windowWidth, windowHeight, column1, row2, btnWidth, btnHeight,
            techniqueHintItem, numericType)

        // The level screen covers the bottom-bar strip across the full width, from bottomBarTop
        // down to the window bottom.
        levelScreen = LevelCompleteScreen(context, typeface, 0.0f, screenHeight, screenWidth + 0.0f,
            bottomBarTop, column4, numericType)

        // The tutorial, marker and info panels take the board, the buttons or this screen, so they
        // can only be built after those exist.
        tutorialScreen = TutorialScreen(context, typeface, language, windowWidth, windowHeight,
            this, gameBoard, number1Button, number9Button, undoButton, redoButton, pendingButton, numLockButton,
            autoPencilMarkButton, checkMistakeButton, markerButton, techniqueHintButton)
        markerPanel = MarkerPanel(context, typeface, language, windowWidth, windowHeight, this, gameBoard)
        infoPanel = InfoPanel(context, typeface, language, windowWidth, windowHeight, gameBoard)
        modePanel = ModePanel(context, gameBoard)
        // When a game effect ends, the mode panel calls back into onGameEffectEnd.
        modePanel._onGameEndListener = this
        particleSystem = ParticleSystem(context, Assets.PARTICLES)
        // The engine is built after every part it drives, because its constructor takes them.
        gameEngine = GameEngine(this, gameBoard, levelScreen, modePanel, tutorialScreen, markerPanel)
        scrollBoardView = ScrollBoardView(context, typeface, language, windowWidth, windowHeight)
        resultView = ResultView(context, typeface, language, windowWidth, windowHeight)

        // One shared sound listener is attached to the board and to every button.
        val buttonSound = ButtonSoundListener.instance
        gameBoard.soundListener = buttonSound
        gameBoard.gameListener = this
        // The marker button's handler notifies this listener after every marker mode change.
        gameBoard._onMarkerChangeListener = gameEngine
        gameBoard.markerButton = markerButton
        // A tapped board cell arrives as value and goes straight to the engine.
        gameBoard.cellListener = object : ActionListener {
            override fun onAction(parts: Actionable, value: Int) {
                gameEngine.inputToCell(value)
            }
        }

        number1Button.body.touchArea.soundListener = buttonSound
        // Each digit button enters its number. It then re-syncs the button highlights with the
        // engine's num-lock state and the board's selected number.
        number1Button.body.touchArea.listener = object : ActionListener {
            override fun onAction(parts: Actionable, value: Int) {
                gameEngine.inputNumber(1)
                updateNumLockButtons(gameEngine.numLock == NumLock.ON)
            }
        }

        number2Button.body.touchArea.soundListener = buttonSound
        number2Button.body.touchArea.listener = object : ActionListener {
            override fun onAction(parts: Actionable, value: Int) {
                gameEngine.inputNumber(2)
                updateNumLockButtons(gameEngine.numLock == NumLock.ON)
            }
        }

        number3Button.body.touchArea.soundListener = buttonSound
        number3Button.body.touchArea.listener = object : ActionListener {
            override fun onAction(parts: Actionable, value: Int) {
                gameEngine.inputNumber(3)
                updateNumLockButtons(gameEngine.numLock == NumLock.ON)
            }
        }

        number4Button.body.touchArea.soundListener = buttonSound
        number4Button.body.touchArea.listener = object : ActionListener {
            override fun onAction(parts: Actionable, value: Int) {
                gameEngine.inputNumber(4)
                updateNumLockButtons(gameEngine.numLock == NumLock.ON)
            }
        }

        number5Button.body.touchArea.soundListener = buttonSound
        number5Button.body.touchArea.listener = object : ActionListener {
            override fun onAction(parts: Actionable, value: Int) {
                gameEngine.inputNumber(5)
                updateNumLockButtons(gameEngine.numLock == NumLock.ON)
            }
        }

        number6Button.body.touchArea.soundListener = buttonSound
        number6Button.body.touchArea.listener = object : ActionListener {
            override fun onAction(parts: Actionable, value: Int) {
                gameEngine.inputNumber(6)
                updateNumLockButtons(gameEngine.numLock == NumLock.ON)
            }
        }

        number7Button.body.touchArea.soundListener = buttonSound
        number7Button.body.touchArea.listener = object : ActionListener {
            override fun onAction(parts: Actionable, value: Int) {
                gameEngine.inputNumber(7)
                updateNumLockButtons(gameEngine.numLock == NumLock.ON)
            }
        }

        number8Button.body.touchArea.soundListener = buttonSound
        number8Button.body.touchArea.listener = object : ActionListener {
            override fun onAction(parts: Actionable, value: Int) {
                gameEngine.inputNumber(8)
                updateNumLockButtons(gameEngine.numLock == NumLock.ON)
            }
        }

        number9Button.body.touchArea.soundListener = buttonSound
        number9Button.body.touchArea.listener = object : ActionListener {
            override fun onAction(parts: Actionable, value: Int) {
                gameEngine.inputNumber(9)
                updateNumLockButtons(gameEngine.numLock == NumLock.ON)
            }
        }

        undoButton.body.touchArea.soundListener = buttonSound
        undoButton.body.touchArea.listener = object : ActionListener {
            override fun onAction(parts: Actionable, value: Int) {
                gameEngine.undo()
            }
        }

        redoButton.body.touchArea.soundListener = buttonSound
        redoButton.body.touchArea.listener = object : ActionListener {
            override fun onAction(parts: Actionable, value: Int) {
                gameEngine.redo()
            }
        }

        eraseButton.body.touchArea.soundListener = buttonSound
        eraseButton.body.touchArea.listener = object : ActionListener {
            override fun onAction(parts: Actionable, value: Int) {
                // clearSelection also turns erase mode off, so erase mode is only on when this tap
                // sets it again under num-lock.
                clearSelection()
                val engine = gameEngine
                eraseButton.selected = engine.numLock == NumLock.ON
                // The engine lock keeps the locked check and the edit together. With num-lock on,
                // the tap arms erase mode and clears the selected number; otherwise it erases the
                // selected cell right away.
                synchronized(engine) {
                    if (!engine.locked) {
                        if (engine.numLock == NumLock.ON) {
                            engine.eraseMode = true
                            engine.board.selectedNumber = 0
                        } else {
                            val board = engine.board
                            val cell = board.selectedCell
                            // -100 means no cell is selected. The cell is erased only when its
                            // entry in board.cells, a fresh copy of the board's markers, is 0.
                            if (cell != -100 && board.cells[cell] == 0) {
                                engine.eraseCell(cell)
                            }
                        }
                    }
                }
            }
        }

        pendingButton.body.touchArea.soundListener = buttonSound
        // When pending mode is unavailable, the tap pauses the game and shows the not-available
        // message. Otherwise the mode advances one step.
        pendingButton.body.touchArea.listener = object : ActionListener {
            override fun onAction(parts: Actionable, value: Int) {
                val paused = GameState.PAUSE
                if (pendingButton.isAvailable()) {
                    val engine = gameEngine
                    val none = PendingFlag.NONE
                    val current = engine.pendingMode
                    val limit = engine.pendingModeLimit
                    // Cycle to the next pending mode, wrapping to the first one after the limit
                    val nextOrdinal = if (current.ordinalInt < limit.ordinalInt) current.ordinalInt + 1 else 0
                    // This finds the mode whose value equals the target. For example, with a limit
                    // value of 2, current 1 gives 2 and current 2 wraps to 0.
                    var next: PendingFlag? = null
                    for (mode in PendingFlag.values()) {
                        if (mode.ordinalInt == nextOrdinal) {
                            next = mode
                            break
                        }
                    }
                    // If no mode has the target value, the case is reported as an exception and
                    // the mode falls back to NONE instead of failing.
                    if (next == null) {
                        val e = MyFatalException("PendingMode invalid getNext ordinalInt:" + current.ordinalInt + " limit:" + limit)
                        AppLogger.instance.recordException(e)
                    }
                    if (next == null) {
                        next = none
                    }
                    engine.setPendingMode(next)
                    val tutorial = engine.tutorialScreen
                    if (tutorial.visible) {
                        tutorial.updateHighlight()
                    }
                    // Only a mode other than NONE shows its info dialog, and the game pauses only
                    // when that call returns true. Both paths return, so the not-available code
                    // below runs only for an unavailable button.
                    if (next != none) {
                        if (_onInvokeDialogListener.showPendingModeInfo()) {
                            levelScreen.setGameState(paused, System.currentTimeMillis())
                        }
                        return
                    }
                    return
                }
                levelScreen.setGameState(paused, System.currentTimeMillis())
                _onInvokeDialogListener.showMessage(GameDialog.DialogResult.ITEM_NOT_AVAILABLE, "")
            }
        }

        numLockButton.body.touchArea.soundListener = buttonSound
        numLockButton.body.touchArea.listener = object : ActionListener {
            override fun onAction(parts: Actionable, value: Int) {
                val available = numLockButton.isAvailable()
                var next: NumLock? = null
                if (available) {
                    val engine = gameEngine
                    val current = engine.numLock.ordinalInt
                    // Toggles between values 0 and 1: 0 becomes 1, and 1 or any higher value
                    // becomes 0.
                    val nextOrdinal = if (current < 1) current + 1 else 0
                    for (mode in NumLock.values()) {
                        if (mode.ordinalInt == nextOrdinal) {
                            next = mode
                            break
                        }
                    }
                    if (next == null) {
                        val e = MyFatalException("NumLock invalid getNext")
                        AppLogger.instance.recordException(e)
                    }
                    if (next == null) {
                        next = NumLock.OFF
                    }
                    engine.numLock = next
                    // The new value is stored in Pref. The tutorial highlight, the button picture
                    // and the number highlights are then refreshed.
                    Pref.putInt("PrKA", next.ordinalInt)
                    val tutorial = engine.tutorialScreen
                    if (tutorial.visible) {
                        tutorial.updateHighlight()
                    }
                    updateNumLockButtons(engine.numLock == NumLock.ON)
                    return
                }
                levelScreen.setGameState(GameState.PAUSE, System.currentTimeMillis())
                _onInvokeDialogListener.showMessage(GameDialog.DialogResult.NUMLOCK_NOT_AVAILABLE, "")
            }
        }

        autoPencilMarkButton.body.touchArea.soundListener = buttonSound
        autoPencilMarkButton.body.touchArea.listener = object : ActionListener {
            override fun onAction(parts: Actionable, value: Int) {
                val paused = GameState.PAUSE
                if (autoPencilMarkButton.isAvailable()) {
                    val level = levelScreen.getLevel()
                    // The game is paused before any dialog. When confirmAutoPencilMark returns
                    // false, this handler spends an item itself; on success it closes the mode
                    // panel, applies the marks and records the use. The game stays paused here on
                    // every path.
                    levelScreen.setGameState(paused, System.currentTimeMillis())
                    if (!_onInvokeDialogListener.confirmAutoPencilMark(level)) {
                        if (App.getInstance().propertyData.useAutoPencilMark(level)) {
                            modePanel.dismiss()
                            gameEngine.applyAutoPencilMark()
                            App.getInstance().statisticsData.addAutoPencilMark(level)
                        } else {
                            _onInvokeDialogListener.showItemShortage(ItemKind.AUTO_PENCILMARK, true)
                        }
                    }
                } else {
                    levelScreen.setGameState(paused, System.currentTimeMillis())
                    _onInvokeDialogListener.showMessage(GameDialog.DialogResult.ITEM_NOT_AVAILABLE, "")
                }
            }
        }

        checkMistakeButton.body.touchArea.soundListener = buttonSound
        checkMistakeButton.body.touchArea.listener = object : ActionListener {
            override fun onAction(parts: Actionable, value: Int) {
                val paused = GameState.PAUSE
                if (checkMistakeButton.isAvailable()) {
                    val level = levelScreen.getLevel()
                    levelScreen.setGameState(paused, System.currentTimeMillis())
                    val propertyData = App.getInstance().propertyData
                    // Tutorials use the item for free, games consume one from the stock
                    val isGrant = synchronized(propertyData) {
                        if (level.kind == GameKind.TUTORIAL) {
                            level.checkMistakeCount++
                            propertyData.onItemUsed(GameKind.TUTORIAL, ItemKind.CHECK_MISTAKE)
                            true
                        } else {
                            // In a game, the stock is checked, decremented and saved under the
                            // propertyData lock, so other users of that lock see the check and
                            // decrement as one step. A stock of 1 becomes 0, and a later tap then
                            // finds 0 and is refused with the shortage dialog.
                            var count = propertyData.checkMistakeCount
                            if (count <= 0) {
                                false
                            } else {
                                count--
                                propertyData.checkMistakeCount = count
                                propertyData.save()
                                level.checkMistakeCount++
                                propertyData.onItemUsed(GameKind.GAME, ItemKind.CHECK_MISTAKE)
                                true
                            }
                        }
                    }
                    if (isGrant) {
                        modePanel.dismiss()
                        val engine = gameEngine
                        val currentLevel = levelScreen.getLevel()
                        // When findMistakes returns null nothing is shown, although the item has
                        // already been counted as used.
                        val mistakes = engine.findMistakes(currentLevel, false)
                        if (mistakes != null) {
                            engine.showMistakes(mistakes)
                        }
                    } else {
                        _onInvokeDialogListener.showItemShortage(ItemKind.CHECK_MISTAKE, true)
                    }
                } else {
                    levelScreen.setGameState(paused, System.currentTimeMillis())
                    _onInvokeDialogListener.showMessage(GameDialog.DialogResult.ITEM_NOT_AVAILABLE, "")
                }
            }
        }

        markerButton.body.touchArea.soundListener = buttonSound
        markerButton.body.touchArea.listener = object : ActionListener {
            override fun onAction(parts: Actionable, value: Int) {
                val paused = GameState.PAUSE
                if (markerButton.isAvailable()) {
                    val level = levelScreen.getLevel()
                    val currentTimeMillis = System.currentTimeMillis()
                    val engine = gameEngine
                    val board = engine.board
                    // The decision is made under the board's marker lock, so the time window, the
                    // mode and the listener update stay consistent.
                    val isGrant = synchronized(GameBoard.markerLock) {
                        // Within three minutes of the last paid activation the marker mode cycles for free
                        if (currentTimeMillis - board.markerStartTime <= 180000L) {
                            board.markerMode = board.markerMode.next(board.markerModeLimit)
                        } else if (App.getInstance().propertyData.useMarker(level)) {
                            board.markerStartTime = currentTimeMillis
                            board.markerMode = MarkerMode.MARKER_LEVEL1
                        } else {
                            board.markerMode = MarkerMode.NO_MARKER
                        }
                        // The listener hears the final mode in every branch. The block's result is
                        // whether any marker mode is active.
                        board._onMarkerChangeListener.onMarkerChange(board.markerMode)
                        board.markerMode != MarkerMode.NO_MARKER
                    }
                    if (isGrant) {
                        val tutorial = engine.tutorialScreen
                        if (tutorial.visible) {
                            tutorial.updateHighlight()
                        }
                    }
                    // When no marker mode is active, the game pauses and a marker shortage is
                    // reported.
                    if (!isGrant) {
                        levelScreen.setGameState(paused, currentTimeMillis)
                        _onInvokeDialogListener.showItemShortage(ItemKind.MARKER, true)
                    }
                } else {
                    levelScreen.setGameState(paused, System.currentTimeMillis())
                    _onInvokeDialogListener.showMessage(GameDialog.DialogResult.ITEM_NOT_AVAILABLE, "")
                }
            }
        }

        techniqueHintButton.body.touchArea.soundListener = buttonSound
        techniqueHintButton.body.touchArea.listener = object : ActionListener {
            override fun onAction(parts: Actionable, value: Int) {
                val paused = GameState.PAUSE
                if (techniqueHintButton.isAvailable()) {
                    val level = levelScreen.getLevel()
                    levelScreen.setGameState(paused, System.currentTimeMillis())
                    val propertyData = App.getInstance().propertyData
                    // Tutorials use the item for free, games consume one from the stock
                    val isGrant = synchronized(propertyData) {
                        if (level.kind == GameKind.TUTORIAL) {
                            level.techniqueHintCount++
                            propertyData.onItemUsed(GameKind.TUTORIAL, ItemKind.TECHNIQUE_HINT)
                            true
                        } else {
                            var count = propertyData.techniqueHintCount
                            if (count <= 0) {
                                false
                            } else {
                                count--
                                propertyData.techniqueHintCount = count
                                propertyData.save()
                                level.techniqueHintCount++
                                propertyData.onItemUsed(GameKind.GAME, ItemKind.TECHNIQUE_HINT)
                                true
                            }
                        }
                    }
                    // A granted hint closes the mode panel and lets the engine apply a technique
                    // hint for this level.
                    if (isGrant) {
                        modePanel.dismiss()
                        gameEngine.showTechniqueHint(level)
                    } else {
                        _onInvokeDialogListener.showItemShortage(ItemKind.TECHNIQUE_HINT, true)
                    }
                } else {
                    levelScreen.setGameState(paused, System.currentTimeMillis())
                    _onInvokeDialogListener.showMessage(GameDialog.DialogResult.ITEM_NOT_AVAILABLE, "")
                }
            }
        }

        // The level screen reports game-state changes to the board and frame ends to this screen.
        // Its button taps are told apart by identity below.
        levelScreen.soundListener = buttonSound
        levelScreen.onGameStateChangeListener = gameBoard
        levelScreen.gameListener = this
        levelScreen.clickListener = object : ActionListener {
            override fun onAction(parts: Actionable, value: Int) {
                val paused = GameState.PAUSE
                val screen = levelScreen
                if (parts === screen.settingsButton) {
                    screen.setGameState(paused, System.currentTimeMillis())
                    _onInvokeDialogListener.showSettings(true, levelScreen.optionEnabled, false)
                } else if (parts === screen.pauseButton) {
                    screen.setGameState(paused, System.currentTimeMillis())
                    _onInvokeDialogListener.showPauseMenu(!tutorialScreen.visible)
                    // Opening the pause menu also calls engine.onPause, which maps to saveGame, so
                    // the game is saved whenever it is paused this way.
                    gameEngine.onPause()
                } else if (parts === screen.tutorialButton) {
                    gameEngine.startTutorial(true)
                } else if (parts === screen.toggleButton) {
                    // The option toggle is flipped and stored in Pref.
                    screen.optionEnabled = !screen.optionEnabled
                    Pref.putBoolean("PrK1_B", screen.optionEnabled)
                }
            }
        }

        tutorialScreen.soundListener = buttonSound

        markerPanel.soundListener = buttonSound
        markerPanel.clickListener = object : ActionListener {
            override fun onAction(parts: Actionable, value: Int) {
                val panel = markerPanel
                if (parts === panel.tutorialButton) {
                    // A tutorial-button tap restarts the panel's animation from frame 0.
                    panel.animationCounter = 0
                    panel.animating = true
                } else if (parts === panel.okButton) {
                    // OK commits the panel's chosen marker mode to the board, deactivates the
                    // panel and clears its marked cells before resuming the game.
                    panel.board.markerMode = panel.selectedMarkerMode
                    panel.active = false
                    panel.markedCells.clear()
                    resumeGameState()
                } else if (parts === panel.techniqueButton) {
                    // Technique button: a null technique is treated as UNEXPECTED.
                    var technique = panel.technique
                    if (technique == null) {
                        technique = TechniqueSolver.Result.UNEXPECTED
                    }
                    val screen = panel.gameScreen
                    // Remembers the current level so that returnToGame can reload it after the
                    // tutorial.
                    screen._gameLevel = screen.levelScreen.getLevel()
                    val tutorial: Tutorial
                    // Maps the technique ordinal to a tutorial. Ordinals 1–14 each pick one, with
                    // 9 and 10 both giving QUAD. Ordinals 0 and 15 fall back to HOW_TO_PLAY and
                    // are reported, and any other ordinal throws NoWhenBranchMatchedException.
                    when (technique.ordinal) {
                        0 -> {
                            tutorial = Tutorial.HOW_TO_PLAY
                            val e = MyFatalException("Tutorial getTutorial() " + technique)
                            AppLogger.instance.recordException(e)
                        }
                        1 -> tutorial = Tutorial.CRBE
                        2 -> tutorial = Tutorial.NAKED_SINGLE
                        3 -> tutorial = Tutorial.HIDDEN_SINGLE
                        4 -> tutorial = Tutorial.NAKED_PAIR
                        5 -> tutorial = Tutorial.HIDDEN_PAIR
                        6 -> tutorial = Tutorial.CCM
                        7 -> tutorial = Tutorial.NAKED_TRIPLE
                        8 -> tutorial = Tutorial.HIDDEN_TRIPLE
                        9 -> tutorial = Tutorial.QUAD
                        10 -> tutorial = Tutorial.QUAD
                        11 -> tutorial = Tutorial.X_WING
                        12 -> tutorial = Tutorial.SWORD_FISH
                        13 -> tutorial = Tutorial.XY_WING
                        14 -> tutorial = Tutorial.JELLY_FISH
                        15 -> {
                            tutorial = Tutorial.HOW_TO_PLAY
                            val e = MyFatalException("Tutorial getTutorial() " + technique)
                            AppLogger.instance.recordException(e)
                        }
                        else -> throw NoWhenBranchMatchedException()
                    }
                    val level = screen.techniqueViews[tutorial.index]
                    // loadReady is cleared before the load so that the check below and the
                    // coroutine's end can tell which of them finished first.
                    synchronized(lock) {
                        screen.loadReady = false
                    }
                    screen.activityPausing = false
                    // The tutorial level loads as a fresh game (Confirmation.NO), so onSetGameMain
                    // creates the tutorial job through this provider.
                    screen.onSetGameMain(level, object : JobProvider {
                        override fun createJob(): Deferred<Unit> {
                            return screen.tutorialScreen.loadTutorialAsync(level)
                        }
                    }, Confirmation.NO, 3)
                    // If the coroutine has already finished, loadReady is true and the tutorial
                    // starts here: buttons hide, the return button shows, the next tutorial step
                    // runs and the game starts. Otherwise reload code 4 is sent and the flag is
                    // set, so the coroutine's end sends code 3.
                    synchronized(lock) {
                        if (screen.loadReady) {
                            screen.logDebug("   | startTutorialForTechHint() -->")
                            AdsManager.instance.refresh()
                            screen.hideAllButtons()
                            screen.tutorialScreen.showReturnButton()
                            screen.tutorialScreen.nextTutorial()
                            screen.gameEngine.startGame()
                        } else {
                            screen.requestReload(4)
                        }
                        screen.loadReady = true
                    }
                }
            }
        }

        infoPanel.soundListener = buttonSound
        infoPanel.clickListener = object : ActionListener {
            override fun onAction(parts: Actionable, value: Int) {
                val panel = infoPanel
                if (parts === panel.linkButton) {
                    // A link tap restarts the flash animation from 0. A close tap hides the panel
                    // and resumes the game.
                    panel.animationCounter = 0
                    panel.flashing = true
                } else if (parts === panel.closeButton) {
                    panel.visible = false
                    resumeGameState()
                }
            }
        }

        // The start-message view reports its appearing and disappearing to this screen. Closing it
        // advances a fresh tutorial by one step and starts the game, the same as
        // onDialogDisappeared does.
        scrollBoardView.listener = this
        scrollBoardView.scrollSoundListener = ScrollSoundListener.instance
        val closeSound = CloseSoundListener.instance
        scrollBoardView.soundListener = closeSound
        scrollBoardView.closeListener = object : ActionListener {
            override fun onAction(parts: Actionable, value: Int) {
                if (tutorialLevel) {
                    if (_tryWip == Confirmation.NO) {
                        tutorialScreen.nextTutorial()
                    }
                }
                scrollBoardView.visible = false
                gameEngine.startGame()
            }
        }

        resultView.listener = this
        resultView.soundListener = closeSound
        // Closing the result view hides it and resumes a paused game.
        resultView.closeListener = object : ActionListener {
            override fun onAction(parts: Actionable, value: Int) {
                resultView.visible = false
                resumeGameState()
            }
        }

        // onSetGameMain iterates over the parts added here to deactivate every one except the
        // particle system while a level loads.
        addParts(gameBoard)
        addParts(undoButton)
        addParts(redoButton)
        addParts(number1Button)
        addParts(number2Button)
        addParts(number3Button)
        addParts(eraseButton)
        addParts(autoPencilMarkButton)
        addParts(markerButton)
        addParts(number4Button)
        addParts(number5Button)
        addParts(number6Button)
        addParts(pendingButton)
        addParts(checkMistakeButton)
        addParts(techniqueHintButton)
        addParts(number7Button)
        addParts(number8Button)
        addParts(number9Button)
        addParts(numLockButton)
        addParts(levelScreen)
        addParts(tutorialScreen)
        addParts(markerPanel)
        addParts(infoPanel)
        addParts(modePanel)
        addParts(particleSystem)
        addParts(scrollBoardView)
        addParts(resultView)

        // This screen draws no background of its own and accepts touches.
        backgroundEnabled = false
        touchEnabled = true

        // Each GridCell is built from a Tutorial entry with its level number and index,
        // screenWidth and BASIC difficulty. The technique button looks it up by tutorial.index, so
        // every index must be a valid position in this array.
        techniqueViews = Array(Tutorial.all.size) { i: Int ->
            val tutorial = Tutorial.all[i]
            GridCell(context, typeface, LevelCategory.TUTORIAL, tutorial.levelNo,
                tutorial.index, tutorial.index, screenWidth, 0.0f, 10L, Difficulty.BASIC)
        }
    }

    /**
     * Supplies the tutorial load as a Deferred. onSetGameMain calls createJob only for a fresh
     * tutorial level, so no tutorial load begins in any other case.
     */
    interface JobProvider {
        fun createJob(): Deferred<Unit>
    }

    /**
     * Reloads the saved _gameLevel as work in progress (YES), so no tutorial job is created. If
     * loading has already finished, the game starts here; otherwise reload code 6 is sent and the
     * start is left to the coroutine's side.
     */
    fun returnToGame() {
        logDebug("   | --> returnToGame()")
        synchronized(lock) {
            loadReady = false
        }
        activityPausing = false
        val jobProvider = object : JobProvider {
            override fun createJob(): Deferred<Unit> {
                return tutorialScreen.loadTutorialAsync(_gameLevel)
            }
        }
        onSetGameMain(_gameLevel, jobProvider, Confirmation.YES, 5)
        synchronized(lock) {
            if (loadReady) {
                AdsManager.instance.refresh()
                hideAllButtons()
                levelScreen.start()
                gameEngine.startGame()
            } else {
                requestReload(6)
            }
            loadReady = true
        }
    }

    /**
     * The level screen and marker panel take the colour as one 0–1 float per channel; for example,
     * 0xFF3366CC gives 0.2, 0.4 and 0.8. The buttons take the packed int as their tint.
     */
    fun setThemeColor(color: Int) {
        val screen = levelScreen
        screen.red = Color.red(color) / 255.0f
        screen.green = Color.green(color) / 255.0f
        screen.blue = Color.blue(color) / 255.0f
        number1Button.frame.setColor(color)
        number2Button.frame.setColor(color)
        number3Button.frame.setColor(color)
        number4Button.frame.setColor(color)
        number5Button.frame.setColor(color)
        number6Button.frame.setColor(color)
        number7Button.frame.setColor(color)
        number8Button.frame.setColor(color)
        number9Button.frame.setColor(color)
        undoButton.frame.setColor(color)
        redoButton.frame.setColor(color)
        eraseButton.frame.setColor(color)
        pendingButton.frame.setColor(color)
        numLockButton.frame.setColor(color)
        autoPencilMarkButton.frame.setColor(color)
        checkMistakeButton.frame.setColor(color)
        markerButton.frame.setColor(color)
        techniqueHintButton.frame.setColor(color)
        val panel = markerPanel
        panel.red = Color.red(color) / 255.0f
        panel.green = Color.green(color) / 255.0f
        panel.blue = Color.blue(color) / 255.0f
    }

    /**
     * Hides the three overlays and arms the board's FRAME_OUT transition at 1.5 times the
     * configured duration. For example, 15 gives 22 after truncation. The board's lock is held so
     * that the three frame fields change together.
     */
    override fun onScreenStart() {
        infoPanel.visible = false
        markerPanel.visible = false
        modePanel.visible = false
        val board = gameBoard
        val duration = (AnimationConfig.current.duration * 1.5f).toInt()
        synchronized(board) {
            board.frameDuration = duration
            board.frameCounter = 0
            board.frameIoState = FrameIoState.FRAME_OUT
        }
    }

    /**
     * Chains animations by the ordinal of the finished state. When ordinal 2 ends on the board,
     * the level screen starts FRAME_OUT at the configured duration and every button frames in from
     * the bottom; when it ends on the level screen, the dialog listener is told it closed. When
     * ordinal 1 ends on the level screen while the board is hidden, the board starts its
     * transition at 1.5 times the duration.
     */
    override fun onFrameEnd(parts: GlParts, frameIoAnimation: FrameIoState) {
        val ordinal = frameIoAnimation.ordinal
        if (ordinal != 1) {
            if (ordinal == 2) {
                if (parts === gameBoard) {
                    val screen = levelScreen
                    synchronized(screen) {
                        screen.frameDuration = AnimationConfig.current.duration
                        screen.frameCounter = 0
                        screen.frameIoState = FrameIoState.FRAME_OUT
                    }
                    val anchor = Anchor.BOTTOM
                    number1Button.frameIn(anchor)
                    number2Button.frameIn(anchor)
                    number3Button.frameIn(anchor)
                    number4Button.frameIn(anchor)
                    number5Button.frameIn(anchor)
                    number6Button.frameIn(anchor)
                    number7Button.frameIn(anchor)
                    number8Button.frameIn(anchor)
                    number9Button.frameIn(anchor)
                    undoButton.frameIn(anchor)
                    redoButton.frameIn(anchor)
                    eraseButton.frameIn(anchor)
                    pendingButton.frameIn(anchor)
                    numLockButton.frameIn(anchor)
                    autoPencilMarkButton.frameIn(anchor)
                    checkMistakeButton.frameIn(anchor)
                    markerButton.frameIn(anchor)
                    techniqueHintButton.frameIn(anchor)
                } else if (parts === levelScreen) {
                    _onInvokeDialogListener.onLevelScreenClosed()
                }
            }
        } else {
            val board = gameBoard
            if (parts !== board && (parts === levelScreen && !board.visible)) {
                board.startFrameOut((AnimationConfig.current.duration * 1.5f).toInt())
            }
        }
        logDebug("onGlPartsFrameIoEnd parts:" + parts.javaClass.simpleName + ' ' + frameIoAnimation)
    }

    /**
     * Numbers outside 1–9 are ignored.
     */
    fun setNumberStyle(number: Int, style: StyledGameButton.ButtonStyle) {
        when (number) {
            1 -> number1Button.setStyle(style)
            2 -> number2Button.setStyle(style)
            3 -> number3Button.setStyle(style)
            4 -> number4Button.setStyle(style)
            5 -> number5Button.setStyle(style)
            6 -> number6Button.setStyle(style)
            7 -> number7Button.setStyle(style)
            8 -> number8Button.setStyle(style)
            9 -> number9Button.setStyle(style)
        }
    }

    /**
     * Swaps the num-lock picture and clears every number and erase highlight, including erase
     * mode, then marks the num-lock button. With num-lock on, the board's selected number 1–9 is
     * highlighted; 0 highlights nothing.
     */
    fun updateNumLockButtons(on: Boolean) {
        if (on) {
            numLockButton.setItem(numLockOnItem)
        } else {
            numLockButton.setItem(numLockOffItem)
        }
        clearSelection()
        numLockButton.selected = on
        // While NumLock is on, highlight the button of the selected number
        if (on) {
            when (gameBoard.selectedNumber) {
                1 -> number1Button.selected = true
                2 -> number2Button.selected = true
                3 -> number3Button.selected = true
                4 -> number4Button.selected = true
                5 -> number5Button.selected = true
                6 -> number6Button.selected = true
                7 -> number7Button.selected = true
                8 -> number8Button.selected = true
                9 -> number9Button.selected = true
            }
        }
    }

    /**
     * Calls undo count times; for example, 3 undoes three steps. Zero or negative counts do
     * nothing.
     */
    fun undoTimes(count: Int) {
        if (count > 0) {
            var counter = 0
            do {
                counter++
                gameEngine.undo()
            } while (counter < count)
        }
    }

    /**
     * Runs the same start sequence as the technique-button path uses when its load finished first.
     */
    override fun onTechHintTutorialReady() {
        logDebug("   | startTutorialForTechHint() -->")
        AdsManager.instance.refresh()
        hideAllButtons()
        tutorialScreen.showReturnButton()
        tutorialScreen.nextTutorial()
        gameEngine.startGame()
    }

    /**
     * If the caller has already set loadReady, the start message is shown; otherwise reload code 2
     * is sent. The flag is set either way, so the other side acts next.
     */
    override fun onGameReady() {
        synchronized(lock) {
            if (loadReady) {
                showStartMessage()
            } else {
                requestReload(2)
            }
            loadReady = true
        }
    }

    /**
     * Synchronized on this screen. It returns false only when the screen is hidden, and returns
     * true otherwise, whether or not the state changed.
     */
    @Synchronized
    override fun resumeGameState(): Boolean {
        if (!visible) {
            return false
        }
        val gameState = levelScreen.getGameState().toString()
        val pausing = activityPausing
        val thread = Thread.currentThread().toString()
        logDebug("resumeGameState PRE gameState:" + gameState + " {_activityOnPausing:" + pausing + "} " + thread)
        // A paused game moves to IN_PROGRESS only when the activity is not pausing, the marker
        // panel is inactive, the info panel is hidden and the screen is running, which here means
        // visible.
        if (levelScreen.getGameState() == GameState.PAUSE && !activityPausing && !markerPanel.active
            && !infoPanel.visible && isRunning()) {
            levelScreen.setGameState(GameState.IN_PROGRESS, System.currentTimeMillis())
        }
        logDebug("resumeGameState POST gameState:" + levelScreen.getGameState())
        return true
    }

    override fun onNextGame() {
        // Shows the start message for the next game and resets the ads manager.
        showStartMessage()
        AdsManager.instance.refresh()
    }

    /**
     * Mode ordinal 1 reports the level as finished with false, 2 with true, and 3 opens the
     * technique tutorial dialog. Other modes only log.
     */
    override fun onGameEffectEnd(mode: ModePanel.Mode) {
        val level = levelScreen.getLevel()
        val ordinal = mode.ordinal
        if (ordinal != 1) {
            if (ordinal != 2) {
                if (ordinal == 3) {
                    _onInvokeDialogListener.showTechniqueTutorial(level)
                }
            } else {
                _onInvokeDialogListener.onLevelFinished(level, true)
            }
        } else {
            _onInvokeDialogListener.onLevelFinished(level, false)
        }
        logDebug("onGameEffectEnd [GameLevel:" + level + "/" + level.kind + "] mode:" + mode)
    }

    /**
     * Mirrors the close listeners. The start-message view advances a fresh tutorial and starts the
     * game, and the result view resumes a paused game.
     */
    override fun onDialogDisappeared(parts: GlTouchTarget) {
        if (parts === scrollBoardView) {
            if (tutorialLevel) {
                if (_tryWip == Confirmation.NO) {
                    tutorialScreen.nextTutorial()
                }
            }
            gameEngine.startGame()
        } else if (parts === resultView) {
            resumeGameState()
        }
    }

    /**
     * Synchronized on this screen. It clears loadReady and activity pausing before the load, so
     * the coroutine's end sends reload code 1 only when another path has already set the flag.
     */
    @Synchronized
    override fun onSetGame(gameLevel: BaseGameLevel, tryWip: Confirmation) {
        synchronized(lock) {
            loadReady = false
        }
        activityPausing = false
        onSetGameMain(gameLevel, object : JobProvider {
            override fun createJob(): Deferred<Unit> {
                return tutorialScreen.loadTutorialAsync(gameLevel)
            }
        }, tryWip, 1)
    }

    /**
     * Always consumes the back press. It pauses, opens the pause menu and saves only when the mode
     * panel is hidden and the game is in progress.
     */
    override fun onBackPressed(): Boolean {
        if (modePanel.visible) {
            return true
        }
        if (levelScreen.getGameState() != GameState.IN_PROGRESS) {
            return true
        }
        levelScreen.setGameState(GameState.PAUSE, System.currentTimeMillis())
        _onInvokeDialogListener.showPauseMenu(!tutorialScreen.visible)
        gameEngine.onPause()
        return true
    }

    /**
     * Also leaves erase mode, so any later erase needs a fresh tap.
     */
    fun clearSelection() {
        number1Button.selected = false
        number2Button.selected = false
        number3Button.selected = false
        number4Button.selected = false
        number5Button.selected = false
        number6Button.selected = false
        number7Button.selected = false
        number8Button.selected = false
        number9Button.selected = false
        eraseButton.selected = false
        gameEngine.eraseMode = false
    }

    /**
     * Runs the board's transition with 0 frames and frames every button out toward the bottom. It
     * is called before a game or tutorial starts.
     */
    fun hideAllButtons() {
        gameBoard.startFrameOut(0)
        val anchor = Anchor.BOTTOM
        number1Button.frameOut(anchor)
        number2Button.frameOut(anchor)
        number3Button.frameOut(anchor)
        number4Button.frameOut(anchor)
        number5Button.frameOut(anchor)
        number6Button.frameOut(anchor)
        number7Button.frameOut(anchor)
        number8Button.frameOut(anchor)
        number9Button.frameOut(anchor)
        undoButton.frameOut(anchor)
        redoButton.frameOut(anchor)
        eraseButton.frameOut(anchor)
        pendingButton.frameOut(anchor)
        numLockButton.frameOut(anchor)
        autoPencilMarkButton.frameOut(anchor)
        checkMistakeButton.frameOut(anchor)
        markerButton.frameOut(anchor)
        techniqueHintButton.frameOut(anchor)
    }

    fun showStartMessage() {
        // Sends reload code 7 and then fills the scroll view under its lock. The view is hidden
        // while its text and timing change, then shown again with touch off and its counter at 0,
        // so other holders of the lock never see a half-set message.
        requestReload(7)
        val scroll = scrollBoardView
        val level = levelScreen.getLevel()
        val tryWip = _tryWip
        val duration = AnimationConfig.current.duration * 4
        synchronized(scroll) {
            scroll.visible = false
            scroll.frameDuration = duration
            // Tutorials, resumed games and new games get different text. A new game's limit is
            // divided by 60000 with integer division, so 900000 gives 15.
            if (level.kind == GameKind.TUTORIAL) {
                scroll.setMessage(scroll.getText(R.string.app_complete_puzzle))
            } else if (tryWip == Confirmation.YES) {
                scroll.setMessage(scroll.getText(R.string.app_start_wip_game_explain))
            } else {
                scroll.setMessage(scroll.formatText(R.string.app_start_new_game_explain, level.timeLimit / 60000))
            }
            scroll.touchEnabled = false
            scroll.counter = 0
            scroll.visible = true
        }
        // Starts the level screen and frames every button out toward the bottom.
        levelScreen.start()
        val anchor = Anchor.BOTTOM
        number1Button.frameOut(anchor)
        number2Button.frameOut(anchor)
        number3Button.frameOut(anchor)
        number4Button.frameOut(anchor)
        number5Button.frameOut(anchor)
        number6Button.frameOut(anchor)
        number7Button.frameOut(anchor)
        number8Button.frameOut(anchor)
        number9Button.frameOut(anchor)
        undoButton.frameOut(anchor)
        redoButton.frameOut(anchor)
        eraseButton.frameOut(anchor)
        pendingButton.frameOut(anchor)
        numLockButton.frameOut(anchor)
        autoPencilMarkButton.frameOut(anchor)
        checkMistakeButton.frameOut(anchor)
        markerButton.frameOut(anchor)
        techniqueHintButton.frameOut(anchor)
    }

    fun currentGameLevel(): BaseGameLevel {
        return levelScreen.getLevel()
    }

    override fun onStartGame() {
        AdsManager.instance.refresh()
        hideAllButtons()
        levelScreen.start()
        gameEngine.startGame()
    }

    /**
     * Replays one input on a cell. It selects the cell and enters the number only if it is between
     * 1 and maxNumber. With num-lock on, it also taps the cell when the cell is within 0 until
     * cellCount, then clears the selection to -100. For example, number 0 with num-lock off only
     * selects and deselects.
     */
    fun applyInput(cell: Int, number: Int) {
        val board = gameBoard
        board.selectedCell = cell
        if (number > 0 && number <= board.maxNumber) {
            gameEngine.inputNumber(number)
        }
        val engine = gameEngine
        if (engine.numLock == NumLock.ON && cell >= 0 && cell < gameBoard.cellCount) {
            engine.inputToCell(cell)
        }
        gameBoard.selectedCell = -100
    }

    fun logDebug(msg: String) {
        AppLogger.instance.log(LogLevel.INFO, "GameScreen", msg)
    }

    /**
     * Forwards the code to screenListener, with this screen as the part. Nothing happens when no
     * listener is set.
     */
    fun requestReload(code: Int) {
        val listener = screenListener
        listener?.onAction(this, code)
    }

    /**
     * Runs on Dispatchers.Default, so every reset and button setup below happens off the caller's
     * thread. The caller returns as soon as the coroutine is launched.
     */
    fun onSetGameMain(gameLevel: BaseGameLevel, jobProvider: JobProvider, tryWip: Confirmation, requestCode: Int) {
        CoroutineScope(Dispatchers.Default).launch {
            val currentTimeMillis = System.currentTimeMillis()
            val nanoTime = System.nanoTime()
            // Hide every part except the particle system while the game loads
            for (parts in this@GameScreen) {
                if (parts !== particleSystem) {
                    parts.setActive(false)
                }
            }
            particleSystem.visible = true
            // _tryWip is set here inside the coroutine, so until this line runs it still holds the
            // previous load's value.
            _tryWip = tryWip
            val engine = gameEngine
            val panel = engine.markerPanel
            panel.active = false
            engine.completed = false
            engine.aborted = false
            panel.clear()
            // The highlight mode comes from the difficulty ordinal: 1–3 give 2, 4 gives 9, and any
            // other gives 0.
            val highlightMode = when (gameLevel.difficulty.ordinal) {
                1, 2, 3 -> 2
                4 -> 9
                else -> 0
            }
            val board = gameBoard
            board.highlightMode = highlightMode
            // -100 marks that no cell is selected or touched.
            board.selectedCell = -100
            board.selectedNumber = 0
            board.touchedCell = -100
            board.clearBoard()
            gameBoard.clearHighlights()

            // The engine load starts in parallel with the puzzle load below.
            val gameJob = CoroutineScope(Dispatchers.Default).async {
                engine.loadGame(gameLevel)
            }

            val puzzleJob: Deferred<*>
            if (_tryWip == Confirmation.YES) {
                val puzzleData = App.getInstance().puzzleData
                val engineBoard = engine.board
                // puzzleData's lock covers prepare and the launch of the load on puzzleData's own
                // dispatcher, but not the load itself.
                puzzleJob = synchronized(puzzleData) {
                    puzzleData.prepare(gameLevel)
                    CoroutineScope(puzzleData.dispatcher).async {
                        puzzleData.loadWipPuzzle(gameLevel, engine, engineBoard)
                    }
                }
            } else {
                // The previous puzzle number is kept (0 for tutorials) and passed to
                // loadNewPuzzle. The level's number, time and item counters are then reset to
                // zero.
                val puzzleNo = if (gameLevel.kind != GameKind.TUTORIAL) gameLevel.puzzleNo else 0
                gameLevel.puzzleNo = 0
                gameLevel.elapsedTime = 0L
                gameLevel.autoPencilCount = 0
                gameLevel.checkMistakeCount = 0
                gameLevel.markerCount = 0
                gameLevel.techniqueHintCount = 0
                val puzzleData = App.getInstance().puzzleData
                val engineBoard = engine.board
                puzzleJob = synchronized(puzzleData) {
                    puzzleData.prepare(gameLevel)
                    CoroutineScope(puzzleData.dispatcher).async {
                        puzzleData.loadNewPuzzle(gameLevel, engine, engineBoard, puzzleNo)
                    }
                }
            }

            val isTutorial = gameLevel.kind == GameKind.TUTORIAL
            tutorialLevel = isTutorial
            var tutorialJob: Deferred<Unit>? = null
            if (isTutorial) {
                // A tutorial job is created only for a fresh tutorial. Resumed tutorials and games
                // skip it.
                if (_tryWip == Confirmation.NO) {
                    tutorialJob = jobProvider.createJob()
                }
            }

            gameLevel.clearStar = CompletionState.NOT_YET
            setThemeColor(Theme.current.color)
            // Buttons are enabled from the level's limits and flags, and item buttons also enter
            // tutorial mode on tutorial levels.
            pendingButton.setAvailable(gameLevel.pendingLimit != PendingFlag.NONE)
            numLockButton.setAvailable(gameLevel.numLockEnabled)
            autoPencilMarkButton.setAvailable(gameLevel.autoPencilMarkEnabled)
            autoPencilMarkButton.setTutorialMode(tutorialLevel)
            checkMistakeButton.setAvailable(gameLevel.checkMistakeEnabled)
            checkMistakeButton.setTutorialMode(tutorialLevel)
            markerButton.setAvailable(gameLevel.markerLimit != MarkerMode.NO_MARKER)
            markerButton.setTutorialMode(tutorialLevel)
            techniqueHintButton.setAvailable(gameLevel.techniqueHintEnabled)
            techniqueHintButton.setTutorialMode(tutorialLevel)
            gameEngine.pendingModeLimit = gameLevel.pendingLimit
            gameBoard.markerModeLimit = gameLevel.markerLimit

            // The level screen takes the level and its saved elapsed time. It enables the tutorial
            // button only for tutorials and the toggle only for games, and starts NOT_YET_STARTED
            // with the time taken when the coroutine began.
            val screen = levelScreen
            screen.currentLevel = gameLevel
            screen.savedElapsedTime = gameLevel.elapsedTime
            screen.elapsedTime = screen.savedElapsedTime
            val kind = gameLevel.kind
            screen.tutorialButton.enabled = kind == GameKind.TUTORIAL
            screen.toggleButton.enabled = kind == GameKind.GAME
            levelScreen.setGameState(GameState.NOT_YET_STARTED, currentTimeMillis)

            // Waits for all three loads. An exception from any await ends the coroutine before the
            // handshake below.
            gameJob.await()
            puzzleJob.await()
            tutorialJob?.await()

            // If the caller has already finished its part, loadReady is true and this side sends
            // requestCode. Either way it sets the flag for the other side.
            synchronized(lock) {
                if (loadReady) {
                    requestReload(requestCode)
                }
                loadReady = true
            }
            val elapsed = TimeUtil.elapsedSince(nanoTime, 1000000L)
            logDebug("onSetGameMain END " + elapsed + "ms [GameLevel:" + gameLevel + "|puzzleNo:" + gameLevel.puzzleNo
                    + "|WIP:" + _tryWip + "]")
        }
    }

    /**
     * The appearance of a dialog needs no action here.
     */
    override fun onDialogAppeared(parts: GlTouchTarget) {
    }

    /** The technique panel reaches the board and the screen it belongs to. */
    private val MarkerPanel.board: GameBoard get() = gameBoard
    /**
     * Lets the technique-button handler reach this screen through the panel.
     */
    private val MarkerPanel.gameScreen: GameScreen get() = this@GameScreen
    /**
     * Clearing the board is delegated to the engine's resetBoard.
     */
    private fun GameBoard.clearBoard() = gameEngine.resetBoard()
    /**
     * Running means visible, so resumeGameState's isRunning check repeats its visibility test.
     */
    private fun isRunning() = visible
}

/** The technique panel, built with the board's cell geometry. */
private fun MarkerPanel(context: Context, typeface: Typeface, language: Language, w: Int, h: Int, screen: GameScreen, board: GameBoard) =
    MarkerPanel(context, typeface, w, h, board.left, board.top, board.cellSize, (board.top - board.bottom) / board.size)

/** The dialogs' message kinds under the names GameScreen uses. */
private object GameDialog {
    // Message contents passed to showMessage when an item or num-lock is not available for the
    // level.
    object DialogResult {
        val ITEM_NOT_AVAILABLE = MessageDialog.Contents.ITEM_NOT_AVAILABLE
        val NUMLOCK_NOT_AVAILABLE = MessageDialog.Contents.NUMLOCK_NOT_AVAILABLE
    }
}

// The names this screen calls, on the parts that have them under other names.
private val AnimationConfig.Companion.current: BoardSizes get() = sizes
private val BoardSizes.duration get() = outerSize
private val AppSettings.current get() = this
private val AppSettings.color get() = themeColorInt
private val AdsManager.AdsActions.instance get() = this
private fun AdsManager.AdsActions.refresh() = reset()
private val AppLogger.LogHelper.instance get() = this
private fun AppLogger.LogHelper.recordException(e: Throwable) = reportSolo(e)
private fun AppLogger.LogHelper.log(level: LogLevel, tag: String, message: String) = log2(level, tag, message)
private val ButtonSoundListener.instance get() = this
private val CloseSoundListener.instance get() = this
private fun App.Companion.getInstance() = instance
private val App.statisticsData get() = playData
private fun PlayData.addAutoPencilMark(level: BaseGameLevel) = updateUsedFreeAutoPencilmark(level)
private fun PropertyData.useAutoPencilMark(level: BaseGameLevel) = useAutoPencilmark(level)
private fun PropertyData.onItemUsed(kind: GameKind, item: ItemKind) = logUseItem(kind, item)
private fun PropertyData.save() = saveData()
private var PropertyData.checkMistakeCount get() = checkCount; set(v) { checkCount = v }
private var PropertyData.techniqueHintCount get() = hintCount; set(v) { hintCount = v }
private val FontScript.numberFont get() = regularFont
private val GlRenderer.FontStyle.sheet get() = texture
private val Assets.uiSheet get() = COMMON
private val CommonSheet.markerLevel1 get() = markerLevel
private val CommonSheet.markerLevel2 get() = markerLevel
/**
 * The cycling handlers compare these value fields rather than Kotlin's enum ordinal.
 */
private val NumLock.ordinalInt get() = value
private val PendingFlag.ordinalInt get() = value
/**
 * index and levelNo both read value, so a tutorial's GridCell gets the same number for both.
 */
private val Tutorial.index get() = value
private val Tutorial.levelNo get() = value
private val BaseGameLevel.kind get() = displayMode
private val BaseGameLevel.difficulty get() = layoutType
private val BaseGameLevel.timeLimit get() = seed
private val BaseGameLevel.pendingLimit get() = state
private val BaseGameLevel.markerLimit get() = markerMode
private val BaseGameLevel.numLockEnabled get() = showHints
private val BaseGameLevel.autoPencilMarkEnabled get() = showTimer
private val BaseGameLevel.checkMistakeEnabled get() = showMarkers
private val BaseGameLevel.techniqueHintEnabled get() = showErrors
/**
 * While gameEnded is set, the erase handler makes no change.
 */
private val GameEngine.locked get() = gameEnded
private val GameEngine.tutorialScreen get() = hintHelper
private val GameEngine.markerPanel get() = pencilManager
private var GameEngine.numLock get() = autoPencilMode; set(v) { autoPencilMode = v }
private var GameEngine.pendingModeLimit get() = initialPendingMode; set(v) { initialPendingMode = v }
private var GameEngine.completed get() = techniqueHintApply; set(v) { techniqueHintApply = v }
private var GameEngine.aborted get() = hasSavedPending; set(v) { hasSavedPending = v }
private fun GameEngine.inputToCell(index: Int) = onCellPress(index)
private fun GameEngine.inputNumber(number: Int) = onNumberPress(number)
private fun GameEngine.eraseCell(index: Int) = clearCell(index)
private fun GameEngine.applyAutoPencilMark() = applyPendingHints()
private fun GameEngine.showMistakes(record: app.solver.PuzzleRecord.CheckResult) = flashMistakes(record)
private fun GameEngine.showTechniqueHint(level: BaseGameLevel) = applyTechniqueHint(level)
private fun GameEngine.onPause() = saveGame()
private fun GameEngine.loadGame(level: BaseGameLevel) = loadPreferences(level)
private fun PuzzleData.prepare(level: BaseGameLevel) = selectTable(level)
private suspend fun PuzzleData.loadNewPuzzle(level: BaseGameLevel, engine: GameEngine, board: GameBoard, prevNo: Int) = searchGame(level, engine, board, prevNo)
private suspend fun PuzzleData.loadWipPuzzle(level: BaseGameLevel, engine: GameEngine, board: GameBoard) = searchWipGame(level, engine, board)
private val GameBoard.Companion.markerLock get() = lock
/**
 * Each read builds a new IntArray from the board's markers, converting each entry with toInt, so
 * the erase check reads a snapshot.
 */
private val GameBoard.cells get() = IntArray(markers.size) { markers[it].toInt() }
private val GameBoard.maxNumber get() = size
private var GameBoard.selectedNumber get() = markerValue; set(v) { markerValue = v }
/**
 * selectedCell is the board's focusIndex, where -100 stands for no cell.
 */
private var GameBoard.selectedCell get() = focusIndex; set(v) { focusIndex = v }
private var GameBoard.soundListener: Controllable? get() = getCellHighlightListener(); set(v) = setCellHighlightListener(v)
private var GameBoard.gameListener: FrameEndListener get() = _onGamePartsFrameIoEndListener; set(v) = setFrameEndListener(v)
private var GameBoard.markerButton: GameBoard.OnMarkerUpdateListener get() = _onMarkerUpdateListener; set(v) { _onMarkerUpdateListener = v }
private var GameBoard.cellListener: ActionListener? get() = getCellClickListener(); set(v) = setCellClickListener(v)
private fun GameBoard.startFrameOut(frameCount: Int) = beginTransition(frameCount)
private fun GameBoard.OnMarkerChangeListener.onMarkerChange(level: MarkerMode) = onMarkerChanged(level)
private val PictButton.body get() = this
private val PictButton.touchArea get() = sprite
private val PictButton.frame get() = this
private fun PictButton.setColor(color: Int) = tint.setFromColorInt(color)
private var BaseSprite.soundListener get() = stateListener; set(v) { stateListener = v }
private var BaseSprite.listener get() = clickListener; set(v) { clickListener = v }
private fun GameButton2.setTutorialMode(tutorial: Boolean) = setMarkerActive(tutorial)
private fun StyledGameButton.setStyle(style: StyledGameButton.ButtonStyle) = applyStyle(style)
/** Shows or hides a part; a composite part (BaseScreen) also fades in or out, and stops taking touches. */
private fun GlParts.setActive(active: Boolean) { isActive = active; visible = active }
private var LevelCompleteScreen.currentLevel get() = _gameLevel; set(v) { _gameLevel = v }
private var LevelCompleteScreen.savedElapsedTime get() = initialBaseTime; set(v) { initialBaseTime = v }
private val MarkerPanel.selectedMarkerMode get() = markerMode
private var MarkerPanel.active get() = isActive; set(v) { isActive = v }
private val MarkerPanel.markedCells get() = highlightCells
private var app.ui.BaseScreen.clickListener get() = partClickListener; set(v) { partClickListener = v }
private var InfoPanel.soundListener get() = indicator.stateListener; set(v) { indicator.stateListener = v }
private val InfoPanel.linkButton get() = title
private val InfoPanel.closeButton get() = indicator
private var InfoPanel.animationCounter get() = flashTicks; set(v) { flashTicks = v }
private var GlTouchTarget.listener get() = dialogListener; set(v) { dialogListener = v }
private var GlTouchTarget.soundListener get() = dialogSoundListener; set(v) { dialogSoundListener = v }
private var GlTouchTarget.scrollSoundListener get() = buttonSoundListener; set(v) { buttonSoundListener = v }
private var TextScreen.closeListener get() = clickListener; set(v) { clickListener = v }
private var ScrollBoardView.frameDuration get() = stepLength; set(v) { stepLength = v }
private var ScrollBoardView.counter get() = frameCounter; set(v) { frameCounter = v }
private fun ScrollBoardView.setMessage(text: String) = setText(text)
private fun ScrollBoardView.getText(resId: Int) = getString(resId)
private fun ScrollBoardView.formatText(resId: Int, vararg args: Any) = context.getString(resId, *args)
