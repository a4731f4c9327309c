/*
 * Tests the Audio469159 screen's refresh menu item, the saved playlist file's fate as the screen
 * stops and restarts, and the intents that Audio469159_PlaylistManager handles. Each test gets a
 * fresh Host, and launch() opens the screen and requires five rows. The saved file is
 * Audio469159_playlist.json in app-private storage. The manager's status is read through
 * readStatus and forced by writing the STATUS key into its shared preferences. listen() records
 * each local broadcast the manager sends as its name plus its STATUS extra, and ask() returns
 * those records joined by commas.
 */
package com.music.jassmanaksongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Refresh, the saved list's life around the screen, and the playlist manager's own requests. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest
{
    /**
     * Prefix of the manager's action and broadcast names, ending in a dot; without the dot it is
     * also the name of the shared preferences file that setStatus writes.
     */
    private static final String M = "com.music.jassmanaksongs.Audio469159.PlaylistManager.";
    /**
     * Prefix of the manager's intent extra keys, such as STATUS, FILENAME and MAX_AGE_MILLISECS.
     */
    private static final String X = "com.music.jassmanaksongs.PlaylistManager.extra.";
    private static final int TRACKS = 5;

    private final Host host = new Host();
    private final File saved = host.app.getFileStreamPath("Audio469159_playlist.json");
    private final List<String> heard = new ArrayList<>();

    private ActivityController<Audio469159> launch()
    {
        ActivityController<Audio469159> screen = host.launch(new Intent(host.app, Audio469159.class));
        assertEquals(TRACKS, rows(screen));
        return screen;
    }

    private static int rows(ActivityController<Audio469159> screen)
    {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // A list with no adapter yet counts as zero rows.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static MenuItem refresh(ActivityController<Audio469159> screen)
    {
        return ((Toolbar)screen.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private PlaylistStatus status()
    {
        return Audio469159_PlaylistManager.readStatus(host.app);
    }

    private void setStatus(PlaylistStatus status)
    {
        // Writes the enum name and commits synchronously, so the status is in place before the
        // screen is stopped or restarted.
        host.app.getSharedPreferences(M.substring(0, M.length() - 1), 0).edit().putString("STATUS", status.name()).commit();
    }

    private String nextAction()
    {
        // Peeks without consuming, giving the action of the next started service intent not yet
        // taken.
        return shadowOf(host.app).peekNextStartedService().getAction();
    }

    private String read() throws Exception
    {
        return new String(Files.readAllBytes(saved.toPath()), "UTF-8");
    }

    private void write(long timestamp, String body) throws Exception
    {
        try (FileOutputStream out = new FileOutputStream(saved))
        {
            // body continues the JSON after the timestamp, so it starts with a comma or closes the
            // object; write(1, "}") gives a file holding only a timestamp.
            out.write(("{\"timestamp\":" + timestamp + body).getBytes("UTF-8"));
        }
    }

    @Test
    public void refreshRebuildsWithProgressAndSavesAgain()
    {
        ActivityController<Audio469159> screen = launch();
        MenuItem item = refresh(screen);
        // The file is deleted first, so its presence afterwards proves that the refresh wrote it
        // again.
        assertTrue(saved.delete());
        screen.get().onOptionsItemSelected(item);
        // The refresh item's action view stays expanded as a progress sign while the rebuild runs
        // and collapses once the test has let it finish.
        assertTrue(item.isActionViewExpanded());
        host.settle();
        assertFalse(item.isActionViewExpanded());
        assertEquals(TRACKS, rows(screen));
        assertTrue(saved.exists());
    }

    @Test
    public void refreshStopsOnExpandError()
    {
        ActivityController<Audio469159> screen = launch();
        MenuItem item = refresh(screen);
        screen.get().onOptionsItemSelected(item);
        assertTrue(item.isActionViewExpanded());
        // Clearing the current playlist while the refresh is pending makes the expand step fail;
        // the failure must show as ERROR_EXPANDING and still collapse the progress view.
        Audio469159_PlaylistManager.setCurrentPlaylist(null);
        host.settle();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertFalse(item.isActionViewExpanded());
    }

    @Test
    public void staleSavedListIsBuiltAgain() throws Exception
    {
        // A saved list two days old with one track titled Old; after launch the file must hold the
        // rebuilt list, recognised by the Remote Song title.
        write(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS, ",\"id\":\"old\",\"items\":[{\"uri\":\"tone_a.wav\",\"title\":\"Old\"}]}");
        launch();
        assertTrue(read().contains("Remote Song"));
    }

    @Test
    public void restartExpandsAfterExpandedAndLoadsAfterSaved()
    {
        ActivityController<Audio469159> screen = launch();
        screen.pause().stop();
        host.settle();
        assertEquals(PlaylistStatus.SAVED, status());
        screen.restart().resume();
        // After a stop that left status SAVED, a restart asks the manager to LOAD; with the status
        // forced to EXPANDED it asks to EXPAND instead and shows progress until that finishes.
        assertEquals(M + "action.LOAD", nextAction());
        host.settle();
        screen.pause().stop();
        host.settle();
        setStatus(PlaylistStatus.EXPANDED);
        screen.restart().resume();
        assertEquals(M + "action.EXPAND", nextAction());
        assertTrue(refresh(screen).isActionViewExpanded());
        host.settle();
        assertFalse(refresh(screen).isActionViewExpanded());
        assertEquals(TRACKS, rows(screen));
    }

    @Test
    public void leavingSavesUnlessManagerSavesOrExpands()
    {
        ActivityController<Audio469159> screen = launch();
        assertTrue(saved.delete());
        screen.pause().stop();
        host.settle();
        assertTrue(saved.exists());
        // Stopping writes the file when the manager is idle, but not while its status is SAVING or
        // EXPANDING; the file is deleted before each stop so that any write would show.
        for (PlaylistStatus busy : new PlaylistStatus[] {PlaylistStatus.SAVING, PlaylistStatus.EXPANDING})
        {
            screen.restart().resume();
            host.settle();
            saved.delete();
            setStatus(busy);
            screen.pause().stop();
            host.settle();
            assertFalse(saved.exists());
        }
    }

    private void listen()
    {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
        {
            filter.addAction(M + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Cuts M plus the ten characters of "broadcast." to keep only the broadcast name,
                // giving records such as "ERROR ERROR_LOADING"; a missing STATUS extra prints as
                // null.
                heard.add(intent.getAction().substring(M.length() + 10) + " " + intent.getStringExtra(X + "STATUS"));
            }
        }, filter);
    }

    private String ask(Intent intent)
    {
        heard.clear();
        host.start(intent);
        return String.join(",", heard);
    }

    private Intent request(String action, String file)
    {
        return new Intent(M + "action." + action, null, host.app, Audio469159_PlaylistManager.class).putExtra(X + "FILENAME", file);
    }

    @Test
    public void managerRequests() throws Exception
    {
        listen();
        // A missing file gives PLAYLIST_NOT_LOADED with NOT_FOUND, while a null filename gives
        // ERROR with ERROR_LOADING.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", ask(Audio469159_PlaylistManager.createLoadIntent(host.app, "none.json")));
        assertEquals("ERROR ERROR_LOADING", ask(Audio469159_PlaylistManager.createLoadIntent(host.app, null)));
        Audio469159_PlaylistManager.setCurrentPlaylist(null);
        // EXPAND with no current playlist fails; SAVE with a playlist set writes it to the named
        // file and reports PLAYLIST_SAVED with no status.
        assertEquals("ERROR ERROR_EXPANDING", ask(request("EXPAND", "x.json")));
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "saved list";
        Audio469159_PlaylistManager.setCurrentPlaylist(builder.build());
        assertEquals("PLAYLIST_SAVED null", ask(request("SAVE", saved.getName())));
        assertTrue(read().contains("saved list"));

        Audio469159_PlaylistManager manager = host.service(Audio469159_PlaylistManager.class);
        // Pauses the manager's private worker looper, so the LOAD does not run before the CANCEL
        // arrives; the only broadcast must then be ERROR CANCELLED_LOADING.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).pause();
        heard.clear();
        manager.onStartCommand(Audio469159_PlaylistManager.createLoadIntent(host.app, saved.getName()), 0, 100);
        manager.onStartCommand(request("CANCEL", null), 0, 101);
        host.settle();
        assertEquals("ERROR CANCELLED_LOADING", String.join(",", heard));
    }

    @Test
    public void managerStatusBranches() throws Exception
    {
        listen();
        // A load intent that accepts a saved list at most one day old.
        Intent dayOld = Audio469159_PlaylistManager.createLoadIntent(host.app, saved.getName()).putExtra(X + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // A timestamp a minute in the future counts as STALE under the one-day limit, and
        // timestamp 1 loads when no limit is given; a file with only a timestamp fails with
        // ERROR_LOADING, and a SAVE with no filename fails with ERROR_SAVING.
        write(System.currentTimeMillis() + 60000, ",\"items\":[]}");
        assertEquals("PLAYLIST_NOT_LOADED STALE", ask(dayOld));
        write(1, ",\"items\":[]}");
        assertEquals("PLAYLIST_LOADED null", ask(Audio469159_PlaylistManager.createLoadIntent(host.app, saved.getName())));
        write(1, "}");
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", ask(dayOld));
        assertEquals("ERROR ERROR_SAVING", ask(request("SAVE", null)));
    }
}
