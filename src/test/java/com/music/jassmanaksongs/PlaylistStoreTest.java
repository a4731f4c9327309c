/*
 * Checks how Playlist is built and how PlaylistStore saves and loads it, with the Robolectric
 * application as context. build() makes a two-track playlist from parallel arrays of URIs, titles,
 * descriptions and types, and the first test builds the same tracks through PlaylistBuilder to
 * compare. The store tests save to and load from app-private files by name. They check the sync
 * state after a load that succeeds and after each kind of failure. The isExpandable test uses
 * with() to swap the track array that the context's resources return.
 */
package com.music.jassmanaksongs;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.music.jassmanaksongs.Playlist.PlaylistStore;
import com.music.jassmanaksongs.Playlist.PlaylistStore.SyncState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/** The rules under the launches: building from the arrays, the saved file, isExpandable. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistStoreTest
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The second entry is a live stream URL; its type "live" at index 1 of the type array is what
     * makes items.get(1) a live stream in the first test.
     */
    final String[] files = {"tone_a.wav", "http://localhost:8469/live"};

    Playlist build()
    {
        Playlist.Builder b = new Playlist.Builder(app);
        b.name = "Audio469159/playlist_0";
        b.kind = Playlist.Kind.AUTOMATIC;
        b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Only one description is given for two tracks, so the second item ends up with a null
        // description, as the first test asserts.
        b.setTracks(files, new String[] {"A", "Live"}, new String[] {"a"}, new String[] {"file", "live"});
        return b.build();
    }

    @Test
    public void bothBuildersMakeTheSameTracksFromTheArrays()
    {
        Playlist p = build();
        Playlist q = new Playlist.PlaylistBuilder(p.id, "T")
            .addTracks(files, new String[] {"A", "Live"}, new String[] {"a"}, new String[] {"file", "live"}).build();
        // Lists are compared with equals, so AudioItem equality decides whether the two builders
        // agree.
        assertEquals(p.items, q.items);
        assertEquals(p.id, q.id);
        assertEquals("Live", p.items.get(1).title);
        assertNull(p.items.get(1).description);
        assertTrue(p.items.get(1).type.isLiveStream());
        assertFalse(p.items.get(0).type.isLiveStream());
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTimestamp() throws Exception
    {
        Playlist p = build();
        // Taken before saving, so the loaded timestamp must lie between this and the time of the
        // check.
        long before = System.currentTimeMillis();
        new PlaylistStore(p).save(app, "list.json");
        PlaylistStore store = new PlaylistStore();
        store.load(app, "list.json");
        assertEquals(SyncState.DONE, store.state);
        assertTrue(store.timestamp >= before && store.timestamp <= System.currentTimeMillis());
        // Rebuilds a Playlist from the loaded store; isSame and the mode checks show that repeat
        // mode and kind survive the round trip.
        Playlist r = new Playlist(store, app);
        assertEquals(p.items, r.items);
        assertTrue(r.isSame(p));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, r.repeatMode);
        assertEquals(Playlist.Kind.AUTOMATIC, r.kind);
    }

    @Test
    public void missingOrUnreadableFileFailsTheLoad() throws Exception
    {
        PlaylistStore store = new PlaylistStore();
        try
        {
            store.load(app, "none.json");
            fail();
        }
        catch (FileNotFoundException e)
        {
            assertEquals(SyncState.FAILED, store.state);
        }
        // A file that exists but holds only an items array must fail with an IOException other
        // than FileNotFoundException, which tells an unreadable file apart from a missing one.
        try (OutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE))
        {
            out.write("{\"items\": []}".getBytes("UTF-8"));
        }
        store = new PlaylistStore();
        try
        {
            store.load(app, "old.json");
            fail();
        }
        catch (IOException e)
        {
            assertFalse(e instanceof FileNotFoundException);
            assertEquals(SyncState.FAILED, store.state);
        }
    }

    @Test
    public void listIsExpandableWhenAnyTrackIsRemote()
    {
        // With the app's own resources at least one track is remote; of the supplied arrays, only
        // the one holding an https URL counts, while a relative path like sub/tone_b.wav does not.
        assertTrue(Playlist.isExpandable(app));
        assertTrue(Playlist.isExpandable(with("tone_a.wav", "https://localhost/a.mp3")));
        assertFalse(Playlist.isExpandable(with("tone_a.wav", "sub/tone_b.wav")));
    }

    /**
     * Wraps the application so getResources returns a Resources whose getStringArray answers any
     * id with the given tracks, letting isExpandable see a chosen list.
     */
    Context with(final String... tracks)
    {
        final Resources resources = new Resources(app.getAssets(), null, null)
        {
            @Override
            public String[] getStringArray(int id)
            {
                return tracks;
            }
        };
        return new ContextWrapper(app)
        {
            @Override
            public Resources getResources()
            {
                return resources;
            }
        };
    }
}
