package com.mivorio.dev230101.app308857;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the app's screens: the subclass sets its layout through the setContentView() hook, and
 * its android.widget.Toolbar (id toolbar) becomes the action bar when isToolbarEnabled().
 */
public abstract class MivorioActivity extends Activity {

    /**
     * Tells whether a screen's parent screen is one the up button can go back to.
     */
    public static class ParentHelper {

        public ParentHelper() {
        }

        /**
         * True when the activity names, in getParentClassNamesArray(), another activity of this
         * package that the manifest declares. The style name is the caller's look ("material");
         * every look reaches its parent the same way here.
         */
        public boolean isReachable(Activity activity, String style) {
            // Only this base type can list parent names.
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            String[] classNames = ((MivorioActivity) activity).getParentClassNamesArray();
            if (classNames == null) {
                return false;
            }
            String prefix = activity.getPackageName() + ".";
            for (String className : classNames) {
                String name = prefix + className;
                // A screen that names itself is skipped, so it never counts as its own parent.
                if (name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // Throws when the manifest declares no such activity. The first declared name
                    // is enough.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException ex) {
                    // Not declared in the manifest: not a reachable parent.
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass looks its views up right after this returns, so the layout is set here.
        setContentView();
        // Up is offered only when the subclass enables the toolbar and its layout has one with id
        // toolbar.
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    // In this base isParentReachable() is always false, so a subclass must
                    // override it to show the button.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Sets the subclass's layout.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * Class names, relative to the package, of the screens that can be this screen's parent.
     */
    public abstract String[] getParentClassNamesArray();

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * Called with a colour picked for the toolbar; this base picks none, so it does not call it.
     */
    protected void onToolbarSwatchReady(int color, int other) {
    }

    /**
     * Called when a delayed ad load is due; this base schedules none, so it does not call it.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
        // getActionBar() is null when there is no action bar. The window title is set either way.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        }
    }

    /**
     * Finishes the subclass's options menu. This base has no items of its own, so withBaseItems
     * adds nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean withBaseItems) {
        // Defers to Activity's default. The inflater is not used here.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up button is shown only when the parent is reachable, and goes back to it.
        if (menuItem.getItemId() == android.R.id.home) {
            // Finishing returns to the screen below in the task, which is the parent only when
            // that screen launched this one.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The object to keep across a configuration change; null keeps nothing.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
