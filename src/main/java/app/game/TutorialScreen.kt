/*
 * Runs a step-by-step tutorial as an overlay on the game screen. It dims everything except the
 * parts of the board and button panels that the current step shows, draws arrows at cells and
 * buttons, and shows the step's text in a framed box that slides between positions. startLevel
 * blocks input and drawing while TutorialData loads; the caller then runs nextTutorial, which sets
 * the step to -1 and pages to step 0. Each page turn (advanceStep forward, or the undo button
 * back) first replays or reverses the step's moves on GameScreen and its engine. applyLayout then
 * reads the step's columns and starts the box move, which animate() advances under LOCK while
 * draw() renders it. stepIndex indexes every per-step column in levelState, and isTouchAllowed
 * reads the same columns to answer false over the areas the step targets.
 */
package app.game

import android.content.Context
import android.graphics.Typeface
import app.animation.Easing
import gfx.Assets
import app.graphics.GlRenderer as BitmapRes
import app.graphics.Rect2
import app.ui.event.ActionListener
import app.ui.event.Controllable
import app.ui.event.InputHandler
import app.gamelevel.BaseGameLevel
import app.locale.Language
import app.sprite.SizedSprite as BoardCell
import app.sprite.Dimension as SizeBasis
import app.sudoku.Toggle as GlobalSetting
import app.sudoku.PendingFlag
import texture.Texture
import app.ui.BaseScreen
import layout.Layout as LayoutView
import app.ui.BaseView as UiConfig
import app.ui.BaseView
import app.text.Anchor
import app.text.Anchor as HAlign
import app.text.Anchor as HorizontalAlign
import app.text.WrappedText as LayoutSpec
import app.text.TextLabel
import app.graphics.GlRenderer
import app.settings.BoardSizesHolder
import app.sprite.BaseSprite
import app.sprite.SizedSprite
import gfx.CommonSheet
import kotlinx.coroutines.Deferred
import com.talderix.MyFatalException
import com.talderix.easysudokupro.R
import com.talderix.easysudokupro.core.AnalyticsEvent
import com.talderix.easysudokupro.core.AppSettings
import com.talderix.firebase.AppLogger
import java.util.LinkedHashMap
import java.util.Locale
import javax.microedition.khronos.opengles.GL10
import kotlin.math.max

/**
 * The button arguments are the game screen's own controls. Their edges are read once at
 * construction, so the dims and hit tests follow where those buttons were placed at that moment.
 * init also sets this overlay as the board's tutorial.
 */
class TutorialScreen(
    context: Context,
    typeface: Typeface,
    language: Language,
    screenWidth: Int,
    screenHeight: Int,
    private val gameScreen: GameScreen,
    private val board: BoardView,
    toolbarStart: GameButton,
    toolbarEnd: GameButton,
    padStart: GameButton,
    padEnd: GameButton,
    private val numberTableUp: GameButton,
    private val numberTableLeftTop: GameButton,
    private val numberTableRight: GameButton,
    private val numberTableLeft: GameButton,
    private val numberTableDown: GameButton,
    private val numberTableRightTop: GameButton
) : BaseScreen(context, screenWidth, screenHeight, LayoutView.Orientation.VERTICAL, Assets.e) {
    companion object {
        /**
         * Guards the box animation state (animating, animFrame, animDuration) shared by draw,
         * animate, applyLayout and nextTutorial.
         */
        private val LOCK = Object()

        /**
         * Takes a ninth of boardHeight and scales it to 85% when the longer screen side is under
         * 1.5 times the shorter, or to 90% otherwise. E.g. 1080x1920 gives a ratio of about 1.78,
         * so a 900-high board yields 900 / 9 * 0.9 = 90. The 9 is fixed and does not follow the
         * board's gridSize.
         */
        @JvmStatic
        fun cellSize(width: Int, height: Int, boardHeight: Float): Float {
            val aspectRatio = if (width < height) height else width
            val unitWidth = aspectRatio.toFloat() / (if (width > height) height else width)
            return boardHeight / 9f * (if (unitWidth < 1.5f) 0.85f else 0.9f)
        }
    }

    /**
     * Holds when the screen is narrower than it is tall; draw picks its set of dim strips by it.
     */
    private val isLandscape = screenWidth < screenHeight

    /**
     * Coordinates grow upward, as the dim and cell code shows: top is greater than bottom, so
     * cellHeight is (top - bottom) / gridSize. Row r spans from gridTop - r * cellHeight down to
     * gridTop - (r + 1) * cellHeight.
     */
    private val gridLeft = board.left
    private val gridTop = board.top
    private val gridRight = board.right
    private val gridBottom = board.bottom
    private val cellWidth = (gridRight - gridLeft) / board.gridSize.toFloat()
    private val cellHeight = (gridTop - gridBottom) / board.gridSize.toFloat()
    /**
     * Panel edges read once here bound the dim strips in draw and the hit areas in isTouchAllowed.
     * In RTL the split is taken from padEnd's left edge instead of padStart's.
     */
    private val splitX = if (UiConfig.rightToLeft) padEnd.left() else padStart.left()
    private val splitY = padStart.top()
    private val rightEdge = numberTableLeftTop.right()
    private val bottomEdge = numberTableLeftTop.bottom()
    private val leftEdge = toolbarStart.left()
    private val topEdge = toolbarStart.top()
    private val sideX = toolbarEnd.right()
    private val sideY = toolbarEnd.bottom()

    private var inputBlocked = false //레벨 로딩 동안 입력 중지
    private var undoing = false // Step 적용 중
    /**
     * Indexes every per-step column of levelState. nextTutorial sets it to -1 so that its
     * advanceStep lands on 0, and the undo button never lowers it below 0.
     */
    var stepIndex = 0

    val levelState = TutorialData()
    /**
     * Target rect of the box's current move. It is null until the first layout, and again after
     * skip, completion or onReset. applyLayout copies it into cursorRect as the start of the next
     * move.
     */
    private var animFrom: Rect2? = null

    private var gameLevel: BaseGameLevel? = null

    /**
     * The last cell a step selected (never -1000), reset to 0 by nextTutorial; applyLayout's
     * position-4 boxes read its row and column.
     */
    var selectedCell = 0

    /**
     * Live frame of the text box, written only by animate as it moves from cursorRect to animFrom.
     * draw lays out the frame, title, header, undo, hint and complete buttons from it.
     */
    private var boardLeft = 0f
    private var boardTop = 0f
    private var boardRight = 0f
    private var boardBottom = 0f
    /**
     * animFrame counts animate calls since the move began; animDuration is set from FrameRate in
     * nextTutorial.
     */
    private var animFrame = 0
    private var animDuration = 0
    private var animating = false

    /**
     * Tapping the header thins the box contents for a while. shakeTime counts draw frames from 0
     * up to 300; see draw and onTap.
     */
    private var shakeActive = false
    private var shakeTime = 0

    /**
     * Draw-frame counter that drives the arrows' back-and-forth offset; only nextTutorial resets
     * it.
     */
    private var pulseTick = 0

    /**
     * Start rect of the box's current move.
     */
    private val cursorRect = Rect2()

    private val titleLabel: LayoutSpec
    private val headerPanel: CandidateCell
    private val undoButton: BoardCell
    private val hintButton: BoardCell
    private val skipButton: BoardCell
    private val returnButton: BoardCell
    private val completeButton: BoardCell
    private val skipLabel: TextLabel
    private val returnLabel: TextLabel
    private val completeLabel: TextLabel

    init {
        board.tutorial = this

        // Text and icon sizes all derive from this cell size: titles get 70% of it, and the undo
        // and hint sprites are 1.2 cells high.
        val cellSize = cellSize(screenWidth, screenHeight, board.top - board.bottom)
        val textHeight = cellSize * 0.7f

        titleLabel = LayoutSpec(
            "",
            BitmapRes.textSize(typeface, textHeight),
            typeface,
            language.locale,
            if (UiConfig.rightToLeft) HorizontalAlign.RIGHT else HorizontalAlign.LEFT,
            0f,
            1.1f
        )

        headerPanel =
            CandidateCell(0f, 0f, cellSize, Assets.e.headerIcon).apply { iconScale = 0.6f }

        val undoIcon: Texture
        val hintIcon: Texture
        val hintIconDisable: Texture
        // RTL swaps in the mirrored undo and next icons; hintIconDisable is the second texture the
        // hint sprite gets.
        if (UiConfig.rightToLeft) {
            undoIcon = Assets.e.undoIconRtl
            hintIcon = Assets.e.nextIconRtl
            hintIconDisable = Assets.e.nextIconDisabledRtl
        } else {
            undoIcon = Assets.e.undoIcon
            hintIcon = Assets.e.nextIcon
            hintIconDisable = Assets.e.nextIconDisabled
        }

        undoButton = BoardCell(0f, 0f, SizeBasis.HEIGHT, cellSize * 1.2f, undoIcon)
        hintButton =
            BoardCell(0f, 0f, SizeBasis.HEIGHT, cellSize * 1.2f, hintIcon, hintIconDisable)

        // Because y grows upward, screenHeight - gridTop is the strip between the board's top and
        // the screen's top edge, and the skip and return buttons sit in it. E.g. screenHeight 1920
        // and gridTop 1600 give 320, a button height of 224 and a skip width of 672. returnLeft is
        // then 336 + 67.2 = 403.2 from the start edge, which in LTR becomes 1080 - 403.2 = 676.8
        // on a 1080-wide screen, leaving a 67.2 margin on the right. The center y is 1920 - 320 /
        // 2.1 ≈ 1767.6.
        val bottomArea = screenHeight - gridTop
        val skipHeight = bottomArea * 0.7f
        val returnWidth = skipHeight * 3f
        var returnLeft = returnWidth / 2f + returnWidth * 0.1f
        if (!UiConfig.rightToLeft) returnLeft = screenWidth - returnLeft

        skipButton = BoardCell(returnLeft, screenHeight - bottomArea / 2.1f, returnWidth, skipHeight)
        val buttonTextSize = BitmapRes.textSize(typeface, skipHeight * 0.7f)
        skipLabel = TextLabel(
            getString(R.string.app_skip),
            buttonTextSize,
            typeface
        )
        // Same strip and height as skip, but centered and 90% of the screen wide; it stays hidden
        // until showReturnButton.
        returnButton = BoardCell(screenWidth / 2f, screenHeight - bottomArea / 2.1f, screenWidth * 0.9f, skipHeight)
        returnLabel = TextLabel(
            getString(R.string.app_return_to_game),
            buttonTextSize,
            typeface
        )


        completeButton = BoardCell(0f, 0f, 0f, cellSize * 1.2f) //크기는 레이아웃 변경 시 재계산
        completeLabel = TextLabel(
            getString(R.string.app_return_to_game),
            BitmapRes.textSize(typeface, textHeight),
            typeface
        )


        // Registers the six buttons as the screen's parts; the click listener below compares
        // against these same objects.
        addPart(headerPanel)
        addPart(skipButton)
        addPart(returnButton)
        addPart(undoButton)
        addPart(hintButton)
        addPart(completeButton)

        // The overlay starts hidden and inactive; startLevel activates it and nextTutorial fades
        // it in.
        active = false
        visible = false
        blocksTouches = true

        // Dispatches part clicks by identity against the six buttons.
        partClickListener = object : GameScreenAdapter() {
            override fun onAction(parts: InputHandler, direction: Int) {
                // A header press starts the contents fade; draw ramps it and onTap can cut it
                // short.
                if (parts == headerPanel) {
                    shakeTime = 0
                    shakeActive = true

                } else if (parts == skipButton) {
                    // Skipping ends the tutorial at once, as reaching the last page in advanceStep
                    // does, but logs status Skip with the current page.
                    board.tutorialActive = false
                    active = false
                    animFrom = null
                    gameLevel?.also { gameLevel ->
                        logResult(gameLevel, "Skip")
                    }
                } else if (parts == returnButton) {
                    gameScreen.returnToGame()
                } else if (parts == undoButton) {
                    // prevPending is fixed at NONE. It is the mode set for a pencil page and the
                    // reference for the pending check below.
                    val prevPending = PendingFlag.NONE
                    val oldIdx = stepIndex
                    stepIndex = max(0, stepIndex - 1)
                    if (oldIdx != stepIndex) {
                        // Set while moves are replayed, so that an advanceStep reached meanwhile
                        // returns at once.
                        undoing = true
                        val oldUndoTimes = levelState.undoTimes[oldIdx]
                        val oldValidateTime = levelState.validateTimes[oldIdx]
                        // Entering the old page undid one move, so restoring it re-enters the
                        // earlier page's value into the earlier page's cells. Counts of 0 or below
                        // fall through to the branches after.
                        if (oldUndoTimes == 1) {
                            val assignValue = levelState.assignValues[stepIndex]
                            val assignIndex: ByteArray? = levelState.assignIndexes[stepIndex]
                            var isOk = false
                            if (assignIndex != null) {
                                isOk = true
                                assignIndex.forEach {
                                    gameScreen.assignCell(it, assignValue)
                                }
                            }
                            if (!isOk) {
                                // A page that undid one move needs a cell list on the page before
                                // it; a missing list is reported and the undo goes on.
                                AppLogger.recordException(
                                    MyFatalException(
                                        "Unexpected. assignIndex is null. undoTimes 1 : " + stepIndex + " -> " + oldIdx
                                    )
                                )
                            }
                        } else if (oldUndoTimes > 1) {
                            // The old page undid several moves, so the engine's single undo is
                            // called exactly oldUndoTimes times (the do-while runs at least once,
                            // and the count is over 1 here).
                            if (oldUndoTimes > 0) {
                                var c = 0
                                do {
                                    c++
                                    gameScreen.controller.undoOnce()
                                } while (c < oldUndoTimes)
                            }
                        } else if (levelState.pressNext[oldIdx]) {
                            // The old page ran the auto pencil marks, which the screen undoes as
                            // one move.
                            gameScreen.undo(1)
                        } else if (levelState.assignValues[oldIdx] != -1000) {
                            // One move per cell the step filled.
                            gameScreen.undo(levelState.assignIndexes[oldIdx]?.size ?: 1)
                        } else if (oldValidateTime != null) {
                            // Mirrors advanceStep's pencil entry, which makes one move per
                            // matching flag entry per cell. E.g. if entries 1 and 3 match a
                            // PendingFlag code and the page listed 3 cells, h = 2 * 3 = 6 moves;
                            // position 0 is never counted. Without a cell list, h stays the bare
                            // flag count.
                            var h = 0
                            for (i in 1 until oldValidateTime.size) {
                                PendingFlag.values().firstOrNull { it.code == oldValidateTime[i] }
                                    ?.also {
                                        h++
                                    }
                            }
                            val it: ByteArray? = levelState.assignIndexes[oldIdx]
                            if (it != null) {
                                h *= it.size
                            } else {
                                AppLogger.recordException(
                                    MyFatalException("Unexpected. assignIndex is null. " + stepIndex + " -> " + oldIdx)
                                )

                            }
                            gameScreen.undo(h)
                        } else if (levelState.targetToolbar[oldIdx]) {
                            // The old page targeted the toolbar, so the cell is erased until it
                            // reads 0. Puzzle.values builds a fresh array on each read, so each
                            // pass sees the erase just made. eraseOnce clears the board's focused
                            // cell, so this needs selectCells[oldIdx] to be a real cell that is
                            // also the focused one.
                            val cellNum = levelState.selectCells[oldIdx]
                            while (true) {
                                if (gameScreen.puzzle.values[cellNum] != 0) {
                                    gameScreen.controller.eraseOnce()
                                } else {
                                    break
                                }
                            }
                        } else if (levelState.targetToolbar[stepIndex]) {
                            //이전과 동일
                            val cellNum = levelState.selectCells[stepIndex]
                            // Here the focus moves to the new page's cell first, so eraseOnce
                            // clears that cell; -1000 means no cell and skips the erase.
                            if (cellNum != -1000) {
                                board.selectedCell = cellNum
                                while (true) {
                                    if (gameScreen.puzzle.values[cellNum] != 0) {
                                        gameScreen.controller.eraseOnce()
                                    } else {
                                        break
                                    }
                                }
                            }
                        } else if (levelState.targetNumberTableUp[stepIndex]) {
                            // Going back to a page that targets the pencil button turns pencil
                            // mode off.
                            gameScreen.controller.setPending(prevPending)
                        }

                        //Undo 하는 Step 의 prev 값과 다음 Step의 prev 값이 다르면
                        val undoStepPrev = levelState.pendingBefore[oldIdx]
                        // Example: the undone page forced PENDING1 and the earlier page forces
                        // nothing, so the mode goes to NONE. Had the undone page forced NONE, the
                        // mode would go to the earlier page's forced mode, or to PENDING1 when it
                        // has none. Equal forced modes leave the mode alone.
                        if (undoStepPrev != null) {
                            val nextPrev = levelState.pendingBefore[stepIndex]
                            if (nextPrev == null || nextPrev != undoStepPrev) {
                                gameScreen.controller.setPending(
                                    if (undoStepPrev == prevPending) nextPrev ?: PendingFlag.PENDING1 else prevPending
                                )
                            }
                        }
                        undoing = false
                    }
                    // Runs on every undo press, even at page 0, so the text, selection and box are
                    // refreshed.
                    applyLayout()
                } else if (parts == hintButton) {
                    // The hint button pages forward only when the page allows it; applyLayout also
                    // disables the button then.
                    if (levelState.nextEnabled[stepIndex]) {
                        advanceStep()
                    }
                } else if (parts == completeButton) {
                    gameScreen.returnToGame()
                }
            }
        }
    }

    /**
     * Arguments are left, top, right, bottom, then the point x, y. Edges count as inside, and
     * because y grows upward, top is the larger value.
     */
    fun isInside(
        f: Float,
        f2: Float,
        f3: Float,
        f4: Float,
        f5: Float,
        f6: Float
    ): Boolean {
        return f <= f5 && f5 <= f3 && f4 <= f6 && f6 <= f2
    }

    override fun onDown(x: Float, y: Float): Boolean {
        // While a level loads, every press is swallowed: true is returned without passing it on.
        return if (!inputBlocked) super.onDown(x, y) else true
    }

    override fun isTouchAllowed(x: Float, y: Float): Boolean {
        // While a level loads the step lists are being filled: onDown takes every touch.
        if (inputBlocked) return true
        // Answers false over the board, the toolbar and the numberTableUp, numberTableLeftTop and
        // numberTableDown buttons when the current page's matching Ables flag is set, and true
        // everywhere else. Taps over the other panels always get true. Each test checks the
        // rectangle first and the flag second.
        if (isInside(gridLeft, gridTop, gridRight, gridBottom, x, y)) {
            if (levelState.targetGrid[stepIndex]) {
                return false
            }
        }
        // The toolbar's rectangle runs from toolbarStart's left and top to toolbarEnd's right and
        // bottom.
        if (isInside(leftEdge, topEdge, sideX, sideY, x, y)) {
            if (levelState.targetToolbar[stepIndex]) {
                return false
            }
        }
        if (isInside(
                numberTableUp.left(),
                numberTableUp.top(),
                numberTableUp.right(),
                numberTableUp.bottom(),
                x,
                y
            )
        ) {
            if (levelState.targetNumberTableUp[stepIndex]) {
                return false
            }
        }
        if (isInside(
                numberTableLeftTop.left(),
                numberTableLeftTop.top(),
                numberTableLeftTop.right(),
                numberTableLeftTop.bottom(),
                x,
                y
            )
        ) {
            if (levelState.targetNumberTableLeftTop[stepIndex]) {
                return false
            }
        }
        if (isInside(
                numberTableDown.left(),
                numberTableDown.top(),
                numberTableDown.right(),
                numberTableDown.bottom(),
                x,
                y
            )
        ) {
            if (levelState.targetNumberTableDown[stepIndex]) {
                return false
            }
        }

        return true
    }

    /**
     * A null array counts as containing nothing, so draw dims every cell of a page whose
     * visible-cell list is null.
     */
    fun containsByte(array: ByteArray?, byte: Byte): Boolean {
        array?.also { ary ->
            ary.forEach {
                if (it == byte) return true
            }
        }
        return false
    }

    override fun draw(gl: GL10) {
        // Nothing is drawn while a level is still loading (inputBlocked from startLevel until
        // nextTutorial).
        if (inputBlocked) return

        // With blend factors ONE and ONE_MINUS_SRC_ALPHA, a black fill of alpha a leaves the
        // pixels below at (1 - a) of their color, so each dim darkens by up to 70% once the fade
        // is full.
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        // Shared atlas texture id for every region drawn below.
        val texture = Assets.e.textureId
        // These strips darken the screen outside the board and the button panels' rectangles; the
        // panels and cells are then darkened one by one below according to the page.
        if (isLandscape) {
            //left dim
            BitmapRes.fill(gl, 0f, gridTop, gridLeft, gridBottom, 0f, 0f, 0f, fade.value * 0.7f)

            //up dim
            BitmapRes.fill(gl, 0f, screenHeight.toFloat(), screenWidth.toFloat(), gridTop, 0f, 0f, 0f, fade.value * 0.7f)

            //right dim
            BitmapRes.fill(gl, gridRight, gridTop, screenWidth.toFloat(), gridBottom, 0f, 0f, 0f, fade.value * 0.7f)

            //down dim
            BitmapRes.fill(gl, 0f, gridBottom, screenWidth.toFloat(), splitY, 0f, 0f, 0f, fade.value * 0.7f)

            BitmapRes.fill(gl, 0f, splitY, splitX, bottomEdge, 0f, 0f, 0f, fade.value * 0.7f)

            BitmapRes.fill(
                gl,
                rightEdge,
                splitY,
                screenWidth.toFloat(),
                bottomEdge,
                0f,
                0f,
                0f,
                fade.value * 0.7f
            )

            BitmapRes.fill(gl, 0f, bottomEdge, screenWidth.toFloat(), 0f, 0f, 0f, 0f, fade.value * 0.7f)

            BitmapRes.fill(
                gl,
                splitX,
                splitY,
                leftEdge,
                numberTableRight.top(),
                0f,
                0f,
                0f,
                fade.value * 0.7f
            )

            BitmapRes.fill(
                gl,
                sideX,
                topEdge,
                rightEdge,
                numberTableUp.top(),
                0f,
                0f,
                0f,
                fade.value * 0.7f
            )
        } else {
            //left dim
            BitmapRes.fill(gl, 0f, gridTop, gridLeft, gridBottom, 0f, 0f, 0f, fade.value * 0.7f)

            //up dim
            BitmapRes.fill(gl, 0f, screenHeight.toFloat(), screenWidth.toFloat(), gridTop, 0f, 0f, 0f, fade.value * 0.7f)

            //down dim
            BitmapRes.fill(gl, 0f, gridBottom, screenWidth.toFloat(), 0f, 0f, 0f, 0f, fade.value * 0.7f)

            BitmapRes.fill(gl, gridRight, splitY, splitX, bottomEdge, 0f, 0f, 0f, fade.value * 0.7f)

            BitmapRes.fill(
                gl,
                rightEdge,
                splitY,
                screenWidth.toFloat(),
                bottomEdge,
                0f,
                0f,
                0f,
                fade.value * 0.7f
            )

            BitmapRes.fill(
                gl,
                splitX,
                splitY,
                numberTableRight.left(),
                topEdge,
                0f,
                0f,
                0f,
                fade.value * 0.7f
            )

            BitmapRes.fill(gl, splitX, sideY, numberTableUp.left(), bottomEdge, 0f, 0f, 0f, fade.value * 0.7f)
        }

        run {
            // A panel is dimmed when the page's visible flag for it is off. The Down and RightTop
            // panels read buttonMarkerVisibles and buttonTechniqueHintVisibles through the focus
            // helpers.
            if (!levelState.showToolbar[stepIndex]) {
                BitmapRes.fill(
                    gl,
                    leftEdge,
                    topEdge,
                    sideX,
                    sideY,
                    0f,
                    0f,
                    0f,
                    fade.value * 0.7f
                )
            }
            if (!levelState.showNumberTableUp[stepIndex]) {
                BitmapRes.fill(
                    gl,
                    numberTableUp.left(),
                    numberTableUp.top(),
                    numberTableUp.right(),
                    numberTableUp.bottom(),
                    0f,
                    0f,
                    0f,
                    fade.value * 0.7f
                )
            }
            if (!levelState.showNumberTableLeftTop[stepIndex]) {
                BitmapRes.fill(
                    gl,
                    numberTableLeftTop.left(),
                    numberTableLeftTop.top(),
                    numberTableLeftTop.right(),
                    numberTableLeftTop.bottom(),
                    0f,
                    0f,
                    0f,
                    fade.value * 0.7f
                )
            }
            if (!levelState.showNumberTableRight[stepIndex]) {
                BitmapRes.fill(
                    gl,
                    numberTableRight.left(),
                    numberTableRight.top(),
                    numberTableRight.right(),
                    numberTableRight.bottom(),
                    0f,
                    0f,
                    0f,
                    fadeAlpha() * 0.7f
                )
            }
            if (!levelState.showNumberTableLeft[stepIndex]) {
                BitmapRes.fill(
                    gl,
                    numberTableLeft.left(),
                    numberTableLeft.top(),
                    numberTableLeft.right(),
                    numberTableLeft.bottom(),
                    0f,
                    0f,
                    0f,
                    fadeAlpha() * 0.7f
                )
            }
            if (!levelState.focusNumberTableDown()[stepIndex]) {
                BitmapRes.fill(
                    gl,
                    numberTableDown.left(),
                    numberTableDown.top(),
                    numberTableDown.right(),
                    numberTableDown.bottom(),
                    0f,
                    0f,
                    0f,
                    fadeAlpha() * 0.7f
                )
            }
            if (!levelState.focusNumberTableRightTop()[stepIndex]) {
                BitmapRes.fill(
                    gl,
                    numberTableRightTop.left(),
                    numberTableRightTop.top(),
                    numberTableRightTop.right(),
                    numberTableRightTop.bottom(),
                    0f,
                    0f,
                    0f,
                    fadeAlpha() * 0.7f
                )
            }


            // Cell i sits at row i / lineSize and column i % lineSize. E.g. i = 20 on a 9-wide
            // board is row 2, column 2, spanning 2 to 3 cellWidths right of gridLeft and 2 to 3
            // cellHeights below gridTop. Cells missing from the page's visible list are dimmed;
            // i.toByte() matches the byte lists while indexes stay under 128.
            IntRange(0, board.cellCount() - 1).forEach { i ->
                if (!containsByte(levelState.visibleCells()[stepIndex], i.toByte())) {
                    val row = i / board.lineSize()
                    val column = i % board.lineSize()
                    val left = gridLeft + column * cellWidth
                    val top = gridTop - row * cellHeight
                    val right = gridLeft + ((column + 1) * cellWidth)
                    val bottom = gridTop - ((row + 1) * cellHeight)
                    BitmapRes.fill(
                        gl,
                        left,
                        top,
                        right,
                        bottom,
                        0f,
                        0f,
                        0f,
                        fadeAlpha() * 0.7f
                    )
                }

                // Marked cells get the mark region tinted red at full opacity, so, unlike the
                // arrows and frame, it ignores both the fade and the header fade.
                if (containsByte(levelState.markedCells()[stepIndex], i.toByte())) {
                    val row = i / board.lineSize()
                    val column = i % board.lineSize()
                    val left = cellWidth * column + gridLeft
                    val top = gridTop - row * cellHeight
                    val right = gridLeft + ((column + 1) * cellWidth)
                    val bottom = gridTop - ((row + 1) * cellHeight)

                    BitmapRes.drawRegion(
                        gl, left, top, right, bottom, texture, Assets.a().cellMark(), 1f, 0f, 0f, 1f
                    )
                }
            }
        }

        // alpha drives everything drawn from here on. The dims above keep the plain fade, so the
        // header fade thins only the box, arrows, text and buttons.
        var alpha = fadeAlpha()
        // shake ramps from 0 to 1 over frames 0-15, holds at 1 until 285, then ramps back to 0 by
        // 300, where the fade ends. alpha drops by at most 95% of the fade. E.g. at shakeTime 10,
        // shake ≈ 0.667, so alpha ≈ fade * 0.367.
        if (shakeActive) {
            var shake = 1f
            if (shakeTime <= 15) {
                shake = shakeTime / 15f
            } else if (shakeTime >= 300) {
                shakeActive = false
                shake = 0f
            } else if (shakeTime >= 285) {
                shake = 1 - (shakeTime - 285) / 15f
            }

            alpha -= fadeAlpha() * (shake * 0.95f)
            shakeTime++
        }

        run {
            // An arrow two cells wide is drawn beside each pointed cell.
            IntRange(0, board.cellCount() - 1).forEach { i ->
                if (containsByte(levelState.pointedCells()[stepIndex], i.toByte())) {
                    val row = i / board.lineSize()
                    val column = i % board.lineSize()


                    val base = Assets.a().arrowRight()
                    val symbolWidth = cellWidth * 2
                    val symbolHeight = base.heightRatio() * symbolWidth
                    // The pulse offset grows by 0.8% of a cell per frame and wraps every
                    // FrameRate.frames(20) frames, pushing the arrow away from the cell.
                    val animateValue =
                        cellWidth * 0.008f * (pulseTick % FrameRate.get().frames(20)).toFloat()
                    // reverseX places the arrow left of any cell in the last two columns. reverseY
                    // is false in the last two rows and for the middle row's last two columns,
                    // which puts the arrow above the cell instead of below. E.g. row 4, column 8
                    // on a 9-wide board gives reverseX and not reverseY, so the texture is
                    // arrowLeftAbove.
                    val reverseX = column >= board.lineSize() - 2

                    val reverseY =
                        !(row == board.lineSize() / 2 && column > board.lineSize() - 3 || row >= board.lineSize() - 2)

                    val texture: Texture
                    val left: Float
                    val top: Float
                    // Each placement overlaps the cell by 6%. On the left, the arrow's right edge
                    // lands 0.06 cellWidth inside the cell's left edge; on the right, its left
                    // edge lands 0.06 inside the cell's right edge. Above, its bottom sits 0.06
                    // cellHeight below the cell's top; below, its top sits 0.06 above the cell's
                    // bottom.
                    if (reverseX) {
                        left =
                            cellWidth * 0.06f + ((column - 2) * cellWidth + gridLeft) - animateValue
                        if (reverseY) {
                            top = cellHeight * 0.06f + (gridTop - (row + 1) * cellHeight) -
                                    animateValue
                            texture = Assets.a().arrowLeftBelow()
                        } else {
                            top = gridTop - row * cellHeight - cellHeight * 0.06f +
                                    symbolHeight + animateValue
                            texture = Assets.a().arrowLeftAbove()
                        }
                    } else {
                        left = (column + 1) * cellWidth + gridLeft -
                                cellWidth * 0.06f + animateValue

                        if (reverseY) {
                            top = cellHeight * 0.06f + (gridTop - (row + 1) * cellHeight) -
                                    animateValue
                            texture = Assets.a().arrowRightBelow()
                        } else {
                            top = gridTop - row * cellHeight - cellHeight * 0.06f +
                                    symbolHeight + animateValue
                            texture = Assets.a().arrowRightAbove()
                        }
                    }


                    val right = left + symbolWidth

                    val bottom = top - symbolHeight
                    BitmapRes.drawRegion(
                        gl, left, top, right, bottom, Assets.e.textureId, texture, 1f, 1f, 1f, alpha
                    )
                }
            }
        }

        // At most one button arrow is drawn. The first set flag among the pencil, NumLock, marker,
        // auto-pencil and check-mistake columns picks its button. Pencil and NumLock always take
        // the arrowLeft texture; the others follow isLandscape.
        var isRight = isLandscape
        var clickedNumberTextureEx: GameButton?
        if (levelState.pointNumberTableUp()[stepIndex]) {
            clickedNumberTextureEx = numberTableUp
            isRight = false
        } else {
            if (levelState.pointNumberTableLeftTop()[stepIndex]) {
                clickedNumberTextureEx = numberTableLeftTop
                isRight = false
            } else {
                if (levelState.focusNumberTableDown()[stepIndex]) {
                    clickedNumberTextureEx = numberTableDown
                } else {
                    if (levelState.pointNumberTableRight()[stepIndex]) {
                        clickedNumberTextureEx = numberTableRight
                    } else {
                        if (levelState.pointNumberTableLeft()[stepIndex]) {
                            clickedNumberTextureEx = numberTableLeft
                        } else {
                            clickedNumberTextureEx = null
                        }
                    }
                }
            }
        }

        if (levelState.focusNumberTableRightTop()[stepIndex]) {
            // 다른 표시 대상이 있으면 화살표를 그리지 않음
            clickedNumberTextureEx = if (clickedNumberTextureEx == null) {
                numberTableRightTop
            } else {
                null
            }
        }

        // index, as named, says whether the chosen arrow pulses; it is set when any of the pencil,
        // NumLock or marker Ables flags is on.
        val index = levelState.pulseNumberTableUpArrow()[stepIndex] ||
                levelState.pulseNumberTableLeftTopArrow()[stepIndex] ||
                levelState.pulseNumberTableDownArrow()[stepIndex]

        // The arrow is centered vertically on the button. Horizontally it is offset from the
        // button's center by the sprite's iconScale value toward the isRight side, plus the pulse
        // offset. Its height uses arrowRight's aspect in both directions.
        clickedNumberTextureEx?.also { mSelected ->
            val centerX = (mSelected.right() + mSelected.left()) / 2f
            val mIconScale = mSelected.iconScale()
            val left = if (isRight) {
                mIconScale + centerX
            } else {
                centerX - mIconScale
            }
            val centerY = (mSelected.bottom() + mSelected.top()) / 2f

            val base = Assets.a().let {
                if (isRight) {
                    it.arrowRight()
                } else {
                    it.arrowLeft()
                }
            }
            val symbolWidth = cellWidth * 2
            val symbolHeight = Assets.a().arrowRight().heightRatio() * symbolWidth
            val offsetX = if (index) {
                pulseTick % FrameRate.get().frames(20) * (cellWidth * 0.008f)
            } else {
                0f
            }
            val startX = left - symbolWidth / 2f + if (!isRight) -offsetX else offsetX
            val top = symbolHeight / 2f + centerY
            val endX = startX + symbolWidth
            val bottom = top - symbolHeight
            BitmapRes.drawRegion(
                gl,
                startX,
                top,
                endX,
                bottom,
                texture,
                base,
                1f,
                1f,
                1f,
                alpha
            )
        }
        // Advanced once per drawn frame, after both arrow kinds have used the same value.
        pulseTick++


        //boardRect
        val boardPadding = hintButton.drawWidth() * 0.5f
        // The frame is a nine-slice box over the current animated rect, with corner size radius =
        // 1.5 * boardPadding, where boardPadding is half the hint button's width. The fill slices
        // are tinted with the theme's frame color, then the white edge slices, which have no
        // center piece, go on top.
        val frameRed = AppSettings.theme().frameRed()
        val frameGreen = AppSettings.theme().frameGreen()
        val frameBlue = AppSettings.theme().frameBlue()
        val radius = boardPadding * 1.5f

        BitmapRes.drawRegion(
            gl, boardLeft, boardTop, boardLeft + radius, boardTop - radius,
            texture, Assets.a().frameFillTopLeft(), frameRed, frameGreen, frameBlue, alpha
        )
        BitmapRes.drawRegion(
            gl, boardLeft + radius, boardTop, boardRight - radius, boardTop - radius,
            texture, Assets.a().frameFillTop(), frameRed, frameGreen, frameBlue, alpha
        )
        BitmapRes.drawRegion(
            gl, boardRight - radius, boardTop, boardRight, boardTop - radius,
            texture, Assets.a().frameFillTopRight(), frameRed, frameGreen, frameBlue, alpha
        )
        BitmapRes.drawRegion(
            gl, boardLeft, boardTop - radius, boardLeft + radius, boardBottom + radius,
            texture, Assets.a().frameFillLeft(), frameRed, frameGreen, frameBlue, alpha
        )
        BitmapRes.drawRegion(
            gl, boardLeft + radius, boardTop - radius, boardRight - radius, boardBottom + radius,
            texture, Assets.a().frameFillCenter(), frameRed, frameGreen, frameBlue, alpha
        )
        BitmapRes.drawRegion(
            gl, boardRight - radius, boardTop - radius, boardRight, boardBottom + radius,
            texture, Assets.a().frameFillRight(), frameRed, frameGreen, frameBlue, alpha
        )
        BitmapRes.drawRegion(
            gl, boardLeft, boardBottom + radius, boardLeft + radius, boardBottom,
            texture, Assets.a().frameFillBottomLeft(), frameRed, frameGreen, frameBlue, alpha
        )
        BitmapRes.drawRegion(
            gl, boardLeft + radius, boardBottom + radius, boardRight - radius, boardBottom,
            texture, Assets.a().frameFillBottom(), frameRed, frameGreen, frameBlue, alpha
        )
        BitmapRes.drawRegion(
            gl, boardRight - radius, boardBottom + radius, boardRight, boardBottom,
            texture, Assets.a().frameFillBottomRight(), frameRed, frameGreen, frameBlue, alpha
        )

        BitmapRes.drawRegion(
            gl, boardLeft, boardTop, boardLeft + radius, boardTop - radius,
            texture, Assets.a().frameEdgeTopLeft(), 1f, 1f, 1f, alpha
        )
        BitmapRes.drawRegion(
            gl, boardLeft + radius, boardTop, boardRight - radius, boardTop - radius,
            texture, Assets.a().frameEdgeTop(), 1f, 1f, 1f, alpha
        )
        BitmapRes.drawRegion(
            gl, boardRight - radius, boardTop, boardRight, boardTop - radius,
            texture, Assets.a().frameEdgeTopRight(), 1f, 1f, 1f, alpha
        )
        BitmapRes.drawRegion(
            gl, boardLeft, boardTop - radius, boardLeft + radius, boardBottom + radius,
            texture, Assets.a().frameEdgeLeft(), 1f, 1f, 1f, alpha
        )
        BitmapRes.drawRegion(
            gl, boardRight - radius, boardTop - radius, boardRight, boardBottom + radius,
            texture, Assets.a().frameEdgeRight(), 1f, 1f, 1f, alpha
        )
        BitmapRes.drawRegion(
            gl, boardLeft, boardBottom + radius, boardLeft + radius, boardBottom,
            texture, Assets.a().frameEdgeBottomLeft(), 1f, 1f, 1f, alpha
        )
        BitmapRes.drawRegion(
            gl, boardLeft + radius, boardBottom + radius, boardRight - radius, boardBottom,
            texture, Assets.a().frameEdgeBottom(), 1f, 1f, 1f, alpha
        )
        BitmapRes.drawRegion(
            gl, boardRight - radius, boardBottom + radius, boardRight, boardBottom,
            texture, Assets.a().frameEdgeBottomRight(), 1f, 1f, 1f, alpha
        )

        // The title and scroll bar are skipped while the box moves, and they are drawn under LOCK
        // so animating cannot change mid-frame. The text starts 1.25 paddings in from the start
        // edge (the right edge in RTL) and from the top, and it wraps at the box width minus both
        // insets.
        synchronized(LOCK) {
            if (!animating) {
                val animatePadding =
                    if (UiConfig.rightToLeft) boardRight - boardPadding * 1.25f else boardPadding * 1.25f + boardLeft
                val animateBottom = boardTop - boardPadding * 1.25f
                val animateRight = boardRight - boardLeft - boardPadding * 1.25f * 2

                val animateLocation =
                    if (UiConfig.rightToLeft) Anchor.END else Anchor.START

                //titleText
                titleLabel.setMaxWidth(animateRight)
                // When drawText returns true, the text area is set from the title's top down to
                // the hint button's top edge (its centerY plus half its height), using the label's
                // measured height.
                if (drawText(
                        gl,
                        titleLabel,
                        animatePadding,
                        animateBottom,
                        animateLocation,
                        HAlign.TOP,
                        0f,
                        1f,
                        1f,
                        1f,
                        alpha
                    )
                ) {
                    val labelHeight = textHeight(titleLabel)
                    setTextArea(animateBottom, hintButton.drawHeight() / 2f + hintButton.centerY(), labelHeight)
                }

                drawScrollBar(
                    gl,
                    if (UiConfig.rightToLeft) boardPadding * 1.05f + boardLeft else boardRight - boardPadding,
                    5f,
                    1f,
                    1f,
                    1f,
                    alpha
                )
            }
        }

        //headerPanel
        headerPanel.setCenterX(boardRight - headerPanel.drawWidth() / 2f)
        // The header sits in the box's top-right corner: centered half its width in from the right
        // edge and a quarter of its width below the top.
        headerPanel.setCenterY(boardTop - headerPanel.drawWidth() * 0.25f)
        headerPanel.draw(gl, texture, alpha)

        val buttonRed = AppSettings.theme().buttonRed()
        val buttonGreen = AppSettings.theme().buttonGreen()
        val buttonBlue = AppSettings.theme().buttonBlue()

        skipButton.drawLabeled(
            gl,
            texture,
            buttonRed,
            buttonGreen,
            buttonBlue,
            alpha,
            skipLabel,
            0f,
            Anchor.CENTER,
            1f,
            1f,
            1f,
            alpha
        )

        returnButton.drawLabeled(
            gl,
            texture,
            buttonRed,
            buttonGreen,
            buttonBlue,
            alpha,
            returnLabel,
            0f,
            Anchor.CENTER,
            1f,
            1f,
            1f,
            alpha
        )

        // The undo button is shown, and placed in the box's bottom start corner, only past page 0;
        // setActive toggles its visibility.
        val hasUndoHistory = stepIndex > 0
        if (hasUndoHistory) {
            if (UiConfig.rightToLeft) {
                undoButton.setCenterX(boardRight - undoButton.drawWidth() / 2f - boardPadding)
            } else {
                undoButton.setCenterX(undoButton.drawWidth() / 2f + boardLeft + boardPadding)
            }
            undoButton.setCenterY(undoButton.drawHeight() / 2f + boardBottom + boardPadding)
        }
        undoButton.setActive(hasUndoHistory)
        undoButton.drawIcon(gl, texture, 1, alpha)

        // The hint button takes the bottom end corner; drawIcon gets 2 on the final page and 1
        // otherwise.
        if (UiConfig.rightToLeft) {
            hintButton.setCenterX(hintButton.drawWidth() / 2f + boardLeft + boardPadding)
        } else {
            hintButton.setCenterX(boardRight - hintButton.drawWidth() / 2f - boardPadding)
        }
        hintButton.setCenterY(hintButton.drawHeight() / 2f + boardBottom + boardPadding)
        hintButton.drawIcon(
            gl,
            texture,
            if (stepIndex == levelState.finalStep()) 2 else 1,
            alpha
        )

        // The complete button spans the box minus the undo button and four paddings, centered in
        // the space beside the end padding at the hint button's height. E.g. with box width 1000,
        // undo width 120 and padding 50, the width is 680, and in LTR its center is boardRight -
        // 50 - 340. While the box animates, relayout copies the width into the hit area each
        // frame.
        if (completeButton.isShown()) {
            val maxTextWidth =
                boardRight - boardLeft - undoButton.boundsWidth() -
                        4 * boardPadding
            val left = if (UiConfig.rightToLeft) {
                maxTextWidth / 2f + (boardLeft + boardPadding)
            } else {
                boardRight - boardPadding - maxTextWidth / 2f
            }

            completeButton.resize(maxTextWidth)
            if (animating) completeButton.relayout()
            completeButton.setCenterX(left)
            completeButton.setCenterY(hintButton.centerY())

            completeButton.drawLabeled(
                gl,
                texture,
                buttonRed,
                buttonGreen,
                buttonBlue,
                alpha,
                completeLabel,
                0f,
                Anchor.CENTER,
                1f,
                1f,
                1f,
                alpha
            )
        }

        gl.glDisable(GL10.GL_BLEND)
    }

    override fun animate() {
        super.animate()

        synchronized(LOCK) {
            // Moves the box each frame from cursorRect to animFrom by an IN_QUAD fraction of
            // animFrame / animDuration. Once animFrame passes animDuration, the move ends snapped
            // at fraction 1. E.g. a fraction of 0.25 from left 0 toward left 200 gives boardLeft
            // 50. With animFrom null, only the frame count advances.
            if (animating) {
                var fraction = Easing.IN_QUAD.ease(animFrame.toFloat() / animDuration)
                if (animFrame > animDuration) {
                    animating = false
                    fraction = 1f
                }
                animFrom?.also {
                    boardLeft = (it.left - cursorRect.left) * fraction + cursorRect.left
                    boardTop = (it.top - cursorRect.top) * fraction + cursorRect.top
                    boardRight = (it.right - cursorRect.right) * fraction + cursorRect.right
                    boardBottom = (it.bottom - cursorRect.bottom) * fraction + cursorRect.bottom
                }
                animFrame++
            }
        }
    }

    /**
     * Tracks a tutorial result keyed by the two-digit level number (Locale.US keeps the digits
     * ASCII). Level 3 skipped on page 4 gives Level 03, State Skip, LevelState 03_Skip, SkipPage
     * p.4 and LevelSkipPage 03_p.4.
     */
    fun logResult(gameLevel: BaseGameLevel, status: String) {
        LinkedHashMap<String, String>().also {
            val page = String.format(Locale.US, "%02d", gameLevel.number)
            it["Level"] = page
            it["State"] = status
            it["LevelState"] = "${page}_$status"
            if (status == "Skip") {
                val skipPage = "p." + stepIndex
                it["SkipPage"] = skipPage
                it["LevelSkipPage"] = "${page}_$skipPage"
            }
            AnalyticsEvent.GAMETUTORIAL_Result.track(it)
        }
    }

    /**
     * Moves are swallowed while loading, the same way presses and releases are.
     */
    override fun onMove(x: Float, y: Float): Boolean {
        return if (!inputBlocked) {
            super.onMove(x, y)
        } else true
    }

    override fun onUp(x: Float, y: Float): Boolean {
        return if (!inputBlocked) {
            super.onUp(x, y)
        } else true
    }

    /**
     * Forgetting the target makes the next applyLayout grow the box from the screen's bottom edge.
     */
    override fun onReset() {
        animFrom = null
    }

    /**
     * Asks all four text labels to refresh their textures.
     */
    override fun invalidateTextures() {
        for (textLabel in arrayOf(
            skipLabel,
            returnLabel,
            titleLabel,
            completeLabel
        )) {
            textLabel.invalidate()
        }
    }

    override fun onTap(x: Float, y: Float): Boolean {
        if (!inputBlocked) {
            // A tap during the header fade jumps it to frame 285, so the box fades back within 15
            // frames. Taps in those last 15 frames are swallowed too.
            if (shakeActive && shakeTime < 285) {
                shakeTime = 285
            } else if (!shakeActive) {
                return super.onTap(x, y)
            }
        }
        return true
    }

    fun advanceStep() {
        // undoing is set while moves are replayed, and a page turn requested meanwhile returns
        // without paging.
        if (undoing) return
        // Past the last page, the tutorial ends and is logged as Complete. With no pages at all,
        // size - 1 is -1, which the -1 set by nextTutorial already meets, so the tutorial ends at
        // once.
        if (stepIndex >= levelState.textIds.size - 1) {
            board.tutorialActive = false
            active = false
            animFrom = null
            gameLevel?.also { gameLevel ->
                logResult(gameLevel, "Complete")
            }
        } else {
            stepIndex++
            //prev 값 자동 적용
            levelState.pendingBefore[stepIndex]?.also {
                gameScreen.controller.setPending(it)
            }


            // Only the first matching action runs: undo the given count; else run the auto pencil
            // marks with the popup closed; else enter inputs into the listed cells.
            val undoTimes = levelState.undoTimes[stepIndex]
            val assignedIndex: ByteArray? = levelState.assignIndexes[stepIndex]
            if (undoTimes != 0) {
                gameScreen.undo(undoTimes)
            } else if (levelState.pressNext[stepIndex]) {
                gameScreen.popup.dismiss()
                gameScreen.controller.next() //next
            } else if (assignedIndex != null) {
                undoing = true
                val assignValue = levelState.assignValues[stepIndex]
                val validateTime = levelState.validateTimes[stepIndex]

                // -1000 means no value. In that case, each position i from 1 whose entry equals a
                // PendingFlag code enters the number i into each listed cell, so entries matching
                // at positions 2 and 5 enter 2 and 5. The undo button's pencil branch counts these
                // same moves.
                if (assignValue != -1000) {
                    for (index in assignedIndex) {
                        gameScreen.assignCell(index, assignValue)
                    }
                } else if (validateTime != null) {
                    for (index in assignedIndex) {
                        for (i in 1 until validateTime.size) {
                            PendingFlag.values().firstOrNull { it.code == validateTime[i] }?.also {
                                gameScreen.assignCell(index, i)
                            }
                        }
                    }
                }
            }

            undoing = false
            applyLayout()
        }
    }

    /**
     * Reads the current page's text, selection and box position into the screen and starts the
     * box's move; every page change and undo press ends here.
     */
    fun applyLayout() {
        setScroll(0f)
        titleLabel.setText(getString(levelState.textIds[stepIndex]))
        titleLabel.invalidate()
        // -1000 means no selection in both columns; a selected number also refreshes the NumLock
        // buttons to the engine's current mode.
        levelState.selectCells[stepIndex].takeIf { it != -1000 }?.also {
            board.selectedCell = it
            selectedCell = it
        }

        levelState.selectNumbers[stepIndex].takeIf { it != -1000 }?.also {
            board.selectedNumber = it
            gameScreen.updateMode(gameScreen.controller.mode == GlobalSetting.ON)
        }

        // The previous target becomes the move's start. This copy must come before target is
        // rewritten, since animFrom holds the rect that levelState.cursorArea gave last time,
        // which can be the same object.
        val hasAnimFrom = cursorRect.copyFrom(animFrom)

        // 현재 Step 의 커서 영역 계산
        val target = levelState.cursorArea
        val left = board.left
        val top = board.top
        val right = board.right
        val bottom = board.bottom
        val boardWidth = right - left
        val size = board.gridSize
        val columnWidth = boardWidth / size.toFloat()
        val rowHeight = (top - bottom) / size.toFloat()
        val row = selectedCell / size
        val column = selectedCell % size
        // Portrait boxes by cursor position ordinal: 0 spans six rows up from the board's bottom;
        // 1 spans from the screen bottom to 1.5 rows above the board's bottom; 2 fills the space
        // below the board; 3 spans 6.5 rows up from the board's bottom. All four run the full
        // screen width. Ordinals above 4 leave target as it was.
        if (screenWidth < screenHeight) {
            when (levelState.cursorPositions[stepIndex].ordinal) {
                0 -> {
                    target.left = 0f
                    target.right = screenWidth.toFloat()

                    target.top = rowHeight * 6 + bottom
                    target.bottom = bottom
                }

                1 -> {
                    target.left = 0f
                    target.right = screenWidth.toFloat()

                    target.top = rowHeight * 1.5f + bottom
                    target.bottom = 0f
                }

                2 -> {
                    target.left = 0f
                    target.right = screenWidth.toFloat()

                    target.top = bottom
                    target.bottom = 0f
                }

                3 -> {
                    target.left = 0f
                    target.right = screenWidth.toFloat()

                    target.top = rowHeight * 6.5f + bottom
                    target.bottom = bottom
                }

                4 -> {
                    // Position 4 puts a five-row box in the half opposite the selected cell. half
                    // is 4 on a 9-wide board, so cell 10 (row 1, column 1) gets the bottom five
                    // rows, from three columns in to the screen's right edge.
                    val half = board.gridSize / 2
                    if (row <= half) {
                        target.top = rowHeight * 5 + bottom
                        target.bottom = bottom
                    } else {
                        target.top = top
                        target.bottom = top - rowHeight * 5
                    }

                    if (column <= half) {
                        target.left = columnWidth * 3 + left
                        target.right = screenWidth.toFloat()
                    } else {
                        target.left = 0f
                        target.right = right - columnWidth * 3
                    }
                }
            }
        } else {
            // Landscape: 0 is a five-row band starting two rows below the board's top, as wide as
            // the board and centered on the screen; 1 and 2 fill from just inside the board's
            // right edge to the screen's right edge at board height; 3 covers the board, inset 1.5
            // rows at top and bottom.
            when (levelState.cursorPositions[stepIndex].ordinal) {
                0 -> {
                    val width = screenWidth.toFloat()
                    val margin = (width - boardWidth) / 2f
                    target.left = margin
                    target.right = width - margin
                    target.top = top - 2f * rowHeight
                    target.bottom = target.top - rowHeight * 5f
                }

                1, 2 -> {
                    target.top = top
                    target.bottom = bottom
                    target.left = right - columnWidth * 0.03f
                    target.right = screenWidth.toFloat()
                }

                3 -> {
                    target.left = left
                    target.right = right
                    val inset = rowHeight * 1.5f
                    target.top = top - inset
                    target.bottom = bottom + inset
                }

                4 -> {
                    // As in portrait, but the box is five columns wide: over the right five
                    // columns for a cell in the left half, and from the screen's left edge to five
                    // columns in otherwise.
                    val half = board.gridSize / 2
                    if (row <= half) {
                        target.top = rowHeight * 5 + bottom
                        target.bottom = bottom
                    } else {
                        target.top = top
                        target.bottom = top - rowHeight * 5
                    }

                    if (column <= half) {
                        target.left = right - columnWidth * 5
                        target.right = right
                    } else {
                        target.left = 0f
                        target.right = columnWidth * 5 + left
                    }
                }
            }
        }

        animFrom = target
        // With no previous target, the move starts as a zero-height strip at y = 0 with the
        // target's width, so the box rises from the screen's bottom edge.
        if (!hasAnimFrom) {
            cursorRect.left = target.left
            cursorRect.right = target.right

            cursorRect.top = 0f
            cursorRect.bottom = 0f
        }

        // A move starts only when the start and target differ; otherwise boardLeft and the other
        // box fields keep their last animated values.
        if (!(target.left == cursorRect.left && target.top == cursorRect.top &&
                    target.right == cursorRect.right && target.bottom == cursorRect.bottom)
        ) {
            synchronized(LOCK) {
                animFrame = 0
                animating = true
                titleLabel.invalidate()
            }
        }

        hintButton.setEnabled(levelState.nextEnabled[stepIndex])

        // On the return page of a tutorial opened with showReturnButton, the complete button
        // replaces the hint button, sized from the current box as draw sizes it.
        val isReplayLastPage: Boolean = returnButton.visible && stepIndex == levelState.returnStep
        if (isReplayLastPage) {
            val boardPadding = hintButton.width * 0.5f
            completeButton.width = boardRight - boardLeft - undoButton.boundsWidth() - boardPadding * 4
            completeButton.relayout()
        }

        completeButton.visible = isReplayLastPage
        hintButton.visible = !isReplayLastPage
    }

    // The overlay's members under the names GameScreen and GameEngine use.
    fun loadTutorialAsync(gameLevel: BaseGameLevel) = startLevel(gameLevel)

    fun advance() = advanceStep()

    /** A pencil, NumLock or marker press that the page asked for turns the page. */
    fun updateHighlight() = advanceStep()

    /**
     * Read-only views of the page index and the step data.
     */
    val step get() = stepIndex

    val tutorialData get() = levelState

    /** Plays the press sounds of the overlay's buttons. */
    var soundListener: Controllable? = null
        set(value) {
            // Assigning null clears the listener from all six buttons.
            field = value
            for (button in arrayOf(headerPanel, skipButton, returnButton, undoButton, hintButton, completeButton)) button.stateListener = value
        }

    /** A technique hint's tutorial offers the way back to the game (returnToGame) in place of skip. */
    fun showReturnButton() {
        // startLevel hides the return button again, so this must be called after startLevel to
        // take effect.
        skipButton.visible = false
        returnButton.visible = true
    }

    /**
     * Returns the Deferred of the step data load. Once it completes, nextTutorial must run to show
     * page 0 and unblock input and drawing.
     */
    fun startLevel(gameLevel: BaseGameLevel): Deferred<Unit> {
        // Input stays blocked and drawing stays off until nextTutorial() runs after the level data has
        // loaded.
        inputBlocked = true
        active = true
        val flowLevelState = levelState.load(gameLevel.id, false)
        this.gameLevel = gameLevel

        // Each start resets the buttons to the skip-and-hint set.
        hintButton.visible = true
        skipButton.visible = true
        returnButton.visible = false
        completeButton.visible = false

        return flowLevelState
    }

    fun nextTutorial() {
        // All setup runs under LOCK, which animate also takes, so no box frame can run between
        // applyLayout starting the first move and animDuration being set at the end.
        synchronized(LOCK) {
            pulseTick = 0

            resetScroll()
            selectedCell = 0
            // -1 makes advanceStep land on page 0, running its actions and layout.
            stepIndex = -1

            advanceStep()

            val forcedState = levelState.initialMode

            // The pending mode is set to NONE after advanceStep, so it overrides any mode forced
            // by page 0, and the pencil marks are cleared. A forced NumLock state is then applied
            // and its buttons refreshed.
            gameScreen.controller.setPending(PendingFlag.NONE)
            gameScreen.puzzle.resetMarks()
            if (forcedState != null) {
                gameScreen.controller.mode = forcedState
                gameScreen.updateMode(forcedState == GlobalSetting.ON)
            }
            gameScreen.controller.updateButtonStates()

            board.tutorialActive = true
            inputBlocked = false

            // animDuration serves both the fade-in and every later box move.
            animDuration = FrameRate.shared.frames(10)
            fadeIn(animDuration)
        }
    }
}

/** Set false to fade the overlay out and hide it, true to show it. */
private var TutorialScreen.active: Boolean
    get() = isActive
    set(value) {
        isActive = value
    }

// The names this overlay reads, on the classes that hold them in this version.
private abstract class GameScreenAdapter : ActionListener
private typealias CandidateCell = SizedSprite
/**
 * Builds a sprite sized by its height.
 */
private fun CandidateCell(x: Float, y: Float, size: Float, texture: Texture) = SizedSprite(x, y, SizeBasis.HEIGHT, size, texture)
private val Assets.e get() = Assets.COMMON
private fun Assets.a() = Assets.COMMON
private fun CommonSheet.cellMark() = cellMark
private fun CommonSheet.arrowRight() = arrowRight
private fun CommonSheet.arrowLeft() = arrowLeft
private fun CommonSheet.arrowRightAbove() = arrowRightAbove
private fun CommonSheet.arrowRightBelow() = arrowRightBelow
private fun CommonSheet.arrowLeftAbove() = arrowLeftAbove
private fun CommonSheet.arrowLeftBelow() = arrowLeftBelow
private fun CommonSheet.frameFillTopLeft() = frameFillTopLeft
private fun CommonSheet.frameFillTop() = frameFillTop
private fun CommonSheet.frameFillTopRight() = frameFillTopRight
private fun CommonSheet.frameFillLeft() = frameFillLeft
private fun CommonSheet.frameFillCenter() = frameFillCenter
private fun CommonSheet.frameFillRight() = frameFillRight
private fun CommonSheet.frameFillBottomLeft() = frameFillBottomLeft
private fun CommonSheet.frameFillBottom() = frameFillBottom
private fun CommonSheet.frameFillBottomRight() = frameFillBottomRight
private fun CommonSheet.frameEdgeTopLeft() = frameEdgeTopLeft
private fun CommonSheet.frameEdgeTop() = frameEdgeTop
private fun CommonSheet.frameEdgeTopRight() = frameEdgeTopRight
private fun CommonSheet.frameEdgeLeft() = frameEdgeLeft
private fun CommonSheet.frameEdgeRight() = frameEdgeRight
private fun CommonSheet.frameEdgeBottomLeft() = frameEdgeBottomLeft
private fun CommonSheet.frameEdgeBottom() = frameEdgeBottom
private fun CommonSheet.frameEdgeBottomRight() = frameEdgeBottomRight
private fun Texture.heightRatio() = inverseAspectRatio
private fun GlRenderer.fill(gl: GL10, l: Float, t: Float, r: Float, b: Float, red: Float, green: Float, blue: Float, a: Float) =
    fillRect(gl, l, t, r, b, red, green, blue, a)
private fun GlRenderer.drawRegion(gl: GL10, l: Float, t: Float, r: Float, b: Float, texId: Int, tex: Texture, red: Float, green: Float, blue: Float, a: Float) =
    drawQuad(gl, l, t, r, b, texId, tex, red, green, blue, a)
private fun GlRenderer.textSize(typeface: Typeface, height: Float) = fitTextSize(typeface, height)
/**
 * Reads BaseView's isRtl; every mirrored placement in this file branches on it.
 */
private val BaseView.Companion.rightToLeft get() = isRtl
private fun AppLogger.LogHelper.recordException(t: Throwable) = reportSolo(t)
/**
 * shared and get() both return this object; frames scales a frame count through BoardSizesHolder's
 * scaleValue.
 */
private object FrameRate {
    val shared = this
    fun get() = this
    fun frames(n: Int) = BoardSizesHolder.sizes.scaleValue(n)
}
private fun AppSettings.theme() = this
private fun AppSettings.frameRed() = frameRed
private fun AppSettings.frameGreen() = frameGreen
private fun AppSettings.frameBlue() = frameBlue
private fun AppSettings.buttonRed() = buttonRed
private fun AppSettings.buttonGreen() = buttonGreen
private fun AppSettings.buttonBlue() = buttonBlue
private val Language.locale get() = info
private fun LayoutSpec.setMaxWidth(width: Float) {
    maxWidth = width
}
private fun TextLabel.invalidate() = refresh()
private fun BaseSprite.drawWidth() = displayWidth
private fun BaseSprite.drawHeight() = displayHeight
private fun BaseSprite.centerY() = y
private fun BaseSprite.setCenterX(value: Float) {
    x = value
}
private fun BaseSprite.setCenterY(value: Float) {
    y = value
}
/**
 * Shows or hides the sprite; enabled is left as it is.
 */
private fun BaseSprite.setActive(active: Boolean) {
    visible = active
}
private fun BaseSprite.setEnabled(enabled: Boolean) {
    this.enabled = enabled
}
private fun BaseSprite.isShown() = visible
private fun BaseSprite.boundsWidth() = baseWidth
private fun BaseSprite.resize(width: Float) {
    this.width = width
}
/** Takes the drawn width as the button's own (its hit area). */
private fun BaseSprite.relayout() {
    baseWidth = width
}
private fun GameButton.iconScale() = sprite.iconScale
private val BaseGameLevel.id get() = levelIndex
private val BaseGameLevel.number get() = levelNumber
/**
 * Links the board to this overlay; init sets it.
 */
private var BoardView.tutorial: TutorialScreen
    get() = _gameTutorial
    set(value) {
        _gameTutorial = value
    }
private val BoardView.gridSize get() = size
private fun BoardView.cellCount() = cellCount
private fun BoardView.lineSize() = size
private var BoardView.selectedCell: Int
    get() = focusIndex
    set(value) {
        focusIndex = value
    }
private var BoardView.selectedNumber: Int
    get() = markerValue
    set(value) {
        markerValue = value
    }

/** The board's values and pencil marks, as the overlay reads and clears them. */
private class Puzzle(private val board: BoardView) {
    /**
     * Builds a new IntArray from the board's values on every read, so callers see the board as it
     * is at that moment.
     */
    val values get() = IntArray(board.cellCount) { board.values[it].toInt() }

    fun resetMarks() = board.loadModes(null)
}
/**
 * Each access wraps gameBoard in a new Puzzle.
 */
private val GameScreen.puzzle get() = Puzzle(gameBoard)
private val GameScreen.controller get() = gameEngine
private val GameScreen.popup get() = modePanel
private fun GameScreen.undo(times: Int) = undoTimes(times)
private fun GameScreen.assignCell(cell: Byte, number: Int) = applyInput(cell.toInt(), number)
private fun GameScreen.updateMode(numLock: Boolean) = updateNumLockButtons(numLock)
private fun GameEngine.undoOnce() = undo()
/** Erases the selected cell (the step's selected cell). */
private fun GameEngine.eraseOnce() = clearCell(board.focusIndex)
private fun GameEngine.setPending(flag: PendingFlag) = setPendingMode(flag)
/** The auto pencil marks. */
private fun GameEngine.next() = applyPendingHints()
/** NumLock. */
private var GameEngine.mode: GlobalSetting
    get() = autoPencilMode
    set(value) {
        autoPencilMode = value
    }
/**
 * Flags are compared with the step bytes by their value as a byte.
 */
private val PendingFlag.code get() = value.toByte()

// TutorialData's columns under the names this overlay uses: *Visibles show (and point at) a
// button, *Ables let it be pressed (and pulse its arrow).
private val TutorialData.textIds get() = levelTitleIds
private val TutorialData.cursorPositions get() = balloonPositions
private val TutorialData.cursorArea get() = padding
private fun TutorialData.visibleCells() = nakedCellIndexes
private fun TutorialData.markedCells() = markedCellIndexes1
private fun TutorialData.pointedCells() = pointedCellIndexes
private val TutorialData.selectCells get() = checkedIndexes
private val TutorialData.selectNumbers get() = checkedNumbers
private val TutorialData.assignValues get() = assignedNumbers
/** Null on a page that enters no pencil marks. */
private val TutorialData.validateTimes: List<ByteArray?> get() = assignedPendings
private val TutorialData.nextEnabled get() = nextAbles
private val TutorialData.pendingBefore get() = forcePendingModes
private val TutorialData.initialMode get() = forceNumLockMode
private val TutorialData.pressNext get() = doAutoPencilmarks
/**
 * finalStep and returnStep both read lastPage, so the hint icon's last-page state and the complete
 * button's page are the same page.
 */
private fun TutorialData.finalStep() = lastPage
private val TutorialData.returnStep get() = lastPage
private fun TutorialData.load(ordinalId: Int, skipTo1stPage: Boolean) = loadTutorialDataAsync(ordinalId, skipTo1stPage)
private val TutorialData.targetGrid get() = boardAbles
private val TutorialData.showToolbar get() = numKeyVisibles
private val TutorialData.targetToolbar get() = numKeyAbles
private val TutorialData.showNumberTableUp get() = buttonPencilVisibles
private val TutorialData.targetNumberTableUp get() = buttonPencilAbles
private val TutorialData.showNumberTableLeftTop get() = buttonNumLockVisibles
private val TutorialData.targetNumberTableLeftTop get() = buttonNumLockAbles
private val TutorialData.showNumberTableRight get() = buttonAutoPencilmarkVisibles
private val TutorialData.showNumberTableLeft get() = buttonCheckMistakeVisibles
private fun TutorialData.focusNumberTableDown() = buttonMarkerVisibles
private val TutorialData.targetNumberTableDown get() = buttonMarkerAbles
private fun TutorialData.focusNumberTableRightTop() = buttonTechniqueHintVisibles
/**
 * pointNumberTableUp, targetNumberTableUp and pulseNumberTableUpArrow read the same column, so one
 * flag releases the pencil button, points the arrow at it and pulses it; NumLock works the same
 * way. The marker's arrow is chosen by its visible column but pulsed by its Ables column.
 */
private fun TutorialData.pointNumberTableUp() = buttonPencilAbles
private fun TutorialData.pointNumberTableLeftTop() = buttonNumLockAbles
private fun TutorialData.pointNumberTableRight() = buttonAutoPencilmarkVisibles
private fun TutorialData.pointNumberTableLeft() = buttonCheckMistakeVisibles
private fun TutorialData.pulseNumberTableUpArrow() = buttonPencilAbles
private fun TutorialData.pulseNumberTableLeftTopArrow() = buttonNumLockAbles
private fun TutorialData.pulseNumberTableDownArrow() = buttonMarkerAbles
