/*
 * Wraps a CustomToast's view in a FrameLayout so that SnackbarHelper's currentText is cleared when
 * the toast leaves the window.
 */
package app.support2

import android.content.Context
import android.widget.FrameLayout
import toast.CustomToast

internal class CustomToastView(customToast: CustomToast, private val toastId: Int, context: Context) : FrameLayout(context) {
    init {
        val view = customToast.view
        if (view == null) SnackbarHelper.currentText = ""
        else {
            addView(view)
            // The toast now shows this wrapper, so its detach reaches onDetachedFromWindow.
            customToast.view = this
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clears the text only if no newer toast was enqueued; e.g. toastId 3 with count 4 keeps
        // it.
        if (SnackbarHelper.count == toastId) SnackbarHelper.currentText = ""
    }
}
