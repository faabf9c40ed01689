/*
 * Reads the application label's resource id from the application info, then resolves that id to
 * text. Callers pass the result of the first method into the second.
 */
package com.brineno.savvydev;

import android.content.Context;

/**
 * The app's name, as the manifest's application label gives it.
 */
public final class AppInfo {

    /**
     * Returns the string resource id of the application label.
     */
    public static int getAppLabel(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * Returns the text of a label resource from getAppLabel.
     */
    public static String getAppName(Context context, int labelRes) {
        return context.getString(labelRes);
    }
}
