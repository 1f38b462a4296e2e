/*
 * Draws a bar across left..right that slides vertically into the band between closedBottom and
 * openTop. The bar holds two icon buttons and either a tutorial skip button or, in a game, panels
 * with the elapsed time, a target time and a one-to-three star rating. startFrameIn arms a slide,
 * animate moves top and bottom each frame and calls the frame-end listener when the slide
 * finishes, and draw paints at those edges. changeState keeps the clock in startTime, pauseTime
 * and savedElapsed under a lock shared by every instance. _gameLevel and both listeners are
 * lateinit, so they must be assigned before draw, the end of a slide or a state change.
 */
package app.game

import android.content.Context
import android.graphics.Typeface
import app.anim.FrameIoState
import app.animation.Easing
import app.font.FontScript
import app.graphics.GlRenderer
import app.settings.BoardSizes
import app.sprite.BaseSprite
import app.sprite.Dimension
import app.sprite.SizedSprite as LabelCell
import app.ui.event.ActionListener
import app.ui.event.Controllable
import texture.Texture
import app.settings.BoardSizesHolder
import app.sound.SoundEffect
import app.sprite.SizedSprite
import app.sudoku.GameKind
import app.sudoku.GameState
import app.sudoku.StarLevel
import app.gamelevel.BaseGameLevel
import app.text.Anchor
import app.text.TextLabel
import app.ui.UglMenu
import com.talderix.easysudokupro.R
import com.talderix.easysudokupro.core.AppSettings
import com.talderix.easysudokupro.core.Pref
import gfx.Assets
import javax.microedition.khronos.opengles.GL10

/**
 * Bar with the game buttons, the timer and the star rating, or the skip-tutorial button in a tutorial.
 */
class LevelCompleteScreen(context: Context, typeface: Typeface, private val left: Float, private val openTop: Float, private val right: Float, private val closedBottom: Float, private val pivotX: Float, scriptTheme: FontScript) : UglMenu(context, scriptTheme.smallFont.texture, Assets.COMMON) {

    /**
     * Current upper edge, written only by animate; stays 0 until the first animate call, so draw
     * and handlesTouch use it only after that.
     */
    private var top = 0f

    private var bottom = 0f

    private val margin: Float

    private val verticalPadding: Float

    private val buttonHeight: Float

    private val iconSize: Float

    private val timerIconSize: Float

    private val starSize: Float

    private val completeText: TextLabel

    private val skipTutorialText: TextLabel

    private val zenModeText: TextLabel

    private val leftButton: BoardCell

    private val rightButton: BoardCell

    private val skipTutorialButton: LabelCell

    private val skipTutorialBounds: SizedSprite

    private val theme: FontScript

    /**
     * Step of the current slide, counted from 0 to frameCount inclusive, so a slide takes
     * frameCount + 1 animate calls.
     */
    var frameCounter = 0

    private var frameCount = 0

    /**
     * Clock timestamp in milliseconds; every elapsed value is computed as now - startTime +
     * savedElapsed.
     */
    private var startTime: Long = 0

    /**
     * The elapsed argument of the last NOT_YET_STARTED or PAUSE; a resume shifts startTime by the
     * gap since this value.
     */
    private var pauseTime: Long = 0

    /**
     * Offset added to every elapsed computation, so a restored game continues from its saved time.
     */
    private var savedElapsed: Long = 0

    lateinit var _onGamePartsFrameIoEndListener: FrameEndListener

    lateinit var _onGameStateChangeListener: TickListener

    lateinit var _gameLevel: BaseGameLevel

    var elapsedTime: Long = 0

    private var state = GameState.NOT_YET_STARTED

    /**
     * When true, draw shows zenModeText in place of both times.
     */
    private var showHints = Pref.getBoolean("PrK1_B", false)

    private var frameState = FrameIoState.NONE

    /**
     * Colour multipliers for the two icon buttons and the skip button, also exposed as red, green
     * and blue.
     */
    private var tintR = 1f
    private var tintG = 1f
    private var tintB = 1f

    init {
        this.theme = scriptTheme

        val displayWidth = right - left
        val displayHeight = openTop - closedBottom

        val numButtons = 3
        // Three button slots share 95% of the width, and one margin is left at each end. For
        // example, width 1000 gives buttonWidth 316.67 and margin 25.
        val buttonWidth = 0.95f * displayWidth / numButtons

        margin = (1f - 0.95f) * displayWidth / 2f
        // The padding takes 20% of the height above and below, so buttonHeight is 60%. For
        // example, height 100 gives padding 20, buttonHeight 60, iconSize 36 and starSize 25.2.
        verticalPadding = 0.2f * displayHeight
        buttonHeight = displayHeight - 2 * verticalPadding
        iconSize = buttonHeight * 0.6f
        starSize = 0.7f * iconSize

        val rightEdge = right - margin
        val completeString = getString(R.string.app_complete)
        // The text must fit between pivotX plus half a margin and the right edge, minus two star
        // widths, at most 95% of an icon high.
        val completeSize = GlRenderer.fitTextSize(completeString, typeface, rightEdge - pivotX - margin * 0.5f - starSize * 2f, 0.95f * iconSize)
        completeText = TextLabel(completeString, completeSize, typeface)
        // The target time is drawn at the real height of the fitted text, capped at 90% of the
        // icon size.
        timerIconSize = GlRenderer.textHeight(completeSize, typeface).coerceAtMost(iconSize * 0.9f)

        val sheet = Assets.COMMON
        // Buttons sit one spacing apart, centre to centre, and spacing is capped at half a button
        // slot. For width 1000 and height 100, spacing is min(90, 158.3) = 90, and the left centre
        // is left + 25 + 45.
        val spacing = (displayHeight * 0.9f).coerceAtMost(buttonWidth / 2f)
        val buttonSize = spacing * 1f
        // y is 0 because draw moves both buttons to the bar's centre on every frame.
        leftButton = BoardCell(left + margin + spacing / 2f, 0f, buttonSize, sheet.leftButtonIcon)
        rightButton = BoardCell(leftButton.x + spacing, 0f, buttonSize, sheet.rightButtonIcon)
        leftButton.scale2 = 0.7f
        rightButton.scale2 = 0.7f

        // The skip area starts a quarter margin past the right button's edge and uses the fully
        // open edges; draw recomputes it from the moving edges.
        val skipStartX = rightButton.x + rightButton.baseWidth / 2f + margin * 0.25f
        val skipEndX = rightEdge
        val skipTopY = openTop - verticalPadding
        val skipBottomY = closedBottom + verticalPadding
        val skipWidth = skipEndX - skipStartX

        val skipString = getString(R.string.app_skip_tutorial_puzzle)
        val skipSize = GlRenderer.fitTextSize(skipString, typeface, skipWidth * 0.95f, displayHeight * 0.45f)
        skipTutorialText = TextLabel(skipString, skipSize, typeface)
        val zenString = getString(R.string.app_zen_mode)
        val zenSize = GlRenderer.fitTextSize(zenString, typeface, buttonWidth * 0.9f, displayHeight * 0.45f)
        zenModeText = TextLabel(zenString, zenSize, typeface)

        val cx = (skipStartX + skipEndX) / 2f
        val cy = (skipTopY + skipBottomY) / 2f
        // skipTutorialButton and skipTutorialBounds cover the same rectangle, but draw moves only
        // skipTutorialButton.
        skipTutorialButton = LabelCell(cx, cy, skipWidth, skipTopY - skipBottomY)
        skipTutorialBounds = SizedSprite(cx, cy, skipWidth, skipTopY - skipBottomY)

        addButton(leftButton)
        addButton(rightButton)
        addButton(skipTutorialButton)
        addButton(skipTutorialBounds)
        locked = true
        // Hidden until startFrameIn: it draws the level of the game, which a load sets first.
        visible = false
    }

    override fun draw(gl: GL10) {
        gl.glEnable(GL10.GL_BLEND)
        // With source factor ONE, the textures are blended as premultiplied alpha; blending is
        // switched off again at the end of draw.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        val sheet = Assets.COMMON
        val texture = sheet.textureId

        val rBg = AppSettings.theme.backgroundRed
        val gBg = AppSettings.theme.backgroundGreen
        val bBg = AppSettings.theme.backgroundBlue
        // An opaque theme-coloured fill between the current animated edges, so the background
        // slides with the bar.
        GlRenderer.fillRect(gl, left, top, right, bottom, rBg, gBg, bBg, 1.0f)

        val cy = (top + bottom) / 2f
        leftButton.y = cy
        leftButton.draw(gl, texture, tintR, tintG, tintB, 1f)

        rightButton.y = cy
        rightButton.draw(gl, texture, tintR, tintG, tintB, 1f)

        val skipStartX = rightButton.x + rightButton.baseWidth / 2f + margin * 0.25f
        val skipEndX = right - margin
        val skipTopY = top - verticalPadding
        val skipBottomY = bottom + verticalPadding

        // buttonHeight / 3 is the width of the panel end caps. For example, buttonHeight 60 gives
        // caps 20 wide.
        val starOffset = 64f * buttonHeight / 192f
        val starXStart = skipStartX + starOffset
        val starXEnd = skipEndX - starOffset

        val p = _gameLevel
        // The skip button is clickable only in a tutorial; any other display mode draws no panels
        // at all.
        skipTutorialButton.enabled = p.displayMode == GameKind.TUTORIAL
        if (p.displayMode == GameKind.TUTORIAL) {
            // Each panel is drawn in three pieces, a left cap, a stretched middle and a right cap,
            // in white at 0.4 alpha.
            GlRenderer.drawStretched(gl, skipStartX, skipTopY, starXStart, skipBottomY, texture, sheet.panelLeft, 1f, 1f, 1f, 0.4f)
            GlRenderer.drawStretched(gl, starXStart, skipTopY, starXEnd, skipBottomY, texture, sheet.panelCenter, 1f, 1f, 1f, 0.4f)
            GlRenderer.drawStretched(gl, starXEnd, skipTopY, skipEndX, skipBottomY, texture, sheet.panelRight, 1f, 1f, 1f, 0.4f)
            skipTutorialButton.x = (skipStartX + skipEndX) / 2f
            // The label sits 4% of the panel height below the bar's centre.
            skipTutorialButton.y = cy - (skipTopY - skipBottomY) * 0.04f
            skipTutorialButton.drawWithLabel(gl, texture, tintR, tintG, tintB, 1f, skipTutorialText, 0f, Anchor.CENTER, 1f, 1f, 1f, 1f)
            if (getState() == GameState.PAUSE || getState() == GameState.PAUSING) {
                drawHintPulse(gl)
            }
        } else if (p.displayMode == GameKind.GAME) {
            // A game splits the area at pivotX with a half-margin gap: the elapsed time goes on
            // the left, and the stars and target time on the right.
            val leftPanelEnd = pivotX - margin * 0.25f
            val rightPanelStart = pivotX + margin * 0.25f
            val leftPanelMiddleEnd = leftPanelEnd - starOffset

            GlRenderer.drawStretched(gl, skipStartX, skipTopY, starXStart, skipBottomY, texture, sheet.panelLeft, 1f, 1f, 1f, 0.4f)
            GlRenderer.drawStretched(gl, starXStart, skipTopY, leftPanelMiddleEnd, skipBottomY, texture, sheet.panelCenter, 1f, 1f, 1f, 0.4f)
            GlRenderer.drawStretched(gl, leftPanelMiddleEnd, skipTopY, leftPanelEnd, skipBottomY, texture, sheet.panelRight, 1f, 1f, 1f, 0.4f)

            val rightPanelMiddleStart = 64f * buttonHeight / 192f + rightPanelStart
            GlRenderer.drawStretched(gl, rightPanelStart, skipTopY, rightPanelMiddleStart, skipBottomY, texture, sheet.panelLeft, 1f, 1f, 1f, 0.4f)
            GlRenderer.drawStretched(gl, rightPanelMiddleStart, skipTopY, starXEnd, skipBottomY, texture, sheet.panelCenter, 1f, 1f, 1f, 0.4f)
            GlRenderer.drawStretched(gl, starXEnd, skipTopY, skipEndX, skipBottomY, texture, sheet.panelRight, 1f, 1f, 1f, 0.4f)

            // && binds tighter than ||, so the pulse also shows for a game that is not yet started
            // but already has time on it.
            if (getState() == GameState.PAUSE || getState() == GameState.PAUSING || getState() == GameState.NOT_YET_STARTED && elapsedTime != 0L) {
                drawHintPulse(gl)
            }

            val elapsedX = leftPanelEnd - margin * 0.8f
            val rowY = buttonHeight / 2.2f + skipBottomY

            // elapsedTime runs live only while IN_PROGRESS; in other states it keeps the value
            // changeState last wrote.
            if (getState() == GameState.IN_PROGRESS) {
                synchronized(stateLock) {
                    elapsedTime = System.currentTimeMillis() - startTime + savedElapsed
                }
            }

            var starLevel = StarLevel.STAR_1
            var targetTime = 0L
            var topStarAlpha = 1.0f
            var middleStarAlpha = 1.0f
            var timerTint = 1.0f
            // With target = seed ms, the rating is 3 stars up to target and 2 stars up to 1.5 ×
            // target, with a countdown to that bound that blinks in its last 5 s. Each lost star
            // fades during the second after its bound. For target 60000 and elapsed 60500, the
            // timer shows 90000 and the top star alpha is 1 - 0.5; at 95000, 1 star remains and
            // targetTime stays 0.
            if (getState() != GameState.END && getState() != GameState.PAUSING && getState() != GameState.NOT_YET_STARTED) {
                val elapsed = elapsedTime
                val target = _gameLevel.seed
                // Ramps from 0 to 0.9 once a second, used for blinking
                val blink = elapsed / 100 % 10 * 0.1f
                if (elapsed.toFloat() <= target * 1.0f) {
                    targetTime = (target * 1.0f).toLong()
                    if (target * 1.0f - 5000L <= elapsed) {
                        timerTint = blink
                    }
                    starLevel = StarLevel.STAR_3
                } else if (elapsed.toFloat() <= target * 1.5f) {
                    targetTime = (target * 1.5f).toLong()
                    if (target * 1.5f - 5000L <= elapsed) {
                        timerTint = blink
                    }
                    if (elapsed.toFloat() <= target * 1.0f + 1000) {
                        // The lost star fades out during the first second after the limit
                        topStarAlpha = 1.0f - blink
                        starLevel = StarLevel.STAR_3
                    } else {
                        starLevel = StarLevel.STAR_2
                    }
                } else if (elapsed.toFloat() <= target * 1.5f + 1000) {
                    middleStarAlpha = 1.0f - blink
                    starLevel = StarLevel.STAR_2
                }
            } else {
                val elapsed = elapsedTime
                val target = _gameLevel.seed
                if (elapsed.toFloat() <= target * 1.0f) {
                    targetTime = (target * 1.0f).toLong()
                    starLevel = StarLevel.STAR_3
                } else if (elapsed.toFloat() <= target * 1.5f) {
                    targetTime = (target * 1.5f).toLong()
                    starLevel = StarLevel.STAR_2
                }
            }

            val color = AppSettings.theme.textColor
            // The stars form a triangle, with the third star above and two stars offset 0.4
            // starSize below; the bottom-left star is always drawn.
            val starX = margin * 0.5f + rightPanelStart + starSize
            if (starLevel.count >= 3) {
                GlRenderer.drawIcon(gl, starX, 0.36f * starSize + rowY, starSize, starSize, texture, sheet.starIcon, color, color, color, topStarAlpha)
            }
            if (starLevel.count >= 2) {
                GlRenderer.drawIcon(gl, starSize * 0.4f + starX, rowY - starSize * 0.4f, starSize, starSize, texture, sheet.starIcon, color, color, color, middleStarAlpha)
            }
            GlRenderer.drawIcon(gl, starX - starSize * 0.4f, rowY - 0.4f * starSize, starSize, starSize, texture, sheet.starIcon, color, color, color, 1.0f)

            if (showHints) {
                zenModeText.draw(gl, (left + right) / 2f, rowY, 0.0f, Anchor.CENTER, color, color, color, 1.0f)
            } else {
                GlRenderer.drawTime(gl, elapsedX, rowY, iconSize, iconSize, theme.smallFont, elapsedTime, -0.38f, false, Anchor.RIGHT, color, color, color, 1.0f)
                val timerX = skipEndX - margin * 0.8f
                val timerY = rowY - (iconSize - timerIconSize) / 3.0f
                // Past 1.5 × target there is no countdown left, so completeText replaces it.
                if (elapsedTime.toFloat() > _gameLevel.seed * 1.5f) {
                    completeText.draw(gl, timerX, timerY, 0.0f, Anchor.END, color, color, color, 1.0f)
                } else {
                    // Only green and blue are scaled by timerTint, so a blinking timer shifts
                    // toward red.
                    val clr = timerTint * color
                    GlRenderer.drawTime(gl, timerX, timerY, timerIconSize, timerIconSize, theme.smallFont, targetTime, -0.38f, false, Anchor.RIGHT, color, clr, clr, 1.0f)
                }
            }
        }
        gl.glDisable(GL10.GL_BLEND)
    }

    @Synchronized
    override fun animate() {
        val current = frameState
        if (current == FrameIoState.NONE) {
            return
        }
        var b = 0f
        if (frameCounter <= frameCount) {
            b = frameCounter.toFloat() / frameCount
            frameCounter++
        } else {
            // The listener may call startFrameIn, which resets frameCounter to 0; the check below
            // then keeps that new slide running.
            _onGamePartsFrameIoEndListener.onFrameEnd(this, current)
            // This is read after the listener, so a FRAME_OUT that just ended deactivates the bar
            // and leaves top and bottom at their last values.
            if (frameState == FrameIoState.FRAME_OUT) {
                isActive = false
                frameState = FrameIoState.NONE
                return
            }
            // startFrameIn resets the counter, so a frame started by the listener is kept.
            if (frameCounter > frameCount) {
                frameState = FrameIoState.NONE
            }
        }

        // The bar keeps a height of openTop - closedBottom. FRAME_IN eases bottom from openTop
        // down to closedBottom, and FRAME_OUT does the reverse. For closedBottom 0, openTop 100
        // and b2 0.5, bottom is 50 and top is 150.
        when (frameState) {
            FrameIoState.NONE -> {
                top = openTop
                bottom = closedBottom
            }
            FrameIoState.FRAME_IN -> {
                val b2 = Easing.OUT_QUAD.ease(b)
                bottom = (1.0f - b2) * (openTop - closedBottom) + closedBottom
                top = openTop - closedBottom + bottom
            }
            FrameIoState.FRAME_OUT -> {
                val b2 = Easing.IN_QUAD.ease(b)
                bottom = (openTop - closedBottom) * b2 + closedBottom
                top = openTop - closedBottom + bottom
            }
        }
    }

    override fun handlesTouch(x: Float, y: Float): Boolean {
        // Strict comparisons against the animated edges, so points on the border are not claimed.
        return left < x && x < right && bottom < y && y < top
    }

    @Synchronized
    fun startFrameIn() {
        frameCount = BoardSizesHolder.sizes.animationFrames
        frameCounter = 0
        frameState = FrameIoState.FRAME_IN
        isActive = true
        visible = true
    }

    fun getGameLevel(): BaseGameLevel {
        return _gameLevel
    }

    fun getState(): GameState {
        synchronized(stateLock) {
            return state
        }
    }

    private var pulseFrame = 0

    /**
     * Draws a copy of the right button icon that grows from 0.8 to 2.5 times its base height while
     * alpha falls as 1 - t. From frame 60 the alpha is zero or less, until the counter wraps after
     * frame 121. It advances one frame per call.
     */
    fun drawHintPulse(gl: GL10) {
        val cx = rightButton.x
        val cy = rightButton.y
        val anchorY = cy + 15f * rightButton.getDisplayHeight() / 192f
        val pulseSize = rightButton.baseHeight * 0.8f
        val t = pulseFrame.toFloat() / 60.0f
        val size = pulseSize * (1 + 1.5f * t)

        val sheet = Assets.COMMON
        GlRenderer.drawIcon(gl, cx, anchorY, size, size, sheet.textureId, sheet.rightButtonIcon, 1f, 1f, 1f, 1.0f - t)
        pulseFrame = if (pulseFrame > 120) 0 else pulseFrame + 1
    }

    /**
     * Runs under stateLock; getState re-enters the same monitor. state is written last, so
     * getState inside the branches returns the previous state.
     */
    fun changeState(gameState: GameState, elapsed: Long) {
        synchronized(stateLock) {
            when (gameState) {
                GameState.NOT_YET_STARTED -> {
                    pulseFrame = 0
                    pauseTime = elapsed
                }
                GameState.IN_PROGRESS -> {
                    // From NOT_YET_STARTED the clock starts at elapsed; from PAUSE it moves
                    // forward by the pause gap. For example, start 1000, pause at 5000 and resume
                    // at 8000 give startTime 4000 and elapsedTime 4000.
                    val d = elapsed - pauseTime
                    if (getState() == GameState.NOT_YET_STARTED) {
                        startTime = elapsed
                    } else if (getState() == GameState.PAUSE) {
                        startTime += d
                    }
                    // The listener receives the gap on every change to IN_PROGRESS, whatever the
                    // previous state was.
                    _onGameStateChangeListener.onTick(d)
                    elapsedTime = elapsed - startTime + savedElapsed
                    if (getState() == GameState.PAUSE) {
                        SoundEffect.PI01.play()
                    }
                }
                GameState.PAUSE -> {
                    // A repeated PAUSE returns before anything is written, so the reset and sound
                    // happen once per pause.
                    if (getState() == GameState.PAUSE) {
                        return
                    }
                    pauseTime = elapsed
                    elapsedTime = elapsed - startTime + savedElapsed
                    _onGameStateChangeListener.onReset()
                    SoundEffect.PICO01.play()
                    pulseFrame = 0
                }
                // PAUSING changes only the state, and draw stops updating the time because the
                // state is no longer IN_PROGRESS.
                GameState.PAUSING -> {}
                GameState.END -> {
                    elapsedTime = elapsed - startTime + savedElapsed
                }
            }
            state = gameState
        }
    }

    fun release() {
        completeText.release()
        skipTutorialText.release()
        zenModeText.release()
    }

    /**
     * Resetting the menu frees the three text labels.
     */
    override fun reset() = release()

    // The bar's members under the names GameScreen and GameEngine use.
    fun setGameState(gameState: GameState, elapsed: Long) = changeState(gameState, elapsed)

    fun getGameState() = getState()

    fun getLevel() = getGameLevel()

    fun start() = startFrameIn()

    @get:JvmName("level")
    val gameLevel get() = _gameLevel

    /**
     * Writing this switches draw between the times and zenModeText.
     */
    var optionEnabled: Boolean by ::showHints

    val isZenMode get() = showHints

    /**
     * Delegates to the listener property this class inherits.
     */
    var soundListener: Controllable? by ::feedbackListener

    var clickListener: ActionListener? by ::buttonListener

    var onGameStateChangeListener: TickListener by ::_onGameStateChangeListener

    var gameListener: FrameEndListener by ::_onGamePartsFrameIoEndListener

    val settingsButton get() = leftButton

    val pauseButton get() = rightButton

    /** Enabled in tutorial games only. */
    val tutorialButton get() = skipTutorialButton

    /** The time and star panels of a game. */
    val toggleButton get() = skipTutorialBounds

    var red: Float by ::tintR

    var green: Float by ::tintG

    var blue: Float by ::tintB

    /**
     * startFrameIn overwrites this from the board sizes.
     */
    var frameDuration: Int by ::frameCount

    /**
     * Setting NONE from outside makes animate return at once and leaves top and bottom where they
     * are.
     */
    var frameIoState: FrameIoState by ::frameState

    var baseTime: Long by ::startTime

    var pausedTime: Long by ::pauseTime

    /** The elapsed time a resumed game starts from. */
    var initialBaseTime: Long by ::savedElapsed

    companion object {
        /**
         * The lock is in the companion object, so all instances share one lock for state and
         * timing.
         */
        private val stateLock = Any()
    }
}

private typealias BoardCell = SizedSprite
/**
 * The cell is sized by its height, using Dimension.HEIGHT.
 */
private fun BoardCell(x: Float, y: Float, size: Float, texture: Texture) = SizedSprite(x, y, Dimension.HEIGHT, size, texture)
private var BaseSprite.scale2: Float
    get() = iconScale
    set(value) {
        iconScale = value
    }
private fun BaseSprite.getDisplayHeight() = displayHeight
private fun BaseSprite.drawWithLabel(gl: GL10, texId: Int, r: Float, g: Float, b: Float, a: Float, label: TextLabel, z: Float, anchor: Anchor, lr: Float, lg: Float, lb: Float, la: Float) =
    drawLabeled(gl, texId, r, g, b, a, label, z, anchor, lr, lg, lb, la)
/**
 * The theme colours are read directly from AppSettings itself.
 */
private val AppSettings.theme get() = this
private val StarLevel.count get() = stars
/**
 * The slide length in frames is the boards' outerSize.
 */
private val BoardSizes.animationFrames get() = outerSize
/**
 * Releasing a label means refreshing it.
 */
private fun TextLabel.release() = refresh()
