/*
 * Shows the consent warning while the email box is checked and the consent box is not, and hides
 * it otherwise. It reads both boxes' current state instead of the changed button or its new value,
 * so one instance can be attached to both boxes.
 */
package app.feedback;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talderix.easysudokupro.R;

public final class CheckedVisibilityListener implements CompoundButton.OnCheckedChangeListener {

    public final CheckBox emailCheckBox;
    public final CheckBox consentCheckBox;
    public final TextView consentError;
    public final LinearLayout consentContainer;

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, final boolean checked) {
        int n = 1;
        if (emailCheckBox.isChecked() && !consentCheckBox.isChecked()) {
            n = 0;
        }
        // 8 is View.GONE and 0 is View.VISIBLE, so the error text appears and the warning
        // background is used only when n is 0.
        consentError.setVisibility((n != 0) ? 8 : 0);
        consentContainer.setBackgroundResource((n != 0) ? R.drawable.rounded_corner : R.drawable.rounded_corner_warn);
    }

    public CheckedVisibilityListener(CheckBox emailCheckBox, CheckBox consentCheckBox, TextView consentError, LinearLayout consentContainer) {
        this.emailCheckBox = emailCheckBox;
        this.consentCheckBox = consentCheckBox;
        this.consentError = consentError;
        this.consentContainer = consentContainer;
    }
}
