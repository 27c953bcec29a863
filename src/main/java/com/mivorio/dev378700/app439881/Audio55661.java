/*
 * Runs a playlist screen for one set of audio tracks: rows in a RecyclerView, transport buttons, a
 * seek bar and a track info dialog. Playback goes to AudioService and downloads to
 * AudioCacheService, both bound in onStart and released in onStop. The playlist is either built
 * straight from resource arrays in onCreate or comes from Audio55661_PlaylistManager, which is
 * driven by intents and answers through local broadcasts handled by PlaylistManagerReceiver. Most
 * UI updates check isServiceUsingPlaylist, so the controls stay in the no-track state while the
 * service plays another playlist. Track info runs as dialog 3, which starts a lookup task, and
 * then dialog 2, which shows results kept in instance state.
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

import com.mivorio.dev378700.app439881.Playlist.PlaybackOrder;
import com.mivorio.dev378700.app439881.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Registered in refreshPlaylistAdapter as the adapter's item click and context menu listener, and
 * in onCreate as the click listener of each control button.
 */
public class Audio55661 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Playlist playlist;
	/**
	 * Stays -1 until onCreate resolves it through ActivityTitleHelper. The share paths use it for
	 * the fallback listening_to text when no track text can be built.
	 */
	int activityId = -1;
	private AudioService audioService;
	/**
	 * audioServiceBound becomes true only in onServiceConnected, while bindRequested marks a
	 * bindService call still waiting for it. onStart binds only when both are false, so a bind
	 * issued by playTrack or an earlier onStart is not repeated, and onStop unbinds when either is
	 * set.
	 */
	private boolean audioServiceBound = false;
	private boolean bindRequested = false;
	private AudioCacheService audioCacheService;
	private boolean audioCacheServiceBound;
	private CacheListener cacheObserver;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Ringtone type code (1 to 3) and playlist row, carried across the permission dialogs, the
	 * settings screen and onRequestPermissionsResult. A value of -1 in either means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Remembers a refresh spinner request made before refreshMenuItem existed, so
	 * onCreateOptionsMenu can replay it. Saved in instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable.
	 */
	private boolean refreshActionNeeded;
	private MenuItem refreshMenuItem;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Placeholder tint until applyThemeColors replaces both colors at the end of onCreate.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * autoPlayPending asks for track 0 on a fresh launch that did not come from a notification.
	 * autoPlayTrack, read from the AutoPlayTrack extra, asks for a given row and takes priority.
	 * Both are consumed by refreshPlaylistAdapter or onServiceConnected, whichever first has both
	 * a playlist and a service.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * True when Playlist.isExpandable reports the tracks need the playlist manager. The playlist
	 * is then loaded or expanded asynchronously and saved in onStop.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Flipped by blinkRunnable on each run, so the current time text flashes while playback is
	 * paused.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Values 1 to 3 serve both as the type code passed to requestRingtonePermission and as the
	 * runtime permission request code, so onRequestPermissionsResult can switch on the request
	 * code alone. 50 is the activity request code for the write-settings screen.
	 */
	private static final int REQUESTING_PERMISSION_RINGTONE = 1;
	private static final int REQUESTING_PERMISSION_NOTIFICATION = 2;
	private static final int REQUESTING_PERMISSION_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Contents and scroll offset of the track info dialog. They are written by showTrackInfo or
	 * the track info callback, read by onPrepareDialog, and saved and restored with instance state
	 * so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 should be visible; its OK button or a cancel clears it. onPrepareDialog
	 * fills the view only when this is set.
	 */
	boolean showingTrackInfo;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog. onSaveInstanceState reads the scroll
	 * position from it.
	 */
	private View trackInfoView;
	/**
	 * Item whose info is being looked up while dialog 3 is up. It must be set before showDialog(3)
	 * because onPrepareDialog reads it to start the task. It is saved in instance state so a
	 * recreated activity knows a lookup was running.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task. Dialog 3's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Stream URI stored after a failed remote lookup. isNewHtml compares against it, so a URI
	 * equal to it gets empty info without a new request. volatile so a write from another thread
	 * is visible to the UI thread.
	 */
	volatile String lastBadHtml;
	private static final String lastBadHtmlKey = "LastBad7Html";

	/**
	 * Builds the share text, for example title "Song", artist "A" and year "1999" give "Song (A,
	 * 1999)". A share URL is appended after a space. With no title the URI alone is used. A
	 * non-empty result is wrapped in the listening_to string, and an empty one is returned as it is.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				// Each part counts only when it is non-null and non-empty, and commas go only
				// between present parts. For example, album "B" and year "2000" with no artist
				// give "Title (B, 2000)".
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";

					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					}
					else if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							title = title + ", " + year;
						}
					}
					else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}

				// Remote items also get their URI after a space, so the shared text carries the
				// stream address.
				if (item.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}

				text = title;
			}
			else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					text = item.uri;
				}
			}
		}

		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * WRITE_EXTERNAL_STORAGE is needed before the item goes to SetRingtoneService. Without it, the
	 * method stores type and position, requests the permission using type as the request code
	 * (after a rationale dialog when the platform says to show one), and returns;
	 * onRequestPermissionsResult then finishes the job. With it, type 1, 2 or 3 maps to the
	 * matching RingtoneManager type and the pending values are cleared.
	 */
	private void requestRingtonePermission(final int type, final int position) {
		pendingRequestCode = type;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
				                  new DialogInterface.OnClickListener() {
					                  public void onClick(DialogInterface dialog, int which) {
						                  switch (which) {
							                  case DialogInterface.BUTTON_POSITIVE:
								                  // The listener runs later, so the request code is
								                  // read from pendingRequestCode rather than from the
								                  // captured type.
								                  ActivityCompat.requestPermissions(Audio55661.this,
								                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								                                                    pendingRequestCode);
								                  break;
							                  default:
								                  // Cancel or any other button drops the pending
								                  // request. Dismissing the dialog does the same
								                  // through the cancel listener below.
								                  pendingRequestCode = -1;
								                  pendingPosition = -1;
								                  break;
						                  }
					                  }
				                  },
				                  new DialogInterface.OnCancelListener() {
					                  @Override
					                  public void onCancel(DialogInterface dialog) {
						                  pendingRequestCode = -1;
						                  pendingPosition = -1;
					                  }
				                  });
			}
			else {
				ActivityCompat.requestPermissions(this,
				                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                                  type);
			}
			return;
		}

		switch (type) {
			case REQUESTING_PERMISSION_RINGTONE:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUESTING_PERMISSION_NOTIFICATION:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUESTING_PERMISSION_ALARM:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Present only while a lookup is in flight. onCreate treats its presence as a running
		// lookup.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString(lastBadHtmlKey, lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	static private boolean sEnabled = true;
	static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored, so an invalid row never reaches
		// playlist.setCurrentIndex.
		if (position < 0) return;
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio55661");
	}

	/**
	 * Makes index current in the playlist and looks the item up through the adapter. When both the
	 * item and the service exist, it gives the service this playlist and sends a play intent with
	 * TRACK_INDEX through startService. If the connection is not up yet, it also binds with the
	 * same intent and returns, leaving updatePlayerControls to onServiceConnected. Without a
	 * service, only the playlist index changes.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropped so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			if (!audioServiceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlayerControls();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist == null) || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);

			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (ringtoneEnabled && hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareContextEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			case 1: {
				if (ringtoneEnabled) {
					// Setting a sound runs in two stages. Where canWriteSettings is false, the
					// user is first sent to the system write-settings screen, and onActivityResult
					// then continues with the storage permission step.
					if (canWriteSettings())
						requestRingtonePermission(REQUESTING_PERMISSION_RINGTONE, position);
					else
						requestWriteSettingsPermission(REQUESTING_PERMISSION_RINGTONE, position);
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings())
						requestRingtonePermission(REQUESTING_PERMISSION_NOTIFICATION, position);
					else
						requestWriteSettingsPermission(REQUESTING_PERMISSION_NOTIFICATION, position);
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings())
						requestRingtonePermission(REQUESTING_PERMISSION_ALARM, position);
					else
						requestWriteSettingsPermission(REQUESTING_PERMISSION_ALARM, position);
				}
				break;
			}
			case 4: {
				if (shareContextEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = getNowPlayingText(audioItem);
							// Falls back to the activity title when the item yields no text, so
							// the share sheet never receives an empty message.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ActivityTitleHelper.getTitle(this, activityId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(Audio55661.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(Audio55661.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Must come before showDialog, because onPrepareDialog for dialog 3 reads
						// pendingItem to start the lookup.
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Only downloadable items that are not live streams can be downloaded and
					// auto-played.
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Separate request codes from RequestCodes.next() keep this PendingIntent
						// and the load PendingIntent below from being treated as the same
						// PendingIntent.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						// Play intent that is handed to the cache service with the download. It
						// carries the track index, playlist id, playlist manager prefix, the title
						// when present, and a PendingIntent that reloads Audio55661_playlist.json.
						Intent playIntent = new Intent("com.mivorio.dev378700.app439881.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_MANAGER_PREFIX",
						                    Audio55661_PlaylistManager.getPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev378700.app439881.extra.TITLE", title);
						}
						Intent loadIntent = Audio55661_PlaylistManager.createLoadIntent(this, "Audio55661_playlist.json");
						playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_LOAD_INTENT",
						                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// Uses the bound service when it is connected. Otherwise the same
							// request goes as a DOWNLOAD intent to a started service.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio55661");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
						audioCacheService.downloadFile(audioItem.uri);
					}
				}
				break;
			}
			case 13:	{
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio55661");
				break;
			}
			case 16: {
				if ((playlist != null) && (audioService != null)) {
					// Pause and stop (groups 16 and 17) act only when the service holds this
					// playlist and the row is its current item.
					boolean playingThisItem = playlist.matches(audioService.getPlaylist())
																						&& playlist.isCurrentIndex(position);
					if (playingThisItem) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}
			case 17: {
				if ((playlist != null) && (audioService != null)) {
					boolean playingThisItem = playlist.matches(audioService.getPlaylist())
																						&& playlist.isCurrentIndex(position);
					if (playingThisItem) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}
			// Resets the row's saved progress. For the item being played it also seeks to 0. For
			// any other row it needs the cache service. The list is redrawn only when something
			// changed.
			case 18: {
				if ((playlist != null) && (audioService != null)) {
					boolean changed = false;
					boolean playingThisItem = playlist.matches(audioService.getPlaylist())
																						&& playlist.isCurrentIndex(position);
					if (playingThisItem) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Without a bound cache service, the delete goes out as a DELETE intent
						// and the method returns at once.
						if (audioCacheService == null) {
							Intent intent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", audioItem.uri);
							startService(intent);
							return true;
						}
						audioCacheService.deleteCached(audioItem.uri);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row holds an item,
	 * the item is not a live stream, and, for TYPE_RINGTONE, that the device has telephony. The
	 * first failing check shows a toast and stops. Otherwise the item, playlist folder and type go
	 * to SetRingtoneService.
	 */
	private void setAsRingtone(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
			               getString(R.string.unable_to_set_no_external_storage,
			                         getRingtoneTypeName(type)),
			               Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this,
			               getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
			               Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Callers pass only the three RingtoneManager types below; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private static boolean isExternalStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
		// absent.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio55661_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout, which
			// onToolbarSwatchReady looks up as R.id.music_controls.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only the first onCreate resolves the id; a value already set is kept.
		if (activityId == -1)
			activityId = ActivityTitleHelper.getTitleResId(this);

		boolean startProgress = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString(lastBadHtmlKey);
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means dialog 3 was up. This flag later makes the playlist load
			// request use a max age of 0.
			startProgress = (pendingItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The extra is read only on a fresh start, so a recreated activity does not replay the
			// requested track.
			if (savedInstanceState == null)
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay of track 0 is requested only for a fresh launch that did not come from a
		// notification.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;

		// A load or expansion is already running. No new request is sent, and the playlist stays
		// null until PlaylistManagerReceiver gets PLAYLIST_LOADED or PLAYLIST_EXPANDED.
		if (Audio55661_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
				                                           R.array.Audio55661_track_types,
				                                           R.array.Audio55661_track_files);
				refreshActionNeeded = playlistExpandable;
			}

			if (Audio55661_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this,
			                                           R.array.Audio55661_track_types,
			                                           R.array.Audio55661_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				boolean throttle = startProgress || showingTrackInfo;
				// MAX_AGE_MILLISECS gets 0 when a track info dialog or lookup is being restored,
				// and 86400000 ms (24 hours) otherwise.
				startPlaylistLoad(throttle ? 0L : 86400000L);
			}
			else {
				// For a non-expandable playlist, the tracks are built synchronously from the
				// resource arrays with the same key, modes and owner class that
				// startPlaylistExpand uses, and the adapter is attached at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio55661/playlist_19";
				expander = expander.addTracks(this,
				                                 R.array.Audio55661_track_files,
				                                 R.array.Audio55661_track_titles,
				                                 R.array.Audio55661_track_descriptions,
				                                 R.array.Audio55661_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.playbackOrder = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the active color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Asks the playlist manager to load Audio55661_playlist.json. The answer is a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast, and the latter leads to startPlaylistExpand.
	 */
	private void startPlaylistLoad(long milliSeconds) {
		Intent service = new Intent("com.mivorio.dev378700.app439881.Audio55661.PlaylistManager.action.LOAD",
		                            null,
		                            this,
		                            Audio55661_PlaylistManager.class);
		service.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55661_playlist.json");
		service.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS", milliSeconds);
		startService(service);
	}

	/**
	 * Puts a playlist built without tracks into the manager's shared slot, passes the resource
	 * array ids for files, titles, descriptions and track types, and asks for the result to be
	 * saved to Audio55661_playlist.json. setCurrentPlaylist must come before startService so the
	 * service finds the playlist. The refresh spinner stays up until PLAYLIST_EXPANDED arrives or
	 * an ERROR_EXPANDING status arrives.
	 */
	private void startPlaylistExpand() {
		Intent service = new Intent("com.mivorio.dev378700.app439881.Audio55661.PlaylistManager.action.EXPAND",
		                            null,
		                            getApplicationContext(),
		                            Audio55661_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio55661.this);
		expander.key = "Audio55661/playlist_19";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.playbackOrder = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio55661_PlaylistManager.setCurrentPlaylist(expander.build());
		service.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55661_track_files);
		service.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55661_track_titles);
		service.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55661_track_descriptions);
		service.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55661_track_types);

		service.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55661_playlist.json");
		service.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(service);

		showRefreshAction();
	}

	/**
	 * Attaches a new adapter on first use, or swaps the playlist into the existing one, then
	 * restores the saved scroll row. Pending autoplay runs only with both a playlist and a
	 * service. autoPlayTrack wins over autoPlayPending, and playback starts only if the service is
	 * stopped, or paused on another playlist. For example, with the service paused on this same
	 * playlist and autoPlayTrack 2, nothing plays but the request is consumed. Without a service,
	 * the requests wait for onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, Audio55661.this,
			                                             Audio55661.this, playlist, R.layout.audio_list_row_audio55661));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListScroll();

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			else {
				// Nothing is pending, so this returns without touching autoPlayPending.
				return;
			}
			autoPlayPending = false;
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio55661_activity_title);
	}

	@Override
	public void onDestroy() {

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		if (blinkRunnable != null)
			blinkRunnable.stop();

		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!audioServiceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev378700.app439881.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if (!audioCacheServiceBound) {
			// bindService returns whether the bind was started; onStop unbinds only when this is
			// true.
			audioCacheServiceBound = bindService(new Intent("com.mivorio.dev378700.app439881.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, BIND_AUTO_CREATE);
		}

		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app439881.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DELETED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev378700.app439881.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev378700.app439881.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev378700.app439881.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app439881.Audio55661.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev378700.app439881.Audio55661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev378700.app439881.Audio55661.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev378700.app439881.Audio55661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev378700.app439881.Audio55661.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		updatePlayerControls();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast while the service is not playing this activity's playlist, so
	 * playback from another screen never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isServiceUsingPlaylist()) return;

			if ("com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.STATE");
				intent.getIntExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is missing or is not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(stateText)) {
					// Preparing resets the seek bar and time, shows the service's now-playing text
					// and switches to the pause button.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again here.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// A stopped track clears the title, unless the title already shows
						// no_track.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					default:
						break;
				}

				// Rows are redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED".equals(action)) {
				// Updates apply only while seekBar is known, that is, after updatePlayerControls
				// or a Stopped broadcast has looked it up.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev378700.app439881.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped and the title shows
				// anything else, the new text is replaced by an empty title, matching the Stopped
				// branch above. For example, stopped with title "Song" and new text "Other" gives
				// an empty title.
				if ((text == null) || (text.length() == 0))
					text = getString(R.string.no_track);
				else if (audioService != null) {
					if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
																						&& (statusText != null)) {
						if (!statusText.equals(getString(R.string.no_track)))
							text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev378700.app439881.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev378700.app439881.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev378700.app439881.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the manager's
	 * shared playlist, reapply the saved repeat and shuffle modes, sync it with the service, and
	 * refresh the list and indicators. LOADED also saves the playlist and refreshes the controls,
	 * while EXPANDED hides the refresh spinner. PLAYLIST_NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev378700.app439881.Audio55661.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, because it compares the service's
				// playlist with the old one. A service without a playlist also counts as the same.
				boolean samePlaylist = ((audioService != null)
															&& ((audioService.getPlaylist() == null)
															|| audioService.getPlaylist().matches(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				PlaybackOrder playbackOrder = getShuffleMode();

				Playlist loadedPlaylist = Audio55661_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					restorePlaylistState(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saves the playlist through the manager after the modes and service state
					// have been applied to it.
					savePlaylist();

					if (samePlaylist && (audioService != null)) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerControls();

					if ((audioService != null) && isServiceUsingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startBlink();
					}
				}
			}
			else if ("com.mivorio.dev378700.app439881.Audio55661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startPlaylistExpand();
			}
			else if ("com.mivorio.dev378700.app439881.Audio55661.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = ((audioService != null)
															&& ((audioService.getPlaylist() == null)
															|| audioService.getPlaylist().matches(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				PlaybackOrder playbackOrder = getShuffleMode();

				Playlist loadedPlaylist = Audio55661_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					restorePlaylistState(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (samePlaylist && (audioService != null)) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.mivorio.dev378700.app439881.Audio55661.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev378700.app439881.Audio55661.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS");
				// An ERROR broadcast without a status is ignored. Any status other than
				// ERROR_EXPANDING leaves the spinner as it is.
				if (statusText == null) return;

				PlaylistStatus status = PlaylistStatus.valueOf(statusText);
				switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Syncs a newly loaded playlist with the service. If the service holds a different object that
	 * matches the loaded one, the current index is carried over and the playback state copied. A
	 * service playlist that does not match makes the method return without changing the service;
	 * otherwise any connected service receives the loaded playlist. Callers have already stored it
	 * in the playlist field, so the identity check asks whether the service already holds this
	 * very object.
	 */
	private void restorePlaylistState(Playlist loadedPlaylist) {
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verifyState();
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.matches(loadedPlaylist)) return;

					// Keep the service's current track index if it still points to the playing item,
					// otherwise look the playing item up in the loaded playlist.
					int restoredPosition = servicePlaylist.getCurrentIndex();
					// Example: the service index is 3, but item 3 is no longer the playing item.
					// The playing item is then searched in the loaded playlist by item, then by
					// URI; if it is found at 5, index 5 is applied. Only a valid index is applied.
					if ((restoredPosition == -1)
							|| !AudioItem.areSame(servicePlaylist.getItem(restoredPosition), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							restoredPosition = loadedPlaylist.indexOf(current);
							if (restoredPosition == -1)
								restoredPosition = loadedPlaylist.indexOf(current.uri);
						}
						else {
							restoredPosition = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(restoredPosition))
						loadedPlaylist.setCurrentIndex(restoredPosition);
				}

				loadedPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * setCurrentPlaylist must run before startService so the manager saves this playlist.
	 * Completion comes back as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent service = new Intent("com.mivorio.dev378700.app439881.Audio55661.PlaylistManager.action.SAVE",
		                            null,
		                            this,
		                            Audio55661_PlaylistManager.class);
		service.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55661_playlist.json");
		Audio55661_PlaylistManager.setCurrentPlaylist(playlist);
		startService(service);
	}

	private void startBlink() {
		if (blinkRunnable != null)
			blinkRunnable.start();
	}

	/**
	 * Forces the time text visible, since a stopped blink may have left it hidden. Does nothing
	 * until the view has been looked up.
	 */
	private void stopBlink() {
		if ((blinkRunnable != null) && (currentTimeView != null)) {
			blinkRunnable.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each run toggles the current time text between visible and invisible; Blinker decides when
	 * the runs happen.
	 */
	private Blinker blinkRunnable = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * statusText is the source of truth: it is saved in instance state and compared with no_track
	 * elsewhere. The view is looked up lazily because onStop and playTrack drop the cached
	 * reference.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queuing another. Empty or null text is ignored.
	 */
	private void showToast(String text) {
		if ((text == null) || (text.length() <= 0)) return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast == null) return;
		toast.setText(text);
		toast.show();
	}

	/**
	 * Both buttons share one listener, which tells them apart by which. The cancel listener
	 * handles dismissal by back or an outside touch.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
		  .setPositiveButton(android.R.string.ok, listener)
		  .setNegativeButton(android.R.string.cancel, listener)
		  .setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * theme -1 takes the active color from the toolbar theme's primary color, and leaves it
	 * unchanged when the attribute is missing; any other value is used directly. The inactive
	 * color is the theme's secondary color relative to the active one, falling back to the active
	 * color. Transport icons and time texts get the active color, while shuffle and repeat get the
	 * inactive one until their indicators are updated.
	 */
	private void applyThemeColors(int theme) {
		if (theme == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
			}
		}
		else {
			activeColor = theme;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), activeColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);

		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	@Override
	protected void onToolbarSwatchReady(int mutedSwatchColor, int chosenSwatchColor) {
		if (mutedSwatchColor != -1) {
			toolbarColor = mutedSwatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(chosenSwatchColor);
	}

	/**
	 * SHUFFLE only changes the tint and keeps the current drawable. Other modes restore the
	 * shuffle icon in the inactive color.
	 */
	private void updateShuffleIndicator(PlaybackOrder mode) {
		ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (view == null) return;

		switch (mode) {
			case SEQUENTIAL:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist. When shuffling, the
	 * service's playlist is reshuffled only if its order differs from the local one after the
	 * local shuffle, so a shared object is not shuffled twice. The mode is committed to
	 * preferences, where getShuffleMode reads it first.
	 */
	private void setShuffleMode(PlaybackOrder mode, String message) {
		if (playlist != null) {
			playlist.playbackOrder = mode;
			if (mode == PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist aPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (aPlaylist != null) {
			aPlaylist.playbackOrder = mode;
			if (mode == PlaybackOrder.SHUFFLE) {
				boolean equalPlaylists = (playlist != null) && aPlaylist.hasSameOrder(playlist);
				if (!equalPlaylists)
					aPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * ONE_TRACK shows its own icon. ONE_TRACK and ALL_TRACKS use the active color, while OFF and
	 * any other mode use the inactive one.
	 */
	private void updateRepeatIndicator(RepeatMode repeat) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view == null) return;

		switch (repeat) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Applies the repeat mode to the service and the playlist, updates the icon, and stores the
	 * mode under REPEAT_MODE so getRepeatMode returns it.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent intent;
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio55661");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isServiceUsingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isServiceUsingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				PlaybackOrder mode = getShuffleMode();
				if (mode == PlaybackOrder.SEQUENTIAL) {
					setShuffleMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Scrolls to the row saved under listIndex in this activity's private preferences, or to 0
	 * when nothing was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstVisible = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisible);
			}
		}
	}
	private void saveListState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible and is stored as 0. The player state name and the
			// current track are saved next to it.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) firstVisible = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		saveListState();

		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync task, unbinds both services, unregisters every receiver,
	 * and drops cached views that later calls look up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio55661_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinding also covers a bind still waiting for its connection, since bindService has
		// already registered audioConnection.
		if (audioServiceBound || bindRequested) {
			unbindService(audioConnection);
			audioServiceBound = false;
			bindRequested = false;
		}

		if (audioCacheServiceBound) {
			unbindService(cacheConnection);
			audioCacheServiceBound = false;
			audioCacheService = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * On connect, refreshes the controls and resumes blinking when the service is paused on this
	 * playlist. A service with no playlist, or an empty one, receives this one. A service with a
	 * matching playlist has its object adopted here, so activity and service share one instance.
	 * Pending autoplay then follows the same rules as refreshPlaylistAdapter, with canAutoPlay
	 * computed after the adoption.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			audioServiceBound = true;

			updatePlayerControls();

			if ((audioService != null) && isServiceUsingPlaylist()
					&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				startBlink();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;

					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (autoPlayTrack >= 0) {
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioServiceBound = false;
		}
	};

	/**
	 * On connect, sets the cache file, merges Audio55661_cache.dat into it, and starts a
	 * CacheSyncTask that reconciles cache records with this playlist in the background.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			audioCacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audio55661_cache.dat");

			syncTask = new CacheSyncTask();
			syncTask.activity = Audio55661.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioCacheServiceBound = false;
			cacheObserver = null;
		}
	};

	private void updatePlayPauseButtons(boolean showPause) {
		// The pause button shows only when requested and the service is playing this playlist;
		// otherwise play shows.
		boolean showPauseButton = showPause && isServiceUsingPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isServiceUsingPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * True only with a connected cache service and a non-empty path that exists on disk.
	 */
	private boolean isCachedFileAvailable(String filename) {
		return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
				&& new File(filename).exists();
	}

	/**
	 * Rebuilds the controls from the service. Without a service playing this playlist, the seek
	 * bar is disabled and the controls show 0:00 and no_track. Otherwise the bar's max is the
	 * duration, a position of -1 shows 0:00, and while playing, progressRunnable is posted for one
	 * second later. Nothing happens if the layout has no seek bar.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService == null) || !isServiceUsingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The now-playing text replaces the title only when the title view is not cached,
				// statusText is null, or it still reads no_track. This lets an error or blank
				// title set by a broadcast survive.
				boolean notSet = (trackTitleView == null);
				if (!notSet) notSet = (statusText == null);
				if (!notSet) notSet = statusText.equals(getString(R.string.no_track));
				if (notSet) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int newPosition, boolean fromUser) {
					// Only user drags seek, and only when the service plays this playlist, so
					// progress set by code does not loop back into seekTo.
					if (fromUser && (audioService != null)) {
						if (isServiceUsingPlaylist()) {
							audioService.seekTo(newPosition);
						}
						setCurrentTimeText(TimeFormatter.format(newPosition));
					}
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Polls the service once a second. Each run updates the bar and the time, then reposts itself
	 * only while the service is playing, so polling ends when playback stops until
	 * updatePlayerControls starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Until onCreateOptionsMenu has created the refresh item, the request is kept in
	 * startProgressWhenReady and replayed there.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Pins the share item when sharing is enabled, and keeps the refresh item only when
	 * refreshActionNeeded is set. refreshMenuItem is null whenever refresh was removed, so
	 * showRefreshAction and hideRefreshAction then skip the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio entries that match the current shuffle and repeat modes; any repeat
		// mode other than ONE_TRACK and ALL_TRACKS checks off.
		MenuItem sm = menu.findItem(R.id.shuffle_mode);
		if (sm != null) {
			SubMenu subMenu = sm.getSubMenu();
			if (subMenu != null) {
				int subId = (getShuffleMode() == PlaybackOrder.SEQUENTIAL) ?
																		R.id.shuffle_mode_off :
																								R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(subId);
				if (item != null)
					item.setChecked(true);
			}
		}

		MenuItem rm = menu.findItem(R.id.repeat_mode);
		if (rm != null) {
			SubMenu subMenu = rm.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int subId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						subId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = subMenu.findItem(subId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				saveListState();
				startPlaylistExpand();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio55661");

				break;
			// After the mode is applied, processed is false, so super.onOptionsItemSelected also
			// sees the item.
			case R.id.shuffle_mode_off:
				setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
				processed = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(PlaybackOrder.SHUFFLE, null);
				processed = false;
				break;
			// Without a playlist, the repeat choice is not applied and the item goes to super.
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(RepeatMode.OFF, null);
				else
					processed = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				else
					processed = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				else
					processed = false;
				break;
			// With a loaded track, the text is the service's now-playing text (skipped when it
			// equals no_track), plus the URI for remote items. Otherwise it comes from the
			// playlist's current item. An empty result falls back to the activity title.
			case R.id.share:
				String textToShare = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
						textToShare = getString(R.string.listening_to, title);
					AudioItem item1 = audioService.getCurrentItem();
					if ((item1 != null) && item1.isRemote()) {
						if (textToShare.length() > 0)
							textToShare += " ";
						textToShare += item1.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					textToShare = getNowPlayingText(playlist.getCurrentItem());
				}

				if (textToShare.length() == 0) {
					textToShare = getString(R.string.listening_to, ActivityTitleHelper.getTitle(this, activityId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, textToShare);
				startActivity(intent);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			default:
				processed = false;
				break;
		}

		if (!processed)
			return super.onOptionsItemSelected(item);
		else
			return true;
	}

	/**
	 * getSavedShuffleMode returns a value whenever preferences are available, defaulting to
	 * SEQUENTIAL. So the playlist and service values are used only when getPrefs returns null.
	 */
	private PlaybackOrder getShuffleMode() {
		PlaybackOrder mode = getSavedShuffleMode();
		if (mode == null) {
			mode = (playlist != null) ? playlist.playbackOrder :
																				((audioService != null) ? audioService.getPlaybackOrder() :
																																				PlaybackOrder.SEQUENTIAL);
		}
		return mode;
	}

	/**
	 * Same order as getShuffleMode: the saved value, defaulting to OFF, wins over the playlist and
	 * the service.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			mode = (playlist != null) ? playlist.repeatMode :
																((audioService != null) ? audioService.getRepeatMode() :
																																	RepeatMode.OFF);
		}
		return mode;
	}

	/**
	 * Reconciles cache records with this playlist off the UI thread. For each item with a record,
	 * a kept file that cannot be verified loses keep, and a DOWNLOADED file is promoted to keep
	 * when verified or reset to NONE otherwise. Verification needs NetworkUtils.isCacheEnabled()
	 * and the file on disk. With a service, it also downloads QUEUED items when
	 * NetworkUtils.isAutoDownloadEnabled() is true, sets non-current PLAYING or STREAMING rows to
	 * STOPPED, and copies the service's state onto the current item.
	 */
	private CacheSyncTask syncTask;
	final class CacheSyncTask extends AsyncTask {
		Audio55661 activity;

		@Override
		protected Object doInBackground(Object[] objects) {
			boolean updated = false;
			Playlist playlist = activity.playlist;
			AudioCacheService cacheService = activity.audioCacheService;
			AudioService audioService = activity.audioService;

			if ((playlist == null) || (cacheService == null)) {
				return updated;
			}

			boolean connected = NetworkUtils.isCacheEnabled();
			boolean onWiFi = NetworkUtils.isAutoDownloadEnabled();

			if (audioService != null) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// When the service plays another playlist, AudioItem.empty() stands in as the
				// current item so that no row in this list counts as current.
				AudioItem currentItem = samePlaylist
																						? audioService.getCurrentItem()
																						: AudioItem.empty();
				int count = playlist.size();
				for (int i = 0; i < count; i++) {
					// Cancellation is checked once per item; onStop cancels the task.
					if (isCancelled()) break;
					AudioItem item = playlist.getItem(i);
					if (item != null) {
						String url = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);
						if (cacheService.hasItem(url)) {
							CacheItem cacheItem = cacheService.getItem(url);
							if (cacheItem.keep) {
								boolean verified = connected && activity.isCachedFileAvailable(cacheItem.fileName);
								if (!verified) {
									cacheService.setItemKeep(url, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean verified = connected && activity.isCachedFileAvailable(cacheItem.fileName);
								if (verified) {
									cacheService.setItemKeep(url, true);
								}
								else {
									cacheService.setItemState(url, CacheItem.CacheState.NONE);
								}
								updated = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							if (onWiFi && (cacheState == CacheItem.CacheState.QUEUED)) {
								if (item.isDownloadable() && !item.type.isLiveStream())
									cacheService.downloadFile(item.uri);
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING)
																									|| (cacheState == CacheItem.CacheState.STREAMING)) {
								if (!samePlaylist || !isCurrent) {
									cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
						}

						// The current item gets STREAMING or PLAYING while playing and PAUSED
						// while paused. In any other state it is skipped and its record is left as
						// it is.
						if (samePlaylist && isCurrent) {
							CacheItem.CacheState state;
							if (audioService.isPlaying()) {
								if (audioService.isStreaming())
									state = CacheItem.CacheState.STREAMING;
								else
									state = CacheItem.CacheState.PLAYING;
							}
							else {
								if (!audioService.isPaused())
									continue;
								state = CacheItem.CacheState.PAUSED;
							}
							cacheService.setItemState(url, state);
							updated = true;
						}
					}
				}
			}
			else {
				int count = playlist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) break;
					AudioItem item = playlist.getItem(i);
					if (item != null) {
						String url = item.uri;
						if (cacheService.hasItem(url)) {
							CacheItem cacheItem = cacheService.getItem(url);
							if (cacheItem.keep) {
								boolean verified = connected && activity.isCachedFileAvailable(cacheItem.fileName);
								if (!verified) {
									cacheService.setItemKeep(url, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean verified = connected && activity.isCachedFileAvailable(cacheItem.fileName);
								if (verified) {
									cacheService.setItemKeep(url, true);
								}
								else {
									cacheService.setItemState(url, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
						}
					}
				}
			}

			return updated;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object o) {
			// This is the Boolean from doInBackground. Rows are redrawn on the UI thread only if
			// something changed and the task was not cancelled.
			Boolean updated = (Boolean)o;
			if (!isCancelled() && updated && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * For expandable playlists, a status of EXPANDED starts a new expansion and SAVED starts a
	 * load with a 24-hour max age; other statuses start nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus mstatus = Audio55661_PlaylistManager.getStatus(this);
			if (mstatus == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			}
			else if (mstatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	/**
	 * Dialog 2 keeps its inflated view in trackInfoView, so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position; OK and cancel both clear showingTrackInfo.
	 * Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup, clears
	 * pendingItem, and discards the dialog instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				final LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
								  .setCancelable(true)
								  .setView(trackInfoView)
								  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								  	@Override
								  	public void onClick(DialogInterface dialogInterface, int which) {
											showingTrackInfo = false;
								  	}
								  })
				  .setOnCancelListener(new DialogInterface.OnCancelListener() {
					  @Override
					  public void onCancel(DialogInterface dialog) {
						  showingTrackInfo = false;
					  }
				  });
				dialog = builder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Acts only while a task is running.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = pd;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog, and also when the platform re-shows managed dialogs after
	 * recreation. That is how a restored dialog 3 restarts its lookup from the restored
	 * pendingItem. For dialog 2, each section is hidden when its field is null or empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String title = !((trackInfoTitle == null)
																			|| (trackInfoTitle.length() == 0)) ? trackInfoTitle
																																						: getString(R.string.track_has_no_title);
						titleView.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}
					else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}
					else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}
					else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}
					else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
					else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The saved offset is applied in a post, after the text has been laid
							// out. A dialog without a description is not scrolled.
							final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Runnable() {
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
							return;
						}
					}
				}
		  break;
			case DIALOG_GETTING_TRACK_INFO:
				// With no item to look up, an error runnable is posted instead.
				if (pendingItem == null) {
					if (handler != null) {
						handler.post(new Audio55661TrackInfoErrorRunnable(this));
					}
					return;
				}

				final AudioItem item = pendingItem;

				// Live streams use a remote lookup unless isNewHtml rejects the URI (null, or
				// equal to lastBadHtml), in which case empty info is shown straight away. Other
				// items use an asset task or a local file task with Audio55661TrackInfoCallback.
				if (item.type.isLiveStream()) {
					String html = item.uri;
					if (isNewHtml(html)) {
						pendingItem = item;
						Callbacks.AudioSelectionListener l = new Audio55661TrackInfoListener(this, item);

						RemoteInfoTask remoteTask = new RemoteInfoTask(l);
						infoTask = remoteTask;
						remoteTask.execute(new String[]{html});
					}
					else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else {
					pendingItem = item;
					TrackInfoCallback l = new Audio55661TrackInfoCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(l);
						infoTask = assetTask;
						try {
							// Asset paths are relative to the playlist folder: folder "music" and
							// URI "a.mp3" open "music/a.mp3".
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if ((folder != null) && (!"".equals(folder))) {
								path = folder + "/" + path;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio55661TrackInfoErrorRunnable(this));
							}
						}
					}
					else {
						LocalInfoTask localTask = new LocalInfoTask(l);
						infoTask = localTask;
						localTask.execute(new String[]{item.uri});
					}
				}

				break;
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Clears the task state at once, then finishes on the handler's thread, which is the thread
	 * that created the activity. Null or empty() info gives just the item title. Otherwise the
	 * song title is appended after a blank line, and the shoutcast text lists online status,
	 * listeners, peak, maximum and bitrate on separate lines. Artist, album and year are always
	 * blanked here.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String title;
					String shoutcast;
					if ((info == null) || (info == TrackInfo2.empty())) {
						title = item.title;
						shoutcast = "";
					}
					else {
						String eol = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							title = item.title + eol + eol + info.getSongTitle();
						} else {
							title = item.title;
						}
						shoutcast = getString((info.online != 0) ? R.string.metadata_status_online
																																	: R.string.metadata_status_offline) + eol
											+ getString(R.string.metadata_current_listeners,
																		info.currentListeners,
																		info.uniqueListeners) + eol
											+ getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
											+ getString(R.string.metadata_max_listeners, info.maxListeners) + eol
											+ getString(R.string.metadata_bitrate, info.bitrate);
					}

					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * False for null, so a live stream with no URI gets empty info instead of a request.
	 */
	private boolean isNewHtml(String html) {
		return (html != null) && !html.equals(lastBadHtml);
	}

	/**
	 * Request codes 1 to 3 are the ringtone type codes. A grant sets the sound for
	 * pendingPosition, and a denial does nothing. The pending values are cleared afterwards for
	 * every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUESTING_PERMISSION_RINGTONE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUESTING_PERMISSION_NOTIFICATION: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUESTING_PERMISSION_ALARM: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	private static final String SHUFFLE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_KEY = "REPEAT_MODE";
	/**
	 * A fixed preferences file for shuffle and repeat modes, separate from the per-activity
	 * preferences used for the list scroll.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev378700.app439881.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * valueOf throws if the stored name is not a constant of the enum; the same holds for the
	 * shuffle mode below.
	 */
	private RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			return RepeatMode.valueOf(prefs.getString(REPEAT_KEY, RepeatMode.OFF.name()));
		return null;
	}
	private PlaybackOrder getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			return PlaybackOrder.valueOf(prefs.getString(SHUFFLE_KEY, PlaybackOrder.SEQUENTIAL.name()));
		return null;
	}

	/**
	 * Before Android M the write-settings grant needs no user step, so this is always true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
		return Settings.System.canWrite(this);
	}
	/**
	 * Stores the pending type and row, then offers the system write-settings screen for this
	 * package. The outcome arrives in onActivityResult with REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int type, final int position) {
		pendingRequestCode = type;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		                  new DialogInterface.OnClickListener() {
			                  public void onClick(DialogInterface dialog, int which) {
				                  switch (which) {
					                  case DialogInterface.BUTTON_POSITIVE:
					                  {
						                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						                  intent.setData(Uri.parse("package:com.mivorio.dev378700.app439881"));
						                  startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						                  break;
					                  }
					                  default:
						                  pendingRequestCode = -1;
						                  pendingPosition = -1;
						                  break;
				                  }
			                  }
		                  },
		                  new DialogInterface.OnCancelListener() {
			                  @Override
			                  public void onCancel(DialogInterface dialog) {
				                  pendingRequestCode = -1;
				                  pendingPosition = -1;
			                  }
		                  });
	}

	/**
	 * The result code is not consulted; canWriteSettings is checked again instead. If the grant is
	 * present and something is pending, this continues to the storage permission step. Otherwise
	 * the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
					requestRingtonePermission(pendingRequestCode, pendingPosition);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
}
