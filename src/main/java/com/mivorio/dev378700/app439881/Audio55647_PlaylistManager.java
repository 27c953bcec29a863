/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll progress through
 * readStatus and the isLoading, isExpanding and isSaving helpers. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which later EXPAND and SAVE intents read, so a successful
 * LOAD must come first for them to have anything to work on. CANCEL is caught in onStartCommand,
 * ahead of the queue, and sets flags that the worker checks after each job.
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

public class Audio55647_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives a single service instance while the class stays loaded; written only
     * after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread. Nothing clears it, so later LOAD and EXPAND jobs in the same instance are
     * reported as cancelled.
     */
    private volatile boolean                    cancelled    = false;
    private volatile Playlist.PlaylistLoader    loader       = null;
    private volatile Playlist.PlaylistExpander  expander     = null;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
     * its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus             status       = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context packageContext, String readPlaylistFilename)
    {
        // An explicit component is used, so the intent reaches only this service regardless of the
        // action string.
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio55647_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, readPlaylistFilename);
        // A max age of 0 disables the staleness check when loading.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Prefix shared by every action and broadcast name, so receivers must match these full
     * strings. The extras below use a separate fixed prefix.
     */
    public static String getActionPrefix() { return "com.mivorio.dev378700.app439881.Audio55647.PlaylistManager."; }
    /**
     * These are computed by calling getActionPrefix during class initialisation, so they are not
     * compile-time constants.
     */
    protected static final String ACTION_LOAD             = getActionPrefix() + "action.LOAD";
    protected static final String ACTION_SAVE             = getActionPrefix() + "action.SAVE";
    protected static final String ACTION_EXPAND           = getActionPrefix() + "action.EXPAND";
    protected static final String ACTION_CANCEL           = getActionPrefix() + "action.CANCEL";
    protected static final String BROADCAST_PLAYLIST_LOADED     = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED   = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED      = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_ERROR               = getActionPrefix() + "broadcast.ERROR";
    protected static final String EXTRA_FILENAME                = "com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_FILES_RES_ID            = "com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID           = "com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID      = "com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_PLAYLIST_ID             = "com.mivorio.dev378700.app439881.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_MAX_AGE_MILLISECS       = "com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_STATUS                  = "com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS";

    /**
     * readStatus, which is static and takes any ContextWrapper, and storeStatus, which runs in the
     * service, use the same file and key, so both sides see one stored status.
     */
    private static final String PREF_NAME        = "com.mivorio.dev378700.app439881.Audio55647.PlaylistManager";
    private static final String PREF_KEY_STATUS  = "STATUS";

    public Audio55647_PlaylistManager()
    {
        // IntentService needs this public no-argument constructor; the string names its worker
        // thread.
        super("Audio55647_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when there are no preferences or no stored key. Otherwise the stored string
     * goes through valueOf, which throws IllegalArgumentException if it is not an exact
     * PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains(PREF_KEY_STATUS))
            {
                String statusString = sharedPreferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * Returns null for every outcome except a fresh load, and the status tells the cases apart:
     * STALE, NOT_FOUND or ERROR_LOADING. If the loader was cancelled or failed without throwing,
     * the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The clock is read before loading starts, so the age check measures from when the
                // request began, not from when the load finished.
                long startMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long ageMillis = startMillis - loader.timestamp;
                    // Example with the 86,400,000 ms default: a timestamp of 1,000 and a start of
                    // 90,000,000 give an age of 89,999,000, which is over the limit, so the result
                    // is STALE. A timestamp in the future gives a negative age and is also treated
                    // as stale.
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent stores the playlist
                        // and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fileNotFoundEx)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioEx)
            {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void storeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                String statusString = status.name();
                editor.putString(key, statusString);
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after it returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory status and the stored status in step; the order of setStatus calls is
     * what pollers observe.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        storeStatus(PREF_KEY_STATUS, status);
    }

    static boolean isExpanding(ContextWrapper mainActivity)
    {
        PlaylistStatus status = readStatus(mainActivity);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper mainActivity)
    {
        PlaylistStatus status = readStatus(mainActivity);
        // EXPANDING counts as loading here and as saving in isSaving, so either check returns true
        // while an expansion is in progress.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper mainActivity)
    {
        PlaylistStatus status = readStatus(mainActivity);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat both extras
     * as optional; only the status extra is always present.
     */
    private void broadcastError(String failedFilename, String currentPlaylistExpandedId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (failedFilename != null)
            errorIntent.putExtra(EXTRA_FILENAME, failedFilename);
        if (currentPlaylistExpandedId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistExpandedId);
		broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Plain static accessors with no synchronisation; the worker thread also writes the field
     * directly in onHandleIntent.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	@Override
	public void onCreate()
	{
		super.onCreate();		
        // Created here because onCreate runs before any intent is handled, and every broadcast
        // helper depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}			

    @Override
    public void onDestroy()
    {
        // The loader is not cancelled during SAVING, so a save in progress is left to finish; the
        // expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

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
                // Without the extra, the default maximum age is 24 hours, or 86,400,000 ms.
                // createLoadIntent always passes 0, which skips the age check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty filename never reaches the loader and is reported as
                // ERROR_LOADING; the error broadcast then carries no filename.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel that arrives mid-load
                    // is reported as an error even if a playlist was built. An expander left over
                    // from an earlier EXPAND job also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                                     (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful, non-cancelled
                            // load.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        			        broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    }
                    else
                    {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why nothing was loaded, for example
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        			    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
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
                // EXPAND works on whatever playlist the last LOAD or EXPAND left behind; with
                // none, it fails immediately.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                String currentPlaylistExpandedId = unexpandedPlaylist.id;
                // Each id must name a string-array resource, because all four are read with
                // getStringArray below.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename that is not the empty string. A null
                // filename passes this check but is rejected in savePlaylist, which then reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                }
                else if (unexpandedPlaylist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander keeps the loaded playlist's id and title and copies its
                        // folder, subfolder, extension and description, so the expanded playlist
                        // has the same identity and location.
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                        if (expander != null)
                        {
                            String[] expandedFilenames = resources.getStringArray(filesResId);
                            String[] expandedTitles = resources.getStringArray(titlesResId);
                            String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
                            String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);
                            expander.folder = unexpandedPlaylist.folder;
                            expander.subfolder = unexpandedPlaylist.subfolder;
                            expander.fileExtension = unexpandedPlaylist.fileExtension;
                            expander.description = unexpandedPlaylist.description;
                            expandedPlaylist = expander.addTracks(expandedFilenames, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
                        }
                    }
                }
                // As with loading, a cancel wins over a built result.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistExpandedId);
                }
                else if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the unexpanded playlist, and this happens before
                    // currentPlaylist is replaced with the expanded one.
                    AudioService.onPlaylistExpanded(unexpandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        			    broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    // The save runs after the expanded broadcast, so receivers see EXPANDED first
                    // and then SAVED or an error.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistExpandedId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist; if no load has succeeded, it is null and savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else
                if (ACTION_CANCEL.equals(action))
                    ;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so these flags
        // change while the worker may still be busy with an earlier job.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The superclass queues the intent for onHandleIntent, including a CANCEL intent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader is replaced with one that wraps the playlist being saved, so onDestroy
            // and onStartCommand now act on this save rather than on the earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ioEx)
            {
                ioEx.printStackTrace();
            }
        }
        // Reached when the playlist is null, the filename is null or empty, or the save threw an
        // IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
