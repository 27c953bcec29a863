/*
 * Tests drive AudioService through start-command intents and check the state names it broadcasts
 * locally, its now-playing text, its foreground notification and how it moves between tracks. Each
 * test first calls bind(), which registers short fake media with ShadowMediaPlayer, reaches the
 * service through its binder and records every state broadcast in the shared states list. Commands
 * are sent with rising start ids, and the main looper must then be idled before player callbacks
 * and broadcasts take effect. The last test plays from a playlist the service does not yet hold
 * and checks that playback waits for the manager's loaded broadcast.
 */
package com.mivorio.dev378700.app439881;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Filled in broadcast order by the receiver that bind() registers; each test compares the
     * whole list, so entries from earlier commands stay in it.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * create() has already run onCreate, so each test only binds and then sends commands through
     * withIntent(...).startCommand.
     */
    private final ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
    /**
     * Two local_file tracks titled A and B with empty descriptions; the id is the one the last
     * test sends as EXTRA_PLAYLIST_ID.
     */
    private final Playlist playlist = new Playlist.PlaylistExpander("Audio55641/playlist_1", "List")
            .addTracks(new String[] {"/music/a.ogg", "/music/b.ogg"}, new String[] {"A", "B"},
                    new String[] {"", ""}, new String[] {"local_file", "local_file"}).build();

    /** Binds the service as the screens do and records its state broadcasts. */
    private AudioService bind() {
        for (String path : new String[] {"/music/a.ogg", "/music/b.ogg"}) {
            // MediaInfo(3000, 0) gives each track a 3000 ms length and no preparation delay, so
            // idling 3500 ms in the first test lets A end and B start.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        // The binder hands the service out through serviceRef, and that reference is read here.
        AudioService service = (AudioService) ((ServiceBinder) controller.get().onBind(
                new Intent(AudioService.ACTION_START))).serviceRef.get();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        // The filter needs CATEGORY_DEFAULT so it matches state broadcasts that carry that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, filter);
        return service;
    }

    @Test
    public void playsPausesStopsAndMovesToTheNextTrackAtTheEnd() {
        AudioService service = bind();
        service.setPlaylist(playlist);

        // Track index 0 selects A; after the idle the list holds exactly Preparing then Playing.
        controller.withIntent(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("A", service.getNowPlayingText());
        // The content PendingIntent of the foreground notification is unwrapped to its saved
        // intent, which must open Audio55641 with fromNotification set.
        Intent content = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals("com.mivorio.dev378700.app439881.Audio55641", content.getComponent().getClassName());
        assertTrue(content.getBooleanExtra("fromNotification", false));

        // 3500 ms passes the 3000 ms length of A, so completion moves the playlist to index 1 and
        // B broadcasts Preparing and Playing again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states);
        assertTrue(service.isPlaying() && service.hasTrack());

        // Pause and stop are both queued before a single idle and must broadcast Paused then
        // Stopped, in that order.
        controller.withIntent(new Intent(service.getPauseAction())).startCommand(0, 2);
        controller.withIntent(new Intent(service.getStopAction())).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Paused", "Stopped"), states);
    }

    @Test
    public void aPauseWhileTheTrackPreparesHoldsItUntilPlay() {
        AudioService service = bind();
        // Registering a.ogg again with a 500 ms preparation delay replaces the info bind() set, so
        // the pause below arrives while A is still preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/a.ogg"), new ShadowMediaPlayer.MediaInfo(3000, 500));
        service.setPlaylist(playlist);

        controller.withIntent(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0)).startCommand(0, 1);
        controller.withIntent(new Intent(service.getPauseAction())).startCommand(0, 2);
        // 1000 ms is past the 500 ms preparation, yet only Paused follows Preparing: a finished
        // preparation does not start playback while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList("Preparing", "Paused"), states);

        // A play with no track index resumes the track held since the pause.
        controller.withIntent(new Intent(service.getPlayAction())).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());

        // A second play that names no track leaves the playing track alone.
        List<String> playing = new ArrayList<>(states);
        controller.withIntent(new Intent(service.getPlayAction())).startCommand(0, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(playing, states);
    }

    @Test
    public void playForAnotherListFiresItsLoadIntentAndPlaysOnceLoaded() throws Exception {
        AudioService service = bind();
        AudioService.onPlaylistExpanded(playlist); // drops a copy that another test's manager kept
        String prefix = "com.mivorio.dev378700.app439881.Audio55641.PlaylistManager.";
        // The LOAD action for Audio55641_PlaylistManager, built from the same prefix the play
        // intent carries, wrapped so the service can fire it.
        PendingIntent load = PendingIntent.getService(service, 0, new Intent(prefix + "action.LOAD")
                .setClassName(service, "com.mivorio.dev378700.app439881.Audio55641_PlaylistManager"), 0);
        // setPlaylist is never called in this test, so asking for track 1 of this playlist id
        // makes the service request the load first.
        controller.withIntent(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id).putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, prefix)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, load)).startCommand(0, 1);
        // Firing the load intent appears as the next started service; at this point states must
        // still be empty, as the final assertion shows.
        assertEquals(prefix + "action.LOAD", shadowOf(service).getNextStartedService().getAction());

        // The loaded playlist is handed over statically first; the PLAYLIST_LOADED broadcast that
        // follows names its id, and only then does the service take it and play track 1.
        AudioService.onPlaylistLoaded(playlist);
        LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent(prefix + "broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.PLAYLIST_ID", playlist.id));
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame: the service holds the very instance passed to onPlaylistLoaded, and the
        // remembered index 1 gives title B.
        assertSame(playlist, service.getPlaylist());
        assertEquals("B", service.getCurrentItem().title);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
    }
}
