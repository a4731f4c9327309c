package com.music.jassmanaksongs;

/**
 * Something watching the download cache. The screen only holds one and drops it on disconnect.
 */
public interface AudioCacheObserver
{
}
