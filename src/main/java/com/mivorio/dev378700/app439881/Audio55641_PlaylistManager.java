/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences. The static is... queries read those preferences, so
 * other components can check progress. Results go out as local broadcasts whose extras carry the
 * file name, playlist id or status. The last loaded or expanded playlist sits in a static field
 * that expand and save use as input, so a load or setLoadedPlaylist must come first. A cancel
 * intent flags the running loader and expander and asks the service to stop.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio55641_PlaylistManager extends IntentService {
    private final static String ACTION_BASE =
        "com.mivorio.dev378700.app439881.Audio55641.PlaylistManager";

    private final static String ACTION_BROADCAST_BASE = ACTION_BASE + ".broadcast";
    /**
     * The preferences file shares its name with the action base, and the single PREF_STATUS key
     * holds the latest status name.
     */
    private final static String PREFS_NAME = ACTION_BASE + "";
    private final static String PREF_STATUS = "STATUS";

    public static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
    public static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
    public static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";

    public static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_BROADCAST_BASE + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_BROADCAST_BASE + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_BASE + ".PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_BROADCAST_BASE + ".ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev378700.app439881.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS";

    /**
     * Equals 24 × 60 × 60 × 1000, so a load intent without the extra accepts a saved playlist up
     * to one day old.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;


    /**
     * The loader and expander are volatile because onStartCommand and onDestroy run on the main
     * thread and cancel them, while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and checked by the worker between steps; nothing in this class
     * clears it again.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so that it outlives any one service instance and can be read through
     * getLoadedPlaylist; the broadcast helpers replace it before they notify receivers.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    public Audio55641_PlaylistManager() {
        super("Audio55641_PlaylistManager");
    }


    public static String getActionPrefix() {
        return ACTION_BASE + ".";
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so this intent loads the file however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio55641_PlaylistManager.class)
            .putExtra(EXTRA_FILENAME, filename)
            .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }


    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so any component with a context
     * can query it without the service instance; with no stored value the answer is UNKNOWN, and
     * an unrecognised stored name would make valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
            contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String statusText =
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                s = PlaylistStatus.valueOf(statusText);
            }
        }
        return s;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is the one writing the file in savePlaylist, so it is not
        // flagged cancelled here and the save can finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled while it is pending or running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Every branch sets a status before it broadcasts, because broadcastError and the
            // not-loaded intent copy the current status into their extras.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent
                    .getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins even when loadPlaylist returned a playlist and already set
                    // FRESH, since the status is overwritten with CANCELLED_LOADING.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        broadcastPlaylistLoaded(p, filename);
                    } else {
                        // At this point the status is whatever loadPlaylist left: STALE,
                        // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader failed
                        // without throwing.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);

                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied once so that a later change to the static field by another caller cannot
                // swap the source halfway through expanding.
                final Playlist source = loadedPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String sourcePlaylistId = source.id;
                    // Resource ids default to 0 when the extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still counts as not empty here, so saving is attempted and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        (!"".equals(filename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));


                    Playlist p = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is built from the source playlist's id and title, gets
                            // the source's four track arrays, and has the four resource arrays
                            // appended before build produces the new playlist.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                String[] fileNames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.sourceFileNames = source.fileNames;
                                expander.sourceDescriptions = source.descriptions;
                                expander.sourceTitles = source.titles;
                                expander.sourceTrackTypes = source.trackTypes;
                                p = expander
                                    .addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives while addTracks or build runs is caught here after the
                    // fact, and no expanded broadcast is sent.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (p != null) {
                        // The expanded broadcast goes out before any save, so a receiver sees
                        // EXPANDED first and then SAVING and SAVED from savePlaylist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(source);
                        broadcastPlaylistExpanded(p);
                        if (saveAfterExpanding) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is currently held in the static field, which may be null
                // and then yields ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the job in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the saved data
     * is fresh enough; every other outcome returns null with the reason left in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    // The condition reads maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis);
                    // for example, with the one-day default a timestamp 90000000 ms old gives age
                    // greater than 86400000, so the status becomes STALE and null is returned, and
                    // a timestamp in the future gives a negative age, which is also STALE.
                    if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                        p = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException f) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException i) {
                i.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Replaces the shared loader with one wrapping the playlist, which is what onDestroy spares
     * while the status is SAVING.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field and the preferences together, so the field that broadcasts read and the
     * value the static queries read stay the same.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a getStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist p, String filename) {
        if (p != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);

            // Stored before sending so that a receiver calling getLoadedPlaylist in response gets
            // this playlist.
            loadedPlaylist = p;

            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
            localBroadcastManager.sendBroadcast(i);
        }
    }


    private void broadcastPlaylistExpanded(Playlist p) {
        if (p != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);

            loadedPlaylist = p;

            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
            localBroadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String filename, String sourcePlaylistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Copies the status the caller has just set, which tells receivers which of the load,
        // expand, save or cancel failures happened.
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (sourcePlaylistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

}
