/*
 * Handles two clicks on the contact form, chosen by the action code given at construction. Action
 * 0 asks the user to pick a Google account through the host activity. Any other code opens the
 * privacy page in a browser. If either launch fails, the failure is reported and a short message
 * is shown instead.
 */
package app.feedback;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.talderix.easysudokupro.R;
import com.talderix.easysudokupro.core.App;
import com.talderix.firebase.AppLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.google.android.gms.common.AccountPicker;

import app.util.DateFormatter;
import app.log.LogLevel;
import app.screen.AdsManager;

public final class FeedbackActionListener implements View.OnClickListener {

    public final int action;
    public final ContactFormView view;

    @Override
    public final void onClick(View view) {
        // Only 0 selects the account picker; every other action value, not just 1, falls through
        // to the privacy-page branch.
        switch (action) {
            case 0:
                final ContactFormView this$0 = this.view;
                Objects.requireNonNull(this$0, "this$0");
                Activity activity = this$0.activity;
                try {
                    // The picker lists only accounts of the "com.google" type, and no account is
                    // preselected.
                    List<String> accounts = Collections.singletonList("com.google");
                    ArrayList<String> arrayList = new ArrayList<>(accounts);
                    AccountPicker.AccountChooserOptions options = new AccountPicker.AccountChooserOptions.Builder()
                            .setAllowableAccountsTypes(arrayList).setSelectedAccount(null).setAlwaysShowAccountPicker(false).build();
                    // The result comes back to the host activity's onActivityResult with request
                    // code 1012, so the activity must check for that same code.
                    activity.startActivityForResult(AccountPicker.newChooseAccountIntent(options), 1012);
                }
                catch (ActivityNotFoundException e) {
                    String trace = DateFormatter.stackTrace(e);
                    AppLogger.LogHelper.log2(LogLevel.WARN, "FeedbackView", trace);
                    AppLogger.LogHelper.reportSolo(e);
                    AdsManager.AdsActions.showForLevel(R.string.app_failed_to_get_email_address);
                }
                break;

            default:
                final ContactFormView this$02 = this.view;
                Objects.requireNonNull(this$02, "this$0");
                final String s = this$02.activity.getString(R.string.app_privacy_url);
                Objects.requireNonNull(s, "_activity.getString(R.string.app_privacy_url)");
                try {
                    final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(s));
                    // 268435456 is FLAG_ACTIVITY_NEW_TASK, which is required here because the
                    // intent is started from the application context rather than from an Activity.
                    intent.setFlags(268435456);
                    App.getInstance().startActivity(intent);
                }
                catch (Exception ex) {
                    AppLogger.LogHelper.reportSolo(ex);
                    AdsManager.AdsActions.showForLevel(R.string.app_network_unavailable);
                }
                break;
        }
    }

    public FeedbackActionListener(final ContactFormView view, final int action) {
        this.action = action;
        this.view = view;
    }
}
