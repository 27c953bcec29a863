/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: onHandleIntent takes
 * queued intents one at a time on a worker thread, while onStartCommand acts on a cancel on the
 * main thread as soon as it arrives. Loading goes through Playlist.PlaylistLoader, expanding
 * builds a new playlist from the shared current playlist plus four string-array resources, and
 * saving writes the current playlist to a file. Each stage records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static isLoading, isSaving and isExpanding checks
 * can read it without a service instance. Outcomes go out as local broadcasts, and error
 * broadcasts carry whichever status was set just before them.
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

public class Audio55640_PlaylistManager extends IntentService {

	protected static final String ACTION_LOAD = "com.mivorio.dev378700.app439881.Audio55640.PlaylistManager.action.LOAD";
	protected static final String ACTION_SAVE = "com.mivorio.dev378700.app439881.Audio55640.PlaylistManager.action.SAVE";
	protected static final String ACTION_CANCEL = "com.mivorio.dev378700.app439881.Audio55640.PlaylistManager.action.CANCEL";
	protected static final String ACTION_EXPAND = "com.mivorio.dev378700.app439881.Audio55640.PlaylistManager.action.EXPAND";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME";

	protected static final String BROADCAST_ERROR = "com.mivorio.dev378700.app439881.Audio55640.PlaylistManager.broadcast.ERROR";
	protected static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev378700.app439881.Audio55640.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app439881.Audio55640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev378700.app439881.Audio55640.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app439881.Audio55640.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app439881.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_STATUS = "com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS";
	/**
	 * Read only by the EXPAND branch; together with a non-empty filename it makes the expanded
	 * playlist be saved to that file.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Resource ids of four string arrays that EXPAND reads and passes together to addTracks; each
	 * defaults to 0 when the extra is missing.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Written on the worker thread and read on the main thread in onDestroy; volatile so that
	 * thread sees the latest stage.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced for each request; onStartCommand and onDestroy mark them cancelled from the main
	 * thread while onHandleIntent may still be using them.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Shared by every instance and the static accessors: LOAD and EXPAND replace it on success,
	 * EXPAND uses it as the template and SAVE writes it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set only by a cancel intent in onStartCommand and read by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	public Audio55640_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio55640_PlaylistManager");
	}

	/**
	 * Build intent used to load playlist
	 * 
	 * @param context
	 * @param playlistFilename
	 *            playlist filename that contains this app's list of tracks
	 * @return intent to pass to startService()
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio55640_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 makes loadPlaylist accept the stored playlist however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist, or null with status STALE, NOT_FOUND or ERROR_LOADING; when the loader
	 * reports cancelled or failed it returns null without touching the status, so the caller still
	 * sees LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		this.store = new Playlist.PlaylistLoader();
		if (this.store != null) {
			long now;
			try {
				// The time is taken before loading. Example: max age 86,400,000 and a timestamp
				// 1,000 ms before now give age 1,000, accepted as FRESH; a timestamp after now
				// gives a negative age, which counts as STALE unless max age is 0 or less.
				now = System.currentTimeMillis();
				this.store.load(this, filename);
				if (!this.store.isCancelled() && !this.store.hasFailed()) {
					long playlistAgeMilliSecs = (now - this.store.timestamp);
					// A maximum age of 0 or less accepts a playlist of any age
					if (maxAgeMilliSecs <= 0 || ((playlistAgeMilliSecs >= 0) && (playlistAgeMilliSecs <= maxAgeMilliSecs))) {
						Playlist playlist = this.store.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Returns the status last written by setStatus, or UNKNOWN when none is stored; a stored name
	 * that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// This preferences name must match the one in putStatusPref.
		SharedPreferences pprefs = contextWrapper.getSharedPreferences("com.mivorio.dev378700.app439881.Audio55640.PlaylistManager", Context.MODE_PRIVATE);
		if ((pprefs != null) && (pprefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(pprefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Matches the start of the ACTION_ and BROADCAST_ names; the EXTRA_ keys use a shorter prefix
	 * without Audio55640.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev378700.app439881.Audio55640.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename, like an IOException from save, ends in
	 * ERROR_SAVING and an error broadcast carrying the filename; success sets SAVED and broadcasts
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);

			this.store = new Playlist.PlaylistLoader(playlist);
			/* Note: this should never happen */
			if (this.store == null) {
				return;
			}
			try {
				this.store.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Updates the field before persisting it, so broadcastError, which reads the field, and the
	 * static checks, which read preferences, agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.putStatusPref("STATUS", status);
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(Audio55640_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio55640_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		this.broadcaster.sendBroadcast(intent);
	}

	private void putStatusPref(String pref, PlaylistStatus value) {
		SharedPreferences pprefs = this.getSharedPreferences("com.mivorio.dev378700.app439881.Audio55640.PlaylistManager", Context.MODE_PRIVATE);
		if (pprefs != null) {
			SharedPreferences.Editor editor = pprefs.edit();
			if (editor != null) {
				editor.putString(pref, value.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Always includes the current status name, so callers set the failure status first; filename
	 * and id are added only when non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio55640_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (playlistFilename != null) {
			intent.putExtra(Audio55640_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio55640_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; onCreate runs before any intent is handled.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel the loader unless a save is in progress
		if (this.status != PlaylistStatus.SAVING) {
			if (this.store != null && (this.store.isPending() || this.store.isRunning())) {
				this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, but only while pending or running.
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max age defaults to 86,400,000 ms, that is 24 hours; createLoadIntent
				// always sends 0.
				final long maxPlaylistAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					// Load playlist but do not save it
					Playlist playlist = this.loadPlaylist(filename, maxPlaylistAgeMilliSecs);
					/*
					 * If load was cancelled
					 */
					if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						// Checked after the load, so a cancel that lands after a successful load
						// still reports CANCELLED_LOADING and leaves currentPlaylist unchanged.
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent intentl = new Intent();
								intentl.setAction(Audio55640_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								intentl.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								intentl.putExtra(Audio55640_PlaylistManager.EXTRA_FILENAME, filename);
								intentl.putExtra(Audio55640_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcaster.sendBroadcast(intentl);
							}
						} else {
							Intent intentn = new Intent();
							intentn.setAction(Audio55640_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							intentn.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the loader reported failure.
							intentn.putExtra(EXTRA_STATUS, this.status.name());
							intentn.putExtra(Audio55640_PlaylistManager.EXTRA_FILENAME, filename);
							this.broadcaster.sendBroadcast(intentn);
						}
					}
				} else {
					// A null or empty filename skips loading entirely.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				// Read once so the whole expand works from one template even if currentPlaylist is
				// replaced meanwhile.
				Playlist templatePlaylist = currentPlaylist;
				if (templatePlaylist != null) {
					playlistId = templatePlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check; savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, templatePlaylist.id);
					} else if (templatePlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The new playlist copies id, title, description, image URL, author
							// and link from the template and takes its tracks from the four
							// arrays.
							this.expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander pexpander = this.expander;
								pexpander.description = templatePlaylist.description;
								pexpander.imageUrl = templatePlaylist.imageUrl;
								pexpander.author = templatePlaylist.author;
								pexpander.link = templatePlaylist.link;
								playlist = pexpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					/*
					 * If expanding was cancelled
					 */
					if (this.cancelled && this.expander == null) {
						// Already reported as CANCELLED_EXPANDING above
					} else if (this.expander != null && this.expander.isCancelled()) {
						// A cancelled expander discards any playlist it built, so currentPlaylist
						// stays the template.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the template before currentPlaylist is
							// replaced by the expanded playlist.
							AudioService.onPlaylistExpanded(templatePlaylist);
							if (playlist != null) {
								Intent intentl = new Intent();
								intentl.setAction(Audio55640_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								intentl.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist =  playlist;
								intentl.putExtra(Audio55640_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcaster.sendBroadcast(intentl);
							}
							// Saving follows the EXPANDED broadcast, so the status moves from
							// EXPANDED to SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								this.savePlaylist(playlist, filename);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, and the error carries a
					// null id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null currentPlaylist ends in ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = currentPlaylist;
				this.savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Runs on the main thread before the intent is queued, so it reaches work already
			// under way in onHandleIntent; the cancel intent is still queued and onHandleIntent
			// then ignores it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (this.store != null) {
					this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation for a
				// loader or expander still pending or running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
