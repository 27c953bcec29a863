/*
 * Runs playlist jobs on the IntentService worker thread. It loads a playlist file with an optional
 * age limit, expands the current playlist with tracks from string-array resources, and saves it to
 * a file. Each job reports progress through setStatus, which updates a volatile field and a
 * SharedPreferences entry read by the static isLoading, isExpanding and isBusy helpers. Results go
 * out as local broadcasts that carry the filename, playlist id or status name. The loaded or
 * expanded playlist lives in a static field, and cancel intents are handled at once in
 * onStartCommand instead of waiting in the queue.
 */
package com.mivorio.dev378700.app439881;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev378700.app439881.Playlist.PlaylistExpander;
import com.mivorio.dev378700.app439881.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent for one intent at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread.
 */
public class Audio55667_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = "com.mivorio.dev378700.app439881.";
    private static final String ACTION_PREFIX = "com.mivorio.dev378700.app439881.Audio55667.PlaylistManager.";
    private static final String ACTION_LOAD = PACKAGE_NAME + "Audio55667.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_NAME + "Audio55667.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_NAME + "Audio55667.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_NAME + "Audio55667.PlaylistManager.action.CANCEL";
    private static final String PLAYLIST_LOADED_BROADCAST_INTENT = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_INTENT = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_INTENT = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST_INTENT = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST_INTENT = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_PREFIX = "com.mivorio.dev378700.app439881.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Read with a one-day default when the extra is absent; a value of zero or below turns off the
     * age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // one day
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Status is stored here so any component can read it through getStatus, even when no service
     * instance is running.
     */
    private static final String PREFS_NAME = "com.mivorio.dev378700.app439881.Audio55667.PlaylistManager";
    private static final String STATUS_IN_PREFS = "STATUS";
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, cancel the loader and
     * expander that the worker thread creates and uses.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Static, so the playlist outlives the service instance and is shared by getCurrentPlaylist,
     * setCurrentPlaylist and the EXPAND and SAVE jobs, which start from it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
     * it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent in onStartCommand and checked by the load and expand jobs.
     */
    private volatile boolean cancelled;

    public Audio55667_PlaylistManager() {
        super("Audio55667_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of zero, so the loaded playlist is accepted however old
     * its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio55667_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the preference is absent; otherwise the stored text is turned back into
     * the enum by name, matching how saveStatus writes it with name().
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_IN_PREFS)) {
            String status = preferences.getString(STATUS_IN_PREFS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        } else {
            result = PlaylistStatus.UNKNOWN;
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Counts EXPANDING as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status==PlaylistStatus.EXPANDING;
    }

    /**
     * True only while saving or expanding; LOADING does not count as busy here.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }

    /**
     * Writes both copies: the field feeds this instance's broadcasts and the preference feeds the
     * static status queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_IN_PREFS, status);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!=null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status goes to LOADING before the filename is checked, so a query made during
                // the read already reports it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename ends the job with ERROR_LOADING and an error broadcast,
                // which has no filename extra when the name is null.
                if (filename==null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked first, so a cancel that arrives during the read wins
                // even when a playlist came back.
                if (cancelled ||
                (playlistLoader!=null && playlistLoader.isCancelled())||
                    (playlistExpander!=null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist!=null) {
                    if (playlist!=null) {
                        Intent broadcastIntent =
                                new Intent();
                        broadcastIntent
                                .setAction(PLAYLIST_LOADED_BROADCAST_INTENT);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The new playlist replaces the shared current one before receivers are
                        // told, so a receiver calling getCurrentPlaylist gets it.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent =
                            new Intent();
                    broadcastIntent
                            .setAction(PLAYLIST_NOT_LOADED_BROADCAST_INTENT);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left: NOT_FOUND, STALE,
                    // ERROR_LOADING, or still LOADING when the loader reported failure without
                    // throwing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist basePlaylist = currentPlaylist;
                // Expansion always starts from the shared current playlist; without one the job
                // ends with ERROR_EXPANDING and an error broadcast.
                if (basePlaylist==null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = basePlaylist.id;
                Playlist expandedPlaylist = null;
                // Missing resource ids default to 0; all four arrays are read from these ids
                // below.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a non-empty
                // filename; a null filename passes this test, but savePlaylist then reports
                // ERROR_SAVING.
                boolean saveIt = !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel received before expansion starts ends the job without building
                // anything.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (
                (basePlaylist!=null) &&
                        (getResources() != null)) {
                    final Resources resources = getResources();
                    playlistExpander = new PlaylistExpander(basePlaylist.id,
                            basePlaylist.title);
                    if (playlistExpander!=null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Copies artist, album, image URL and year from the base onto the expander
                        // before the resource tracks are added.
                        playlistExpander.artist = basePlaylist.artist;
                        playlistExpander.album = basePlaylist.album;
                        playlistExpander.imageUrl = basePlaylist.imageUrl;
                        playlistExpander.year = basePlaylist.year;
                        PlaylistExpander expander = playlistExpander.addTracks(files, titles, descriptions, trackTypes);
                        expandedPlaylist = expander.build();
                    }
                }
                // A cancel from onStartCommand or onDestroy during addTracks or build is detected
                // through the expander's own flag.
                if ((playlistExpander!=null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                } else if (expandedPlaylist!=null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told with the base playlist, before currentPlaylist is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(basePlaylist);
                    if (expandedPlaylist!=null) {
                        Intent broadcastIntent =
                                new Intent();
                        broadcastIntent
                                .setAction(PLAYLIST_EXPANDED_BROADCAST_INTENT);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving comes after the expanded broadcast, so receivers hear of EXPANDED
                    // before the saved or error broadcast.
                    if (saveIt) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the shared current playlist; a null playlist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the service stops, a loader that is still pending or running is marked cancelled
        // unless a save is under way, so a save in progress can finish; a pending or running
        // expander is cancelled whatever the status.
        if (status!=PlaylistStatus.SAVING &&
            playlistLoader!=null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander!=null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns null on cancel, loader failure, staleness, a missing file or an I/O error; the last
     * three set STALE, NOT_FOUND or ERROR_LOADING. Only a successful load sets FRESH and notifies
     * AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();

        if (playlistLoader!=null) {
            try {
                // The clock is read before loading, so the time spent reading does not add to the
                // age.
                long nowMs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return playlist;
                }
                // Example: with maxAgeMs 86400000 and a timestamp 90000000 ms before nowMs, the
                // age of 90000000 exceeds the limit and the result is STALE; a timestamp after
                // nowMs gives a negative age, which is also STALE.
                long playlistAgeMs = nowMs - playlistLoader.timestamp;
                if (maxAgeMs>0 &&
                        (playlistAgeMs<0 || playlistAgeMs>maxAgeMs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                final Playlist loadedPlaylist = playlist;
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes through a new PlaylistLoader that replaces the field, so a later cancel or onDestroy
     * acts on this one. Success sets SAVED and broadcasts the filename; bad input or an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST_INTENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the status field, so callers must call setStatus first; a null filename or id leaves
     * that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST_INTENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId!=null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus in another component sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any loader or expander work that is
                // still pending.
                stopSelf();
            }
        }
        // The cancel intent is still passed to super and so queued; onHandleIntent does nothing
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
