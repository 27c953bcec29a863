/*
 * Drives an audio playlist screen: it shows tracks in a RecyclerView, controls playback through a
 * bound AudioService and keeps per-track download state in step through a bound AudioCacheService.
 * The playlist is either built at once from resource arrays or, when expandable, loaded, expanded
 * and saved by the Audio55671_PlaylistManager service, whose results come back as local
 * broadcasts. Bindings and receivers are set up in onStart and released in onStop, and most UI
 * updates check isCurrentPlaylistActive so that this screen only mirrors the service while the
 * service plays this screen's list. A per-track context menu can set a track as ringtone,
 * notification or alarm sound, share it or show its track info. Setting a sound runs a chain of
 * write-settings and storage permission steps, with the pending request carried in fields between
 * the callbacks.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport and indicator buttons and as the item-click and
 * context-menu listener for the PlaylistAdapter rows, so every user action on the list goes
 * through the methods below.
 */
public class Audio55671 extends MivorioActivity implements
  View.OnClickListener, 
  PlaylistAdapter.ItemClickListener, 
  PlaylistAdapter.ContextMenuListener {
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Both hold -1 when no sound request is pending; otherwise they hold the request code (1
   * ringtone, 2 notification, 3 alarm) and the track position, kept across the rationale dialog,
   * the system settings screen and the permission result.
   */
  private int pendingRequestCode = -1;
  /**
   * Despite its name this holds a track position, as checkPermissionForSound and
   * onRequestPermissionsResult pass it to setRingtone as the track index.
   */
  private int pendingType = -1;
  /**
   * Last text passed to setTitle, even when the title view was missing; it is saved in instance
   * state and compared with the no_track string to decide whether the service's now-playing text
   * may replace it.
   */
  private String statusText;
  /**
   * Chooses the playlist source: true means the manager service loads, expands and saves it, false
   * means it is built directly from the resource arrays in onCreate.
   */
  private boolean playlistExpandable;
  private static boolean firstRun = true;
  private MenuItem refreshMenuItem;
  /**
   * Set when showRefresh runs before the refresh menu item exists, so onCreateOptionsMenu can
   * start the progress view once the item is created; it is saved across recreation.
   */
  private boolean progressWhenReady;
  /**
   * Decides whether the refresh menu item is kept; it is true only for an expandable playlist.
   */
  private boolean needRefresh;
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * True on a fresh launch that did not come from a notification; it is consumed once by
   * refreshList or onServiceConnected, whichever first sees both a playlist and a service.
   */
  private boolean shouldAutoPlay;
  private boolean retaining;
  private int toolbarColor;

  /**
   * -1 means not yet resolved; onCreate fills it once, and the share actions use it to fetch the
   * activity title as fallback text.
   */
  int themeColor = -1;
  
  private PlayerType playerType = PlayerType.STREAM;
  private Playlist playlist;
  private CacheListener cacheObserver;
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  /**
   * Null until onServiceConnected delivers the service and again after onDestroy, so every use
   * checks for null first.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Holds the result of bindService, so it is true as soon as a bind was started and onStop knows
   * to unbind even before the connection arrives.
   */
  private boolean cacheServiceBound;
  
  /**
   * A single Toast reused by showToast, so a quick run of messages replaces the shown text instead
   * of queueing toasts.
   */
  private Toast toast = null;
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * serviceBound means connected, serviceBinding means bindService was called; together they stop
   * onStart or playTrack from binding a second time while a connection is pending.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Switches for the context-menu entries and the share action; each is checked both when the menu
   * is built and when an entry is chosen.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  
  /**
   * Builds the share text. For example, title "Song", artist "X" and album "Y" give "Song (X, Y)",
   * with the URI appended when the item allows sharing it. Without a title, only the URI is used;
   * an empty text, as for a null item, is returned as it is, without the template.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String nowPlaying = "";
    
    if (audioItem != null) {
      String title = audioItem.title;
      if (title == null || title.length() <= 0) {
        title = audioItem.uri;
        if (title != null && title.length() > 0)
          nowPlaying = audioItem.uri;
      } else {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean partsAdded = false;
    
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        // The bracket is only added when at least one of the three parts is present, and
        // partsAdded places the commas, e.g. album "Y" and artist missing give "Song (Y)".
        if (haveArtist || haveAlbum || haveYear) {
    
          title = title + " (";
          if (haveArtist) {
            title += artist;
            partsAdded = true;
          }
          if (haveAlbum) {
            if (partsAdded)
              title += ", ";

            title += album;
            partsAdded = true;
          }
          if (haveYear) {
            if (partsAdded)
              title += ", ";

            title += year;
          }
          title += ")";
        }
        nowPlaying = title;
        if (audioItem.isRemote()) {
          if (nowPlaying.length() > 0)
            nowPlaying += " ";
          nowPlaying += audioItem.uri;
        }
      }
    
    }

    // An empty result stays empty rather than becoming the template with an empty value, which
    // lets both share callers detect it and fall back to the activity title.
    return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
  }
  
  /**
   * If the storage permission is already granted the sound is set at once; otherwise a permission
   * request is made with the same request code, and onRequestPermissionsResult finishes the job
   * using the stored track position.
   */
  private void checkPermissionForSound(int requestCode, int type) {
    pendingRequestCode = requestCode;
    pendingType = type;
    
    boolean hasPermission = (ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    
    if (! hasPermission) {
      // This is true after an earlier denial, so the user first sees an explanation and the
      // request is only sent if they press OK.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
  
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // Request the necessary permissions
                  ActivityCompat.requestPermissions(Audio55671.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    pendingRequestCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  // Negative or any other button drops the pending request so a later permission
                  // result cannot act on stale values.
                  pendingRequestCode = -1;
                  pendingType = -1;
                  break;
              }
            }
          }, new DialogInterface.OnCancelListener() {
  
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingType = -1;
            }
          });
        // Returns with the pending fields still set, because the permission result callback reads
        // them later.
        return;
      }
  
      // Request the necessary permissions
      ActivityCompat.requestPermissions(this,
        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
        requestCode);
      return;
    }
    
    // Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    switch (requestCode) {
      case 1:
        setRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(pendingType, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    // Cleared after the direct path so the next request starts from -1.
    pendingRequestCode = -1;
    pendingType = -1;
  }

  /**
   * Asks the manager service to load the saved JSON playlist; a copy older than maxAge is not
   * used. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one
   * starts an expansion.
   */
  private void loadPlaylist(long maxAge) {
    Intent loadIntent = new Intent(
      "com.mivorio.dev378700.app439881.Audio55671.PlaylistManager.action.LOAD",
      null, this, Audio55671_PlaylistManager.class);
    loadIntent
      .putExtra(
        "com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME",
        "Audio55671_playlist.json");
    loadIntent.putExtra(
      "com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS",
      maxAge);
    startService(loadIntent);
  }

  /**
   * SEQUENTIAL and any unknown order show the shuffle icon in the secondary colour; SHUFFLE only
   * swaps the tint to the primary colour and leaves the current drawable in place.
   */
  private void updateShuffleIndicator(final Playlist.PlaybackOrder order) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      int color = secondaryColor;
      switch (order) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(secondaryColor,
            PorterDuff.Mode.SRC_IN);
          return;
        case SHUFFLE:
          color = primaryColor;
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(secondaryColor,
            PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the order to both the activity's and the service's playlist, refreshes the indicator,
   * stores the order under PLAYLIST_MODE for playbackOrderOrDefault and shows the optional toast.
   */
  private void setPlaybackOrder(Playlist.PlaybackOrder order, String toastMessage) {
    if (playlist != null) {
      playlist.playbackOrder = order;
      if (order == Playlist.PlaybackOrder.SHUFFLE)
        playlist.shuffle();
    }

    Playlist servicePlaylist = (audioService != null) ? audioService
      .getPlaylist()
      : null;
    if (servicePlaylist != null) {
      servicePlaylist.playbackOrder = order;
      if (order == Playlist.PlaybackOrder.SHUFFLE) {
        // With no activity list the service list is always shuffled; otherwise only when
        // hasSameOrder reports that its order differs from the activity list's.
        if (playlist != null ? ! servicePlaylist.hasSameOrder(playlist)
          : true)
          servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(order);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", order.name());
        // commit writes synchronously, so the order is stored before the toast and before any
        // later read of the preference.
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0)
      showToast(toastMessage);
  }

  /**
   * OFF and unknown modes show the plain repeat icon in the secondary colour; ONE_TRACK switches
   * to the repeat-one icon and ALL_TRACKS to the plain icon, both tinted with the primary colour.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int color = secondaryColor;
      switch (mode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(secondaryColor,
            PorterDuff.Mode.SRC_IN);
          return;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_one_black_24dp));
          color = primaryColor;
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = primaryColor;
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(secondaryColor,
            PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the mode to the service first, then to the activity playlist, so both agree, and
   * persists it under REPEAT_MODE where getRepeatModeOrDefault reads it back.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0)
      showToast(toastMessage);
  }
  
  private void showConfirmDialog(String message,
    DialogInterface.OnClickListener okListener,
    DialogInterface.OnCancelListener cancelListener) {

    // Both buttons share one listener, which tells them apart by the which argument; dismissing
    // with back or outside the dialog reaches the cancel listener instead.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener)
      .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Returns false for null or for the value already stored in lastBadHtml; onPrepareDialog uses it
   * to avoid repeating a remote lookup for the same stream URI.
   */
  private boolean isNewBadHtml(String html) {
    return html != null && ! html.equals(lastBadHtml);
  }
  
  /**
   * Stores the pending request and asks whether to open the system screen for modifying system
   * settings; the screen is started for result code 50 so onActivityResult can resume the chain.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int type) {
    pendingRequestCode = requestCode;
    pendingType = type;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package URI makes the settings screen open directly on this app's entry.
              intent.setData(Uri.parse("package:com.mivorio.dev378700.app439881"));
              startActivityForResult(intent, 50);
              return;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingType = -1;
              return;
          }
        }
      }, new DialogInterface.OnCancelListener() {
        
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingType = -1;
        }
      }
    );
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code of the write settings screen
    if (requestCode == 50) {
      // Only a granted permission continues to the storage permission step with the stored values;
      // a refusal drops the pending request.
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingType != -1)
          checkPermissionForSound(pendingRequestCode, pendingType);
      } else {
        pendingRequestCode = -1;
        pendingType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
   * stream and, for the ringtone type, a device with telephony. The first failing check shows a
   * toast and stops; otherwise SetRingtoneService receives the item, the playlist folder and the
   * type.
   */
  private void setRingtone(final int trackIndex, final int ringtoneType) {
    if (! isStorageMounted()) {
      // getRingtoneTypeName throws for types other than the three RingtoneManager ones, so callers
      // must pass only those.
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }
    
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    } 

    AudioItem audioItem = null;
    if (playlist.isValidIndex(trackIndex))
      audioItem = playlist.getItem(trackIndex);
    
    if (audioItem == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    } 

    if (audioItem.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    } 

    // Only the ringtone type needs a phone; notification and alarm sounds are still allowed on
    // devices without telephony.
    if (! hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    } 

    Intent setAsIntent = new Intent(this, SetRingtoneService.class);
    setAsIntent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_ITEM", audioItem);
    setAsIntent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_FOLDER", 
        playlist.folder);
    setAsIntent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    
    startService(setAsIntent);
  }

  /**
   * Maps a RingtoneManager type to its display name for the error toasts; any other value raises
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String ringtoneTypeName = "";
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        ringtoneTypeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        ringtoneTypeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        ringtoneTypeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }
    
    return ringtoneTypeName;
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(android.content.Context context, Intent intent) {
      String action = intent.getAction();
      // Neither result is reported to the user
      if ("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev378700.app439881.SetRingtoneService.ERROR".equals(action)) {
      }
    }
    
  }

  /**
   * Content for the track info dialog (id 2); onPrepareDialog reads these fields and instance
   * state saves them, so the dialog shows the same text after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll offset of the track info text, captured in onSaveInstanceState and reapplied
   * in onPrepareDialog.
   */
  int trackInfoScrollY;
  
  /**
   * Looks the view up only while the cached reference is null, so a view that is not in the layout
   * just makes the call do nothing.
   */
  private void setTotalTime(String totalTime) {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(totalTime);
  }

  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(currentTime);
  }
  
  /**
   * statusText is recorded before the view check, so the title survives in saved state even when
   * the view could not be found.
   */
  private void setTitle(String title) {
    statusText = title;
    if (titleView == null)
      titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setText(title);
  }
  
  /**
   * The seek bar is looked up again on each call because onStop clears the reference. With the
   * service bound and playing this list, the bar, time labels and title mirror the service;
   * otherwise everything resets to the no-track state and the rows are rebound.
   */
  private void updateControls() {
  
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isCurrentPlaylistActive()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The service's now-playing text only replaces a missing title or the no_track
          // placeholder, so a title set by a broadcast or an error is kept.
          if (titleView == null || statusText == null || 
              statusText.equals(getString(R.string.no_track))) {
            setTitle(audioService.getNowPlayingText());
          }
          String currentPositionText = "0:00";
          int currentPosition = audioService.getCurrentPosition();
          // A position or duration of -1 means unknown, and the label then shows "0:00".
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            currentPositionText = TimeFormatter.format(currentPosition);
          } else {
            seekBar.setProgress(0);
          }
          setCurrentTime(currentPositionText);
          int totalTime = audioService.getDuration();
          String totalTimeText = "0:00";
          if (totalTime != -1) {
            totalTimeText = TimeFormatter.format(totalTime);
          }
          setTotalTime(totalTimeText);
          if (audioService.isPlaying()) {
            // Starts the once-per-second refresh chain; progressUpdater reposts itself for as long
            // as the service reports playing.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A fresh listener is set on each call; a user drag only seeks the service while this list
        // is active, but the current-time label follows the thumb in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
          
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }
          
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isCurrentPlaylistActive())
                audioService.seekTo(progress);
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTitle(getString(R.string.no_track));
        stopTimeBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * The pause button is shown only when playing and the service holds this screen's list; in all
   * other cases the play button is shown, so another list playing in the service still leaves Play
   * visible here.
   */
  private void updatePlayPauseButtons(boolean playing) {
  
    boolean currentPlaylistPlaying = playing && isCurrentPlaylistActive();
    if (currentPlaylistPlaying) {
      if (playButton == null)
        playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
        playButton.setVisibility(View.GONE);
      if (pauseButton == null)
        pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
        pauseButton.setVisibility(View.VISIBLE);
    } else {
      if (playButton == null)
        playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
        playButton.setVisibility(View.VISIBLE);
      if (pauseButton == null)
        pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
        pauseButton.setVisibility(View.GONE);
  
    }
  }
  
  /**
   * Blink phase for the current-time label; the Blinker's runnable flips the label between visible
   * and invisible on each run and is started while playback is paused.
   */
  private boolean blinkOn = false;
  
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = ! blinkOn;
      }
    }
  });
  
  /**
   * Besides stopping the blinker it forces the label visible, because the last toggle may have
   * left it invisible; nothing happens while the label view is still unknown.
   */
  private void stopTimeBlink() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Each run copies the service position to the seek bar and label and reschedules itself one
   * second later only while the service is playing, so the chain ends by itself after a pause or
   * stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Without a service there is nothing to read, and the chain ends here.
      if (audioService == null)
        return;
      
      if (seekBar != null) {
        String currentPositionText = "0:00";
        int currentPosition = audioService.getCurrentPosition();
        if (currentPosition != -1) {
          seekBar.setProgress(currentPosition);
          currentPositionText = TimeFormatter.format(currentPosition);
        } else {
          seekBar.setProgress(currentPosition);
        }
        setCurrentTime(currentPositionText);
        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };
  
  /**
   * Makes the given position current in the playlist, then, if the adapter yields an item and the
   * service is connected, hands the playlist to the service and starts playback through a play
   * intent carrying TRACK_INDEX. Nothing is sent while the service is not yet connected.
   */
  private void playTrack(int position) {
    if (playlist != null)
      playlist.setCurrentIndex(position);
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    AudioItem audioItem = (adapter != null) ? (AudioItem) ((PlaylistAdapter) adapter).getItem(position) : null;
    if (audioItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent playIntent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", position);
        // startService keeps playback running on its own, independent of the binding that onStop
        // releases.
        startService(playIntent);

        // Clearing the cached title view makes the next setTitle look it up again.
        titleView = null;
        
        // When not yet bound, the binding is started and onServiceConnected refreshes the
        // controls; when already bound they are refreshed at once.
        if (! serviceBound) {
          serviceBinding = true;
          bindService(playIntent, serviceConnection,
            Context.BIND_AUTO_CREATE);
        } else {
          updateControls();
        }
      }
    }
  }

  /**
   * On connection the service is taken from the binder, the controls are refreshed, and the
   * activity and service playlists are reconciled before any pending auto-play runs; the
   * indicators are then redrawn from the stored modes.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // The service comes from the binder's serviceRef and may be null, which is why the code
      // below checks audioService again.
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      updateControls();
      
      if (audioService != null && isCurrentPlaylistActive()) {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          // Resumes the blinking time label when the service is paused on this list, matching what
          // the Paused broadcast would have done.
          if (blinker != null)
            blinker.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no list, or an empty one, is given this screen's playlist without
        // starting playback.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        } else {
          // When the lists match, the activity adopts the service's instance, so current index and
          // order are shared with the service and the adapter is switched to it.
          boolean adapterChanged = playlist.matches(servicePlaylist);
          if (adapterChanged) {
            playlist = servicePlaylist;

            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
          }
        }

        // An explicit track from the launching intent takes priority over the plain first-track
        // auto-play. Both flags are cleared so playback starts only once per launch. As in
        // refreshList, it plays only when the service is stopped, or paused on a different list.
        boolean sameList = playlist.matches(audioService.getPlaylist());
        // For example, if the service is paused on this same list, canAutoPlay is false and the
        // paused track is left alone; if it is stopped, or paused on another list, the requested
        // track starts.
        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && ! sameList);
        if (autoPlayTrack >= 0) {
          if (canAutoPlay)
            playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          shouldAutoPlay = false;
        } else if (shouldAutoPlay) {
          if (canAutoPlay)
            playTrack(0);
          shouldAutoPlay = false;
        }
      }

      updateShuffleIndicator(playbackOrderOrDefault());
      updateRepeatIndicator(getRepeatModeOrDefault());
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Once connected, the cache service is pointed at the shared cache file, this screen's cache
   * file is merged into it, and a CacheSyncTask is started to reconcile per-track cache state with
   * the playlist.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeCacheFile("Audio55671_cache.dat");

      // The task is kept in a field so onStop can cancel it.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio55671.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      // Only the flags are cleared on an unexpected disconnect; audioCacheService is cleared in
      // onStop.
      cacheObserver = null;
    }
  };

  /**
   * Before Android 6.0 there is no runtime check for modifying system settings, so the method
   * reports true there.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      canWrite = Settings.System.canWrite(this);
    return canWrite;
  }
  
  private boolean hasPhone() {
    TelephonyManager telephonyManager = 
      (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager is counted as having a phone, so the ringtone option is not
    // hidden in that case.
    if (telephonyManager == null)
      return true;
    
    return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * MEDIA_MOUNTED means mounted with read and write access; a read-only mount does not count.
   */
  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
  
  /**
   * displayRotation is recorded in onCreate; autoPlayTrack holds a track index from the launching
   * intent, with -1 meaning none.
   */
  private int displayRotation = -1;
  private int autoPlayTrack = -1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The local broadcast manager is needed by onStart, which registers all receivers through it.
    localBroadcastManager = 
      LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Audio55671_activity_title);
    // The transport controls are inflated into the stub before any of their buttons are looked up
    // below.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking one from
      // the stub.
      stub.setInflatedId(-1);
      View stubInflated = stub.inflate();
      if (stubInflated == null)
        stub.setVisibility(View.GONE);
    }

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);

    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) 
      shuffleIndicator.setOnClickListener(this);

    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
      repeatIndicator.setOnClickListener(this);

    // The recycler view must exist before refreshList, which is called later in this method for
    // non-expandable playlists.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1)
      themeColor = ActivityTitleHelper.getTitleResId(this);
    
    boolean showingTrackInfo = false;
      
    // Restores the track info dialog content, the pending info lookup, the title and the
    // refresh-menu flags that onSaveInstanceState stored.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A pending lookup counts as showing track info, so the saved playlist is then loaded with a
      // maximum age of zero.
      if (pendingItem != null)
        showingTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTitle(statusText);
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } 
    boolean fromNotification = false;
    Intent thisIntent = getIntent();
    if (thisIntent != null) {
      // The auto-play track is read only on first creation, so recreating the activity after
      // rotation does not start the track again.
      if (savedInstanceState == null)
        autoPlayTrack = thisIntent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = thisIntent.getBooleanExtra("fromNotification", false);
    }
    
    // Auto-play of the first track happens only on a fresh launch that is not from a notification.
    shouldAutoPlay = savedInstanceState == null && ! fromNotification;
    
    // When the manager is not already loading, the playlist source is chosen now; when it is, this
    // instance waits for the load broadcast that its receiver, registered in onStart, will catch.
    if (! Audio55671_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio55671_track_types, R.array.Audio55671_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // A saved playlist may be reused for up to a day unless track info is being shown
        loadPlaylist(! this.showingTrackInfo && ! showingTrackInfo ? 86400000L : 0L);
      } else {
        // A non-expandable playlist is built in place from the four resource arrays with the
        // stored order and repeat mode, then shown at once.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio55671/playlist_29";
        Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
          R.array.Audio55671_track_files,
          R.array.Audio55671_track_titles, 
          R.array.Audio55671_track_descriptions,
          R.array.Audio55671_track_types);
        trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        trackBuilder.playbackOrder = playbackOrderOrDefault();
        trackBuilder.repeatMode = getRepeatModeOrDefault();
        trackBuilder.ownerClassName = getClass().getName();
        playlist = trackBuilder.build();
        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio55671_track_types, R.array.Audio55671_track_files);
        // needRefresh is only recomputed on first creation; after recreation the saved value
        // restored above is kept.
        needRefresh = playlistExpandable;
      }
  
      // If the manager is already expanding, the progress view is shown, or remembered until the
      // menu exists.
      if (Audio55671_PlaylistManager.isExpanding(this))
        showRefresh();
    }
    
    // Makes the volume keys change the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // The current display rotation is recorded from the default display.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();
    // -1 makes applyTheme take its colours from the toolbar theme.
    applyTheme(-1);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Each start re-binds both services and re-registers the four receivers, undoing onStop, and
   * then refreshes the controls from whatever the service reports.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Binding without startService lets the service exist only while bound, until a play request
    // starts it explicitly.
    if (! serviceBound && ! serviceBinding) {
      serviceBinding = true;
      Intent startIntent = new Intent("com.mivorio.dev378700.app439881.audio.action.START", null, this,
          AudioService.class);
      startIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
      bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (! cacheServiceBound)
      cacheServiceBound = bindService(new Intent("com.mivorio.dev378700.app439881.AudioCache.action.START", null, this,
          AudioCacheService.class), cacheServiceConnection,
          Context.BIND_AUTO_CREATE);

    // Each receiver is created and registered only when its field is null, and onStop unregisters
    // it and sets the field back to null.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev378700.app439881.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev378700.app439881.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev378700.app439881.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.Audio55671.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev378700.app439881.Audio55671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev378700.app439881.Audio55671.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev378700.app439881.Audio55671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev378700.app439881.Audio55671.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }
    if (audioCacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.AudioCache.broadcast.STATUS_CHANGE");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
    }

    // Receivers were not registered while stopped, so the controls are resynchronised here instead
    // of relying on missed broadcasts.
    updateControls();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stores the scroll position, player state and current track before the screen may be left.
    saveListPosition();
    retaining = false;
  }

  /**
   * Only an expandable playlist is reloaded after a restart: an EXPANDED status repeats the
   * expansion and a SAVED one reloads the saved file, accepting a copy up to a day old.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.reset();
      PlaylistStatus listStatus = Audio55671_PlaylistManager.getStatus(this); 
      if (listStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (listStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStop() {
    super.onStop();
    // The playlist is saved on every stop unless the manager is already saving it.
    if (playlistExpandable && ! Audio55671_PlaylistManager.isSaving(this))
      savePlaylist();
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinding also covers a bind still in progress, because serviceBinding is set before the
    // connection arrives.
    if (serviceBound || serviceBinding) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      audioCacheService = null;
    }
    if (audioCacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    // Cleared because the views may be replaced before the next start; setTitle and updateControls
    // look them up again.
    titleView = null;
    seekBar = null;
    // Collapses the refresh progress so it is not left running in the stored menu state.
    hideRefresh();
  }

  @Override
  public void onDestroy() {
    // The running track info lookup is cancelled so it cannot deliver results to a destroyed
    // activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    if (blinker != null)
      blinker.stop();
    audioService = null;
    super.onDestroy();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being kept across a configuration change; onPause resets the
    // flag.
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Ignores every broadcast unless the service plays this screen's playlist, so another list's
   * playback does not change these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(android.content.Context context, Intent intent) {
      String action = intent.getAction();
      
      if (! isCurrentPlaylistActive())
        return;
      
      if ("com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.STATE");
        intent.getIntExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
        // valueOf throws if the state extra is missing or is not a PlaybackState name.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          // Playing does a full refresh, which also restarts the one-second progress chain, and
          // ends any blinking.
          case Playing:
            updateControls();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          // Paused shows the play button and starts blinking the current time.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null)
              blinker.start();
            break;
          // Stopped resets the bar and time and blanks the title, keeping the no_track placeholder
          // if that is what is shown.
          case Stopped:
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopTimeBlink();
            if (statusText != null && 
              ! statusText.equals(getString(R.string.no_track)))
              setTitle("");
            break;
          // Preparing already shows the pause button and the new track's title before audio
          // starts.
          case Preparing:
            if (audioService != null)
              setTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
          default:
            break;
        }
        // The rows are rebound after every state change so their display follows the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else if ("com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPos = intent.getIntExtra("com.mivorio.dev378700.app439881.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTime(TimeFormatter.format(seekPos));
        }
      } else if ("com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.NOW_PLAYING_TEXT");
        // An empty text shows the no_track placeholder; a text arriving while the service is
        // stopped blanks any real title instead of showing it.
        if (text == null || text.length() == 0)
          text = Audio55671.this.getString(R.string.no_track);
        else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
            text = "";
        }
        setTitle(text);
        
      } else if ("com.mivorio.dev378700.app439881.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev378700.app439881.broadcast.ERROR".equals(action)) {
        // A service error message replaces the title until the next state or text broadcast.
        String error = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.ERROR_MESSAGE");
        if (error != null)
          setTitle(error);
      }
    }
    
  }

  /**
   * Registered in onStart for the cache STATUS_CHANGE broadcast; it takes no action on it.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(android.content.Context context, Intent intent) {
    }
  }

  // Hands the given playlist to the audio service, keeping the current track when both lists match
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.verifyState();
        // The service list is compared with the field playlist; when they are identical the index
        // lookup below is skipped.
        boolean playlistsEqual = servicePlaylist.isIdenticalTo(playlist);
        if (! playlistsEqual) {
          boolean currentPlaylistsEqual = servicePlaylist.matches(newPlaylist);
          // A service playing a different list keeps its list and is left untouched.
          if (! currentPlaylistsEqual)
            return;
          int trackIndex = servicePlaylist.getCurrentIndex();
          // When the service's index is unset or does not point at the item actually playing, the
          // playing item is looked up in the new list, first as an item, then by URI.
          if (trackIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
              trackIndex = newPlaylist.indexOf(currentTrack);
              if (trackIndex == -1)
                trackIndex = newPlaylist.indexOf(currentTrack.uri);
            } else {
              trackIndex = -1;
            }
          }
          // An index of -1, as when the playing item is not found, leaves the new list's current
          // index unchanged.
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The new list takes over the service's playback state before replacing the service's
        // list.
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Handles the manager's results: LOADED and EXPANDED install the manager's current playlist,
   * NOT_LOADED starts an expansion, SAVED needs no action and ERROR ends the refresh progress when
   * expansion failed.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(android.content.Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev378700.app439881.Audio55671.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it compares the service list with the old
        // activity list; the new list only goes to the service if the service had no list or was
        // on this screen's list.
        boolean setServicePlaylist = audioService != null 
          && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();

        Playlist.PlaybackOrder playbackOrder = playbackOrderOrDefault();
        // The manager hands the result over through its static current playlist rather than
        // through the broadcast.
        Playlist currentPlaylist = Audio55671_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          // The stored repeat mode and order override whatever the loaded file held.
          playlist.repeatMode = repeatMode; 
          playlist.playbackOrder = playbackOrder;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(playbackOrderOrDefault());
          updateRepeatIndicator(getRepeatModeOrDefault());
          // The loaded list is saved again so the file reflects the modes just applied.
          savePlaylist();

          if (setServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updateControls();
          // Matches onServiceConnected: a service paused on the new list restarts the blinking
          // time label.
          if (audioService != null && isCurrentPlaylistActive()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinker != null)
                blinker.start();
            }
          }

        }
      } else if ("com.mivorio.dev378700.app439881.Audio55671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved copy was found, so the playlist is rebuilt by expansion.
        expandPlaylist();
      } else if ("com.mivorio.dev378700.app439881.Audio55671.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev378700.app439881.Audio55671.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as LOADED except that nothing is saved here, because the expand request
        // asked the manager to save afterwards.
        boolean setServicePlaylist = audioService != null 
          && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
        Playlist.PlaybackOrder playbackOrder = playbackOrderOrDefault();
        Playlist currentPlaylist = Audio55671_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode; 
          playlist.playbackOrder = playbackOrder;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(playbackOrderOrDefault());
          updateRepeatIndicator(getRepeatModeOrDefault());

          if (setServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

        }
        // The refresh progress is hidden even when the manager returned no playlist.
        hideRefresh();
        
      } else if ("com.mivorio.dev378700.app439881.Audio55671.PlaylistManager.broadcast.ERROR".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS");
        if (stateName != null) {
          // valueOf throws for a status name that is not a PlaylistStatus constant; only
          // ERROR_EXPANDING has an effect.
          PlaylistStatus status = PlaylistStatus.valueOf(stateName);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefresh();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * The running info lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URI of a stream for which no new remote lookup is started; it is saved in instance state under
   * LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * Track whose info is being fetched; it is saved in instance state so a recreated progress
   * dialog can restart the lookup.
   */
  AudioItem pendingItem;
  /**
   * True while the track info dialog is open; OK or cancel clears it, and onPrepareDialog fills
   * the dialog only while it is set.
   */
  boolean showingTrackInfo;
  
  /**
   * Receives a lookup result, clears the running task and pending item, and builds the dialog
   * content on the main thread through the handler. For example, song title "S" for an item titled
   * "T" gives "T", a blank line, then "S".
   */
  void showTrackInfo(final AudioItem audioItem, final TrackInfo2 metadata) {
    trackInfoTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() { 
        @Override
        public void run() {
          // 3 is the "getting track info" dialog, 2 the track info dialog
          removeDialog(3);
          String status = "";
          // metadata is compared by reference with TrackInfo2.empty(), so only the shared empty
          // instance or null takes the plain-title branch.
          if (metadata != null && metadata != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0) 
                ? audioItem.title + newline + newline + metadata.getSongTitle() 
                : audioItem.title;
            // The status text gets one line each for online state, listener counts, peak, maximum
            // and bitrate, joined by the platform line separator.
            status += ((metadata.online == 0) 
                ? getString(R.string.metadata_status_offline) 
                : getString(R.string.metadata_status_online)) + newline;
            status += getString(R.string.metadata_current_listeners, 
                metadata.currentListeners, metadata.uniqueListeners) + newline;
            status += getString(R.string.metadata_peak_listeners,
                metadata.peakListeners) + newline;
            status += getString(R.string.metadata_max_listeners,
                metadata.maxListeners) + newline;
            status += getString(R.string.metadata_bitrate, 
                metadata.bitrate);
          } else {
            trackInfoTitle = audioItem.title;
          }
          trackInfoShoutcast = status;
          // Artist, album and year are cleared so onPrepareDialog hides those sections for this
          // dialog.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(audioItem.uri);
        }
      });
    }
  }

  /**
   * Inflated when dialog 2 is created; onPrepareDialog fills it, and onSaveInstanceState reads its
   * scroll position.
   */
  private View trackInfoView;

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      // A cancelable indeterminate progress dialog; cancelling it also cancels the lookup and
      // clears the pending item, so nothing is shown later.
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;
      // The track info dialog; both OK and cancel clear showingTrackInfo so saved state no longer
      // treats it as open.
      case 2:

        trackInfoView = LayoutInflater.from(this).inflate(
            R.layout.audio_track_info, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
            this);
        dialogBuilder.setCancelable(true);
 
        dialogBuilder.setView(trackInfoView);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = dialogBuilder.create();
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is always shown as an action with its icon when sharing is enabled, and
    // removed from the menu otherwise.
    if (shareMenuEnabled) {
      MenuItem share_menu = menu.findItem(R.id.share);
      if (share_menu != null) {
        share_menu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share_menu != null) {
          share_menu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share_menu.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    
    // The refresh action is only kept when the playlist can be refreshed
    if (needRefresh) {
      // The refresh item is kept for showRefresh and hideRefresh; if a refresh was requested
      // before the menu existed, its progress is started now.
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        showRefresh();
      }
    } else {
      refreshMenuItem = null;
      // Without a refreshable playlist the item is removed, and the null field makes showRefresh
      // remember the request instead.
      menu.removeItem(R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(inflater, menu, true);
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    
    // The pending item is written only when a lookup is running, so a restore without it leaves
    // pendingItem null.
    if (pendingItem != null)
      outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read live from the open dialog; when the dialog is not showing no
    // offset is written and a restore starts at zero.
    if (showingTrackInfo && trackInfoView != null) {
      View scroller = trackInfoView.findViewById(R.id.scrollview);
      if (scroller != null) {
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
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each of the five sections, with its heading and divider line, is hidden when its text is
    // empty and shown otherwise; an empty title becomes the track_has_no_title text instead.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView;
        View heading, line;
        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null)
          textView.setText((trackInfoTitle != null 
              && trackInfoTitle.length() > 0)
              ? trackInfoTitle : getString(R.string.track_has_no_title));

        heading = trackInfoView.findViewById(R.id.artist_heading);
        line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        } else {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        } else {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        } else {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        } else {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null 
            || trackInfoDescription.length() <= 0) {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        } else {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // Restore the saved scroll position
            ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
              // Posting defers the scroll until the view is laid out, since scrolling before
              // layout has no content height to scroll within.
              scroller.post(new Runnable() {
                @Override
                public void run() {
                  scroller.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    } else if (id == 3) {
      // pendingItem is saved across recreation, so a restored progress dialog restarts the lookup
      // here. Without a pending item, the dialog is removed with an error toast.
      if (pendingItem != null) {
        // For a live stream with a new URI a remote lookup is started; if the URI equals
        // lastBadHtml the dialog opens at once with empty info.
        final AudioItem audioItem = pendingItem;
        if (audioItem.type.isLiveStream()) {
          if (isNewBadHtml(audioItem.uri)) {
            pendingItem = audioItem;
            Callbacks.AudioSelectionListener listener = new AudioItemDownloadListener(this, audioItem);
            RemoteInfoTask streamInfoTask = new RemoteInfoTask(listener);
            trackInfoTask = streamInfoTask;
            String[] uriList = {audioItem.uri};
            streamInfoTask.execute(uriList);
            return;
          }
          showTrackInfo(audioItem, TrackInfo2.empty());
        } else {
          // Files get a metadata lookup: assets through AssetInfoTask with an opened file
          // descriptor, all other items through LocalInfoTask with the URI.
          pendingItem = audioItem;
          TrackInfoCallback resultListener = new TrackInfoResultCallback(this, audioItem);
          
          if (audioItem.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(resultListener);
            trackInfoTask = assetInfoTask;
            try {
              // The asset path is prefixed with the playlist folder when one is set, e.g. folder
              // "audio" and URI "a.mp3" open "audio/a.mp3".
              String fileName = audioItem.uri;
              String audioFolder = playlist != null ? playlist.folder : null;
              if (audioFolder != null && ! "".equals(audioFolder)) {
                fileName = audioFolder + "/" + fileName;
              }
              AssetFileDescriptor afd = getAssets().openFd(fileName);
              assetInfoTask.execute(new AssetFileDescriptor[] {afd});
            } catch (IOException e) {
              // A missing asset clears the lookup state and posts a reset for the item instead of
              // leaving the progress dialog waiting.
              e.printStackTrace();
              trackInfoTask = null;
              pendingItem = null;
              
              if (handler != null) {
                handler.post(new ResetRunnable(this, audioItem));
              }
            }
          } else {
            LocalInfoTask localInfoTask = new LocalInfoTask(resultListener);
            trackInfoTask = localInfoTask;
            String[] uriList = {audioItem.uri};
            localInfoTask.execute(uriList);
          }
        }
      } else {
        // A progress dialog without a pending item, such as one shown again with no lookup in
        // flight, posts an error toast instead.
        if (handler != null) {
          handler.post(new ErrorToastRunnable(this));
        }
      }
    }
  }

  /**
   * Created when the activity is constructed, so it posts to the main thread's looper; lookup
   * results use it to touch views.
   */
  private final Handler handler = new Handler();
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Null or empty messages are ignored; others reuse the single shared Toast.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * True only when both the service and a playlist exist and Playlist.matches reports the
   * service's list as this one; it gates most of the control updates and commands.
   */
  private boolean isCurrentPlaylistActive() {
    boolean active = audioService != null && playlist != null
      && playlist.matches(audioService.getPlaylist());
    return active;
  }

  /**
   * -1 takes the primary colour from the toolbar theme; any other value is used as the primary
   * colour directly. The secondary colour starts equal to the primary and is replaced by the
   * theme's secondary colour when a toolbar theme exists.
   */
  private void applyTheme(int customColor) {
    if (customColor == -1) {
      int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResId));
      }
    } else {
      primaryColor = customColor;
    }
    
    secondaryColor = primaryColor;

    int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeResId), primaryColor);
    }
    
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(primaryColor);

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(primaryColor);

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    // The indicators are tinted secondary here whatever their mode; updateShuffleIndicator and
    // updateRepeatIndicator reapply the primary tint for active modes.
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null)
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null)
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(primaryColor);
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    // A swatch of -1 leaves the control bar background unchanged; the text colour is passed on to
    // applyTheme, where -1 again means the theme colours.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(toolbarColor);
    }
    applyTheme(textColor);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {

      // app-specific menu items
      case R.id.shuffle_mode_on:
        // handled is set to false after applying the order, so the superclass also receives these
        // shuffle items.
        setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
        handled = false;
        break;
      // Saves the scroll position before starting an expansion that will replace the list.
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        {
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Audio", "Refresh",
           "Audio55671"
          );
        }
        break;
      case R.id.repeat_mode_off:
        // Without a playlist the repeat items fall through to the superclass instead of changing
        // the mode.
        if (playlist != null)
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        else
          handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        else
          handled = false;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        else
          handled = false;
        break;
      // This item always reports that there is no current track.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.stop:
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null,
            this, audioService.getClass()));
        break;
      case R.id.share:
        String nowPlaying = "";
        // With a loaded track, the share text is the service's now-playing text in the
        // listening_to template, skipped when it is the no_track placeholder, followed by the URI
        // for remote items.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (nowPlaying.length() > 0)
              nowPlaying += " ";
            nowPlaying += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Without a service track, the playlist's current item is described by
          // buildNowPlayingText.
          AudioItem audioItem = playlist.getCurrentItem();
          nowPlaying = buildNowPlayingText(audioItem);
        }
        // Anything still empty falls back to the activity title in the same template.
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to, ActivityTitleHelper.getTitle(this, themeColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(shareIntent);
        break;
      default:
        handled = false;
        break;
    }
    // The superclass sees only items this method did not handle.
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu subMenu = shuffleMenuItem.getSubMenu();
      if (subMenu != null) {
        // Checks the sub-menu entry that matches the stored playback order and repeat mode, so the
        // menu opens showing the current state.
        MenuItem shuffleOption = subMenu
          .findItem(playbackOrderOrDefault() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (shuffleOption != null)
          shuffleOption.setChecked(true);
      }
    }

    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu subMenu = repeatMenuItem.getSubMenu();
      if (subMenu != null) {
        int id = R.id.repeat_mode_off;
        switch (getRepeatModeOrDefault()) {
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

        MenuItem repeatOption = subMenu.findItem(id);
        if (repeatOption != null)
          repeatOption.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onClick(View v) {
    Toast toast = null;

    if (v != null) {
      switch (v.getId()) {
        // Play hands this screen's playlist to the service and plays its current index, or index 0
        // when there is no playlist.
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            Intent playIntent = new Intent(
              audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(
              "com.mivorio.dev378700.app439881.extra.TRACK_INDEX",
              (playlist != null) ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra(
              "com.mivorio.dev378700.app439881.extra.PLAYER_TYPE",
              0);
            startService(playIntent);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play",
             "Audio55671"
            );
          }
          break;
        case R.id.pause:
          if (audioService != null) {
            Intent pauseIntent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
            startService(pauseIntent);
          }
          break;
        case R.id.stop:
          if (audioService != null) {
            Intent stopIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
            startService(stopIntent);
          }
          break;
        case R.id.prev:

          // When the service plays this list, previous is a service command; otherwise only the
          // playlist's current index moves and the rows are redrawn, without starting playback.
          if (isCurrentPlaylistActive()) {
            Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                audioService.getClass());
            startService(prevIntent);
          } else {
            toast = null;
            if (playlist != null) {
              playlist.previous();
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            } else {
              toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            }
            if (toast != null)
              toast.show();
          }
          break;
        // Same rule as previous: a service command when active, otherwise a manual advance of the
        // playlist index only.
        case R.id.next:

          if (isCurrentPlaylistActive()) {
            Intent advanceIntent = new Intent(audioService.getNextAction(), null,
                this, audioService.getClass());
            startService(advanceIntent);
          } else {
            toast = null;
            if (playlist != null) {
              playlist.advance(Playlist.AdvanceReason.MANUAL);
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            } else {
              toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            }
            if (toast != null)
              toast.show();
          }
          break;
          
        // The shuffle indicator toggles between sequential and shuffle, with a toast naming the
        // new state.
        case R.id.indicator_shuffle:
          Playlist.PlaybackOrder oldPlaybackOrder = playbackOrderOrDefault();
          if (oldPlaybackOrder == Playlist.PlaybackOrder.SEQUENTIAL) { 
            setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;
        // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
        // each step.
        case R.id.indicator_repeat:
          Playlist.RepeatMode oldRepeatMode = getRepeatModeOrDefault();
          switch (oldRepeatMode) {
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
          break;
      }
    }
  }

  // Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // The menu item id is set to the row position, so onContextItemSelected recovers the track
    // from getItemId.
    if (playlist == null)
      return;
    
    if (! playlist.isValidIndex(position))
      return;
    
    AudioItem audioItem = playlist.getItem(position);
    if (audioItem != null) {
      menu.setHeaderTitle(audioItem.title);
      menu.add(6, position, 0,
        R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry appears only on devices with telephony, matching the check in
    // setRingtone.
    if (ringtoneEnabled && hasPhone()) {
      menu.add(1, 
          position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      menu.add(2, 
          position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(3, 
          position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(4, 
          position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    int position = item.getItemId();
    // An item id of -1 carries no row position and goes to the superclass.
    if (position == -1) {
      handled = super.onContextItemSelected(item);
    } else {
      switch (item.getGroupId()) {
        // Groups 1 to 3 first need permission to modify system settings, then storage permission;
        // canWriteSettings decides which of the two steps starts.
        case 1: // set as ringtone
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              checkPermissionForSound(1, position);
            } else {
              requestWriteSettingsPermission(1, position);
            }
          }
          break;                              
        case 2: // set as notification sound
          if (notificationEnabled) {
            if (canWriteSettings()) {
              checkPermissionForSound(2, position);
            } else {
              requestWriteSettingsPermission(2, position);
            }
          }
          break;                              
        case 3: // set as alarm sound
          if (alarmEnabled) {
            if (canWriteSettings()) {
              checkPermissionForSound(3, position);
            } else {
              requestWriteSettingsPermission(3, position);
            }
          }
          break;                              
        // Shares the chosen row's text, falling back to the activity title when the item gives an
        // empty text.
        case 4: // share
          if (shareEnabled) {
            Intent shareIntent = null;
            if (playlist == null) {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                String nowPlaying = buildNowPlayingText(audioItem);
                if (nowPlaying.length() == 0) {
                  nowPlaying = getString(R.string.listening_to, ActivityTitleHelper.getTitle(this, themeColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            if (shareIntent != null)
              startActivity(shareIntent);
          }
          break;                              
      // Stores the item and opens the progress dialog; onPrepareDialog for dialog 3 then starts
      // the lookup.
      case 6: // track info
        if (playlist != null) {
          AudioItem menuItem = playlist.getItem(position);
          if (menuItem != null) {
            pendingItem = menuItem;
            showDialog(3);
          }
        }
        break;
      // Downloads the track and has the cache service start playback when done, for downloadable
      // items that are not live streams.
      case 11: // download and play when done
        if (playlist != null) {
          AudioItem menuItem = playlist.getItem(position);
          if (menuItem != null && menuItem.isDownloadable() && ! menuItem.type.isLiveStream()) {
            // A fresh request code for each PendingIntent keeps these from matching an earlier
            // one, since PendingIntent matching ignores extras.
            int requestCode = RequestCodes.next();
            String title = menuItem.title;
            Intent playIntent = new Intent("com.mivorio.dev378700.app439881.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
            // Playlist id, manager prefix, title and a load intent travel with the play request so
            // the service can find this list after the download.
            if (playlist != null)
              playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_ID", playlist.id);
            playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_MANAGER_PREFIX",
                Audio55671_PlaylistManager.getPrefix());
            if (title != null && ! title.isEmpty())
              playIntent.putExtra("com.mivorio.dev378700.app439881.extra.TITLE", title);
            Intent loadIntent = Audio55671_PlaylistManager.createLoadIntent(this, "Audio55671_playlist.json");
            playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              // A bound cache service downloads directly; otherwise the same request goes to it as
              // a DOWNLOAD intent with the auto-play extras.
              if (audioCacheService != null) {
                audioCacheService.download(menuItem.uri, false, true, playPendingIntent);
              } else {
                Intent cacheIntent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD", null, 
                    getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", menuItem.uri);
                cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(cacheIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Audio", "Play",
               "Audio55671"
              );
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Downloads without auto-play; live streams are skipped.
      case 12: // download
        if (playlist != null) {
          AudioItem menuItem = playlist.getItem(position);
          if (menuItem != null && menuItem.isDownloadable()) {
            boolean isStream = menuItem.type.isLiveStream();
            if (! isStream) {
              Intent cacheIntent;
              if (audioCacheService == null) {
                cacheIntent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD", null, 
                    getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", menuItem.uri);
                cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", false);
                startService(cacheIntent);
              } else {
                audioCacheService.downloadFile(menuItem.uri);
              }
            }
          }
        }
        break;
      // Cancelling needs the bound cache service; without it nothing happens.
      case 13: // cancel download
        if (playlist != null && audioCacheService != null) {
          AudioItem menuItem = playlist.getItem(position);
          if (menuItem != null) {
            audioCacheService.cancelDownload(menuItem.uri);
          }
        }
        break;
      case 14:
      case 15: // play
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play",
         "Audio55671"
        );
        break;
      // Pause and stop act only when the service plays this list and the chosen row is its current
      // track.
      case 16: // pause
        if (audioService != null && playlist != null && 
            playlist.matches(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(),
            null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
      case 17: // stop
        if (audioService != null && playlist != null && 
            playlist.matches(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          Intent stopIntent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      // The current track of the service is sought back to zero and its saved progress reset; for
      // any other track only the saved progress is reset, which needs the cache service.
      case 18: // reset position
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.matches(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null)
              audioCacheService.setItemProgress(playlist.getUri(position), 0);
            changed = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(position), 0);
              changed = true;
            }
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      // Deletes the cached file directly through a bound cache service, otherwise through a DELETE
      // intent.
      case 19: // delete download
        if (playlist != null) {
          AudioItem menuItem = playlist.getItem(position);
          if (menuItem != null) {
            if (audioCacheService == null) {
              Intent deleteIntent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DELETE", null, 
                  getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", menuItem.uri);
              startService(deleteIntent);
            } else {
              audioCacheService.deleteCached(menuItem.uri);
            }
          }
        }
        break;
      default:
        handled = super.onContextItemSelected(item);
        break;
      }
    }

    return handled;
  }

  @Override
  public void onItemClick(int position) {
    // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
    if (position < 0)
      return;
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Audio", "Play",
     "Audio55671"
    );
  }

  /**
   * Always returns "audio_event".
   */
  private static String getEventName() {
    String eventName = ("Audio").toLowerCase() + "_event";
    return eventName;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio55671_activity_title);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
    String permissions[], int[] grantResults) {
    // A granted result sets the sound for the stored track; an empty grantResults array, as for an
    // interrupted request, counts as denied.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared after every result, including codes passed on to the
    // superclass.
    pendingRequestCode = -1;
    pendingType = -1;
  }

  /**
   * Started when the cache service connects and cancelled in onStop.
   */
  private CacheSyncTask cacheTask;
   
  /**
   * Reconciles each playlist item's cache entry in the background: keep and downloaded flags are
   * matched against the files that exist, queued items may be downloaded, and playing states are
   * moved to the item the service actually plays. It returns true when any entry changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio55671 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean updated = false;
      // The playlist and both services are read once at the start, so later changes by the
      // activity do not affect this run.
      final Playlist playlist = activity.playlist;
      final AudioCacheService cacheService = activity.audioCacheService;
      final AudioService audioService = activity.audioService;
      if (playlist != null && cacheService != null) {
        boolean cacheEnabled = NetworkUtils.isCacheEnabled();
        boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();
        if (audioService != null) {
          boolean currentPlaylistActive = playlist.matches(audioService.getPlaylist());
          // When the service is on another list an empty item is used, and the active-item update
          // below is skipped because currentPlaylistActive is false.
          AudioItem activeItem = currentPlaylistActive ? audioService.getCurrentItem() : AudioItem.empty();
          int nItems = playlist.size();
          // The loop also stops as soon as the task is cancelled.
          for (int i = 0; (i < nItems) && ! isCancelled(); i++) {
            AudioItem activityItem = playlist.getItem(i);
            if (activityItem == null) 
              continue;
            String uri = activityItem.uri;
            boolean active = activityItem.isSameAs(activeItem);
            CacheItem ci = null;
            if (cacheService.hasItem(uri)) {
              ci = cacheService.getItem(uri);
              // A kept entry stays kept only while caching is enabled and its file exists;
              // otherwise the keep flag is cleared.
              if (ci.keep) {
                boolean download = false;
                if (cacheEnabled 
                    && cacheService != null
                    && ci.fileName != null
                    && ci.fileName.length() > 0
                    && new File(cacheService.getFilePath(uri)).exists())
                  download = true;
              
                if (! download) {
                  cacheService.setItemKeep(uri, false);
                  updated = true;
                }
              } else {
                // A downloaded entry without keep becomes kept when its file exists, or falls back
                // to state NONE when caching is off or the file is gone.
                if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean download = false;
                  if (cacheEnabled 
                      && cacheService != null
                      && ci.fileName != null
                      && ci.fileName.length() > 0
                      && new File(cacheService.getFilePath(uri)).exists())
                    download = true;
                  if (download) {
                    cacheService.setItemKeep(uri, true);
                  } else {
                    cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
              }
              switch (ci.state) {
                // Queued entries start downloading only when auto-download is enabled and the item
                // is downloadable and not a live stream.
                case QUEUED:
                  if (autoDownload) {
                    if (activityItem.isDownloadable() && ! activityItem.type.isLiveStream()) {
                      cacheService.downloadFile(activityItem.uri);
                    }
                  }
                  break;
                // A playing or streaming mark on any item other than the one the service plays is
                // changed to STOPPED.
                case PLAYING:
                case STREAMING:
                  if (! currentPlaylistActive || ! active) {
                    cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                    updated = true;
                  }
                  break;
                default:
                  break;
              }
            }

            // The item the service plays is marked STREAMING or PLAYING while playing and PAUSED
            // while paused; no mark is written in other states.
            if (currentPlaylistActive && active) {
                if (audioService.isPlaying()) {
                  cacheService.setItemState(uri, 
                    audioService.isStreaming()
                      ? CacheItem.CacheState.STREAMING
                      : CacheItem.CacheState.PLAYING);
                  updated = true;
                } else if (audioService.isPaused()){
                  cacheService.setItemState(uri,
                    CacheItem.CacheState.PAUSED);
                  updated = true;
                }
              }
          }
        } else {
          // Without an audio service only the keep and downloaded checks run; queued and playing
          // states are left unchanged.
          int nItems = playlist.size();
          for (int i = 0; (i < nItems) && ! isCancelled(); i++) {
            AudioItem activityItem = playlist.getItem(i);
            if (activityItem == null) 
              continue;
            String uri = activityItem.uri;
            CacheItem ci = null;
            if (cacheService.hasItem(uri)) {
              ci = cacheService.getItem(uri);
              if (ci.keep) {
                boolean download = false;
                if (cacheEnabled 
                    && cacheService != null
                    && ci.fileName != null
                    && ci.fileName.length() > 0
                    && new File(cacheService.getFilePath(uri)).exists())
                  download = true;
              
                if (! download) {
                  cacheService.setItemKeep(uri, false);
                  updated = true;
                }
              } else {
                if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean download = false;
                  if (cacheEnabled 
                      && cacheService != null
                      && ci.fileName != null
                      && ci.fileName.length() > 0
                      && new File(cacheService.getFilePath(uri)).exists())
                    download = true;
                  if (download) {
                    cacheService.setItemKeep(uri, true);
                  } else {
                    cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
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
    protected void onPostExecute(Object resultObj) {
      Boolean result = (Boolean) resultObj;
      // The rows are redrawn only when the run was not cancelled and something changed.
      if (! isCancelled() && result && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
  	// Uses the shared static checker with the "material" key.
  	return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * The stored mode defaults to OFF, so the playlist, service and OFF fallbacks below are only
   * reached when getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatModeOrDefault() {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  
  /**
   * Same layering as getRepeatModeOrDefault: the stored order first, defaulting to SEQUENTIAL.
   */
  private Playlist.PlaybackOrder playbackOrderOrDefault() {
    Playlist.PlaybackOrder playbackOrder = getSavedPlaybackOrder();

    if (playbackOrder == null) {
      if (playlist != null) {
        playbackOrder = playlist.playbackOrder;
      } else if (audioService != null) {
        playbackOrder = audioService.getPlaybackOrder();
      } else {
        playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
      }
    }
    return playbackOrder;
  }

  /**
   * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity's
   * own preferences used by saveListPosition.
   */
  private SharedPreferences getPrefs() {
    SharedPreferences prefs = getSharedPreferences(
      "com.mivorio.dev378700.app439881.AudioActivity", Context.MODE_PRIVATE);
    return prefs;
  }
  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode savedMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // valueOf throws if the stored text is not a RepeatMode name.
      savedMode = Playlist.RepeatMode.valueOf(
        prefs.getString("REPEAT_MODE", 
          Playlist.RepeatMode.OFF.name()));
    }
    return savedMode;
  }

  private Playlist.PlaybackOrder getSavedPlaybackOrder() {
    Playlist.PlaybackOrder savedOrder = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // valueOf throws if the stored text is not a PlaybackOrder name.
      savedOrder = Playlist.PlaybackOrder.valueOf(
        prefs.getString("PLAYLIST_MODE", 
          Playlist.PlaybackOrder.SEQUENTIAL.name()));
    }
    return savedOrder;
  }

  /**
   * Stores the first fully visible row, the playlist's player state and its current track in the
   * activity's own preferences.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1, which is returned when no row is completely visible, is stored as 0.
      if (topIndex == -1)
          topIndex = 0;
     SharedPreferences prefs = getPreferences(
        Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs
          .edit();
        if (editor != null) {
          editor.putInt("listIndex", topIndex);
          if (playlist != null) {
            editor.putString("playerState", 
              playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Scrolls to the stored top row, or to the first row when nothing was stored.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(
      Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
  }

  /**
   * With the menu item present its action view is expanded at once; otherwise progressWhenReady is
   * set so onCreateOptionsMenu starts it later.
   */
  private void showRefresh() {
    boolean needEnableMenu = false;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
    } else {
      needEnableMenu = true;
    }
    progressWhenReady = needEnableMenu;
  }

  /**
   * Collapses the progress view if present and drops any request still waiting for the menu.
   */
  private void hideRefresh() {
    if (refreshMenuItem != null)
      MenuItemCompat.collapseActionView(refreshMenuItem);
    progressWhenReady = false;
  }

  /**
   * Creates the adapter on first use, with this activity as both listeners, and afterwards only
   * swaps the playlist; it then restores the scroll position and runs pending auto-play.
   */
  private void refreshList() {
    if (recyclerView == null)
      return;
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter == null) {
      adapter = new PlaylistAdapter(this,
          this, this, playlist, R.layout.audio_list_row_audio55671);
      recyclerView.setAdapter(adapter);
    } else {
      adapter = recyclerView.getAdapter();
      if (adapter != null)
        ((PlaylistAdapter) adapter).setPlaylist(playlist);
    }
    
    restoreListPosition();

    if (playlist != null && audioService != null) {
      // An explicit track takes priority over auto-playing track 0; both flags are cleared either
      // way so playback starts at most once per launch.
      if (autoPlayTrack >= 0) {
        boolean adapterChanged = playlist.matches(audioService.getPlaylist());
        // The track plays only if the service is stopped or paused on another list, e.g. a service
        // paused on this same list keeps its paused track.
        if (audioService.isStopped() || (audioService.isPaused() && ! adapterChanged))
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
        shouldAutoPlay = false;
      } else if (shouldAutoPlay) {
        boolean adapterChanged = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && ! adapterChanged))
          playTrack(0);
        shouldAutoPlay = false;
      }
    }
  }

  /**
   * Registers an empty playlist description with key, modes and owner as the manager's current
   * playlist, then asks the manager to fill it from the four resource arrays and save the result.
   * Completion arrives as PLAYLIST_EXPANDED, and the progress shown here is hidden on that or on
   * ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent(
      "com.mivorio.dev378700.app439881.Audio55671.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Audio55671_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.key = "Audio55671/playlist_29";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.playbackOrder = playbackOrderOrDefault();
    builder.repeatMode = getRepeatModeOrDefault();
    builder.ownerClassName = getClass().getName();

    Audio55671_PlaylistManager.setCurrentPlaylist(builder.build());

    expandIntent
      .putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio55671_track_files);
    expandIntent
      .putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio55671_track_titles);
    expandIntent
      .putExtra(
        "com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio55671_track_descriptions);
    expandIntent.putExtra(
      "com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio55671_track_types);
    expandIntent
      .putExtra(
        "com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME",
        "Audio55671_playlist.json");
    expandIntent.putExtra(
      "com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
      true);
    startService(expandIntent);
    showRefresh();
  }

  /**
   * The playlist is handed to the manager through setCurrentPlaylist before the save request is
   * sent; the intent carries only the file name.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent(
      "com.mivorio.dev378700.app439881.Audio55671.PlaylistManager.action.SAVE",
      null, this, Audio55671_PlaylistManager.class);
   saveIntent
      .putExtra(
        "com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME",
        "Audio55671_playlist.json");
    Audio55671_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

}
