package toast

import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.Toast

/** A toast showing its text in its own view (for systems where plain toasts carry no view). */
class CustomToast private constructor(val toast: Toast) {
    @Suppress("DEPRECATION")
    var view: View?
        get() = toast.view
        set(value) {
            toast.view = value
        }

    fun cancel() = toast.cancel()

    companion object {
        @Suppress("DEPRECATION")
        fun make(context: Context, text: String, duration: Int): CustomToast {
            val toast = Toast(context)
            toast.duration = duration
            toast.view = TextView(context).apply {
                this.text = text
                setPadding(32, 16, 32, 16)
            }
            return CustomToast(toast)
        }
    }
}
