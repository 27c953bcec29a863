/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the status
 * field and in private shared preferences, so the static status queries work from any context,
 * even with no service running. Expand and save act on the static currentPlaylist, which a
 * successful load or expand replaces just before broadcasting. A cancel request is handled on the
 * main thread in onStartCommand, which flags the running loader or expander instead of waiting in
 * the queue.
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

public class Audio55661_PlaylistManager extends IntentService
{
    /**
     * Request action accepted by onHandleIntent; CANCEL is acted on in onStartCommand as soon as
     * it arrives.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev378700.app439881.Audio55661.PlaylistManager.action.LOAD";

    public static final String ACTION_SAVE = "com.mivorio.dev378700.app439881.Audio55661.PlaylistManager.action.SAVE";

    public static final String ACTION_EXPAND = "com.mivorio.dev378700.app439881.Audio55661.PlaylistManager.action.EXPAND";

    public static final String ACTION_CANCEL = "com.mivorio.dev378700.app439881.Audio55661.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers in this app
     * process get them.
     */
    public static final String PLAYLIST_LOADED_ACTION =
            "com.mivorio.dev378700.app439881.Audio55661.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String PLAYLIST_NOT_LOADED_ACTION =
            "com.mivorio.dev378700.app439881.Audio55661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String PLAYLIST_SAVED_ACTION =
            "com.mivorio.dev378700.app439881.Audio55661.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String PLAYLIST_EXPANDED_ACTION =
            "com.mivorio.dev378700.app439881.Audio55661.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ERROR_ACTION =
            "com.mivorio.dev378700.app439881.Audio55661.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev378700.app439881.PlaylistManager.extra.";

    /**
     * Private preferences file in which saveStatus keeps the current status under PREF_STATUS.
     */
    private static final String PREFS_NEEDS_PLAYLIST_NAME = "com.mivorio.dev378700.app439881.Audio55661.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Longest age in milliseconds for a saved playlist to count as fresh; zero or less turns the
     * check off, and a missing extra means one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Read only when EXTRA_FILENAME is not empty; the expanded playlist is then saved under that
     * filename.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static so it outlives each service instance; it is the playlist that EXPAND and SAVE work
     * on, replaced after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent assigns them on the worker thread; the loader field is reused for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel request and never cleared here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last status written by setStatus; not-loaded and error broadcasts send it as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio55661_PlaylistManager()
    {
        super("Audio55661_PlaylistManager");
    }

    /**
     * Max age 0 makes loadPlaylist accept the saved playlist whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio55661_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status persisted by saveStatus and returns UNKNOWN when none was stored. The
     * stored text must be a PlaylistStatus name, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NEEDS_PLAYLIST_NAME, 0);
        if (prefs != null)
        {
            if (prefs.contains(PREF_STATUS))
            {
                result = PlaylistStatus.valueOf(
                        prefs.getString(PREF_STATUS, result.name()));
            }
        }
        return result;
    }

    /**
     * Based on the persisted status, so it stays true until a later step writes another status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
        {
            result = true;
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING)
        {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
        {
            result = true;
        }
        return result;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    public static String getPrefix()
    {
        return "com.mivorio.dev378700.app439881.Audio55661.PlaylistManager.";
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the current load or
     * expand at once instead of waiting behind it. The CANCEL intent is still passed on, and
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // onDestroy follows and cancels an expander still pending or running, and a loader
                // too unless the status is SAVING.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles one request at a time on the worker thread. Each branch writes a starting status and
     * then a final status before the matching broadcast, so receivers that call getStatus see the
     * outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means 86400000 ms, that is 24 hours.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename goes straight to ERROR_LOADING without creating a
                // loader.
                if (filename != null && !"".equals(filename))
                {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMs);
                    // Cancellation is checked before success, so a playlist that finished loading
                    // as a cancel arrived is dropped and reported as an error.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null)
                    {
                        broadcastPlaylistLoaded(loadedPlaylist, filename);
                    }
                    else
                    {
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Held in a local so a later setCurrentPlaylist call cannot swap the playlist in
                // the middle of this expand.
                final Playlist playListToExpand = currentPlaylist;
                if (playListToExpand != null)
                {
                    final String playlistId = playListToExpand.id;
                    boolean saveAfterExpanding = false;
                    Playlist expandedPlaylist = null;
                    Resources resources;
                    // A missing id gives 0, which is not a valid resource, and getStringArray then
                    // throws Resources.NotFoundException; callers must pass all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playListToExpand.id);
                        return;
                    }
                    else if ((resources = getResources()) != null)
                    {
                        // The expander takes the source playlist's id and title, copies its
                        // artist, album, artwork and genre, and appends tracks from the four
                        // parallel resource arrays.
                        expander = new Playlist.PlaylistExpander(playListToExpand.id,
                                playListToExpand.title);
                        if (expander != null)
                        {
                            final String[] fileUrls = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] tracksDesc = resources.getStringArray(descResId);
                            final String[] tracksTypes = resources.getStringArray(trackTypesResId);

                            expander.artist = playListToExpand.artist;
                            expander.album = playListToExpand.album;
                            expander.artworkUrl = playListToExpand.artworkUrl;
                            expander.genre = playListToExpand.genre;

                            expandedPlaylist = expander.addTracks(fileUrls, titles,
                                    tracksDesc, tracksTypes).build();
                        }
                    }
                    // A cancel that arrived during addTracks or build is checked first, so a built
                    // playlist is dropped in that case.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // AudioService is told about the source playlist, while the broadcast
                        // installs and announces the expanded one.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playListToExpand);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if it is null, the save
                // ends in ERROR_SAVING.
                final Playlist playListToSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playListToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }

    /**
     * Returns a playlist only when it loads and is fresh; every other outcome returns null, and
     * callers tell the cases apart by the status set here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs)
    {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before load so the time the load itself takes does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: with maxAgeMs 86400000, a timestamp two hours old gives age
                    // 7200000, so FRESH; a timestamp later than now gives a negative age, so
                    // STALE.
                    final long age = now - loader.timestamp;
                    // A max age of zero or less means the saved playlist never goes stale.
                    if (maxAgeMs <= 0 || age >= 0 && age <= maxAgeMs)
                    {
                        loadedPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException one, since FileNotFoundException is
                // a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Used by SAVE and by EXPAND with save-after. Success broadcasts PLAYLIST_SAVED and returns
     * early; every other path falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The save goes through the loader field, which onDestroy does not cancel while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so callers of getStatus see the new status before the broadcast
     * that follows.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NEEDS_PLAYLIST_NAME, 0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is not marked cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Sets the playlist as current before sending, so receivers that call getCurrentPlaylist get
     * this one.
     */
    private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename)
    {
        if (loadedPlaylist != null)
        {
            Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(PLAYLIST_LOADED_ACTION);
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(loadedPlaylist);
            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(playlistLoadedIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent playlistNotLoadedIntent = new Intent();
        playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
    {
        if (expandedPlaylist != null)
        {
            Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(expandedPlaylist);
            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                    expandedPlaylist.id);
            broadcastManager.sendBroadcast(playlistExpandedIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(PLAYLIST_SAVED_ACTION);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * EXTRA_STATUS comes from the field at send time, so callers set the failing status first;
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        }
        broadcastManager.sendBroadcast(errorIntent);
    }

}
