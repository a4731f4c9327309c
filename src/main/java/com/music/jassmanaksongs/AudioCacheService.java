/*
 * Runs an Android service that owns the active audio cache map, starts downloads of its entries,
 * and coordinates separate loader, saver, updater and downloader services through local
 * broadcasts. Requests come in as start intents handled in onStartCommand or as direct calls
 * through the bound CacheServiceHolder methods. Each request starts another service by intent, and
 * the four inner receivers registered in onCreate turn that service's result broadcasts into state
 * changes and AudioCache.broadcast.* intents. cacheMap and currentFileName name the active map;
 * loadingFileName and savingFileName hold back repeat loads and saves; pendingLoadFileName defers
 * a load until a save of the same file ends; activeDownloads and pendingDownloads keep the
 * download notification in the foreground. A static registry maps file names to maps, and
 * lastChangeTime against lastSaveTime decides when saveIfChanged starts a save.
 */
package com.music.jassmanaksongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheServiceHolder
{
    /**
     * Assigned in onCreate and used by every broadcast helper and receiver registration, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * The four receivers stay null until onCreate registers them, and onDestroy unregisters them
     * and sets them back to null; the null checks in onCreate keep each one from being registered
     * twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Outstanding download requests behind the foreground notification; raised by
     * showForegroundNotification and lowered by decrementActiveDownloads, which clamps it at 0.
     */
    private int activeDownloads;
    /**
     * Keys whose download this service is tracking. Created lazily and reset to null once empty,
     * so null simply means no pending keys.
     */
    private Set<String> pendingDownloads;

    /**
     * Name of the cache file that cacheMap belongs to. Downloads are tagged with it, and
     * downloader broadcasts are compared against it to decide whether they concern the current
     * cache.
     */
    String currentFileName = "";
    /**
     * Names of the files a loader or saver is running for. They are null until onCreate sets them
     * to "", and String.equals(null) is false, so null and "" both mean nothing is running.
     */
    private String loadingFileName, savingFileName;
    /**
     * A load asked for while the same file is being saved; the saver receiver starts it once the
     * save ends, whether it succeeded, was cancelled or failed.
     */
    private String pendingLoadFileName = "";
    /**
     * Millisecond timestamps; unsaved changes exist while lastChangeTime > lastSaveTime. Both
     * start at 0, so nothing counts as changed until the first status change or load.
     */
    private long lastSaveTime, lastChangeTime;
    private AudioCacheMap.EntryDeleteListener deleteListener = new AudioCacheMap.EntryDeleteListener()
    {
        // Called by the map when it deletes an entry's file: success becomes a DELETED broadcast
        // carrying key and path, and failure becomes an ERROR broadcast with a localized message
        // that names the path.
        @Override
        public final void onEntryDeleted(String deletedKey, String deletedPath, boolean result)
        {
            if (result) {
                broadcastDeleted(deletedKey, deletedPath);
            } else {
                String errorMsg = getString(R.string.unable_to_delete_file, deletedPath);
                broadcastErrorFor(deletedKey, errorMsg);
            }
        }
    };
    /**
     * Java runs field initializers in textual order, so deleteListener is already set here.
     * statusListener is declared further down and is still null at this point, which is why
     * onCreate and switchCache attach it later.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Static, so it is shared by every instance of the service and outlives onDestroy; maps
     * registered here can still be found after the service is gone.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Builds one builder on first use and reuses it afterwards; callers set the content text and
     * progress, then build. The channel id "audio_cache" matches the channel onCreate creates on
     * Android O and later, and setOnlyAlertOnce keeps repeated progress updates from alerting
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void showForegroundNotification(Notification notification)
    {
        // Every call here pairs with one later decrementActiveDownloads() on DOWNLOADED, CANCELLED
        // or ERROR, or in download() when nothing is queued. The notification stays in the
        // foreground until the count returns to 0.
        activeDownloads += 1;
        // Every call uses the same id, so a new download replaces the current foreground
        // notification instead of adding another. PROGRESS updates post under this id too and
        // update the same notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Example: with two downloads active, the first finish takes the count from 2 to 1 and the
     * notification stays; the second takes it to 0, which starts a save if anything changed and
     * then removes the notification. Resetting to 0 keeps extra decrements from leaving a negative
     * count that later increments would have to make up.
     */
    private void decrementActiveDownloads()
    {
        if (--activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * ArraySet ignores duplicates, so adding a key twice (from download() and again from the
     * DOWNLOADING broadcast) leaves one entry.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Removing an absent key or removing from a null set does nothing; the set is dropped once
     * empty so isPendingDownload only has to test for null.
     */
    private void removePendingDownload(String key)
    {
        if (pendingDownloads != null)
        {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * False for a null key or when no downloads are pending.
     */
    final boolean isPendingDownload(String key)
    {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Keeps the text after the last separator. Example: "/data/files/song.mp3" gives "song.mp3"; a
     * backslash is only looked for when there is no '/', so "a\\b.mp3" gives "b.mp3". A path with
     * no separator comes back unchanged, and null gives "".
     */
    static String fileNameOf(String filepath)
    {
        if (filepath == null) return "";
        int idx = filepath.lastIndexOf('/');
        if (idx < 0) {
            idx = filepath.lastIndexOf('\\');
        }
        if (idx >= 0) {
            filepath = filepath.substring(idx + 1);
        }
        return filepath;
    }

    /**
     * A null or empty file name is ignored. A null map removes the entry instead of storing it,
     * which also keeps null values out of the ConcurrentHashMap, since it rejects them.
     */
    public static void registerCacheMap(String filename, AudioCacheMap acache)
    {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (acache != null) {
                cacheMaps.put(filename, acache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when nothing has been registered yet, or when
     * no map is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Saves the current cacheMap under the given name, which need not be currentFileName;
     * onStartCommand passes the current name when none is supplied.
     */
    final void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * Example: a change at 5000 ms and a save at 4000 ms gives true; once a SAVED result sets
     * lastSaveTime to 6000 it gives false until the next change.
     */
    private boolean hasChangedSinceSave()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The map is registered under the file name before the saver starts, so the saver can look it
     * up by name. A second request for a file that is already being saved is dropped until the
     * saver's SAVED, CANCELLED or ERROR broadcast clears savingFileName. On Android O and later a
     * service started with startForegroundService must call startForeground soon after it starts.
     */
    private void startSaver(String filename, AudioCacheMap acache)
    {
        if (filename != null && filename.length() > 0 && acache != null)
        {
            if (!filename.equals(savingFileName))
            {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCacheMap(filename, acache);
                intent.putExtra("com.music.jassmanaksongs.extra.FILENAME", filename);
                savingFileName = filename;
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * Reads the "notfound_<name>" flag from the "AudioCacheService" preferences; it is true only
     * after markNotFound stored it. An empty name gives false, and the name must not be null
     * because length() is called on it.
     */
    static boolean isNotFound(Context context, String filename)
    {
        boolean result = false;
        if (filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                                                                   Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Stores the flag that isNotFound reads. apply() writes in the background; nothing in this
     * class sets the flag back to false.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                                                                   Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    final void startLoader(String filename)
    {
        // A second request for the file already loading is dropped. loadingFileName is cleared by
        // the loader's LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast. A request for the
        // file being saved waits for the saver's result.
        if (filename != null && filename.equals(savingFileName))
        {
            // The load waits here; the saver receiver calls startLoader again after clearing
            // savingFileName, so the load then goes ahead.
            pendingLoadFileName = filename;
            return;
        }
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName))
        {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.music.jassmanaksongs.extra.FILENAME", filename);
            // Recorded before the service starts, so a repeat request that arrives before the
            // result is dropped by the check above.
            loadingFileName = filename;
            startService(intent);
            // This load was the deferred one, so the deferral is consumed and the saver receiver
            // won't start it a second time.
            if (filename.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Makes the map registered under newFileName current, or, if none is registered, starts with
     * an empty map, registers it and asks the loader for the file. When the loader later reports
     * LOADED for the current name, the loader receiver calls this again with mergeOld true, which
     * takes the map then registered under the name and merges the in-memory map into it, so
     * entries added while loading are kept.
     */
    final void switchCache(String newFileName, boolean mergeOld)
    {
        AudioCacheMap newCache = getCacheMap(newFileName);
        if (newCache == null)
        {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(newFileName, cacheMap);
            startLoader(newFileName);
        }
        else
        {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            // The identity check stops a map from being merged into itself when the registered map
            // is already the current one.
            if (mergeOld && cacheMap != null && newCache != cacheMap) {
                newCache.merge(cacheMap);
            }
            cacheMap = newCache;
        }
        currentFileName = newFileName;
    }

    /**
     * The size argument given to every AudioCacheMap this service builds.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles the downloader's broadcasts. currentCache is true when the download was tagged
         * with the current cache file. Otherwise a broadcast is handled only if the current map
         * already has the key, except that DOWNLOADED for another cache also starts the updater
         * for that cache's file.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String ACTION_DOWNLOADED = "com.music.jassmanaksongs.FileDownloader" +
                                       ".broadcast.DOWNLOADED";
            String ACTION_DOWNLOADING = "com.music.jassmanaksongs.FileDownloader" +
                                        ".broadcast.DOWNLOADING";
            String ACTION_PROGRESS = "com.music.jassmanaksongs.FileDownloader" +
                                     ".broadcast.PROGRESS";
            String ACTION_CANCELLED = "com.music.jassmanaksongs.FileDownloader" +
                                      ".broadcast.CANCELLED";
            String ACTION_ERROR = "com.music.jassmanaksongs.FileDownloader" +
                                  ".broadcast.ERROR";

            String action = intent.getAction();
            String FILENAME = intent.getStringExtra("com.music.jassmanaksongs.extra.AUDIO_CACHE_FILENAME");
            boolean currentCache = (FILENAME != null && FILENAME.equals(currentFileName));

            if (ACTION_DOWNLOADING.equals(action))
            {
                String FROM_URI = intent.getStringExtra("com.music.jassmanaksongs.extra.FROM_URI");
                if (FROM_URI != null && FROM_URI.length() > 0 &&
                    (currentCache || cacheMap.hasItem(FROM_URI)))
                {
                    String TO_PATH = intent.getStringExtra("com.music.jassmanaksongs.extra.TO_PATH");
                    // DOWNLOADING has no return; the later action checks simply fail to match.
                    cacheMap.setStatus(FROM_URI, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(FROM_URI);
                    broadcastDownloading(FROM_URI, TO_PATH);
                }
            }

            if (ACTION_DOWNLOADED.equals(action))
            {
                String FROM_URI = intent.getStringExtra("com.music.jassmanaksongs.extra.FROM_URI");
                if (FROM_URI != null && FROM_URI.length() > 0)
                {
                    if (currentCache || cacheMap.hasItem(FROM_URI))
                    {
                        String TO_PATH = intent.getStringExtra("com.music.jassmanaksongs.extra.TO_PATH");
                        // Downloaded is set before the status, so anything that reacts to the
                        // DOWNLOADED status already sees the flag as true.
                        cacheMap.setDownloaded(FROM_URI, true);
                        cacheMap.setStatus(FROM_URI, CacheItem.CacheState.DOWNLOADED);

                        boolean AUTOPLAY = intent.getBooleanExtra("com.music.jassmanaksongs.extra.AUTOPLAY", false);
                        // The PendingIntent is fired only when autoplay was asked for; if it has
                        // been cancelled, the exception is ignored and the DOWNLOADED broadcast
                        // still goes out.
                        if (AUTOPLAY)
                        {
                            PendingIntent AUTOPLAY_INTENT = intent.getParcelableExtra("com.music.jassmanaksongs.extra.AUTOPLAY_INTENT");
                            if (AUTOPLAY_INTENT != null) {
                                try {
                                    AUTOPLAY_INTENT.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before removePendingDownload, which would make isPendingDownload
                        // false. The count is lowered only for downloads this service counted,
                        // matching the increment in download().
                        boolean pendingDownload = (currentCache || isPendingDownload(FROM_URI));
                        removePendingDownload(FROM_URI);
                        broadcastDownloaded(FROM_URI, TO_PATH);
                        if (pendingDownload) {
                            decrementActiveDownloads();
                        }
                    }

                    if (!currentCache) {
                        // This download is for another cache, so update it as well.
                        String filename = intent.getStringExtra("com.music.jassmanaksongs.extra.AUDIO_CACHE_FILENAME");
                        String key = intent.getStringExtra("com.music.jassmanaksongs.extra.FROM_URI");
                        String path = intent.getStringExtra("com.music.jassmanaksongs.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                            key != null && !key.isEmpty() &&
                            path != null && !path.isEmpty())
                        {
                            // The updater gets every original extra, including AUTOPLAY and
                            // AUTOPLAY_INTENT, plus KEY and PATH. Its SAVED result reaches
                            // AudioCacheUpdaterReceiver, which fires autoplay and sends
                            // DOWNLOADED. When the current map also has the key, it has already
                            // been updated above and the updater runs as well.
                            Intent updaterIntent = new Intent("com.music.jassmanaksongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                              null,
                                                              getApplicationContext(),
                                                              AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.music.jassmanaksongs.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.music.jassmanaksongs.extra.KEY", key);
                            updaterIntent.putExtra("com.music.jassmanaksongs.extra.PATH", path);
                            // Started as a foreground service, so on Android O and later it must
                            // call startForeground soon after starting.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }

            if (ACTION_PROGRESS.equals(action))
            {
                String FROM_URI = intent.getStringExtra("com.music.jassmanaksongs.extra.FROM_URI");
                if (FROM_URI != null && FROM_URI.length() > 0 &&
                    (currentCache || cacheMap.hasItem(FROM_URI)))
                {
                    // Missing extras default to 0. Example: TOTAL_BYTES 4,000,000 and
                    // PROGRESS_BYTES 1,000,000 show a bar one quarter full with the saved file's
                    // name, e.g. "song.mp3", as its text.
                    long PROGRESS_BYTES = intent.getLongExtra("com.music.jassmanaksongs.extra.PROGRESS_BYTES", 0);
                    long TOTAL_BYTES = intent.getLongExtra("com.music.jassmanaksongs.extra.TOTAL_BYTES", 0);
                    String TO_PATH = intent.getStringExtra("com.music.jassmanaksongs.extra.TO_PATH");

                    String fileName = "";
                    if (TO_PATH != null) {
                        fileName = fileNameOf(TO_PATH);
                    }

                    Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int)TOTAL_BYTES, (int)PROGRESS_BYTES, false)
                        .build();
                    // Posted under the foreground notification's id, so it updates that
                    // notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            if (ACTION_CANCELLED.equals(action))
            {
                String FROM_URI = intent.getStringExtra("com.music.jassmanaksongs.extra.FROM_URI");
                if (FROM_URI != null && FROM_URI.length() > 0 &&
                    (currentCache || cacheMap.hasItem(FROM_URI)))
                {
                    // The status changes whenever the key belongs here; the count changes only for
                    // downloads this service counted, the same rule DOWNLOADED uses.
                    cacheMap.setStatus(FROM_URI, CacheItem.CacheState.CANCELLED);
                    if (currentCache || isPendingDownload(FROM_URI)) {
                        removePendingDownload(FROM_URI);
                        decrementActiveDownloads();
                    }
                }
                return;
            }

            if (ACTION_ERROR.equals(action))
            {
                String FROM_URI = intent.getStringExtra("com.music.jassmanaksongs.extra.FROM_URI");
                if (FROM_URI != null && FROM_URI.length() > 0 &&
                    (currentCache || cacheMap.hasItem(FROM_URI)))
                {
                    cacheMap.setStatus(FROM_URI, CacheItem.CacheState.ERROR);
                    // A non-empty message from the downloader is passed on in the FILE extra of
                    // the AudioCache ERROR broadcast; without one, broadcastError sends the same
                    // action with FILE set to "".
                    String ERROR_MESSAGE = intent.getStringExtra("com.music.jassmanaksongs.extra.ERROR_MESSAGE");
                    if (ERROR_MESSAGE != null && ERROR_MESSAGE.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.music.jassmanaksongs.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.music.jassmanaksongs.extra.FILE", ERROR_MESSAGE);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (currentCache || isPendingDownload(FROM_URI)) {
                        removePendingDownload(FROM_URI);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    /**
     * Handles results of updater runs started for downloads that finished while another cache was
     * current. Only keys still in pendingDownloads lower the download count, so results for keys
     * already removed do not shrink it further.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String ACTION_SAVED = "com.music.jassmanaksongs.AudioCacheUpdater" +
                                  ".broadcast.SAVED";
            String ACTION_CANCELLED = "com.music.jassmanaksongs.AudioCacheUpdater" +
                                      ".broadcast.CANCELLED";
            String ACTION_ERROR = "com.music.jassmanaksongs.AudioCacheUpdater" +
                                  ".broadcast.ERROR";

            String action = intent.getAction();
            if (ACTION_SAVED.equals(action))
            {
                String KEY = intent.getStringExtra("com.music.jassmanaksongs.extra.KEY");
                if (KEY != null && KEY.length() > 0)
                {
                    String PATH = intent.getStringExtra("com.music.jassmanaksongs.extra.PATH");

                    boolean AUTOPLAY = intent.getBooleanExtra("com.music.jassmanaksongs.extra.AUTOPLAY", false);
                    if (AUTOPLAY)
                    {
                        PendingIntent AUTOPLAY_INTENT = intent.getParcelableExtra("com.music.jassmanaksongs.extra.AUTOPLAY_INTENT");
                        if (AUTOPLAY_INTENT != null)
                        {
                            try {
                                AUTOPLAY_INTENT.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches; only a key still pending also
                    // gives up its share of the foreground notification.
                    if (isPendingDownload(KEY))
                    {
                        removePendingDownload(KEY);
                        broadcastDownloaded(KEY, PATH);
                        decrementActiveDownloads();
                    }
                    else
                    {
                        broadcastDownloaded(KEY, PATH);
                    }
                }
                return;
            }

            // A cancelled or failed update sends no broadcast of its own; it only releases the
            // pending key and its count.
            if (ACTION_CANCELLED.equals(action))
            {
                String KEY = intent.getStringExtra("com.music.jassmanaksongs.extra.KEY");
                if (KEY != null && KEY.length() > 0 && isPendingDownload(KEY))
                {
                    removePendingDownload(KEY);
                    decrementActiveDownloads();
                }
                return;
            }

            if (ACTION_ERROR.equals(action))
            {
                String KEY = intent.getStringExtra("com.music.jassmanaksongs.extra.KEY");
                if (KEY != null && KEY.length() > 0 && isPendingDownload(KEY))
                {
                    removePendingDownload(KEY);
                    decrementActiveDownloads();
                }
            }
        }
    }

    /**
     * Results count only when they name the file in savingFileName; others are ignored. All three
     * outcomes clear savingFileName before running a deferred load. If it were cleared afterwards,
     * startLoader would still see the file as being saved and defer the load again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String ACTION_SAVED = "com.music.jassmanaksongs.AudioCacheSaver" +
                                  ".broadcast.SAVED";
            String ACTION_CANCELLED = "com.music.jassmanaksongs.AudioCacheSaver" +
                                      ".broadcast.CANCELLED";
            String ACTION_ERROR = "com.music.jassmanaksongs.AudioCacheSaver" +
                                  ".broadcast.ERROR";

            String action = intent.getAction();
            if (ACTION_SAVED.equals(action))
            {
                String FILENAME = intent.getStringExtra("com.music.jassmanaksongs.extra.FILENAME");
                if (FILENAME != null && FILENAME.equals(savingFileName))
                {
                    // Moves lastSaveTime past every earlier lastChangeTime, so hasChangedSinceSave
                    // stays false until the next status change or load.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(FILENAME);
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                    {
                        startLoader(pendingLoadFileName);
                        // Cleared here as well, because startLoader leaves it set when it drops
                        // the request for a file that is already loading.
                        pendingLoadFileName = "";
                    }
                }
                return;
            }

            if (ACTION_CANCELLED.equals(action))
            {
                String FILENAME = intent.getStringExtra("com.music.jassmanaksongs.extra.FILENAME");
                if (FILENAME != null && FILENAME.equals(savingFileName))
                {
                    broadcastCancelled(FILENAME);
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                    {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
                return;
            }

            if (ACTION_ERROR.equals(action))
            {
                String FILENAME = intent.getStringExtra("com.music.jassmanaksongs.extra.FILENAME");
                if (FILENAME != null && FILENAME.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                    {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles a loader result flagged for merging: the map registered under filename takes in the
     * current map, becomes the current map and is registered under currentFileName. Its backing
     * file is deleted in the background, the name is flagged as not found, and it leaves the
     * registry. Returns false, changing nothing, for an empty name, the current name, or a name
     * with no registered map.
     */
    private boolean mergeAndDelete(String filename)
    {
        boolean result = false;

        if (filename != null && filename.length() > 0 &&
            !filename.equals(currentFileName))
        {
            AudioCacheMap otherCache = getCacheMap(filename);
            if (otherCache != null)
            {
                result = true;
                otherCache.deleteListener = deleteListener;
                otherCache.statusListener = statusListener;
                if (otherCache != cacheMap && cacheMap != null) {
                    otherCache.merge(cacheMap);
                }
                cacheMap = otherCache;
                // registerCacheMap ignores an empty currentFileName, so with no current file the
                // merged map is not registered under any name.
                registerCacheMap(currentFileName, cacheMap);

                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the saved cache file is looked for.
                File otherFile = getFileStreamPath(filename);
                String otherFilePath = otherFile.getAbsolutePath();
                if (otherFile.exists())
                {
                    // The deletion runs in the background and its result is not used; the
                    // not-found flag and registry removal below happen without waiting for it.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public final void onDeleteResult(boolean result)
                        {
                        }
                    });
                    task.execute(otherFilePath);
                }
                markNotFound(AudioCacheService.this, filename);

                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    // Done after re-registering under currentFileName, so the merged map is
                    // registered under only the current name.
                    cacheMaps.remove(filename);
                }
            }
        }

        return result;
    }

    /**
     * Handles loader results. A LOADED flagged MERGE_AND_DELETE goes to mergeAndDelete; otherwise
     * only a LOADED for the current file changes anything, and it does so through switchCache.
     * CANCELLED, FILE_NOT_FOUND and ERROR count only when they name the file in loadingFileName,
     * and each clears it so the same file can be loaded again.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String ACTION_LOADED = "com.music.jassmanaksongs.AudioCacheLoader" +
                                   ".broadcast.LOADED";
            String ACTION_FILE_NOT_FOUND = "com.music.jassmanaksongs.AudioCacheLoader" +
                                           ".broadcast.FILE_NOT_FOUND";
            String ACTION_CANCELLED = "com.music.jassmanaksongs.AudioCacheLoader" +
                                      ".broadcast.CANCELLED";
            String ACTION_ERROR = "com.music.jassmanaksongs.AudioCacheLoader" +
                                  ".broadcast.ERROR";

            String action = intent.getAction();
            if (ACTION_LOADED.equals(action))
            {
                String FILENAME = intent.getStringExtra("com.music.jassmanaksongs.extra.FILENAME");
                if (FILENAME != null && FILENAME.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.music.jassmanaksongs.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // lastChangeTime is updated only when the merge happened, so the merged
                        // map is written by the next saveIfChanged.
                        if (mergeAndDelete(FILENAME))
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(FILENAME);
                        }
                        return;
                    }

                    if (FILENAME.equals(currentFileName))
                    {
                        // switchCache picks up the map now registered under this name and merges
                        // the in-memory entries into it; lastChangeTime is then updated so the
                        // merged result is saved later.
                        switchCache(FILENAME, true);
                        if (FILENAME.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(FILENAME);
                        loadingFileName = "";
                    }
                }
                return;
            }

            if (ACTION_CANCELLED.equals(action))
            {
                String FILENAME = intent.getStringExtra("com.music.jassmanaksongs.extra.FILENAME");
                if (FILENAME != null && FILENAME.equals(loadingFileName))
                {
                    broadcastCancelled(FILENAME);
                    loadingFileName = "";
                }
                return;
            }

            if (ACTION_FILE_NOT_FOUND.equals(action))
            {
                String FILENAME = intent.getStringExtra("com.music.jassmanaksongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.music.jassmanaksongs.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    // A missing file in a merge run only sets the not-found flag that isNotFound
                    // reads; no error is broadcast.
                    markNotFound(AudioCacheService.this, FILENAME);
                    return;
                }

                if (FILENAME != null && FILENAME.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }

            if (ACTION_ERROR.equals(action))
            {
                String FILENAME = intent.getStringExtra("com.music.jassmanaksongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.music.jassmanaksongs.extra.MERGE_AND_DELETE", false);
                // An error in a merge run is dropped without a broadcast.
                if (mergeAndDelete) {
                    return;
                }

                if (FILENAME != null && FILENAME.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Every AudioCache broadcast carries CATEGORY_DEFAULT. An intent matches a filter only when
     * the filter has all of the intent's categories, so listeners must add this category to their
     * filters.
     */
    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.jassmanaksongs.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.jassmanaksongs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.jassmanaksongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.jassmanaksongs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String src, String dest)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.jassmanaksongs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.jassmanaksongs.extra.FROM_URI", src);
        intent.putExtra("com.music.jassmanaksongs.extra.TO_PATH", dest);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String src, String dest)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.jassmanaksongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.jassmanaksongs.extra.FROM_URI", src);
        intent.putExtra("com.music.jassmanaksongs.extra.TO_PATH", dest);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String src, String dest)
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.music.jassmanaksongs.AudioCache.broadcast.DELETED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.music.jassmanaksongs.extra.FROM_URI", src);
        resultIntent.putExtra("com.music.jassmanaksongs.extra.TO_PATH", dest);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.jassmanaksongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.jassmanaksongs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download() when the file is already in the cache and still on disk, in place of
     * starting a download.
     */
    private void broadcastAlreadyInCache(String src, String dest)
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.music.jassmanaksongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.music.jassmanaksongs.extra.FROM_URI", src);
        resultIntent.putExtra("com.music.jassmanaksongs.extra.TO_PATH", dest);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * FILE is "" because this error is not tied to one key; broadcastErrorFor sends the same
     * action with the key in FILE and the message in ERROR_MESSAGE.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.music.jassmanaksongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.jassmanaksongs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for failed file deletions, both from deleteCachedFile and from the map's delete
     * listener.
     */
    final void broadcastErrorFor(String key, String errorMsg)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.jassmanaksongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.jassmanaksongs.extra.ERROR_MESSAGE", errorMsg);
        intent.putExtra("com.music.jassmanaksongs.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Attached to each map that becomes current. Every status change updates lastChangeTime, so
     * the next saveIfChanged writes the map; it also broadcasts STATUS_CHANGE with the enum name,
     * e.g. "DOWNLOADED", and passes the change on to listener when one is set.
     */
    private CacheServiceHolder.StatusListener statusListener =
            new CacheServiceHolder.StatusListener()
            {
                @Override
                public final void onStatusChanged(String key, CacheItem.CacheState state)
                {
                    lastChangeTime = System.currentTimeMillis();

                    Intent intent = new Intent();
                    intent.setAction("com.music.jassmanaksongs.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.music.jassmanaksongs.extra.STATUS", state.name());
                    intent.putExtra("com.music.jassmanaksongs.extra.FILE", key);
                    localBroadcastManager.sendBroadcast(intent);

                    if (AudioCacheService.this.listener != null) {
                        AudioCacheService.this.listener.onStatusChanged(key, state);
                    }
                }
            };

    /**
     * When set, receives the same key and state that statusListener broadcasts; when null, that
     * step is skipped.
     */
    private CacheServiceHolder.StatusListener listener;

    // CacheServiceHolder interface implementation

    public final CacheItem getCacheItem(String key)
    {
        // With a map present the map's own result is returned; after onDestroy has dropped the
        // map, CacheItem.empty() is returned instead of null.
        CacheItem item = null;
        if (cacheMap != null) {
            item = cacheMap.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    public final boolean hasItem(String key)
    {
        // hasItem, isDownloaded and the getters below give false or "" once onDestroy has set
        // cacheMap to null.
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasItem(key);
        }
        return result;
    }

    public final boolean isDownloaded(String key)
    {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isDownloaded(key);
        }
        return result;
    }

    /**
     * Returns true when the key is already pending (no second notification), when the file is
     * already cached and present (status READY and an ALREADY_IN_CACHE broadcast), or when a
     * download was handed to the downloader. Returns false for a null map, a null or empty key, or
     * when auto-download is off.
     */
    public final boolean download(String key, boolean overwrite,
                                  boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPendingDownload(key)) {
            return true;
        }
        // The foreground notification is shown, and activeDownloads raised, before the checks
        // below. This happens on every call that gets past the pending check; a call that queues
        // no download lowers the count again.
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        showForegroundNotification(notification);
        if (cacheMap != null && key != null && key.length() > 0)
        {
            // A key marked downloaded whose file is missing from disk falls through and is
            // downloaded again; overwrite skips this check.
            if (!overwrite && cacheMap.isDownloaded(key))
            {
                String dest_path = cacheMap.getPath(key);
                File file = new File(dest_path);
                if (file.exists())
                {
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, dest_path);
                    decrementActiveDownloads();
                    return true;
                }
            }
            // Downloads start only while auto-download is enabled; otherwise the call falls
            // through and returns false.
            if (AutoDownloadSettings.isEnabled())
            {
                cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                // mkdirs does nothing when the directory already exists.
                dir.mkdirs();
                // The path is created and stored in the map before the intent is built, so TO_PATH
                // is read back from the map and the downloader's later broadcasts carry the same
                // path.
                String dest_path = cacheMap.createPath(key);
                cacheMap.setPath(key, dest_path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.music.jassmanaksongs.extra.FROM_URI", key);
                intent.putExtra("com.music.jassmanaksongs.extra.TO_PATH", cacheMap.getPath(key));
                intent.putExtra("com.music.jassmanaksongs.extra.ACCEPT_HEADER","audio/*");
                intent.putExtra("com.music.jassmanaksongs.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache that was current when it started. If the cache
                // changes before it finishes, the receiver sees currentCache false and uses the
                // updater for this file.
                intent.putExtra("com.music.jassmanaksongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.music.jassmanaksongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.music.jassmanaksongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // overwrite only decides whether the cached-file check above is skipped; the
                // downloader is always sent OVERWRITE false.
                intent.putExtra("com.music.jassmanaksongs.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.music.jassmanaksongs.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // Marked pending after the service is started; the matching decrement comes from
                // the downloader's DOWNLOADED, CANCELLED or ERROR result.
                addPendingDownload(key);
                return true;
            }
        }
        // No download was queued, so the count raised above is lowered again.
        decrementActiveDownloads();
        return false;
    }

    public final boolean downloadWithDefaults(String key)
    {
        // No overwrite, no autoplay and no autoplay intent.
        return download(key, false, false, null);
    }

    public final String getItemPath(String key)
    {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(key);
        }
        return result;
    }

    /**
     * Returns true as soon as the key is marked downloaded, even though the deletion runs later
     * and may still fail; a failure is reported by an ERROR broadcast, success by DELETED. A file
     * already missing from disk just resets the flag and status, with no broadcast. Deletion is
     * allowed only while auto-download is enabled.
     */
    public final boolean deleteCachedFile(String key)
    {
        boolean result = false;
        if (cacheMap != null && key != null && key.length() > 0 &&
            AutoDownloadSettings.isEnabled())
        {
            if (cacheMap.isDownloaded(key))
            {
                result = true;
                final String filePath = cacheMap.getPath(key);
                if (filePath != null && filePath.length() > 0)
                {
                    File file = new File(filePath);
                    if (file.exists())
                    {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleteResult(boolean result)
                                {
                                    if (result)
                                    {
                                        // On success the entry goes back to not downloaded and
                                        // READY, so a later download() fetches it again.
                                        cacheMap.setDownloaded(key, false);
                                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, filePath);
                                    }
                                    else
                                    {
                                        String errorMsg = getString(R.string.unable_to_delete_file, filePath);
                                        broadcastErrorFor(key, errorMsg);
                                    }
                                }
                            });
                        task.execute(filePath);
                    }
                    else
                    {
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    }
                }
            }
        }
        return result;
    }

    public final String getCacheDirectory()
    {
        // "" once onDestroy has dropped the map.
        String value = "";
        if (cacheMap != null) {
            value = cacheMap.getDirectory();
        }
        return value;
    }

    public final String getFilePath(String name)
    {
        // Joins name onto the current map's directory.
        return new File(getCacheDirectory(), name).getPath();
    }

    /**
     * Detaches this service's listeners from the named map, as onDestroy does. The map stays in
     * the registry, where a saver started for it still finds it.
     */
    final void closeCache(String filename)
    {
        AudioCacheMap acache = getCacheMap(filename);
        if (acache != null) {
            acache.statusListener = null;
            acache.deleteListener = null;
        }
    }

    public final String getItemName(String key)
    {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getName(key);
        }
        return result;
    }

    /**
     * These setters pass straight through to the current map and do nothing after onDestroy has
     * set cacheMap to null.
     */
    public final void setProgress(String key, int value)
    {
        if (cacheMap != null) {
            cacheMap.setProgress(key, value);
        }
    }

    public final void setProgressAndStatus(String key, int value, CacheItem.CacheState status)
    {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, value, status);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState status)
    {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setDownloaded(String key, boolean value)
    {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, value);
        }
    }

    // END OF CacheServiceHolder interface implementation

    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android O and later drop notifications posted to a channel that does not exist, so the
        // "audio_cache" channel used by getNotificationBuilder is created here with low
        // importance, no badge, lights or vibration, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache",
                                                                  channelName,
                                                                  NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already made a map, so this only replaces a null map or the
        // shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null)
        {
            String ACTION_DOWNLOADED = "com.music.jassmanaksongs.FileDownloader" +
                                       ".broadcast.DOWNLOADED";
            String ACTION_DOWNLOADING = "com.music.jassmanaksongs.FileDownloader" +
                                        ".broadcast.DOWNLOADING";
            String ACTION_PROGRESS = "com.music.jassmanaksongs.FileDownloader" +
                                     ".broadcast.PROGRESS";
            String ACTION_CANCELLED = "com.music.jassmanaksongs.FileDownloader" +
                                      ".broadcast.CANCELLED";
            String ACTION_ERROR = "com.music.jassmanaksongs.FileDownloader" +
                                  ".broadcast.ERROR";
            // The filter's actions must match the strings each receiver compares against, and it
            // needs CATEGORY_DEFAULT because the senders add that category.
            IntentFilter filter = new IntentFilter(ACTION_DOWNLOADED);
            filter.addAction(ACTION_DOWNLOADING);
            filter.addAction(ACTION_PROGRESS);
            filter.addAction(ACTION_CANCELLED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null)
        {
            String ACTION_SAVED = "com.music.jassmanaksongs.AudioCacheSaver" +
                                  ".broadcast.SAVED";
            String ACTION_CANCELLED = "com.music.jassmanaksongs.AudioCacheSaver" +
                                      ".broadcast.CANCELLED";
            String ACTION_ERROR = "com.music.jassmanaksongs.AudioCacheSaver" +
                                  ".broadcast.ERROR";
            IntentFilter filter = new IntentFilter(ACTION_SAVED);
            filter.addAction(ACTION_CANCELLED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Reset here so startSaver and the saver receiver start out with no save running.
            savingFileName = "";
        }
        if (loaderReceiver == null)
        {
            String ACTION_LOADED = "com.music.jassmanaksongs.AudioCacheLoader" +
                                   ".broadcast.LOADED";
            String ACTION_FILE_NOT_FOUND = "com.music.jassmanaksongs.AudioCacheLoader" +
                                           ".broadcast.FILE_NOT_FOUND";
            String ACTION_CANCELLED = "com.music.jassmanaksongs.AudioCacheLoader" +
                                      ".broadcast.CANCELLED";
            String ACTION_ERROR = "com.music.jassmanaksongs.AudioCacheLoader" +
                                  ".broadcast.ERROR";
            IntentFilter filter = new IntentFilter(ACTION_LOADED);
            filter.addAction(ACTION_FILE_NOT_FOUND);
            filter.addAction(ACTION_CANCELLED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Reset here so startLoader starts out with no load running.
            loadingFileName = "";
        }
        if (updaterReceiver == null)
        {
            String ACTION_SAVED = "com.music.jassmanaksongs.AudioCacheUpdater" +
                                  ".broadcast.SAVED";
            String ACTION_CANCELLED = "com.music.jassmanaksongs.AudioCacheUpdater" +
                                      ".broadcast.CANCELLED";
            String ACTION_ERROR = "com.music.jassmanaksongs.AudioCacheUpdater" +
                                  ".broadcast.ERROR";
            IntentFilter filter = new IntentFilter(ACTION_SAVED);
            filter.addAction(ACTION_CANCELLED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * The system calls this method when an activity, requests the service be started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        // START and SET_ITEM only start the service; they change no state here.
        if (action.equals("com.music.jassmanaksongs.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.music.jassmanaksongs.AudioCache.action.SAVE_CACHE"))
        {
            String FILENAME = intent.getStringExtra("com.music.jassmanaksongs.extra.FILENAME");
            // With no FILENAME extra the current cache file is used. If that is empty too,
            // startSaver or startLoader ignores the empty name.
            if ((FILENAME == null || FILENAME.length() == 0) &&
                currentFileName != null && currentFileName.length() > 0) {
                FILENAME = currentFileName;
            }
            boolean ONLY_IF_CHANGED = intent.getBooleanExtra("com.music.jassmanaksongs.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save when nothing changed since the last SAVED result;
            // without it the save always starts.
            if (!ONLY_IF_CHANGED || hasChangedSinceSave()) {
                saveCache(FILENAME);
            }
        }
        else if (action.equals("com.music.jassmanaksongs.AudioCache.action.LOAD_CACHE"))
        {
            String FILENAME = intent.getStringExtra("com.music.jassmanaksongs.extra.FILENAME");
            if ((FILENAME == null || FILENAME.length() == 0) &&
                currentFileName != null && currentFileName.length() > 0) {
                FILENAME = currentFileName;
            }
            startLoader(FILENAME);
        }
        else if (action.equals("com.music.jassmanaksongs.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.music.jassmanaksongs.AudioCache.action.DOWNLOAD"))
        {
            String FROM_URI = intent.getStringExtra("com.music.jassmanaksongs.extra.FROM_URI");
            boolean OVERWRITE = intent.getBooleanExtra("com.music.jassmanaksongs.extra.OVERWRITE", false);
            boolean AUTOPLAY = intent.getBooleanExtra("com.music.jassmanaksongs.extra.AUTOPLAY", false);
            PendingIntent AUTOPLAY_INTENT = intent.getParcelableExtra("com.music.jassmanaksongs.extra.AUTOPLAY_INTENT");
            // Missing flags default to false; the result of download() is reported through
            // broadcasts.
            download(FROM_URI, OVERWRITE, AUTOPLAY, AUTOPLAY_INTENT);
        }
        else if (action.equals("com.music.jassmanaksongs.AudioCache.action.DELETE"))
        {
            String FROM_URI = intent.getStringExtra("com.music.jassmanaksongs.extra.FROM_URI");
            deleteCachedFile(FROM_URI);
        }

        // Default behavior is 'not sticky'.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Adds nothing beyond the base behavior.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no result broadcast can reach this service after it
        // starts tearing down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveIfChanged below, so a final save of a file whose earlier save was
            // still running is not dropped as a repeat.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must come before cacheMap is set to null; startSaver ignores a null map, so the last
        // changes would not be saved.
        saveIfChanged();
        if (cacheMap != null) {
            // Listeners are detached because the map may stay in the static registry and must not
            // call back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    private void saveIfChanged()
    {
        // Starts a save of the current map under currentFileName only when something changed since
        // the last successful save; it runs when the last download ends and in onDestroy.
        if (hasChangedSinceSave())
        {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Called on onLowMemory().
     */
    @Override
    public void onLowMemory()
    {
        // Adds nothing beyond the base behavior.
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new LocalBinder holding this service, through which clients reach
        // the CacheServiceHolder methods.
        return new LocalBinder<>(this);
    }
}
