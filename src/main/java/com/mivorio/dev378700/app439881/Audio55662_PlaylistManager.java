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
 * Runs one intent at a time on the IntentService worker thread. The status is kept both in a field
 * and in shared preferences, so static callers with any Context can query it.
 */
public class Audio55662_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it is shared by every instance and outlives a destroyed service within the same
	 * process. ACTION_EXPAND and ACTION_SAVE both work on it.
	 */
	private static Playlist currentPlaylist;

	private final static String prefix = "com.mivorio.dev378700.app439881.Audio55662.PlaylistManager.";

	/**
	 * The prefix used by the keys of the extra data passed in intents.
	 */
	private final static String extraPrefix = "com.mivorio.dev378700.app439881.PlaylistManager.";

	/**
	 * The name of the shared preferences in which the service status is stored.
	 */
	private final static String PREFS_NAME = "com.mivorio.dev378700.app439881.Audio55662.PlaylistManager";

	/**
	 * An intent action used to load a playlist from file in a background
	 * service. The playlist is loaded from the filename held in the intent's
	 * extra data
	 */
	public static final String ACTION_LOAD = prefix + "action.LOAD";
	/**
	 * An intent action used by a broadcast receiver to inform listerners that a
	 * playlist has been succesfully loaded
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = prefix
			+ "broadcast.PLAYLIST_LOADED";
	/**
	 * An intent action used by a broadcast receiver to inform listerners that a
	 * playlist has not been succesfully loaded
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix
			+ "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * An intent action used by a broadcast receiver to inform listeners that a
	 * playlist has been succesfully expanded
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = prefix
			+ "broadcast.PLAYLIST_EXPANDED";
	/**
	 * An intent action used by a broadcast receiver to inform listeners that a
	 * playlist has been succesfully saved
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
	/**
	 * An intent action used by a broadcast receiver to inform listeners that a
	 * task of the playlist manager has failed or has been cancelled
	 */
	public static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";
	/**
	 * An intent action used to expand a playlist that has already been loaded.
	 * The desired media files, titles, descriptions and type are passed as
	 * string arrays that need to be retrieved from resid's passed in the intent
	 * extra data
	 */
	public static final String ACTION_EXPAND = prefix + "action.EXPAND";
	/**
	 * Extra data passed in intents, specifying if the playlist should be saved
	 * to file after it has been expanded
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix
			+ "extra.SAVE_AFTER_EXPANDING";
	/**
	 * An intent action used to cancel the playlist manager's current task.
	 */
	public static final String ACTION_CANCEL = prefix + "action.CANCEL";

	/**
	 * The filename of a playlist file.
	 */
	public static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";

	/**
	 * The unique ID of a playlist, used to identify a playlist beyond the
	 * lifetime of the playlist's filename.
	 */
	public static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
	/**
	 * Used by broadcast intents to identify the status of a playlist. The value
	 * is set to the PlaylistStatus.name() value
	 */
	public static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
	/**
	 * Used by load intents to indicate the maximum age a given playlist file
	 * can have. If a given playlist's age is older than this, it is reported
	 * as STALE and not loaded. A value of 0 or less disables the check. If no
	 * value is provided in the intent, it defaults to 24 hours
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix
			+ "extra.MAX_AGE_MILLISECS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. The product is computed in int and fits well below
	 * Integer.MAX_VALUE.
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; 
	/**
	 * The preference key under which the status of the service is stored.
	 */
	private final static String STATUS_KEY = "STATUS";
	/**
	 * An integer resid representing a String array containing the media files
	 * to be used in an expansion operation
	 */

	private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
	/**
	 * An integer resid representing a String array containing the titles to be
	 * used in an expansion operation
	 */

	private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
	/**
	 * An integer resid representing a String array containing the descriptions to
	 * be used in an expansion operation
	 */

	private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix
			+ "extra.DESCRIPTIONS_RES_ID";
	/**
	 * An integer resid representing a String array containing the track types to
	 * be used in an expansion operation
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Audio55662_PlaylistManager() {
	    super("Audio55662_PlaylistManager");
	}

	/**
	 * Creates an intent that can be used to load a playlist from file
	 * 
	 * @param context
	 *            A Context
	 * @param filename
	 *            The filename of the playlist file
	 * @return The intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio55662_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so files loaded through this intent are
		// never reported STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Called in a background thread to load a playlist from a local file
	 * 
	 * @param filename
	 *            The filename
	 * @return The playlist or null if there was an error
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open(), so time spent reading the file is not counted
				// as age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed open returns null and leaves the status as the caller set
				// it.
				if (!loader.isCancelled()) {
	
					if (!loader.hasFailed()) {
						long age = now - loader.timestamp;
						// A timestamp in the future (negative age) also counts as stale. Example:
						// max 86,400,000 and a file 25 h old give age 90,000,000, so the status is
						// STALE and null is returned.
						if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = loader.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must precede IOException: FileNotFoundException is a subclass, and
				// the reverse order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;

	}

	/**
	 * Gets the current status of the service
	 * 
	 * @param context
	 *            A Context
	 * @return The status, as a member of the PlaylistStatus enum
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				PREFS_NAME, 0);
		// A missing key yields UNKNOWN. valueOf throws IllegalArgumentException for a stored
		// string that is not an enum name; storeStatus only writes name() values.
		if (sp != null && sp.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(sp.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;

	}

	public static String getPrefix() {
		return prefix;
	}

	/**
	 * Sets the current playlist
	 * 
	 * @param playlist
	 *            The playlist to be set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		// A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (success) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	/**
	 * The field must be set before any broadcastError or NOT_LOADED broadcast, because those send
	 * the field's value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void storeStatus(String key, PlaylistStatus status) {

		SharedPreferences sp = getSharedPreferences(PREFS_NAME,
				0);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so a later getStatus reads
				// this value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);

	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if the playlist manager service is in expanding mode
	 * 
	 * @param context
	 *            A Context
	 * @return true if the service is in expanding mode, otherwise false
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the playlist manager service is in loading mode
	 * 
	 * @param context
	 *            A Context
	 * @return true if the service is in loading mode, otherwise false
	 */
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING counts as loading here, and also as saving in isSaving.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the playlist manager service is in saving mode
	 * 
	 * @param context
	 *            A Context
	 * @return true if the service is in saving mode, otherwise false
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so broadcasts always have a manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the file write can finish. Reads and other
		// writes are only marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age is 24 hours.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the result, so a playlist that loaded just
					// before a cancel is neither broadcast nor made current.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);			
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers calling getCurrentPlaylist see the
							// new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				Resources resources = null;
				boolean saveAfterExpanding = false;
				String filename = null;
				// Expansion needs a current playlist from an earlier load or from
				// setCurrentPlaylist; otherwise it is reported as ERROR_EXPANDING.
				playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = playlist.id;
					// All four res ids must be supplied. The default 0 is not a valid resource id,
					// and getStringArray throws for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);

					// An empty filename disables saving. A null filename passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					// Set from onStartCommand on the main thread. Checked here so an expansion is
					// not started after a cancel.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {						
						if (null != playlist) {
							resources = getResources();
							if (resources != null) {
								
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if(expander != null) {
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources
										.getStringArray(titlesResId);
								String descriptions[] = resources
										.getStringArray(descriptionsResId);
								String types[] = resources
										.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.link = playlist.link;
								expander.description = playlist.description;
								expander.image = playlist.image;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
								} 
								
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						

					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = null;
				String filename = null;
				playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist handles a null playlist or filename itself.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}

		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs on the main thread at once.
			// Intents reaching onHandleIntent wait behind the running task.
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
		// The CANCEL intent is still queued. It reaches onHandleIntent, which does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * An intent action used to save the current playlist to the file whose
	 * name is passed in the intent extra data
	 */
	public static final String ACTION_SAVE = prefix + "action.SAVE";

}
