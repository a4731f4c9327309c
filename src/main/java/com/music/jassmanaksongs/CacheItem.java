package com.music.jassmanaksongs;

/**
 * One entry of the download cache, keyed by the track's address in an AudioCacheMap.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    // True while the downloaded file is kept at path
    public boolean saved;
    // The downloaded file's name inside the cache directory
    public String filename = "";
    public String path = "";
    public int progress;
    public CacheState status = CacheState.NONE;

    /**
     * One shared item standing for "no entry"; read it, never change it.
     */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
