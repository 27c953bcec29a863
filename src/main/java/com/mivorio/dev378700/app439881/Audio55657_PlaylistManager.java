/*
 * Runs playlist load, expand and save requests one at a time on a background worker, chosen by the
 * intent action, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus in a volatile field and in a private preferences file, so the static isLoading,
 * isExpanding and isSaving checks can read progress from any Context without binding to the
 * service. The result of a load or expand is kept in the static currentPlaylist, which later
 * expand and save requests use as their input, so those fail with an error status until a playlist
 * has been loaded or set. A cancel intent is handled on the main thread in onStartCommand and
 * flags the running loader or expander.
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

public class Audio55657_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives each service instance, which stops when its queue drains;
	 * it is replaced through the static setter and by each successful load and expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value written to preferences; error and NOT_LOADED broadcasts send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand and checked after a load and before an
	 * expansion; nothing in this class resets it, so it stays set for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Created in onCreate; every result goes through it, so only receivers in this process see
	 * them.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any file that reads
	 * successfully is accepted however old, unlike an intent without the extra, which
	 * onHandleIntent treats as one day.
	 */
	static Intent createLoadIntent(Context context, String playlistName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio55657_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the file loaded, was not cancelled and is not stale,
	 * otherwise null. Cancelled or failed loads set no status here, leaving the caller's LOADING
	 * in place. Example: maxAge 86400000 with a timestamp 90000000 ms before the start time gives
	 * a staleness of 90000000, so STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
        if (loader != null) {
            try {
                // Taken before reading, so time spent loading does not add to the measured
                // staleness.
                long nowaTime = System.currentTimeMillis();
                loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// This loaded ok
						long staleness = nowaTime - loader.timestamp;

					// A timestamp later than the start time gives a negative staleness, which also
					// counts as stale.
					if (maxAgeMilliSecs > 0 && (staleness < 0 || staleness > maxAgeMilliSecs)) {
						// This playlist is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						// This playlist is still up to date
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio side is told before onHandleIntent broadcasts the load.
						AudioService.onPlaylistLoaded(playlist);
					}
				}	
            } 
            catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
           
        return playlist;
    }	

	/**
	 * Returns the status last committed by any instance of the service, or UNKNOWN when none was
	 * stored; the file name must match the one used in writeStatusPref.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences stats = context.getSharedPreferences("com.mivorio.dev378700.app439881.Audio55657.PlaylistManager", Context.MODE_PRIVATE);
		if (stats != null && stats.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(stats.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return "com.mivorio.dev378700.app439881.Audio55657.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * An expansion counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status ==PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio55657_PlaylistManager() {
		super("Audio55657_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster =  android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader busy with a save is left to finish; any other pending or running load is marked
		// cancelled, as is a pending or running expansion.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();		
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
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

	/**
	 * commit writes synchronously, so a component calling readStatus right after this sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref(PREF_STATUS, status);
	}

	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences stats = getSharedPreferences("com.mivorio.dev378700.app439881.Audio55657.PlaylistManager", Context.MODE_PRIVATE);
		if (stats != null) {
			SharedPreferences.Editor edit = stats.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING before touching
	 * storage. Otherwise it replaces the loader field with a loader wrapping the playlist, so a
	 * cancel during saving reaches this saver.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Playlist localPlaylist;

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		localPlaylist = playlist;

		loader = new Playlist.PlaylistLoader(localPlaylist);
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

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Sends the current status name, so callers must call setStatus first; the filename and id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}	
	
    @Override
    protected void onHandleIntent(Intent intent) {
		String filename = "";
		
        if (intent != null) {
            final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// LOADING was already recorded, so a missing or empty name replaces it with
				// ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);

				// Cancellation is checked before the result, so a cancel that arrives after the
				// file was read still reports CANCELLED_LOADING and the playlist is not stored. A
				// cancelled expander left from an earlier expand request also matches.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						Intent poid = new Intent();
						poid.setAction(BROADCAST_PLAYLIST_LOADED);
						poid.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						poid.putExtra(EXTRA_FILENAME, filename);
						poid.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(poid);
					}
				}
				else {
					// Covers stale, missing, unreadable, cancelled-by-loader and failed loads;
					// receivers tell them apart by the status extra.
					Intent poid = new Intent();
					poid.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					poid.addCategory(Intent.CATEGORY_DEFAULT);
					poid.putExtra(EXTRA_STATUS, status.name());
					poid.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(poid);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the playlist from the last load or expansion; if there is none yet, the
				// result is ERROR_EXPANDING.
				Playlist localPlaylist = currentPlaylist;

				if (localPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = localPlaylist.id;
				boolean saveAfterExpand = false;
				Playlist playlist = null;

				// Each id names a string array resource; absent extras give 0.
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save is requested only for a name other than the empty string. A missing
				// (null) name still reads the flag, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename))
					saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, localPlaylist.id);
					return;
				}
				else
					if (localPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] types = resources.getStringArray(typesResourceId);
								expander.description = localPlaylist.description;
								expander.artwork = localPlaylist.artwork;
								expander.author = localPlaylist.author;
								expander.copyright = localPlaylist.copyright;
								playlist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The audio side receives the playlist that was expanded, while
					// currentPlaylist and the broadcast use the newly built one.
					AudioService.onPlaylistExpanded(localPlaylist);
					if (playlist != null) {
						Intent poid = new Intent();
						poid.setAction(BROADCAST_PLAYLIST_EXPANDED);
						poid.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						poid.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(poid);
					}
					// Saving runs after the EXPANDED broadcast and replaces the EXPANDED status
					// with SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpand)
						savePlaylist(playlist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// The current playlist is saved as it is; savePlaylist reports ERROR_SAVING if
				// none is set or the name is missing.
				setStatus(PlaylistStatus.SAVING);
				Playlist localPlaylist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(localPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
        }
    }

	// -- Intent options
	private static final String ACTION_LOAD =
			Audio55657_PlaylistManager.getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND =
			Audio55657_PlaylistManager.getPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL =
			Audio55657_PlaylistManager.getPrefix() + "action.CANCEL";
	private static final String ACTION_SAVE =
			Audio55657_PlaylistManager.getPrefix() + "action.SAVE";
	/**
	 * Extra keys are fixed strings, not built from getPrefix like the action and broadcast names,
	 * so senders must use these exact values.
	 */
	private static final String EXTRA_FILENAME =
			"com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS";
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
	private static final String BROADCAST_PLAYLIST_LOADED =
			Audio55657_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			Audio55657_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			Audio55657_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			Audio55657_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			Audio55657_PlaylistManager.getPrefix() + "broadcast.ERROR";
	private static final String EXTRA_STATUS =
			"com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev378700.app439881.PlaylistManager.extra.PLAYLIST_ID";
	// -- Preferences
	private static final String PREF_STATUS =
			"STATUS";
}
