/*
 * Writes one Long to the owner's private preferences file with a synchronous commit and returns
 * whether it succeeded, sending a failure to the owner's listener or, when none is reachable, to
 * its exception log.
 */
package app.prefs

import android.content.Context
import com.talderix.sharedpref.SharedPrefException

fun commitWriteTask(
    context: Context,
    owner: AbstractSharedPref,
    key: String,
    value: Long
): Boolean {
    val sharedPref = context.getSharedPreferences(owner.prefsName, Context.MODE_PRIVATE)
    val result = sharedPref.edit().run {
        putLong(key, value)
        // commit blocks the calling thread until the write finishes, and only it returns success,
        // unlike apply.
        commit()
    }
    if(!result) {
        val listener = owner.listener?.get()
        if(listener == null) {
            owner.logException(
                SharedPrefException(
                    "save failed k:$key v:$value"
                )
            )
        } else {
            listener.onSaveFailed(key, value)
        }
    }
    return result
}
