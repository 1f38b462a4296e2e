/*
 * Opens the device's mail app with a prefilled message and reports whether one could be started;
 * also offers two logging helpers tagged Inquiry.
 */
package app.feedback

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.log.LogLevel
import app.util.DateFormatter
import com.talderix.firebase.AppLogger

object MailUtil {

    fun composeEmail(context: Context, address: Array<String>, subject: String, message: String): Boolean {
        var returnValue = true
        try {
            // SENDTO with a mailto: URI limits handlers to email apps; NEW_TASK allows starting
            // from a context that is not an activity.
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, address)
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, message)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

            // Returns false instead of throwing when no app can handle the intent; true only means
            // an app was opened, not that mail was sent.
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
            } else {
                logInfo("composeEmail() intent.resolveActivity is null.")
                returnValue = false
            }
        } catch (e: Exception) {
            logInfo("composeEmail() ${DateFormatter.stackTrace(e)}")
            returnValue = false
        }
        return returnValue
    }

    fun logVerbose(text: String) {
        AppLogger.logTagged(LogLevel.VERBOSE, "Inquiry", text)
    }

    fun logInfo(text: String) {
        AppLogger.log2(LogLevel.INFO, "Inquiry", text)
    }
}
