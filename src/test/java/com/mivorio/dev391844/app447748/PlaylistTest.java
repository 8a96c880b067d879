/*
 * Checks the Playlist and AudioItem rules that need no server: stepping through tracks under each
 * order and repeat mode, comparing by id, by content and by uri, and the parcel round trip. The
 * helper builds REMOTE items whose titles are their upper-cased uris.
 */
package com.mivorio.dev391844.app447748;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The list rules the screens and the service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(String id, String... uris) {
        List<AudioItem> items = new ArrayList<>();
        for (String uri : uris) {
            items.add(new AudioItem(uri, uri.toUpperCase(), null, AudioItem.Type.REMOTE));
        }
        return new Playlist(id, items);
    }

    @Test
    public void advanceAndPreviousFollowThePlayOrderAndRepeatMode() {
        Playlist list = playlist("p", "a", "b", "c");
        // The first MANUAL advance on a new list lands on 0, and previous() at 0 stays at 0.
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // With repeat off, advancing from the last track stays on 2; with ALL_TRACKS, it wraps to
        // 0.
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        // An out-of-range index leaves the current index at -1, and getItem returns null for it.
        list.setCurrentIndex(7);
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getItem(7));

        list.order = Playlist.PlaylistOrder.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(-1);
        HashSet<Integer> seen = new HashSet<>();
        // Starting from -1, three shuffled advances visit each of the three indices once.
        for (int i = 0; i < 3; i++) {
            list.advance(Playlist.AdvanceReason.MANUAL);
            seen.add(list.getCurrentIndex());
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), seen);
        // Shuffling changes only the play order, so items keep their stored positions.
        assertEquals("a", list.getUri(0));
        Playlist other = playlist("p", "a", "b", "c");
        other.order = Playlist.PlaylistOrder.SHUFFLE;
        assertTrue(list.hasSameOrder(list));
        assertFalse(list.hasSameOrder(other));
    }

    @Test
    public void playlistsCompareByIdOrByContent() {
        Playlist list = playlist("p", "a", "b");
        // isSameAs compares ids only, while matches also requires the same uris in the same order.
        assertTrue(list.isSameAs(playlist("p", "x")));
        assertFalse(list.isSameAs(null));
        assertTrue(list.matches((Object) playlist("p", "a", "b")));
        assertFalse(list.matches((Object) playlist("p", "b", "a")));
        assertFalse(list.matches((Object) playlist("q", "a", "b")));

        AudioItem b = list.getItem(1);
        assertEquals(1, list.indexOf(b));
        // A new item with the same uri is not found by indexOf, but indexOfUri and areSame go by
        // uri.
        assertEquals(-1, list.indexOf(new AudioItem("b", null, null, AudioItem.Type.REMOTE)));
        assertEquals(1, list.indexOfUri("b"));
        assertTrue(AudioItem.areSame(b, new AudioItem("b", null, null, AudioItem.Type.REMOTE)));
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(b, null));
        // Two empty items never count as the same.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1/live", "Live", "Radio", AudioItem.Type.LIVE_STREAM);
        item.artist = "Ann";
        item.album = "Talks";
        item.year = "2024";
        Parcel parcel = Parcel.obtain();
        // The data position is reset to 0 between writing and reading, so the copy is read from
        // the start.
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertEquals("http://127.0.0.1/live Live Radio Ann Talks 2024 true",
                copy.uri + " " + copy.title + " " + copy.description + " " + copy.artist + " "
                        + copy.album + " " + copy.year + " " + copy.type.isLiveStream());
        // A LIVE_STREAM item counts as remote, but is neither downloadable nor an asset.
        assertTrue(copy.isRemote() && !copy.isDownloadable() && !copy.isAsset());
    }
}
