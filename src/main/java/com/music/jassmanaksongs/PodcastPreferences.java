package com.music.jassmanaksongs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences, kept in the default shared preferences.
 */
public final class PodcastPreferences
{
    private static final String STREAM_MODE = "stream_mode";

    private PodcastPreferences()
    {
    }

    /**
     * The stored stream mode; STREAM when none is stored or the stored name is unknown.
     */
    public static StreamMode getStreamMode(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(STREAM_MODE, null);

        if (name != null)
        {
            try
            {
                return StreamMode.valueOf(name);
            }
            catch (IllegalArgumentException e)
            {
                // Unknown name: the default below
            }
        }

        return StreamMode.STREAM;
    }
}
