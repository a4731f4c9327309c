/*
 * Robolectric tests of the audio cache service, its download path and its cache map, run against a
 * local Station stub that serves audio, HTML and an endless "/live" stream. Before and after each
 * test, static state is reset so that no cache maps or broadcast receivers carry over. A receiver
 * records every cache and downloader broadcast in heard and, at the same index in shown, the
 * download notification visible at that moment. Tests drive services either through host.start or
 * by recording a start and handing it on with handNext, and poll with waitFor or idleUntil.
 */
package com.music.jassmanaksongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.music.jassmanaksongs.CacheItem.CacheState;
import com.music.jassmanaksongs.stubs.Station;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    /**
     * Prefix for actions, extras and broadcasts: P + "AudioCache.action.DOWNLOAD" is the download
     * action.
     */
    private static final String P = "com.music.jassmanaksongs.";
    /**
     * Name of the shared cache file; the screen test expects it as the service's currentFileName.
     */
    private static final String SHARED = "audio_cache.dat";

    private Host host;
    private Station station;
    private AudioCacheService cache;
    /**
     * Kept in step with shown: entry i of shown is the notification present when intent i arrived,
     * or null.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final List<Notification> shown = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        // Reset before the host and service are built, so they start from nothing left by an
        // earlier test.
        forgetProcess();
        host = new Host();
        cache = host.service(AudioCacheService.class);
        station = new Station(0);
        station.start();
        // Two downloader broadcasts and five cache broadcasts. The filter also lists
        // CATEGORY_DEFAULT so that intents carrying that category match.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.DOWNLOADING");
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED"})
        {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                heard.add(intent);
                NotificationManager manager = (NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE);
                shown.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        station.stop();
        forgetProcess();
    }

    /** As a new process: no cache maps or broadcast receivers are left from another test. */
    private static void forgetProcess()
    {
        // With mInstance null, the next LocalBroadcastManager.getInstance builds a new manager
        // that has no earlier receivers.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + station.getPort() + path;
    }

    private Intent request(String action, String uri)
    {
        // An explicit intent to AudioCacheService carrying an action such as
        // "...AudioCache.action.DELETE" and the uri under extra.FROM_URI.
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
            .putExtra(P + "extra.FROM_URI", uri);
    }

    private long count(String action)
    {
        // Matches by suffix. "DOWNLOADED" also ends with "LOADED", so count("LOADED") counts both
        // kinds; the test that uses it starts no download.
        return heard.stream().filter(i -> i.getAction().endsWith(action)).count();
    }

    /** Hands one started intent to its service without waiting for the service's worker. */
    private void handNext() throws Exception
    {
        // Robolectric records startService calls instead of running them; this takes the oldest
        // recorded start.
        Intent intent = shadowOf(host.app).getNextStartedService();
        // Passes the intent, with start id 1, to onStartCommand of the service the host gives for
        // the intent's component class.
        host.service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, 1);
    }

    /** Runs the main looper only (the endless download keeps its worker busy) until the condition holds. */
    private static boolean idleUntil(Callable<Boolean> condition) throws Exception
    {
        // At most 500 rounds of 20 ms, about ten seconds. The final check gives the caller the
        // condition's own result to assert.
        for (int i = 0; i < 500 && !condition.call(); i++)
        {
            // Runs the callbacks posted to the main thread, while worker threads go on in real
            // time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.call();
    }

    @Test
    public void openingTheScreenOpensTheSharedCacheMergesItsOwnOnceAndSyncs() throws Exception
    {
        // Uses entries 3 and 4, so the screen's track list must have at least five files.
        String[] files = host.app.getResources().getStringArray(R.array.Audio469159_track_files);
        // The shared file marks files[4] STOPPED. The screen's own file marks files[3] downloaded
        // at a path that does not exist.
        AudioCacheMap shared = new AudioCacheMap(9, null);
        shared.setStatus(files[4], CacheState.STOPPED);
        shared.save(host.app, SHARED);
        AudioCacheMap own = new AudioCacheMap(9, null);
        own.setPath(files[3], "/gone/song.wav");
        own.setDownloaded(files[3], true);
        own.save(host.app, "Audio469159_cache.dat");
        File ownFile = host.app.getFileStreamPath("Audio469159_cache.dat");

        ActivityController<Audio469159> screen = host.launch(new Intent(host.app, Audio469159.class));
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // Waits until both entries are in the live cache, the own file has been removed by the
        // merge, and the list shows every track.
        assertTrue(host.waitFor(() -> cache.hasItem(files[3]) && cache.hasItem(files[4]) && !ownFile.exists()
            && list.getAdapter() != null && list.getAdapter().getItemCount() == files.length));
        assertEquals(SHARED, cache.currentFileName);
        // Once merged, the screen's own file reads as not found.
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio469159_cache.dat"));

        // Back to the screen: not merged again; the sync finds the downloaded file missing
        own.setStatus("later", CacheState.READY);
        own.save(host.app, "Audio469159_cache.dat");
        // Reopening with a rewritten own file: "later" must stay out of the cache and the file
        // must stay on disk, while the sync clears files[3] because /gone/song.wav is missing.
        screen.pause().stop().restart().start().resume();
        assertTrue(host.waitFor(() -> !cache.isDownloaded(files[3])));
        assertFalse(cache.hasItem("later"));
        assertTrue(ownFile.exists());
        screen.pause().stop().destroy();
    }

    @Test
    public void downloadFetchesIntoTheCacheAndAnswersAlreadyInCacheAfter() throws Exception
    {
        cache.switchCache(SHARED, false);
        String uri = url("/audio/remote_song.wav");
        // A broadcast with action "autoplay"; the test checks below that the download sent it.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), 0);
        host.start(request("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        // Waits for both the DOWNLOADED broadcast and the shared cache being written to disk.
        assertTrue(host.waitFor(() -> count("DOWNLOADED") == 1 && host.app.getFileStreamPath(SHARED).exists()));

        String path = cache.getItemPath(uri);
        assertTrue(path.startsWith(cache.getCacheDirectory()));
        // The same byte count must appear as the file's length and as the progress and maximum of
        // the last progress notification.
        assertEquals(16044, new File(path).length());
        assertTrue(cache.isDownloaded(uri));
        assertEquals(CacheState.DOWNLOADED, cache.getCacheItem(uri).status);
        Notification last = null;
        // Keeps the notification that was shown at the last PROGRESS broadcast.
        for (int i = 0; i < heard.size(); i++)
        {
            last = heard.get(i).getAction().endsWith("PROGRESS") ? shown.get(i) : last;
        }
        assertEquals(new File(path).getName(), last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(16044, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(16044, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "autoplay".equals(i.getAction())));
        // Reading the file back proves the downloaded state was saved, not only held in memory.
        assertTrue(AudioCacheMap.load(host.app, SHARED).isDownloaded(uri));

        // A second request for a cached uri: one ALREADY_IN_CACHE, still just one DOWNLOADING, and
        // no download notification left.
        host.start(request("DOWNLOAD", uri));
        assertEquals(1, count("ALREADY_IN_CACHE"));
        assertEquals(1, count("DOWNLOADING"));
        NotificationManager manager = (NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void htmlAnswersAndMissingAddressesEndInError() throws Exception
    {
        String page = url("/page.html");
        String missing = url("/missing.wav");
        // Both the HTML page and the missing address end as ERROR entries, and neither a final
        // file nor a ".part" file is left for the page.
        host.start(request("DOWNLOAD", page));
        host.start(request("DOWNLOAD", missing));
        assertTrue(host.waitFor(() -> count("ERROR") == 2));
        assertEquals(CacheState.ERROR, cache.getCacheItem(page).status);
        assertEquals(CacheState.ERROR, cache.getCacheItem(missing).status);
        assertFalse(new File(cache.getItemPath(page)).exists());
        assertFalse(new File(cache.getItemPath(page) + ".part").exists());
    }

    @Test
    public void cancelEndsARunningDownload() throws Exception
    {
        String live = url("/live");
        // The start is only recorded here. The two handNext calls pass on the recorded starts one
        // after the other without waiting on any worker.
        host.app.startService(request("DOWNLOAD", live));
        handNext();
        handNext();
        File part = new File(cache.getItemPath(live) + ".part");
        // "/live" never ends, so the test waits for data in the ".part" file and a DOWNLOADING
        // status before cancelling.
        assertTrue(idleUntil(() -> part.length() > 0 && cache.getCacheItem(live).status == CacheState.DOWNLOADING));

        // The cancel names the uri and carries the current time as its timestamp.
        host.app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
            .putExtra(P + "extra.FROM_URI", live).putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis()));
        handNext();
        assertTrue(idleUntil(() -> cache.getCacheItem(live).status == CacheState.CANCELLED));
        // After the cancel, neither the partial nor the final file may remain.
        assertFalse(part.exists());
        assertFalse(new File(cache.getItemPath(live)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws Exception
    {
        String uri = url("/audio/remote_song.wav");
        // Creates an empty file in the cache folder and registers it as downloaded, without any
        // download.
        File file = new File(cache.getFilePath("song.wav"));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        cache.cacheMap.setPath(uri, file.getPath());
        cache.setDownloaded(uri, true);

        // The delete must remove the file, reset the entry to READY and name the uri in the last
        // broadcast.
        host.start(request("DELETE", uri));
        assertTrue(host.waitFor(() -> count("DELETED") == 1));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri));
        assertEquals(CacheState.READY, cache.getCacheItem(uri).status);
        assertEquals(uri, heard.get(heard.size() - 1).getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void savedCacheIsLoadedByTheNextService() throws Exception
    {
        cache.switchCache(SHARED, false);
        // Its load of the file, not written yet, ends before the save, which it would otherwise race
        assertTrue(host.waitFor(() -> count("ERROR") == 1));
        // Entries are set directly on the live cache, then saved through the service.
        cache.setDownloaded("key", true);
        cache.setStatus("key", CacheState.DOWNLOADED);
        host.start(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        assertTrue(AudioCacheMap.load(host.app, SHARED).isDownloaded("key"));
        // A load of the file that is being saved waits for the save's end
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class), 0, 1);
        cache.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class), 0, 2);
        assertEquals(1, shadowOf(host.app).getAllStartedServices().size());
        host.settle();
        // After settling, exactly one load has finished.
        assertEquals(1, count("LOADED"));

        // The service is destroyed and the shared map unregistered, so the next service must read
        // the entry from disk.
        host.destroy(AudioCacheService.class);
        AudioCacheService.registerCacheMap(SHARED, null);
        AudioCacheService later = host.service(AudioCacheService.class);
        host.start(new Intent(P + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
            .putExtra(P + "extra.FILENAME", SHARED));
        later.switchCache(SHARED, false);
        assertTrue(later.isDownloaded("key"));
        assertEquals(CacheState.DOWNLOADED, later.getCacheItem("key").status);
    }

    @Test
    public void downloadForAnotherCacheUpdatesThatFile() throws Exception
    {
        // Opens another cache and settles, so its load finishes before the download starts.
        cache.switchCache("other.dat", false);
        host.settle();
        String uri = url("/audio/remote_song.wav");
        host.app.startService(request("DOWNLOAD", uri));
        handNext();
        // The screen opens the shared cache while the download runs
        cache.saveCache("other.dat");
        cache.closeCache("other.dat");
        cache.switchCache(SHARED, false);
        assertTrue(host.waitFor(() -> count("DOWNLOADED") == 1));

        AudioCacheMap other = AudioCacheMap.load(host.app, "other.dat");
        assertTrue(other.isDownloaded(uri));
        assertTrue(new File(other.getPath(uri)).exists());
        assertFalse(cache.hasItem(uri));
    }

    @Test
    public void mapDropsItsEldestEntryPastCapacityWithItsFile() throws Exception
    {
        File file = File.createTempFile("song", ".wav");
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records key, path and deletion result of each dropped entry
        // that had a file.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + path + " " + result));
        map.setPath("a", file.getPath());
        map.setDownloaded("a", true);
        map.setStatus("b", CacheState.READY);
        map.setStatus("c", CacheState.READY);
        map.setStatus("d", CacheState.READY);
        // Adding c evicts a and deletes its file; adding d evicts b. b has no path and gives no
        // listener call.
        assertEquals(Arrays.asList("a " + file.getPath() + " true"), deleted);
        assertFalse(file.exists());
        assertFalse(map.hasItem("b"));
        assertTrue(map.hasItem("c") && map.hasItem("d"));
        // The EMPTY map ignores writes.
        AudioCacheMap.EMPTY.setStatus("e", CacheState.READY);
        assertFalse(AudioCacheMap.EMPTY.hasItem("e"));
    }

    @Test
    public void mergeTakesTheOtherMapsEntriesAndTheListenerHearsRealChanges()
    {
        AudioCacheMap map = new AudioCacheMap(9, null);
        map.setStatus("a", CacheState.READY);
        map.setStatus("b", CacheState.READY);
        AudioCacheMap other = new AudioCacheMap(9, null);
        other.setStatus("b", CacheState.DOWNLOADED);
        other.setStatus("c", CacheState.QUEUED);
        // The merge keeps a, takes b's DOWNLOADED from the other map over READY, and adds c.
        map.merge(other);
        assertEquals(CacheState.READY, map.getStatus("a"));
        assertEquals(CacheState.DOWNLOADED, map.getStatus("b"));
        assertEquals(CacheState.QUEUED, map.getStatus("c"));

        List<String> changes = new ArrayList<>();
        // Set after the merge. Writing a's current READY again is not reported; only the change to
        // ERROR is.
        map.statusListener = (key, state) -> changes.add(key + state);
        map.setStatus("a", CacheState.READY);
        map.setStatus("a", CacheState.ERROR);
        assertEquals(Arrays.asList("aERROR"), changes);
    }
}
