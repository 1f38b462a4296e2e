package app.support2

import android.content.Context
import toast.CustomToast

/** On the main thread: shows text in a CustomToast and notes it as the current one. */
internal class SnackbarRunnable(
    private val text: String,
    private val context: Context,
    private val duration: Int,
    private val toastId: Int
) : Runnable {
    override fun run() {
        SnackbarHelper.currentSnackbar?.cancel()
        val toast = CustomToast.make(context, text, duration)
        CustomToastView(toast, toastId, context)
        SnackbarHelper.currentSnackbar = toast
        SnackbarHelper.currentText = text
        toast.toast.show()
    }
}
