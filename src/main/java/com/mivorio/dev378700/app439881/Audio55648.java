/*
 * Runs an audio playlist screen. It builds or loads a playlist, binds to a playback service and a
 * cache service, and mirrors the playback state into a seek bar, time labels, a title and
 * play/pause buttons. Inner receivers, registered in onStart and unregistered in onStop, turn
 * local broadcasts from the playback, playlist-manager and ringtone services into UI updates. An
 * expandable playlist is loaded or expanded by the playlist manager service and handed back
 * through Audio55648_PlaylistManager's static current-playlist slot. Otherwise the playlist is
 * built directly from resource arrays in onCreate. Menu actions send intents to the services, and
 * pending request fields carry a chosen track across permission prompts and the settings screen.
 */
package com.mivorio.dev378700.app439881;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev378700.app439881.AudioService.PlaybackState;
import com.mivorio.dev378700.app439881.CacheItem.CacheState;
import com.mivorio.dev378700.app439881.Playlist.ExpandMode;
import com.mivorio.dev378700.app439881.Playlist.PlaybackOrder;
import com.mivorio.dev378700.app439881.Playlist.PlaylistExpander;
import com.mivorio.dev378700.app439881.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio55648 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Key assigned to every PlaylistExpander built here, both the direct build in onCreate and the
	 * seed list in expandPlaylist.
	 */
	private static final String KEY = "Audio55648/playlist_7";
	/**
	 * File name passed to the playlist manager for load, save and expand, and to createLoadIntent
	 * for the download-then-play path.
	 */
	private static final String PLAYLIST_FILENAME = "Audio55648_playlist.json";

	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker instance serves every instance of this activity; isParentReachable
	 * queries it with the "material" argument.
	 */
	private static MivorioActivity.ParentChecker parentReachabilityChecker = new MivorioActivity.ParentChecker();
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. Several handlers
	 * compare it with the no_track string before overwriting the title. It is saved under
	 * StatusText.
	 */
	private String statusText;


	/**
	 * Registered in onStart for the cache service's status-change, downloaded and deleted
	 * broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			final String action = intent.getAction ();

			if ("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_SET".equals (action))
			{
			}
			else if ("com.mivorio.dev378700.app439881.SetRingtoneService.ERROR".equals (action))
			{
			}
		}
	}

	/**
	 * Drives the player UI from playback service broadcasts, but only while the service holds a
	 * playlist matching this screen's.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			final String action = intent.getAction ();

			// When the service plays another playlist, or none is bound, its broadcasts must not
			// move this screen's seek bar or title.
			if (!isCurrentPlaylistPlaying ())
				return;

			if ("com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED".equals (action))
			{
				final String stateText = intent.getStringExtra ("com.mivorio.dev378700.app439881.extra.STATE");
				intent.getIntExtra ("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws on a null or unknown name, so every STATE_CHANGED sender
				// must include a valid PlaybackState constant name.
				final PlaybackState state = PlaybackState.valueOf (stateText);

				switch (state)
				{
					// A new track is starting: take the title from the service, show the pause
					// button, stop any blinking, and reset the position to 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle (audioService.getNowPlayingText ());
						updatePlayPauseButtons (true);
						stopTitleBlink ();
						if (seekBar != null)
							seekBar.setProgress (0);
						setCurrentTimeText ("0:00");
						break;

					case Stopped:
						// onStop nulls seekBar, so a stop arriving after a restart looks the view
						// up again before resetting it.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById (R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress (0);
						setCurrentTimeText ("0:00");
						updatePlayPauseButtons (false);
						stopTitleBlink ();
						// The title is cleared only if it shows something other than no_track, so
						// an existing "no track" message stays visible.
						if (statusText != null && !statusText.equals (getString (R.string.no_track)))
							setTrackTitle ("");
						break;

					case Playing:
						updatePlaybackUi ();
						updatePlayPauseButtons (true);
						stopTitleBlink ();
						break;

					case Paused:
						updatePlayPauseButtons (false);
						// While paused, the blinker toggles the current-time label on and off
						// until stopTitleBlink restores it.
						if (titleBlinker != null)
							titleBlinker.start ();
						break;

					default:
						// ignore
						break;
				}

				// Rows draw their state from the playlist, so every state change refreshes the
				// whole list.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter ();

				if (adapter != null)
					adapter.notifyDataSetChanged ();
			}
			else if ("com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED".equals (action))
			{
				if (seekBar != null)
				{
					// The position uses the seek bar's units; updatePlaybackUi sets the bar's
					// maximum from getDuration, so the two scales agree.
					final int currentPosition = intent.getIntExtra ("com.mivorio.dev378700.app439881.extra.SEEK_POSITION", 0);
					seekBar.setProgress (currentPosition);
					setCurrentTimeText (TimeFormatter.format (currentPosition));
				}
			}
			else if ("com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
			{
				String title = intent.getStringExtra ("com.mivorio.dev378700.app439881.extra.NOW_PLAYING_TEXT");

				// Null or empty text becomes no_track. Non-empty text is blanked when the service
				// is stopped and the title is not already no_track. For example, "Song" arriving
				// after a stop shows an empty title.
				if (title != null && title.length () != 0)
				{
					if (audioService != null && audioService.getPlaybackState () == PlaybackState.Stopped
						&& statusText != null && !statusText.equals (getString (R.string.no_track)))
						title = "";
				}
				else
					title = getString (R.string.no_track);
				setTrackTitle (title);
			}
			else if ("com.mivorio.dev378700.app439881.broadcast.TRACK_CHANGED".equals (action))
			{
			}
			else if ("com.mivorio.dev378700.app439881.broadcast.ERROR".equals (action))
			{
				final String errorMessage = intent.getStringExtra ("com.mivorio.dev378700.app439881.extra.ERROR_MESSAGE");

				// A missing error message leaves the current title unchanged.
				if (errorMessage != null)
					setTrackTitle (errorMessage);
			}
		}
	}

	/**
	 * Receives the playlist manager's results. A loaded or expanded playlist replaces this
	 * screen's playlist, a missing saved file triggers an expansion, and an expansion error stops
	 * the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			final String action = intent.getAction ();

			if ("com.mivorio.dev378700.app439881.Audio55648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action))
			{
				// This is computed before the playlist field is replaced, so it compares the
				// service's list with the old one. It is true when the service has no list or its
				// list matches.
				boolean alreadyPlaying = audioService != null && (audioService.getPlaylist () == null || audioService.getPlaylist ().matches (playlist));
				// The modes are read before the swap and then written onto the loaded playlist, so
				// the user's saved repeat and shuffle settings override those in the file.
				final RepeatMode repeatMode = getRepeatMode ();
				final PlaybackOrder playbackOrder = getShuffleMode ();
				// The manager service publishes its result in this static slot. The broadcast
				// itself carries no playlist.
				Playlist loadedPlaylist = Audio55648_PlaylistManager.getCurrentPlaylist ();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;

					// Hands the new list to the service after carrying over its current index and
					// player state, when the service's list matches.
					mergePlaylistState (playlist);

					refreshPlaylistView ();
					updateShuffleIndicator (getShuffleMode ());
					updateRepeatIndicator (getRepeatMode ());

					// A loaded list is written back at once. The expanded branch below skips this
					// because expandPlaylist asks the manager to save after expanding.
					savePlaylist ();
					if (alreadyPlaying)
					{
						// This repeats the handoff mergePlaylistState already made, so a list that
						// was playing keeps playing from the new instance.
						audioService.setPlaylist (playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi ();

					// Restarts blinking when the service is paused on this playlist, since
					// updatePlaybackUi does not start the blinker.
					if (audioService != null && isCurrentPlaylistPlaying () && audioService.getPlaybackState () == PlaybackState.Paused && titleBlinker != null)
						titleBlinker.start ();
				}
			}
			else if ("com.mivorio.dev378700.app439881.Audio55648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action))
			{
				// No saved playlist exists, so the playlist is built afresh from the resource
				// arrays.
				expandPlaylist ();
			}
			else if ("com.mivorio.dev378700.app439881.Audio55648.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action))
			{
				boolean alreadyPlaying = audioService != null && (audioService.getPlaylist () == null || audioService.getPlaylist ().matches (playlist));
				final RepeatMode repeatMode = getRepeatMode ();
				final PlaybackOrder playbackOrder = getShuffleMode ();
				Playlist loadedPlaylist = Audio55648_PlaylistManager.getCurrentPlaylist ();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;

					mergePlaylistState (playlist);

					refreshPlaylistView ();
					updateShuffleIndicator (getShuffleMode ());
					updateRepeatIndicator (getRepeatMode ());

					if (alreadyPlaying)
					{
						audioService.setPlaylist (playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner is stopped even when no playlist was published.
				stopRefreshAnimation ();
			}
			else if ("com.mivorio.dev378700.app439881.Audio55648.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action))
			{
			}
			else if ("com.mivorio.dev378700.app439881.Audio55648.PlaylistManager.broadcast.ERROR".equals (action))
			{
				final String statusName = intent.getStringExtra ("com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS");

				if (statusName != null)
				{
					// valueOf throws if the manager sends a name that is not a PlaylistStatus
					// constant.
					final PlaylistStatus status = PlaylistStatus.valueOf (statusName);
					switch (status)
					{
						// Only an expansion failure needs UI work here, because that is the case
						// that started the refresh animation.
						case ERROR_EXPANDING:
							stopRefreshAnimation ();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	//Carries the playing position and state of the service's playlist over to a newly loaded playlist
	private void mergePlaylistState (Playlist newPlaylist)
	{
		// This does nothing until the service is bound. When the service holds no list, the new
		// list is simply given to it with startPosition 0.
		if (audioService != null && newPlaylist != null)
		{
			final Playlist currentPlayingList = audioService.getPlaylist ();

			if (currentPlayingList != null)
			{
				Playlist.verifyState ();

				// Callers set the playlist field to newPlaylist first, so this compares the
				// service's list with the new list. Position is carried over only when the two are
				// different instances.
				if (!currentPlayingList.isIdenticalTo (playlist))
				{
					// A service list for some other playlist is left untouched, and the new list
					// is not handed over.
					if (!currentPlayingList.matches (newPlaylist))
						return;
					int index = currentPlayingList.getCurrentIndex ();
					// The service's current index is trusted only if it points at the item the
					// service is actually playing. Otherwise that item is searched for in the new
					// list, first as an item and then by uri.
					if (index == -1 || !AudioItem.areSame (currentPlayingList.getItem (index), audioService.getCurrentItem ()))
					{
						AudioItem currentItem = audioService.getCurrentItem ();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf (currentItem);
							if (index == -1)
								index = newPlaylist.indexOf (currentItem.uri);
						}
						else
							index = -1;
					}
					// An index that fails the check, such as -1 when the item is absent, leaves
					// the new list's own current index in place.
					if (newPlaylist.isValidIndex (index))
						newPlaylist.setCurrentIndex (index);
				}
				// The player state is copied onto the playlist so saveListPosition can persist it.
				newPlaylist.playerState = audioService.getPlaybackState ();
			}
			audioService.setPlaylist (newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Example: title "Song", artist "A", album "B" gives "Song (A, B)". A shareable item gets a
	 * space and its uri appended. Without a title the uri alone is used. A non-empty result is
	 * wrapped in the listening_to string; an empty one is returned as it is.
	 */
	private String describeTrack (AudioItem audioItem)
	{
		String string = "";
		if (audioItem != null)
		{
			string = audioItem.title;
			if (string != null && string.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Only the parts present are joined with ", ". For example, artist "A" with year
				// "1999" and no album gives "Song (A, 1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					string += " (";
					if (hasArtist)
					{
						string += artist;
						if (hasAlbum)
							string += ", " + album;
						if (hasYear)
							string += ", " + year;
					}
					else if (hasAlbum)
					{
						string += album;
						if (hasYear)
							string += ", " + year;
					}
					else if (hasYear)
					{
						string += year;
					}
					string += ")";
				}
				if (audioItem.isRemote ())
				{
					if (string.length() > 0)
						string += " ";
					string += audioItem.uri;
				}
			}
			else
			{
				string = audioItem.uri;
				if (string == null || string.length() <= 0)
					string = "";
			}
		}
		// A non-empty result is wrapped in the listening_to string. Callers test for an empty
		// result and fall back to the activity title.
		return string.length() > 0 ? getString  (R.string.listening_to, string) : "";
	}

	/**
	 * -1 means not yet resolved. onCreate fills it from ActivityTitleHelper.getTitleResId, and the
	 * share fallbacks pass it to ActivityTitleHelper.getTitle.
	 */
	int accentColor = -1;

	/**
	 * streamId 1, 2 and 3 select ringtone, notification and alarm. The same number is used as the
	 * permission request code, so onRequestPermissionsResult can map the grant back to a sound
	 * type. The track index is kept in pendingTrackIndex until the asynchronous answer arrives.
	 */
	private void requestPermissionAndSetTone (int streamId, int trackNo)
	{
		pendingRequestCode = streamId;
		pendingTrackIndex = trackNo;

		if (ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, a confirm dialog comes first. OK requests the permission;
			// Cancel or dismissing the dialog clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener ()
				{
					@Override
					public void onClick (DialogInterface dialogInterface, int i)
					{
						switch (i)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions (Audio55648.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				showConfirmDialog  (getString (R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener ()
				{

					@Override
					public void onCancel (DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions (Audio55648.this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
			}
		}
		else
		{
			// The permission is already held, so the tone is set now and the pending fields are
			// cleared. Any streamId outside 1 to 3 does nothing.
			switch (streamId)
			{
				case 1:
					setAsSound (trackNo, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound (trackNo, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound (trackNo, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Sends the user to the system write-settings screen with request code 50. onActivityResult
	 * retries requestPermissionAndSetTone with the stored pending values if access was granted.
	 */
	private void requestWriteSettingsPermission (int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog (getString (R.string.write_settings_permission_request), new DialogInterface.OnClickListener ()
		{
			@Override
			public void onClick (DialogInterface dialogInterface, int i)
			{
				switch (i)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent ("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package URI opens the settings page for this app rather than a
						// general list.
						intent.setData (Uri.parse ("package:com.mivorio.dev378700.app439881"));
						startActivityForResult (intent, 50);
						break;

					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener ()
		{
			@Override
			public void onCancel (DialogInterface dialogInterface)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * maxAge is forwarded in milliseconds. PlaylistManagerReceiver is registered for the manager's
	 * loaded, not-loaded and error broadcasts.
	 */
	private void loadPlaylist (long maxAge)
	{
		Intent intent = new Intent ("com.mivorio.dev378700.app439881.Audio55648.PlaylistManager.action.LOAD", null, this, Audio55648_PlaylistManager.class);
		intent.putExtra ("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra ("com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService (intent);
	}

	/**
	 * On connection, takes the service instance from the binder and refreshes the UI. It then
	 * reconciles playlists: an empty service receives this list, and a matching service list
	 * replaces the local instance so the UI follows the live one. Finally it runs any auto-play
	 * requested at launch.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection ()
	{
		@Override
		public void onServiceConnected (ComponentName componentName, IBinder iBinder)
		{
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isCurrentPlaylistPlaying () && audioService.getPlaybackState () == PlaybackState.Paused && titleBlinker != null)
				titleBlinker.start ();

			if (playlist != null && audioService != null)
			{
				final Playlist newPlaylist = audioService.getPlaylist ();

				// The service gets this list without auto-play, so binding alone starts no audio.
				if (newPlaylist == null || newPlaylist.size () == 0)
				{
					audioService.setPlaylist (playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay (false);
				}
				else if (playlist.matches (newPlaylist))
				{
					// Adopting the service's instance means later index changes made by the
					// service show in the adapter.
					playlist = newPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay (false);

					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();

					if (adapter != null)
						adapter.setPlaylist (newPlaylist);
				}

				boolean alreadyPlaying = playlist.matches (audioService.getPlaylist ());
				// Auto-play runs only when the service is stopped, or paused on a different
				// playlist. A paused track of this same playlist is not restarted.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying);
				// A track index from the launching intent takes priority over playing the first
				// track. Both flags are cleared, so each request is acted on once, either here or
				// in refreshPlaylistView, whichever runs with both the service and the playlist
				// ready.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
						playTrack (autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnStart = false;
				}
				else if (playFirstOnStart)
				{
					if (canAutoPlay)
						playTrack (0);
					playFirstOnStart = false;
				}
			}
			updateShuffleIndicator (getShuffleMode ());
			updateRepeatIndicator (getRepeatMode ());
		}

		@Override
		public void onServiceDisconnected (ComponentName componentName)
		{
			serviceBound = false;
		}
	};


	/**
	 * On connection, points the cache service at its file and merges this activity's own cache
	 * file into it. It then starts CacheSyncTask to reconcile cache states with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection ()
	{
		@Override
		public void onServiceConnected (ComponentName componentName, IBinder iBinder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;
			// CACHE_FILENAME is an instance field declared near the end of the class.
			audioCacheService.setCurrentFile (CACHE_FILENAME);
			audioCacheService.mergeCacheFile ("Audio55648_cache.dat");
			cacheTask = new CacheSyncTask ();
			cacheTask.activity = Audio55648.this;
			cacheTask.execute ();
		}

		@Override
		public void onServiceDisconnected (ComponentName componentName)
		{
			cacheBound = false;
			pendingTask = null;
		}
	};

	private CacheListener pendingTask;

	private SeekBar seekBar;
	private TextView currentTimeView;

	private TextView totalTimeView;

	private LocalBroadcastManager broadcastManager;

	private TextView trackTitleView;
	private ImageButton playButton;

	private ImageButton pauseButton;
	private int toolbarColor;

	/**
	 * These trackInfo fields hold the text shown in track-info dialog 2 and the item whose info is
	 * being fetched. They survive recreation through onSaveInstanceState and onCreate.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds a live-stream uri compared in isNewBadHtml. It is restored from the saved state, and
	 * volatile makes writes visible across threads.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays mark the playlist as expandable. It controls the refresh menu
	 * item, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. It requests playing track
	 * 0 once the service and the playlist are both ready.
	 */
	private boolean playFirstOnStart;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation is requested before the menu item exists. onCreateOptionsMenu
	 * then starts the animation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved across recreation.
	 */
	private boolean refreshNeeded;
	private CacheSyncTask cacheTask;
	private Playlist playlist;

	/**
	 * Sound type (1 to 3) and track index waiting on a permission or settings result. -1 means
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int primaryTint = 0xDFFFFFFF;
	private int secondaryTint = 0xDFFFFFFF;

	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection arrives. It stops onStart and
	 * playTrack from binding twice and lets onStop unbind a binding that has not connected yet.
	 */
	private boolean bindRequested = false;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareAsAction = true;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean titleBlinkVisible = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra. -1 means none.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected void setContentView ()
	{
		setContentView (R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity ()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor ()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable ()
	{
		return parentReachabilityChecker.isReachable (this, "material");
	}

	@Override
	protected boolean isToolbarEnabled ()
	{
		return  true;
	}

	@Override
	public String[] getParentClassNamesArray ()
	{
		return getResources ().getStringArray (R.array.activity_000_classes);
	}

	/**
	 * An accent of -1 leaves the controls background unchanged. A tint of -1 makes
	 * applyThemeColors resolve the tint from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady (int accentColor, int tintColor)
	{
		if (accentColor != -1)
		{
			toolbarColor  = accentColor;
			final LinearLayout container = (LinearLayout) findViewById (R.id.music_controls);
			if (container != null)
				container.setBackgroundColor (toolbarColor);
		}
		applyThemeColors (tintColor);
	}

	//Updates the UI should display for the selected track
	private void updatePlaybackUi ()
	{
		// The seek bar is looked up again on every call because onStop nulls the cached reference.
		seekBar = (SeekBar) findViewById (R.id.seekbar);

		if (seekBar != null)
		{
			// The controls are enabled only when the service is bound and holds this playlist.
			// Otherwise the else branch resets every control to an idle, disabled state.
			if (audioService != null && isCurrentPlaylistPlaying ())
			{
				seekBar.setEnabled (true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's title is used only when no title is set or it reads no_track,
					// so an error text shown by the receiver is not replaced.
					if (trackTitleView == null || statusText == null || statusText.equals (getString (R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText ());

					int currentPosition = audioService.getCurrentPosition();
					String currentTimeText;

					// The service reports -1 when the position is unknown, and the bar then shows
					// 0:00.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						currentTimeText = TimeFormatter.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}

					setCurrentTimeText(currentTimeText);

					int duration = audioService.getDuration();
					String totalTimeText;

					if (duration != -1)
						totalTimeText = TimeFormatter.format(duration);
					else
						totalTimeText = "0:00";

					setTotalTimeText(totalTimeText);
					// Starts one-second polling only while playing. progressUpdater reposts itself
					// for as long as playback continues.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
				// The listener is installed on each call. A drag seeks only while the service
				// holds this playlist, but the time label follows the finger either way.
				final SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar)
					{

					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar)
					{

					}
				};
				seekBar.setOnSeekBarChangeListener(listener);
				updatePlayPauseButtons (audioService.isPlaying());
			}
			else	//We cannot control the service
			{
				seekBar.setEnabled (false);
				seekBar.setProgress (0);
				updatePlayPauseButtons (false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString (R.string.no_track));
				stopTitleBlink ();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter ();
				if (adapter != null)
					adapter.notifyDataSetChanged ();
			}
		}
	}

	private void updatePlayPauseButtons (boolean isPlaying)
	{
		// The pause button shows only when playing and the service holds this playlist, and
		// exactly one of the two buttons is visible.
		boolean showPause = isPlaying && isCurrentPlaylistPlaying ();
		if (playButton == null)
			playButton = (ImageButton) findViewById (R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility (View.GONE);
			else
				playButton.setVisibility (View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById (R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility (View.VISIBLE);
			else
				pauseButton.setVisibility (View.GONE);
		}
	}

	/**
	 * Runs on the main thread through seekBar.postDelayed, updating progress and the time label
	 * every second. It stops reposting once the service is no longer playing, or when seekBar has
	 * been nulled in onStop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int currentPosition = audioService.getCurrentPosition();
					String currentTimeText;
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						currentTimeText = TimeFormatter.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(currentPosition);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Maps a RingtoneManager type to its display-name string. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName (int type)
	{
		int stringId;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException ("Invalid type: " + type);
		}
		return getString (stringId);
	}

	@SuppressWarnings ("deprecation")
	private boolean canWriteSettings ()	//Call before Intent.ACTION_MANAGE_WRITE_SETTINGS
	{
		// Before Android M, writing system settings needs no user grant, so the check passes.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite (this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone. Only a device reporting PHONE_TYPE_NONE
	 * returns false, which hides and blocks the ringtone action.
	 */
	private boolean hasPhoneService ()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType () != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted ()	//Needed to save ringtones;
	{
		return Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState ());
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button constant. Dismissing
	 * the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder (this)
			.setMessage (message)
			.setPositiveButton (android.R.string.ok, listener)
			.setNegativeButton (android.R.string.cancel, listener)
			.setOnCancelListener (cancelListener)
			.create ()
			.show ();
	}

	private void setTrackTitle (String title)
	{
		// The text is recorded even if the view cannot be found, so it can still be saved and
		// compared later.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById (R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText (title);
	}

	private void setCurrentTimeText (String currentTime)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById (R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText (currentTime);
	}

	private void setTotalTimeText (String totalTime)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById (R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText (totalTime);
	}

	/**
	 * Marks trackIndex as current and checks through the adapter that the row exists. It then
	 * gives the whole playlist to the service and sends a play intent with the index. With no
	 * adapter item or no bound service, only the current index changes.
	 */
	private void playTrack (int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex (trackIndex);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
		AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem (trackIndex) : null;

		if (trackItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay (false);

			Intent intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
			intent.putExtra ("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", trackIndex);
			startService (intent);
			// Nulling the cached view makes the next setTrackTitle look it up again.
			trackTitleView = null;

			// A play can start the service before it is bound. Binding here lets
			// onServiceConnected refresh the UI once it connects.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService (intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				// Service is already bound.  Update the playback state immediately
				// We need to update the UI for the track change
				updatePlaybackUi ();
			}
		}
	}

	/**
	 * The blinker may leave the label invisible, so stopping it also forces the label visible.
	 * Nothing happens while currentTimeView is still null.
	 */
	private void stopTitleBlink ()
	{
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the current-time label's visibility; titleBlinkVisible holds the state for
	 * the next tick.
	 */
	private Blinker titleBlinker = new Blinker (new Runnable ()
	{
		@Override
		public void run ()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility (titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	private static String getAnalyticsEventName ()
	{
		return "Audio".toLowerCase () + "_event";
	}

	/**
	 * Reuses one Toast, so a quick second message replaces the first instead of queueing behind
	 * it. Null or empty text is ignored.
	 */
	private void showToast (String text)
	{
		if (text != null && text.length () > 0)
		{
			if (toast == null)
				toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText (text);
				toast.show ();
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards swaps in the current playlist, then restores
	 * the saved scroll position. It also runs the same one-time auto-play logic as
	 * onServiceConnected, covering the case where the playlist becomes ready after the service.
	 */
	private void refreshPlaylistView ()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter () == null)
		{
			recyclerView.setAdapter (new PlaylistAdapter (this, this, this,
				playlist, R.layout.audio_list_row_audio55648));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter ();

			if (adapter != null)
				adapter.setPlaylist (playlist);
		}
		restoreListPosition ();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean alreadyPlaying = playlist.matches (audioService.getPlaylist ());
				if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (!playFirstOnStart)
				return;
			else
			{
				boolean alreadyPlaying = playlist.matches (audioService.getPlaylist ());
				if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying))
					playTrack(0);
			}

			playFirstOnStart = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater ();
		inflater.inflate (R.menu.audio_list_options_menu, menu);

		// Shows share as a toolbar action with its icon when enabled, and removes it otherwise.
		if (showShareAsAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem (R.id.share);
		// The refresh item exists only for expandable playlists. An animation requested before the
		// menu existed is started now.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem (R.id.refresh);
		}

		return super.onCreateOptionsMenu (inflater, menu, true);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		MenuItem item = menu.findItem (R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				MenuItem subItem = subMenu.findItem (getShuffleMode () == PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		item = menu.findItem (R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int id;
				switch (getRepeatMode())
				{
					// default shares the OFF branch, so any unlisted repeat mode checks the off
					// entry.
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem subItem = subMenu.findItem (id);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio55648_activity_title);
		// The controls are inflated from a ViewStub. Passing -1 (View.NO_ID) keeps the inflated
		// layout's own root id instead of replacing it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null)
			{
				stub.setVisibility (View.GONE);
			}
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById (R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById (R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton auxiliaryButton = (ImageButton) findViewById(R.id.prev);
		if (auxiliaryButton != null)
			auxiliaryButton.setOnClickListener(this);
		auxiliaryButton = (ImageButton) findViewById(R.id.next);
		if (auxiliaryButton != null)
			auxiliaryButton.setOnClickListener(this);

		auxiliaryButton = (ImageButton) findViewById (R.id.indicator_shuffle);
		if (auxiliaryButton != null)
			auxiliaryButton.setOnClickListener (this);

		auxiliaryButton = (ImageButton) findViewById (R.id.indicator_repeat);
		if (auxiliaryButton != null)
			auxiliaryButton.setOnClickListener (this);

		recyclerView = (RecyclerView) findViewById (R.id.recycler);
		recyclerView.setHasFixedSize (true);						// Contents do not change size
		layoutManager = new LinearLayoutManager (this);
		recyclerView.setLayoutManager (layoutManager);
		if (accentColor == -1)
			accentColor = ActivityTitleHelper.getTitleResId(this);
		boolean trackInfoPending = false;
		// Restores the track-info dialog state. The info is treated as pending when the dialog was
		// showing or a lookup item was in progress.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString ("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable ("GettingTrackInfo");
			if (trackInfoItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString ("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean ("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		//Handle launching activity from notification
		Intent intent = getIntent ();
		if (intent != null)
		{
			// The auto-play extra is read only on a fresh launch, so a rotation does not replay
			// the track.
			if (savedInstanceState == null)
				autoPlayTrack = intent.getIntExtra ("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra ("fromNotification", false);
		}
		playFirstOnStart = savedInstanceState == null && !fromNotification;

		// While the manager is already loading, for example after recreation, no second request is
		// sent; the else branch only restores flags and the spinner.
		if (!Audio55648_PlaylistManager.isLoading (this))
		{
			playlistExpandable = Playlist.isExpandable
				(
					this,
					R.array.Audio55648_track_types,
					R.array.Audio55648_track_files
				);


			if (playlistExpandable)
			{
				refreshNeeded = true;
				// 86400000 ms is 24 hours. When track info is showing or pending, 0 is passed
				// instead.
				loadPlaylist (!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				// A fixed playlist is built at once from four parallel resource arrays, using the
				// saved shuffle and repeat modes, and shown without any service round trip.
				PlaylistExpander expander = new PlaylistExpander (this);
				expander.key = KEY;
				expander = expander.addTracks  (this,
					R.array.Audio55648_track_files,
					R.array.Audio55648_track_titles,
					R.array.Audio55648_track_descriptions,
					R.array.Audio55648_track_types
					);
				expander.expandMode = ExpandMode.AUTOMATIC;
				expander.playbackOrder = getShuffleMode ();
				expander.repeatMode = getRepeatMode ();
				expander.ownerClassName = getClass ().getName ();

				playlist = expander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// After recreation these flags came from the saved state; they are recomputed only on
			// a fresh launch.
			if (savedInstanceState == null)
				refreshNeeded = playlistExpandable
					= Playlist.isExpandable
						(
							this,
							R.array.Audio55648_track_types,
							R.array.Audio55648_track_files
						);
			if (Audio55648_PlaylistManager.isExpanding (this))
				startRefreshAnimation ();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd (this, (LinearLayout) findViewById (R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		applyThemeColors (-1);
	}

	/**
	 * A tint of -1 means "resolve from the toolbar theme". If the theme attribute is missing,
	 * primaryTint keeps its previous value. The secondary tint comes from the theme given the
	 * primary, or equals the primary when there is no theme.
	 */
	private void applyThemeColors (int tint)
	{
		if (tint == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId (this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				tint = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
				primaryTint = tint;
			}
		}
		else
			primaryTint = tint;
		secondaryTint = primaryTint;
		int themeId = ThemeUtils.getAttrResourceId (this, R.attr.toolbar_theme);

		if (themeId != 0)
		{
			secondaryTint = ThemeUtils.getSecondaryColor (ThemeUtils.resolveTheme(this, themeId), primaryTint);
		}
		// Buttons and texts get the primary tint. The shuffle and repeat indicators start with the
		// secondary tint until their update methods recolour them.
		ImageView view = (ImageView) findViewById (R.id.play);
		if (view != null)
			view.setColorFilter (primaryTint, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById (R.id.pause);
		if (view != null)
			view.setColorFilter (primaryTint, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById (R.id.track_title);
		if (textView != null)
			textView.setTextColor (primaryTint);
		textView = (TextView) findViewById (R.id.time_current);
		if (textView != null)
			textView.setTextColor (primaryTint);
		view = (ImageView) findViewById (R.id.prev);
		if (view != null)
			view.setColorFilter (primaryTint, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById (R.id.next);
		if (view != null)
			view.setColorFilter (primaryTint, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById (R.id.indicator_shuffle);
		if (view != null)
			view.setColorFilter (secondaryTint, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById (R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter (secondaryTint, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById (R.id.time_total);
		if (textView != null)
			textView.setTextColor (primaryTint);
	}

	@Override
	public void onDelayedAdLoad ()
	{
		super.onDelayedAdLoad ();
		AdHelper.loadAd (this, (LinearLayout) findViewById (R.id.contentAdLayout));
	}

	@Override
	public void onResume ()
	{
		super.onResume ();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The scroll position and playlist state are saved on every pause so restoreListPosition
		// can return to them.
		saveListPosition ();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance ()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance ();
	}

	@Override
	public void onSaveInstanceState (Bundle savedInstanceState)
	{
		super.onSaveInstanceState (savedInstanceState);

		// The item is saved only while a lookup is in progress; onCreate then treats track info as
		// pending.
		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById (R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY ();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean ("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean ("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString ("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState (savedInstanceState);
	}

	/**
	 * Checks in order: external storage, playlist, a valid index, not a live stream, and for
	 * ringtones a phone. Each failure shows its own toast. If every check passes,
	 * SetRingtoneService is started with the item, the playlist folder and the sound type.
	 */
	private void setAsSound (int trackIndex, final int type)
	{
		final boolean externalStorageMounted = isExternalStorageMounted();

		if (externalStorageMounted)
		{
			Playlist playlist = this.playlist;

			if (playlist != null)
			{
				AudioItem currentItem = playlist.isValidIndex (trackIndex) ? playlist.getItem (trackIndex) : null;
				if (currentItem != null)
				{
					if (currentItem.type.isLiveStream ())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService () && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent (this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_ITEM", currentItem);
					intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
					Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText (this, getString (R.string.unable_to_set_no_external_storage, getSoundTypeName (type)), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the streamId values from requestPermissionAndSetTone. An empty
		// result array, as when the request is interrupted, counts as denied.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound (pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound (pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound (pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult (requestCode, permissions, grantResults);
				break;
		}
		// The pending values are cleared after every result, granted or not.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onClick (View view)
	{
		if (view == null)
			return;

		int id = view.getId ();
		if (id == R.id.play)
		{
			// Play does nothing until the service is bound. It then hands over this playlist and
			// plays its current index, or index 0 with no playlist.
			if (audioService != null)
			{
				audioService.setPlaylist (playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
				intent.putExtra ("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex () : 0);
				intent.putExtra ("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
				startService (intent);
				getAnalyticsEventName ();
				getActivityTitleForAnalytics ();
				Analytics.logEvent ("Audio", "Play", "Audio55648");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService (new Intent (audioService.getPauseAction (), null, this, audioService.getClass ()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService (new Intent (audioService.getStopAction (), null, this, audioService.getClass ()));
		}
		else if (id == R.id.prev)
		{
			// While the service holds this playlist, the service changes track. Otherwise only the
			// local current index moves, with no playback.
			if (isCurrentPlaylistPlaying ())
				startService (new Intent (audioService.getPreviousAction (), null, this, audioService.getClass ()));
			else if (playlist != null)
			{
				playlist.previous ();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter ();
				if (adapter != null)
					adapter.notifyDataSetChanged ();
			}
			else
				Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying ())
				startService (new Intent (audioService.getNextAction (), null, this, audioService.getClass ()));
			else if (playlist != null)
			{
				playlist.advance (Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter ();
				if (adapter != null)
					adapter.notifyDataSetChanged ();
			}
			else
				Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between its two modes, saves the choice and shows a toast.
			if (getShuffleMode () == PlaybackOrder.SEQUENTIAL)
				setShuffleMode (PlaybackOrder.SHUFFLE, getString (R.string.audio_shuffle_is_on));
			else
				setShuffleMode (PlaybackOrder.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (getRepeatMode ())
			{
				case OFF:
					setRepeatMode (RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode (RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode (RepeatMode.OFF, getString (R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		boolean processed = false;
		// onCreateItemContextMenu stores the track index as the item id and the action as the group id.
		// An id of -1 is not a track and goes to the superclass.
		int trackIndex = item.getItemId ();

		if (trackIndex != -1)
		{
			processed = true;
			int index = item.getGroupId ();
			switch (index)
			{
				case 1:		//ringtone
					if (showRingtoneItem)
					{
						// Write-settings access is checked before the storage permission. For
						// example, on Android M or later without that access, group 2 calls
						// requestWriteSettingsPermission(2, index), and onActivityResult resumes
						// the flow after the user returns.
						if (canWriteSettings ())
							requestPermissionAndSetTone (1, trackIndex);
						else
							requestWriteSettingsPermission (1, trackIndex);
					}
					break;

				case 2:		//notification
					if (showNotificationItem)
					{
						if (canWriteSettings ())
							requestPermissionAndSetTone (2, trackIndex);
						else
							requestWriteSettingsPermission (2, trackIndex);
					}
					break;

				case 3:		//alarm
					if (showAlarmItem)
					{
						if (canWriteSettings ())
							requestPermissionAndSetTone (3, trackIndex);
						else
							requestWriteSettingsPermission (3, trackIndex);
					}
					break;

				case 4:		//share
					if (showShareItem)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem (trackIndex);
							if (audioItem != null)
							{
								String text = describeTrack(audioItem);

								// When describeTrack yields nothing, the share text names the
								// activity title instead.
								if (text.length() == 0)
									text = getString(R.string.listening_to, ActivityTitleHelper.getTitle(this, accentColor));
								intent = new Intent (android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra (android.content.Intent.EXTRA_TEXT, text);
							}
							else
								Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null)
							startActivity (intent);
					}
					break;

				case 6:		//track info
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem (trackIndex);
						if (audioItem != null)
						{
							trackInfoItem = audioItem;
							// Dialog 3 is the progress dialog. onPrepareDialog starts the lookup
							// for trackInfoItem when it is shown.
							showDialog (3);
						}
					}
					break;
				}

				case 14:
				case 15:	//play
					playTrack(trackIndex);
					getAnalyticsEventName ();
					getActivityTitleForAnalytics ();
					Analytics.logEvent ("Audio", "Play", "Audio55648");
					break;

				case 19:	//del offline
				{
					// Uses the bound cache service when there is one. Otherwise it starts the
					// service with a DELETE intent carrying the uri.
					AudioCacheService cacheService = audioCacheService;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem (trackIndex);
						if (audioItem != null)
						{
							if (cacheService == null)
							{
								Intent intent = new Intent ("com.mivorio.dev378700.app439881.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class);
								intent.putExtra ("com.mivorio.dev378700.app439881.extra.FROM_URI", audioItem.uri);
								startService (intent);
							}
							else
								cacheService.deleteCached (audioItem.uri);
						}
					}
					break;
				}

				case 11:	//save offline
				{
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem (trackIndex);

						// Only downloadable items that are not live streams can be saved.
						if (audioItem != null && audioItem.isDownloadable () && !audioItem.type.isLiveStream ())
						{
							// Two separate RequestCodes.next values keep the play and the
							// playlist-load PendingIntents from overwriting each other.
							final int autoplayRequestCode = RequestCodes.next ();
							final Playlist playlistRef = playlist;
							final String title = audioItem.title;

							//Schedule play back at end of download
							Intent pendingAutoPlay = new Intent
							(
								"com.mivorio.dev378700.app439881.audio.action.PLAY",
								null, this, AudioService.class
							);
							pendingAutoPlay.putExtra ("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", trackIndex);
							pendingAutoPlay.putExtra ("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
							if (playlistRef != null)
								pendingAutoPlay.putExtra ("com.mivorio.dev378700.app439881.extra.PLAYLIST_ID", playlistRef.id);
							pendingAutoPlay.putExtra ("com.mivorio.dev378700.app439881.extra.PLAYLIST_MANAGER_PREFIX", Audio55648_PlaylistManager.getPrefix ());
							if (title != null && !title.isEmpty())
								pendingAutoPlay.putExtra("com.mivorio.dev378700.app439881.extra.TITLE", title);

							//Get Up to date playlist for autoplay
							Intent pendingPlaylistLoad = Audio55648_PlaylistManager.createLoadIntent (this, PLAYLIST_FILENAME);
							// Nests a PendingIntent that reloads the saved playlist file inside
							// the play intent.
							pendingAutoPlay.putExtra ("com.mivorio.dev378700.app439881.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService (this, RequestCodes.next (), pendingPlaylistLoad, 0));

							PendingIntent autoplayPendingIntent = PendingIntent.getService (this, autoplayRequestCode, pendingAutoPlay, 0);

							// The download is queued with the auto-play PendingIntent, either
							// directly on the bound cache service or through a DOWNLOAD intent
							// when unbound.
							if (autoplayPendingIntent != null)
							{
								if (audioCacheService != null)
									audioCacheService.download (audioItem.uri, false, true, autoplayPendingIntent);
								else
								{
									Intent downloadIntent = new Intent ("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD",
										null, getApplicationContext (), AudioCacheService.class);
									downloadIntent.putExtra ("com.mivorio.dev378700.app439881.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra ("com.mivorio.dev378700.app439881.extra.AUTOPLAY", true);
									downloadIntent.putExtra ("com.mivorio.dev378700.app439881.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
									startService (downloadIntent);
								}
								getAnalyticsEventName ();
								getActivityTitleForAnalytics ();
								Analytics.logEvent ("Audio", "Play", "Audio55648");
							}
							else
								Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show ();
						}
					}
					break;
				}

				case 12:	//queue for off line
				{
					AudioCacheService cacheService = audioCacheService;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem (trackIndex);

						if (audioItem != null && audioItem.isDownloadable () && !audioItem.type.isLiveStream ())
						{
							if (cacheService == null)
							{
								Intent intent = new Intent ("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD", null,
									getApplicationContext (), AudioCacheService.class);
								intent.putExtra ("com.mivorio.dev378700.app439881.extra.FROM_URI", audioItem.uri);
								// Unlike group 11, this only queues the download and sets no
								// auto-play intent.
								intent.putExtra ("com.mivorio.dev378700.app439881.extra.AUTOPLAY", false /* playImmediatelyAfterDownload */);
								startService (intent);
							}
							else
								cacheService.downloadFile (audioItem.uri);
						}
					}
					break;
				}

				case 13:	//cancel queue for off line
				{
					AudioCacheService cacheService = audioCacheService;
					// Cancelling needs the bound cache service and does nothing otherwise.
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem (trackIndex);

						if (audioItem != null)
							cacheService.cancelDownload (audioItem.uri);
					}
					break;
				}

				case 16:	//pause
					// Pause and stop act only when the clicked row is the current track of the
					// playlist the service holds.
					if (audioService != null && playlist != null && playlist.matches (audioService.getPlaylist ()) && playlist.isCurrentIndex (trackIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay (false);
						Intent pauseIntent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
						startService (pauseIntent);
					}
					break;

				case 17:	//stop
					if (audioService != null && playlist != null && playlist.matches (audioService.getPlaylist ()) && playlist.isCurrentIndex (trackIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay (false);
						Intent stopIntent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
						startService (stopIntent);
					}
					break;

				case 18:	//resume
					if (audioService != null && playlist != null)
					{
						boolean refresh = false;
						// For the current track, the service seeks to 0 and the cached progress
						// resets. For any other row, only the cached progress resets, which needs
						// the cache service.
						if (playlist.matches (audioService.getPlaylist ()) && playlist.isCurrentIndex (trackIndex))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay (false);
							audioService.seekTo (0);
							if (audioCacheService != null)
								audioCacheService.setItemProgress (playlist.getUri (trackIndex), 0);
							refresh = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress (playlist.getUri (trackIndex), 0);
							refresh = true;
						}
						if (refresh)
						{
							final RecyclerView.Adapter adapter = recyclerView.getAdapter ();
							if (adapter != null)
								adapter.notifyDataSetChanged ();
						}
					}
					break;

				default:
					processed = super.onContextItemSelected (item);
					break;
			}
		}
		else
			processed = super.onContextItemSelected (item);
		return processed;
	}

	/**
	 * True when a service is bound and its playlist matches this screen's, whether or not audio is
	 * actually playing.
	 */
	private boolean isCurrentPlaylistPlaying ()
	{
		if (audioService == null || playlist == null)
			return false;
		return playlist.matches (audioService.getPlaylist ());
	}


	/**
	 * The local list is reshuffled when shuffle is chosen. The service's list is reshuffled only
	 * when hasSameOrder reports a different order. The choice is committed synchronously under
	 * PLAYLIST_MODE.
	 */
	private void setShuffleMode (PlaybackOrder playbackOrder, String message)
	{
		Playlist localPlaylist = playlist;
		if (localPlaylist != null)
		{
			localPlaylist.playbackOrder = playbackOrder;
			if (playbackOrder == PlaybackOrder.SHUFFLE)
				localPlaylist.shuffle ();
		}
		Playlist serviceListRef = audioService != null ? audioService.getPlaylist () : null;
		if (serviceListRef != null)
		{
			serviceListRef.playbackOrder = playbackOrder;
			if (playbackOrder == PlaybackOrder.SHUFFLE && (localPlaylist != null ? !serviceListRef.hasSameOrder (localPlaylist) : true))
				serviceListRef.shuffle ();
		}
		updateShuffleIndicator (playbackOrder);
		SharedPreferences prefRef = getPrefs ();

		if (prefRef != null)
		{
			SharedPreferences.Editor editor = prefRef.edit ();
			if (editor != null)
			{
				editor.putString ("PLAYLIST_MODE", playbackOrder.name ());
				editor.commit ();
			}
		}
		if (message != null && message.length () > 0)
			showToast (message);
	}

	/**
	 * Applies the mode to the service and the local list, updates the indicator and commits
	 * REPEAT_MODE. A toast appears only for a non-empty message.
	 */
	private void setRepeatMode (RepeatMode repeatMode, String message)
	{
		AudioService serviceRef = audioService;

		if (serviceRef != null)
			serviceRef.setRepeatMode (repeatMode);

		Playlist localPlaylist = playlist;

		if (localPlaylist != null)
			localPlaylist.repeatMode = repeatMode;
		updateRepeatIndicator (repeatMode);
		SharedPreferences prefRef = getPrefs ();

		if (prefRef != null)
		{
			SharedPreferences.Editor editor = prefRef.edit ();
			if (editor != null)
			{
				editor.putString ("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length () > 0)
			showToast (message);
	}

	/**
	 * The preference read returns OFF when nothing is stored, so the playlist, service and OFF
	 * fallbacks apply only when getPrefs yields null.
	 */
	private RepeatMode getRepeatMode ()
	{
		RepeatMode mode = readSavedRepeatMode();

		if (mode == null)
		{
			Playlist localPlaylist = playlist;
			if (localPlaylist != null)
				mode = localPlaylist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode ();
			else
				mode = RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode: the stored value wins, and SEQUENTIAL is the default when
	 * nothing is stored.
	 */
	private PlaybackOrder getShuffleMode ()
	{
		PlaybackOrder mode = readSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.playbackOrder;
			else if (audioService != null)
				mode = audioService.getPlaybackOrder ();
			else
				mode = PlaybackOrder.SEQUENTIAL;
		}
		return mode;
	}

	private PlaybackOrder readSavedShuffleMode ()
	{
		SharedPreferences pref = getPrefs();
		// valueOf throws if the stored text is not a PlaybackOrder constant name.
		return pref != null ?
				PlaybackOrder.valueOf (pref.getString("PLAYLIST_MODE", PlaybackOrder.SEQUENTIAL.name()))
				: null;
	}

	private RepeatMode readSavedRepeatMode ()
	{
		SharedPreferences pref = getPrefs();
		return pref != null ?
				RepeatMode.valueOf (pref.getString("REPEAT_MODE", RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * SHUFFLE keeps the current icon with the primary tint. SEQUENTIAL resets the icon and uses
	 * the secondary tint, so the colour shows whether shuffle is on.
	 */
	private void updateShuffleIndicator (PlaybackOrder playbackOrder)
	{
		ImageButton button = (ImageButton) findViewById (R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (playbackOrder)
			{
				case SHUFFLE:
					color = primaryTint;
					break;
				case SEQUENTIAL:
					button.setImageDrawable (getResources ().getDrawable (R.drawable.ic_shuffle_black_24dp));
					color = secondaryTint;
					break;
				default:
					button.setImageDrawable (getResources ().getDrawable(R.drawable .ic_shuffle_black_24dp));
					button.setColorFilter (secondaryTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter (color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK end with the primary tint and OFF with the secondary. ONE_TRACK
	 * switches to the repeat-one icon. The final setColorFilter replaces any filter set inside a
	 * branch.
	 */
	private void updateRepeatIndicator (RepeatMode repeatMode)
	{
		ImageView view = (ImageView) findViewById (R.id.indicator_repeat);

		if (view != null)
		{
			int color;

			switch (repeatMode)
			{
				case ALL_TRACKS:
					view.setImageDrawable (getResources ().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter (ThemeUtils.getAttrColor (this, R.attr.colorPrimary));
					color = primaryTint;
					break;

				case ONE_TRACK:
					color = primaryTint;
					view.setImageDrawable (getResources ().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;

				case OFF:
					view.setImageDrawable (getResources ().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryTint;
					break;
				default:
					view.setImageDrawable (getResources ().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter (secondaryTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter (color, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		boolean processed = false;
		switch (item.getItemId ())
		{
			case R.id.refresh:
				// Saves the scroll position before expanding, because the refreshed list restores
				// it afterwards.
				saveListPosition ();
				expandPlaylist ();
				getAnalyticsEventName ();
				getActivityTitleForAnalytics ();
				Analytics.logEvent ("Audio", "Refresh", "Audio55648");
				processed = true;
				break;

			case R.id.goto_current_track:
			{
				{
					String message = getString (R.string.no_current_track);
					Toast.makeText (this, message, Toast.LENGTH_LONG).show ();
				}
				processed = true;
				break;
			}

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
					startService (stopIntent);
				}
				processed = true;
				break;

			case R.id.share:
			{
				String text = "";

				// With a track loaded in the service, the text is built from its now-playing
				// title, skipping the no_track text, plus the uri for remote items. Otherwise the
				// playlist's current item is described.
				if (audioService != null && audioService.hasTrack ())
				{
					String title = audioService.getNowPlayingText ();
					if (title != null && title.length () > 0 && !title.equals (getString (R.string.no_track)))
						text = getString (R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem ();
					if (audioItem != null && audioItem.isRemote ())
					{
						if (text.length () > 0)
							text += " ";
						text += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex () != -1)
				{
					text = describeTrack (playlist.getCurrentItem ());
				}

				if (text.length () == 0)
					text = getString (R.string.listening_to, ActivityTitleHelper.getTitle(this, accentColor));
				Intent intent = new Intent (android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra (android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);
				processed = true;
				break;
			}

			// The shuffle entries leave processed false, so the superclass also receives them.
			case R.id.shuffle_mode_on:
				setShuffleMode (PlaybackOrder.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode (PlaybackOrder.SEQUENTIAL, null);
				break;

			// Repeat entries act only when a playlist exists; otherwise they fall through to the
			// superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;

		}
		return processed || super.onOptionsItemSelected (item);
	}

	@Override
	public final void onItemClick (int trackIndex)
	{
		// Negative indices, such as a row no longer bound to the adapter, are ignored.
		if (trackIndex < 0)
			return;

		playTrack(trackIndex);
		getAnalyticsEventName ();
		getActivityTitleForAnalytics ();
		Analytics.logEvent ("Audio", "Play", "Audio55648");
	}

	/**
	 * Each entry stores the track index as its item id and the action as its group id, the layout
	 * onContextItemSelected decodes. The ringtone entry is left out on devices without a phone.
	 */
	@Override
	public final void onCreateItemContextMenu (ContextMenu menu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem audioItem = playlist.getItem (trackIndex);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (showRingtoneItem && hasPhoneService ())
				menu.add (1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			if (showNotificationItem)
				menu.add (2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			if (showAlarmItem)
				menu.add (3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (showShareItem)
				menu.add (4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Publishes the playlist through setCurrentPlaylist before starting the SAVE intent, which
	 * carries only the file name.
	 */
	private void savePlaylist ()
	{
		Intent serviceIntent = new Intent ("com.mivorio.dev378700.app439881.Audio55648.PlaylistManager.action.SAVE", null, this, Audio55648_PlaylistManager.class);
		serviceIntent.putExtra ("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio55648_PlaylistManager.setCurrentPlaylist (playlist);
		startService (serviceIntent);
	}

	/**
	 * Publishes a seed list, built with the key and current modes, then starts EXPAND with the
	 * four resource-array ids and a request to save after expanding. The result comes back as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist ()
	{
		Intent serviceIntent =  new Intent ("com.mivorio.dev378700.app439881.Audio55648.PlaylistManager.action.EXPAND", null, getApplicationContext (), Audio55648_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander (this);
		expander.key = KEY;
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.playbackOrder = getShuffleMode ();
		expander.repeatMode = getRepeatMode ();
		expander.ownerClassName = getClass ().getName ();
		Audio55648_PlaylistManager.setCurrentPlaylist (expander.build ());

		serviceIntent.putExtra ("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio55648_track_files);
		serviceIntent.putExtra ("com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio55648_track_titles);
		serviceIntent.putExtra ("com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio55648_track_descriptions);
		serviceIntent.putExtra ("com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio55648_track_types);
		serviceIntent.putExtra ("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra ("com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService (serviceIntent);

		startRefreshAnimation ();
	}

	/**
	 * Without a menu item yet, this only sets progressWhenReady so onCreateOptionsMenu can start
	 * the animation later.
	 */
	private void startRefreshAnimation ()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView (refreshMenuItem);
		progressWhenReady = refreshMenuItem == null;
	}

	/**
	 * Also clears progressWhenReady, so a menu built afterwards does not restart the animation.
	 */
	private void stopRefreshAnimation ()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView (refreshMenuItem);
		progressWhenReady = false;
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent intent)
	{
		// 50 is the request code used by requestWriteSettingsPermission. The tone flow resumes
		// only if access was granted and a request is still pending.
		if (requestCode == 50)	//write settings
		{
			if (canWriteSettings ())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestPermissionAndSetTone (pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult (requestCode, resultCode, intent);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, in the activity's private
	 * preferences, which differ from the shared file used by getPrefs. The player state and
	 * current index are added when a playlist exists.
	 */
	private void saveListPosition ()
	{
		if (layoutManager != null)
		{
			int saveSelection = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (saveSelection == RecyclerView.NO_POSITION)
				saveSelection = 0;
			SharedPreferences pref = getPreferences (Context.MODE_PRIVATE);
			if (pref != null)
			{
				SharedPreferences.Editor editor = pref.edit ();
				if (editor != null)
				{
					editor.putInt ("listIndex", saveSelection);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt ("currentTrack", playlist.getCurrentIndex ());
					}
					editor.commit ();
				}
			}
		}
	}

	/**
	 * Shared preference file holding PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPrefs ()
	{
		return getSharedPreferences ("com.mivorio.dev378700.app439881.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Scrolls back to the row saved by saveListPosition, defaulting to row 0.
	 */
	private void restoreListPosition ()
	{
		SharedPreferences pref = getPreferences (Context.MODE_PRIVATE);

		if (pref != null)
		{
			int oldIndex = pref.getInt ("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition (oldIndex);
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// An expanded status triggers a fresh expansion, and a saved status reloads with a 24-hour
		// maximum age. Any other status does nothing.
		if (playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Audio55648_PlaylistManager.readStatus (this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist ();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist (86400000L);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType (this);
		// Binds to the playback service unless a binding is already live or requested. onStop
		// clears both flags.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev378700.app439881.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
			bindService (intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound takes bindService's return value at once rather than waiting for the
		// connection callback.
		if (!cacheBound)
			cacheBound = bindService (new Intent ("com.mivorio.dev378700.app439881.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is created and registered only when absent, so repeated onStart calls do
		// not register twice. onStop unregisters and nulls them.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter ("com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED");
			filter.addAction ("com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction ("com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED");
			filter.addAction ("com.mivorio.dev378700.app439881.broadcast.TRACK_CHANGED");
			filter.addAction ("com.mivorio.dev378700.app439881.broadcast.ERROR");

			filter.addCategory (Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver ();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter ("com.mivorio.dev378700.app439881.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction ("com.mivorio.dev378700.app439881.AudioCache.broadcast.DOWNLOADED");
			filter.addAction ("com.mivorio.dev378700.app439881.AudioCache.broadcast.DELETED");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver ();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter ("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_SET");
			filter.addAction ("com.mivorio.dev378700.app439881.SetRingtoneService.ERROR");

			filter.addCategory (Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver ();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter ("com.mivorio.dev378700.app439881.Audio55648.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction ("com.mivorio.dev378700.app439881.Audio55648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction ("com.mivorio.dev378700.app439881.Audio55648.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction ("com.mivorio.dev378700.app439881.Audio55648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction ("com.mivorio.dev378700.app439881.Audio55648.PlaylistManager.broadcast.ERROR");

			filter.addCategory (Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver ();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Until the service connects, this shows the idle, disabled controls.
		updatePlaybackUi();
	}

	@Override
	public void onStop ()
	{
		super.onStop ();

		// An expandable list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio55648_PlaylistManager.isSaving (this))
			savePlaylist ();
		// The cache task reads activity fields from its background thread, so it is cancelled
		// before the services are unbound.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds even when only a request was made, because bindService was already called for
		// it.
		if (serviceBound || bindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Nulling the cached views makes the next start look them up again and stops
		// progressUpdater from rescheduling.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation ();
	}

	@Override
	public void onDestroy ()
	{
		// Cancels any running info lookup so it does not post results for a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel (true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (titleBlinker != null)
			titleBlinker.stop ();
		super.onDestroy ();
	}

	@Override
	protected void onUserLeaveHint ()
	{
	}

	@Override
	protected Dialog onCreateDialog (int id)
	{
		Dialog dialog;
		// Dialog 2 shows track information and dialog 3 is an indeterminate progress dialog.
		// Cancelling dialog 3 cancels the lookup and removes the dialog so it is rebuilt next
		// time.
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from (this).inflate (R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder (this)
					.setCancelable (true)
					.setView (trackInfoView)
					.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener ()
					{
						@Override
						public void onClick (DialogInterface dialogInterface, int i)
						{
							// Clearing the flag keeps a later recreation from reopening the
							// dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener (new DialogInterface.OnCancelListener ()
					{
						@Override
						public void onCancel (DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create ();
				break;

			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog (this);
				dialog = progressDialog;
				progressDialog.setMessage (getString (R.string.getting_track_info));
				progressDialog.setIndeterminate (true);
				progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener ()
				{
					@Override
					public void onCancel (DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel (true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog (3);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog (id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		super.onPrepareDialog (id, dialog);

		if (id == 2)
		{
			// Each section, with its heading, divider and text, is shown only when its value is
			// non-empty. A missing title shows track_has_no_title instead.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView) trackInfoView.findViewById (R.id.title_text);
				if (titleView != null)
					titleView.setText (trackInfoTitle != null && trackInfoTitle.length () > 0 ? trackInfoTitle : getString (R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById (R.id.artist_heading);
				View artistLine = trackInfoView.findViewById (R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById (R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length () > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility (View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility (View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText (trackInfoArtist);
						artistText.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility (View.GONE);
					if (artistLine != null)
						artistLine.setVisibility (View.GONE);
					if (artistText != null)
						artistText.setVisibility (View.GONE);
				}

				View albumHeading = trackInfoView.findViewById (R.id.album_heading);
				View albumLine = trackInfoView.findViewById (R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById (R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length () > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility (View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility (View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText (trackInfoAlbum);
						albumText.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility (View.GONE);
					if (albumLine != null)
						albumLine.setVisibility (View.GONE);
					if (albumText != null)
						albumText.setVisibility (View.GONE);
				}

				View yearHeading = trackInfoView.findViewById (R.id.year_heading);
				View yearLine = trackInfoView.findViewById (R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById (R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length () > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility (View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility (View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText (trackInfoYear);
						yearText.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility (View.GONE);
					if (yearLine != null)
						yearLine.setVisibility (View.GONE);
					if (yearText != null)
						yearText.setVisibility (View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById (R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById (R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length () > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility (View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility (View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText (trackInfoShoutcast);
						shoutcastText.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility (View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility (View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility (View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById (R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById (R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById (R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length () > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility (View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility (View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText (trackInfoDescription);
						descriptionText.setVisibility (View.VISIBLE);
						// Restore the scroll position once the layout is done
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById (R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll offset is applied after layout, since scrolling before
							// the text is measured would have no effect.
							scrollView.post (new Runnable ()
							{
								@Override
								public void run ()
								{
									scrollView.scrollTo (0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility (View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility (View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility (View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null)
			{
				// Live streams are queried remotely only when their uri differs from lastBadHtml.
				// Otherwise empty info is shown at once.
				if (audioItem.type.isLiveStream ())
				{
					if (isNewBadHtml (audioItem.uri))
					{
						trackInfoItem = audioItem;
						RemoteInfoTask task = new RemoteInfoTask (new Audio55648TrackInfoListener (this, audioItem));
						trackInfoTask = task;
						task.execute (new String[] {audioItem.uri});
						return;
					}
					showTrackInfo (audioItem, TrackInfo2.empty ());
					return;
				}
				trackInfoItem = audioItem;
				TrackInfoCallback listener = new Audio55648TrackInfoCallback (this, audioItem);
				// Assets are opened as a file descriptor under the playlist folder. For example,
				// folder "audio" and uri "a.mp3" give "audio/a.mp3", and an empty or null folder
				// uses the uri alone.
				if (audioItem.isAsset ())
				{
					AssetInfoTask task = new AssetInfoTask (listener);
					trackInfoTask = task;
					try
					{
						String fileName = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals (folder) ? folder + "/" + fileName : fileName;
						task.execute (new AssetFileDescriptor[] {getAssets ().openFd (path)});
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the task fields are cleared and the info
						// is shown through a posted runnable instead.
						e.printStackTrace ();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null)
						{
							handler.post (new Audio55648ShowTrackInfoRunnable (this, audioItem));
						}
					}
					return;
				}
				LocalInfoTask task = new LocalInfoTask (listener);
				trackInfoTask = task;
				task.execute (new String[] {audioItem.uri});
				return;
			}
			// With no item to look up, an error runnable is posted.
			if (handler != null)
			{
				handler.post (new Audio55648TrackInfoErrorRunnable (this));
			}
		}
	}

	//Keeps the cache states of the playlist's items in step with the player and the stored files
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute. doInBackground reads the activity's playlist and services
		 * through it from the background thread.
		 */
		Audio55648 activity;

		@Override
		protected Object doInBackground (Object[] params)
		{
			boolean processed = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;

			if (playlist != null && activity.audioCacheService != null)
			{
				// When keepOffline is false, fileExists is false below. Every kept item is then
				// unmarked, and downloaded items are reset to NONE.
				boolean keepOffline = NetworkUtils.isCacheEnabled();
				boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();
				if (audioService != null)
				{
					AudioItem currentItem;
					// For another playlist, the items are compared with AudioItem.empty() and the
					// current-track branches below are skipped.
					boolean isCurrentList = playlist.matches (audioService.getPlaylist ());
					if (isCurrentList)
					{
						currentItem = audioService.getCurrentItem ();
					}
					else
					{
						currentItem = AudioItem.empty ();
					}
					int count = playlist.size ();
					for (int i = 0; i < count && !isCancelled (); ++i)
					{
						AudioItem audioItem = playlist.getItem (i);

						if (audioItem != null)
						{
							String audioUri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs (currentItem);
							if (activity.audioCacheService.hasItem (audioUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem (audioUri);

								// A kept item whose file is gone loses its keep mark.
								if (cacheItem.keep)
								{
									// test if the file still exists
									boolean fileExists = keepOffline && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length () > 0 && new File (activity.audioCacheService.getFilePath (audioUri)).exists ();
									if (!fileExists)
									{
										// file does not exist, so mark as not keep
										activity.audioCacheService.setItemKeep (audioUri, false);
										processed = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									boolean fileExists = keepOffline && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length () > 0 && new File (activity.audioCacheService.getFilePath (audioUri)).exists ();
									// file has been downloaded, but not marked as Keep
									if (fileExists)
										activity.audioCacheService.setItemKeep (audioUri, true);
									else
										activity.audioCacheService.setItemState (audioUri, CacheState.NONE);	//file not there anymore
									processed = true;
								}
								CacheState cacheState = cacheItem.state;

								// With auto-download on, queued downloadable items that are not
								// live streams start downloading. Otherwise a stale PLAYING or
								// STREAMING state on any track that is not current becomes
								// STOPPED.
								if (autoDownload && cacheState == CacheState.QUEUED)
								{
									if (audioItem.isDownloadable () && !audioItem.type.isLiveStream ())
										activity.audioCacheService.downloadFile (audioItem.uri);
								}
								else
								{
									if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!isCurrentList || !isCurrentTrack))
									{
										activity.audioCacheService.setItemState (audioUri, CacheState.STOPPED);
										processed = true;
									}
								}
							}
							// The current track's cache state mirrors the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (isCurrentList && isCurrentTrack)
							{
								if (audioService.isPlaying ())
								{
									if (audioService.isStreaming ())
										activity.audioCacheService.setItemState (audioUri, CacheState.STREAMING);
									else
										activity.audioCacheService.setItemState (audioUri, CacheState.PLAYING);
									processed = true;
								}
								else if (audioService.isPaused ())
								{
									activity.audioCacheService.setItemState (audioUri, CacheState.PAUSED);
									processed = true;
								}
							}
						}
					}
				}
				else	//Initialise
				{
					int count = playlist.size ();
					for (int i = 0; i < count && !isCancelled (); ++i)
					{
						AudioItem audioItem = playlist.getItem (i);

						if (audioItem != null)
						{
							String audioUri = audioItem.uri;
							if (activity.audioCacheService.hasItem(audioUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
								boolean fileExists = keepOffline && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length () > 0 && new File (activity.audioCacheService.getFilePath (audioUri)).exists ();
								if (cacheItem.keep)
								{
									if (fileExists)
										continue;
									// file does not exist, so mark as not keep
									activity.audioCacheService.setItemKeep (audioUri, false);
								}
								else
								{
									if (cacheItem.state != CacheState.DOWNLOADED)
										continue;
									// file has been downloaded, but not marked as Keep
									if (fileExists)
										activity.audioCacheService.setItemKeep (audioUri, true);
									else
										activity.audioCacheService.setItemState (audioUri, CacheState.NONE);	//file not there anymore
								}
								processed = true;
							}
						}
					}
				}
			}

			// True when any cache state changed; onPostExecute then refreshes the list.
			return processed;
		}

		@Override
		protected void onPostExecute (Object result)
		{
			boolean processed = (Boolean) result;

			if (!isCancelled ())
			{
				// The refresh is skipped if the task was cancelled or nothing changed.
				if (processed && activity.recyclerView != null)
				{
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled ()
		{

		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml. This method does not update
	 * lastBadHtml.
	 */
	private boolean isNewBadHtml (String html)
	{
		boolean answer = html != null && !html.equals (lastBadHtml);
		return answer;
	}


	/**
	 * Clears the lookup fields immediately, then on the main thread removes progress dialog 3,
	 * fills the trackInfo fields and shows dialog 2. The posted step lets callers on other threads
	 * use this method.
	 */
	void showTrackInfo (final AudioItem item, final TrackInfo2 data)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post (new Runnable()
			{
				@Override
				public void run ()
				{
					removeDialog (3);
					String shoutcast;
					// Compared by reference with TrackInfo2.empty(). With real data, the title
					// becomes the item title, two line separators and the song title, and the
					// second block lists status, listeners, peak, maximum and bitrate, one per
					// line.
					if (data != null && data != TrackInfo2.empty())
					{
						String nl = System.getProperty ("line.separator");
						trackInfoTitle = data.getSongTitle ().length () > 0 ? item.title + nl + nl + data.getSongTitle () : item.title;
						shoutcast = getString (data.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
							+ getString (R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + nl
							+ getString (R.string.metadata_peak_listeners, data.peakListeners) + nl
							+ getString (R.string.metadata_max_listeners, data.maxListeners) + nl
							+ getString (R.string.metadata_bitrate, data.bitrate)
						;
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared on each display, while the description
					// comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog (2);
					isNewBadHtml (item.uri);
				}
			});
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Cache file name passed to setCurrentFile when the cache service connects.
	 */
	final String CACHE_FILENAME = "audio_cache.dat";

	@Override
	protected String getActivityTitleForAnalytics ()
	{
		final String title = getString (R.string.Audio55648_activity_title);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics ()
	{
		final String type = "Audio";
		return type;
	}
}
