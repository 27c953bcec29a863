/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and checks its
 * age. EXPAND builds a larger playlist from the current one plus string-array resources, and can
 * save it afterwards. SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so static helpers such
 * as getStatus and isExpanding can read it from other components without a service reference.
 * Results are shared through the static currentPlaylist and reported with the local broadcasts
 * named in BroadcastConstants, while CANCEL is caught in onStartCommand, ahead of the serial
 * queue.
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

public class Audio55643_PlaylistManager extends IntentService {
	/**
	 * Kept in step with the stored preference by setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED message read this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from the main thread by a CANCEL request and never cleared in this instance, so once
	 * set, later LOAD and EXPAND requests handled by the same instance report a cancel.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the last worker created by a load, save or expand, so onStartCommand and onDestroy,
	 * which run on the main thread, can cancel it; volatile makes the worker thread's assignment
	 * visible there.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Shared by every instance and by callers of the static accessors; LOAD and EXPAND replace it
	 * on success, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	private final static String PLAYLIST_PREF_NAME = "com.mivorio.dev378700.app439881.Audio55643.PlaylistManager";
	private final static String PLAYLIST_PREF_KEY = "STATUS";

	public Audio55643_PlaylistManager() {
		super("Audio55643_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so any readable file is accepted.
	 */
	static Intent createLoadIntent(Context ctx, String playlistFileName) {
		Intent intentMsg = new Intent(ACTION_LOAD, null, ctx, Audio55643_PlaylistManager.class);
		intentMsg.putExtra(EXTRA_FILENAME, playlistFileName);
		intentMsg.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intentMsg;
	}

	/**
	 * Returns the created playlist only when the load neither failed nor was cancelled and the
	 * file passes the age check. Otherwise it returns null after setting STALE, NOT_FOUND or
	 * ERROR_LOADING, or, on cancel or failure, leaves the status untouched for the caller to
	 * report.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeInMilliSeconds) {
		Playlist playlist = null;
		// Stored in the field before loading so a CANCEL arriving meanwhile can mark this loader
		// cancelled.
		playlistLoader = new Playlist.PlaylistLoader();

		if(playlistLoader != null) {
			try {
				// Taken before the load so the time spent reading does not count toward the file's
				// age.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, playlistFileName);

				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Ensure that this file isn't too old.
					long age = currentTime - playlistLoader.timestamp;

					// Example: with a max age of 86400000 and a timestamp 25 hours old, age is
					// 90000000, above the limit, so the file is STALE and no playlist is built. A
					// timestamp in the future gives a negative age and is also STALE, and a max
					// age of 0 or less skips the check.
					if(maxAgeInMilliSeconds > 0 && (age < 0 || age > maxAgeInMilliSeconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
			    	AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch(FileNotFoundException ex) {
				// A missing file gets its own status so receivers can tell it apart from other
				// read errors through EXTRA_STATUS.
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);							
			}
		}

		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so it works from any component without binding;
	 * missing preferences or a missing key give UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_PREF_NAME, 0);

		if(prefs != null) {
			if(prefs.contains(PLAYLIST_PREF_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
		
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private final static String ACTION_PREFIX = "com.mivorio.dev378700.app439881.Audio55643.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public abstract static class BroadcastConstants {
		private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
		public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
		public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
		public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
		public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
		
		public static final String ERROR = BROADCAST_PREFIX + "ERROR";
	}

	private final static String EXTRA_PREFIX = "com.mivorio.dev378700.app439881.PlaylistManager.extra.";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// 24 hours
	public final static long ONE_DAY_IN_MILLISECS = 86400000;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Like the two checks below, reads the persisted status rather than the field, so it reflects
	 * the last state any instance wrote, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		boolean b = false;
		PlaylistStatus status = Audio55643_PlaylistManager.getStatus(ctx);

		if(status == PlaylistStatus.EXPANDING) {
			b = true;
		}

    return b;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		boolean b = false;
		PlaylistStatus status = Audio55643_PlaylistManager.getStatus(ctx);

		if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			b = true;
		}

    return b;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		boolean b = false;
		PlaylistStatus status = Audio55643_PlaylistManager.getStatus(ctx);

		if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			b = true;
		}

    return b;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread as each request arrives, before it is queued, so CANCEL can reach a
	 * load or expansion already running on the worker thread; the intent is still passed to the
	 * superclass, and onHandleIntent does nothing for CANCEL.
	 */
	@Override
  public int onStartCommand(Intent intent, int flags, int startId) {
  	if(intent != null) {
  		String action = intent.getAction();
  		
    	if(ACTION_CANCEL.equals(action)) {
    		cancelled = true;
    		
	      if(playlistLoader != null) {
	      	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	      }
	      
	      if(playlistExpander != null) {
	      	playlistExpander.cancel();
	      }
	      
    		// Stops the service without waiting for queued requests; onDestroy then cancels
    		// whatever is still running.
    		stopSelf();
    	}
  	}
  	
  	return super.onStartCommand(intent, flags, startId);
  }

	/**
	 * Cancels a running or pending loader only when no save is under way, so destroying the
	 * service does not mark the loader of an in-progress save as cancelled; a running or pending
	 * expander is cancelled in either case.
	 */
	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING) {
			if(playlistLoader != null) {
				if(playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if(playlistExpander != null) {
			if(playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread, one request at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;
			
			if(ACTION_LOAD.equals(action)) {
				// Set before the file name is checked so isLoadingOrExpanding reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day; createLoadIntent passes 0 to disable the
				// check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);

				if(playlistFileName != null && !"".equals(playlistFileName)) {
					playlist = loadPlaylist(playlistFileName, maxAge);

					// A load counts as cancelled if the service flag is set or either worker was
					// cancelled; a loaded playlist is then dropped and CANCELLED_LOADING is
					// broadcast as an error instead.
					if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if(playlist != null) {
							if(playlist != null) {
								Intent broadcastMessage = new Intent();
								broadcastMessage.setAction(BroadcastConstants.PLAYLIST_LOADED);
								broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast goes out so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastMessage.putExtra(EXTRA_FILENAME, playlistFileName);
								broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastMessage);
							}
						} else {
							Intent broadcastMessage = new Intent();
							broadcastMessage.setAction(BroadcastConstants.PLAYLIST_NOT_LOADED);
							broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND,
							// so receivers can tell why nothing loaded.
							broadcastMessage.putExtra(EXTRA_STATUS, status.name());
							broadcastMessage.putExtra(EXTRA_FILENAME, playlistFileName);
							broadcaster.sendBroadcast(broadcastMessage);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					}
				} else {
					// A null or empty file name is reported as a load error without touching the
					// disk.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				String originalPlaylistId = null;
				
				// This local shadows the status field; every change is also passed to setStatus,
				// so broadcastError, which reads the field, sends the same value.
				PlaylistStatus status = PlaylistStatus.EXPANDING;
				setStatus(status);
				playlist = currentPlaylist;
				
				if(playlist != null) {
					// Captured before playlist is replaced or nulled so error broadcasts can still
					// name the playlist being expanded.
					originalPlaylistId = playlist.id;
					// The four array resource ids must all be supplied; an absent extra reads as
					// 0, which is not a valid resource id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean savePlaylistAfterExpanding = false;
					
					// A null filename also passes this test, so the flag is read; savePlaylist
					// then reports ERROR_SAVING for it.
					if(!"".equals(filename)) {
						savePlaylistAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if(cancelled) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, playlist.id);
						playlist = null;
					} else if(playlist != null) {
						final Resources res = getResources();

						if(res != null) {
							// Assigned to the field before tracks are added so a CANCEL arriving
							// during the build can reach it.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if(playlistExpander != null) {
								final String[] filenames = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descrs = res.getStringArray(descrsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								// Set playlist defaults from original to new.
								playlistExpander.defaultArtist = playlist.defaultArtist;
								playlistExpander.defaultAlbum = playlist.defaultAlbum;
								playlistExpander.defaultYear = playlist.defaultYear;
								playlistExpander.defaultImage = playlist.defaultImage;

								// The expanded playlist is built from the four parallel arrays and
								// replaces the local playlist; currentPlaylist still holds the
								// original until the success branch below.
								playlist = playlistExpander
								.addTracks(filenames, titles, descrs, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					if(status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel before expanding has already been reported above.
					} else if(playlistExpander != null && playlistExpander.isCancelled()) {
						// A cancel that arrived while tracks were being added discards the result
						// and reports the original id.
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, originalPlaylistId);
					} else {
						if(playlist != null) {
							status = PlaylistStatus.EXPANDED;
							setStatus(status);
							AudioService.onPlaylistExpanded(currentPlaylist);
							
							if(playlist != null) {
								Intent broadcastMessage = new Intent();
								broadcastMessage.setAction(BroadcastConstants.PLAYLIST_EXPANDED);
								broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastMessage);
							}
							
							// Saving runs in the same request, after the EXPANDED broadcast, and
							// sends its own PLAYLIST_SAVED or error broadcast.
							if(savePlaylistAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							status = PlaylistStatus.ERROR_EXPANDING;
							setStatus(status);
							broadcastError(null, originalPlaylistId);
						}
					}
				} else {
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// SAVE always writes currentPlaylist; a null playlist or a null or empty filename
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(intent.getAction())) {

			}
		}
	}

	/**
	 * Writes the playlist through a PlaylistLoader that wraps it; success sets SAVED and
	 * broadcasts PLAYLIST_SAVED, while a null playlist, a null or empty filename or an IOException
	 * sets ERROR_SAVING and broadcasts an error carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;

		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so a later cancel or onDestroy acts on this saving loader
			// instead of an earlier loading one.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if(playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ex) {
					ex.printStackTrace();
					error = true;
				}
			} else {
				return;
			}
		} else {
			error = true;
		}

		if(error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here so the field and the stored preference stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PLAYLIST_PREF_KEY, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(BroadcastConstants.PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatusPref(String prefKey, PlaylistStatus value) {
		// Mode 0 is MODE_PRIVATE, so the stored status is private to this app.
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREF_NAME, 0);

		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if(edit != null) {
				edit.putString(prefKey, value.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows and receivers calling getStatus see it.
				edit.commit();
			}
		}
	}
	
	/**
	 * Either argument may be null and is then left out; EXTRA_STATUS always carries the current
	 * status field, so setStatus must run before this call.
	 */
	private void broadcastError(String filename, String originalPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BroadcastConstants.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(originalPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
		}

		broadcaster.sendBroadcast(intent);
	}
	
}
