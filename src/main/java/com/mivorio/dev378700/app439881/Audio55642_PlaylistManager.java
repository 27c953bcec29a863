/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every status change goes through
 * setStatus, which keeps it in a volatile field and also commits it to shared preferences, so
 * activities can poll it with readStatus and the isLoading, isSaving and isExpanding helpers. A
 * successful load stores its result in the static loadedPlaylist, which expand and save then read.
 * Expand replaces it with the built playlist and can save that result. A cancel intent is caught
 * in onStartCommand, which flags the running loader or expander and stops the service.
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
 * Queued intents are handled in turn on one worker thread, while onStartCommand and onDestroy run
 * on the main thread; the volatile fields carry state between them.
 */
public class Audio55642_PlaylistManager extends IntentService {
	/**
	 * onHandleIntent and onStartCommand match these action strings with equals; getActionPrefix
	 * returns the prefix shared by the action and broadcast names.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev378700.app439881.Audio55642.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev378700.app439881.Audio55642.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev378700.app439881.Audio55642.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev378700.app439881.Audio55642.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them, each with CATEGORY_DEFAULT added.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev378700.app439881.Audio55642.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app439881.Audio55642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app439881.Audio55642.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev378700.app439881.Audio55642.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev378700.app439881.Audio55642.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys use a shorter prefix than the actions, so getActionPrefix does not match them.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app439881.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrors the value last written to preferences; onDestroy reads it on the main thread while
	 * the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save and kept so onStartCommand and onDestroy can cancel the
	 * running operation.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a cancel intent sets this, and nothing here sets it back to false, so later loads and
	 * expands in the same service instance also report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is shared with callers of setLoadedPlaylist
	 * and getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	public Audio55642_PlaylistManager() {
		super("Audio55642_PlaylistManager");
	}

	// Create explicit intent to be used by an activity to load a playlist.
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio55642_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A zero max age turns off the age check in loadPlaylist, so this intent loads a playlist
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}
	
	// Load playlist with the specified filename.
	// Only load it if it is no older than maxAgeMilliSecs milliseconds.
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		PlaylistStatus status = null;
		// A new loader for each call, stored in the field so a cancel arriving on the main thread
		// can reach it.
		fileStore = new Playlist.PlaylistLoader();

		if(fileStore != null)
		{
			try
			{
				// The time is taken before loading, so the time the load takes does not count
				// toward the file's age.
				long currentTimeMilliSecs = System.currentTimeMillis();
				fileStore.load(this, fileName);

				// Make sure it was loaded, or else don't bother
				if(!fileStore.isCancelled() && !fileStore.hasFailed())
				{
					long ageMilliSecs = currentTimeMilliSecs - fileStore.timestamp;
					// With a max age of 86400000 and a file stamped 90000000 ms ago, the age
					// exceeds the limit and gives STALE with a null playlist; a negative age (a
					// timestamp in the future) is stale too, and a max age of 0 skips the check.
					if(maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = fileStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Notify AudioService that a new playlist is available.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException err)
			{
				// Caught before IOException because it is a subclass of it; otherwise a missing
				// file would be reported as ERROR_LOADING.
				status = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException err)
			{
				status = PlaylistStatus.ERROR_LOADING;
				err.printStackTrace();
			}

			// This local status is set only by the catch blocks, so exception cases are the only
			// ones written here.
			if(status != null)
			{
				setStatus(status);
			}
		}

		// Null for stale, missing, failed or cancelled loads; the caller separates them using the
		// cancel flags and the status field.
		return playlist;
	}
	
	// Called by an activity to determine what playlist manager is currently doing.
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Same preferences file and key that saveStatus writes.
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev378700.app439881.Audio55642.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored text is not a constant name.
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		return "com.mivorio.dev378700.app439881.Audio55642.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	// Save a playlist with the specified filename.
	private void savePlaylist(Playlist playlistToSave, String fileName)
	{
		// A missing playlist or a null or empty name gives ERROR_SAVING without touching storage.
		if(playlistToSave == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
	
			// Replacing fileStore makes a later cancel or onDestroy target this save.
			fileStore = new Playlist.PlaylistLoader(playlistToSave);
			if(fileStore != null)
			{
				try
				{
					fileStore.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
				}
				catch(IOException err)
				{
					setStatus(PlaylistStatus.ERROR_SAVING);
					err.printStackTrace();
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	/**
	 * broadcastError reads the field, so callers set the status before broadcasting an error.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev378700.app439881.Audio55642.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// usually follows.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as both loading and saving, so an expand looks busy under either check.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// The broadcast methods depend on this assignment, which the framework makes before any
		// intent is delivered.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel a running file operation, unless someone is quitting right when we are saving.
		if(status != PlaylistStatus.SAVING)
		{
			if(fileStore != null && (fileStore.isPending() || fileStore.isRunning()))
			{
				// The loader is cancelled by setting its state directly.
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, unlike the loader.
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}
	@Override

	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if(fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					// Load a playlist from internal storage
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					
					// Make sure we weren't cancelled
					if(cancelled
							|| (fileStore != null && fileStore.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						// Checked before the null result, because a cancelled load also returns
						// null.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if(playlist == null)
					{
						Intent replyIntent = new Intent();
						replyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Carries the field status, such as STALE or NOT_FOUND, so receivers can
						// tell why nothing was loaded.
						replyIntent.putExtra(EXTRA_STATUS, status.name());
						replyIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(replyIntent);
					}
					else
					{
						// Broadcast that we succeeded			
						if(playlist != null)
						{
							Intent replyIntent = new Intent();
							replyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Remember the loaded playlist
							loadedPlaylist = playlist;
							
							replyIntent.putExtra(EXTRA_FILENAME, fileName);
							replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(replyIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Copies the static into a local, so this run keeps working on the same object
				// even if loadedPlaylist changes.
				final Playlist playlistToExpand = (loadedPlaylist != null)? loadedPlaylist : null;
				
				if(playlistToExpand == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					// Kept separately for the error broadcasts that follow.
					String toExpandId = playlistToExpand.id;
					
					// The caller must supply all four ids; a missing one reads as 0, and
					// getStringArray throws Resources.NotFoundException for it, which this method
					// does not catch.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name still passes this test; savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveToFile = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(fileName);
					Playlist expandedPlaylist = null;
					
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else if(playlistToExpand != null)
					{
						Resources resources = getResources();
						if(resources != null)
						{
							// Stored in the field so onStartCommand can cancel it while the tracks
							// are added.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if(expander != null)
							{
								String[] files = resources.getStringArray(filesResId);				
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);			
								expander.author = playlistToExpand.author;
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.genre = playlistToExpand.genre;
								expander.description = playlistToExpand.description;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
											.build();
							}
						}
					}
					
					// The status field is CANCELLED_EXPANDING here only if the branch above set it
					// during this run.
					if(status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Already reported above.
					}
					else if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpandId);
					}
					else if(expandedPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, toExpandId);
					}
					else
					{
						// AudioService receives playlistToExpand, the object before expansion,
						// while loadedPlaylist becomes the expanded one.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Notify AudioService that the current playlist has changed.
						AudioService.onPlaylistExpanded(playlistToExpand);
						
						// Broadcast that the playlist is ready to be played.
						if(expandedPlaylist != null)
						{
							Intent replyIntent = new Intent();
							replyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							replyIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(replyIntent);
						}
						
						// Save the expanded playlist to disk
						if(saveToFile)
						{
							// Runs after the EXPANDED broadcast, so receivers get the SAVED or
							// error broadcast after it.
							savePlaylist(expandedPlaylist, fileName);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null loadedPlaylist, for example before any load, ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		boolean cancel = false;
		
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread as the intent arrives, before earlier queued work finishes,
			// which lets a cancel take effect mid-operation.
			if (ACTION_CANCEL.equals(action)) {
				cancel = true;
			}
		}
		
		if(cancel)
		{
			cancelled = true;
			if( fileStore != null)
			{
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null)
			{
				expander.cancel();
			}
			// Requests that the service stop, which leads to onDestroy cancelling any loader or
			// expander still pending or running.
			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
