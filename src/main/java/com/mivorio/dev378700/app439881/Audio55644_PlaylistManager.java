/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus both in the instance field
 * and in a private SharedPreferences file, so the static query methods can read progress from any
 * ContextWrapper without a reference to the service. A load or expand result replaces the static
 * currentPlaylist, which later expand and save requests take as their input. A cancel request is
 * handled on the main thread in onStartCommand, where it flags the instance and cancels whichever
 * loader or expander the worker is using.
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
 */
public class Audio55644_PlaylistManager extends IntentService {
    public static final String ACTION_PREFIX = "com.mivorio.dev378700.app439881.Audio55644.PlaylistManager.";
    // extras use a prefix without the "Audio55644." part
    private static final String EXTRA_PREFIX = "com.mivorio.dev378700.app439881.PlaylistManager.";
    /**
     * Default age limit for a cached playlist when a load intent has no max-age extra: 86400000 ms
     * is 24 hours.
     */
    private static final long DEFAULT_MAX_CACHE_AGE_MILLISECS = 86400000L;
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Mirror of the persisted status, volatile because the worker writes it while onDestroy and
     * the broadcast builders may read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and read by the worker. Nothing in this class
     * clears it, so every later load or expand handled by the same instance also reports
     * cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it is shared by all instances and by callers of setCurrentPlaylist. Expand and
     * save read it, and successful load and expand requests overwrite it.
     */
    private static Playlist currentPlaylist;


    /**
     * A max age of 0 disables the freshness check in loadPlaylist, which accepts any age when the
     * limit is 0 or less. Playlists loaded through this intent are therefore never reported as
     * STALE.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent load_intent = new Intent(ACTION_LOAD, null, context, Audio55644_PlaylistManager.class);
        load_intent.putExtra(EXTRA_FILENAME, playlistFilename);
        load_intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return load_intent;
    }


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio55644_PlaylistManager() {
        super("Audio55644_PlaylistManager");
    }

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Broadcasts are sent with CATEGORY_DEFAULT added. Receivers match on these action strings and
     * read the filename, playlist id or status extras defined here.
     */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";


    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Holds a loader for the load or save in progress. Save replaces it with a loader built from
     * the playlist, and cancel and onDestroy write its state field directly from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    static void setCurrentPlaylist(Playlist current_playlist) {
        currentPlaylist = current_playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING also counts as loading, and isSaving below counts it as saving, so a caller asking
     * either question gets true while an expand runs.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        boolean loading = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return loading;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static final String PREF_FILENAME = "com.mivorio.dev378700.app439881.Audio55644.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Reads the persisted value rather than the instance field, so the answer is the last status
     * any instance committed. A stored string that is not a PlaylistStatus constant name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus val = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREF_FILENAME, 0); // 0 - for private mode
        if (pref != null && pref.contains(PREF_STATUS)) {
            val = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return val;
    }

    /**
     * Keeps the field and the preference in step. Every status change in the service goes through
     * here, so the static getters see the same sequence of states.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(PREF_STATUS, status);
    }

    private void putStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, 0); // 0 for private
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously and its boolean result is ignored. A getStatus call
                // made after setStatus returns therefore sees the new value.
                editor.commit();
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcast code uses this manager, so no broadcast can be sent before onCreate has
        // run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress, the loader doing the save is left untouched. Otherwise, a
        // pending or running loader is marked CANCELLED. A pending or running expander is
        // cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because the worker handles intents one at
            // a time. The cancel must reach the running loader or expander at once instead of
            // waiting behind it. super still queues this intent, but onHandleIntent has no branch
            // for it and ignores it.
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
        return super.onStartCommand(intent, flags, startId);
    }


    private void broadcastSaved(String file_name) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, file_name);
        broadcastManager.sendBroadcast(broadcast);
    }



    private void broadcastError(String file_name, String playlist_id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name so a receiver can tell which failure occurred, for example
        // ERROR_SAVING versus CANCELLED_LOADING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (file_name != null) {
            broadcast.putExtra(EXTRA_FILENAME, file_name);
        }
        if (playlist_id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * A null playlist or a null or empty name skips the save. saved stays false, so the request
     * ends as ERROR_SAVING with an error broadcast; for example, file_name "" gives
     * broadcastError("", null). An IOException from loader.save ends the same way after its stack
     * trace is printed.
     */
    private void savePlaylist(Playlist playlist, String file_name) {
        boolean saved = false;
        if (playlist != null && file_name != null && !"".equals(file_name)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);       // prepare to save
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, file_name);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(file_name);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file_name, null);
        }
    }

    /**
     * Returns null on cancellation, loader failure, a stale file, a missing file or an I/O error.
     * Each of these except cancellation and loader failure sets a matching status. In those two
     * cases the status stays at whatever the caller set, LOADING for ACTION_LOAD.
     */
    private Playlist loadPlaylist(String file_name, long max_age_millisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load so that time spent reading the file does not add
                // to the computed age.
                final long loading_time = System.currentTimeMillis();
                loader.load(this, file_name);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // not loaded
                } else {
                    final long age = loading_time - loader.timestamp;
                    // Accepts when the limit is 0 or less, or when the age lies in 0..max. With a
                    // max of 86400000 and a timestamp 90000000 ms before loading_time, the age is
                    // 90000000 and the result is STALE. A timestamp later than loading_time gives
                    // a negative age and is also STALE.
                    if (max_age_millisecs <= 0 || (!(age < 0 || age > max_age_millisecs))) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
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
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String file_name = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day.
                long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_CACHE_AGE_MILLISECS);

                if (file_name == null || "".equals(file_name)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file_name, null);
                } else {
                    Playlist playlist = loadPlaylist(file_name, max_age_millisecs);

                    // Checked even when a playlist was returned. A cancel that arrived after
                    // loadPlaylist set FRESH still ends as CANCELLED_LOADING, and currentPlaylist
                    // is not replaced.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file_name, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, file_name);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Sent for STALE, NOT_FOUND, ERROR_LOADING, or LOADING left by a failed or
                        // cancelled loader. EXTRA_STATUS tells the receiver which one applied.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, file_name);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion always works on the current static playlist. If none is set, the
                // request goes straight to ERROR_EXPANDING with a null playlist id.
                Playlist source_playlist = currentPlaylist;
                String playlist_id = null;
                if (source_playlist != null) {
                    playlist_id = source_playlist.id;

                    // Each extra must name a string-array resource. An absent extra yields
                    // resource id 0.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String file_name = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty-string test, so the flag then depends
                    // only on the extra. savePlaylist later rejects the null name with
                    // ERROR_SAVING.
                    boolean save_after_expanding = !"".equals(file_name) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source_playlist.id);
                    } else {
                        if (source_playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(source_playlist.id, source_playlist.title);
                                if (expander != null) {
                                    String files[] = res.getStringArray(files_res_id);
                                    String titles[] = res.getStringArray(titles_res_id);
                                    String descriptions[] = res.getStringArray(descriptions_res_id);
                                    String track_types[] = res.getStringArray(types_res_id);

                                    // Copies the source metadata so the expanded playlist keeps
                                    // its timestamp, cache flag, bundle and media ownership.
                                    expander.timestamp = source_playlist.timestamp;
                                    expander.cacheFlag = source_playlist.cacheFlag;
                                    expander.bundle = source_playlist.bundle;
                                    expander.ownsMedia = source_playlist.ownsMedia;
                                    Playlist.PlaylistExpander res_expander = expander.addTracks(files, titles, descriptions, track_types);
                                    playlist = res_expander.build();
                                }
                            }
                        }
                    }
                    // This status was set earlier in this request when the cancelled flag was
                    // already set, and that error was broadcast there.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported as CANCELLED_EXPANDING above
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener receives the source playlist. currentPlaylist is then
                        // replaced by the expanded one that is broadcast.
                        AudioService.onPlaylistExpanded(source_playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (save_after_expanding) {
                            savePlaylist(playlist, file_name);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment. When none is set,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String file_name = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, file_name);
            }
        }
    }


}
