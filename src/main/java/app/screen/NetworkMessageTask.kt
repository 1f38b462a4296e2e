/*
 * Callable that turns fetched message text into a TextView update, using a network-needed string
 * when the text is null or lacks requiredText, and posting the result to the main thread.
 */
package app.screen

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.talderix.easysudokupro.R

class NetworkMessageTask(
    private val requiredText: String,
    private val activity: Activity,
    private val title: String,
    private val view: TextView
) : (String?) -> Unit {
    override fun invoke(contents: String?) {
        val text = if(contents == null || !contents.contains(requiredText))
            activity.getString(R.string.app_net_is_needed_for_message, title)
        else contents
        // Posting through the main looper lets invoke be called from any thread.
        val handler = Handler(Looper.getMainLooper())
        handler.post(HintHelper(view, text))
    }

}
