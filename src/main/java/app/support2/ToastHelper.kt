/*
 * Shows messages with the platform Toast for API 30 and above, keeping shared state that
 * ToastHiddenCallback reads; enqueue numbers each request and posts a ToastRunnable to the main
 * thread.
 */
package app.support2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

object ToastHelper {
    val impl = ToastPresenter()

    class ToastPresenter : ToastDisplay {
        override fun cancel() { currentToast?.cancel() }
        override fun replaceAndShow(context: Context, text: String) {
            cancel()
            Toast.makeText(context, text, Toast.LENGTH_LONG).show()
        }
        override fun showQueued(context: Context, text: String) = enqueue(context, text, Toast.LENGTH_LONG)
        override fun showResource(context: Context, resId: Int) = enqueue(context, context.getString(resId), Toast.LENGTH_LONG)

        fun enqueue(context: Context, text: String, duration: Int) {
            // ToastHiddenCallback compares against this latest id, so only the most recent toast
            // clears currentText.
            val toastId = ++toastCount
            Handler(Looper.getMainLooper()).post(ToastRunnable(text, context, duration, this, toastId))
        }
    }

    var currentText = ""
    var currentToast: Toast? = null
    var toastCount = 0
}
