/*
 * Shows or hides a group of panels as a checkbox changes. Checking it shows the title, details and
 * options panels but leaves the error and summary views as they were. Unchecking it hides all
 * five. In both cases the reset checkbox is cleared.
 */
package app.feedback;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ToggleVisibilityListener implements CompoundButton.OnCheckedChangeListener {

    public final TextView titleView;
    public final LinearLayout detailsPanel;
    public final LinearLayout optionsPanel;
    public final TextView errorView;
    public final TextView summaryView;
    public final CheckBox resetCheckBox;

    @Override
    public final void onCheckedChanged(CompoundButton checkBox, final boolean isChecked) {
        // The error and summary views are not turned back on here, so they stay hidden until other
        // code shows them.
        if (isChecked) {
            titleView.setVisibility(View.VISIBLE);
            detailsPanel.setVisibility(View.VISIBLE);
            optionsPanel.setVisibility(View.VISIBLE);
        }
        else {
            titleView.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            detailsPanel.setVisibility(View.GONE);
            summaryView.setVisibility(View.GONE);
            optionsPanel.setVisibility(View.GONE);
        }
        // This runs on every change in either direction, so the reset box never stays checked
        // across a toggle.
        resetCheckBox.setChecked(false);
    }

    public ToggleVisibilityListener(final TextView titleView, final LinearLayout detailsPanel, final LinearLayout optionsPanel, final TextView errorView, final TextView summaryView, final CheckBox resetCheckBox) {
        this.titleView = titleView;
        this.detailsPanel = detailsPanel;
        this.optionsPanel = optionsPanel;
        this.errorView = errorView;
        this.summaryView = summaryView;
        this.resetCheckBox = resetCheckBox;
    }
}
