/*
 * Drives an audio playlist screen: it shows the tracks in a RecyclerView, binds to AudioService
 * for playback and to AudioCacheService for downloads, and reacts to local broadcasts from those
 * services and from Audio55667_PlaylistManager. The playlist is either built directly from
 * resource arrays or loaded, expanded and saved through the manager service, whose LOADED and
 * EXPANDED broadcasts replace currentPlaylist and hand it to the audio service. Playback commands
 * go out as service intents, and state, position and title broadcasts come back to update the seek
 * bar, time labels, play/pause buttons and a blinker for the paused state. Shuffle and repeat
 * choices persist in shared preferences and are read ahead of playlist or service values. Binding
 * and receiver registration happen in onStart and are undone in onStop, so service and view
 * references may be null outside that window.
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

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the transport buttons as well as the adapter's item-click and
 * context-menu callbacks, which is why refreshList passes this one object to PlaylistAdapter three
 * times.
 */
public class Audio55667
        extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Resolved once in onCreate from ActivityTitleHelper while it is still -1, then passed to
     * ActivityTitleHelper.getTitle to build the fallback share text when no track text is
     * available.
     */
    int themeIndex = -1;
    private static boolean enabled = true;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set only in onServiceConnected and cleared in onDestroy; most methods test it for null
     * because broadcasts, clicks and menu actions can arrive before binding completes or after the
     * activity is torn down.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Together with bindRequested this decides in onStart whether to bind again and in onStop
     * whether unbindService must be called; bindRequested covers the gap between calling
     * bindService and receiving the connection callback.
     */
    private boolean serviceBound;
    /**
     * True only on a fresh launch that did not come from a notification. It is consumed once, by
     * whichever of refreshList or onServiceConnected first has both a playlist and a bound
     * service.
     */
    private boolean playFirstTrack;
    private AudioCacheService cacheService;
    /**
     * Holds the return value of bindService rather than waiting for the connection callback, so
     * onStop unbinds even if onServiceConnected never ran.
     */
    private boolean cacheBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown by the adapter. It is replaced on playlist manager broadcasts and may be
     * swapped for the service's own instance in onServiceConnected when the two match, after which
     * both sides share one object.
     */
    private Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing and saved across
     * recreation; it is compared with the no_track string to decide whether a stopped service's
     * title should be blanked.
     */
    private String statusText;

    // Load a new playlist after this many milliseconds - 86400000 == 24 hours.
    private static final long MAX_PLAYLIST_AGE_MILLISECONDS =  86400000;

    /**
     * Shared by all instances; isParentReachable asks it with the key material.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    // Allow the user to share a track.
    private boolean trackSharingAllowed = true;

    // Show share in the action bar instead of at the end of the overflow menu.
    private boolean shareInActionBar = true;

    // Allow the user to set track as a ringtone.
    private boolean ringtoneAllowed = true;

    // Allow the user to set track as a notification.
    private boolean notificationAllowed = true;

    // Allow the user to set track as an alarm.
    private boolean alarmAllowed = true;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from the menu group values 1 to 3, which are reused as permission request codes.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Menu group (1, 2 or 3) and list position of a ringtone, notification or alarm action that is
     * waiting on a permission; -1 in both means nothing is pending. They carry the action across
     * the settings screen or the permission dialog and are reset once that flow ends either way.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private int lastRotation = -1;

    /**
     * Preference file for the shuffle and repeat choices, separate from the activity's
     * getPreferences file that holds the list scroll position, player state and current track.
     */
    private final static String SHARED_PREFS_NAME = "com.mivorio.dev378700.app439881.AudioActivity";

    /**
     * Keys in that file: PLAYLIST_MODE stores a PlaybackOrder name and REPEAT_MODE a RepeatMode
     * name, both read back with valueOf.
     */
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Track index from the AutoPlayTrack launch extra, read only when there is no saved state; -1
     * means none. It takes priority over playFirstTrack and is reset after its one use.
     */
    private int autoPlayTrack = -1;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager
     * service; it gates saving in onStop and reloading in onRestart, and is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework asks for a non-configuration instance and cleared in every onPause.
     */
    private boolean retainingInstance;

    /**
     * Cached seek bar. updateNowPlaying looks it up afresh on each call and onStop clears it, so
     * code that only reads it must handle null.
     */
    private SeekBar seekBar;
    private boolean bindRequested = false;
    private CacheListener cacheListener;
    /**
     * Started from the cache connection callback and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Reused by showToast so a new message replaces the previous one on screen instead of queueing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Filled by applyColors from the toolbar theme or from the toolbar swatch; secondaryColor
     * falls back to accentColor when no toolbar theme attribute resolves.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Set from onToolbarSwatchReady when it receives a background color other than -1, and used to
     * paint the music controls bar.
     */
    private int toolbarColor;
    /**
     * Created with the looper of the thread that constructs the activity, the main thread, so
     * runnables posted from task callbacks do their dialog and view work there.
     */
    private final Handler handler = new Handler();

    // Context menu groups.
    private static final int TRACK_INFO_MENU = 6;
    /**
     * Values 1 to 3 also serve as the request codes passed to requestPermissions, so
     * onRequestPermissionsResult switches on the same constants to pick the tone type.
     */
    private static final int TRACK_RINGTONE_MENU = 1;
    private static final int TRACK_NOTIFICATION_MENU = 2;
    private static final int TRACK_ALARM_MENU = 3;
    private static final int TRACK_SHARING_MENU = 4;
    /**
     * Groups 11 to 19 are handled in onContextItemSelected, while onCreateItemContextMenu itself
     * adds only the info, ringtone, notification, alarm and sharing groups.
     */
    private static final int TRACK_DOWNLOAD_AND_PLAY = 11;
    private static final int TRACK_DOWNLOAD = 12;
    private static final int TRACK_CANCEL_DOWNLOAD = 13;
    private static final int TRACK_AUDIO_GENERAL = 14;
    private static final int TRACK_SERVICE_COMMAND = 15;
    private static final int TRACK_CONTROL_PAUSE = 16;
    private static final int TRACK_CONTROL_STOP = 17;
    private static final int TRACK_CONTROL_PLAY_FROM_START = 18;
    private static final int TRACK_DELETE_DOWNLOAD = 19;

    /**
     * Dialog ids for showDialog, a separate id space from the menu groups: the progress dialog
     * starts the track info fetch in onPrepareDialog and the HTML dialog shows the result.
     */
    private static final int HTML_TRACK_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    /**
     * AUDIO_CACHE_FILE is merged into the cache service when it connects, AUDIO_CACHE_CURRENT is
     * set as the service's current file, and AUDIO_PLAYLIST_FILE is the name the playlist manager
     * loads from and saves to.
     */
    private static final String AUDIO_CACHE_FILE = "Audio55667_cache.dat";
    private static final String AUDIO_PLAYLIST_FILE = "Audio55667_playlist.json";
    private static final String AUDIO_CACHE_CURRENT = "audio_cache.dat";

    /**
     * Phase of the paused-time blink, flipped on every blinker tick.
     */
    private boolean blinkOn = false;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Present only while the options menu contains the refresh action, which needs needRefresh;
     * refreshSpinning remembers a request to animate it that came before the menu existed.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefresh;

    // Track info dialog members
    View trackInfoView;
    /**
     * Text for the track info dialog, filled in showTrackInfo and saved in onSaveInstanceState so
     * the dialog can be rebuilt after recreation; trackInfoScrollY keeps the description's scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. It is saved as a
     * parcelable so onPrepareDialog can start the fetch again after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Stream uri compared by isNewHtml; when a selected stream's uri equals it, onPrepareDialog
     * skips the remote fetch and shows the info straight from the item. It is kept across
     * recreation.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be open; cleared by its OK and cancel handlers and
     * checked by onPrepareDialog before filling the views.
     */
    boolean showingTrackInfo;

    // Toggles the current time display while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Does nothing until setCurrentTime has looked up the time view. Each tick applies
                // the current phase and then flips it, so consecutive ticks alternate visible and
                // invisible.
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Registered in onStart for cache status, download and delete broadcasts and unregistered in
     * onStop; its handler takes no action on them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts from the audio service into the controls. Broadcasts are ignored
     * unless the service's playlist matches currentPlaylist, so playback of another list never
     * changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingCurrentList also returns false while audioService is still null, so
            // broadcasts that arrive before binding are dropped; onServiceConnected catches up by
            // calling updateNowPlaying.
            if (!isPlayingCurrentList())
                return;

            if ("com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                // valueOf throws for a name outside PlaybackState and for a missing STATE extra,
                // so a STATE_CHANGED sender must always include a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                switch (state) {
                    // Preparing shows the pause button, ends any blink and resets position and
                    // time to zero before the new track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlaybackControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped can arrive after onStop cleared seekBar, so the view is looked up
                    // again. The title is blanked only when it is not already the no_track text,
                    // so that placeholder stays visible.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlaybackControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateNowPlaying reloads duration, title and position and, while playing,
                    // restarts the once-per-second progress updater.
                    case Playing:
                        updateNowPlaying();
                        setPlaybackControls(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the current time; the
                    // Preparing, Stopped and Playing branches call stopBlinking to end it.
                    case Paused:
                        setPlaybackControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so per-row playback state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra feeds both the seek bar and the formatted time label; the
                    // seek bar's maximum was set from the duration in updateNowPlaying.
                    int pos = intent.getIntExtra("com.mivorio.dev378700.app439881.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.NOW_PLAYING_TEXT");
                // An empty or missing title shows the no_track placeholder. A real title is
                // blanked when the service is stopped and the current status is not the
                // placeholder, matching the Stopped branch.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev378700.app439881.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            }
            else if ("com.mivorio.dev378700.app439881.broadcast.ERROR".equals(action)) {
                // Error text replaces the track title only when the message extra is present.
                String msg = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Handles results from Audio55667_PlaylistManager. LOADED and EXPANDED both adopt the
     * manager's current playlist, reapply the persisted shuffle and repeat choices, sync it with
     * the service and rebind the list; LOADED also saves it back, and NOT_LOADED falls back to
     * expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app439881.Audio55667.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // needsSync is computed before currentPlaylist is replaced, so it records whether
                // the service held no list or the old one; only in those cases is the new list
                // forced on the service further down.
                boolean needsSync = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(currentPlaylist));
                // The modes are read before the swap, so when preferences yield null getRepeatMode
                // and getPlaybackOrder still fall back to the old list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist playlist = Audio55667_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playbackOrder = playbackOrder;
                    // syncServicePlaylist moves the new list's current index to the service's
                    // current track before the adapter is refreshed, so the highlighted row stays
                    // on what is playing.
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getPlaybackOrder());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right away writes the adopted list, with the reapplied modes, back to
                    // the playlist file through the manager.
                    savePlaylist();

                    // Sync audio service with our new playlist.
                    if (needsSync && audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updateNowPlaying();

                    // Update blinker in case service is still on pause.
                    if (audioService != null && isPlayingCurrentList() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        if (blinker != null) {
                            blinker.start();
                        }
                }
            }
            else if ("com.mivorio.dev378700.app439881.Audio55667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Could not load playlist from file, so expand it.
                expandPlaylist();
            }
            else if ("com.mivorio.dev378700.app439881.Audio55667.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as LOADED but without an explicit save, since the EXPAND
                // request built in expandPlaylist already asks the manager to save after
                // expanding.
                boolean needsSync = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist playlist = Audio55667_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;

                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playbackOrder = playbackOrder;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getPlaybackOrder());
                    updateRepeatIndicator(getRepeatMode());

                    // Sync audio service with our new playlist.
                    if (needsSync && audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not the manager produced a playlist.
                stopRefreshAnimation();

            }
            else if ("com.mivorio.dev378700.app439881.Audio55667.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Currently doing nothing after SAVE action.

            }
            else if ("com.mivorio.dev378700.app439881.Audio55667.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR_EXPANDING is acted on, by stopping the refresh spinner. A status name
                // outside PlaylistStatus would make valueOf throw.
                String strStatus = intent.getStringExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the ringtone service's result and error
     * broadcasts; neither branch acts on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The ringtone service reports the result itself.
            }
            else if ("com.mivorio.dev378700.app439881.SetRingtoneService.ERROR".equals(action)) {
                // The ringtone service reports the error itself.
            }

        }
    }

    /**
     * Binding callbacks for AudioService. On connect it publishes the service, refreshes the
     * controls, reconciles the service's playlist with currentPlaylist, and performs the single
     * pending automatic start if the list is already loaded.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder localService) {
            // audioService is null-checked below before each use, so a binder whose serviceRef
            // yields null leaves the screen in its no-track state.
            ServiceBinder binder = (ServiceBinder) localService;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateNowPlaying();

            // Update blinker in case service is still on pause.
            if (audioService != null && isPlayingCurrentList() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                if (blinker != null) {
                    blinker.start();
                }

            // Did we completely load a playlist before service was bound?
            if (currentPlaylist != null && audioService != null) {
                // When the service already holds a matching, non-empty list, the activity adopts
                // the service's instance so the current index and shuffle order are one shared
                // object, and the adapter is pointed at it; a service with no or an empty list is
                // given currentPlaylist instead.
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {

                    // Sync service with new playlist
                    if (currentPlaylist.matches(playlist)) {
                        currentPlaylist = playlist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                } else {

                    // Service doesn't have anything to play right now, so give it a playlist.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A track requested through the AutoPlayTrack extra takes precedence over playing
                // the first track. Both flags are cleared so the automatic start happens once per
                // launch.
                // As in refreshList, it plays only when the service is stopped, or paused on a
                // different list.
                boolean isCurrentList = currentPlaylist.matches(audioService.getPlaylist());
                // Example: a stopped service gives true; a service paused on this same list gives
                // false, leaving resume to the user; a playing service gives false either way.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentList);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if (playFirstTrack) {
                    if (canAutoPlay)
                        playTrack(0);
                    playFirstTrack = false;
                }
            }
            // The indicators are refreshed even when no playlist has loaded yet, using preferences
            // or the service's own modes.
            updateShuffleIndicator(getPlaybackOrder());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it names the working cache file, merges the permanent cache file, and starts a
     * CacheSyncTask that reconciles playlist entries with cache records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // setCurrentFile is called before mergeCacheFile, and the sync task is started only
            // after both calls.
            cacheService.setCurrentFile(AUDIO_CACHE_CURRENT);

            // Load permanent cache file
            cacheService.mergeCacheFile(AUDIO_CACHE_FILE);

            // The task reads the activity's playlist and service fields from its background
            // thread, so it receives the activity through this field rather than as an execute
            // argument.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio55667.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Builds share text for an item: the title, then a parenthesised list of whichever of artist,
     * album and year are present, then the uri for remote items. Example: title Song, artist A, no
     * album, year 1999 gives Song (A, 1999); a remote item with only title Song gives Song, a
     * space and its uri. With no title the uri alone is used, even for remote items.
     */
    private String getListeningText(AudioItem trackItem) {
        String listening = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Present fields are joined with a comma and space, and the nesting keeps a
                // leading separator out when artist is missing: album X and year Y alone give
                // Title (X, Y), and year Y alone gives Title (Y).
                if (hasArtist || hasAlbum || hasYear) {
                    listening = title + " (";
                    if (hasArtist) {
                        listening += artist;
                        if (hasAlbum) {
                            listening += ", " + album;
                            if (hasYear) {
                                listening += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                listening += ", " + year;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            listening += album;
                            if (hasYear) {
                                listening += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                listening += year;
                            }
                        }
                    }
                    listening += ")";
                } else {
                    listening = title;
                }
                if (trackItem.isRemote()) {
                    if (listening.length() > 0) {
                        listening += " ";
                    }
                    listening += trackItem.uri;
                }
            } else {
                String uri = trackItem.uri;
                if (uri != null && uri.length() > 0) {
                    listening = trackItem.uri;
                }
            }
        }
        // An empty text, for example for a null item, is returned as it is, so callers can fall
        // back to the activity title.
        return listening.length() > 0 ? getString(R.string.listening_to, listening) : "";
    }

    /**
     * Lower-cases the type name, giving audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dispatches the transport and indicator buttons by view id. Play, pause and stop send intents
     * to the bound service's class; previous and next go to the service only when it is playing
     * this list, otherwise they just move the list's own current index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null)
                return;
            // Play first hands the whole current list to the service, then asks it to play the
            // list's current index; with no playlist the index falls back to 0.
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
            audioIntent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", trackIndex);
            audioIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
            startService(audioIntent);
            String eventName = getAnalyticsEventName();
            String activityTitle = getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio55667");
        } else if (id == R.id.pause) {
            if (audioService == null)
                return;
            Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(audioIntent);
        } else if (id == R.id.stop) {
            if (audioService == null)
                return;
            Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(audioIntent);
        } else if (id == R.id.prev) {
            // isPlayingCurrentList also guarantees audioService is not null for the intent built
            // below.
            if (isPlayingCurrentList()) {
                Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
            else if (currentPlaylist != null) {

                // Update list but don't update service.
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentList()) {
                Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
            else if (currentPlaylist != null) {
                currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles: SEQUENTIAL turns shuffle on and any other order turns it
            // off, each with a toast.
            Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
            switch (playbackOrder) {
                case SEQUENTIAL:
                    setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    break;
                case SHUFFLE:
                default:
                    setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    break;
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for the
            // new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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
                default:
                    break;
            }
        }
    }

    /**
     * Returns from the system write-settings screen. Only canWriteSettings is consulted, not the
     * result code: if access is now granted and a tone action is still pending, the flow continues
     * with the storage permission check, otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Audio55667.REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    checkStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id holds the list position given when the menu was built; -1 means the item does
     * not belong to a row and goes to the superclass. Every known group returns true, even when a
     * null check inside skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuGroup = item.getGroupId();
        int position = item.getItemId(); // Value is position in list.
        boolean onItem = position != -1;
        if (!onItem)
            return super.onContextItemSelected(item);

        switch(menuGroup) {
            // Ringtone, notification and alarm share one flow: with write-settings access, go
            // straight to the storage permission check; without it, explain and send the user to
            // system settings, remembering group and position for the return.
            case TRACK_RINGTONE_MENU:
                // Try to set as ringtone.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(TRACK_RINGTONE_MENU, position);
                    } else {
                        requestWriteSettings(TRACK_RINGTONE_MENU, position);
                    }
                }
                break;
            case TRACK_NOTIFICATION_MENU:
                // Try to set as notification sound.
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(TRACK_NOTIFICATION_MENU, position);
                    } else {
                        requestWriteSettings(TRACK_NOTIFICATION_MENU, position);
                    }
                }
                break;
            case TRACK_ALARM_MENU:
                // Try to set as alarm sound.
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(TRACK_ALARM_MENU, position);
                    } else {
                        requestWriteSettings(TRACK_ALARM_MENU, position);
                    }
                }
                break;
            case TRACK_INFO_MENU:

                // Show the track info dialog.
                if (currentPlaylist != null) {
                    // The fetch itself starts in onPrepareDialog for PROGRESS_DIALOG, which reads
                    // pendingItem, so the item must be stored before showDialog.
                    AudioItem trackItem = currentPlaylist.getItem(position);
                    if (trackItem != null) {
                        pendingItem = trackItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            case TRACK_SHARING_MENU:
                if (trackSharingAllowed) {
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        AudioItem trackItem = currentPlaylist.getItem(position);
                        if (trackItem != null) {
                            String listeningText = getListeningText(trackItem);
                            // Falls back to the activity title when the item has neither a title
                            // nor a uri.
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, ActivityTitleHelper.getTitle(this, themeIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case TRACK_CANCEL_DOWNLOAD:
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem trackItem = currentPlaylist.getItem(position);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Pause, stop and play-from-start act on the service only when the chosen row is the
            // service's current track in this list.
            case TRACK_CONTROL_PAUSE:
                if (audioService != null && currentPlaylist != null) {
                    boolean isCurrentList = currentPlaylist.matches(audioService.getPlaylist());
                    boolean isCurrentItem = isCurrentList && currentPlaylist.isCurrentIndex(position);
                    if (isCurrentItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                }
                break;
            case TRACK_CONTROL_STOP:
                if (audioService != null && currentPlaylist != null) {
                    boolean isCurrentList = currentPlaylist.matches(audioService.getPlaylist());
                    boolean isCurrentItem = isCurrentList && currentPlaylist.isCurrentIndex(position);
                    if (isCurrentItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                }
                break;
            case TRACK_CONTROL_PLAY_FROM_START:
                if (audioService != null && currentPlaylist != null) {
                    boolean isCurrentList = currentPlaylist.matches(audioService.getPlaylist());
                    boolean isCurrentItem = isCurrentList && currentPlaylist.isCurrentIndex(position);
                    if (isCurrentItem) {
                        // Restarting the current row seeks to zero and also resets its saved
                        // progress in the cache; for another row only the cache progress is reset.
                        // isCurrentList is reused as a redraw flag, true whenever either reset
                        // happened.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(currentPlaylist.getUri(position), 0);
                        }
                        isCurrentList = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(currentPlaylist.getUri(position), 0);
                            isCurrentList = true;
                        } else {
                            isCurrentList = false;
                        }
                    }
                    if (isCurrentList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Both groups play the row through playTrack and log a play event.
            case TRACK_SERVICE_COMMAND:
            case TRACK_AUDIO_GENERAL: {
                playTrack(position);
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio55667");
                break;
            }
            case TRACK_DOWNLOAD_AND_PLAY:
                if (currentPlaylist != null) {
                    AudioItem trackItem = currentPlaylist.getItem(position);
                    // Download-and-play needs a downloadable item that is not a live stream. It
                    // builds a PLAY intent for this row and list, wrapped in a PendingIntent the
                    // cache download is given, plus a second PendingIntent that reloads the
                    // playlist file, carried as an extra.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // RequestCodes.next supplies a separate request code for each
                        // PendingIntent created here.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String title = trackItem.title;
                        Intent intent = new Intent("com.mivorio.dev378700.app439881.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_MANAGER_PREFIX", Audio55667_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio55667_PlaylistManager.createLoadIntent(this, AUDIO_PLAYLIST_FILE);
                        intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent doNextIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (doNextIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent with autoplay and the same PendingIntent
                            // starts the cache service.
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true, doNextIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY_INTENT", doNextIntent);
                                startService(downloadIntent);
                            }
                            String eventName = getAnalyticsEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio55667");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // A plain download uses the same item checks and passes autoplay false, through the
            // bound service or a start intent.
            case TRACK_DOWNLOAD:
                if (currentPlaylist != null) {
                    AudioItem trackItem = currentPlaylist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(trackItem.uri);
                        }
                    }
                }
                break;
            // Deletion is offered for any item, downloadable or not, through the bound service or
            // a DELETE intent.
            case TRACK_DELETE_DOWNLOAD:
                if (currentPlaylist != null) {
                    AudioItem trackItem = currentPlaylist.getItem(position);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", trackItem.uri);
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
     * Sets up the controls and list, restores dialog and refresh state, then obtains a playlist:
     * built directly from resources when it needs no expansion, or requested from the manager's
     * saved file; when the manager is already loading, only flags and the spinner are set and its
     * broadcasts deliver the list. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio55667_activity_title);

        // Inflate the music controls.
        ViewStub controlsLayout = (ViewStub) findViewById(R.id.music_controls);
        // The ViewStub is replaced by the music controls layout; setInflatedId(-1) leaves the
        // inflated root with the id from its own layout, and the stub is hidden if inflation
        // returns nothing.
        if (controlsLayout != null) {
            controlsLayout.setLayoutResource(R.layout.music_controls);
            controlsLayout.setInflatedId(-1);
            if (controlsLayout.inflate() == null) {
                controlsLayout.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because setPlaybackControls toggles them repeatedly;
        // the other buttons only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.themeIndex == -1) {
            this.themeIndex = ActivityTitleHelper.getTitleResId(this);
        }
        boolean hadServiceMembers = false;
        // hadServiceMembers is true when the info dialog was showing or a fetch was in progress;
        // in that case loadPlaylist is given a maximum age of 0 instead of
        // MAX_PLAYLIST_AGE_MILLISECONDS.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hadServiceMembers = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hadServiceMembers = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch, so recreation after rotation does
            // not restart a track.
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch from a notification, or any recreation with saved state, leaves
        // playFirstTrack false, so nothing starts on its own.
        playFirstTrack = savedInstanceState == null && !fromNotification;
        // When the manager is already loading, no new request is sent here; this instance only
        // restores the expandable flags and the spinner state and waits for the manager's
        // broadcasts.
        boolean useTextTrackLists = !Audio55667_PlaylistManager.isLoading(this);
        if (useTextTrackLists) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio55667_track_types, R.array.Audio55667_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(showingTrackInfo || hadServiceMembers ? 0 : MAX_PLAYLIST_AGE_MILLISECONDS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The key and ownerClassName identify this playlist; expandPlaylist uses the same
                // key so both paths describe the same list.
                expander.key = "Audio55667/playlist_25";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio55667_track_files, R.array.Audio55667_track_titles, R.array.Audio55667_track_descriptions, R.array.Audio55667_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.playbackOrder = getPlaybackOrder();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                currentPlaylist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio55667_track_types, R.array.Audio55667_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if (Audio55667_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 tells applyColors to take colors from the toolbar theme, since the toolbar swatch is
        // not available yet.
        applyColors(-1);
    }

    /**
     * Builds the two managed dialogs once per id; the framework keeps them until removeDialog, so
     * per-show content is filled in onPrepareDialog. The inflated info view is kept in
     * trackInfoView for that step and for saving the scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case HTML_TRACK_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case PROGRESS_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog
                // so the next request builds a fresh one; with no task running it is only
                // dismissed.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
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
     * The share item goes to the action bar or is removed, and the refresh item is kept only when
     * needRefresh is set, starting a spin that was requested before the menu existed. The
     * superclass overload taking the inflater and a flag supplies the return value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem shareOption = menu.findItem(R.id.share);
            if (shareOption != null) {
                shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareOption != null) {
                    shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareOption.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    /**
     * Cancels any info fetch and the blinker and drops the service reference; unbinding and
     * unregistering already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Negative positions, such as the adapter's no-position value, are ignored; any other row
     * starts playback through playTrack and logs a play event.
     */
    @Override
    public final void onItemClick(int itemPosition) { // ItemClickListener
        if (itemPosition < 0) {
            return;
        }
        playTrack(itemPosition);
        String eventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio55667");
    }

    /**
     * Adds only the actions allowed by the flags, and the ringtone entry also needs telephony.
     * Each item's id is the row position, read back in onContextItemSelected. An invalid position
     * or missing playlist yields an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) { // ContextMenuListener
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem trackItem = currentPlaylist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(TRACK_INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(TRACK_RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(TRACK_NOTIFICATION_MENU, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(TRACK_ALARM_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (trackSharingAllowed) {
                menu.add(TRACK_SHARING_MENU, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * handled decides whether the superclass also sees the item. The two shuffle items change the
     * order but leave handled false, so they are passed on as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        Playlist.PlaybackOrder order;
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expanding, so refreshList can restore it when
            // the expanded list arrives.
            saveListPosition();
            expandPlaylist();
            String eventName = getAnalyticsEventName();
            String activityTitle = getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio55667");
            handled = true;
        } else if (id == R.id.repeat_mode_all) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            // Share prefers the service's now-playing text plus the uri for remote items, then the
            // list's current item, then the activity title.
            final String listeningText;
            String text = "";
            if (this.audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem trackItem = audioService.getCurrentItem();
                if (trackItem != null && trackItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += trackItem.uri;
                }
            } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                text = getListeningText(currentPlaylist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, ActivityTitleHelper.getTitle(this, themeIndex));
            }
            listeningText = text;
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            order = Playlist.PlaybackOrder.SEQUENTIAL;
            setPlaybackOrder(order, null);
        } else if (id == R.id.shuffle_mode_on) {
            order = Playlist.PlaybackOrder.SHUFFLE;
            setPlaybackOrder(order, null);
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position, player state and current track are stored on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog it fills each labelled section, hiding heading, divider and text when
     * the value is empty; for the progress dialog it starts the fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case HTML_TRACK_DIALOG:
                final ScrollView scrollView;
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView t = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoArtist);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    t = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoAlbum);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    t = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoYear);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoShoutcast);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    t = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoDescription);
                            t.setVisibility(View.VISIBLE);
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new description text is
                                // laid out, restoring the saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case PROGRESS_DIALOG:
                final AudioItem selected = pendingItem;
                if (selected != null) {
                    // Live streams are queried remotely unless their uri equals lastBadHtml, in
                    // which case a runnable shows the info straight from the item.
                    if (selected.type.isLiveStream()) {
                        // Streamed track: fetch its metadata remotely.
                        if (isNewHtml(selected.uri)) {
                            pendingItem = selected;
                            RemoteInfoTask task = new RemoteInfoTask(new Audio55667TrackInfoListener(this, selected));
                            trackInfoTask = task;
                            task.execute(selected.uri);
                        } else if (handler != null) {
                            handler.post(new Audio55667ShowTrackInfoRunnable(this, selected));
                        }
                    } else {
                        pendingItem = selected;
                        TrackInfoCallback callback = new Audio55667TrackInfoCallback(this, selected);

                        // Asset files are opened relative to the playlist folder when one is set,
                        // e.g. folder audio and uri a.mp3 give audio/a.mp3. If the asset cannot be
                        // opened, the fetch state is cleared and an error runnable is posted.
                        if (selected.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String filename = selected.uri;
                                String path = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (path != null && !"".equals(path)) {
                                    filename = path + "/" + filename;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(filename);
                                task.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio55667TrackInfoErrorRunnable(this));
                                }
                            }
                        } else {
                            // Any other item is read from its uri by LocalInfoTask.
                            LocalInfoTask task = new LocalInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(selected.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after recreation without one, an error
                    // runnable is posted.
                    if (handler != null) {
                        handler.post(new Audio55667TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entry for the current shuffle and repeat modes: any order other than
     * SEQUENTIAL checks the on item, and an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleOption;
                Playlist.PlaybackOrder shuffleMode = getPlaybackOrder();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        shuffleOption = shuffleMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                        shuffleOption = shuffleMenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem repeatOption;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatOption = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        repeatOption = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatOption = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatOption = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group passed to requestPermissions and selects the tone type;
     * only a granted first result proceeds. The pending pair is reset in every case, including
     * codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case TRACK_RINGTONE_MENU:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case TRACK_NOTIFICATION_MENU:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case TRACK_ALARM_MENU:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * For expandable lists coming back from the background: an EXPANDED status triggers a new
     * expansion, a SAVED status reloads the file with MAX_PLAYLIST_AGE_MILLISECONDS, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio55667_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECONDS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The scroll offset is captured only while the info dialog
     * shows; otherwise it is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four local receivers, each step guarded so repeated
     * starts neither bind nor register twice, then refreshes the controls, which show the no-track
     * state until the audio service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev378700.app439881.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        }
        if (!cacheBound) {
            // The result of bindService is stored directly, so a failed bind leaves cacheBound
            // false and the next onStart tries again.
            cacheBound = bindService(new Intent("com.mivorio.dev378700.app439881.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app439881.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app439881.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev378700.app439881.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev378700.app439881.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app439881.Audio55667.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev378700.app439881.Audio55667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev378700.app439881.Audio55667.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev378700.app439881.Audio55667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev378700.app439881.Audio55667.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateNowPlaying();
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding. Unbinding, unregistering and
     * dropping the cached seek bar and title view all pair with onStart. The views are looked up
     * again on next use.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio55667_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before the cache service is unbound and cacheService cleared,
        // since the task reads that field in the background.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested covers a bind still in flight, so unbinding also happens when the
        // connection callback has not run yet.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55667_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no background color was found. The alternate text color goes to applyColors even
     * when it is -1, which then falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int alternateTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(alternateTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before Android M there is no runtime grant for system settings, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * accentColor tints play, pause, previous, next and the title and time texts; secondaryColor,
     * derived from the toolbar theme with accentColor as fallback, tints the shuffle and repeat
     * buttons. updateShuffleIndicator and updateRepeatIndicator later recolor those two by mode.
     */
    private void applyColors(int alternateTextColor) {
        if (alternateTextColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, com.mivorio.dev378700.app439881.R.attr.toolbar_theme);
            if (theme != 0) {
                alternateTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, theme));
                this.accentColor = alternateTextColor;
            }
        } else {
            this.accentColor = alternateTextColor;
        }
        this.secondaryColor = this.accentColor;
        int theme = ThemeUtils.getAttrResourceId(this, com.mivorio.dev378700.app439881.R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, theme), this.accentColor);
        }

        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imgView = (ImageView) findViewById(R.id.prev);
        if (imgView != null) {
            imgView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.next);
        if (imgView != null) {
            imgView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgView != null) {
            imgView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            imgView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Reports telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks external storage, the playlist, the position and the item type before handing the
     * item, the playlist folder and the tone type to SetRingtoneService. Live streams, and
     * ringtones on devices without telephony, get an explanatory toast instead.
     */
    private void setAsTone(int contextMenuPosition, int type) {
        if (isExternalStorageMounted()) {
            AudioItem selected = null;
            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(contextMenuPosition)) {
                    selected = currentPlaylist.getItem(contextMenuPosition);
                }
                if (selected != null) {
                    if (selected.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_ITEM", selected);
                        serviceIntent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        serviceIntent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Moves the list's current index first, so the list reflects the choice even without a
     * service, then asks the service to play that index of the whole list. If the service is not
     * marked bound, the same intent is used to bind again; otherwise the controls are refreshed
     * now.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", position);
            startService(audioIntent);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Publishes a playlist built from an expander with this list's key and modes as the manager's
     * current one, then asks the manager to expand the resource arrays into AUDIO_PLAYLIST_FILE
     * and save; the result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55667.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio55667_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio55667/playlist_25";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = getPlaybackOrder();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio55667_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55667_track_files);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55667_track_titles);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55667_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55667_track_types);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read AUDIO_PLAYLIST_FILE, forwarding staleInterval as the maximum age;
     * the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long staleInterval) {
        Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55667.PlaylistManager.action.LOAD", null, this, Audio55667_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS", staleInterval);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
     * position, then runs the one-time automatic start if the service is already bound;
     * onServiceConnected applies the same rules when the service arrives second.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio55667));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }
        restoreListPosition();
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentList = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstTrack = false;
            } else if (playFirstTrack) {
                boolean isCurrentList = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(0);
                }
                playFirstTrack = false;
            }
        }
    }

    /**
     * Row 0 is used when no position was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, along with the player state and
     * current track; commit writes synchronously, unlike apply.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode returns a value whenever preferences exist, defaulting to OFF, so the
     * playlist and service fallbacks apply only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order of sources as getRepeatMode: saved preference, defaulting to SEQUENTIAL, then the
     * list, then the service.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder playbackOrder = getSavedPlaybackOrder();
        if (playbackOrder == null) {
            if (currentPlaylist != null)
                playbackOrder = currentPlaylist.playbackOrder;
            else if (audioService != null)
                playbackOrder = audioService.getPlaybackOrder();
            else
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return playbackOrder;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // A stored name outside RepeatMode makes valueOf throw.
            return Playlist.RepeatMode.valueOf(name);
        }
        return null;
    }

    private Playlist.PlaybackOrder getSavedPlaybackOrder() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PLAYLIST_MODE, Playlist.PlaybackOrder.SEQUENTIAL.name());
            return Playlist.PlaybackOrder.valueOf(name);
        }
        return null;
    }

    /**
     * The screen treats the service as playing this list exactly when this returns true; it is
     * false while the service is unbound or no list is loaded.
     */
    private boolean isPlayingCurrentList() {
        return audioService != null &&
                currentPlaylist != null &&
                currentPlaylist.matches(audioService.getPlaylist());
    }

    // Hands the given playlist to the audio service, keeping the service's current track and state.
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.verifyState();
                if (!serviceList.isIdenticalTo(currentPlaylist)) {
                    // A service list that does not match the new one leaves both the service and
                    // the new list untouched.
                    if (!serviceList.matches(playlist)) {
                        return;
                    }
                    // The service's current track is located in the new list: by the service's
                    // index while that still points at its current item, otherwise by item and
                    // then by uri. Example: service index 3, but its current item sits at index 5
                    // in the new list, gives 5.
                    int serviceListIndex = serviceList.getCurrentIndex();
                    if (serviceListIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(serviceListIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            serviceListIndex = playlist.indexOf(trackItem);
                            if (serviceListIndex == -1) {
                                serviceListIndex = playlist.indexOf(trackItem.uri);
                            }
                        } else {
                            serviceListIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(serviceListIndex))
                        playlist.setCurrentIndex(serviceListIndex);
                }
                // The player state is copied so rows can show playing or paused, then the service
                // takes the new list.
                playlist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Requires a bound cache service and a non-empty path before touching the file system.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Applies the order to this list and to the service's list, reshuffling the service list only
     * when its order differs from the freshly shuffled current list, so a shared instance is
     * shuffled once. It then updates the indicator, persists the choice and shows any message.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String msg) {
        if (currentPlaylist != null) {
            currentPlaylist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist audioServicePlaylist = audioService != null ?
                audioService.getPlaylist()
                : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE &&
                    (currentPlaylist != null ?
                            !audioServicePlaylist.hasSameOrder(currentPlaylist)
                            : true)) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playbackOrder);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, playbackOrder.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with the accent color.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder playbackOrder) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null)
            return;
        switch (playbackOrder) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat icon,
     * told apart by secondary versus accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null)
            return;
        switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttrColor(this, com.mivorio.dev378700.app439881.R.attr.colorPrimary));
                indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the service and the list, updates the indicator, persists the name under
     * REPEAT_MODE and shows any message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The manager takes the list to save from its static current playlist, so that is set just
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55667.PlaylistManager.action.SAVE", null, this, Audio55667_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        Audio55667_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private void setTotalTime(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Re-syncs seek bar, times, title and buttons with the service. When the service is on this
     * list and has a track, the maximum becomes the duration and the once-per-second updater
     * starts if playing; otherwise every control returns to the no-track state.
     */
    private void updateNowPlaying() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentList()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // It's possible we missed the track name broadcast,
                    // so set track name here
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    String time;
                    int currentPosition = audioService.getCurrentPosition();
                    // A position or duration of -1 from the service shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        time = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    time = duration != -1 ?
                            TimeFormatter.format(duration)
                            : "0:00";
                    setTotalTime(time);

                    if (audioService.isPlaying()) {
                        // The updater re-posts itself only while playing, so pausing ends the
                        // loop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call; only user drags seek, and only while the
                // service is on this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser || audioService == null)
                            return;

                        if (isPlayingCurrentList()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }
                });

                setPlaybackControls(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlaybackControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Posted on the seek bar every second while playing; onStop clears seekBar, which ends the
     * chain at its next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
           if (audioService != null) {
                if (seekBar != null) {
                    int seekpos = audioService.getCurrentPosition();
                    if (seekpos != -1) {
                        seekBar.setProgress(seekpos);
                        setCurrentTime(TimeFormatter.format(seekpos));
                    } else {
                        seekBar.setProgress(seekpos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * statusText is updated even when the view is missing, so later checks and saved state see the
     * intended text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String time) {
       if (timeCurrentView == null) {
           timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Shows pause and hides play only when the caller reports playing and the service is on this
     * list; otherwise play is shown and pause hidden.
     */
    private void setPlaybackControls(boolean playing) {
        // Hide 'Play' button if music is already playing.
        boolean isPlaying = playing && isPlayingCurrentList();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Without a menu item yet, refreshSpinning records the request so onCreateOptionsMenu can
     * start it later; with an item the action view is expanded and the flag cleared.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = this.refreshMenuItem == null;
    }

    /**
     * Also clears any deferred spin request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Ends the track-info fetch: the task and item are cleared, and the dialog opens at its top.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch state at once, then on the handler's thread removes the progress dialog and
     * builds the info text. With metadata other than TrackInfo2.empty(), the song title goes below
     * the item title after a blank line and a status block lists online state, listeners, peak,
     * maximum and bitrate. Artist, album and year are set empty here.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackInfo2 trackInfoParam) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    String title;
                    String shoutcast;
                    String artist;
                    String album;
                    String year;
                    String description;
                    String metadata;
                    if (trackInfoParam != null && trackInfoParam != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String songTitle = trackInfoParam.getSongTitle();
                        // An empty song title keeps just the item title.
                        if (songTitle.length() <= 0) {
                            title = trackItem.title;
                        } else {
                            title = trackItem.title + lineSeparator + lineSeparator + trackInfoParam.getSongTitle();
                        }
                        int resId = R.string.metadata_status_offline;
                        if (trackInfoParam.online != 0) {
                            resId = R.string.metadata_status_online;
                        }
                        shoutcast = (getString(resId) + lineSeparator) + getString(R.string.metadata_current_listeners, trackInfoParam.currentListeners, trackInfoParam.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, trackInfoParam.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, trackInfoParam.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, trackInfoParam.bitrate);
                    } else {
                        title = trackItem.title;
                        shoutcast = "";
                    }
                    artist = "";
                    album = "";
                    year = "";
                    description = trackItem.description;
                    metadata = shoutcast;
                    trackInfoTitle = title;
                    trackInfoShoutcast = metadata;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(HTML_TRACK_DIALOG);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Reuses one Toast so rapid messages replace each other.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Leaves the time visible after stopping, since the blinker may have stopped on the hidden
     * phase; nothing happens before the time view is known.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the pending group and position, then explains why write-settings access is needed. OK
     * opens the system screen for this package with REQUEST_CODE_WRITE_SETTINGS; cancel or dismiss
     * clears the pending pair.
     */
    private void requestWriteSettings(int menuGroup, final int contextMenuPosition) {
        pendingRequestCode = menuGroup;
        pendingPosition = contextMenuPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE :
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE :
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev378700.app439881"));
                                startActivityForResult(intent, Audio55667.REQUEST_CODE_WRITE_SETTINGS);
                                break;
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
     * Records the pending action, then either asks for storage permission, with an explanation
     * first when the system recommends one, or, if already granted, sets the tone at once and
     * clears the pending pair. The menu group doubles as request code so
     * onRequestPermissionsResult knows the tone type.
     */
    private void checkStoragePermission(int menuGroup, final int contextMenuPosition) {
        pendingRequestCode = menuGroup;
        pendingPosition = contextMenuPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE :
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE :
                                        ActivityCompat.requestPermissions(Audio55667.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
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
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuGroup);
            }
        } else {
            // A group other than the three tone groups does nothing here.
            switch (menuGroup) {
                case TRACK_RINGTONE_MENU:
                    setAsTone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case TRACK_NOTIFICATION_MENU:
                    setAsTone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case TRACK_ALARM_MENU:
                    setAsTone(pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Both buttons share okListener, which tells them apart by its which argument; cancelListener
     * covers back presses and outside taps.
     */
    private void showConfirmDialog(String message,
                                     DialogInterface.OnClickListener okListener,
                                     DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, okListener);
        builder.setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * A null location never counts as new, so it skips the remote fetch.
     */
    private boolean isNewHtml(String location) {
        return location != null && !location.equals(lastBadHtml);
    }

    /**
     * Runs off the main thread to reconcile cache records with the current playlist and playback,
     * returning whether any record changed; onPostExecute redraws the list when one did. It reads
     * activity fields directly and rechecks isCancelled before each item.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio55667 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;
            boolean changed = false;

            if (playlist != null && cacheService != null) {
                boolean fPermitDownload = NetworkUtils.isCacheEnabled();
                boolean fPermitQueue = NetworkUtils.isAutoDownloadEnabled();
                // With the service bound, downloaded and kept items are checked against their
                // files, queued items download when auto-download is on, PLAYING or STREAMING
                // marks on rows other than the service's current one become STOPPED, and the
                // current row gets PLAYING, STREAMING or PAUSED.
                if (audioService != null) {
                    boolean isCurrentList = playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0 ; i < count && !isCancelled() ; i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem == null) continue;
                        String uri = trackItem.uri;
                        boolean isCurrentItem = trackItem.isSameAs(currentItem);
                        if (cacheService.hasItem(uri)) {
                            CacheItem item = cacheService.getItem(uri);
                            // A kept item loses keep when caching is off or its file is gone. A
                            // DOWNLOADED item becomes kept when caching is on and its file exists;
                            // otherwise its state falls back to NONE.
                            if (item.keep) {
                                if (!(fPermitDownload && activity.cachedFileExists(item.fileName))) {
                                    cacheService.setItemKeep(uri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {

                                // Item was marked downloaded, but check file and verify.
                                if (fPermitDownload && activity.cachedFileExists(item.fileName)) {
                                    cacheService.setItemKeep(uri, true);
                                } else {
                                    cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = item.state;
                            if (fPermitQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                    cacheService.downloadFile(trackItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentList || !isCurrentItem)) {
                                cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        if (isCurrentList && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; items that pass unchanged
                    // continue, so changed is set only for records that were updated.
                    int count = playlist.size();
                    for (int i = 0 ; i < count && !isCancelled() ; i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem == null) continue;
                        String uri = trackItem.uri;
                        if (cacheService.hasItem(uri)) {
                            CacheItem item = cacheService.getItem(uri);
                            if (item.keep) {
                                if (fPermitDownload && activity.cachedFileExists(item.fileName)) {
                                    continue;
                                }
                                cacheService.setItemKeep(uri, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                // Item was marked downloaded, but check file and verify.
                                if (fPermitDownload && activity.cachedFileExists(item.fileName)) {
                                    cacheService.setItemKeep(uri, true);
                                } else {
                                    cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled()) {
                // The result is the Boolean from doInBackground; a cancelled task skips the
                // redraw.
                boolean changed = (Boolean) result;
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

        @Override
        protected final void onCancelled() {
        }
    }
}
