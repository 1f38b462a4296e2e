/*
 * Plays a completion effect inside the listener board's bounds. Nine sprites fly into a row one by
 * one, then up to three stars drop into place with particle bursts, and after a mode-dependent
 * number of frames the owner is notified and the closing fade starts. start() resets the counters
 * and picks from the StarLevel which star phases run. draw(), called once per frame under the same
 * lock, advances tick and frame and drives everything from them: tick paces the sprite row, while
 * frame paces the star phases and the end callback. The emit helpers push randomized particles
 * into ParticleSystem.emitters, and the private extensions at the end map the names used here onto
 * the members that provide them.
 */
package app.game

import android.content.Context
import app.graphics.GlRenderer
import app.log.LogLevel
import app.render.board.ParticleSystem
import app.settings.BoardSizesHolder
import app.sound.SoundEffect
import app.sudoku.StarLevel
import app.ui.BaseView
import app.ui.event.InputHandler
import app.animation.Easing
import app.particle.ParticleEmitter
import app.settings.BoardSizes
import app.texture.TextureSet
import app.util.DateFormatter
import gfx.ParticleSheet
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import com.talderix.MyFatalException
import com.talderix.firebase.AppLogger
import gfx.Assets
import javax.microedition.khronos.opengles.GL10
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.launch
import texture.GlTexture

/**
 * All positions are read from the listener's bounds once, in init, and kept in vals, so later
 * changes to those bounds are not seen by this instance.
 */
class GameEffectScreen(context: Context, val listener: BoardView) : BaseView(context), GlTexture, InputHandler {
	// x offset, sprite index, y offset
	enum class Mode(val phaseMultiplier: Int,
	                val baseSize: Int,
	                val xOffsets: IntArray,
	                val frameIndices: IntArray,
	                val yOffsets: IntArray,
	                val width: Int,
	                val height: Int,
	                val sprites: Array<SoundEffect>) {
		/**
		 * The zero sizes are never used in arithmetic, because draw returns before reading mode
		 * for SCREEN_LOCK; otherwise baseScale would divide by a zero baseSize.
		 */
		SCREEN_LOCK(
			phaseMultiplier = 0,
			baseSize = 0,
			xOffsets = xOffsets,
			frameIndices = frameIndices,
			yOffsets = yOffsets,
			width = 0,
			height = 0,
			sprites = sparkleSprites
		),
		/**
		 * baseSize 884 is the span of xOffsets, 451 - (-433), so draw maps the whole row onto 80%
		 * of the width; the end callback fires at frame 4 * period, e.g. 216 with period 54.
		 */
		COMPLETE_CLEARED(
			phaseMultiplier = 4,
			baseSize = 884,
			xOffsets = xOffsets,
			frameIndices = frameIndices,
			yOffsets = yOffsets,
			width = 256,
			height = 256,
			sprites = sparkleSprites
		),
		/**
		 * The ads variants run longer before the callback: 6 * period, e.g. 324 frames with period
		 * 54.
		 */
		COMPLETE_CLEARED_ADS(
			phaseMultiplier = 6,
			baseSize = 884,
			xOffsets = xOffsets,
			frameIndices = frameIndices,
			yOffsets = yOffsets,
			width = 256,
			height = 256,
			sprites = sparkleSprites
		),
		LAST_OF_STOPPING_ADS(
			phaseMultiplier = 6,
			baseSize = 884,
			xOffsets = xOffsets,
			frameIndices = frameIndices,
			yOffsets = yOffsets,
			width = 256,
			height = 256,
			sprites = sparkleSprites
		);
	}
	/**
	 * Counts draw calls since start; it begins at -scale(20), so sprite i only starts flying in
	 * once tick exceeds i * interval.
	 */
	private var tick = 0
	/**
	 * Draw calls each sprite spends flying in; sprite i lands at tick (i + 1) * interval.
	 */
	private var interval = 0
	/**
	 * Star-phase counter; it advances only after 13 intervals and is reset to 0 when phase F ends,
	 * so in three-star runs the end checks in draw count from that reset.
	 */
	private var frame = 0
	/**
	 * Length in frames of each star phase; A, C and F take successive period-long windows of
	 * frame.
	 */
	private var period = 0
	/**
	 * Active flags mark a star still moving in; phaseBReady, phaseCDone and phaseFDone mark it
	 * resting and drawn fixed with periodic sparks. Only one active phase steps per frame, in the
	 * order A, C, F.
	 */
	private var phaseAActive = false
	private var phaseBReady = false
	private var phaseCActive = false
	private var phaseCDone = false
	private var phaseFActive = false
	private var phaseFDone = false
	/**
	 * Set once F ends; drives the three closing bursts at frames period, period + period / 6 and
	 * period + period / 3.
	 */
	private var starPhaseActive = false
	/**
	 * Set by start and cleared by the end callback; if it is still set innerHeight frames later,
	 * start ran again after the callback, and draw reports this.
	 */
	private var raceFlag = false

	/**
	 * Holds the same instance lock as draw, so a restart from another thread cannot land in the
	 * middle of a frame; clearing the emitters drops particles left over from an earlier run.
	 */
	@Synchronized
	fun start(mode: Mode, starLevel: StarLevel?) {
		startNanos = System.nanoTime()
		raceFlag = true

		this.mode = mode
		// Only SCREEN_LOCK leaves the view hidden, and draw also returns at once for it.
		visible = mode != Mode.SCREEN_LOCK
		interval = BoardSizesHolder.sizes.scale(18)
		tick = -BoardSizesHolder.sizes.scale(20)
		period = BoardSizesHolder.sizes.scale(54)
		fader.alpha = 1.0f
		ParticleSystem.ParticlePresets.clear()

		// Star phases and frame are reset only when a star level is given. dismiss() passes null and
		// leaves them as they were.
		if (starLevel != null) {
			// One star runs only A, two stars run A then C, and three run A, C then F; any other
			// level leaves the flags unchanged.
			when (starLevel) {
				StarLevel.STAR_1 -> {
					phaseAActive = true
					phaseCActive = false
					phaseFActive = false
				}
				StarLevel.STAR_2 -> {
					phaseAActive = true
					phaseCActive = true
					phaseFActive = false
				}
				StarLevel.STAR_3 -> {
					phaseAActive = true
					phaseCActive = true
					phaseFActive = true
				}
				else -> {}
			}


			// Zeroing the kira alphas keeps each moving star undrawn until its phase writes it,
			// and clearing the resting flags stops last run's stars from showing.
			starPhaseActive = false
			phaseBReady = false
			phaseCDone = false
			phaseFDone = false
			kiraAX = 0.0f
			kiraAY = 0.0f
			kiraAScale = 0.0f
			kiraAAlpha = 0.0f
			kiraCX = 0.0f
			kiraCY = 0.0f
			kiraCScale = 0.0f
			kiraCAlpha = 0.0f
			kiraFX = 0.0f
			kiraFY = 0.0f
			kiraFScale = 0.0f
			kiraFAlpha = 0.0f
			frame = 0
		}

		ended = true
	}

	/**
	 * Switching to SCREEN_LOCK hides the view and stops draw at its first check, while refreshing
	 * startNanos and raceFlag.
	 */
	fun dismiss() {
		start(Mode.SCREEN_LOCK, null)
	}

	/**
	 * Set by each start and read only to log the elapsed milliseconds when the end callback fires,
	 * falling back to "n/a" while null.
	 */
	var startNanos: Long? = null
	private val glRenderer: TextureSet
	/**
	 * Texture load and release go to the TextureSet through the init/prepare aliases at the end of
	 * the file.
	 */
	override fun load(context: Context, gl: GL10) {
		glRenderer.init(context, gl)
	}

	override fun unload(gl: GL10) {
		glRenderer.prepare(gl)
	}

	override fun reset() {}
	var mode: Mode = Mode.SCREEN_LOCK
	private val centerX: Float
	private val centerY: Float

	/**
	 * Per call: bump tick, check the two end frames, draw the sprite row, then, past 13 intervals,
	 * step the star phases, draw the stars and advance frame.
	 */
	override fun draw(gl: GL10) {
		synchronized(this) {
			if (mode == Mode.SCREEN_LOCK) return

			tick++
			if (frame == mode.phaseMultiplier * period) {
				// Reached when frame equals phaseMultiplier * period; the time since start is
				// logged and the owner is notified once, since frame moves past this value.
				val duration = startNanos?.let { (System.nanoTime() - it) / 1_000_000L } ?: "n/a"
				AppLogger.helper.log2(LogLevel.INFO, "GameEffect", "draw -> call onGameEffectEnd [${duration}ms]=Ads Loading Length")
				_onGameEndListener.onGameEffectEnd(mode)
				raceFlag = false
			} else if (frame == mode.phaseMultiplier * period + BoardSizesHolder.sizes.innerHeight) {
				AppLogger.helper.log2(LogLevel.INFO, "GameEffect", "draw -> set GameEffect invisible.")
				if (raceFlag) {
					AppLogger.helper.reportSolo(MyFatalException("race condition occurred !"))
				}
				fader.width = BoardSizesHolder.sizes.innerWidth
			}

			// GL_ONE with GL_ONE_MINUS_SRC_ALPHA is the premultiplied-alpha blend; it is switched
			// on only for this view and switched off at the end of draw.
			gl.glEnable(GL10.GL_BLEND)
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

			val spriteCount = mode.xOffsets.size
			// Maps sprite units to pixels. Example: width 1280 gives 1280 * 0.8 * 256 / 884 ≈
			// 296.5 px per sprite, and xOffset -433 lands 433 * 1024 / 884 ≈ 501.6 px left of
			// centerX.
			val baseScale = width * 0.8f * mode.width / mode.baseSize
			val scale = baseScale
			val scaleX = scale
			// Keeps the cell's aspect ratio; scaleY equals scaleX in the 256 × 256 modes.
			val scaleY = mode.height * scaleX / mode.width
			// Raised in the loop but acted on after it, so the flash runs once per landing frame
			// rather than once per sprite.
			var baseScale0 = false
			if (spriteCount > 0) {
				for (i in 0 until spriteCount) {
					if (tick > i * interval) {
						val index = mode.frameIndices[i]
						val row = mode.yOffsets[i]
						val offX = mode.xOffsets[i]
						var drawX = centerX + offX * baseScale / mode.width
						var drawY = centerY
						var alpha = 1.0f
						// Fly-in window strictly between i and i + 1 intervals. With interval 18
						// and i = 2, tick 40 gives phase 4/18 ≈ 0.22, alpha ≈ 0.82 and size factor
						// ≈ 2.56; x sits 78% of its offset farther out, and y is shifted by (1 -
						// OUT_BACK(phase)) * width / 2. Late in the window alpha goes above 1.
						if (tick < (i + 1) * interval) {
							val phase = (tick % interval).toFloat() / interval
							alpha = 0.6f + phase
							drawX += (1f - phase) * mode.xOffsets[i] * baseScale / mode.width
							drawY -= (1f - Easing.OUT_BACK.ease(phase)) * width / 2f
							val scaleFactor = 3f - phase * 2f
							val scaleX2 = baseScale * scaleFactor
							val finalScaleY = mode.height * scaleX2 / mode.width

							// Last tick before landing: plays sprite i's own sound and rings
							// particles where the sprite is drawn.
							if (interval * (i + 1) - 1 == tick) {
								mode.sprites[i].play()
								emitRing(drawX, drawY)
							}

							@Suppress("KotlinConstantConditions")
							GlRenderer.drawSprite(gl,
								drawX,
								drawY,
								scaleX2,
								finalScaleY,
								Assets.EFFECT.textureId,
								index,
								row,
								mode.width,
								mode.height,
								1.0f,
								1.0f,
								1.0f,
								alpha * fader.alpha)
						} else if (tick == spriteCount * interval + interval) {
							// At tick (spriteCount + 1) * interval every sprite takes this branch,
							// one interval after the last lands, so the flash is flagged on
							// exactly one frame.
							GlRenderer.drawSprite(gl,
								drawX,
								drawY,
								scaleX,
								scaleY,
								Assets.EFFECT.textureId,
								index,
								row,
								mode.width,
								mode.height,
								1.0f,
								1.0f,
								1.0f,
								alpha * fader.alpha)
							baseScale0 = true

						} else {
							// At rest: full alpha, base scale, final position.
							alpha = 1.0f

							@Suppress("KotlinConstantConditions")
							GlRenderer.drawSprite(gl,
								drawX,
								drawY,
								scaleX,
								scaleY,
								Assets.EFFECT.textureId,
								index,
								row,
								mode.width,
								mode.height,
								1.0f,
								1.0f,
								1.0f,
								alpha * fader.alpha)
						}


						// Every visible sprite, moving or resting, throws one sparkle each
						// scale(30) ticks.
						if (tick % BoardSizesHolder.sizes.scale(30) == 0) {
							emitSparkle(drawX, drawY)
						}
					}
				}
			}
			if (baseScale0) {
				// all sprites have landed: flash once
				SoundEffect.FLASHING03.play()
				// The white flash runs in a new CoroutineScope on Dispatchers.Default, so draw
				// does not wait for it.
				TaskScopes.create(TaskContexts.shared).launch { FlashWhiteEffect(listener) }
			}

			// With nine sprites this is three intervals after the landing flash; frame stays at 0
			// until then.
			if (tick > interval * 13) {
				if (frame >= 0) {
					if (phaseAActive) {
						// t goes 0 to 1 over the first period. The star moves from (leftStartX,
						// rightStartX) to (leftX, rightX), which changes only its second
						// coordinate, shrinks from largeSize to smallSize, and its alpha rises
						// from 0.5; the burst fires at 80% of the way, frame 43 for period 54.
						val t = frame / period.toFloat()
						kiraAX = leftStartX + (leftX - leftStartX) * t
						kiraAY = rightStartX + (rightX - rightStartX) * t
						kiraAScale = largeSize + (smallSize - largeSize) * t
						kiraAAlpha = 0.5f + t
						if (frame == (period * 0.8f).toInt()) {
							SoundEffect.KIRA_A.play()
							emitBurst(leftX, rightX)
						}
						// After A stops, C runs from the next frame, since the else-if chain
						// reaches it only once A is inactive.
						if (frame >= period) {
							phaseAActive = false
							phaseBReady = true
						}
					} else if (phaseCActive) {
						// t2 counts from frame period, so C continues where A stopped, and its
						// burst fires at frame period + 43 = 97 for period 54.
						val t2 = (frame - period) / period.toFloat()
						kiraCX = midX
						kiraCY = midStartY + (midY - midStartY) * t2
						kiraCScale = largeStartSize + (midSize - largeStartSize) * t2
						kiraCAlpha = 0.5f + t2
						if (frame == period + (period * 0.8f).toInt()) {
							SoundEffect.KIRA_C.play()
							emitBurst(midX, midY)
						}
						if (frame >= period * 2) {
							phaseCActive = false
							phaseCDone = true
						}
					} else if (phaseFActive) {
						// Same scheme offset by 2 * period; the burst fires at frame 151 for
						// period 54.
						val t3 = (frame - period * 2) / period.toFloat()
						kiraFX = farStartX + (farX - farStartX) * t3
						kiraFY = farStartY + (farY - farStartY) * t3
						kiraFScale = farStartSize + (farSize - farStartSize) * t3
						kiraFAlpha = 0.5f + t3
						if (frame == (period * 2) + (period * 0.8f).toInt()) {
							SoundEffect.KIRA_F.play()
							emitBurst(farX, farY)
						}
						// Ending F restarts frame, which also restarts the count toward the end
						// callback in draw.
						if (frame >= period * 3) {
							phaseFActive = false
							phaseFDone = true
							starPhaseActive = true

							frame = 0 // 星フェイズから開始
						}
					} else if (starPhaseActive) {
						// Closing bursts at the three resting spots, e.g. frames 54, 63 and 72 for
						// period 54; only the first plays a sound.
						if (frame == period) {
							SoundEffect.STAR_THREE.play()
							emitBurst(leftX, rightX)
						} else if (frame == period + period / 6) {
							emitBurst(midX, midY)
						} else if (frame == period + period / 3) {
							emitBurst(farX, farY)
						}
					}
				}

				// frame advances only inside this block, so the end callback cannot fire before 13
				// intervals have passed.
				frame++
				if (kiraAAlpha > 0.0f) GlRenderer.drawTexture(gl,
					kiraAX,
					kiraAY,
					kiraAScale,
					kiraAScale,
					Assets.COMMON.textureId,
					Assets.COMMON.region,
					1.0f,
					1.0f,
					1.0f,
					kiraAAlpha * fader.alpha)
				if (kiraCAlpha > 0.0f) GlRenderer.drawTexture(gl,
					kiraCX,
					kiraCY,
					kiraCScale,
					kiraCScale,
					Assets.COMMON.textureId,
					Assets.COMMON.region,
					1.0f,
					1.0f,
					1.0f,
					kiraCAlpha * fader.alpha)
				if (kiraFAlpha > 0.0f) GlRenderer.drawTexture(gl,
					kiraFX,
					kiraFY,
					kiraFScale,
					kiraFScale,
					Assets.COMMON.textureId,
					Assets.COMMON.region,
					1.0f,
					1.0f,
					1.0f,
					kiraFAlpha * fader.alpha)
				// Resting copies are drawn at final position and size with the plain fader alpha,
				// alongside the moving star, whose values stay at their last step.
				if (phaseBReady) GlRenderer.drawTexture(gl,
					leftX,
					rightX,
					smallSize,
					smallSize,
					Assets.COMMON.textureId,
					Assets.COMMON.region,
					1.0f,
					1.0f,
					1.0f,
					fader.alpha)
				if (phaseCDone) GlRenderer.drawTexture(gl,
					midX,
					midY,
					midSize,
					midSize,
					Assets.COMMON.textureId,
					Assets.COMMON.region,
					1.0f,
					1.0f,
					1.0f,
					fader.alpha)
				if (phaseFDone) GlRenderer.drawTexture(gl,
					farX,
					farY,
					farSize,
					farSize,
					Assets.COMMON.textureId,
					Assets.COMMON.region,
					1.0f,
					1.0f,
					1.0f,
					fader.alpha)
				// Resting stars spark in turn every 2 * period frames: with period 54, A at 0, F
				// at 36 and C at 72 in each 108-frame cycle.
				if (phaseBReady && frame % (2 * period) == 0) emitSparks(leftX, rightX, 1)
				if (phaseCDone && (frame + 2 * period / 3) % (2 * period) == 0) emitSparks(
					midX,
					midY,
					1
				)
				if (phaseFDone && (frame + 4 * period / 3) % (2 * period) == 0) emitSparks(
					farX,
					farY,
					1
				)
			}

			gl.glDisable(GL10.GL_BLEND)
		}
	}

	/** The effect hides once its closing fade (fader.width, set in draw) has run out. */
	override fun animate() {
		super.animate()
		if (fader.width == 0 && fader.alpha <= 0f) visible = false
	}

	/**
	 * Emits 48 particles, since the do-while tests k before incrementing. Each takes a random
	 * direction over the full circle and a radius of 1.2 to 2.2 times baseRadius (10% of width),
	 * starts 1/18 of that vector out, and lives 30 to 39. Even k use particleTexture at 1.25×
	 * scale; odd k use a dust frame with blue halved.
	 */
	fun emitRing(emitX: Float, emitY: Float) {
		val easeIn = Easing.IN_CUBIC
		val easeOut = Easing.OUT_QUINT
		val latter = Easing.OUT_CUBIC
		val baseRadius = width * 0.1f
		val rand = DateFormatter.random
		var k = 0
		do {
			val d = (rand.nextFloat() * 2.0).toFloat()
			val r = baseRadius * (rand.nextFloat() + 1.2f)
			val x = r * cos((d * Math.PI).toFloat())
			val y = r * sin((d * Math.PI).toFloat())
			val px = emitX + x / 18f
			val py = emitY + y / 18f
			val scale = baseRadius * (rand.nextFloat() + 1.0f) / 6.0f
			val rotationVel = (rand.nextFloat() - 0.5f) * 30
			val lifeLimit = rand.nextInt(10) + 30
			if (k % 2 == 0) {
				ParticleEmitter.Companion.emit(ParticleSystem.emitters,
					Assets.PARTICLES.particleTexture,
					emitX = px, emitY = py,
					initScale = scale * 1.25f,
					endScale = latter,
					latter,
					vx0 = x, vy0 = y, damping = 0.95f,
					tail = 20, rotation0 = 0f,
					rotationVel,
					easeOut,
					easeIn,
					1f, 1f, 1f, 1f, 0, lifeLimit)
			} else {
				ParticleEmitter.Companion.emit(ParticleSystem.emitters,
					Assets.PARTICLES.dustFrames.pick(),
					emitX = px, emitY = py,
					initScale = scale,
					endScale = latter,
					latter,
					vx0 = x, vy0 = y, damping = 0.95f,
					tail = 20, rotation0 = 0f,
					rotationVel,
					easeOut,
					easeIn,
					1f, 1f, 0.5f, 1f, 0, lifeLimit)
			}
		} while (k++ < 47)
	}

	/**
	 * One still sparkle placed within a square 20% of width around the point. nextInt(8) tints 0
	 * cyan, 1 magenta and 2 yellow, leaving 5 of 8 white; the damping slot gets 1.0 to 1.005,
	 * alpha starts at 0.3 to 0.8, and lifetime is 40 to 59.
	 */
	fun emitSparkle(emitX: Float, emitY: Float) {
		val area = width * 0.2f
		val rand = DateFormatter.random
		val px = emitX + (rand.nextFloat() - 0.5f) * area
		val py = emitY + (rand.nextFloat() - 0.5f) * area
		val scale = area * (rand.nextFloat() + 1.0f) / 4.0f
		val endScale = 1.0f + rand.nextFloat() * 5.0f / 1000.0f
		val rotationVel = (rand.nextFloat() - 0.5f) * 15f
		val startAlpha = 0.3f + rand.nextInt(6).toFloat() / 10f
		val lifeLimit = rand.nextInt(20) + 40
		val r: Float
		val g: Float
		val b: Float
		when (rand.nextInt(8)) {
			0 -> {
				r = 0f
				g = 1f
				b = 1f
			}
			1 -> {
				r = 1f
				g = 0f
				b = 1f
			}
			2 -> {
				r = 1f
				g = 1f
				b = 0f
			}
			else -> {
				r = 1f
				g = 1f
				b = 1f
			}
		}
		ParticleEmitter.Companion.emit(ParticleSystem.emitters,
			Assets.PARTICLES.dustFrames.pick(),
			emitX = px, emitY = py,
			initScale = scale,
			endScale = Easing.ZERO,
			Easing.ZERO, vx0 = 0f, vy0 = 0f,
			endScale,// damping
			tail = 10, rotation0 = 0f,
			rotationVel,
			Easing.OUT_CUBIC,
			Easing.OUT_CUBIC,
			r, g, b, startAlpha, 0, lifeLimit)
	}

	/**
	 * Emits count white sparks: i runs 0 to count - 1, and the count > 0 guard keeps the do-while
	 * from emitting one particle for zero or negative counts. The damping slot gets 1.0 to 1.01
	 * and alpha starts at 0.5 to 0.7.
	 */
	fun emitSparks(emitX: Float, emitY: Float, count: Int) {
		val area = width * 0.2f
		val rand = DateFormatter.random
		var i = 0
		if (count > 0) {
			do {
				val px = emitX + (rand.nextFloat() - 0.5f) * area
				val py = emitY + (rand.nextFloat() - 0.5f) * area
				val scale = area * (rand.nextFloat() + 1.0f) / 7.0f
				val endScale = 1.0f + rand.nextFloat() / 100.0f
				val rotationVel = (rand.nextFloat() - 0.5f) * 12f
				val startAlpha = 0.5f + rand.nextInt(3).toFloat() / 10f
				val lifeLimit = rand.nextInt(20) + 40

				ParticleEmitter.Companion.emit(ParticleSystem.emitters,
					Assets.PARTICLES.dustFrames.pick(),
					emitX = px, emitY = py,
					initScale = scale,
					endScale = Easing.ZERO,
					Easing.ZERO,
					vx0 = 0f, vy0 = 0f, damping = endScale,
					tail = 10, rotation0 = 0f,
					rotationVel,
					Easing.OUT_CUBIC,
					Easing.OUT_CUBIC,
					1f, 1f, 1f, startAlpha, 0, lifeLimit)
			} while (i++ < count-1)
		}
	}

	/**
	 * Layers 58 particles: 10 sparks with red at 0.4, 32 spinning smoke puffs, 5 large flames, 2
	 * smaller flames, 6 dust specks, then 3 sparks via emitSparks. Each loop runs its bound plus
	 * one, since the do-while tests before incrementing.
	 */
	fun emitBurst(emitX: Float, emitY: Float) {
		val easeLinear = Easing.ZERO
		val easeIn = Easing.IN_CUBIC
		val easeOut = Easing.OUT_QUINT
		val latter = Easing.OUT_CUBIC
		val baseRadius = width * 0.2f
		val rand = DateFormatter.random

		var i = 0
		do {
			val d = (rand.nextFloat() * 2.0).toFloat()
			val r = baseRadius * (rand.nextFloat() + 1.0f)
			val x = r * cos((d * Math.PI).toFloat())
			val y = r * sin((d * Math.PI).toFloat())
			val scale = baseRadius / 7.0f * (rand.nextFloat() + 1.0f)
			val lifeLimit = rand.nextInt(36) + 72
			// The start offset x / (baseRadius / 10) equals 10 * r * cos / baseRadius, so with r
			// between 1 and 2 baseRadius a particle starts 10 to 20 units from the point, whatever
			// the width.
			ParticleEmitter.Companion.emit(ParticleSystem.emitters,
				Assets.PARTICLES.sparkTexture,
				emitX = emitX + x / (baseRadius / 10.0f),
				emitY = emitY + y / (baseRadius / 10),
				initScale = scale * 2.0f,
				endScale = latter,
				latter,
				vx0 = x, vy0 = y, damping = 0.9f,
				tail = 20, rotation0 = 0f,
				rotationVel = 0f,
				easeOut,
				easeIn,
				0.4f, 1f, 1f, 0.9f, 0, lifeLimit)
		} while (i++ < 9)

		i = 0
		do {
			val d = (rand.nextFloat() * 2.0).toFloat()
			val r = baseRadius * (rand.nextFloat() + 1.0f)
			val x = r * cos((d * Math.PI).toFloat())
			val y = r * sin((d * Math.PI).toFloat())
			val scale = baseRadius / 7.0f * (rand.nextFloat() + 1.0f)
			val rotation0 = rand.nextInt(360).toFloat()
			val rotationVel = (rand.nextFloat() - 0.5f) * 40
			val lifeLimit = rand.nextInt(36) + 72

			ParticleEmitter.Companion.emit(ParticleSystem.emitters,
				Assets.PARTICLES.smokeTexture,
				emitX = emitX + x / (baseRadius / 10.0f),
				emitY = emitY + y / (baseRadius / 10.0f),
				initScale = scale,
				endScale = latter,
				latter,
				vx0 = x, vy0 = y, damping = 0.95f,
				tail = 20, rotation0 = rotation0,
				rotationVel = rotationVel,
				easeOut,
				easeIn,
				1f, 1f, 1f, 1f, 0, lifeLimit)
		} while (i++ < 31)

		i = 0
		do {
			// Flames 2 to 4 times baseRadius living 6 to 17 steps make a brief flash centred on
			// the point.
			val scale = baseRadius * 4 / 2f * (rand.nextFloat() + 1.0f)
			val lifeLimit = rand.nextInt(12) + 6
			val rotation0 = rand.nextInt(360).toFloat()

			ParticleEmitter.Companion.emit(ParticleSystem.emitters,
				Assets.PARTICLES.flameTexture,
				emitX = emitX, emitY = emitY,
				initScale = scale,
				endScale = easeLinear,
				easeLinear,
				vx0 = 0f, vy0 = 0f, damping = 0.95f,
				tail = 3, rotation0 = rotation0,
				rotationVel = 8f,
				latter,
				latter,
				1f, 1f, 1f, 0.4f, 0, lifeLimit)
		} while (i++ < 4)

		i = 0
		do {
			// Second, smaller flame layer: 1 to 2 times baseRadius, lifetime 11 to 22, damping
			// 1.1.
			val scale = baseRadius * 2f / 2f * (rand.nextFloat() + 1.0f)
			val lifeLimit = rand.nextInt(12) + 11
			val rotation0 = rand.nextInt(360).toFloat()

			ParticleEmitter.Companion.emit(ParticleSystem.emitters,
				Assets.PARTICLES.flameTexture,
				emitX = emitX, emitY = emitY,
				initScale = scale,
				endScale = Easing.OUT_QUAD,
				Easing.OUT_QUAD,
				vx0 = 0f, vy0 = 0f, damping = 1.1f,
				tail = 4, rotation0 = rotation0,
				rotationVel = 6f,
				easeIn,
				easeIn,
				1f, 1f, 1f, 0.3f, 5, lifeLimit)
		} while (i++ < 1)

		i = 0
		do {
			val px = emitX + (rand.nextFloat() - 0.5f) * baseRadius * 0.75f
			val py = emitY + (rand.nextFloat() - 0.5f) * baseRadius * 0.75f
			val scale = baseRadius * (rand.nextFloat() + 1.0f) / 7.0f
			val rotation0 = rand.nextInt(360).toFloat()
			val rotationVel = (rand.nextFloat() - 0.5f) * 10f
			// One random value, 0 to 19, sets the tail length (plus 5) and the value passed just
			// before lifeLimit.
			val tail = rand.nextInt(20)
			val lifeLimit = rand.nextInt(36) + 18
			ParticleEmitter.Companion.emit(ParticleSystem.emitters,
				Assets.PARTICLES.dustFrames.pick(),
				emitX = px, emitY = py,
				initScale = scale,
				endScale = easeLinear,
				easeLinear,
				vx0 = 0f, vy0 = 0f, damping = 0.98f,
				tail = tail + 5, rotation0,
				rotationVel,
				easeOut,
				latter,
				1f, 1f, 1f, 1f, tail, lifeLimit)
		} while (i++ < 5)

		emitSparks(emitX, emitY, 3)
	}

	/**
	 * Every input callback returns true whatever the position, and isEnabled is always true.
	 */
	override fun onTouchDown(x: Float, y: Float): Boolean {
		return true
	}

	override fun onTouchMove(x: Float, y: Float): Boolean {
		return true
	}

	override fun onTouchUp(x: Float, y: Float): Boolean {
		return true
	}

	override fun onTouchCancel(x: Float, y: Float): Boolean {
		return true
	}

	override fun isEnabled(): Boolean {
		return true
	}

	override fun onBackPressed(): Boolean {
		return true
	}

	/**
	 * Star layout in view pixels, fixed in init: A ends at (leftX, rightX), C at (midX, midY) and
	 * F at (farX, farY), while the *Start fields hold where each moving star begins.
	 */
	private val leftX: Float
	private val rightX: Float
	private val smallSize: Float
	private val leftStartX: Float
	private val rightStartX: Float
	private val largeSize: Float

	/**
	 * The listener's width; every particle radius and the sprite-row scale derive from it.
	 */
	private val width: Float

	private val midX: Float
	private val midY: Float
	private val midSize: Float
	private val midStartY: Float
	private val largeStartSize: Float

	private val farX: Float
	private val farY: Float
	private val farSize: Float
	private val farStartX: Float
	private val farStartY: Float
	private val farStartSize: Float

	/**
	 * Animated position, size and alpha of each moving star, written by its phase in draw and
	 * zeroed by start when a star level is given.
	 */
	private var kiraAX = 0f
	private var kiraAY = 0f
	private var kiraAScale = 0f
	private var kiraAAlpha = 0f

	private var kiraCX = 0f
	private var kiraCY = 0f
	private var kiraCScale = 0f
	private var kiraCAlpha = 0f

	private var kiraFX = 0f
	private var kiraFY = 0f
	private var kiraFScale = 0f
	private var kiraFAlpha = 0f

	companion object {
		/**
		 * These four arrays hold nine entries each and draw reads them by the same index, so they
		 * must stay equal in length; frameIndices and yOffsets are multiples of 256, matching the
		 * 256 px cells.
		 */
		val xOffsets = intArrayOf(
			-433, -320, -176, -31, 53, 134, 225, 316, 451)

		val frameIndices = intArrayOf(
			0, 256, 512, 768, 0, 256, 512, 256, 768)

		val yOffsets = intArrayOf(
			0, 0, 0, 0, 256, 256, 256, 256, 256)

		/**
		 * The sound played as sprite i finishes flying in, one per sprite.
		 */
		val sparkleSprites = arrayOf(
			SoundEffect.SYARA01,
			SoundEffect.SYARA02,
			SoundEffect.SYARA03,
			SoundEffect.SYARA04,
			SoundEffect.SYARA05,
			SoundEffect.SYARA06,
			SoundEffect.SYARA07,
			SoundEffect.SYARA08,
			SoundEffect.SYARA09
		)
	}

	/**
	 * lateinit: it must be assigned before the end frame, because draw calls it without a check
	 * and access before assignment throws.
	 */
	lateinit var _onGameEndListener: GameEndListener

	/**
	 * Layout is given on a 1280-wide reference scaled by width / 1280. Example: width 640 gives
	 * scale 0.5, so stars shrink from 350 to 140 px and each travels 80 px, 1160 - 1000 reference
	 * units times 0.5, along its second coordinate.
	 */
	init {
		val r = listener.right
		val l = listener.left
		val t = listener.top
		val b = listener.bottom
		width = r - l
		this.centerX = (r + l) / 2.0f
		val centerY = (t + b) / 2.0f
		this.centerY = centerY

		val scale = width / 1280f
		// rightX (b + 1000 * scale) is the second coordinate shared by all three resting stars,
		// since midY and farY copy it; f5 is where they start.
		this.rightX = b + 1000f * scale
		val f5 = b + 1160f * scale
		val f6 = l + 340f * scale
		val f7 = l + 940f * scale
		val isMirror = BaseView.mirrored
		// Mirroring swaps the x of A and F, while C stays at l + 640 * scale, which is centerX.
		this.leftX = if (isMirror) f7 else f6
		this.smallSize = 280f * scale
		this.leftStartX = leftX
		this.rightStartX = f5
		this.largeSize = 700f * scale
		this.midX = l + 640f * scale
		this.midY = rightX
		this.midSize = smallSize
		this.midStartY = rightStartX
		this.largeStartSize = largeSize
		this.farX = if (isMirror) f6 else f7
		this.farY = midY
		this.farSize = midSize
		this.farStartX = farX
		this.farStartY = midStartY
		this.farStartSize = largeStartSize
		this.ended = false
		visible = false
	}

	init {
		// One TextureSet holds both the effect sprite sheet and the particle sheet, so load and
		// unload handle them together.
		glRenderer = TextureSet(Assets.EFFECT, Assets.PARTICLES)
	}
}

// The names this effect uses, on the classes that hold them in this version.
private fun BoardSizes.scale(valueAtSizeSixty: Int) = scaleValue(valueAtSizeSixty)
/**
 * start's clear() empties the live emitters through this alias.
 */
private val ParticleSystem.Companion.ParticlePresets get() = ParticleSystem.emitters
private fun TextureSet.init(context: Context, gl: GL10) = load(context, gl)
private fun TextureSet.prepare(gl: GL10) = unload(gl)
private val AppLogger.LogHelper.helper get() = this
/**
 * create returns a new scope on each call that is not tied to this view's lifetime.
 */
private object TaskContexts {
    val shared = Dispatchers.Default
}
private object TaskScopes {
    fun create(context: CoroutineContext) = CoroutineScope(context)
}
private suspend fun FlashWhiteEffect(board: BoardView) = flashWhiteEffect(board)
private val ParticleSheet.particleTexture get() = burst2
private val ParticleSheet.dustFrames get() = burst
private fun ParticleSheet.Burst.pick() = random
private val ParticleSheet.sparkTexture get() = spark
private val ParticleSheet.smokeTexture get() = smoke
private val ParticleSheet.flameTexture get() = glow
/**
 * Mirroring follows isRtl.
 */
private val BaseView.Companion.mirrored get() = isRtl
