/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each outcome through app-local broadcasts. Every step records its progress with
 * setStatus, which also writes the status name into private shared preferences, so static helpers
 * such as isLoading can answer without a service instance. A loaded or expanded playlist is kept
 * in a static field that callers read through getCurrentPlaylist, and an expand can go straight on
 * to a save. A CANCEL intent is acted on in onStartCommand on the main thread: it marks the
 * running loader or expander and the cancelled flag, which the worker checks after each step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio55668_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate, so it exists before any intent is handled; broadcasts stay inside the app
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The currently loaded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set only by a CANCEL intent and never cleared in this class, so once true it stays true for
	 * this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrored into preferences by setStatus; broadcastError and the not-loaded broadcast send
	 * this value's name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio55668_PlaylistManager() {
		super("Audio55668_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
	 * extra defaults to one day (86400000 ms).
	 */
	static Intent createLoadIntent(final Context ctx, final String filename) {
		Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55668.PlaylistManager.action.LOAD", null,
				ctx, Audio55668_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or fails, the data is stale, the file is missing
	 * or an IOException occurs. For a cancel or failure it sets no status, so status stays at the
	 * caller's LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Age is measured from the start of the request. Example: maxAge 86400000 and a
				// loader timestamp two days earlier give age 172800000, which is more than maxAge,
				// so the result is STALE. A timestamp later than now gives a negative age, which
				// also counts as stale.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;

					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Notifies AudioService before returning; the caller assigns
						// currentPlaylist only afterwards.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever written. The stored string only comes from
	 * writeStatusPref, which writes an enum name, so valueOf matches it.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctxt) {
		PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
						ctxt.getSharedPreferences("com.mivorio.dev378700.app439881.Audio55668.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			pStatus = PlaylistStatus.valueOf(
							prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return pStatus;
	}

	/**
	 * Matches the start of every action and broadcast string used in this class.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev378700.app439881.Audio55668.PlaylistManager.";
	}

	/**
	 * Static, so the value is shared by every instance and by callers that never start the
	 * service.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper ctxt) {
		return readStatus(ctxt) == PlaylistStatus.EXPANDING;
	}

	// Expanding counts as busy for both loading and saving.
	static boolean isLoading(final ContextWrapper ctxt) {
		final PlaylistStatus pStatus = readStatus(ctxt);
		return pStatus == PlaylistStatus.LOADING || pStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper ctxt) {
		final PlaylistStatus pStatus = readStatus(ctxt);
		return pStatus == PlaylistStatus.SAVING || pStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. Otherwise it replaces loader with one that wraps the playlist. While status is
	 * SAVING, onDestroy leaves that loader alone, so the save is not cancelled there.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus called from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		writeStatusPref("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.mivorio.dev378700.app439881.Audio55668.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void writeStatusPref(final String pref, final PlaylistStatus status) {
		final SharedPreferences prefs =
						this.getSharedPreferences("com.mivorio.dev378700.app439881.Audio55668.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(pref, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The extra carries the current status name, so receivers can tell which operation failed and
	 * why. Filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename,
					final String playlistId) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.mivorio.dev378700.app439881.Audio55668.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running; only pending or running load work is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev378700.app439881.Audio55668.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME");
				// A missing extra means one day; createLoadIntent always sends 0, which disables
				// the age check.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation takes priority over any result, so even a playlist that loaded
					// successfully is dropped here.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction("com.mivorio.dev378700.app439881.Audio55668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction("com.mivorio.dev378700.app439881.Audio55668.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending so that a receiver calling
							// getCurrentPlaylist already sees the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev378700.app439881.Audio55668.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final String playlistId;
				Playlist playlist = null;
				final Playlist oldPlaylist;
				final int filesResId;
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId;
				boolean save = false;
				String filename;

				// Builds a new playlist with the old one's id, title and metadata, plus tracks
				// from four string-array resources whose ids come from the intent extras.
				oldPlaylist = currentPlaylist;

				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					filesResId = intent.getIntExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME");

					// A null filename also passes this test. If save is then true, savePlaylist
					// rejects the null name and reports ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// A cancel that arrived before the build starts ends here: status becomes
					// CANCELLED_EXPANDING, the error broadcast carries the old playlist's id, and
					// nothing is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						final Resources res = this.getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

							if (expander != null) {
								final String [] files;
								final String [] titles;
								final String [] descriptions;
								final String [] trackTypes;

								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								expander.creator = oldPlaylist.creator;
								expander.info = oldPlaylist.info;
								expander.annotation = oldPlaylist.annotation;
								expander.image = oldPlaylist.image;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expander may be cancelled from the main thread while addTracks or build
					// is running, so its state is checked before the result is used.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the old playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(oldPlaylist);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction("com.mivorio.dev378700.app439881.Audio55668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after the expanded broadcast, so status goes from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a current playlist there is nothing to expand, so the error has
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev378700.app439881.Audio55668.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename;

				filename = intent.getStringExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME");

				// Saves whatever playlist is current, which may be null; savePlaylist then reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev378700.app439881.Audio55668.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Checked here because this runs on the main thread while the worker may still be busy
			// with an earlier intent. CANCEL still goes on to super and is queued, and
			// onHandleIntent then does nothing with it.
			if ("com.mivorio.dev378700.app439881.Audio55668.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Once the queue is empty the service stops, and onDestroy cancels whatever loader
				// or expander is still pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
