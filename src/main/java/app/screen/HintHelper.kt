package app.screen

import android.widget.TextView

/**
 * Puts the text into the view; posted to the main thread.
 */
class HintHelper(private val view: TextView, private val text: String) : Runnable {
    override fun run() {
        view.text = text
    }
}
