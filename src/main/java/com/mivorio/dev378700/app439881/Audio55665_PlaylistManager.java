/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. The worker keeps a static current playlist: a load or
 * an expand replaces it, and an expand or a save reads it, so a load must come before either. Each
 * status change is stored in the volatile status field and also committed to shared preferences,
 * so other components can ask whether work is under way through readStatus. A cancel request is
 * handled in onStartCommand on the main thread, so it reaches a running loader or expander at once
 * instead of queueing behind it.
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

/**
 * A {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio55665_PlaylistManager extends IntentService {
    /**
     * Holds the playlist that is shared with the rest of the package. It is static, so it outlives
     * any one service instance.
     */
    private static Playlist currentPlaylist ;
    /**
     * This is the status of the latest step. broadcastError copies its name into the error intent,
     * so setStatus must run before each broadcastError call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * This flag is set from the main thread by a cancel request. Nothing shown clears it again, so
     * it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * This loader is used for both loading and saving. savePlaylist swaps in a new loader that
     * wraps the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio55665_PlaylistManager() {
        super("Audio55665_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this manager stay inside the app process.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A pending or running load is only flagged as
        // cancelled through its state field.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
            
        // The expander is cancelled whatever the status is, so an expand followed by a save can
        // stop before it reaches the save.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. That lets cancel
        // reach work already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                this.stopSelf();
            }
        }
        
        // The cancel intent is still queued through super, but onHandleIntent ignores
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled in the order they arrive, one at a time, on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the maximum age is 86400000 ms, which is 24 hours.
                // createLoadIntent passes 0 to turn the age check off.
                final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename is rejected before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisec);
                    // Cancellation is checked after loading returns. A playlist loaded just before
                    // a cancel is therefore dropped and not broadcast.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
                            || (playlistExpander != null && playlistExpander.isCancelled())) { 
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            broadcastLoadedPlaylist(filename, loadedPlaylist);
                        } else {
                            // A null result that was not cancelled gets a not-loaded broadcast
                            // with the status loadPlaylist left behind, such as STALE or
                            // NOT_FOUND.
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            statusIntent.putExtra(EXTRA_STATUS, status.name());
                            statusIntent.putExtra(EXTRA_FILENAME, filename);
                            // Broadcasts the Intent.
                            broadcaster.sendBroadcast(statusIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand works on whatever the last load or expand stored. If nothing is stored,
                // the request fails with ERROR_EXPANDING.
                final Playlist toExpand = Audio55665_PlaylistManager.getCurrentPlaylist();
                if (toExpand != null) {
                    final String playlistId = toExpand.id;
                    final int slotsResId = 
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = 
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = 
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int genresResId = 
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING after the expanded playlist has been broadcast.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that came in earlier stops the expand before an expander is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                    } else {
                        if (toExpand != null) {
                            Resources testResources = getResources();
                            if (testResources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
                                if (playlistExpander != null) {
                                    // All four resource ids must be supplied. The default of 0 is
                                    // not a valid resource id, so getStringArray would throw.
                                    String[] files = testResources.getStringArray(slotsResId);
                                    String[] titles = testResources.getStringArray(titlesResId);
                                    String[] descriptions = testResources.getStringArray(descsResId);
                                    String[] genres = testResources.getStringArray(genresResId);
                                    playlistExpander.artist = toExpand.artist;
                                    playlistExpander.artwork = toExpand.artwork;
                                    playlistExpander.album = toExpand.album;
                                    playlistExpander.genre = toExpand.genre;
                                    // The expanded playlist is a new object built by the expander.
                                    // It keeps the id, title, artist, artwork, album and genre of
                                    // the original.
                                    expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, genres).build();
                                }
                            }
                        }
                    }
                    // This case is already reported at the earlier cancel check, so a second error
                    // broadcast is skipped here.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported before any expander was created.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the playlist as it was before expanding, while
                        // the broadcast carries the expanded one.
                        AudioService.onPlaylistExpanded(toExpand);
                        broadcastExpandedPlaylist(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saving writes the shared current playlist. It fails with ERROR_SAVING if no load
                // or expand has set it.
                final Playlist toSave = Audio55665_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(toSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns the loaded playlist, or null for a stale, missing, unreadable, failed or cancelled
     * file. The reason is left in status, except when the loader failed or was cancelled without
     * throwing, in which case status stays LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisec) {
        PlaylistStatus outcome = PlaylistStatus.UNKNOWN;
        Playlist loaded = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            // Not much we can do here.
        } else {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // A positive maximum turns the age check on. For example, a file written 48
                    // hours ago has an age of 172800000, which is more than 86400000, so it is
                    // STALE. A timestamp in the future gives a negative age and is also treated as
                    // stale.
                    if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
                        setStatus(PlaylistStatus.STALE);
                        return loaded;
                    }
                    // The playlist is only built once the age check has passed.
                    loaded = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loaded);
                }
                return loaded;
            } catch (FileNotFoundException fnfe) {
                outcome = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                outcome = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(outcome);
        }
        return loaded;
    }
    
    private void broadcastLoadedPlaylist(final String filename, final Playlist loaded) {
        if (loaded != null) {
            Intent statusIntent = new Intent();
            statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is set before the broadcast is sent, so a receiver that calls
            // getCurrentPlaylist sees the new playlist.
            Audio55665_PlaylistManager.setCurrentPlaylist(loaded);
            statusIntent.putExtra(EXTRA_FILENAME, filename);
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, 
                    loaded.id);
            // Broadcasts the Intent.
            broadcaster.sendBroadcast(statusIntent);
        }
    }

    private void savePlaylist(final Playlist toSave, final String filename) {
        // A missing playlist or filename is reported as a save error, and no file is touched.
        if (toSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced with one that wraps this playlist. onDestroy reads the
            // SAVING status and does not cancel it.
            playlistLoader = new Playlist.PlaylistLoader(toSave);
            if (playlistLoader == null) {
                // Not much we can do here.
            } else {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                // This point is reached only when save throws. A successful save returns before
                // it.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FILENAME, filename);
        // Broadcasts the Intent.
        broadcaster.sendBroadcast(statusIntent);
    }

    private void broadcastExpandedPlaylist(final Playlist expandedPlaylist) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with a load, the static playlist is updated before receivers are told.
        Audio55665_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        statusIntent.putExtra(EXTRA_PLAYLIST_ID, 
                expandedPlaylist.id);
        // Broadcasts the Intent.
        broadcaster.sendBroadcast(statusIntent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the current status name. The filename and playlist id are
        // added only when they are known.
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            statusIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcasts the Intent.
        broadcaster.sendBroadcast(statusIntent);
    }
    
    private void persistStatus(final String key, final PlaylistStatus newStatus) {
        // Mode 0 is private mode. These are the same preferences that readStatus opens.
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /*
     * BROADCAST ACTIONS (and requisite extras)
     * 
     *      com.mivorio.XYZ.PlaylistManager.broadcast.PLAYLIST_LOADED [EXTRA_FILENAME] [EXTRA_PLAYLIST_ID]
     *      com.mivorio.XYZ.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED [EXTRA_STATUS] [EXTRA_FILENAME]
     *      com.mivorio.XYZ.PlaylistManager.broadcast.PLAYLIST_EXPANDED [EXTRA_PLAYLIST_ID]
     *      com.mivorio.XYZ.PlaylistManager.broadcast.PLAYLIST_SAVED [EXTRA_FILENAME]
     *      com.mivorio.XYZ.PlaylistManager.broadcast.ERROR [EXTRA_STATUS] [EXTRA_FILENAME] [EXTRA_PLAYLIST_ID]
     * 
     * ACTIONS
     * 
     *      com.mivorio.XYZ.PlaylistManager.action.LOAD [EXTRA_FILENAME] [EXTRA_MAX_AGE_MILLISECS]
     *      com.mivorio.XYZ.PlaylistManager.action.EXPAND [EXTRA_FILES_RES_ID] [EXTRA_TITLES_RES_ID] [EXTRA_DESCRIPTIONS_RES_ID] [EXTRA_TRACK_TYPES_RES_ID] [EXTRA_FILENAME] [EXTRA_SAVE_AFTER_EXPANDING]
     *      com.mivorio.XYZ.PlaylistManager.action.SAVE [EXTRA_FILENAME]
     *      com.mivorio.XYZ.PlaylistManager.action.CANCEL
     * 
     * PREFERENCES (name and keys)
     * 
     *      com.mivorio.XYZ.PlaylistManager
     *      STATUS
     */

    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio55665_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 turns off the staleness check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev378700.app439881.Audio55665.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev378700.app439881.PlaylistManager.extra.";
    
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_PREFS_NAME = "com.mivorio.dev378700.app439881.Audio55665.PlaylistManager";
    private static final String PLAYLIST_PREFS_STATUS = "STATUS";
    
    /**
     * The action and broadcast names are private, so receivers use this prefix to build the
     * broadcast actions they filter on.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
    	// EXPANDING counts as saving because an expand may save its result afterward.
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs = context
                .getSharedPreferences(PLAYLIST_PREFS_NAME, 0);
        // The stored value is always written with name(), so valueOf gets a valid constant. If the
        // key is absent, the result is UNKNOWN.
        return (prefs != null && prefs.contains(Audio55665_PlaylistManager.PLAYLIST_PREFS_STATUS)
                ? PlaylistStatus.valueOf(prefs.getString(
                		Audio55665_PlaylistManager.PLAYLIST_PREFS_STATUS,
                        PlaylistStatus.UNKNOWN.name()))
                : PlaylistStatus.UNKNOWN);
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist newCurrent) {
		currentPlaylist = newCurrent;
	}

	/**
	 * The field is updated first, then persisted. Later broadcasts read the field, while other
	 * components read the stored copy.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        persistStatus(PLAYLIST_PREFS_STATUS, status);
	}
}
