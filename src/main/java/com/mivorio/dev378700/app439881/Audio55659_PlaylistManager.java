/*
 * Runs playlist load, expand and save jobs as a background IntentService and reports each outcome
 * through in-process local broadcasts. onHandleIntent works through the queued intents one at a
 * time on a worker thread, while onStartCommand runs on the main thread so a cancel request can
 * reach the running loader or expander before its own queued turn. The current playlist lives in a
 * static field that outlives any one service instance. Each status change is written to
 * SharedPreferences so the static query methods can read it from any ContextWrapper without a
 * service instance.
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

public class Audio55659_PlaylistManager
    extends IntentService
{
    private static final String LOCAL_PREFIX = "com.mivorio.dev378700.app439881.Audio55659.PlaylistManager.";
    private static final String ACTION_PREFIX = LOCAL_PREFIX + "action.";
    private static final String BROADCAST_PREFIX = LOCAL_PREFIX + "broadcast.";
    /**
     * Extras use a different prefix than actions and broadcasts (it lacks the "Audio55659."
     * segment), so receivers cannot build extra keys from getPrefix().
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev378700.app439881.PlaylistManager.extra.";
    private static final String PREFS_NAME = "com.mivorio.dev378700.app439881.Audio55659.PlaylistManager";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static so a playlist loaded or expanded by one service instance is still there for later
     * intents and for callers of getSharedPlaylist().
     */
    private static Playlist sharedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The in-memory copy of the status, which broadcastError and the not-loaded broadcast attach;
     * setStatus keeps it in step with the stored copy.
     */
    private volatile PlaylistStatus status;

    public Audio55659_PlaylistManager()
    {
        // The name is passed to IntentService, which uses it to name its worker thread.
        super("Audio55659_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }



    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
     * however old its timestamp is.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Audio55659_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null when the loader is cancelled or fails, when the data is stale, or when an
     * IOException is caught; only the stale, success and exception paths set a status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // The time is taken before load() runs, so the time spent loading is not counted
                // in the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(loader.isCancelled())
                    return null;
                if(loader.hasFailed())
                    return null;
                long ageMillis = now - loader.timestamp;
                // Example: with maxAgeMillis 86400000 and a timestamp two days old, ageMillis is
                // 172800000 and the playlist is rejected as STALE; a timestamp in the future gives
                // a negative age and is also rejected.
                if(maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The status is set and AudioService is told only after the playlist has been
                // built, so they never describe a playlist that failed to build.
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch(FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus committed, so it reflects the last job of any instance in
     * this app; it is UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, 0);
        // valueOf throws IllegalArgumentException if the stored string is not a constant of
        // PlaylistStatus.
        if(prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPrefix()
    {
        return LOCAL_PREFIX;
    }

    /**
     * Replaces the playlist that a later ACTION_SAVE or ACTION_EXPAND intent will use.
     */
    static void setSharedPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
     * broadcast, and no file is written.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is stored before writing, so onDestroy leaves this loader alone and does not cut
        // a save short.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null)
            return;
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * The field and the preference are updated together, so the in-service status and the stored
     * status seen by the static queries match.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent bi = new Intent();
        bi.setAction(BROADCAST_PLAYLIST_SAVED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * commit() writes synchronously, so the new value is on disk before the next step of the job
     * runs.
     */
    private void storeStatus(String statusName, PlaylistStatus newStatus)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if(prefs != null)
        {
            android.content.SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null)
            {
                prefsEditor.putString(statusName, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the status field, so setStatus must be called before this for
     * the broadcast to carry the right reason.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent bi = new Intent();
        bi.setAction(BROADCAST_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            bi.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(bi);
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    /**
     * These checks read only the stored status, so a process killed mid-job leaves LOADING, SAVING
     * or EXPANDING stored until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        return getStoredStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus currentStatus = getStoredStatus(ctx);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus currentStatus = getStoredStatus(ctx);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast method relies on this, so they can only be used after the service has
        // been created.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is skipped so that stopping the service does not leave a half-written
        // file; a pending or running load or expansion is cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if(ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, a load accepts data at most 86400000 ms (one day) old;
            // createLoadIntent always sets 0 instead.
            long cache_millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, cache_millis);
            // Cancellation is checked before the result is used, so a playlist loaded just as a
            // cancel arrived is dropped and reported as CANCELLED_LOADING.
            if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if(playlist != null)
            {
                Intent bi = null;
                if(playlist != null)
                {
                    bi = new Intent();
                    bi.setAction(BROADCAST_PLAYLIST_LOADED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    sharedPlaylist = playlist;
                    bi.putExtra(EXTRA_FILENAME, filename);
                    bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                }
                if(bi != null)
                    broadcastManager.sendBroadcast(bi);
            } else
            {
                Intent bi = new Intent();
                bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                bi.putExtra(EXTRA_STATUS, status.name());
                bi.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(bi);
            }
            return;
        }
        if(ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // the shared playlist is read once and expanded from that snapshot
            Playlist source = sharedPlaylist;
            if(source != null)
            {
                String playlistId = source.id;
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // True unless the filename is empty; it is then ANDed with the save flag, so a
                // save needs both a filename and the flag.
                boolean save_filename = "".equals(filename) ^ true;
                save_filename &= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // The cancelled flag is only ever set to true in this class, so once a cancel
                // arrives every later expand handled by this instance stops here.
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else
                if(source != null)
                {
                    Resources res = getResources();
                    if(res != null)
                    {
                        expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if(expander == null)
                            playlist = null;
                        else
                        {
                            // All four resource ids must be supplied in the intent; each one is
                            // read with a default of 0, which is not passed over before
                            // getStringArray is called.
                            String files[] = res.getStringArray(files_res_id);
                            String titles[] = res.getStringArray(titles_res_id);
                            String descriptions[] = res.getStringArray(descriptions_res_id);
                            String trackTypes[] = res.getStringArray(track_types_res_id);
                            expander.description = source.description;
                            expander.album = source.album;
                            expander.artist = source.artist;
                            expander.artworkUrl = source.artworkUrl;
                            // The new playlist keeps the id, title and metadata of the source and
                            // takes its tracks from the four resource arrays.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build() so a cancel that arrived during the expansion is reported
                // instead of publishing the result.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if(playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(source);
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if(playlist != null)
                {
                    Intent bi = new Intent();
                    bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the shared one before the broadcast is sent,
                    // so receivers calling getSharedPlaylist() see the new one.
                    sharedPlaylist = playlist;
                    bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(bi);
                }
                // Saving runs after the expanded broadcast, so listeners learn about the expansion
                // even if the save then fails.
                if(save_filename)
                    savePlaylist(playlist, filename);
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            return;
        }
        if(ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever is shared at the time this intent is handled; if nothing has been
            // loaded or set, savePlaylist reports ERROR_SAVING.
            savePlaylist(sharedPlaylist, filename);
            return;
        }
        // cancelling is handled in onStartCommand
        if(ACTION_CANCEL.equals(action))
            ;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handled here on the main thread, because in onHandleIntent the cancel would only run
        // after the job it is meant to stop had finished.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            // Asks the service to stop; onDestroy then cancels whatever is still pending or
            // running, except a save.
            stopSelf();
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent does nothing
        // with it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }
}
