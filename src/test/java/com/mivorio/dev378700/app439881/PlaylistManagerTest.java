/*
 * Audio55641_PlaylistManager receives intents through the service and answers with local
 * broadcasts, each recorded as its action's last segment plus any STATUS extra, such as
 * "PLAYLIST_NOT_LOADED NOT_FOUND". startManager registers that receiver, creates the service,
 * finds its live IntentService worker looper and clears the static loaded playlist, which would
 * otherwise carry over between tests. send() starts one intent, runs the worker's queue, then
 * idles the main looper so broadcasts arrive. The tests cover a load with no file, an expand that
 * saves followed by a reload, a file past the maximum age, and a CANCEL arriving while a load or
 * expand waits in the paused worker queue.
 */
package com.mivorio.dev378700.app439881;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The playlist manager as a screen drives it: intents through the service, answers read from its
 * local broadcasts. The thirty managers share this code path; Audio55641's carries the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts carry this per-manager prefix, while extras use the shared EXTRA
     * prefix.
     */
    private static final String PREFIX = "com.mivorio.dev378700.app439881.Audio55641.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev378700.app439881.PlaylistManager.extra.";
    private static final String FILE = "Audio55641_playlist.json";
    // Any four parallel string arrays do; the screens pass their R.array.AudioNNNNN_track_* ids.
    private static final int ARRAY = android.R.array.emailAddressTypes;

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Cleared at the start of each send(), so a caller must check the returned list before sending
     * again.
     */
    private final List<String> answers = new ArrayList<>();
    private ServiceController<Audio55641_PlaylistManager> manager;
    /**
     * The IntentService's worker looper; tests pause it to keep a command queued.
     */
    private Looper worker;
    /**
     * Raised for every command so each startCommand gets a new start id.
     */
    private int startId;

    @Before
    public void startManager() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(EXTRA + "STATUS");
                answers.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
        manager = Robolectric.buildService(Audio55641_PlaylistManager.class).create();
        // The worker thread is found by its IntentService thread name; the alive check skips
        // loopers whose threads have already ended.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("IntentService[Audio55641_PlaylistManager]") && looper.getThread().isAlive()) {
                worker = looper;
            }
        }
        // The loaded playlist is static, so it is cleared here before every test.
        Audio55641_PlaylistManager.setLoadedPlaylist(null);
    }

    @After
    public void stopManager() {
        // Destroying the service also quits its IntentService worker looper.
        manager.destroy();
    }

    private Intent intent(String action) {
        // An explicit intent to the manager class; every action names the same file, FILE.
        return new Intent(PREFIX + "action." + action, null, context, Audio55641_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", FILE);
    }

    /** Starts the intent, lets the worker thread handle it and delivers the answers. */
    private List<String> send(Intent intent) {
        answers.clear();
        manager.withIntent(intent).startCommand(0, ++startId);
        // The worker runs first so its work is done, then the main looper delivers the local
        // broadcasts it sent.
        shadowOf(worker).idle();
        shadowOf(getMainLooper()).idle();
        return answers;
    }

    private static String tracks(Playlist playlist) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            // Each track becomes "uri|title;", so two playlists compare by content, not by
            // instance.
            text.append(playlist.getItem(i).uri).append('|').append(playlist.getItem(i).title).append(';');
        }
        return text.toString();
    }

    @Test
    public void expandsSavesAndLoadsThePlaylistAsTheScreenDoes() {
        // Nothing has been saved yet, so LOAD answers PLAYLIST_NOT_LOADED with NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), send(intent("LOAD")));

        // EXPAND fills the playlist already set as loaded; here an empty one with the right id and
        // a null title.
        Audio55641_PlaylistManager.setLoadedPlaylist(new Playlist("Audio55641/playlist_1", null));
        Intent expand = intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
            .putExtra(EXTRA + "FILES_RES_ID", ARRAY).putExtra(EXTRA + "TITLES_RES_ID", ARRAY)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", ARRAY).putExtra(EXTRA + "TRACK_TYPES_RES_ID", ARRAY);
        // SAVE_AFTER_EXPANDING adds a second answer, PLAYLIST_SAVED, after PLAYLIST_EXPANDED.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expand));
        Playlist expanded = Audio55641_PlaylistManager.getLoadedPlaylist();
        // All four arrays are the same, so one track is expected per array entry.
        assertEquals(context.getResources().getStringArray(ARRAY).length, expanded.size());

        // With the static playlist cleared, LOAD must read the file the expand saved.
        Audio55641_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(intent("LOAD")));
        Playlist loaded = Audio55641_PlaylistManager.getLoadedPlaylist();
        assertEquals("Audio55641/playlist_1", loaded.id);
        assertEquals(tracks(expanded), tracks(loaded));
        // A successful load leaves the status at FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio55641_PlaylistManager.getStatus(context));
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
        new Playlist.PlaylistLoader(new Playlist("Audio55641/playlist_1", null)).save(context, FILE);
        File file = context.getFileStreamPath(FILE);
        // The file is dated 25 hours back, so the plain LOAD below, which sets no max age, answers
        // STALE.
        file.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), send(intent("LOAD")));
        // The screen's download-then-play intent has max age 0 and takes the file however old.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(Audio55641_PlaylistManager.createLoadIntent(context, FILE)));
    }

    @Test
    public void aCancelWhileTheLoadIsQueuedAnswersCancelled() throws Exception {
        new Playlist.PlaylistLoader(new Playlist("Audio55641/playlist_1", null)).save(context, FILE);
        // Pausing the worker leaves the LOAD queued, so the CANCEL sent next reaches the service
        // before the load runs.
        shadowOf(worker).pause();
        manager.withIntent(intent("LOAD")).startCommand(0, ++startId);

        // The queued LOAD yields no PLAYLIST_LOADED; the single answer is the cancel error, and
        // the status stays CANCELLED_LOADING.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), send(intent("CANCEL")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio55641_PlaylistManager.getStatus(context));
    }

    @Test
    public void aCancelWhileTheExpandIsQueuedAnswersCancelledOnce() {
        Audio55641_PlaylistManager.setLoadedPlaylist(new Playlist("Audio55641/playlist_1", null));
        shadowOf(worker).pause();
        manager.withIntent(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", ARRAY).putExtra(EXTRA + "TITLES_RES_ID", ARRAY)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", ARRAY).putExtra(EXTRA + "TRACK_TYPES_RES_ID", ARRAY)).startCommand(0, ++startId);

        // Although both the queued EXPAND and the CANCEL are handled, exactly one ERROR answer
        // must arrive.
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), send(intent("CANCEL")));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio55641_PlaylistManager.getStatus(context));
    }
}
