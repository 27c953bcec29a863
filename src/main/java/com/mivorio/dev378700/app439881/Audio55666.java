/*
 * Shows a list of audio tracks and plays them through a bound AudioService. It also handles
 * downloads through a bound AudioCacheService, track-detail dialogs, ringtone setting and sharing.
 * The playlist is built straight from resource arrays, or, when those arrays allow expansion,
 * requested from Audio55666_PlaylistManager, whose load and expand broadcasts
 * PlaylistManagerReceiver turns into the playlist field. onStart binds both services and registers
 * the receivers and onStop undoes this, so service calls are guarded by null or bound checks. The
 * playlist field and the service's list are kept in step through matches() checks, while shuffle
 * and repeat persist in shared preferences.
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

public class Audio55666
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so an open or
     * still-loading track-info dialog and its text survive recreation of the activity.
     */
    static final String SHOW_TRACK_INFO_KEY = "ShowingTrackInfo";
    static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * Bundle keys for the refresh-action flags, the expandable flag and the last status text; they
     * are saved with the track-info keys and restored in the same block of onCreate.
     */
    static final String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    static final String BUNDLE_KEY_HAS_REFRESH_ACTION = "NeedRefreshAction";
    static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static final String BUNDLE_KEY_STATUS_TEXT= "StatusText";

    /**
     * Name of the playlist file given in every load, save and expand intent to the manager and in
     * the PendingIntent built for download-then-play, so all of them refer to one file.
     */
    private static final String PLAYLIST_FILE = "Audio55666_playlist.json";
    /**
     * Cache data file merged into the cache service as soon as that service connects.
     */
    private static final String CACHE_FILE = "Audio55666_cache.dat";

    // Keys for storing instance data.
    private static final String STATE_SCROLL_POSITION = "listIndex";
    /**
     * The scroll, track and playback-state keys go into the activity's own preferences through
     * saveListPosition, while the shuffle and repeat keys go into the named player preferences
     * file, so the two groups live in different files.
     */
    private static final String STATE_ACTIVE_TRACK = "currentTrack";
    private static final String STATE_PLAYBACK_STATE = "playerState";
    private static final String STATE_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String STATE_REPEAT_MODE = "REPEAT_MODE";

    private static boolean sInitialized = true;

    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing;
     * updatePlaybackUi and the service receiver compare it with the no_track string to decide
     * whether the shown title is replaced, and it is saved in the bundle.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and reset to null only in onDestroy;
     * onServiceDisconnected and onStop clear the bound flag but leave this reference, which is why
     * callers test it for null rather than relying on isServiceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private boolean isCacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop; its loop checks
     * isCancelled() for every item.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated view of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its scroll
     * offset from it.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset shown by dialog 2. showTrackInfo or the info callbacks fill them,
     * onPrepareDialog copies them into the view, and they go through the bundle so a recreated
     * activity shows the same details.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details dialog 3 is loading; set by the context menu, cleared when a result is
     * shown or the load is cancelled, and parceled into the bundle so a recreated activity loads
     * it again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running detail load, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with item URIs by isNewBadHtml to choose between a new remote lookup and direct
     * display; volatile so a write from another thread is seen on the main thread. It is saved in
     * and restored from the bundle.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays allow the manager to expand the playlist; it selects the load
     * path in onCreate and gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; refreshList or the
     * service connection consumes it once and clears it.
     */
    private boolean shouldAutoPlay;
    /**
     * Set when an instance is retained across a configuration change and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item found in onCreateOptionsMenu; null when there is no refresh action or the menu
     * has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
     * start it; saved in the bundle.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set to true whenever the playlist turns out
     * to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen; cleared by its OK button or by cancelling, and
     * saved so the dialog is refilled after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListener cacheClient;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet set; onCreate then takes the value from ActivityTitleHelper.getTitleResId,
     * and it is passed to ActivityTitleHelper.getTitle when share text falls back to the activity
     * title.
     */
    int accentColor = -1;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track index carried across the
     * permission dialogs and callbacks; both return to -1 once the request finishes or is refused.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints used until applyColorTheme replaces them; iconColor marks controls and active
     * indicators, indicatorColor marks inactive indicators.
     */
    private int iconColor = -0x20000001;
    private int indicatorColor = -0x20000001;
    /**
     * isServiceBound is set on connect and isBindingPending when bindService is called, so onStart
     * does not bind twice while a connection is still on its way, and onStop unbinds in either
     * state.
     */
    private boolean isServiceBound = false;
    private boolean isBindingPending = false;
    /**
     * Gates for the context-menu entries and the toolbar share action; each is checked both when
     * the menu is built and again when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the time blink; each blinker tick shows the time when true, hides it when false,
     * then flips the value.
     */
    private boolean timeVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity, so posted runnables such
     * as the track-info display run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch; -1
     * means none, and it returns to -1 once handled.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding requested by onStart or playTrackAt. On connect it
     * refreshes the controls, starts the blink if this list is paused, reconciles the activity's
     * playlist with the service's, runs any pending auto-play and redraws the shuffle and repeat
     * indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder holds the service in serviceRef; the null checks below still allow for
            // get() giving no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            isServiceBound = true;

            // Runs before the playlist reconciliation, so the controls reflect the service state
            // even when no playlist has loaded yet.
            updatePlaybackUi();
            // A service paused on this list starts the blinking time display, matching what the
            // Paused broadcast does.
            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkController != null)
                {
                    blinkController.start();
                }
            }
            // Reconciliation needs both a local playlist and a service; when the playlist is still
            // loading, PlaylistManagerReceiver reconciles on its arrival instead.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that matches ours replaces our field, so activity,
                // adapter and service share one object and the service's current index shows in
                // the list. A null or empty service list gets our list instead, and a non-matching
                // non-empty list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Use the list the service is already playing if it is the same one.
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        // Both branches reset startPosition to 0 and turn auto-play off on the
                        // service after settling which list it holds.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    // This must be set to force a start back to the beginning.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launching intent takes precedence over the plain
                // auto-play of track 0. Both flags are cleared so auto-play happens once per
                // launch. As in refreshList(), a track is started only when the service is
                // stopped, or is paused on a different list.
                boolean currentAudioList = playlist.matches(audioService.getPlaylist());
                // Example: service stopped gives true; paused on another list gives true; paused
                // or playing on this list gives false, so only the flags below are cleared and
                // nothing new starts.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !currentAudioList;
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay)
                {
                    if (canAutoPlay)
                    {
                        playTrackAt(0);
                    }
                    shouldAutoPlay = false;
                }
            }
            // Indicators read saved preferences first, so they show the persisted modes even when
            // the service reports others.
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            isServiceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding. On connect it points the service at its data file,
     * merges this activity's cache file into it and then starts CacheSyncTask, so the sync begins
     * only after the merge call has returned.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            isCacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile(CACHE_FILE);

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio55666.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // The flag is cleared so the next onStart binds again; audioCacheService itself is
            // cleared only in onStop.
            isCacheServiceBound = false;
            cacheClient = null;
        }
    };

    /**
     * Each tick of the blinker flips the current-time view between visible and invisible; start()
     * is called when playback pauses on this list, and resetTimeBlink() stops it and leaves the
     * view visible.
     */
    private Blinker blinkController = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (timeVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service and reposts itself every 1000 ms
     * while the service is playing. The loop ends when playback stops or when onStop clears
     * seekBar, and updatePlaybackUi, also run by the Playing broadcast, starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null
                    || seekBar == null)
            {
                return;
            }

            int position = audioService.getCurrentPosition();
            // getCurrentPosition gives -1 when there is no position; the bar is then given -1 and
            // the label shows 0:00.
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the text shared for a track: title with artist, album and year, plus the URI
     * of playable items.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title Song, artist A, no album, year 1999 gives "Song (A, 1999)"; no
                // artist with album B gives "Song (B)"; year alone gives "Song (1999)"; with none
                // of the three the title stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items get a space and their URI after the title text; local items use the
                // title text alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                // Without a title the URI alone is used; with neither title nor URI the text stays
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        // Empty text gives an empty result rather than a formatted listening_to string, so callers
        // can fall back to the activity title.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Last step before setRingtone: records the pending type and index, then acts at once when
     * storage permission is granted, or asks for it, first through a rationale dialog when the
     * platform says one should be shown. The request code is the type itself, so
     * onRequestPermissionsResult maps codes 1, 2 and 3 back to the ringtone kinds.
     */
    private void requestStoragePermission(int type, int currentTrackPosition)
    {
        pendingPermissionType = type;
        pendingTrackIndex = currentTrackPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain first, then request the permission if the user agrees.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                switch (whichButton)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The request code is pendingPermissionType, the value
                                        // stored when this dialog was opened.
                                        ActivityCompat.requestPermissions(Audio55666.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        // Declining or dismissing the rationale drops the pending
                                        // type and index.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // The callback is onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Permission already granted - set the specified ringtone type.
            switch (type)
            {
                // Types other than 1 to 3 set nothing but still clear the pending state below.
                case 1:
                {
                    setRingtone(currentTrackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setRingtone(currentTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setRingtone(currentTrackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILE, passing the maximum age in
     * milliseconds as an extra; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long expiration)
    {
        Intent loadIntent = new Intent("com.mivorio.dev378700.app439881.Audio55666.PlaylistManager.action.LOAD",
                null,
                this,
                Audio55666_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        loadIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        startService(loadIntent);
    }

    /**
     * Ends the track-info fetch: the task and item are cleared, and the dialog opens at its top.
     */
    void resetTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Shows loaded details for an item; the dialog work is posted to handler, so it runs on the
     * handler's thread whatever thread calls this. pendingTrackItem is cleared at once, so a
     * bundle saved before the posted work runs does not carry the item and restart the load.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Closes the progress dialog 3 and discards it before dialog 2 opens.
                    removeDialog(3);
                    // TrackInfo2.empty() is compared by reference, so only that exact object
                    // counts as no data.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Song" give "Radio", two line
                        // separators, then "Song"; an empty song title leaves just the item title.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                        // One line per fact: online or offline, current and unique listeners,
                        // peak, maximum and bitrate, joined with the platform line separator.
                        String track = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                    getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = track;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied for these details, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator: SHUFFLE uses iconColor, while SEQUENTIAL and any other order
     * set the shuffle icon and use indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder mode)
    {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                }

                case SHUFFLE:
                {
                    color = iconColor;
                    break;
                }

                default:
                {
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a playback order to the activity's list, then to the service's list, updates the
     * indicator, persists the choice in player preferences and shows an optional toast; the
     * options menu passes null to skip the toast.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String message)
    {
        if (playlist != null)
        {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist serviceList;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        else
        {
            serviceList = null;
        }
        if (serviceList != null)
        {
            serviceList.playbackOrder = mode;
            // The service list is shuffled only when its order differs from ours; when it already
            // has our order it is left as is, so both keep the same sequence.
            if (mode == Playlist.PlaybackOrder.SHUFFLE
                    && (playlist == null || !serviceList.hasSameOrder(playlist)))
            {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Save shuffle state to preferences.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit() writes to disk before returning; resolveShuffleMode reads this key
                // before anything else.
                editor.putString(STATE_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the repeat indicator's icon and tint: OFF shows the repeat icon in indicatorColor,
     * ONE_TRACK the repeat-one icon in iconColor, and ALL_TRACKS the repeat icon, ending in
     * iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                }

                case ONE_TRACK:
                {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                }

                default:
                {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as setShuffleMode for the repeat mode: service first, then the activity's list,
     * indicator, player preferences and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATE_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button id; the cancel listener
     * covers back presses and taps outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Keeps exactly one of play and pause visible, finding each view lazily.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button is shown only while this list is the one being played.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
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
     * Used to choose between starting a remote lookup and showing details directly.
     */
    private boolean isNewBadHtml(String badHtml)
    {
        // True when the HTML is not null and differs from the last one seen.
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    /**
     * Asks the user to allow system-settings writes before a ringtone can be set. OK opens the
     * system screen for this package with request code 50; onActivityResult then continues with
     * requestStoragePermission if writing is allowed, and any refusal clears the pending state.
     */
    private void requestWriteSettingsPermission(int type, int currentTrackPosition)
    {
        pendingPermissionType = type;
        pendingTrackIndex = currentTrackPosition;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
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
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a loaded playlist to the audio service, keeping the current track of the
     * service's list when both lists match.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.verifyState();
                // When the service already holds our field's list, index recovery is skipped and
                // only the playback state is copied.
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    // A service list of a different playlist is left untouched; the method returns
                    // without handing over the loaded list.
                    if (!servicePlaylist.matches(loadedPlaylist))
                    {
                        return;
                    }
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing; otherwise that item is looked up in the loaded list, first
                    // as an item and then by URI. Example: service index 3 with its current item
                    // now at position 5 of the loaded list gives 5.
                    if (playlistIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex),
                                audioService.getCurrentItem()))
                    {
                        // Try to recover the current position.
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null)
                        {
                            playlistIndex = loadedPlaylist.indexOf(track);
                            if (playlistIndex == -1)
                            {
                                playlistIndex = loadedPlaylist.indexOf(track.uri);
                            }
                        }
                        else
                        {
                            playlistIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's own current index.
                    if (loadedPlaylist.isValidIndex(playlistIndex))
                    {
                        loadedPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // Copies the service's playback state, so list and adapter show the same state as
                // the service.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service has no list, in which case the loaded list is handed
            // over without any reconciliation.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the previous text instead of queuing behind it.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Works out iconColor and indicatorColor and tints the controls. -1 means take the primary
     * color of the toolbar theme; when no toolbar theme exists, iconColor keeps its previous
     * value. indicatorColor is the theme's secondary color with iconColor as fallback, or
     * iconColor itself without a theme.
     */
    private void applyColorTheme(int color)
    {
        if (color == -1)
        {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
                iconColor = color;
            }
        }
        else
        {
            iconColor = color;
        }
        indicatorColor = iconColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId), iconColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(iconColor);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null)
        {
            currentView.setTextColor(iconColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null)
        {
            totalView.setTextColor(iconColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, that the item is not
     * a live stream and, for ringtones only, phone service; each failure shows its own toast. On
     * success SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setRingtone(int currentTrackPosition, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem selection;
                if (playlist.isValidIndex(currentTrackPosition))
                {
                    selection = playlist.getItem(currentTrackPosition);
                }
                else
                {
                    selection = null;
                }
                if (selection != null)
                {
                    if (selection.type.isLiveStream())
                    {
                        // Not allowed for streams.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasPhoneService()
                            && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Ringtones need a device with phone service.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_ITEM", selection);
                    ringtoneIntent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        String text = getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type));
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the view lazily; onStop does not clear this cached view.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays a track identified by index.
     */
    private void playTrackAt(int index)
    {
        // The playlist's index is set even if the item lookup below fails.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter, so the index must be valid for the adapter's list; a
        // null item or no service means nothing starts.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            // Tell the service to use the current list.
            audioService.setPlaylist(playlist);
            // This must be set to force a start back to the beginning.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // The play intent carries the index; startService delivers it even while the service
            // is not yet bound.
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes updatePlaybackUi replace the title with the
            // service's now-playing text.
            trackTitleView = null;
            // When not bound, the bind is requested and the connection callback refreshes the
            // controls instead of this method.
            if (!isServiceBound)
            {
                isBindingPending = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int type)
    {
        int msgRes = -1;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                msgRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                msgRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                msgRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(msgRes);
    }

    /**
     * statusText is recorded before the view lookup, so it holds the latest text even when the
     * view is missing.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays through the manager. An
     * expander carrying the current shuffle and repeat modes is registered with the manager before
     * the EXPAND intent is sent, and the manager is told to save after expanding. The refresh
     * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev378700.app439881.Audio55666.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio55666_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio55666/playlist_24";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        // Track our requestor.
        expander.ownerClassName = getClass().getName();
        Audio55666_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55666_track_files);
        expandIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55666_track_titles);
        expandIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55666_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55666_track_types);
        expandIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        expandIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Reloads the adapter with the current playlist and handles a pending auto-play.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once with this activity as its listeners and afterwards only
        // given the new list.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio55666));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll position is restored from preferences on every refresh.
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // Same rule as in onServiceConnected: a requested index wins over track 0, and a track
            // starts only if the service is stopped or is paused on another list.
            if (autoPlayTrack >= 0)
            {
                boolean currentAudioList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !currentAudioList)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a requested index and with auto-play off, the method ends here and
                // leaves shouldAutoPlay unchanged.
                if (!shouldAutoPlay)
                {
                    return;
                }
                boolean currentAudioList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !currentAudioList)
                {
                    playTrackAt(0);
                }
            }
            // Make sure we only handle this once.
            shouldAutoPlay = false;
        }
    }

    /**
     * One named private file holds shuffle and repeat, separate from the activity's own
     * preferences that hold scroll position and track.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.mivorio.dev378700.app439881.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saved value first, then the activity's list, the service, and OFF. getSavedRepeatMode gives
     * OFF when the key is missing, so the other sources are used only when the preferences object
     * is null.
     */
    private Playlist.RepeatMode resolveRepeatMode()
    {
        Playlist.RepeatMode mode = getSavedRepeatMode();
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
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Gets the shuffle mode from preferences, the playlist or the audio service,
     * in that order.
     */
    private Playlist.PlaybackOrder resolveShuffleMode()
    {
        // As in resolveRepeatMode, a missing key gives SEQUENTIAL, so the playlist and service are
        // consulted only when the preferences object is null.
        Playlist.PlaybackOrder mode = getSavedShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.playbackOrder;
            }
            else if (audioService != null)
            {
                mode = audioService.getPlaybackOrder();
            }
            else
            {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(STATE_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a PlaybackOrder name.
     */
    private Playlist.PlaybackOrder getSavedShuffleMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null
                ? Playlist.PlaybackOrder.valueOf(prefs.getString(STATE_SHUFFLE_MODE, Playlist.PlaybackOrder.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 if none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int firstIndex = prefs.getInt(STATE_SCROLL_POSITION, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's playback state and current index; commit() writes them before returning.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION)
            {
                firstIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(STATE_SCROLL_POSITION, firstIndex);
                    if (playlist != null)
                    {
                        editor.putString(STATE_PLAYBACK_STATE, playlist.playerState.name());
                        editor.putInt(STATE_ACTIVE_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the audio service is playing this activity's playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below Android M writing system settings needs no user grant; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager phone = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu does not exist yet, progressWhenReady records the request and
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation()
    {
        progressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Also drops any animation request still waiting for the menu.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Updates display of current playing music and seekbar.
     */
    private void updatePlaybackUi()
    {
        // The seek bar is looked up on every call, since onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null
                    && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                // With a track, the bar's maximum is the duration, position and labels come from
                // the service, and the progress loop starts if the service is playing.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached, nothing has been
                    // shown yet, or it shows no_track, so another message such as an error stays
                    // in place.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTime;
                    int millisecs = audioService.getCurrentPosition();
                    if (millisecs != -1)
                    {
                        seekBar.setProgress(millisecs);
                        currentTime = TimeFormatter.format(millisecs);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    millisecs = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText(millisecs != -1 ? TimeFormatter.format(millisecs) : "0:00");

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call; a user drag seeks only while this list
                // plays, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // When this list is not playing, the controls go to an idle state and the rows are
            // redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers the current list with the manager and asks it to save that list to PLAYLIST_FILE.
     */
    private void savePlaylistToFile()
    {
        Intent saveIntent = new Intent("com.mivorio.dev378700.app439881.Audio55666.PlaylistManager.action.SAVE",
                null,
                this,
                Audio55666_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio55666_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops blinking and leaves the time visible, whatever phase the blink was in.
     */
    private void resetTimeBlink()
    {
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        // Send play event
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        // Logs the play under fixed category, action and label strings.
        Analytics.logEvent("Audio", "Play", "Audio55666");
    }

    /**
     * The group id encodes the action (6 details, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the item id carries the row position; onContextItemSelected decodes both. The ringtone
     * entry appears only on devices with phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem target = playlist.getItem(position);
            if (target != null)
            {
                menu.setHeaderTitle(target.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio55666_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If writing
     * is now allowed and a request is pending, the storage step follows; if not, the request is
     * dropped. Every code also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            // Returned from the write settings screen.
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1
                        && pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes clicks of the control buttons. Play, pause and stop send the matching action to
     * AudioService; previous and next go through the service only while it plays this list and
     * otherwise move this list's selection locally; the two indicators cycle shuffle and repeat.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is handed this list before every play; the index sent is the
                    // list's current index, or 0 without a list.
                    audioService.setPlaylist(playlist);
                    // This must be set to force a start back to the beginning.
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            Audio55666.this,
                            audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is passed on every play intent built in this class.
                    playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    // Send play event
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio55666");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            Audio55666.this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Audio55666.this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                Intent intent;
                if (isPlayingCurrentPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(),
                            null,
                            Audio55666.this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Not playing this playlist, so move the selection locally.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                Intent intent;
                if (isPlayingCurrentPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(),
                            null,
                            Audio55666.this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Not playing this playlist, so move the selection locally.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles: SEQUENTIAL turns into SHUFFLE, and any other order turns into
                // SEQUENTIAL.
                Playlist.PlaybackOrder order = resolveShuffleMode();
                if (order == Playlist.PlaybackOrder.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycle through modes ONE_TRACK, ALL_TRACKS, OFF
                Playlist.RepeatMode mode = resolveRepeatMode();
                switch (mode)
                {

                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Decodes the group id and the row position carried as item id. Groups 1 to 3 pass through the
     * write-settings and storage permissions before setRingtone; 4 shares; 6 loads details; 11 to
     * 19 handle downloads and playback of the row. An item id of -1 and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Details: the item is stored and dialog 3 starts loading it in onPrepareDialog.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId)
        {
            // Write-settings permission is checked first; storage permission is asked only once
            // writing is allowed.
            case 1:
            {
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }

            case 2:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }

            case 3:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }

            case 4:
            {
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // An empty text, from an item with neither title nor URI, falls back
                            // to the activity title.
                            String message = buildNowPlayingText(audioItem);

                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to,
                                        ActivityTitleHelper.getTitle(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case 11:
                // Download the item and play it when the download completes.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Two separate request codes from RequestCodes.next() keep the play and
                        // load PendingIntents distinct.
                        int triggerCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String activityTitle = audioItem.title;
                        // The play intent names the track, playlist id, manager prefix, title and
                        // a PendingIntent that reloads PLAYLIST_FILE, and is wrapped as the
                        // trigger handed to the download.
                        Intent playIntent = new Intent("com.mivorio.dev378700.app439881.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio55666_PlaylistManager.getPrefix());
                        if (activityTitle != null && !activityTitle.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev378700.app439881.extra.TITLE", activityTitle);
                        }
                        Intent autoLoadIntent = Audio55666_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        autoLoadIntent,
                                        0));
                        PendingIntent triggerIntent = PendingIntent.getService(this,
                                triggerCode,
                                playIntent,
                                0);
                        if (triggerIntent != null)
                        {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carrying the autoplay flag and trigger reaches it through
                            // startService.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, triggerIntent);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY",
                                        true);
                                serviceIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY_INTENT",
                                        triggerIntent);
                                startService(serviceIntent);
                            }

                            // Send play event
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio55666");
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download the item without playing it.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Same direct-or-intent choice as the download-and-play case, with
                        // autoplay off and no trigger.
                        if (audioCacheService == null)
                        {
                            Intent serviceIntent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI",
                                    audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY",
                                    false);
                            startService(serviceIntent);
                        }
                        else
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                // Cancel a download.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Both groups play the row through playTrackAt and log a play event.
                playTrackAt(itemId);

                // Send play event
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio55666");
                break;

            case 16:
            {
                // Pause the item if it is the one being played.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId))
                {
                    // Reached only when the service plays this list and the row is its current
                    // one; startPosition and auto-play are reset before pausing.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            Audio55666.this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case 17:
            {
                // Stop the item if it is the one being played.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            Audio55666.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case 18:
            {
                // Reset the item's position to the start.
                if (audioService != null && playlist != null)
                {
                    boolean needUpdate = false;
                    // For the current track the service also seeks to 0; for any other row only
                    // the stored progress is reset, which needs the cache service. The rows are
                    // redrawn only if something was reset.
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        needUpdate = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        needUpdate = true;
                    }
                    if (needUpdate)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19:
                // Delete the downloaded file of this item.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // Same direct-or-intent choice: a bound cache service deletes at once,
                        // otherwise a DELETE intent is sent.
                        if (audioCacheService == null)
                        {
                            Intent serviceIntent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI",
                                    audioItem.uri);
                            startService(serviceIntent);
                        }
                        else
                        {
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
     * Sets up views and the playlist source. Controls and the list are wired first, saved state is
     * restored, the launch intent decides auto-play, and then the playlist is either built from
     * resources, requested from the manager, or awaited from a manager that is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio55666_activity_title);

        // The controls layout is inflated into the stub; if inflation gives no view the stub is
        // hidden.
        ViewStub design = (ViewStub) findViewById(R.id.music_controls);
        if (design != null)
        {
            design.setLayoutResource(R.layout.music_controls);
            design.setInflatedId(ViewStub.NO_ID);
            View designRoot = design.inflate();
            if (designRoot == null)
            {
                design.setVisibility(View.GONE);
            }
        }

        // Click listeners go on each control present in the layout; onClick tells them apart by
        // id.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is required from here on; several methods call recyclerView.getAdapter()
        // without checking the view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = ActivityTitleHelper.getTitleResId(this);
        }

        boolean restoringTrackInfo;
        // A pending item forces restoringTrackInfo to true even if dialog 2 was not showing, which
        // changes the maximum age passed to loadPlaylist below.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOW_TRACK_INFO_KEY);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            // If we were getting track info for an item, the dialog will pick it up again.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // Get the status text if one was displayed.
            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            // A restored status is shown at once, before any service connection.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_HAS_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            // The extra is read only on a fresh launch, so a recreated activity does not start the
            // same track again.
            if (savedInstanceState == null)
            {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }
        // Example: a fresh launch from the launcher gives true; a launch from a notification or a
        // recreation gives false.
        shouldAutoPlay = savedInstanceState == null
                && !fromNotification;

        // When the manager is idle the playlist is obtained now; otherwise the busy manager's
        // broadcast delivers it.
        if (!Audio55666_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio55666_track_types,
                    R.array.Audio55666_track_files);
            // Expandable lists are loaded from the saved file, with a maximum age of 86,400,000 ms
            // (one day) in the normal case.
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // Don't ask for a fresh list while restoring a track info dialog.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo
                        ? 86400000L
                        : 0L);
            }
            else
            {
                // Build the playlist from the embedded resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio55666/playlist_24";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio55666_track_files,
                        R.array.Audio55666_track_titles,
                        R.array.Audio55666_track_descriptions,
                        R.array.Audio55666_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from saved preferences; this list is ready at once, so refreshList
                // runs here rather than from a broadcast.
                resourceExpander.playbackOrder = resolveShuffleMode();
                resourceExpander.repeatMode = resolveRepeatMode();
                // Track our requestor.
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh launch the expandable flags are computed here too; after recreation the
            // bundle has already set them.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio55666_track_types,
                        R.array.Audio55666_track_files);
            }
            // An expansion already in progress shows the refresh animation now, or once the menu
            // exists.
            if (Audio55666_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a text color.
        applyColorTheme(-1);
    }

    /**
     * Builds the two managed dialogs. Dialog 2 shows track details and clears showingTrackInfo on
     * OK or cancel; dialog 3 is an indeterminate progress dialog whose cancel stops the running
     * load and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Nothing is done when no load is running; removeDialog makes the next
                        // showDialog(3) create a new dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu and applies the share and refresh settings. The refresh item is
     * kept only when needRefreshAction is set, and an animation requested earlier starts now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null)
            {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null)
                {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshAnimation();
            }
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
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running detail load, drops the service reference and stops the blinker before
     * the superclass tears down.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkController != null)
        {
            blinkController.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll position, then rebuilds through
     * expandPlaylist; the repeat items act only with a playlist; share builds text from the
     * service when it has a track, else from the list's current item, else from the activity
     * title. The shuffle items leave handled false, so the item is also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
            {
                // Position is saved first, so refreshList restores the same row once the rebuilt
                // list arrives.
                saveListPosition();
                expandPlaylist();

                // Send refresh event
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio55666");

                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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

            // Example: service text "Song" for a remote item gives the listening_to text, a space,
            // then the item URI; without usable text the message is just the URI.
            case R.id.share:
            {
                String message = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null
                            && titleText.length() > 0
                            && !titleText.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, titleText);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to,
                            ActivityTitleHelper.getTitle(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Audio55666.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the list position whenever the activity leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog, or starts loading the info for the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Nothing is filled unless showingTrackInfo is set and the view exists.
                if (showingTrackInfo
                        && trackInfoView != null)
                {
                    TextView textView = null;
                    View lineView = null;
                    View headingView = null;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    headingView = (View)trackInfoView.findViewById(R.id.artist_heading);
                    lineView = (View)trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (heading, divider, text) is shown when its text is
                    // non-empty and hidden with GONE otherwise; the same pattern repeats for
                    // album, year, the trackInfoShoutcast text and the description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = (View)trackInfoView.findViewById(R.id.album_heading);
                    lineView = (View)trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = (View)trackInfoView.findViewById(R.id.year_heading);
                    lineView = (View)trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = (View)trackInfoView.findViewById(R.id.description_heading);
                    lineView = (View)trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted, so it runs after the view has laid out its
                                // new text; trackInfoScrollY comes from the bundle, or is 0 for
                                // new details.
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
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            }

            case 3:
            {
                // Dialog 3 starts loading the info for pendingTrackItem each time it is prepared.
                // The callbacks close it and open dialog 2.
                final AudioItem item = pendingTrackItem;
                if (item != null)
                {
                    // For a stream whose URI differs from lastBadHtml a RemoteInfoTask starts; for
                    // the same URI Audio55666ShowTrackInfoRunnable is posted instead of a new
                    // lookup.
                    if (item.type.isLiveStream())
                    {
                        if (isNewBadHtml(item.uri))
                        {
                            pendingTrackItem = item;
                            // Grab track info for this remote stream.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio55666TrackInfoListener(this, item));
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                        else if (handler != null)
                        {
                            handler.post(new Audio55666ShowTrackInfoRunnable(this, item));
                        }
                    }
                    else
                    {
                        // Read the tags of this track in an async task.
                        pendingTrackItem = item;
                        TrackInfoCallback callback = new Audio55666TrackInfoCallback(this, item);
                        // Assets are opened by path, prefixed with the playlist folder when one is
                        // set: folder "music" and uri "a.mp3" give "music/a.mp3". An IOException
                        // clears the load and posts the error runnable.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try
                            {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio55666TrackInfoErrorRunnable(this));
                                }
                            }
                        }
                        else
                        {
                            // Other local items are read from their URI by a LocalInfoTask.
                            LocalInfoTask localTask = new LocalInfoTask(callback);
                            trackInfoTask = localTask;
                            localTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item the error runnable is posted.
                    if (handler != null)
                    {
                        handler.post(new Audio55666TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entry matching the current shuffle and repeat modes each time the menu is
     * shown; any repeat mode other than ONE_TRACK and ALL_TRACKS checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(resolveShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = resolveRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode)
                {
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
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed by requestStoragePermission; a grant
     * calls setRingtone with the pending index. The pending state is cleared for every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from the background with an expandable list rebuilds it if the manager's last
     * status was EXPANDED, or reloads it with a one-day maximum age if it was SAVED; other states
     * do nothing. AdHelper is reset first.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistIsExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Audio55666_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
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
     * Marks that an instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state and the flags read back in onCreate. The dialog's scroll offset
     * is read from the view only while dialog 2 is showing; otherwise no offset key is written and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (pendingTrackItem != null)
        {
            bundle.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }

        bundle.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        bundle.putBoolean(SHOW_TRACK_INFO_KEY, showingTrackInfo);

        // Store the scroll position of the track info dialog.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        bundle.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        bundle.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        bundle.putBoolean(BUNDLE_KEY_HAS_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        bundle.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds AudioService unless it is already bound or binding, binds the cache service, registers
     * each of the four local receivers once, and refreshes the controls.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!isServiceBound && !isBindingPending)
        {
            isBindingPending = true;
            Intent intent = new Intent("com.mivorio.dev378700.app439881.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!isCacheServiceBound)
        {
            // The flag takes bindService's result, so it is true as soon as the bind is accepted,
            // before onServiceConnected runs.
            isCacheServiceBound = bindService(new Intent("com.mivorio.dev378700.app439881.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Register for service broadcast events.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app439881.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app439881.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app439881.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.Audio55666.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55666.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55666.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable list, cancels the cache sync, unbinds both services, unregisters every
     * receiver and stops the refresh animation, leaving onStart to redo each.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist unless the manager is already saving or expanding it.
        if (playlistIsExpandable
                && !Audio55666_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToFile();
        }

        // Cancelled before the cache service is unbound; the task's loop checks isCancelled() and
        // stops early.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when connected or while a bind is still pending. The pending flag is cleared
        // too, so the next onStart() binds again.
        if (isServiceBound || isBindingPending)
        {
            unbindService(audioServiceConnection);
            isServiceBound = false;
            isBindingPending = false;
        }

        if (isCacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            isCacheServiceBound = false;
            // Cleared here, unlike audioService, so CacheSyncTask and the context actions see no
            // cache service once stopped.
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

        // Dropping the cached views forces fresh lookups; seekBar null also ends the progress
        // loop.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Colors the controls background with the toolbar color unless it is -1, then tints the
     * controls with the text color; a text color of -1 makes applyColorTheme use the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Content layout set for the superclass.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Broadcast receiver for setRingtone() requests.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev378700.app439881.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Broadcast receiver for playlist loader.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app439881.Audio55666.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the field is replaced, by comparing the service's list with the
                // old playlist: the service is updated if it has no list or holds the list being
                // replaced.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.PlaybackOrder playbackOrder = resolveShuffleMode();
                // The manager hands over its current list; null leaves everything unchanged.
                Playlist loadedPlaylist = Audio55666_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Set the values that come from stored preferences and services.
                    playlist = loadedPlaylist;
                    // Modes come from saved preferences and override what the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    // Save the playlist we loaded, it may have a different state.
                    savePlaylistToFile();
                    // The list is handed to the service again after saving, when the service had
                    // no list or held the replaced one.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // As on connect, a service paused on this list starts the blink.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev378700.app439881.Audio55666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager could not load the file, the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev378700.app439881.Audio55666.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, without saving here, since the expand intent already
                // asks the manager to save, and with the refresh animation stopped.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.PlaybackOrder playbackOrder = resolveShuffleMode();
                Playlist loadedPlaylist = Audio55666_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Set the values that come from stored preferences and services.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev378700.app439881.Audio55666.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mivorio.dev378700.app439881.Audio55666.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws on an unknown status; only ERROR_EXPANDING stops the
                    // animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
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

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Broadcast receiver for audio service.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every event is dropped while the service is not playing this list.
            if (!isPlayingCurrentPlaylist())
            {
                // Events for another playlist.
                return;
            }
            if ("com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                // The state name is parsed with valueOf, so a missing or unknown name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Preparing shows the new title, the pause button and a reset time.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Stopped resets the bar and time and blanks the title, unless it already
                    // shows no_track.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    }

                    // Paused keeps the position but starts the blinking time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                        break;
                    }

                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int millisecs = intent.getIntExtra("com.mivorio.dev378700.app439881.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(millisecs);
                    setCurrentTimeText(TimeFormatter.format(millisecs));
                }
            }
            else if ("com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    // Keep a message shown while stopped.
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev378700.app439881.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.mivorio.dev378700.app439881.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the title and becomes statusText, which
                // updatePlaybackUi then leaves in place.
                String message = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Async task used to update the cache states of the playlist items.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        /**
         * The owning Audio activity.
         */
        Audio55666 owner;

        /**
         * Runs on a background thread and reads each of the owner's fields once. isCancelled() is
         * checked per item so a cancel in onStop() ends the loop early.
         */
        @Override
        protected Object doInBackground(Object[] args)
        {
            boolean changed = false;
            // Fields are read once into locals; owner.audioCacheService may be cleared by onStop
            // while the task runs.
            Playlist playlist = owner.playlist;
            AudioCacheService cacheService = owner.audioCacheService;
            if (playlist != null && cacheService != null)
            {
                boolean downloading = NetworkUtils.isCacheEnabled();
                boolean queuing = NetworkUtils.isAutoDownloadEnabled();
                AudioService service = owner.audioService;
                if (service != null)
                {
                    // playing tells whether the service plays this list; when it does not,
                    // playingItem is AudioItem.empty() and the state-setting step for the playing
                    // item is skipped because playing is false.
                    boolean playing = playlist.matches(service.getPlaylist());
                    AudioItem playingItem = playing ? service.getCurrentItem() : AudioItem.empty();
                    AudioCacheService cache = cacheService;
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(playingItem);
                            if (cache.hasItem(uri))
                            {
                                CacheItem cacheItem = cache.getItem(uri);
                                // Keep rule: a kept item loses keep unless caching is enabled, it
                                // has a file name and the file exists; a DOWNLOADED item not yet
                                // kept gains keep under the same test, or drops to NONE.
                                if (cacheItem.keep)
                                {
                                    // Drop the 'keep' status if the file is gone or caching is not allowed.
                                    boolean remove = !downloading
                                            || cache == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() == 0
                                            || !(new File(cache.getFilePath(uri))).exists();
                                    if (remove)
                                    {
                                        cache.setItemKeep(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean shouldKeep = downloading
                                                && cache != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(cache.getFilePath(uri)).exists();
                                        if (shouldKeep)
                                        {
                                            cache.setItemKeep(uri, true);
                                        }
                                        else
                                        {
                                            cache.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live streams are downloaded now.
                                if (queuing && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Only network items that aren't live streams are downloaded.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        cache.downloadFile(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                {
                                    // PLAYING or STREAMING marks on any item other than the one
                                    // the service plays on this list become STOPPED.
                                    if (!playing || !isPlaying)
                                    {
                                        cache.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The playing item gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused.
                            if (playing && isPlaying)
                            {
                                AudioCacheService cache1;
                                CacheItem.CacheState state;
                                if (service.isPlaying())
                                {
                                    if (service.isStreaming())
                                    {
                                        cache1 = cacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cache1 = cacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (service.isPaused())
                                {
                                    cache1 = cacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    // Neither playing nor paused: the item's cache state is left
                                    // as it is.
                                    continue;
                                }
                                cache1.setItemState(uri, state);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Check items for keep status only.
                    AudioCacheService cache = cacheService;
                    // Same keep rule as above, without the playback states, since there is no
                    // service to ask.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (cache.hasItem(uri))
                            {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.keep)
                                {
                                    // Drop the 'keep' status if the file is gone or caching is not allowed.
                                    boolean remove = !downloading
                                            || cache == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() == 0
                                            || !(new File(cache.getFilePath(uri))).exists();
                                    if (remove)
                                    {
                                        cache.setItemKeep(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean shouldKeep =  downloading
                                                && cache != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(cache.getFilePath(uri)).exists();
                                        if (shouldKeep)
                                        {
                                            cache.setItemKeep(uri, true);
                                        }
                                        else
                                        {
                                            cache.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService cache = cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the main thread; rows are redrawn only if something changed and the task was not
         * cancelled.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
