package com.music.jassmanaksongs;

/**
 * Whether the cache may download and delete track files. This app always allows it.
 */
public final class AutoDownloadSettings
{
    private AutoDownloadSettings()
    {
    }

    public static boolean isEnabled()
    {
        return true;
    }
}
