package app.support2

import android.content.Context
import android.widget.Toast

/**
 * Shows [text] as a toast of [duration] (Toast.LENGTH_SHORT or LENGTH_LONG); posted to the main
 * looper by the ad networks.
 */
class ProgressMessageRunnable(
    private val context: Context,
    private val text: String,
    private val duration: Int = Toast.LENGTH_SHORT
) : Runnable {
    override fun run() {
        Toast.makeText(context, text, duration).show()
    }
}
