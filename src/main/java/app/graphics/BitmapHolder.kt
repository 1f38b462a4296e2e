/*
 * Loads a bitmap from a supplier on the IO dispatcher while blocking the caller, records the
 * display size, and makes the pixels a square power-of-two bitmap before publishing them. The
 * constructor keeps the supplier in loader and runs setBitmap once; later setBitmap calls replace
 * the bitmap the same way. The bitmap and the loaded flag are handed on together for the upload.
 */
package app.graphics

import android.graphics.Bitmap
import app.log.LogLevel
import app.logging.LoggerHolder
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class BitmapHolder(
    source: () -> Bitmap,
    w: Int,
    h: Int
) {
    var ready: Boolean = false
    var width: Int = 0
    var height: Int = 0
    var sampleSize: Int = 0
    val loader: () -> Bitmap
    /** Set when a new bitmap waits to be uploaded. */
    val loaded: AtomicBoolean

    var bitmap: Bitmap? = null

    /** GL texture id of the uploaded bitmap, 0 when none. */
    var source = 0

    init {
        this.loader = source
        this.loaded = AtomicBoolean(true)
        setBitmap(source, w, h)
    }

    fun setBitmap(
        source: () -> Bitmap,
        w: Int,
        h: Int
    ) {
        // ready stays false from here until the new bitmap is stored, so readers can tell a load
        // is under way.
        ready = false
        var b = runBlocking {
            withContext(Dispatchers.IO) {
                source()
            }
        }
        // A zero in either requested dimension means the bitmap's own size is used: w=0, h=300
        // with a 500×400 bitmap gives 500×400.
        if (w == 0 || h == 0) {
            width = b.width
            height = b.height
        } else {
            width = w
            height = h
        }
        // Only the width is tested for power of two, so 256×256 passes while 256×128 or 300×300
        // are rescaled. The old bitmap is recycled once the copy exists.
        if (b.width != b.height || !isPowerOfTwo(
                value = b.width
            )
        ) {
            logWarning("bitmap size is NOT suitable. ${b.width}*${b.height}")
            val temp = GlRenderer.scaleToPowerOfTwo(b)
            b.recycle()
            b = temp
        }
        synchronized(this) {
            this.bitmap = b
        }
        loaded.set(true)
        ready = true
    }

    /**
     * Halves until it reaches 2, and fails on any odd value: 8 → 4 → 2 gives true, 12 → 6 → 3
     * gives false.
     */
    fun isPowerOfTwo(
        value: Int
    ): Boolean {
        return if (value / 2.0f == 1f) true else {
            if (value % 2 == 1) false else isPowerOfTwo(value = value / 2)
        }
    }

    fun logWarning(
        msg: String
    ) {
        val logPriority =
            LogLevel.WARN
        val tag = "UglBitmap"
        val logger = LoggerHolder.logger
        // With no logger set, the warning is dropped.
        if (logger != null) {
            logger.log(
                logPriority, tag, msg
            )
        }
    }
}
