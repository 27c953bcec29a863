/*
 * Runs an audio playlist screen. It lists tracks in a RecyclerView, plays them through a bound
 * AudioService and tracks downloads through a bound AudioCacheService. The playlist is either
 * built at once from four parallel resource arrays or, when expandable, loaded, expanded and saved
 * by Audio55642_PlaylistManager, whose results come back as local broadcasts handled by
 * PlaylistManagerReceiver. The activity keeps its own Playlist and reconciles it with the
 * service's through matches(), and most toolbar updates act only while the service plays a
 * matching list. onStart binds both services and registers the receivers, onStop saves, unbinds
 * and unregisters, and a launch auto-play request is served at most once, by whichever of the
 * playlist or the service connection arrives second. Context-menu actions fetch track info through
 * async tasks shown in dialogs 2 and 3, or set a track as a system sound once the settings and
 * storage permissions are held.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the toolbar buttons and as the adapter's item-click and
 * context-menu listener, so taps and long presses on the list all arrive in this class.
 * CacheSyncTask reads the playlist and both service references from a background thread.
 */
public class Audio55642 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * One checker shared by every instance; isParentReachable asks it about the "material" key
     * when deciding on the toolbar's Up button.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    
    /*
     * Instance variables
     */

    int accentColor = -1;
    /**
     * Sound action waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm, or -1 for
     * none. The same number is used as the runtime permission request code, so
     * onRequestPermissionsResult can tell which sound to set.
     */
    private int pendingPermissionType = -1;
    /**
     * List position of the track the pending action applies to, or -1. It is read back after the
     * permission answer because the callbacks that deliver that answer carry no item.
     */
    private int pendingIndex = -1;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Handle duplicate Toast messages - show new text in the existing Toast.
     */
    private Toast toast = null;

    /**
     * Toolbar foreground tints; these defaults hold until applyThemeColors resolves them from the
     * theme or from onToolbarSwatchReady. primaryColor marks active controls, secondaryColor the
     * shuffle and repeat indicators when they are off.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor  = 0xdfffffff;

    /**
     * Handle playback of audio files in a background service.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not bind a second time while a connection
     * is on its way; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBindPending = false;
    /**
     * Runs once the AudioService binding completes: it stores the service, refreshes the toolbar,
     * reconciles the two playlists and serves any auto-play the launch asked for.
     * refreshPlaylistView makes the same auto-play check, so the request is served by whichever of
     * the two runs with both a playlist and a service present.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the binder's reference; the code below still tests
            // audioService for null before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Done first so seek bar, times, title and play/pause buttons show the service's
            // current state before any playback is started below.
            updateSeekBar();

            // A service paused on this list shows a blinking current time, the same cue the Paused
            // broadcast gives.
            if (audioService != null && Audio55642.this.isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // An empty service receives this activity's playlist; a service already holding a
            // matching list is adopted instead, so activity, adapter and service share one
            // Playlist object with the service's current index. A service holding some other list
            // is not replaced at this step.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // startPosition is reset to 0 and auto-play switched off each time the service
                    // receives a playlist here, as in the other places in this class that hand it
                    // one.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // After this swap, changes made through playlist, such as a shuffle in
                    // setShuffleMode, act on the service's own list.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The track requested by the launching Intent takes priority over the plain
                // auto-play of track 0. Both flags are cleared, so auto-play happens only once.
                // As in refreshPlaylistView (935), this path plays only when the service is
                // stopped, or paused on a different playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Icons are redrawn here because the mode lookups can fall back to the just-connected
            // service when the activity has no playlist and no preferences object.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference, so later null
            // checks on it still pass.
            serviceBound = false;
        }
    };

    /**
     * Handle track caching in a background service.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Runs when AudioCacheService is bound: it points the service at its cache file, merges this
     * activity's own cache file into it, then starts a CacheSyncTask. The task reads
     * audioCacheService, so it must start only after the field is set here.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The shared cache file is made current first, then the activity-specific file is
            // merged into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio55642_cache.dat");

            // A fresh task is created for every connection, since an AsyncTask can be executed
            // only once; onStop cancels it and clears the field.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio55642.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the flag lets the next onStart bind again; cacheStatus is dropped with it.
            cacheBound = false;
            cacheStatus = null;
        }
    };

    /**
     * Each receiver is created and registered with broadcastManager in onStart, then unregistered
     * and nulled in onStop, so null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager
            broadcastManager;

    /**
     * Handle synchronization of playlist and cached files at init/shutdown.
     */
    private CacheSyncTask cacheSyncTask;

    /*
     * Track Information
     */

    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, kept across recreation and applied after the
     * dialog has been laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, kept across recreation by
     * onSaveInstanceState and onCreate, and drawn by onPrepareDialog, where a null or empty value
     * hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set before showDialog(3), read by onPrepareDialog, cleared
     * by showTrackInfo, a cancel or onDestroy, and saved as a Parcelable so a recreated activity
     * knows a fetch was running.
     */
    AudioItem pendingItem;
    /**
     * Task fetching info for pendingItem; cancelled with interruption when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri compared by hasChangedHtml: a live stream whose uri equals it skips the remote lookup
     * and shows empty info. volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    /*
     * Playlist Control
     */

    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not opened from the notification; asks for track 0 to be played
     * once the playlist and the service are both present, then cleared.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Spinner request made before the refresh menu item existed; onCreateOptionsMenu starts the
     * spinner when it finds this set. Saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Decides whether the refresh action stays in the options menu; saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is meant to be on screen; when restored as true, onCreate
     * loads the playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. After reconciling it may be the very object the service holds, so
     * changes to it reach playback.
     */
    private Playlist playlist;
    private CacheListener cacheStatus;

    /*
     * Toolbar
     */

    private String statusText;
    /**
     * The views below are looked up lazily and cached. titleView and seekBar are nulled in onStop,
     * and titleView also in playTrack, which makes updateSeekBar replace the title with the
     * service's now-playing text.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private int toolbarColor;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected performs; showShareAction decides whether the share item stays in the
     * options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blinker tick applies; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * {@link Blinker} toggles the visibility of the Current Time.
     */
    private Blinker blinker  = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /*
     * Miscellaneous
     */

    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching Intent's AutoPlayTrack extra, read only when there is no
     * saved state so recreation does not replay it; -1 means none, and it is reset after one use.
     */
    private int autoPlayTrack = -1;

    /**
     * {@link #progressUpdater} syncs the {@link #seekBar} with the playback position.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, then adds the uri if the item
     * has one. For example, title "Intro", artist "Band", album "Live" gives "Intro (Band, Live)".
     * With an empty title only the uri is used. Non-empty text is formatted into listening_to; empty
     * text, as for a null item, is returned as "".
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist, album = item.album, year = item.year;
                boolean
                        hasArtist = artist != null && artist.length() > 0,
                        hasAlbum = album != null && album.length() > 0,
                        hasYear = year != null && year.length() > 0;
                // Commas go only between the parts present: with no artist, album "Live" and year
                // "1999", "Intro" becomes "Intro (Live, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their uri after a space, so "Intro (Band)" with uri u becomes
                // "Intro (Band) u".
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Records the pending action, then acts at once when storage write permission is already held,
     * or asks for it, directly or after a rationale dialog. The request code is the action type,
     * and onRequestPermissionsResult finishes with pendingIndex. A type outside 1 to 3 with
     * permission held only clears the pending state.
     */
    private void requestAudioPermission(int type, int itemIndex) {
        pendingPermissionType = type;
        pendingIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // True when the user has refused before, so an explanation comes first and the request
            // is made only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType still holds type here, so the
                                        // request code names the action.
                                        ActivityCompat.requestPermissions(Audio55642.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    // The negative button also lands here: nothing will be
                                    // requested, so the pending action is dropped.
                                    default:
                                        pendingPermissionType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                pendingPermissionType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Types map to RingtoneManager constants: 1 ringtone, 2 notification, 3 alarm.
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because no permission callback will follow to clear it.
            pendingPermissionType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks Audio55642_PlaylistManager to load the saved playlist JSON, with duration as the
     * maximum age in milliseconds. onCreate and onRestart pass 86400000, one day; onCreate passes
     * 0 while track info is shown or being fetched. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long duration) {
        Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55642.PlaylistManager.action.LOAD", null,
                this, Audio55642_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55642_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);
        startService(intent);
    }

    /**
     * Takes the fetched info for item, clears the pending fetch, and posts the dialog work to
     * handler so it runs on the main thread: progress dialog 3 is removed and track-info dialog 2
     * shown. TrackInfo2.empty() is compared by identity and, like null, leaves only the item's
     * title and description.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String temp, streamInfo;
                    if (info == null || info == TrackInfo2.empty()) {
                        streamInfo = "";
                        trackInfoTitle = item.title;
                    } else {
                        // With info, the song title goes two line breaks below the item title:
                        // item "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
                        temp = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + temp + temp + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        streamInfo = getString(
                                info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + temp + getString(
                                R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners)
                                + temp + getString(
                                R.string.metadata_peak_listeners, info.peakListeners)
                                + temp + getString(
                                R.string.metadata_max_listeners, info.maxListeners)
                                + temp + getString(
                                R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = streamInfo;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info starts scrolled to the top.
                    trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog fills dialog 2 only while this
                    // is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Change the {@link Playlist} shuffle mode to reorder the playlist.
     *
     * @param order see {@link Playlist.PlaybackOrder}.
     * @param text  text to display in a {@link Toast} after the change.
     */
    private void setShuffleMode(Playlist.PlaybackOrder order, String text) {

        // The activity's playlist is shuffled first. The hasSameOrder check below then compares the
        // service playlist against the new order.
        if (playlist != null) {
            playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                // reshuffle only if it does not match this activity's playlist
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(order);
        SharedPreferences prefsStore = getPreferencesStore();
        if (prefsStore != null) {
            SharedPreferences.Editor editor = prefsStore.edit();
            if (editor != null) {
                // Saved under PLAYLIST_MODE, which loadSavedShuffleMode reads, so the choice
                // outlasts the activity and wins over the playlist's own order in getShuffleMode.
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Looks the indicator up on each call. SHUFFLE keeps the current drawable and tints it
     * primaryColor; SEQUENTIAL and any other order set the shuffle drawable and tint it
     * secondaryColor.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder order) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (order) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes get the repeat drawable in secondaryColor, ALL_TRACKS the repeat
     * drawable in primaryColor, and ONE_TRACK the repeat-one drawable in primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.getAttrColor(Audio55642.this,
                            R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * @param mode see {@link Playlist#repeatMode}
     * @param text text to display in a {@link Toast} after the change.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        // The service is told first so current playback follows the new mode even when its
        // playlist is not this activity's object.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefsStore = getPreferencesStore();
        if (prefsStore != null) {
            SharedPreferences.Editor editor = prefsStore.edit();
            if (editor != null) {
                // Saved under REPEAT_MODE for loadSavedRepeatMode; commit writes synchronously
                // before the toast.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Both buttons share onClickListener, which tells them apart by its which argument; closing
     * with back or a touch outside goes to onCancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Update the visibility of the Play/Pause buttons on the
     * Toolbar, based on the current playback state.
     *
     * @param playing true if the audio file is actually playing.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        // Pause shows only when playing and the service plays this activity's list; otherwise play
        // shows, so exactly one of the two is visible when both exist.
        boolean currentPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @return true if the cache service knows the given file name and that file exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // Tests only that the cache service is bound and that the named file exists on disk;
        // CacheSyncTask calls it from its background thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * True when newHtml is non-null and differs from lastBadHtml; null gives false. With
     * lastBadHtml null, any non-null uri counts as changed.
     */
    private boolean hasChangedHtml(String newHtml) {
        boolean changed = false;
        if (newHtml != null) {
            changed = !newHtml.equals(lastBadHtml);
        }
        return changed;
    }

    /**
     * Stores the pending action, then offers to open the system screen where this package can be
     * allowed to modify system settings. That screen is started with request code 50, and
     * onActivityResult goes on to requestAudioPermission if access is then granted.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingPermissionType = type;
        pendingIndex = itemIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent writeSettingsIntent;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                writeSettingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Determine the Uri to use to start this activity
                                Uri uri = Uri.parse("package:com.mivorio.dev378700.app439881");
                                writeSettingsIntent.setData(uri);
                                startActivityForResult(writeSettingsIntent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingPermissionType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Copy the service playlist's position and state into the given playlist,
     * then hand the playlist to the {@link AudioService}.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.verifyState();
            // When the service's list is the activity's current object, no index needs carrying
            // over; only the player state below is copied.
            if (!servicePlaylist.isIdenticalTo(playlist)) {
                // A service playing some other list keeps it, and newPlaylist is not handed over
                // at all.
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }
                // The service's current index is trusted only if its item matches the service's
                // current item. Otherwise the item is looked up in newPlaylist, first as an
                // AudioItem and then by its uri. -1 means no match, and isValidIndex then leaves
                // newPlaylist's index untouched.
                int newIndex = servicePlaylist.getCurrentIndex();
                if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex),
                        audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        newIndex = newPlaylist.indexOf(item);
                        if (newIndex == -1) {
                            newIndex = newPlaylist.indexOf(item.uri);
                        }
                    } else {
                        newIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(newIndex)) {
                    newPlaylist.setCurrentIndex(newIndex);
                }
            }
            // Copied whenever the service has a playlist, so rows can be drawn with the service's
            // state.
            newPlaylist.playerState = audioService.getPlaybackState();
        }
        // This is reached when the service has no playlist, or when the indexes were reconciled
        // above. startPosition is reset to 0 every time the service is given a playlist here and
        // elsewhere in this class.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * One Toast is reused, so a new message replaces the visible one instead of queuing behind it.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Change the text colors to suit the light or dark background.
     *
     * @param primary default white or black
     */
    private void applyThemeColors(int primary) {
        // -1 asks for the toolbar theme's primary color; when the theme attribute is missing (id
        // 0), primaryColor keeps its current value.
        if (primary == -1) {
            int stylesId = ThemeUtils.getAttrResourceId(Audio55642.this, R.attr.toolbar_theme);
            if (stylesId != 0) {
                primary = ThemeUtils.resolveTheme(Audio55642.this, stylesId);
                primary = ThemeUtils.getPrimaryColor(primary);
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }
        // secondaryColor starts equal to primaryColor and is derived from the theme and
        // primaryColor only when the toolbar theme exists.
        secondaryColor = primaryColor;
        int stylesId = ThemeUtils.getAttrResourceId(Audio55642.this, R.attr.toolbar_theme);
        if (stylesId != 0) {
            primary = ThemeUtils.resolveTheme(Audio55642.this, stylesId);
            secondaryColor = ThemeUtils.getSecondaryColor(primary, primaryColor);
        }
        // Play, pause, prev, next and the title and time texts take primaryColor; the shuffle and
        // repeat indicators take secondaryColor until updateShuffleIcon or updateRepeatIcon tint
        // them by mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Text
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Ask the {@link SetRingtoneService} to set the given track as a default sound.
     *
     * @param trackNumber index of the item in the {@link Playlist}
     * @param type        One of {@link RingtoneManager#TYPE_ALARM}, {@link RingtoneManager#TYPE_NOTIFICATION},
     *                    or {@link RingtoneManager#TYPE_RINGTONE}.
     */
    private void setAsSound(int trackNumber, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and for a ringtone a phone; each failure shows a long toast and stops. On
        // success SetRingtoneService receives the item, the playlist folder and the type. type
        // must be one of the three constants, because the error texts call getSoundTypeName, which
        // throws for any other value.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackNumber)) {
                    item = playlist.getItem(trackNumber);
                }
                if (item != null) {
                    // item is a stream or a local file
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone can only be set on a device with a phone.
                    if (!isNotGsm() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks track i current, then plays it through the service. The item is read from the adapter,
     * so recyclerView must already be set; if the adapter has no item at i the method returns
     * before any playback, though the playlist index has already moved. Nothing plays while
     * audioService is null.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        AudioItem item;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(i);
        } else {
            item = null;
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            // The service receives this activity's playlist before the PLAY intent, whose
            // TRACK_INDEX extra names the track.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing titleView makes the next updateSeekBar look the view up again and set the
            // title to the service's now-playing text.
            titleView = null;
            // When not yet bound, the same intent binds the service; onServiceConnected then calls
            // updateSeekBar.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Display the given status text on the Toolbar.
     *
     * @param text a static status text, or an empty String to show the track title.
     */
    private void setTitleText(String text) {
        // statusText is recorded even when the view cannot be found, so it still gets saved.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from resources in the manager service: an empty playlist carrying the
     * key, current modes and owner class is placed with setLoadedPlaylist, then EXPAND is sent
     * with the ids of the four parallel track arrays and a request to save afterwards. The spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55642.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio55642_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same key as the playlist built directly in onCreate, so both paths describe one
        // playlist.
        expander.key = "Audio55642/playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Placed before startService so the hand-off is in place when the EXPAND request is sent.
        Audio55642_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio55642_track_files);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio55642_track_titles);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio55642_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio55642_track_types);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55642_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time and swapping its
     * playlist afterwards, then restores the saved scroll position. With both a playlist and the
     * service present it then serves an auto-play request; otherwise the request waits for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio55642));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        // A requested track wins over plain auto-play. Playback starts only when the service is
        // stopped, or paused on another list, so a playing service is left alone; the request is
        // dropped either way.
        if (autoPlayTrack >= 0) {
            boolean samePlaylists = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylists)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean samePlaylists = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylists)) {
                playTrack(0);
            }
        } else {
            // Without a request autoPlayPending is already false, so nothing is cleared.
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Fixed-name preferences holding PLAYLIST_MODE and REPEAT_MODE; the list position goes to
     * getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getPreferencesStore() {
        return getSharedPreferences("com.mivorio.dev378700.app439881.AudioActivity", MODE_PRIVATE);
    }

    /**
     * @return {@link #loadSavedRepeatMode()} or the {@link Playlist} repeat mode,
     * or the {@link AudioService} repeat mode, or the default mode, in that order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // loadSavedRepeatMode returns OFF when nothing is saved, so the fallbacks below run only
        // if the preferences object is null.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * @return {@link #loadSavedShuffleMode()} or the {@link Playlist} shuffle mode,
     * or the {@link AudioService} shuffle mode, or the default mode, in that order.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        // SEQUENTIAL is the saved-mode default, so the playlist and service values are consulted
        // only without a preferences object.
        Playlist.PlaybackOrder order = loadSavedShuffleMode();
        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            } else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Restore a previously saved repeat mode from {@link #getPreferencesStore()}.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefsStore = getPreferencesStore();
        if (prefsStore != null) {
            String name = prefsStore.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Restore a previously saved shuffle mode from {@link #getPreferencesStore()}.
     */
    private Playlist.PlaybackOrder loadSavedShuffleMode() {
        Playlist.PlaybackOrder order = null;
        SharedPreferences prefsStore = getPreferencesStore();
        if (prefsStore != null) {
            String name = prefsStore.getString("PLAYLIST_MODE",
                    Playlist.PlaybackOrder.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaybackOrder
            // constant name.
            order = Playlist.PlaybackOrder.valueOf(name);
        }
        return order;
    }

    /**
     * Scroll the list to the first visible item saved by {@link #saveListPosition()}.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // 0, the top of the list, when no position was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save the first visible item in the list, so that the user will not
     * need to scroll back down the between instances of {@link Audio55642}.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is completely visible, for example in an empty list; 0 is
            // stored then.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // The playlist's player state and current index are stored beside the list
                    // position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist matches this activity's; toolbar updates and
     * AudioServiceReceiver depend on it so playback of another list does not drive this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isSamePlaylist = false;
        if (audioService != null && playlist != null) {
            isSamePlaylist = playlist.matches(audioService.getPlaylist());
        }
        return isSamePlaylist;
    }

    /**
     * Before API 23 (Android 6.0) this permission is granted at install, so the answer there is
     * always true.
     */
    private boolean canWriteSystemSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * @return true if there is no telephony service or if the device has a phone
     */
    private boolean isNotGsm() {
        TelephonyManager telephony = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // True unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * While the menu item does not exist yet, progressRunning stays true so onCreateOptionsMenu
     * can start the spinner later; otherwise the action view is expanded and the flag cleared.
     */
    private void startRefreshSpinner() {
        progressRunning = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clears any deferred request too, so a menu built later does not restart the spinner.
        progressRunning = false;
    }

    /**
     * Set the seek bar maximum value, then start a {@link Handler} to periodically
     * update the position using {@link AudioService#getCurrentPosition()}.
     */
    private void updateSeekBar() {
        // The seek bar is looked up on every call. With no service, or one playing another list,
        // the toolbar goes to its idle state and the list is redrawn so no row shows as playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        // Without a track only the progress is reset; the listener and button state below are
        // still applied.
        if (audioService.hasTrack()) {
            // The bar's range is the track duration, so progress equals playback position.
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when the view was just looked up, nothing was shown, or
            // no_track is showing, so an error or status text stays.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTitleText(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }
            // The first tick runs after one second; progressUpdater then keeps itself going while
            // playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // Replaces any earlier listener. Only user drags act: they seek the service when it plays
        // this list, and otherwise only move the time text.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayPauseVisibility(audioService.isPlaying());
    }

    /**
     * Hands the current playlist over with setLoadedPlaylist, then sends SAVE with the JSON file
     * name; onStop calls it for expandable playlists unless a save is already running.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55642.PlaylistManager.action.SAVE", null,
                this, Audio55642_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55642_playlist.json");
        Audio55642_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stop toggling the visibility of the Current Time and make it visible.
     */
    private void stopBlink() {
        // Does nothing until currentTimeView has been looked up, which setCurrentTimeText and
        // progressUpdater do.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /*
     * PlaylistAdapter.ItemClickListener
     */

    /**
     * Handle a click on a {@link RecyclerView} list item.
     *
     * @param position index of the list item
     */
    @Override
    public void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();

        getActivityTitleForAnalytics();

        Analytics.logEvent("Audio", "Play", "Audio55642");
    }

    /*
     * PlaylistAdapter.ContextMenuListener
     */

    /**
     * Creates a context menu when a {@link RecyclerView} list item is long pressed.
     * Each menu {@link MenuItem} has a group id that identifies the action, which
     * is used in {@link #onContextItemSelected(MenuItem)} to do the action.
     *
     * @param menu     the menu to populate.
     * @param position the item index in the list.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its action as the group id and the list position as the item id, which
        // onContextItemSelected reads back. For a missing playlist or invalid position no entries
        // are added.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Track info needs an item; the sound and share entries are added even without one.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only when isNotGsm() holds, the same test setAsSound uses
        // before setting a ringtone.
        if (ringtoneEnabled && isNotGsm()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /*
     * MivorioActivity
     */

    /**
     * Provide an Activity title for Analytics purposes.
     *
     * @return <code>R.string.Audio55642_activity_title</code>.
     * @see #getActivityTypeForAnalytics()
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55642_activity_title);
    }

    /**
     * @return the category title
     * @see #getActivityTitleForAnalytics()
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    /**
     * @return <code>false</code>
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return The names of this activity's parent classes from
     * <code>R.array.activity_000_classes</code>.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @return false, this is not a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Check whether to enable the UpButton in the Toolbar.
     *
     * @see #isDetailActivity()
     * @see #getParentClassNamesArray()
     */
    @Override
    protected boolean isParentReachable() {

        return parentChecker.isReachable(this, "material");
    }

    /**
     * Hide or show the Toolbar.
     *
     * @return true to show the Toolbar, false to hide it
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /*
     * Activity
     */

    /**
     * Handle the result of an Activity, such as returning from the
     * {@link Settings#ACTION_MANAGE_WRITE_SETTINGS} Intent
     * that was sent by {@link #requestWriteSettingsPermission(int, int)}.
     *
     * @param requestCode 50 for the write settings request.
     * @param resultCode  one of the result codes commonly defined by the platform, e.g.
     *                    {@link android.app.Activity#RESULT_OK}.
     * @param data        an {@link Intent} containing any additional results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code from requestWriteSettingsPermission.
        switch (requestCode) {

            case 50:
                if (canWriteSystemSettings()) {
                    // With write access now granted, the pending action moves on to the storage
                    // permission step, which may ask again or act at once.
                    if (pendingPermissionType != -1 && pendingIndex != -1) {
                        requestAudioPermission(pendingPermissionType, pendingIndex);
                    }
                } else {
                    // Still not allowed, so the pending action is dropped.
                    pendingPermissionType = -1;
                    pendingIndex = -1;
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handle a physical back button tap.
     *
     * @see #onOptionsItemSelected(MenuItem)
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Perform an action when a view is clicked.
     *
     * @param view that was clicked
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the service this activity's playlist and starts its current track, or track 0
        // without a playlist, with player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int playTrack = 0;
                if (playlist != null) {
                    playTrack = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", playTrack);
                intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();

                getActivityTitleForAnalytics();

                Analytics.logEvent("Audio", "Play", "Audio55642");
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // Prev and next go through the service when it plays this list; otherwise only the
            // local current index moves and the list is redrawn, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Any order other than SEQUENTIAL counts as shuffled, so this toggles between the two.
            if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with its own toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }

        }
    }

    /**
     * Do the action chosen from the context menu for a list item.
     *
     * @param item from the context menu
     * @return true to honor the selection, false to pass it to the super method
     * @see #onItemClick(int)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateItemContextMenu; -1 marks an entry
        // without a position and goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        AudioItem audioItem;
        boolean refreshList = false;
        // The group id picks the action. Every handled group returns true even when its checks let
        // nothing happen; unknown groups go to the superclass.
        switch (item.getGroupId()) {
            // Group 6 starts the track-info fetch: pendingItem is set, and onPrepareDialog for
            // dialog 3 starts the matching task.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Groups 1 to 3 set the item as ringtone, notification or alarm sound. Write-settings
            // access is needed first; without it the settings screen is offered and the flow
            // resumes in onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings()) {
                        requestAudioPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        requestAudioPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        requestAudioPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Group 4 shares the item's description as plain text, falling back to a listening_to
            // line with the activity title when describeTrack gives "".
            case 4:
                if (shareEnabled) {
                    String title = "";
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            title = describeTrack(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, ActivityTitleHelper.getTitle(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Groups 14 and 15 both play the item and log the play event.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio55642");
                break;
            // Group 11 downloads a downloadable, non-live item and plays it afterwards: a PLAY
            // intent for AudioService is wrapped in a PendingIntent and given to the cache
            // service, by a direct call when bound or inside a DOWNLOAD intent otherwise.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), since PendingIntents that differ only in extras
                            // would otherwise be treated as the same one.
                            int intentCode = RequestCodes.next();
                            Playlist tempList = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev378700.app439881.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                            if (tempList != null) {
                                playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_ID",
                                        tempList.id);
                            }
                            // The play intent also carries the manager's action prefix and a
                            // PendingIntent wrapping the manager's load intent for the playlist
                            // JSON.
                            playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio55642_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev378700.app439881.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio55642_PlaylistManager.createLoadIntent(this,
                                    "Audio55642_playlist.json");
                            playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    intentCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // Without a bound cache service the request goes as a DOWNLOAD
                                    // intent with AUTOPLAY true and the PendingIntent as
                                    // AUTOPLAY_INTENT.
                                    intent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio55642");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Group 12 only downloads; the intent fallback sets AUTOPLAY to false.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Group 13 cancels a download and needs the bound cache service; without it nothing
            // happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 16 and 17 pause or stop, but only when the item is the current track of the
            // list the service is playing; any other item leaves playback as it is.
            case 16:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (!playlist.matches(servicePlaylist) || !playlist.isCurrentIndex(itemId)) {
                        break;
                    }
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (!playlist.matches(servicePlaylist) || !playlist.isCurrentIndex(itemId)) {
                        break;
                    }
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // Group 18 rewinds: for the current track of the playing list it seeks to 0 and resets
            // the saved progress; for any other item it resets only the saved progress, which
            // needs the cache service. The list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        refreshList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy, through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Set up the Toolbar and the music controls, and load or build the {@link Playlist}.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay within this process; onStart registers every receiver with this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio55642_activity_title);

        ImageButton button = null;
        // The music controls come from a ViewStub. With View.NO_ID the inflated root keeps the id
        // from its own layout instead of taking one from the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View viewStubInflated = viewStub.inflate();
            if (viewStubInflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached for updatePlayPauseVisibility, and every control
        // sends its clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        button = playButton;
        if (button != null) {
            button.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        button = pauseButton;
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that content changes do not change its own size,
        // so it can skip some layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ActivityTitleHelper.getTitleResId(this);
        }

        boolean gettingTrackInfo = false;

        // Restores what onSaveInstanceState wrote, under the same keys; gettingTrackInfo becomes
        // true when the info dialog was showing or a fetch was pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title text is put back at once; null means none had been set.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                // Read only on a fresh start, so a recreated activity does not replay the
                // requested track.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Plain auto-play is asked for only on a fresh launch that did not come from the
        // notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // With no load already running, an expandable playlist is loaded asynchronously with
        // refresh enabled; otherwise the playlist is built at once from the four parallel arrays
        // and shown.
        if (!Audio55642_PlaylistManager.isLoading(this)) {
            playlistExpandable =  Playlist.isExpandable(this, R.array.Audio55642_track_types,
                    R.array.Audio55642_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day, 86400000 ms (24 × 60 × 60 × 1000), as the maximum age, or 0 while the
                // track-info dialog is shown or its fetch pending.
                long duration = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(duration);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio55642/playlist_2";
                expander = expander.addTracks(this,
                        R.array.Audio55642_track_files,
                        R.array.Audio55642_track_titles,
                        R.array.Audio55642_track_descriptions,
                        R.array.Audio55642_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playbackOrder = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running: on a fresh start the expandable flag is recomputed and
            // refresh enabled with it, otherwise both come from saved state; the spinner shows
            // while the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable =  Playlist.isExpandable(this, R.array.Audio55642_track_types,
                        R.array.Audio55642_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio55642_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 resolves the colors from the toolbar theme; onToolbarSwatchReady applies them again
        // with its theme color.
        applyThemeColors(-1);
    }

    /**
     * Create a Dialog on demand.
     *
     * @param dialogId 2 for the track info, 3 for the progress while getting it
     * @return a new Dialog
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
        // fills them each time they are shown.
        Dialog dialog = null;
        switch (dialogId) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the task with interruption and removes the dialog, so the next
                // showDialog(3) builds it afresh and onPrepareDialog starts a new fetch. With no
                // task running, nothing is cleared.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled the share item is always shown in the action bar; otherwise it is removed.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only when refreshing is allowed, and startRefreshSpinner and
        // stopRefreshSpinner act only when it is set; a spinner requested earlier starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reload the ad.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    /**
     * Cancel any pending metadata requests -- there's no dialog to hold them.
     */
    @Override
    public void onDestroy() {
        // The fetch task is cancelled with interruption and the pending fetch dropped; the blinker
        // is stopped so its ticks end with the activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }


    /**
     * Handle clicks on Actionbar items
     *
     * @param item the item displayed in the Options menu or overflow ("vertical dots") list
     * @return true to honor the selection, false to pass it to the super method
     * @see #onCreateOptionsMenu(Menu)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Playlist.RepeatMode repeatMode;
        Playlist.PlaybackOrder order;
        boolean handled = false;

        // Shuffle items leave handled false, so the superclass also receives them and its result
        // is returned; repeat items count as handled only when there is a playlist.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                order = Playlist.PlaybackOrder.SHUFFLE;
                setShuffleMode(order, null);
                break;

            case R.id.shuffle_mode_off:
                order = Playlist.PlaybackOrder.SEQUENTIAL;
                setShuffleMode(order, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // update the list
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio55642");
                handled = true;
                break;

            case R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                // Share text comes from the service when it has a track, whichever list that
                // belongs to, with the item's uri added for remote items; otherwise from the
                // activity's current item through describeTrack; and last from the activity title.
                String trackTitle2 = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a track title.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        trackTitle2 = getString(R.string.listening_to, title);
                    }
                    AudioItem item3 = audioService.getCurrentItem();
                    if (item3 != null && item3.isRemote()) {
                        if (trackTitle2.length() > 0) {
                            trackTitle2 += " ";
                        }
                        trackTitle2 += item3.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackTitle2 = describeTrack(audioItem);
                }
                if (trackTitle2.length() == 0) {
                    trackTitle2 = getString(R.string.listening_to, ActivityTitleHelper.getTitle(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle2);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Save the list position.
     *
     * @see #onResume()
     * @see #onStop()
     */
    @Override
    public void onPause() {
        super.onPause();
        // The list position, player state and current index are saved each time the activity
        // leaves the foreground.
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every display of a managed dialog, so dialog 2 shows the latest track info
        // and dialog 3 starts a fetch each time it appears.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }

                // Each optional section has a heading, a divider and a text, all shown for a
                // non-empty value and hidden together otherwise; artist, album, year, stream stats
                // and description follow this same pattern.
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The scroll restore below is reached only when the description is shown.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        break;
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    break;
                }

                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted so the scroll runs after the dialog has been laid out and its content
                    // has a height.
                    scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
                break;
            }
            case 3: {
                // Without an item there is nothing to fetch, so the error runnable is posted
                // instead.
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Audio55642TrackInfoErrorRunnable(this));
                    }
                    break;
                }
                // Live streams use a RemoteInfoTask on the uri unless it equals lastBadHtml, in
                // which case empty info is shown at once.
                if (pendingItem.type.isLiveStream()) {
                    if (hasChangedHtml(pendingItem.uri)) {
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        Callbacks.AudioSelectionListener callback = new Audio55642TrackInfoListener(this, item);
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(pendingItem, TrackInfo2.empty());
                    }
                } else {
                    final AudioItem item = pendingItem;
                    pendingItem = item;
                    TrackInfoCallback callback = new Audio55642TrackInfoCallback(this, item);
                    // Assets are opened through AssetManager.openFd; other items are read by
                    // LocalInfoTask from their uri.
                    if (item.isAsset()) {
                        try {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            pendingTask = assetInfoTask;
                            String assetName = item.uri;
                            // The asset path is "folder/uri" when the playlist has a folder; for
                            // example folder "sounds" and uri "a.mp3" open "sounds/a.mp3". Without
                            // a playlist the uri is used as is.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                assetName = playlist.folder + "/" + assetName;
                            }
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(assetName);
                            assetInfoTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // The asset could not be opened, so the pending fetch is cleared and
                            // the error runnable posted to the handler.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio55642TrackInfoErrorRunnable(this));
                            }
                        }
                    } else {
                        LocalInfoTask localInfoTask = new LocalInfoTask(callback);
                        pendingTask = localInfoTask;
                        localInfoTask.execute(new String[]{item.uri});
                    }
                }
                break;
            }
            default:
                break;
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes; any order other than SEQUENTIAL
        // checks shuffle on, and a repeat mode other than ALL_TRACKS or ONE_TRACK checks off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaybackOrder mode = getShuffleMode();
                int id = R.id.shuffle_mode_off;
                if (mode != Playlist.PlaybackOrder.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Respond to the user's response to an Android 6.0 permission request.
     *
     * @param requestCode  1 (ringtone), 2 (notification) or 3 (alarm), the action for which
     *                     the permission was requested.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     * @see #requestAudioPermission(int, int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // The request code is the action type from requestAudioPermission, and pendingIndex
        // supplies the track.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every result, including codes passed to the superclass.
        pendingPermissionType = -1;
        pendingIndex = -1;
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from stopped, an expandable playlist is rebuilt from the manager's saved status:
        // EXPANDED expands again, SAVED loads with a one-day maximum age, and other statuses
        // change nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio55642_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * @param savedInstanceState
     * @see #onCreate(Bundle)
     * @see #onSaveInstanceState(Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * @see #onPause()
     * @see #onStop()
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Mark this instance as retained across a configuration change.
     *
     * @see #onCreate(Bundle)
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the state of the fields and any metadata request that is in process.
     *
     * @param outState
     * @see #onCreate(Bundle)
     * @see #onRestoreInstanceState(Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a fetch is pending; onCreate then treats the track info as being
        // fetched.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroller != null) {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Bind to the {@link AudioService} and register the {@link BroadcastReceiver}s.
     *
     * @see #onCreate(Bundle)
     * @see #onResume()
     * @see #onStop()
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 0; serviceBindPending stops a second bind
        // while this one is pending.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev378700.app439881.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService's return, true when the system accepted the binding, is stored as
            // cacheBound, so the flag is set before the connection completes and onStop unbinds
            // even then.
            cacheBound = bindService(new Intent("com.mivorio.dev378700.app439881.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when not already registered, with the default category
        // added to its filter.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app439881.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app439881.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app439881.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.Audio55642.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55642.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55642.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // If audioService is still null the toolbar shows its idle state; onServiceConnected calls
        // updateSeekBar again once bound.
        updateSeekBar();
    }

    /**
     * Set the Toolbar Colors and ViewHolder text colors
     * based on the given <code>swatchColor</code> and <code>themeColor</code>.
     *
     * @param swatchColor the swatch color, or -1 if there is none
     * @param themeColor  white or black
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        // -1 means there is no swatch; the music controls then keep their background and only the
        // theme colors are applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    /*
     * Activity
     */

    /**
     * Save the playlist, unbind from the {@link AudioService} and unregister the receivers.
     *
     * @see #onPause()
     */
    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio55642_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // The sync task is cancelled because the cache service binding ends below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind when the connection completed or a bind is still pending. serviceBound is cleared
        // here because onServiceDisconnected is not called for an unbind requested by the activity.
        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        // audioCacheService is nulled with the unbind, so cache actions fall back to intents until
        // the next connection.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so updateSeekBar and setTitleText look them up again.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }


    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set the layout of this activity.
     */
    @Override
    protected void setContentView() {
        // audio_main must provide R.id.recycler, since onCreate uses the RecyclerView without a
        // null check; the other views are checked for null.
        setContentView(R.layout.audio_main);
    }

    /*
     * Receivers
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Registered for the cache status, downloaded and deleted broadcasts; onReceive takes no
         * action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Sync the UI with the {@link AudioService} broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a list this activity is not showing are ignored.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(
                        playerStateName);
                switch (playbackState) {
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        stopBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlink();
                        // On stop the title is cleared, except while no_track is showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            // Paused starts the blinking current time; Playing, Stopped and
                            // Preparing stop it.
                            blinker.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION reads as 0.
                    int currentTime = intent.getIntExtra("com.mivorio.dev378700.app439881.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                }

            } else if ("com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Text arriving while the service is stopped becomes ""
                // unless no_track is showing, in step with the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    boolean isStopped = false;
                    if (audioService != null) {
                        isStopped = audioService.getPlaybackState() == AudioService.PlaybackState.Stopped;
                    }
                    if (isStopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTitleText(nowPlayingText);

            } else if ("com.mivorio.dev378700.app439881.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev378700.app439881.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered for RINGTONE_SET and ERROR from SetRingtoneService; both branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev378700.app439881.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies results from Audio55642_PlaylistManager: a loaded or expanded playlist is taken from
     * getLoadedPlaylist, given the current modes, reconciled with the service and shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev378700.app439881.Audio55642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service exists and either
                // has no playlist or holds one matching the old activity playlist. A missing
                // service gives false, so the setPlaylist call below runs only with a service.
                boolean isSamePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    isSamePlaylist = false;
                }
                // Modes are read before the swap so the new playlist takes the saved or previous
                // modes rather than its own.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist tempList = Audio55642_PlaylistManager.getLoadedPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved straight back, and a service that was on the
                    // same list then receives the new object.
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && Audio55642.this.isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev378700.app439881.Audio55642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built by expanding the resource
                // arrays.
                expandPlaylist();

            } else if ("com.mivorio.dev378700.app439881.Audio55642.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    isSamePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist tempList = Audio55642_PlaylistManager.getLoadedPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshSpinner();

            } else if ("com.mivorio.dev378700.app439881.Audio55642.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev378700.app439881.Audio55642.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING acts, by stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache entries of every playlist item with the cache settings and the current
     * playback, in the background. activity must be set before execute. The result is a Boolean
     * telling onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio55642 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // The fields are read once into locals, and the loops work on those snapshots even if
            // the activity changes its fields meanwhile.
            Playlist tempList = activity.playlist;
            AudioCacheService syncCache = activity.audioCacheService;
            AudioService syncAudio = activity.audioService;
            boolean cacheChanged = false;
            if (tempList != null && syncCache != null) {
                boolean keepFiles = NetworkUtils.isCacheEnabled();
                boolean autoDownloadOn = NetworkUtils.isAutoDownloadEnabled();

                if (syncAudio != null) {
                    // Playback states are applied only when the service plays this list; otherwise
                    // currentItem is AudioItem.empty().
                    boolean useServicePlaylist = tempList.matches(
                            syncAudio.getPlaylist());
                    AudioItem currentItem = useServicePlaylist
                            ? syncAudio.getCurrentItem() : AudioItem.empty();
                    int trackCount = tempList.size();
                    // Each loop checks isCancelled so onStop's cancel ends the work between items.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = tempList.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        if (syncCache.hasItem(uri)) {
                            CacheItem cacheItem = syncCache.getItem(uri);
                            // A kept entry loses its keep flag unless caching is on and its file
                            // exists; a downloaded entry that is not kept becomes kept when both
                            // hold and is reset to NONE otherwise.
                            if (cacheItem.keep) {
                                if (!(keepFiles && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    syncCache.setItemKeep(uri, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // if the file is gone or not kept, remove it from the cache
                                if (keepFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    syncCache.setItemKeep(uri, true);
                                } else {
                                    syncCache.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }

                            // state comes from the cacheItem read before the updates above.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are downloaded when auto-download is on; a PLAYING or
                            // STREAMING entry that is not the current item of the playing list
                            // becomes STOPPED.
                            if (autoDownloadOn && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    syncCache.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!useServicePlaylist || !isCurrent)) {
                                // the item is no longer playing, mark it as Stopped
                                syncCache.setItemState(uri, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }

                        // The current item of the playing list gets STREAMING or PLAYING while
                        // playing and PAUSED while paused; other service states leave it as it is.
                        if (useServicePlaylist && isCurrent) {
                            if (syncAudio.isPlaying()) {
                                if (syncAudio.isStreaming()) {
                                    syncCache.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    syncCache.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                cacheChanged = true;
                            } else if (syncAudio.isPaused()) {
                                syncCache.setItemState(uri, CacheItem.CacheState.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the keep and downloaded reconciliation runs, skipping
                    // items the cache does not know.
                    int trackCount = tempList.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = tempList.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (!syncCache.hasItem(uri)) {
                            continue;
                        }
                        CacheItem cacheItem = syncCache.getItem(uri);
                        if (cacheItem.keep) {
                            if (keepFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                continue;
                            }
                            syncCache.setItemKeep(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (keepFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                syncCache.setItemKeep(uri, true);
                            } else {
                                syncCache.setItemState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        cacheChanged = true;
                    }
                }

            } else if (tempList != null) {
                AudioCacheService cacheService = syncCache;
            }

            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // A cancelled task leaves the list alone; otherwise the list is redrawn only when an
            // entry changed.
            if (isCancelled()) {
                return;
            }
            // doInBackground's boolean is autoboxed into the Object result, so this cast holds.
            boolean changed = (Boolean) obj;
            if (changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

}
