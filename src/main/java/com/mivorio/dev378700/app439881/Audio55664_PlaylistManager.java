/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. The last good playlist is
 * kept in a static field: a load or an expand sets it, and a save or a later expand reads it.
 * Every status change is also written to private SharedPreferences, so other components can poll
 * it with the static helpers without binding. A cancel request is handled on the main thread in
 * onStartCommand and reaches the work in progress through volatile fields that the worker checks.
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
 * An {@link android.app.IntentService} subclass for loading, expanding and
 * saving playlists in a background thread.
 */
public class Audio55664_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and flip this loader's
	 * state while the worker thread may be using it; savePlaylist also stores its loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request in onStartCommand; the worker reads it after a load and before
	 * an expand.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the status; broadcastError and broadcastLoadError send its name, so
	 * setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives a service instance; assigned by broadcastLoaded, broadcastExpanded and
	 * setCurrentPlaylist, and read by EXPAND, SAVE and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;

	public Audio55664_PlaylistManager() {
		super("Audio55664_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_PARAM_FILENAME);
				// An absent extra means a one-day limit; createLoadIntent sends 0, which turns the
				// age check off.
				final long maxAgeMs = intent.getLongExtra(
						EXTRA_PARAM_MAX_AGE_MILLISECS,
						DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist p = loadPlaylist(filename, maxAgeMs);
					// If loading was cancelled, report it as an error
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result covers cancellation, failure, a stale or missing file and
						// I/O errors; loadPlaylist has already stored the matching status, which
						// the broadcast carries.
						if (p == null) {
							broadcastLoadError(filename);
						} else {
							broadcastLoaded(filename, p);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				// Snapshot of the shared field, so a broadcast that replaces it cannot change
				// which playlist this expand works on.
				final Playlist plist = currentPlaylist;
				if (plist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = plist.id;
					// A missing extra reads as 0.
					final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_PARAM_DESCS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
					// Check if the playlist is to be saved
					final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);

					boolean userPrefSave = false;
					// With a null filename the save flag is still read, because "".equals(null) is
					// false; savePlaylist then rejects the null name and reports ERROR_SAVING.
					if (!"".equals(filename)) {
						userPrefSave = intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plist.id);
						return;
					} else if (plist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Create the Expander
							expander = new Playlist.PlaylistExpander(plist.id, plist.title);
							if (expander != null) {
								final String[] filesArray = res.getStringArray(filesResId);
								final String[] titlesArray = res.getStringArray(titlesResId);
								final String[] descArray = res.getStringArray(descResId);
								final String[] typesArray = res.getStringArray(typesResId);

								// Local copy of the volatile field, so all the setup below acts on
								// one expander.
								final Playlist.PlaylistExpander e = expander;
								e.defaultPath = plist.defaultPath;
								e.title = plist.title;
								e.path = plist.path;
								e.reconcile = plist.reconcile;
								// Expand the resource arrays into a playlist
								p = e.addTracks(filesArray, titlesArray, descArray, typesArray).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, while the broadcast below
						// carries the built one and makes it current.
						AudioService.onPlaylistExpanded(plist);
						broadcastExpanded(p);
						// The save runs after the expand has been broadcast, and its SAVING and
						// SAVED statuses replace EXPANDED.
						if (userPrefSave) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist p = currentPlaylist;
				final String filename = intent
						.getStringExtra(EXTRA_PARAM_FILENAME);
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
				;
			}
		}
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saving loader, so it is left alone and the
		// write can finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * These helpers read the stored status rather than the field, so they work from any context
	 * even when the service is not running.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the loader field with one built from p and writes it to filename. Success sets
	 * SAVED and sends BROADCAST_PLAYLIST_SAVED. A null playlist, a null or empty name, or an
	 * IOException sets ERROR_SAVING and sends BROADCAST_ERROR.
	 */
	private void savePlaylist(Playlist p, String filename) {
		boolean success = false;
		if (p == null || filename == null || "".equals(filename)) {
			success = false;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) { return; }
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				success = true;
			} catch (IOException ioe) {
				success = false;
				ioe.printStackTrace();
			}
		}
		if (success) {
			broadcastSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Reads the file and checks its age against the limit before it builds a playlist. It returns
	 * null on cancel, failure, staleness or an I/O error, and NOT_FOUND or ERROR_LOADING is stored
	 * for the last two. The time is taken before loading, so a slow read does not add to the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist p = null;
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) { return null; }
		try {
			final long now = System.currentTimeMillis();

			loader.load(this, filename);
			// Returns with no status change; the caller then stores a cancelled status, or reports
			// the one it set earlier.
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}

			// A max age of zero or less means the saved playlist never goes stale
			long age = now - loader.timestamp;
			// Example: with a limit of 86400000 and a timestamp 90000000 ms before now, age is
			// 90000000, above the limit, so the file is STALE; a timestamp later than now gives a
			// negative age and is stale too.
			if ((maxAgeMilliseconds > 0) && (age < 0 || age > maxAgeMilliseconds)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			p = loader.createPlaylist(this);
			// FRESH is stored before AudioService is told, so a status check made from that
			// callback already sees it.
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(p);
			return p;
		} catch (FileNotFoundException fnfe) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(errorStatus);
		return p;
	}

	// Broadcast an intent to tell Activities that subscribe that we finished expanding
	private void broadcastExpanded(Playlist p) {
		// Only the id goes into the intent; receivers get the playlist itself from
		// getCurrentPlaylist, which is why the field is set before sending.
		if (p != null) {
			Intent expandedBroadcastIntent = new Intent();
			expandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = p;
			expandedBroadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(expandedBroadcastIntent);
			expandedBroadcastIntent = null;
		}
	}

	// Broadcast an intent to tell Activities that subscribe that there was an error
	private void broadcastError(String filename, String playlistId) {
		// Filename and playlist id are added only when non-null, so receivers must allow for
		// either extra being missing.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (filename != null) { broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename); }
		if (playlistId != null) { broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId); }
		broadcastManager.sendBroadcast(broadcastIntent);
		broadcastIntent = null;
	}

	// Broadcast an intent to tell Activities that a playlist could not be loaded
	private void broadcastLoadError(String filename) {
		// Unlike broadcastError, the filename is always put, even when null.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
		broadcastIntent = null;
	}

	// Broadcast an intent to tell Activities that subscribe that we have loaded the playlist
	private void broadcastLoaded(String filename, Playlist p) {
		// The playlist becomes current before the broadcast, so receivers that call
		// getCurrentPlaylist see it.
		if (p != null) {
			Intent loadedBroadcastIntent = new Intent();
			loadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = p;
			loadedBroadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
			loadedBroadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(loadedBroadcastIntent);
			loadedBroadcastIntent = null;
		}
	}

	// Broadcast an intent to tell Activities that subscribe that we have saved the playlist
	private void broadcastSaved(String filename) {
		Intent savedBroadcastIntent = new Intent();
		savedBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedBroadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(savedBroadcastIntent);
		savedBroadcastIntent = null;
	}

	/**
	 * commit() writes synchronously, so a getStatus call from another component right after this
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatusPref(PREF_STATUS, newStatus);
	}

	/**
	 * Creates an intent that makes this service load the playlist from the
	 * given file, whatever its age. If the service is already performing a
	 * task this action will be queued.
	 *
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, c, Audio55664_PlaylistManager.class);
		i.putExtra(EXTRA_PARAM_FILENAME, filename);
		i.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * The stored text is always an enum name written by putStatusPref; valueOf would throw
	 * IllegalArgumentException for any other string under this key.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		final SharedPreferences sharedPrefs = cw
				.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		// The default status
		if ((sharedPrefs != null) && (sharedPrefs.contains(PREF_STATUS))) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Matches the prefix of the ACTION_ and BROADCAST_ constants; the EXTRA_ keys use a shorter
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev378700.app439881.Audio55664.PlaylistManager.";
	}

	private void putStatusPref(String pref, PlaylistStatus newStatus) {
		final SharedPreferences sharedPrefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(pref, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Intent actions this service handles in onHandleIntent; CANCEL is also checked in
	 * onStartCommand.
	 */
	public final static String ACTION_LOAD = "com.mivorio.dev378700.app439881.Audio55664.PlaylistManager.action.LOAD";
	public final static String ACTION_EXPAND = "com.mivorio.dev378700.app439881.Audio55664.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE = "com.mivorio.dev378700.app439881.Audio55664.PlaylistManager.action.SAVE";
	public final static String ACTION_CANCEL = "com.mivorio.dev378700.app439881.Audio55664.PlaylistManager.action.CANCEL";

	/**
	 * Actions of the local broadcasts sent by the broadcast helpers.
	 */
	private final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev378700.app439881.Audio55664.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app439881.Audio55664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app439881.Audio55664.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev378700.app439881.Audio55664.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = "com.mivorio.dev378700.app439881.Audio55664.PlaylistManager.broadcast.ERROR";

	/**
	 * Intent extra keys used both for incoming requests and for outgoing broadcasts.
	 */
	private final static String EXTRA_PARAM_FILENAME = "com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_PARAM_STATUS = "com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS";
	private final static String EXTRA_PARAM_PLAYLIST_ID = "com.mivorio.dev378700.app439881.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_PARAM_FILES_RES_ID = "com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_PARAM_TITLES_RES_ID = "com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_PARAM_DESCS_RES_ID = "com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the private preferences file that holds the stored status under PREF_STATUS.
	 */
	private final static String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev378700.app439881.Audio55664.PlaylistManager";
	private final static String PREF_STATUS = "STATUS";

	/**
	 * 24 × 60 × 60 × 1000 ms, one day; used only when a load intent has no max-age extra.
	 */
	private final static long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
}
