package com.mivorio.dev230101.app308857;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the screens listed in the activity_000_classes array.
 */
final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The manifest label of the screen at activityIndex in activity_000_classes; empty for an
     * index outside the array or a screen the manifest does not declare.
     */
    static String getTitle(Context context, int activityIndex) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // An index outside the array gives an empty title rather than an out-of-bounds exception.
        if (activityIndex < 0 || activityIndex >= classNames.length) {
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        // The array holds names relative to the package, so the package name is put in front:
        // "Main" becomes "<package>.Main".
        ComponentName componentName = new ComponentName(context, context.getPackageName() + "." + classNames[activityIndex]);
        try {
            return packageManager.getActivityInfo(componentName, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException ex) {
            return "";
        }
    }
}
