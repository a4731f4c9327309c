package com.music.jassmanaksongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from a context's theme.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource id the theme attribute points to, or 0 when the theme does not set it.
     */
    public static int getResourceId(Context context, int attr)
    {
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{attr});

        try
        {
            return typedArray.getResourceId(0, 0);
        }
        finally
        {
            typedArray.recycle();
        }
    }

    public static Context wrapTheme(Context context, int themeRes)
    {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getPrimaryTextColor(Context context)
    {
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    public static int getSecondaryTextColor(Context context, int fallback)
    {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The colour of a theme attribute (the default colour of a colour state list), black when
     * the theme does not set it.
     */
    public static int getColor(Context context, int attr)
    {
        return getColor(context, attr, Color.BLACK);
    }

    private static int getColor(Context context, int attr, int fallback)
    {
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{attr});

        try
        {
            return typedArray.getColor(0, fallback);
        }
        finally
        {
            typedArray.recycle();
        }
    }
}
