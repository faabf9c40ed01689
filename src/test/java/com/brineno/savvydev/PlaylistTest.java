/*
 * Checks the Playlist rules under Robolectric. It covers stepping with next and previous in each
 * repeat mode, shuffling around the current track, the identity and lookup checks, what each
 * AudioItem type permits, and reading publication dates. Every playlist comes from the list
 * helper, so its tracks are asset files whose uri and title follow their index. No state is
 * shared: each test builds its own lists.
 */
package com.brineno.savvydev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The rules the playlist managers and the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Short names for the two advance sources that next takes. In these tests only ONE_TRACK
     * repeat treats them differently.
     */
    private static final Playlist.AdvanceSource MANUAL = Playlist.AdvanceSource.MANUAL;
    private static final Playlist.AdvanceSource AUTO = Playlist.AdvanceSource.AUTOMATIC;

    /**
     * Builds a playlist of count asset tracks, where track i has file ti.ogg and title Ti. The
     * title array is passed twice, so the third argument gets the titles too. The repeat mode is
     * set on the builder before build. With count 0 the list is empty.
     */
    private static Playlist list(String id, int count, Playlist.RepeatMode repeat) {
        String[] files = new String[count], titles = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".ogg";
            titles[i] = "T" + i;
            types[i] = "ASSET";
        }
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(id, "n").addTracks(files, titles, titles, types);
        b.repeatMode = repeat;
        return b.build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = list("a/1", 3, Playlist.RepeatMode.OFF);
        // With repeat OFF, the first next of a fresh list gives 0. Past the end, next returns -1
        // and the index stays on the last track, 2. Before the first track, previous returns -1
        // and the index stays on 0.
        assertEquals(0, off.next(MANUAL));
        assertEquals(1, off.next(AUTO));
        assertEquals(2, off.next(MANUAL));
        assertEquals(-1, off.next(AUTO));
        assertEquals(2, off.getCurrentIndex());
        assertEquals(1, off.previous());
        assertEquals(0, off.previous());
        assertEquals(-1, off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist all = list("a/1", 3, Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps both ways: from the last index 2, next gives 0, and from 0, previous
        // gives 2.
        all.setCurrentIndex(2);
        assertEquals(0, all.next(AUTO));
        assertEquals(2, all.previous());

        Playlist one = list("a/1", 3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK replays the same track only on an automatic advance. A manual next moves on,
        // and from the last track it returns -1 rather than wrapping.
        assertEquals(1, one.next(AUTO));
        assertEquals(2, one.next(MANUAL));
        assertEquals(-1, one.next(MANUAL));

        // An empty list has nothing to return, even when the repeat mode would wrap.
        assertEquals(-1, list("a/1", 0, Playlist.RepeatMode.ALL_TRACKS).next(MANUAL));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEveryOtherOnce() {
        Playlist p = list("a/1", 8, Playlist.RepeatMode.OFF);
        Playlist same = list("a/1", 8, Playlist.RepeatMode.OFF);
        // The index is set before shuffle so the shuffled order is built around track 7.
        p.setCurrentIndex(7);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        assertEquals(7, p.getCurrentIndex());
        // hasSameOrder compares play order only, so the shuffled list differs from an unshuffled
        // twin with the same tracks.
        assertFalse(p.hasSameOrder(same));
        assertTrue(p.hasSameOrder(p));

        List<Integer> played = new ArrayList<>();
        // With repeat OFF, stepping forward ends at -1 once the shuffled order is used up. All
        // seven other tracks come exactly once, and the current track 7 does not come again.
        for (int i = p.next(MANUAL); i != -1; i = p.next(MANUAL))
            played.add(i);
        assertEquals(7, played.size());
        assertEquals(7, new HashSet<>(played).size());
        assertFalse(played.contains(7));
        // Back along the same order, to the track that was current at the shuffle.
        for (int i = played.size() - 2; i >= 0; i--)
            assertEquals((int) played.get(i), p.previous());
        assertEquals(7, p.previous());

        // Back to list order: the same order as an unshuffled list.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue(p.hasSameOrder(same));
        assertEquals(-1, p.next(MANUAL));
    }

    @Test
    public void sameListChecksCompareIdTracksAndCurrentIndex() {
        Playlist a = list("Audio593593/playlist_0", 3, Playlist.RepeatMode.OFF);
        Playlist b = list("Audio593593/playlist_0", 3, Playlist.RepeatMode.OFF);
        // ownerName is read after ensureInitialized; it is the id's part before the slash, here
        // Audio593593.
        Playlist.ensureInitialized();
        assertTrue(a.isSame(b));
        assertEquals("Audio593593", a.ownerName);

        // isSame also compares the current index, while hasSameId looks at the id alone. A list
        // with the same id but only two tracks is not the same either.
        b.setCurrentIndex(1);
        assertFalse(a.isSame(b));
        assertTrue(a.hasSameId(b));
        assertFalse(a.hasSameId(list("Audio593718/playlist_0", 3, Playlist.RepeatMode.OFF)));
        assertFalse(a.isSame(list("Audio593593/playlist_0", 2, Playlist.RepeatMode.OFF)));

        // A reloaded list holds new items: they are found by value, then by uri.
        AudioItem copy = new AudioItem(AudioItem.Type.ASSET, "t2.ogg", "T2", "other");
        // The copy's fourth argument differs from the list's, yet indexOf matches it at 2.
        // Changing the title breaks the value match, while indexOfUri still finds t2.ogg by uri
        // alone.
        assertEquals(2, a.indexOf(copy));
        copy.title = "Renamed";
        assertEquals(-1, a.indexOf(copy));
        assertEquals(2, a.indexOfUri(copy.uri));
        assertEquals(-1, a.indexOfUri("t9.ogg"));
        assertFalse(AudioItem.areSame(copy, null));
    }

    @Test
    public void itemTypesDecideWhereATrackComesFromAndWhatMayBeDoneWithIt() {
        // Per type: isAsset, isLocalFile, isRemote, isLiveStream, isStreamOnly, isCacheable, hasShareableUri.
        String[] expected = {"ASSET:1000000", "LOCAL_FILE:0100000", "REMOTE_FILE:0010011", "LIVE_STREAM:0011101"};
        for (String e : expected) {
            // fromName trims and ignores case, so " asset " gives ASSET. The uri is the same for
            // every type, so only the type decides the flags. Reading LIVE_STREAM:0011101: remote,
            // live, stream-only and shareable, but not cacheable.
            AudioItem item = new AudioItem(AudioItem.Type.fromName(" " + e.split(":")[0].toLowerCase() + " "), "x/y.mp3", "t", "d");
            boolean[] is = {item.isAsset(), item.isLocalFile(), item.isRemote(), item.isLiveStream(),
                    item.isStreamOnly(), item.isCacheable(), item.hasShareableUri()};
            StringBuilder s = new StringBuilder(item.type + ":");
            for (boolean b : is)
                s.append(b ? '1' : '0');
            assertEquals(e, s.toString());
        }
        assertTrue(AudioItem.Type.fromName("podcast_feed").isPodcastFeed());

        Application app = RuntimeEnvironment.getApplication();
        // Only the Podcast38868 arrays make an expandable list; both Audio lists do not.
        assertFalse(Playlist.isExpandable(app, R.array.Audio593593_track_types, R.array.Audio593593_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio593718_track_types, R.array.Audio593718_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Podcast38868_track_types, R.array.Podcast38868_track_files));

        AudioItem item = new AudioItem(AudioItem.Type.REMOTE_FILE, "http://podcast.example.org/1.mp3", "One", "d");
        item.pubDate = "Tue, 10 Jun 2003 04:00:00 GMT";
        item.duration = 95;
        // Round trip through a Parcel. Writing leaves the position at the end, so it is reset to 0
        // before reading. fileName comes back as the uri's last segment, 1.mp3, and pubDate and
        // duration survive.
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(back.isSameAs(item));
        assertEquals("1.mp3", back.fileName);
        assertEquals(item.pubDate, back.pubDate);
        assertEquals(95, back.duration);
    }

    @Test
    public void pubDatesReadInTheFormsFeedsWrite() {
        long t = 1055217600000L; // 2003-06-10 04:00:00 UTC
        // Every form names the same instant. 06:00 at +0200 and 00:00 EDT, four hours behind UTC,
        // both land on t. So do the two-digit year with UT, the doubled space after the comma, and
        // the ISO forms with Z or with milliseconds and an offset.
        String[] forms = {"Tue, 10 Jun 2003 04:00:00 GMT", "Tue, 10 Jun 2003 06:00:00 +0200", "10 Jun 03 04:00 UT",
                "Tue,  10 Jun 2003 00:00:00 EDT", "2003-06-10T04:00:00Z", "2003-06-10T05:00:00.000+01:00"};
        for (String form : forms)
            assertEquals(form, t, DateParser.parse(form).getTime());
        // A bare ISO date reads as midnight UTC: 1055203200000 is t minus 14400000 ms, four hours.
        assertEquals(1055203200000L, DateParser.parse("2003-06-10").getTime());
        // Text in no known form, or only blank text, gives null rather than an exception.
        assertNull(DateParser.parse("yesterday"));
        assertNull(DateParser.parse(" "));
    }
}
