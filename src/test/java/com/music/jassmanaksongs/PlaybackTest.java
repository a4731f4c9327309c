/*
 * Drives the playback controls through the screen while reading state straight from the
 * AudioService instance the Host hands the screen. JUnit makes a new test object per test, so host
 * and service are fresh each time. Each helper that acts on the UI settles afterwards, so started
 * intents reach the service and the main looper runs. idle also advances the main looper's clock,
 * which is how play time passes. Readable tracks last TRACK_MILLIS (3000 ms), as the Host's media
 * info provider reports.
 */
package com.music.jassmanaksongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The music controls, through the screen and the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    final Host host = new Host();
    /**
     * Returns the instance the Host constructor already created, the same one the screen's binds
     * and start intents reach.
     */
    final AudioService service = host.service(AudioService.class);
    ActivityController<Audio469159> controller;
    Audio469159 screen;

    Audio469159 open(Intent intent) throws Exception
    {
        controller = host.launch(intent);
        screen = controller.get();
        final RecyclerView list = screen.findViewById(R.id.recycler);
        // The adapter can still be null before the playlist arrives, hence the null check before
        // counting.
        assertTrue(host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5));
        return screen;
    }

    Audio469159 open() throws Exception
    {
        return open(new Intent(host.app, Audio469159.class));
    }

    void tap(int row)
    {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        // Gives the list time to lay out the row; findViewHolderForAdapterPosition returns null
        // for rows not laid out, and the click would then throw.
        idle(20);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.settle();
    }

    void click(int id)
    {
        screen.findViewById(id).performClick();
        host.settle();
    }

    void idle(int millis)
    {
        // idleFor moves the clock forward by millis and runs tasks due in that span; settle then
        // runs anything they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    String text(int id)
    {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id)
    {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    SeekBar bar()
    {
        return screen.findViewById(R.id.seekbar);
    }

    boolean marked(int row)
    {
        // Lets pending row updates run before the typeface is read.
        idle(20);
        RecyclerView list = screen.findViewById(R.id.recycler);
        TextView title = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.track_row_title);
        // A row counts as marked only when its title is bold; a null typeface means unmarked.
        return title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD;
    }

    @Test
    public void tapRowPlaysAndAnotherSwitches() throws Exception
    {
        open();
        tap(1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone B", text(R.id.track_title));
        // Equals TRACK_MILLIS because the Host's provider reports that duration for a readable
        // source.
        assertEquals(Host.TRACK_MILLIS, bar().getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(marked(1));
        idle(1500);
        // 1500 ms into the track shows whole seconds, so "0:01", and progress of at least 1000.
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(bar().getProgress() >= 1000);
        tap(0);
        assertEquals("Tone A", service.getCurrentItem().title);
        assertEquals("Tone A", text(R.id.track_title));
        assertTrue(marked(0));
        assertFalse(marked(1));
    }

    @Test
    public void pauseHoldsAndBlinksPlayResumes() throws Exception
    {
        open();
        tap(0);
        idle(1200);
        click(R.id.pause);
        // Captured right after the pause; after 1100 ms more idling it must not have moved.
        int held = service.getCurrentPosition();
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(R.id.play));
        idle(600);
        // 600 ms after the pause the time label is expected hidden, and 1100 ms after it visible
        // again.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        idle(500);
        assertTrue(shown(R.id.time_current));
        assertEquals(held, service.getCurrentPosition());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(shown(R.id.time_current));
        idle(500);
        // After 500 ms of renewed play the position should be held + 500, within 50 ms.
        assertEquals(held + 500, service.getCurrentPosition(), 50);
        assertEquals("Tone A", text(R.id.track_title));
    }

    @Test
    public void previousNextAndSeek() throws Exception
    {
        open();
        tap(1);
        click(R.id.next);
        assertEquals("Tone C", text(R.id.track_title));
        click(R.id.prev);
        // From Tone C, two steps back pass Tone B and land on Tone A.
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));
        click(R.id.indicator_shuffle);
        Playlist p = service.getPlaylist();
        // Finds track 0 in the shuffle order. Next should give the following entry, wrapping
        // modulo 5; two steps back from there give at - 1, written (at + 4) % 5. Example: at = 4
        // gives shuffleOrder[0] after next and shuffleOrder[3] after two prevs.
        int at = p.shuffleOrder.indexOf(0);
        click(R.id.next);
        assertEquals((int)p.shuffleOrder.get((at + 1) % 5), p.getSelectedIndex());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals((int)p.shuffleOrder.get((at + 4) % 5), p.getSelectedIndex());
        tap(2);
        SeekBar bar = bar();
        long now = SystemClock.uptimeMillis();
        // Two thirds of the track width between the paddings; on a 3000 ms bar that maps to 2000,
        // and the 50 tolerance covers pixel rounding.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 2 / 3f;
        // Down and up at the same point act as one tap on the bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        host.settle();
        assertEquals(2000, bar.getProgress(), 50);
        assertEquals(bar.getProgress(), service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    Menu menu()
    {
        return ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu();
    }

    boolean checked(int parent, int id)
    {
        return menu().findItem(parent).getSubMenu().findItem(id).isChecked();
    }

    ImageView view(int id)
    {
        return screen.findViewById(id);
    }

    @Test
    public void shuffleAndRepeatModesAreKept() throws Exception
    {
        open();
        // The play button's filter stands for the active colour: an indicator that is on should
        // match it, and one that is off should not.
        PorterDuffColorFilter control = (PorterDuffColorFilter)view(R.id.play).getColorFilter();
        assertNotEquals(control, view(R.id.indicator_shuffle).getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(control, view(R.id.indicator_shuffle).getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(control, view(R.id.indicator_shuffle).getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(view(R.id.indicator_repeat).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(view(R.id.indicator_repeat).getDrawable()).getCreatedFromResId());
        assertEquals(control, view(R.id.indicator_repeat).getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(control, view(R.id.indicator_repeat).getColorFilter());
        // Modes are set here through the toolbar submenus rather than the indicators. Then the
        // screen is reopened to check that the modes come back.
        menu().findItem(R.id.shuffle_mode).getSubMenu().performIdentifierAction(R.id.shuffle_mode_on, 0);
        menu().findItem(R.id.repeat_mode).getSubMenu().performIdentifierAction(R.id.repeat_mode_single, 0);
        host.settle();
        // Only the screen is destroyed; the service keeps running, so the next open binds to the
        // same instance.
        controller.pause().stop().destroy();
        open();
        tap(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(control, view(R.id.indicator_shuffle).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(view(R.id.indicator_repeat).getDrawable()).getCreatedFromResId());
        assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode, R.id.repeat_mode_single));
    }

    @Test
    public void endOfTrackFollowsRepeat() throws Exception
    {
        open();
        tap(0);
        // Playing 100 ms past the end should move on to the next row.
        idle(Host.TRACK_MILLIS + 100);
        assertEquals("Tone B", text(R.id.track_title));
        assertTrue(marked(1));
        // From off, one click turns on single-track repeat, so after another full length Tone B
        // starts again near position 0.
        click(R.id.indicator_repeat);
        idle(Host.TRACK_MILLIS);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone B", text(R.id.track_title));
        assertTrue(service.getCurrentPosition() < 500);
    }

    @Test
    public void stopAndGoToCurrentTrackFromMenu() throws Exception
    {
        open();
        tap(2);
        idle(1000);
        menu().performIdentifierAction(R.id.stop, 0);
        host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(0, bar().getProgress());
        assertEquals("0:00", text(R.id.time_current));
        // After a stop the title is expected to be empty, unlike the no_track text a fresh launch
        // shows.
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        menu().performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackPlaysOnce() throws Exception
    {
        // Index 2 is the third row, Tone C, which should start playing on open. Stop followed by
        // refresh then checks that the extra does not start it a second time.
        open(new Intent(host.app, Audio469159.class).putExtra("AutoPlayTrack", 2));
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone C", text(R.id.track_title));
        menu().performIdentifierAction(R.id.stop, 0);
        menu().performIdentifierAction(R.id.refresh, 0);
        host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void rotationKeepsPlayback() throws Exception
    {
        open();
        tap(1);
        idle(1000);
        // recreate builds a new activity, so screen must be fetched again before its views are
        // read.
        controller.recreate();
        screen = controller.get();
        host.settle();
        idle(500);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone B", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertTrue(bar().isEnabled());
        assertEquals(Host.TRACK_MILLIS, bar().getMax());
        // 1000 ms before the recreate plus 500 ms after it reads as "0:01".
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(marked(1));
        click(R.id.next);
        assertEquals("Tone C", text(R.id.track_title));
    }

    @Test
    public void unpreparableTrackShowsError() throws Exception
    {
        open();
        // Row 3's source is expected to be one the Host's provider returns no media info for, so
        // preparing it fails.
        tap(3);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Cannot play Remote Song", text(R.id.track_title));
    }

    @Test
    public void completionAfterTheLastWrapsOrStops() throws Exception
    {
        // A two-track playlist built directly and handed to the service, with no screen involved.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "tones";
        builder.setTracks(new String[]{"tone_a.wav", "tone_b.wav"}, new String[]{"A", "B"}, null, null);
        Playlist p = builder.build();
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(p);
        // Starts the last track, index 1; under ALL_TRACKS its end should wrap to A.
        host.start(new Intent(AudioService.ACTION_PLAY).setClass(host.app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        idle(Host.TRACK_MILLIS + 100);
        assertEquals("A", service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, service.getState());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Twice the track length covers the rest of A (about 2900 ms) and then all of B, whose end
        // should stop play with B still selected.
        idle(2 * Host.TRACK_MILLIS);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(1, p.getSelectedIndex());
        assertEquals(-1, service.getCurrentPosition());
    }
}
