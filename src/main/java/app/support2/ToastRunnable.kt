package app.support2

import android.content.Context
import android.os.Build
import android.widget.Toast

/** On the main thread: replaces the toast shown by presenter with text and notes it as current. */
internal class ToastRunnable(
    private val text: String,
    private val context: Context,
    private val duration: Int,
    private val presenter: ToastHelper.ToastPresenter,
    private val toastId: Int
) : Runnable {
    override fun run() {
        presenter.cancel()
        val toast = Toast.makeText(context, text, duration)
        if (Build.VERSION.SDK_INT >= 30) toast.addCallback(ToastHiddenCallback(toastId))
        ToastHelper.currentToast = toast
        ToastHelper.currentText = text
        toast.show()
    }
}
