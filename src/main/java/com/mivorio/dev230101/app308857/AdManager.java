package com.mivorio.dev230101.app308857;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service: no ad network. loadBanner puts a plain placeholder in the ad
 * container and refresh does nothing, so the screen's ad calls run.
 */
final class AdManager {

    private AdManager() {
    }

    static void loadBanner(Activity activity, LinearLayout container) {
        // Does nothing for a null container. A container that already has a child keeps it, so
        // repeated calls add only one placeholder.
        if (container == null || container.getChildCount() > 0) {
            return;
        }
        TextView placeholder = new TextView(activity);
        placeholder.setText(R.string.ad_stand_in);
        placeholder.setGravity(Gravity.CENTER);
        container.addView(placeholder);
    }

    static void refresh() {
    }
}
