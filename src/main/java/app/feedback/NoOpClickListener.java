/*
 * A click listener whose onClick does nothing, shared through the single INSTANCE.
 */
package app.feedback;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {

    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    @Override
    public final void onClick(final View view) {
    }
}
