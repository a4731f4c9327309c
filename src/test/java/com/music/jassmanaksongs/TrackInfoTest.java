/*
 * Tests the Track info entry of a row's long-press menu: a progress dialog shows while a
 * TrackInfoTask runs, then an AlertDialog whose sections are shown or hidden by what was found.
 * pick() launches the screen, opens the menu on one row and returns the screen's infoTask, whose
 * class depends on the row: bundled file, remote file or live stream. A Station on port 8469
 * answers the remote rows, while silent holds that port without answering. stop() closes whichever
 * of them a test opened. The last test parses station status text directly.
 */
package com.music.jassmanaksongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.music.jassmanaksongs.stubs.Station;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private Host host;
    private ActivityController<Audio469159> screen;
    private Station station;
    private ServerSocket silent;

    /**
     * Runs after every test and closes only what that test opened, so port 8469 is free for the
     * next one.
     */
    @After
    public void stop() throws Exception
    {
        if (station != null)
        {
            station.stop();
        }
        if (silent != null)
        {
            silent.close();
        }
    }

    private void station() throws Exception
    {
        station = new Station(8469);
        station.start();
    }

    /** Long-presses row pos of the screen and picks Track info: the progress dialog shows. */
    private TrackInfoTask pick(int pos) throws Exception
    {
        host = new Host();
        screen = host.launch(new Intent(host.app, Audio469159.class));
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        assertTrue(host.waitFor(() -> list.getAdapter().getItemCount() == 5));
        // Scrolls first, since a row off screen has no view holder to long-press.
        list.scrollToPosition(pos);
        host.settle();
        assertTrue(list.findViewHolderForAdapterPosition(pos).itemView.performLongClick());
        ListView menu = ((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Track info", menu.getAdapter().getItem(0).toString());
        shadowOf(menu).performItemClick(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The task is taken while the progress dialog still shows, so callers can check its class
        // or its cancel state.
        return screen.get().infoTask;
    }

    private Dialog info() throws Exception
    {
        // The info dialog is a support AlertDialog, unlike the menu's framework dialog, so its
        // arrival as the latest dialog marks the end of the fetch.
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView)dialog.findViewById(id)).getText().toString();
    }

    /**
     * Each id must be VISIBLE when shown and GONE otherwise, never INVISIBLE.
     */
    private static void assertShown(Dialog dialog, boolean shown, int... ids)
    {
        for (int id : ids)
        {
            assertEquals(shown ? View.VISIBLE : View.GONE, dialog.findViewById(id).getVisibility());
        }
    }

    @Test
    public void bundledTrackShowsItsInfo() throws Exception
    {
        assertTrue(pick(0) instanceof AssetInfoTask);
        Dialog dialog = info();
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("A three second tone at 440 Hz, bundled with the app.", text(dialog, R.id.description_text));
        assertShown(dialog, true, R.id.description_heading, R.id.description_text);
        // A bundled file has no station, artist, album or year sections.
        assertShown(dialog, false, R.id.shoutcast_heading, R.id.shoutcast_text, R.id.artist_heading, R.id.artist_text,
            R.id.album_heading, R.id.album_line, R.id.year_heading, R.id.year_text);
    }

    @Test
    public void remoteFileShowsItsInfo() throws Exception
    {
        station();
        assertTrue(pick(3) instanceof StreamInfoTask);
        Dialog dialog = info();
        assertEquals("Remote Song", text(dialog, R.id.title_text));
        assertEquals("A short song downloaded from the station.", text(dialog, R.id.description_text));
        assertShown(dialog, false, R.id.shoutcast_heading, R.id.artist_heading);
    }

    @Test
    public void liveStreamShowsStationStatus() throws Exception
    {
        station();
        // These two connections are expected to appear in the status below as 2 listeners, 1
        // unique and a peak of 2.
        new URL("http://localhost:8469/live").openStream();
        new URL("http://localhost:8469/live").openStream();
        assertTrue(pick(4) instanceof MetadataTask);
        Dialog dialog = info();
        assertEquals("Live Radio\n\nStation Tone", text(dialog, R.id.title_text));
        assertEquals("Station is online\n2 listeners (1 unique)\nPeak listeners: 2\nMax listeners: 32\nBitrate: 128 kbps",
            text(dialog, R.id.shoutcast_text));
        assertShown(dialog, true, R.id.shoutcast_heading, R.id.shoutcast_text, R.id.description_text);
    }

    @Test
    public void stationDownLeavesOutTheStatus() throws Exception
    {
        // No station runs here, so the live row's status heading, line and text stay hidden while
        // the title and description still show.
        pick(4);
        Dialog dialog = info();
        assertEquals("Live Radio", text(dialog, R.id.title_text));
        assertShown(dialog, false, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
        assertShown(dialog, true, R.id.description_text);
    }

    @Test
    public void cancellingTheProgressCancelsTheTask() throws Exception
    {
        // A host that takes the connection and never answers keeps the task running
        silent = new ServerSocket(8469, 5, InetAddress.getLoopbackAddress());
        TrackInfoTask task = pick(3);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling the progress dialog must cancel the task; closing the socket then lets the
        // blocked fetch end, and no info dialog may replace the progress one.
        progress.cancel();
        host.settle();
        assertTrue(task.isCancelled());
        silent.close();
        assertTrue(host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED));
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void rotationKeepsTheInfoDialog() throws Exception
    {
        station();
        pick(4);
        Dialog dialog = info();
        ((ScrollView)dialog.findViewById(R.id.scrollview)).scrollTo(0, 30);
        // Rotating to landscape recreates the activity; the info dialog must come back as a new
        // dialog with the same texts and the scroll offset of 30 set above.
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange();
        host.settle();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, restored);
        assertTrue(restored.isShowing());
        for (int id : new int[]{R.id.title_text, R.id.shoutcast_text, R.id.description_text})
        {
            assertEquals(text(dialog, id), text(restored, id));
        }
        assertEquals(30, restored.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void rotationWhileFetchingStillShowsTheInfo() throws Exception
    {
        // The bundled file is read slowly: the screen turns before the read ends
        List<Runnable> reads = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the read happens only after the rotation
        // below.
        ShadowPausedAsyncTask.overrideExecutor(reads::add);
        pick(0);
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange();
        host.settle();
        reads.forEach(Runnable::run);
        Dialog dialog = info();
        // The dialog must belong to the new activity, not to the one the rotation replaced.
        assertSame(screen.get(), dialog.getOwnerActivity());
        assertEquals("Tone A", text(dialog, R.id.title_text));
    }

    @Test
    public void statusPageParsing()
    {
        // Status text inside HTML is split on commas: six ints in the order current listeners,
        // status, peak, max, unique, bitrate, and then the rest, commas included, as the song
        // title.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>2,1,3,32,1,128,Song, with a comma</body></html>");
        assertArrayEquals(new int[]{2, 1, 3, 32, 1, 128}, new int[]{info.currentListeners, info.serverStatus,
            info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate});
        assertEquals("Song, with a comma", info.getSongTitle());
        // null, a line with no title, a non-number and a page with no fields all give the one
        // shared empty instance, checked with assertSame.
        for (String bad : new String[]{null, "2,1,3,32,1,128", "2,1,x,32,1,128,Song", "<html>Not found</html>"})
        {
            assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse(bad));
        }
    }
}
