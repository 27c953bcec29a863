/*
 * Drives one audio playlist screen. It gets its Playlist in one of two ways: built at once from
 * resource arrays, or loaded and expanded by Audio55651_PlaylistManager. It shows the playlist in
 * a RecyclerView and plays it through a bound AudioService, while a bound AudioCacheService tracks
 * the cache state of each track. Commands go to the services as started intents, and results come
 * back as local broadcasts; the inner receivers then call syncServicePlaylist, refreshList and
 * updateSeekBar so the playlist field, the service's playlist and the controls agree. onCreate
 * decides how the playlist is obtained, onStart binds both services and registers the receivers,
 * and onStop saves, cancels the cache task, unbinds and unregisters. Playback modes live in a
 * named SharedPreferences file and override whatever a loaded playlist carries.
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
 * Screen that lists one fixed playlist and drives AudioService from it. Playlist loading and
 * expansion go through Audio55651_PlaylistManager and come back as local broadcasts. The three
 * receivers are registered in onStart and unregistered in onStop, so none of those broadcasts
 * reach this screen while it is stopped.
 */
public class Audio55651 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Updates the controls from AudioService broadcasts. Every broadcast is dropped unless this
     * screen's playlist matches the one the service holds, so playback of another playlist never
     * reaches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked before the action is looked at, so state, position, title and error
            // broadcasts are all ignored when the service holds another playlist or has not
            // connected yet.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant, and NullPointerException when the extra is missing, so
                // the sender has to supply a valid state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {

                    // Preparing means a new track is about to start. The title is taken from the
                    // service, the pause button is shown, blinking stops and the position is reset
                    // to 0:00 before any POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On stop the title is blanked, unless it already reads the no_track
                        // placeholder, which is kept so the idle screen still shows it.
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateSeekBar reads duration and position again and schedules
                        // progressUpdater, which moves the bar once a second while the service
                        // reports it is playing.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        // Paused keeps the play button visible and starts blinking the
                        // current-time view; the stopTitleBlink calls in the other cases make that
                        // view visible again.
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Rows are rebound after each state change so the list reflects the new playback
                // state. recyclerView is assigned in onCreate, before onStart registers this
                // receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra uses the same units as the bar's max, which updateSeekBar sets
                    // from getDuration; a missing extra moves the bar to 0.
                    int seekPos = intent.getIntExtra("com.mivorio.dev378700.app439881.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackName = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder.
                if ((trackName == null) || (trackName.length() == 0)) {
                    trackName = getString(R.string.no_track);
                } else {
                    // While the service is stopped a real name is blanked unless the placeholder
                    // is showing. Example: stopped, current title "Song", new text "Next" gives an
                    // empty title; with the placeholder showing, the title becomes "Next".
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        trackName = "";
                    }
                }
                setTrackTitle(trackName);
            }
            else if ("com.mivorio.dev378700.app439881.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title in place.
                String message = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev378700.app439881.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE intents sent by
     * loadPlaylist, expandPlaylist and savePlaylist. A loaded or expanded playlist replaces the
     * playlist field, takes the current repeat and shuffle modes, and is pushed to the service and
     * the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev378700.app439881.Audio55651.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist, before it is replaced. The service is handed
                // the new one only when it is bound and its playlist is null or matches ours; a
                // service playing some other playlist is left alone.
                boolean update = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                (!audioService.getPlaylist().matches(playlist)))) {
                    update = false;
                }

                // Modes are read before the field is replaced. getRepeatMode and getShuffleMode
                // read SharedPreferences first, so the user's stored choice overrides the modes in
                // the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                // The loaded playlist is handed over through a static getter on the manager, not
                // in the broadcast extras. A null result leaves the current playlist and controls
                // unchanged.
                Playlist newPlaylist = Audio55651_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    // Carries the service's current selection and player state into the new list
                    // when the lists match, then gives the list to the service.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Written back at once so the stored file holds the modes just applied; the
                    // manager answers with PLAYLIST_SAVED, which needs no handling.
                    savePlaylist();

                    if (update) {
                        // If playlist was updated, update audio service playlist
                        audioService.setPlaylist(playlist);
                        // startPosition is reset to 0 after each setPlaylist call in this class.
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    // Restores the paused indication after the reload, the same check
                    // onServiceConnected makes.
                    if ((audioService != null) && (isCurrentPlaylistPlaying()) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.mivorio.dev378700.app439881.Audio55651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not found - expand it
                expandPlaylist();
            }
            else if ("com.mivorio.dev378700.app439881.Audio55651.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED but without savePlaylist, because the EXPAND
                // intent sent by expandPlaylist already asks the manager to save after expanding.
                boolean update = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                (!audioService.getPlaylist().matches(playlist)))) {
                    update = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio55651_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (update) {
                        // If playlist was updated, update audio service playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no playlist came back, so the refresh spinner started by
                // expandPlaylist stops in either case.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev378700.app439881.Audio55651.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            }
            else if ("com.mivorio.dev378700.app439881.Audio55651.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusName = intent.getStringExtra(
                        "com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS");

                if (playlistStatusName != null) {
                    // valueOf throws for a status name outside PlaylistStatus. Of the statuses,
                    // only ERROR_EXPANDING has an effect: it stops the refresh spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus) {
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
     * Runs off the main thread and reconciles each playlist item's AudioCacheService entry with
     * the files on disk and with what AudioService is playing. It returns whether anything
     * changed, so onPostExecute can redraw the list. The activity field must be set before
     * execute; cacheServiceConnection does this.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio55651 activity;

        @Override
        protected Object doInBackground(Object[] fromSaved) {
            boolean changed = false;
            // The three references are read once. If onStop later nulls audioCacheService, the
            // loop keeps using the service captured here.
            AudioCacheService boundCacheService = activity.audioCacheService;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if ((playlist != null) && (boundCacheService != null)) {

                // With caching disabled, every cached file counts as missing below, so kept
                // entries lose their keep flag and downloaded ones fall back to NONE.
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean autoDownloadEnabled = NetworkUtils.isAutoDownloadEnabled();

                if (audioService != null) {
                    // nowPlaying is the service's current item only when the service holds this
                    // playlist; otherwise it is AudioItem.empty().
                    boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                    AudioItem nowPlaying = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the scan between items; updates already made stay.
                    for (int i = 0; ((i < numItems) && (!isCancelled())); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isNowPlaying = item.isSameAs(nowPlaying);

                            if (boundCacheService.hasItem(itemUri)) {

                                CacheItem cacheItem = boundCacheService.getItem(itemUri);
                                // A kept entry whose file is gone, or whose cache is disabled,
                                // loses the flag. Example: keep=true with a deleted file becomes
                                // keep=false and sets changed.
                                if (cacheItem.keep) {
                                    boolean fileExists =
                                            (cacheEnabled && activity.cachedFileExists(cacheItem.fileName));

                                    if (!fileExists) {
                                        boundCacheService.setItemKeep(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry that is not yet kept becomes kept if its
                                    // file exists, and is otherwise reset to NONE; changed is set
                                    // in both cases.
                                    boolean fileExists =
                                            (cacheEnabled && activity.cachedFileExists(cacheItem.fileName));
                                    if (fileExists) {
                                        boundCacheService.setItemKeep(itemUri, true);
                                    } else {
                                        boundCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED item that is downloadable and
                                // not a live stream is downloaded.
                                if ((autoDownloadEnabled) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            boundCacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item of this playlist is set to STOPPED, so such
                                    // entries do not keep a playing state.
                                    if ((!playlistIsPlaying) || (!isNowPlaying)) {
                                        boundCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The current item's entry is then set from the service: STREAMING or
                            // PLAYING while it plays, PAUSED when paused. A stopped service leaves
                            // the entry unchanged.
                            if ((playlistIsPlaying) && (isNowPlaying)) {
                                // The item is now playing
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        boundCacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        boundCacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    boundCacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a connected AudioService only the keep and DOWNLOADED reconciliation
                    // runs; no auto-download and no play-state updates happen.
                    int numItems = playlist.size();
                    for (int i = 0; ((i < numItems) && (!isCancelled())); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (boundCacheService.hasItem(itemUri)) {

                                CacheItem cacheItem = boundCacheService.getItem(itemUri);
                                if (cacheItem.keep) {
                                    boolean fileExists =
                                            (cacheEnabled && activity.cachedFileExists(cacheItem.fileName));

                                    if (!fileExists) {
                                        boundCacheService.setItemKeep(itemUri, false);
                                    } else {
                                        // A kept entry whose file still exists needs no change, so
                                        // changed is not set.
                                        continue;
                                    }

                                    changed = true;
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                            (cacheEnabled && activity.cachedFileExists(cacheItem.fileName));
                                    if (fileExists) {
                                        boundCacheService.setItemKeep(itemUri, true);
                                    } else {
                                        boundCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                } else {
                                    // Entries that are neither kept nor downloaded are left alone.
                                    continue;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService cacheService = boundCacheService;
            }

            // Autoboxed to Boolean; onPostExecute casts it back.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object fromBackground) {
            Boolean changed = (Boolean) fromBackground;
            // onPostExecute runs on the main thread, so the adapter can be touched here. A
            // cancelled task, or one with no change, skips the redraw.
            if ((!isCancelled()) && (changed) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks Audio55651_PlaylistManager to load the saved playlist file, passing maxAgeMillis as the
     * age limit. The reply arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which calls expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.mivorio.dev378700.app439881.Audio55651.PlaylistManager.action.LOAD",
                null, this, Audio55651_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55651_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(serviceIntent);
    }

    /**
     * Request code for the system write-settings screen opened by requestSettingsPermission;
     * onActivityResult matches on it.
     */
    private static final int REQUEST_CODE_CHANGE_SETTINGS = 50;

    /**
     * IDs of the managed dialogs built in onCreateDialog and filled in onPrepareDialog: the track
     * info sheet and the progress spinner shown while the info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    /**
     * State of the track info dialog. These fields are saved in onSaveInstanceState and read back
     * in onCreate, so the dialog content and its scroll offset survive recreation. A non-null
     * trackInfoItem means a fetch was under way.
     */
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
     * URL that isNewHtml rejects: a live stream with this URL skips the remote fetch and gets
     * empty info. volatile makes a write from any thread visible to the others.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * True from the moment the info dialog is shown until it is confirmed or cancelled;
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Completes an info fetch. It clears the task references, then, through the handler, replaces
     * the progress dialog with the info dialog. Null or empty info still shows the dialog, with
     * just the item's title and description.
     */
    void onTrackInfoFetched(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;

        final Handler h = handler;
        if (h != null) {
            // Run on main thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String trackInfoShoutcastTemp;
                    // Compared by reference with TrackInfo2.empty(), the value passed for streams
                    // whose URL equals lastBadHtml.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        String separator = System.getProperty("line.separator");
                        // With a song title, the dialog title gets it after a blank line. Example:
                        // item "Radio" and song "Tune" give "Radio", two line separators, then
                        // "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String statusText;
                        // online 0 is shown as offline and any other value as online.
                        if (info.online == 0) {
                            statusText = getString(R.string.metadata_status_offline);
                        } else {
                            statusText = getString(R.string.metadata_status_online);
                        }

                        // Five lines: status, current and unique listeners, peak, max and bitrate.
                        // They are joined with the platform line separator, with none after the
                        // last line.
                        StringBuilder sb = new StringBuilder();
                        sb.append(statusText).append(separator);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners)).append(separator);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcastTemp = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcastTemp = "";
                    }

                    trackInfoShoutcast = trackInfoShoutcastTemp;
                    // Cleared so values from an earlier dialog do not show; onPrepareDialog hides
                    // each empty section.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds the dialog once through onCreateDialog and runs
                    // onPrepareDialog on each show, which fills it from the fields set above.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local playlist, the indicator
     * and the REPEAT_MODE preference. getRepeatMode reads that preference first, so later reads
     * see this mode. A null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the next getRepeatMode call already reads the
                // new mode.
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; every other phone type, and a missing
     * TelephonyManager, return true.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            switch (phoneType) {

                case TelephonyManager.PHONE_TYPE_NONE:
                    return false;
            }
        }

        return true;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports a different state and returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private int toolbarBackgroundColor;
    private String statusText;
    /**
     * serviceBinding is set when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Holds the return value of bindService, so it is true as soon as the bind is accepted, before
     * audioCacheService is set.
     */
    private boolean cacheServiceBound;
    /**
     * Reconciliation task started on each cache service connection; onStop cancels it.
     */
    private PlaylistCacheTask playlistCacheTask;
    private CacheListener pendingTask;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlayerType playerType = PlayerType.STREAM;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown. PlaylistManagerReceiver and onServiceConnected replace it, and it stays
     * null until loading finishes, so most methods check it first.
     */
    private Playlist playlist;

    /**
     * View references are looked up lazily by the setters; onStop clears trackTitleView and
     * seekBar so they are found again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Keeps the refresh action in the options menu; it is set when the tracks can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * Set when startRefreshAnimation runs before the menu exists; onCreateOptionsMenu starts the
     * animation then.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Whether the track types allow expansion. It is computed in onCreate or restored from saved
     * state, and onStop saves and onRestart reloads only when it is true.
     */
    private boolean playlistExpandable;

    /**
     * Request to play the first track once the service and the playlist are both ready. It is set
     * only on a fresh launch that is not from a notification, and it is consumed by refreshList or
     * onServiceConnected, whichever finds both ready.
     */
    private boolean playFirstTrackPending;
    /**
     * Track to play at start, taken from the AutoPlayTrack extra; -1 means none. It takes priority
     * over playFirstTrackPending.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    /**
     * Sound request waiting on a permission. The type is 1 to 3, as in the context menu groups,
     * and the index is the track row; both are -1 when nothing is pending.
     */
    private int permissionRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Theme attribute passed to ActivityTitleHelper for the fallback share text; it is -1 until
     * onCreate resolves it.
     */
    int toolbarThemeColorAttr = -1;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Single Toast reused by showToast.
     */
    private Toast toast = null;

    /**
     * Receives the AudioService binding. On connect it reconciles the service's playlist with
     * ours, then handles any pending auto-play, so auto-play waits for both the service and the
     * playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist checks, so the bar and buttons reflect the service even
            // when no playlist has arrived yet.
            updateSeekBar();

            if ((audioService != null) && (isCurrentPlaylistPlaying()) &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startTitleBlink();
            }

            if ((playlist != null) &&
                    (audioService != null)) {

                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets our playlist but is told not to auto-play.
                if ((servicePlaylist == null) ||
                    (servicePlaylist.size() == 0)) {

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                else if (playlist.matches(servicePlaylist)) {
                    // When the service already holds a matching playlist, its instance is adopted,
                    // so the list and the service share one object and one current index.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // canAutoPlay is true when the service is stopped, or paused on another playlist.
                // Example: paused on this playlist gives false, so the paused track is not
                // replaced; paused elsewhere gives true.
                boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                boolean canAutoPlay = (audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!playlistIsPlaying));
                // An explicit track wins over the first track. Both requests are cleared whether
                // or not playback started, so each is tried only once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstTrackPending = false;
                }

                else if (playFirstTrackPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    playFirstTrackPending = false;
                }
            }

            // Indicators are refreshed even without a playlist, using the stored preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding, selects its cache files and starts a
     * PlaylistCacheTask against the current playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the cache service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // setCurrentFile runs before mergeCacheFile, and the reconciliation task starts only
            // after both.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio55651_cache.dat");

            // A new task per connection. If the playlist is still null, it does no work and
            // returns false.
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.activity = Audio55651.this;
            playlistCacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    /**
     * Each run of the runnable flips currentTimeView between visible and invisible; stopTitleBlink
     * forces it visible again.
     */
    private boolean titleBlinkVisible = false;
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Each flag gates one context menu entry and its handler in onContextItemSelected;
     * shareMenuEnabled controls the toolbar share action instead.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper; track
     * info results are delivered through it.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the bar and current time from the service. While the service is playing it reposts
     * itself every 1000 ms through the seek bar; the loop ends on the first run that finds
     * playback not playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int curPosition = audioService.getCurrentPosition();
                // -1 means the service has no position. The bar gets -1, which ProgressBar clamps
                // to its minimum, and the time reads 0:00.
                if (curPosition != -1) {
                    seekBar.setProgress(curPosition);

                    setCurrentTime(TimeFormatter.format(curPosition));
                } else {
                    seekBar.setProgress(curPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Compares playlists only, not playback state, so it is also true for a stopped or paused
     * service that still holds this playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) &&
                (playlist.matches(audioService.getPlaylist())));
    }

    /**
     * Shows one of play and pause. Pause shows only when isPlaying is true and the service holds
     * this playlist; for example, playing another playlist shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean currentPlaylistPlaying = (isPlaying && isCurrentPlaylistPlaying());

        // Hide the button we don't want to push
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Examples: title "Song" with artist "A" and year "1999" gives "Song (A, 1999)". Album "B"
     * alone gives "Song (B)". No title falls back to the uri. A shareable item also gets its uri
     * appended after a space. A non-empty result is wrapped in the listening_to string; an empty
     * one is returned as it is.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                boolean haveArtist = ((trackArtist != null) && (trackArtist.length() > 0));
                boolean haveAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
                boolean haveYear = ((trackYear != null) && (trackYear.length() > 0));

                // Artist, album and year go in that order inside one pair of parentheses, comma
                // separated, skipping empty ones. Example: album "B" and year "2001" without an
                // artist give "Song (B, 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    trackText = trackTitle + " (";
                    if (haveArtist) {
                        trackText += trackArtist;
                        if (haveAlbum) {
                            trackText += ", " + trackAlbum;
                        }

                        if (haveYear) {
                            trackText += ", " + trackYear;
                        }
                    } else {
                        if (haveAlbum) {
                            trackText += trackAlbum;

                            if (haveYear) {
                                trackText += ", " + trackYear;
                            }
                        } else if (haveYear) {
                            trackText += trackYear;
                        }
                    }

                    trackText += ")";
                }
                else {
                    trackText = trackTitle;
                }

                if (item.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }

                    trackText += item.uri;
                }
            } else {
                trackText = item.uri;
                if ((trackText == null) || (trackText.length() == 0)) {
                    trackText = "";
                }
            }
        }

        String prefixText = trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
        return prefixText;
    }

    /**
     * statusText mirrors the shown title. Other code compares it with the no_track string, and it
     * is saved in onSaveInstanceState so onCreate can restore the title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to display names. Any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
    }

    /**
     * Starts SetRingtoneService for the track at position. It shows a toast instead when storage
     * is not mounted, there is no playlist, the index is invalid, the item is a live stream, or
     * type 1 is asked for without telephony. The service's outcome arrives as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int position, int soundType) {

        if (isExternalStorageMounted()) {

            AudioItem item = null;
            if (playlist != null) {
                // An invalid index leaves item null, which leads to the could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // If this is a stream, warn the user
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    else if (soundType == 1) {
                        if (!hasTelephony()) {
                            Toast.makeText(this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_TYPE", soundType);

                    startService(serviceIntent);
                } else {
                    Toast.makeText(Audio55651.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio55651.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs a sound request once WRITE_EXTERNAL_STORAGE is held. requestCode is the context menu
     * group: 1 ringtone, 2 notification, 3 alarm. The request is parked in permissionRequestType
     * and pendingTrackIndex first, so the rationale dialog or onRequestPermissionsResult can
     * finish it later.
     */
    private void checkPermissionAndSet(int requestCode, int position) {

        permissionRequestType = requestCode;
        pendingTrackIndex = position;
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the prompt comes first. OK requests the
            // permission; Cancel, any other button or dismissal clears the parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio55651.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        break;

                                    default:
                                        permissionRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        permissionRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // The parked request stays set; onRequestPermissionsResult completes it and clears it.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Permission was previously granted
        switch (requestCode) {

            // Group 3 maps to sound type 4, not 3, matching getSoundTypeName. Example: alarm on
            // row 5 calls setAsSound(5, 4).
            case 1:
                setAsSound(position, 1);
                break;

            case 2:
                setAsSound(position, 2);
                break;

            case 3:
                setAsSound(position, 4);
                break;

            default:
                break;
        }
        // Cleared after a direct run, as nothing is pending any more.
        permissionRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a back press
     * or outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String prompt,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Parks the request, then explains why write-settings access is needed. OK opens the system
     * screen for this package with REQUEST_CODE_CHANGE_SETTINGS, and onActivityResult resumes
     * through checkPermissionAndSet if access was given. Cancel, dismissal or any other button
     * clears the request.
     */
    private void requestSettingsPermission(int type, int position) {

        permissionRequestType = type;
        pendingTrackIndex = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri selects this app's entry on the write-settings
                                // screen.
                                intent.setData(Uri.parse("package:com.mivorio.dev378700.app439881"));
                                startActivityForResult(intent, REQUEST_CODE_CHANGE_SETTINGS);
                                break;

                            default:
                                permissionRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                permissionRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast is created on first use and reused; each call replaces its text before show. Null
     * or empty messages are ignored.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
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
     * The view is looked up on first use and cached; if the layout has no such view, the text goes
     * nowhere.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stops only once currentTimeView has been looked up, then forces it visible so a stop during
     * the hidden phase does not leave the time hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Used on stop: the bar goes to 0 and the time to 0:00, while the bar's max stays as it was.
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
     * False while the cache service is unbound or the name is empty; otherwise fileName is checked
     * as a path on disk. PlaylistCacheTask calls it off the main thread.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(fileName).exists();
    }

    /**
     * Gives newPlaylist to the service, first carrying over the service's selection and player
     * state. If the service holds a different playlist that does not match newPlaylist, the method
     * returns and the service keeps its own. A null service or newPlaylist does nothing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                // Compared with the playlist field; both receivers set that field to newPlaylist
                // before calling, so the service's list is checked against the new one.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Make sure selected track in new playlist matches the one currently playing
                    int newSelection = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if its item is the one playing; otherwise
                    // the playing item is looked up in newPlaylist by item, then by uri. Example:
                    // "b.mp3" playing at index 1 of the old list and at index 3 of the new list
                    // selects 3.
                    if ((newSelection == -1) ||
                            (!AudioItem.areSame(servicePlaylist.getItem(newSelection),
                                    audioService.getCurrentItem()))) {

                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            newSelection = newPlaylist.indexOf(nowPlaying);
                            if (newSelection == -1) {
                                newSelection = newPlaylist.indexOf(nowPlaying.uri);
                            }
                        } else {
                            newSelection = -1;
                        }
                    }

                    // Only set the current track if it's valid
                    if (newPlaylist.isValidIndex(newSelection)) {
                        newPlaylist.setCurrentIndex(newSelection);
                    }
                }

                // The player state is copied whenever the service has a playlist, including when
                // the lists were identical.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Sync the service playlist to our most up-to-date copy
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Expands the refresh item's action view to show progress; before the menu exists, it only
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Builds an empty expander playlist for the fixed key and registers it as the manager's
     * current playlist. It then sends EXPAND with the resource arrays that list the tracks, asking
     * the manager to save afterwards. The reply is PLAYLIST_EXPANDED or ERROR, and the refresh
     * spinner runs until one of them arrives.
     */
    private void expandPlaylist() {

        Intent serviceIntent = new Intent(
                "com.mivorio.dev378700.app439881.Audio55651.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio55651_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio55651/playlist_27";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Registered before the intent is sent, so it is in place before the manager can handle
        // EXPAND.
        Audio55651_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio55651_track_files);
        serviceIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio55651_track_titles);
        serviceIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio55651_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio55651_track_types);

        serviceIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME",
                "Audio55651_playlist.json");

        serviceIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Reads the activity's own preference file, not the one from getPrefs; the default is row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible. When a playlist exists
     * it also saves the player state name and the current track index. Called in onPause and
     * before a refresh.
     */
    private void saveScrollPosition() {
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
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE, separate from the per-activity
     * file used for the scroll row.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev378700.app439881.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored. A stored name that is not a PlaybackOrder
     * constant makes valueOf throw.
     */
    private Playlist.PlaybackOrder loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaybackOrder.SEQUENTIAL.name());

            return Playlist.PlaybackOrder.valueOf(modeName);
        }

        return null;
    }

    /**
     * Defaults to OFF when nothing is stored. A stored name that is not a RepeatMode constant
     * makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            return Playlist.RepeatMode.valueOf(modeName);
        }

        return null;
    }

    /**
     * The preference wins. The playlist, then the service, then OFF are used only if
     * loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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

    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder mode = loadShuffleMode();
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
     * Sets the playback order on the local and service playlists, updates the indicator and stores
     * PLAYLIST_MODE. Choosing SHUFFLE reshuffles the local list. The service's list is reshuffled
     * too, unless hasSameOrder reports it matches the local one.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String toast) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {

                boolean sameList = false;
                if (playlist != null) {
                    sameList = serviceList.hasSameOrder(playlist);
                }

                if (!sameList) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * The playlist is registered with the manager through setCurrentPlaylist before SAVE is sent
     * with the file name, as in expandPlaylist; the reply is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev378700.app439881.Audio55651.PlaylistManager.action.SAVE",
                null, this, Audio55651_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME",
                "Audio55651_playlist.json");
        Audio55651_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Plays the track at position. It makes that the playlist's current index, hands the playlist
     * to the service and sends the play action with TRACK_INDEX. Nothing is sent when the adapter
     * has no item there or the service is not connected. position indexes both the playlist and
     * the adapter, so both have to hold the same list.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", position);
            startService(intent);

            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // When the connection is not live, the same intent is used to bind; onServiceConnected
            // then updates the bar, so this call returns early.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateSeekBar();
        }
    }

    /**
     * Sets up views and decides how the playlist is obtained. When the manager is busy it waits
     * for the manager's broadcast; when the tracks are expandable it asks for a load; otherwise it
     * builds the playlist from resources at once. Playback waits for the service binding made in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio55651_activity_title);

        // The music controls are inflated from a stub. View.NO_ID keeps the id the inflated layout
        // already has. If inflation yields no view, the stub is hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View view = musicControlsStub.inflate();
            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each control routes to onClick; missing buttons are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null){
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter content changes do not change its own
        // size.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarThemeColorAttr == -1) {
            toolbarThemeColorAttr = ActivityTitleHelper.getTitleResId(this);
        }

        // shouldResume is true when an info fetch was in progress at save time; the load below
        // then uses an age limit of 0.
        boolean shouldResume = false;
        if (savedInstanceState != null) {
            // Key names match the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                shouldResume = true;
            }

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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so recreation after a rotation does not
            // replay it.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrackPending = false;
        // A fresh launch plays the first track once ready; a relaunch from the notification or a
        // recreation does not.
        if ((savedInstanceState == null) && (!fromNotification)) {
            playFirstTrackPending = true;
        }

        // If the manager is already loading or expanding, no new request is sent, and the screen
        // waits for the pending reply.
        boolean loadingOrExpanding = Audio55651_PlaylistManager.isLoading(this);
        if (!loadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio55651_track_types,
                    R.array.Audio55651_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxCacheAgeMillis;
                // An open or pending info dialog passes 0 instead of 86400000 ms, which is 24
                // hours.
                if ((showingTrackInfo) || (shouldResume)) {
                    maxCacheAgeMillis = 0;
                } else {
                    maxCacheAgeMillis = 86400000L;
                }

                loadPlaylist(maxCacheAgeMillis);
            } else {
                // Tracks that cannot be expanded become a playlist built directly from the four
                // resource arrays, with the stored modes, and are listed at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio55651/playlist_27";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio55651_track_files,
                        R.array.Audio55651_track_titles,
                        R.array.Audio55651_track_descriptions,
                        R.array.Audio55651_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.playbackOrder = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // Playlist is loading or expanding
            if (savedInstanceState == null) {
                // After recreation the saved values are kept; on a fresh start they are computed
                // here.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio55651_track_types,
                        R.array.Audio55651_track_files);

                needRefreshAction = playlistExpandable;
            }

            boolean expandingPlaylist = Audio55651_PlaylistManager.isExpanding(this);
            if (expandingPlaylist) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Tints the controls. A primaryColor of -1 means read it from the toolbar theme; with no such
     * theme the field keeps its previous value. secondaryColor comes from the theme, based on
     * primary, or equals primary without a theme. Play, pause, prev, next, the title and both
     * times get primary, and the shuffle and repeat indicators get secondary.
     */
    private void applyThemeColors(int primaryColor) {
        int secondaryColor;
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.resolveTheme(this, toolbarTheme), this.primaryColor);
        }

        this.secondaryColor = secondaryColor;

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * The tint shows the mode: SEQUENTIAL gets the shuffle icon tinted secondaryColor, and SHUFFLE
     * keeps the current drawable tinted primaryColor. Any other order gets the shuffle icon tinted
     * secondary and returns early.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder playMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color = primaryColor;
            switch (playMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    break;

                default:
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon tinted secondary, ONE_TRACK the repeat-one icon tinted primary,
     * and ALL_TRACKS the repeat icon with the tint applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = primaryColor;
            switch (repeatMode) {

                case OFF:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;

                default:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Brings the bar, times, title and buttons in line with the service. When the service holds
     * this playlist, the bar is enabled, its max set to the duration, position and times shown,
     * and progressUpdater scheduled while playing. Otherwise everything resets to 0:00 and
     * no_track. seekBar is looked up again on each call because onStop clears it.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isCurrentPlaylistPlaying())) {

                seekBar.setEnabled(true);

                // Without a track the bar stays enabled at 0 and the time labels keep their text.
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The service's text replaces the title only when none is set or the
                    // placeholder shows, so a message or error set by a receiver is kept.
                    if ( (trackTitleView == null) ||
                         (statusText == null) ||
                         (statusText.equals(getString(R.string.no_track))) ) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String positionTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionTime = "0:00";
                    }
                    setCurrentTime(positionTime);

                    duration = audioService.getDuration();
                    String totalTime;
                    // -1 means the duration is unknown and shows as 0:00.
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call; it reads audioService when the event fires.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only user drags seek; progress set by code has fromUser false and does
                        // not feed back into seekTo. The time label follows the drag even when
                        // this playlist is not playing.
                        if ((fromUser) && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            // Update seek position info on screen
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
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows the playlist field in the list, creating the adapter on the first call, and restores
     * the saved scroll row. When the service is connected it also carries out pending auto-play;
     * without a connection the request stays for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio55651));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {

            // Same rule as onServiceConnected: play only if the service is stopped, or paused on
            // another playlist. autoPlayTrack is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!playlistIsPlaying))) {

                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                // Nothing is pending, so the method returns without touching
                // playFirstTrackPending.
                if (!playFirstTrackPending) {
                    return;
                }

                boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!playlistIsPlaying))) {

                    playTrack(0);
                }
            }

            playFirstTrackPending = false;
        }
    }

    /**
     * Handles toolbar actions; items not marked handled fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            // Shows the no_current_track toast every time it is chosen.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.share:
                String listeningToText = "";
                // The share text comes first from the service's now-playing text plus a remote
                // item's uri, then from the playlist's selected item, then from the screen title.
                // Example: with no track and no selection, the text is listening_to with the
                // activity title.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            (!trackTitle.equals(getString(R.string.no_track)))) {

                        listeningToText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if ((nowPlayingItem != null) && (nowPlayingItem.isRemote())) {
                        if (listeningToText.length() > 0) {
                            listeningToText += " ";
                        }

                        listeningToText += nowPlayingItem.uri;
                    }
                }

                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    listeningToText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to,
                            ActivityTitleHelper.getTitle(this, toolbarThemeColorAttr));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(sendIntent);

                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved first, since refreshList restores it after the expanded
                // playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio55651");
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item goes to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // Stopping goes through a started intent with the service's stop action, as the
                // control buttons do.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Handles clicks on the control bar. Play, pause and stop go to the service only when it is
     * connected. Prev and next go to the service when it holds this playlist; otherwise they only
     * move the local selection, and with no playlist they show an error toast.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets our playlist first, then plays its current index; with no
                    // playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio55651");
                }
            }

            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio55651.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio55651.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between the two orders, reading the current one from
                // preferences.
                Playlist.PlaybackOrder mode = getShuffleMode();
                if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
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

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio55651");
    }

    /**
     * Builds a track's context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id encodes the row, which onContextItemSelected
     * decodes. Invalid rows get no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);

                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Ringtone needs telephony as well as its flag, matching the check in setAsSound.
                if ((ringtoneEnabled) && (hasTelephony())) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationSoundEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmSoundEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on the group id and reads the row from the item id. An item id of -1 and unknown
     * groups go to the base class. Handled groups return true even when a check fails quietly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int menuType = item.getGroupId();
        switch (menuType) {
            case 1:
            case 2:
            case 3:
                // Groups 1 to 3 are ringtone, notification and alarm; a disabled one does nothing.
                // Write-settings access is checked first, then storage permission.
                if (!(menuType == 1 ? this.ringtoneEnabled
                        : menuType == 2 ? this.notificationSoundEnabled
                        : this.alarmSoundEnabled)) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.checkPermissionAndSet(menuType, position);
                    break;
                }
                this.requestSettingsPermission(menuType, position);
                break;

            case 4:
                if (this.shareEnabled) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(position);
                        if (trackItem != null) {
                            String listeningToText = this.buildNowPlayingText(trackItem);
                            // An item with no title and no uri falls back to listening_to with the
                            // screen title.
                            if (listeningToText.length() == 0) {
                                listeningToText = this.getString(R.string.listening_to,
                                        ActivityTitleHelper.getTitle(this, this.toolbarThemeColorAttr));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", listeningToText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        this.startActivity(sendIntent);
                    }
                }
                break;

            case 6:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(position);
                    if (trackItem != null) {
                        // Stored first because onPrepareDialog for the progress dialog reads
                        // trackInfoItem to pick the fetch task.
                        this.trackInfoItem = trackItem;
                        this.showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Downloads the track and plays it afterwards. A play intent for this row carries the
            // playlist id, the manager's action prefix, the title and a PendingIntent that reloads
            // the playlist. That intent is wrapped in a PendingIntent and handed to the cache
            // service, directly when bound or through a DOWNLOAD intent otherwise. Live streams
            // and items that are not downloadable are skipped.
            case 11: {
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(position);
                    if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.type.isLiveStream())) {
                        // Separate request codes from RequestCodes.next keep this PendingIntent
                        // and the load PendingIntent apart.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = trackItem.title;
                        Intent intent = new Intent("com.mivorio.dev378700.app439881.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_MANAGER_PREFIX", Audio55651_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio55651_PlaylistManager.createLoadIntent(this, "Audio55651_playlist.json");
                        intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio55651");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Downloads without playback. A bound cache service is called directly; otherwise a
            // DOWNLOAD intent with AUTOPLAY false starts it.
            case 12: {
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(position);
                    if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.type.isLiveStream())) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.downloadFile(trackItem.uri);
                        }
                    }
                }
                break;
            }

            // Cancelling needs a bound cache service; without one nothing happens.
            case 13: {
                if ((this.playlist != null) && (this.audioCacheService != null)) {
                    AudioItem trackItem = this.playlist.getItem(position);
                    if (trackItem != null) {
                        this.audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }

            // Both groups play the row directly.
            case 14:
            case 15:
                this.playTrack(position);
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio55651");
                break;

            // Pause, and stop in group 17, act only on the row that is the current track of the
            // playlist the service holds.
            case 16:
                if ((audioService != null) && (playlist != null)
                        && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)
                        && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Restarts a track from 0. For the current row, the service seeks to 0 and the stored
            // progress is reset; for another row, only the stored progress is reset, which needs
            // the cache service. The list redraws only when something was reset.
            case 18: {
                boolean performedStop = false;
                if ((this.audioService != null) && (this.playlist != null)) {
                    if ((this.playlist.matches(this.audioService.getPlaylist()))
                            && (this.playlist.isCurrentIndex(position))) {

                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(
                                    this.playlist.getUri(position), 0);
                        }
                        performedStop = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(
                                this.playlist.getUri(position), 0);
                        performedStop = true;
                    }

                    if (performedStop) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy, directly when the cache service is bound or through a
            // DELETE intent otherwise.
            case 19: {
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(position);
                    if (trackItem != null) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", trackItem.uri);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.deleteCached(trackItem.uri);
                        }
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
     * Creates each managed dialog once; onPrepareDialog fills it on every showDialog. Closing the
     * info dialog clears showingTrackInfo. Cancelling the progress dialog cancels the running
     * fetch and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // fields and scroll view.
                trackInfoView = LayoutInflater.from(
                        this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog1, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog2) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // Cancel task
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, each of artist, album, year, stream details and description shows its
     * heading, divider and text only when non-empty, and hides all three otherwise. For the
     * progress dialog, it picks and starts the fetch for trackInfoItem, whose result reaches
     * onTrackInfoFetched.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {

                    String title = trackInfoTitle;
                    // An empty title shows the track_has_no_title string.
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(title);
                }

                String value;
                View headerView;
                View lineView;
                TextView textView;

                headerView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                value = trackInfoArtist;
                if ((value != null) && (value.length() > 0)) {

                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(value);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                else {

                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                value = trackInfoAlbum;
                if ((value != null) && (value.length() > 0)) {

                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(value);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                else {

                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                value = trackInfoYear;
                if ((value != null) && (value.length() > 0)) {

                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(value);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                else {

                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                value = trackInfoShoutcast;
                if ((value != null) && (value.length() > 0)) {

                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(value);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                else {

                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                value = trackInfoDescription;
                if ((value != null) && (value.length() > 0)) {

                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(value);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the restored offset is applied after the view has been
                            // laid out.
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

                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams query the remote server unless the URL matches lastBadHtml, in
                // which case the empty info is delivered at once. Other items use AssetInfoTask
                // for assets and LocalInfoTask for everything else.
                if (item.type.isLiveStream()) {
                    String url = item.uri;
                    if (isNewHtml(url)) {
                        trackInfoItem = item;

                        Callbacks.AudioSelectionListener listener = new Audio55651_SelectionListener(this, item);

                        // trackInfoTask is kept so cancelling the progress dialog, or onDestroy,
                        // can cancel the fetch.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{url});
                    } else {
                        onTrackInfoFetched(item, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = item;

                    TrackInfoCallback listener = new Audio55651_TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String assetPath = item.uri;
                            // playlist can still be null here. Example path: folder "sounds" and
                            // uri "a.mp3" give "sounds/a.mp3". A null or empty folder leaves the
                            // uri as is.
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if ((assetFolder != null) && (!"".equals(assetFolder))) {
                                assetPath = assetFolder + "/" + assetPath;
                            }

                            // openFd throws IOException for a missing or compressed asset; the
                            // catch then clears the fetch state and posts
                            // Audio55651_TrackInfoRunnable instead.
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Asset could not be opened
                            trackInfoTask = null;
                            trackInfoItem = null;

                            Handler h = handler;
                            if (h != null) {
                                h.post(new Audio55651_TrackInfoRunnable(this, item));
                            }
                        }
                    }

                    else {
                        LocalInfoTask task = new LocalInfoTask(listener);

                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Dismiss dialog on main thread
                final Handler h = handler;
                if (h != null) {
                    // No item to fetch, so Audio55651_ToastRunnable is run on the main thread.
                    handler.post(new Audio55651_ToastRunnable(this));
                }
            }
        }
    }

    /**
     * Inflates the options menu. Share is pinned to the toolbar when enabled and removed
     * otherwise; refresh is kept only when needRefreshAction is set. A spinner requested earlier
     * starts here, now that refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Remove the item
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes; repeat modes other than ONE_TRACK and ALL_TRACKS check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {

                Playlist.PlaybackOrder playMode = getShuffleMode();

                MenuItem modeItem = shuffleMenu.findItem(
                        (playMode == Playlist.PlaybackOrder.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem modeItem = repeatMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Back from the write-settings screen. If access was granted and a request is parked, the flow
     * continues with the storage permission step; otherwise the parked request is dropped. Other
     * request codes only reach the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case REQUEST_CODE_CHANGE_SETTINGS:
                if (canWriteSettings()) {
                    if ((permissionRequestType != -1) &&
                            (pendingTrackIndex != -1)) {

                        checkPermissionAndSet(permissionRequestType, pendingTrackIndex);
                    }
                } else {
                    permissionRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Completes a parked sound request after the storage permission prompt. When granted, codes 1,
     * 2 and 3 set sound types 1, 2 and 4 for pendingTrackIndex. An empty result array does
     * nothing. The parked request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Re-reads an expandable playlist when a stopped screen comes back. Status EXPANDED expands
     * again, SAVED reloads with the 24-hour limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus playlistStatus = Audio55651_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the info dialog state and the flags that onCreate reads back under the same keys. The
     * scroll offset is taken from the live view only while the dialog shows; otherwise no offset
     * is stored, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Binds both services and registers the four receivers, then refreshes the controls. The audio
     * service bind is skipped while one is bound or pending. Each receiver is registered only when
     * its field is null, and onStop nulls those fields.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!serviceBinding)) {
            // Bind to audio service
            serviceBinding = true;

            Intent intent = new Intent(
                        "com.mivorio.dev378700.app439881.audio.action.START",
                        null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // bindService's return value is stored, so the flag is true as soon as the bind is
            // accepted, before cacheServiceConnection runs, and false if the bind is refused.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev378700.app439881.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app439881.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.Audio55651.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55651.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55651.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the new connection arrives, so it uses whatever audioService currently
        // holds; onServiceConnected calls it again.
        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache task, unbinds both services and unregisters every receiver. Cached view
     * references are dropped and the refresh spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if ((playlistExpandable) && (!Audio55651_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            // Unbind from the service
            unbindService(audioServiceConnection);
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
            // Nulled so cachedFileExists and the context actions treat the cache service as
            // unbound.
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch and stops the blinker before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row is saved on every pause, so refreshList can restore it.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A vibrantColor of -1 leaves the control bar background alone. primaryDarkColor goes to
     * applyThemeColors, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryDarkColor) {
        if (vibrantColor != -1) {
            toolbarBackgroundColor = vibrantColor;
            LinearLayout musiclyt = (LinearLayout) findViewById(R.id.music_controls);
            if (musiclyt != null) {
                musiclyt.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyThemeColors(primaryDarkColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55651_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names are read from a string array resource.
     */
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
        return parentResolver.isReachable(this, "material");
    }

    /**
     * Lowercases "Audio" and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        String what = "Audio";
        return what.toLowerCase() + "_event";
    }

    /**
     * False for null and for the URL last recorded as bad. Example: with lastBadHtml "a", it
     * returns false for "a" and true for "b".
     */
    private boolean isNewHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }
}
