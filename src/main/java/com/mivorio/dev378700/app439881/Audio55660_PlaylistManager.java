/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * dispatched by intent action in onHandleIntent. Each step records a PlaylistStatus both in a
 * field and in a private preferences file, so the static query methods can report progress without
 * a service instance. Outcomes go out as local broadcasts carrying filename, playlist id or status
 * extras. Loaded or expanded playlists are kept in a static field that later expand and save
 * requests read. Cancel requests are caught in onStartCommand on the main thread, so they can flag
 * the active loader and expander while a request is still running.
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

/*
 * Loads, expands and saves playlists in the background. The current status is
 * kept in the shared preferences and results are sent as local broadcasts.
 */
public class Audio55660_PlaylistManager extends IntentService {

  /**
   * Shared root for the action names, the broadcast names (via BROADCAST_PREFIX) and the
   * preferences file name derived below.
   */
  private static final String ACTION_PREFIX = "com.mivorio.dev378700.app439881.Audio55660.PlaylistManager.";

  private static final String ACTION_LOAD =
      ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_CANCEL =
      ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_EXPAND =
      ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE =
      ACTION_PREFIX + "action.SAVE";

  public static final String EXTRA_FILENAME =
      "com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_STATUS =
      "com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILES_RES_ID =
      "com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID =
      "com.mivorio.dev378700.app439881.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  public static final String BROADCAST_PLAYLIST_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED =
      BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED =
      BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR =
      BROADCAST_PREFIX + "ERROR";

  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in an int before widening. It
   * is used only when a load intent carries no max-age extra.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

  /**
   * Drops the trailing dot, so the preferences file is named
   * "com.mivorio.dev378700.app439881.Audio55660.PlaylistManager".
   */
  private static final String PREF_NAME = ACTION_PREFIX.substring(0,
      ACTION_PREFIX.length() - 1);
  
  private static final String PREF_KEY_STATUS = "STATUS";
  
  /**
   * Exposes the prefix so callers can build or match the action and broadcast names that start
   * with it.
   */
  public static String getActionPrefix() { return ACTION_PREFIX; }
  
  /**
   * In-memory copy of the status last passed to setStatus. It is volatile because onHandleIntent
   * writes it on the worker thread while onDestroy reads it on the main thread. Broadcasts copy
   * its name into EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Last playlist loader--for allowing cancellation.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Last playlist expander--for allowing cancellation.
   */
  private volatile Playlist.PlaylistExpander expander;
  
  /**
   * Set when a cancel request has been received.
   */
  private volatile boolean cancelled;

  /**
   * Static, so it outlives a single service instance. It is written by setLastPlaylist and by the
   * loaded and expanded broadcasts, and read by the expand and save actions as their input.
   */
  private static Playlist lastPlaylist;

  /**
   * Set in onCreate, which the service lifecycle runs before any intent is handled, so every
   * broadcast helper can use it.
   */
  private LocalBroadcastManager localBroadcastManager;
  
  public Audio55660_PlaylistManager() {
    super("Audio55660_PlaylistManager");
  }

  /**
   * Returns an Intent that starts this service to load a playlist with the
   * given filename.
   */
  static Intent createLoadIntent(final Context context,
      final String filename) {
    Intent msgIntent = new Intent(ACTION_LOAD, null, context, Audio55660_PlaylistManager.class);
    msgIntent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so playlists loaded through
    // this intent are never reported STALE.
    msgIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return msgIntent;
  }
  
  /**
   * Load a playlist from the file with the given name.
   */
  private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMillis) {
    // Stored in the volatile field rather than a local so that onStartCommand and onDestroy, on
    // the main thread, can mark this load cancelled while it runs.
    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return null;
    }
    Playlist playlist = null;
    try {
      final long startReading = System.currentTimeMillis();
      loader.load(this, filename);
      if (!loader.isCancelled() && !loader.hasFailed()) {
        // Age is measured from when reading began back to the loader's timestamp. For example,
        // with a max of 3,600,000 ms and a timestamp two hours earlier, the age is 7,200,000 ms,
        // so the status becomes STALE and null is returned. A timestamp later than the start gives
        // a negative age and is also treated as stale.
        final long playlistAge = startReading - loader.timestamp;
        if (maxPlaylistAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAgeMillis)) {
          // Playlist is too old.
          setStatus(PlaylistStatus.STALE);
          return null;
        } else {
          playlist = loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    // Stays null when the loader was cancelled, failed, hit an exception or found the playlist
    // stale; the caller then tells these cases apart by the cancel flags and the stored status.
    return playlist;
  }

  /**
   * Reads the status persisted by saveStatusPref and returns UNKNOWN when the key is absent. Mode
   * 0 is Context.MODE_PRIVATE, matching the writer.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, 0);
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    if (prefs != null) {
      if (prefs.contains(PREF_KEY_STATUS)) {
        status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  static void setLastPlaylist(Playlist playlist) {
    lastPlaylist = playlist;
  }
  
  /**
   * Return the last playlist handled by the playlist manager.
   */
  static Playlist getLastPlaylist() { return lastPlaylist; }
  
  /**
   * Static version for convenience.
   */
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  /**
   * Static version for convenience.
   */
  static boolean isLoading(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    // EXPANDING counts as loading here and also as saving in isSaving, so both queries report true
    // while an expansion is under way.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
  }
  /**
   * Static version for convenience.
   */
  static boolean isSaving(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();    
    localBroadcastManager = LocalBroadcastManager.getInstance(this); 
  }
  
  @Override
  public void onDestroy() {
    /*
     * Send a cancellation signal to any currently active loader (unless it is
     * saving) or expander.
     */
    if (status != PlaylistStatus.SAVING) {
      // A save also runs through the loader field, so skipping this while SAVING lets a save in
      // progress finish when the service is destroyed.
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
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Status is set before the filename is validated, so a rejected request still passes
        // briefly through LOADING.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, playlists older than one day are rejected; createLoadIntent always
        // supplies 0 instead.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);          
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation is checked before the result, so a playlist that finished loading after a
        // cancel request is reported as CANCELLED_LOADING rather than loaded.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);          
        } else if (playlist != null) {
          broadcastPlaylistLoaded(filename, playlist);
        } else {
          broadcastPlaylistNotLoaded(filename);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Takes one snapshot of the static playlist, so this run keeps working on the same object
        // even if lastPlaylist is reassigned meanwhile.
        final Playlist oldPlaylist = lastPlaylist;
        final String originalPlaylistId;
        Playlist newPlaylist = null;
        if (oldPlaylist != null) {
          originalPlaylistId = oldPlaylist.id;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving after expansion needs the boolean extra set and a filename that is not empty.
          final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // The cancelled flag stays set for the life of this service instance, so every expand
          // handled afterwards stops here.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylistId);          
            return;
          } else if (oldPlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
              if (expander != null) {
                // Copy the settings of the old playlist into the expander.
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.description = oldPlaylist.description;
                expander.imageUrl = oldPlaylist.imageUrl;
                expander.author = oldPlaylist.author;
                expander.link = oldPlaylist.link;
                // The expander keeps the old playlist's id and title plus the metadata copied
                // above, and adds tracks from the four string arrays named by the intent's
                // resource ids.
                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          /*
           * Check to see if user cancelled this
           */
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylistId);
            return;
          }
          if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(oldPlaylist);
            broadcastPlaylistExpanded(newPlaylist);
            if (saveAfterExpand) {
              // Runs after the expanded broadcast, so receivers hear EXPANDED before SAVING or
              // SAVED is recorded.
              savePlaylist(newPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, originalPlaylistId);          
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);          
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist was last loaded or expanded; savePlaylist reports ERROR_SAVING
        // if there is none.
        savePlaylist(lastPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand().
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, which lets a cancel request reach a
    // load or expansion the worker thread is still busy with.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still passed on and queued; onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
  
  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
    // the file.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      Audio55660_PlaylistManager.this.broadcastError(filename, null);          
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Placed in the shared loader field, so a cancel request received in onStartCommand also
      // marks this save's loader cancelled.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);          
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        Audio55660_PlaylistManager.this.broadcastError(filename, null);          
      }
    }
  }
  
  private void setStatus(PlaylistStatus status) {
    // The field and the preferences are updated together, keeping broadcasts and the static
    // queries in agreement.
    this.status = status;
    saveStatusPref(PREF_KEY_STATUS, status);
  }
  
  private void saveStatusPref(final String key, final PlaylistStatus value) {
    final SharedPreferences prefs = getSharedPreferences(PREF_NAME, 0);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so the new status is stored before the broadcast that
        // follows; a receiver calling getStatus then sees it.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(final String filename, final String playlistId) {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_ERROR);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status name so one error broadcast covers the loading, expanding, saving and
    // cancelled cases.
    localIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      localIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(
        localIntent);             
  }

  private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
    if (playlist != null) {
      Intent localIntent = new Intent();
      localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // lastPlaylist is updated before the broadcast is sent, so a receiver calling
      // getLastPlaylist gets this playlist.
      lastPlaylist = playlist;
      localIntent.putExtra(EXTRA_FILENAME, filename);
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      localBroadcastManager.sendBroadcast(
          localIntent);             
    }
  }
  
  private void broadcastPlaylistNotLoaded(final String filename) {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status extra lets receivers tell STALE, NOT_FOUND, ERROR_LOADING and a failed load
    // apart.
    localIntent.putExtra(EXTRA_STATUS, status.name());
    localIntent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(
        localIntent);             
  }
  
  private void broadcastPlaylistExpanded(final Playlist playlist) {
    if (playlist != null) {
      Intent localIntent = new Intent();
      localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The expanded playlist replaces the loaded one as the input for later save and expand
      // requests.
      lastPlaylist = playlist;
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      localBroadcastManager.sendBroadcast(
          localIntent);             
    }
  }
  
  private void broadcastPlaylistSaved(final String filename) {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(
        localIntent);             
  }
}
