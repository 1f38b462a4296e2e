/*
 * Shows the ads notification string in a centered text panel, with its size fitted to the world
 * width once at construction. startFadeIn resets the counters and marks the panel busy. Each later
 * updateAlpha call advances one frame: tint alpha ramps up over fadeLength frames and down over
 * the next fadeLength, then the counter wraps so the pulse repeats. Both methods lock on this.
 */
package ads.dialog

import android.content.Context
import android.graphics.Typeface
import app.graphics.GlRenderer
import app.log.LogLevel
import app.text.Anchor
import app.text.TextLabel
import app.ui.TechniquePanel
import com.talderix.easysudokupro.R
import com.talderix.firebase.AppLogger

/**
 * Text sprite that fades the ads notification in and out
 */
class AdsBreakStringSprite(context: Context, typeface: Typeface, worldWidth: Int, worldHeight: Int): TechniquePanel(context, worldWidth / 2f, worldHeight / 2f, "", 0f, null, Anchor.CENTER, 0f, 1f, 1f, 1f, 1f) {

    private var fadeLength = 0
    private var frameCount = 0

    init {
        val f = worldWidth.toFloat()
        val text = getString(R.string.app_ads_notification)
        val textSize = GlRenderer.fitTextSize(text, typeface, f * 0.6f, f / 8)
        val labelHolder = labelHolder
        val label = labelHolder.label as TextLabel
        label.setText(text)
        val label1 = labelHolder.label as TextLabel
        label1.textSize = textSize
        (labelHolder.label as TextLabel).typeface = typeface
        (labelHolder.label as TextLabel).refresh()
    }

    override fun updateAlpha() {
        synchronized(this) {
            frameCount++
            if (frameCount < 0) return
            // With fadeLength 10, frame 5 gives alpha 0.5, frame 15 gives 2 − 1.5 = 0.5, frame 20
            // gives 0, and frame 22 exceeds 21 and resets. With fadeLength 0, every call resets
            // the counter and leaves alpha as it is.
            val fadeProgress = frameCount.toFloat() / fadeLength
            if (frameCount > 2.1 * fadeLength) {
                frameCount = 0
            } else if (frameCount < fadeLength) {
                tint.alpha = fadeProgress
            } else {
                tint.alpha = 2 - fadeProgress
            }
        }
    }

    override fun startFadeIn(length: Int) {
        synchronized(this) {
            tint.alpha = 0f
            frameCount = 0
            fadeLength = length
            busy = true
            AppLogger.helper.log(LogLevel.INFO, "AdsBreakStringSprite", "fadeIn() length: $length")
        }
    }
}
