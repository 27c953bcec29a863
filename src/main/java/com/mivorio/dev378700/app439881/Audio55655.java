/*
 * Shows a fixed audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService keeps per-track download and progress records. The list is built
 * straight from resource arrays, or, when it is expandable, requested from
 * Audio55655_PlaylistManager through started-service intents whose results come back as local
 * broadcasts. onStart binds both services and registers four local receivers, and onStop undoes
 * all of that, cancels the cache sync task and saves state. Transport controls, seek bar and title
 * follow the service only while its playlist matches this screen's list
 * (isPlayingCurrentPlaylist). Shuffle and repeat modes persist in shared preferences, and each
 * row's context menu can set a track as a system sound after permission checks, share it, or open
 * a track-info dialog.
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
 * Serves as its own click listener for the transport and indicator buttons, and as the
 * PlaylistAdapter's row-tap and row-menu listener. Row taps therefore arrive in onItemClick, and
 * menus are built in onCreateItemContextMenu.
 */
public class Audio55655 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The screen's list. A PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast replaces it, and
     * onServiceConnected swaps in the service's own instance when the two match, so both sides
     * then share one current index.
     */
    private Playlist playlist;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheListener pendingLoader;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Every use checks it
     * for null, because it is null until the first connection completes.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true once the connection arrives. bindPending is set before each
     * bindService call, so a second onStart cannot bind again while a connection is still in
     * flight.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioCacheService cacheService;
    /**
     * Holds the result of bindService from onStart, and is set true again when the cache service
     * connects. onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    /**
     * These flags gate both adding the matching context-menu entries and handling them in
     * onContextItemSelected. They start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The refresh action, whose action view is expanded as a progress indicator while the playlist
     * is expanding. It is null before the menu exists and whenever the refresh item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the menu item existed.
     * onCreateOptionsMenu replays it, and onSaveInstanceState keeps it across recreation.
     */
    private boolean progressRunning;
    /**
     * Together with pendingItemIndex, this remembers which sound type and row are waiting on a
     * permission dialog, a settings screen or a permission request. The value -1 means nothing is
     * pending, and each cancel path resets it.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * A single Toast is reused by showToast, so quick successive mode changes replace the shown
     * text instead of queueing several toasts.
     */
    private Toast toast = null;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Each run of the runnable flips the current-time view between visible and invisible, which
     * makes a paused track's time flash. stopBlinking halts the timer and forces the view visible
     * again.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first blink tick hides the time and the next one shows it again.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while a track plays. It re-posts itself only when isPlaying
     * is still true, so the loop ends by itself on pause or stop. refreshPlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };
    private static boolean defaultEnabled = true;
    /**
     * Static and so shared by every instance of this screen. It is used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Both colors start from the same literal and are replaced in applyThemeColors once a toolbar
     * theme resolves or a toolbar swatch arrives. The indicator and button tints read them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * The text last passed to setTrackTitle, kept even when the view is missing. Receivers compare
     * it with the no_track string to decide whether a stop should blank the title, and it is saved
     * across recreation.
     */
    private String statusText;
    // track info dialog
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo strings that follow are what dialog 2 displays.
     * onSaveInstanceState stores them and onCreate restores them, so an open info dialog survives
     * rotation with its content and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info dialog 3 is fetching. It is saved as a parcelable, so a recreated screen
     * knows a fetch was in progress, and that also makes onCreate load the playlist with a max age
     * of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. Cancelling dialog 3 and onDestroy both cancel it, and showTrackInfo
     * clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Being volatile, a write made on another thread is seen here. A live-stream uri equal to this
     * value skips the remote fetch and shows empty info instead (see onPrepareDialog and
     * hasNewBadHtml).
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding. In that
     * case the list comes from the playlist manager rather than being built directly, and
     * onRestart and onStop consult the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * Resolved once in onCreate. The share actions use it to fetch the screen title when no track
     * text is available.
     */
    int themeId = -1;
    private int displayRotation = -1;
    /**
     * Holds a row index from the launching intent's AutoPlayTrack extra, read only on a fresh
     * create. The value -1 means none, and the value is consumed by refreshList or
     * onServiceConnected, whichever first finds both list and service ready.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from the notification. It makes track 0 start
     * once the list and the service are both ready, and it is cleared after that first check.
     */
    private boolean initialLaunch;
    /**
     * When false, the refresh item is removed from the options menu. It is saved across
     * recreation.
     */
    private boolean needRefreshAction; // refresh playlist
    /**
     * Created on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * True while dialog 2 is open, and saved across recreation. onCreate then uses a max age of 0
     * for the playlist load, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Registered in onStart for the cache status, downloaded and deleted broadcasts, and
     * unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the outcome of the LOAD, EXPAND and SAVE requests this screen sends to
     * Audio55655_PlaylistManager. The new list is read from the manager's static current playlist,
     * not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app439881.Audio55655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because matches has to compare the
                // service's list with the old screen list. Only a service that has no list, or
                // that is playing this screen's list, gets the new one.
                boolean updateAudioService = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                // The stored modes are read before the swap and then written into the loaded list,
                // so the user's saved shuffle and repeat choice wins over whatever the saved file
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist loaded = Audio55655_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // Moves the service's current track into the new list when the service plays a
                    // matching list, then hands the list to the service.
                    applyExpandedPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Sends the adopted list back to the manager to be written to the JSON file.
                    savePlaylist();
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // A service left paused on this list resumes the blinking time after the list
                    // is swapped.
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev378700.app439881.Audio55655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved file cannot be used, the list is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            }
            else if ("com.mivorio.dev378700.app439881.Audio55655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list, but with no explicit save, because
                // expandPlaylist already asked the manager to save after expanding, and with no
                // player refresh. Progress stops even when the manager has no list.
                boolean updateAudioService = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist loaded = Audio55655_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    applyExpandedPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev378700.app439881.Audio55655.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            }
            else if ("com.mivorio.dev378700.app439881.Audio55655.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a status name that does not match a
                // PlaylistStatus constant.
                String status = intent.getStringExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        // Only an expansion failure ends the refresh spinner. Other error statuses
                        // leave the screen as it is.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions, and unregistered in
     * onStop.
     */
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
     * Broadcast receiver for messages received from audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service is bound to another list, or while it
            // is unbound, so playback started from another screen does not move this screen's
            // controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must always
                // send the STATE extra with this action.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is starting. The title is taken from the service, the pause
                    // button is shown, and both the bar and the time are reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Any title other than the no_track text is blanked on stop, so an error or an
                    // old track name does not linger. For example, "Song" becomes "", while the
                    // no_track text stays.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlayerUi restarts the one-second progress polling and re-reads
                    // duration and position.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Blinking is the only pause cue on the time label, and the play button comes
                    // back.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows redraw so their playing or paused markers follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED".equals(action)) {
                // An explicit seek from the service moves the bar and the time label at once,
                // without waiting for the next poll.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev378700.app439881.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text falls back to no_track. Non-empty text is blanked while the service
                // is stopped and the title is not no_track, which matches the Stopped branch
                // above.
                String text = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev378700.app439881.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev378700.app439881.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with the error message, and a null message
                // leaves the title unchanged.
                String errmsg = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.ERROR_MESSAGE");
                if (errmsg != null) {
                    setTrackTitle(errmsg);
                }
            }
        }
    }

    /**
     * Brings the cache service's records for every row into line with the current cache settings,
     * the files on disk and the player's state, working in the background. It returns Boolean true
     * when any record changed. The activity field must be set before execute, as cacheConnection
     * does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio55655 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist list = activity.playlist;
            AudioService player = activity.audioService;
            if (list != null && activity.cacheService != null) {
                // The two settings are read once per run, so a change made mid-run takes effect on
                // the next connection.
                boolean canKeep = NetworkUtils.isCacheEnabled();
                boolean canDownload = NetworkUtils.isAutoDownloadEnabled();
                if (player != null) {
                    // Only when the service plays this same list can any row be the current one.
                    // Otherwise each item is compared with AudioItem.empty().
                    boolean currentPlaylist = list.matches(player.getPlaylist());
                    AudioItem currentItem = currentPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on every row so the cancel from onStop ends the loop early.
                        // onPostExecute then skips the view update.
                        if (isCancelled()) break;
                        AudioItem item = list.getItem(i);
                        if (item == null) continue;
                        String key = item.uri;
                        boolean current = item.isSameAs(currentItem);
                        if (activity.cacheService.hasItem(key)) {
                            CacheItem file = activity.cacheService.getItem(key);
                            // A kept item loses its keep flag when keeping is disabled or its file
                            // has vanished.
                            if (file.keep) {
                                // Drop the keep flag if the cached file can't be kept
                                if (!(canKeep && activity.cachedFileExists(file.fileName))) {
                                    activity.cacheService.setItemKeep(key, false);
                                    changed = true;
                                }
                            }
                            else if (file.state == CacheItem.CacheState.DOWNLOADED) {
                                // Make sure ok to keep cache
                                if (canKeep && activity.cachedFileExists(file.fileName)) {
                                    activity.cacheService.setItemKeep(key, true);
                                }
                                else {
                                    activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = file.state;
                            // Queued items start downloading only with auto-download on, and never
                            // for local items or live streams.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                if (!(currentPlaylist && current)) {
                                    activity.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current row takes its state from the player: STREAMING or
                        // PLAYING while it plays, PAUSED while it is paused. A stopped player
                        // leaves the record as it is.
                        if (currentPlaylist && current) {
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    activity.cacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (player.isPaused()) {
                                activity.cacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound player, only the keep and downloaded checks run, so
                    // play-state marks are left untouched.
                    int count = list.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = list.getItem(i);
                        if (item == null) continue;
                        String key = item.uri;
                        if (activity.cacheService.hasItem(key)) {
                            CacheItem file = activity.cacheService.getItem(key);
                            if (file.keep) {
                                if (canKeep && activity.cachedFileExists(file.fileName)) {
                                    // No change
                                }
                                else {
                                    activity.cacheService.setItemKeep(key, false);
                                    changed = true;
                                }
                            }
                            else if (file.state == CacheItem.CacheState.DOWNLOADED) {
                                // Make sure ok to keep cache
                                if (canKeep && activity.cachedFileExists(file.fileName)) {
                                    activity.cacheService.setItemKeep(key, true);
                                }
                                else {
                                    activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean. onPostExecute unboxes it.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // A cancelled task never touches views, because onStop may already have cancelled it
            // while the screen is going away.
            if (!isCancelled()) {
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

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the fixed key "material".
        return themeHelper.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    private boolean canWriteSettings() {
        // From Android M on, writing system settings needs the user's grant, which
        // Settings.System.canWrite reports. On older versions this returns true.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                    Settings.System.canWrite(this) :
                    true);  // Before Marshmallow, always can
    }

    /**
     * Stores the request so it survives the trip to the system settings screen. That screen
     * reports back to onActivityResult with request code 50, and declining or cancelling the
     * dialog clears the pending request.
     */
    private void requestWriteSettingsThenSet(int requestCode, int itemOffset) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemOffset;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings page for this app's own package.
                        intent.setData(Uri.parse("package:com.mivorio.dev378700.app439881"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // The settings screen's result code is not used. The grant is checked again
                // directly, and on success the flow goes on to the storage-permission step with
                // the saved request.
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                        setSoundAfterPermission(pendingRequestCode, pendingItemIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasNewBadHtml(String html) {
        // True for a non-null value that differs from lastBadHtml. With lastBadHtml "a", the value
        // "b" gives true, "a" gives false and null gives false.
        return ((html != null) && !html.equals(lastBadHtml));
    }

    private boolean cachedFileExists(String filename) {
        // False while the cache service is unbound or the name is empty, so the sync task treats
        // those cases as a missing file.
        return cacheService != null && filename != null && filename.length() > 0
                && new File(filename).exists();
    }

    /**
     * Builds the share text. Title "Song", artist "Band" and album "Live" give "Song (Band,
     * Live)"; with only an album it is "Song (Live)". Without a title the uri is used. A non-empty
     * result goes through listening_to, and an empty one is returned as it is.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                boolean hasA = artist != null && artist.length() > 0;
                String album = item.album;
                boolean hasB = album != null && album.length() > 0;
                String year = item.year;
                boolean hasC = year != null && year.length() > 0;
                // With no artist, album or year, the title is used alone, with no parentheses. A
                // year always comes last, after a comma.
                if (hasA || hasB || hasC) {
                    StringBuilder sb = new StringBuilder().append(title).append(" (");
                    if (hasA) {
                        sb.append(artist);
                        if (hasB) {
                            sb.append(", ").append(album);
                        }
                        if (hasC) {
                            sb.append(", ").append(year);
                        }
                    }
                    else if (hasB) {
                        sb.append(album);
                        if (hasC) {
                            sb.append(", ").append(year);
                        }
                    }
                    else if (hasC) {
                        sb.append(year);
                    }
                    title = sb.append(")").toString();
                }
                // A remote item also gets its uri after a space. For example, "Song (Band)"
                // becomes "Song (Band) " followed by the uri. Local items never show their uri
                // here.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                text = title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result stays empty instead of becoming a bare listening_to sentence, so callers
        // can substitute the screen title.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Receives fetched info for an item. The task fields are cleared at once, and all dialog work
     * is posted to the main-thread handler, so callers on any thread end up on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 track) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so it is rebuilt fresh
                    // the next time it is shown.
                    removeDialog(3);
                    // The empty sentinel is compared by identity and means "no stream info". The
                    // dialog then shows only the item title, with no listener statistics.
                    if (track != null && track != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        // When the stream reports a song, the title becomes the item title, a
                        // blank line, then the song. For example, "Radio" and "Tune" give "Radio",
                        // an empty line, then "Tune".
                        trackInfoTitle = track.getSongTitle().length() > 0 ?
                                (item.title + separator + separator + track.getSongTitle()) :
                                item.title;
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(track.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_peak_listeners, track.peakListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_max_listeners, track.maxListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_bitrate, track.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared on this path, so their sections
                    // stay hidden in dialog 2.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Showing dialog 2 runs onPrepareDialog, which copies these fields into the
                    // views.
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Second gate after write-settings: checks storage permission. The request is stored first, so
     * a permission callback or a dialog can finish it later. With permission already granted it
     * sets the sound immediately.
     */
    private void setSoundAfterPermission(int requestCode, int itemOffset) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemOffset;
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, so onRequestPermissionsResult sees the
                                // same 1, 2 or 3 that the context menu chose.
                                ActivityCompat.requestPermissions(Audio55655.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Request codes map to sound types 1, 2 and 4, the values getSoundTypeName accepts.
            // For example, the alarm entry (code 3) sets type 4.
            switch (requestCode) {
                case 1:
                    setRingtone(itemOffset, 1);
                    break;
                case 2:
                    setRingtone(itemOffset, 2);
                    break;
                case 3:
                    setRingtone(itemOffset, 4);
                    break;
            }
            // Cleared only after the work is done. The permission-request branches leave it for
            // onRequestPermissionsResult to clear.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument. Only
        // BUTTON_POSITIVE proceeds.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Applies the order to the screen's list and to the service's list, updates the icon, stores
     * the choice and optionally shows a toast. Turning shuffle off only changes the order flag and
     * does not undo an earlier shuffle.
     */
    private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String message) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                // A service list in the same order as this screen's keeps the order given above and isn't
                // shuffled again.
                if (playlist != null && audioServicePlaylist.hasSameOrder(playlist)) {
                    // existing shuffle order should still apply
                }
                else {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playbackOrder);
        // Stored under PLAYLIST_MODE in the app preferences, where loadSavedShuffleMode reads it,
        // so getShuffleMode reflects the change at once.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                Playlist.PlaybackOrder mode = playbackOrder;
                String name = mode.name();
                editor.putString("PLAYLIST_MODE", name);
                // commit writes synchronously, so a following getShuffleMode on this thread
                // already sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service takes the mode through its setter, while the screen list's field is set
     * directly. The choice is then stored under REPEAT_MODE, and the toast is skipped when the
     * message is null or empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                Playlist.RepeatMode mode = repeatMode;
                String name = mode.name();
                editor.putString("REPEAT_MODE", name);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle keeps the current drawable and uses the primary color. Sequential and any other
     * order reset the plain shuffle icon and use the secondary color.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder playbackOrder) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            switch (playbackOrder) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF both use the plain repeat icon
     * and differ only in color, primary against secondary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The playing flag is forced to false unless the service plays this screen's list. Views are
     * found lazily, and exactly one of play and pause ends up visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingCurrentPlaylist()) {
            playing = true;
        }
        else {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The text is stored before the view lookup, so statusText stays correct even when the title
     * view is not in the layout yet.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Looks the view up lazily, because onStop does not clear this reference but the view may not
     * exist at first.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void resetProgress() {
        // Re-found when null, because onStop clears the seekBar reference.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Does nothing while the time view has never been found. Otherwise it stops the timer and
        // leaves the time visible, even if a blink had just hidden it.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored, and the one Toast is created on first use.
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
     * The list goes to the manager through its static current playlist rather than the intent,
     * then a SAVE request names the JSON file. The resulting PLAYLIST_SAVED broadcast is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55655.PlaylistManager.action.SAVE", null,
                this, Audio55655_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55655_playlist.json");
        Audio55655_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the JSON file, limited to the given age. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxMills) {
        Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55655.PlaylistManager.action.LOAD", null,
                this, Audio55655_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55655_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMills);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty list that carries this screen's key, modes and owner class,
     * built without addTracks, unlike the direct path in onCreate. The manager then fills it from
     * the four resource arrays, saves it, and reports PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55655.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio55655_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio55655/playlist_13";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio55655_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55655_track_files);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55655_track_titles);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55655_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55655_track_types);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55655_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress shows until the expanded or error broadcast calls stopRefreshProgress, or until
        // onStop does.
        startRefreshProgress();
    }

    private void startRefreshProgress() {
        // progressRunning is true only when the menu item is not ready yet, so onCreateOptionsMenu
        // can replay the request. When the item exists, the action view expands at once.
        progressRunning = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its list, then restores the
     * saved scroll row. If the service is already bound, it also runs the one-time autoplay check.
     * For example, AutoPlayTrack 3 with the service stopped plays row 3.
     */
    private void refreshList() {
        // The recycler view is required below, so an early call before onCreate has set it up is
        // ignored.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio55655));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean handled = false;
            if (autoPlayTrack >= 0) {
                boolean sameTrack = playlist.matches(audioService.getPlaylist());
                AudioService srv = audioService;
                // A track starts only when the service is stopped, or when it is paused on another
                // list. A playing service is never interrupted.
                if (srv.isStopped() ||
                        (srv.isPaused() && !sameTrack)) {
                    playTrack(autoPlayTrack);
                }
                // Consumed even when nothing started, so a later refresh cannot start a track
                // unexpectedly.
                autoPlayTrack = -1;
                handled = true;
            }
            else if (initialLaunch) {
                boolean sameTrack = playlist.matches(audioService.getPlaylist());
                AudioService srv = audioService;
                if (srv.isStopped() ||
                        (srv.isPaused() && !sameTrack)) {
                    playTrack(0);
                }
                handled = true;
            }
            // initialLaunch is cleared only after a bound service has been checked. If the service
            // connects later, onServiceConnected performs the check instead.
            if (handled) {
                initialLaunch = false;
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only a fully mounted external storage state counts. Read-only or removed storage makes
        // setRingtone refuse.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onItemClick(final int itemOffset) {
        // Negative offsets are dropped before anything touches the playlist.
        if (itemOffset < 0) {
            return;
        }
        playTrack(itemOffset);
        getEventName();
        // Log event
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio55655");
    }

    /**
     * Each entry's group id picks the action and its item id carries the row offset, which is how
     * onContextItemSelected recovers the row. An invalid row gets no entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemOffset) {
        if (playlist != null && playlist.isValidIndex(itemOffset)) {
            AudioItem item = playlist.getItem(itemOffset);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry appears only when the row has an item. Without one, the
                // header falls back to a generic title.
                menu.add(6, itemOffset, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, so devices reporting PHONE_TYPE_NONE do
            // not offer it.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemOffset, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemOffset, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemOffset, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemOffset, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the track offset, and -1 goes straight to super. Groups 1 to 3 check the
     * write-settings grant first. onCreateItemContextMenu adds only groups 1 to 4 and 6; any
     * other group falls to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemOffset = item.getItemId();
        String message;
        if (itemOffset != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Set ringtone
                    if (ringtoneEnabled) {
                        // With the write-settings grant already in place, it moves straight to the
                        // storage check. Otherwise the grant flow runs first and resumes through
                        // onActivityResult.
                        if (canWriteSettings()) {
                            setSoundAfterPermission(1, itemOffset);
                        }
                        else {
                            requestWriteSettingsThenSet(1, itemOffset);
                        }
                    }
                    break;
                case 2:
                    // Set notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(2, itemOffset);
                        }
                        else {
                            requestWriteSettingsThenSet(2, itemOffset);
                        }
                    }
                    break;
                case 3:
                    // Set alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(3, itemOffset);
                        }
                        else {
                            requestWriteSettingsThenSet(3, itemOffset);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem sel = playlist.getItem(itemOffset);
                            if (sel != null) {
                                String text = describeTrack(sel);
                                // describeTrack returns "" for an item with no title and no uri,
                                // in which case the screen title is shared instead.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityTitleHelper.getTitle(this, themeId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    // Show track info, if available
                    if (playlist != null) {
                        AudioItem sel = playlist.getItem(itemOffset);
                        if (sel != null) {
                            // Storing the item before showDialog(3) matters, because
                            // onPrepareDialog reads pendingTrackItem to start the fetch.
                            pendingTrackItem = sel;
                            showDialog(3);
                        }
                    }
                    break;
                // Only remote, non-live items are cached. A PLAY intent for this row is wrapped in
                // a PendingIntent and handed to the cache, so playback starts when the download
                // finishes.
                case 11: // Cache, then play
                    Intent intent;
                    if (playlist != null) {
                        AudioItem sel = playlist.getItem(itemOffset);
                        if (sel != null && sel.isRemote() && !sel.type.isLiveStream()) {
                            // Start playback when done caching
                            int requestCode = RequestCodes.next();
                            Playlist pl = playlist;
                            String itemTitle = sel.title;
                            intent = new Intent("com.mivorio.dev378700.app439881.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", itemOffset);
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_ID", pl.id);
                            }
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio55655_PlaylistManager.getPrefsPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev378700.app439881.extra.TITLE", itemTitle);
                            }
                            // Gives the audio service a way to reload this playlist from its file
                            // before playing, in case it no longer holds the list.
                            Intent playlistLoadIntent = Audio55655_PlaylistManager.createLoadIntent(this, "Audio55655_playlist.json");
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(),
                                            playlistLoadIntent, 0));
                            PendingIntent caller = PendingIntent.getService(this, requestCode, intent, 0);
                            if (caller != null) {
                                if (cacheService != null) {
                                    cacheService.download(sel.uri, false, true, caller);
                                }
                                else {
                                    intent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", sel.uri);
                                    intent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY_INTENT", caller);
                                    startService(intent);
                                }
                                getEventName();
                                // Log event
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio55655");
                            }
                            else {
                                message = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // Download
                    if (playlist != null) {
                        AudioItem sel = playlist.getItem(itemOffset);
                        // The same remote, non-live restriction applies as for caching, but the
                        // download has no autoplay.
                        if (sel != null && sel.isRemote() && !sel.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(sel.uri);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", sel.uri);
                                intent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    // Cancelling works only through the bound cache service. Nothing happens while
                    // it is unbound.
                    if (playlist != null && cacheService != null) {
                        AudioItem sel = playlist.getItem(itemOffset);
                        if (sel != null) {
                            cacheService.cancelDownload(sel.uri);
                        }
                    }
                    break;
                case 14: // Play
                case 15:
                    playTrack(itemOffset);
                    getEventName();
                    // Log event
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio55655");
                    break;
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current track of the list
                        // the service is playing. A menu on another row does nothing.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemOffset)) {
                            AudioService srv = audioService;
                            srv.startPosition = 0;
                            srv.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemOffset)) {
                            AudioService srv = audioService;
                            srv.startPosition = 0;
                            srv.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18: // Reset progress
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        // For the service's current row, it seeks to 0 and also zeroes the stored
                        // progress. For any other row, only the stored progress is zeroed, which
                        // needs a bound cache service.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemOffset)) {
                            AudioService srv = audioService;
                            srv.startPosition = 0;
                            srv.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemOffset), 0);
                            }
                            reset = true;
                        }
                        else if (cacheService != null) {
                            // Must set progress even if not playing currently from the playlist
                            cacheService.setItemProgress(playlist.getUri(itemOffset), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Delete cached file
                    if (playlist != null) {
                        AudioItem sel = playlist.getItem(itemOffset);
                        if (sel != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(sel.uri);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", sel.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Handled groups return true even when an inner check skipped the action, so the menu
            // is not passed on.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets the local current index, checks that the row exists through the adapter, then hands the
     * list to the service and sends PLAY with the index. The adapter must already exist, or the
     * cast lookup yields null and nothing plays.
     */
    private void playTrack(final int itemOffset) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemOffset);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem sel = adapter != null ? (AudioItem) adapter.getItem(itemOffset) : null;
        if (sel != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", itemOffset);
            startService(intent);
            // Clearing the reference makes refreshPlayerUi overwrite the title with the new
            // now-playing text, since a null trackTitleView satisfies its condition.
            trackTitleView = null;
            // After a disconnect, it binds again and returns. onServiceConnected then refreshes
            // the UI instead.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * The parameter shadows the field, so this.playlist here is still the old screen list. When
     * the service plays a list matching the new one, the service's current track is carried over.
     * For example, a track at index 4 in the service's list found at index 5 in the new list makes
     * 5 current.
     */
    private void applyExpandedPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                // Keep the track the service is on when the service plays a matching list
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    // A service playing an unrelated list keeps it. This returns before the list
                    // is handed over.
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service list's own index is unset or points elsewhere, the item is
                    // found in the new list by object, and failing that by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOf(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Re-finds the seek bar on every call, because onStop clears the reference. While the service
     * plays this list it syncs max, position, times and title, and starts polling. Otherwise it
     * disables the bar and shows the no-track state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Keeps a title set by a broadcast unless the title view is unknown or shows
                    // no_track.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while this list is playing. The
                        // time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
        // disables ringtones.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isPlayingCurrentPlaylist() {
        // The test most UI updates use to decide whether the service's state belongs to this
        // screen.
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the binder's serviceRef. From here on,
            // audioService is used directly on the UI thread.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service gets this screen's list. A matching service list replaces the
                // screen's list, so both share one object. A service on another list is left
                // alone.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.matches(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                // autoPlayTrack wins over initialLaunch. Both are consumed here so a later
                // reconnect doesn't restart a track. As in refreshList, a track starts only when
                // the service is stopped, or paused on another list.
                boolean mayAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    initialLaunch = false;
                }
                else if (initialLaunch) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    initialLaunch = false;
                }
            }
            // refresh shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes. audioService keeps its last value, and onStop still unbinds
            // because bindPending stays true.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The service's current file is set before this screen's cache file is merged in. The
            // sync task starts after the merge, so it sees this screen's records.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio55655_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio55655.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The listener is dropped along with the lost connection.
            pendingLoader = null;
        }
    };

    private void restoreListPosition() {
        // Reads the activity-private preferences, not the app preferences that hold the modes.
        // With no saved value it scrolls to row 0.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0. For example, a list scrolled
            // halfway through row 7 saves 8 if row 8 is fully shown.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        // Also records the list's player state name and current index next to the
                        // scroll row.
                        editor.putString("playerState", playlist.playerState.name());
                        int current = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", current);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Return activity title, if any
        return getString(R.string.Audio55655_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Analytics activity type name
        return "Audio";
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        // Defaults to OFF when nothing is stored. It returns null only when the preferences object
        // is null, and valueOf throws on a stored name that is not a RepeatMode constant.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String modeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeText);
        }
        return mode;
    }

    private Playlist.PlaybackOrder loadSavedShuffleMode() {
        Playlist.PlaybackOrder playbackOrder = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String modeText = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
            playbackOrder = Playlist.PlaybackOrder.valueOf(modeText);
        }
        return playbackOrder;
    }

    /**
     * The stored preference wins. The list's mode, then the service's mode, then OFF are used only
     * when loadSavedRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder result = loadSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.playbackOrder;
            }
            else if (audioService != null) {
                result = audioService.getPlaybackOrder();
            }
            else {
                result = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return result;
    }

    private SharedPreferences getAppPrefs() {
        // One fixed preferences file holds REPEAT_MODE and PLAYLIST_MODE. It is separate from the
        // getPreferences file used for list position.
        return getSharedPreferences("com.mivorio.dev378700.app439881.AudioActivity", MODE_PRIVATE);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the screen's list to the service and plays its current index, or 0 when
            // there is no list, even if the service was on another list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int itemIndex;
                    if (playlist != null) {
                        itemIndex = playlist.getCurrentIndex();
                    }
                    else {
                        itemIndex = 0;
                    }
                    intent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", itemIndex);
                    intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    // Log event
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio55655");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // With the service on this list, prev and next go to the service. Otherwise only
                // the local cursor moves and the rows redraw, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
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
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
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
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and any
                // non-sequential order counts as on.
                Playlist.PlaybackOrder oldShuffle = getShuffleMode();
                if (oldShuffle == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                switch (oldRepeat) {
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
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode, and below that the stored
        // repeat mode. Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is either forced into the toolbar with its icon or removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // A refresh item kept in the menu picks up progress that was requested before the menu
        // existed, through progressRunning.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stop, refresh, goto and share report handled. The shuffle items run locally and then
        // also pass to super. Repeat items are handled locally only when a list exists, and are
        // otherwise passed on.
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
            handled = super.onOptionsItemSelected(item);
        }
        else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
            handled = super.onOptionsItemSelected(item);
        }
        else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        else if (itemId == R.id.refresh) {
            // The scroll row is saved first, so the rebuilt list opens at the same place after
            // expansion.
            saveListPosition();
            expandPlaylist();
            // Log event
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio55655");
        }
        else if (itemId == R.id.goto_current_track) {
            // The current-track item only shows a no_current_track toast. It does not scroll.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (itemId == R.id.share) {
            // Get string describing currently playing track
            String text = "";
            // With a track in the service, the share text is listening_to plus the now-playing
            // text, with the uri appended for remote items. Otherwise the current row of the local
            // list is described.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem sel = audioService.getCurrentItem();
                if (sel != null && sel.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + sel.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                text = describeTrack(currentItem);
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, ActivityTitleHelper.getTitle(this, themeId));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The flags keep a restart from binding twice. bindPending stays true until onStop, which
        // then unbinds.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev378700.app439881.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound holds whether the bind started, so onStop knows to unbind even if the
            // connection never arrived.
            cacheBound = bindService(new Intent("com.mivorio.dev378700.app439881.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when null, and onStop unregisters and nulls it, so
        // registrations stay balanced across start and stop cycles.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.Audio55655.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55655.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55655.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before any connection arrives on a first start, so the no-track state shows until
        // onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable screen, it follows the manager's stored status. EXPANDED
        // means expand again, SAVED means reload the file if it is younger than 86400000 ms (24
        // hours), and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio55655_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row is saved on every pause, so restoreListPosition has it after any return.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved only when the manager is not already saving or expanding, so no second
        // save races an operation in progress.
        if (playlistExpandable && !Audio55655_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // unbindService is called for a pending bind too, which drops a connection that has not
        // arrived yet.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clear views bound to activity
        trackTitleView = null;
        // Both views are found again later, because setTrackTitle and refreshPlayerUi look them up
        // when null.
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Uses the row stored before the request. Codes 1 to 3 become sound types 1, 2 and
                // 4, as in setSoundAfterPermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those passed to super.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            // Saved only while a fetch is pending. Its presence tells onCreate that the screen was
            // recreated mid-fetch.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        // track info dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live scroll view, so the reopened dialog returns to
        // the same spot.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear the flag, so a later rotation does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request builds it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                // Each showing starts a fresh fetch for the pending item. Live streams go to
                // RemoteInfoTask unless the uri equals lastBadHtml, assets go to AssetInfoTask,
                // and anything else goes to LocalInfoTask.
                final AudioItem sel = pendingTrackItem;
                if (sel != null) {
                    if (sel.type.isLiveStream()) {
                        if (hasNewBadHtml(sel.uri)) {
                            pendingTrackItem = sel;
                            RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio55655TrackInfoListener(this, sel));
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{sel.uri});
                        }
                        else {
                            showTrackInfo(sel, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingTrackItem = sel;
                        TrackInfoCallback listener = new Audio55655TrackInfoCallback(this, sel);
                        if (sel.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = sel.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset names are relative to the playlist's folder when one is
                                // set, for example "folder/track.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                // openFd throws IOException for a missing asset, and also for a
                                // compressed one. The catch clears the fetch state and posts the
                                // error runnable.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            }
                            catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio55655TrackInfoErrorRunnable(this));
                                }
                            }
                        }
                        else {
                            LocalInfoTask localTask = new LocalInfoTask(listener);
                            trackInfoTask = localTask;
                            localTask.execute(new String[]{sel.uri});
                        }
                    }
                }
                else {
                    // Showing dialog 3 with no pending item, such as after a cancel, posts the
                    // error runnable instead of fetching.
                    if (handler != null) {
                        handler.post(new Audio55655TrackInfoErrorRunnable(this));
                    }
                }
                break;
            case 2:
                // Each optional section's heading, divider and text are shown together when the
                // value is non-empty and hidden together when it is empty. An empty title shows
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String tt = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        titleView.setText(tt);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistDivider != null) artistDivider.setVisibility(View.GONE);
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumDivider != null) albumDivider.setVisibility(View.GONE);
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearDivider != null) yearDivider.setVisibility(View.GONE);
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out.
                                // Otherwise the saved offset could exceed the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters: the controls stub is inflated before the buttons are looked up,
        // and the recycler view and layout manager exist before refreshList may run.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio55655_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = ActivityTitleHelper.getTitleResId(this);
        }
        boolean recreate = false;
        // Restores the dialog state and flags saved in onSaveInstanceState. A non-null pending
        // item marks the screen as recreated mid-fetch.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            recreate = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay index is read only on a fresh create, so a rotation does not start the
            // track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        initialLaunch = (savedInstanceState == null) && !fromNotification;
        // While the manager is idle, this screen starts the work itself. Otherwise a load or
        // expansion is already running and its broadcast will deliver the list.
        if (!Audio55655_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio55655_track_types, R.array.Audio55655_track_files);
            if (playlistExpandable) {
                // Reload if current list is too old
                needRefreshAction = true;
                long maxMillis;
                // An open info dialog or a pending fetch passes 0 as the max age. Otherwise the
                // limit is 86400000 ms, 24 hours.
                if (showingTrackInfo || recreate) {
                    maxMillis = 0L;
                }
                else {
                    maxMillis = 86400000L;
                }
                loadPlaylist(maxMillis);
            }
            else {
                // A list that needs no expansion is built directly from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio55655/playlist_13";
                expander = expander.addTracks(this, R.array.Audio55655_track_files,
                        R.array.Audio55655_track_titles, R.array.Audio55655_track_descriptions,
                        R.array.Audio55655_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playbackOrder = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // On a fresh create during a manager operation, the expandable flag is read from the
            // resources, since there is no saved state to restore it from.
            if (savedInstanceState == null) {
                // Determine if playlist is expandable
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio55655_track_types, R.array.Audio55655_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio55655_PlaylistManager.isExpanding(this)) {
                // Show refresh progress
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout bannerContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, bannerContainer);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout bannerContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, bannerContainer);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and the blinker stopped so neither runs after the screen is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background color. The text color is still applied and becomes the primary
        // tint.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    private void applyThemeColors(int textColor) {
        // With -1, the primary color comes from the toolbar theme when that attribute resolves,
        // and otherwise keeps its current value. The secondary color is derived from the theme and
        // the primary, or equals the primary without a theme.
        if (textColor == -1) {
            int themeValue = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeValue != 0) {
                int basePrimaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeValue));
                primaryColor = basePrimaryColor;
            }
        }
        else {
            primaryColor = textColor;
        }
        secondaryColor = primaryColor;
        int themeValue = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeValue != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeValue), primaryColor);
        }
        // Play, pause, prev, next, the title and both times use the primary color, and the shuffle
        // and repeat indicators use the secondary one.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    private String getSoundTypeName(int soundType) {
        int resId;
        // Accepts exactly 1, 2 and 4, the types setSoundAfterPermission produces. Any other value
        // throws IllegalArgumentException.
        switch (soundType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(resId);
    }

    private void setRingtone(int itemOffset, final int ringtoneType) {
        // Checks storage, the list and the row in turn, each failure with its own toast, then
        // hands the item, folder and type to SetRingtoneService. Its result broadcasts go to
        // SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem sel = playlist.isValidIndex(itemOffset) ?
                        playlist.getItem(itemOffset)
                        : null;
                if (sel != null) {
                    // Live streams cannot become a sound. The toast names the requested type, for
                    // example the alarm sound for type 4.
                    if (sel.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!(hasTelephony() || ringtoneType != 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_ITEM",
                            sel);
                    setRingtoneIntent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(setRingtoneIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
}
