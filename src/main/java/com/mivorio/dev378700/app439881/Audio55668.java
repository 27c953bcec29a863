/*
 * Runs one audio playlist screen. It lists tracks in a RecyclerView, drives a bound AudioService
 * with start-service intents for play, pause, stop, next and previous, and mirrors the service's
 * state in a seek bar, time labels and a title. The list is either built in place from resource
 * arrays or loaded and expanded by a separate playlist manager service. The manager's results
 * arrive as local broadcasts and are pushed into the service through syncServicePlaylist. Most
 * controls act on the service only when isCurrentPlaylistPlaying finds the service holding a
 * matching list; otherwise they work on the local list. Services are bound and receivers
 * registered in onStart and undone in onStop, so service references are null-checked throughout.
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

public class Audio55668 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                         PlaylistAdapter.ContextMenuListener
{
    /**
     * Bundle key for the title text that is written in onSaveInstanceState and put back on screen
     * in onCreate.
     */
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Intent extra read only on a fresh creation. A value of 0 or more names the track to
     * auto-play once both the list and the service are available.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * When this extra is true, autoPlayOnStart stays false, so opening from a notification does
     * not start track 0 by itself.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Keys in the activity's own preferences from getPreferences, written by saveListPosition.
     * Only the list index is read back, in restoreListPosition.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Bundle keys for the track info dialog, the refresh spinner and the expandable flag, each
     * written in onSaveInstanceState and read again in onCreate.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Keys in the named preferences from getPrefs holding enum constant names.
     * loadSavedShuffleMode and loadSavedRepeatMode parse them with valueOf, which throws for a
     * name that is not a constant.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Milliseconds between seek bar refreshes, used by progressUpdater and updatePlayerUi when
     * they post to the seek bar.
     */
    private static final int TIME_REFRESH_INTERVAL = 1000;
    /**
     * Request code for the system write-settings screen, handled in onActivityResult. It is
     * separate from the runtime permission codes 1 to 3 used for ringtone types.
     */
    private static final int REQ_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids of the two managed dialogs created in onCreateDialog and filled each time in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean sEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();

    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Blink phase flipped by titleBlinker's runnable. While false, the next tick hides the
     * current-time label; while true, the next tick shows it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Each tick toggles the current-time label between visible and invisible and does nothing
     * until that label has been found. blinkTitle starts it for the paused state, and
     * startTitleBlink stops it and shows the label.
     */
    private Blinker titleBlinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if(currentTimeText != null)
            {
                if(titleBlinkVisible)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    private AudioService audioService;
    /**
     * Track index from the launch intent, or -1 when there is none. onServiceConnected or
     * refreshList consume it by setting it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh creation that did not come from a notification. It is cleared once an
     * auto-play decision has been made.
     */
    private boolean autoPlayOnStart;
    /**
     * Title resource id from ActivityTitleHelper, resolved in onCreate while still -1, and used
     * for the share text fallback.
     */
    int themeIndex = -1;
    private boolean retaining;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    /**
     * Last text put into the title view. It is saved across recreation and compared with the
     * no_track string to decide whether the service's now-playing text should replace it.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Ringtone request waiting on a permission step, with -1 in both meaning none. The type stored
     * here is the menu group 1 to 3, not the value later passed to setRingtone.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    private PlayerType playerType = PlayerType.STREAM;
    private View trackInfoView;
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu then shows the spinner.
     */
    private boolean progressActive;
    /**
     * Whether the refresh item stays in the options menu; true when the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog should be on screen. It is saved so the dialog content
     * survives recreation, and cleared by its OK button or by cancelling.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable, so a recreated activity sees
     * a pending fetch and reloads.
     */
    AudioItem pendingItem;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * rather than queueing another.
     */
    private Toast toast = null;
    /**
     * Colours for the main controls and for the shuffle and repeat indicators. applyThemeColors
     * overwrites both.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Running info fetch, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml treats a uri equal to this value as not new, and onPrepareDialog then shows empty
     * info instead of fetching.
     */
    volatile String lastBadHtml;
    private int swatchColor;
    /**
     * Whether the track list comes from the playlist manager service rather than being built in
     * place. It decides loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private CacheListener cacheCallback;
    /**
     * Switches for the context menu entries and the share action. Each is checked both when the
     * menu is built and when a choice is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Connection for AudioService. After refreshing the UI it reconciles the service's list with
     * this screen's list and then settles the pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name,
                                             final IBinder service)
        {
            final ServiceBinder binder = (ServiceBinder)service;
            // The reference obtained here is null-checked before the service is used below.
            audioService = (AudioService)(binder.serviceRef.get());
            serviceBound = true;
            // Controls are refreshed before the playlists are reconciled, so the seek bar and
            // buttons first show the service's state.
            updatePlayerUi();
            if(audioService != null)
            {
                // When the service is paused on this screen's list, the time label blinks.
                if(isCurrentPlaylistPlaying())
                {
                    if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        blinkTitle();
                }
            }

            if(playlist != null && audioService != null)
            {
                final Playlist serviceList = audioService.getPlaylist();
                // A missing or empty service list is given this screen's list, to start at
                // position 0 without autoplay.
                if(serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if(playlist.matches(serviceList))
                {
                    // On a match the screen adopts the service's own list object, so both share
                    // one current index and order, and the adapter is pointed at that object.
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(serviceList);
                }

                // An explicit track from the launch intent takes precedence over the
                // play-from-start flag. Both are consumed here, so a later rebind does not restart
                // playback.
                // As in refreshList, it plays only when the service is stopped, or paused on a
                // different playlist.
                final boolean currentPlaying = playlist.matches(audioService.getPlaylist());
                // Worked cases: a stopped service gives true; paused on another list gives true;
                // paused on this list gives false; playing gives false.
                final boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !currentPlaying;
                if(autoPlayTrack >= 0)
                {
                    if(canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if(autoPlayOnStart)
                {
                    if(canAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }

            // Indicators follow getShuffleMode and getRepeatMode, which read the saved preferences
            // before the list or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Connection for the cache service. Once bound, it makes the two cache file calls and then
     * starts CacheSyncTask to reconcile cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name,
                                             final IBinder service)
        {
            final ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // Both cache file calls finish before the sync task is created, so the task runs
            // against the service after they return.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio55668_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            // The task reaches the playlist and service fields through this reference.
            cacheSyncTask.activity = Audio55668.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            cacheBound = false;
            // Only the flag and the callback are cleared; cacheService itself is set to null in
            // onStop.
            cacheCallback = null;
        }
    };
    /**
     * Self-rescheduling refresher. Each run copies the service position into the seek bar and
     * label, then posts itself again after TIME_REFRESH_INTERVAL only while the service reports
     * playing. It therefore stops by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(Audio55668.this.audioService != null)
            {
                if(seekBar != null)
                {
                    final int position =
                            audioService.getCurrentPosition();
                    // A position of -1 is passed to the bar unchanged, but the label shows 0:00.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(this, TIME_REFRESH_INTERVAL);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. It joins the title with a bracketed, comma-separated
     * list of whichever of artist, album and year are non-empty, appends the uri for remote items,
     * and wraps the result in the listening_to string.
     */
    private String buildListeningText(final AudioItem audioItem)
    {
        // Worked example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". A
        // shareable uri is appended after a space. With no title, the uri alone is used. A null
        // item gives an empty string, which is returned without the listening_to text.
        String listeningToInfo = "";
        if(audioItem != null)
        {
            final String title = audioItem.title;
            if(title != null && title.length() > 0)
            {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String fullTitleInfo;
                // Worked cases: artist empty, album "B", year "2001" gives "Song (B, 2001)"; only
                // year "1999" gives "Song (1999)"; none of the three leaves the title without
                // brackets.
                if (hasArtist || hasAlbum || hasYear)
                {
                    fullTitleInfo = title + " (";
                    if (hasArtist)
                    {
                        fullTitleInfo += artist;
                        if(hasAlbum)
                            fullTitleInfo += ", " + album;
                        if(hasYear)
                            fullTitleInfo += ", " + year;
                    }
                    else if(hasAlbum)
                    {
                        fullTitleInfo += album;
                        if(hasYear)
                            fullTitleInfo += ", " + year;
                    }
                    else if(hasYear)
                        fullTitleInfo += year;
                    fullTitleInfo += ")";
                }
                else
                    fullTitleInfo = title;
                if(audioItem.isRemote())
                {
                    if(fullTitleInfo.length() > 0)
                        fullTitleInfo += " ";
                    fullTitleInfo += audioItem.uri;
                }
                listeningToInfo = fullTitleInfo;
            } else {
                // With no title, the uri is used instead; an empty or null uri leaves the text
                // empty, and the method returns "".
                final String stationName = audioItem.uri;
                if (stationName != null && stationName.length() > 0) {
                    listeningToInfo = audioItem.uri;
                }
            }
        }
        return listeningToInfo.length() > 0 ? getString(R.string.listening_to, listeningToInfo) : "";
    }

    /**
     * Second stage of a ringtone request. It records the request, then asks for storage
     * permission, first showing a rationale dialog when the platform says one is due. If
     * permission is already granted, it applies the request at once.
     */
    private void applyWithPermission(final int ringtoneType, final int trackIdx)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIdx;
        if(ContextCompat.checkSelfPermission(Audio55668.this,
                       Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(Audio55668.this,
                                                                   Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Tell the user why we need the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(final DialogInterface dialog, final int which)
                                      {
                                          switch(which)
                                          {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // The request code is the pending menu type 1 to 3;
                                                  // onRequestPermissionsResult maps it back to a
                                                  // ringtone type.
                                                  ActivityCompat.requestPermissions(Audio55668.this,
                                                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                    pendingRingtoneType);
                                                  break;
                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                  // Any button other than OK drops the pending
                                                  // request.
                                                  pendingRingtoneType = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public void onCancel(final DialogInterface dialog)
                                      {
                                          // Dismissing without a button also drops the request, so
                                          // no later callback acts on it.
                                          pendingRingtoneType = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
            }
            else
                // Request the permission.
                ActivityCompat.requestPermissions(Audio55668.this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  ringtoneType);
        }
        else
        {
            // Permission is granted
            switch(ringtoneType)
            {
                // Menu types 1 and 2 pass through, while type 3 becomes 4, because
                // getRingtoneTypeName accepts only 1, 2 and 4. Any other type does nothing here
                // but still clears the pending request below.
                case 1:
                    setRingtone(trackIdx, 1);
                    break;
                case 2:
                    setRingtone(trackIdx, 2);
                    break;
                case 3:
                    setRingtone(trackIdx, 4);
                    break;
            }
            // Clearing here means a later onActivityResult finds nothing pending and does not run
            // the request again.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * its maximum age extra. The service reports back through broadcasts that
     * PlaylistManagerReceiver handles.
     */
    private void startPlaylistLoad(final long maxAgeMillis)
    {
        final Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55668.PlaylistManager.action.LOAD", null, this, Audio55668_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55668_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called with a fetch result. It clears the fetch state at once and posts the dialog work to
     * the handler, which was created with the activity on its main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info)
    {
        trackInfoTask = null;
        pendingItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo = "";
                    // Stream statistics are shown only for a real result; null or the instance
                    // from TrackInfo2.empty() keeps just the item title.
                    if(info != null && info != TrackInfo2.empty())
                    {
                        final String infoEol = System.getProperty("line.separator");
                        // When the stream reports a song title, the dialog title becomes the item
                        // title, a blank line, then the song title.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? audioItem.title + infoEol + infoEol + info.getSongTitle() : audioItem.title;
                        shoutcastInfo += getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + infoEol;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + infoEol;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + infoEol;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + infoEol;
                        shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this kind of result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // The scroll offset is reset, so a newly shown dialog starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio55668.this.showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Hands the list to the manager through its static holder before starting the save action, so
     * the service finds the list when it runs.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55668.PlaylistManager.action.SAVE", null, this, Audio55668_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55668_playlist.json");
        Audio55668_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives the shuffle button the primary colour while shuffling and the secondary colour for
     * sequential order. The sequential case and the default case also reset the icon.
     */
    private void updateShuffleIndicator(final Playlist.PlaybackOrder playbackOrder)
    {
        final ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(ib != null)
        {
            int color;
            switch(playbackOrder)
            {
                case SHUFFLE:
                    color = primaryColor;
                    break;
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a playback order to both the local list and the service's list, then updates the
     * indicator, persists the choice and shows the message if there is one.
     */
    private void setShuffleMode(final Playlist.PlaybackOrder order, final String message)
    {
        if(playlist != null)
        {
            playlist.playbackOrder = order;
            if(order == Playlist.PlaybackOrder.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceList = null;
        if(audioService != null)
            serviceList = audioService.getPlaylist();
        if(serviceList != null)
        {
            // After the local shuffle, the service list is reshuffled only when hasSameOrder does
            // not report it in agreement with the local list.
            serviceList.playbackOrder = order;
            if(order == Playlist.PlaybackOrder.SHUFFLE)
                if (playlist == null || !serviceList.hasSameOrder(playlist))
                    serviceList.shuffle();
        }
        updateShuffleIndicator(order);

        final SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, order.name());
                // commit writes synchronously. getShuffleMode reads this value back before
                // anything else, so the stored value decides the mode shown from now on.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Gives both repeating modes the primary colour and OFF the secondary colour. ONE_TRACK
     * switches to the single-repeat icon; the others use the plain repeat icon.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode playlistMode)
    {
        final ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if(iv != null)
        {
            int color;
            switch(playlistMode)
            {
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The colour filter applied after the switch replaces the one set here.
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Mirrors setShuffleMode for repeat mode, except that the service is updated through
     * setRepeatMode rather than by editing its list.
     */
    private void setRepeatMode(final Playlist.RepeatMode playlistMode, final String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(playlistMode);
        if(playlist != null)
            playlist.repeatMode = playlistMode;
        updateRepeatIndicator(playlistMode);

        final SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, playlistMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shows an OK/Cancel dialog in which both buttons report to one listener, which tells them
     * apart by the which argument. Dismissing without a button goes to the cancel listener.
     */
    private void showConfirmDialog(final String confirmationMessage,
                                   final DialogInterface.OnClickListener onClickListener,
                                   final DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(confirmationMessage)
                    .setPositiveButton(android.R.string.ok, onClickListener)
                    .setNegativeButton(android.R.string.cancel, onClickListener)
                    .setOnCancelListener(onCancelListener)
                    .create()
                    .show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing and this screen's list
     * is the service's list. Both buttons are looked up on first use and kept.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            if(isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            if(isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * A cached file counts only while the cache service is bound and the file name is non-empty
     * and exists on disk.
     */
    private boolean isCachedFileValid(final String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
               && new File(fileName).exists();
    }

    /**
     * True for any non-null uri other than lastBadHtml; null counts as not new.
     */
    private boolean isNewHtml(final String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First stage of a ringtone request when writing settings needs approval. It records the
     * request, and on OK opens the system screen for this package; onActivityResult continues from
     * there.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIdx)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIdx;
        // Displays a dialog that ISN'T the system dialog that appears when
        // REQUESTING WRITE_SETTINGS permission at runtime. It just gives
        // some information to the user.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public void onClick(final DialogInterface dialog, final int which)
                              {
                                  switch(which)
                                  {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.mivorio.dev378700.app439881"));
                                          startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
                                          break;
                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          pendingRingtoneType = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public void onCancel(final DialogInterface dialog)
                              {
                                  pendingRingtoneType = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }

    // Brings the service's playlist in line with a newly loaded one, keeping its current track.
    private void syncServicePlaylist(final Playlist newList)
    {
        if(audioService != null && newList != null)
        {
            final Playlist serviceList = audioService.getPlaylist();
            if(serviceList != null)
            {
                Playlist.verifyState();
                // A service list that matches neither the old local list nor the new one is left
                // alone, and the new list is not pushed to the service.
                if(!serviceList.matches(playlist) && !serviceList.matches(newList))
                    return;
                else
                {
                    // The service list's own index is kept only if it points at the item the
                    // service reports as current. Otherwise that item is looked up in the new
                    // list, first as an item and then by its uri.
                    int trackIndex = serviceList.getCurrentIndex();
                    if(trackIndex == -1 ||
                       !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            trackIndex = newList.indexOf(currentItem);
                            if(trackIndex == -1)
                                trackIndex = newList.indexOf(currentItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }
                    // An index that is not valid for the new list, including -1, leaves the new
                    // list's current index as it was.
                    if(newList.isValidIndex(trackIndex))
                        newList.setCurrentIndex(trackIndex);
                }
                // The service's playback state is copied only when the service already held a
                // list.
                newList.playerState = audioService.getPlaybackState();
            }
            // This is reached both when the service had no list and after a successful match.
            // startPosition is reset because the service is now working on a different list object.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the toast is created once with empty text and then
     * reused.
     */
    private void showToast(final String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1, the primary colour comes from the toolbar theme, and if that theme attribute
     * resolves to 0, primaryColor keeps its previous value. The secondary colour starts equal to
     * the primary and is replaced by the theme's secondary colour when the theme exists.
     */
    private void applyThemeColors(int newToolbarColor)
    {
        if(newToolbarColor == -1)
        {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                newToolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                primaryColor = newToolbarColor;
            }
        }
        else
            primaryColor = newToolbarColor;
        secondaryColor = primaryColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), primaryColor);
        }
        final ImageView playImageView = (ImageView)findViewById(R.id.play);
        if(playImageView != null)
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if(pauseImageView != null)
            pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        final TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null)
            trackTitle.setTextColor(primaryColor);
        final TextView currentTime = (TextView)findViewById(R.id.time_current);
        if(currentTime != null)
            currentTime.setTextColor(primaryColor);
        final ImageView prevImageView = (ImageView)findViewById(R.id.prev);
        if(prevImageView != null)
            prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView nextImageView = (ImageView)findViewById(R.id.next);
        if(nextImageView != null)
            nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleImageView != null)
            shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatImageView != null)
            repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        final TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if(totalTimeText != null)
            totalTimeText.setTextColor(primaryColor);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, that the item is not a
     * live stream and, for type 1, telephony. It then sends item, folder and type to
     * SetRingtoneService; each failure shows its own long toast.
     */
    private void setRingtone(final int trackIdx, final int ringtoneType)
    {
        final boolean canWrite = isExternalStorageMounted();
        if(canWrite)
        {
            AudioItem item = null;
            if(playlist != null)
            {
                if(playlist.isValidIndex(trackIdx))
                    item = playlist.getItem(trackIdx);
                if(item != null)
                    if(item.type.isLiveStream())
                        Toast.makeText(Audio55668.this,
                                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                    else
                    {
                        // Type 1 is the ringtone (getRingtoneTypeName maps 1 to the ringtone
                        // string), refused on devices without telephony.
                        if(!hasTelephony() && ringtoneType == 1)
                            Toast.makeText(Audio55668.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else
                        {
                            final Intent intent = new Intent(Audio55668.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                else
                    Toast.makeText(Audio55668.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(Audio55668.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(Audio55668.this,
                           getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
    }

    /**
     * Negative positions are ignored; otherwise the track plays and a play event is logged.
     */
    @Override
    public final void onItemClick(final int index)
    {
        if(index < 0)
            return;
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio55668");
    }

    private void setTotalTimeText(final String time)
    {
        if(totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if(totalTimeText != null)
            totalTimeText.setText(time);
    }

    /**
     * Builds the per-track menu. Each entry's item id is the track index and its group id names
     * the action, which onContextItemSelected dispatches on.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index)
    {
        if(playlist == null || !playlist.isValidIndex(index))
            return;
        AudioItem audioItem = null;
        audioItem = playlist.getItem(index);
        if(audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry appears only on devices with telephony, matching the check in
        // setRingtone.
        if(ringtoneMenuEnabled && hasTelephony())
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        if(notificationMenuEnabled)
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if(alarmMenuEnabled)
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if(shareMenuEnabled)
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
    }

    /**
     * Makes the position current, hands this list to the service and starts a play intent for that
     * index. Nothing happens without a bound service or an adapter item at the position.
     */
    private void playTrack(final int position)
    {
        if(playlist != null)
            playlist.setCurrentIndex(position);
        AudioItem audioItem = null;
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null)
            audioItem = (AudioItem)adapter.getItem(position);
        if(audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Forces setTrackTitle to find the view again, and lets updatePlayerUi replace the
            // title with the new now-playing text.
            trackTitleText = null;
            if(!serviceBound)
            {
                bindRequested = true;
                // The play intent also serves as the bind intent. Setting bindRequested stops
                // onStart from binding a second time.
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlayerUi();
        }
    }

    private void setCurrentTimeText(final String time)
    {
        if(currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if(currentTimeText != null)
            currentTimeText.setText(time);
    }

    /**
     * Only the write-settings request is handled. If writing is now allowed, a pending request
     * moves on to the storage permission stage; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        switch(requestCode)
        {
            case REQ_CODE_WRITE_SETTINGS:
                if(canWriteSettings())
                {
                    // Go to next stage...
                    if(pendingRingtoneType != -1 && pendingTrackIndex != -1)
                        applyWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
                else
                {
                    // We weren't granted permission.
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Player buttons send start-service intents to the service. Next and previous instead move the
     * local list's cursor when the service is on another list.
     */
    @Override
    public void onClick(final View v)
    {
        if(v == null)
            return;
        int id = v.getId();
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                                                this, audioService.getClass());
                // Plays the local list's current index, or 0 when there is no list; the player
                // type sent is always 0.
                int i = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", i);
                intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio55668");
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass()));
                return;
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass()));
                return;
            }
        }
        else if(id == R.id.prev)
        {
            // isCurrentPlaylistPlaying returns true only with a non-null audioService, so the
            // service can be used directly here.
            if(isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                                           this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null)
            {
                // Only the local cursor moves; the adapter is refreshed so rows redraw with the
                // new index.
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(Audio55668.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(id == R.id.next)
        {
            if(isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getNextAction(), null,
                                           this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(Audio55668.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(id == R.id.indicator_shuffle)
        {
            final Playlist.PlaybackOrder order = getShuffleMode();
            Playlist.PlaybackOrder newOrder;
            String toastMessage;
            // A toggle: SEQUENTIAL becomes SHUFFLE, and any other order becomes SEQUENTIAL.
            if(order == Playlist.PlaybackOrder.SEQUENTIAL)
            {
                newOrder = Playlist.PlaybackOrder.SHUFFLE;
                toastMessage = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                newOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                toastMessage = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(newOrder, toastMessage);
        }
        else if(id == R.id.indicator_repeat)
        {
            final Playlist.RepeatMode playlistMode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            switch(playlistMode)
            {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Dispatches on the item's group id with the item id as the track index. Each handled group
     * returns true even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int itemId = item.getItemId();
        // An item id of -1 goes straight to the superclass.
        if(itemId != -1) {
            final int groupId = item.getGroupId();
            final int albumIndex = itemId;
            switch(groupId)
            {
                case 1:
                    // Groups 1 to 3 first get write-settings approval when needed, then pass
                    // through the storage permission stage in applyWithPermission.
                    if(ringtoneMenuEnabled)
                        if(canWriteSettings())
                            applyWithPermission(1, itemId);
                        else
                            requestWriteSettingsPermission(1, itemId);
                    return true;
                case 2:
                    if(notificationMenuEnabled)
                        if (canWriteSettings())
                            applyWithPermission(2, itemId);
                        else
                            requestWriteSettingsPermission(2, itemId);
                    return true;
                case 3:
                    if(alarmMenuEnabled)
                        if(canWriteSettings())
                            applyWithPermission(3, itemId);
                        else
                            requestWriteSettingsPermission(3, itemId);
                    return true;
                case 4:
                    if(shareMenuEnabled)
                    {
                        Intent intent = null;
                        if(playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(itemId);
                            if(audioItem != null)
                            {
                                String listeningText = buildListeningText(audioItem);
                                // An item with neither title nor uri still shares text, built from
                                // the activity title.
                                if(listeningText.length() == 0)
                                    listeningText = getString(R.string.listening_to,
                                                              ActivityTitleHelper.getTitle(Audio55668.this,
                                                                                           themeIndex));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            }
                            else
                                Toast.makeText(Audio55668.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(Audio55668.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if(intent != null)
                            startActivity(intent);
                    }
                    return true;
                // Group 6 only records the item and opens the progress dialog; onPrepareDialog
                // starts the actual fetch.
                case 6:
                    if(playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                // Groups 16 and 17 pause or stop only when the chosen track is the current one in
                // the list the service is playing.
                case 16:
                    if(audioService != null && playlist != null)
                    {
                        final Playlist serviceList = audioService.getPlaylist();
                        if(playlist.matches(serviceList) && playlist.isCurrentIndex(albumIndex))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                                       audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                case 17:
                    if(audioService != null && playlist != null)
                    {
                        final Playlist serviceList = audioService.getPlaylist();
                        if(playlist.matches(serviceList) && playlist.isCurrentIndex(albumIndex))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                                       audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                // Group 18 rewinds a track. The service seeks to 0 when it is the playing track,
                // and the cache progress is reset either way while the cache service is bound. The
                // list redraws only when something changed.
                case 18:
                    if(audioService != null && playlist != null)
                    {
                        boolean updateRequired = false;
                        final Playlist serviceList = audioService.getPlaylist();
                        if(playlist.matches(serviceList) && playlist.isCurrentIndex(albumIndex))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(albumIndex), 0);
                            updateRequired = true;
                        }
                        else if(cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(albumIndex), 0);
                            updateRequired = true;
                        }
                        if(updateRequired)
                        {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                // Group 11 downloads a track and then plays it. A play intent carrying the index,
                // playlist id, manager prefix, title and a playlist-reload intent is wrapped in a
                // PendingIntent and handed to the download, through the bound cache service or a
                // started DOWNLOAD action.
                case 11:
                    if(playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null)
                            if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                // Separate request codes keep the play and reload pending intents
                                // from replacing each other.
                                final int reqCode = RequestCodes.next();
                                final Playlist playlist = this.playlist;
                                final String plTitle = audioItem.title;
                                final Intent playIntent =
                                        new Intent("com.mivorio.dev378700.app439881.audio.action.PLAY",
                                                      null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", albumIndex);
                                playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                                if(playlist != null)
                                    playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_ID", playlist.id);
                                final String prefix =
                                        Audio55668_PlaylistManager.getActionPrefix();
                                playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                                if(plTitle != null && !plTitle.isEmpty())
                                    playIntent.putExtra("com.mivorio.dev378700.app439881.extra.TITLE", plTitle);
                                final Intent loadIntent =
                                        Audio55668_PlaylistManager.createLoadIntent
                                                (this, "Audio55668_playlist.json");
                                final PendingIntent playlistIntent =
                                        PendingIntent.getService
                                                (this, RequestCodes.next(),
                                                 loadIntent, 0);
                                playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_LOAD_INTENT", playlistIntent);
                                final PendingIntent playPI =
                                        PendingIntent.getService(this, reqCode, playIntent, 0);
                                if(playPI != null)
                                {
                                    if(cacheService != null)
                                        cacheService.download(audioItem.uri, false, true, playPI);
                                    else
                                    {
                                        final Intent intent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY_INTENT", playPI);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio55668");
                                }
                                else
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                   Toast.LENGTH_LONG).show();
                            }
                    }
                    return true;
                // Groups 14 and 15 both just play the track.
                case 14:
                case 15:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio55668");
                    return true;
                // Group 13 cancels a download only while the cache service is bound; there is no
                // started-service path for it.
                case 13:
                    if(playlist != null && cacheService != null)
                    {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                // Group 12 downloads without autoplay, through the bound service or a started
                // DOWNLOAD action. Live streams and items that are not downloadable are skipped.
                case 12:
                    if(playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null)
                            if(audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
                            {
                                if(cacheService != null)
                                    cacheService.downloadFile(audioItem.uri);
                                else
                                {
                                    final Intent intent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                    }
                    return true;
                // Group 19 deletes the cached copy, through the bound service or a started DELETE
                // action.
                case 19:
                    if(playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null)
                            if(cacheService != null)
                            {
                                cacheService.deleteCached(audioItem.uri);
                            }
                            else
                            {
                                final Intent intent =
                                        new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and list, restores dialog and refresh state, and decides the auto-play
     * request. It then starts the playlist manager or builds the list from resource arrays, and
     * finally applies theme colours.
     */
    @Override
    public void onCreate(final Bundle savedState)
    {
        super.onCreate(savedState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio55668_activity_title);
        // The control bar is inflated from a stub; if inflation returns null, the stub is hidden.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if(vs != null)
        {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            if(vs.inflate() == null)
                vs.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if(ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton)findViewById(R.id.next);
        if(ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if(ib != null)
            ib.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(themeIndex == -1)
            themeIndex = ActivityTitleHelper.getTitleResId(this);
        boolean startProgressSpinner = false;
        boolean fromNotification = false;
        if(savedState != null)
        {
            showingTrackInfo = savedState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedState.getString(STATE_LAST_BAD_7_HTML);
            pendingItem = (AudioItem)savedState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A saved pending item means an info fetch was interrupted. The flag set here also
            // makes the playlist load below pass 0 as its maximum age.
            if(pendingItem != null)
                startProgressSpinner = true;
            trackInfoTitle = savedState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            progressActive = savedState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if(intent != null)
        {
            // The launch track is read only on a fresh start, so recreation does not auto-play
            // again.
            if(savedState == null)
                autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // The play-from-start flag follows the same rule and is also off when opened from a
        // notification.
        autoPlayOnStart = savedState == null && !fromNotification ? true : false;
        // If the manager is not already loading, an expandable list is loaded from the saved file,
        // while a fixed list is built here from the track resource arrays.
        if(!Audio55668_PlaylistManager.isLoading(this))
        {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio55668_track_types,
                                          R.array.Audio55668_track_files);
            if(playlistExpandable)
            {
                refreshNeeded = true;
                // Passes 0 while the info dialog is showing or a fetch was pending, and otherwise
                // 86400000, which is one day in milliseconds.
                startPlaylistLoad(showingTrackInfo || startProgressSpinner ? 0L : 86400000L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same key when it builds the list it hands to the
                // manager.
                expander.key = "Audio55668/playlist_26";
                final Playlist.PlaylistExpander loaded =
                        expander.addTracks(this,
                                                   R.array.Audio55668_track_files,
                                                   R.array.Audio55668_track_titles,
                                                   R.array.Audio55668_track_descriptions,
                                                   R.array.Audio55668_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.playbackOrder = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                playlist = loaded.build();
                // refreshList also settles the auto-play request if the service is already bound.
                refreshList();
            }
        }
        else
        {
            // A load is already running. On a fresh start the expandable flag is recomputed; on
            // recreation the saved values are kept.
            if(savedState == null)
            {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio55668_track_types,
                                              R.array.Audio55668_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The spinner shows while an expansion runs; if the menu does not exist yet,
            // showRefreshSpinner defers it.
            if(Audio55668_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this,
                        (LinearLayout)findViewById(R.id.contentAdLayout));
        final WindowManager winManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = winManager.getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs once; their content is filled in onPrepareDialog each time
     * they are shown.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels a running fetch and drops its
                        // item. Without a task, nothing is cleared.
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            Audio55668.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu and keeps share as an always-shown action when enabled. The
     * refresh item stays only when refreshNeeded, and a deferred spinner is shown on it.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if(refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressActive)
                showRefreshSpinner();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this,
                        (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        if(titleBlinker != null)
            titleBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // This message is shown whatever the playback state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list, so refreshList
                // can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio55668");
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
            {
                String listeningText = "";
                // Share text comes first from the service's now-playing text, unless it is the
                // no_track placeholder, plus the uri for remote items. Otherwise it comes from the
                // local current item, and last from the activity title.
                if(audioService != null && audioService.hasTrack())
                {
                    String currentTitle = audioService.getNowPlayingText();
                    if(currentTitle != null && currentTitle.length() > 0 &&
                               !currentTitle.equals(getString(R.string.no_track)))
                        listeningText = getString(R.string.listening_to, currentTitle);
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote())
                    {
                        if(listeningText.length() > 0)
                            listeningText += " ";
                        listeningText += currentItem.uri;
                    }
                }
                else if(playlist != null)
                {
                    if(playlist.getCurrentIndex() != -1)
                    {
                        listeningText = buildListeningText(playlist.getCurrentItem());
                    }
                }
                if(listeningText.length() == 0)
                    listeningText = getString(R.string.listening_to,
                                              ActivityTitleHelper.getTitle(Audio55668.this, themeIndex));
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position and current track are saved on every pause.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    /**
     * Fills the managed dialogs. In track info, each section is visible only when its text is
     * non-empty; for the progress dialog, it starts the fetch that suits the pending item.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
            case DIALOG_TRACK_INFO:
                // Nothing is filled when the dialog is not meant to show or its view has not been
                // inflated.
                if(! showingTrackInfo || trackInfoView == null)
                    return;
                TextView textView;
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textView != null)
                {
                    // A missing or empty title falls back to the track_has_no_title string.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted, so it runs after the view has handled the new
                        // text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Without a pending item there is nothing to fetch, so the error runnable is
                // posted instead.
                if(pendingItem == null)
                {
                    if(handler != null)
                        handler.post(new TrackInfoErrorRunnable(this));
                }
                else
                {
                    final AudioItem audioItem = pendingItem;
                    // Live streams are queried remotely unless their uri equals lastBadHtml; in
                    // that case the dialog opens at once with empty info.
                    if (audioItem.type.isLiveStream())
                    {
                        if(isNewHtml(audioItem.uri))
                        {
                            pendingItem = audioItem;
                            final AudioTrackInfoListener listener =
                                    new AudioTrackInfoListener(this, audioItem);
                            final RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                        else
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        return;
                    }
                    pendingItem = audioItem;
                    final AudioTrackInfoCallback callback =
                            new AudioTrackInfoCallback(this, audioItem);
                    // Assets are opened through the asset manager. With folder "audio" and uri
                    // "a.mp3" the path is "audio/a.mp3"; a null or empty folder leaves the uri as
                    // it is.
                    if(audioItem.isAsset())
                    {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            String pack = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                pack = folder + "/" + pack;
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(pack)});
                            return;
                        }
                        catch(final IOException ioex)
                        {
                            // If the asset cannot be opened, the fetch state is cleared and
                            // AudioTrackInfoRunnable is posted for the item.
                            ioex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if(handler != null)
                                handler.post(new AudioTrackInfoRunnable
                                                     (this, audioItem));
                            else
                                return;
                        }
                    }
                    else
                    {
                        // Any other item goes to LocalInfoTask with its uri.
                        final LocalInfoTask task = new LocalInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries for the current shuffle and repeat modes; an unknown repeat mode
     * checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null)
            {
                final Playlist.PlaybackOrder order = getShuffleMode();
                final int id = order == Playlist.PlaybackOrder.SEQUENTIAL ?
                                         R.id.shuffle_mode_off :
                                         R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if(item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null)
            {
                final Playlist.RepeatMode playlistMode = getRepeatMode();
                int id = 0;
                switch(playlistMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                }
                item = subMenu.findItem(id);
                if(item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu types from applyWithPermission. A grant applies the
     * pending track, with type 3 mapped to 4. Pending state is cleared afterwards for every
     * request code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            case 2:
            case 3:
                // An empty result array counts as denied.
                if(grantResults.length > 0
                   && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    switch(requestCode)
                    {
                        case 1:
                            setRingtone(pendingTrackIndex, 1);
                            break;
                        case 2:
                            setRingtone(pendingTrackIndex, 2);
                            break;
                        case 3:
                            setRingtone(pendingTrackIndex, 4);
                            break;
                    }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When returning from stopped, an expandable list is expanded again or reloaded, depending on
     * the status the manager recorded. Other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdHelper.reset();
            final PlaylistStatus status = Audio55668_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is kept across a configuration change; onPause sets the flag back to
     * false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value that onCreate restores. The scroll offset is captured only while the info
     * dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(pendingItem != null)
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressActive);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds both services and registers the local receivers. Each registration is skipped while
     * its receiver exists, and onStop sets the receivers to null, so each start registers one of
     * each.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound)
        {
            if(!bindRequested)
            {
                // bindRequested stays true until onStop, so a bind already made by playTrack is
                // not repeated here.
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev378700.app439881.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // cacheBound takes the result of bindService, so it becomes true as soon as the bind is
        // accepted, before onServiceConnected runs.
        if(!cacheBound)
            cacheBound = bindService(new Intent("com.mivorio.dev378700.app439881.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if(cacheReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if(audioReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app439881.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app439881.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if(setRingtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app439881.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if(playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev378700.app439881.Audio55668.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55668.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55668.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless a save is already running, then undoes what onStart set up
     * and drops cached views so they are found again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Audio55668_PlaylistManager.isSaving(this))
            savePlaylist();

        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected yet, since
        // bindService registers the connection when called.
        if(serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if(cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        trackTitleText = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * A vibrant swatch colours the control bar. The app bar colour is passed on; when it is -1,
     * applyThemeColors derives the colours from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int vibrantSwatch, final int appbarColor)
    {
        if(vibrantSwatch != -1)
        {
            swatchColor = vibrantSwatch;
            LinearLayout controllerLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controllerLayout != null)
                controllerLayout.setBackgroundColor(swatchColor);
        }
        applyThemeColors(appbarColor);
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
     * Also records the text in statusText, which is saved and compared with no_track elsewhere.
     */
    private void setTrackTitle(final String currentTrackTitle)
    {
        this.statusText = currentTrackTitle;
        if(trackTitleText == null)
            trackTitleText = (TextView)findViewById(R.id.track_title);
        if(trackTitleText != null)
            trackTitleText.setText(currentTrackTitle);
    }

    /**
     * Valid types are 1, 2 and 4, and any other value throws, which is why menu type 3 is mapped
     * to 4 before reaching here.
     */
    private String getRingtoneTypeName(final int ringtoneType)
    {
        String typeName;
        switch(ringtoneType)
        {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Starts blinking the current-time label; used for the paused state.
     */
    private void blinkTitle()
    {
        if(titleBlinker != null)
            titleBlinker.start();
    }

    /**
     * Stops the blinker and makes the current-time label visible. It does nothing until that label
     * has been found.
     */
    private void startTitleBlink()
    {
        if(titleBlinker != null)
            if(currentTimeText != null)
            {
                titleBlinker.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
    }

    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio55668_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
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

    /**
     * Named preferences for shuffle and repeat, separate from the per-activity ones that hold the
     * list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev378700.app439881.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Because loadSavedRepeatMode defaults to OFF, the list and service
     * fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode playlistMode = loadSavedRepeatMode();
        if(playlistMode == null)
            if(playlist != null)
                playlistMode = playlist.repeatMode;
            else if(audioService == null)
                playlistMode = Playlist.RepeatMode.OFF;
            else
                playlistMode = audioService.getRepeatMode();
        return playlistMode;
    }

    /**
     * Uses the same order of sources for the playback order; the saved default is SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getShuffleMode()
    {
        Playlist.PlaybackOrder playbackOrder = loadSavedShuffleMode();
        if(playbackOrder == null)
            if(playlist != null)
                playbackOrder = playlist.playbackOrder;
            else if(audioService == null)
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            else
                playbackOrder = audioService.getPlaybackOrder();
        return playbackOrder;
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        final SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            final String repeatMode = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeatMode);
        }
        return null;
    }

    private Playlist.PlaybackOrder loadSavedShuffleMode()
    {
        final SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            final String playlistMode = prefs.getString(PREF_PLAYLIST_MODE, Playlist.PlaybackOrder.SEQUENTIAL.name());
            return Playlist.PlaybackOrder.valueOf(playlistMode);
        }
        return null;
    }

    /**
     * Scrolls to the saved first visible row, or to the top when none was saved.
     */
    private void restoreListPosition()
    {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            final int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no such row) stored as 0, and the list's
     * current track and player state.
     */
    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            int index =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1)
                index = 0;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if(playlist != null)
                    {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and its list matches this screen's list. Broadcast handling
     * and control routing both depend on it.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        if(audioService == null || playlist == null)
            return false;
        final Playlist serviceList = audioService.getPlaylist();
        return playlist.matches(serviceList);
    }

    /**
     * Below Android M, settings can be written without approval, so the check is skipped.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as having telephony; otherwise any phone type other than
     * none counts.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the manager to rebuild the list from the track resource arrays and save it afterwards.
     * The builder set as current carries the key and modes. The spinner is hidden on
     * PLAYLIST_EXPANDED, an expansion error or stop.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55668.PlaylistManager.action.EXPAND", null,
                                         getApplicationContext(), Audio55668_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio55668/playlist_26";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio55668_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55668_track_files);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55668_track_titles);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55668_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55668_track_types);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55668_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Attaches an adapter on first use or points the existing one at the current list, scrolls
     * back, then settles the auto-play request.
     */
    private void refreshList()
    {
        if(recyclerView == null)
            return;

        final RecyclerView.Adapter savedAdapter = recyclerView.getAdapter();
        if(savedAdapter == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio55668));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Runs after the adapter is set, so the saved row index applies to the new list.
        restoreListPosition();

        // Without a list or a service nothing is consumed, so onServiceConnected can still act on
        // the request.
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean currentPlaying = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !currentPlaying)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if(autoPlayOnStart)
            {
                boolean currentPlaying = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !currentPlaying)
                    playTrack(0);
            }
            else
                return;

            // Reached after either branch, so the play-from-start flag is cleared even when the
            // service was busy.
            autoPlayOnStart = false;
        }
    }

    /**
     * With the menu item present, the spinner shows now; otherwise progressActive makes
     * onCreateOptionsMenu show it later.
     */
    private void showRefreshSpinner()
    {
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressActive = false;
        }
        else
            // Shown once the menu item exists.
            progressActive = true;
    }

    private void hideRefreshSpinner()
    {
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressActive = false;
    }

    /**
     * Finds the seek bar again on each call. It resets all controls when the service is missing or
     * on another list; otherwise it copies duration, position, title and playing state from the
     * service and schedules progressUpdater.
     */
    private void updatePlayerUi()
    {
        // The lookup is repeated on each call because onStop clears this field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null)
            return;

        // With no service, or a service on another list, the controls reset and the title shows
        // no_track.
        if(audioService == null || !isCurrentPlaylistPlaying())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
        else
        {
            seekBar.setEnabled(true);
            if(audioService.hasTrack())
            {
                final int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The service title is used only when no title view is known yet, or the title is
                // empty or shows no_track, so text set by a broadcast, such as an error, stays.
                if(trackTitleText == null || statusText == null
                   || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                final int position = audioService.getCurrentPosition();
                String timeText;
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                int value = audioService.getDuration();
                if(value != -1)
                    timeText = TimeFormatter.format(value);
                else
                    timeText = "0:00";
                setTotalTimeText(timeText);
                boolean playing = audioService.isPlaying();
                if(playing)
                    seekBar.postDelayed(progressUpdater, TIME_REFRESH_INTERVAL);
            }
            else
                seekBar.setProgress(0);
            // A new listener is set on each call. A user drag seeks the service only while it
            // plays this list, but the label always follows the drag.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(final SeekBar bar, final int progress,
                                                    final boolean fromUser)
                {
                    if(fromUser)
                    {
                        if(audioService != null)
                        {
                            if(isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar bar) {}

                @Override
                public final void onStopTrackingTouch(final SeekBar bar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Reacts to the service's local broadcasts, but only while the service's list matches this
     * screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if(! isCurrentPlaylistPlaying())
                return;

            if("com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateText = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                // valueOf throws for an unknown state name and for a missing one.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch(state)
                {
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkTitle();
                        break;
                    case Stopped:
                    {
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // After a stop the title is blanked, unless it already shows no_track.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, whichever state it was.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    final int seekPosition =
                            intent.getIntExtra("com.mivorio.dev378700.app439881.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text that arrives after a stop is
                // blanked, unless the title already shows no_track.
                if(title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if(audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                ! statusText.equals(getString(R.string.no_track)))
                    title = "";
                setTrackTitle(title);
            }
            else if("com.mivorio.dev378700.app439881.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.mivorio.dev378700.app439881.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.mivorio.dev378700.app439881.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            final String action = intent.getAction();
            boolean filesEqual;
            if("com.mivorio.dev378700.app439881.Audio55668.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked before the list is replaced. It is true when the service has no list or
                // its list matches the old local one; the service then gets the new list directly
                // below.
                filesEqual = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The repeat and shuffle modes are read before the swap and copied onto the loaded
                // list, so it uses the modes from preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist newList = Audio55668_PlaylistManager.getCurrentPlaylist();
                if(newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved straight back through the manager.
                    savePlaylist();
                    if(filesEqual)
                    {
                        // filesEqual is true only with a non-null audioService, so the service can
                        // be used here.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if(audioService != null)
                    {
                        if(isCurrentPlaylistPlaying())
                        {
                            if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                                blinkTitle();
                        }
                    }
                }
            }
            else if("com.mivorio.dev378700.app439881.Audio55668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if("com.mivorio.dev378700.app439881.Audio55668.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a load, except no save is started here (expandPlaylist asks the
                // manager to save after expanding) and the spinner is hidden.
                filesEqual = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist newList = Audio55668_PlaylistManager.getCurrentPlaylist();
                if(newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(filesEqual)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager handed over no list.
                hideRefreshSpinner();
            }
            else if("com.mivorio.dev378700.app439881.Audio55668.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.mivorio.dev378700.app439881.Audio55668.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusName = intent.getStringExtra(
                        "com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING is acted on.
                    final PlaylistStatus status =
                            PlaylistStatus.valueOf(statusName);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
        }
    }

    /**
     * Off the main thread, reconciles the cache service's entries with the playlist. It sets keep
     * flags and entry states, starts queued downloads, and marks the current track's state.
     * Returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio55668 activity;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            // The fields are read once at the start, so later changes to them are not seen by this
            // run.
            final Playlist playlist = activity.playlist;
            final AudioCacheService cacheService = activity.cacheService;
            final AudioService audioService = activity.audioService;
            boolean saveOnChanged = false;

            if(playlist != null && cacheService != null)
            {
                final boolean allowStreaming = NetworkUtils.isCacheEnabled();
                final boolean allowDownloading = NetworkUtils.isAutoDownloadEnabled();
                if(audioService != null)
                {
                    final boolean currentPlaying = playlist.matches(audioService.getPlaylist());
                    // When the service plays another list, the current item is the empty item, so
                    // no track here counts as current.
                    final AudioItem currentItem = currentPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = playlist.size();
                    // The loop checks isCancelled at each step, so onStop's cancel ends it between
                    // tracks.
                    for(int trackIndex = 0; trackIndex < playlistSize && !isCancelled(); trackIndex++)
                    {
                        final AudioItem track = playlist.getItem(trackIndex);
                        if(track == null)
                            continue;
                        final String trackTag = track.uri;
                        final boolean currentTrack = track.isSameAs(currentItem);
                        if(cacheService.hasItem(trackTag))
                        {
                            final CacheItem cacheItem = cacheService.getItem(trackTag);
                            if(cacheItem.keep)
                            {
                                // A kept entry loses its keep flag when cache streaming is off or
                                // its file is gone.
                                if(!(allowStreaming && activity.isCachedFileValid(cacheItem.fileName)))
                                {
                                    cacheService.setItemKeep(trackTag, false);
                                    saveOnChanged = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded entry without the flag gains it if its file is
                                // usable; otherwise its state is set back to NONE.
                                if(allowStreaming && activity.isCachedFileValid(cacheItem.fileName))
                                    cacheService.setItemKeep(trackTag, true);
                                else
                                    cacheService.setItemState(trackTag, CacheItem.CacheState.NONE);
                                saveOnChanged = true;
                            }
                            final CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries are downloaded only when automatic downloading is
                            // enabled and the track is downloadable and not a live stream.
                            if(allowDownloading && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (track.isDownloadable() && !track.type.isLiveStream())
                                    cacheService.downloadFile(track.uri);
                            }
                            else if((cacheState == CacheItem.CacheState.PLAYING ||
                                     cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!currentPlaying || !currentTrack))
                            {
                                // A PLAYING or STREAMING mark on any track the service is not
                                // playing from this list becomes STOPPED.
                                cacheService.setItemState(trackTag, CacheItem.CacheState.STOPPED);
                                saveOnChanged = true;
                            }
                        }
                        // The current track's state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused. A stopped service changes nothing
                        // here.
                        if(currentPlaying && currentTrack)
                        {
                            if(audioService.isPlaying())
                            {
                                if(audioService.isStreaming())
                                    cacheService.setItemState(trackTag, CacheItem.CacheState.STREAMING);
                                else
                                    cacheService.setItemState(trackTag, CacheItem.CacheState.PLAYING);
                                saveOnChanged = true;
                            }
                            else if(audioService.isPaused())
                            {
                                cacheService.setItemState(trackTag, CacheItem.CacheState.PAUSED);
                                saveOnChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service, only the keep flags and downloaded states are
                    // reconciled.
                    final int playlistSize = playlist.size();
                    for(int trackIndex = 0; trackIndex < playlistSize && !isCancelled(); trackIndex++)
                    {
                        final AudioItem track = playlist.getItem(trackIndex);
                        if(track == null)
                            continue;
                        final String trackTag = track.uri;
                        if(cacheService.hasItem(trackTag))
                        {
                            final CacheItem cacheItem = cacheService.getItem(trackTag);
                            if(cacheItem.keep)
                            {
                                if(allowStreaming && activity.isCachedFileValid(cacheItem.fileName))
                                    continue;
                                cacheService.setItemKeep(trackTag, false);
                            }
                            else
                            {
                                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if(allowStreaming && activity.isCachedFileValid(cacheItem.fileName))
                                    cacheService.setItemKeep(trackTag, true);
                                else
                                    cacheService.setItemState(trackTag, CacheItem.CacheState.NONE);
                            }
                            saveOnChanged = true;
                        }
                    }
                }
            }
            else if(playlist != null)
            {
                final AudioCacheService service = cacheService;
            }

            return saveOnChanged;
        }

        @Override
        protected final void onCancelled()
        {}

        @Override
        protected final void onPostExecute(final Object result)
        {
            // The list redraws only when the run changed something and was not cancelled.
            final Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
