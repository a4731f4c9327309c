package com.music.jassmanaksongs;

import android.content.Context;

/**
 * App-wide lookups over the activity class list (R.array.activity_000_classes).
 */
public final class AppUtils
{
    private AppUtils()
    {
    }

    /**
     * The title of the activity at this index of the class list: the string resource
     * "<class name>_activity_title". Falls back to the app's label when the index or the string
     * is missing.
     */
    public static String getActivityTitle(Context context, int index)
    {
        String[] activityClasses = context.getResources().getStringArray(R.array.activity_000_classes);

        if (index >= 0 && index < activityClasses.length)
        {
            int titleResId = context.getResources().getIdentifier(activityClasses[index] + "_activity_title", "string", context.getPackageName());

            if (titleResId != 0)
            {
                return context.getString(titleResId);
            }
        }

        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
