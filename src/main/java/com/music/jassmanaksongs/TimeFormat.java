/*
 * Turns a millisecond count into minutes and seconds text.
 */
package com.music.jassmanaksongs;

import java.util.Locale;

public final class TimeFormat
{
    private TimeFormat()
    {
    }

    /**
     * Milliseconds as "m:ss". A negative time gives "0:00".
     */
    public static String format(int ms)
    {
        if (ms < 0)
        {
            ms = 0;
        }

        int totalSeconds = ms / 1000;

        // The partial second is dropped: 125999 ms gives 125 s, "2:05". Minutes are not capped, so
        // an hour shows as "60:00".
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
