/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the latest playlist in a static field shared by every caller, and reports each outcome
 * through local broadcasts. Each step records a status both in an instance field and in private
 * shared preferences, so other components can check progress through the static readStatus helpers
 * without binding. A load reads a stored playlist, rejects it as stale when older than a maximum
 * age, and otherwise makes it current. An expand builds a full playlist from the current one plus
 * four string-array resources and may then save it, while a save writes the current playlist to a
 * file. Cancel requests are acted on in onStartCommand, which runs before the intent is queued, so
 * they can flag and stop work that onHandleIntent is already doing.
 */
package com.mivorio.dev378700.app439881;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

//======================================================================================================================
/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio55651_PlaylistManager extends IntentService {
    //==================================================================================================================
    // Constants

    private static final String ACTION_PREFIX = "com.mivorio.dev378700.app439881.Audio55651.PlaylistManager.";
    private static final String API_INTENT_EXTRA_PREFIX = "com.mivorio.dev378700.app439881.PlaylistManager.extra.";
    /**
     * Name of the private preferences file holding the status; readStatus and storeStatus must
     * both use it, together with the key "STATUS", or readers will only ever see UNKNOWN.
     */
    private static final String PREFS_NAME = "com.mivorio.dev378700.app439881.Audio55651.PlaylistManager";

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, one day, used only when a load intent carries no max-age
     * extra; createLoadIntent puts 0, which turns the age check off.
     */
    public static final long MAX_AGE_MILLISECS = 24L /*hrs*/ * 3600L /*secs/hr*/ * 1000L /*millisecs/sec*/;

    // Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Handled in onStartCommand rather than onHandleIntent, so it takes effect while an earlier
     * request is still running.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // Intent Extras
    private static final String EXTRA_FILENAME = API_INTENT_EXTRA_PREFIX + "FILENAME";
    /**
     * Resource ids of string arrays read during an expand; an absent extra becomes 0.
     */
    private static final String EXTRA_TITLES_RES_ID = API_INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = API_INTENT_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = API_INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = API_INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = API_INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less disables the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = API_INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Public extras that receivers read from broadcasts; the status extra carries the
     * PlaylistStatus constant name.
     */
    public static final String EXTRA_PLAYLIST_ID = API_INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = API_INTENT_EXTRA_PREFIX + "STATUS";

    // Broadcast actions
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    //==================================================================================================================
    // Members

    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy and the broadcast helpers read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * One loader field serves both loading and saving, and is replaced by each, so cancel and
     * onDestroy act on the most recent one.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set from onStartCommand on the main thread and read by the worker in the load and expand
     * branches.
     */
    private volatile boolean cancelled;


    /**
     * The name passed to the superclass names the worker thread.
     */
    public Audio55651_PlaylistManager() {
        super("Audio55651_PlaylistManager");
    }


    //==================================================================================================================
    // Static methods

    static boolean isLoading(ContextWrapper context) {
        // Expanding counts as loading as well, and isSaving also counts it, because an expand may
        // end with a save.
        PlaylistStatus status = readStatus(context);
        return ( (status == PlaylistStatus.LOADING)
                 || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ( (status == PlaylistStatus.SAVING)
                 || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException for
     * a string that is not a constant name; storeStatus only writes name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                                                               Context.MODE_PRIVATE);
        if (prefs != null) {
            String KEY_STATUS = "STATUS";
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                                                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Puts a max age of 0, so any stored playlist is accepted whatever its age; the caller passes
     * the intent to startService.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                                   null,
                                   context,
                                   Audio55651_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,
                        filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                        0L);
        return intent;
    }


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static, so it is shared across service instances and callers; the worker replaces it in
     * broadcastPlaylistLoaded and broadcastPlaylistExpanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio55651_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    //==================================================================================================================
    // Service Override Methods

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here, before onHandleIntent runs, because every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops the loader by setting its state directly, while the expander uses its cancel method.
     */
    @Override
    public void onDestroy() {
        // Cancel playlistStore if it's still busy, unless it is saving
        if ( (status != PlaylistStatus.SAVING)
             && (playlistStore != null)
             && (playlistStore.isPending()
                 || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Cancel playlistExpander if it's still busy
        if ( (playlistExpander != null)
             && (playlistExpander.isPending()
                 || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the superclass queues the intent. A cancel intent is still
     * passed on, so it also reaches onHandleIntent, where its branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop; the resulting onDestroy cancels any worker still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent,
                                    flags,
                                    startId);
    }


    //==================================================================================================================
    // IntentService Override Methods

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoading reports true while the extras are read and the file is
                // loaded.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                        MAX_AGE_MILLISECS);
                if ( (filename == null)
                     || "".equals(filename)) {
                    // For a null filename the error broadcast carries no filename extra; for an
                    // empty one it carries "".
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,
                                   null);
                } else {
                    Playlist playlist = loadPlaylist(filename,
                                                     maxAge);
                    // Cancellation is checked after loadPlaylist returns and wins over any result,
                    // even when loadPlaylist already set FRESH and notified AudioService.
                    if (cancelled
                        || ( (playlistStore != null)
                             && playlistStore.isCancelled())
                        || ( (playlistExpander != null)
                             && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,
                                       null);
                    } else {
                        // A null playlist means stale, not found, an I/O error or a failed load;
                        // the status extra of the not-loaded broadcast tells which, for example
                        // STALE or NOT_FOUND.
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist,
                                                    filename);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist supplies the id, title and metadata; its tracks come from
                // the resource arrays below.
                Playlist emptyPlaylist = Audio55651_PlaylistManager.currentPlaylist;
                if (emptyPlaylist != null) {
                    String playlistId = emptyPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // All four ids must be supplied, since getStringArray throws
                    // Resources.NotFoundException for an id such as 0 that names no resource.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                                                              0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                                               0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                                                     0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                                                  0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING after the expanded broadcast.
                    final boolean saveAfterExpanding = ( ("".equals(filename) == false)
                                                         && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                                   false));

                    // A cancel that arrived before the build skips it entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                       emptyPlaylist.id);
                        return;
                    } else if (emptyPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field so that a cancel or onDestroy
                            // during the build can stop it.
                            playlistExpander = new Playlist.PlaylistExpander(emptyPlaylist.id,
                                                                             emptyPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypeResId);
                                playlistExpander.description = emptyPlaylist.description;
                                playlistExpander.image = emptyPlaylist.image;
                                playlistExpander.creator = emptyPlaylist.creator;
                                playlistExpander.options = emptyPlaylist.options;
                                // The four arrays are passed as parallel lists to addTracks, and
                                // build returns the expanded playlist.
                                expandedPlaylist = playlistExpander.addTracks(files,
                                                                              titles,
                                                                              descriptions,
                                                                              trackTypes).build();
                            }
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancel during the build is checked before the result, so a cancelled
                    // expand never becomes current.
                    if ( (playlistExpander != null)
                         && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                       playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the playlist as it was before expanding;
                        // the broadcast below carries the expanded one.
                        AudioService.onPlaylistExpanded(emptyPlaylist);
                        if (expandedPlaylist != null) {
                            // Also replaces currentPlaylist with the expanded playlist, so a later
                            // ACTION_SAVE writes the expanded version.
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }
                        // Runs on the same worker call, so the status goes EXPANDED, then SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist,
                                         filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,
                                       playlistId);
                    }
                } else {
                    // Reached when no playlist is current, for example before any successful load.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                                   null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Always writes whatever currentPlaylist holds at this moment; savePlaylist
                // handles a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio55651_PlaylistManager.currentPlaylist,
                             filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    //==================================================================================================================
    // Methods

    private Playlist loadPlaylist(String filename,
                                  long maxAge) {
        Playlist playlist = null;

        // Replaces the field so cancel and onDestroy reach this loader rather than an older one.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
            return null;
        }

        try {
            // Taken before loading, so the load's own duration is not counted in the playlist's
            // age.
            long currentModTime = System.currentTimeMillis();

            playlistStore.load(this,
                               filename);

            if ( !playlistStore.isCancelled()
                 && !playlistStore.hasFailed()) {
                // Check the stored time against the maximum age
                long age = currentModTime - playlistStore.timestamp;
                if ( (maxAge > 0)
                     && ( (age < 0) || (age > maxAge))) {
                    // Stored playlist is too old, or its time is in the future
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only this path returns a playlist. AudioService hears of it here, before
                    // onHandleIntent sends the loaded broadcast.
                    playlist = playlistStore.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // Caught ahead of IOException, its superclass, so a missing file is reported as
            // NOT_FOUND rather than as a load error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Success returns early; a null playlist, a null or empty filename, or an IOException all fall
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {
        if ( (playlist != null)
             && (filename != null)
             && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist for writing; while status is SAVING, onDestroy leaves
            // it running.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }

            try {
                playlistStore.save(this,
                                   filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,
                       null);
    }

    /**
     * The field feeds the status extras of broadcasts and the onDestroy check, and the preference
     * feeds readStatus in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final String KEY_STATUS = "STATUS";
        storeStatus(KEY_STATUS,
                    status);
    }

    private void broadcastPlaylistLoaded(Playlist playlist,
                                         String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Audio55651_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Updated before the send, so a receiver that calls getCurrentPlaylist gets the new
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME,
                            filename);
            intent.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio55651_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status as it stands when sending, for example STALE or NOT_FOUND after a
        // load.
        intent.putExtra(EXTRA_STATUS,
                        status.name());
        intent.putExtra(EXTRA_FILENAME,
                        filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio55651_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,
                        filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Audio55651_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must check for their
     * presence.
     */
    private void broadcastError(String filename,
                                String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio55651_PlaylistManager.BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,
                        status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME,
                            filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID,
                            playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key,
                             PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                                                       Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key,
                                 status.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }
}
