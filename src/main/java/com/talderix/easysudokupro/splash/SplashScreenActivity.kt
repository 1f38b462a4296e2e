/*
 * Shows a full-screen, portrait, center-cropped logo and then hands off to the main activity.
 * onCreate installs SplashLogoView, sets window flags and logs how long each step took. The view's
 * first onDraw starts a coroutine that waits 500 ms. It then calls startMainActivity with the
 * measured view size, but only if the view is still attached. Back presses are ignored, and the
 * coroutine scope is cancelled when the view detaches.
 */
package com.talderix.easysudokupro.splash

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import com.talderix.AnrException
import com.talderix.easysudokupro.R
import com.talderix.easysudokupro.core.App
import com.talderix.firebase.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import launcher.startMainActivity
import app.log.LogLevel
import app.util.DateFormatter

class SplashScreenActivity : Activity() {
	@SuppressLint("SourceLockedOrientationActivity")
	public override fun onCreate(savedInstanceState: Bundle?) {
		// Timing starts before super.onCreate, so the reported total covers the whole method.
		val startNanoTime = System.nanoTime()
		super.onCreate(savedInstanceState)

		val helper = AppLogger.LogHelper
		helper.log2(LogLevel.INFO, "SplashScreenActivity", "onCreate start")
		App.instance.numberPair = null
		val logoView = SplashLogoView(this)
		val setContentStartNanoTime = System.nanoTime()
		setContentView(logoView)
		val setContentEndNanoTime = System.nanoTime()

		DateFormatter.applyWindowSettings(this)
		// Zero resource ids disable the enter and exit transition animations.
		overridePendingTransition(0, 0)
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
		val endNanoTime = System.nanoTime()

		val f =
			" newCiLogoView:" + (setContentStartNanoTime - startNanoTime) / 1000000 + "ms" +
				" setContentView:" + (setContentEndNanoTime - setContentStartNanoTime) / 1000000 + "ms" +
				" setWindowFlag:" + (endNanoTime - setContentEndNanoTime) / 1000000 + "ms"

		val endMsg = "onCreate END" + ":" + (endNanoTime - startNanoTime) / 1000000 + "ms" + f
		helper.log2(LogLevel.INFO, "SplashScreenActivity", endMsg)
		// An onCreate slower than 5000 ms is reported as an AnrException with the step breakdown.
		if ((endNanoTime - startNanoTime) / 1000000 > 5000L) {
			helper.reportSolo(AnrException("take " + (endNanoTime - startNanoTime) / 1000000 + "ms >5000ms " + endMsg))
		}
	}

	override fun onWindowFocusChanged(hasFocus: Boolean) {
		super.onWindowFocusChanged(hasFocus)
		if (hasFocus) {
			DateFormatter.applyWindowSettings(this)
		}
	}

	/**
	 * Empty and without super, so back does not leave the splash.
	 */
	override fun onBackPressed() {
	}

	class SplashLogoView(val activity: Activity) :
		View(activity.applicationContext) {
		val paint: Paint = Paint()
		val logoBitmap: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.cilogo)
		
		val srcRect: Rect = Rect()
		val dstRect: Rect = Rect()
		/**
		 * Set on the first draw so that later redraws do not schedule the hand-off again.
		 */
		var calledMainFlag: Boolean = false
		private val scope = CoroutineScope(Dispatchers.Main)

		init {
			paint.setFilterBitmap(true)
			setWillNotDraw(false)
		}

		fun log(msg: String) {
			AppLogger.LogHelper.log2(LogLevel.INFO, "SplashScreenActivity", msg)
		}

		override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
			log("CiLogoView.onMeasure() :" + MeasureSpec.getSize(widthMeasureSpec) + "/" + MeasureSpec.getSize(heightMeasureSpec))
			super.onMeasure(widthMeasureSpec, heightMeasureSpec)
		}

		override fun onDetachedFromWindow() {
			// Cancelling here drops a pending hand-off whose delay has not yet ended.
			scope.cancel()
			super.onDetachedFromWindow()
		}

		override fun onDraw(canvas: Canvas) {
			super.onDraw(canvas)
			log("CiLogoView.onDraw start")
			val vWidth: Int = this.width
			val vHeight: Int = this.height
			val bWidth: Int = logoBitmap.width
			val bHeight: Int = logoBitmap.height
			// Height-to-width ratio of the view; the source rectangle is cropped from the bitmap's
			// centre to this ratio.
			val scale = vHeight.toFloat() / vWidth

			var x1 = 0
			var y1 = 0
			var x2 = 0
			var y2 = 0
			if (vWidth < vHeight) {
				//possibly phone
				y1 = 0
				y2 = bHeight
				// Example: a 1080x1920 view gives scale 1.78. With a 1000x1000 bitmap, rWidth is
				// 562.5, x1 is 218 and x2 is 780, so that middle strip is stretched to fill the
				// view.
				val rWidth = bHeight / scale
				x1 = ((bWidth - rWidth) / 2.0f).toInt()
				x2 = x1 + rWidth.toInt()
			} else {
				//possibly tablet
				x1 = 0
				x2 = bWidth
				// For a 1920x1080 view and the same bitmap, rHeight is 562.5 and rows 218 to 780
				// are used.
				val rHeight = bWidth * scale
				y1 = ((bHeight - rHeight) / 2.0f).toInt()
				y2 = y1 + rHeight.toInt()
			}

			srcRect.set(x1, y1, x2, y2)
			dstRect.set(0, 0, vWidth, vHeight)

			canvas.drawBitmap(logoBitmap, srcRect, dstRect, paint)

			if (!calledMainFlag) {
				log("CiLogoView.onDraw call MainActivity size:" + vWidth + "/" + vHeight)
				scope.launch {
					delay(500L)
					val h = Handler(Looper.getMainLooper())
					// Posted through the main looper and guarded by isAttachedToWindow, so a
					// detached view never starts the main activity.
					h.post { if (isAttachedToWindow) startMainActivity(this@SplashLogoView, vWidth, vHeight) }
				}
				calledMainFlag = true
			} else {
				log("CiLogoView.onDraw calledMainFlag is true")
			}
			log("CiLogoView.onDraw end")
		}
	}
}
