/*
 * Marker button that listens for marker progress and, for the two marker-level pictures, draws a
 * two-layer arc and a marker icon inside its badge. setPicture copies the MarkerMode colour that
 * matches the picture kind into the marker fields. onMarkerProgress turns progress into an angle.
 * drawExtras reads both on each frame.
 */
package app.game

import android.content.Context
import app.font.FontScript
import app.graphics.GlRenderer
import gfx.Assets
import app.sudoku.MarkerMode
import com.talderix.MyFatalException
import com.talderix.firebase.AppLogger
import app.game.BoardView.OnMarkerUpdateListener
import javax.microedition.khronos.opengles.GL10

class MarkerGameButton(context: Context, tag: Int, slot: Int,
           centerX: Float, centerY: Float, touchWidth: Float, touchHeight: Float,
           pict: GameButtonPict, style: FontScript
): GameButton2(context, tag, slot, centerX, centerY, touchWidth, touchHeight, pict, style),
OnMarkerUpdateListener {
    /**
     * Angle in radians taken from the latest progress. Progress 0.25 gives about 1.571 (π/2).
     */
    public var rotationAngle = 0.0f
    public var markerRed = 0.0f
    public var markerGreen = 0.0f
    public var markerBlue = 0.0f
    public var markerAlpha = 0.0f

    public override fun onMarkerProgress(progress: Float) {
        // 6.2831855f is 2π as a Float.
        this.rotationAngle = progress * 6.2831855f
    }

    public override fun drawExtras(gl: GL10, centerX: Float, centerY: Float, crossSize: Float, contrast: Float) {

        // MARKER_OFF and every other kind draw no extras.
        when(this.picture.type){
            GameButtonPict.PictKind.MARKER_LEVEL1,
            GameButtonPict.PictKind.MARKER_LEVEL2 ->{
                // Both arcs get the same arguments, with the end at 2π − rotationAngle. The first
                // is white at the button's opacity. The second is tinted by the marker colour
                // scaled by contrast, with alpha markerAlpha × opacity. At progress 0.25 the end
                // is about 4.712.
                GlRenderer.drawArc(gl,centerX,centerY,
                    90,
                    crossSize * 0.4f, 0.0f, 6.2831855f - this.rotationAngle,
                    90.0f, 1.0f, 1.0f, 1.0f,this.appearance.opacity)
                GlRenderer.drawArc(gl,centerX,centerY,
                    90,
                    crossSize * 0.4f, 0.0f, 6.2831855f - this.rotationAngle,
                    90.0f, this.markerRed * contrast, this.markerGreen * contrast,
                    this.markerBlue * contrast, this.markerAlpha * this.appearance.opacity)
                // The marker icon is drawn last, so it sits over both arcs at the full badge size.
                GlRenderer.drawTexture(gl, centerX, centerY,  crossSize,  crossSize,
                    Assets.COMMON.resId,Assets.COMMON.markerIcon,contrast, contrast,contrast,this.appearance.opacity
                )
            }
            else -> {}
        }

    }

    /**
     * Separate copy of the picture that getPicture returns. It is declared before init, so it is
     * set before setPicture runs there.
     */
    private var pict: GameButtonPict = pict

    init {
        setPicture(pict)
    }

    /**
     * Stores the picture and sets the marker colour for its kind. MARKER_OFF zeroes all four
     * channels, which makes the tinted arc fully transparent.
     */
    public override fun setPicture(pict:GameButtonPict) {
        this.pict = pict
        when(pict.type){
            GameButtonPict.PictKind.MARKER_OFF -> {
                this.markerRed = 0.0f
                this.markerGreen = 0.0f
                this.markerBlue = 0.0f
                this.markerAlpha = 0.0f
            }
            GameButtonPict.PictKind.MARKER_LEVEL1 -> {
                this.markerRed = MarkerMode.MARKER_LEVEL1.red
                this.markerGreen = MarkerMode.MARKER_LEVEL1.green
                this.markerBlue = MarkerMode.MARKER_LEVEL1.blue
                this.markerAlpha = MarkerMode.MARKER_LEVEL1.alpha
            }
            GameButtonPict.PictKind.MARKER_LEVEL2 ->{
                this.markerRed = MarkerMode.MARKER_LEVEL2.red
                this.markerGreen = MarkerMode.MARKER_LEVEL2.green
                this.markerBlue = MarkerMode.MARKER_LEVEL2.blue
                this.markerAlpha = MarkerMode.MARKER_LEVEL2.alpha
            }
            else -> {
                // Any other kind is reported as a non-fatal error. The picture is still stored,
                // and the colour fields keep their previous values.
                AppLogger.solo(MyFatalException("GameButtonMarker set GameButtonPict Unexpected. $pict"))
            }
        }
    }

    override fun getPicture(): GameButtonPict {
        return this.pict
    }
}

/**
 * Private extension that forwards a throwable to reportSolo.
 */
private fun AppLogger.LogHelper.solo(t: Throwable) = reportSolo(t)
