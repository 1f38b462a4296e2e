/*
 * Renders a 9×9 Sudoku board with OpenGL ES, and takes the touch input for it. Cell state is kept
 * in parallel arrays indexed row × 9 + column. Each frame, draw() reads those arrays and paints in
 * layers: cell fills, the board sprite, focus, duplicate and error overlays, digits and pencil
 * marks, marker lines, flashes, then the cursor. animate() moves the board's horizontal position
 * during slide-in/slide-out transitions and ages the number marker, which expires after a fixed
 * period. The touch callbacks track one held cell and report a click through a listener. The
 * marker state is guarded by a companion lock that every instance shares.
 */
package app.game

import android.content.Context
import android.graphics.Color
import app.animation.Easing
import app.anim.FrameIoState
import app.font.FontScript
import app.graphics.GlRenderer
import app.particle.ParticleEmitter
import app.render.board.ParticleSystem
import app.sudoku.DigitColor
import app.sudoku.MarkerMode
import app.sudoku.PendingFlag
import texture.GlTexture
import app.texture.TextureSet
import app.ui.BaseView
import app.ui.event.ActionListener
import app.ui.event.Controllable
import app.ui.event.InputHandler
import app.settings.GameConst
import app.util.DateFormatter
import com.talderix.easysudokupro.core.AppSettings
import gfx.Assets
import java.util.Arrays
import javax.microedition.khronos.opengles.GL10
import kotlinx.coroutines.delay

/**
 * The bounds are in GL coordinates where y grows upward, so top must be above bottom; rows are
 * laid out downward from top and columns rightward from the sliding animLeft edge.
 */
class BoardView internal constructor(
    context: Context,
    left: Float,
    top: Float,
    right: Float,
    bottom: Float,
    private val palette: FontScript) : BaseView(context), GlTexture, InputHandler, TickListener {
    
    /**
     * Receives the new marker level each time a marker is started, reset, or expires in
     * updateMarkerTimer.
     */
    interface OnMarkerChangeListener {
        fun onMarkerChanged(level: MarkerMode)
    }

    /**
     * Receives the marker's age as a fraction of MARKER_DEACTIVATION_PERIOD_MS, so 90000 ms
     * reports 0.5; it is not called once the marker has expired.
     */
    interface OnMarkerUpdateListener {
        fun onMarkerProgress(progress: Float)
    }

    /**
     * Holds the three font sheets plus the common and board sheets; load() and unload() pass the
     * GL context through to this set.
     */
    private val textureSet: TextureSet = TextureSet(
        arrayOf(palette.regularFont.sheet, palette.boldFont.sheet, palette.smallFont.sheet, Assets.COMMON, Assets.BOARD_BASE))
    val subBoxSize = 3
    val size = 9 // size of the board in any direction
    val cellCount = size * size // number of cells on board
    private var transition = FrameIoState.NONE // starting state
    val left: Float
    val right: Float
    val top: Float
    val bottom: Float
    private var animLeft = 0f
    private var animRight = 0f
    private var animFrame = 0
    private var animFrameCount = 0
    private val cellWidth: Float
    private val cellHeight: Float
    /**
     * A nonzero entry is drawn in the bold font and takes priority over the given digit and pencil
     * marks; in level-1 marker mode it also decides the last fallback cross.
     */
    val markers: ByteArray // marker numbers
    /**
     * Cells with the same byte form one region; its parity picks the fill colour, and isDuplicate
     * and the marker-line pass compare entries by equality across all 81 cells.
     */
    val regions: ByteArray // regions numbers
    /**
     * Packs up to two note digits in decimal, the ones digit first and the tens digit second; for
     * example, 37 holds digits 7 and 3.
     */
    val notes: ByteArray // notes markup
    val givens: ByteArray // given cell values
    /**
     * Only markers and givens supply the large glyph in draw(); this array drives the duplicate
     * checks, marker highlighting and marker lines.
     */
    val values: ByteArray // current cell values
    /**
     * Indexed as [cell][digit − 1]; getMode and setMode apply that −1 shift for callers who pass
     * digits 1 to 9.
     */
    val modes: Array<Array<PendingFlag>> // markup modes (of each cell, for each digit)
    /**
     * -100 is the no-cell sentinel used throughout, matching what cellAt and indexOf return for
     * out-of-range positions.
     */
    var focusIndex: Int // Index of the focused cell
    private var pressedIndex // index of the held cell
: Int
    /**
     * getHighlightedIndices and clearHighlights read and reset this array; draw() paints the error
     * sprite wherever it is true.
     */
    val highlighted: BooleanArray // cells drawn with the error overlay
    var cursorIndex // cell index of the cursor
: Int
    /**
     * Ten percent of a cell's width; it is set once in init and used as the marker line thickness
     * in drawLine.
     */
    private val inset: Float // line thickness of marker lines
    private var markerLevel: MarkerMode // marker level the user triggered
    private var markerElapsedMs : Long = 0L // reference time the marker duration is measured from
    private var markerIdleMs : Long // milliseconds since the marker started
    private var lastMarker: MarkerMode
    /**
     * Each entry counts down from 30, one step per draw() call while flashing is active, and fades
     * that cell's white overlay.
     */
    private val flashFrames: IntArray // flash frame counts of each cell
    /**
     * This lateinit must be assigned before any transition finishes, because animate() calls it
     * without a check; an unassigned lateinit throws on access.
     */
    lateinit var _onGamePartsFrameIoEndListener: FrameEndListener
    private var cellHighlightListener: Controllable? = null
    private var cellClickListener: ActionListener? = null
    /**
     * This must be assigned before startMarker, resetMarker or an expiring updateMarkerTimer runs,
     * since each of them calls it directly.
     */
    lateinit var _onMarkerChangeListener: OnMarkerChangeListener
    lateinit var _onMarkerUpdateListener: OnMarkerUpdateListener
    var showCursor = false // shows board cursor around the focused cell
    private var flashActive = false
    private var flashScale = 0f // flash intensity
    /**
     * The digit being marked, from 1 to 9, where 0 means none; every modes lookup with markerValue
     * − 1 is guarded by a nonzero check.
     */
    internal var markerValue = 0
    /**
     * Any nonzero value turns on note-based duplicate detection and marker crosses; a positive
     * value turns on note-coloured cell fills; 9 or more dims the level-2 highlight.
     */
    private var pencilMode = 0
    /**
     * Set by startMarker and onReset and cleared by onTick and resetMarker; while it is true,
     * animate() skips the marker timer update.
     */
    private var timerPaused = false
    var tutorialActive = false
    /**
     * This must be assigned before draw() runs with tutorialActive set, because each cell reads
     * its current step's cell lists.
     */
    lateinit var _gameTutorial: TutorialScreen

    /**
     * A value of 0 is never a duplicate. Otherwise the value is compared against the rest of the
     * row, the column, and the region, which is found by scanning all 81 cells for the same region
     * byte.
     */
    private fun isDuplicate(index: Int, value: Int): Boolean {
        if (value == 0) return false
        // row
        val rowStart = index / size * size
        // rowStart rounds the index down to its row start; for index 40, 40 / 9 × 9 gives 36, so
        // cells 36 to 44 are scanned.
        for (i in rowStart until rowStart + size) {
            if (i != index && values[i] == value.toByte()) {
                return true
            }
        }
        // column
        var i = index % size
        // The scan starts at the column's top cell, index % 9, and steps by 9; for index 40 it
        // visits 4, 13, …, 76.
        while (i < cellCount) {
            if (i != index && values[i] == value.toByte()) {
                return true
            }
            i += size
        }
        // region
        val region = regions[index]
        for (i in 0 until cellCount) {
            if (i != index && regions[i] == region && values[i] == value.toByte()) {
                return true
            }
        }

        // In pencil mode, another cell also counts as a duplicate when it holds the same value and
        // shares a nonzero note digit with this cell's notes. For example, notes 12 here and 21
        // there share both 1 and 2.
        if (pencilMode != 0) {
            val va = notes[index]
            val a = va % 10
            val b = va / 10 % 10
            for (i in 0 until cellCount) {
                val vb = notes[i]
                val c = vb % 10
                val d = vb / 10 % 10
                if (i != index &&
                    values[i] == value.toByte() && (a != 0 && (a == c || a == d)
                            || b != 0 && (b == c || b == d))
                ) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Blending uses premultiplied alpha (ONE, ONE_MINUS_SRC_ALPHA). Later passes cover earlier
     * ones, so reordering the passes changes what stays visible.
     */
    override fun draw(gl: GL10) {
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        for (i in 0 until cellCount) {
            val y = i / size
            val x = i % size

            // Even and odd region numbers alternate between the two cell colours, so neighbouring
            // regions can be told apart as long as their numbers differ in parity.
            var fillColor: Int = if (regions[i] % 2 == 0) {
                AppSettings.getInstance().altCellColor
            } else {
                AppSettings.getInstance().cellColor
            }

            // With notes, the ones digit's colour replaces the fill. A second, tens digit colour
            // is then laid over it in proportion to that colour's alpha; with alpha 128, a1 is
            // about 0.5, so the result is roughly an even mix.
            if (pencilMode > 0 && notes[i] > 0) {
                // Blending one or two notes
                val va = notes[i]
                val b1 = va % 10
                val b2 = va / 10 % 10
                fillColor = AppSettings.getInstance().digitColors[b1]
                if (b2 > 0) {
                    val cA2 = AppSettings.getInstance().digitColors[b2]
                    val a1 = Color.alpha(cA2) / 255.0
                    val a2 = 1.0 - a1
                    val red2 = Color.red(cA2) * a1 + Color.red(fillColor) * a2
                    val green2 = Color.green(cA2) * a1 + Color.green(fillColor) * a2
                    val blue2 = Color.blue(cA2) * a1 + Color.blue(fillColor) * a2
                    // Color.rgb makes the blended result fully opaque, whatever the alpha of the
                    // inputs.
                    fillColor = Color.rgb(red2.toInt(), green2.toInt(), blue2.toInt())
                }
            }

            var r = Color.red(fillColor) / 255f
            var g = Color.green(fillColor) / 255f
            var b = Color.blue(fillColor) / 255f

            val cellLeft = animLeft + x * cellWidth
            val cellTop = top - y * cellHeight
            val cellRight = animLeft + (x + 1) * cellWidth
            val cellBottom = top - (y + 1) * cellHeight

            // Level 2 recolours cells that hold the marked digit, and empty cells that carry any
            // pending flag for it. Dividing by 1.5 dims only the red and green channels, and every
            // channel is scaled by the settings' scale.
            if (markerLevel == MarkerMode.MARKER_LEVEL2 && markerValue != 0) {
                if (values[i].toInt() == markerValue || modes[i][markerValue - 1] != PendingFlag.NONE && values[i].toInt() == 0) {
                    val darken: Int = if (pencilMode >= 9) {
                        1
                    } else {
                        0
                    }
                    r = (if (darken != 0) dimmedRed else markerRed) *
                            AppSettings.getInstance().scale
                    g = (if (darken != 0) dimmedGreen else markerGreen) *
                            AppSettings.getInstance().scale
                    b = AppSettings.getInstance().scale *
                            (if (darken != 0) dimmedBlue else markerBlue)
                }
            }
            GlRenderer.fillRect(gl, cellLeft, cellTop, cellRight, cellBottom, r, g, b, 1f)

            // The first list that contains the cell wins, in the order primary, secondary,
            // tertiary, quaternary; that tint is laid over the fill at the tutorial's fade alpha.
            if (tutorialActive) {
                val tutorialColor =
                    if (_gameTutorial.containsByte(_gameTutorial.levelState.primaryCells[_gameTutorial.stepIndex], i.toByte())) {
                        Color.rgb(255, 205, 90) // orange
                    } else if (_gameTutorial.containsByte(_gameTutorial.levelState.secondaryCells[_gameTutorial.stepIndex], i.toByte())) {
                        Color.rgb(130, 255, 90) // green
                    } else if (_gameTutorial.containsByte(_gameTutorial.levelState.tertiaryCells[_gameTutorial.stepIndex], i.toByte())) {
                        Color.rgb(84, 208, 255) // blue
                    } else if (_gameTutorial.containsByte(_gameTutorial.levelState.quaternaryCells[_gameTutorial.stepIndex], i.toByte())) {
                        Color.rgb(255, 146, 255) // pink
                    } else {
                        null
                    }
                tutorialColor?.let {
                    GlRenderer.fillRect(gl, cellLeft, cellTop, cellRight, cellBottom,
                        AppSettings.getInstance().scale * Color.red(it) / 255f,
                        AppSettings.getInstance().scale * Color.green(it) / 255f,
                        AppSettings.getInstance().scale * Color.blue(it) / 255f,
                        _gameTutorial.fadeAlpha())
                }
            }
        }
        // The board sprite is centred on the grid and scaled by 960/900 in each direction; a grid
        // 900 units wide gives a sprite 960 wide, which overhangs each side by 30.
        val bgr = Assets.BOARD_BASE
        val centerX = (animLeft + animRight) / 2
        val centerY = (top + bottom) / 2
        val sizeX: Float = (animRight - animLeft) * (960f) / 900f
        val sizeY: Float = (top - bottom) * (960f) / 900f
        val leftX = centerX - sizeX / 2
        val topY = sizeY / 2 + centerY
        val rightX = leftX + sizeX
        val bottomY = topY - sizeY
        GlRenderer.drawSprite(gl, leftX, topY, rightX, bottomY, bgr.regionIndex, bgr.texture,
            AppSettings.getInstance().boardRed, AppSettings.getInstance().boardGreen, AppSettings.getInstance().boardBlue, 1f)

        // drawing focused cell to show on which cell it currently is
        var x = (focusIndex % size).toFloat()
        // With the initial focusIndex of -100, the remainder and quotient give x = -1 and y = -11,
        // so the focus sprite lands outside the grid.
        var y = (focusIndex / size).toFloat()

        GlRenderer.drawSprite(gl,
            animLeft + x * cellWidth, top - y * cellHeight,
            animLeft + (x + 1) * cellWidth, top - (y + 1) * cellHeight,
            Assets.COMMON.regionIndex, Assets.COMMON.focusTexture, 1f, 0f, 0f, 1f)

        // drawing duplicates, errors and digits of each cell
        var i = 0
        while (i < cellCount) {
            y = (i / size).toFloat()
            x = (i % size).toFloat()
            // isDuplicate runs for every cell on every frame, so the duplicate overlay always
            // follows the current values without any cached state.
            val duplicate = isDuplicate(i, values[i].toInt())

            // Duplication markup
            if (duplicate) {
                val cellLeft = animLeft + x * cellWidth
                val cellTop = top - y * cellHeight
                GlRenderer.drawSprite(gl,
                    cellLeft, cellTop,
                    cellLeft + cellWidth, cellTop - cellHeight,
                    Assets.COMMON.regionIndex, Assets.COMMON.highlightTexture, 1f, 0f, 0.65882355f, 1f)
            }
            if (highlighted[i]) {
                val cellLeft = animLeft + x * cellWidth
                val cellTop = top - y * cellHeight
                GlRenderer.drawSprite(gl,
                    cellLeft, cellTop,
                    cellLeft + cellWidth, cellTop - cellHeight,
                    Assets.COMMON.regionIndex, Assets.COMMON.errorTexture, 1f, 0.34117648f, 0.34117648f, 1f)
            }

            // glyph colours
            val markRed: Float
            val markGreen: Float
            val markBlue: Float
            val givenRed: Float
            val givenGreen: Float
            val givenBlue: Float
            // Digits equal to markerValue take the current digit colour for both markers and
            // givens; the rest use the settings' default fill and text colours.
            if (values[i].toInt() == markerValue) {
                val current = DigitColor.getCurrent()
                markRed = current.red
                markGreen = current.green
                markBlue = current.blue
                givenRed = current.red
                givenGreen = current.green
                givenBlue = current.blue
            } else {
                val settings = AppSettings.getInstance()
                markRed = settings.defaultFillRed
                markGreen = settings.defaultFillGreen
                markBlue = settings.defaultFillBlue
                givenRed = settings.defaultTextRed
                givenGreen = settings.defaultTextGreen
                givenBlue = settings.defaultTextBlue
            }
            // The glyph box is square and sized to the smaller side of the cell, so digits are not
            // stretched when cells are not square.
            val glyphSize = cellWidth.coerceAtMost(cellHeight)
            // Only one branch draws per cell: a marker digit first, then a given, and otherwise
            // the pencil marks.
            when {
                markers[i].toInt() != 0 -> {
                    GlRenderer.drawGlyph(gl,
                        animLeft + (cellWidth / 2f + cellWidth * x),
                        top - (cellHeight / 2f + cellHeight * y),
                        glyphSize,
                        glyphSize,
                        palette.boldFont,
                        markers[i].toInt(),
                        markRed,
                        markGreen,
                        markBlue, 1f)
                }
                givens[i].toInt() != 0 -> {
                    GlRenderer.drawGlyph(gl,
                        animLeft + (cellWidth / 2f + cellWidth * x),
                        top - (cellHeight / 2f + cellHeight * y),
                        glyphSize,
                        glyphSize,
                        palette.regularFont,
                        givens[i].toInt(),
                        givenRed,
                        givenGreen,
                        givenBlue, 1f)
                }
                else -> {
                    // drawing pencil mode marks if there are any
                    for (j in 0 until size) {
                        // Each digit with a pending flag gets a small glyph; one equal to
                        // markerValue takes the current digit colour.
                        if (modes[i][j] != PendingFlag.NONE) {
                            val pencilRed: Float
                            val pencilGreen: Float
                            val pencilBlue: Float
                            if (j + 1 == markerValue) {
                                val current = DigitColor.getCurrent()
                                pencilRed = current.red
                                pencilGreen = current.green
                                pencilBlue = current.blue
                            } else {
                                val settings = AppSettings.getInstance()
                                pencilRed = settings.defaultFillRed
                                pencilGreen = settings.defaultFillGreen
                                pencilBlue = settings.defaultFillBlue
                            }
                            // Digit j + 1 sits in column j % 3 and row j / 3 of a 3×3 sub-grid
                            // inside the cell, so digit 5 (j = 4) is centred and digit 9 is at the
                            // bottom right. Each glyph is a third of the full size.
                            GlRenderer.drawGlyph(gl,
                                animLeft + (cellWidth * (j % subBoxSize) / subBoxSize + (cellWidth / 2f / subBoxSize + x * cellWidth)),
                                top - (cellHeight * (j / subBoxSize) / subBoxSize + (cellHeight / 2f / subBoxSize + y * cellHeight)),
                                glyphSize / 3f,
                                glyphSize / 3f,
                                palette.smallFont,
                                j + 1,
                                pencilRed,
                                pencilGreen,
                                pencilBlue, 1f)
                        }
                    }
                }
            }
            i++
        }

        // drawing marker lines after everything has been drawn
        if (markerLevel == MarkerMode.MARKER_LEVEL1 && markerValue != 0) {
            // drawing marker lines (for number marker)
            val r = MarkerMode.MARKER_LEVEL1.red
            val g = MarkerMode.MARKER_LEVEL1.green
            val b = MarkerMode.MARKER_LEVEL1.blue
            // The level-1 line alpha is scaled by the settings' scale, the same factor that scales
            // the level-2 fill colours.
            val a = MarkerMode.MARKER_LEVEL1.alpha * AppSettings.getInstance().scale

            i = 0
            // Each cell gets at most one kind of mark, in this priority: a horizontal half line if
            // its row holds the marked digit, a vertical one if its column does (both can show),
            // then a cross for the region, then for shared notes, then for a nonzero marker.
            while (i < cellCount) {
                val y = i / size
                val x = i % size

                // row line
                val hasTouch = (y * size until (y + 1) * size).any { values[it].toInt() == markerValue }
                if (hasTouch) {
                    this.drawLine(gl,
                        animLeft + x * cellWidth,
                        top - (y * cellHeight + cellHeight / 2),
                        animLeft + (x + 1) * cellWidth,
                        top - (y * cellHeight + cellHeight / 2),
                        inset, r, g, b, a)
                }
                // column line
                val hasTouchColumn = (x until cellCount step size).any { values[it].toInt() == markerValue }
                if (hasTouchColumn) {
                    this.drawLine(gl,
                        animLeft + (x * cellWidth + cellWidth / 2),
                        top - y * cellHeight,
                        animLeft + (x * cellWidth + cellWidth / 2),
                        top - (y + 1) * cellHeight,
                        inset, r, g, b, a)
                }

                val region = regions[i]
                // Regions are compared by byte equality across the whole board, the same test
                // isDuplicate uses.
                val hasTouchRegion = (0 until cellCount).any { j -> regions[j] == region && values[j].toInt() == markerValue }

                val va = notes[i]
                val int1 = va % 10
                val int2 = va / 10 % 10
                // This is true when any cell holding the marked digit shares a nonzero note digit
                // with this cell's packed notes, following the same pairing rule as in
                // isDuplicate.
                val hasPencil = pencilMode != 0
                        && (0 until cellCount).any { j ->
                            val vb = notes[j]
                            val c = vb % 10
                            val d = vb / 10 % 10
                            (int1 != 0 && (int1 == c || int1 == d) || int2 != 0 && (int2 == c || int2 == d)) && values[j].toInt() == markerValue
                        }

                // The cross is two lines through the cell centre, each spanning the middle half of
                // the cell (from one quarter to three quarters).
                if (!hasTouch && !hasTouchColumn && hasTouchRegion) {
                    // drawing a cross for cells whose region holds the marked digit
                    this.drawLine(gl,
                        cellWidth / 2 + x * cellWidth + animLeft,
                        top - (y * cellHeight + cellHeight / 4),
                        cellWidth / 2 + x * cellWidth + animLeft,
                        top - ((y + 1) * cellHeight - cellHeight / 4),
                        inset, r, g, b, a)
                    this.drawLine(gl,
                        x * cellWidth + cellWidth / 4 + animLeft,
                        top - (y * cellHeight + cellHeight / 2),
                        (x + 1) * cellWidth - cellWidth / 4 + animLeft,
                        top - (y * cellHeight + cellHeight / 2),
                        inset, r, g, b, a)
                }
                if (!hasTouch && !hasTouchColumn && !hasTouchRegion && hasPencil) {
                    this.drawLine(gl,
                        cellWidth / 2 + x * cellWidth + animLeft,
                        top - (y * cellHeight + cellHeight / 4),
                        cellWidth / 2 + x * cellWidth + animLeft,
                        top - ((y + 1) * cellHeight - cellHeight / 4),
                        inset, r, g, b, a)
                    this.drawLine(gl,
                        x * cellWidth + cellWidth / 4 + animLeft,
                        top - (y * cellHeight + cellHeight / 2),
                        (x + 1) * cellWidth - cellWidth / 4 + animLeft,
                        top - (y * cellHeight + cellHeight / 2),
                        inset, r, g, b, a)
                }
                // This is the last fallback: a cell that has a marker digit, but none of the
                // earlier relations, still gets a cross.
                if (!hasTouch && !hasTouchColumn && !hasTouchRegion && !hasPencil && markers[i].toInt() != 0) {
                    this.drawLine(gl,
                        cellWidth / 2 + x * cellWidth + animLeft,
                        top - (y * cellHeight + cellHeight / 4),
                        cellWidth / 2 + x * cellWidth + animLeft,
                        top - ((y + 1) * cellHeight - cellHeight / 4),
                        inset, r, g, b, a)
                    this.drawLine(gl,
                        x * cellWidth + cellWidth / 4 + animLeft,
                        top - (y * cellHeight + cellHeight / 2),
                        (x + 1) * cellWidth - cellWidth / 4 + animLeft,
                        top - (y * cellHeight + cellHeight / 2),
                        inset, r, g, b, a)
                }
                i++
            }
        }

        // drawing cell effects
        if (flashActive) {
            // Each draw fades the flash by one step: an entry of 15 gives alpha 15 / 30 ×
            // flashScale, which is half of flashScale.
            var flash = false
            i = 0
            while (i < cellCount) {
                if (flashFrames[i] > 0) {
                    y = (i / size).toFloat()
                    x = (i % size).toFloat()
                    GlRenderer.fillRect(gl,
                        animLeft + x * cellWidth, top - y * cellHeight,
                        animLeft + (x + 1) * cellWidth, top - (y + 1) * cellHeight,
                        1f, 1f, 1f, flashFrames[i] / 30f * flashScale)
                    flashFrames[i]--
                    flash = true
                }
                i++
            }
            // Flashing turns off on the first draw that finds no frames left, so flashCell must
            // set flashActive again to restart it.
            flashActive = flash
        }

        // drawing the cursor
        if (showCursor) {
            y = (cursorIndex / size).toFloat()
            x = (cursorIndex % size).toFloat()
            val cursorLeft = animLeft + x * cellWidth
            val cursorTop = top - y * cellHeight
            GlRenderer.drawSprite(gl,
                cursorLeft, cursorTop,
                cursorLeft + cellWidth, cursorTop - cellHeight,
                Assets.COMMON.regionIndex, Assets.COMMON.cursorTexture, 1f, 0f, 0f, 0.76862746f)
        }
        // Blend is turned off again so that later renderers start from the default state.
        gl.glDisable(GL10.GL_BLEND)
    }

    @Synchronized
    override fun animate() {
        // The marker ages even when no transition is running; the early return below only skips
        // the slide motion.
        if (markerLevel != MarkerMode.NO_MARKER && !timerPaused) {
            updateMarkerTimer(System.currentTimeMillis())
        }
        if (transition === FrameIoState.NONE) {
            return
        }
        var f = 0f
        // Frames 0 through animFrameCount inclusive give f from 0 to 1, which is frameCount + 1
        // animated steps; the call after that ends the transition.
        if (animFrame <= animFrameCount) {
            f = animFrame.toFloat() / animFrameCount
            animFrame++
        } else {
            val lastTransition = transition
            // The listener is told which transition ended before the state changes; afterwards
            // transition is read again to decide whether to hide.
            _onGamePartsFrameIoEndListener.onFrameEnd(this, lastTransition)
            // When a slide-out ends, the board is hidden and redraws are turned off, then the
            // method returns so the position stays off-screen.
            if (transition === FrameIoState.FRAME_OUT) {
                needsRedraw = false
                // hidden, and ended so that its end is told once
                visible = false
                transition = FrameIoState.NONE
                return
            } else {
                transition = FrameIoState.NONE
            }
        }
        when (transition) {
            // This is reached only after a slide-in ends, and it snaps the board back to its
            // resting bounds.
            FrameIoState.NONE -> {
                animLeft = left
                animRight = right
            }
            FrameIoState.FRAME_IN -> {
                val x = Easing.OUT_QUAD.ease(f)
                // Eased f runs from 0 to 1, moving animLeft from left − right to left. With left
                // 0.1 and right 0.9, the board starts at −0.8, fully off the left edge, and the
                // width stays fixed.
                animLeft = (1 - x) * -right + left
                animRight = right - left + animLeft
            }
            FrameIoState.FRAME_OUT -> {
                val x = Easing.IN_QUAD.ease(f)
                // This is the slide-in path in reverse: animLeft moves from left to left − right
                // using the accelerating ease.
                animLeft = -right * x + left
                animRight = right - left + animLeft
            }
        }
    }

    /**
     * Sliding onto a different cell than the held one pauses the highlight and drops the
     * hold. -100 marks no held cell. The return value is whether the point lies strictly inside
     * the board.
     */
    override fun onTouchMove(x: Float, y: Float): Boolean {
        // cellAt returns -100 outside the grid, so sliding off the board also counts as leaving
        // the held cell.
        val ix = cellAt(x, y)
        if (pressedIndex != ix) {
            if (pressedIndex != -100) {
                // Switch highlight
                cellHighlightListener?.pause()
            }
            pressedIndex = -100
        }
        return animLeft < x && x < animRight && bottom < y && y < top
    }

    /**
     * type is the particle count. Even-numbered particles use one of six dot frames picked at
     * random, and odd-numbered ones use the spark. Each starts near the cell centre, within a
     * tenth of its ±0.65-cell random offset.
     */
    fun spawnParticles(index: Int, type: Int) {
        val x = cellCenterX(index)
        val y = cellCenterY(index)
        val random = DateFormatter.random
        if (type > 0) {
            var i = 0
            while (i < type) {
                val r1 = (random.nextFloat() - 0.5f) * cellWidth * 1.3f
                val r2 = (random.nextFloat() - 0.5f) * cellHeight * 1.3f
                val x0 = x + r1 / 10f
                val y0 = y + r2 / 10f
                // The size ranges from cellWidth / 3.5 up to twice that.
                val size = cellWidth * (1 + random.nextFloat()) / 3.5f
                val velocity = if (random.nextBoolean()) 10f else -10f
                if (i % 2 == 0) {
                    val dot = Assets.PARTICLES.dot
                    ParticleEmitter.emit(ParticleSystem.getEmitters(),
                        arrayOf(dot.frame0, dot.frame1, dot.frame2, dot.frame3, dot.frame4, dot.frame5)[random.nextInt(6)],
                        x0, y0, size, Easing.OUT_QUAD, Easing.OUT_QUAD, r1, r2, .98f, 24, 0f, velocity,
                        Easing.FULL, Easing.OUT_QUAD, 0.8f, 0.8f, 1f, 1f, 0, 30)
                } else {
                    ParticleEmitter.emit(ParticleSystem.getEmitters(),
                        Assets.PARTICLES.spark,
                        x0, y0, size, Easing.OUT_QUAD, Easing.OUT_QUAD, r1, r2, .94f, 24, 0f, velocity,
                        Easing.FULL, Easing.OUT_QUAD, 1f, 1f, 0.5f, 0.8f, 0, 30)
                }
                i++
            }
        }
    }

    /**
     * flashCell sets the cell to 30 draws of fading and turns on the flash pass; calling it again
     * on a flashing cell restarts that cell at full strength.
     */
    fun flashCell(index: Int) {
        flashActive = true
        flashFrames[index] = 30
    }

    /** Flashes the rings of cells (lists of cell indices) one after another, a few frames apart. */
    suspend fun playRingEffect(rings: List<List<Int>>) {
        for (ring in rings) {
            for (cell in ring) flashCell(cell)
            // The delay follows every ring, including the last, so the call returns about four
            // frame delays after the final ring starts.
            delay(GameConst.frameDelay * 4)
        }
    }

    @Synchronized
    fun beginTransition(frameCount: Int) {
        visible = true // the board shows as it slides in
        animFrameCount = frameCount
        Arrays.fill(flashFrames, 0)
        tutorialActive = false
        animFrame = 0
        transition = FrameIoState.FRAME_IN
        needsRedraw = true
    }

    /**
     * x is a cell index and y is a digit from 1 to 9, which is mapped to slot y − 1.
     */
    fun getMode(x: Int, y: Int): PendingFlag {
        return modes[x][y - 1]
    }

    fun setMode(x: Int, y: Int, pendingMode: PendingFlag) {
        modes[x][y - 1] = pendingMode
    }

    /**
     * Writes the digit as both the given and the current value, so the cell draws as a given.
     */
    fun setValue(index: Int, value: Int) {
        givens[index] = value.toByte()
        values[index] = value.toByte()
    }

    // working with custom lines
    private fun drawLine(
        g10: GL10,
        startX: Float,
        startY: Float,
        endX: Float,
        endY: Float,
        lineWidth: Float,
        red: Float,
        green: Float,
        blue: Float,
        alpha: Float)
    {
        val corner0x: Float
        val corner1y: Float
        val corner1x: Float
        val corner0y: Float
        if (startY == endY) {
            // horizontal line
            val horizontalAligned = startX > endX
            val inset = lineWidth / 2
            corner1y = startY + inset
            corner1x = if (horizontalAligned) startX else endX
            corner0x = if (horizontalAligned) endX else startX
            corner0y = startY - inset
        } else {
            // vertical line
            val verticalAligned = startY > endY
            val inset = lineWidth / 2
            corner1y = if (verticalAligned) startY else endY
            corner0y = if (verticalAligned) endY else startY
            corner1x = startX + inset
            corner0x = startX - inset
        }
        GlRenderer.drawSprite(g10, corner0x, corner1y, corner1x, corner0y, Assets.COMMON.regionIndex,
            Assets.COMMON.lineTexture, red, green, blue, alpha)
    }

    fun cellCenterX(index: Int): Float {
        return cellWidth / 2 + (index % size * cellWidth + animLeft)
    }

    fun cellCenterY(index: Int): Float {
        return top - index / size * cellHeight - cellHeight / 2
    }

    fun clearHighlights() {
        Arrays.fill(highlighted, false)
    }

    fun setFlashScale(scale: Float) {
        flashScale = scale
    }

    fun setPencilMode(mode: Int) {
        pencilMode = mode
    }

    fun setMarkerValue(value: Int) {
        markerValue = value
    }

    /**
     * All flags are cleared first, so a null array leaves every cell without pending marks. Entry
     * i is written to cell i / 9 at digit slot i % 9, and a byte that matches no PendingFlag value
     * becomes NONE.
     */
    fun loadModes(hints: ByteArray?) {
        for (i in modes.indices) {
            val modes1 = modes[i]
            for (j in modes1.indices) {
                modes1[j] = PendingFlag.NONE
            }
        }
        if (hints == null) {
            return
        }
        for (i in hints.indices) {
            val flag = hints[i]
            modes[i / size][i % size] = PendingFlag.values().firstOrNull {
                it.value == flag.toInt()
            } ?: PendingFlag.NONE
        }
    }

    /**
     * Givens are cleared and copied over, but a current value is replaced only where it is 0, so
     * values already entered in other cells stay as they are. The parameter shadows the field,
     * which is why the field is written through this.
     */
    fun loadGivens(values: ByteArray?) {
        Arrays.fill(givens, 0.toByte())
        if (values == null) {
            return
        }
        for (i in values.indices) {
            givens[i] = values[i]
            if (this.values[i] == 0.toByte()) this.values[i] = values[i]
        }
    }

    /**
     * Returns null rather than an empty array when nothing is highlighted. Otherwise it returns
     * the indices in ascending order, and all 81 of them fit in a byte.
     */
    fun getHighlightedIndices(): ByteArray? {
        val errors = highlighted.count { it }
        if (errors == 0) {
            return null
        }
        val indices = ByteArray(errors)
        var i = 0
        for (index in highlighted.indices) {
            if (highlighted[index]) {
                indices[i] = index.toByte()
                i++
            }
        }
        return indices
    }

    override fun isEnabled(): Boolean {
        return false
    }

    /**
     * The column is measured from the sliding animLeft and the row downward from top; any index
     * outside 0 to 8 gives -100.
     */
    private fun cellAt(x: Float, y: Float): Int {
        val i = ((x - animLeft) / cellWidth).toInt() // Column
        val j = ((top - y) / cellHeight).toInt() // Row
        return if (i < 0 || size <= i || j < 0 || size <= j) {
            -100
        } else size * j + i
    }

    /**
     * i is the column and j is the row, so (2, 3) gives 29; anything out of range gives -100.
     */
    fun indexOf(i: Int, j: Int): Int {
        return if (i < 0 || size <= i || j < 0 || size <= j) {
            -100
        } else size * j + i
    }

    /**
     * Adding the tick to the reference time shortens the computed marker age by the same amount.
     * It also lets animate() resume the timer updates.
     */
    override fun onTick(millis: Long) {
        synchronized(lock) {
            markerElapsedMs += millis
            timerPaused = false
        }
    }

    fun getMarkerLevel(): MarkerMode {
        synchronized(lock) {
            return markerLevel
        }
    }

    override fun onReset() {
        synchronized(lock) {
            timerPaused = true
        }
    }

    /**
     * An offset is how far the marker has already run. For example, 60000 sets the reference to
     * one minute ago and reports a progress of 1/3. Offsets above the period, or NO_MARKER, reset
     * the marker and return false instead.
     */
    fun startMarker(markerLevel: MarkerMode, markerTimeOffset: Long): Boolean {
        var markerRunning = false
        if (markerLevel != MarkerMode.NO_MARKER && markerTimeOffset <= MARKER_DEACTIVATION_PERIOD_MS) {
            synchronized(lock) {
                // The timer stays paused after starting, so animate() does not age the marker
                // until onTick clears the pause.
                timerPaused = true

                val currentTime = System.currentTimeMillis()
                this.markerLevel = markerLevel
                this.markerElapsedMs = currentTime - markerTimeOffset
                updateMarkerTimer(currentTime)
                _onMarkerChangeListener.onMarkerChanged(this.markerLevel)
                markerRunning = this.markerLevel != MarkerMode.NO_MARKER
            }
            return markerRunning
        }
        resetMarker()
        return false
    }

    /**
     * A cancelled gesture clears any held cell and cancels its highlight. The return value is whether the
     * point lies strictly inside the board.
     */
    override fun onTouchCancel(x: Float, y: Float): Boolean {
        pressedIndex = -100
        cellHighlightListener?.cancel()
        return animLeft < x && x < animRight && bottom < y && y < top
    }

    /**
     * Long.MAX_VALUE marks the idle time as unset, and the change listener is told the marker is
     * off.
     */
    fun resetMarker() {
        synchronized(lock) {
            timerPaused = false
            markerElapsedMs = 0
            markerIdleMs = java.lang.Long.MAX_VALUE
            markerLevel = MarkerMode.NO_MARKER
            _onMarkerChangeListener.onMarkerChanged(markerLevel)
        }
    }

    /**
     * The age is the current time minus the reference. Past 180000 ms the marker turns off and the
     * change listener is told; otherwise the progress listener receives the fraction, for example
     * 45000 → 0.25.
     */
    fun updateMarkerTimer(currentTime: Long) {
        synchronized(lock) {
            markerIdleMs = currentTime - markerElapsedMs
            if (markerIdleMs > MARKER_DEACTIVATION_PERIOD_MS) {
                markerLevel = MarkerMode.NO_MARKER
                _onMarkerChangeListener.onMarkerChanged(markerLevel)
            } else {
                _onMarkerUpdateListener.onMarkerProgress(markerIdleMs.toFloat() / MARKER_DEACTIVATION_PERIOD_MS)
            }
        }
    }

    /**
     * Lifting the finger on the held cell finishes the highlight and reports a click with that
     * cell index.
     */
    override fun onTouchUp(x: Float, y: Float): Boolean {
        // cell resolving
        val ix = cellAt(x, y)
        // A click is reported only when the touch went down and came up on the same cell without
        // sliding off in between; onTouchMove and onTouchCancel reset the hold to -100 to block
        // it.
        if (pressedIndex != -100 && pressedIndex == ix) {
            // Forced cell mark-up finish
            pressedIndex = -100
            cellHighlightListener?.stop()
            // Triggering cell click listener
            cellClickListener?.onAction(this, ix)
        }
        return animLeft < x && x < animRight && bottom < y && y < top
    }

    override fun onTouchDown(x: Float, y: Float): Boolean {
        val index = cellAt(x, y)
        // Only touches inside the grid start a hold and claim the event, so returning false lets
        // touches outside the board pass on.
        if (index in 0 until cellCount) {
            pressedIndex = index
            cellHighlightListener?.start()
            return true
        }
        return false
    }

    override fun load(context: Context, gl: GL10) {
        textureSet.load(context, gl)
    }

    fun setOnMarkerChangeListener(markerChangeListener: OnMarkerChangeListener) {
        this._onMarkerChangeListener = markerChangeListener
    }

    fun getCellHighlightListener(): Controllable? {
        return cellHighlightListener
    }

    fun getCellClickListener(): ActionListener? {
        return cellClickListener
    }

    fun setCellClickListener(cellClickListener: ActionListener?) {
        this.cellClickListener = cellClickListener
    }

    fun setCellHighlightListener(cellHighlightListener: Controllable?) {
        this.cellHighlightListener = cellHighlightListener
    }

    fun setFrameEndListener(frameEndListener: FrameEndListener) {
        this._onGamePartsFrameIoEndListener = frameEndListener
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    override fun unload(gl: GL10) {
        textureSet.unload(gl)
    }

    // no-op
    override fun reset() {}

    // The names the game screen and the engine use for the board's state.
    val cellSize get() = cellWidth
    /**
     * These properties read and write the same private fields as the methods above, so both sets
     * of names always see the same state.
     */
    var touchedCell get() = pressedIndex; set(v) { pressedIndex = v }
    var highlightMode get() = pencilMode; set(v) { pencilMode = v }
    var markerMode get() = markerLevel; set(v) { markerLevel = v }
    var markerStartTime get() = markerElapsedMs; set(v) { markerElapsedMs = v }
    /**
     * This is a separate stored value that does not change markerLevel.
     */
    var markerModeLimit = MarkerMode.NO_MARKER
    var frameDuration get() = animFrameCount; set(v) { animFrameCount = v }
    var frameCounter get() = animFrame; set(v) { animFrame = v }
    var frameIoState get() = transition; set(v) { transition = v }
    fun currentMarkerMode() = getMarkerLevel()
    fun indexAt(i: Int, j: Int) = indexOf(i, j)

    companion object {
        // LOCK and lock are the same object, and that single monitor guards the marker state of
        // every board.
        val LOCK get() = lock
        // 180000 ms is three minutes; the marker timer and the startMarker offset check both use
        // this limit.
        private const val MARKER_DEACTIVATION_PERIOD_MS = 180000L
        val lock = Any()
        val markerRed = MarkerMode.MARKER_LEVEL2.red
        val markerGreen = MarkerMode.MARKER_LEVEL2.green
        val markerBlue = MarkerMode.MARKER_LEVEL2.blue
        // Only red and green are reduced, so the dimmed level-2 colour shifts toward blue.
        val dimmedRed = markerRed / 1.5f
        val dimmedGreen = markerGreen / 1.5f
        val dimmedBlue = markerBlue
    }

    init {
        this.left = left
        this.bottom = bottom
        this.right = right
        this.top = top
        // The rectangle is split evenly into nine columns and nine rows. For example, left 0 and
        // right 0.9 give a cell width of 0.1 and a marker line thickness of 0.01.
        cellWidth = (right - left) / size
        cellHeight = (top - bottom) / size
        markers = ByteArray(cellCount)
        regions = ByteArray(cellCount)
        notes = ByteArray(cellCount)
        givens = ByteArray(cellCount)
        values = ByteArray(cellCount)
        modes = Array(cellCount) { Array(size) { PendingFlag.NONE } }
        focusIndex = -100
        pressedIndex = -100
        highlighted = BooleanArray(cellCount)
        cursorIndex = -100
        inset = cellWidth * 0.1f
        markerLevel = MarkerMode.NO_MARKER
        markerIdleMs = java.lang.Long.MAX_VALUE
        lastMarker = MarkerMode.NO_MARKER
        flashFrames = IntArray(cellCount)
    }
}

/**
 * These private file-level helpers map the names used in the class onto members of the imported
 * types; each one returns the member it names.
 */
private fun TextureSet(sheets: Array<out render.BitmapRes>) = TextureSet(*sheets)
private val app.graphics.GlRenderer.FontStyle.sheet get() = texture
private fun AppSettings.getInstance() = this
private val app.game.TutorialData.primaryCells get() = markedCellIndexes1
private val app.game.TutorialData.secondaryCells get() = markedCellIndexes2
private val app.game.TutorialData.tertiaryCells get() = markedCellIndexes3
private val app.game.TutorialData.quaternaryCells get() = markedCellIndexes4
private val render.BitmapRes.regionIndex get() = textureId
private val gfx.BoardSheet.texture get() = boardBase
private fun DigitColor.Companion.getCurrent() = current
private val DigitColor.red get() = fillRed
private val DigitColor.green get() = fillGreen
private val DigitColor.blue get() = fillBlue
private fun ParticleSystem.Companion.getEmitters() = emitters
/**
 * spawnParticles collects these six frames into an array and picks one of them at random.
 */
private val gfx.ParticleSheet.Dot.frame0 get() = first
private val gfx.ParticleSheet.Dot.frame1 get() = second
private val gfx.ParticleSheet.Dot.frame2 get() = third
private val gfx.ParticleSheet.Dot.frame3 get() = fourth
private val gfx.ParticleSheet.Dot.frame4 get() = fifth
private val gfx.ParticleSheet.Dot.frame5 get() = sixth
