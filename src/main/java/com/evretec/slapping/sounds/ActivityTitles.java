/*
 * Looks up the display title of one of the app's screens from class names in a string array
 * resource. It falls back to the app name for a bad index, or to the bare class name when the
 * manifest has no such activity.
 */
package com.evretec.slapping.sounds;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, by their index in activity_000_classes.
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The manifest label of the activity at that index. An index outside the array gives the app's
     * name.
     */
    static String get(final Context context, final int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return context.getString(R.string.app_name);
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            // The component's class is the package name plus a dot plus the array entry, so each
            // entry must be a class name relative to the package.
            return packageManager.getActivityInfo(new ComponentName(context.getPackageName(),
                    context.getPackageName() + "." + classes[index]), 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // An entry with no matching manifest activity is shown as its raw class name.
            return classes[index];
        }
    }
}
