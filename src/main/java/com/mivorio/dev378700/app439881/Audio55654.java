/*
 * Shows one fixed audio playlist with controls that drive a bound AudioService through play,
 * pause, stop, previous and next intents, while a bound AudioCacheService tracks downloads. The
 * playlist is built directly from the Audio55654 track arrays or, when they need expanding, loaded
 * or expanded by Audio55654_PlaylistManager, whose broadcasts PlaylistManagerReceiver applies.
 * Shuffle and repeat modes live in shared preferences and are copied to the local and service
 * playlists. Bindings and receivers start in onStart and end in onStop. Dialog 3 starts a
 * track-info lookup whose result showTrackInfo puts into dialog 2.
 */
package com.mivorio.dev378700.app439881;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.text.format.DateUtils;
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

import java.io.File;
import java.io.IOException;

public class Audio55654 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// statics
	private static boolean firstLaunch = true;
	/**
	 * Shared by all instances and read only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

	/**
	 * Title resource id, -1 until onCreate asks ActivityTitleHelper for it; the share actions fall
	 * back to the matching title when no track text is available.
	 */
	int themeId = -1;

	/**
	 * The running track-info lookup started by onPrepareDialog(3); showTrackInfo and the dialog-3
	 * cancel listener set it back to null, and onDestroy cancels it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * These texts are rendered by onPrepareDialog(2); a null or empty value hides that section of
	 * the dialog, and all of them are saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of dialog 2's scroll view: read in onSaveInstanceState while the dialog shows,
	 * reapplied through a posted scrollTo, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;

	/**
	 * Set before showDialog(3) and saved as a parcelable, so a recreated activity knows a lookup
	 * was under way and loads the playlist with age 0.
	 */
	AudioItem trackItem; // track whose info is being fetched
	/**
	 * isNewHtml compares a live stream's uri with this value; on a match dialog 3 skips the remote
	 * lookup and shows empty info. It is kept across recreation under the LastBad7Html key.
	 */
	volatile String lastBadHtml;

	/**
	 * Created in onCreate, before onStart registers the four receivers on it and onStop
	 * unregisters them.
	 */
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private LoadCacheTask cacheTask;

	/**
	 * True while dialog 2 is up; its OK button and its cancel listener clear it. A true value
	 * restored in onCreate makes the playlist load with age 0.
	 */
	boolean showingTrackInfo;
	/**
	 * The ringtone action (1 ringtone, 2 notification, 3 alarm) and the track index waiting on a
	 * permission, both -1 when nothing waits; they carry the request across the write-settings
	 * screen and the storage permission prompt.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackPosition = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Inflated by onCreateDialog(2), filled by onPrepareDialog(2), and read by onSaveInstanceState
	 * for the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The list the adapter shows; onServiceConnected may swap in the service's own instance when
	 * the two match, and the playlist-manager broadcasts replace it with a loaded or expanded one.
	 */
	private Playlist playlist;
	private CacheListener pendingInfoRequest;
	/**
	 * The last text given to setTrackTitle, kept even when no view exists; several checks compare
	 * it with the no_track string before replacing the title.
	 */
	private String statusText;
	/**
	 * Reused by showToast, which only swaps its text, so a second message replaces the first
	 * instead of queuing behind it.
	 */
	private Toast toast = null;

	// translucent white until the toolbar theme supplies the colors
	private int primaryColor = 0xDFFFFFFF, secondaryColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * bindingInProgress is set as soon as bindService is called, before the connection arrives, so
	 * onStart does not bind twice and onStop still unbinds a bind that has not connected yet.
	 */
	private boolean serviceBound = false, bindingInProgress = false;
	/**
	 * All start true; each gates one context-menu entry and its handler in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareInListEnabled = true;
	private boolean shareInActionBar = true;
	/**
	 * playlistExpandable chooses between loading and building in onCreate and drives the reload in
	 * onRestart and the save in onStop. autoPlayPending asks for track 0 to start once per fresh
	 * launch. blinkOn is the visibility the blinker sets next.
	 */
	private boolean playlistExpandable, autoPlayPending, retainingInstance, blinkOn;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	protected RecyclerView trackList;
	private MenuItem refreshMenuItem;
	/**
	 * refreshNeeded keeps the refresh menu item; refreshSpinning records a spin requested before
	 * that item existed, for onCreateOptionsMenu to replay.
	 */
	private boolean refreshNeeded, refreshSpinning;

	/**
	 * Made while the activity is constructed on the UI thread, so it posts to that thread's
	 * looper; track-info results reach the dialogs through it.
	 */
	private final Handler uiHandler = new Handler();

	// ui fields
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;
	protected LinearLayoutManager listLayoutManager;

	/**
	 * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh create; -1
	 * means none. Whichever of onServiceConnected and refreshList first has both a service and a
	 * playlist consumes it.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Display rotation captured once in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Connection to AudioService; on connect it reconciles the two playlists, runs the one-time
	 * autoplay and redraws controls and mode icons.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{ 
			// The binder exposes the service through serviceRef; get() may give null, which the
			// checks below allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			serviceBound = true;

			updatePlaybackViews();

			// A service that is paused on this list makes the current time blink, as the Paused
			// broadcast does.
			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					startStatusBlink();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service holding no tracks takes this playlist, set to position 0 with autoplay
				// off, and nothing starts yet.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					playlist = servicePlaylist;

					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// An explicit track index from the launch intent wins over the generic autoplay of
				// track 0. Both flags are cleared so playback starts once per launch, not again on
				// each rebind. As in refreshList, playback starts only when the service is stopped,
				// or paused on a different list.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && playlist.matches(audioService.getPlaylist()) == false);

				if (autoPlayTrackIndex >= 0)
				{
					if (mayAutoPlay)
						playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (mayAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}

			// Redrawn now because getShuffleMode and getRepeatMode can fall back to the service's
			// values.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheBound = true;

			// configure cache files
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audio55654_cache.dat");

			// The cache task starts only now, since it returns at once without a cache service.
			cacheTask = new LoadCacheTask();
			cacheTask.activity = Audio55654.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// A pending info request belongs to the cache service, so it is dropped with it.
			pendingInfoRequest = null;
		}
	};

	// basic UI utilities
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and switches on which; the separate cancel listener
		// covers back or outside dismissal, which fires neither button.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Stores the pending action first so that onActivityResult(50) can continue with
	 * requestStoragePermission once the system write-settings screen returns; declining or
	 * cancelling the prompt clears it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackPosition)
	{
		pendingRequestCode = requestCode;
		pendingTrackPosition = trackPosition;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the write-settings page for this app's own package.
						intent.setData(Uri.parse("package:com.mivorio.dev378700.app439881"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
						break;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		});
	}

	/**
	 * True only in the MEDIA_MOUNTED state; a read-only mount counts as unavailable.
	 */
	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Below Android M there is no runtime grant for system settings, so writing is taken as
	 * allowed.
	 */
	@SuppressLint("NewApi")
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE means none, which
	 * hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasCellularRadio()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Null or empty text is ignored.
	 */
	private void showToast(String sMessage)
	{
		if (sMessage != null && sMessage.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(sMessage);
				toast.show();
			}
		}
	}

	/**
	 * If the menu has not been created yet, the request is remembered in refreshSpinning and
	 * replayed by onCreateOptionsMenu.
	 */
	private void startRefreshSpin()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else
			refreshSpinning = true;
	}

	/**
	 * Clears the replay flag even when no menu item exists, so a later menu creation does not
	 * start spinning again.
	 */
	private void stopRefreshSpin()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		refreshSpinning = false;
	}

	// hands the newly loaded playlist to the audio service, keeping the current track if possible
	private void applyLoadedPlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist. Callers have already stored
		// newPlaylist in the playlist field, so the identity test below compares the service's
		// list with the new one.
		if (audioService == null || newPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			Playlist.verifyState();

			// When the service holds a different object: a list that does not match the new one
			// returns early, leaving the service on its own list, while a matching one hands its
			// current track over to the new list.
			if (servicePlaylist.isIdenticalTo(playlist) == false)
			{
				if (servicePlaylist.matches(newPlaylist) == false)
					return;

				int index = servicePlaylist.getCurrentIndex();

				// The service list's index is trusted only when it points at the service's current
				// item; otherwise the current item is looked up in the new list, first as an item
				// and then by uri, or the index becomes -1 when there is no current item.
				if (index == -1 || AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false)
				{
					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null)
					{
						index = newPlaylist.indexOf(currentItem);

						if (index == -1)
							index = newPlaylist.indexOf(currentItem.uri);
					}
					else
					{
						index = -1;
					}
				}

				// An index of -1 or out of range leaves the new list's own current index in place.
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}

			// The new list takes the service's playback state so its rows can show it.
			newPlaylist.playerState = audioService.getPlaybackState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Creates the adapter on first use and otherwise rebinds it to the playlist field, restores
	 * the saved scroll position, then runs the one-time autoplay under the same rule as
	 * onServiceConnected.
	 */
	private void refreshList()
	{
		if (trackList == null)
			return;

		if (trackList.getAdapter() == null)
		{
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio55654));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				// Example: a service paused on this same list keeps its paused track; one paused
				// on another list, or stopped, starts the chosen track.
				if (audioService.isStopped() || (audioService.isPaused() && samePlaylist == false))
					playTrack(autoPlayTrackIndex);

				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && samePlaylist == false))
					playTrack(0);

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Preference file holding PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPlayerPrefs()
	{
		return getSharedPreferences("com.mivorio.dev378700.app439881.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * An unset key gives SEQUENTIAL; a stored name outside the enum makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.PlaybackOrder loadShuffleMode()
	{
		SharedPreferences prefs = getPlayerPrefs();

		if (prefs != null)
		{
			String name = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());

			return Playlist.PlaybackOrder.valueOf(name);
		}

		return null;
	}

	/**
	 * The fallback chain (local playlist, then service, then SEQUENTIAL) applies only when
	 * loadShuffleMode returns null.
	 */
	private Playlist.PlaybackOrder getShuffleMode()
	{
		Playlist.PlaybackOrder mode = loadShuffleMode();

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.playbackOrder;
			else if (audioService != null)
				mode = audioService.getPlaybackOrder();
			else
				mode = Playlist.PlaybackOrder.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * An unset key gives OFF; an unknown stored name makes valueOf throw.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getPlayerPrefs();

		if (prefs != null)
		{
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

			return Playlist.RepeatMode.valueOf(name);
		}

		return null;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadRepeatMode();

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any other mode reset
	 * the shuffle drawable in the secondary tint.
	 */
	private void updateShuffleIcon(Playlist.PlaybackOrder mode)
	{
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleView != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist, the service's playlist, the icon and the
	 * preferences, in that order; the toast appears only for non-empty text.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder mode, String sToastMessage)
	{
		Playlist currentServicePlaylist = null;

		if (playlist != null)
		{
			playlist.playbackOrder = mode;

			// The local list is reshuffled on every switch to SHUFFLE, even when it was already
			// shuffling.
			if (mode == Playlist.PlaybackOrder.SHUFFLE)
				playlist.shuffle();
		}

		if (audioService != null)
			currentServicePlaylist = audioService.getPlaylist();

		if (currentServicePlaylist != null)
		{
			currentServicePlaylist.playbackOrder = mode;

			// update the service's copy of the playlist
			if (mode == Playlist.PlaybackOrder.SHUFFLE)
			{
				// if there is no local playlist or the tracks are not the same, re-shuffle
				boolean shuffle = playlist != null ? (currentServicePlaylist.hasSameOrder(playlist) == false) : true;

				// When the service holds this same list in the same order, such as the instance
				// adopted in onServiceConnected, it is not shuffled a second time; otherwise it
				// gets its own shuffle.
				if (shuffle)
					currentServicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		// persist user preference
		SharedPreferences prefs = getPlayerPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next getShuffleMode reads the new value.
				editor.commit();
			}
		}

		if (sToastMessage != null && sToastMessage.length() > 0)
			showToast(sToastMessage);
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the repeat drawable, both tinted
	 * primary; OFF and anything else use the repeat drawable tinted secondary.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{	
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatView != null)
		{	
			switch (mode)
			{
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the service first, then the local list, the icon and the stored preference; unlike
	 * shuffle, no reordering is involved.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String sToastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPlayerPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (sToastMessage != null && sToastMessage.length() > 0)
			showToast(sToastMessage);
	}

	/**
	 * Redraws both mode icons from the effective modes.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	// basic UI operations

	private void resetStatusBlink()
	{
		// Stopping may leave the time hidden mid-blink, so it is made visible again; without a
		// time view the blinker is not stopped.
		if (statusBlinker != null && currentTimeView != null)
		{
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startStatusBlink()
	{
		if (statusBlinker != null)
			statusBlinker.start();
	}

	/**
	 * Zeroes the seek bar, finding it again if onStop dropped it, and shows 0:00.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	/**
	 * Re-reads the seek bar each time, since onStop drops it. When the service is on this playlist
	 * the bar is enabled, filled from the service and wired for seeking; otherwise everything
	 * resets to no_track with a disabled bar and the rows are redrawn.
	 */
	private void updatePlaybackViews()
	{
		// update seek bar
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// connect seek bar to player
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				// update seek bar with service values, if available
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The service's text replaces the title only when none is known or it reads
					// no_track, so an error message already shown stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int currentPosition = audioService.getCurrentPosition();
					String sTime = "0:00";

					// -1 means the position is unknown; the bar goes to 0 and the time shows 0:00.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						sTime = TimeFormatter.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
					}

					setCurrentTimeText(sTime);

					int duration = audioService.getDuration();

					sTime = "0:00";

					if (duration != -1)
						sTime = TimeFormatter.format(duration);

					setTotalTimeText(sTime);

					// Starts the once-a-second seekUpdater loop, which reposts itself for as long
					// as the service plays.
					if (audioService.isPlaying())
						seekBar.postDelayed(seekUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// set seek bar listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// fromUser skips the setProgress calls made by the updater and the
						// broadcasts; a drag seeks only while the service is on this list but
						// always updates the time text.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);

							String sTime = TimeFormatter.format(progress);

							setCurrentTimeText(sTime);
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetStatusBlink();

				// Rows are redrawn so they match the reset controls.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Finds and caches the view on first use; when the layout lacks it the text is simply not
	 * shown.
	 */
	private void setCurrentTimeText(String sText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(sText);
	}

	private void setTotalTimeText(String sTime)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(sTime);
	}

	/**
	 * statusText is updated before the view lookup, so it holds the text even when the view is
	 * missing.
	 */
	private void setTrackTitle(String sTitle)
	{
		statusText = sTitle;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(sTitle);
	}

	/**
	 * Builds the text shared for one track. Example: title Song, artist A, no album, year 1999,
	 * local file gives listening_to with "Song (A, 1999)". With no title the uri alone is used;
	 * with neither title nor uri the result is an empty string rather than listening_to with a
	 * blank.
	 */
	private String describeTrack(AudioItem track)
	{
		String sDescription = "";

		if (track != null)
		{
			String sPath;
			String sTitle = track.title;

			if (sTitle == null || sTitle.length() <= 0)
			{
				sPath = track.uri;

				if (sPath != null && sPath.length() > 0)
					sDescription = track.uri;
			}
			else
			{
				boolean hasArtist, hasAlbum, hasYear;
				String sArtist = track.artist;
				String sAlbum = track.album;
				String sYear = track.year;

				hasArtist = (sArtist != null && sArtist.length() > 0);
				hasAlbum = (sAlbum != null && sAlbum.length() > 0);
				hasYear = (sYear != null && sYear.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					String s = sTitle + " ";

					s += "(";

					if (hasArtist)
					{
						s += sArtist;

						if (hasAlbum)
							s += ", " + sAlbum;

						if (hasYear)
							s += ", " + sYear;
					}
					else if (hasAlbum)
					{
						s += sAlbum;

						if (hasYear)
							s += ", " + sYear;
					}
					else if (hasYear)
					{
						s += sYear;
					}

					s += ")";

					sTitle = s;
				}

				// Remote tracks always carry their uri, after a space, so the shared text points
				// at the stream.
				if (track.isRemote())
				{
					if (sTitle.length() > 0)
						sTitle += " ";

					sTitle += track.uri;
				}

				sDescription = sTitle;
			}
		}

		return sDescription.length() > 0 ? getString(R.string.listening_to, sDescription) : "";
	}

	/**
	 * Exactly one of play and pause is visible; play shows unless the service is playing and on
	 * this list.
	 */
	private void updatePlayPauseButtons(boolean bPlaying)
	{
		final boolean bButtonPlayActive = !bPlaying || (isPlayingThisPlaylist() == false);

		// music controls
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (bButtonPlayActive)
				playButton.setVisibility(View.VISIBLE);
			else
				playButton.setVisibility(View.GONE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (bButtonPlayActive)
				pauseButton.setVisibility(View.GONE);
			else
				pauseButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True when the service's playlist matches this one, whether or not audio is actually playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Needs the cache service bound as well as a non-empty path to an existing file.
	 */
	private boolean isCachedFilePresent(String filename)
	{
		return audioCacheService != null && filename != null && filename.length() > 0 && new File(filename).exists();
	}

	/**
	 * Refreshes the bar and time every 1000 ms while the service plays, then stops reposting; it
	 * returns quietly once onStop has dropped the seek bar.
	 */
	private Runnable seekUpdater = new Runnable() {

		@Override
		public void run()
		{
			if (audioService == null || seekBar == null)
				return;

			int position = audioService.getCurrentPosition();

			if (position != -1)
			{
				seekBar.setProgress(position);

				String sTime = TimeFormatter.format(position);

				setCurrentTimeText(sTime);
			}
			else
			{
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			if(audioService.isPlaying())
				seekBar.postDelayed(seekUpdater, 1000); // repeat in one second
		}
	};

	/**
	 * Toggles the current-time view between visible and invisible on each tick; started while
	 * paused, stopped by resetStatusBlink and onDestroy.
	 */
	private Blinker statusBlinker = new Blinker(new Runnable() {

		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * The playlist is handed over through Audio55654_PlaylistManager.setCurrentPlaylist because
	 * the SAVE intent carries only the file name.
	 */
	private void savePlaylist()
	{	
		Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55654.PlaylistManager.action.SAVE", null, this, Audio55654_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55654_playlist.json");

		Audio55654_PlaylistManager.setCurrentPlaylist(playlist);

		// Send command to save playlist
		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; onCreate passes 0 while
	 * track info is showing and one day otherwise, and onRestart passes one day.
	 */
	private void loadPlaylist(long ageInMilliseconds)
	{
		Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55654.PlaylistManager.action.LOAD", null, this, Audio55654_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55654_playlist.json");
		intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliseconds);

		// Send command to load playlist
		startService(intent);
	}

	/**
	 * Publishes a playlist built from settings only, with no tracks added here, and passes the
	 * four track arrays as resource ids for the manager to expand and then save. The spin started
	 * below stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55654.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio55654_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		// set unique playlist key (used as cache id)
		expander.key = "Audio55654/playlist_6";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.playbackOrder = getShuffleMode();
		expander.repeatMode = getRepeatMode();

		// owning activity
		expander.ownerClassName = this.getClass().getName();

		// make new playlist available for saving
		Audio55654_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55654_track_files);
		intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55654_track_titles);
		intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55654_track_descriptions);
		intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55654_track_types);
		intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55654_playlist.json");
		intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshSpin();
	}

	// application-specific interaction with player
	private void playTrack(int trackIndex)
	{
		// The local index moves before the checks, so even an early return leaves the chosen track
		// current in the list.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem track = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

		// Without an adapter item or a bound service nothing is sent.
		if (track == null || audioService == null)
			return;

		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoPlay(false);

		Intent intent = new Intent(audioService.getPlayAction(), null, Audio55654.this, audioService.getClass());
		intent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", trackIndex);

		startService(intent);

		// Dropped so the next setTrackTitle looks the view up again.
		trackTitleView = null; // force refresh when UI is updated

		// When not bound, binding with the same intent lets onServiceConnected redraw the views;
		// otherwise they are redrawn now.
		if (serviceBound == false)
		{
			bindingInProgress = true;
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		else
			updatePlaybackViews();
	}

	// basic click handling
	@Override
	public void onClick(View v)
	{
		// Routes the control buttons by view id; unknown ids do nothing.
		if (v == null)
			return;

		int viewId = v.getId();

		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, Audio55654.this, audioService.getClass());

				// Resumes from the local current index, or from track 0 when there is no playlist.
				int playlistIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", playlistIndex);
				intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);

				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio55654");
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, Audio55654.this, audioService.getClass());

				startService(intent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, Audio55654.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, Audio55654.this, audioService.getClass());
				startService(intent);
			}
			else
			{
				// With the service on another list, previous and next only move this list's cursor
				// and redraw the rows.
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, Audio55654.this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			Playlist.PlaybackOrder mode = getShuffleMode();

			if (mode == Playlist.PlaybackOrder.SEQUENTIAL)
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// the new mode.
			Playlist.RepeatMode mode = getRepeatMode();

			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	// minimal handling for predefined menu options
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Shuffle items change the mode but leave bHandled false, so the superclass also receives
		// them; repeat items count as handled only when a playlist exists.
		boolean bHandled = false;
		int id = item.getItemId();

		switch (id)
		{
			case R.id.goto_current_track:
				Toast.makeText(Audio55654.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				bHandled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					bHandled = true;
				}

				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					bHandled = true;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					bHandled = true;
				}

				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Audio55654.this, audioService.getClass());
					startService(intent);
				}

				bHandled = true;
				break;

			case R.id.share:
				String sArtist = "";

				// The share text prefers the service's now-playing text, skipping the no_track
				// text, plus the uri of a remote track; failing that, the local current track;
				// failing that, the activity title.
				if (audioService != null && audioService.hasTrack())
				{
					String sTitle = audioService.getNowPlayingText();

					if (sTitle != null && sTitle.length() > 0 && sTitle.equals(getString(R.string.no_track)) == false)
						sArtist = getString(R.string.listening_to, sTitle);

					AudioItem track = audioService.getCurrentItem();

					if (track != null && track.isRemote())
					{
						if (sArtist.length() > 0)
							sArtist += " ";

						sArtist += track.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					sArtist = describeTrack(playlist.getCurrentItem());
				}

				if (sArtist.length() == 0)
					sArtist = getString(R.string.listening_to, ActivityTitleHelper.getTitle(Audio55654.this, themeId));

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, sArtist);
				startActivity(sendIntent);

				bHandled = true;
				break;

			case R.id.refresh:
				{
					// The scroll position is saved first so refreshList restores it once the
					// expanded list arrives.
					saveListPosition();
					expandPlaylist();

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Refresh", "Audio55654");
				}

				bHandled = true;
				break;
		}

		return bHandled || super.onOptionsItemSelected(item);
	}

	// standard config overrides
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio55654_activity_title);
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	// overridden functionality
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the write-settings screen opened by requestWriteSettingsPermission; when the grant
		// came through, the stored action moves on to the storage permission, otherwise it is
		// dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackPosition != -1)
					requestStoragePermission(pendingRequestCode, pendingTrackPosition);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained; onPause clears it again.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists reload: an EXPANDED status expands again, and a SAVED one loads
		// the saved file with a one-day age.
		if (playlistExpandable)
		{
			AdHelper.reset();

			PlaylistStatus status = Audio55654_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	private void restoreListPosition()
	{
		// Uses this activity's own preferences; with nothing stored it scrolls to the top.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);

			if (listLayoutManager != null)
			{
				listLayoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition()
	{
		if (listLayoutManager != null)
		{
			// NO_POSITION, when no row is fully visible, is stored as 0.
			int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					// With a playlist, its player state and current index are stored alongside the
					// list position.
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saves the list unless the manager is already saving.
		if (playlistExpandable && Audio55654_PlaylistManager.isSaving(this) == false)
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// bindingInProgress is included because bindService has already registered the connection
		// even when it has not connected yet.
		if (serviceBound || bindingInProgress)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindingInProgress = false;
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

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		// Cached views are dropped; the next lookups find them again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpin();
	}

	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackItem = null;
		audioService = null;

		if (statusBlinker != null)
			statusBlinker.stop();

		super.onDestroy();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type is re-read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds AudioService with a START intent unless a bind is active or pending; player type 0
		// is sent, as the play actions do.
		if (serviceBound == false && bindingInProgress == false)
		{
			bindingInProgress = true;

			Intent startIntent = new Intent("com.mivorio.dev378700.app439881.audio.action.START", null, Audio55654.this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);

			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// cacheBound takes bindService's result, so a refused bind is not unbound in onStop.
		if (cacheBound == false)
			cacheBound = bindService(new Intent("com.mivorio.dev378700.app439881.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only when absent, so repeated starts do not stack
		// registrations; onStop unregisters and nulls them.
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev378700.app439881.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev378700.app439881.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev378700.app439881.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.Audio55654.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev378700.app439881.Audio55654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev378700.app439881.Audio55654.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev378700.app439881.Audio55654.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev378700.app439881.Audio55654.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Draws the controls even before the service connects; onServiceConnected draws them
		// again.
		updatePlaybackViews();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The list position is saved on every pause so a recreated or restarted screen scrolls
		// back to it.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackItem != null)
			outState.putParcelable("GettingTrackInfo", trackItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while dialog 2 shows; otherwise the key is absent and
		// onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// A spin requested before the menu existed survives recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();

		// The menu item id carries the track position and the group id carries the action,
		// matching menu.add(group, position, ...) in onCreateItemContextMenu. An id of -1 carries no
		// track, so the item goes to the superclass.
		if (index == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		// Group 6 is track info: trackItem is set first because onPrepareDialog(3) reads it to
		// start the lookup.
		if (groupId == 6)
		{
			// show track info
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(index);

				if (track != null)
				{
					trackItem = track;
					showDialog(3);
				}
			}

			return true;
		}

		switch (groupId)
		{
			// Groups 1 to 3 set the track as ringtone, notification or alarm sound: write-settings
			// access is requested first when missing, then the storage permission.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(1, index);
					else
						requestWriteSettingsPermission(1, index);
				}
				break;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(2, index);
					else
						requestWriteSettingsPermission(2, index);
				}
				break;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(3, index);
					else
						requestWriteSettingsPermission(3, index);
				}
				break;

			// Group 4 shares describeTrack's text, falling back to the activity title; a missing
			// item or playlist shows a toast instead.
			case 4:
				if (shareInListEnabled)
				{
					String sArtist = "";
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						boolean trackInfoValid = track != null;

						if (trackInfoValid)
						{
							sArtist = describeTrack(track);

							if (sArtist.length() == 0)
								sArtist = getString(R.string.listening_to, ActivityTitleHelper.getTitle(Audio55654.this, themeId));

							intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, sArtist);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
						startActivity(intent);
				}
				break;

			case 11: // download, then play
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);

					// Live streams and tracks that cannot be downloaded are ignored.
					if (track != null && track.isDownloadable() && track.type.isLiveStream() == false)
					{
						// The PLAY intent is wrapped as a PendingIntent for the cache service to
						// fire after the download, together with a PendingIntent that reloads the
						// saved playlist; each takes its own RequestCodes.next value so the two
						// stay separate.
						int requestCode = RequestCodes.next();
						String title = track.title;

						Intent playIntent = new Intent("com.mivorio.dev378700.app439881.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);

						if (playlist != null)
							playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_ID", playlist.id);

						playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_MANAGER_PREFIX", Audio55654_PlaylistManager.getActionPrefix());

						if (title != null && title.isEmpty() == false)
							playIntent.putExtra("com.mivorio.dev378700.app439881.extra.TITLE", title);

						Intent loadIntent = Audio55654_PlaylistManager.createLoadIntent(this, "Audio55654_playlist.json");
						playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (intent != null)
						{
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent carries the same PendingIntent with AUTOPLAY set.
							if (audioCacheService != null)
							{
								audioCacheService.download(track.uri, false, true, intent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", track.uri);
								cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY_INTENT", intent);

								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio55654");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12: // download only
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);

					if (track != null && track.isDownloadable() && track.type.isLiveStream() == false)
					{
						// Without a bound cache service the download goes through a DOWNLOAD
						// intent with AUTOPLAY false.
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", track.uri);
							intent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", false);

							startService(intent);
						}
						else
						{
							audioCacheService.downloadFile(track.uri);
						}
					}
				}
				break;

			case 13: // cancel download
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem track = playlist.getItem(index);

					if (track != null)
					{
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;

			case 14:
			case 15: // play
				{
					playTrack(index);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio55654");
				}
				break;

			case 16: // pause
				// Pause and stop act only when the service is on this list and the chosen row is
				// its current track.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, Audio55654.this, audioService.getClass());
					startService(intent);
				}
				break;

			case 17: // stop
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, Audio55654.this, audioService.getClass());
					startService(intent);
				}
				break;

			case 18: // restart from the beginning
				if (audioService != null && playlist != null)
				{
					boolean bRestart = false;

					// For the current track on this list playback also seeks to 0; for any other
					// track only the stored progress is reset, which needs the cache service.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(index), 0);

						bRestart = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(index), 0);

						bRestart = true;
					}

					if (bRestart)
					{
						RecyclerView.Adapter adapter = trackList.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19: // delete download
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);

					if (track != null)
					{
						// Deleting goes through a DELETE intent when the cache service is not
						// bound.
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", track.uri);

							startService(intent);
						}
						else
						{
							audioCacheService.deleteCached(track.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// showingInfo notes a lookup interrupted by recreation; fromNotification suppresses the
		// launch autoplay.
		boolean showingInfo = false;
		boolean fromNotification = false;

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio55654_activity_title);

		// set up control button listeners
		ViewStub scriptControls = (ViewStub)findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub before any button lookups, which would
		// otherwise find nothing.
		if (scriptControls != null)
		{
			scriptControls.setLayoutResource(R.layout.music_controls);
			scriptControls.setInflatedId(View.NO_ID);

			View controlsView = scriptControls.inflate();

			if (controlsView == null)
				scriptControls.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(R.id.prev);

		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);

		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_repeat);

		if (button != null)
			button.setOnClickListener(this);

		// track list
		trackList = (RecyclerView)findViewById(R.id.recycler);
		// The layout must provide R.id.recycler; the result is used unchecked.
		trackList.setHasFixedSize(true);

		listLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(listLayoutManager);

		if (themeId == -1)
			themeId = ActivityTitleHelper.getTitleResId(this);

		// Only a recreated activity restores dialog state, status text and refresh flags.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			showingInfo = trackItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =  savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// A restored status text is written straight to the title view.
			if (statusText != null)
				setTrackTitle(statusText);

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			// Autoplay requests are honoured only on a fresh create, not after a configuration
			// change or recreation.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Opening from a notification must not start playback again.
		autoPlayPending = savedInstanceState == null && fromNotification == false;

		// load playlist
		if (Audio55654_PlaylistManager.isLoading(this) == false)
		{
			// When no load is running, expandable tracks go through the manager, and others are
			// built here at once and shown by refreshList.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio55654_track_types, R.array.Audio55654_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;

				// Example: after recreation with dialog 2 open or a lookup pending, age 0 is
				// passed; otherwise DateUtils.DAY_IN_MILLIS, that is 86,400,000 ms.
				long age = (showingTrackInfo || showingInfo) ? 0 : DateUtils.DAY_IN_MILLIS;

				loadPlaylist(age); // age is 24 hours unless track info is visible
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				// set unique playlist key (used as cache id)
				expander.key = "Audio55654/playlist_6";

				expander = expander.addTracks(this, R.array.Audio55654_track_files, R.array.Audio55654_track_titles, R.array.Audio55654_track_descriptions, R.array.Audio55654_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.playbackOrder = getShuffleMode();
				expander.repeatMode = getRepeatMode();

				// owning activity
				expander.ownerClassName = this.getClass().getName();

				// The built list is ready, so refreshList can attach it and run the autoplay
				// without waiting for the manager.
				playlist = expander.build();

				refreshList();
			}
		}
		else
		{
			// A load is already running and its result arrives through PlaylistManagerReceiver, so
			// only the refresh flag and the spinner are set up here.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio55654_track_types, R.array.Audio55654_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio55654_PlaylistManager.isExpanding(this))
				startRefreshSpin();
		}

		// set up system audio controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		// Colours are applied last, after the controls stub is inflated, so the lookups in
		// applyColors find the buttons.
		applyColors(-1);
	}

	// -1 means: take the icon color from the toolbar theme
	void applyColors(int toolbarSecondaryIconColor)
	{
		// With toolbar theme id 0 and -1 given, the primary colour keeps its earlier value, at
		// first the translucent white default.
		if (toolbarSecondaryIconColor == -1)
		{
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (toolbarThemeId != 0)
				this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
		}
		else
		{
			this.primaryColor = toolbarSecondaryIconColor;
		}

		// The secondary colour copies the primary and is then replaced by the theme's secondary
		// colour when a toolbar theme exists, with the primary passed to that lookup.
		secondaryColor = primaryColor;

		// update secondary color (if defined)
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId), this.primaryColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);

		if (play != null)
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		play = (ImageView)findViewById(R.id.pause);

		if (play != null)
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView track = (TextView)findViewById(R.id.track_title);

		if (track != null)
			track.setTextColor(primaryColor);

		TextView time = (TextView)findViewById(R.id.time_current);

		if (time != null)
			time.setTextColor(primaryColor);

		ImageView prev = (ImageView)findViewById(R.id.prev);

		if (prev != null)
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView)findViewById(R.id.next);

		if (next != null)
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat take the secondary tint here; updateShuffleIcon and updateRepeatIcon
		// later re-tint them by mode.
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);

		if (shuffle != null)
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeat != null)
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		TextView time_total = (TextView)findViewById(R.id.time_total);

		if (time_total != null)
			time_total.setTextColor(primaryColor);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int primaryColor)
	{
		// when toolbar theme changes, need to update color of main widgets to match theme
		if (backgroundColor != -1)
		{
			// A background of -1 means none: the controls keep their background, but the icon
			// colour below is applied either way.
			this.toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}

		applyColors(primaryColor);
	}

	// basic menu config
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries matching the effective shuffle and repeat modes each time the
		// menu opens.
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null)
		{
			SubMenu sub = item.getSubMenu();

			if (sub != null)
			{
				Playlist.PlaybackOrder order = getShuffleMode();

				item = sub.findItem(order == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			int id;
			SubMenu sub = item.getSubMenu();

			if (sub != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}

				item = sub.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		// Inflate the menu, adding items to the action bar (if available)
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is pinned to the action bar with its icon, or removed entirely.
		if (shareInActionBar)
		{
			MenuItem share = menu.findItem(R.id.share);

			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Only expandable playlists keep the refresh item; holding its reference lets
		// startRefreshSpin replay a spin requested earlier.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshSpinning)
				startRefreshSpin();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	// custom dialogs: 2 shows the track info, 3 is the progress dialog while it is fetched
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			// Each section (artist, album, year, stream status, description) shows its heading,
			// line and text only for a non-empty value and hides all three otherwise; the title
			// falls back to track_has_no_title.
			case 2:
				// Runs only while showingTrackInfo is set and the view from onCreateDialog exists.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (titleText != null)
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);

						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);

						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);

						if (artistLine != null)
							artistLine.setVisibility(View.GONE);

						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);

						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);

						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);

						if (albumLine != null)
							albumLine.setVisibility(View.GONE);

						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);

						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);

						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);

						if (yearLine != null)
							yearLine.setVisibility(View.GONE);

						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);

						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);

						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);

						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							// The saved offset is applied through post, after the new text has
							// been laid out; the scroll is restored only when a description
							// exists.
							if (scroller != null)
							{
								// restore the previous scroll position once laid out
								scroller.post(new Runnable() {

									@Override
									public void run()
									{
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);

						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;

			case 3:
				{
					// Dialog 3 starts a lookup for trackItem each time it is prepared.
					AudioItem track = trackItem;

					// With no track, the error runnable is posted rather than run here, so
					// removeDialog(3) happens after showDialog(3) has finished.
					if (track == null)
					{
						if (uiHandler != null)
						{
							uiHandler.post(new Audio55654TrackInfoErrorRunnable(this));
						}

						return;
					}

					if (track.type.isLiveStream())
					{
						// A live stream whose uri equals lastBadHtml gets no remote lookup and
						// shows empty info right away.
						boolean processRemoteInfoTask = isNewHtml(track.uri);

						if (processRemoteInfoTask)
						{
							final AudioItem remoteTrack = track;

							trackItem = remoteTrack;

							Callbacks.AudioSelectionListener listener = new Audio55654TrackInfoListener(this, remoteTrack);

							RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{ remoteTrack.uri });
						}
						else
						{
							showTrackInfo(track, TrackInfo2.empty());
						}

						return;
					}

					final AudioItem localTrack = track;

					trackItem = localTrack;

					TrackInfoCallback infoListener = new Audio55654TrackInfoCallback(this, localTrack);

					if (track.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(infoListener);
						trackInfoTask = assetTask;

						try
						{
							String filename = track.uri;
							String folder = playlist != null ? playlist.folder : null;

							// Example: folder "music" and uri "a.mp3" open the asset
							// "music/a.mp3"; a null or empty folder leaves the uri as it is.
							if (folder != null && "".equals(folder) == false)
								filename = folder + "/" + filename;

							AssetFileDescriptor fd = getAssets().openFd(filename);

							assetTask.execute(new AssetFileDescriptor[]{ fd });
						}
						catch (IOException e)
						{
							e.printStackTrace();

							// When the asset cannot be opened, no task is kept and the dialog
							// falls back to the title and description alone.
							trackInfoTask = null;
							trackItem = null;

							if (uiHandler != null)
							{
								uiHandler.post(new Audio55654ShowTrackInfoRunnable(this, localTrack));
							}
						}
					}
					else
					{
						// Other tracks are looked up by uri with LocalInfoTask.
						LocalInfoTask fileTask = new LocalInfoTask(infoListener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{ track.uri });
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * False for a null uri or one equal to lastBadHtml.
	 */
	private boolean isNewHtml(final String html)
	{
		return html != null && html.equals(lastBadHtml) == false;
	}

	/**
	 * Null or empty info gives the plain title and no stream status; otherwise the song title
	 * joins after two line separators ("Radio" and "Hit" become Radio, a blank line, then Hit) and
	 * five status lines follow. Artist, album and year are always blanked.
	 */
	private void fillTrackInfo(AudioItem track, TrackInfo2 info)
	{
		String div = System.getProperty("line.separator");

		if (info == null || info == TrackInfo2.empty())
		{
			trackInfoTitle = track.title;
			trackInfoShoutcast = "";
		}
		else
		{
			String title = track.title;

			if (info.getSongTitle().length() > 0)
				title += div + div + info.getSongTitle();

			trackInfoTitle = title;

			trackInfoShoutcast =
					getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + div
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + div
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + div
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + div
							+ getString(R.string.metadata_bitrate, info.bitrate);
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * Lookup state is cleared immediately; closing dialog 3, filling the fields and opening dialog
	 * 2 are posted to uiHandler and run there in that order.
	 */
	void showTrackInfo(AudioItem track, TrackInfo2 info)
	{
		final TrackInfo2 Ginfo = info;
		final AudioItem Gtrack = track;

		trackInfoTask = null;
		trackItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable() {

				@Override
				public void run()
				{
					removeDialog(3);

					fillTrackInfo(Gtrack, Ginfo);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(Gtrack.uri);
				}
			});
		}		
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2:
				// Dialog 2 is built once around trackInfoView; both its OK button and cancelling
				// clear showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				final Dialog infoDialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

				dialog = infoDialog;
				break;

			case 3:
				// Dialog 3 is an indeterminate progress dialog; cancelling it while a lookup runs
				// stops the lookup and removes the dialog, so the next showDialog(3) builds it
				// fresh.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackItem = null;
							removeDialog(3);
						}
					}
				});

				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Records the pending action, then asks for WRITE_EXTERNAL_STORAGE with the action (1 to 3) as
	 * request code, behind a rationale dialog when Android advises one; if already granted it sets
	 * the sound now and clears the pending values.
	 */
	private void requestStoragePermission(int permissionType, int index)
	{
		pendingRequestCode = permissionType;
		pendingTrackPosition = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio55654.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackPosition = -1;
								break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(Audio55654.this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
			}
		}
		else
		{
			switch (permissionType)
			{
				case 1:
					setRingtoneFor(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneFor(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneFor(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackPosition = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Granted means a non-empty result whose first entry is PERMISSION_GRANTED; an empty array
		// counts as denied.
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

		switch (requestCode)
		{
			case 1:
				if (granted)
					setRingtoneFor(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (granted)
					setRingtoneFor(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (granted)
					setRingtoneFor(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending values are cleared for every request code, including those passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	// UI interaction
	@Override
	public void onItemClick(int index)
	{
		// Negative positions from the adapter are ignored.
		if (index < 0)
			return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio55654");
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Item ids carry the position and groups the action (6 info, 1 ringtone, 2 notification, 3
		// alarm, 4 share), matching onContextItemSelected; invalid positions get no entries.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem track = playlist.getItem(position);

			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a cellular radio.
			if (ringtoneEnabled && hasCellularRadio())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareInListEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void setRingtoneFor(int trackIndex, int ringtoneType)
	{
		// Checks run in order: mounted storage, a playlist, a valid track, not a live stream, and
		// a radio for ringtones, each failure showing a toast; SetRingtoneService then receives
		// the item, the playlist folder and the type.
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (track != null)
				{
					boolean isStream = track.type.isLiveStream();

					if (isStream)
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (hasCellularRadio() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_ITEM", track);
					intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int resourceId;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resourceId);
	}

	// utility class for ring tone handling
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_SET".equals(action) == false)
			{
				"com.mivorio.dev378700.app439881.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// intent and broadcast handling
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Loaded and expanded lists both replace the local list but keep the modes from
			// preferences, go to the service through applyLoadedPlaylist and refresh the list;
			// only a loaded list is saved again.
			if ("com.mivorio.dev378700.app439881.Audio55654.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field changes, so it compares the service's list
				// with the old local one; a service without a list also counts as the same.
				boolean bSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
				Playlist.PlaybackOrder playlistOrder = getShuffleMode();

				Playlist loadedPlaylist = Audio55654_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = playlistRepeatMode;
					playlist.playbackOrder = playlistOrder;

					applyLoadedPlaylist(playlist);

					refreshList();

					updateModeIcons();

					savePlaylist();

					if (bSamePlaylist)
					{
						// update the playlist loaded by the audio service
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackViews();

					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							startStatusBlink();
						}
					}
				}
			}
			else if ("com.mivorio.dev378700.app439881.Audio55654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved list, so the list is expanded from the track arrays instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev378700.app439881.Audio55654.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean bSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
				Playlist.PlaybackOrder playlistOrder = getShuffleMode();

				Playlist expandedPlaylist = Audio55654_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = playlistRepeatMode;
					playlist.playbackOrder = playlistOrder;

					applyLoadedPlaylist(playlist);
					refreshList();
					updateModeIcons();

					if (bSamePlaylist)
					{
						// update the playlist loaded by the audio service
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spin from expandPlaylist ends here whether or not a list arrived.
				stopRefreshSpin();
			}
			else if ("com.mivorio.dev378700.app439881.Audio55654.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev378700.app439881.Audio55654.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS");

				if (statusText != null)
				{
					// An unknown status name makes valueOf throw; only ERROR_EXPANDING is acted
					// on.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;
					}
				}
			}
		}
	}

	// audio service broadcast receiver
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored while the service is on another list, so this screen shows
			// only its own list's state.
			if (isPlayingThisPlaylist() == false)
				return;

			if ("com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED".equals(action))
			{
				String sPlaybackState = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.STATE");
				intent.getIntExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);

				// A missing or unknown STATE extra makes valueOf throw.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sPlaybackState);

				switch (state)
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						// Preparing already shows the pause button and resets the time to 0:00
						// before audio starts.
						updatePlayPauseButtons(true);
						resetStatusBlink();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetStatusBlink();

						// Stopped clears the title unless it already reads no_track.
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
							setTrackTitle("");
						break;

					case Playing:
						updatePlaybackViews();
						updatePlayPauseButtons(true);
						resetStatusBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startStatusBlink();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing SEEK_POSITION extra counts as 0.
					int position = intent.getIntExtra("com.mivorio.dev378700.app439881.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newText = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track; non-empty text is blanked while the service is
				// stopped and the title is not no_track, matching the Stopped case.
				if (newText == null || newText.length() == 0)
					newText = getString(R.string.no_track);
				else
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false)
						newText = "";
				}

				setTrackTitle(newText);
			}
			else if ("com.mivorio.dev378700.app439881.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev378700.app439881.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.ERROR_MESSAGE");

				// An error message replaces the title; a missing one changes nothing.
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	// async task
	final class LoadCacheTask extends AsyncTask<Object, String, Boolean>
	{
		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it.
		 */
		Audio55654 activity;

		@Override
		protected Boolean doInBackground(Object... unused)
		{
			boolean needsUpdate = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;

			// Nothing to reconcile without a playlist or cache service; false means no row
			// refresh.
			if (playlist == null || activity.audioCacheService == null)
			{
				if (playlist != null)
				{
					AudioCacheService service = activity.audioCacheService;
				}

				return Boolean.valueOf(needsUpdate);
			}

			// With isCacheEnabled false every file check below counts as missing, so kept entries
			// lose their keep flag and downloaded ones fall back to NONE.
			boolean wifiAvailable = NetworkUtils.isCacheEnabled();
			boolean networkAvailable = NetworkUtils.isAutoDownloadEnabled();

			if (audioService != null)
			{
				boolean bSamePlaylist = playlist.matches(audioService.getPlaylist());
				// On another list the current-item checks compare against AudioItem.empty().
				AudioItem currentItem = bSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
				int count = playlist.size();

				for (int index = 0; index < count; index++)
				{
					if (isCancelled())
						break;

					AudioItem track = playlist.getItem(index);

					if (track == null)
						continue;

					String url = track.uri;
					boolean isThisCurrentItem = track.isSameAs(currentItem);

					if (activity.audioCacheService.hasItem(url))
					{
						CacheItem info = activity.audioCacheService.getItem(url);

						// A kept entry whose file is gone loses its keep flag; a downloaded entry
						// gains keep if its file exists or drops to NONE if not.
						if (info.keep)
						{
							// verify expected downloaded file is physically present
							boolean fileExists = wifiAvailable && activity.isCachedFilePresent(info.fileName);

							if (fileExists == false)
							{
								activity.audioCacheService.setItemKeep(url, false);
								needsUpdate = true;
							}
						}
						else if (info.state == CacheItem.CacheState.DOWNLOADED)
						{
							// verify downloaded file is still present
							boolean fileExists = wifiAvailable && activity.isCachedFilePresent(info.fileName);

							if (fileExists)
							{
								// ensure 'keep' flag is set for downloaded files
								activity.audioCacheService.setItemKeep(url, true);
							}
							else
							{
								// set to 'none' for files that are missing
								activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
							}

							needsUpdate = true;
						}

						CacheItem.CacheState state = info.state;

						// Queued tracks that are downloadable and not live streams start
						// downloading when isAutoDownloadEnabled is true.
						if (networkAvailable && state == CacheItem.CacheState.QUEUED)
						{
							// for remote files that are queued for download,
							// start downloading right away when the network is available
							if (track.isDownloadable() && track.type.isLiveStream() == false)
								activity.audioCacheService.downloadFile(track.uri);
						}
						else
						{
							// remote files marked as playing or streaming that are not
							// the current track of this playlist are set to 'stopped'
							boolean isPlaying = state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING;

							// Playing or streaming entries other than the current track of this
							// list are set to STOPPED.
							if (isPlaying && (bSamePlaylist == false || isThisCurrentItem == false))
							{
								activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
								needsUpdate = true;
							}
						}
					}

					// The current track's entry mirrors the service: STREAMING or PLAYING while
					// playing, PAUSED when paused, untouched otherwise.
					if (bSamePlaylist && isThisCurrentItem)
					{
						// for the current track, update the cache service's
						// view of the playback state
						CacheItem.CacheState currentState;

						if (audioService.isPlaying())
						{
							currentState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
						}
						else
						{
							if (audioService.isPaused() == false)
								continue;

							currentState = CacheItem.CacheState.PAUSED;
						}

						activity.audioCacheService.setItemState(url, currentState);
						needsUpdate = true;
					}
				}
			}
			else
			{
				// Without an audio service only the file checks run.
				int count = playlist.size();

				for (int index = 0; index < count; index++)
				{
					if (isCancelled())
						break;

					AudioItem track = playlist.getItem(index);

					if (track == null)
						continue;

					String url = track.uri;

					if (activity.audioCacheService.hasItem(url))
					{
						CacheItem info = activity.audioCacheService.getItem(url);

						if (info.keep)
						{
							// verify downloaded file is still present
							if (wifiAvailable && activity.isCachedFilePresent(info.fileName))
								continue;

							activity.audioCacheService.setItemKeep(url, false);
						}
						else
						{
							if (info.state != CacheItem.CacheState.DOWNLOADED)
								continue;

							// verify downloaded file is still present
							if (wifiAvailable && activity.isCachedFilePresent(info.fileName))
							{
								// ensure 'keep' flag is set for downloaded files
								activity.audioCacheService.setItemKeep(url, true);
							}
							else
							{
								// set to 'none' for files that are missing
								activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
							}
						}

						needsUpdate = true;
					}
				}
			}

			return Boolean.valueOf(needsUpdate);
		}

		@Override
		protected void onPostExecute(Boolean needsUpdate)
		{
			// Rows are redrawn only when the task was not cancelled and something changed.
			if (isCancelled() == false)
			{
				if (needsUpdate && activity.trackList != null)
				{
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
}
