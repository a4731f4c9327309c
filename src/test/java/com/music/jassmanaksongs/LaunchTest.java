/*
 * Checks how the screen gets its playlist at launch. It listens for the playlist manager's local
 * broadcasts and reads the JSON file saved in the app's files directory. Each test gets a fresh
 * Host in listen, and only then registers the receiver. launch clears the recorded actions, opens
 * the screen through the Host and waits until the list shows five rows. close tears the open
 * screen down, so one test can launch twice and edit the saved file in between. A Station is
 * started once before all tests and stopped after them.
 */
package com.music.jassmanaksongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.music.jassmanaksongs.stubs.Station;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Launches of the screen: the list comes through the playlist manager and its saved file. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    /**
     * Common prefix of the broadcast actions; the receiver strips it, so heard holds suffixes such
     * as PLAYLIST_LOADED.
     */
    static final String B = "com.music.jassmanaksongs.Audio469159.PlaylistManager.broadcast.";
    /**
     * Shared by every test in the class: started in up and stopped in down.
     */
    static Station station;
    Host host;
    File file;
    /**
     * Action suffixes in arrival order since the last launch; tests compare its whole toString, so
     * order and repeats both count.
     */
    final List<String> heard = new ArrayList<>();
    /**
     * The screen currently open, or null; close uses it, so calling close from a test and again
     * after it destroys the screen only once.
     */
    ActivityController<Audio469159> open;

    @BeforeClass
    public static void up() throws Exception
    {
        station = new Station(8469);
        station.start();
    }

    @AfterClass
    public static void down()
    {
        station.stop();
    }

    @Before
    public void listen()
    {
        // The Host constructor sets the LocalBroadcastManager singleton to null, so it must run
        // before getInstance below; otherwise the receiver would sit on an instance that is then
        // dropped.
        host = new Host();
        // The tests read this file, or overwrite it between launches.
        file = new File(host.app.getFilesDir(), "Audio469159_playlist.json");
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"})
        {
            filter.addAction(B + a);
        }
        // An intent matches only if all its categories are in the filter, so adding the default
        // category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent i)
            {
                heard.add(i.getAction().substring(B.length()));
            }
        }, filter);
    }

    ActivityController<Audio469159> launch() throws Exception
    {
        // Cleared here so heard reflects only the broadcasts of this launch.
        heard.clear();
        ActivityController<Audio469159> c = open = host.launch(new Intent(host.app, Audio469159.class));
        // Settles until the adapter holds exactly five rows, and fails after the Host's 10 s
        // limit; later assertions rely on a complete list.
        assertTrue(host.waitFor(() -> rows(c.get()).size() == 5));
        return c;
    }

    @After
    public void close()
    {
        if (open != null)
        {
            open.pause().stop().destroy();
            // Lets work posted during teardown run before the file is read or the screen is
            // launched again.
            host.settle();
            open = null;
        }
    }

    /**
     * Binds a new view holder for each position instead of reading on-screen children, so
     * scrolled-out rows are listed too; with no adapter yet, the list is empty.
     */
    static List<String> rows(Audio469159 screen)
    {
        RecyclerView list = screen.findViewById(R.id.recycler);
        RecyclerView.Adapter a = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; a != null && i < a.getItemCount(); i++)
        {
            RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            titles.add(((TextView)h.itemView.findViewById(R.id.track_row_title)).getText().toString());
        }
        return titles;
    }

    static String text(Audio469159 screen, int id)
    {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    @Test
    public void firstLaunchBuildsTheListAndSavesIt() throws Exception
    {
        long before = System.currentTimeMillis();
        Audio469159 screen = launch().get();
        assertEquals(screen.getString(R.string.Audio469159_activity_title), screen.getSupportActionBar().getTitle());
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(java.util.Arrays.asList(screen.getResources().getStringArray(R.array.Audio469159_track_titles)), rows(screen));
        // No file exists on a first launch, so the expected order is NOT_LOADED, then EXPANDED.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED]", heard.toString());
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(5, saved.getJSONArray("items").length());
        // A timestamp no earlier than the test's start shows this launch wrote the file.
        assertTrue(saved.getLong("timestamp") >= before);
    }

    @Test
    public void secondLaunchLoadsTheSavedFile() throws Exception
    {
        launch();
        // Ends the first screen so the file can be edited before the second launch.
        close();
        String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        try (FileWriter w = new FileWriter(file))
        {
            // Renaming the second title shows where the list came from: a list rebuilt from
            // resources would read Tone B in row 1.
            w.write(json.replace("Tone B", "Saved B"));
        }
        Audio469159 screen = launch().get();
        assertEquals("[PLAYLIST_LOADED]", heard.toString());
        assertEquals("Saved B", rows(screen).get(1));
    }

    @Test
    public void unreadableFileBuildsTheListAgain() throws Exception
    {
        launch();
        close();
        try (FileWriter w = new FileWriter(file))
        {
            // Truncated JSON that cannot be parsed; the test expects the first-launch broadcasts
            // and a newly written file.
            w.write("{\"items\": [");
        }
        launch();
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED]", heard.toString());
        assertTrue(new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).has("timestamp"));
    }

    @Test
    public void scrollAndModesComeBackAsLeft() throws Exception
    {
        ActivityController<Audio469159> c = launch();
        Audio469159 screen = c.get();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // Filter before the click stands for the sequential look and is compared after the click.
        Object sequential = shuffle.getColorFilter();
        shuffle.performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(4);
        host.settle();
        int first = ((LinearLayoutManager)list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        // A first fully visible row above 0 proves the scroll moved, so the later equality really
        // tests restoring.
        assertTrue(first > 0);
        Object shuffled = shuffle.getColorFilter();
        assertNotEquals(sequential, shuffled);
        close();

        screen = launch().get();
        list = screen.findViewById(R.id.recycler);
        host.settle();
        assertEquals(first, ((LinearLayoutManager)list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertEquals(shuffled, ((ImageView)screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // The repeat indicator is expected to share the active filter and to show the repeat-one
        // icon after one click.
        assertEquals(shuffled, repeat.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }
}
