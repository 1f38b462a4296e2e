/*
 * Builds an OpenGL dialog listing HouseAd showcases. During construction it blocks the calling
 * thread while an IO dispatcher turns the loader's assets into entries, then stacks each entry's
 * image, title and button down from y 1660 and hands the total height to the base layout. Loader
 * flags derived from the loaded entries are set, and saving them runs in the background.
 * setDialogType, or open, stores the referrer and sets fade alpha to full, and draw renders each
 * entry over a translucent nine-patch panel. reloadTextures re-uploads entry bitmaps whose loaded
 * flag is set, and release resets bitmaps and refreshes labels.
 */
package app.dialog

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import com.talderix.easysudokupro.R
import com.talderix.firebase.AppLogger
import com.talderix.easysudokupro.core.AppSettings
import app.text.Anchor as Destination
import app.graphics.BitmapHolder
import app.graphics.GlRenderer
import app.text.Anchor
import app.text.Anchor as HAlign
import app.text.Anchor as HorizontalAlign
import app.text.TextLabel
import app.housead.AssetLoader
import app.housead.HouseAd
import app.locale.Language
import app.log.LogLevel
import app.sprite.Dimension as DisplaySide
import app.sprite.SizedSprite
import app.sprite.Sprite
import app.ui.GlTouchTarget
import app.ui.BaseView as ScreenMirror
import java.io.File as FileLocator
import app.dialog.DialogLayout as ShowcaseEntry
import app.ui.GlTouchTarget as GlDialog
import app.sprite.BaseSprite
import app.text.WrappedText
import com.talderix.firebase.AppLogger.LogHelper
import texture.Texture
import gfx.Assets
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import javax.microedition.khronos.opengles.GL10
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class HouseAdDialog(context: Context, typeface: Typeface, fontScale: Float, lang: Language, width: Int, height: Int) : GlDialog(
    context, width, height, 1280f, 1920f, 0.93f, Assets.common
) {
    
    /**
     * Filled only during init, in the order the loader returns assets; assets whose bitmap or
     * labels could not be built are left out.
     */
    private val showcases = mutableListOf<ShowcaseEntry>()

    /**
     * Heading drawn beside the icon at the top; it is assigned in init because its size comes from
     * measuring the text first.
     */
    private val moreGamesLabel: TextLabel
    /**
     * Screen this dialog was opened from; it stays Null until setDialogType runs.
     */
    @JvmField
    var dialogType: DialogType = DialogType.Null

    /**
     * Placed at (1140, 1780), above the first showcase row that starts at 1660; init shrinks it to
     * 0.8 scale and onBackPressed presses it.
     */
    private val backButton: SizedSprite = SizedSprite(
        1140f, 1780f, DisplaySide.HEIGHT, 200f, Assets.common.closeButton
    )

    init {
        val moreGames = getString(R.string.app_more_games)
        // Gives the text size at which the heading is 800 units wide: measure divides 800 × 100 by
        // the text's width at size 100, so a width of 1000 gives 80.
        var r = GlTouchTarget.textMeasurer.measure(moreGames, typeface, 800f)
        // Caps the fitted size at fontScale, so a short heading keeps the normal size and only a
        // long one shrinks.
        r = minOf(fontScale, r)
        this.moreGamesLabel = createLabel(moreGames, r, typeface)

        val loader = HouseAd.create(context)
        // flag records that at least one entry was built; flag2 records that at least one built
        // entry has a null link.
        var flag = false
        var flag2 = false

        // The showcase list is loaded synchronously so the layout below can use it.
        runBlocking {
            // A throw from loadAds or the loop is logged and ends loading, but entries already
            // added stay; a failure for a single asset is absorbed by createShowcase and skips
            // only that asset.
            withContext(Dispatchers.IO) {
                try {
                    val assets = loader.loadAds(context)
                    for (asset in assets) {
                        val entry = createShowcase(context, typeface, fontScale, lang, asset)
                        if (entry != null) {
                            showcases.add(entry)
                            flag = true
                            if (asset.link == null) {
                                flag2 = true
                            }
                        }
                    }
                } catch (e: Exception) {
                    AppLogger.helper.log(
                        LogLevel.WARN,
                        "HouseAdDialog",
                        "init getShowcaseContentsList $e"
                    )
                }
            }
        }

        // Stack the showcases downward: image, title, then button.
        var top = 1660f
        // Parts are separated by 30-unit gaps. Example: starting at top 1660 with a 1000×500
        // image, a title 60 high and a button 200 high gives imgH 500, imageY 1380, labelY 1070,
        // button y 910, rowHeight 860 and rowCenter 1230, and the next row starts at 770.
        for (show in showcases) {
            val b = show.bitmap
            val left = 1000f
            // Scales the image to a fixed width of 1000 while keeping its aspect ratio; the
            // arithmetic is in Float because left is a Float.
            val imgH = left * b.height / b.width
            show.imageHeight = imgH
            show.imageY = top - imgH / 2f - 30f

            val labelTop = labelHeight(show.title)
            var labelY = (show.imageY - imgH / 2f)
            labelY = labelY - labelTop / 2f - 30f
            show.labelY = labelY

            val bH = show.button.height / 2f
            val btnY = show.labelY - labelTop / 2f - bH - 30f
            show.button.y = btnY

            // The row runs from top down to 10 below the button's bottom edge; rowHeight and
            // rowCenter later size the panel drawn behind it.
            val totalH = top - (btnY - bH - 10)
            show.rowHeight = totalH
            show.rowCenter = top - totalH / 2f
            top = btnY - bH - 10 - 30f
        }

        // Combined height of all rows; it is 0 when no entry loaded.
        val contentsHeight = 1660f - top

        // Passes the content top, a bottom value of 100 and the stacked height to the base class's
        // layoutContent.
        layoutDialog(1660f, 100f, contentsHeight)

        // The loader is ready only when some entry loaded, some loaded entry has a null link, and
        // the loader's own shouldShow holds.
        loader.ready = flag && flag2 && loader.shouldShow

        loader.showFlag = flag

        // saveState runs in a new Default-dispatcher scope and is not awaited, so the constructor
        // can return before the state is saved.
        CoroutineScope(Dispatchers.Default).launch {
            loader.saveState()
        }

        backButton.scale = 0.8f
        // The close button is added first, then each entry's button in showcase order.
        addSprite(backButton)

        for (e in showcases) {
            addSprite(e.button)
        }
    }

    // the parts under the names the dialog screen gives them
    val entries get() = showcases
    /**
     * closeButton and referrer, like entries, return the objects the dialog itself uses and not
     * copies.
     */
    val closeButton get() = backButton
    val referrer get() = dialogType

    /**
     * Same as setDialogType, under the name used when opening.
     */
    fun open(referrer: DialogType) = setDialogType(referrer)

    /**
     * Records the referrer, runs the base class's prepare, puts fade alpha back to full and
     * anchors the dialog to the bottom.
     */
    fun setDialogType(type: DialogType) {
        this.dialogType = type
        prepare()

        fade.alpha = 1.0f

        setAnchor(Destination.BOTTOM)
    }

    /**
     * After the base textures reload, each entry bitmap whose loaded flag is set is uploaded
     * again; getAndSet clears the flag atomically, so a pending bitmap is handled once for each
     * time the flag is set.
     */
    override fun reloadTextures(context: Context, gl: GL10) {
        super.reloadTextures(context, gl)

        for (show in showcases) {
            val b = show.bitmap
            if (b.loaded.getAndSet(false)) {
                // The old texture name is deleted and source zeroed before uploading, so a
                // recycled or already cleared bitmap leaves source at 0.
                GlRenderer.deleteTexture(gl, b.source)
                b.source = 0

                // Holds the holder's monitor while reading and clearing bitmap, so code that also
                // synchronizes on the holder sees either the old reference or null; clearing it
                // keeps only the GL texture.
                synchronized(b) {
                    if (b.bitmap != null) {
                        if (!b.bitmap!!.isRecycled()) {
                            b.source = GlRenderer.upload(gl, b.bitmap!!)
                        }
                        b.bitmap = null
                    }
                }
            }
        }
    }

    /**
     * Refreshes the heading, then resets each entry's bitmap through setBitmap with its own loader
     * and size; a failed reset is logged and that entry's title and button labels are still
     * refreshed.
     */
    override fun release() {
        moreGamesLabel.release()

        for (show in showcases) {
            val b = show.bitmap

            try {
                b.load(b.loader, b.width, b.height)
            } catch (e: Exception) {
                b.logWarning("reset $e")
            }
            show.title.release()

            show.scroll.release()
        }
    }

    /**
     * Treats back like tapping the close button and reports the event as consumed.
     */
    override fun onBackPressed() : Boolean {
        pressSprite(backButton)

        return true
    }

    public override fun draw(gl: GL10) {
        super.draw(gl)

        // Blending with ONE for the source suits colours already multiplied by alpha; blending is
        // switched off again at the end of draw.
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA)

        val side = 120.00001f

        // Draws the icon left of the heading, then the heading centred at x 660 on the same line.
        drawIcon(gl, 140f, 1780f, side, side, Assets.common.textureId, Assets.common.moreGamesIcon, 1f, 1f, 1f, 1f)
        drawLabel(
            gl,
            moreGamesLabel,
            660f,
            1780f,
            Anchor.CENTER,
            0f,
            1f,
            1f,
            1f,
            1f
        )

        drawSprite(gl, backButton, 1f, 0.2f, 0.2f, Assets.common.textureId, 0, 0.7f)

        for (e in showcases) {
            val centerX = e.button.x

            val centerY = e.rowCenter

            val totalHeight = e.rowHeight

            val g1 = gl

            // The panel is 1060 wide, centred on the button's x, and spans the row height with
            // 70-unit corner pieces. For centre x 640, row centre 1230 and height 860, the columns
            // split at 110, 180, 1100 and 1170 and the rows at 1660, 1590, 870 and 800.
            val x0 = centerX - 1060f / 2

            val y0 = centerY + totalHeight / 2

            val size = 70f

            // Panel opacity follows the fade, scaled down to 40 percent.
            val a = fade.alpha * 0.4f

            // Nine-patch panel behind the showcase
            drawPatch(g1, x0, y0, x0 + size, y0 - size, Assets.common.textureId, Assets.common.panelTopLeft, 1f, 1f, 1f, a)

            val g2 = gl

            val x1 = x0 + size

            val x2 = centerX + 1060f / 2 - size

            drawPatch(g2, x1, y0, x2, y0 - size, Assets.common.textureId, Assets.common.panelTop, 1f, 1f, 1f, a)

            val g3 = gl

            val x3 = centerX + 1060f / 2

            drawPatch(g3, x2, y0, x3, y0 - size, Assets.common.textureId, Assets.common.panelTopRight, 1f, 1f, 1f, a)

            val g4 = gl

            val y1 = y0 - size

            val y2 = centerY - totalHeight / 2 + size

            drawPatch(g4, x0, y1, x0 + size, y2, Assets.common.textureId, Assets.common.panelLeft, 1f, 1f, 1f, a)

            val g5 = gl

            drawPatch(g5, x0 + size, y1, x2, y2, Assets.common.textureId, Assets.common.panelCenter, 1f, 1f, 1f, a)

            val g6 = gl

            drawPatch(g6, x2, y1, x3, y2, Assets.common.textureId, Assets.common.panelRight, 1f, 1f, 1f, a)

            val g7 = gl

            val y3 = centerY - totalHeight / 2

            drawPatch(g7, x0, y2, x0 + size, y3, Assets.common.textureId, Assets.common.panelBottomLeft, 1f, 1f, 1f, a)

            val g8 = gl

            val x4 = x0 + size

            drawPatch(g8, x4, y2, x2, y3, Assets.common.textureId, Assets.common.panelBottom, 1f, 1f, 1f, a)

            val g9 = gl

            drawPatch(g9, x2, y2, x3, y3, Assets.common.textureId, Assets.common.panelBottomRight, 1f, 1f, 1f, a)

            val bitmap = e.bitmap
            val g10 = gl
            // The image and title use the button's unmirrored x; the image colour is scaled by
            // brightness, which reads AppSettings.textShade.
            val brightness = AppSettings.current.brightness
            drawBitmap(
                g10,
                e.button.x,
                e.imageY,
                1000f,
                e.imageHeight,
                bitmap.source,
                0,
                0,
                bitmap.width,
                bitmap.height,
                brightness * 1f,
                brightness * 1f,
                brightness * 1f,
                1f
            )

            drawText(gl, e.title, e.button.x, e.labelY, Anchor.CENTER, HAlign.CENTER, 0f, 1f, 1f, 1f, 1f)

            // Three-part button: base layer tinted by the settings colour, then the effect layer
            val button = e.button
            val settings = AppSettings.current
            val common = Assets.common
            if (button.visible) {
                // x is flipped across the dialog's width only when mirroring is supported, active, and
                // allowed for this sprite.
                val buttonX = if (ScreenMirror.supported && mirrored && button.mirrorable) width - button.x else button.x
                // tint is always 1, so shade equals the button's alpha.
                val shade = button.tint * button.alpha
                val buttonWidth = button.scaledWidth()
                val buttonHeight = button.scaledHeight()
                val left = buttonX - buttonWidth / 2f
                val bottom = button.y - buttonHeight / 2f
                val right = left + buttonWidth
                val top = bottom + buttonHeight
                // Each end cap is a third of the button height wide, so a 200-high button gets
                // caps about 66.7 wide and the middle part stretches between them.
                val edge = buttonHeight * 0.33333334f
                val innerLeft = left + edge
                val innerRight = right - edge
                // The base layer takes its colour from settings scaled by shade, and the effect
                // layer drawn after it uses plain grey shade; pressed selects the On textures for
                // both layers.
                val red = settings.buttonRed * shade
                val green = settings.buttonGreen * shade
                val blue = settings.buttonBlue * shade
                val partL = if (button.pressed) common.buttonOnL else common.buttonOffL
                val partM = if (button.pressed) common.buttonOnM else common.buttonOffM
                val partR = if (button.pressed) common.buttonOnR else common.buttonOffR
                val efxL = if (button.pressed) common.buttonOnEfxL else common.buttonOffEfxL
                val efxM = if (button.pressed) common.buttonOnEfxM else common.buttonOffEfxM
                val efxR = if (button.pressed) common.buttonOnEfxR else common.buttonOffEfxR
                drawQuad(gl, left, top, innerLeft, bottom, common.textureId, partL, red, green, blue, fade.alpha)
                drawQuad(gl, innerLeft, top, innerRight, bottom, common.textureId, partM, red, green, blue, fade.alpha)
                drawQuad(gl, innerRight, top, right, bottom, common.textureId, partR, red, green, blue, fade.alpha)
                drawQuad(gl, left, top, innerLeft, bottom, common.textureId, efxL, shade, shade, shade, fade.alpha)
                drawQuad(gl, innerLeft, top, innerRight, bottom, common.textureId, efxM, shade, shade, shade, fade.alpha)
                drawQuad(gl, innerRight, top, right, bottom, common.textureId, efxR, shade, shade, shade, fade.alpha)
            }

            // textOffset shifts the label vertically by a fraction of the button height; the
            // label's alpha stays 1 while its grey level includes brightness.
            val offset = textOffset(button)
            val textTint = 1f * AppSettings.current.brightness
            if (button.visible) {
                val textX = if (ScreenMirror.supported && mirrored && button.mirrorable) width - button.x else button.x
                val textWidth = button.contentWidth()
                val textHeight = button.contentHeight()
                val textY = (offset + 0f) * textHeight + button.y
                val textShade = button.tint * button.alpha * textTint
                drawString(
                    gl,
                    e.scroll,
                    0f * textWidth + textX,
                    textY,
                    textWidth,
                    textHeight,
                    Anchor.CENTER,
                    0f,
                    textShade,
                    textShade,
                    textShade,
                    1f
                )
            }
        }

        // Draws the scroll bar at x 1210, 10 wide, after all rows.
        drawFrame(gl, 1210f, 10f, 1f, 1f, 1f, 1f)

        gl.glDisable(GL10.GL_BLEND)
    }

    /**
     * Builds one entry for an asset, or returns null when the bitmap holder is not ready or any
     * step throws.
     */
    private fun createShowcase(context: Context, typeface: Typeface, fontScale: Float, lang: Language, asset: AssetLoader) : ShowcaseEntry? {
        try {
            // The loader reads the asset's image file from the app's files directory and throws if
            // the file is missing or cannot be decoded; use closes the stream in either case.
            val bitmap = BitmapHolder(runnable@ {
                val dir = context.filesDir
                val byName = FileLocator(dir, asset.imageFile)

                if (!byName.exists()) {
                    throw FileNotFoundException("file not found: $byName")
                }
                FileInputStream(byName).use { iStream ->
                    val decodeStream = BitmapFactory.decodeStream(iStream)
                    if (decodeStream == null) {
                        throw IOException("The image data could not be decoded. $byName")
                    }
                    return@runnable decodeStream
                }
            }, asset.imageWidth, asset.imageHeight)
            if (bitmap.ready) {
                val title = createText(
                    asset.title,
                    fontScale * 0.65f,
                    typeface,
                    lang.info,
                    HorizontalAlign.LEFT,
                    1000f,
                    1f
                )

                val button = Sprite(640f, 0f, 1040f, 200f)

                // The button shows app_play when the package has a launch intent, that is, it is
                // installed and launchable, and app_go_play_store otherwise.
                val str =
                    if (context.packageManager.getLaunchIntentForPackage(asset.packageName) != null) {
                        getString(R.string.app_play)
                    } else {
                        getString(R.string.app_go_play_store)
                    }
                val scroll = createScroll(str, fontScale * 0.8f, typeface)

                return ShowcaseEntry(asset, bitmap, title, button, scroll)
            }
            return null
        } catch (e: Exception) {
            AppLogger.helper.log(LogLevel.WARN, "HouseAdDialog", "getShowcase() $e")
            return null
        }
    }
}

// The framework's members under the names this dialog calls them.

private val Assets.common get() = Assets.COMMON
/**
 * AppSettings members are read from the object itself, so current is AppSettings and brightness is
 * its textShade.
 */
private val AppSettings.current get() = AppSettings
private val AppSettings.brightness get() = textShade
private val LogHelper.helper get() = this
private fun LogHelper.log(level: LogLevel, tag: String, message: String) = log2(level, tag, message)
private val GlTouchTarget.Companion.textMeasurer get() = GlRenderer
/**
 * Scales the target width by 100 over the text's width at size 100, giving the size at which the
 * text is exactly that wide.
 */
private fun GlRenderer.measure(text: String, typeface: Typeface, width: Float) = width * 100f / textWidth(text, 100f, typeface)
private fun GlTouchTarget.labelHeight(label: TextLabel) = textHeight(label)
private fun GlTouchTarget.layoutDialog(top: Float, bottom: Float, height: Float) = layoutContent(top, bottom, height)
private fun GlTouchTarget.createScroll(text: String, size: Float, typeface: Typeface) = createLabel(text, size, typeface)
private fun GlTouchTarget.drawPatch(gl: GL10, l: Float, t: Float, r: Float, b: Float, texId: Int, tex: Texture, red: Float, green: Float, blue: Float, a: Float) =
    drawQuad(gl, l, t, r, b, texId, tex, red, green, blue, a)
private fun GlTouchTarget.drawString(gl: GL10, label: TextLabel, x: Float, y: Float, w: Float, h: Float, anchor: Anchor, z: Float, r: Float, g: Float, b: Float, a: Float) =
    drawLabel(gl, label, x, y, anchor, z, r, g, b, a)
private fun GlTouchTarget.drawFrame(gl: GL10, x: Float, w: Float, r: Float, g: Float, b: Float, a: Float) = drawScrollBar(gl, x, w, r, g, b, a)
private val GlTouchTarget.mirrored get() = ScreenMirror.isRtl
/**
 * These always return true or 1, so mirroring depends only on ScreenMirror.isRtl and tint never
 * dims a button.
 */
private val ScreenMirror.Companion.supported get() = true
private val BaseSprite.mirrorable get() = true
private val BaseSprite.tint get() = 1f
private fun BaseSprite.scaledWidth() = displayWidth
private fun BaseSprite.scaledHeight() = displayHeight
private fun BaseSprite.contentWidth() = displayWidth
private fun BaseSprite.contentHeight() = displayHeight
/**
 * load maps to setBitmap, and release maps to refresh.
 */
private fun BitmapHolder.load(loader: () -> android.graphics.Bitmap, w: Int, h: Int) = setBitmap(loader, w, h)
private fun TextLabel.release() = refresh()
/**
 * An entry's parts and layout values live in DialogLayout's own members. The var extensions
 * delegate to property references, so imageHeight is stored in offsetX, imageY in offsetY, labelY
 * in width, rowHeight in height and rowCenter in alpha.
 */
private val ShowcaseEntry.asset get() = assets
private val ShowcaseEntry.bitmap get() = font
private val ShowcaseEntry.title get() = layout
private val ShowcaseEntry.button get() = bounds
private val ShowcaseEntry.scroll get() = style
private var ShowcaseEntry.imageHeight by ShowcaseEntry::offsetX
private var ShowcaseEntry.imageY by ShowcaseEntry::offsetY
private var ShowcaseEntry.labelY by ShowcaseEntry::width
private var ShowcaseEntry.rowHeight by ShowcaseEntry::height
private var ShowcaseEntry.rowCenter by ShowcaseEntry::alpha
