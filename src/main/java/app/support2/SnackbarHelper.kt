/*
 * Shows messages through CustomToast below API 30, keeping shared state (current toast, text and
 * an enqueue counter) that CustomToastView reads.
 */
package app.support2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import toast.CustomToast

object SnackbarHelper {
    class SnackbarPresenter : ToastDisplay {
        override fun cancel() { currentSnackbar?.cancel() }
        /**
         * Shows immediately on the calling thread, without posting or changing count.
         */
        override fun replaceAndShow(context: Context, text: String) {
            cancel()
            CustomToast.make(context, text, Toast.LENGTH_LONG).toast.show()
        }
        override fun showQueued(context: Context, text: String) = enqueue(context, text, Toast.LENGTH_LONG)
        override fun showResource(context: Context, resId: Int) = enqueue(context, context.getString(resId), Toast.LENGTH_LONG)

        fun enqueue(context: Context, text: String, duration: Int) {
            // Each enqueue gets a higher id, so only the latest toast's view may clear currentText
            // when detached.
            val toastId = ++count
            // Posting to the main looper lets callers enqueue from any thread.
            Handler(Looper.getMainLooper()).post(SnackbarRunnable(text, context, duration, toastId))
        }
    }

    val impl = SnackbarPresenter()

    var currentSnackbar: CustomToast? = null
    var currentText = ""
    var count = 0
}
