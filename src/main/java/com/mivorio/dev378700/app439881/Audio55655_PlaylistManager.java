/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, keeps the latest
 * result in a static field shared with the rest of the app, and reports each outcome through local
 * broadcasts. Progress is recorded as a PlaylistStatus, both in a volatile field and in private
 * shared preferences, so other components can poll it through the static readStatus helpers
 * without binding to the service. A cancel intent is caught in onStartCommand on the main thread,
 * where it sets a flag and cancels the active loader or expander. onHandleIntent checks those
 * signals after its blocking work returns. Expanding works on whatever playlist an earlier load or
 * setCurrentPlaylist stored.
 */
package com.mivorio.dev378700.app439881;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio55655_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file that holds only the status key; the prefix below is not used
	 * for that file and is only exposed through getPrefsPrefix.
	 */
	private static final String PREFS_NAME =
			"com.mivorio.dev378700.app439881.Audio55655.PlaylistManager";
	private static final String PREFS_PREFIX =
			"com.mivorio.dev378700.app439881.Audio55655.PlaylistManager.";
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance; successful loads, expands and
	 * setCurrentPlaylist write it, and the expand and save actions read it.
	 */
	private static Playlist sCurrentPlaylist;
	/**
	 * Mirrors the value last written to preferences and is sent as the status extra in the
	 * not-loaded and error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by a cancel intent and read on the worker thread. Nothing here
	 * clears it, so it affects every later intent the same instance handles.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on each load and save; cancellation and onDestroy act only on the most recent one.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Falls back to UNKNOWN when no status has been stored yet. The stored string always comes
	 * from putStatus via name(), so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs =
				context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			value = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return value;
	}
	
	public static String getPrefsPrefix() {
		return PREFS_PREFIX;
	}
	
	/**
	 * Lets callers check from any context whether an expand is in progress, using only the
	 * persisted status.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING); 
	}
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio55655_PlaylistManager() {
		super("Audio55655_PlaylistManager");
	}
	
	/**
	 * Creates an intent that makes this service load the playlist with the
	 * given filename. The maximum age is 0, so the playlist is never
	 * treated as stale.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final String ACTION_LOAD =
				"com.mivorio.dev378700.app439881.Audio55655" +
				".PlaylistManager.action.LOAD";
		final String EXTRA_FILENAME =
				"com.mivorio.dev378700.app439881" +
				".PlaylistManager.extra.FILENAME";
		final String EXTRA_MAX_AGE_MILLISECS =
				"com.mivorio.dev378700.app439881" +
				".PlaylistManager.extra.MAX_AGE_MILLISECS";
		
		// Explicit intent aimed at this service; the caller still has to start it with
		// startService.
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio55655_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// onHandleIntent only applies the age check when the maximum is above 0. Without this
		// extra the default would be one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Handle an intent request.
	 * 
	 * @param intent
	 *            The intent to handle
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// These keys repeat the strings used by createLoadIntent, onStartCommand and the broadcast
		// helpers, and must stay identical to them for actions and extras to match.
		final String ACTION_LOAD =
			"com.mivorio.dev378700.app439881.Audio55655" +
			".PlaylistManager.action.LOAD";
		final String EXTRA_FILENAME =
			"com.mivorio.dev378700.app439881" +
			".PlaylistManager.extra.FILENAME";
		final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev378700.app439881" +
			".PlaylistManager.extra.MAX_AGE_MILLISECS";
		
		final String ACTION_EXPAND =
			"com.mivorio.dev378700.app439881.Audio55655" +
			".PlaylistManager.action.EXPAND";
		final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev378700.app439881" +
			".PlaylistManager.extra.FILES_RES_ID";
		final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev378700.app439881" +
			".PlaylistManager.extra.TITLES_RES_ID";
		final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev378700.app439881" +
			".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev378700.app439881" +
			".PlaylistManager.extra.TRACK_TYPES_RES_ID";
		// Aliases of EXTRA_FILENAME, so every action and broadcast reads and writes the same
		// filename key.
		final String EXTRA_FILENAME2 = EXTRA_FILENAME;
		final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev378700.app439881" +
			".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		final String ACTION_SAVE =
			"com.mivorio.dev378700.app439881.Audio55655" +
			".PlaylistManager.action.SAVE";
		final String EXTRA_FILENAME3 = EXTRA_FILENAME;
		final String ACTION_CANCEL =
			"com.mivorio.dev378700.app439881.Audio55655" +
			".PlaylistManager.action.CANCEL";
		final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev378700.app439881" +
			".Audio55655.PlaylistManager.broadcast.PLAYLIST_LOADED";
		final String EXTRA_FILENAME4 = EXTRA_FILENAME;
		final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev378700.app439881" +
			".Audio55655.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev378700.app439881" +
			".Audio55655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		final String EXTRA_STATUS =
			"com.mivorio.dev378700.app439881" +
			".PlaylistManager.extra.STATUS";
		final String EXTRA_FILENAME6 = EXTRA_FILENAME;
		final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev378700.app439881" +
			".PlaylistManager.extra.PLAYLIST_ID";
		
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no maximum age is given, the default is one day.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A null filename leaves the filename extra off the error broadcast; an empty one
				// is sent as is.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// loadPlaylist sets its own status (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
				// returns null on any of those failures.
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Checked after the blocking load because a cancel can arrive on the main thread
				// while it runs. Even a playlist that loaded is then dropped.
				if (cancelled ||
						(playlistIo != null && playlistIo.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out, so receivers that call
						// getCurrentPlaylist see the new playlist.
						sCurrentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME4, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					return;
				}
				
				// The status extra carries the reason left by loadPlaylist. For example, a file
				// saved two days before loading began, with the one-day default, yields STALE. If
				// the loader reports failure, no later status is set, so the extra carries
				// LOADING.
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME6, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			}
			
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taking a local copy keeps a concurrent setCurrentPlaylist from changing which
				// playlist is expanded.
				final Playlist playlist = sCurrentPlaylist;
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String playlistId =  playlist.id;
				
				// All four resource IDs must be supplied; a missing one stays 0, which is not a
				// valid resource ID for getStringArray.
				final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME2);
				// Only an empty filename turns saving off. A null filename with the flag set still
				// reaches savePlaylist, which then records ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources res = getResources();
					
					if (res != null) {
						// The new expander starts from the current playlist's id and title and is
						// stored in the field so a cancel can reach it while it works.
						expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.title);
						
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(
									descriptionsResId);
							final String[] trackTypes = res.getStringArray(
									trackTypesResId);
							
							// Copied before addTracks so the expander holds the source playlist's
							// location settings when it adds tracks and builds.
							expander.baseDir = playlist.baseDir;
							expander.resourcePrefix = playlist.resourcePrefix;
							expander.directory = playlist.directory;
							expander.extension = playlist.extension;
							
							expandedPlaylist =
								expander.addTracks(
										files, titles, descriptions, trackTypes
								).build();
						}
					}
				}
				
				// A cancel that arrived during addTracks or build discards the result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the playlist that was expanded from, not the expanded
					// result.
					AudioService.onPlaylistExpanded(playlist);
					
					if (expandedPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before broadcasting, so receivers read the expanded playlist.
						sCurrentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					
					// The save runs on the same worker thread, so the status moves from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}			
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
				return;
			}
			
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current. If none is stored or no filename is given,
				// the result is ERROR_SAVING.
				savePlaylist(sCurrentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME3));
				return;
			}
			
			// Cancelling is handled in onStartCommand.
			if (ACTION_CANCEL.equals(action)) {
				return;
			}
			
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// onCreate runs before any intent is delivered, so the broadcaster exists before any
		// method here sends through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String ACTION_CANCEL =
				"com.mivorio.dev378700.app439881.Audio55655" +
				".PlaylistManager.action.CANCEL";
		
		// Handled here because this runs on the main thread as soon as the intent arrives. Work
		// already running on the worker thread can therefore see the cancel, instead of the cancel
		// waiting its turn in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (playlistIo != null) {
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			// onDestroy follows and cancels any loader or expander that is still pending or
			// running.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save is exempt, so stopping the service does not cancel a write in progress.
		if (status != PlaylistStatus.SAVING &&
				playlistIo != null &&
				(playlistIo.isPending() || playlistIo.isRunning())) {
			playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistIo = new Playlist.PlaylistLoader();
		
		Playlist playlist = null;
		
		if (playlistIo != null) {
			try {
				// Taken before loading, so the age is measured against when the load began.
				final long start = System.currentTimeMillis();
				
				playlistIo.load(this, filename);
				
        		if (playlistIo.isCancelled() || playlistIo.hasFailed()) {
        			return null;
        		}
        		
        		// For example, start 1,000,000,000 and timestamp 900,000,000 give an age of
        		// 100,000,000 ms, which is above one day (86,400,000), so the result is STALE. A
        		// negative age, meaning a timestamp in the future, is also treated as stale.
        		final long age = start - playlistIo.timestamp;
        		if (maxAgeMillis > 0 &&
        				(age < 0 || age > maxAgeMillis)) {
        			setStatus(PlaylistStatus.STALE);
        			return null;
        		}
        		
				playlist = playlistIo.createPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified only after a successful, fresh load.
				AudioService.onPlaylistLoaded(playlist);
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
	 * Static accessors to the shared playlist, usable without a service instance.
	 */
	static Playlist getCurrentPlaylist() {
		return sCurrentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		sCurrentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Stored in the field so cancellation and onDestroy see the same object; onDestroy skips
		// it while the status is SAVING.
		playlistIo = new Playlist.PlaylistLoader(playlist);
		
		if (playlistIo == null) {
			return;
		}
		
		try {
			playlistIo.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// The success broadcast goes out only after save returns without an exception.
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final String BROADCAST_PLAYLIST_SAVED =
				"com.mivorio.dev378700.app439881" +
				".Audio55655.PlaylistManager.broadcast.PLAYLIST_SAVED";
		final String EXTRA_FILENAME =
				"com.mivorio.dev378700.app439881" +
				".PlaylistManager.extra.FILENAME";
		
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_FILENAME, filename);
				
		broadcaster.sendBroadcast(broadcast);
	}
	
	/**
	 * Reports the current status field, so callers must call setStatus before this. Filename and
	 * playlist ID extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final String BROADCAST_ERROR =
				"com.mivorio.dev378700.app439881" +
				".Audio55655.PlaylistManager.broadcast.ERROR";
		final String EXTRA_STATUS =
				"com.mivorio.dev378700.app439881" +
				".PlaylistManager.extra.STATUS";
		final String EXTRA_FILENAME =
				"com.mivorio.dev378700.app439881" +
				".PlaylistManager.extra.FILENAME";
		final String EXTRA_PLAYLIST_ID =
				"com.mivorio.dev378700.app439881" +
				".PlaylistManager.extra.PLAYLIST_ID";
		
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(broadcast);
	}
	
	/**
	 * The field is updated before the preferences write, so broadcasts sent right after carry the
	 * new value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		putStatus(KEY_STATUS, status);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so a readStatus call made
				// after this returns sees the new value.
				editor.commit();
			}
		}
	}
}
