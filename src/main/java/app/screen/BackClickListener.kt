package app.screen

import android.view.View
import app.feedback.ContactFormView
import app.util.DateFormatter

/**
 * The form's back button: hides the keyboard and the form, and nothing is sent.
 */
class BackClickListener(private val form: ContactFormView, private val formView: View) : View.OnClickListener {
    override fun onClick(v: View) {
        DateFormatter.hideKeyboard(form.activity)
        formView.visibility = View.GONE
        DateFormatter.applyWindowSettings(form.activity)
    }
}
