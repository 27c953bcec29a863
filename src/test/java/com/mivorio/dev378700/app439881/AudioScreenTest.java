/*
 * Runs every test once for each screen class in screens(), building the screen from its intent
 * inside a ScreenHost. The host's audio, cache and app fields give the services and application
 * the checks read. Each test drives the UI as a user does, through row clicks, control buttons,
 * the options menu or a row's context menu, and calls host.run() after each action. Tracks are
 * found by type through the playlist adapter. Remote and live tracks have their host rewritten to
 * a StreamServer on a free local port.
 */
package com.mivorio.dev378700.app439881;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Each job of an audio screen, started as a user starts it, on every screen in the build. A new
 * screen adds its class to the list; its arrays list two or more tracks, assets first, and a remote
 * file (http://127.0.0.1:8000/...; here the StreamServer stand-in serves it on a free port).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * "{0}" names each run after the screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio55662.class},
                {Audio55668.class},
                {Audio55669.class},
                {Audio55671.class},
                {Audio55642.class},
                {Audio55641.class},
                {Audio55646.class},
                {Audio55644.class},
                {Audio55643.class},
                {Audio55657.class},
                {Audio55664.class},
                {Audio55665.class},
                {Audio55670.class},
                {Audio55663.class},
                {Audio55658.class},
                {Audio55661.class},
                {Audio55647.class},
                {Audio55648.class},
                {Audio55652.class},
                {Audio55653.class},
                {Audio55654.class},
                {Audio55650.class},
                {Audio55651.class},
                {Audio55640.class},
                {Audio55655.class},
                {Audio55656.class},
                {Audio55660.class},
                {Audio55666.class},
                {Audio55667.class},
                {Audio55659.class},
        });
    }

    private final Class<? extends MivorioActivity> screen;
    private ScreenHost host;
    private MivorioActivity activity;
    private RecyclerView list;

    public AudioScreenTest(Class<? extends MivorioActivity> screen) {
        this.screen = screen;
    }

    /** Opens the screen from its intent, as the home screen does. */
    @Before
    public void open() throws Exception {
        host = new ScreenHost();
        // setup() takes the activity through create, start and resume before it is used.
        activity = Robolectric.buildActivity(screen, new Intent(host.app, screen)).setup().get();
        list = activity.findViewById(R.id.recycler);
        host.run();
    }

    private AudioItem item(int row) {
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    /** The first row of that kind of track. */
    private int rowOf(AudioItem.TrackType type) {
        // Rows are walked until getItem returns null, and the result is -1 when no row has that
        // type. The live and remote tests assert a row was found; the asset tests rely on the
        // screens listing assets.
        for (int row = 0; item(row) != null; row++) {
            if (item(row).type == type) {
                return row;
            }
        }
        return -1;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    /** Long-presses a row and chooses the entry of the given group from its menu. */
    private void rowMenu(int row, int group) throws Exception {
        // Scrolling and idling lays the row out, because findViewHolderForAdapterPosition returns
        // null for rows not on screen.
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        // The row fills this menu. The first entry of the group goes to onContextItemSelected. The
        // tests use group 6 for track info, 1 for ringtone and 11 for download and play.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            if (entry.getGroupId() == group) {
                activity.onContextItemSelected(entry);
                host.run();
                return;
            }
        }
        throw new AssertionError("no menu entry of group " + group);
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void opensAndShowsItsRows() {
        // The count comes from the array "<class name>_track_files", for example
        // "Audio55662_track_files".
        int tracks = activity.getResources().getStringArray(activity.getResources()
                .getIdentifier(screen.getSimpleName() + "_track_files", "array", activity.getPackageName())).length;
        assertEquals(tracks, list.getAdapter().getItemCount());
        assertNotNull(list.findViewHolderForAdapterPosition(0));
        // A fresh start plays the first track.
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
        assertTrue(title().contains(item(0).title));
        // The playback notification reopens this screen.
        assertEquals(screen.getName(), shadowOf(shadowOf(host.audio).getLastForegroundNotification().contentIntent)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void rowClickPlaysAndTheControlsPauseSkipAndStop() throws Exception {
        // Row 1 exists because each screen lists two or more tracks.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
        assertTrue(title().contains(item(1).title));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getPlaybackState());
        // Prev from index 1 goes to 0, and next comes back to 1.
        click(R.id.prev);
        assertEquals(0, host.audio.getPlaylist().getCurrentIndex());
        click(R.id.next);
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlaybackState());
    }

    @Test
    public void openingTheScreenAgainWhileItPlaysKeepsTheTrack() throws Exception {
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        // A second instance of the screen, opened while row 1 plays, must not restart the
        // playlist.
        Robolectric.buildActivity(screen, new Intent(host.app, screen)).setup();
        host.run();
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKept() throws Exception {
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, host.audio.getPlaybackOrder());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        // Both modes are saved by enum name under these keys in this preferences file.
        SharedPreferences prefs = host.app.getSharedPreferences("com.mivorio.dev378700.app439881.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
        int row = rowOf(AudioItem.TrackType.ASSET);
        AssetFileDescriptor asset = host.app.getAssets().openFd(item(row).uri);
        // The descriptor, offset and length must match the data source the screen gives the
        // retriever, or the shadow returns no tags.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine Ensemble");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Audio55664's dialog shows the composer in the artist's place.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_COMPOSER, "Sine Ensemble");
        rowMenu(row, 6);
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
        assertEquals("Sine Ensemble", ((TextView) dialog).getText().toString());
    }

    @Test
    public void trackInfoShowsTheStatusPageOfALiveStream() throws Exception {
        int row = rowOf(AudioItem.TrackType.LIVE_STREAM);
        assertTrue("the screen lists a live stream", row >= 0);
        HttpServer server = StreamServer.start(0);
        item(row).uri = item(row).uri.replaceFirst("//[^/]*", "//127.0.0.1:" + server.getAddress().getPort());
        rowMenu(row, 6);
        // The server stops as soon as rowMenu returns, so the lookup must be done by then.
        server.stop(0);
        assertTrue(text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)).contains(StreamServer.SONG_TITLE));
    }

    /** The text that a view and its children show. */
    private static String text(View view) {
        if (view instanceof TextView) {
            // Hidden TextViews add nothing, and each visible one adds its text and a newline.
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "\n" : "";
        }
        StringBuilder text = new StringBuilder();
        // The loop condition also covers views that are neither TextView nor ViewGroup, which give
        // "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    @Test
    public void ringtoneFromTheRowMenuReachesSetRingtoneService() throws Exception {
        // These two permissions are needed for the public folder and for setting the default.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rowMenu(rowOf(AudioItem.TrackType.ASSET), 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        menu(R.id.share);
        // The next started activity is the share intent the menu entry sent.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(item(0).title));
    }

    @Test
    public void downloadAndPlayFromTheRowMenuPlaysTheCachedCopy() throws Exception {
        int row = rowOf(AudioItem.TrackType.REMOTE_FILE);
        assertTrue("the screen lists a remote file", row >= 0);
        HttpServer server = StreamServer.start(0);
        // The remote track's server, on a free port of this machine.
        item(row).uri = item(row).uri.replaceFirst("//[^/]*", "//127.0.0.1:" + server.getAddress().getPort());
        rowMenu(row, 11);
        server.stop(0);
        // The item is DOWNLOADED, the file is non-empty and the row plays without streaming, so
        // playback comes from the cached copy.
        assertEquals(CacheItem.CacheState.DOWNLOADED, host.cache.getItem(item(row).uri).state);
        assertTrue(new File(host.cache.getFilePath(item(row).uri)).length() > 0);
        assertEquals(row, host.audio.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
        assertFalse(host.audio.isStreaming());
    }
}
