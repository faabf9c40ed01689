/*
 * Matches the running activity's class against the top-screen names by putting the package name in
 * front of each entry. It also turns an entry back into the label that its manifest declaration
 * gives. MainActivity uses the label lookup to title its list rows.
 */
package com.brineno.savvydev;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Finds a screen's place among the app's top screens (R.array.activity_000_classes, class names
 * relative to the package) and the title it has there.
 */
public final class LayoutHelper {

    /**
     * Returns the position of the given screen's class in R.array.activity_000_classes, or -1
     * when it is not a top screen.
     */
    public static int getLayoutStyle(Context context) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        String prefix = context.getPackageName() + ".";
        for (int n = 0; n < classNames.length; n++) {
            // An entry X matches only a class named exactly packageName.X; the first matching
            // entry wins.
            if (context.getClass().getName().equals(prefix + classNames[n]))
                return n;
        }
        return -1;
    }

    /**
     * Returns the title of the top screen at the given position: its activity label in the
     * manifest, or its class name if the manifest does not declare it.
     */
    public static String getActivityLabel(Context context, int index) {
        // index must lie inside the array, or the array access throws.
        String className = context.getResources().getStringArray(R.array.activity_000_classes)[index];
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getActivityInfo(new ComponentName(context.getPackageName(),
                    context.getPackageName() + "." + className), 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to the bare entry, without the package prefix.
            return className;
        }
    }
}
