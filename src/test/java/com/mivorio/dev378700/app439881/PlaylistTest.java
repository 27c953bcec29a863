/*
 * Checks Playlist through its public surface: PlaylistExpander builds items from parallel arrays,
 * PlaylistLoader saves a playlist into the app's storage under Robolectric and reads it back, and
 * advance and previous move the current index under each RepeatMode and under SHUFFLE. Each test
 * builds its own playlist with expand, so no state carries from one test to another.
 */
package com.mivorio.dev378700.app439881;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.mivorio.dev378700.app439881.AudioItem.TrackType;
import com.mivorio.dev378700.app439881.Playlist.AdvanceReason;
import com.mivorio.dev378700.app439881.Playlist.PlaybackOrder;
import com.mivorio.dev378700.app439881.Playlist.RepeatMode;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The same names fill the first three arrays, so item i gets the uri "track"+i and its kind
     * from types[i]; for example, expand("asset", "live_stream") gives "track0" as an asset and
     * "track1" as a live stream.
     */
    private static Playlist expand(String... types) {
        String[] files = new String[types.length];
        for (int i = 0; i < files.length; i++) {
            files[i] = "track" + i;
        }
        return new Playlist.PlaylistExpander("Audio55641/playlist_1", "List").addTracks(files, files, files, types).build();
    }

    @Test
    public void expandingBuildsTheItemsWithTheirKinds() {
        // The four kind strings map to TrackType values, and index 4 lies one past the end, where
        // getItem answers null rather than throwing.
        Playlist playlist = expand("asset", "local_file", "remote_file", "live_stream");
        assertEquals("Audio55641/playlist_1", playlist.id);
        assertEquals(4, playlist.size());
        assertEquals("track2", playlist.getItem(2).uri);
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals(TrackType.LOCAL_FILE, playlist.getItem(1).type);
        assertTrue(playlist.getItem(2).isDownloadable() && !playlist.getItem(2).type.isLiveStream());
        assertTrue(playlist.getItem(3).type.isLiveStream() && playlist.getItem(3).isRemote());
        assertNull(playlist.getItem(4));
    }

    @Test
    public void aSavedPlaylistLoadsWithItsItemsAndOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist saved = expand("asset", "remote_file", "live_stream");
        // The index is moved off 0 before saving, so the final check shows the current index is
        // stored and not just defaulted.
        saved.setCurrentIndex(1);
        new Playlist.PlaylistLoader(saved).save(context, "Audio55641_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio55641_playlist.json");
        Playlist loaded = loader.createPlaylist(context);
        // After a successful load, the loader reports a positive timestamp and no failure.
        assertTrue(loaded.matches(saved) && loader.timestamp > 0 && !loader.hasFailed());
        assertEquals(3, loaded.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(loaded.getItem(i).isSameAs(saved.getItem(i)));
        }
        assertEquals(1, loaded.getCurrentIndex());
    }

    @Test(expected = FileNotFoundException.class)
    public void loadingAMissingFileThrowsFileNotFound() throws Exception {
        // The name was never saved, so load has no file to open.
        new Playlist.PlaylistLoader().load(RuntimeEnvironment.getApplication(), "none.json");
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // With three tracks and the last one current, a manual advance under a new playlist's
        // repeat mode answers false and leaves the index at 2.
        Playlist playlist = expand("asset", "asset", "asset");
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same track only on completion; the manual advance that follows
        // still moves from 1 to 2.
        assertTrue(playlist.advance(AdvanceReason.COMPLETION));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        assertTrue(playlist.advance(AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: completion at 2 goes to 0, and previous at 0 goes back to 2;
        // under OFF, previous at 0 answers false and stays put.
        assertTrue(playlist.advance(AdvanceReason.COMPLETION));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceStartingFromTheCurrent() {
        Playlist playlist = expand("asset", "asset", "asset", "asset", "asset");
        playlist.setCurrentIndex(3);
        playlist.playbackOrder = PlaybackOrder.SHUFFLE;
        playlist.shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(playlist.getCurrentIndex());
        // Each manual advance must land on an index not yet seen, and advance must turn false once
        // all five have been visited.
        while (playlist.advance(AdvanceReason.MANUAL)) {
            assertTrue(seen.add(playlist.getCurrentIndex()));
        }
        assertEquals(5, seen.size());
        // Four steps back over the five visited tracks retrace the shuffled order to its first
        // entry, which must be index 3, the track current when shuffle was called.
        for (int i = 0; i < 4; i++) {
            playlist.previous();
        }
        assertEquals(3, playlist.getCurrentIndex());
    }
}
