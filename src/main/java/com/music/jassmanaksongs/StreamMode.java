package com.music.jassmanaksongs;

/**
 * How remote tracks are played: streamed from their address, or downloaded first.
 */
public enum StreamMode
{
    STREAM,
    DOWNLOAD
}
