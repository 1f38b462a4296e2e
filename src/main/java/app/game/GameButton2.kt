/*
 * Draws a game button's square icon and, while the button is visible, a round badge offset from
 * the icon's centre that shows an item count or a state texture. drawLabel recomputes the count on
 * each call from ItemKind, unless setMarkerActive(true) has frozen the badge state. It then paints
 * the badge background, the drawExtras hook and the badge content, in that order. MarkerGameButton
 * overrides drawExtras to add its own drawing.
 */
package app.game

import android.content.Context
import app.font.FontScript
import app.graphics.GlRenderer
import gfx.Assets
import app.property.ItemKind
import app.text.Anchor
import app.util.MarkerPhase
import com.talderix.easysudokupro.core.App
import javax.microedition.khronos.opengles.GL10

/**
 * 盤面下のアイテムのようなボタンの表示部分を描画する.
 */
open class GameButton2(context: Context, tag: Int,
                       slot: Int,
                       centerX: Float, centerY: Float, touchWidth: Float, touchHeight: Float, pict: GameButtonPict,private val style: FontScript
) : GameButton(context,tag,slot,centerX,centerY,touchWidth, touchHeight,pict){

    /**
     * Badge state: 1 shows the count, 2 means the count was zero or less, and 3 is set only by
     * setMarkerActive(true). MarkerPhase.ordinalOf turns the state into the branch used below.
     */
    private var markerChecked: Int = 1

    public override fun drawLabel(gl: GL10, centerX: Float, centerY: Float, width: Float, height: Float, contrast: Float) {
        var contrast = contrast
        // A pressed button is drawn at full brightness, whatever contrast was passed in.
        if (this.pressed) contrast = 1.0f

        // The icon is a square at 75% of the shorter side, so a 120×100 button gets a 75×75 icon.
        val a = minOf(width, height)
        // Only the CHECK_MISTAKE icon is offset on the y axis, by 5% of a. With a = 100 it sits at
        // centerY − 5.
        val ww = if (this.picture.type == GameButtonPict.PictKind.CHECK_MISTAKE) centerY - a * 0.05f else centerY
        GlRenderer.drawTexture(gl, centerX, ww, a * 0.75f, a * 0.75f,
            this.picture.bitmapRes.id, this.picture.texture,
            contrast,contrast,contrast,this.appearance.opacity)

        if(this.isVisible){
            // With a = 100, the badge background is 50 wide and centred at (centerX − 30, centerY
            // + 30), and its content is 30 wide.
            var borderOuterRadius = a * 0.5f
            val borderInnerRadius = borderOuterRadius * 0.6f
            var borderCenterX = centerX - a * 0.3f
            var borderCenterY = centerY + a * 0.3f

            var info = 0


            // State 3 skips the recount, so info stays 0. Any other state is reset to 1 and
            // recounted on this frame, which lets a count that rises from zero show the number
            // again.
            when(markerChecked){
                3 -> {}
                else -> {
                    markerChecked = 1; info = 0
                    // Picture kinds not listed here keep info 0 and state 1.
                    when (this.picture.type) {
                        GameButtonPict.PictKind.MARKER_OFF,
                        GameButtonPict.PictKind.MARKER_LEVEL1,
                        GameButtonPict.PictKind.MARKER_LEVEL2 -> {
                            info = ItemKind.MARKER.count()
                            // A count of zero or less is clamped to 0 and switches the badge to
                            // state 2.
                            if (info <= 0) {
                                info = 0
                                markerChecked = 2
                            }
                        }
// 自動メモ
                        GameButtonPict.PictKind.AUTO_PENCILMARK -> {
                            // Until the tutorial is done, one extra use is added. A stock of 0
                            // then shows 1 and keeps state 1.
                            info = (if (App.instance.propertyData.isTutorialDone()) 0 else 1) +
                                    ItemKind.AUTO_PENCILMARK.count()
                            if (info <= 0) {
                                info = 0
                                markerChecked = 2
                            }
                        }
                        GameButtonPict.PictKind.TECHNIQUE_HINT -> {
                            info = ItemKind.TECHNIQUE_HINT.count()
                            if (info <= 0) {
                                info = 0
                                markerChecked = 2
                            }
                        }
// ミス可視化
                        GameButtonPict.PictKind.CHECK_MISTAKE -> {
                            info = ItemKind.CHECK_MISTAKE.count()
                            if (info <= 0) {
                                info = 0
                                markerChecked = 2
                            }
                        }
                        else -> {}
                    }
                }
            }

            // Later draws paint over earlier ones, so extras and content sit on top of this
            // background.
            GlRenderer.drawTexture(gl, borderCenterX, borderCenterY, borderOuterRadius, borderOuterRadius,
                Assets.COMMON.resId, Assets.COMMON.badgeBackground, contrast, contrast, contrast, this.appearance.opacity)
            // The outer badge size is passed as drawExtras' width.
            this.drawExtras(gl, borderCenterX, borderCenterY, borderOuterRadius, contrast)

            when(MarkerPhase.ordinalOf(markerChecked)) {
                0 -> {
                    // The count is drawn as text whose colour is 10% of contrast on each channel.
                    GlRenderer.drawText(gl,
                        borderCenterX,
                        borderCenterY,
                        borderInnerRadius, borderInnerRadius,
                        style.smallFont, info, -0.45f, true,
                        Anchor.CENTER, false, contrast*0.1f, contrast*0.1f, contrast*0.1f, this.appearance.opacity)

                }
                // The empty texture is tinted (0, 0.5, 0.2) × contrast.
                1 -> GlRenderer.drawTexture(gl, borderCenterX, borderCenterY, borderInnerRadius, borderInnerRadius,
                    Assets.COMMON.resId,Assets.COMMON.badgeEmpty, contrast * 0.0f, contrast * 0.5f, contrast * 0.2f,this.appearance.opacity
                )
                2 -> {
                    // The active texture is tinted (0.9, 0.2, 0.9) × contrast.
                    GlRenderer.drawTexture(gl,
                        borderCenterX,
                        borderCenterY,
                        borderInnerRadius,
                        borderInnerRadius,
                        Assets.COMMON.resId,
                        Assets.COMMON.badgeActive,
                        contrast * 0.9f,
                        contrast * 0.2f,
                        contrast * 0.9f,this.appearance.opacity
                    )
                }
                else -> {
                }
            }
        }
    }

    public fun setMarkerActive(visible: Boolean) {
        // Passing false returns the state to 1, so the next drawLabel recounts.
        this.markerChecked = if (visible) 3 else 1
    }


    /**
     * Does nothing by default. Subclasses draw here, after the badge background and before the
     * badge content.
     */
    public open fun drawExtras(gl: GL10, centerX: Float, centerY: Float, width: Float, contrast: Float) {
    }
}
