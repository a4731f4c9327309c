/*
 * Declares the cache operations a client may call, each addressed by a track's address string,
 * which is the key a Playlist item's uri supplies; the setters take that key plus the progress,
 * status or flag to store, and StatusListener receives a key together with its new CacheState.
 */
package com.music.jassmanaksongs;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its clients about the download cache.
 */
public interface CacheServiceHolder
{
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isDownloaded(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadWithDefaults(String key);

    String getItemPath(String key);

    boolean deleteCachedFile(String key);

    String getCacheDirectory();

    String getItemName(String key);

    void setProgress(String key, int value);

    void setProgressAndStatus(String key, int value, CacheItem.CacheState status);

    void setStatus(String key, CacheItem.CacheState status);

    void setDownloaded(String key, boolean value);
}
