/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast carrying the filename, playlist id or status name.
 * Load reads a file through a PlaylistLoader and rejects stale results; expand builds a larger
 * playlist from four string-array resources through a PlaylistExpander; save writes a playlist
 * back through a PlaylistLoader. The static currentPlaylist is shared state: a successful load or
 * expand replaces it, and expand and save read it, so they need an earlier load or
 * setCurrentPlaylist. Every status change is kept in a field for broadcasts and committed to
 * private SharedPreferences, so the static is* helpers can read it from any ContextWrapper. Cancel
 * intents skip the queue and flag whichever loader or expander is live.
 */
package com.mivorio.dev378700.app439881;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio55670_PlaylistManager extends IntentService {
    /**
     * onHandleIntent picks the job by comparing the intent action with these strings;
     * ACTION_CANCEL is also matched in onStartCommand, before queueing.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev378700.app439881.Audio55670.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev378700.app439881.Audio55670.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev378700.app439881.Audio55670.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev378700.app439881.Audio55670.PlaylistManager.action.SAVE";
    /**
     * Outgoing broadcast actions; each is sent with CATEGORY_DEFAULT through the local broadcast
     * manager, so only receivers in this process get them.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev378700.app439881.Audio55670.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app439881.Audio55670.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev378700.app439881.Audio55670.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app439881.Audio55670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev378700.app439881.Audio55670.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app439881.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Preference key under which setStatus stores the status name and readStatus reads it back.
     */
    private static final String KEY_STATUS = "STATUS";
    private static final String PREF_PREFIX_PLAYLIST_MANAGER = "com.mivorio.dev378700.app439881.Audio55670.PlaylistManager";
    /**
     * Static, so it outlives each service instance and is visible to callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because the worker thread writes them in onHandleIntent while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded with this
     * intent is never rejected as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio55670_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio55670_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audio55670_PlaylistManager");
        // Stays UNKNOWN in memory until the first job calls setStatus; the persisted value is
        // separate and read through readStatus.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * These helpers read the persisted status rather than a live instance, so they answer from any
     * component, even when no service instance is running.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
        // Must be set before any job runs, because every broadcast path dereferences it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.IntentService, android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here, before they reach the work queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel intent would otherwise wait behind the running job, so the flags are set
            // here, on the main thread, while the worker may still be busy.
            this.cancelled = true;
            Playlist.PlaylistLoader playlistLoader = this.loader;
            if (playlistLoader != null) {
                // The loader is stopped by writing its state directly, while the expander is
                // stopped through its own cancel method.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            Playlist.PlaylistExpander playlistExpander = this.expander;
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent reaches its empty branch and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The 24-hour default (86400000 ms) applies only when the extra is absent;
            // createLoadIntent always supplies 0.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty filename skips loading and falls through to ERROR_LOADING with an
            // error broadcast.
            if (filename != null && !"".equals(filename)) {
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a playlist finished just as a
                // cancel arrived is discarded and reported as CANCELLED_LOADING.
                if (this.cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status is already FRESH here, set by loadPlaylist; the LOADED broadcast
                        // itself carries no status extra.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                        return;
                    }
                    return;
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status left by loadPlaylist explains the failure: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader reported failure without
                    // throwing.
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
            }
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            // A local copy is used so that a setCurrentPlaylist call made during the build does
            // not change which playlist is expanded.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null) {
                String playlistId = sourcePlaylist.id;
                // Callers must pass all four array ids; the default 0 is not a valid resource id,
                // so getStringArray would throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = true;
                // A save happens only when the flag is set and the filename is not empty. A null
                // filename still sets saveAfterExpanding, and savePlaylist then reports ERROR_SAVING.
                if ("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = false;
                }
                // Only the service-wide flag is checked before building; a cancel that arrives
                // during the build is caught through the expander below.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The new tracks inherit the source playlist's artist, genre, album
                            // and artwork.
                            this.expander.artist = sourcePlaylist.artist;
                            this.expander.genre = sourcePlaylist.genre;
                            this.expander.album = sourcePlaylist.album;
                            this.expander.artwork = sourcePlaylist.artwork;
                            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                } else {
                    expandedPlaylist = null;
                }
                // Reached after a full build, so a cancelled build discards its result and
                // currentPlaylist keeps the source.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified with the source playlist, before currentPlaylist is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving runs in the same job, so the status moves EXPANDED, SAVING, then
                    // SAVED or ERROR_SAVING, each sending its own broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Already handled in onStartCommand.
        }
    }

    @Override // android.app.Service
    public void onDestroy() {
        // While a save is running, its loader is left alone, so destroying the service does not
        // cancel a write in progress.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            Playlist.PlaylistLoader playlistLoader = this.loader;
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        Playlist.PlaylistExpander playlistExpander = this.expander;
        if (playlistExpander != null && (playlistExpander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            PlaylistStatus errorStatus;
            try {
                // The time is taken before load, so the duration of the read does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms old, age exceeds
                    // maxAge and the result is STALE; a timestamp in the future gives a negative
                    // age and is also STALE.
                    long age = now - this.loader.timestamp;
                    // A non-positive max age disables the staleness check.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // AudioService hears only about fresh playlists, never stale or failed ones.
                    playlist = this.loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field so a cancel or onDestroy can reach the loader doing the
            // write.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException during the
        // write; broadcastError omits the filename when it is null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        // The field feeds the EXTRA_STATUS of broadcasts in this instance, and the stored copy
        // serves the static queries.
        this.status = playlistStatus;
        storeStatus(KEY_STATUS, playlistStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences.Editor editor;
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_PREFIX_PLAYLIST_MANAGER, 0);
        if (sharedPreferences != null && (editor = sharedPreferences.edit()) != null) {
            editor.putString(key, playlistStatus.name());
            // commit writes synchronously, so a readStatus call made right after this sees the new
            // value.
            editor.commit();
        }
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREF_PREFIX_PLAYLIST_MANAGER, 0);
        // valueOf needs a stored value that matches an enum name; storeStatus writes only names,
        // and a missing key yields UNKNOWN.
        return (sharedPreferences == null || !sharedPreferences.contains(KEY_STATUS)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    public static String getPreferencePrefix() {
        // Adds a trailing dot to the preferences file name.
        return PREF_PREFIX_PLAYLIST_MANAGER + ".";
    }

    static Playlist getCurrentPlaylist() {
        // Returns the shared static playlist, which may be null before any load or explicit set.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist that later expand and save jobs work on.
        currentPlaylist = playlist;
    }
}
