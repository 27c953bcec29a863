/*
 * Shows one fixed audio playlist in a RecyclerView and drives playback by binding to AudioService
 * and AudioCacheService in onStart and unbinding in onStop, with local broadcast receivers
 * registered over the same span. The playlist is either built at once from resource arrays or,
 * when it is expandable, loaded or expanded by the Audio55643_PlaylistManager service, whose
 * result broadcasts PlaylistManagerReceiver adopts and pushes into the player. Transport buttons,
 * the options menu and a per-track context menu send action intents to AudioService, while shuffle
 * and repeat modes persist in shared preferences. Context items can also set a track as ringtone,
 * notification or alarm sound after a chain of write-settings and storage permission prompts, or
 * fetch track info shown in a dialog. Instance state carries the track-info dialog contents, the
 * refresh indicator state and the status text across recreation.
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

public class Audio55643 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Group ids for context menu items. onContextItemSelected dispatches on the group id, while
     * the item id of every entry carries the playlist index of the row the menu was opened on.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_RESTART = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Title resource id used as the fallback share text. The value -1 means not yet resolved, and
     * onCreate fills it from ActivityTitleHelper only then.
     */
    int themeId = -1;
    /**
     * One static helper shared by every instance of this activity. isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Kept so saveListPosition can read the first fully visible row and restoreListPosition can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, set in onCreateOptionsMenu only while needRefresh is true and null
     * otherwise. The refresh indicator methods expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Root view of the track-info dialog, set when onCreateDialog inflates it. onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Ids passed to showDialog and removeDialog. The get-track-info dialog is the progress dialog
     * shown while a fetch task runs, and the track-info dialog shows the result.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Request codes 1 to 3 pass through requestSoundPermission to
     * ActivityCompat.requestPermissions and return in onRequestPermissionsResult, which maps each
     * back to a RingtoneManager type. Code 50 is used only with startActivityForResult for the
     * write-settings screen and is checked in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_CODE_ALARM_SOUND = 3;
    private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * 86400000 ms is 24 hours, sent as the maximum age with the playlist manager's LOAD action
     * from onCreate and onRestart.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Bundle keys for the track-info dialog contents, written in onSaveInstanceState and read back
     * in onCreate so the dialog can be shown again after recreation.
     */
    private static final String RETAINED_FRAGMENT_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String RETAINED_FRAGMENT_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String RETAINED_FRAGMENT_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String RETAINED_FRAGMENT_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String RETAINED_FRAGMENT_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String RETAINED_FRAGMENT_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String RETAINED_FRAGMENT_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Set in onCreate and read without a null check by several handlers, so those handlers rely on
     * onCreate having run.
     */
    protected RecyclerView recyclerView;

    /**
     * Cached lookups. Both onCreate and updatePlayPauseButtons fill them lazily, and only one of
     * the two is visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Lazily found views. onStop clears titleView and seekBar so the next lookup finds them again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle, even when no title view exists. It is saved in instance
     * state and compared with the no_track string to decide whether a title may be replaced or
     * blanked.
     */
    private String statusText;
    /**
     * True when the refresh indicator was requested before the options menu existed.
     * onCreateOptionsMenu replays the request once refreshMenuItem is available.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh menu item. It is set for expandable playlists and saved in instance state.
     */
    private boolean needRefresh;
    /**
     * Whether the playlist comes from the playlist manager rather than being built in onCreate.
     * onRestart and onStop act only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause, that is
     * during a configuration change.
     */
    private boolean retainingConfig;
    /**
     * The sound request waiting on a permission step and the playlist index it applies to. The
     * value -1 means none, and every cancel, denial or completion resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Background color from the toolbar swatch, applied to the music controls bar.
     */
    private int toolbarColor;

    /**
     * The local playlist shown by the adapter. It may be replaced by the manager's result or by
     * the service's matching instance in onServiceConnected.
     */
    private Playlist playlist;

    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType preferences = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated toggles replace the text instead of
     * stacking new toasts.
     */
    private Toast toast = null;
    /**
     * Colors for the controls. applyToolbarColors replaces the accent from the theme or from the
     * swatch, and derives the tint from the toolbar theme.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * serviceBound becomes true in onServiceConnected, and bindRequested becomes true as soon as
     * bindService is called. onStart checks both to avoid binding twice, and onStop unbinds when
     * either is set, even if the connection never completed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Holds the boolean returned by bindService for the cache service, so a failed bind stays
     * false and the next onStart tries again.
     */
    private boolean cacheBound;
    /**
     * Set from the binder's serviceRef in the connection callbacks. Every use checks for null
     * because the service may not be connected yet.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheListener cacheListener;
    /**
     * Switches for the context menu entries. Each is checked both when the menu is built and when
     * an item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Current phase of the blinking time text while paused, flipped on each blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from fetch-task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Local broadcast manager for registering and unregistering the four receivers in onStart and
     * onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Contents of the track-info dialog. fillTrackInfo writes them, onPrepareDialog displays them,
     * and onSaveInstanceState keeps them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is meant to be visible. It is cleared by the dialog's OK
     * button and by its cancel listener.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, so a recreated activity that
     * restores it reopens the progress dialog and starts the fetch again from onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task, cancelled from onDestroy or from the progress dialog's cancel listener.
     */
    TrackInfoTask infoTask;
    /**
     * Display rotation recorded in onCreate. The value -1 means it could not be read.
     */
    private int lastRotation = -1;
    /**
     * Last stream address used for track info, compared by isNewHtml and saved in instance state.
     * It is volatile because fetch tasks may run off the UI thread.
     */
    volatile String lastHtml;
    /**
     * Track index from the launch intent's AutoPlayTrack extra. The value -1 means none, and it is
     * consumed by whichever of refreshList or onServiceConnected first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playing track 0 once on a fresh launch that did not come from the notification.
     */
    private boolean autoPlayPending;
    private static boolean firstLaunch = true;

    /**
     * Background reconciliation of cache entries, started on each cache-service connection and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Local broadcast actions this screen listens for from the player, handled by
     * AudioServiceReceiver.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev378700.app439881.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev378700.app439881.broadcast.ERROR";

    /**
     * Bundle keys for the activity's own state, written in onSaveInstanceState and read in
     * onCreate.
     */
    private static final String STATE_KEY_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String STATE_KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_KEY_STATUS_TEXT = "StatusText";

    /**
     * Delay in milliseconds between progressUpdater runs while playback continues.
     */
    private static final long UPDATE_PERIOD = 1000;

    /**
     * Preference keys that store enum constant names, parsed back with valueOf.
     */
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";


    //---------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio55643_activity_title);

        // The controls bar comes from a ViewStub. With the inflated id set to NO_ID, the inflated
        // root keeps the id from its own layout instead of taking one from the stub, and the stub
        // is hidden if inflation yields nothing.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);

            musicControls.setInflatedId(View.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each control is looked up only if present, so a layout without some buttons still works.
        // Every found button routes clicks to onClick.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView, so it can skip layout passes when the adapter
        // notifies changes.
        recyclerView.setHasFixedSize(true);

        // Set up the layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only when unset, so a value already assigned is kept.
        if (themeId == -1) {
            themeId = ActivityTitleHelper.getTitleResId(this);
        }

        boolean fromNotification = false;
        boolean showTrackInfoFetched = false;
        // Restoring after recreation: the track-info text, the last address and the pending fetch
        // item come back. A pending item or a visible dialog marks showTrackInfoFetched so the
        // playlist load below uses a zero age limit.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_KEY_SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(STATE_KEY_LAST_BAD7_HTML);

            pendingItem = savedInstanceState.getParcelable(STATE_KEY_GETTING_TRACK_INFO);
            showTrackInfoFetched = showingTrackInfo || pendingItem != null;

            trackInfoTitle = savedInstanceState.getString(RETAINED_FRAGMENT_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(RETAINED_FRAGMENT_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(RETAINED_FRAGMENT_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(RETAINED_FRAGMENT_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(RETAINED_FRAGMENT_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(RETAINED_FRAGMENT_KEY_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(RETAINED_FRAGMENT_KEY_TRACK_INFO_SCROLL_Y, 0);

            // The saved status text is shown at once, so a restored error or title survives until
            // the player reports something new.
            statusText = savedInstanceState.getString(STATE_KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(STATE_KEY_PROGRESS_PENDING);
            needRefresh = savedInstanceState.getBoolean(STATE_KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_KEY_PLAYLIST_EXPANDABLE);
        }
        // AutoPlayTrack is read only on first creation, so rotating the screen does not start the
        // same track again.
        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a cold start from the launcher gives true and track 0 plays once the service is
        // ready, while a start from the notification or a recreation gives false.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // While the manager is already loading or expanding, no new request is sent. On a fresh
        // start the flags are recomputed, and the spinner is shown only for an expansion. The
        // manager's broadcast later delivers the playlist.
        if (Audio55643_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio55643_track_types, R.array.Audio55643_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio55643_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        } else {
            // Expandable playlists are loaded from the saved file, and the result arrives as a
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio55643_track_types, R.array.Audio55643_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: with no dialog showing and no fetch pending the age limit is 86400000,
                // otherwise 0L is passed.
                loadPlaylist(!showingTrackInfo && !showTrackInfoFetched ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                // Non-expandable case: the playlist is built synchronously from the four resource
                // arrays with the saved shuffle and repeat modes, then shown through refreshList.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio55643/playlist_3";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                        R.array.Audio55643_track_files,
                        R.array.Audio55643_track_titles,
                        R.array.Audio55643_track_descriptions,
                        R.array.Audio55643_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // playlist is still null here, so getShuffleMode and getRepeatMode take their
                // values from the preferences, whose defaults are SEQUENTIAL and OFF.
                trackBuilder.playbackOrder = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }

        // Enable the music stream volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the ad into the content layout. onDelayedAdLoad repeats the same call.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the starting rotation, if the default display is available.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the accent from the toolbar theme's primary color
        // until a swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Configuration hooks for MivorioActivity: a top-level screen with a toolbar and no custom
     * window color.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static helper with the key material whether the parent screen can be
        // reached.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress. onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The superclass saves view state first, then the fields below are added.
        super.onSaveInstanceState(outState);

        // Only a non-null item is stored, so getParcelable in onCreate yields null when no fetch
        // was running.
        if (pendingItem != null) {
            outState.putParcelable(STATE_KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_KEY_LAST_BAD7_HTML, lastHtml);
        outState.putBoolean(STATE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // the key is not written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(RETAINED_FRAGMENT_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(RETAINED_FRAGMENT_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(RETAINED_FRAGMENT_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(RETAINED_FRAGMENT_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(RETAINED_FRAGMENT_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(RETAINED_FRAGMENT_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(RETAINED_FRAGMENT_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_KEY_PROGRESS_PENDING, progressPending);
        outState.putBoolean(STATE_KEY_NEED_REFRESH, needRefresh);
        outState.putBoolean(STATE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        // -1 means the swatch has no background color, in which case the bar keeps its current
        // color.
        if (background != -1) {
            toolbarColor = background;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // A foreground of -1 makes applyToolbarColors use the theme's primary color instead.
        applyToolbarColors(foreground);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the visible row and playback position before the screen may go away.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists reload on restart. EXPANDED status triggers a fresh
        // expansion, and SAVED loads the file with the 24-hour limit. Any other status does
        // nothing here.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio55643_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on every start, so a change made elsewhere is picked up.
        preferences = PodcastPreferences.getPlayerType(this);

        // Binding happens at most once per start. The START action with player type 0 creates the
        // service if needed, and onServiceConnected completes the setup.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // Start the service
            Intent intent = new Intent("com.mivorio.dev378700.app439881.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // Binding the cache service leads to cacheServiceConnection, which selects the cache
            // file and starts CacheSyncTask.
            cacheBound = bindService(new Intent("com.mivorio.dev378700.app439881.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when absent. onStop unregisters each one and sets it to null,
        // so every start registers a fresh set.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app439881.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.Audio55643.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55643.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55643.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55643.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs after the receivers are registered. If the service has not connected yet this shows
        // the idle state, and onServiceConnected refreshes again.
        refreshPlaybackState();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Retries the ad after the superclass's delayed-load hook.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio55643_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache task reads service fields that are released below, so it is cancelled first.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when a bind was requested even if the connection never completed, then resets
        // both flags so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            // With the cache service gone, the context-menu download and delete actions fall back
            // to sending intents to AudioCacheService.
            audioCacheService = null;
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

        // Dropping these views makes the next setTrackTitle and refreshPlaybackState look them up
        // again, and a pending progressUpdater run stops rescheduling because it finds seekBar
        // null.
        titleView = null;
        seekBar = null;

        // Collapses the refresh action and clears progressPending.
        hideRefreshIndicator();
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so it cannot post a dialog for a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // Stops the paused-state blinking before teardown.
        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    /**
     * Shows the refresh spinner through the menu item's action view. Before the menu exists, it
     * only records progressPending, which onCreateOptionsMenu replays.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Asks the playlist manager to write the current playlist to Audio55643_playlist.json. The
     * playlist goes through the manager's static setter, not the intent, and is set before the
     * service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55643.PlaylistManager.action.SAVE", null, this, Audio55643_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55643_playlist.json");
        Audio55643_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load Audio55643_playlist.json, sending ageLimit as the maximum age in
     * milliseconds.
     */
    private void loadPlaylist(long ageLimit) {
        Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55643.PlaylistManager.action.LOAD", null, this, Audio55643_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55643_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        startService(intent);
    }

    /**
     * Starts a full rebuild by the manager. The builder carries only the key and modes, while the
     * intent carries the four resource-array ids, the file name and a request to save after
     * expanding. The spinner stays up until an EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        // Uses the application context for the intent.
        Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55643.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio55643_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio55643/playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio55643_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55643_track_files);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55643_track_titles);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55643_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55643_track_types);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55643_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshIndicator();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the toolbar menu. Share is pinned as an action with its icon or removed, and refresh
     * is kept only when needRefresh is true so the indicator methods have an item to expand.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before the menu existed.
            if (progressPending) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater on to the superclass's own menu setup.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any order other than SEQUENTIAL checks the shuffle-on entry.
                item = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // OFF and any unlisted mode fall back to checking the repeat-off entry.
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Installs the adapter on first use or gives it the current playlist, restores the scroll
     * position, and then consumes any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio55643));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play needs both a playlist and a service. Without them nothing is consumed, so
        // onServiceConnected can do it later.
        if (playlist != null && audioService != null) {
            // Example: AutoPlayTrack 3 with the player stopped plays track 3. If the player is
            // busy with this same list, nothing starts, but the request is still dropped.
            if (autoPlayTrack >= 0) {
                boolean listsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !listsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean listsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !listsMatch)) {
                    playTrack(0);
                }
            } else {
                // With no request pending, autoPlayPending is left unchanged.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Saved preference first, then the local playlist's order, then the service's, and finally
     * SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackOrder;
            } else if (audioService != null) {
                mode = audioService.getPlaybackOrder();
            } else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the order to both the local playlist and the service's playlist, persists it and
     * updates the indicator.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String message) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                // Turning shuffle on reshuffles the local list every time.
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                // The service's list is shuffled only when there is no local list or hasSameOrder
                // reports a different order from the local one.
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the constant name, which loadSavedShuffleMode parses with valueOf.
                // commit writes synchronously.
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        // The toggle button passes a message and the menu passes null, so only the button shows a
        // toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Saved preference first, then the local playlist's mode, then the service's, and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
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
     * Repeat mode is set on the service through its setter and on the local playlist field, then
     * persisted and shown on the indicator.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Lower-cases the type name, giving audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55643_activity_title);
    }

    /**
     * Shuffle items return unhandled, so super also sees them after the mode changes. Repeat items
     * are handled only when a playlist exists, and refresh, stop and share are always handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.refresh: {
                // The list position is saved first, because the expanded playlist replaces the
                // adapter contents.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio55643");
                break;
            }

            case R.id.stop: {
                // The stop action goes to the running service's own class with an intent. Without
                // a connected service nothing is sent.
                if (audioService != null) {
                    // Tell the player to stop
                    Intent playerIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(playerIntent);
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Share text comes from the player's now-playing text, plus the uri for remote items,
            // when the player has a track. Otherwise it comes from the local current item, and it
            // falls back to the app title wrapped in listening_to.
            case R.id.share: {
                String message = "";
                if (audioService != null && (audioService.hasTrack())) {
                    String trackName = audioService.getNowPlayingText();
                    // The no_track placeholder is excluded, so an idle title is never shared.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackName);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (message.length() > 0) {
                            // Example: now-playing text Song on a remote item gives the
                            // listening_to text for Song, then a space, then the item's uri.
                            message += " ";
                        }
                        message += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = buildShareText(audioItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ActivityTitleHelper.getTitle(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }

            default:
                handled = false;
                break;
        }
        // Handled items return true without reaching super. Unhandled ones, including the shuffle
        // entries, go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty. For example,
     * "Song", "Best Of" and "1999" give "Song (Best Of, 1999)". Remote items get the uri appended
     * after a space, and an item without a title falls back to its uri. A non-empty result is
     * wrapped in the listening_to string, and an empty one is returned as "".
     */
    private String buildShareText(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    message = title + " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", " + artist;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                } else {
                    message = title;
                }
                if (audioItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null) {
                    if (uri.length() > 0) {
                        message = audioItem.uri;
                    }
                }
            }
        }
        message = message.length() > 0 ? getString(R.string.listening_to, message) : "";
        return message;
    }

    /**
     * True only for a non-null value that differs from lastHtml. lastHtml itself is left
     * unchanged.
     */
    private boolean isNewHtml(String html) {
        String newHtml = html;
        boolean isNew = newHtml != null && !newHtml.equals(lastHtml);
        return isNew;
    }

    /**
     * Fills the dialog fields from the item and the fetched info. Artist, album and year are set
     * to empty strings, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // The shared empty TrackInfo2 value is compared by reference, and it is treated like null.
        if (info != null && info != TrackInfo2.empty()) {
            String br = System.getProperty("line.separator");
            // Example: item title Radio and song title Tune give Radio, two line separators, then
            // Tune. An empty song title leaves just Radio.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + br + br + info.getSongTitle() : item.title;
            // Five lines of stream status. A non-zero online value selects the online wording,
            // followed by current and unique listeners, peak, maximum and bitrate.
            shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + br +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + br +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from fetch callbacks. The task and pending item are cleared at once, and the dialog
     * swap is posted so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the result dialog is shown. The scroll
                    // offset resets to 0 because this is new content.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Looks up the view once and then reuses it. A layout without the view is skipped quietly.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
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
     * The pause button shows only when animate is true and the service holds this playlist.
     * Otherwise play shows. Example: the Paused state calls with false and gets the play button
     * back.
     */
    private void updatePlayPauseButtons(boolean animate) {
        boolean playerActive = (animate && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playerActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playerActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Chooses the accent color, from the theme when -1 is passed and from the swatch otherwise,
     * and derives the tint from the toolbar theme. Transport buttons and text use the accent, and
     * the shuffle and repeat indicators use the tint.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            int defValue = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // If the theme attribute does not resolve, the previous accentColor is kept.
            if (defValue != 0) {
                defValue = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, defValue));
                this.accentColor = defValue;
            }
        } else {
            this.accentColor = accentColor;
        }

        tintColor = this.accentColor;

        final int toolbar_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            // The accent is passed as the fallback when resolving the secondary color.
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbar_theme), this.accentColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Highlights shuffle with the accent when it is on. SEQUENTIAL restores the plain icon and the
     * tint color.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = accentColor;
                    break;

                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in the accent, ALL_TRACKS shows the repeat icon in the
     * accent, and OFF shows the repeat icon in the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (mode) {
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // The final SRC_IN filter decides the color the indicator shows.
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Routes the control-bar buttons. Play and pause go to the service, while prev and next use
     * the service only when it holds this playlist and otherwise move the local cursor.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this playlist to the service and starts at the local current
                // index, or at 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio55643");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds a different list, only the local selection moves and the rows
            // are redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            // Toggles between SEQUENTIAL and SHUFFLE and confirms the change with a toast.
            Playlist.PlaybackOrder mode = getShuffleMode();
            if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Once a second while the service is playing, updates the seek bar and time text, then reposts
     * itself on the seek bar. It stops when playback stops or when onStop has cleared seekBar.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String timeString;
                    // A position of -1 shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, UPDATE_PERIOD);
                    }
                }
            }
        }
    };

    /**
     * Brings the control bar in line with the service. Without a service, or when the service
     * holds another playlist, everything resets to the idle state and the method returns early.
     */
    private void refreshPlaybackState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Rows are redrawn so no row keeps a playing mark.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when it is blank, missing or the no_track text, so an
                // error message already shown stays in place.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String timeString;
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeString = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTimeText(timeString);

                int duration = audioService.getDuration();
                // A duration of -1 shows 0:00 as the total.
                timeString = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(timeString);

                if (audioService.isPlaying()) {
                    // Starts the periodic updater only while playing. Paused playback keeps a
                    // static position.
                    seekBar.postDelayed(progressUpdater, UPDATE_PERIOD);
                }
            } else {
                seekBar.setProgress(0);
            }
            // User drags seek only when the service holds this playlist, but the time text follows
            // the thumb in either case. Programmatic changes are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progressVal, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progressVal);
                            }
                            String timeString = TimeFormatter.format(progressVal);
                            setCurrentTimeText(timeString);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Sets the buttons from the actual playing state. Paused shows play.
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * True when the service holds a playlist that matches the local one, whether it is playing,
     * paused or stopped. Most service actions and every AudioServiceReceiver update depend on
     * this.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
        return playing;
    }

    /**
     * When the player connects, this takes the service from the binder, refreshes the controls,
     * blinks if paused, and reconciles playlists. An empty service gets the local list, and a
     * matching service list replaces the local one so both share a single instance. Pending
     * auto-play is consumed last.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackState();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one gets the local list with autoplay
                // turned off, so nothing starts by itself.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(audioServicePlaylist)) {
                        // Adopting the service's instance keeps the current index and playback
                        // state shared between the screen and the player.
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // As in refreshList, a pending request starts playback only when the player is
                // stopped, or paused on a different playlist. The request is consumed either way.
                boolean listsMatch = playlist.matches(audioService.getPlaylist());
                // Worked case: stopped, or paused on a different list, allows playback, while
                // playing this list does not.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !listsMatch);
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Indicators are updated after the playlist swap, because the fallbacks read from the
            // playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache connects, the shared cache file is selected before the screen's own cache
     * file is merged into it. Then a CacheSyncTask reconciles entries with the playlist.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio55643_cache.dat");

            cacheTask = new CacheSyncTask();
            // The task reaches the playlist and services through this activity reference.
            cacheTask.activity = Audio55643.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Clears the cache flag and listener. audioCacheService itself is cleared in onStop.
            cacheListener = null;
        }
    };

    // Toggles the current time text while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The toggle only runs while the time view exists.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blinking and leaves the time text visible. Both happen only when the time view has
     * been found.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so the title survives a restore and the
     * no_track comparisons still work.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        final int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE
        // returns false.
        boolean result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for ringtones. The first failing check shows its toast. Otherwise
     * SetRingtoneService is started with the item, the playlist folder and the sound type.
     */
    private void setItemAsSound(int id, int kind) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(kind)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(id)) {
                    item = playlist.getItem(id);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(kind)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && kind == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_TYPE", kind);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts as mounted.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    private boolean cacheFileExists(String fileName) {
        // False whenever the cache service is not connected or the name is empty. Otherwise the
        // file's existence decides.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Hands a freshly loaded or expanded playlist to the player while keeping its place. The early
     * return happens only when the service holds a playlist that differs from both the old local
     * list and the new one. In every other case the new list is installed and startPosition is reset.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.verifyState();
                if (!audioServicePlaylist.isIdenticalTo(playlist)) {
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // If the service's own index is unset or points at an item other than the one
                    // playing, the playing item is looked up in the new list by item and then by
                    // uri. Example: the service plays b.mp3 and the new list holds it at 4, so
                    // index 4 is applied.
                    int playingIndex = audioServicePlaylist.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            playingIndex = newPlaylist.indexOf(item);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The player's state is copied onto the new list even when the service already
                // holds an identical playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio55643");
    }

    /**
     * Selects the track locally, then, only if the adapter has an item at that index and the
     * service is connected, hands over the playlist with autoplay off and sends the play intent.
     * titleView is cleared so the next title update looks it up again.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            AudioItem item = (AudioItem) adapter.getItem(track);
            if (item != null) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", track);
                    startService(intent);
                    titleView = null;
                    // If the connection was lost, the same play intent is used to bind again.
                    if (!serviceBound) {
                        bindRequested = true;
                        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                    } else {
                        refreshPlaybackState();
                    }
                }
            }
        }
    }

    /**
     * Stores the first fully visible row in this activity's own preferences, using 0 when no row
     * is fully visible, together with the player state name and current track index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Scrolls back to the saved row, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, apart from the activity-private
     * preferences used for list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev378700.app439881.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Empty messages are dropped.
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
     * The default name SEQUENTIAL means a missing key still parses. The method returns null only
     * if no preferences object is available.
     */
    private Playlist.PlaybackOrder loadSavedShuffleMode() {
        Playlist.PlaybackOrder mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String value = prefs.getString(PREFS_PLAYLIST_MODE, Playlist.PlaybackOrder.SEQUENTIAL.name());
            // The stored string must be a current PlaybackOrder constant name. valueOf throws
            // IllegalArgumentException for anything else, so renaming a constant breaks reading
            // older saved values.
            mode = Playlist.PlaybackOrder.valueOf(value);
        }
        return mode;
    }

    /**
     * Same rule as shuffle: the default OFF is used when the key is missing, and valueOf requires
     * a current constant name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String value = prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        return mode;
    }

    /**
     * From API 23 on, writing system settings needs the user's explicit grant, checked with
     * canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            // Permission was automatically granted at install.
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Records the pending sound request, then asks the user to open the write-settings screen. OK
     * opens it through startActivityForResult, and onActivityResult continues the request. Any
     * other answer or a cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Need to navigate to Settings screen.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri points the settings screen at this app.
                        intent.setData(Uri.parse("package:com.mivorio.dev378700.app439881"));
                        startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, onClickListener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Second step: external storage write permission. If it is already granted, the pending sound
     * request runs at once and is cleared. Otherwise either a rationale dialog or the system
     * prompt leads to onRequestPermissionsResult.
     */
    private void requestSoundPermission(final int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field because the dialog answers later. At that point
                                // it still holds the requestCode stored above.
                                ActivityCompat.requestPermissions(Audio55643.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };

                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission was previously granted.
            switch (requestCode) {
                case PERMISSION_REQUEST_CODE_RINGTONE:
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_CODE_ALARM_SOUND:
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Runs the pending sound request only when the first result is granted. The pending pair is
     * always cleared afterwards, including for codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_CODE_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's code is handled here. Every code still reaches super
        // afterwards.
        if (requestCode == PERMISSION_REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Continues to the storage step only when both parts of the pending request
                // survived the round trip.
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestSoundPermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or
     * outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Builds the row menu only for a valid index. Each item's id is the playlist index, so
     * onContextItemSelected can find the track. Ringtone is offered only on devices with
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int id) {
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, id, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_GROUP_RINGTONE, id, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION, id, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_GROUP_ALARM, id, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, id, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id. The sound groups first make sure system settings can be written,
     * then go through the storage permission before SetRingtoneService is started.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // NO_ID cannot be a playlist index here, so such items go to the superclass.
        if (id == View.NO_ID) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(PERMISSION_REQUEST_CODE_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, id);
                    }
                }
                break;
            }

            case CONTEXT_GROUP_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, id);
                    }
                }
                break;
            }

            case CONTEXT_GROUP_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, id);
                    }
                }
                break;
            }

            // Shares the chosen row's text from buildShareText, falling back to the app title. A
            // missing item or playlist shows an error toast instead.
            case CONTEXT_GROUP_SHARE: {
                if (shareEnabled) {
                    String message = "";
                    int errorId = 0;
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            message = buildShareText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ActivityTitleHelper.getTitle(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                    }
                    if (errorId != 0) {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            case CONTEXT_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // The item must be set before showDialog, because onPrepareDialog reads
                        // pendingItem to start the fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }

            // Wraps a PLAY intent for this track in a PendingIntent and asks the cache to download
            // the file and then fire it. A second PendingIntent carries a playlist load request
            // for the player.
            case CONTEXT_GROUP_DOWNLOAD_AND_PLAY: {
                boolean started = false;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent distinct, so an earlier one
                        // for another track is not reused.
                        int pendingIntentId = RequestCodes.next();

                        Playlist localPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        Intent intent = new Intent("com.mivorio.dev378700.app439881.audio.action.PLAY", null, this, AudioService.class);

                        intent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", id);
                        intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);

                        if (localPlaylist != null) {
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_ID", localPlaylist.id);
                        }

                        intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_MANAGER_PREFIX", Audio55643_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.TITLE", trackTitle);
                        }

                        Intent playlistIntent = Audio55643_PlaylistManager.createLoadIntent(this, "Audio55643_playlist.json");
                        intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);
                        if (pendingIntent != null) {
                            // With the cache connected it is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY set carries the same PendingIntent to the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            started = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                // Analytics are logged only when a download was started.
                if (started) {
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio55643");
                }
                break;
            }

            // Plain download without playback, either through the connected cache or through a
            // DOWNLOAD intent with AUTOPLAY false. Live streams and items that cannot be
            // downloaded are skipped.
            case CONTEXT_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent intent;
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            intent = null;
                        } else {
                            intent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", false);
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case CONTEXT_GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs a connected cache service. There is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Play and restart both start the track from the beginning through playTrack.
            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_RESTART: {
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio55643");
                break;
            }

            // Pause and stop act only when the service holds this playlist and the row is its
            // current track. Other rows are ignored.
            case CONTEXT_GROUP_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean playThis = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (playThis) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case CONTEXT_GROUP_STOP: {
                if (audioService != null && playlist != null) {
                    boolean playThis = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (playThis) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Resets the saved position. For the current track the player also seeks to 0. For
            // other rows only the cache progress is cleared, which needs a connected cache. Rows
            // are redrawn only when something changed.
            case CONTEXT_GROUP_RESET_POSITION: {
                boolean needTrack = false;
                if (audioService != null && playlist != null) {
                    boolean playThis = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (playThis) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                        needTrack = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        needTrack = true;
                    }
                    if (needTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case CONTEXT_GROUP_DELETE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        Intent intent;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                            intent = null;
                        } else {
                            intent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", audioItem.uri);
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Groups not handled above go to the superclass. Every handled group returns true.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Creates the two managed dialogs. The track-info view is kept in a field for onPrepareDialog
     * and onSaveInstanceState, and both of its close paths clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog builds it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the dialogs each time they are shown. The track-info path runs only while
     * showingTrackInfo is set, and the get-track-info path starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows track_has_no_title instead.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each section's heading, divider and text are shown or hidden together.
                    // Example: fillTrackInfo leaves the artist empty, so all three artist views
                    // are gone.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable, which runs after layout
                            // has measured the new text, using the saved offset or 0.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GET_TRACK_INFO: {
                // Starts the fetch for the item chosen from the context menu. Live streams use
                // RemoteInfoTask, and only when isNewHtml accepts the uri. Assets use
                // AssetInfoTask with an asset file descriptor, and everything else uses
                // LocalInfoTask. With no pending item, for example after a restore without one,
                // the progress dialog is dismissed.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;

                            Callbacks.AudioSelectionListener streamListener = new Audio55643TrackInfoListener(this, item);

                            RemoteInfoTask streamTask = new RemoteInfoTask(streamListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                        break;
                    }

                    pendingItem = item;

                    TrackInfoCallback listener = new Audio55643TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;

                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder audio and uri a.mp3 give audio/a.mp3. A null or
                            // empty folder uses the uri as is.
                            String fullPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio55643ShowTrackInfoRunnable(this, item));
                            }
                        }
                        break;
                    }

                    LocalInfoTask fetchTask = new LocalInfoTask(listener);
                    infoTask = fetchTask;
                    fetchTask.execute(new String[]{item.uri});
                } else {
                    if (handler != null) {
                        handler.post(new Audio55643TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Reconciles cache entries with the playlist, the cache settings and the player in the
     * background. doInBackground returns whether anything changed, and onPostExecute redraws the
     * rows only in that case.
     */
    final class CacheSyncTask extends AsyncTask<Object, Boolean, Object> {
        Audio55643 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Fields are read once from the activity, and each may be null if its service has
            // gone.
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService player = activity.audioService;
            boolean synced = false;
            // Two loops: with a connected player, states are also corrected to match playback.
            // Without one, only the keep flags are reconciled.
            if (currentPlaylist != null && cache != null) {
                boolean keepCached = NetworkUtils.isCacheEnabled();
                boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();
                if (player != null) {
                    boolean playing = currentPlaylist.matches(player.getPlaylist());
                    // playing means the service holds this playlist. Otherwise AudioItem.empty()
                    // is compared against each row instead.
                    AudioItem audioServiceItem = playing ? player.getCurrentItem() : AudioItem.empty();
                    int itemCount = currentPlaylist.size();
                    // The loop checks isCancelled on each pass, so onStop can end it early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean match = item.isSameAs(audioServiceItem);
                            // Ensure cache doesn't contain anything that shouldn't be there.
                            if (cache.hasItem(key)) {
                                CacheItem cacheItem = cache.getItem(key);
                                // Keep rule: a kept entry stays kept only if caching is enabled
                                // and its file exists. A downloaded entry that is not kept becomes
                                // kept under the same two conditions, and otherwise returns to
                                // NONE.
                                if (cacheItem.keep) {
                                    if (!(keepCached && activity.cacheFileExists(cacheItem.fileName))) {
                                        cache.setItemKeep(key, false);
                                        synced = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cacheFileExists(cacheItem.fileName)) {
                                        cache.setItemKeep(key, true);
                                    } else {
                                        cache.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    synced = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;

                                // Only the currently playing item may stay in a playing or streaming state.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.downloadFile(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!playing || !match)) {
                                    cache.setItemState(key, CacheItem.CacheState.STOPPED);
                                    synced = true;
                                }
                            }
                            // The row that matches the player's current item takes STREAMING or
                            // PLAYING while it plays, and PAUSED while paused. A stopped player
                            // leaves it unchanged.
                            if (playing && match) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cache.setItemState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setItemState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    synced = true;
                                } else if (player.isPaused()) {
                                    cache.setItemState(key, CacheItem.CacheState.PAUSED);
                                    synced = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = currentPlaylist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            // Ensure cache doesn't contain anything that shouldn't be there.
                            if (cache.hasItem(key)) {
                                CacheItem cacheItem = cache.getItem(key);
                                if (cacheItem.keep) {
                                    // Kept entries that pass both checks, and entries that are not
                                    // downloaded, are skipped without marking a change.
                                    if (keepCached && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cache.setItemKeep(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.cacheFileExists(cacheItem.fileName)) {
                                        cache.setItemKeep(key, true);
                                    } else {
                                        cache.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                synced = true;
                            }
                        }
                    }
                }

            } else if (currentPlaylist != null) {
                AudioCacheService cacheService = cache;
            }
            return synced;
        }

        /**
         * Redraws only when the task was not cancelled and reported a change.
         */
        @Override
        protected void onPostExecute(Object o) {
            Boolean synced = (Boolean) o;
            if (!isCancelled() && synced && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev378700.app439881.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the local one with
     * the current repeat and shuffle settings, is synced into the player and shown. A missing save
     * triggers an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev378700.app439881.Audio55643.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old local playlist before it is replaced, so it tells
                // whether the player was on this screen's list or had none.
                boolean synced = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist otherPlaylist = Audio55643_PlaylistManager.getCurrentPlaylist();
                if (otherPlaylist != null) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    // Pushes the new list into the service while keeping the playing track's index
                    // when the lists match.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is saved again.
                    savePlaylist();

                    // When the player was on the old list or had none, it is given the new one
                    // directly.
                    if (synced) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackState();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev378700.app439881.Audio55643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app439881.Audio55643.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist, except that no save is sent here,
                // because expandPlaylist asked the manager to save after expanding.
                boolean synced = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist otherPlaylist = Audio55643_PlaylistManager.getCurrentPlaylist();
                if (otherPlaylist != null) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (synced) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hidden even when the manager returned no playlist.
                hideRefreshIndicator();
            } else if ("com.mivorio.dev378700.app439881.Audio55643.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev378700.app439881.Audio55643.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus constant name, because valueOf throws
                // for anything else. Only ERROR_EXPANDING changes the screen.
                final String value = intent.getStringExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS");
                PlaylistStatus status;
                if (value != null) {
                    status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Updates the controls from player broadcasts, but only while the service holds this playlist.
     * Every broadcast is dropped otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, because valueOf throws for
                // any other value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title, the pause button and a zeroed position before
                    // playback starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Stopped resets the position and buttons, and blanks the title unless it
                    // already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing runs a full refresh, which sets the duration and starts the
                    // once-per-second updater.
                    case Playing: {
                        refreshPlaybackState();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    }

                    // Paused shows play and blinks the time text until playback resumes or stops.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Each state change redraws the rows so their playing marks follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev378700.app439881.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. New text that arrives while stopped blanks the title
                // instead, unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                // Player errors replace the title text. A missing message leaves the title as it
                // was.
                String text = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }
}
