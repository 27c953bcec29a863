/*
 * Drives an audio player screen: a track list built from resource arrays, or from a saved,
 * expandable playlist file, plus play, pause, seek, shuffle and repeat controls. Playback runs in
 * AudioService. The activity binds it in onStart, drives it with intents, and learns its state
 * from local broadcasts handled by AudioServiceReceiver. Audio55660_PlaylistManager loads, expands
 * and saves the playlist, and its broadcasts replace the shown list and keep it in step with the
 * service's copy. AudioCacheService handles downloads, and CacheSyncTask reconciles its records
 * with the files on disk and with the current playback.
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
import android.support.v7.widget.RecyclerView.Adapter;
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

import com.mivorio.dev378700.app439881.AudioService.PlaybackState;
import com.mivorio.dev378700.app439881.CacheItem.CacheState;
import com.mivorio.dev378700.app439881.Playlist.AdvanceReason;
import com.mivorio.dev378700.app439881.Playlist.ExpandMode;
import com.mivorio.dev378700.app439881.Playlist.PlaybackOrder;
import com.mivorio.dev378700.app439881.Playlist.PlaylistExpander;
import com.mivorio.dev378700.app439881.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own button click listener and also the adapter's row-click and row
 * context-menu listener. Row taps therefore arrive in onItemClick and row menus in
 * onCreateItemContextMenu.
 */
public class Audio55660 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * Static and shared by every instance. isParentReachable asks it whether the parent screen can
     * be reached, passing the string "material".
     */
    private static MivorioActivity.ParentChecker compatHelper = new MivorioActivity.ParentChecker();
    /**
     * Background color taken from the toolbar swatch and also applied to the music control bar. It
     * is set only when onToolbarSwatchReady receives a value other than -1.
     */
    private int toolbarColor;
    /**
     * -1 means not set yet. onCreate fills it from ActivityTitleHelper.getTitleResId, and both
     * share fallbacks pass it to ActivityTitleHelper.getTitle to produce the screen title.
     */
    int accentColor = -1;

    /**
     * Created with the activity on the main thread. Runnables posted by onPrepareDialog and
     * showTrackInfo therefore run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Context-menu action that is waiting on a permission: 1 ringtone, 2 notification sound, 3
     * alarm sound, -1 none. The same number is used as the runtime-permission request code, so
     * onRequestPermissionsResult can map the answer back to the action.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position for the waiting action, or -1 when none. Once a permission is granted it
     * is passed to setAsRingtone.
     */
    private int pendingPermissionArg = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private ServiceConnection audioConnection;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindPending is set as soon as
     * bindService is called, so onStart does not bind twice before the connection arrives, and
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * These feature switches start as true and nothing in this class changes them. The context and
     * options menus read them, and the ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The refresh action item. It is held only when onCreateOptionsMenu finds refreshNeeded true
     * and is null otherwise; while it is null, showRefreshAction and hideRefreshAction only update
     * progressActive.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the menu item existed.
     * onCreateOptionsMenu replays it, and showRefreshAction clears it once the progress is
     * actually shown. It is saved in the instance state so the request survives recreation.
     */
    private boolean progressActive;
    /**
     * True for expandable playlists. It keeps the refresh item in the options menu, and it is
     * saved and restored with the instance state.
     */
    private boolean refreshNeeded;
    private ImageButton playButton, pauseButton;
    private TextView totalTimeView, currentTimeView, trackTitleView;
    private SeekBar seekBar;
    /**
     * Visibility to apply on the next blink tick. The runnable below flips it after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Blinker runs this runnable while playback is paused, toggling the current-time label between
     * visible and invisible. stopBlinking halts it and makes the label visible again.
     */
    private Blinker blinkHelper = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and time label. While the service is still
     * playing it reposts itself one second later, so the polling ends by itself once playback
     * pauses or stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position. That value still
                    // goes to the seek bar, while the label shows 0:00.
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

                    if (audioService.isPlaying())
                    {
                        // This tick reads the seekBar field. After onStop nulls that field, the
                        // next tick does nothing and does not repost, so the polling loop ends.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Display rotation captured at the end of onCreate. It stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. It is consumed by refreshList or by onServiceConnected, whichever first finds
     * both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, and it is
     * saved as StatusText so the title survives recreation.
     */
    private String statusText;
    /**
     * Tint for active controls. applyThemeColors replaces this initial value when it receives a
     * color or can resolve the toolbar theme.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while they are off. applyThemeColors derives it
     * from the theme's secondary color for activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * True on a fresh start that did not come from a notification. It asks for track 0 to play
     * once the playlist and the service are both ready, unless autoPlayTrack names a specific
     * track.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * Whether the track arrays describe a playlist that the manager must expand and save to a
     * file, rather than one built straight from resources in onCreate.
     */
    private boolean playlistExpandable;
    protected LinearLayoutManager layoutManager;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * All four receivers are registered with this local manager, so they only see broadcasts sent
     * inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Callbacks for AudioCacheService. The same object is created once and passed to every
     * bindService and unbindService call.
     */
    private CacheServiceConnection cacheConnection = new CacheServiceConnection();
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioCacheService audioCacheService;
    private CacheListener cacheReadyItem;
    /**
     * Set from the return value of bindService in onStart, so it is true as soon as the bind is
     * requested, not only after the connection arrives.
     */
    private boolean cacheServiceBound;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // TrackInfo dialog:
    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) is open. Its OK and cancel handlers clear it, and it
     * is saved so a recreated activity can refill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Text shown in the track info dialog. For each field that is null or empty, onPrepareDialog
     * hides the whole row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's description. onSaveInstanceState saves it, and onPrepareDialog
     * reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * Parcelable so that a recreated activity marks the fetch as still in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task. Cancelling the progress dialog cancels it, and so does onDestroy.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * URI of a stream whose info fetch produced HTML that could not be used; onPrepareDialog skips
     * the network fetch for that same URI. Being volatile, a write from another thread is visible
     * to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * The audio connection is built here so that one object is passed to both bindService and
     * unbindService, which need the same connection to pair the calls.
     */
    public Audio55660()
    {
        audioConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // Every later step checks audioService for null before using it, so a binder whose
                // reference yields null leaves the service unused.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;

                // Refreshing first makes the controls show whatever the service is already doing
                // before the playlist is pushed into it.
                refreshPlaybackUi();

                if (audioService != null && isPlayingThisPlaylist())
                {
                    PlaybackState state = audioService.getPlaybackState();
                    if (state == PlaybackState.Paused)
                    {
                        if (blinkHelper != null) blinkHelper.start();
                    }
                }

                // Push playlist into service:
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service takes this activity's playlist. A service list that matches
                    // is adopted instead, because that instance holds the current index and player
                    // state, and the adapter is switched to it.
                    if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.matches(servicePlaylist))
                    {
                        // Use the service playlist, which has the current
                        // playlist state:
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Make sure list is using the restored playlist
                        // instance:
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }

                    // canAutoPlay allows the launch request only while the service is stopped, or
                    // is paused on a different playlist, so ongoing playback is not replaced.
                    // Example: a service paused on this same playlist gives canAutoPlay false, and
                    // the pending request is dropped.
                    boolean isSame = playlist.matches(audioService.getPlaylist());
                    boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isSame);
                    // A specific track takes precedence over the generic request for track 0. Both
                    // flags are cleared even when nothing plays, so each request fires at most
                    // once.
                    if (autoPlayTrack >= 0)
                    {
                        if (canAutoPlay) playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        if (canAutoPlay) playTrack(0);
                        autoPlayPending = false;
                    }
                }

                // Refresh button state to match the playlist:
                PlaybackOrder order = resolveShuffleMode();
                updateShuffleIndicator(order);
                RepeatMode repeatMode = resolveRepeatMode();
                updateRepeatIndicator(repeatMode);
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Only the flag is cleared. audioService keeps its old reference until the next
                // connection or onDestroy.
                serviceBound = false;
            }
        };
    }

    /**
     * When connected, it points the cache at its working file, merges this screen's own cache file
     * into it, then starts CacheSyncTask to reconcile the records with the shown playlist.
     */
    private class CacheServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio55660_cache.dat");

            // The activity field must be set before execute, because doInBackground reaches the
            // cache service, the playlist and the audio service through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio55660.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheReadyItem = null;
        }
    }

    /**
     * Row tap. Negative positions, such as RecyclerView.NO_POSITION, are ignored. Otherwise the
     * track plays through playTrack and a Play event is logged.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio55660");
    }

    /**
     * Builds a row's menu. The group id selects the action and the item id carries the row
     * position, which onContextItemSelected reads back. Example: a long press on row 3 with a
     * valid item adds (6, 3) for track info and, on a phone, (1, 3) for ringtone. A missing item
     * gets the generic header and no info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (ringtoneEnabled && hasTelephony())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio55660_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return compatHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes from the system write-settings screen opened by requestWriteSettings.
     * If writing is now allowed and an action is waiting, the flow moves on to the
     * storage-permission step; if not, the waiting action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    if (pendingPermissionType != -1 && pendingPermissionArg != -1)
                    {
                        // Continue saving file:
                        setAsWithPermission(pendingPermissionType, pendingPermissionArg);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionArg = -1;
                }
                break;
            }
        }

        // Every result, including 50, is also passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id. Play, pause and stop are sent to AudioService
     * as intents. Prev and next go through the service only when it plays this playlist and
     * otherwise move the selection locally.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) return;

        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play first hands the shown playlist to the service, so the track index sent
                // below refers to this list. With no playlist the index sent is 0.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", playlist != null ?
                    playlist.getCurrentIndex() : 0);
                // Player type 0 is the same value that onStart and the download play intent send.
                serviceIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio55660");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // Only a service playing this playlist changes track. Otherwise the list's own current
            // index moves and the rows are redrawn to show the new selection, without starting
            // playback.
            if (isPlayingThisPlaylist())
            {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null)
            {
                playlist.advance(AdvanceReason.MANUAL);
                Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between the two orders. Any order other than SEQUENTIAL counts as on, so the
            // toggle turns it off.
            PlaybackOrder order = resolveShuffleMode();
            if (order == PlaybackOrder.SEQUENTIAL)
            {
                setShuffleMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
            RepeatMode mode = resolveRepeatMode();
            switch (mode)
            {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id is the row position set when the menu was built, and the group id picks the
     * action. Groups 1 to 3 first need permission to write settings on API 23 and up, then storage
     * permission. Each handled group returns true, and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        // NO_POSITION is -1, so an item with that id is passed to the base class instead of being
        // treated as a row action.
        if (position == RecyclerView.NO_POSITION) return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsWithPermission(1, position);
                    }
                    else
                        requestWriteSettings(1, position);
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsWithPermission(2, position);
                    }
                    else requestWriteSettings(2, position);
                }
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsWithPermission(3, position);
                    }
                    else requestWriteSettings(3, position);
                }
                break;
            case 4:
                if (shareEnabled)
                {
                    // errorResId stays 0 when the share intent is built. A non-zero value names
                    // the toast shown instead.
                    int errorResId = 0;
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null)
                        {
                            // buildTrackLabel already returns a formatted listening_to message, or
                            // an empty string when the item has neither title nor URI. In that
                            // case the screen title is shared.
                            String message = buildTrackLabel(shareItem);
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to,
                                    ActivityTitleHelper.getTitle(this, accentColor));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else errorResId = R.string.error_could_not_get_selected_item;
                    }
                    else errorResId = R.string.error_no_playlist;

                    if (errorResId != 0) Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    if (sendIntent != null) startActivity(sendIntent);
                }
                break;
            // Opens the progress dialog. onPrepareDialog then starts the info task for
            // pendingTrackItem.
            case 6:
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                    {
                        pendingTrackItem = item2;
                        showDialog(3);
                    }
                }
                break;
            // Download, then play when done. Live streams and items that are not downloadable are
            // skipped without a message.
            case 11:
                if (playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isDownloadable() &&
                        !downloadItem.type.isLiveStream())
                    {
                        // Create pending intents and start download:
                        int requestCode = RequestCodes.next();
                        int flags = 0;

                        Playlist saved = playlist;
                        String title = downloadItem.title;

						// Set up intent to start download and play when complete:
                        Intent playIntent = new Intent("com.mivorio.dev378700.app439881.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                        // The playlist id is added only when a playlist exists. Index, player
                        // type, manager prefix and any non-empty title are always attached.
                        if (saved != null)
                        {
                            playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_ID", saved.id);
                        }
                        playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio55660_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev378700.app439881.extra.TITLE", title);
                        }

						// Create intent to load playlist when offline:
                        Intent loadIntent = Audio55660_PlaylistManager.createLoadIntent(
                            this, "Audio55660_playlist.json");
                        // The load intent is wrapped as a service PendingIntent and nested in the
                        // play intent as an extra, next to the JSON file name it names.
                        PendingIntent loadService = PendingIntent.getService(this,
                            RequestCodes.next(), loadIntent, flags);
                        playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_LOAD_INTENT", loadService);

                        PendingIntent playService = PendingIntent.getService(this, requestCode, playIntent, flags);
                        // A bound cache service receives the PendingIntent directly. Otherwise a
                        // DOWNLOAD intent starts the service with AUTOPLAY true and the same
                        // PendingIntent.
                        if (playService != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(downloadItem.uri, false, true, playService);
                            }
                            else
                            {
								// Start AudioCacheService and have it play the
								// file:
                                Intent cacheIntent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", downloadItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY_INTENT", playService);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio55660");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only. The checks match group 11, but AUTOPLAY is false and no PendingIntent
            // is passed.
            case 12:
                if (playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isDownloadable() &&
                        !downloadItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(downloadItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", downloadItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service. Without one the selection does nothing but
            // still counts as handled.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null)
                    {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            // Both groups play the row's track and log a Play event.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio55660");
                break;
            // Pause acts only when the service plays this playlist and the row is its current
            // track. Any other row leaves playback alone.
            case 16:
            {
                if (audioService != null && playlist != null)
                {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    if (isCurrent)
                    {
                        // Pause if playing
                        boolean isPlayingIndex = playlist.isCurrentIndex(position);
                        if (!isPlayingIndex) break;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            case 17:
            {
                if (audioService != null && playlist != null)
                {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    if (isCurrent)
                    {
                        // Stop if playing
                        boolean isPlayingIndex = playlist.isCurrentIndex(position);
                        if (!isPlayingIndex) break;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            // Rewind. The current track of the service's playlist is sought to 0 and its saved
            // progress reset. Any other row only has its cached progress reset, which needs the
            // cache service. The list is redrawn only if something changed.
            case 18:
            {
                boolean updateList = false;
                if (audioService != null && playlist != null)
                {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    if (isCurrent)
                    {
                        // Rewind to the start
                        boolean isPlayingIndex = playlist.isCurrentIndex(position);
                        if (isPlayingIndex)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            updateList = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(
                                playlist.getUri(position), 0);
                            updateList = true;
                        }
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(
                            playlist.getUri(position), 0);
                        updateList = true;
                    }

                    if (updateList)
                    {
                        Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached copy, directly when the cache service is bound, or else by
            // starting it with a DELETE intent.
            case 19:
                if (playlist != null)
                {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(deleteItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", deleteItem.uri);
                            startService(cacheIntent);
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
     * Sets up the views, restores dialog and title state, reads the launch intent's autoplay
     * hints, then asks the playlist manager to load the playlist or builds it from resources. For
     * expandable lists the playlist therefore arrives later, through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio55660_activity_title);

        // The control bar comes from a ViewStub. NO_ID keeps the inflated layout's own id, and the
        // stub is hidden when inflation yields no view.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // updatePlayPauseButtons also looks these buttons up lazily, so both paths share the same
        // fields.
        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The recycler is used here and in later methods without a null check, so the layout must
        // contain it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) accentColor = ActivityTitleHelper.getTitleResId(this);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // A saved showing flag, or a saved pending item, marks track info as in progress.
            // Below, this changes the maxAge passed to loadPlaylist from one day to 0.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The key spellings here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also refills statusText.
            if (statusText != null) setTrackTitle(statusText);

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack is honored only on first creation, so a rotation does not replay it.
            if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from a notification, or any recreation, leaves autoPlayPending false, so
        // nothing starts by itself.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Load or build the playlist unless the playlist manager is already
        // loading it:
        if (!Audio55660_PlaylistManager.isLoading(this))
        {
            // Skipping this block while the manager is already loading avoids a second request;
            // the manager's broadcast delivers the playlist instead.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio55660_track_types, R.array.Audio55660_track_files);

            // Expandable playlists are loaded from the saved file:
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Example: a normal start gives 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, as
                // the maximum file age. While track info is in progress the value is 0.
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                // Tracks that are not expandable become a playlist at once from the four arrays,
                // using the stored shuffle and repeat modes, and are shown right away.
                PlaylistExpander builder = new PlaylistExpander(this);
                // expandPlaylist sets the same key on its builder.
                builder.key = "Audio55660/playlist_18";
                PlaylistExpander tracks = builder.addTracks(this, R.array.Audio55660_track_files,
                    R.array.Audio55660_track_titles,
                    R.array.Audio55660_track_descriptions,
                    R.array.Audio55660_track_types);
                tracks.expandMode = ExpandMode.AUTOMATIC;
                tracks.playbackOrder = resolveShuffleMode();
                tracks.repeatMode = resolveRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        }
        else
        {
            // On recreation the saved expandable and refresh flags are kept. Only a fresh start
            // recomputes them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio55660_track_types, R.array.Audio55660_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio55660_PlaylistManager.isExpanding(this))
            {
                // While the manager is still expanding, refresh progress is requested. If the menu
                // does not exist yet, progressActive holds the request until it does.
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads:
        final LinearLayout ll = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, ll);

        // Remember the display rotation:
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 makes applyThemeColors take the toolbar theme's primary color.
        applyThemeColors(-1);
    }

    /**
     * Id 2 is the track info dialog and id 3 the progress dialog shown while the info loads. The
     * info view is inflated here and kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog, so a later showDialog(3)
                // builds a fresh one. With no task, the cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingInfoTask != null)
                        {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share is placed in the action bar with its icon. The refresh item stays only for expandable
     * playlists, and a progress request made before the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        final LinearLayout ll = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, ll);
    }

    /**
     * Cancels any info task and stops the blinker so neither acts on this activity after it is
     * destroyed, then drops the service reference.
     */
    @Override
    public void onDestroy()
    {
        if (pendingInfoTask != null)
        {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkHelper != null) blinkHelper.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * handled is set per item. Items left unhandled, including the two shuffle entries, are also
     * passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
            {
                // Save list position so that when activity is recreated it
                // can be restored:
                saveListPosition();

                // Start expanding playlist:
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio55660");

                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Prefers the service's now-playing text, skipping the no_track text, and appends the
            // URI of a remote item. Example: the text "Song" with a remote URI gives the
            // listening_to message, a space, then the URI. Without a service track the playlist's
            // current item is used, and if that is still empty the screen title.
            case R.id.share:
            {
                String message = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (message.length() > 0) message += " ";
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = buildTrackLabel(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, ActivityTitleHelper.getTitle(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(serviceIntent);
                }
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here keeps the scroll position even if the process is killed before onStop.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it copies the saved fields into the
     * dialog. For id 3 it picks and starts the info task for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Without showingTrackInfo or an inflated view, the dialog keeps the content it had.
            if (!showingTrackInfo || trackInfoView == null) return;

            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null)
            {
                title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View header = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional field controls its heading, divider and text together, so an empty
            // artist hides all three.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (artist != null)
                {
                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (artist != null) artist.setVisibility(View.GONE);
            }

            header = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (album != null)
                {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (album != null) album.setVisibility(View.GONE);
            }

            header = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (year != null)
                {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (year != null) year.setVisibility(View.GONE);
            }

            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView status = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (status != null)
                {
                    status.setText(trackInfoShoutcast);
                    status.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (status != null) status.setVisibility(View.GONE);
            }

            header = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (description != null)
                {
                    description.setText(trackInfoDescription);
                    description.setVisibility(View.VISIBLE);

                    // Restore scroll position of description:
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted so the scroll happens after the dialog has laid out its text;
                        // before that the scroll range may not yet cover the saved offset.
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
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (description != null) description.setVisibility(View.GONE);
            }
        }
        else if (id == 3)
        {
            // There are three sources. Live streams query their server, assets are read from the
            // app's asset files, and any other item is read from its local path. Each task reports
            // through a callback tied to this activity and the item.
            AudioItem item = pendingTrackItem;
            if (item == null)
            {
                if (handler != null)
                {
                    // No track to get info for; hide progress dialog:
                    handler.post(new Audio55660TrackInfoErrorRunnable(this));
                }
            }
            else if (item.type.isLiveStream())
            {
                // isNewBadHtml is false for a null URI or for the URI that last produced unusable
                // HTML. In that case no fetch starts and the dialog opens with what the item
                // already holds.
                if (isNewBadHtml(item.uri))
                {
                    // Try to determine bitrate and status of
                    // the stream:
                    pendingTrackItem = item;
                    // The listener hands the stream's status to showTrackInfo.
                    Callbacks.AudioSelectionListener cb = new Audio55660TrackInfoListener(this, item);
                    RemoteInfoTask infoTask = new RemoteInfoTask(cb);
                    pendingInfoTask = infoTask;
                    infoTask.execute(new String[]{item.uri});
                }
                else
                {
                    // Don't try to get track info again if it has produced HTML
                    // that cannot be handled:
                    if (handler != null) handler.post(new Audio55660ShowTrackInfoRunnable(this, item));
                }
            }
            else
            {
                // Track info task needs a listener to be notified when
                // TrackInfo object is ready to be displayed:
                pendingTrackItem = item;
                // For files, the callback opens the dialog with the tags read.
                TrackInfoCallback cb = new Audio55660TrackInfoCallback(this, item);

                AudioItem track = item;
                boolean isAsset = track.isAsset();
                if (isAsset)
                {
                    AssetInfoTask assetTask = new AssetInfoTask(cb);
                    pendingInfoTask = assetTask;
                    try
                    {
                        String assetName = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and URI "a.mp3" give the asset name
                        // "music/a.mp3". A null or empty folder leaves the URI unchanged.
                        if (folder != null && !"".equals(folder)) assetName = folder + "/" + assetName;
                        AssetFileDescriptor afd = getAssets().openFd(assetName);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    }
                    catch (IOException ex)
                    {
                        // openFd throws IOException when it cannot open the asset. The pending
                        // state is then cleared and the progress dialog hidden.
                        ex.printStackTrace();

                        pendingInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        {
                            // Error getting track info; hide progress dialog:
                            handler.post(new Audio55660TrackInfoErrorRunnable(this));
                        }
                    }
                }
                else
                {
                    LocalInfoTask localTask = new LocalInfoTask(cb);
                    pendingInfoTask = localTask;
                    localTask.execute(new String[]{track.uri});
                }
            }
        }
    }

    /**
     * Each time the menu opens, the submenu entries that match the resolved shuffle and repeat
     * modes are checked. OFF is the default repeat entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                PlaybackOrder order = resolveShuffleMode();
                int selectedItem = order == PlaybackOrder.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(selectedItem);
                if (item != null) item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode repeatMode = resolveRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(repeatId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the pendingPermissionType values sent as request codes. A grant continues
     * with the stored position and the matching ringtone type, and an empty grantResults means the
     * request was cancelled. The pending pair is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionArg = -1;
    }

    /**
     * On return from the background, an expandable playlist is refreshed by status: EXPANDED is
     * expanded again, SAVED is reloaded with a one-day max age, and any other status leaves it as
     * is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status = Audio55660_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Reload playlist:
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being carried across a configuration change. onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * onCreate reads back each key written here. The description's scroll offset is read from the
     * live view only while the info dialog shows; otherwise no offset is saved and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four local receivers. Each step has a guard, so a
     * repeated onStart does not bind or register twice, and onStop undoes all of it. The UI is
     * refreshed at the end from whatever service is already bound.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service:
        if (!serviceBound && !serviceBindPending)
        {
            serviceBindPending = true;

            // BIND_AUTO_CREATE creates AudioService if it is not running. This binding intent
            // carries a START action and player type 0.
            Intent serviceIntent = new Intent("com.mivorio.dev378700.app439881.audio.action.START", null, this,
                AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound only once between onStart and onStop, since cacheServiceBound
        // is set here and cleared only in onStop or on disconnect.
        if (!cacheServiceBound)
        {
            cacheServiceBound = bindService(new Intent("com.mivorio.dev378700.app439881.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev378700.app439881.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // Install AudioService broadcast receiver:
        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev378700.app439881.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev378700.app439881.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver,
                    audioFilter);
        }

        // Install SetRingtoneService broadcast receiver:
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev378700.app439881.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver,
                    ringtoneFilter);
        }

        // Install PlaylistManager broadcast receiver:
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev378700.app439881.Audio55660.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev378700.app439881.Audio55660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev378700.app439881.Audio55660.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev378700.app439881.Audio55660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev378700.app439881.Audio55660.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver,
                    playlistFilter);
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, then cancels the cache sync,
     * unbinds and unregisters everything that onStart set up.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save playlist if it is expandable:
        if (playlistExpandable && !Audio55660_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindPending)
        {
            // unbindService is also called while the bind is only pending, because bindService has
            // already registered the connection.
            unbindService(audioConnection);

            serviceBound = false;
            serviceBindPending = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these view references makes the next setTrackTitle or refreshPlaybackUi look
        // the views up again, and stops progressUpdater, which checks seekBar.
        trackTitleView = null;
        seekBar = null;
        // This also clears progressActive.
        hideRefreshAction();
    }

    /**
     * A background of -1 means no swatch color, and the control bar is left alone. The controls
     * are recolored with primaryColor either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryColor)
    {
        if (backgroundColor != -1)
        {
            this.toolbarColor = backgroundColor;
            final LinearLayout ll = (LinearLayout) this.findViewById(R.id.music_controls);
            if (ll != null)
            {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The parameter shadows the accentColor field. Example: -1 with a resolvable toolbar_theme
     * makes activeColor that theme's primary color, while an explicit color is used as is.
     * inactiveColor then comes from the theme's secondary color for activeColor, or equals
     * activeColor when the theme attribute is missing.
     */
    private void applyThemeColors(int accentColor)
    {
        // Without a given color, use the primary color of toolbar_theme:
        if (accentColor == -1)
        {
            int defaultAccent = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (defaultAccent != 0)
            {
                accentColor = ThemeUtils.getPrimaryColor(
                    ThemeUtils.resolveTheme(this, defaultAccent));
                activeColor = accentColor;
            }
        }
        else activeColor = accentColor;
        inactiveColor = activeColor;

        int defaultAccent = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (defaultAccent != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.resolveTheme(this, defaultAccent), activeColor);
        }

        // Transport buttons and time labels take activeColor. Shuffle and repeat start with
        // inactiveColor until their indicators are updated.
        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) this.findViewById(R.id.track_title);
        if (title != null) title.setTextColor(activeColor);
        TextView progress = (TextView) this.findViewById(R.id.time_current);
        if (progress != null) progress.setTextColor(activeColor);

        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView duration = (TextView) this.findViewById(R.id.time_total);
        if (duration != null) duration.setTextColor(activeColor);
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT < 23) return true;
        return Settings.System.canWrite(this);
    }

    /**
     * The label is the title with any artist, album and year in parentheses, then the URI when the
     * item allows it. For example, title "Song", artist "A", year "1999" gives "Song (A, 1999)". A
     * missing title falls back to the URI, and a null item gives an empty label. A non-empty
     * result is wrapped in the listening_to string, and an empty one is returned as it is.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String label = "";
        if (item == null)
        {
            // No track selected
        }
        else if (item.title == null || item.title.length() <= 0)
        {
            if (item.uri != null && item.uri.length() > 0) label = item.uri;
        }
        else
        {
            label = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasArtist || hasAlbum || hasYear)
            {
                label = label + " (";
                // Example: title "Song", no artist, album "B", year "2001" gives "Song (B, 2001)".
                // Only the first present part has no leading comma.
                if (hasArtist)
                {
                    label += artist;
                    if (hasAlbum)
                    {
                        label += ", " + album;
                    }
                    if (hasYear)
                    {
                        label += ", " + year;
                    }
                }
                else if (hasAlbum)
                {
                    label += album;
                    if (hasYear)
                    {
                        label += ", " + year;
                    }
                }
                else if (hasYear)
                {
                    label += year;
                }
                label += ")";
            }

            if (item.isRemote())
            {
                if (label.length() > 0) label = label + " ";
                label = label + item.uri;
            }
        }
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the action and position, then asks the user to allow writing settings. OK opens the
     * system screen for this package with request code 50, which onActivityResult resumes. Cancel,
     * back or dismissal clears the waiting action.
     */
    private void requestWriteSettings(final int requestId, int position)
    {
        pendingPermissionType = requestId;
        pendingPermissionArg = position;
        DialogInterface.OnClickListener cb = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev378700.app439881"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionType = -1;
                        pendingPermissionArg = -1;
                        break;
                    }
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            cb, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingPermissionArg = -1;
                }
            });
    }

    /**
     * Second gate after write settings: WRITE_EXTERNAL_STORAGE is required. With it, the file is
     * set at once and the pending pair cleared. Without it, a rationale dialog or a direct request
     * follows, and the pair stays set for onRequestPermissionsResult.
     */
    private void setAsWithPermission(int permissionType, int position)
    {
        pendingPermissionType = permissionType;
        pendingPermissionArg = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            switch (permissionType)
            {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionArg = -1;
        }
        else
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener cb = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The permission type is the request code, matching cases 1 to 3
                                // in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio55660.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionArg = -1;
                                break;
                            }
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    cb, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingPermissionArg = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
            }
        }
    }

    // Set audio file at position as ringtone:
    private void setAsRingtone(int position, int ringtoneType)
    {
        // The checks run in order: mounted storage, a playlist, a valid index, not a live stream,
        // and telephony when the target is the ringtone. The first failure shows a toast.
        // Otherwise SetRingtoneService receives the item, the playlist folder and the
        // RingtoneManager type.
        String message;
        if (!isExternalStorageMounted())
        {
            message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        else if (playlist == null)
        {
            message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        else
        {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item == null)
            {
                message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            else
            {
                if (item.type.isLiveStream())
                {
                    message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Start service to set ring tone:
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                }
            }
        }
    }

    /**
     * The label is looked up on first use and cached; onStop does not clear this one.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on
     * Wi-Fi-only devices, counts as none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * True when the URI is not null and differs from lastBadHtml. Example: lastBadHtml null and
     * URI "x" gives true, while URI equal to lastBadHtml gives false.
     */
    private boolean isNewBadHtml(String currentHtml)
    {
        return currentHtml != null && !currentHtml.equals(lastBadHtml);
    }

    // Whether the cached file with the given name exists:
    private boolean cachedFileExists(String fileName)
    {
        // The bound-service check comes first, so without the cache service no file counts as
        // existing, and CacheSyncTask then treats cached files as gone.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(fileName).exists();
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Hands the manager a playlist that carries this screen's key, expand mode, order and repeat
     * mode, plus the resource array ids, and asks it to expand and then save to the JSON file. The
     * result arrives as PLAYLIST_EXPANDED, and refresh progress shows until then.
     */
    private void expandPlaylist()
    {
        // Expand playlist in background:
        Intent playlistIntent = new Intent("com.mivorio.dev378700.app439881.Audio55660.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio55660_PlaylistManager.class);

        PlaylistExpander builder = new PlaylistExpander(this);
        builder.key = "Audio55660/playlist_18";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.playbackOrder = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist tracks = builder.build();
        Audio55660_PlaylistManager.setLastPlaylist(tracks);

        // Provide tracks from resources to PlaylistManager:
        playlistIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio55660_track_files);
        playlistIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio55660_track_titles);
        playlistIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio55660_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio55660_track_types);
        playlistIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55660_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the JSON file with the given maximum age in milliseconds. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expansion.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.mivorio.dev378700.app439881.Audio55660.PlaylistManager.action.LOAD",
            null, this, Audio55660_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55660_playlist.json");
        loadIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Needs an item at trackIndex in the adapter and a service object; otherwise only the
     * playlist's current index changes. A bound service gets a UI refresh at once, while a lost
     * binding is renewed with the play intent and refreshed in onServiceConnected.
     */
    private void playTrack(int trackIndex)
    {
        // Play track at position:
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Start service to play track:
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                null, Audio55660.this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Cleared so that the next setTrackTitle looks the view up again.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBindPending = true;
                bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Attaches the playlist to the adapter, creating the adapter the first time, then scrolls to
     * the saved row and carries out any launch autoplay.
     */
    private void refreshList()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio55660);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        // Auto-play here happens only while the service is stopped, or is paused on
        // another playlist, so a service that is already playing is not interrupted.
        if (playlist != null && audioService != null)
        {
            // Both branches clear autoPlayPending, and this one also resets the index. While the
            // service is missing nothing is consumed, which leaves the request for
            // onServiceConnected.
            if (autoPlayTrack >= 0)
            {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSame))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSame))
                {
                    playTrack(0);
                }
            }
            else return;
            autoPlayPending = false;
        }
    }

    /**
     * Reads the row saved under listIndex in this activity's own preferences, or 0 when none is
     * stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state name and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist itself travels through a static slot in the manager, and the intent names only
     * the file.
     */
    private void savePlaylist()
    {
        // Save playlist in background:
        Intent playlistIntent = new Intent("com.mivorio.dev378700.app439881.Audio55660.PlaylistManager.action.SAVE",
            null, this, Audio55660_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55660_playlist.json");

        Audio55660_PlaylistManager.setLastPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * True when the service's playlist matches the shown one. False when either is missing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    /**
     * Rebuilds the control bar from the service: seek range, title, position, total time and the
     * play or pause button. It starts the one-second progress polling when the service is playing
     * and installs a seek listener.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // When the service is missing or playing another playlist, the controls reset to an idle
        // state and the time label stops blinking.
        if (audioService == null || !isPlayingThisPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
            seekBar.setMax(audioService.getDuration());
            // The service's title is used only when no meaningful title is shown, so an error
            // message or a cleared title stays in place while the view is known.
            if (trackTitleView == null || statusText == null ||
                statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getCurrentPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            // A duration of -1 shows 0:00.
            setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags seek, since progress set by code arrives with fromUser false.
                // The service seeks only if it still plays this playlist, but the label follows
                // the thumb either way.
                if (fromUser && audioService != null)
                {
                    if (isPlayingThisPlaylist())
                    {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        };
        seekBar.setOnSeekBarChangeListener(listener);

        updatePlayPauseButtons(audioService.isPlaying());
    }

    // Keep the new playlist in sync with the service's playlist, if any:
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // Callers assign newPlaylist to the playlist field first, so the identity check compares
        // the service's list with the new one. A different but matching service list passes its
        // current track on, and the new list then takes its player state and replaces it. A
        // service list that does not match returns early and stays.
        if (audioService == null || newPlaylist == null) return;

        Playlist p2 = audioService.getPlaylist();
        if (p2 != null)
        {
            Playlist.verifyState();
            if (!p2.isIdenticalTo(playlist))
            {
                if (!p2.matches(newPlaylist)) return;

                // Example: the service list has index -1 and its current item has URI u. If
                // newPlaylist finds u at 4, then 4 becomes its current index. An index that is not
                // found stays -1 and is not applied.
                int index = p2.getCurrentIndex();
                // If p2's playlist position is not set, or does not reflect
                // the service's current track, look for that track:
                if (index == -1 || !AudioItem.areSame(
                    p2.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null)
                    {
                        index = newPlaylist.indexOf(serviceItem);
                        if (index == -1)
                        {
                            index = newPlaylist.indexOf(serviceItem.uri);
                        }
                    }
                    else index = -1;
                }

                if (newPlaylist.isValidIndex(index))
                {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            newPlaylist.playerState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Applies the order to the shown playlist and to the service's playlist, stores it as
     * PLAYLIST_MODE and shows the message if one is given. The service list is reshuffled only
     * when hasSameOrder reports that its order differs from the shown list's, so one shared list
     * is not shuffled twice.
     */
    private void setShuffleMode(PlaybackOrder order, String message)
    {
        if (playlist != null)
        {
            playlist.playbackOrder = order;
            if (order == PlaybackOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null)
            {
                playlist.playbackOrder = order;
                if (order == PlaybackOrder.SHUFFLE)
                {
                    // If the playlist played by the service is not the same as
                    // the current list, re-shuffle it:
                    if (this.playlist == null ||
                        !playlist.hasSameOrder(this.playlist))
                    {
                        playlist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(order);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Sets the mode on the service and on the playlist, redraws the indicator and stores the mode
     * as REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Keys in the AudioActivity preferences file. The list position uses getPreferences, a
     * separate file.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * loadShuffleMode falls back to SEQUENTIAL when nothing is stored, so the playlist and service
     * branches run only when no SharedPreferences object is returned.
     */
    private PlaybackOrder resolveShuffleMode()
    {
        // Look at saved pref, playlist, and service:
        PlaybackOrder order = loadShuffleMode();
        if (order == null)
        {
            if (playlist != null)
            {
                order = playlist.playbackOrder;
            }
            else if (audioService != null)
            {
                order = audioService.getPlaybackOrder();
            }
            else
            {
                // Shuffle is off by default:
                order = PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev378700.app439881.AudioActivity", MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string names no constant.
     */
    private PlaybackOrder loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? PlaybackOrder.valueOf(prefs.getString(PLAYLIST_MODE, PlaybackOrder.SEQUENTIAL.name())) : null;
    }

    private RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name())) : null;
    }

    private RepeatMode resolveRepeatMode()
    {
        // Look at saved pref, playlist, and service:
        RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                // Repeat is off by default:
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Walks the playlist in the background and brings AudioCacheService records in line with the
     * files on disk and with the service's playback. It returns whether any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
    {
        Audio55660 activity;

        @Override
        protected final Boolean doInBackground(Object... args)
        {
            boolean updateList = false;
            final AudioCacheService cacheService = activity.audioCacheService;
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            if (playlist == null || cacheService == null)
            {
                return updateList;
            }

            // With caching disabled no file counts as present, so kept items lose their keep flag
            // and downloaded items go back to NONE.
            boolean isCacheOk = NetworkUtils.isCacheEnabled();
            boolean downloadOk = NetworkUtils.isAutoDownloadEnabled();
            // Without an audio service, only file presence is reconciled.
            if (audioService == null)
            {
                int count = playlist.size();
                for (int position = 0; position < count; position++)
                {
                    if (isCancelled()) break;

                    AudioItem item = playlist.getItem(position);
                    if (item == null) continue;
                    String uri = item.uri;
                    if (!cacheService.hasItem(uri)) continue;
                    CacheItem cacheItem = cacheService.getItem(uri);
                    boolean fileOk = isCacheOk &&
                        activity.cachedFileExists(cacheItem.fileName);

                    // A kept item only loses its flag when its file is gone. A DOWNLOADED item
                    // that is not kept becomes kept when its file exists and goes back to NONE
                    // when it does not. Example: a downloaded item whose file was deleted ends as
                    // NONE, with updateList true.
                    if (cacheItem.keep)
                    {
                        if (fileOk) continue;

                        // Cached file is gone:
                        cacheService.setItemKeep(uri, false);
                    }
                    else
                    {
                        if (cacheItem.state != CacheState.DOWNLOADED) continue;

                        if (fileOk)
                        {
                            cacheService.setItemKeep(uri, true);
                        }
                        else
                        {
                            cacheService.setItemState(uri, CacheState.NONE);
                        }
                    }
                    updateList = true;
                }
            }
            else
            {
                // When the service plays another playlist, AudioItem.empty() is the item that
                // isCurrentItem compares against.
                boolean currentIsSame = playlist.matches(audioService.getPlaylist());
                AudioItem audioServiceItem = currentIsSame ? audioService.getCurrentItem() : AudioItem.empty();

                int count = playlist.size();
                for (int position = 0; position < count; position++)
                {
                    if (isCancelled()) break;

                    AudioItem item = playlist.getItem(position);
                    if (item == null) continue;
                    String uri = item.uri;
                    boolean isCurrentItem = item.isSameAs(audioServiceItem);
                    if (cacheService.hasItem(uri))
                    {
                        CacheItem cacheItem = cacheService.getItem(uri);
                        boolean fileIsCached = isCacheOk &&
                            activity.cachedFileExists(cacheItem.fileName);
                        if (cacheItem.keep)
                        {
                            if (!fileIsCached)
                            {
                                // Cached file is gone:
                                cacheService.setItemKeep(uri, false);
                                updateList = true;
                            }
                        }
                        else if (cacheItem.state == CacheState.DOWNLOADED)
                        {
                            if (fileIsCached) cacheService.setItemKeep(
                                uri, true);
                            else cacheService.setItemState(uri, CacheState.NONE);
                            updateList = true;
                        }

                        CacheState state = cacheItem.state;
                        // Queued items start downloading when auto-download is on. PLAYING or
                        // STREAMING marks on any item other than the service's current one become
                        // STOPPED.
                        if (downloadOk && state == CacheState.QUEUED)
                        {
                            if (item.isDownloadable() && !item.type.isLiveStream())
                            {
                                cacheService.downloadFile(item.uri);
                            }
                        }
                        else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!currentIsSame || !isCurrentItem))
                        {
                            cacheService.setItemState(uri, CacheState.STOPPED);
                            updateList = true;
                        }
                    }

                    // Only the service's current item of this playlist gets its state from
                    // playback: STREAMING or PLAYING while playing, PAUSED while paused, and
                    // nothing otherwise.
                    if (!currentIsSame || !isCurrentItem) continue;
                    if (audioService.isPlaying())
                    {
                        CacheState state;
                        if (audioService.isStreaming())
                            state = CacheState.STREAMING;
                        else state = CacheState.PLAYING;
                        cacheService.setItemState(uri, state);
                        updateList = true;
                    }
                    else if (audioService.isPaused())
                    {
                        cacheService.setItemState(uri, CacheState.PAUSED);
                        updateList = true;
                    }
                }
            }
            return updateList;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean updateList)
        {
            // A cancelled task, or one that changed nothing, leaves the list alone.
            if (isCancelled() || !updateList) return;

            if (activity.recyclerView != null)
            {
                Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses inactiveColor. SHUFFLE keeps the current icon and tints
     * it with activeColor.
     */
    private void updateShuffleIndicator(PlaybackOrder order)
    {
        ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicator == null) return;

        int color = inactiveColor;
        switch (order)
        {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * ONE_TRACK has its own icon. OFF and ALL_TRACKS share the plain repeat icon and differ only
     * in tint. In ALL_TRACKS, the final setColorFilter below replaces the theme color filter, so
     * the icon ends in activeColor.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator == null) return;

        int color = inactiveColor;
        switch (mode)
        {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int themeColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                indicator.setColorFilter(themeColor);
                color = activeColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Blinking stops only once the time label has been found, and the label is made visible
     * again.
     */
    private void stopBlinking()
    {
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registered in onStart for the cache STATUS_CHANGE, DOWNLOADED and DELETED broadcasts.
     * onReceive has an empty body, so these broadcasts change nothing on screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls and ignores every broadcast while the
     * service plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean forCurrentPlaylist = isPlayingThisPlaylist();
            if (!forCurrentPlaylist) return;

            if ("com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState constant name.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Playing runs a full refresh, which also restarts the progress polling.
                    case Playing:
                        // Update UI as the stream begins playing (may have been
                        // started by notification's Play button).
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the shown position and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) blinkHelper.start();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) Audio55660.this.findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped clears a real title to empty but leaves the no_track text.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            // Clear the track title:
                            setTrackTitle("");
                        }
                        break;
                }

                // Update view to reflect item being played:
                Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev378700.app439881.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Example: a non-empty text arrives while playback is
                // stopped and a title other than no_track is shown; the title becomes empty
                // instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getPlaybackState() == PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track)))
                {
                    // Keep the title cleared while playback is stopped:
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev378700.app439881.broadcast.ERROR".equals(action))
            {
                // Display error in track title location:
                String msg = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.ERROR_MESSAGE");
                if (msg != null) setTrackTitle(msg);
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED replace the shown playlist with the
     * manager's last playlist and resync it with the service. NOT_LOADED starts an expansion, and
     * an ERROR_EXPANDING status ends refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app439881.Audio55660.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced: true when the service has no playlist, or
                // has one matching the old list. Only then is the service moved onto the new list.
                boolean forCurrentPlaylist =
                    audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = resolveRepeatMode();
                PlaybackOrder order = resolveShuffleMode();
                Playlist newPlaylist = Audio55660_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // The stored modes override whatever the loaded playlist held.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;

                    // Make sure playlist is in sync with service, if service
                    // is running:
                    syncPlaylistWithService(playlist);

                    // Force adapter to use the new Playlist object:
                    refreshList();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    // Saves the loaded and synced list back to the file through the manager.
                    savePlaylist();

                    if (forCurrentPlaylist)
                    {
                        // Make sure audio service is playing the same list that
                        // is shown in the screen:
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update player UI to reflect loaded playlist:
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        PlaybackState state = audioService.getPlaybackState();
                        if (state == PlaybackState.Paused)
                        {
                            if (blinkHelper != null) blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev378700.app439881.Audio55660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Playlist is not cached. Start expanding (automatically):
                expandPlaylist();
            }
            else if ("com.mivorio.dev378700.app439881.Audio55660.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean forCurrentPlaylist =
                    audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = resolveRepeatMode();
                PlaybackOrder order = resolveShuffleMode();
                Playlist newPlaylist = Audio55660_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;

                    // Make sure play list is in sync with service, if service
                    // is running:
                    syncPlaylistWithService(playlist);

                    // Force adapter to use the new Playlist object:
                    refreshList();
                    // No save here, since the expansion was requested with SAVE_AFTER_EXPANDING.
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    if (forCurrentPlaylist)
                    {
                        // Make sure audio service is playing the same list that
                        // is shown in the screen:
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Progress ends even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev378700.app439881.Audio55660.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusCodeStr = intent.getStringExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS");
                if (statusCodeStr != null)
                {
                    // Statuses other than ERROR_EXPANDING are ignored.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(statusCodeStr);
                    switch (statusCode)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for SetRingtoneService's RINGTONE_SET and ERROR broadcasts. onReceive only
     * compares the action and changes nothing.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev378700.app439881.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * One Toast is reused, so a new message replaces the shown text instead of queuing another
     * toast.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Pause shows only when isPlaying is true and the service plays this playlist; any other case
     * shows Play. Example: a true argument while the service plays another playlist still shows
     * Play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean forCurrentPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (forCurrentPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (forCurrentPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows progress. Without the item, the request is
     * stored in progressActive for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
        else progressActive = true;
    }

    /**
     * Collapses the action view when the item exists and clears progressActive either way, so a
     * stored request is dropped too.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressActive = false;
    }

    /**
     * Ends the track-info fetch: the task and item are cleared, and the dialog opens at its top.
     */
    void resetTrackInfo()
    {
        pendingInfoTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Takes the fetched info and clears the pending fetch at once. Then, on the main thread, it
     * closes the progress dialog, fills the dialog fields and opens dialog 2. A null or empty info
     * shows only the item's title and description.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        pendingInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String crlf = System.getProperty("line.separator");
                    String description;
                    if (info == null || info == TrackInfo2.empty())
                    {
                        trackInfoTitle = item.title;
                        description = "";
                    }
                    else
                    {
                        String streamTitle = info.getSongTitle();
                        if (streamTitle.length() > 0)
                        {
                            // Example: title "Radio" and stream title "Song" give "Radio", a blank
                            // line, then "Song", using the platform line separator.
                            trackInfoTitle = item.title + crlf + crlf + streamTitle;
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // The stream status lines are online or offline, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line.
                        description =
                            getString(info.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + crlf +
                                getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners,
                                    info.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners,
                                    info.maxListeners) + crlf +
                                getString(R.string.metadata_bitrate,
                                    info.bitrate);
                    }
                    trackInfoShoutcast = description;
                    // Stream info carries no tags, so artist, album and year are emptied and their
                    // rows are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show dialog:
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }
}
