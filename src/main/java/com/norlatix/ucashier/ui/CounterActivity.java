/*
 * Shows the action bar using a custom layout instead of the standard one, copies the activity's
 * title into that layout's title view, and disables the home button.
 */
package com.norlatix.ucashier.ui;

import android.app.ActionBar;
import android.widget.TextView;

import com.norlatix.common.base.BaseActivity;
import com.norlatix.ucashier.R;

public class CounterActivity extends BaseActivity {
    @Override
    protected void handleActionBar() {
        super.handleActionBar();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.show();

            // The title is read from the activity so that it can be placed into the custom view.
            CharSequence title = getTitle();

            actionBar.setCustomView(R.layout.ucashier_custom_action_bar);
            // Passing only DISPLAY_SHOW_CUSTOM replaces every other display flag, so the default
            // title and home icon are hidden.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setHomeButtonEnabled(false);

            TextView titleView = (TextView) actionBar.getCustomView().findViewById(R.id.title);
            titleView.setText(title);
        }
    }
}
