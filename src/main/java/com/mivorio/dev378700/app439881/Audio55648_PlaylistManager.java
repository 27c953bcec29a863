/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, driven by action
 * intents, and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus
 * both in a field and in private shared preferences. That lets the static isLoading, isExpanding
 * and isSaving checks read it from any context without the service instance. The playlist produced
 * by a load or expand is held in a static field that later expand and save requests act on, so a
 * load or a setCurrentPlaylist call must come first. Cancel requests skip the job queue and flag
 * the running loader or expander directly.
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
import com.mivorio.dev378700.app439881.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio55648_PlaylistManager extends IntentService {
	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread, and both sides read or write them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Shared by every instance of the service; expand and save read it, and a successful load or
	 * expand replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Serves both as the shared preferences file name and as the root of the action and broadcast
	 * names; the extras use a separate prefix.
	 */
	private static final String PLAYLIST_MANAGER = "com.mivorio.dev378700.app439881.Audio55648.PlaylistManager";
	private static final String PLAYLIST_MANAGER_PREFIX = PLAYLIST_MANAGER + ".";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_PREFIX = PLAYLIST_MANAGER_PREFIX + "action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String EXTRA_PREFIX = "com.mivorio.dev378700.app439881.PlaylistManager.extra.";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * 86,400,000 ms, used as the staleness limit when a load intent carries no max-age extra.
	 */
	private static final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = PLAYLIST_MANAGER_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public Audio55648_PlaylistManager() {
		super("Audio55648_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD request with a max age of 0, which switches off the staleness check
	 * in loadPlaylistFile, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio55648_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns the parsed playlist, or null when the file is missing, unreadable, too old, or the
	 * loader reports cancellation or failure. In those last two cases the status is left as it
	 * was. A fresh playlist is also handed to AudioService before returning.
	 */
	private Playlist loadPlaylistFile(final String filename, final long maxAgeMilliseconds) {
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long beforeLoad = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age measured from just before the load started. Example: a loader timestamp
					// two days earlier gives 172,800,000, above the default 86,400,000, so STALE;
					// a timestamp in the future gives a negative age, which is also STALE.
					long tempMaxAge = beforeLoad - loader.timestamp;
					if (maxAgeMilliseconds > 0 && (tempMaxAge < 0 || tempMaxAge > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise the stored text is a constant
	 * name, as written by saveStatus.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
			result = PlaylistStatus
					.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public static String getPrefix() {
		return PLAYLIST_MANAGER_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Requires a non-null playlist and a non-empty filename. Without them, or on an IOException,
	 * it ends in ERROR_SAVING with an error broadcast carrying the filename. Success sets SAVED
	 * and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			try {
				if (loader != null) {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field before persisting it; broadcastError and the NOT_LOADED broadcast read the
	 * field, so the status must be set before they are called.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so a readStatus call made after setStatus returns sees the
	 * new value.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra carries the kind of failure, such as CANCELLED_LOADING or ERROR_EXPANDING;
	 * the filename and playlist id are added only when known.
	 */
	private void broadcastError(final String filename, final String playlistId) {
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
		broadcaster.sendBroadcast(intent);
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	static boolean isExpanding(ContextWrapper context) {
		return Audio55648_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * A running expansion counts as loading too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio55648_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * A running expansion counts as saving too, since it may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Audio55648_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
	public void onCreate() {
		super.onCreate();
		// Created before any job runs, because every broadcast sent by this service goes through
		// it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel an unfinished load or expansion; a running save is left alone
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = LoaderState.CANCELLED;
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age of 1 day
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylistFile(filename, maxAgeMilliseconds);
					// Checked after the load because a cancel can arrive on the main thread while
					// loading runs; any one of the three flags turns the result into
					// CANCELLED_LOADING.
					if (!cancelled && (this.loader == null || !this.loader.isCancelled())
							&& (this.expander == null || !this.expander.isCancelled())) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so a receiver calling getCurrentPlaylist
							// gets the new playlist.
							Audio55648_PlaylistManager.currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: NOT_FOUND, STALE,
							// ERROR_LOADING, or whatever the loader left unchanged.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// An empty or absent filename is rejected before any loading starts.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio55648_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expanded = null;
					int fileResource;
					int titleResource;
					int descResource;
					int typeResource;
					String filename = null;
					String[] files = null;
					String[] titles = null;
					String[] descs = null;
					String[] types = null;
					Resources resources = null;
					boolean saveAfterExpanding = false;

					// Each extra is the id of a string-array resource; the four arrays of files,
					// titles, descriptions and track types go together to addTracks.
					fileResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titleResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					typeResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so the save flag is still read, and
					// savePlaylist then ends in ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent
								.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel received before expansion starts ends the job here, before any
					// expander is created.
					if (this.cancelled) {
						expanded = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null
					                && (resources = getResources()) != null) {
						this.expander = new PlaylistExpander(playlist.id, playlist.title);
						if (this.expander != null) {
							files = resources.getStringArray(fileResource);
							titles = resources.getStringArray(titleResource);
							descs = resources.getStringArray(descResource);
							types = resources.getStringArray(typeResource);
							// Playlist metadata is copied onto the expander so the built playlist
							// keeps it.
							this.expander.creator = playlist.creator;
							this.expander.info = playlist.info;
							this.expander.annotation = playlist.annotation;
							this.expander.image = playlist.image;
							expanded = this.expander.addTracks(files, titles, descs, types).build();
						}
					}

					// Cancellation is tested first, so it wins even if build returned a playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist as it was before expansion, ahead of
						// currentPlaylist being replaced by the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio55648_PlaylistManager.currentPlaylist = expanded;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// The save runs inside the same job, so its SAVED or ERROR_SAVING status
						// overwrites EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist exists, so the error carries neither a filename nor an
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, then sets the final status.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio55648_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a job already
	 * running on the worker. The cancel intent is still queued by super and then ignored by
	 * onHandleIntent. The flags set here are what the load and expand branches test, and stopSelf
	 * then ends the service.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
