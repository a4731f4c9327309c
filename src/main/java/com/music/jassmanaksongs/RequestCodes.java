package com.music.jassmanaksongs;

/**
 * Hands out increasing request codes, so no two PendingIntents of this process share one.
 */
public final class RequestCodes
{
    private static int last;

    private RequestCodes()
    {
    }

    public static synchronized int next()
    {
        return ++last;
    }
}
