/*
 * Runs playlist load, expand and save requests one at a time on IntentService's background worker,
 * picking the job by the intent action, and reports each outcome as a local broadcast carrying the
 * filename, playlist id or status name. Progress is kept twice: in the volatile status field for
 * this instance and, through setStatus, in a private preferences file so the static status queries
 * can read it from any component. The playlist last loaded or expanded is held in a static field,
 * and the expand and save actions work on that playlist, so a load or setCurrentPlaylist call has
 * to come first. Cancel requests are handled in onStartCommand on the calling thread, where they
 * flag the active loader or expander instead of waiting behind the job in progress.
 */
package com.mivorio.dev378700.app439881;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev378700.app439881.Playlist.PlaylistExpander;
import com.mivorio.dev378700.app439881.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio55650_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev378700.app439881.Audio55650.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev378700.app439881.PlaylistManager.";
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Drops the trailing dot of ACTION_PREFIX, so the preferences file is named
	 * "com.mivorio.dev378700.app439881.Audio55650.PlaylistManager".
	 */
	private static final String SHARED_PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Static, so it outlives each service instance; set after a successful load or expand and by
	 * setCurrentPlaylist, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written by onStartCommand and read on the worker thread, hence volatile; it is only ever set
	 * to true, so any later load or expand handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * sendErrorBroadcast and the NOT_LOADED broadcast copy this value's name, so callers must set
	 * the error status before sending.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save so that onStartCommand and onDestroy can mark whichever job is
	 * current as cancelled.
	 */
	private volatile PlaylistLoader playlistStorage;
	private volatile PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

	public Audio55650_PlaylistManager() {
		super("Audio55650_PlaylistManager");
	}

	/**
	 * The max age of 0 switches off the staleness check in loadPlaylist, so any stored playlist
	 * that loads without error is accepted.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio55650_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
				(long) 0);
		return intent;
	}

	/**
	 * Returns the playlist only when the file loads, is neither cancelled nor failed, and passes
	 * the age check; otherwise returns null after recording STALE, NOT_FOUND or ERROR_LOADING,
	 * except that the cancelled or failed path leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStorage = new PlaylistLoader();
		if (playlistStorage != null) {
			try {
				// Captured before the load starts, so the age is measured from when the request
				// began rather than after a slow read.
				long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
                if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
                    return null;
                }
				// Example: with the default max age of 86400000 ms and a stored timestamp 90000000
				// ms old, age exceeds maxAge and the status becomes STALE; a timestamp later than
				// now gives a negative age and is treated as stale too.
				long age = now - playlistStorage.timestamp;
				// a non-positive max age disables the staleness check
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistStorage.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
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

	/**
	 * Returns UNKNOWN when nothing has been stored; stored values are written by putStatus with
	 * name(), so valueOf maps them back to the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper
				.getSharedPreferences(SHARED_PREFERENCES_NAME,
						Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null filename or an empty filename falls through to ERROR_SAVING, as does
	 * an IOException; success broadcasts PLAYLIST_SAVED and returns early, which skips the error
	 * broadcast below.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so that onStartCommand and onDestroy can reach the active
			// save.
			playlistStorage = new PlaylistLoader(playlist);
			if (playlistStorage == null) {
				return;
			}
			try {
				playlistStorage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Updates the in-memory field and then persists it, so this instance and the static readers
	 * see the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// already sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * A null filename or playlist id is left out of the intent; the status extra comes from the
	 * current status field.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the persisted status, not the volatile field, so they work from any
	 * component without a reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, and onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while status is SAVING, so a save in progress is left
		// alone; a running or pending expander is always cancelled.
		if (status != PlaylistStatus.SAVING && playlistStorage != null
				&& (playlistStorage.isRunning() || playlistStorage.isPending())) {
			playlistStorage.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time; a null intent or an unrecognised action
		// does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Set before the filename is checked so static readers see LOADING as soon as the
				// job starts.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is one day, used only when the caller supplies no max age;
				// buildLoadIntent always supplies 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loadPlaylist returns, so a cancel during the load discards the
				// result without it becoming current.
				if (cancelled
						|| (playlistStorage != null && playlistStorage
								.isCancelled())
						|| (playlistExpander != null && playlistExpander
								.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Covers stale, missing and unreadable files and a failed or cancelled loader;
					// receivers tell them apart by the status extra.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Read once into a local so the whole expansion works on one playlist even if the
				// static field is replaced meanwhile.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String sourcePlaylistId = sourcePlaylist.id;
					// Starts as the source id and is the id reported by the error broadcasts
					// below.
					String expandedPlaylistId = sourcePlaylistId;
					// Each resource id defaults to 0 when its extra is absent and is passed
					// straight to getStringArray, so callers must supply valid string-array ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename counts as non-empty here, so saving then depends only on
					// EXTRA_SAVE_AFTER_EXPANDING and savePlaylist ends with ERROR_SAVING; an empty
					// filename disables saving outright.
					boolean saveAfter = !"".equals(filename);
					saveAfter &= intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.playlistExpander = new PlaylistExpander(
									sourcePlaylist.id, sourcePlaylist.title);
							if (this.playlistExpander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The source's description, author, image URL and link are handed
								// to the expander before the tracks are added and the playlist is
								// built.
								this.playlistExpander.description = sourcePlaylist.description;
								this.playlistExpander.author = sourcePlaylist.author;
								this.playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								this.playlistExpander.link = sourcePlaylist.link;
								expandedPlaylist = this.playlistExpander
										.addTracks(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}
					// A cancel from onStartCommand during addTracks or build is detected here and
					// overrides any built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, expandedPlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(sourcePlaylist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast so receivers fetching the current
								// playlist get the expanded one.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Runs after the EXPANDED broadcast and moves the status on to SAVING
							// and then SAVED or ERROR_SAVING.
							if (saveAfter) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, expandedPlaylistId);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Set here and again inside savePlaylist; a null current playlist or a missing
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before IntentService queues it, so a
		// cancel reaches the loader and expander while the worker is still busy with an earlier
		// job.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStorage != null) {
					playlistStorage.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf without a start id asks the system to stop the service, which leads to
				// onDestroy and its own cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
