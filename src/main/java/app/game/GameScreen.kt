package app.game

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import app.settings.BoardSizesHolder
import gfx.Assets
import app.level.Level
import app.property.ItemKind
import app.dialog.MessageDialog
import app.dialog.GameDialogListener
import app.render.board.ParticleSystem
import app.ui.event.ActionListener
import app.font.FontScript
import app.text.Anchor
import app.anim.FrameIoState
import app.ui.event.InputHandler
import app.gamelevel.BaseGameLevel
import app.gamelevel.GridCell
import app.locale.Language
import app.log.LogLevel
import app.sudoku.StarLevel
import app.sudoku.Confirmation
import app.sudoku.Pattern2
import app.sudoku.GameKind
import app.sudoku.GameState
import app.sudoku.MarkerMode
import app.sudoku.Toggle
import app.sudoku.PendingFlag
import app.sudoku.GameLevel
import app.ui.BaseView
import app.ui.GlTouchTarget
import app.screen.GlScreen
import app.solver.TechniqueSolver
import app.sound.ButtonSoundListener
import app.sound.DialogSoundListener
import app.screen.AdsManager
import app.screen.TimeUtil
import com.talderix.MyFatalException
import com.talderix.easysudokupro.R
import com.talderix.easysudokupro.core.App
import com.talderix.easysudokupro.core.Pref
import com.talderix.easysudokupro.core.AppSettings
import com.talderix.firebase.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Main game screen containing Puzzle.
 */
class GameScreen(context: Context, typeface: Typeface,
                 numericType: FontScript, language: Language,
                 windowWidth: Int, windowHeight: Int) : GlScreen(context),
    GlTouchTarget.DialogListener, GameEndListener,
    FrameEndListener {

    /**
     * One lock object shared by every GameScreen instance. It guards only the loadReady handshake
     * between a caller and the loading coroutine in onSetGameMain.
     */
    companion object {
        @JvmField
        val lock = Any()
    }

    lateinit var _onInvokeDialogListener: GameDialogListener
    lateinit var _tryWip: Confirmation
    var tutorialLevel = false
    var activityPausing = false
    /**
     * Handshake flag between a loading coroutine and its caller. It is always set to false before
     * a load and always to true by whichever side reaches the shared lock first.
     */
    var loadReady = false
    lateinit var _gameLevel: BaseGameLevel

    val pendingItem: GameButtonPict
    val pendingAltItem: GameButtonPict
    val numLockOffItem: GameButtonPict
    val numLockOnItem: GameButtonPict
    val markerOffItem: GameButtonPict
    val markerLevel1Item: GameButtonPict
    val markerLevel2Item: GameButtonPict
    val gameBoard: BoardView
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
    val levelScreen: LevelCompleteScreen
    val tutorialScreen: TutorialScreen
    val markerPanel: MarkerPanel
    val infoPanel: InfoPanel
    val modePanel: GameEffectScreen
    val particleSystem: ParticleSystem
    val gameEngine: GameEngine
    val scrollBoardView: ScrollBoardView
    val resultView: ResultView
    val techniqueViews: Array<GridCell>

    init {
        val notItem = GameButtonPict.PictKind.NOT_ITEM
        var sheet = numericType.regularFont.texture
        val number1Item = GameButtonPict(notItem, true, sheet, sheet.digits.one)
        sheet = numericType.regularFont.texture
        val number2Item = GameButtonPict(notItem, true, sheet, sheet.digits.two)
        sheet = numericType.regularFont.texture
        val number3Item = GameButtonPict(notItem, true, sheet, sheet.digits.three)
        sheet = numericType.regularFont.texture
        val number4Item = GameButtonPict(notItem, true, sheet, sheet.digits.four)
        sheet = numericType.regularFont.texture
        val number5Item = GameButtonPict(notItem, true, sheet, sheet.digits.five)
        sheet = numericType.regularFont.texture
        val number6Item = GameButtonPict(notItem, true, sheet, sheet.digits.six)
        sheet = numericType.regularFont.texture
        val number7Item = GameButtonPict(notItem, true, sheet, sheet.digits.seven)
        sheet = numericType.regularFont.texture
        val number8Item = GameButtonPict(notItem, true, sheet, sheet.digits.eight)
        sheet = numericType.regularFont.texture
        val number9Item = GameButtonPict(notItem, true, sheet, sheet.digits.nine)

        val uiSheet = Assets.COMMON
        val rightToLeft = language.info.rightToLeft
        val undoItem = GameButtonPict(notItem, false, uiSheet, if (language.info.rightToLeft) uiSheet.undoRtl else uiSheet.undo)
        val redoItem = GameButtonPict(notItem, false, uiSheet, if (language.info.rightToLeft) uiSheet.redoRtl else uiSheet.redo)
        val eraseItem = GameButtonPict(notItem, true, uiSheet, uiSheet.erase)
        pendingItem = GameButtonPict(notItem, true, uiSheet, uiSheet.pending)
        pendingAltItem = GameButtonPict(notItem, true, uiSheet, uiSheet.pendingAlt)
        numLockOffItem = GameButtonPict(notItem, false, uiSheet, uiSheet.numLockOff)
        numLockOnItem = GameButtonPict(notItem, true, uiSheet, uiSheet.numLockOn)
        val autoPencilMarkItem = GameButtonPict(GameButtonPict.PictKind.AUTO_PENCILMARK, false, uiSheet, uiSheet.autoPencilMark)
        val checkMistakeItem = GameButtonPict(GameButtonPict.PictKind.CHECK_MISTAKE, false, uiSheet, uiSheet.checkMistake)
        markerOffItem = GameButtonPict(GameButtonPict.PictKind.MARKER_OFF, false, uiSheet, uiSheet.markerOff)
        markerLevel1Item = GameButtonPict(GameButtonPict.PictKind.MARKER_LEVEL1, false, uiSheet, uiSheet.markerLevel)
        markerLevel2Item = GameButtonPict(GameButtonPict.PictKind.MARKER_LEVEL2, false, uiSheet, uiSheet.markerLevel)
        val techniqueHintItem = GameButtonPict(GameButtonPict.PictKind.TECHNIQUE_HINT, false, uiSheet, uiSheet.techniqueHint)

        // Layout first assumes a board 95% of the screen width and square buttons. Six columns
        // span 1.03 times the board width, and the bottom bar is width/6.2. For example, with a
        // 1080x1920 window: outS is 1026, buttons are 176.13 square, the bar is 174.19 and blanks
        // are 27. The total height needed is 3*176.13 + 174.19 + 1026 + 54 = 1782.6.
        val screenWidth = windowWidth.toFloat()
        var outS = 0.95f * screenWidth
        // Despite the name, this is the board's height. The board's width stays outS, so the two
        // differ once the sizing loops run.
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
                // Both parts have reached their lower bounds and shrinking them further would
                // distort the board and buttons. The second phase below takes over.
                if (adjustFlag1 && adjustFlag2) {
                    break
                }
            }
            // Second phase: the blanks drop to 1% of the width. The board width, board height,
            // button size and bottom bar then all shrink by 1% per step, keeping their minimum
            // proportions until everything fits.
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
                // Every part is at its upper bound, so the layout stays shorter than the window
                // rather than stretching further.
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
        // Each position is found by subtracting from the previous one. Along the vertical axis the
        // order is: bottom bar, blank, board, blank, then button rows 0, 1 and 2, each one button
        // height further on.
        val bottomBarTop = screenHeight - bottomBarHeight
        val boardBottom = bottomBarTop - blankHeight
        // The six button columns are centred on the screen. Because they span 1.03 * outS, they
        // extend slightly past the board on both sides. Columns 0 and 1 hold tools, 2 to 4 hold
        // digits 1 to 9 row by row, and column 5 holds erase, pending and NumLock.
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

        gameBoard = BoardView(context, boardLeft, boardBottom, outS + boardLeft, boardTop, numericType)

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

        levelScreen = LevelCompleteScreen(context, typeface, 0.0f, screenHeight, screenWidth + 0.0f,
            bottomBarTop, column4, numericType)

        tutorialScreen = TutorialScreen(context, typeface, language, windowWidth, windowHeight,
            this, gameBoard, number1Button, number9Button, undoButton, redoButton, pendingButton, numLockButton,
            autoPencilMarkButton, checkMistakeButton, markerButton, techniqueHintButton)
        markerPanel = MarkerPanel(context, typeface, windowWidth, windowHeight, gameBoard.left, gameBoard.top,
            gameBoard.cellWidth, gameBoard.cellHeight)
        infoPanel = InfoPanel(context, typeface, language, windowWidth, windowHeight, gameBoard)
        modePanel = GameEffectScreen(context, gameBoard)
        modePanel._onGameEndListener = this
        particleSystem = ParticleSystem(context, Assets.PARTICLES)
        gameEngine = GameEngine(this, gameBoard, levelScreen, modePanel, tutorialScreen, markerPanel)
        scrollBoardView = ScrollBoardView(context, typeface, language, windowWidth, windowHeight)
        resultView = ResultView(context, typeface, language, windowWidth, windowHeight)

        val buttonSound = ButtonSoundListener
        gameBoard.setCellHighlightListener(buttonSound)
        gameBoard.setFrameEndListener(this)
        gameBoard._onMarkerChangeListener = gameEngine
        gameBoard._onMarkerUpdateListener = markerButton
        gameBoard.setCellClickListener(object : ActionListener {
            override fun onAction(parts: InputHandler, value: Int) {
                gameEngine.onCellPress(value)
            }
        })

        number1Button.sprite.stateListener = buttonSound
        number1Button.sprite.clickListener = object : ActionListener {
            override fun onAction(parts: InputHandler, value: Int) {
                gameEngine.onNumberPress(1)
                // The NumLock buttons are refreshed after every digit so that, under NumLock, the
                // highlight follows the newly selected number.
                updateNumLockButtons(gameEngine.autoPencilMode == Toggle.ON)
            }
        }

        number2Button.sprite.stateListener = buttonSound
        number2Button.sprite.clickListener = object : ActionListener {
            override fun onAction(parts: InputHandler, value: Int) {
                gameEngine.onNumberPress(2)
                updateNumLockButtons(gameEngine.autoPencilMode == Toggle.ON)
            }
        }

        number3Button.sprite.stateListener = buttonSound
        number3Button.sprite.clickListener = object : ActionListener {
            override fun onAction(parts: InputHandler, value: Int) {
                gameEngine.onNumberPress(3)
                updateNumLockButtons(gameEngine.autoPencilMode == Toggle.ON)
            }
        }

        number4Button.sprite.stateListener = buttonSound
        number4Button.sprite.clickListener = object : ActionListener {
            override fun onAction(parts: InputHandler, value: Int) {
                gameEngine.onNumberPress(4)
                updateNumLockButtons(gameEngine.autoPencilMode == Toggle.ON)
            }
        }

        number5Button.sprite.stateListener = buttonSound
        number5Button.sprite.clickListener = object : ActionListener {
            override fun onAction(parts: InputHandler, value: Int) {
                gameEngine.onNumberPress(5)
                updateNumLockButtons(gameEngine.autoPencilMode == Toggle.ON)
            }
        }

        number6Button.sprite.stateListener = buttonSound
        number6Button.sprite.clickListener = object : ActionListener {
            override fun onAction(parts: InputHandler, value: Int) {
                gameEngine.onNumberPress(6)
                updateNumLockButtons(gameEngine.autoPencilMode == Toggle.ON)
            }
        }

        number7Button.sprite.stateListener = buttonSound
        number7Button.sprite.clickListener = object : ActionListener {
            override fun onAction(parts: InputHandler, value: Int) {
                gameEngine.onNumberPress(7)
                updateNumLockButtons(gameEngine.autoPencilMode == Toggle.ON)
            }
        }

        number8Button.sprite.stateListener = buttonSound
        number8Button.sprite.clickListener = object : ActionListener {
            override fun onAction(parts: InputHandler, value: Int) {
                gameEngine.onNumberPress(8)
                updateNumLockButtons(gameEngine.autoPencilMode == Toggle.ON)
            }
        }

        number9Button.sprite.stateListener = buttonSound
        number9Button.sprite.clickListener = object : ActionListener {
            override fun onAction(parts: InputHandler, value: Int) {
                gameEngine.onNumberPress(9)
                updateNumLockButtons(gameEngine.autoPencilMode == Toggle.ON)
            }
        }

        undoButton.sprite.stateListener = buttonSound
        undoButton.sprite.clickListener = object : ActionListener {
            override fun onAction(parts: InputHandler, value: Int) {
                gameEngine.undo()
            }
        }

        redoButton.sprite.stateListener = buttonSound
        redoButton.sprite.clickListener = object : ActionListener {
            override fun onAction(parts: InputHandler, value: Int) {
                gameEngine.redo()
            }
        }

        eraseButton.sprite.stateListener = buttonSound
        eraseButton.sprite.clickListener = object : ActionListener {
            override fun onAction(parts: InputHandler, value: Int) {
                clearSelection()
                val engine = gameEngine
                // clearSelection has just reset this flag, so the erase button stays highlighted
                // only while NumLock is on.
                eraseButton.selected = engine.autoPencilMode == Toggle.ON
                synchronized(engine) {
                    // With NumLock on, erase becomes a mode with no selected number. With it off,
                    // erasing happens at once, and only when a cell is selected (-100 means none)
                    // and its entry in cells is 0.
                    if (!engine.gameEnded) {
                        if (engine.autoPencilMode == Toggle.ON) {
                            engine.eraseMode = true
                            engine.board.markerValue = 0
                        } else {
                            val board = engine.board
                            val cell = board.focusIndex
                            if (cell != -100 && board.markers[cell] == 0.toByte()) {
                                engine.clearCell(cell)
                            }
                        }
                    }
                }
            }
        }

        pendingButton.sprite.stateListener = buttonSound
        pendingButton.sprite.clickListener = object : ActionListener {
            override fun onAction(parts: InputHandler, value: Int) {
                val paused = GameState.PAUSE
                if (pendingButton.isAvailable()) {
                    val engine = gameEngine
                    val none = PendingFlag.NONE
                    val current = engine.pendingMode
                    val limit = engine.initialPendingMode
                    // Cycle to the next pending mode, wrapping to the first one after the limit
                    val nextOrdinal = if (current.value < limit.value) current.value + 1 else 0
                    var next: PendingFlag? = null
                    for (mode in PendingFlag.values()) {
                        if (mode.value == nextOrdinal) {
                            next = mode
                            break
                        }
                    }
                    // If no PendingFlag has the computed ordinal, the exception is recorded and
                    // the mode falls back to NONE instead of leaving it unchanged.
                    if (next == null) {
                        val e = MyFatalException("PendingMode invalid getNext ordinalInt:" + current.value + " limit:" + limit)
                        AppLogger.reportSolo(e)
                    }
                    if (next == null) {
                        next = none
                    }
                    engine.setPendingMode(next)
                    val tutorial = engine.hintHelper
                    if (tutorial.visible) {
                        tutorial.advanceStep()
                    }
                    // The info dialog is offered only when a pending mode is switched on. The game
                    // pauses only if the listener reports that the dialog was shown.
                    if (next != none) {
                        if (_onInvokeDialogListener.showNoticeDialog()) {
                            levelScreen.changeState(paused, System.currentTimeMillis())
                        }
                        return
                    }
                    return
                }
                levelScreen.changeState(paused, System.currentTimeMillis())
                _onInvokeDialogListener.showMessageDialog(MessageDialog.Contents.ITEM_NOT_AVAILABLE, "")
            }
        }

        numLockButton.sprite.stateListener = buttonSound
        numLockButton.sprite.clickListener = object : ActionListener {
            override fun onAction(parts: InputHandler, value: Int) {
                val available = numLockButton.isAvailable()
                var next: Toggle? = null
                if (available) {
                    val engine = gameEngine
                    val current = engine.autoPencilMode.value
                    // NumLock toggles between ordinals 0 and 1. The choice is stored under "PrKA"
                    // so it survives restarts.
                    val nextOrdinal = if (current < 1) current + 1 else 0
                    for (mode in Toggle.values()) {
                        if (mode.value == nextOrdinal) {
                            next = mode
                            break
                        }
                    }
                    if (next == null) {
                        val e = MyFatalException("NumLock invalid getNext")
                        AppLogger.reportSolo(e)
                    }
                    if (next == null) {
                        next = Toggle.OFF
                    }
                    engine.autoPencilMode = next
                    Pref.putInt("PrKA", next.value)
                    val tutorial = engine.hintHelper
                    if (tutorial.visible) {
                        tutorial.advanceStep()
                    }
                    updateNumLockButtons(engine.autoPencilMode == Toggle.ON)
                    return
                }
                levelScreen.changeState(GameState.PAUSE, System.currentTimeMillis())
                _onInvokeDialogListener.showMessageDialog(MessageDialog.Contents.NUMLOCK_NOT_AVAILABLE, "")
            }
        }

        autoPencilMarkButton.sprite.stateListener = buttonSound
        autoPencilMarkButton.sprite.clickListener = object : ActionListener {
            override fun onAction(parts: InputHandler, value: Int) {
                val paused = GameState.PAUSE
                if (autoPencilMarkButton.isAvailable()) {
                    val level = levelScreen.getGameLevel()
                    // The game is paused before any dialog appears, so the timer does not run
                    // while the player answers.
                    levelScreen.changeState(paused, System.currentTimeMillis())
                    // A true result means the dialog listener has taken over the request. Only on
                    // false is the item charged and the pencil marks applied here.
                    if (!_onInvokeDialogListener.showAutoPencilmarkDialog(level)) {
                        if (App.instance.propertyData.useAutoPencilmark(level)) {
                            modePanel.dismiss()
                            gameEngine.applyPendingHints()
                            App.instance.playData.updateUsedFreeAutoPencilmark(level)
                        } else {
                            _onInvokeDialogListener.showItemShopDialog(ItemKind.AUTO_PENCILMARK, true)
                        }
                    }
                } else {
                    levelScreen.changeState(paused, System.currentTimeMillis())
                    _onInvokeDialogListener.showMessageDialog(MessageDialog.Contents.ITEM_NOT_AVAILABLE, "")
                }
            }
        }

        checkMistakeButton.sprite.stateListener = buttonSound
        checkMistakeButton.sprite.clickListener = object : ActionListener {
            override fun onAction(parts: InputHandler, value: Int) {
                val paused = GameState.PAUSE
                if (checkMistakeButton.isAvailable()) {
                    val level = levelScreen.getGameLevel()
                    levelScreen.changeState(paused, System.currentTimeMillis())
                    val propertyData = App.instance.propertyData
                    // Tutorials use the item for free, games consume one from the stock
                    val isGrant = synchronized(propertyData) {
                        if (level.displayMode == GameKind.TUTORIAL) {
                            level.markCount++
                            propertyData.logUseItem(GameKind.TUTORIAL, ItemKind.CHECK_MISTAKE)
                            true
                        } else {
                            var count = propertyData.checkCount
                            // A stock of zero or less refuses the item and leaves the stock
                            // unchanged. The shortage dialog is then shown while the game is
                            // paused.
                            if (count <= 0) {
                                false
                            } else {
                                count--
                                propertyData.checkCount = count
                                propertyData.saveData()
                                level.markCount++
                                propertyData.logUseItem(GameKind.GAME, ItemKind.CHECK_MISTAKE)
                                true
                            }
                        }
                    }
                    if (isGrant) {
                        modePanel.dismiss()
                        val engine = gameEngine
                        val currentLevel = levelScreen.getGameLevel()
                        // findMistakes may return null, and then nothing is shown; the item has
                        // still been spent.
                        val mistakes = engine.findMistakes(currentLevel, false)
                        if (mistakes != null) {
                            engine.flashMistakes(mistakes)
                        }
                    } else {
                        _onInvokeDialogListener.showItemShopDialog(ItemKind.CHECK_MISTAKE, true)
                    }
                } else {
                    levelScreen.changeState(paused, System.currentTimeMillis())
                    _onInvokeDialogListener.showMessageDialog(MessageDialog.Contents.ITEM_NOT_AVAILABLE, "")
                }
            }
        }

        markerButton.sprite.stateListener = buttonSound
        markerButton.sprite.clickListener = object : ActionListener {
            override fun onAction(parts: InputHandler, value: Int) {
                val paused = GameState.PAUSE
                if (markerButton.isAvailable()) {
                    val level = levelScreen.getGameLevel()
                    val currentTimeMillis = System.currentTimeMillis()
                    val engine = gameEngine
                    val board = engine.board
                    // The marker mode, its start time and the change notification are updated
                    // together under GameBoard.markerLock. This keeps concurrent taps from each
                    // seeing an expired window and each charging.
                    val isGrant = synchronized(BoardView.lock) {
                        // Within three minutes of the last paid activation the marker mode cycles for free
                        if (currentTimeMillis - board.markerElapsedMs <= 180000L) {
                            board.markerLevel = board.markerLevel.next(level.markerMode)
                        } else if (App.instance.propertyData.useMarker(level)) {
                            board.markerElapsedMs = currentTimeMillis
                            board.markerLevel = MarkerMode.MARKER_LEVEL1
                        } else {
                            board.markerLevel = MarkerMode.NO_MARKER
                        }
                        // Listeners are told about every outcome, including the drop to NO_MARKER.
                        // The result is true only when a marker mode is active afterwards.
                        board._onMarkerChangeListener.onMarkerChanged(board.markerLevel)
                        board.markerLevel != MarkerMode.NO_MARKER
                    }
                    if (isGrant) {
                        val tutorial = engine.hintHelper
                        if (tutorial.visible) {
                            tutorial.advanceStep()
                        }
                    }
                    if (!isGrant) {
                        levelScreen.changeState(paused, currentTimeMillis)
                        _onInvokeDialogListener.showItemShopDialog(ItemKind.MARKER, true)
                    }
                } else {
                    levelScreen.changeState(paused, System.currentTimeMillis())
                    _onInvokeDialogListener.showMessageDialog(MessageDialog.Contents.ITEM_NOT_AVAILABLE, "")
                }
            }
        }

        techniqueHintButton.sprite.stateListener = buttonSound
        techniqueHintButton.sprite.clickListener = object : ActionListener {
            override fun onAction(parts: InputHandler, value: Int) {
                val paused = GameState.PAUSE
                if (techniqueHintButton.isAvailable()) {
                    val level = levelScreen.getGameLevel()
                    levelScreen.changeState(paused, System.currentTimeMillis())
                    val propertyData = App.instance.propertyData
                    // Tutorials use the item for free, games consume one from the stock
                    val isGrant = synchronized(propertyData) {
                        if (level.displayMode == GameKind.TUTORIAL) {
                            level.undoCount++
                            propertyData.logUseItem(GameKind.TUTORIAL, ItemKind.TECHNIQUE_HINT)
                            true
                        } else {
                            var count = propertyData.hintCount
                            if (count <= 0) {
                                false
                            } else {
                                count--
                                propertyData.hintCount = count
                                propertyData.saveData()
                                level.undoCount++
                                propertyData.logUseItem(GameKind.GAME, ItemKind.TECHNIQUE_HINT)
                                true
                            }
                        }
                    }
                    if (isGrant) {
                        modePanel.dismiss()
                        gameEngine.applyTechniqueHint(level)
                    } else {
                        _onInvokeDialogListener.showItemShopDialog(ItemKind.TECHNIQUE_HINT, true)
                    }
                } else {
                    levelScreen.changeState(paused, System.currentTimeMillis())
                    _onInvokeDialogListener.showMessageDialog(MessageDialog.Contents.ITEM_NOT_AVAILABLE, "")
                }
            }
        }

        levelScreen.feedbackListener = buttonSound
        levelScreen._onGameStateChangeListener = gameBoard
        levelScreen._onGamePartsFrameIoEndListener = this
        levelScreen.buttonListener = object : ActionListener {
            override fun onAction(parts: InputHandler, value: Int) {
                val paused = GameState.PAUSE
                val screen = levelScreen
                if (parts === screen.leftButton) {
                    screen.changeState(paused, System.currentTimeMillis())
                    _onInvokeDialogListener.showSettingDialog(true, levelScreen.showHints, false)
                } else if (parts === screen.rightButton) {
                    screen.changeState(paused, System.currentTimeMillis())
                    _onInvokeDialogListener.showPausingDialog(!tutorialScreen.visible)
                    gameEngine.saveGame()
                } else if (parts === screen.skipTutorialButton) {
                    gameEngine.startTutorial(true)
                } else if (parts === screen.skipTutorialBounds) {
                    // The option toggle is saved under "PrK1_B" each time it changes.
                    screen.showHints = !screen.showHints
                    Pref.putBoolean("PrK1_B", screen.showHints)
                }
            }
        }

        markerPanel.okButton.stateListener = buttonSound
        markerPanel.partClickListener = object : ActionListener {
            override fun onAction(parts: InputHandler, value: Int) {
                val panel = markerPanel
                if (parts === panel.tutorialButton) {
                    panel.animationCounter = 0
                    panel.animating = true
                } else if (parts === panel.okButton) {
                    // Applies the mode chosen in the panel, drops its marked cells, and resumes
                    // only if no other pause condition remains.
                    gameBoard.markerLevel = panel.markerMode
                    panel.isActive = false
                    panel.highlightCells.clear()
                    resumeGameState()
                } else if (parts === panel.techniqueButton) {
                    var technique = panel.technique
                    if (technique == null) {
                        technique = TechniqueSolver.Result.UNEXPECTED
                    }
                    val screen = this@GameScreen
                    // The level in play is saved so that returnToGame can later reload it as a
                    // work-in-progress game once the technique tutorial ends.
                    screen._gameLevel = screen.levelScreen.getGameLevel()
                    val tutorial: GameLevel
                    // The tutorial is mapped by Technique ordinal, so reordering that enum
                    // silently changes this mapping. Ordinals 0 and 15 fall back to HOW_TO_PLAY
                    // and record an exception. Ordinals 9 and 10 share the QUAD tutorial, and any
                    // other ordinal throws.
                    when (technique.ordinal) {
                        0 -> {
                            tutorial = GameLevel.HOW_TO_PLAY
                            val e = MyFatalException("Tutorial getTutorial() " + technique)
                            AppLogger.reportSolo(e)
                        }
                        1 -> tutorial = GameLevel.CRBE
                        2 -> tutorial = GameLevel.NAKED_SINGLE
                        3 -> tutorial = GameLevel.HIDDEN_SINGLE
                        4 -> tutorial = GameLevel.NAKED_PAIR
                        5 -> tutorial = GameLevel.HIDDEN_PAIR
                        6 -> tutorial = GameLevel.CCM
                        7 -> tutorial = GameLevel.NAKED_TRIPLE
                        8 -> tutorial = GameLevel.HIDDEN_TRIPLE
                        9 -> tutorial = GameLevel.QUAD
                        10 -> tutorial = GameLevel.QUAD
                        11 -> tutorial = GameLevel.X_WING
                        12 -> tutorial = GameLevel.SWORD_FISH
                        13 -> tutorial = GameLevel.XY_WING
                        14 -> tutorial = GameLevel.JELLY_FISH
                        15 -> {
                            tutorial = GameLevel.HOW_TO_PLAY
                            val e = MyFatalException("Tutorial getTutorial() " + technique)
                            AppLogger.reportSolo(e)
                        }
                        else -> throw NoWhenBranchMatchedException()
                    }
                    // The lookup uses tutorial.value, while techniqueViews is filled by position
                    // in GameLevel.all. Each tutorial's index must therefore equal its position in
                    // that list.
                    val level = screen.techniqueViews[tutorial.value]
                    // Same handshake as in returnToGame. The tutorial starts here only if the load
                    // already completed; otherwise reload codes 4 and 3 are sent.
                    synchronized(lock) {
                        screen.loadReady = false
                    }
                    screen.activityPausing = false
                    screen.onSetGameMain(level, object : JobProvider {
                        override fun createJob(): Deferred<Unit> {
                            return screen.tutorialScreen.startLevel(level)
                        }
                    }, Confirmation.NO, 3)
                    synchronized(lock) {
                        if (screen.loadReady) {
                            screen.logDebug("   | startTutorialForTechHint() -->")
                            AdsManager.reset()
                            screen.hideAllButtons()
                            screen.tutorialScreen.nextTutorial()
                            screen.gameEngine.countDownStart()
                        } else {
                            screen.requestReload(4)
                        }
                        screen.loadReady = true
                    }
                }
            }
        }

        infoPanel.indicator.stateListener = buttonSound
        infoPanel.partClickListener = object : ActionListener {
            override fun onAction(parts: InputHandler, value: Int) {
                val panel = infoPanel
                if (parts === panel.title) {
                    panel.flashTicks = 0
                    panel.flashing = true
                } else if (parts === panel.indicator) {
                    panel.visible = false
                    resumeGameState()
                }
            }
        }

        scrollBoardView.dialogListener = this
                val closeSound = DialogSoundListener
        scrollBoardView.dialogSoundListener = closeSound
        scrollBoardView.clickListener = object : ActionListener {
            override fun onAction(parts: InputHandler, value: Int) {
                // When a fresh tutorial is shown, closing the start message moves to its first
                // step before play begins. Resuming a tutorial as work in progress skips that
                // step.
                if (tutorialLevel) {
                    if (_tryWip == Confirmation.NO) {
                        tutorialScreen.nextTutorial()
                    }
                }
                scrollBoardView.visible = false
                gameEngine.countDownStart()
            }
        }

        resultView.dialogListener = this
        resultView.dialogSoundListener = closeSound
        resultView.clickListener = object : ActionListener {
            override fun onAction(parts: InputHandler, value: Int) {
                resultView.visible = false
                resumeGameState()
            }
        }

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

        backgroundEnabled = false
        touchEnabled = true

        // One tutorial level per entry in GameLevel.all, built once. The technique-hint flow picks
        // from these by tutorial index.
        techniqueViews = Array(GameLevel.all.size) { i: Int ->
            val tutorial = GameLevel.all[i]
            GridCell(context, typeface, Level.TUTORIAL, tutorial.value,
                tutorial.value, tutorial.value, screenWidth, 0.0f, 10L, Pattern2.BASIC)
        }
    }

    interface JobProvider {
        fun createJob(): Deferred<Unit>
    }

    fun returnToGame() {
        logDebug("   | --> returnToGame()")
        // Cleared before the asynchronous load starts, so the check below can tell whether the
        // coroutine finished first. onSetGameMain returns at once, so that check usually runs
        // while loading is still going on.
        synchronized(lock) {
            loadReady = false
        }
        activityPausing = false
        val jobProvider = object : JobProvider {
            override fun createJob(): Deferred<Unit> {
                return tutorialScreen.startLevel(_gameLevel)
            }
        }
        onSetGameMain(_gameLevel, jobProvider, Confirmation.YES, 5)
        // If the load already finished, the game starts here. Otherwise requestReload(6) is sent
        // now, and the coroutine will send requestReload(5) when it ends. In both cases loadReady
        // is left true.
        synchronized(lock) {
            if (loadReady) {
                AdsManager.reset()
                hideAllButtons()
                levelScreen.startFrameIn()
                gameEngine.countDownStart()
            } else {
                requestReload(6)
            }
            loadReady = true
        }
    }

    fun setThemeColor(color: Int) {
        val screen = levelScreen
        // Colour channels are converted from 0..255 to 0..1. For example, 255 becomes 1.0 and 128
        // becomes about 0.502.
        screen.tintR = Color.red(color) / 255.0f
        screen.tintG = Color.green(color) / 255.0f
        screen.tintB = Color.blue(color) / 255.0f
        number1Button.tint.setFromColorInt(color)
        number2Button.tint.setFromColorInt(color)
        number3Button.tint.setFromColorInt(color)
        number4Button.tint.setFromColorInt(color)
        number5Button.tint.setFromColorInt(color)
        number6Button.tint.setFromColorInt(color)
        number7Button.tint.setFromColorInt(color)
        number8Button.tint.setFromColorInt(color)
        number9Button.tint.setFromColorInt(color)
        undoButton.tint.setFromColorInt(color)
        redoButton.tint.setFromColorInt(color)
        eraseButton.tint.setFromColorInt(color)
        pendingButton.tint.setFromColorInt(color)
        numLockButton.tint.setFromColorInt(color)
        autoPencilMarkButton.tint.setFromColorInt(color)
        checkMistakeButton.tint.setFromColorInt(color)
        markerButton.tint.setFromColorInt(color)
        techniqueHintButton.tint.setFromColorInt(color)
        val panel = markerPanel
        panel.red = Color.red(color) / 255.0f
        panel.green = Color.green(color) / 255.0f
        panel.blue = Color.blue(color) / 255.0f
    }

    override fun onScreenStart() {
        infoPanel.visible = false
        markerPanel.visible = false
        modePanel.visible = false
        val board = gameBoard
        // The board's frame animation runs at 1.5 times the configured duration; the change is
        // made under the board lock so a frame never sees a partly reset counter.
        val duration = (BoardSizesHolder.sizes.outerSize * 1.5f).toInt()
        synchronized(board) {
            board.animFrameCount = duration
            board.animFrame = 0
            board.transition = FrameIoState.FRAME_OUT
        }
    }

    override fun onFrameEnd(parts: BaseView, frameIoAnimation: FrameIoState) {
        val ordinal = frameIoAnimation.ordinal
        // Branches use FrameIoState ordinals, so reordering that enum changes which animation end
        // triggers what. When the board ends an ordinal-2 animation (it has slid out), the level
        // screen frames out and all buttons leave towards the bottom. When the level screen ends
        // one, the dialog listener is told it closed.
        if (ordinal != 1) {
            if (ordinal == 2) {
                if (parts === gameBoard) {
                    val screen = levelScreen
                    synchronized(screen) {
                        screen.frameCount = BoardSizesHolder.sizes.outerSize
                        screen.frameCounter = 0
                        screen.frameState = FrameIoState.FRAME_OUT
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
                    _onInvokeDialogListener.onGamePartsFrameOut()
                }
            }
        } else {
            val board = gameBoard
            // When the level screen ends an ordinal-1 animation while the board is hidden, the
            // board slides in over 1.5 times the configured duration.
            if (parts !== board && (parts === levelScreen && !board.visible)) {
                board.beginTransition((BoardSizesHolder.sizes.outerSize * 1.5f).toInt())
            }
        }
        logDebug("onGlPartsFrameIoEnd parts:" + parts.javaClass.simpleName + ' ' + frameIoAnimation)
    }

    fun setNumberStyle(number: Int, style: StyledGameButton.ButtonStyle) {
        when (number) {
            1 -> number1Button.applyStyle(style)
            2 -> number2Button.applyStyle(style)
            3 -> number3Button.applyStyle(style)
            4 -> number4Button.applyStyle(style)
            5 -> number5Button.applyStyle(style)
            6 -> number6Button.applyStyle(style)
            7 -> number7Button.applyStyle(style)
            8 -> number8Button.applyStyle(style)
            9 -> number9Button.applyStyle(style)
        }
    }

    /**
     * clearSelection also switches off erase mode, so any NumLock refresh leaves erase mode. Only
     * while NumLock is on is the button of the board's selected number highlighted; a selected
     * number of 0 highlights nothing.
     */
    fun updateNumLockButtons(on: Boolean) {
        if (on) {
            numLockButton.buttonPict = numLockOnItem
        } else {
            numLockButton.buttonPict = numLockOffItem
        }
        clearSelection()
        numLockButton.selected = on
        // While NumLock is on, highlight the button of the selected number
        if (on) {
            when (gameBoard.markerValue) {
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
     * Zero or a negative count does nothing. Otherwise undo is called exactly count times.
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

    fun onTechHintTutorialReady() {
        logDebug("   | startTutorialForTechHint() -->")
        AdsManager.reset()
        hideAllButtons()
        tutorialScreen.nextTutorial()
        gameEngine.countDownStart()
    }

    fun onGameReady() {
        // Pairs with the load started by onSetGame. If the puzzle is already loaded, the start
        // message is shown now. Otherwise requestReload(2) is sent and the coroutine follows with
        // requestReload(1) when it finishes.
        synchronized(lock) {
            if (loadReady) {
                showStartMessage()
            } else {
                requestReload(2)
            }
            loadReady = true
        }
    }

    @Synchronized
    fun resumeGameState(): Boolean {
        if (!visible) {
            return false
        }
        val gameState = levelScreen.getState().toString()
        val pausing = activityPausing
        val thread = Thread.currentThread().toString()
        logDebug("resumeGameState PRE gameState:" + gameState + " {_activityOnPausing:" + pausing + "} " + thread)
        // Only a paused game resumes, and only when the activity is not pausing, no marker panel
        // or info panel is open, and the screen is running. The return value is false only when
        // the screen is not visible, even if the state did not change.
        if (levelScreen.getState() == GameState.PAUSE && !activityPausing && !markerPanel.isActive
            && !infoPanel.visible && visible) {
            levelScreen.changeState(GameState.IN_PROGRESS, System.currentTimeMillis())
        }
        logDebug("resumeGameState POST gameState:" + levelScreen.getState())
        return true
    }

    fun onNextGame() {
        showStartMessage()
        AdsManager.reset()
    }

    override fun onGameEffectEnd(mode: GameEffectScreen.Mode) {
        val level = levelScreen.getGameLevel()
        val ordinal = mode.ordinal
        // Behaviour depends on the mode's ordinal. Ordinal 1 reports the level finished with
        // false, 2 reports it with true, 3 opens the technique tutorial, and any other mode only
        // logs.
        if (ordinal != 1) {
            if (ordinal != 2) {
                if (ordinal == 3) {
                    _onInvokeDialogListener.showAdsWithoutContinueDialog(level)
                }
            } else {
                _onInvokeDialogListener.showClearedDialog(level, true)
            }
        } else {
            _onInvokeDialogListener.showClearedDialog(level, false)
        }
        logDebug("onGameEffectEnd [GameLevel:" + level + "/" + level.displayMode + "] mode:" + mode)
    }

    override fun onDialogDisappeared(parts: GlTouchTarget) {
        if (parts === scrollBoardView) {
            // Same rule as the scroll view's close listener, so closing by touch and by the close
            // button both behave the same way.
            if (tutorialLevel) {
                if (_tryWip == Confirmation.NO) {
                    tutorialScreen.nextTutorial()
                }
            }
            gameEngine.countDownStart()
        } else if (parts === resultView) {
            resumeGameState()
        }
    }

    @Synchronized
    fun onSetGame(gameLevel: BaseGameLevel, tryWip: Confirmation) {
        // The game does not start here. The load's end is matched against onGameReady through
        // loadReady, so this flag must be false before the coroutine is launched.
        synchronized(lock) {
            loadReady = false
        }
        activityPausing = false
        onSetGameMain(gameLevel, object : JobProvider {
            override fun createJob(): Deferred<Unit> {
                return tutorialScreen.startLevel(gameLevel)
            }
        }, tryWip, 1)
    }

    /**
     * The back press is always consumed. It pauses and opens the pause menu only during play with
     * no mode panel on screen.
     */
    override fun onBackPressed(): Boolean {
        if (modePanel.visible) {
            return true
        }
        if (levelScreen.getState() != GameState.IN_PROGRESS) {
            return true
        }
        levelScreen.changeState(GameState.PAUSE, System.currentTimeMillis())
        _onInvokeDialogListener.showPausingDialog(!tutorialScreen.visible)
        gameEngine.saveGame()
        return true
    }

    /**
     * Clears every digit highlight and the erase highlight, and also turns off the engine's erase
     * mode, so the erase button and the engine stay in step.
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

    fun hideAllButtons() {
        gameBoard.beginTransition(0)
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
        requestReload(7)
        val scroll = scrollBoardView
        val level = levelScreen.getGameLevel()
        val tryWip = _tryWip
        val duration = BoardSizesHolder.sizes.outerSize * 4
        // The scroll view's state is reset under its own lock, and it is made visible only at the
        // end, so a frame is never drawn with a half-reset message.
        synchronized(scroll) {
            scroll.visible = false
            scroll.stepLength = duration
            if (level.displayMode == GameKind.TUTORIAL) {
                scroll.setText(scroll.getString(R.string.app_complete_puzzle))
            } else if (tryWip == Confirmation.YES) {
                scroll.setText(scroll.getString(R.string.app_start_wip_game_explain))
            } else {
                // The time limit is given in milliseconds and shown in whole minutes, truncated.
                // For example, 600000 shows as 10 and 90000 as 1.
                scroll.setText(scroll.context.getString(R.string.app_start_new_game_explain, level.seed / 60000))
            }
            scroll.touchEnabled = false
            scroll.frameCounter = 0
            scroll.visible = true
        }
        levelScreen.startFrameIn()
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
        return levelScreen.getGameLevel()
    }

    fun onStartGame() {
        AdsManager.reset()
        hideAllButtons()
        levelScreen.startFrameIn()
        gameEngine.countDownStart()
    }

    /**
     * The cell is selected only for the length of this call and is always reset to -100 (no
     * selection) afterwards. Numbers outside 1..maxNumber are ignored. Under NumLock the input is
     * also applied to the cell, but only if the cell index is in range.
     */
    fun applyInput(cell: Int, number: Int) {
        val board = gameBoard
        board.focusIndex = cell
        if (number > 0 && number <= board.size) {
            gameEngine.onNumberPress(number)
        }
        val engine = gameEngine
        if (engine.autoPencilMode == Toggle.ON && cell >= 0 && cell < gameBoard.cellCount) {
            engine.onCellPress(cell)
        }
        gameBoard.focusIndex = -100
    }

    fun logDebug(msg: String) {
        AppLogger.log2(LogLevel.INFO, "GameScreen", msg)
    }

    fun requestReload(code: Int) {
        val listener = screenListener
        listener?.onAction(this, code)
    }

    /**
     * Returns immediately; all loading runs on Dispatchers.Default. Callers must not assume the
     * level is ready on return and should use the loadReady handshake instead. requestCode is
     * forwarded to requestReload only when the caller has already finished its half.
     */
    fun onSetGameMain(gameLevel: BaseGameLevel, jobProvider: JobProvider, tryWip: Confirmation, requestCode: Int) {
        CoroutineScope(Dispatchers.Default).launch {
            val currentTimeMillis = System.currentTimeMillis()
            val nanoTime = System.nanoTime()
            // Hide every part except the particle system while the game loads
            for (parts in this@GameScreen) {
                if (parts !== particleSystem) {
                    parts.visible = false
                }
            }
            particleSystem.visible = true
            _tryWip = tryWip
            val engine = gameEngine
            val panel = engine.pencilManager
            panel.isActive = false
            engine.techniqueHintApply = false
            engine.hasSavedPending = false
            panel.clear()
            // The board highlight mode comes from the difficulty ordinal. Ordinals 1 to 3 give 2,
            // ordinal 4 gives 9, and every other difficulty gives 0.
            val highlightMode = when (gameLevel.layoutType.ordinal) {
                1, 2, 3 -> 2
                4 -> 9
                else -> 0
            }
            val board = gameBoard
            board.setPencilMode(highlightMode)
            board.focusIndex = -100
            board.markerValue = 0
            board.pressedIndex = -100
            engine.resetBoard()
            gameBoard.clearHighlights()

            // Three loads run in parallel: engine state, puzzle data, and, for tutorials only,
            // tutorial content. All three are awaited before the handshake below.
            val gameJob = CoroutineScope(Dispatchers.Default).async {
                engine.loadPreferences(gameLevel)
            }

            val puzzleJob: Deferred<*>
            if (_tryWip == Confirmation.YES) {
                val puzzleData = App.instance.puzzleData
                val engineBoard = engine.board
                // prepare and the launch of the load happen under the puzzleData lock, so another
                // load cannot call prepare between this prepare and its own launch.
                puzzleJob = synchronized(puzzleData) {
                    puzzleData.selectTable(gameLevel)
                    CoroutineScope(puzzleData.dispatcher).async {
                        puzzleData.searchWipGame(gameLevel, engine, engineBoard)
                    }
                }
            } else {
                // A new game keeps the requested puzzle number only for non-tutorial levels;
                // tutorials always pass 0. The level's progress counters are reset before the
                // puzzle loads, so the new puzzle starts with zero time, moves, undos and item
                // uses.
                val puzzleNo = if (gameLevel.displayMode != GameKind.TUTORIAL) gameLevel.stepCount else 0
                gameLevel.stepCount = 0
                gameLevel.stepStartTime = 0L
                gameLevel.hintCount = 0
                gameLevel.markCount = 0
                gameLevel.eraseCount = 0
                gameLevel.undoCount = 0
                val puzzleData = App.instance.puzzleData
                val engineBoard = engine.board
                puzzleJob = synchronized(puzzleData) {
                    puzzleData.selectTable(gameLevel)
                    CoroutineScope(puzzleData.dispatcher).async {
                        puzzleData.searchGame(gameLevel, engine, engineBoard, puzzleNo)
                    }
                }
            }

            val isTutorial = gameLevel.displayMode == GameKind.TUTORIAL
            tutorialLevel = isTutorial
            var tutorialJob: Deferred<Unit>? = null
            if (isTutorial) {
                // Tutorial content is loaded only for a fresh tutorial. Resuming a tutorial as
                // work in progress skips it, and tutorialJob stays null.
                if (_tryWip == Confirmation.NO) {
                    tutorialJob = jobProvider.createJob()
                }
            }

            gameLevel.pendingStatus = StarLevel.NOT_YET
            setThemeColor(AppSettings.themeColorInt)
            pendingButton.setAvailable(gameLevel.state != PendingFlag.NONE)
            numLockButton.setAvailable(gameLevel.showHints)
            autoPencilMarkButton.setAvailable(gameLevel.showTimer)
            checkMistakeButton.setAvailable(gameLevel.showMarkers)
            markerButton.setAvailable(gameLevel.markerMode != MarkerMode.NO_MARKER)
            techniqueHintButton.setAvailable(gameLevel.showErrors)
            gameEngine.initialPendingMode = gameLevel.state

            val screen = levelScreen
            screen._gameLevel = gameLevel
            screen.savedElapsed = gameLevel.stepStartTime
            screen.elapsedTime = screen.savedElapsed
            val kind = gameLevel.displayMode
            screen.skipTutorialButton.enabled = kind == GameKind.TUTORIAL
            screen.skipTutorialBounds.enabled = kind == GameKind.GAME
            // The level screen is put into NOT_YET_STARTED using the timestamp taken at the start
            // of loading, not the time the load finishes.
            levelScreen.changeState(GameState.NOT_YET_STARTED, currentTimeMillis)

            gameJob.await()
            puzzleJob.await()
            tutorialJob?.await()

            // Second half of the loadReady handshake. Every caller sets loadReady to false before
            // this coroutine starts, so whichever side reaches this lock second sees true and
            // acts. The side that arrives first only sets it to true. If the caller has already
            // given up and set the flag, this side calls requestReload with the caller's code.
            synchronized(lock) {
                if (loadReady) {
                    requestReload(requestCode)
                }
                loadReady = true
            }
            val elapsed = TimeUtil.elapsedSince(nanoTime, 1000000L)
            logDebug("onSetGameMain END " + elapsed + "ms [GameLevel:" + gameLevel + "|puzzleNo:" + gameLevel.stepCount
                    + "|WIP:" + _tryWip + "]")
        }
    }

    override fun onDialogAppeared(parts: GlTouchTarget) {
    }
}
