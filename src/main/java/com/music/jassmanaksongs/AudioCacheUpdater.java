package com.music.jassmanaksongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED: marks KEY downloaded at PATH in another cache file
 * (AUDIO_CACHE_FILENAME), the registered map of that name or else the file itself, and saves the
 * file. Broadcasts SAVED, ERROR or CANCELLED echoing every extra it received. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final int NOTIFICATION_ID = 469102;

    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this, R.string.cache_updating));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.music.jassmanaksongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.music.jassmanaksongs.extra.KEY");
        String path = intent.getStringExtra("com.music.jassmanaksongs.extra.PATH");
        String result = "ERROR";
        try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
            {
                try
                {
                    map = AudioCacheMap.load(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            if (cancelled)
            {
                result = "CANCELLED";
            }
            else
            {
                map.save(this, filename);
                result = "SAVED";
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        Intent broadcast = new Intent("com.music.jassmanaksongs.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy()
    {
        // Stopped while an update runs: that update ends as CANCELLED, unsaved
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }
}
