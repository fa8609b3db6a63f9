/*
 * Turns the application's label into a string in two steps: getLabelId reads the label's resource
 * id from the application info, and getLabel loads that string when the id is positive, otherwise
 * asking the package manager.
 */
package com.mivorio.dev794332.app950418;

import android.content.Context;

/**
 * The app's label, named in the share text when a track has none.
 */
final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's label, or 0 when the label is not a resource. */
    static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The label: the string id when it is one, else what the package manager knows. */
    static String getLabel(Context context, int id) {
        if (id > 0) return context.getString(id);
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}
