/*
 * Saves one in-memory cache map into the app's private files, handling the queued requests one at
 * a time on the IntentService worker thread. onStartCommand puts the service in the foreground
 * before each request is queued, onHandleIntent looks the map up by file name, writes it and
 * reports the outcome, and onDestroy removes the notification when the service stops. The
 * broadcast carries the request's own extras, so a receiver can match the result to the file it
 * asked for.
 */
package com.music.jassmanaksongs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files and broadcasts SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * This differs from the updater's notification id, so each service keeps a foreground
     * notification of its own.
     */
    private static final int NOTIFICATION_ID = 469101;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the cache's worker services, on AudioCacheService's channel.
     */
    static Notification createNotification(Context context, int titleId)
    {
        // With setOnlyAlertOnce, posting this notification again under the same id does not alert
        // the user a second time.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(titleId))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs for every start command and before super queues the intent, so the service is
        // already in the foreground when the write begins.
        startForeground(NOTIFICATION_ID, createNotification(this, R.string.cache_saving));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.music.jassmanaksongs.extra.FILENAME");
        // When no map is registered under this name there is nothing to write, and the result
        // stays ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null)
        {
            try
            {
                map.save(this, filename);
                result = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent("com.music.jassmanaksongs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy()
    {
        // Passing true also removes the notification, not just the foreground status.
        stopForeground(true);
        super.onDestroy();
    }
}
