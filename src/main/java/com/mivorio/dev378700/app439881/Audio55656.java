/*
 * Shows one playlist of audio tracks in a RecyclerView under a control bar (play, pause, previous,
 * next, shuffle, repeat, seek bar and times), and drives playback by binding to AudioService and
 * sending it action intents. AudioCacheService is bound alongside it, and on each connection a
 * CacheSyncTask reconciles per-item cache flags with the cache preferences and the current
 * playback. The playlist is built directly from resource arrays, or loaded or expanded by
 * Audio55656_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. Services and receivers are attached in onStart and released in onStop,
 * and isServiceOnThisPlaylist decides whether service state may touch this screen. The item
 * context menu leads to track info dialogs, sharing, and setting a track as ringtone, notification
 * or alarm through a write-settings then storage permission chain.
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

public class Audio55656 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the ringtone, notification or alarm action held in the pending fields.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Last toolbar color other than -1 from onToolbarSwatchReady; it is painted onto the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view is missing.
     * Comparing it with R.string.no_track decides whether the title may be overwritten, and it is
     * saved and restored across recreation.
     */
    private String statusText;
    /**
     * Set from the bindService result in onStart and again when the cache connection arrives;
     * onStop unbinds only while it is true, then clears it.
     */
    private boolean cacheBound;
    /**
     * Created anew on every cache connection and cancelled in onStop, so a sync never outlives the
     * bound cache service.
     */
    private Audio55656.CacheSyncTask cacheSyncTask;
    /**
     * True when the track types allow the playlist manager to expand the list. onStop then saves
     * the playlist, and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * -1 means not yet resolved; onCreate fills it from ActivityTitleHelper.getTitleResId, and the
     * share fallbacks pass it to ActivityTitleHelper.getTitle.
     */
    int activityTheme = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only while the menu keeps the refresh action; when it is null, startRefreshAnimation
     * records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu replays it once the refresh item is found. It is also saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it; true whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Both pending fields survive the asynchronous dialogs and system screens, so onActivityResult
     * and onRequestPermissionsResult know which action and track to finish. Every path that ends
     * the flow, by success, denial or cancel, resets both to -1.
     */
    private int pendingRequestType = -1; // -1 for none, 1 for ringtone, 2 for notification, 3 for alarm
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so repeated shuffle or repeat toggles replace the visible
     * text instead of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Starting colors until applyToolbarColors runs. The active color marks enabled shuffle and
     * repeat and tints the controls; the inactive one marks those modes as off.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    /**
     * Compared by isNewLastBad7Html with a live stream's URI. When they are equal, dialog 3 shows
     * empty stream info instead of starting a query. It is volatile, so a write from another
     * thread is seen by the next read, and it is kept in the saved instance state.
     */
    volatile String lastBadHtml;
    /**
     * serviceBound turns true in onServiceConnected. serviceBindPending is true from bindService
     * until onStop. onStart binds only when both are false, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * Gates for the context menu entries and their handlers; all start true. shareMenuShown
     * decides whether the toolbar share action stays in the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    /**
     * A no-argument Handler uses the looper of the thread that builds the activity, which is the
     * main thread. Track-info results are posted through it so dialog changes run there.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener cacheSession;
    /**
     * The list shown in the adapter. When the service already holds a matching list, the two
     * fields point at the same object, so index and state changes made by either side are visible
     * to both.
     */
    private Playlist playlist;
    private AudioService audioService;
    private LocalBroadcastManager localBroadcaster;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * State of the two track-info dialogs. showingTrackInfo is true while dialog 2 is up. The
     * trackInfo strings feed onPrepareDialog and are saved across recreation. gettingTrackInfo is
     * the item whose info dialog 3 is fetching.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    AudioItem gettingTrackInfo;
    /**
     * The running fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * autoPlayOnStart is true only for a fresh launch that did not come from a notification.
     * autoPlayTrack holds the "AutoPlayTrack" extra of a fresh launch, with -1 meaning none. The
     * first of onServiceConnected and refreshList to see both a playlist and a service consumes
     * them.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;

    /**
     * Runs each time AudioService connects. It adopts or seeds the service's playlist, then
     * performs any pending auto-play exactly once.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Later checks still test audioService for null, which covers a reference that yields
            // nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes the bar from the service's current state before any playlist changes
            // below.
            updatePlaybackUi();

            // A service found paused on this list makes the current time blink at once, as the
            // Paused broadcast would.
            if (audioService != null && isServiceOnThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Reconciliation needs both sides; with no local playlist yet, refreshList does the
            // auto-play work later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service list that exists and is not empty is never replaced here. A matching
                // list is adopted as a shared object and pushed into the adapter. A non-matching
                // one (another screen's playback) is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Hands the adapter the same instance the service now uses, so row
                        // highlights follow the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // With no list, or an empty one, the service gets ours. Auto-play is switched
                    // off, so it does not start by itself.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play is allowed only when the service is stopped, or paused on a different
                // list. For example, a service paused on this same list gives false, so reopening
                // the screen does not restart the track.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.matches(audioService.getPlaylist()));
                // An explicit track from the launching intent wins over starting at track 0. Both
                // flags are consumed even when playback is not started, so a reconnection does not
                // trigger it again.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Both flags are cleared here, so a later PLAYLIST_LOADED passing through
                    // refreshList finds nothing left to auto-play.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // The indicators read preferences first and fall back to the playlist or the service,
            // which may only now be set.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its value until onDestroy sets it to
            // null.
            serviceBound = false;
        }
    };

    /**
     * Runs when AudioCacheService connects. It picks the cache's working file and merges this
     * screen's cache file into it before any sync starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through the same serviceRef pattern as the audio
            // connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Both file calls return before the sync task starts, so the task works on the cache
            // as it stands after the merge.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio55656_cache.dat");

            // A fresh task is made on each connection; onStop cancels the previous one through
            // cacheSyncTask.
            cacheSyncTask = new CacheSyncTask();
            // The task reads playlist, audioService and audioCacheService straight from the
            // activity, so this link must be set before execute.
            cacheSyncTask.activity = Audio55656.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Clearing the flag lets the next onStart bind again.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Builds the share sentence for one item. For a title "Song" with artist "A", no album and
     * year "1999", details become "Song (A, 1999)". A remote item then gets a space and its URI
     * appended. The result is wrapped in R.string.listening_to, or is "" when there is neither
     * title nor URI.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details in parentheses are added only when at least one of artist, album or year
                // is set.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        // With neither artist nor album, only the year goes inside: "Song (1999)".
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        // Album without artist: "Song (Alb, 1999)", or "Song (Alb)" without a
                        // year.
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    // Closes the parentheses opened above.
                    title = details + ")";
                }

                // Remote items append their URI after the title, for example "Song (A) http-uri";
                // local items use the title alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // With no title, a non-empty URI stands alone and is not prefixed.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result is returned as "" without formatting, which callers treat as the signal
        // to fall back to the activity title.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Second step of the ringtone flow, after write-settings is allowed. The request type 1, 2 or
     * 3 doubles as the permission request code that onRequestPermissionsResult switches on. When
     * storage is already granted, the action runs at once.
     */
    private void checkStoragePermission(final int requestType, final int trackIndex)
    {
        // Stored first, because the dialog and permission callbacks below run later and read only
        // these fields.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // Without WRITE_EXTERNAL_STORAGE the action waits for a permission result and finishes in
        // onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says an explanation is due, the user first confirms a message; OK
            // launches the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                // Both buttons share the click listener, which switches on the button that was
                // pressed.
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        {
                                            // The field still holds the requestType stored at
                                            // entry, so the result arrives with code 1, 2 or 3.
                                            ActivityCompat.requestPermissions(Audio55656.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingRequestType);
                                        }
                                        break;
                                    // Cancel, or any other button, ends the flow by clearing the
                                    // pending action, so a later result cannot apply it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Dismissing the dialog with back or an outside tap ends the flow
                                // the same way as Cancel.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed: ask the system directly, again with requestType as the
                // request code.
                ActivityCompat.requestPermissions(Audio55656.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else
        {
            // Maps the request type onto a RingtoneManager type. Any other value does nothing, but
            // the pending fields are still cleared below.
            switch (requestType) {
                case 1:
                    setItemAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The action finished synchronously here, so nothing is left pending.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55656.PlaylistManager.action.LOAD",
                null, this, Audio55656_PlaylistManager.class);
        // The extra names the file that both savePlaylistState and expandPlaylist use for this
        // screen.
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55656_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // Callers pass 0 when track info is on screen or being fetched, and 86400000 milliseconds
        // (24 hours) otherwise.
        startService(intent);
    }

    /**
     * Prepares the track-info fields for a live stream. Artist, album and year are always blanked
     * so onPrepareDialog hides those sections. The stream section is filled only when real
     * metadata arrived.
     */
    private void fillShoutcastInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        // TrackInfo2.empty() is compared by reference, so only that exact instance, or null,
        // counts as no metadata.
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // When a song title is known, the dialog title becomes the item title, a blank line
            // and the song, for example "Radio X", blank line, "Artist - Song"; otherwise it is
            // the item title alone.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners, and bitrate, joined with the platform line separator.
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            // Without metadata the stream section text is "", which hides that section in the
            // dialog.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Emptied explicitly so values left from an earlier non-stream item do not appear.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends the track-info fetch: the task and item are cleared, and the dialog opens at its top.
     */
    void clearTrackInfoProgress() {
        trackInfoTask = null;
        gettingTrackInfo = null;
        trackInfoScrollY = 0;
    }

    /**
     * Result path for a stream query. The task fields are cleared at once, and the dialog work is
     * posted to the main-thread handler, so it does not run on whatever thread delivered the
     * result.
     */
    void showShoutcastInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Drops the progress dialog before the info dialog opens, so dialog 3 is
                    // rebuilt the next time it is shown.
                    removeDialog(3);
                    fillShoutcastInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which fills the views from the
                    // fields set just above.
                    showDialog(2);
                    isNewLastBad7Html(item.uri);
                }
            });
        }
    }

    /**
     * Both indicators are derived from getPlayMode and getRepeatMode, so they show the preference
     * when one exists and the playlist or service value otherwise.
     */
    private void updateModeIndicators() {
        updatePlayModeIndicator(getPlayMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Moves the service onto a freshly loaded or expanded playlist while keeping its current
     * track. A service playing some other list is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service list, the block is skipped and the new list is handed over below
            // without any index transfer.
            if (servicePlaylist != null) {
                Playlist.verifyState();
                // When the service still holds our previous playlist object, the index is not
                // carried over; only the player state is copied.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // A service list that does not match the new one belongs to other playback, so
                    // the method returns without handing anything to the service.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service list's own index is reused only while it still names the
                    // service's current item. Otherwise the item is searched in the new list,
                    // first as an item, then by URI. For example, a current item at index 3 in the
                    // old order, found at 5 in the new list, sets index 5.
                    int savedIndex = servicePlaylist.getCurrentIndex();
                    if (savedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(savedIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            savedIndex = newPlaylist.indexOf(item);
                            if (savedIndex == -1) {
                                savedIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            savedIndex = -1;
                        }
                    }

                    // An index that is -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(savedIndex)) {
                        newPlaylist.setCurrentIndex(savedIndex);
                    }
                }
                // The playing, paused or stopped state travels with the list, so the adapter can
                // mark the row.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // The start position is reset, so the handover does not resume at an offset.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A cached file counts only while the cache service is bound and the file exists on disk. A
     * null or empty name gives false without touching the file system. CacheSyncTask calls this
     * from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Looks the bar up again if an earlier onStop dropped the cached reference.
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

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
     * unregistered in onStop; neither branch changes any state.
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
     * Mirrors AudioService broadcasts onto the control bar and the list. Registered for five
     * actions in onStart.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this screen's list, so
            // playback started elsewhere never changes this bar.
            if (!isServiceOnThisPlaylist()) {
                return;
            }

            // State names arrive as strings.
            if ("com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);

                // The sender must put a valid PlaybackState name in the extra: Enum.valueOf throws
                // for a missing or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing: show the new title and the pause button, stop any blink, and
                    // start the position at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // Stopped: the title is blanked unless it already reads "no track", so that
                    // message stays visible.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopBlink();

                        // Compared against the localized no-track string, the same test that
                        // updatePlaybackUi uses.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: a full refresh also sets the seek range and starts the one-second
                    // progress ticker.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused: the pause button gives way to play, and the current time starts
                    // blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows, so playing and paused markers move with the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Each position broadcast updates both the bar and the elapsed-time label;
                    // with no seek bar found, nothing is updated.
                    int position = intent.getIntExtra("com.mivorio.dev378700.app439881.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows "no track". A non-empty text is blanked while the
                // service is stopped and the title shows something other than "no track", which
                // keeps the bar empty after a stop.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev378700.app439881.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev378700.app439881.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a broadcast without a message is ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache STATUS_CHANGE, DOWNLOADED and DELETED broadcasts;
     * onReceive does no work.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies results from Audio55656_PlaylistManager: a loaded or expanded playlist replaces the
     * current one, a failed load falls back to expanding, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The playlist was read from the saved JSON file.
            if ("com.mivorio.dev378700.app439881.Audio55656.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // list, or its list matches the old playlist. The new list is then pushed to the
                // service below.
                boolean autoplay =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

                // The modes are read before the swap because getRepeatMode and getPlayMode can
                // fall back to the current playlist; afterwards they would read the loaded list's
                // own values.
                Playlist.RepeatMode readRepeatMode = getRepeatMode();
                Playlist.PlaybackOrder readPlayMode = getPlayMode();

                // The manager hands over its result through this static accessor rather than the
                // intent.
                Playlist loadedPlaylist = Audio55656_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = readRepeatMode;
                    playlist.playbackOrder = readPlayMode;

                    // The service's current track is carried over first, so refreshList and the
                    // row highlights see the right index.
                    syncServicePlaylist(playlist);

                    // refreshList also restores the scroll position and may perform the pending
                    // auto-play.
                    refreshList();

                    updateModeIndicators();

                    // Writes the playlist, now carrying the user's modes, back to the same file
                    // through a SAVE request.
                    savePlaylistState();

                    // The service gets the list even when syncServicePlaylist returned early, as
                    // long as it had no list or the matching one.
                    if (autoplay)
                    {
                        // The start position is reset, so the handover does not resume at an
                        // offset.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Unlike the expanded path, a load also refreshes the bar and restores the
                    // blink for a paused service.
                    updatePlaybackUi();

                    if (audioService != null && isServiceOnThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev378700.app439881.Audio55656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: rebuild it from the resource arrays; the result
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app439881.Audio55656.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, except nothing is saved here, because the expand
                // request already asked the manager to save, and the bar is not refreshed.
                boolean autoplay =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode readRepeatMode = getRepeatMode();
                Playlist.PlaybackOrder readPlayMode = getPlayMode();

                Playlist expandedPlaylist = Audio55656_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = readRepeatMode;
                    playlist.playbackOrder = readPlayMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    if (autoplay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev378700.app439881.Audio55656.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev378700.app439881.Audio55656.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field; it holds the manager's status name, not
                // the title text.
                String statusText = intent.getStringExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // PlaylistStatus.valueOf throws if the extra is not a known status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    // Only an expansion error has a visible effect; it stops the refresh
                    // animation, while other statuses are ignored.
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
     * First step of the ringtone flow when the app may not change system settings. After the user
     * confirms, the system write-settings screen opens, and onActivityResult continues with the
     * storage check.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // The pending fields are stored before the dialog, because the answer comes back through
        // onActivityResult.
        String message = getString(R.string.write_settings_permission_request);

        // Cancel, an outside tap or back clears the pending action, the same as in
        // checkStoragePermission.
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // ACTION_MANAGE_WRITE_SETTINGS with a package URI opens the
                                    // write-settings toggle for that package.
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.mivorio.dev378700.app439881"));
                                    // The matching request code lets onActivityResult recognise
                                    // the return from this screen.
                                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Builds an OK/Cancel dialog. Both buttons go to the same click listener, which tells them
     * apart by the button argument, and back or an outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The dialog is built and shown in one chain; nothing keeps a reference to it.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Keeps exactly one of play and pause visible. Pause shows only when playback is started and
     * the service is on this list; in every other case play shows.
     */
    private void updatePlayPauseButtons(boolean started) {
        // A started service playing another screen's list still shows the play button here.
        boolean active = started && isServiceOnThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hands one track to SetRingtoneService as a ringtone, notification or alarm sound. The checks
     * run in order: external storage mounted, playlist present, valid index with an item, not a
     * live stream, and telephony present for ringtones. Each failure shows a long toast instead.
     */
    private void setItemAs(int trackIndex, int which) {
        // The type label in the toast comes from getTypeLabel, which accepts only the three
        // RingtoneManager types.
        if (!hasSdCard()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(which)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            // An invalid index yields null and the "could not get selected item" toast.
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                // Live streams have no file to copy, so every sound type is refused for them.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getTypeLabel(which)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && which == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // The service receives the item, the playlist folder and the requested type;
                    // results come back through the SetRingtoneReceiver broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_TYPE", which);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu is not built yet, the
     * request is stored, and onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshAnimation() {
        boolean progressSet;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressSet = true;
        } else {
            progressSet = false;
        }

        // True only when the item was missing, so the request is replayed exactly once.
        startProgressWhenReady = !progressSet;
    }

    /**
     * Collapses the progress view and drops any deferred start, so a menu built later does not
     * show a stale spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Returns true unless the device reports PHONE_TYPE_NONE. A missing TelephonyManager is
     * treated as having a phone.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;

        // Used to hide and refuse the ringtone option on devices without a phone radio.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            hasService = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasService;
    }

    /**
     * Starts the given row. The playlist index moves first, then the service receives this
     * playlist and a PLAY intent for the index, and the connection is set up if none exists yet.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            // The index changes even when the lookup below finds no item and the method returns
            // early.
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, so the index must be valid for the list the adapter
        // shows.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        // A missing row, or no adapter at all, stops here before any service call.
        if (item == null) {
            return;
        }

        // Without a connected service, nothing is sent; the index change alone stays.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Auto-play is switched off, so only the explicit PLAY intent below starts playback.
            audioService.setAutoPlay(false);

            // The intent targets the service's own class and action, and the same intent is reused
            // for binding below.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio55656.this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes updatePlaybackUi fetch the service's
            // now-playing text again, and the next setTrackTitle looks the view up anew.
            trackTitleView = null;

            // startService alone gives no binder, so a missing connection is opened with the same
            // intent. The pending flag stops onStart from binding a second time.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Rebuilds the whole control bar from the service. When the service is absent or on another
     * list, the bar is reset to an idle "no track" state; otherwise range, position, times, title
     * and buttons are copied from it.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up anew on every call, because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Idle state: disabled bar, zero times, "no track" title, no blink, and the rows redrawn
        // so no row stays highlighted.
        if (audioService == null || !isServiceOnThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");

            String title = getString(R.string.no_track);
            setTrackTitle(title);

            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            // While a track exists, the seek range equals its duration, so progress values and
            // seekTo positions use the same unit as getCurrentPosition.
            seekBar.setEnabled(true);

            // Without a track, only the progress is zeroed; the title and times keep their earlier
            // text.
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                // The title is replaced only when no view is cached or it reads "no track", so
                // error text from the service survives a refresh.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                // -1 means the position is unknown, and the bar then shows zero.
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // update total time
                duration = audioService.getDuration();
                // The total-time label uses a second getDuration read, falling back to "0:00" when
                // it is -1.
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                // The ticker is started only while playing and keeps rescheduling itself while
                // playback lasts.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener replaces the old one on each refresh.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only when the service is on this list. The elapsed
                    // label follows the thumb in either case.
                    if (fromUser && audioService != null) {
                        if (isServiceOnThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });

            // The buttons follow the service's actual playing state, not the state of the last
            // broadcast.
            boolean active = audioService.isPlaying();
            updatePlayPauseButtons(active);
        }
    }

    /**
     * Looks the label up lazily and does nothing when the layout lacks it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The text is recorded in statusText before the view lookup, so the saved state keeps it even
     * without a view.
     */
    private void setTrackTitle(String text) {
        // statusText is what onSaveInstanceState stores and what the no-track comparisons read.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Brings the cache service's per-item flags in line with the cache preferences and the current
     * playback. The loop reads the activity's fields once, at its start on the background thread,
     * and stops early when the task is cancelled. It returns true if any item was changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; the background pass reads the playlist and both services through it.
         */
        Audio55656 activity;

        /**
         * Runs on a worker thread. The three references are copied once at the start, so later
         * changes in the activity do not affect this pass.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            // Any of the three may be null; the branches below handle each case.
            Playlist currentPlaylist = activity.playlist;
            AudioService player = activity.audioService;
            AudioCacheService cacheService = activity.audioCacheService;
            boolean changed = false;

            if (currentPlaylist != null && cacheService != null) {
                // One preference decides whether downloaded files may be kept, the other whether
                // queued downloads resume.
                boolean keepDownloads = NetworkUtils.isCacheEnabled();
                boolean resumeQueued = NetworkUtils.isAutoDownloadEnabled();

                if (player != null) {
                    // Playback flags are written only when the service plays this very list.
                    boolean sameList = currentPlaylist.matches(player.getPlaylist());
                    // On another list, the current item is AudioItem.empty(), so isSameAs finds no
                    // current item in this playlist.
                    AudioItem currentItem = sameList ? player.getCurrentItem() : AudioItem.empty();

                    int count = currentPlaylist.size();
                    // The cancellation check runs before every item, so onStop's cancel ends the
                    // loop at the next iteration.
                    for (int i = 0;
                         i < count && !isCancelled();
                         i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {

                            String itemUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Items unknown to the cache are skipped here and only reach the
                            // playback mirror below.
                            if (cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = cacheService.getItem(itemUri);
                                // A kept item loses its keep flag as soon as caching is off or its
                                // file no longer exists.
                                if (cacheItem.keep) {
                                    // For example, with caching enabled but the file deleted, the
                                    // item is unmarked and the list is redrawn afterwards.
                                    if (!(keepDownloads && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        cacheService.setItemKeep(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item that is not kept is marked kept when
                                    // allowed and the file is present; otherwise its state drops
                                    // back to NONE. Either way the list changes.
                                    if (keepDownloads && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setItemKeep(itemUri, true);
                                    } else {
                                        cacheService.setItemState(itemUri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state is read from the CacheItem fetched at the top of this
                                // iteration.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items are resumed only when the preference allows and the
                                // item is a downloadable file, never a live stream. This alone
                                // does not mark the list as changed.
                                if (resumeQueued &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    // Live streams never go to downloadFile.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!sameList || !isCurrentItem)) {
                                    // A row left marked as playing or streaming, which is not the
                                    // service's current item, is set to STOPPED.
                                    cacheService.setItemState(
                                            itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Only the current item of the same list reaches this mirror.
                            if (sameList && isCurrentItem) {
                                // reflect the current playback state of this item
                                if (player.isPlaying()) {
                                    // A playing item is marked STREAMING or PLAYING depending on
                                    // how the service is playing it.
                                    if (player.isStreaming()) {
                                        cacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (player.isPaused()) {
                                    cacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
                                } else {
                                    // Other states, such as stopped or preparing, leave the item
                                    // as it is and do not count as a change.
                                    continue;
                                }

                                // Any state written above marks the pass as changed.
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only keep and download flags are reconciled, and no
                    // playback state is written.
                    int count = currentPlaylist.size();
                    for (int i = 0;
                         i < count && !isCancelled();
                         i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {

                            String itemUri = item.uri;

                            // Items the cache does not know are skipped without any change.
                            if (cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = cacheService.getItem(itemUri);
                                if (cacheItem.keep) {
                                    // A kept item whose file is still present and allowed needs
                                    // nothing.
                                    if (keepDownloads && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // Otherwise, the keep flag is cleared.
                                    cacheService.setItemKeep(itemUri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setItemKeep(itemUri, true);
                                    } else {
                                        cacheService.setItemState(
                                                itemUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Items neither kept nor downloaded are skipped without
                                    // marking a change.
                                    continue;
                                }

                                // Reached only after one of the writes above.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = cacheService;
            }

            // Boxed as a Boolean for onPostExecute.
            return changed;
        }

        /**
         * Runs on the main thread after the background pass.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is always the Boolean built in doInBackground.
            Boolean changed = (Boolean) result;

            // The rows are redrawn only when something changed and the task was not cancelled; a
            // cancelled pass leaves the list alone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; a read-only mount counts as missing.
     */
    private static boolean hasSdCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns the localized name of a RingtoneManager type for toast messages.
     */
    private String getTypeLabel(int which) {
        String typeText = null;
        switch (which) {
            case RingtoneManager.TYPE_RINGTONE:
                typeText = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeText = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeText = getString(R.string.alarm_sound);
                break;
            default:
                // Any other type throws; the only callers in this class pass the three
                // RingtoneManager constants.
                throw new IllegalArgumentException("Invalid type: " + which);
        }
        return typeText;
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The reachability check is delegated to the static parentChecker, keyed by "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55656_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True for any non-null URI that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URI counts as new. A null URI always gives false.
     */
    private boolean isNewLastBad7Html(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // support for BlinkTimer

    private Blinker blinker = new Blinker(new Runnable() {

        // Each tick flips the elapsed-time label between visible and invisible. Because
        // timeVisible starts false, the first tick hides the label.
        @Override
        public final void run() {
            // Nothing happens until the label has been looked up, and the phase does not advance
            // either.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag is flipped after use, so it always names the state the next tick will
                // apply.
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Called when this list's playback is paused, from the service connection, the Paused
     * broadcast and a loaded playlist.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only stops when the label is cached, then forces it visible, so a blink never leaves the
     * time hidden.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            // Stopping the blinker before restoring visibility keeps a late tick from hiding the
            // label again.
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The blink phase; false means the next tick hides the label.
     */
    private boolean timeVisible = false;

    /**
     * Colors the control bar. -1 derives the active color from the toolbar theme's primary color;
     * any other value is used directly. The inactive color is the theme's secondary color, falling
     * back to the active one. Shuffle and repeat get the inactive color, everything else the
     * active one.
     */
    private void applyToolbarColors(int toolbarColor) {
        // onCreate passes -1; onToolbarSwatchReady passes the swatch's text color.
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                // With no toolbar theme attribute, activeIconColor keeps its earlier value.
                activeIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            activeIconColor = toolbarColor;
        }

        // The inactive color defaults to the active one when no toolbar theme is found below.
        inactiveIconColor = activeIconColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);

        // The active color is passed as the fallback for the secondary color.
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme),
                    activeIconColor);
        }

        // Each view is looked up fresh and skipped if absent, so layouts without some controls
        // still work.
        ImageView toolbarIcon = (ImageView)findViewById(R.id.play);
        if (toolbarIcon != null)
        {
            toolbarIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        toolbarIcon = (ImageView)findViewById(R.id.pause);
        if (toolbarIcon != null)
        {
            toolbarIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }

        toolbarIcon = (ImageView)findViewById(R.id.prev);
        if (toolbarIcon != null)
        {
            toolbarIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        toolbarIcon = (ImageView)findViewById(R.id.next);
        if (toolbarIcon != null)
        {
            toolbarIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive tint; updateModeIndicators recolors them for
        // the modes actually in use.
        toolbarIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (toolbarIcon != null)
        {
            toolbarIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        toolbarIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (toolbarIcon != null)
        {
            toolbarIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }
    }

    /**
     * Receives colors picked from the toolbar. A toolbar color of -1 leaves the controls
     * background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // The stored color also becomes the music controls background.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        // The text color goes to applyToolbarColors, where -1 again means derive it from the
        // theme.
        applyToolbarColors(textColor);
    }

    /**
     * Handles the return from the write-settings screen. If writing is now allowed, the pending
     * action moves on to the storage permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go straight to the superclass.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            // The result code is not used; the current permission is checked directly.
            if (canWriteSettings()) {
                // Both pending values must still be set; a cancelled flow has already reset them.
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                // Still not allowed: end the flow.
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play, pause and stop go to the service as intents. Previous
     * and next either go to the service or only move the local selection. Shuffle and repeat cycle
     * their modes.
     */
    @Override
    public void onClick(View v) {
        // A null view is ignored.
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play always moves the service onto this list, replacing whatever it was playing, and
        // starts at the list's current index, or 0 when there is no list.
        if (id == R.id.play) {
            if (audioService != null) {
                // The start position is reset before the PLAY intent is sent.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio55656.this,
                        audioService.getClass());
                // The track index extra is read from the playlist at click time.
                intent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                // Player type 0 is sent with every play intent from this screen.
                intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                startService(intent);

                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio55656");
            }
        } else if (id == R.id.pause) {
            // Pause and stop are sent whichever list the service is playing.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Audio55656.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio55656.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // With the service on this list, the service moves the track. Otherwise only the local
            // selection moves, without playing, and the rows are redrawn.
            if (isServiceOnThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        Audio55656.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Moves the selection back in the local playlist.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio55656.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServiceOnThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        Audio55656.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // A manual advance follows the playlist's order and repeat rules inside Playlist.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio55656.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any order other than SEQUENTIAL counts as on, so a click switches it off.
            if (getPlayMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setPlayMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlayMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each step with
            // its own toast.
            Playlist.RepeatMode readRepeatMode = getRepeatMode();
            // Each case calls setRepeatMode, which applies the mode to the service and the
            // playlist and stores the preference.
            switch (readRepeatMode) {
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

    /**
     * A row tap plays that row and logs a play event.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        // playTrack reads the item from the adapter and returns quietly if it is missing.
        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio55656");
    }

    /**
     * Builds the long-press menu for one row. Each entry uses the action as its group id and the
     * row position as its item id, and onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Out-of-range positions, or a missing playlist, produce an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only for an existing item; group 6 opens the progress
                // dialog.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setItemAs.
            if (ringtoneAllowed && hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches long-press actions by group id, with the item id as the row position. Every known
     * group returns true, even when nothing was done, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Filled only by branches that launch or start something; share checks it before
        // startActivity.
        Intent intent = null;

        // Groups 1 to 4 and 6 come from onCreateItemContextMenu.
        switch (item.getGroupId()) {
            // Group 6: the chosen item is remembered and dialog 3 is shown, and onPrepareDialog
            // starts the fetch for it.
            case 6: // track info
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        gettingTrackInfo = ai;
                        // The managed dialog survives recreation; gettingTrackInfo is saved so the
                        // fetch can start again.
                        showDialog(3);
                    }
                }
                break;
            // Groups 1 to 3 share a two-step permission flow: write-settings first if needed, then
            // storage, with the group number carried as the request type.
            case 1: // set ringtone
                if (ringtoneAllowed) {
                    // On devices below API 23, canWriteSettings is always true, so the flow starts
                    // at the storage check.
                    if (canWriteSettings()) {
                        checkStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2: // set notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3: // set alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Share sends plain text through ACTION_SEND.
            case 4: // share
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            // buildListeningText returns "" only for an item with neither title
                            // nor URI.
                            String text = buildListeningText(ai);

                            // An empty text switches to the activity title as the shared subject.
                            if (text.length() == 0) {
                                // fall back to the main activity title, if possible
                                text = getString(R.string.listening_to,
                                        ActivityTitleHelper.getTitle(this, activityTheme));
                            }

                            // The intent goes to startActivity directly, without a chooser.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Audio55656.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio55656.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // The intent is null when the item or playlist was missing and a toast was
                    // shown instead.
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Group 16 pauses, but only when the service plays this list and the row is its
            // current track.
            case 16: // pause
                if (audioService != null && playlist != null) {
                    // Here "autoplay" means the service's list matches this one.
                    boolean autoplay = playlist.matches(audioService.getPlaylist());

                    // Any other row is ignored without feedback.
                    if (autoplay && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, Audio55656.this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Group 17 stops under the same conditions as pause.
            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean autoplay = playlist.matches(audioService.getPlaylist());

                    if (autoplay && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, Audio55656.this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Group 18 resets a row's saved position. For the current track of this list, the
            // service also seeks to 0. For any other row, only the cache's stored progress is
            // cleared, and only while the cache service is bound.
            case 18: // reset position
                if (audioService != null && playlist != null) {
                    boolean resetUi = false;
                    // Here "autoplay" means the service's list matches this one.
                    boolean autoplay = playlist.matches(audioService.getPlaylist());

                    // For the playing row, both the live position and the cached progress go back
                    // to 0.
                    if (autoplay && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // The seek happens before the cache entry is cleared.
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(position), 0);
                        }

                        resetUi = true;
                    } else if (audioCacheService != null) {
                        // The cached progress is cleared by the row's URI.
                        audioCacheService.setItemProgress(
                                playlist.getUri(position), 0);
                        resetUi = true;
                    }

                    // Rows are redrawn only when something was actually reset.
                    if (resetUi) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;


            // Group 11 downloads a file and plays it once the download finishes. The play request
            // is wrapped in a PendingIntent that the cache service fires.
            case 11: // cache and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Live streams and non-downloadable items are skipped without feedback.
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, so its extras are not merged with a previous request.
                        int intentId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The play intent carries the track index, player type, playlist id, the
                        // manager's action prefix, the title if any, and a PendingIntent that
                        // reloads the saved playlist file.
                        Intent playIntent = new Intent("com.mivorio.dev378700.app439881.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                        // The playlist id is attached only when a playlist exists.
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        // The action prefix comes from the playlist manager.
                        playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio55656_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev378700.app439881.extra.TITLE", title);
                        }
                        // The load intent points at the same JSON file as loadPlaylist and gets
                        // its own request code.
                        Intent loadIntent = Audio55656_PlaylistManager.createLoadIntent(this,
                                "Audio55656_playlist.json");
                        playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Flags 0 are passed to PendingIntent.getService.
                        PendingIntent pendingPlay = PendingIntent.getService(this, intentId, playIntent, 0);
                        if (pendingPlay != null) {
                            // A bound cache service is called directly. Otherwise, a DOWNLOAD
                            // intent carries the URI, the autoplay flag and the play PendingIntent
                            // to the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingPlay);
                            } else {
                                // The application context is used for the fallback intent.
                                Intent cacheIntent =
                                        new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(cacheIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio55656");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Group 12 downloads without playing, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12: // cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Live streams and non-downloadable items never reach either path.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Group 13 cancels a download, and only through a bound cache service; there is no
            // intent fallback.
            case 13: // cancel caching
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the row and log a play event.
            case 14: // play
            case 15:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio55656");
                break;

            // Group 19 deletes the cached file, through the bound service or a DELETE intent.
            case 19: // delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Unknown groups go to the superclass, which gives its own return value.
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the selection as consumed.
        return true;
    }

    /**
     * Only delegates; the saved fields are read back in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets up the control bar and list, restores saved state, decides auto-play, and then either
     * asks the playlist manager for the list or builds it straight from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager is fetched before onStart registers any receivers with it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio55656_activity_title);

        // The music_controls stub is replaced by the control bar layout. If the layout has no
        // stub, the bar views are simply not found later.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) makes the inflated root keep the id from its own layout.
            stub.setInflatedId(-1);

            // A null inflation result hides the stub.
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached for updatePlayPauseButtons; the other buttons are only wired
        // to onClick.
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

        // Each button is optional; missing ones are skipped.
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

        // Later code such as playTrack and the receivers uses recyclerView without a null check,
        // so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Fixed size tells the RecyclerView that item changes do not resize the view itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 is the unresolved marker.
        if (activityTheme == -1) {
            activityTheme = ActivityTitleHelper.getTitleResId(this);
        }

        // The keys below mirror onSaveInstanceState exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch in progress comes back as the item, so dialog 3 can start it again when the
            // managed dialog is restored.
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Defaults to the top when no scroll position was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title goes straight to the view, so the bar shows it before the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A refresh in progress is replayed when the options menu is built again.
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        // The launching intent supplies auto-play hints.
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play track is read only on a fresh launch; after recreation it stays -1, so
            // rotation does not replay it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play at track 0 is enabled only for a fresh launch that did not come from a
        // notification.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // When the manager is idle, the list is fetched now. When it is busy, its result arrives
        // through PlaylistManagerReceiver.
        if (!Audio55656_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track type and file arrays together.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio55656_track_types,
                    R.array.Audio55656_track_files);

            // An expandable list is loaded from the saved JSON file, and the refresh action stays
            // in the menu.
            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is shown or being fetched, the maximum age is 0; otherwise it
                // is one day.
                loadPlaylist(showingTrackInfo || gettingTrackInfo != null ? 0L : 86400000L);
            } else {
                // A non-expandable list is built synchronously from the resource arrays with the
                // user's modes, so the list is ready before the service connects.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander
                        (this);
                // The same key is used by expandPlaylist.
                pe.key = "Audio55656/playlist_14";
                Playlist.PlaylistExpander resourceExpander = pe
                        .addTracks(this, R.array.Audio55656_track_files,
                                R.array.Audio55656_track_titles,
                                R.array.Audio55656_track_descriptions,
                                R.array.Audio55656_track_types);
                // The built list takes the modes from preferences, or their fallbacks.
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.playbackOrder = getPlayMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // The owner class name records which activity built the list.
                playlist = resourceExpander.build();

                // refreshList creates the adapter and, once the service exists, performs any
                // pending auto-play.
                refreshList();
            }
        } else {
            // On a fresh launch, expandability is decided even while the manager is busy, so the
            // refresh action can be shown.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio55656_track_types,
                        R.array.Audio55656_track_files);
                needRefreshAction = playlistExpandable;
            }

            // During an expansion the spinner is requested now; with no menu yet, it is deferred
            // through startProgressWhenReady.
            if (Audio55656_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is loaded into the layout's ad container.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the initial colors from the theme until a toolbar swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Produces "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the managed dialogs: 2 for track info and 3 for the fetch progress. Other ids go to
     * the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id)
        {
            // Dialog 2 holds the inflated audio_track_info view, which onPrepareDialog fills each
            // time it is shown.
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in a field, because onPrepareDialog and onSaveInstanceState
                // read it.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                // Cancelable, with an OK button.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Closing the dialog in either way clears
                                        // showingTrackInfo, so it is not restored after
                                        // recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;

            // Dialog 3 is an indeterminate progress dialog shown while a fetch runs.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running fetch, forgets the item and removes the dialog, so
                // the next showDialog(3) builds it again.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // A cancel with no task left changes nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            // Removing the managed dialog forces onCreateDialog to run again next
                            // time.
                            removeDialog(3);
                        }
                    }
                });
                break;

            // Other ids go to the superclass.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Called on every showDialog. For dialog 2, it fills the views from the trackInfo fields. For
     * dialog 3, it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set and the view exists.
        if (id == 2) {
            // Each section's heading, divider and text are shown together when the text is
            // non-empty, and hidden together otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows R.string.track_has_no_title instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Artist, album and year are always empty for streams, so those sections are
                // hidden for them.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The same visibility pattern repeats for album, year, stream info and description
                // below.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied only in the description branch, after
                        // a post, so it runs once the text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // trackInfoScrollY is read when the post runs, not when it is queued.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Showing dialog 3 starts the fetch. Live streams query Shoutcast only when the URI
            // differs from lastBadHtml, and otherwise show empty info at once. Assets are read
            // locally and everything else is fetched remotely. With no item the progress dialog
            // just closes.
            final AudioItem item = gettingTrackInfo;
            // A null item leads to the error runnable at the end.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried only when its URI differs from lastBadHtml.
                    if (isNewLastBad7Html(item.uri)) {
                        // The item is kept while the query runs.
                        gettingTrackInfo = item;
                        // The listener receives the stream metadata for this item.
                        Callbacks.AudioSelectionListener shoutcastListener = new Audio55656TrackInfoListener(this, item);
                        RemoteInfoTask shoutcastTask = new RemoteInfoTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        // The task is stored before execute, so the progress dialog's cancel can
                        // reach it.
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream whose URI equals lastBadHtml gets empty info at once, and
                    // showShoutcastInfo closes dialog 3.
                    showShoutcastInfo(item, TrackInfo2.empty());
                    return;
                }

                // Non-stream items share one callback type, whichever task reads their info.
                gettingTrackInfo = item;
                TrackInfoCallback infoListener = new Audio55656TrackInfoCallback(this, item);

                // Assets are opened by path inside the asset manager.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // The playlist's folder, when set, prefixes the path.
                        String folder = playlist != null ? playlist.folder : null;
                        // A folder "audio" and URI "a.mp3" give "audio/a.mp3"; an empty or null
                        // folder leaves the URI as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd may throw, and its failure takes the catch path below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // The stack trace is printed, the fetch state is cleared, and a runnable
                        // is posted for this item, so the progress dialog does not stay open.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            // The runnable is built with this activity and the item.
                            handler.post(new Audio55656ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                // Items that are neither streams nor assets go through a LocalInfoTask with the
                // URI.
                LocalInfoTask remoteTask = new LocalInfoTask(infoListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // Without an item there is nothing to fetch, so the error runnable is posted instead.
            if (handler != null) {
                handler.post(new Audio55656TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Handles the options menu. Share builds text from the service's now-playing state or the
     * current row. Shuffle and repeat set modes. Refresh re-expands the list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // The service's now-playing text is preferred whenever it has a track, even one from
            // another list.
            case R.id.share: {
                String text = "";
                // A title equal to "no track" is not shared.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    // A remote item's URI is appended after a space. For example, "Listening to X"
                    // becomes "Listening to X http-uri", or just the URI when there was no title.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the list's current row is described, but only when
                    // some row is current.
                    text = buildListeningText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    // fall back to the main activity title, if possible
                    String title = ActivityTitleHelper.getTitle(this, activityTheme);
                    text = getString(R.string.listening_to, title);
                }

                // Always sent, with the activity title as the last fallback.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                // The intent goes to startActivity directly, without a chooser.
                startActivity(intent);

                handled = true;
                break;
            }

            // The shuffle entries set the mode without a toast and report unhandled, so the
            // superclass also sees the selection.
            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.PlaybackOrder.SHUFFLE, null);
                // handled false means super.onOptionsItemSelected runs for this item.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;

            // The repeat entries need a playlist; without one they pass to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // Stop is sent to whatever the service is playing, and counts as handled even without
            // a service.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio55656.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // The scroll position is saved before the list is rebuilt, so refreshList can restore
            // it.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio55656");
                handled = true;
                break;

            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio55656.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // The superclass is called only for items not handled here.
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle sub-entry matching the current order; any order other than SEQUENTIAL
        // checks "on".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlayMode() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Checks the repeat sub-entry matching the current mode.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode without its own case, checks "off".
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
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

    private void restoreScrollPosition() {
        // getPreferences(0) is this activity's private preferences file; a missing "listIndex"
        // scrolls to the top.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int scrollTo = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollTo);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current track, in
     * the activity's private preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 (no row fully visible) is stored as 0.
            int scrollTo = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollTo == -1) {
                scrollTo = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", scrollTo);
                    if (playlist != null) {
                        // The player state is stored by enum name.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously; onPause calls this on every pause.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it to the
     * JSON file afterwards. The result arrives as PLAYLIST_EXPANDED, or as an ERROR with
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55656.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio55656_PlaylistManager.class);

        // The expander is given only key, modes and owner here; the track arrays travel in the
        // intent extras below.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander
                (this);
        pe.key = "Audio55656/playlist_14";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.playbackOrder = getPlayMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();

        // The manager reads this placeholder as its current playlist, so it is set before the
        // service is started.
        Audio55656_PlaylistManager.setCurrentPlaylist(pe.build());

        // The four array ids must line up entry by entry, as in the synchronous build in onCreate.
        intent.putExtra(
                "com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio55656_track_files);
        intent.putExtra(
                "com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio55656_track_titles);
        intent.putExtra(
                "com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio55656_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio55656_track_types);
        intent.putExtra(
                "com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55656_playlist.json");
        // Saving after expansion is why the PLAYLIST_EXPANDED handler does not save again.
        intent.putExtra(
                "com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The manager is started through the application context intent built above.
        startService(intent);

        // The spinner runs until the expanded or error broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list, restores the scroll, and performs a pending
     * auto-play once both the playlist and the service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as context and as both listeners;
        // later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio55656));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll is restored after every refresh, from the value saved in onPause or before a
        // refresh.
        restoreScrollPosition();

        // Without a service, the auto-play flags stay set, so onServiceConnected can use them.
        if (playlist != null && audioService != null) {
            // Same rule as the service connection. An explicit track plays only when the service
            // is stopped, or paused on another list, and is then consumed.
            if (autoPlayTrack >= 0) {
                boolean autoplay = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !autoplay)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                // Here "autoplay" is true when the service is already on this list.
                boolean autoplay = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                (!autoplay))) {
                    playTrack(0);
                }
            } else {
                // No pending auto-play: nothing to clear.
                return;
            }

            // Cleared for both branches, so auto-play at track 0 happens at most once.
            autoPlayOnStart = false;
        }
    }

    /**
     * One preferences file for this screen's repeat and play modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev378700.app439881.AudioActivity", 0);
    }

    /**
     * getRepeatMode and getPlayMode both try the stored preference first.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored value is null only when getPrefs gives null; a missing key yields OFF. The
        // playlist and service fallbacks apply only in that case.
        Playlist.RepeatMode repeatMode = readRepeatModePref();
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
     * Same chain for the playback order, with SEQUENTIAL as the last default.
     */
    private Playlist.PlaybackOrder getPlayMode() {
        Playlist.PlaybackOrder playMode = readPlayModePref();
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.playbackOrder;
            } else if (audioService != null) {
                playMode = audioService.getPlaybackOrder();
            } else {
                playMode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playMode;
    }

    /**
     * Reads the stored repeat mode by enum name; a stored name that is not a RepeatMode makes
     * valueOf throw.
     */
    private Playlist.RepeatMode readRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        // A missing key falls back to OFF.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Reads the stored play mode the same way, with SEQUENTIAL as the default.
     */
    private Playlist.PlaybackOrder readPlayModePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.PlaybackOrder.SEQUENTIAL.name()))
                : null;
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the inactive color.
     */
    private void updatePlayModeIndicator(Playlist.PlaybackOrder playMode)
    {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (playMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps the current drawable and only switches to the active tint.
                case SHUFFLE:
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the normal repeat icon in the
     * active tint; OFF and unknown modes use it in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Only this mode changes the icon shape, so single-track repeat is told apart from
                // all-tracks repeat.
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a playback order to both lists, updates the indicator, stores the preference, and
     * shows the optional toast.
     */
    private void setPlayMode(Playlist.PlaybackOrder playMode, String toastText) {
        if (playlist != null) {
            playlist.playbackOrder = playMode;

            // Choosing shuffle always reshuffles the local list, even when it was already
            // shuffled.
            if (playMode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list gets the same order flag.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playMode;
            // The service list is shuffled only when its order differs from the local one. When
            // both fields hold the same object, the shuffle above has already reordered it.
            if (playMode == Playlist.PlaybackOrder.SHUFFLE &&
                    (playlist != null ?
                            !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updatePlayModeIndicator(playMode);

        // The preference is written with commit, so later reads see the new mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", playMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the indicator, stores it, and
     * shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service gets the mode even when it is playing another list.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the single shared toast gets new text and is
     * shown again.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // The toast is created once, with empty text, and reused afterwards.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items, and replays a
     * deferred refresh spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With share enabled, the item always shows in the toolbar with the share icon.
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(
                    R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Share is removed entirely when shareMenuShown is false.
            menu.removeItem(
                    R.id.share);
        }

        // The refresh item is kept only for expandable lists; otherwise it is removed and
        // refreshMenuItem is cleared.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed starts now.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Completes through the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean firstRun = true;

    /**
     * Supplies the audio_main layout, which holds the stub, the list and the ad container used in
     * onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the content ad again after the base class's delayed hook.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds both services and registers the four local receivers, each only if not already
     * attached, then refreshes the bar from whatever service state exists.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Either flag means a connection exists or is pending, so no second binding is made.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;

            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
            // go with the binding intent.
            Intent intent = new Intent("com.mivorio.dev378700.app439881.audio.action.START", null,
                    Audio55656.this, AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // cacheBound takes the bindService result, so a failed bind leaves it false and is retried
        // next start.
        if (!cacheBound) {
            // The cache connection callback then merges files and starts the sync.
            cacheBound = bindService(new Intent("com.mivorio.dev378700.app439881.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // The cache receiver listens for status changes, downloads and deletions, with the default
        // category.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            // Each receiver is registered on the local broadcast manager, so only broadcasts from
            // inside the app reach it.
            localBroadcaster.registerReceiver(cacheReceiver, filter);
        }

        // The five service actions match the branches in AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app439881.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app439881.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcaster.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // The ringtone receiver listens for SetRingtoneService results.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app439881.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcaster.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The playlist manager actions must match the strings tested in PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev378700.app439881.Audio55656.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev378700.app439881.Audio55656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev378700.app439881.Audio55656.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev378700.app439881.Audio55656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55656.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcaster.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes with whatever audioService still holds from an earlier connection, before the
        // new connection arrives.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist, then releases everything onStart attached, so the next onStart starts
     * clean.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only for expandable lists, and only when the manager is not
        // already saving or expanding.
        if (playlistExpandable && !Audio55656_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        // The cache sync is cancelled before the cache service is unbound; its loop checks
        // isCancelled on every item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding that is still pending is also unbound, so the connection object is released
        // either way.
        if (serviceBound || serviceBindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        // The cache service reference is dropped, so later isCachedFileAvailable calls return
        // false.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // Context menu cache actions then fall back to intents.
            audioCacheService = null;
        }

        // Each receiver is unregistered and nulled, so onStart can register a fresh one.
        if (cacheReceiver != null) {
            localBroadcaster.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped, and the progress ticker returns early once seekBar is
        // null.
        trackTitleView = null;
        seekBar = null;

        // Any refresh spinner is stopped, and the deferred start is cleared.
        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch, stops the blinker and drops the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        // Cancelling with true allows the task's thread to be interrupted.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;

        // Stopping the blinker keeps its runnable from touching a destroyed view.
        if (blinker != null) {
            blinker.stop();
        }

        // This is the only place where audioService is set back to null.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Polls the service once a second while it plays, updating the bar and the elapsed label. It
     * stops rescheduling itself when playback stops, or when onStop has dropped the seek bar.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            // A null service or seek bar ends the chain without rescheduling.
            if (audioService == null || seekBar == null) {
                return;
            }

            // -1 means the position is unknown, and the label then shows "0:00".
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // Rescheduling through the seek bar's own message queue keeps the chain tied to that
            // view.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Stores the dialog, title and refresh state that onCreate reads back with the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved as its item only when there is one.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        // lastBadHtml is saved even when null.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the open dialog; without it, the last known
        // trackInfoScrollY stays unsaved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The info texts are saved even when the dialog is closed, so a restored dialog 2 can be
        // filled again.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The title text lets onCreate show it before the service reconnects.
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that an instance is being retained, then defers to the superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        // The saved row comes back through restoreScrollPosition in refreshList.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On return from the background, an expandable list is fetched again according to the
     * manager's status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Non-expandable lists are built in onCreate and need nothing here.
        if (playlistExpandable) {
            AdHelper.reset();

            // EXPANDED means the list was expanded before, so it is expanded again. SAVED means a
            // file exists, so it is loaded with a maximum age of one day. Other statuses trigger
            // nothing.
            PlaylistStatus status = Audio55656_PlaylistManager.getStatus(this);

            // The result arrives through PlaylistManagerReceiver once onStart has registered it.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * False when either side is missing; otherwise true exactly when the service's list matches
     * this screen's list.
     */
    private boolean isServiceOnThisPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }

        // The service's list may be null, and the result then depends on how matches treats null.
        Playlist service = audioService.getPlaylist();

        return playlist.matches(service);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the playlist manager to write the current list to the JSON file.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55656.PlaylistManager.action.SAVE",
                null, this, Audio55656_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55656_playlist.json");

        // The playlist goes through the manager's static slot, because the intent carries only the
        // file name, so it must be set before the service starts.
        Audio55656_PlaylistManager.setCurrentPlaylist(playlist);

        // The result comes back as PLAYLIST_SAVED or ERROR.
        startService(intent);
    }

    /**
     * Reports whether the app may change system settings, which is needed before setting sounds.
     */
    private boolean canWriteSettings()
    {
        // Below API 23 there is no runtime check, so the answer is always true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Completes the storage permission step for request codes 1 to 3 from checkStoragePermission,
     * using the stored track index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Each code maps to the matching RingtoneManager type; a denial, or an empty result such
        // as an interrupted request, does nothing.
        switch (requestCode) {
            case 1:
                // The first result belongs to WRITE_EXTERNAL_STORAGE, the only permission
                // requested.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending action is cleared after every result, including codes passed to the
        // superclass, so a stale index is never reused.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }
}
