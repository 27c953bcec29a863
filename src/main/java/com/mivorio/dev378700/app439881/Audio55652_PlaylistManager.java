/*
 * Runs playlist load, expand and save jobs as a background IntentService, driven by LOAD, EXPAND,
 * SAVE and CANCEL action intents. A load reads a file through Playlist.PlaylistLoader. An expand
 * adds tracks from string-array resources through Playlist.PlaylistExpander. A save writes the
 * current playlist back to a file, and every result goes out as a local broadcast carrying the
 * filename, playlist id or status. The static sharedPlaylist is the handoff between jobs: LOAD and
 * EXPAND replace it, and EXPAND and SAVE start from it. Each status change is kept in a field and
 * written to shared preferences so other components can query it through readStatus and the is*
 * helpers, while CANCEL is acted on in onStartCommand so it can reach a running job.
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

public class Audio55652_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread by EXPAND and read on the main thread by onStartCommand and
     * onDestroy, which is why this field and the loader are volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent in onStartCommand. A load checks it after loading, and an expand
     * checks it before building, to report cancellation instead of a result.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it, and EXPAND and
     * SAVE start from it.
     */
    private static Playlist sharedPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status; setStatus also persists it, and broadcastError reads this
     * field for its STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public Audio55652_PlaylistManager() {
        super("Audio55652_PlaylistManager");
    }
    /**
     * Builds a LOAD intent with a maximum age of 0, which turns off the staleness check in
     * loadPlaylist, so a file of any age is accepted; the one-day default in onHandleIntent
     * applies only when the extra is absent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.action.LOAD", null, context, com.mivorio.dev378700.app439881.Audio55652_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }
    /**
     * Returns the loaded playlist, or null when the file is stale, missing or unreadable, or when
     * the loader was cancelled or failed; in those last two cases the status is left as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist;
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(this.loader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the read,
                // not its end.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // a non-positive maximum age disables the staleness check
                    long age = now - this.loader.timestamp;
                    // With the one-day default of 86400000, a file written 25 hours earlier gives
                    // age = 90000000, which is more than maxAgeMillisecs, so the result is STALE and null is
                    // returned. A timestamp later than now gives a negative age and also counts as
                    // stale.
                    if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // Builds the playlist, marks it FRESH and notifies AudioService before
                    // returning it to onHandleIntent, which publishes it.
                    loadedPlaylist = this.loader.createPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                    playlist = loadedPlaylist;
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance, even after
     * that instance is gone; the stored text must be a PlaylistStatus constant name because
     * valueOf rejects anything else.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager", 0);
        if(sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name()));
        }
        return playlistStatus;
    }
    /**
     * Matches the name of the preferences file used by readStatus and writeStatusPref, followed by
     * a dot.
     */
    public static String getKeyPrefix() {
        return "com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.";
    }
    static void setSharedPlaylist(Playlist playlist) {
        Audio55652_PlaylistManager.sharedPlaylist = playlist;
    }
    /**
     * On success it sets SAVED and sends PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException from save all fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null) {
            if(!"".equals(filename)) {
                // While the status is SAVING, onDestroy leaves the loader alone instead of
                // cancelling it.
                this.setStatus(PlaylistStatus.SAVING);
                // Replaces any loader left from an earlier load, so onStartCommand and onDestroy
                // act on the saving loader.
                this.loader = new Playlist.PlaylistLoader(playlist);
                if(this.loader == null) {
                    return;
                }
                else {
                    try {
                        this.loader.save(this, filename);
                        this.setStatus(PlaylistStatus.SAVED);
                        this.broadcastPlaylistSaved(filename);
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    /**
     * Updates the field first, then persists it with a synchronous commit, so the value is stored
     * before the caller's next step runs.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        this.writeStatusPref("STATUS", playlistStatus);
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    private void writeStatusPref(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager", 0);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }
    /**
     * The STATUS extra comes from the current field, so callers set the failure status before
     * calling this; filename and playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS", this.status.name());
        if(filename != null) {
            intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    static Playlist getSharedPlaylist() {
        return Audio55652_PlaylistManager.sharedPlaylist;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = com.mivorio.dev378700.app439881.Audio55652_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both checks are true
     * during an expand.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = com.mivorio.dev378700.app439881.Audio55652_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = com.mivorio.dev378700.app439881.Audio55652_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and onCreate always runs before any intent
        // reaches onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, but an expander is cancelled whatever the
        // status.
        if(this.status != PlaylistStatus.SAVING) {
            if(this.loader != null) {
                if(this.loader.isRunning() || this.loader.isPending()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if(this.expander != null) {
            if(this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before any check, so isLoading is true even for a request
                // that fails at once.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME");
                if(filename != null && !"".equals(filename)) {
                    // default maximum age is one day
                    Playlist playlist = this.loadPlaylist(filename, intent.getLongExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
                    // Any cancellation turns the result into CANCELLED_LOADING, even if a playlist
                    // was loaded. This covers the CANCEL flag, the loader itself, or an expander
                    // left from an earlier EXPAND in this instance.
                    if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if(playlist != null) {
                            if(playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending, so getSharedPlaylist already returns it
                                // when receivers get PLAYLIST_LOADED.
                                com.mivorio.dev378700.app439881.Audio55652_PlaylistManager.sharedPlaylist = playlist;
                                broadcast.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            // The STATUS extra says why nothing was loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING if the loader failed without
                            // throwing.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS", this.status.name());
                            broadcast.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", filename);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                }
                // Reached only for a null or empty filename.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            else if("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.action.EXPAND".equals(action)) {
                // Works on the playlist from the last LOAD or EXPAND; with none, it ends in
                // ERROR_EXPANDING and an error broadcast without a playlist id.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio55652_PlaylistManager.sharedPlaylist;
                if(playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each of the four ids must name a string-array resource, because
                    // getStringArray throws Resources.NotFoundException for the default 0 or for
                    // any id that is not found.
                    int filesId = intent.getIntExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a null filename with the flag set still asks
                    // for a save, which savePlaylist then reports as ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if(this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if(playlist != null) {
                            Resources resources = this.getResources();
                            if(resources != null) {
                                // The expander takes its id and title from the current playlist,
                                // and the lines below copy the rest of its metadata so the built
                                // playlist keeps them.
                                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if(this.expander != null) {
                                    String[] files = resources.getStringArray(filesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] trackTypes = resources.getStringArray(trackTypesId);
                                    this.expander.author = playlist.author;
                                    this.expander.description = playlist.description;
                                    this.expander.artwork = playlist.artwork;
                                    this.expander.link = playlist.link;
                                    Playlist expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                    expandedPlaylist = expanded;
                                }
                            }
                        }
                    }
                    // Cancellation is checked after building, so a cancel that arrives during
                    // addTracks yields CANCELLED_EXPANDING and sharedPlaylist is not replaced.
                    if(this.expander == null || !this.expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the shared playlist before the broadcast, so receivers
                                // and a later SAVE see the expanded one.
                                Audio55652_PlaylistManager.sharedPlaylist = expandedPlaylist;
                                broadcast.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                            // The save runs after PLAYLIST_EXPANDED is sent, so listeners hear of
                            // the expansion first and get PLAYLIST_SAVED or an error afterwards.
                            if (saveAfterExpanding) {
                                this.savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            else if("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever sharedPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(com.mivorio.dev378700.app439881.Audio55652_PlaylistManager.sharedPlaylist, intent.getStringExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME"));
                return;
            }
            // CANCEL has already been acted on in onStartCommand before this intent was queued, so
            // nothing is left to do here.
            if("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.action.CANCEL".equals(action)) {
                return;
            }
            else {
                return;
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && "com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Once set, any load or expand handled later by this instance also reports
            // cancellation.
            this.cancelled = true;
            if(this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(this.expander != null) {
                this.expander.cancel();
            }
            // The CANCEL intent is still passed to super below, which queues it for
            // onHandleIntent, where it is ignored.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
