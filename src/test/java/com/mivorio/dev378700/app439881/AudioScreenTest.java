package com.mivorio.dev378700.app439881;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Each job of an audio screen, started as a user starts it, on every screen in the build. A new
 * screen adds its class to the list; its arrays list asset tracks, and may list a remote file
 * (http://127.0.0.1:8000/..., served here by the StreamServer stand-in).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio55662.class},
        });
    }

    private final Class<? extends MivorioActivity> screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> started = new ArrayList<>();
    private HttpServer server;
    private MivorioActivity activity;
    private RecyclerView list;
    private AudioService audio;

    public AudioScreenTest(Class<? extends MivorioActivity> screen) {
        this.screen = screen;
    }

    /** Opens the screen from its intent, as the home screen does, with the host's services at hand. */
    @Before
    public void open() throws Exception {
        server = StreamServer.start(8000);
        // The host's decoder: every track lasts a second, and assets hold the tones' tags.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = (AudioService) bind(AudioService.class, "com.mivorio.dev378700.app439881.audio.action.START");
        bind(AudioCacheService.class, null);
        activity = Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
        list = activity.findViewById(R.id.recycler);
        runHost();
    }

    @After
    public void close() {
        server.stop(0);
    }

    private Service bind(Class<? extends Service> type, String action) {
        Service service = Robolectric.setupService(type);
        services.put(type.getName(), service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), service.onBind(null));
        return service;
    }

    /** The host's part: runs the main looper, background tasks and each service started, until all is quiet. */
    @SuppressWarnings("unchecked")
    private void runHost() throws Exception {
        for (int quiet = 0; quiet < 10; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                quiet++;
                Thread.sleep(20);
                continue;
            }
            quiet = 0;
            started.add(intent);
            Service service = services.get(intent.getComponent().getClassName());
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (service != null) {
                service.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
            }
        }
    }

    private AudioItem item(int row) {
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    private int rowOf(boolean remote) {
        for (int row = 0; item(row) != null; row++) {
            if (item(row).isDownloadable() == remote) {
                return row;
            }
        }
        return -1;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        runHost();
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        runHost();
    }

    /** Long-presses a row and chooses the entry of the given group from its menu. */
    private void rowMenu(int row, int group) throws Exception {
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            if (entry.getGroupId() == group) {
                activity.onContextItemSelected(entry);
                runHost();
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
        int tracks = activity.getResources().getStringArray(activity.getResources()
                .getIdentifier(screen.getSimpleName() + "_track_files", "array", activity.getPackageName())).length;
        assertEquals(tracks, list.getAdapter().getItemCount());
        assertNotNull(list.findViewHolderForAdapterPosition(0));
        // A fresh start plays the first track.
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertTrue(title().contains(item(0).title));
    }

    @Test
    public void rowClickPlaysAndTheControlsPauseSkipAndStop() throws Exception {
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        runHost();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertTrue(title().contains(item(1).title));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        click(R.id.next);
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
        shadowOf(activity).clickMenuItem(R.id.stop);
        runHost();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKept() throws Exception {
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaybackOrder());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev378700.app439881.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
        int row = rowOf(false);
        AssetFileDescriptor asset = app.getAssets().openFd(item(row).uri);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine Ensemble");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        rowMenu(row, 6);
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
        assertEquals("Sine Ensemble", ((TextView) dialog).getText().toString());
    }

    @Test
    public void ringtoneFromTheRowMenuReachesSetRingtoneService() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rowMenu(rowOf(false), 1);
        Intent ringtone = started.get(started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals(1, ringtone.getIntExtra("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(item(0).title));
    }

    @Test
    public void downloadFromTheRowMenuFetchesTheRemoteTrack() throws Exception {
        int row = rowOf(true);
        assumeTrue(row >= 0);
        rowMenu(row, 12);
        AudioCacheService cache = (AudioCacheService) services.get(AudioCacheService.class.getName());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(item(row).uri).state);
        assertTrue(new File(cache.getFilePath(item(row).uri)).length() > 0);
    }
}
