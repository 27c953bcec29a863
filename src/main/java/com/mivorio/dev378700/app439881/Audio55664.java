/*
 * Lists a playlist in a RecyclerView and drives playback through a bound AudioService, while a
 * bound AudioCacheService keeps each track's download state. onStart binds both services and
 * registers local broadcast receivers, and onStop saves the playlist, unbinds them and unregisters
 * the receivers. The playlist is either built from resource arrays in onCreate or loaded and
 * expanded by Audio55664_PlaylistManager, whose broadcasts replace the playlist field and hand it
 * to the service. Track metadata is fetched while a progress dialog shows and is then displayed in
 * an info dialog. A track can also be shared, downloaded, or set as a ringtone, notification or
 * alarm sound after permission checks.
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
 * Audio Playlist activity
 *
 * This activity displays the playlist and handles playback.
 */
public class Audio55664 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Returns "audio_event": "Audio" lowercased to "audio", followed by the "_event" suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean initialized = true;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Ids for the managed dialogs. Showing DIALOG_PROGRESS starts a metadata fetch in
     * onPrepareDialog, and the end of that fetch removes it and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    // Request code of the system screen that grants the write settings permission
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Group ids of the context menu entries; each entry's item id is the track index. The
     * ringtone, notification and alarm values are also reused as pendingPermissionType and as the
     * storage permission request code, and onRequestPermissionsResult switches on them.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_TRACK = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD_TRACK = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_GROUP_RESUME_TRACK = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_TRACK = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_TRACK = 19;

    /**
     * Ringtone kinds sent to SetRingtoneService and named by getTypeName; any other value makes
     * getTypeName throw.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. The track info texts,
     * the scroll offset and the status text use literal keys in the same two methods, so a key
     * change must be made in both places.
     */
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Extras of the launching intent. The autoplay index is read only when there is no saved
     * state, and a true fromNotification flag turns off the default autoplay of track 0.
     */
    private static final String EXTRA_AUTOPLAY_TRACK_INDEX = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved and restored with the instance. Several paths
     * replace the title only when this is null or equals the no_track string.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds bindService's result from onStart and becomes true again on connection; onStop unbinds
     * only when it is set.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop; once cancelled, its
     * background loop stops early.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * rows and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved only while the dialog is shown, restored
     * after the description is set, and reset to 0 for each new fetch result.
     */
    int trackInfoScrollY;
    /**
     * Texts of the info dialog rows, filled by setTrackInfo and saved with the instance. Composer
     * fills the artist row, narrator the album row, recorder the year row, source URL the
     * shoutcast row and file the description row. A null or empty value hides its row.
     */
    String working_title;
    String working_narrator;
    String working_composer;
    String working_recorder;
    String working_source_url;
    String working_file;
    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown and cleared
     * when the fetch ends, fails or is cancelled. It is saved as a parcelable, and a non-null
     * value after recreation makes onCreate load the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch, kept so that the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live stream URI for which isNewHtml refuses a remote fetch; saved and restored under
     * KEY_LAST_BAD_7_HTML.
     */
    volatile String lastFailedFilename;

    /**
     * True when the playlist is loaded, expanded and saved through Audio55664_PlaylistManager;
     * false when onCreate builds it directly from the resource arrays. onStop and onRestart
     * contact the manager only when it is true.
     */
    private boolean playlistExpandable;

    /**
     * True only after a fresh launch that did not come from a notification. The first refreshList
     * or service connection that finds both a bound service and a playlist clears it, so track 0
     * is autoplayed at most once.
     */
    private boolean autoPlayPending;

    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshItem;

    /**
     * Set when the refresh animation is requested before the refresh menu item exists, so that
     * onCreateOptionsMenu starts it later. Saved with the instance.
     */
    private boolean progressActive;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it becomes true for an expandable
     * playlist.
     */
    private boolean refreshNeeded;

    /**
     * True while the info dialog is meant to be visible. It is set when the dialog is shown,
     * cleared by its OK button or by cancelling, and saved so that onPrepareDialog refills the
     * dialog after recreation.
     */
    boolean trackInfoDialogShown;

    private Playlist playlist;

    private CacheListener cacheListener;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id of the activity title used in the share text fallbacks; -1 until onCreate looks
     * it up.
     */
    int titleId = -1;

    /**
     * The ringtone, notification or alarm group and the track index awaiting a permission
     * decision; -1 means nothing is pending. Both are set together and reset together once the
     * request ends or is refused.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Tint colors set by applyColors: the primary one for play controls and time texts, the
     * secondary one for the shuffle and repeat indicators when their mode is off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is set on connection. bindPending is set as soon as bindService is called, so
     * onStart does not bind twice while a connection is outstanding. onStop clears both after its
     * single unbind.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Switches for the context menu entries and their handlers; shareMenuEnabled separately
     * decides whether the toolbar share item stays.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility phase of the current time text, flipped on each blinker tick.
     */
    private boolean blinkVisible = false;

    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index from the launching intent, or -1. refreshList or onServiceConnected consumes it
     * once, whether or not the track could be played.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceRef.get() may yield null, so the later steps check audioService before use,
            // and updateControls then shows the idle state.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateControls();

            // If the service is already paused on this playlist, the time text starts blinking,
            // just as the Paused broadcast would do.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Reconciles the two playlists. When the service holds a non-empty playlist matching
            // this one, that instance replaces the field and the adapter's playlist so its current
            // track and state show. When the service holds none or an empty one, this playlist is
            // handed over without autoplay. A different non-empty service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track index from the launching intent takes priority over the
                // default autoplay of track 0. Both are cleared so they fire only once. As in
                // refreshList, playback starts only while the service is stopped, or paused on
                // another playlist.
                boolean same = playlist.matches(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !same);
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

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; playTrack binds again when it finds serviceBound false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The current cache file is set, and this activity's own cache file merged in, before
            // the sync task starts.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio55664_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reads the playlist and both
            // services through it off the main thread.
            cacheSyncTask.owner = Audio55664.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Toggles the current time text between visible and invisible on each tick, which startBlink
     * uses while playback is paused. It does nothing until setCurrentTime has looked up that view.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position to the seek bar and the time text, then re-posts itself one
     * second later for as long as the service reports playing, so stopping playback ends the
     * chain. A position of -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String seekTime = TimeFormatter.format(position);
                        setCurrentTime(seekTime);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55664_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Runs before each display through showDialog. For the info dialog it copies the working_
     * texts into the view; for the progress dialog it starts the metadata fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Skipped unless the dialog is meant to be shown and its view exists; otherwise the
            // rows keep their earlier contents.
            if (trackInfoDialogShown && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (working_title == null || working_title.length() == 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleView.setText(working_title);
                    }
                }
                // Each row is a heading, a divider line and a text. All three are shown together
                // when the text is non-empty and set to GONE otherwise, so no empty heading
                // appears. The same pattern repeats for the album, year, shoutcast and description
                // rows.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (working_composer != null && working_composer.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(working_composer);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (working_narrator != null && working_narrator.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(working_narrator);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (working_recorder != null && working_recorder.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(working_recorder);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                // setTrackInfo fills this row with live stream status lines, so it appears only
                // for streams with remote info.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (working_source_url != null && working_source_url.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(working_source_url);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (working_file != null && working_file.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(working_file);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the new text is laid out.
                        // It happens only when a description is present.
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Showing the progress dialog is what starts the metadata fetch. Live streams are
            // fetched remotely unless their URI equals lastFailedFilename. In that case the info dialog
            // opens straight away with empty metadata.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        // The fetch result comes back through the selection handler built for this
                        // item. trackInfoTask keeps the task so that cancelling the progress
                        // dialog can stop it.
                        Callbacks.AudioSelectionListener callback = new Audio55664AudioSelectionHandler(this, item);
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // No remote fetch here: processSelectionAndPlay clears the pending state
                        // and shows the info dialog with the title and description only, because
                        // setTrackInfo treats TrackInfo2.empty() as no info.
                        processSelectionAndPlay(item, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = item;
                    final TrackInfoCallback callback = new Audio55664TrackInfoLoadedCallback(this, item);
                    // Assets are opened relative to the playlist folder when it is non-empty; for
                    // example, folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        // Other non-stream items are read by LocalInfoTask from their URI, and it
                        // reports back through the loaded callback.
                        LocalInfoTask task = new LocalInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio55664TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Builds the share text for an item: the title, then in parentheses whichever of album, artist
     * and year are non-empty, joined by ", ", plus the URI for remote items. For example, title
     * "Song", album "Live" and artist "Band" give "Song (Live, Band)". With no title, only the URI
     * is used. A non-empty result is wrapped in the listening_to string; otherwise "" is returned
     * so callers can apply their own fallback.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String albumTitle = audioItem.album;
                String artistName = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying += albumTitle;
                        if (hasArtist) {
                            nowPlaying += ", " + artistName;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artistName;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        final String text = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";

        return text;
    }

    /**
     * The menu item id carries the track index set in onCreateItemContextMenu; -1 and unknown
     * groups go to super. Every handled group returns true, even when a disabled feature or a
     * missing playlist means nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                // trackInfoItem must be set before showDialog, because onPrepareDialog reads it to
                // choose and start the fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        this.trackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            // On API 23 and later, without the write settings permission, the system settings
            // screen opens first and onActivityResult continues to the storage permission step;
            // otherwise that step starts at once. Notification and alarm follow the same path.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(CONTEXT_MENU_GROUP_RINGTONE, index);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_GROUP_RINGTONE, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(CONTEXT_MENU_GROUP_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_GROUP_NOTIFICATION, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(CONTEXT_MENU_GROUP_ALARM, index);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_GROUP_ALARM, index);
                    }
                }
                break;
            // Shares the item's text. An item with nothing to describe falls back to listening_to
            // with the activity title.
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                int resId = R.string.listening_to;
                                String activityTitle = ActivityTitleHelper.getTitle(this, titleId);
                                nowPlaying = getString(resId, activityTitle);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Queues a download that carries a PendingIntent for AudioService's play action. That
            // intent holds this track index, the playlist id, the manager prefix, the title, and a
            // nested PendingIntent that loads the saved playlist file. Live streams and
            // non-downloadable items are skipped.
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code. With flag 0, an equal
                        // intent under a request code already in use would return the existing
                        // PendingIntent with its old extras; a fresh code keeps the new track
                        // index and title.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String audioItemTitle = audioItem.title;
                        Intent playServiceIntent = new Intent("com.mivorio.dev378700.app439881.audio.action.PLAY", null,
                                this, AudioService.class);
                        playServiceIntent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", index);
                        playServiceIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playServiceIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playServiceIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio55664_PlaylistManager.getActionPrefix());
                        if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                            playServiceIntent.putExtra("com.mivorio.dev378700.app439881.extra.TITLE", audioItemTitle);
                        }
                        Intent playlistLoadIntent = Audio55664_PlaylistManager.createLoadIntent(this, "Audio55664_playlist.json");
                        playServiceIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, playServiceIntent, 0);
                        if (playIntent != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with the same URI, the autoplay flag and the play
                            // intent starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio55664");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads without autoplay, again through the bound service or a DOWNLOAD intent.
            case CONTEXT_MENU_GROUP_DOWNLOAD_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it, nothing happens.
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD_TRACK:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_PLAY_TRACK:
            case CONTEXT_MENU_GROUP_RESUME_TRACK:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio55664");
                break;
            // Pause and stop act only when the service holds this playlist and the chosen track is
            // its current one; otherwise the entry is ignored.
            case CONTEXT_MENU_GROUP_PAUSE_TRACK:
                if (audioService != null && playlist != null) {
                    boolean active = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (active) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_STOP_TRACK:
                if (audioService != null && playlist != null) {
                    boolean active = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (active) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Reset rewinds the service to 0 only for the active track, and sets the stored
            // progress to 0 through the cache service. The list is redrawn only if something
            // changed.
            case CONTEXT_MENU_GROUP_RESET_TRACK:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean active = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (active) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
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
            // Deletes the cached file through the bound service, or by a DELETE intent when the
            // service isn't bound.
            case CONTEXT_MENU_GROUP_DELETE_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCached(audioItem.uri);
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
     * A bar color of -1 leaves the controls background as it is. The body text color goes to
     * applyColors, where -1 means the theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int bodyTextColor) {
        if (barColor != -1) {
            toolbarColor = barColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(bodyTextColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both the button listener and the cancel listener clear trackInfoDialogShown, so a
                // closed info dialog is not reopened from saved state.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        trackInfoDialogShown = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        trackInfoDialogShown = false;
                    }
                }).create();
                break;
            // Indeterminate spinner. Cancelling it stops the running fetch and removes the dialog
            // so it is not restored later; with no task running, cancelling only dismisses it.
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
     * Return from the write settings screen. The result code is ignored and the permission is
     * checked again. When it is granted, the pending choice continues to the storage permission;
     * otherwise the pending choice is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop do nothing without a bound service. Prev and next work even without
     * one, moving the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service receives this playlist before the play intent, whose index comes
                // from that same playlist (0 when there is none).
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio55664");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service holds this playlist, previous and next go to the service;
            // otherwise only the local selection moves and the list is redrawn.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            // The shuffle button toggles between sequential and shuffle. The repeat button cycles
            // OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each change shows a toast.
            if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio55664_activity_title);

        // The controls are inflated from a ViewStub; NO_ID keeps the id set in the inflated layout
        // instead of replacing it.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedControls = musicControls.inflate();
            if (inflatedControls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because setPlayControls toggles their
        // visibility; the other buttons only need the click listener.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler view, which is used here and in many later methods
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (titleId == -1) {
            titleId = ActivityTitleHelper.getTitleResId(this);
        }

        // This local is true when the info dialog was showing or a fetch was pending before
        // recreation. In that case the playlist load uses a max age of 0.
        boolean trackInfoDialogShown = false;

        if (savedInstanceState != null) {
            trackInfoDialogShown = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.trackInfoDialogShown = trackInfoDialogShown;
            lastFailedFilename = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            trackInfoDialogShown = trackInfoDialogShown || trackInfoItem != null;

            working_title = savedInstanceState.getString("TrackInfoTitle");
            working_narrator = savedInstanceState.getString("TrackInfoAlbum");
            working_composer = savedInstanceState.getString("TrackInfoArtist");
            working_recorder = savedInstanceState.getString("TrackInfoYear");
            working_source_url = savedInstanceState.getString("TrackInfoShoutcast");
            working_file = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status text is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay index is taken only on a fresh start, so recreation after rotation does
            // not replay it. Likewise, autoPlayPending is true only for a fresh start that did not
            // come from a notification.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK_INDEX, -1);
            }
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Three cases. With the manager idle, an expandable playlist is loaded through it, and a
        // fixed one is built here at once. With the manager busy, its broadcast will bring the
        // playlist, and only the refresh animation is started if it is expanding.
        if (!Audio55664_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio55664_track_types, R.array.Audio55664_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day: 1000 * 24 * 60 * 60 = 86,400,000 ms.
                long maxAgeMillisecs = 1000 * 24 * 60 * 60;
                if (trackInfoDialogShown || this.trackInfoDialogShown) {
                    maxAgeMillisecs = 0;
                }
                startPlaylistLoad(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same key and mode fields. Order and repeat mode come
                // from the getters, which read the saved preferences, so a rebuilt playlist keeps
                // the user's modes.
                expander.key = "Audio55664/playlist_22";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio55664_track_files,
                        R.array.Audio55664_track_titles, R.array.Audio55664_track_descriptions,
                        R.array.Audio55664_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.playbackOrder = getPlaybackOrder();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                this.playlist = tracks.build();

                // Creates the adapter. If the service is not yet bound, autoplay waits and
                // onServiceConnected performs it.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes expandability here; a recreated activity keeps its
                // saved flags.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio55664_track_types, R.array.Audio55664_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio55664_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colors apply until onToolbarSwatchReady supplies a text color.
        applyColors(-1);
    }

    /**
     * The primary color is the given text color, or the toolbar theme's primary color when -1 is
     * passed. The secondary color is derived from the theme with the primary as input, and equals
     * the primary when there is no toolbar theme. Both tint with SRC_IN, so each icon keeps its
     * shape and takes the color.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
            }
        } else {
            primaryColor = textColor;
        }

        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId), primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * onSaveInstanceState runs before this, so clearing trackInfoItem does not drop the saved
     * value. Any running fetch is cancelled with interruption allowed.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // With audioService null, the null-guarded paths skip all service work.
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    /**
     * When sharing is on, the share item is pinned as an action; otherwise it is removed. The
     * refresh item is kept only when refreshNeeded, and a refresh animation requested earlier
     * starts now that the item exists.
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries matching the current playback order and repeat mode; any mode
     * other than ONE_TRACK and ALL_TRACKS checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle items leave handled false, so super also receives them. The repeat items are
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text, ignoring the no_track
                // placeholder, and adds the URI of a remote current item. Without a service track
                // it uses the playlist's current item. If nothing is found, it falls back to
                // listening_to with the activity title.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(audioItem);
                    }
                }
                if (nowPlaying.length() == 0) {
                    int resId = R.string.listening_to;
                    String activityTitle = ActivityTitleHelper.getTitle(this, titleId);
                    nowPlaying = getString(resId, activityTitle);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expand replaces the playlist, so
                // refreshList can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio55664");
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry always just shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Stores the first fully visible row, the player state and the current track in the activity's
     * preferences.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    /**
     * The request codes are the ringtone, notification and alarm groups, and a grant applies the
     * pending track as that kind. Whatever the outcome, the pending choice is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only a manager-backed playlist is refreshed on restart. An EXPANDED status expands again, a
     * SAVED one reloads with a one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio55664_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 1000 * 24 * 60 * 60;
                startPlaylistLoad(maxAgeMillisecs);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is shown; otherwise the key is
     * absent and onCreate restores 0. The info texts, the flags and the status text are always
     * saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD_7_HTML, lastFailedFilename);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, trackInfoDialogShown);
        if (trackInfoDialogShown && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", working_title);
        savedInstanceState.putString("TrackInfoAlbum", working_narrator);
        savedInstanceState.putString("TrackInfoArtist", working_composer);
        savedInstanceState.putString("TrackInfoYear", working_recorder);
        savedInstanceState.putString("TrackInfoShoutcast", working_source_url);
        savedInstanceState.putString("TrackInfoDescription", working_file);
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressActive);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once per connection attempt, guarded by serviceBound and
     * bindPending. Binds the cache service while cacheBound is false; because cacheBound takes
     * bindService's result, a failed bind is retried on the next start.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev378700.app439881.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev378700.app439881.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so registrations stay paired.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app439881.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app439881.broadcast.ERROR");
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev378700.app439881.Audio55664.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev378700.app439881.Audio55664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev378700.app439881.Audio55664.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev378700.app439881.Audio55664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev378700.app439881.Audio55664.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the current state at once; before the service connects, this is the idle state
        // with no track.
        updateControls();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding it. Then it cancels the
     * cache sync, unbinds and unregisters everything that onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio55664_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // The sync task is cancelled before the services it reads are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // One unbind covers both a finished and a still-pending bind, since bindService was called
        // in either case.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            // With audioCacheService null, the context menu actions fall back to starting the
            // cache service with intents.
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

        // The cached views are dropped so they are looked up again later; a null titleView also
        // lets updateControls refresh the title.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Always true below API 23; from API 23 on, Settings.System is asked whether this app may
     * write settings.
     */
    private boolean canWriteSettings() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }

    /**
     * Records the pending choice first, because the dialog and permission callbacks finish it
     * later. If storage permission is already granted, the track is set at once and the choice is
     * cleared. Otherwise a rationale dialog or the system request follows, using the type as the
     * request code.
     */
    private void requestSoundPermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        boolean ok = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!ok) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio55664.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining the rationale drops the pending choice, as does
                                // cancelling the dialog.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    setTrackAs(index, RINGTONE_TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    setTrackAs(index, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_ALARM:
                    setTrackAs(index, RINGTONE_TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * After confirmation, opens the system write settings screen for this package; the answer
     * arrives in onActivityResult under REQUEST_WRITE_SETTINGS. The pending choice survives a
     * positive answer and is dropped on Cancel or dismissal.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev378700.app439881"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One click listener serves both OK and Cancel, which is why callers switch on which.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty text is ignored. One Toast instance is reused across calls, with its text
     * replaced each time.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A null telephony manager counts as telephony present; only PHONE_TYPE_NONE counts as no
     * phone. The result hides the ringtone entry and refuses ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Rebuilds the control area from the service. The seek bar works only while the service holds
     * this playlist; its maximum is the track duration, and a position of -1 shows 0:00. Otherwise
     * everything resets to the idle state and the list is redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it may be stale: no cached view, no text
                    // yet, or the no_track placeholder. This keeps an error or status text set by
                    // broadcasts.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String time;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int total = audioService.getDuration();
                    setTotalTime(total != -1 ? TimeFormatter.format(total) : "0:00");
                    // Starts the one-second progress updates only while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A drag by the user seeks only while the service holds this playlist, but the
                // time text follows the thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String time = TimeFormatter.format(progress);
                            setCurrentTime(time);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                setPlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Play shows when not playing and pause when playing, never both. Playing counts only while
     * the service holds this playlist.
     */
    private void setPlayControls(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!playing) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service holds a playlist matching this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Requires the time view to be known. The view is forced visible because the blinker may stop
     * during its hidden phase.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then shows position 0.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Records the text even when the view is missing, so the saved state and later comparisons
     * still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * NO_POSITION, for example when no row is fully visible, is stored as 0. commit writes
     * synchronously, so the values are stored before this returns.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        String playerState = playlist.playerState.name();
                        prefEditor.putString("playerState", playerState);
                        int trackIndex = playlist.getCurrentIndex();
                        prefEditor.putInt("currentTrack", trackIndex);
                    }

                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call, passing this activity as context and as both
     * listeners; later calls only swap in the current playlist. Then, if both the service and a
     * playlist are present, autoplay runs: an explicit index first, otherwise track 0 while still
     * pending.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_audio55664));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.matches(audioService.getPlaylist());
                // Playback starts only when the service is stopped or paused on another playlist,
                // so ongoing playback is not interrupted; the index is consumed either way.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit index, track 0 is played only while autoPlayPending is set.
                if (!autoPlayPending) {
                    return;
                }
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative indexes are ignored; any other index is played and logged.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio55664");
    }

    /**
     * Entries are added only for a valid index, and their item id is that index for
     * onContextItemSelected. Track info needs a non-null item, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles service broadcasts only while the service holds this playlist, so events for another
     * playlist leave the controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.STATE");

                // Preparing shows the pause button and resets the time. Stopped resets and blanks
                // the title unless it shows no_track. Playing rebuilds the controls. Paused shows
                // play and blinks the time. The list is redrawn after every state.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        setPlayControls(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        setPlayControls(true);
                        stopBlink();
                        break;
                    case Paused:
                        setPlayControls(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar is known; a missing extra gives
                // 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev378700.app439881.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String seekTime = TimeFormatter.format(position);
                    setCurrentTime(seekTime);
                }
            } else if ("com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, a non-empty text
                // is blanked unless the title currently shows no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev378700.app439881.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev378700.app439881.broadcast.ERROR".equals(action)) {
                // The error text shows in the title. updateControls leaves it in place, since it
                // replaces only a missing title or no_track.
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
            } else if ("com.mivorio.dev378700.app439881.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillisecs. The
     * receiver adopts the manager's playlist on PLAYLIST_LOADED and expands on
     * PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55664.PlaylistManager.action.LOAD", null, this,
                Audio55664_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55664_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through its static setter before the intent starts; the
     * intent carries only the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55664.PlaylistManager.action.SAVE", null, this,
                Audio55664_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55664_playlist.json");
        Audio55664_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Maps the three ringtone kinds to their display strings; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String name;
        switch (type) {
            case RINGTONE_TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RINGTONE_TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index gives an item,
     * the item is not a live stream, and telephony is present for a ringtone. Each failure shows a
     * toast and stops. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * kind.
     */
    private void setTrackAs(int trackIndex, int type) {
        boolean actionOk = isExternalStorageMounted();
        if (!actionOk) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RINGTONE_TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_ITEM",
                        audioItem);
                intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_TYPE",
                        type);
                startService(intent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only with a bound cache service and a non-empty path naming an existing file.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Off the main thread, reconciles each playlist item's cache entry with the caching
     * preferences and, when the service is bound, with current playback. It returns whether
     * anything changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio55664 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean modified = false;
            // Each field is read once, so the loop works on one consistent set of references.
            Playlist playlist = owner.playlist;
            AudioCacheService cacheService = owner.audioCacheService;
            AudioService audioService = owner.audioService;
            if (playlist != null && cacheService != null) {
                boolean keepCached = NetworkUtils.isCacheEnabled();
                boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of the service's current item, and samePlaylist is checked again
                    // before any item counts as current.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int max = playlist.size();
                    // The loop ends early once onStop cancels the task.
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (cacheService.hasItem(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            // A kept entry loses keep unless caching is on and its file exists. A
                            // downloaded entry that is not kept becomes kept under the same
                            // condition, or is reset to NONE. For example, with caching off, a
                            // downloaded entry's state becomes NONE.
                            if (cacheItem.keep) {
                                if (!(keepCached && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                    cacheService.setItemKeep(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    cacheService.setItemKeep(uri, true);
                                } else {
                                    cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, QUEUED entries of downloadable non-stream
                            // items start downloading. A PLAYING or STREAMING entry that is not
                            // the service's current item is marked STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                        // The current item takes the service's state: STREAMING or PLAYING while
                        // playing, PAUSED while paused. In any other state its entry is left as it
                        // is.
                        if (samePlaylist && isCurrent) {
                            CacheItem.CacheState newState;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            cacheService.setItemState(uri, newState);
                            modified = true;
                        }
                    }
                } else {
                    // Without the service, only the keep and downloaded rules apply; playback
                    // states are not touched.
                    int max = playlist.size();
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (cacheService.hasItem(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.keep) {
                                if (keepCached && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                cacheService.setItemKeep(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCached && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    cacheService.setItemKeep(uri, true);
                                } else {
                                    cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            modified = true;
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean modified) {
            // Redraws only for an uncancelled run that changed something, and only while the
            // recycler exists.
            if (!isCancelled() && modified && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the external storage state equals MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts a full rebuild by the manager. The expander set as the manager's current playlist
     * carries only the key, the modes and the owner; the track resource array ids travel in the
     * intent instead of being added here as onCreate does. The manager is asked to save after
     * expanding, and the refresh animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55664.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio55664_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio55664/playlist_22";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = getPlaybackOrder();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio55664_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55664_track_files);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55664_track_titles);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55664_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55664_track_types);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55664_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise sets progressActive
     * so that onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }

        progressActive = startWhenReady;
    }

    /**
     * Also clears progressActive, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and stores the
     * mode as REPEAT_MODE. The toast shows only for non-empty text; the menu paths pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the repeat icon, both tinted primary. OFF
     * and any other value use the repeat icon tinted secondary. The final SRC_IN filter decides
     * the color shown.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int selectedColor;
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    selectedColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    selectedColor = primaryColor;
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    selectedColor = secondaryColor;
                    break;
            }
            repeatIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Redraws both indicators from the modes the getters return.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaybackOrder());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Preferences file that holds both the repeat mode and the playback order.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev378700.app439881.AudioActivity", 0);
    }

    /**
     * The saved value wins. The playlist, then the service, then OFF are used only when
     * getSavedRepeatMode returns null, which happens only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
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
     * Reads REPEAT_MODE by enum name, defaulting to OFF's name when unset.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    /**
     * Sets the order on the local and the service playlists and stores it as PLAYLIST_MODE. For
     * SHUFFLE the local playlist is shuffled. The service playlist is shuffled only when there is
     * no local playlist or its order differs, so a shared order is not shuffled twice.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String toast) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playbackOrder);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", playbackOrder.name());
                prefEditor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it primary. SEQUENTIAL and any other value reset
     * the shuffle icon and tint it secondary.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder playbackOrder) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int selectedColor;
            switch (playbackOrder) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    selectedColor = secondaryColor;
                    break;
                case SHUFFLE:
                    selectedColor = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    selectedColor = secondaryColor;
                    break;
            }
            shuffleIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The saved value wins. The playlist, then the service, then SEQUENTIAL are used only when
     * getSavedPlaybackOrder returns null.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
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
     * Reads PLAYLIST_MODE by enum name, defaulting to SEQUENTIAL's name when unset.
     */
    private Playlist.PlaybackOrder getSavedPlaybackOrder() {
        Playlist.PlaybackOrder playbackOrder = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
            playbackOrder = Playlist.PlaybackOrder.valueOf(name);
        }
        return playbackOrder;
    }

    // Hands the new playlist to the audio service, keeping the track that is currently playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist, nothing happens. A service playlist that differs
        // from the field and does not match the new one is left in place. Otherwise the current
        // index comes from the service playlist. If that index is -1 or its item differs from the
        // playing item, the playing item is looked up in the new playlist by item, then by URI;
        // for example, a playing item found at position 5 selects index 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Find current playlist audio item, if any.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's playback state; with no service playlist it
                // is handed over without it.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reacts to the manager's answers. A loaded or expanded playlist replaces the field, keeps the
     * previous repeat and order modes, is synced to the service and shown. A loaded one is also
     * saved and the controls are rebuilt. PLAYLIST_SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = true;

            if ("com.mivorio.dev378700.app439881.Audio55664.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the service is attached only when it has
                // no playlist or one matching the old playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    attachToService = false;
                }
                // The modes are read before the swap and copied onto the new playlist.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.PlaybackOrder oldPlaylistMode = getPlaybackOrder();

                Playlist currentPlaylist = Audio55664_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.playbackOrder = oldPlaylistMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylistFile();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev378700.app439881.Audio55664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED triggers a fresh expand.
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app439881.Audio55664.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.PlaybackOrder oldPlaylistMode = getPlaybackOrder();

                Playlist currentPlaylist = Audio55664_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.playbackOrder = oldPlaylistMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops even when the manager had no playlist to give.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev378700.app439881.Audio55664.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev378700.app439881.Audio55664.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the animation; other error statuses are ignored.
                String statusCode = intent.getStringExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Selects the track locally. Then, when the adapter has an item at that index and the service
     * is bound, hands the playlist to the service and sends a play intent with the index. Without
     * an adapter item or a service, only the selection changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes updateControls replace the title with the new
            // now-playing text.
            titleView = null;

            // When the service is not connected, it is bound again with the play intent, and
            // onServiceConnected then updates the controls.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Fills the working_ texts for the info dialog. With remote info other than TrackInfo2.empty()
     * (compared by identity), the title gains two line separators and the song title when there is
     * one. The shoutcast row gets status, listener count, peak, max and bitrate lines. Artist,
     * album and year are always emptied, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem audioItem, TrackInfo2 remoteInfo) {
        String metaInfo;
        if (remoteInfo != null && remoteInfo != TrackInfo2.empty()) {
            String NL = System.getProperty("line.separator");
            if (remoteInfo.getSongTitle().length() > 0) {
                working_title = audioItem.title + NL + NL + remoteInfo.getSongTitle();
            } else {
                working_title = audioItem.title;
            }
            // A non-zero online value picks the online status string; 0 picks the offline one.
            String onlineStatus = getString(remoteInfo.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            String currentListenersStr
                    = getString(R.string.metadata_current_listeners, remoteInfo.currentListeners,
                    remoteInfo.uniqueListeners);
            String peakListenersStr
                    = getString(R.string.metadata_peak_listeners, remoteInfo.peakListeners);
            String maxListenersStr
                    = getString(R.string.metadata_max_listeners, remoteInfo.maxListeners);
            String bitrateStr
                    = getString(R.string.metadata_bitrate, remoteInfo.bitrate);
            metaInfo = onlineStatus + NL
                    + currentListenersStr + NL
                    + peakListenersStr + NL
                    + maxListenersStr + NL
                    + bitrateStr;
        } else {
            working_title = audioItem.title;
            metaInfo = "";
        }
        working_source_url = metaInfo;
        working_composer = "";
        working_narrator = "";
        working_recorder = "";
        working_file = audioItem.description;
    }

    /**
     * Clears the pending fetch on the calling thread, then posts the dialog work to the handler
     * created with the activity. The fields must be filled before showDialog, since
     * onPrepareDialog copies them into the view.
     */
    void processSelectionAndPlay(final AudioItem audioItem, final TrackInfo2 remoteInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(audioItem, remoteInfo);
                    trackInfoScrollY = 0;
                    trackInfoDialogShown = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Ends the fetch: no task or item is pending any more.
     */
    void removeChapterNumbersDialog() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * The info dialog opens at its top.
     */
    void setTrackInfoViewValues() {
        trackInfoScrollY = 0;
    }

    /**
     * False for a null URL and for the URL stored in lastFailedFilename. Any other URL gets a remote
     * fetch.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastFailedFilename);
    }

}
