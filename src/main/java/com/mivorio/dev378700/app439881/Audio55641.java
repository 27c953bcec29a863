/*
 * Shows one playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls and a seek bar that drive a bound AudioService. The playlist is either built
 * at once from resource arrays or, when the arrays make it expandable, loaded or expanded by the
 * Audio55641_PlaylistManager service. The manager's result arrives through
 * PlaylistManagerReceiver, which swaps in the new playlist and passes it to the audio service.
 * Both services are bound and four local broadcast receivers are registered in onStart, and all of
 * them are released in onStop. Playback and position broadcasts keep the controls current. Shuffle
 * and repeat choices persist in SharedPreferences, and a per-track context menu offers track info,
 * sharing, and setting the track as a ringtone, notification or alarm sound after the needed
 * permission steps.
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
 * Activity that is its own click listener and the item-click and context-menu listener of
 * PlaylistAdapter; refreshList passes this instance to the adapter for all three roles.
 */
public class Audio55641 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Receives playback broadcasts from the local broadcast manager while the activity is started:
     * onStart registers it and onStop unregisters it. Every event is dropped unless the service
     * currently holds a playlist matching this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Without this gate, a service playing another activity's playlist would overwrite
            // this screen's title, seek bar and play/pause buttons.
            if (!isPlayingThisPlaylist())
                return;

            if (BROADCAST_STATE_CHANGED.equals(action))
            {
                String strState = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // Enum.valueOf throws IllegalArgumentException when the extra is not a
                // PlaybackState name, and NullPointerException when the extra is missing, so the
                // sender must always include a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                RecyclerView.Adapter adapter;
                switch (state)
                {
                    // Preparing means playback is about to start, so the pause button is shown,
                    // the title takes the service's now-playing text, and any pause blinking stops
                    // with the progress back at zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop clears seekBar, so the view is looked up again before the
                        // progress is reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A title showing track text is blanked when playback stops, but a "no
                        // track" message stays. Example: statusText "Song A" becomes "", while the
                        // no_track string is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitle("");

                        break;
                    case Playing:
                        // updatePlayerUi reloads duration and position and posts progressUpdater
                        // again, which restarts the once-per-second seek bar updates.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // While paused, the blinker flashes the current-time label; each other
                        // state calls stopBlinking so the label ends up visible.
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }

                // Whatever the new state, the whole list is rebound so each row is redrawn against
                // the service's state.
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if (BROADCAST_POSITION_CHANGED.equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra uses the same units as the seek bar maximum set from
                    // getDuration, and a missing extra reads as 0.
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Missing or empty text shows the no_track string. Otherwise, if the service is
                // stopped and the title shows track text, the title is blanked, matching the
                // Stopped case above.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }

                setTitle(text);
            }
            else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action))
            {
                // Only error broadcasts reach this branch. Track-changed broadcasts match no
                // branch and change nothing. A null message leaves the title untouched.
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null)
                    setTitle(message);
            }
        }
    }

    /**
     * Registered in onStart for the cache status, downloaded and deleted broadcasts; its handler
     * takes no action on them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    /**
     * Listens for the two result broadcasts of SetRingtoneService; neither action changes any
     * state of the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!BROADCAST_RINGTONE_SET.equals(action))
            {
                BROADCAST_ERROR_SETTING_RINGTONE.equals(action);
            }
        }
    }

    /**
     * Handles the results of Audio55641_PlaylistManager. The playlist itself does not travel in
     * the intent: it is read through the manager's static getLoadedPlaylist, which savePlaylist
     * and expandPlaylist also use to pass a playlist in the other direction.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String status;
            PlaylistStatus playlistStatus;
            Playlist.RepeatMode repeatMode;
            Playlist.PlaybackOrder playbackOrder;
            boolean hadService;

            if (BROADCAST_PLAYLIST_LOADED.equals(action))
            {
                // Computed before playlist is replaced, because matches must compare the service's
                // playlist with the old one. It is true when the service holds no playlist or one
                // matching ours; only then is the new playlist pushed to the service, so a service
                // busy with another playlist is left alone.
                hadService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // Both settings are read before the swap. If no preference is available, the
                // fallback in getRepeatMode and getPlaybackOrder therefore takes the values of the
                // playlist being replaced, and the loaded playlist is overwritten with them.
                repeatMode = getRepeatMode();
                playbackOrder = getPlaybackOrder();

                Playlist loadedPlaylist = Audio55641_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // The field was reassigned just above, so syncPlaylist sees playlist and
                    // newPlaylist as the same object. It carries the service's current track and
                    // state onto the loaded playlist and hands it to the service.
                    syncPlaylist(Audio55641.this, playlist);

                    refreshList();
                    updateModeIcons();

                    // Writes the loaded playlist back through the manager under
                    // FILE_NAME_PLAYLIST, with the repeat mode and order just applied.
                    savePlaylist();
                    if (hadService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();

                    // A paused session on this playlist gets its flashing time label back after
                    // the reload, as onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
            {
                // When the manager reports that no saved copy was loaded, the playlist is rebuilt
                // from the resource arrays by expansion, which also starts the refresh spinner.
                expandPlaylist();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action))
            {
                // Same swap as the loaded case, but without savePlaylist, because expandPlaylist
                // already asked the manager to save after expanding, and without updatePlayerUi.
                hadService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                repeatMode = getRepeatMode();
                playbackOrder = getPlaybackOrder();

                Playlist loadedPlaylist = Audio55641_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncPlaylist(Audio55641.this, playlist);

                    refreshList();
                    updateModeIcons();

                    if (hadService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Collapses the refresh spinner that expandPlaylist started, even when the manager
                // supplied no playlist.
                stopProgressUpdates();
            }
            else if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_PLAYLIST_ERROR.equals(action))
            {
                // Saved broadcasts fall through with no action. An error broadcast stops the
                // spinner only for ERROR_EXPANDING; PlaylistStatus.valueOf throws if the status
                // string is not one of its names.
                status = intent.getStringExtra(EXTRA_STATUS);
                if (status != null)
                {
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopProgressUpdates();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist and the current playback in the
     * background. onServiceConnected of cacheConnection starts one each time the cache service
     * connects, and onStop cancels it. The audio field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio55641 audio;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean updatedSomething = false;
            // The three references are read once at the start, so the loop keeps working with the
            // cache service, playlist and audio service that existed when it began.
            AudioCacheService cacheService = audio.cacheService;
            Playlist playlist = audio.playlist;
            AudioService audioService = audio.audioService;

            if (playlist != null && cacheService != null)
            {
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    // When the service holds a different playlist, currentItem is an empty item.
                    // isCurrentItem is only ever used together with oursIsPlaying, so its value
                    // does not matter in that case.
                    boolean oursIsPlaying = playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem = oursIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        // Cancellation from onStop is checked once per track, so a long playlist
                        // stops part way rather than finishing the pass.
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String key = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (cacheService.hasItem(key))
                        {
                            CacheItem cacheInfo = cacheService.getItem(key);
                            // A kept record stays kept only while caching is enabled and its file
                            // still exists on disk; otherwise the keep flag is dropped.
                            if (cacheInfo.keep)
                            {
                                if (!(cacheEnabled && audio.isCachedFilePresent(cacheInfo.fileName)))
                                {
                                    cacheService.setItemKeep(key, false);
                                    updatedSomething = true;
                                }
                            }
                            else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && audio.isCachedFilePresent(cacheInfo.fileName))
                                    cacheService.setItemKeep(key, true);
                                else
                                    cacheService.setItemState(key, CacheItem.CacheState.NONE);

                                updatedSomething = true;
                            }

                            CacheItem.CacheState state = cacheInfo.state;
                            // With auto-download on, queued records start downloading, skipping
                            // items that are not downloadable and live streams.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    cacheService.downloadFile(item.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!oursIsPlaying || !isCurrentItem))
                            {
                                cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                updatedSomething = true;
                            }
                        }

                        // The remaining steps apply only to the track the service is currently
                        // handling from this playlist.
                        if (!oursIsPlaying || !isCurrentItem)
                            continue;

                        // The current track is marked STREAMING or PLAYING to match the service,
                        // or PAUSED when paused; a stopped current track keeps its record as it
                        // is.
                        if (audioService.isPlaying())
                        {
                            cacheService.setItemState(key, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            updatedSomething = true;
                        }
                        else if (audioService.isPaused())
                        {
                            cacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                            updatedSomething = true;
                        }
                    }
                }
                else
                {
                    int count = playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String key = item.uri;

                        if (cacheService.hasItem(key))
                        {
                            CacheItem cacheInfo = cacheService.getItem(key);
                            if (cacheInfo.keep)
                            {
                                // A kept record whose file still exists needs no change, so the
                                // loop moves on without setting updatedSomething.
                                if (cacheEnabled && audio.isCachedFilePresent(cacheInfo.fileName))
                                    continue;

                                cacheService.setItemKeep(key, false);
                            }
                            else
                            {
                                // Records that are neither kept nor downloaded are left untouched
                                // here.
                                if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (cacheEnabled && audio.isCachedFilePresent(cacheInfo.fileName))
                                    cacheService.setItemKeep(key, true);
                                else
                                    cacheService.setItemState(key, CacheItem.CacheState.NONE);
                            }

                            updatedSomething = true;
                        }
                    }
                }
            }

            // True when any record changed, which tells onPostExecute to redraw the list.
            return updatedSomething;
        }

        @Override
        protected void onPostExecute(Boolean updatedSomething)
        {
            if (isCancelled())
                return;

            // The list is redrawn only when something changed and the RecyclerView still exists.
            if (!updatedSomething || audio.recyclerView == null)
                return;

            RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    private static boolean enabledFlag = true;

    /**
     * One checker shared by all instances of this activity; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Builds the analytics event name by lower-casing the type name: "Audio" becomes "audio",
     * giving "audio_event".
     */
    private static String getEventName()
    {
        String typeName = "Audio";
        return typeName.toLowerCase() + "_event";
    }

    //region Constants
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    /**
     * The three REQUEST_WRITE_EXTERNAL_STORAGE codes 1 to 3 serve at once as permission request
     * codes and as pendingType values; setSoundWithPermission and onRequestPermissionsResult map
     * each one to its RingtoneManager type.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it is kept
     * apart from the codes 1 to 3 used for storage permission.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Managed dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids. onCreateItemContextMenu adds each entry with one of these as its
     * group and the track position as its item id, and onContextItemSelected switches on the
     * group.
     */
    private static final int CONTEXT_MENU_ORDER_RINGTONE = 1;
    private static final int CONTEXT_MENU_ORDER_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ORDER_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_ORDER_SHARE = 4;
    private static final int CONTEXT_MENU_ORDER_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_ORDER_DOWNLOAD_THEN_PLAY = 11;
    private static final int CONTEXT_MENU_ORDER_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_ORDER_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ORDER_PLAY = 14;
    private static final int CONTEXT_MENU_ORDER_RESUME = 15;
    private static final int CONTEXT_MENU_ORDER_PAUSE = 16;
    private static final int CONTEXT_MENU_ORDER_STOP = 17;
    private static final int CONTEXT_MENU_ORDER_PLAY_FROM_BEGINNING = 18;
    private static final int CONTEXT_MENU_ORDER_DELETE = 19;

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, passed as the maximum age when
     * loading the saved playlist.
     */
    private static final long MILLIS_PER_DAY = 86400000L;

    /**
     * Action names that AudioServiceReceiver matches; they must equal the strings the audio
     * service broadcasts.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev378700.app439881.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev378700.app439881.broadcast.ERROR";

    /**
     * Result broadcasts from Audio55641_PlaylistManager, all registered on one filter in onStart.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev378700.app439881.Audio55641.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app439881.Audio55641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev378700.app439881.Audio55641.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app439881.Audio55641.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev378700.app439881.Audio55641.PlaylistManager.broadcast.ERROR";

    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR_SETTING_RINGTONE = "com.mivorio.dev378700.app439881.SetRingtoneService.ERROR";

    /**
     * Intent extra keys shared with the audio service and the playlist manager.
     */
    private static final String EXTRA_STATE = "com.mivorio.dev378700.app439881.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev378700.app439881.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev378700.app439881.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev378700.app439881.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev378700.app439881.extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev378700.app439881.extra.TRACK_INDEX";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev378700.app439881.extra.FROM_URI";

    /**
     * Commands sent to Audio55641_PlaylistManager through startService.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev378700.app439881.Audio55641.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev378700.app439881.Audio55641.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev378700.app439881.Audio55641.PlaylistManager.action.EXPAND";

    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD";

    private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS";

    /**
     * The saved playlist's file name and the key set on every playlist this activity builds.
     */
    private static final String FILE_NAME_PLAYLIST = "Audio55641_playlist.json";
    private static final String PLAYLIST_ID = "Audio55641/playlist_1";

    /**
     * Keys in the getPrefs file. The stored value is the enum's name(), read back with valueOf.
     */
    private static final String PLAYLIST_PLAYBACK_ORDER = "PLAYLIST_MODE";
    private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
    //endregion

    //region Members
    int typeId = -1;
    /**
     * Request code and track position kept across the permission dialog and the settings screen;
     * -1 in either means nothing is pending, and every outcome resets both to -1.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Refreshed from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * binding is set when bindService is called, and serviceBound once the connection arrives.
     * onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean binding = false;
    private AudioServiceReceiver audioReceiver;
    private AudioService audioService;
    /**
     * On connection, the service's playlist and this screen's playlist are reconciled, the
     * controls are refreshed, and any pending auto-play request is carried out.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // audioService may be null here if the binder's reference is empty, which is why each
            // step below checks it again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            //Start the blinker if needed
            if ( (audioService != null) && (Audio55641.this.isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) )
            {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a playlist, or with an empty one, is given ours with auto-play
                // turned off, so handing it over does not start playback.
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

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A track requested by the launching intent takes priority over the plain
                // auto-start. Both are cleared so a later reconnect does not restart playback.
                // As in refreshList, playback starts only if the service is stopped, or is paused
                // on another playlist.
                boolean servicePlaylistSet = playlist.matches(audioService.getPlaylist());
                boolean shouldStart = audioService.isStopped() || (audioService.isPaused() && !servicePlaylistSet);
                if (pendingAutoPlayTrack >= 0)
                {
                    if (shouldStart)
                        playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoStart = false;
                }
                else if (autoStart)
                {
                    if (shouldStart)
                        playTrack(0);
                    autoStart = false;
                }
            }

            // Icons are refreshed after a possible adoption, because getRepeatMode and
            // getPlaybackOrder can fall back to the playlist's own values.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; onStart binds again the next time neither flag is set.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    /**
     * On connection, the cache service is pointed at its current file, this activity's cache file
     * is merged in, in that order, and a fresh CacheSyncTask is started.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio55641_cache.dat");

            // A new task is created for each connection, since an AsyncTask instance can execute
            // only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = Audio55641.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each flag controls both whether the context entry is added and whether its selection is
     * acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * True pins the share action to the toolbar; false removes it from the options menu.
     */
    private boolean showShareAction = true;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private CacheListener cacheListener;

    private AudioCacheService cacheService;

    private SeekBar seekBar;
    /**
     * Each run flips the current-time label between visible and invisible. blinkOn starts false,
     * so the first run hides the label and the second shows it again.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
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
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it, such as the
     * track-info results, touch views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service about once per second while it plays. The runnable posts itself again on
     * the seek bar only while the service reports playing, so the chain ends when playback stops
     * and updatePlayerUi starts a new one.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has no position; the label then shows 0:00,
                // and the seek bar clamps the -1 to its minimum.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                //Recurring thread
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Mirrors the text last given to setTitle. It is saved in instance state and compared with the
     * no_track string to decide when a title may be replaced or blanked.
     */
    private String statusText;
    /**
     * True only on a fresh launch that did not come from the notification. The first refreshList
     * or service connection that finds both the playlist and the service consumes it.
     */
    private boolean autoStart;

    private int lastRotation = -1;
    private boolean retaining;

    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh create;
     * -1 means none. Whichever of refreshList or onServiceConnected runs first with a playlist and
     * service plays it and resets it.
     */
    private int pendingAutoPlayTrack = -1;

    //Track Info
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, saved across recreation and applied after the dialog
     * lays out.
     */
    int trackInfoScrollY;
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The fetch task currently running, cancelled from onDestroy or when the progress dialog is
     * cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. It is saved as a parcelable so a recreated activity
     * knows a fetch was in progress.
     */
    AudioItem pendingItem;

    /**
     * Set when startProgressUpdates runs before the options menu exists; onCreateOptionsMenu then
     * starts the spinner.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    /**
     * The refresh action stays in the menu only when this is true, which onCreate sets for
     * expandable playlists.
     */
    private boolean needRefreshAction;

    private boolean playlistExpandable;

    private Playlist playlist;

    private int toolbarSwatch;

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service is bound, this screen has a playlist, and that playlist
        // matches the service's. Most UI updates are gated on it.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    //endregion

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio55641_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private String getSoundTypeName(int type)
    {
        // Maps one of the three RingtoneManager types to its display string; any other value
        // throws IllegalArgumentException, and the callers pass only those three types.
        int nameId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int headerSwatch, int actionbarSwatch)
    {
        // -1 means no header swatch, in which case the controls keep their background. The
        // action-bar swatch goes to applyTheme, which treats -1 the same way.
        if (headerSwatch != -1)
        {
            toolbarSwatch = headerSwatch;
            LinearLayout audioContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (audioContainer != null)
                audioContainer.setBackgroundColor(toolbarSwatch);
        }

        applyTheme(actionbarSwatch);
    }

    private void applyTheme(int primaryColor)
    {
        // With -1, the active color comes from the toolbar theme's primary color. If the theme
        // attribute is missing, activeColor keeps its previous value.
        if (primaryColor == -1)
        {
            int toolbar_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbar_theme));
                activeColor = primaryColor;
            }
        }
        else
            activeColor = primaryColor;

        // The inactive color equals the active one unless a toolbar theme supplies a secondary
        // color derived from it.
        inactiveColor = activeColor;
        int toolbar_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbar_theme), activeColor);

        ImageView imageView;
        if ((imageView = (ImageView) findViewById(R.id.play)) != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        if ((imageView = (ImageView) findViewById(R.id.pause)) != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView;
        if ((textView = (TextView) findViewById(R.id.track_title)) != null)
            textView.setTextColor(activeColor);
        if ((textView = (TextView) findViewById(R.id.time_current)) != null)
            textView.setTextColor(activeColor);
        if ((imageView = (ImageView) findViewById(R.id.prev)) != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        if ((imageView = (ImageView) findViewById(R.id.next)) != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start in the inactive color; updateShuffleIcon and updateRepeatIcon
        // switch them to the active color when their mode is on.
        if ((imageView = (ImageView) findViewById(R.id.indicator_shuffle)) != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        if ((imageView = (ImageView) findViewById(R.id.indicator_repeat)) != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        if ((textView = (TextView) findViewById(R.id.time_total)) != null)
            textView.setTextColor(activeColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by the which argument;
        // dismissing with back or outside the dialog reaches the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettings(int type, int position)
    {
        // The pending pair is stored first so that onActivityResult can resume with the same
        // request once the user returns from the settings screen.
        pendingType = type;
        pendingPosition = position;

        String alertText = getString(R.string.write_settings_permission_request);
        showConfirmDialog(alertText,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user grants this package
                                // permission to modify system settings; the result returns to
                                // onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev378700.app439881"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    private void setSoundWithPermission(int requestCode, int position)
    {
        // Stored so onRequestPermissionsResult can recover the track position, because the
        // permission callback carries only the request code.
        pendingType = requestCode;
        pendingPosition = position;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            // The platform asks for a rationale when the user has already denied the permission
            // once; the dialog explains why before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                String alertText = getString(R.string.file_save_permission_request);
                showConfirmDialog(alertText,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is used as the request code, so
                                        // onRequestPermissionsResult maps the grant back to the
                                        // same sound type.
                                        ActivityCompat.requestPermissions(Audio55641.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            // Returns with the pending pair still set; onRequestPermissionsResult uses it and then
            // clears it.
            return;
        }

        // Map the request code to the ringtone type
        switch (requestCode)
        {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setSoundFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                setSoundFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                setSoundFromTrack(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // On the direct path, where the permission was already held, the pending pair has been
        // used and is cleared here.
        pendingType = -1;
        pendingPosition = -1;
    }

    private void loadPlaylist(long maxAge)
    {
        // Asks the manager to load FILE_NAME_PLAYLIST with the given maximum age in milliseconds:
        // 0 while track info is involved, one day otherwise. The answer comes back as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio55641_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, FILE_NAME_PLAYLIST);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Sets up the controls and list, restores saved state, and then decides between waiting for a
     * manager job already running, loading the saved playlist, or building the playlist directly
     * from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio55641_activity_title);

        MivorioActivity activity = this;

        // The controls are inflated into the stub. NO_ID lets the inflated layout keep its own id
        // instead of taking the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View viewStubLayout = stub.inflate();
            if (viewStubLayout == null)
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

        ImageButton imgButton = (ImageButton) findViewById(R.id.prev);
        if (imgButton != null)
            imgButton.setOnClickListener(this);
        imgButton = (ImageButton) findViewById(R.id.next);
        if (imgButton != null)
            imgButton.setOnClickListener(this);

        imgButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgButton != null)
            imgButton.setOnClickListener(this);
        imgButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imgButton != null)
            imgButton.setOnClickListener(this);

        // The layout must contain the recycler; later methods use recyclerView without checking it
        // for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and used as the fallback title in share text.
        if (typeId == -1)
            typeId = ActivityTitleHelper.getTitleResId(activity);

        boolean gettingTrackInfo;
        if (savedInstanceState != null)
        {
            // The key names here must match those written in onSaveInstanceState. A restored
            // pendingItem also counts as a fetch in progress, which forces a maximum age of 0 when
            // loading below.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status text back into the title view.
            if (statusText != null)
                setTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // The auto-play track is read only on a fresh create, so a rotation does not start the
            // track again.
            if (savedInstanceState == null)
                pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch from the notification sets fromNotification, so autoStart is false and
        // nothing starts on its own.
        autoStart = (savedInstanceState == null) && !fromNotification;

        // If the manager is already loading or expanding, for instance for an instance destroyed
        // by rotation, no second job is started and its result will arrive by broadcast. The flags
        // are recomputed only on a fresh create, and the spinner is shown if an expansion is
        // running.
        boolean isLoadingOrExpanding = Audio55641_PlaylistManager.isLoadingOrExpanding(activity);
        if (isLoadingOrExpanding)
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(activity, R.array.Audio55641_track_types, R.array.Audio55641_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio55641_PlaylistManager.isExpanding(activity))
                startProgressUpdates();
        }
        else
        {
            // With no manager job running, an expandable playlist is loaded asynchronously, while
            // a plain one is built at once from the resource arrays and shown.
            playlistExpandable = Playlist.isExpandable(activity, R.array.Audio55641_track_types, R.array.Audio55641_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : MILLIS_PER_DAY);
            }
            else
            {
                // A directly built playlist needs no manager round trip; onStop saves it only when
                // the playlist is expandable.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
                expander.key = PLAYLIST_ID;
                expander = expander.addTracks(activity, R.array.Audio55641_track_files, R.array.Audio55641_track_titles, R.array.Audio55641_track_descriptions, R.array.Audio55641_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playbackOrder = getPlaybackOrder();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final MivorioActivity finalActivity = activity;
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(finalActivity, adLayout);

        //Save screen orientation to know when it changes
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is recorded when the default display is available.
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Theme colors are used until onToolbarSwatchReady supplies swatch colors.
        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The ad is loaded again into the same layout when the base class signals a delayed ad
        // load.
        super.onDelayedAdLoad();

        final MivorioActivity finalActivity = this;
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(finalActivity, adLayout);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The saved preference wins. getSavedRepeatMode returns OFF by default when the
        // preferences exist, so the fallbacks to the playlist, then the service, then OFF apply
        // only when getPrefs yields null.
        Playlist.RepeatMode mode = getSavedRepeatMode();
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

    private Playlist.PlaybackOrder getPlaybackOrder()
    {
        // Same order as getRepeatMode: the preference first, then the playlist, then the service,
        // then SEQUENTIAL.
        Playlist.PlaybackOrder p = getSavedPlaybackOrder();
        if (p == null)
        {
            if (playlist != null)
                p = playlist.playbackOrder;
            else if (audioService != null)
                p = audioService.getPlaybackOrder();
            else
                p = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return p;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // valueOf throws if the stored string is not a RepeatMode name; setRepeatMode writes
            // the value with name().
            String strMode = prefs.getString(PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(strMode);
        }

        return mode;
    }

    private Playlist.PlaybackOrder getSavedPlaybackOrder()
    {
        Playlist.PlaybackOrder po = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Same round trip for the playback order, written by setPlaybackOrder with name().
            String strPlaybackOrder = prefs.getString(PLAYLIST_PLAYBACK_ORDER, Playlist.PlaybackOrder.SEQUENTIAL.name());
            po = Playlist.PlaybackOrder.valueOf(strPlaybackOrder);
        }

        return po;
    }

    private void restoreListPosition()
    {
        // Uses the activity's own preferences file, separate from getPrefs; with nothing saved,
        // the list scrolls to index 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        int lastVisibleItem = prefs.getInt("listIndex", 0);
        if (layoutManager != null)
            layoutManager.scrollToPosition(lastVisibleItem);
    }

    private void saveListPosition()
    {
        if (layoutManager == null)
            return;

        // Saves the first fully visible row; when no row is fully visible the result is
        // NO_POSITION, which is stored as 0.
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == RecyclerView.NO_POSITION)
            firstVisibleItem = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstVisibleItem);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the value is stored before the activity goes on
                // pausing.
                editor.commit();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The keys must match the reads in onCreate.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while track info is showing;
        // otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            // onSaveInstanceState has already stored pendingItem, so clearing it here does not
            // lose an in-progress fetch for a recreated activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        // Unbinding happens in onStop; here only the reference is dropped.
        audioService = null;

        if (blinker != null)
            blinker.stop();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When pinned, the share action is shown in the toolbar with the share icon; otherwise it
        // is removed from the menu.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // refreshItem must be set before startProgressUpdates, or that call would only set
            // startProgressWhenReady again.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startProgressUpdates();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's own overload, which also takes the inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // This action only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so that it can be restored after the playlist
                // is rebuilt.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio55641");
                handled = true;
                break;
            case R.id.share:
                // Share text priority: the service's now-playing text, with the stream address
                // added for remote items; then the text of the playlist's selected item; then
                // "listening to" with the activity title. Example: now-playing "Song A" of a
                // remote item gives "listening to Song A" followed by its uri.
                String extraStreamNowPlayingText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        extraStreamNowPlayingText = getString(R.string.listening_to, nowPlayingText);

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (extraStreamNowPlayingText.length() > 0)
                            extraStreamNowPlayingText += " ";

                        extraStreamNowPlayingText += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    extraStreamNowPlayingText = getNowPlayingText(selectedItem);
                }

                if (extraStreamNowPlayingText.length() == 0)
                    extraStreamNowPlayingText = getString(R.string.listening_to, ActivityTitleHelper.getTitle(this, typeId));

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, extraStreamNowPlayingText);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items leave handled false, so the item is also passed to the base
                // class.
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    // The stop command is sent as an intent to the service's own class.
                    Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intentStop);
                }
                handled = true;
                break;
            default:
                break;
        }

        // Items this switch did not handle go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // The Activity caches each managed dialog until removeDialog is called. The progress
        // dialog is removed after each fetch, so it is created again every time.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in the field for onPrepareDialog and for saving its
                // scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the item and removes the
                // dialog, so the next request starts fresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeTrackInfoDialogProgress();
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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog. For track info it fills the view; for the progress dialog it
        // starts the fetch.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:

                // The view is filled only while showingTrackInfo is set and the view has been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or missing title shows the track_has_no_title string instead.
                    String dialogTitle = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        dialogTitle = trackInfoTitle;
                    titleText.setText(dialogTitle);
                }

                View heading;
                View line;
                TextView text;

                // Each optional section (artist, album, year, stream status, description) shows or
                // hides its heading, divider and text together, depending on whether its value is
                // non-empty.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after layout, when the text has a
                        // height to scroll through; it is restored only when a description is
                        // shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                return;
            case DIALOG_GETTING_TRACK_INFO:
                // Showing the progress dialog is what starts the fetch for pendingItem.
                updateTrackInfoTask();
                return;
            default:
                return;
        }
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Clearing the task and item marks the fetch as finished; the UI work is posted to the
        // handler so it runs on the thread that created it.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeTrackInfoDialogProgress();

                    String title;
                    // With no info or the empty marker, the dialog shows only the item title and
                    // no stream section. Otherwise the song title from the info follows the item
                    // title after a blank line, and the stream section lists status, listeners,
                    // peak, maximum and bitrate on five lines.
                    if (info == null || info == TrackInfo2.empty())
                    {
                        title = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lineFeed = System.getProperty("line.separator");
                        title = info.getSongTitle().length() > 0 ?
                                item.title + lineFeed + lineFeed + info.getSongTitle() :
                                item.title;
                        String status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = status + lineFeed +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineFeed +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineFeed +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineFeed +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoTitle = title;
                    // Artist, album and year are cleared, so their sections stay hidden; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void updateTrackInfoTask()
    {
        // Chooses a fetcher by item type: a remote task for live streams, AssetInfoTask for
        // bundled assets, LocalInfoTask for other local files. A null pendingItem posts the error
        // runnable instead.
        final AudioItem item = pendingItem;

        if (item == null)
        {
            if (handler != null)
            {
                handler.post(new ShowTrackInfoErrorRunnable(this));
            }

            return;
        }

        if (item.type.isLiveStream())
        {
            // A live stream whose uri equals lastBadHtml skips the network fetch and shows the
            // item with empty info.
            if (isNewBadHtml(item.uri))
            {
                pendingItem = item;

                Callbacks.AudioSelectionListener callback = new AudioDownloadListener(this, item);
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
            }
            else
            {
                //Pass in an empty TrackInfo
                showTrackInfo(item, TrackInfo2.empty());
            }
        }
        else
        {
            pendingItem = item;

            LocalInfoCallback callback = new LocalInfoCallback(this, item);
            if (item.isAsset())
            {
                AssetInfoTask assetTask = new AssetInfoTask(callback);
                trackInfoTask = assetTask;
                try
                {
                    //Asset files include the folder
                    String filePath = item.uri;
                    // Asset paths are relative to the playlist folder. Example: folder "music" and
                    // uri "a.mp3" open "music/a.mp3"; a null or empty folder leaves the uri as it
                    // is.
                    String folder = playlist != null ? playlist.folder : null;
                    if (folder != null && !"".equals(folder))
                        filePath = folder + "/" + filePath;

                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                }
                catch (IOException e)
                {
                    // If the asset cannot be opened, the fetch state is cleared and the item is
                    // shown without extra details.
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingItem = null;

                    if (handler != null)
                    {
                        handler.post(new ShowTrackInfoRunnable(this, item));
                    }
                }
            }
            else
            {
                LocalInfoTask localTask = new LocalInfoTask(callback);
                trackInfoTask = localTask;
                localTask.execute(new String[]{item.uri});
            }
        }
    }

    private void removeTrackInfoDialogProgress()
    {
        // removeDialog discards the cached dialog, so the next showDialog creates it again and
        // runs onPrepareDialog.
        removeDialog(DIALOG_GETTING_TRACK_INFO);
    }

    private boolean isNewBadHtml(String badUrl)
    {
        // True for any non-null url other than lastBadHtml. Example: with lastBadHtml null, every
        // non-null url counts as new; a null url is never new.
        boolean isNewBadHtml = badUrl != null && !badUrl.equals(lastBadHtml);
        return isNewBadHtml;
    }

    private boolean isCachedFilePresent(String path)
    {
        // False whenever the cache service is unbound, the path is empty, or the file does not
        // exist.
        return cacheService != null && path != null && path.length() > 0 && new File(path).exists();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, the radio items matching the current order and repeat mode are
        // checked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                int menuItemId = playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(menuItemId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch (repeatMode)
                {
                    // default shares the OFF branch, so any unlisted mode checks the off item.
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(menuItemId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                // An empty grantResults array, which happens when the request is interrupted,
                // counts as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSoundFromTrack(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSoundFromTrack(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSoundFromTrack(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared whatever the result, so a stale request cannot run later.
        pendingType = -1;
        pendingPosition = -1;
    }

    private boolean canWriteSettings()
    {
        // From API 23 the user must grant write-settings access through the system screen; on
        // earlier versions it is granted with the install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a
        // Wi-Fi-only tablet, reports no phone.
        boolean hasTelephony = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    private static boolean isStorageMounted()
    {
        // Only MEDIA_MOUNTED passes; a read-only mount counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setSoundFromTrack(int position, int type)
    {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and telephony for the ringtone type. The first one that fails shows a toast and
        // stops.
        if (!isStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService does the work; its result broadcasts go to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            // Check if the permission is granted or not.
            if (canWriteSettings())
            {
                // With access granted, the flow continues to the storage-permission step with the
                // stored type and position.
                if (pendingType != -1 && pendingPosition != -1)
                    setSoundWithPermission(pendingType, pendingPosition);
            }
            else
            {
                pendingType = -1;
                pendingPosition = -1;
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
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onStart()
    {
        // Binds both services and registers the four receivers; onStop undoes each of these, and
        // the null and flag checks prevent a second registration or bind.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        //region Bind to the service
        //Must bind service if not bound; otherwise AudioService might not exist
        if (!serviceBound && !binding)
        {
            // binding is set before bindService, so neither a repeated onStart nor playTrack binds
            // again before the connection arrives.
            binding = true;
            Intent service = new Intent("com.mivorio.dev378700.app439881.audio.action.START", null, this, AudioService.class);
            service.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(service, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            // bindService returns true when the bind request was accepted, so the flag is set
            // before the connection callback arrives.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev378700.app439881.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }
        //endregion

        //region Register for broadcast events
        if (cacheReceiver == null)
        {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev378700.app439881.AudioCache.broadcast.STATUS_CHANGE");
            broadcastFilter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DELETED");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, broadcastFilter);
        }
        //Register for audio events
        if (audioReceiver == null)
        {
            // Hook up the receivers
            IntentFilter broadcastFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            broadcastFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            broadcastFilter.addAction(BROADCAST_POSITION_CHANGED);
            broadcastFilter.addAction(BROADCAST_TRACK_CHANGED);
            broadcastFilter.addAction(BROADCAST_ERROR);
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, broadcastFilter);
        }

        if (ringtoneReceiver == null)
        {
            // Hook up the receivers
            IntentFilter broadcastFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
            broadcastFilter.addAction(BROADCAST_ERROR_SETTING_RINGTONE);
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
        }

        if (playlistReceiver == null)
        {
            // Hook up the receivers
            IntentFilter broadcastFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            broadcastFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            broadcastFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastFilter.addAction(BROADCAST_PLAYLIST_ERROR);
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
        }
        //endregion

        updatePlayerUi();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set while a configuration change retains a non-configuration instance; onPause resets
        // it.
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position is saved on every pause so a reload can restore it.
        saveListPosition();

        retaining = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, so the two jobs do not overlap.
        if (playlistExpandable && !Audio55641_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            // The sync task is cancelled before the cache service it reads is unbound.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || binding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            binding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both views are looked up again on next use, in setTitle and updatePlayerUi.
        titleView = null;
        seekBar = null;

        // The spinner is collapsed and the pending request is cleared.
        stopProgressUpdates();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int viewId = v.getId();
        switch (viewId)
        {
            case R.id.play:
                if (audioService != null)
                {
                    // Play hands this screen's playlist to the service and then asks it to play
                    // the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra(EXTRA_TRACK_INDEX, track);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                    startService(playIntent);

                    String event = Audio55641.getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio55641");
                }
                break;
            case R.id.pause:
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // Previous and Next go to the service only when it holds this playlist; otherwise
                // only the selection in the list moves, and nothing plays.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL)
                    setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.RepeatMode nextMode;
                String modeText;
                switch (mode)
                {
                    case OFF:
                        nextMode = Playlist.RepeatMode.ONE_TRACK;
                        modeText = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        nextMode = Playlist.RepeatMode.ALL_TRACKS;
                        modeText = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        nextMode = Playlist.RepeatMode.OFF;
                        modeText = getString(R.string.repeat_is_off);
                        break;
                    default:
                        // An unlisted mode returns without any change.
                        return;
                }
                setRepeatMode(nextMode, modeText);
                break;
            default:
                break;
        }
    }

    private void updatePlayerUi()
    {
        // The seek bar is looked up again because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        boolean playing = (audioService != null && isPlayingThisPlaylist());
        // When the service is not on this playlist, the controls are reset: seek bar disabled at
        // zero, play shown, both times 0:00, the no_track title, and no blinking.
        if (!playing)
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
            // The seek bar maximum is the track duration, in the same units as positions and as
            // the TimeFormatter input.
            seekBar.setMax(audioService.getDuration());

            // The service's text replaces the title only when no title view is known yet, or the
            // title is empty or shows no_track.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTitle(audioService.getNowPlayingText());

            int position = audioService.getCurrentPosition();
            String time;
            if (position != -1)
            {
                seekBar.setProgress(position);
                time = TimeFormatter.format(position);
            }
            else
            {
                seekBar.setProgress(0);
                time = "0:00";
            }
            setCurrentTime(time);

            // The total time also falls back to 0:00 when the duration is -1.
            position = audioService.getDuration();
            if (position != -1)
            {
                time = TimeFormatter.format(position);
            }
            else
            {
                time = "0:00";
            }
            setTotalTime(time);

            // Starts the once-per-second position updates while the service plays.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        }
        else
        {
            seekBar.setProgress(0);
        }
        // The listener is installed again on every call. Only user drags seek the service, and
        // only when it holds this playlist; the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser)
                {
                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Playing is forced to false when the service is not on this playlist, so the play button
        // shows for a foreign session. Exactly one of play and pause is visible afterward.
        if (playing && !isPlayingThisPlaylist())
            playing = false;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTitle(String text)
    {
        // statusText is updated even when the view is missing, so saved state and later
        // comparisons still see the text.
        statusText = text;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(text);
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void stopBlinking()
    {
        // The label is made visible after stopping, so it does not stay hidden if the blink
        // stopped mid-cycle; nothing happens until the label has been looked up.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startProgressUpdates()
    {
        // The refresh action view is expanded as a spinner. Before the menu exists, the request is
        // kept in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopProgressUpdates()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Also clears any request still waiting for the menu.
        startProgressWhenReady = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are re-synced on restart.
        if (!playlistExpandable)
            return;

        AdHelper.reset();

        // After an expansion the playlist is expanded again; after a save it is reloaded with a
        // one-day maximum age. Other statuses leave it as it is.
        PlaylistStatus status = Audio55641_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED)
            expandPlaylist();
        else if (status == PlaylistStatus.SAVED)
            loadPlaylist(MILLIS_PER_DAY);
    }

    private void refreshList()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio55641));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Auto-play is possible only once both the playlist and the service exist;
        // onServiceConnected applies the same rule when the service connects later.
        if (playlist == null || audioService == null)
            return;

        if (pendingAutoPlayTrack >= 0)
        {
            boolean shouldStart = false;
            boolean servicePlaylistSet = playlist.matches(audioService.getPlaylist());
            // Playback starts only if the service is stopped, or paused on a different playlist.
            // Example: paused on this playlist means the user's pause is kept and nothing
            // restarts.
            if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistSet))
            {
                shouldStart = true;
            }

            if (shouldStart)
            {
                playTrack(pendingAutoPlayTrack);
            }
            // The request is used up even when playback did not start.
            pendingAutoPlayTrack = -1;
        }
        else
        {
            if (!autoStart)
                return;

            boolean shouldStart = false;
            boolean servicePlaylistSet = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistSet))
            {
                shouldStart = true;
            }

            if (shouldStart)
            {
                playTrack(0);
            }
        }
        // Also clears autoStart after a pending-track request, so a later call does not start
        // track 0.
        autoStart = false;
    }

    private SharedPreferences getPrefs()
    {
        // Shared preferences file holding the repeat and order preferences.
        return getSharedPreferences("com.mivorio.dev378700.app439881.AudioActivity", Context.MODE_PRIVATE);
    }

    private void updateModeIcons()
    {
        // Icons show the resolved settings, preference first.
        updateShuffleIcon(getPlaybackOrder());
        updateRepeatIcon(getRepeatMode());
    }

    private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String toastMessage)
    {
        // Applies the order to this screen's playlist, reshuffling it when shuffle is chosen.
        if (playlist != null)
        {
            playlist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.playbackOrder = playbackOrder;
            // The service's playlist is reshuffled only if its order differs from ours. Example:
            // when the service holds the same instance just shuffled above, hasSameOrder is true
            // and it is not shuffled a second time.
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(playbackOrder);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String strPlaybackOrder = playbackOrder.name();
                // The new order is persisted so it becomes the preferred value read by
                // getPlaybackOrder.
                editor.putString(PLAYLIST_PLAYBACK_ORDER, strPlaybackOrder);
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIcon(Playlist.PlaybackOrder playbackOrder)
    {
        // SEQUENTIAL resets the shuffle drawable in the inactive color; SHUFFLE keeps the current
        // drawable and tints it with the active color.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null)
        {
            return;
        }

        int color;
        switch (playbackOrder)
        {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // The mode goes to the service and to this screen's playlist, and is persisted so
        // getRepeatMode returns it first.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String strRepeatMode = repeatMode.name();
                editor.putString(PLAYLIST_REPEAT_MODE, strRepeatMode);
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
        // drawable, active only for ALL_TRACKS. The final setColorFilter decides the tint.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null)
        {
            return;
        }

        int color;
        switch (repeatMode)
        {
            default:
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
        }

        repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }


    /**
     * Example: title "Song", album "Album", artist "Artist", url "u" gives "Song (Album, Artist)
     * u", formatted with listening_to. Without a title, only the url is used. An empty label is
     * returned as "" without listening_to.
     */
    private String getNowPlayingText(AudioItem currentItem)
    {
        String title = "";
        if (currentItem != null)
        {
            String currentTitle = currentItem.title;
            if (currentTitle != null && currentTitle.length() > 0)
            {
                title = currentTitle;

                boolean haveAlbum = currentItem.album != null && currentItem.album.length() > 0;
                boolean haveArtist = currentItem.artist != null && currentItem.artist.length() > 0;
                boolean haveYear = currentItem.year != null && currentItem.year.length() > 0;

                // Details are joined with ", " in album, artist, year order inside parentheses.
                // Example: only artist "Artist" and year "2001" give "Song (Artist, 2001)".
                if (haveAlbum || haveArtist || haveYear)
                {
                    title += " (";

                    if (haveAlbum)
                    {
                        title += currentItem.album;
                        if (haveArtist)
                        {
                            title += ", " + currentItem.artist;
                        }
                        if (haveYear)
                        {
                            title += ", " + currentItem.year;
                        }
                    }
                    else
                    {
                        if (haveArtist)
                        {
                            title += currentItem.artist;
                            if (haveYear)
                            {
                                title += ", " + currentItem.year;
                            }
                        }
                        else if (haveYear)
                        {
                            title += currentItem.year;
                        }
                    }

                    title += ")";
                }

                // Remote items also get their address appended after a space.
                if (currentItem.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += currentItem.uri;
                }
            }
            else
            {
                // Without a title, the address alone becomes the label, so it is not appended
                // twice.
                String urlText = currentItem.uri;
                if (urlText != null && urlText.length() > 0)
                {
                    title = currentItem.uri;
                }
            }
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    private void showToast(String text)
    {
        if (text == null || text.length() == 0)
            return;

        // A single Toast is reused, so rapid toggles replace its text instead of queuing several
        // toasts.
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    private void savePlaylist()
    {
        // The playlist goes to the manager through its static setLoadedPlaylist before the service
        // starts; the intent carries only the file name.
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio55641_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, FILE_NAME_PLAYLIST);
        Audio55641_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    private void expandPlaylist()
    {
        // The intent is built on the application context.
        Intent expandIntent = new Intent(ACTION_EXPAND, null, this.getApplicationContext(), Audio55641_PlaylistManager.class);

        // Seeds the manager with a playlist that carries the key, order, repeat mode and owner but
        // no tracks; the manager builds the tracks from the resource array ids passed below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_ID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = getPlaybackOrder();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio55641_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55641_track_files);
        expandIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55641_track_titles);
        expandIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55641_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55641_track_types);

        expandIntent.putExtra(EXTRA_FILENAME, FILE_NAME_PLAYLIST);
        // The manager is asked to save after expanding, which is why the EXPANDED broadcast does
        // not save again.
        expandIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // The spinner runs until an EXPANDED or ERROR_EXPANDING broadcast stops it.
        startProgressUpdates();
    }

    private void syncPlaylist(Audio55641 activity, Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist. If the service holds a playlist that
        // does not match the new one, it returns before touching the service.
        if (activity.audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = activity.audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.verifyState();

            // Callers assign playlist before calling, so activity.playlist is usually newPlaylist
            // itself; the index is recomputed only when the service's playlist is a different
            // object.
            if (!servicePlaylist.isIdenticalTo(activity.playlist))
            {
                if (!servicePlaylist.matches(newPlaylist))
                    return;

                //Newly loaded playlist is the same as service; keep playlist up to date
                int currentIndex = servicePlaylist.getCurrentIndex();
                // The index is recomputed when the service has no current index, or its item at
                // that index is not the one it is playing. The item is searched first as an item,
                // then by its uri. Example: the item moved to position 4 in the reloaded list, so
                // the index becomes 4.
                if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), activity.audioService.getCurrentItem()))
                {
                    AudioItem currentItem = activity.audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        currentIndex = newPlaylist.indexOf(currentItem);
                        if (currentIndex == -1)
                            currentIndex = newPlaylist.indexOf(currentItem.uri);
                    }
                    else
                    {
                        currentIndex = -1;
                    }
                }

                // An index of -1 or out of range leaves the new playlist's own index unchanged.
                if (newPlaylist.isValidIndex(currentIndex))
                    newPlaylist.setCurrentIndex(currentIndex);
            }

            // The service's playback state is copied so the new playlist reports the same state.
            newPlaylist.playerState = activity.audioService.getPlaybackState();
        }

        activity.audioService.setPlaylist(newPlaylist);
        activity.audioService.startPosition = 0;
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as NO_POSITION from a row being removed, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        String event = Audio55641.getEventName();
        String activityTitle = getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio55641");
    }

    private void playTrack(int position)
    {
        // The current index is set first, so it moves even if the method returns early for lack of
        // a service.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item == null || audioService == null)
            return;

        //Synchronize the playlists; that way adapter changes will show up even when not loading.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra(EXTRA_TRACK_INDEX, position);

        startService(playIntent);

        // titleView is cleared so setTitle looks the view up again.
        titleView = null;

        if (!serviceBound)
        {
            //Must bind service if not bound; otherwise AudioService might not exist
            binding = true;
            // If the service is not bound yet, the play intent itself is used to bind, and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        }
        else
        {
            updatePlayerUi();
        }
    }

    //Context menu
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        // Each entry uses its action as the group id and the track position as the item id, which
        // is how onContextItemSelected finds the track.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(CONTEXT_MENU_ORDER_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        // Ringtone is offered only on devices with telephony, matching the check in
        // setSoundFromTrack.
        if (ringtoneEnabled && hasTelephony())
        {
            contextMenu.add(CONTEXT_MENU_ORDER_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            contextMenu.add(CONTEXT_MENU_ORDER_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            contextMenu.add(CONTEXT_MENU_ORDER_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            contextMenu.add(CONTEXT_MENU_ORDER_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int index = menuItem.getItemId();
        // Menu items with id -1 did not come from this menu and go straight to the base class.
        if (index == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId())
        {
            case CONTEXT_MENU_ORDER_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        // The item is stored and the progress dialog shown; onPrepareDialog then
                        // starts the fetch.
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case CONTEXT_MENU_ORDER_RINGTONE:
                if (!ringtoneEnabled)
                    break;
                // Write-settings access is checked first; storage permission is handled afterward,
                // inside setSoundWithPermission.
                if (canWriteSettings())
                    setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                else
                    requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                break;
            case CONTEXT_MENU_ORDER_NOTIFICATION_SOUND:
                if (!notificationEnabled)
                    break;
                if (canWriteSettings())
                    setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, index);
                else
                    requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, index);
                break;
            case CONTEXT_MENU_ORDER_ALARM_SOUND:
                if (!alarmEnabled)
                    break;
                if (canWriteSettings())
                    setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, index);
                else
                    requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, index);
                break;
            case CONTEXT_MENU_ORDER_SHARE:
            {
                if (!shareEnabled)
                    break;
                Intent intent = null;
                if (playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }

                AudioItem item = playlist.getItem(index);
                if (item == null)
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    break;
                }

                String extraStreamNowPlayingText;
                // The track's own text is shared; if it is empty, "listening to" with the activity
                // title is used instead.
                String text = getNowPlayingText(item);
                if (text.length() != 0)
                    extraStreamNowPlayingText = text;
                else
                    extraStreamNowPlayingText = getString(R.string.listening_to, ActivityTitleHelper.getTitle(this, typeId));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extraStreamNowPlayingText);

                if (intent != null)
                    startActivity(intent);

                break;
            }
            case CONTEXT_MENU_ORDER_DOWNLOAD_THEN_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null
                            && item.isDownloadable()
                            && !item.type.isLiveStream())
                    {
                        // Two separate request codes are used, so the load PendingIntent and the
                        // play PendingIntent do not match and replace each other.
                        int randomRequestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;

                        String title = item.title;

                        // The play intent carries the playlist id, the manager's action prefix,
                        // the title and a PendingIntent that reloads the saved playlist file, all
                        // for use after the download.
                        Intent playIntent = new Intent("com.mivorio.dev378700.app439881.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_MANAGER_PREFIX", Audio55641_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev378700.app439881.extra.TITLE", title);

                        Intent serviceLoadIntent = Audio55641_PlaylistManager.createLoadIntent(this, FILE_NAME_PLAYLIST);

                        final int requestCode = RequestCodes.next();
                        final PendingIntent loadIntent = PendingIntent.getService(this, requestCode, serviceLoadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                        PendingIntent playAfterDownloadIntent = PendingIntent.getService(this, randomRequestCode, playIntent, 0);
                        if (playAfterDownloadIntent != null)
                        {
                            // With the cache service bound, the download is requested directly;
                            // otherwise the request travels as an ACTION_CACHE_DOWNLOAD intent
                            // with auto-play enabled.
                            if (cacheService != null)
                            {
                                cacheService.download(item.uri, false, true, playAfterDownloadIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, item.uri);
                                cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY_INTENT", playAfterDownloadIntent);
                                startService(cacheIntent);
                            }

                            String event = Audio55641.getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio55641");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_ORDER_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null
                            && item.isDownloadable()
                            && !item.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            // A plain download with no auto-play; the same bound or intent
                            // fallback applies.
                            cacheService.downloadFile(item.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(EXTRA_FROM_URI, item.uri);
                            cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_ORDER_CANCEL_DOWNLOAD:
            {
                // Cancelling requires the bound cache service; there is no intent fallback.
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                        cacheService.cancelDownload(item.uri);
                }
                break;
            }
            case CONTEXT_MENU_ORDER_PLAY:
            case CONTEXT_MENU_ORDER_RESUME:
            {
                // Play and Resume both go through playTrack.
                playTrack(index);
                String event = Audio55641.getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio55641");
                break;
            }
            case CONTEXT_MENU_ORDER_PAUSE:
            {
                if (audioService != null && playlist != null)
                {
                    // Pause acts only when this row is the current track of the playlist the
                    // service holds.
                    boolean oursIsPlaying = (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index));

                    if (oursIsPlaying)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_ORDER_STOP:
            {
                if (audioService != null && playlist != null)
                {
                    // Stop uses the same rule as Pause.
                    boolean oursIsPlaying = (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index));

                    if (oursIsPlaying)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_ORDER_PLAY_FROM_BEGINNING:
            {
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;
                    boolean oursIsPlaying = (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index));

                    // For the playing row the service seeks to 0 and the saved progress is reset;
                    // for other rows only the saved progress is reset, and this needs the cache
                    // service.
                    if (oursIsPlaying)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        updated = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case CONTEXT_MENU_ORDER_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        // The cached copy is deleted directly or, with no bound cache service,
                        // through a DELETE intent.
                        if (cacheService != null)
                        {
                            cacheService.deleteCached(item.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(EXTRA_FROM_URI, item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group returns true, including those that did nothing because their feature
        // flag was off.
        return true;
    }
}
