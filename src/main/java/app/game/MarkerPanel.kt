package app.game

import android.content.Context
import android.graphics.Typeface
import app.graphics.GlRenderer
import app.solver.TechniqueSolver
import app.sprite.Dimension
import app.sprite.SizedSprite
import app.sudoku.GameLevel
import app.sudoku.MarkerMode
import app.text.Anchor
import app.text.TextLabel
import app.ui.BaseScreen
import app.ui.event.Controllable
import gfx.Assets
import layout.Layout
import javax.microedition.khronos.opengles.GL10

/**
 * The technique hint panel. TechniqueSolver fills its cells and digits: targetCells are the cells
 * the hint acts on (the cell to fill, or the cells that lose marks), highlightCells the cells that
 * make the pattern, excludedCells the cells ruled out for the digit; firstHighlights holds the
 * pattern's digits (the digit to fill for a single) and secondHighlights the digits the target
 * cells lose.
 * Open (isActive), it shows the technique's name and digits under the board, tints those cells on
 * the board and offers three buttons: tutorial (lets the board show through for a moment), OK
 * (closes it) and technique (opens the technique's tutorial). After a resume, isShowing keeps the
 * cells tinted until the targets are filled.
 */
class MarkerPanel(
    context: Context,
    typeface: Typeface,
    screenWidth: Int,
    screenHeight: Int,
    private val boardLeft: Float,
    private val boardTop: Float,
    private val cellWidth: Float,
    private val cellHeight: Float,
) : BaseScreen(context, screenWidth, screenHeight, Layout.Orientation.VERTICAL, Assets.COMMON) {
    var solver: TechniqueSolver? = null
    var technique: TechniqueSolver.Result? = null
    val targetCells: MutableSet<Int> = LinkedHashSet()
    val highlightCells: MutableSet<Int> = LinkedHashSet()
    val excludedCells: MutableSet<Int> = LinkedHashSet()
    val firstHighlights = Digits()
    val secondHighlights = Digits()

    /** The board's marker mode when the hint opened; OK puts it back. */
    var markerMode = MarkerMode.NO_MARKER
    var isShowing = false
    var red = 1f
    var green = 1f
    var blue = 1f
    /** While animating, the panel turns see-through for 120 frames (the tutorial button). */
    var animationCounter = 0
    var animating = false
    /** The frames the panel takes to fade in when a hint opens it. */
    var showUntil = 0
    /** Open: the hint is pinned, and a saved game brings it back (GameEngine.saveGame). */
    val isFixed get() = isActive
    /** Plays with the clicks of the panel's buttons. */
    var soundListener: Controllable? = null
        set(value) {
            field = value
            for (button in listOf(tutorialButton, okButton, techniqueButton)) button.stateListener = value
        }

    private val top = boardTop - 9 * cellHeight - cellHeight * 0.2f
    private val buttonSize = cellHeight * 1.2f
    private val label = TextLabel("", GlRenderer.fitTextSize(typeface, cellHeight * 0.6f), typeface)
    val tutorialButton = SizedSprite(screenWidth * 0.2f, top / 3f, Dimension.HEIGHT, buttonSize, Assets.COMMON.infoIcon)
    val okButton = SizedSprite(screenWidth * 0.5f, top / 3f, Dimension.HEIGHT, buttonSize, Assets.COMMON.indicatorIcon)
    val techniqueButton = SizedSprite(screenWidth * 0.8f, top / 3f, Dimension.HEIGHT, buttonSize, Assets.COMMON.techniqueHint)

    init {
        addPart(tutorialButton)
        addPart(okButton)
        addPart(techniqueButton)
        blocksTouches = true
        isActive = false
        visible = false
    }

    /** Opens the panel with the hint just applied, fading it in over the given frames. */
    fun scheduleHide(frames: Int) {
        isActive = true
        fadeIn(frames)
    }

    fun clear() {
        targetCells.clear()
        highlightCells.clear()
        excludedCells.clear()
    }

    /** Shows the technique's name (the tutorial's) and its digits. */
    fun applyTechnique(result: TechniqueSolver.Result) {
        val name = GameLevel.all.firstOrNull { it.technique.technique == result }?.let { context.getString(it.nameResId) } ?: ""
        val digits = (1..9).filter { firstHighlights.digits[it] || secondHighlights.digits[it] }.joinToString(" ")
        label.setText("$name  $digits".trim())
    }

    override fun animate() {
        super.animate()
        if (isShowing) visible = true
        if (animating && ++animationCounter > 120) animating = false
    }

    override fun invalidateTextures() {
        label.refresh()
    }

    override fun draw(gl: GL10) {
        val sheet = Assets.COMMON
        if (isActive || isShowing) {
            tint(gl, excludedCells, 0.33f, 0.8f, 1f)
            tint(gl, highlightCells, 0.5f, 1f, 0.35f)
            tint(gl, targetCells, 1f, 0.8f, 0.35f)
        }
        if (!isActive) return
        val alpha = fadeAlpha() * (if (animating) 0.05f else 1f)
        GlRenderer.drawQuad(gl, 0f, top, screenWidth.toFloat(), 0f, sheet.textureId, sheet.fillCenter, red * alpha, green * alpha, blue * alpha, alpha)
        label.draw(gl, screenWidth / 2f, top * 2f / 3f, 0f, Anchor.CENTER, alpha, alpha, alpha, alpha)
        tutorialButton.draw(gl, sheet.textureId, alpha)
        okButton.draw(gl, sheet.textureId, alpha)
        if (techniqueButton.enabled) techniqueButton.draw(gl, sheet.textureId, alpha)
    }

    private fun tint(gl: GL10, cells: Set<Int>, r: Float, g: Float, b: Float) {
        for (cell in cells) {
            val l = boardLeft + cell % 9 * cellWidth
            val t = boardTop - cell / 9 * cellHeight
            GlRenderer.fillRect(gl, l, t, l + cellWidth, t - cellHeight, r * 0.4f, g * 0.4f, b * 0.4f, 0.4f)
        }
    }

    companion object {
        /** Guards the panel's cells and digits while the solver fills them. */
        val LOCK = Any()
    }

    /** Digits 1..9 of a hint; slot 0 is unused. */
    class Digits {
        val digits = BooleanArray(10)

        fun reset() = digits.fill(false)
    }
}
