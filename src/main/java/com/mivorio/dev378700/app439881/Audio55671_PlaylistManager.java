/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, recording each
 * stage as a PlaylistStatus in both a field and private SharedPreferences so the static helpers
 * can read it from any component. onHandleIntent dispatches on the intent action. LOAD goes
 * through loadPlaylist, EXPAND builds a new playlist from the static currentPlaylist plus
 * string-array resources, and SAVE writes currentPlaylist through savePlaylist. Results go out as
 * local broadcasts carrying the filename, playlist id or status name. A CANCEL intent is seen
 * first in onStartCommand on the main thread, which sets the cancelled flag and cancels the
 * current loader or expander; the worker checks those after its work returns.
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

public class Audio55671_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel whichever
	 * loader or expander the worker thread assigned last.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Set only by a CANCEL intent and never reset, so LOAD or EXPAND intents handled later by this
	 * same instance are reported as cancelled.
	 */
	private volatile boolean cancelled = false;

	/**
	 * In-memory copy of the last status set; broadcastError and the not-loaded broadcast read
	 * their status extra from it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), used only when a LOAD intent lacks
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MAX_DELTA_TIME_MILLISECS = 86400000L;

	public Audio55671_PlaylistManager() {
		super("Audio55671_PlaylistManager");
	}

	/**
	 * Static, so it outlives individual service instances; LOAD and EXPAND set it on the worker
	 * thread, setCurrentPlaylist sets it from outside, and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * A max age of 0 makes loadPlaylist accept the stored file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio55671_PlaylistManager.class);
		intent.putExtra(Audio55671_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio55671_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only if the loader neither cancels nor fails and its timestamp is young
	 * enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves
	 * LOADING if the loader stopped without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxDeltaTimeMillisecs) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before load, so the age is measured from when loading began.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example with the one-day limit: a timestamp 3,600,000 ms old is accepted,
					// and one 90,000,000 ms old exceeds 86,400,000 and is STALE. A negative delta,
					// meaning a timestamp in the future, is also STALE unless the limit is 0 or
					// less.
					long deltaTimeMillisecs = currentTime - loader.timestamp;
					if ((maxDeltaTimeMillisecs <= 0)
							|| ((deltaTimeMillisecs >= 0) && (deltaTimeMillisecs <= maxDeltaTimeMillisecs))) {
						// Process the contents to create a playlist.
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent stores currentPlaylist
						// and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException exception) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the stored preference rather than the field, so callers need no service instance; a
	 * missing key yields UNKNOWN, and valueOf throws IllegalArgumentException if the stored text
	 * is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	// Common prefix of this service's actions and broadcasts.
	public static String getPrefix() {
		return "com.mivorio.dev378700.app439881.Audio55671.PlaylistManager.";
	}

	/**
	 * saveStatus and getStatus must both use this file name for the status to be shared.
	 */
	private static final String PREF_NAME = "com.mivorio.dev378700.app439881.Audio55671.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public static final String BROADCAST_PREFIX = "com.mivorio.dev378700.app439881.Audio55671.PlaylistManager.broadcast";
	public static final String ACTION_LOAD = "com.mivorio.dev378700.app439881.Audio55671.PlaylistManager.action.LOAD";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

	public static final String ACTION_EXPAND = "com.mivorio.dev378700.app439881.Audio55671.PlaylistManager.action.EXPAND";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";

	public static final String ACTION_SAVE = "com.mivorio.dev378700.app439881.Audio55671.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL = "com.mivorio.dev378700.app439881.Audio55671.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_STATUS = "com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app439881.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves only when playlist and filename are non-null and filename is non-empty. Success gives
	 * SAVED and a saved broadcast; any other case, or an IOException, ends in ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;

		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, and the SAVING status set just above keeps onDestroy
			// from cancelling this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// The playlist has been saved.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					ok = true;
				} catch (IOException exception) {
					exception.printStackTrace();
				}
			}

		}

		if (!ok) {
			// Couldn't save the playlist.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Writing both the field and the preference keeps getStatus from other components in step with
	 * this instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// current before any broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set the status first to report the reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here and in isSaving, so during an expand both helpers return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast helper uses this manager; they run on the worker thread, which only
		// handles intents after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while status is SAVING; otherwise a pending or running loader or
		// expander is cancelled as the service stops.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so an empty or missing filename
				// goes from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit, while createLoadIntent passes 0 for no
				// limit.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_DELTA_TIME_MILLISECS);
				if ((filename != null) && !("".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked only after the load returns; if the flag, the loader
					// or the expander field shows a cancel, the loaded result is dropped and
					// CANCELLED_LOADING is reported.
					if (!cancelled
							&& ((loader == null) || !loader.isCancelled())
							&& ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							// Broadcast information about the loaded
							// playlist.
							if (playlist != null) {
								Intent intentLoaded = new Intent();
								intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
								intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								intentLoaded.putExtra(EXTRA_FILENAME, filename);
								intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intentLoaded);
							}
							
						} else {
							// Notify listeners that the playlist isn't
							// available.
							Intent intentNotLoaded = new Intent();
							intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING or still LOADING.
							intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
							intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(intentNotLoaded);
						}
					} else {
						// Notify listeners that the loading was
						// cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Notify listeners that the filename is invalid.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The expand starts from the static playlist, so a LOAD or setCurrentPlaylist must
				// come first or the result is ERROR_EXPANDING.
				Playlist old = currentPlaylist;
				if (old != null) {
					String oldPlaylistId = old.id;
					// Absent ids default to 0, which is not a valid resource, so getStringArray
					// would throw Resources.NotFoundException; callers supply all four arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs the flag and a non-empty filename; a null filename still passes
					// this test, and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !("".equals(filename));
					Playlist expanded = null;

					// A CANCEL that arrived before this intent was handled stops the expand before
					// any expander is created.
					if (cancelled) {
						// Notify listeners that the expand was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, old.id);
						return;
					} else {
						if (old != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander is placed in the field before the arrays are read,
								// so onStartCommand or onDestroy can cancel it while it builds.
								expander = new Playlist.PlaylistExpander(old.id, old.title);
								if (expander != null) {
									String [] files = resources.getStringArray(filesResId);
									String [] fileTitles = resources.getStringArray(titlesResId);
									String [] fileDescriptions = resources.getStringArray(descriptionsResId);
									String [] fileTypes = resources.getStringArray(trackTypesResId);
									Playlist.PlaylistExpander playlistExpander = expander;
									playlistExpander.creator = old.creator;
									playlistExpander.info = old.info;
									playlistExpander.annotation = old.annotation;
									playlistExpander.image = old.image;
									expanded = playlistExpander.addTracks(files, fileTitles, fileDescriptions, fileTypes).build();
								}
							}
						}
					}

					// A cancelled expander takes precedence over any playlist it built.
					if ((expander != null) && expander.isCancelled()) {
						// Notify listeners that the expand was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (expanded != null) {
						// The playlist has been expanded.
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the old playlist, while currentPlaylist is
						// replaced only below.
						AudioService.onPlaylistExpanded(old);
						
						// Broadcast information about the expanded playlist.
						if (expanded != null) {
							Intent intentExpanded = new Intent();
							intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(intentExpanded);
						}
						if (saveAfterExpanding) {
							// After the EXPANDED broadcast, the status moves on to SAVING and then
							// SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						// Notify listeners that the playlist isn't available.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					// Notify listeners that the playlist isn't available.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Whatever playlist is current gets saved; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist old = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(old, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while the worker is still busy with an earlier intent.
			if ((action != null) && ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop this service; there won't be a result.
				this.stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed to the IntentService queue, where CANCEL
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
