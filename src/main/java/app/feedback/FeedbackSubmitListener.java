/*
 * Checks the contact form and sends it when the user taps submit. First the e-mail address is
 * trimmed and three checks are run: an e-mail reply needs a valid address and privacy consent, and
 * every message needs non-blank feedback. Each failed check turns on its error text and warning
 * background. When all three pass, the inquiry is sent in the background by SubmitInquiryJob. If a
 * reply by e-mail was requested, the form is also posted as JSON, and a mail app is opened if that
 * post fails. Finally the time taken is checked, the keyboard is hidden and the submit area is
 * removed.
 */
package app.feedback;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talderix.AnrException;
import com.talderix.FirebaseLog;
import com.talderix.FirebaseToken;
import com.talderix.MyException;
import com.talderix.easysudokupro.R;
import com.talderix.firebase.AppLogger;
import com.talderix.firebase.FirebaseIdService;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateFormatter;
import app.web.HttpPostJson;
import app.screen.AdsManager;
import app.screen.TimeUtil;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class FeedbackSubmitListener implements View.OnClickListener {

    public final CheckBox byEmailCheckBox;
    public final EditText emailField;
    public final EditText feedbackField;
    public final TextView emailError;

    public final LinearLayout emailContainer;
    public final CheckBox privacyCheckBox;

    public final TextView privacyError;

    public final LinearLayout privacyContainer;

    public final TextView feedbackError;

    /**
     * Supplies the activity used for the stored token, the mail intent, and the keyboard and
     * window calls.
     */
    public final ContactFormView host;
    public final String caller;
    public final String contentsAppend;

    public final LinearLayout submitContainer;

    @Override
    public final void onClick(View view) {
        final FeedbackSubmitListener this0 = this;
        final ContactFormView host = this0.host;
        final String caller = this0.caller;
        final String contentsAppend = this0.contentsAppend;
        Objects.requireNonNull(host, "this$0");
        Objects.requireNonNull(caller, "$caller");
        Objects.requireNonNull(contentsAppend, "$contentsAppend");
        final boolean checked = this0.byEmailCheckBox.isChecked();
        final String text = this0.emailField.getText().toString();
        // Trim characters <= ' ' from both ends of the e-mail address
        int n = text.length() - 1;
        int i = 0;
        int j = 0;
        while (j <= n) {
            final int n2 = (i == 0) ? j : n;
            int n3;
            if (Integer.compare(text.charAt(n2), 32) <= 0) {
                n3 = 1;
            }
            else {
                n3 = 0;
            }
            if (i == 0) {
                if (n3 == 0) {
                    i = 1;
                }
                else {
                    ++j;
                }
            }
            else {
                if (n3 == 0) {
                    break;
                }
                --n;
            }
        }
        final String string = text.subSequence(j, n + 1).toString();
        final String string2 = this0.feedbackField.getText().toString();
        final boolean matches = Pattern.compile("[\\w.\\-]+@(?:[\\w\\-]+\\.)+[\\w\\-]+").matcher(string).matches();
        int n4;
        // The address is checked only when a reply by e-mail is wanted, so an unchecked box
        // accepts any text, including none.
        if (!checked || matches) {
            n4 = 1;
        }
        else {
            n4 = 0;
        }
        this0.emailError.setVisibility((n4 != 0) ? 8 : 0);
        this0.emailContainer.setBackgroundResource((n4 != 0) ? R.drawable.rounded_corner : R.drawable.rounded_corner_warn);

        int n5;
        // Privacy consent is required only for an e-mail reply, the same rule
        // CheckedVisibilityListener applies as the boxes change.
        if (!checked || this0.privacyCheckBox.isChecked()) {
            n5 = 1;
        }
        else {
            n5 = 0;
        }
        this0.privacyError.setVisibility((n5 != 0) ? 8 : 0);
        this0.privacyContainer.setBackgroundResource((n5 != 0) ? R.drawable.rounded_corner : R.drawable.rounded_corner_warn);

        // Blank feedback is always rejected, whether or not the e-mail box is checked.
        final boolean k = kotlin.text.StringsKt.isBlank(string2);
        int n6;
        if (!k) {
            n6 = 1;
        }
        else {
            n6 = 0;
        }
        this0.feedbackError.setVisibility((n6 != 0) ? 8 : 0);
        this0.feedbackField.setBackgroundResource((n6 != 0) ? R.drawable.rounded_corner : R.drawable.rounded_corner_warn);

        // All three error markers are updated before this test, so every failing field is flagged
        // in one tap rather than only the first one.
        if (n4 != 0 && n5 != 0 && n6 != 0) {
            final Activity activity = host.activity;
            Objects.requireNonNull(activity, "activity");
            Objects.requireNonNull(string, "emailAddress");
            final long nanoTime = System.nanoTime();
            final Locale us = Locale.US;
            final String format = "%012d";
            // The absolute hash of a random UUID is zero-padded to 12 digits, so a hash of 12345
            // becomes "000000012345". The same id is used by the background job, the JSON post and
            // the mail subject.
            final Object[] args = {Math.abs(UUID.randomUUID().hashCode())};
            final String format2 = String.format(us, format, Arrays.copyOf(args, 1));
            Objects.requireNonNull(format2, "java.lang.String.format(locale, format, *args)");

            // The DeveloperAccess singleton is created lazily. The instance is checked again while
            // locked on Companion, so two racing clicks cannot create two instances.
            final Object companion = DeveloperAccess.Companion;
            DeveloperAccess instance = DeveloperAccess.instance;
            if (instance == null) {
                synchronized (companion) {
                    instance = DeveloperAccess.instance;
                    if (instance == null) {
                        instance = new DeveloperAccess();
                        DeveloperAccess.instance = instance;
                    }
                }
            }
            final DeveloperAccess developerAccess = instance;
            String string3;
            // When allowed, the cache is written as "key : value" lines, and each line ends with
            // the separator that also opens the block. Any exception while doing this drops the
            // whole block to "".
            if (developerAccess.getAllowed()) {
                try {
                    final StringBuilder sb = new StringBuilder();
                    final DateFormatter companion2 = DateFormatter.INSTANCE;
                    sb.append(DateFormatter.separator);
                    final Map<Long, String> messages = developerAccess.getCache();
                    final Iterator<Map.Entry<Long, String>> iterator2 = messages.entrySet().iterator();
                    while (iterator2.hasNext()) {
                        final Map.Entry<Long, String> entry = iterator2.next();
                        final long longValue = ((Number)entry.getKey()).longValue();
                        final String value = entry.getValue();
                        sb.append(longValue);
                        sb.append(" : ");
                        sb.append(value);
                        final DateFormatter companion3 = DateFormatter.INSTANCE;
                        sb.append(DateFormatter.separator);
                    }
                    string3 = sb.toString();
                    Objects.requireNonNull(string3, "sb.toString()");
                }
                catch (Exception ex) {
                    AppLogger.LogHelper.reportSolo(ex);
                    string3 = "";
                }
            }
            else {
                string3 = "";
            }

            // j2, the caller's extra text plus any cached lines, is sent on its own as
            // codeMessage. string4 adds the quoted feedback after a separator and is used in logs
            // and in the mail body.
            final String j2 = contentsAppend + string3;
            final StringBuilder sb2 = new StringBuilder(j2);
            final DateFormatter companion4 = DateFormatter.INSTANCE;
            sb2.append(DateFormatter.separator);
            sb2.append('\"');
            sb2.append(string2);
            sb2.append('\"');
            String string4 = sb2.toString();

            final String storedToken = FirebaseIdService.getStoredToken(activity);
            final String string5 = "byEmail: " + checked + " Feedback: " + string4;
            final FirebaseToken firebaseToken = new FirebaseToken(string5);
            MailUtil.INSTANCE.logVerbose(string5);
            MailUtil.INSTANCE.logVerbose(firebaseToken.getMessage());
            AppLogger.LogHelper.reportSolo(firebaseToken);

            int n7 = 0;
            // The job runs on the IO dispatcher whether or not e-mail was chosen. onClick does not
            // wait for it, and its result does not affect the flags below.
            BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> {
                new SubmitInquiryJob(caller, j2, string2, storedToken, format2, checked).send();
                return Unit.INSTANCE;
            });
            // n7 starts at 1 and is cleared when the server answers anything but "200" or when the
            // post throws. This decides whether the mail app is needed.
            if (checked) {
                n7 = 1;
                final JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("appID", "YOUR_APP_ID");
                    jsonObject.put("callerCode", caller);
                    jsonObject.put("api", Build.VERSION.SDK_INT);
                    jsonObject.put("device", Build.MANUFACTURER + " : " + Build.DEVICE);
                    jsonObject.put("codeMessage", j2);
                    jsonObject.put("feedback", string2);
                    jsonObject.put("token", storedToken);
                    jsonObject.put("uuid", format2);
                    jsonObject.put("byEmail", true);
                    jsonObject.put("emailAddress", string);
                }
                catch (JSONException ex) {
                    MailUtil.INSTANCE.logVerbose(string5);
                    MailUtil.INSTANCE.logVerbose(firebaseToken.getMessage());
                    AppLogger.LogHelper.reportSolo(ex);
                }
                final HttpPostJson httpPostJson = new HttpPostJson("https://www.app-support.example/apps/module/feedback.php", jsonObject);
                try {
                    final String s = httpPostJson.getResponse();
                    if (!"200".equals(s)) {
                        MailUtil.INSTANCE.logVerbose(string5);
                        MailUtil.INSTANCE.logVerbose(firebaseToken.getMessage());
                        AppLogger.LogHelper.reportSolo(new FirebaseLog("response: " + s + " / json: " + jsonObject));
                        n7 = 0;
                    }
                }
                catch (Exception ex2) {
                    MailUtil.INSTANCE.logVerbose(string5);
                    MailUtil.INSTANCE.logVerbose(firebaseToken.getMessage());
                    MailUtil.INSTANCE.logVerbose("json: " + jsonObject);
                    AppLogger.LogHelper.reportSolo(ex2);
                    n7 = 0;
                }
            }

            // The time is measured from just before the id was built, and reported as
            // milliseconds.
            final long elapsedSince = TimeUtil.elapsedSince(nanoTime, 1000000L);
            final String string6 = "submit() END:" + elapsedSince + "ms";
            MailUtil.INSTANCE.logInfo(string6);
            // A submit that takes more than 5000 ms is reported as an AnrException, because all of
            // this runs inside the click handler.
            if (elapsedSince > 5000L) {
                AppLogger.LogHelper.reportSolo(new AnrException("take " + elapsedSince + "ms >5000ms " + string6));
            }
            int n9;
            // n9 is 1 when no e-mail was wanted or the JSON post succeeded. Otherwise the user is
            // asked to send the inquiry with their own mail app.
            if (n7 != 0 || !checked) {
                n9 = 1;
            }
            else {
                try {
                    final String[] show = new String[]{"support@app-support.example"};
                    final StringBuilder sb3 = new StringBuilder();
                    // The subject reads "InquiryNo:YOUR_APP_ID.<caller>.<id>", which uses the same
                    // id sent by the background job.
                    sb3.append("InquiryNo:");
                    sb3.append("YOUR_APP_ID");
                    sb3.append(".");
                    sb3.append(caller);
                    sb3.append(".");
                    sb3.append(format2);
                    final String string7 = sb3.toString();
                    final StringBuilder sb4 = new StringBuilder();
                    sb4.append(string4);
                    final DateFormatter companion5 = DateFormatter.INSTANCE;
                    sb4.append(DateFormatter.separator);
                    final DateFormatter companion6 = DateFormatter.INSTANCE;
                    sb4.append(DateFormatter.separator);
                    sb4.append("Build.API : ");
                    sb4.append(Build.VERSION.SDK_INT);
                    final DateFormatter companion7 = DateFormatter.INSTANCE;
                    sb4.append(DateFormatter.separator);
                    sb4.append("Build.MANUFACTURER : ");
                    sb4.append(Build.MANUFACTURER);
                    final DateFormatter companion8 = DateFormatter.INSTANCE;
                    sb4.append(DateFormatter.separator);
                    sb4.append("Build.DEVICE : ");
                    sb4.append(Build.DEVICE);
                    final DateFormatter companion9 = DateFormatter.INSTANCE;
                    sb4.append(DateFormatter.separator);
                    string4 = sb4.toString();
                    MailUtil.INSTANCE.logVerbose(string7);
                    MailUtil.INSTANCE.logVerbose(string4);
                    n9 = (MailUtil.INSTANCE.composeEmail(activity, show, string7, string4) ? 1 : 0);
                }
                catch (Exception ex3) {
                    final DateFormatter companion10 = DateFormatter.INSTANCE;
                    MailUtil.INSTANCE.logVerbose("viaEmail() " + DateFormatter.stackTrace(ex3));
                    n9 = 0;
                }
                final FirebaseToken firebaseToken2 = new FirebaseToken("send email intent End. " + string4);
                MailUtil.INSTANCE.logVerbose(firebaseToken2.getMessage());
                // n9 is cleared on both branches, so the thank-you message is never shown on the
                // mail path. Success is reported, and failure shows a could-not-start-mailer
                // message.
                if (n9 != 0) {
                    AppLogger.LogHelper.reportFatal(firebaseToken2);
                    n9 = 0;
                }
                else {
                    n9 = 0;
                    AdsManager.AdsActions.showForLevel(R.string.app_could_not_start_mailer);
                    AppLogger.LogHelper.reportSolo(new MyException("email intent failure. (CouldN'T start mailer) : " + string4));
                }
            }
            // The thank-you message is shown only when no e-mail was wanted or the server answered
            // "200".
            if (n9 != 0) {
                AdsManager.AdsActions.showForLevel(R.string.app_thank_you);
            }
            final DateFormatter companion11 = DateFormatter.INSTANCE;
            // Runs after every valid submit whatever the outcome: the keyboard is hidden and the
            // activity's full-screen window settings are applied again.
            DateFormatter.hideKeyboard(host.activity);
            final DateFormatter companion12 = DateFormatter.INSTANCE;
            DateFormatter.applyWindowSettings(host.activity);
            // The submit area is removed after every valid submit, including failed ones, so the
            // form cannot be sent twice. A form that fails validation leaves it visible.
            this0.submitContainer.setVisibility(8);
        }
    }

    public FeedbackSubmitListener(final CheckBox byEmailCheckBox, final EditText emailField, final EditText feedbackField, final String defaultFlag, final TextView emailError, final LinearLayout emailContainer, final CheckBox privacyCheckBox, final TextView privacyError, final LinearLayout privacyContainer, final TextView feedbackError, final ContactFormView host, final String caller, final String contentsAppend, final LinearLayout submitContainer) {
        this.byEmailCheckBox = byEmailCheckBox;
        this.emailField = emailField;
        this.feedbackField = feedbackField;
        this.emailError = emailError;
        this.emailContainer = emailContainer;
        this.privacyCheckBox = privacyCheckBox;
        this.privacyError = privacyError;
        this.privacyContainer = privacyContainer;
        this.feedbackError = feedbackError;
        this.host = host;
        this.caller = caller;
        this.contentsAppend = contentsAppend;
        this.submitContainer = submitContainer;
    }
}
