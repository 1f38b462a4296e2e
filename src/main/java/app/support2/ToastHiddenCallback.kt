/*
 * Clears ToastHelper's currentText when a toast hides, but only if no newer toast was enqueued
 * since this one.
 */
package app.support2

import android.widget.Toast

internal class ToastHiddenCallback(private val toastId: Int) : Toast.Callback() {
    override fun onToastHidden() {
        super.onToastHidden()
        if (ToastHelper.toastCount == toastId) ToastHelper.currentText = ""
    }
}
