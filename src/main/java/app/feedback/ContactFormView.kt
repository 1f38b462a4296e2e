/*
 * Builds and resets the contact or feedback form inside the given activity each time setUp is
 * called. setUp looks up the form's views and renders the mail explanation as HTML. It then wires
 * the submit, back, autofill, privacy and mail-toggle listeners and attaches two text watchers
 * that show or hide warnings as the user types. Each watcher is stored as a view tag, so a
 * repeated setUp removes the old one first. The inquiry type decides which email and privacy
 * fields appear, and the last steps clear warning styles and show the panel.
 */
package app.feedback

import android.app.Activity
import android.graphics.Paint
import android.os.Build
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.screen.BackClickListener
import com.talderix.easysudokupro.R
import com.talderix.firebase.AppLogger
import java.util.regex.Pattern

/**
 * Holds only the activity; all view state lives in the activity's layout, so the same form can be
 * set up again each time it opens.
 */
class ContactFormView(@JvmField val activity: Activity) {
    /**
     * CONTACT forces mail reply on and shows the email and privacy fields; FEEDBACK hides them and
     * offers the mail checkbox instead.
     */
    enum class InquiryType {
        CONTACT, FEEDBACK
    }

    /**
     * Declared as a fun interface, so a lambda can supply setUp; its parameters mirror setUp's but
     * accept null.
     */
    fun interface InquirySubmitter {
        fun setUp(inquiryType: InquiryType?, callerCode: String?, codeMessage: String?)
    }

    /**
     * Flags the email field only while mail reply is checked and the trimmed text fails the
     * pattern; with the box unchecked any text, empty included, counts as valid.
     */
    private class EmailWatcher(
        private val checkBox: CheckBox,
        private val editText: EditText,
        private val reg: String,
        private val warnView: TextView,
        private val container: LinearLayout
    ) : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

        override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
            val isChecked: Boolean = checkBox.isChecked
            val text: String = editText.text.toString()
            var isValid = true
            val email: String = text.trim { it <= ' ' }
            val matches: Boolean = Pattern.compile(reg).matcher(email).matches()
            if (isChecked && !matches) {
                isValid = false
            }
            warnView.visibility = if (isValid) View.GONE else View.VISIBLE
            container.setBackgroundResource(if (isValid) R.drawable.rounded_corner else R.drawable.rounded_corner_warn)
        }

        override fun afterTextChanged(editable: Editable) {}
    }

    /**
     * Flags the feedback text while it is empty or whitespace only; three spaces still show the
     * warning.
     */
    private class FeedbackWatcher(
        private val editText: EditText,
        private val warnView: TextView
    ) : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

        override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
            val isValid = !editText.text.toString().isBlank()
            warnView.visibility = if (isValid) View.GONE else View.VISIBLE
            editText.setBackgroundResource(if (isValid) R.drawable.rounded_corner else R.drawable.rounded_corner_warn)
        }

        override fun afterTextChanged(editable: Editable) {}
    }

    fun setUp(inquiryType: InquiryType, callerCode: String, codeMessage: String) {
        // Lookups use !!, so a layout missing any of these ids fails at once with an exception.
        val mainView: LinearLayout = activity.findViewById(R.id.feedbackView)!!
        // An empty click listener makes the panel clickable, so taps on its blank areas stop here
        // instead of reaching views behind it.
        mainView.setOnClickListener { }
        val emailReg = "[\\w.\\-]+@(?:[\\w\\-]+\\.)+[\\w\\-]+"
        val submitButton: Button = activity.findViewById(R.id.feedbackSubmit)!!
        val submitButton2: Button = activity.findViewById(R.id.feedbackSubmit2)!!
        val sendMailExplanation: TextView = activity.findViewById(R.id.sendMailExplanation)!!
        try {
            val realEmail = "support@puzzle-studio.example"
            // Keeps the part from the @ sign onward, sign included, and wraps it in bold colored
            // HTML for insertion into the explanation string.
            val domain = realEmail.substring(realEmail.indexOf("@"))
            val sb = "<font color=\"#1A0DAB\"><b>" + domain + "</b></font>"
            var message: String = activity.getString(R.string.app_send_mail_explanation, sb)
            // Html.fromHtml treats plain newlines as spaces, so they become <br> tags to keep the
            // resource's line breaks.
            message = message.replace("\n", "<br>")
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sendMailExplanation.text = Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT or Html.FROM_HTML_MODE_LEGACY)
            } else {
                sendMailExplanation.text = Html.fromHtml(message)
            }
            sendMailExplanation.setTextIsSelectable(true)
        } catch (e: Exception) {
            // A failure while building the explanation is reported, and the rest of the form is
            // still set up.
            AppLogger.reportSolo(e)
        }
        val emailWarn: TextView = activity.findViewById(R.id.emailWarn)!!
        val emailLayout: LinearLayout = activity.findViewById(R.id.emailLayout)!!
        val emailEditText: EditText = activity.findViewById(R.id.emailEditText)!!
        val privacyWarn: TextView = activity.findViewById(R.id.privacyWarn)!!
        val privacyLayout: LinearLayout = activity.findViewById(R.id.feedbackPrivacyCheckLayout)!!
        val privacyPolicyText: TextView = activity.findViewById(R.id.privacyPolicy)!!
        privacyPolicyText.paintFlags = privacyPolicyText.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        val privacyCheck: CheckBox = activity.findViewById(R.id.feedbackPrivacyCheckBox)!!
        privacyCheck.isChecked = false
        val sendMail: CheckBox = activity.findViewById(R.id.feedbackByMailCheckBox)!!
        val feedbackWarn: TextView = activity.findViewById(R.id.feedbackWarn)!!
        val feedbackText: EditText = activity.findViewById(R.id.feedbackEditText)!!
        activity.findViewById<View>(R.id.feedbackBack)!!
            .setOnClickListener(BackClickListener(this, mainView))
        // One listener instance serves both submit buttons and gets every field and warning view,
        // plus the caller code and message passed to setUp.
        val submitListener = FeedbackSubmitListener(
            sendMail,
            emailEditText,
            feedbackText,
            emailReg,
            emailWarn,
            emailLayout,
            privacyCheck,
            privacyWarn,
            privacyLayout,
            feedbackWarn,
            this,
            callerCode,
            codeMessage,
            mainView
        )
        submitButton.setOnClickListener(submitListener)
        submitButton2.setOnClickListener(submitListener)
        (emailEditText.getTag(R.id.emailEditText) as? TextWatcher)?.let { emailEditText.removeTextChangedListener(it) }
        // The watcher from an earlier setUp, found under the view's tag, is removed first, so
        // repeated calls don't stack watchers that would each run on every keystroke.
        val emailWatcher = EmailWatcher(sendMail, emailEditText, emailReg, emailWarn, emailLayout)
        emailEditText.setTag(R.id.emailEditText, emailWatcher)
        emailEditText.addTextChangedListener(emailWatcher)
        // The autofill button and the privacy link share one listener class, told apart by the
        // integer argument.
        activity.findViewById<View>(R.id.emailAutoFill)!!
            .setOnClickListener(FeedbackActionListener(this, 0))
        privacyPolicyText.setOnClickListener(FeedbackActionListener(this, 1))
        privacyCheck.setOnCheckedChangeListener(
            CheckedVisibilityListener(
                sendMail,
                privacyCheck,
                privacyWarn,
                privacyLayout
            )
        )
        // This listener is attached before the type branch sets the mail box, so a state change
        // there reaches it.
        sendMail.setOnCheckedChangeListener(
            ToggleVisibilityListener(
                sendMailExplanation,
                emailLayout,
                privacyLayout,
                emailWarn,
                privacyWarn,
                privacyCheck
            )
        )
        (feedbackText.getTag(R.id.feedbackEditText) as? TextWatcher)?.let { feedbackText.removeTextChangedListener(it) }
        val feedbackWatcher = FeedbackWatcher(feedbackText, feedbackWarn)
        feedbackText.setTag(R.id.feedbackEditText, feedbackWatcher)
        feedbackText.addTextChangedListener(feedbackWatcher)
        val byMailLayout: View = activity.findViewById(R.id.feedbackByMailCheckLayout)!!
        // Each branch also sets visibilities directly, because assigning isChecked its current
        // value fires no change listener.
        when (inquiryType) {
            InquiryType.CONTACT -> {
                val textView: TextView = activity.findViewById(R.id.feedbackTitle)!!
                textView.setText(R.string.app_contact)
                sendMail.isChecked = true
                sendMailExplanation.visibility = View.VISIBLE
                emailLayout.visibility = View.VISIBLE
                privacyLayout.visibility = View.VISIBLE
                byMailLayout.visibility = View.GONE
                feedbackWarn.setText(R.string.app_content_of_inquiry)
                feedbackText.setHint(R.string.app_content_of_inquiry)
            }

            InquiryType.FEEDBACK -> {
                val textView2: TextView = activity.findViewById(R.id.feedbackTitle)!!
                textView2.setText(R.string.app_feedback)
                sendMail.isChecked = false
                sendMailExplanation.visibility = View.GONE
                emailLayout.visibility = View.GONE
                privacyLayout.visibility = View.GONE
                byMailLayout.visibility = View.VISIBLE
                feedbackWarn.setText(R.string.app_content_of_feedback)
                feedbackText.setHint(R.string.app_content_of_feedback)
            }
        }
        // Runs after the type branch and any listener it triggered, so each opening starts without
        // warnings or the privacy check; typed text is kept.
        emailLayout.setBackgroundResource(R.drawable.rounded_corner)
        privacyLayout.setBackgroundResource(R.drawable.rounded_corner)
        feedbackText.setBackgroundResource(R.drawable.rounded_corner)
        privacyCheck.isChecked = false
        emailWarn.visibility = View.GONE
        privacyWarn.visibility = View.GONE
        feedbackWarn.visibility = View.GONE
        mainView.visibility = View.VISIBLE
    }
}
