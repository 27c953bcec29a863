/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread, and
 * announces each result as a local broadcast. Every phase is written with setStatus to private
 * shared preferences, so other components can query progress through the static status readers
 * without binding to the service. A load reads a file, rejects it as stale past a maximum age, and
 * publishes the result as the static current playlist. An expand rebuilds that current playlist
 * with tracks from resource string arrays and can save it afterwards, and a save writes the
 * current playlist to a file. Cancel requests are caught in onStartCommand before they are queued;
 * they set a flag and cancel the active loader or expander.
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

public class Audio55669_PlaylistManager extends IntentService
{
	//Parameters for Intents
	private static final String ACTION_PREFIX = "com.mivorio.dev378700.app439881.Audio55669.PlaylistManager.";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev378700.app439881.PlaylistManager.extra.";
	
	//Actions broadcast by the service
	protected static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	protected static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	protected static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	protected static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	protected static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	//Actions handled by the service
	protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	//Preferences 
	protected static final String SETTINGS_NAME = "com.mivorio.dev378700.app439881.Audio55669.PlaylistManager";
	
	protected static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives any one service instance and is read through getCurrentPlaylist; a
	 * successful load or expand replaces it, as does setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	//External states to read/write
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Loader for the current load or save; the worker thread assigns it, and onStartCommand and
	 * onDestroy read it on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only a cancel intent sets this, and nothing in this class clears it, so once set it stays
	 * true for this service instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	public Audio55669_PlaylistManager() 
	{
		super("Audio55669_PlaylistManager");
	}

	//Static helper methods for getting information from the service or sending messages
	static Intent createLoadIntent(Context context, String fileName)
	{
		// Explicit intent, so it is delivered only to this service class.
		Intent intent = new Intent(ACTION_LOAD,
								   null, 
								   context, 
								   Audio55669_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, fileName);
	    
		//A max age of 0 skips the age check
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    
	    return intent;

	}

	public static String getActionPrefix() 
	{
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; a stored value must be a PlaylistStatus constant
	 * name, since valueOf throws for any other string.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = 
			context.getSharedPreferences(
					SETTINGS_NAME, Context.MODE_PRIVATE);

		if ( settings != null && settings.contains(PREF_STATUS) )
		{
			status = PlaylistStatus.valueOf(
						settings.getString(
								PREF_STATUS, 
								PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static boolean isExpanding(ContextWrapper context) 
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Each call reads preferences afresh, so the answer is whatever setStatus last committed, from
	 * any thread or earlier run.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The status field shows whether playlistFile is currently doing a save, which is left to
		// finish.
		if ( status != PlaylistStatus.SAVING )
		{ //Only cancel loading, not saving
			if ( playlistFile != null &&  
				 ( playlistFile.isPending() || 
				   playlistFile.isRunning() ) )
			{ //Generic, make sure all loading stops
			 // Loading is cancelled by setting the loader's state directly.
			 playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
			
		if ( expander != null && 
			 ( expander.isPending() || expander.isRunning() ) )
		{ //Generic, make sure all expanding stops
		 expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if ( intent != null )
		{
		   final String action = intent.getAction();
		
		   if ( ACTION_LOAD.equals(action) )
		   {
			    //Load playlist into memory
			    setStatus(PlaylistStatus.LOADING);
			    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			    // The one-day default applies only when the extra is absent; createLoadIntent
			    // always supplies 0, which turns the age check off.
			    long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); //1 day default
			    Playlist playlist = null;
			    
			    // For a null name the error broadcast carries only the status; an empty name is
			    // non-null, so it is still put in the filename extra.
			    if ( fileName == null || "".equals(fileName) )
			    {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
				    broadcastError(fileName, null);
			    }
			    else
			    {
			      playlist = loadPlaylist(fileName, maxAgeMillis);
			      
			      // A cancellation overrides the result even if loadPlaylist already produced a
			      // playlist, set FRESH and notified AudioService; the status is then rewritten to
			      // CANCELLED_LOADING.
			      if ( cancelled || 
			    		( playlistFile != null && playlistFile.isCancelled() ) || 
			    		( expander != null && expander.isCancelled() ) )
			      {
			    	setStatus(PlaylistStatus.CANCELLED_LOADING);
			    	broadcastError(fileName, null);
			      }
			      else
			      {
			        if ( playlist != null )
			        {
			        	notifyPlaylistLoaded(playlist, fileName);
			        }
			        else
			        {
			        	// A null playlist here means loadPlaylist left STALE, NOT_FOUND or
			        	// ERROR_LOADING, or LOADING if the loader failed or was cancelled; the
			        	// broadcast carries that status as the reason.
			        	notifyPlaylistNotLoaded(fileName);
			        }
			      }
			    }
		   }
		   else if (ACTION_EXPAND.equals(action))
		   {
			    //Expand currently loaded playlist
			    //Save it afterwards if a filename is given and saving after expanding was asked for
			    setStatus(PlaylistStatus.EXPANDING);
			    // Snapshot of the static playlist, so a replacement during this run does not
			    // change which playlist is expanded.
			    Playlist oldPlaylist = currentPlaylist;
			    String oldPlaylistId = null;
			    
			    Playlist newPlaylist = null;
			    
			    if ( oldPlaylist != null )
			    {
			    	oldPlaylistId = oldPlaylist.id;
			    	
			    	// All four ids must be supplied: a missing one defaults to 0, and
			    	// getStringArray throws Resources.NotFoundException for an unknown id.
			    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	String fileName = intent.getStringExtra(EXTRA_FILENAME);
			    	// A null filename passes this test; savePlaylist then rejects it and sets
			    	// ERROR_SAVING after the expand has already succeeded.
			    	boolean shouldSave = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			    	
			    	// A cancel that arrived before this point stops the expand before any tracks
			    	// are built.
			    	if ( cancelled )
			    	{
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, oldPlaylist.id);
			    		return;
			    	}
			    	else if ( oldPlaylist != null )
			    	{
			    		Resources resources = getResources();

			    		if ( resources != null )
			    		{
			    			// The new playlist keeps the old id and title and copies the remaining
			    			// metadata below.
			    			expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
			    			
			    			if ( expander != null )
			    			{
						        String[] audioFiles = resources.getStringArray(filesResId);
						        String[] audioTitles = resources.getStringArray(titlesResId);
						        String[] audioDescriptions = resources.getStringArray(descriptionsResId);
						        String[] trackTypes = resources.getStringArray(trackTypesResId);
						        
					    		expander.author = oldPlaylist.author;
					    		expander.imageUri = oldPlaylist.imageUri;
					    		expander.description = oldPlaylist.description;
					    		expander.link = oldPlaylist.link;
			    			
			    				// The four arrays are handed over together as per-track parallel
			    				// data.
			    				newPlaylist = expander.addTracks(
			    						audioFiles, audioTitles, audioDescriptions, trackTypes).build();
			    			}
			    		}
			    	}
			    	
			    	// A cancellation during building wins over any playlist that was built.
			    	if ( expander != null && expander.isCancelled() )
			    	{
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, oldPlaylistId);
			    	}
			    	else if ( newPlaylist != null )
			    	{
			    		setStatus(PlaylistStatus.EXPANDED);
			    		
			    		// AudioService gets the old playlist before notifyPlaylistExpanded
			    		// replaces currentPlaylist with the new one.
			    		AudioService.onPlaylistExpanded(oldPlaylist);
			    		
					    notifyPlaylistExpanded(newPlaylist);
					    
					    // The save runs only after the EXPANDED broadcast, so receivers hear about
					    // the expand before the status moves on to SAVING.
					    if ( shouldSave )
					    {
					    	savePlaylist(newPlaylist, fileName);
					    }
			    	}
			    	else
			    	{
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, oldPlaylistId);
			    	}
			    }
				else
				{
					// With no playlist loaded there is no id to report, so the error carries only
					// the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
		   }
		   else if ( ACTION_SAVE.equals(action) )
		   {
			   //Save currently loaded playlist
			   setStatus(PlaylistStatus.SAVING);
			   // A null current playlist or a missing or empty filename ends in ERROR_SAVING with
			   // an error broadcast.
			   savePlaylist(currentPlaylist, 
					   		intent.getStringExtra(EXTRA_FILENAME));
		   }
		   else if (ACTION_CANCEL.equals(action) )
		   {
			   //This action is not handled here - onStartCommand is first handler
		   }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		//Got a cancel intent, so cleanup and stop
		if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) )
		{
			cancelled = true;
			
		    if ( playlistFile != null )
		    {
		    	playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
		    
		    if ( expander != null )
		    { 
		    	expander.cancel();
		    }
		    
		    stopSelf();
		}
		
		// Cancel intents are still passed to the base class and so queued like any other;
		// onHandleIntent ignores that action.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		
		if ( playlistFile != null )
		{
			try 
			{
				// The time is taken before loading, so the time spent reading the file does not
				// add to its age.
				long now = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				
		    	if ( !playlistFile.isCancelled() && !playlistFile.hasFailed() )
		    	{
		    		// Example: with maxAgeMillis 86400000 and a file stamped two days ago, fileAge
		    		// is 172800000, which exceeds the limit, so STALE is set and null is returned;
		    		// a timestamp in the future gives a negative age and is also stale.
		    		long fileAge = now - playlistFile.timestamp;
		    		
		    		if ( maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis) )
		    		{
		    			setStatus(PlaylistStatus.STALE);
		    		}
		    		else
		    		{
		    			// AudioService is told before the caller broadcasts PLAYLIST_LOADED.
		    			playlist = playlistFile.createPlaylist(this);
		    			
		    			setStatus(PlaylistStatus.FRESH);
		    			
		    			AudioService.onPlaylistLoaded(playlist);
		    		}
		    	}
		    	
		     } 
			 catch (FileNotFoundException e) 
			 {
			    // FileNotFoundException is a subclass of IOException, so this catch must come
			    // first to report NOT_FOUND rather than ERROR_LOADING.
			    setStatus(PlaylistStatus.NOT_FOUND);
			 } 
			 catch (IOException e) 
			 {
			    e.printStackTrace();
  			    
				setStatus(PlaylistStatus.ERROR_LOADING);
			 }
		}
		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, 
							  String filename) 
	{
		// Only the success path returns early; a null playlist, a null or empty filename and an
		// IOException all fall through to ERROR_SAVING.
		if ( playlist != null && filename != null && filename.equals("") == false )
		{
    		setStatus(PlaylistStatus.SAVING);
    		
    		// The loader is built from the playlist to write, replacing whatever loader the field
    		// held.
    		playlistFile = new Playlist.PlaylistLoader(playlist);
		
    		if ( playlistFile == null )
    		{
    			return;
    		}
    		
		   try 
		   {
			playlistFile.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
    		broadcastPlaylistSaved(filename);
    		return;
  	     } 
   		 catch (IOException e) 
   		 {
  			e.printStackTrace();
   		 }
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is used by onDestroy and the broadcasts; the persisted copy serves the static
	 * readers.
	 */
	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) 
	{
		//Notify whoever cares that we finished, maybe
		Intent intent = new Intent();

		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String prefName, PlaylistStatus status) 
	{
		SharedPreferences settings = 
			getSharedPreferences(
				SETTINGS_NAME, Context.MODE_PRIVATE);
		
		if ( settings != null )
		{
		    SharedPreferences.Editor editor = settings.edit();
		    
		    if ( editor != null )
		    {
		       editor.putString(prefName, status.name());
		
	           // commit writes synchronously, so the new status is readable through readStatus as
	           // soon as this returns.
	           editor.commit();
		    }
		}
	}
	
	private void notifyPlaylistLoaded(Playlist playlist, String fileName)
	{
		if ( playlist != null )
		{
			Intent intent = new Intent();
	
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is replaced before the broadcast goes out, so receivers calling
			// getCurrentPlaylist get the new one.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void notifyPlaylistExpanded(Playlist playlist)
	{
		if ( playlist != null )
		{
			Intent intent = new Intent();
	
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void notifyPlaylistNotLoaded(String fileName)
	{
		Intent intent = new Intent();

		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status gives receivers the reason the playlist was not loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
		//Notify whoever cares that we finished, maybe
		Intent intent = new Intent();

		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so callers must call setStatus before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if ( fileName != null )
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		
		if ( playlistId != null )
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);
	}
}
