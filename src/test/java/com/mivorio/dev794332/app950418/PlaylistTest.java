/*
 * Checks the Playlist rules the rest of the app relies on: where the cursor goes under each repeat
 * mode, how shuffle changes the play order but not list positions, and that an AudioItem survives
 * a Parcel. playlist() builds fresh lists through PlaylistExpander with the repeat mode set before
 * expansion. walk() records the index after each moveNext. Every test builds its own lists, so no
 * state carries between them.
 */
package com.mivorio.dev794332.app950418;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The playlist rules the managers and the player rest on: the cursor, the play order, AudioItem's parcel. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist playlist(int size, Playlist.RepeatMode repeatMode) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            // Files, titles and descriptions all reuse this array, so getItemUri(i) can be checked
            // against "track" + i + ".wav".
            files[i] = "track" + i + ".wav";
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        // The repeat mode is set on the expander before expand, so the built list carries it.
        expander.repeatMode = repeatMode;
        return expander.expand(files, files, files, types).build();
    }

    /** The indexes the cursor visits from the first track, one MANUAL or finished step each. */
    private static List<Integer> walk(Playlist playlist, Playlist.AdvanceReason reason, int steps) {
        List<Integer> visited = new ArrayList<>();
        for (int i = 0; i < steps; i++) {
            // Each step moves before recording, so the starting index 0 is not in the result.
            playlist.moveNext(reason);
            visited.add(playlist.getCurrentIndex());
        }
        return visited;
    }

    @Test
    public void sequentialNextAndPreviousUnderEachRepeatMode() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        assertEquals(0, off.getCurrentIndex());
        // Under OFF: 0→1→2, finishing the last track goes to -1 (off the end), and one more step
        // comes back to 0.
        assertEquals("[1, 2, -1, 0]", walk(off, Playlist.AdvanceReason.TRACK_FINISHED, 4).toString());
        // Under OFF, moving back from index 0 stays at 0.
        off.movePrevious();
        assertEquals(0, off.getCurrentIndex());

        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK repeats on a finished track but moves on for MANUAL steps, running off the end
        // to -1 after index 2.
        assertEquals("[0, 0]", walk(one, Playlist.AdvanceReason.TRACK_FINISHED, 2).toString());
        assertEquals("[1, 2, -1]", walk(one, Playlist.AdvanceReason.MANUAL, 3).toString());

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps 2→0 forward, and the movePrevious below wraps 0→2 backward.
        assertEquals("[1, 2, 0]", walk(all, Playlist.AdvanceReason.TRACK_FINISHED, 3).toString());
        all.movePrevious();
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleFollowsItsOrderAndKeepsListPositions() {
        Playlist shuffled = playlist(20, Playlist.RepeatMode.ALL_TRACKS);
        Playlist same = playlist(20, Playlist.RepeatMode.ALL_TRACKS);
        // Two freshly built lists of the same size share the list order as their play order.
        assertTrue(shuffled.hasSameOrder(same));
        // The mode is set before shuffle() is called.
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.shuffle();
        assertFalse(shuffled.hasSameOrder(same));
        for (int i = 0; i < 20; i++) {
            // Shuffling changes only the play order; every list position keeps its URI.
            assertEquals("track" + i + ".wav", shuffled.getItemUri(i));
        }
        // Under ALL_TRACKS twenty steps visit every track once, in an order other than the list's.
        List<Integer> visited = walk(shuffled, Playlist.AdvanceReason.MANUAL, 20);
        assertEquals(20, new HashSet<>(visited).size());
        // The twentieth step wraps back to index 0, the start, so the walk covers all twenty
        // tracks and ends where it began.
        assertEquals(Integer.valueOf(0), visited.get(19));
        assertNotEquals(walk(same, Playlist.AdvanceReason.MANUAL, 20), visited);
        int last = shuffled.getCurrentIndex();
        shuffled.moveNext(Playlist.AdvanceReason.MANUAL);
        shuffled.movePrevious();
        // A step forward then back returns to the same index even in shuffled order.
        assertEquals(last, shuffled.getCurrentIndex());
    }

    @Test
    public void audioItemCrossesAParcel() {
        // A LIVE item with artist and year set and album left unset, to check that optional
        // fields, null included, survive the parcel.
        AudioItem item = new AudioItem("http://127.0.0.1/live", "Live", "A stream", AudioItem.SourceType.LIVE);
        item.artist = "Artist";
        item.year = "2020";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The position is rewound so that reading starts at the first written byte.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isSameTrack(item));
        assertTrue(copy.sourceType.isLiveStream());
        assertEquals("A stream", copy.description);
        assertEquals("Artist", copy.artist);
        assertEquals(null, copy.album);
        assertEquals("2020", copy.year);
        // Two empty items do not count as the same track.
        assertFalse(AudioItem.areSameTrack(AudioItem.empty(), AudioItem.empty()));
    }
}
