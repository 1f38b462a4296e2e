/*
 * Singleton preference store named reviewSetting whose error listener sends load and save failures
 * to AppLogger.
 */
package app.screen

import app.log.LogLevel
import app.prefs.AbstractSharedPref
import com.talderix.MyException
import com.talderix.firebase.AppLogger

object ReviewSettingPref : AbstractSharedPref(
    "reviewSetting",
    object : AbstractSharedPref.ErrorListener {
        /**
         * A load error gets a verbose tagged log line plus a report of the original exception; a
         * save failure instead builds a new MyException that carries the key and value.
         */
        override fun onLoadError(e: Exception, key: String?) {
            val message = "reviewSetting load failed. key:$key"
            AppLogger.logTagged(LogLevel.VERBOSE, "Logging", message)
            AppLogger.reportSolo(e)
        }
        override fun onSaveFailed(key: String?, value: Any?) {
            AppLogger.reportSolo(MyException(
                "reviewSetting save failed. key:$key contents:$value"
            ))
        }
    }
) {

}
