/*
 * Drives Playlist's selection, next/previous and shuffle logic on playlists of numbered .wav files
 * built by list() with a null context and no titles, descriptions or types. The first test walks
 * the repeat modes step by step. The second checks that shuffle visits a permutation of all
 * indexes in order, and that the order grows when an item is added.
 */
package com.music.jassmanaksongs;

import static org.junit.Assert.*;

import com.music.jassmanaksongs.Playlist.AdvanceType;
import com.music.jassmanaksongs.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Selection, shuffle order and repeat rules of Playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    static Playlist list(int size)
    {
        String[] files = new String[size];
        for (int i = 0; i < size; i++)
        {
            files[i] = "t" + i + ".wav";
        }
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.name = "p";
        builder.setTracks(files, null, null, null);
        return builder.build();
    }

    @Test
    public void selectionAndRepeatRules()
    {
        Playlist p = list(3);
        assertNull(p.getSelectedItem());
        // Index 3 of a three-item list is out of range and leaves nothing selected (-1); from
        // there previous goes to the last index, 2, and next goes to index 0.
        p.select(3);
        assertEquals(-1, p.getSelectedIndex());
        assertEquals(2, p.previous());
        assertEquals(0, p.next(AdvanceType.MANUAL));
        p.select(2);
        // Under the default repeat mode, an automatic advance past the last item returns -1 and
        // keeps index 2 selected.
        assertEquals(-1, p.next(AdvanceType.AUTOMATIC));
        assertEquals(2, p.getSelectedIndex());
        p.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 2 on an automatic advance, while a manual next still moves on,
        // wrapping to 0.
        assertEquals(2, p.next(AdvanceType.AUTOMATIC));
        assertEquals(0, p.next(AdvanceType.MANUAL));
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // The manual step left 0 selected, so under ALL_TRACKS the automatic advance goes to 1;
        // from 2 it wraps to 0, and previous from 0 wraps back to 2.
        assertEquals(1, p.next(AdvanceType.AUTOMATIC));
        p.select(2);
        assertEquals(0, p.next(AdvanceType.AUTOMATIC));
        assertEquals(2, p.previous());
    }

    @Test
    public void shuffleStepsThroughItsOrder()
    {
        Playlist p = list(4);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Integer[] order = p.shuffleOrder.toArray(new Integer[0]);
        Arrays.sort(order);
        assertArrayEquals(new Integer[]{0, 1, 2, 3}, order);
        p.select(p.shuffleOrder.get(0));
        for (int i = 1; i < 4; i++)
        {
            assertEquals((int)p.shuffleOrder.get(i), p.next(AdvanceType.AUTOMATIC));
        }
        // After the last shuffled index an automatic advance ends with -1; a manual one wraps to
        // the first entry of the order, and previous from there wraps to the last entry.
        assertEquals(-1, p.next(AdvanceType.AUTOMATIC));
        assertEquals((int)p.shuffleOrder.get(0), p.next(AdvanceType.MANUAL));
        assertEquals((int)p.shuffleOrder.get(3), p.previous());
        // A fifth item is added straight to items, and the next call is expected to take it into
        // the shuffle order, making its size 5.
        p.items.add(new AudioItem("t4.wav", null, null, AudioItem.Type.FILE));
        p.next(AdvanceType.MANUAL);
        assertEquals(5, p.shuffleOrder.size());
    }
}
