/*
 * Runs playlist jobs (load from file, expand with tracks from resource arrays, save to file,
 * cancel) on the IntentService worker thread, one queued intent at a time. Each job records its
 * progress through setStatus, which keeps the status in memory and in private SharedPreferences so
 * other components can poll it via readStatus and the is… helpers. Results go out as local
 * broadcasts, and a successful load or expand replaces the static currentPlaylist that later
 * expand and save jobs read. Cancellation runs on the main thread in onStartCommand and sets flags
 * that the worker checks after loading or expanding.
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

public class Audio55666_PlaylistManager extends IntentService {

	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age; without this extra the
	 * default would be one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio55666_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio55666_PlaylistManager() {
		super("Audio55666_PlaylistManager");
	}

	/**
	 * Used as the SharedPreferences file name, with KEY_STATUS as the only key this class writes.
	 */
	static private final String PREFS_BASE = "com.mivorio.dev378700.app439881."
			+ "Audio55666" + ".PlaylistManager";
	static private final String PREF_PREFIX = PREFS_BASE + ".";
	static private final String KEY_STATUS = "STATUS";
	static private final String ACTION_BASE = "com.mivorio.dev378700.app439881."
			+ "Audio55666" + ".PlaylistManager.action";
	static public final String ACTION_LOAD = ACTION_BASE + ".LOAD";
	static public final String ACTION_SAVE = ACTION_BASE + ".SAVE";
	static public final String ACTION_EXPAND = ACTION_BASE + ".EXPAND";
	static public final String ACTION_CANCEL = ACTION_BASE + ".CANCEL";
	static public final String EXTRA_BASE = "com.mivorio.dev378700.app439881."
			+ "PlaylistManager" + ".extra";
	static public final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";
	static public final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE
			+ ".MAX_AGE_MILLISECS";
	static public final String EXTRA_FILES_RES_ID = EXTRA_BASE
			+ ".FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = EXTRA_BASE
			+ ".TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE
			+ ".DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE
			+ ".TRACK_TYPES_RES_ID";
	static public final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE
			+ ".SAVE_AFTER_EXPANDING";
	static public final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID";

	static public final String EXTRA_STATUS = EXTRA_BASE + ".STATUS";

	static public final String BR_ACTION_BASE = "com.mivorio.dev378700.app439881."
			+ "Audio55666" + ".PlaylistManager.broadcast";
	static public final String BR_PLAYLIST_LOADED = BR_ACTION_BASE
			+ ".PLAYLIST_LOADED";
	static public final String BR_PLAYLIST_NOT_LOADED = BR_ACTION_BASE
			+ ".PLAYLIST_NOT_LOADED";
	static public final String BR_PLAYLIST_EXPANDED = BR_ACTION_BASE
			+ ".PLAYLIST_EXPANDED";
	static public final String BR_PLAYLIST_SAVED = BR_ACTION_BASE
			+ ".PLAYLIST_SAVED";
	static public final String BR_ERROR = BR_ACTION_BASE + ".ERROR";

	static public String getPrefix() {
		return PREF_PREFIX;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored string names no PlaylistStatus constant, while writeStatus only ever stores
	 * value.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper
				.getSharedPreferences(PREFS_BASE, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(
						KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Static, so it outlives service instances and is shared with callers through the getter and
	 * setter; the worker replaces it after a successful load or expand.
	 */
	static private Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * In-memory copy of the last status, mirrored to preferences by setStatus and copied into the
	 * EXTRA_STATUS of error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class clears it, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader field also holds the saving loader, so it is left alone while SAVING to let a
		// save in progress finish rather than be marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService queues intents and handles them one by one, so a cancel seen only in
			// onHandleIntent would wait behind the job it is meant to stop; here it acts at once
			// on the main thread. The intent is still passed to super and later reaches
			// onHandleIntent as a no-op.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default of 1 * 60 * 60 * 24 * 1000 = 86,400,000 ms, i.e. one day, used only when
				// the intent carries no max age.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1 * 60 * 60 * 24 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// The flags are checked only after loading returns, so a cancel that arrives
					// mid-load is reported as CANCELLED_LOADING rather than as a result.
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// stop if the service, the loader or the expander was cancelled
					if (!cancelled
							&& (loader == null || loader.isCancelled() == false)
							&& (expander == null || expander.isCancelled() == false)) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast
										.setAction(BR_PLAYLIST_LOADED);
										broadcast.addCategory(
												Intent.CATEGORY_DEFAULT);
										// Set before sending, so a receiver that calls
										// getCurrentPlaylist already sees the new playlist.
										currentPlaylist = playlist;
										broadcast.putExtra(
										EXTRA_FILENAME, filename);
										broadcast.putExtra(
										EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							final Intent broadcast = new Intent();
							broadcast.setAction(BR_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING if the loader reported failure
							// without throwing.
							broadcast
									.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands a snapshot of the current playlist; a null one ends as ERROR_EXPANDING
				// with no filename or id.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename (null) with the flag set still yields true; savePlaylist
					// then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
					
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Assigned to the field first so a cancel from onStartCommand can
							// reach it while addTracks runs; the playlist's metadata is copied
							// across before the tracks are added.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								// The four arrays come from resource IDs in the intent; a missing
								// extra leaves ID 0, which names no resource, so getStringArray
								// throws.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.album = playlist.album;
								expander.artist = playlist.artist;
								expander.artwork = playlist.artwork;
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// the expander may have been cancelled while it was running
					if (expander != null && expander.isCancelled() == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist as it was before expanding, while
							// listeners get the expanded one's id.
							AudioService.onPlaylistExpanded(playlist);
							if (expanded != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BR_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							if (saveAfterExpanding == true) {
								// Runs on the same worker thread before the next queued intent,
								// moving the status on from EXPANDED to SAVING and then SAVED or
								// ERROR_SAVING.
								savePlaylist(expanded, filename);
							}

						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds now, which may be null and then ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Age is measured from the moment this request started: with maxAge 86,400,000 and a file
	 * timestamp two hours earlier, age is 7,200,000, so the playlist is FRESH. A timestamp in the
	 * future gives a negative age and counts as STALE unless maxAge is 0 or less. A cancelled or
	 * failed load returns null without changing the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can cancel it from the main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now
							- loader.timestamp;
					// a max age of zero or less accepts any age
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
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

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, so a cancel received during a save also reaches this
			// loader, unlike onDestroy, which skips it while SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here skips the shared failure path below, which is reached only
					// when save throws.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			//
			// Fall through if saving fails
			//
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so once this returns, readStatus on any thread of this
	 * process sees the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(KEY_STATUS, this.status);
	}

	private void writeStatus(String key, PlaylistStatus value) {
		final SharedPreferences preferences = getSharedPreferences(PREFS_BASE,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS is taken from the current status, so callers set the failure status before
	 * calling; null filename or id is simply left out of the broadcast.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BR_ERROR);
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

	private void broadcastSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BR_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
}
