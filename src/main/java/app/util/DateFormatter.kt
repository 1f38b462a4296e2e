package app.util

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone

/**
 * Small shared helpers: UTC dates, stack-trace text, one Random, and window flags.
 */
object DateFormatter {
    @JvmField
    val separator: String = System.lineSeparator()

    const val RESPONSE_FOR_2_PREFIX = "\n"

    @JvmStatic
    val random = Random()

    /** UTC date and time of [millis], e.g. "2024-01-31 23:59:59". */
    @JvmStatic
    fun format(millis: Long): String {
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date(millis))
    }

    /** Date and time of [millis] in [zone], e.g. "2024-01-31 23:59:59". */
    @JvmStatic
    fun formatDate(zone: TimeZone, millis: Long): String {
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        f.timeZone = zone
        return f.format(Date(millis))
    }

    /** [text] cut to at most [max] characters, ending in "..." when [ellipsis] is set. */
    @JvmStatic
    fun abbreviate(text: String, max: Int, ellipsis: Boolean): String =
        if (text.length <= max) text
        else if (ellipsis) (text.take((max - 3).coerceAtLeast(0)) + "...").take(max)
        else text.take(max)

    /** A duration in milliseconds as hours, minutes and seconds, e.g. "1:02:03". */
    @JvmStatic
    fun formatDuration(locale: Locale, millis: Long): String {
        val s = millis / 1000
        return String.format(locale, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    }

    /** The throwable with its stack trace. */
    @JvmStatic
    fun format(e: Throwable): String = stackTrace(e)

    @JvmStatic
    fun stackTrace(e: Throwable?): String {
        e ?: return "null"
        val sw = StringWriter()
        e.printStackTrace(PrintWriter(sw))
        return sw.toString()
    }

    /** Hides the soft keyboard from the activity's focused view. */
    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: return
        (activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Full screen with hidden system bars, as the game's GL views expect. */
    @JvmStatic
    fun applyWindowSettings(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT >= 19) {
            activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        }
    }
}
