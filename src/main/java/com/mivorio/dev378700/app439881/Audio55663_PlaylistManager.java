/*
 * Runs playlist loading, expanding and saving one request at a time on a background worker,
 * reporting each outcome through local broadcasts. Callers start it with ACTION_LOAD,
 * ACTION_EXPAND or ACTION_SAVE intents; a successful load or expand is published as the shared
 * static current playlist, which EXPAND and SAVE then read. Every status change is written to
 * private SharedPreferences, so the static query helpers can tell other components what it is
 * doing without a service instance. ACTION_CANCEL is acted on in onStartCommand by setting a
 * volatile flag and cancelling the held loader or expander, and the worker checks these after each
 * step.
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

public class Audio55663_PlaylistManager extends IntentService {
	
    /**
     * Extra keys use a fixed literal prefix, while the action and broadcast names below are built
     * from getPrefix(); PREF_STATUS is the SharedPreferences key that holds the status enum's
     * name.
     */
    private static final String  EXTRA_PLAYLIST_ID             = "com.mivorio.dev378700.app439881.PlaylistManager.extra.PLAYLIST_ID",
                           EXTRA_FILENAME                       = "com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME",
                           EXTRA_FILES_RES_ID                   = "com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID",
                           EXTRA_TITLES_RES_ID                  = "com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID",
                           EXTRA_DESCRIPTIONS_RES_ID            = "com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                           EXTRA_TRACK_TYPES_RES_ID             = "com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                           EXTRA_MAX_AGE_MILLISECS              = "com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS",
                           EXTRA_SAVE_AFTER_EXPANDING           = "com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                           EXTRA_STATUS                         = "com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS",
                           
                           ACTION_LOAD                          = getPrefix() + "action.LOAD",
                           ACTION_SAVE                          = getPrefix() + "action.SAVE",
                           ACTION_CANCEL                        = getPrefix() + "action.CANCEL",
                           ACTION_EXPAND                        = getPrefix() + "action.EXPAND",
    
                           BROADCAST_PLAYLIST_EXPANDED          = getPrefix() + "broadcast.PLAYLIST_EXPANDED",
                           BROADCAST_PLAYLIST_LOADED            = getPrefix() + "broadcast.PLAYLIST_LOADED",
                           BROADCAST_PLAYLIST_NOT_LOADED        = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
                           BROADCAST_PLAYLIST_SAVED             = getPrefix() + "broadcast.PLAYLIST_SAVED",
                           BROADCAST_ERROR                      = getPrefix() + "broadcast.ERROR",

                           PREF_STATUS                          = "STATUS";
	
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static so it outlives each service instance; it is set when a load or expand succeeds and
     * read by the EXPAND and SAVE paths and by getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status         = PlaylistStatus.UNKNOWN;
    /**
     * Hold the most recently created loader and expander so that a cancel or destroy on the main
     * thread can reach the one the worker is using.
     */
    private volatile Playlist.PlaylistLoader  loader = null;
    private volatile Playlist.PlaylistExpander   expander   = null;
    /**
     * Once set by ACTION_CANCEL it stays true for the rest of this instance; the LOAD and EXPAND
     * paths check it.
     */
    private volatile boolean        cancelled      = false;
    
    /**
     * Called while the static action and broadcast constants are initialised, so it uses only
     * literals; the result ends with a dot, so ACTION_LOAD is this prefix followed by action.LOAD.
     */
    public static String getPrefix() {
        return "com.mivorio.dev378700.app439881." + "Audio55663." + "PlaylistManager" + ".";
    }

    public Audio55663_PlaylistManager() {
        super("Audio55663_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Broadcasts stay inside this app's process, so receivers must register with the same
        // LocalBroadcastManager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is left alone while the status is SAVING, so a save in progress is not cut short
     * when the service stops; an expander is cancelled whenever it is running or pending.
     */
    @Override
    public void onDestroy() {
        
        // cancel loader if in progress
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // cancel expander if in progress
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
     * takes effect while an earlier request is still being handled on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                // cancel loader if in progress
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                
                // cancel expander if in progress
                if (expander != null)
                    expander.cancel();

                // Stopping leads to onDestroy, which repeats the cancellation for anything still
                // running or pending.
                stopSelf();
            }
        }
        
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles one queued intent on the worker thread; requests are processed in arrival order, one
     * after another.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // The status is stored before work starts, so isLoadingOrExpanding reports true
                // while the load runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename  = intent.getStringExtra(EXTRA_FILENAME);

                // Without the extra the limit is 86400000 ms, which is 24 hours; a value of 0
                // turns off the age check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null filename gives an error broadcast with no filename extra, while an empty
                // one is sent back as an empty filename extra.
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    sendErrorBroadcast(filename, null);
                    
                } else {
                    
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked only after loading finishes, so a cancelled load
                    // reports CANCELLED_LOADING even if a playlist came back.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        sendErrorBroadcast(filename, null);
                        
                    } else if (loadedPlaylist == null) {
                        
                        // A null result without cancellation is sent as NOT_LOADED; the status
                        // extra carries whatever loadPlaylist left, such as STALE or NOT_FOUND, so
                        // receivers can tell the reasons apart.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);

                    } else {
                    
                        sendLoadedBroadcast(loadedPlaylist, filename);
                        
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);

                // Expands whatever playlist the last successful load or expand stored; with none
                // stored the request fails with ERROR_EXPANDING.
                final Playlist playlist = getCurrentPlaylist();
                
                if (playlist == null) {
                    
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    sendErrorBroadcast(null, null);
                    
                } else {
                
                    final String playlistId = playlist.id;
    
                    // Each id must name a string-array resource; a missing extra gives 0, and
                    // getStringArray rejects an unknown id with Resources.NotFoundException.
                    final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    
                    final String filename  = intent.getStringExtra(EXTRA_FILENAME);
    
                    Playlist expandedPlaylist = null;
    
                    // An empty filename turns saving off whatever the flag says.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // This cancel check returns before any expander is built, so neither an
                    // expanded broadcast nor a save follows.
                    if (cancelled) {
                        
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        sendErrorBroadcast(null, playlist.id);
                        
                        expandedPlaylist = null;
                        return;
                        
                    } else if (playlist == null) {
    
                        expandedPlaylist = null;
    
                    } else {
                        
                        final Resources resources = getResources();
                        
                        if (resources == null) {

                            expandedPlaylist = null;
        
                        } else {
                        
                            // Stored in the field before tracks are added, so a cancel arriving on
                            // the main thread can stop it while it builds.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander == null) {

                                expandedPlaylist = null;
    
                            } else {

                                // carry the playlist's own properties over to the expanded tracks
                                expander.artist  = playlist.artist;
                                expander.artwork = playlist.artwork;
                                expander.album   = playlist.album;
                                expander.genre   = playlist.genre;

                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types, and build() yields the expanded
                                // playlist.
                                expandedPlaylist = expander.addTracks(resources.getStringArray(filesResId),
                                                              resources.getStringArray(titlesResId),
                                                              resources.getStringArray(descriptionsResId),
                                                              resources.getStringArray(trackTypesResId)
                                                              ).build();
                            }
                        }

                    }

                    // Tested before the null check, so a cancelled expander is reported as
                    // CANCELLED_EXPANDING even when build() returned a playlist.
                    if (expander != null &&
                        expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        sendErrorBroadcast(null, playlistId);
                        
                    } else if (expandedPlaylist == null) {
                        
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        
                        sendErrorBroadcast(null, playlistId);
                        
                    } else {

                        // Status is stored first, AudioService is told about the playlist as it
                        // was before expanding, then the broadcast makes the expanded playlist
                        // current, and only after that is it saved.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        AudioService.onPlaylistExpanded(playlist);

                        sendExpandedBroadcast(expandedPlaylist);
                        
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
        
            } else if (ACTION_SAVE.equals(action)) {

                // Saves the shared current playlist; a null playlist or a null or empty filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String  filename =         intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = getCurrentPlaylist();
                
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                
                // Note: handled in onStartCommand so immediate
            }
        }
    }

    /**
     * Every status change goes through here, keeping the in-memory field and the stored preference
     * equal.
     */
    private void setStatus(PlaylistStatus playlistStatus) {

        status = playlistStatus;
        
        saveStatusPreference(PREF_STATUS, status);
    }

    /**
     * Sets max age 0, which skips the staleness check, unlike the 24-hour limit used when the
     * extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD,
                                       null, context, Audio55663_PlaylistManager.class);
        
        loadIntent.putExtra(EXTRA_FILENAME,        filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return loadIntent;
    }
    
    /**
     * Success returns early after the SAVED broadcast; rejected input and an IOException both fall
     * through to ERROR_SAVING with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        
        if (playlist != null &&
            filename != null &&
            !"".equals(filename)) {
            
            setStatus(PlaylistStatus.SAVING);

            // Kept in the shared loader field, which onDestroy leaves alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader == null) {
                return;
            }

            try {
                
                loader.save(this,
                         filename);
                
                setStatus(PlaylistStatus.SAVED);

                sendSavedBroadcast(filename);

                return;
                
            } catch (IOException ex) {
                // unable to save for some reason
                ex.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);

        sendErrorBroadcast(filename, null);
    }

    
    /**
     * Returns the loaded playlist, or null after setting STALE, NOT_FOUND or ERROR_LOADING; a
     * cancelled or failed loader also yields null. On success the status becomes FRESH and
     * AudioService is told before the caller broadcasts.
     */
    private Playlist loadPlaylist(String filename, long  maxAgeMillisecs) {
    
        Playlist returnPlaylist = null;
        
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            
            try {
                
                // Taken before loading, so the age counts from the start of the request.
                final long now = System.currentTimeMillis();
                
                loader.load(this, filename); 
                
                if (loader.isCancelled() || loader.hasFailed()) {
                    
                    returnPlaylist = null;
                
                } else {
                    
                    // Example: with a max age of 86400000 and a timestamp 90000000 ms before now,
                    // the age is 90000000, above the limit, so STALE; a timestamp in the future
                    // gives a negative age and is treated as stale too.
                    final long ageMillisecs = now - loader.timestamp;
                    
                    if (maxAgeMillisecs > 0 &&
                        (ageMillisecs < 0 ||
                         ageMillisecs > maxAgeMillisecs)) {
                        
                        setStatus(PlaylistStatus.STALE);

                        returnPlaylist = null;
                        
                    } else {

                        returnPlaylist = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        
                        AudioService.onPlaylistLoaded(returnPlaylist);
                    }
                }
                
            } catch (FileNotFoundException ex) {
                
                // A missing file is reported as NOT_FOUND rather than as an error; this catch must
                // come before the IOException one because FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);

                returnPlaylist = null;
                
            } catch (IOException ex) {
                
                ex.printStackTrace();
                
                setStatus(PlaylistStatus.ERROR_LOADING);

                returnPlaylist = null;
            }
            
        } else {
            
            returnPlaylist = null;
        }
        
        return returnPlaylist;
    }

    private void sendLoadedBroadcast(Playlist playlist, String filename) {
        
        if (playlist != null) {
            
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            
            // The current playlist is set before sending, so receivers that call
            // getCurrentPlaylist see the new one.
            setCurrentPlaylist(playlist);
            
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void sendSavedBroadcast(String filename) {
        
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);
        
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void sendExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            
            setCurrentPlaylist(playlist);
            
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            
        	localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Error broadcasts carry the current status name; filename and playlist id are added only when
     * non-null.
     */
    private void sendErrorBroadcast(String filename,
                                    String playlistId) {
        final Intent broadcast = new Intent();
        
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reads the same preferences file that setStatus writes, so it reflects the last status even
     * after the service has stopped; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev378700.app439881.Audio55663.PlaylistManager", MODE_PRIVATE);
        
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {

            final String statusName = sharedPreferences.
                                      getString(PREF_STATUS,
                                                PlaylistStatus.UNKNOWN.name());
            
            // valueOf needs the exact constant name that saveStatusPreference stored.
            status = PlaylistStatus.valueOf(statusName);

        } else {
            
            status = PlaylistStatus.UNKNOWN;
        }
        
        return status;
    }

    /**
     * Each of these helpers reads the stored status afresh on every call.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        
        PlaylistStatus loadStatus = loadStatus(context);
        
        return loadStatus == PlaylistStatus.LOADING ||
               loadStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        
        PlaylistStatus loadStatus = loadStatus(context);
        
        return loadStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        
        PlaylistStatus loadStatus = loadStatus(context);
        
        return loadStatus == PlaylistStatus.SAVING ||
               loadStatus == PlaylistStatus.EXPANDING;
    }
    
    private void saveStatusPreference(String key, PlaylistStatus status) {

        final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev378700.app439881.Audio55663.PlaylistManager", MODE_PRIVATE);
        
        if (sharedPreferences != null) {
            
            SharedPreferences.Editor edit = sharedPreferences.edit();
            
            if (edit != null) {
            
                edit.putString(key, status.name());
                
                // commit() writes synchronously on the worker thread, so the status is stored
                // before the following broadcast is sent.
                edit.commit();
            }
        }
    }
}
