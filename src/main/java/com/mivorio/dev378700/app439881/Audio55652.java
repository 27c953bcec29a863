/*
 * Presents a list of audio tracks with play, pause, skip, shuffle, repeat and seek controls,
 * driving a bound AudioService for playback and a bound AudioCacheService for downloads. The
 * playlist is either built at once from resource arrays or requested from the
 * Audio55652_PlaylistManager service, whose load, expand and error results come back as local
 * broadcasts that replace the playlist, hand it to the playback service and redraw the
 * RecyclerView. onStart binds both services and registers four receivers, which onStop unregisters
 * and unbinds, so the two methods must stay paired. Shuffle and repeat choices are written to
 * shared preferences and applied to both the local and the service's playlist. Context-menu group
 * ids select per-track actions such as setting a ringtone through a two-step permission flow,
 * sharing, and showing track details.
 */
package com.mivorio.dev378700.app439881;

import android.Manifest.permission;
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

public class Audio55652 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it about
     * this activity with the key "material".
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means the title resource has not been looked up yet; onCreate fills it from
     * ActivityTitleHelper, and both share actions use it to name the activity when no track text
     * is available.
     */
    int themeResId = -1;

    /**
     * The ringtone kind waiting on a permission answer (1 ringtone, 2 notification, 3 alarm) and,
     * below, the track position; both hold -1 when nothing is pending. The dialog,
     * permission-result and settings-result handlers reset them, and the kind doubles as the
     * permission request code.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerPreference = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, so each new message replaces the text of
     * the one Toast.
     */
    private Toast toast = null;

    /**
     * Created in onCreate, before onStart registers the four receivers on it and onStop removes
     * them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last primary swatch color from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarSwatchColor;
    /**
     * Text last put in the track title view; it is saved with the instance state, and comparing it
     * with the no_track string decides whether service updates may overwrite or blank the title.
     */
    private String statusText;

    /**
     * Starting values only; applyThemeColors at the end of onCreate replaces both. The accent
     * marks buttons and active indicators, the tint marks the shuffle and repeat indicators when
     * they are off.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * Set from the binder in onServiceConnected and dropped in onDestroy; callers check it for
     * null because it is absent until the connection arrives.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Also set by playTrack when it binds with a play intent; onStop clears both flags together.
     */
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Null until the cache connection arrives; while it is null the download and delete actions
     * send intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Takes the return value of bindService in onStart, so it turns true when binding starts,
     * before the connection arrives.
     */
    private boolean cacheBound;
    private Playlist.PlaylistLoader playlistLoader;

    /**
     * These flags decide which per-track entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareMenuEnabled decides whether the toolbar share item
     * is kept.
     */
    private boolean ringtoneActionEnabled = true;
    private boolean notificationActionEnabled = true;
    private boolean alarmActionEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The visibility the blinker applies next; it is flipped after each tick, so the first tick
     * after start hides the time.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created with the looper of the thread that builds the activity, the main thread, so
     * runnables posted from track-info work run where they may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Found in onCreate and given a LinearLayoutManager there; refreshPlaylistView creates its
     * PlaylistAdapter the first time a playlist is shown.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Rotation of the default display when onCreate ran; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1. It is consumed once by
     * onServiceConnected or refreshPlaylistView, whichever first has both a playlist and a
     * service.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * True when the track arrays need expanding by the manager service; then the playlist travels
     * through a JSON file, onStop saves it, and the refresh action is offered.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh launch that did not come from the notification; cleared after the first
     * check for auto-playing track 0.
     */
    private boolean initialLoad;
    /**
     * Keeps the refresh menu item in onCreateOptionsMenu; it is set only for expandable playlists
     * and survives rotation through the saved state.
     */
    private boolean refreshNeeded;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Null until the options menu is built, or when the refresh item was removed;
     * showRefreshAction and hideRefreshAction expand or collapse it only when present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set by showRefreshAction when the menu item did not exist yet, so onCreateOptionsMenu
     * expands the item once it is created.
     */
    private boolean startProgressWhenReady;
    /**
     * The list shown in the RecyclerView. Manager broadcasts replace it wholesale, and
     * onServiceConnected may swap in the service's own matching instance so both sides share one
     * object.
     */
    private Playlist playlist;

    /**
     * These views are looked up on first use and cached; onStop clears trackTitleView and seekBar
     * so they are found again, and a null trackTitleView also makes updateSeekBar re-read the
     * service's now-playing text.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Inflated once when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Receives the playback service, reconciles the two playlists, and then runs any pending
     * auto-play, so a track requested before the service arrived is started here.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the null check below; when the service is missing or holds another
            // playlist, updateSeekBar shows the disabled, 0:00 state.
            updateSeekBar();

            // After reconnecting to a paused service that holds this playlist, the time display
            // resumes blinking as it does for a Paused broadcast.
            if (audioService != null
                    && isPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // Update reference from new audio service.
                Playlist tempPlaylist = audioService.getPlaylist();
                // An empty service playlist is treated like none: this activity's playlist is
                // pushed. A non-empty one is adopted only when it matches, which keeps the
                // service's current index and state; a non-empty non-matching one is left
                // untouched.
                if (tempPlaylist != null && tempPlaylist.size() != 0) {
                    if (playlist.matches(tempPlaylist)) {
                        playlist = tempPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(tempPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A requested track plays only when the service is stopped, or paused on a
                // different playlist. Example: service paused on another list, pending track 3
                // gives playTrack(3); service playing another list starts nothing. Either way the
                // request is consumed.
                if (pendingAutoPlayTrack >= 0) {
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isPlaying)) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    initialLoad = false;
                } else if (initialLoad) {
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isPlaying)) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
            // Redrawn here because getShuffleMode and getRepeatMode may fall back to the service's
            // values, which are only known once it is connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * When the cache service arrives it is pointed at its working files and a CacheSyncTask starts
     * aligning cache entries with the current playlist and player.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // setCurrentFile and mergeCacheFile run with fixed file names before the task starts,
            // so the task reads the entries as they stand after both calls.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio55652_cache.dat");
            // The task keeps this activity and reads its playlist and services on a worker thread;
            // onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio55652.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The flag and playlistLoader are cleared, while the audioCacheService field is left
            // as it is.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    // Counter that controls time blinking.
    private Blinker titleBlinker = new Blinker(new Runnable() {
        // Each tick shows or hides the current-time view by titleBlinkVisible and then flips it,
        // so ticks alternate hidden, shown, hidden.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time text, then schedules itself again
     * after 1000 ms only while the service is playing; once paused the chain ends, and
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos;
                    seekPos = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position is known, so the time shows
                    // 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. Example: title "Song", artist "A", year "1999" gives "Song (A,
     * 1999)". For a remote item, a space and the URI are appended. An item with no title uses its
     * URI alone. A non-empty result is passed through the listening_to string, and an empty one,
     * as for a null track, is returned as it is.
     */
    private String describeTrack(AudioItem track) {

        String track_title = "";
        if (track != null) {
            if (track.title != null && track.title.length() > 0) {
                track_title = track.title;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    track_title += " (";
                    if (hasArtist) {
                        track_title += artist;
                        if (hasAlbum) track_title += ", " + album;
                        if (hasYear) track_title += ", " + year;
                    } else if (hasAlbum) {
                        track_title += album;
                        if (hasYear) track_title += ", " + year;
                    } else if (hasYear) {
                        track_title += year;
                    }
                    track_title += ")";
                }

                // For remote tracks the URI follows after a space, e.g. "Song (A) " followed by
                // the track's URI.
                if (track.isRemote()) {
                    if (track_title.length() > 0) {
                        track_title += " ";
                    }
                    track_title += track.uri;
                }
            } else {
                track_title = "";
                String stream = track.uri;
                if (stream != null && stream.length() > 0) {
                    track_title = track.uri;
                }
            }
        }
        return track_title.length() > 0 ? getString(R.string.listening_to, track_title) : "";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55652_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the parent can be reached for this activity under
        // the key "material".
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Second step for setting a sound: the pending kind and track are stored first because a
     * permission answer arrives later, in onRequestPermissionsResult, keyed by the kind used as
     * request code.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {

        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        int hasWritePermission = ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE);
        // Without WRITE_EXTERNAL_STORAGE, an explanation dialog comes first when the system asks
        // for a rationale; otherwise the permission is requested directly.
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE)) {
                // alert user: we require it because w/o it can't download set as ringtone
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRingtoneType when
                                        // OK is pressed, not when the dialog was built.
                                        ActivityCompat.requestPermissions(Audio55652.this,
                                                new String[]{permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    // Cancel and any other button clear the pending request so a
                                    // later permission result sets nothing.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already held: kinds 1, 2 and 3 map to the ringtone, notification and
            // alarm types, and the pending pair is cleared at once; any other kind only clears it.
            switch (type) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist JSON; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver. The argument goes out as
     * MAX_AGE_MILLISECS, and callers pass 0 or 86,400,000 (24 × 60 × 60 × 1000).
     */
    private void loadPlaylist(long currentTime) {
        String playlistFilename = "Audio55652_playlist.json";
        Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.action.LOAD",
                null, this, Audio55652_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS", currentTime);
        startService(intent);
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not used; canWriteSettings is checked
     * again, and when allowed a pending sound request moves on to the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons act on the service only when a service is connected; prev and next move
     * the local cursor instead when the service holds a different playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and sends the play action with the
                // playlist's current index, or 0 without a playlist, and player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio55652");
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
                // With the service on this playlist the previous action goes to the service;
                // otherwise only the local cursor moves and the list is redrawn, without starting
                // playback.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as prev; the local advance is tagged MANUAL.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Sequential switches to shuffle; every other order switches to sequential, each
                // with a toast.
                Playlist.PlaybackOrder mode = getShuffleMode();
                if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
                // for the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The menu item id carries the track position and the group id selects the action, as set by
     * menu.add(group, position, ...) in onCreateItemContextMenu. A position of -1 goes to the
     * superclass; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent cacheIntent;
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound. With WRITE_SETTINGS
            // allowed they go straight to the storage permission step; otherwise the settings
            // dialog comes first and keeps the same kind and position.
            case 1:
                if (ringtoneActionEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationActionEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmActionEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // Shares the track as plain text via ACTION_SEND; an empty describeTrack result
                // falls back to "listening to" the activity title. Toasts report a missing
                // playlist or item, and no chooser starts then.
                if (shareActionEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String msg = describeTrack(track);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to,
                                        ActivityTitleHelper.getTitle(this, themeResId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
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
            // Remembers the item and shows progress dialog 3; onPrepareDialog for that id starts
            // the info fetch.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        trackInfoItem = track;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play for downloadable, non-live tracks: a PendingIntent for the play
            // action carries the position, playlist id, manager key prefix, optional title and a
            // nested PendingIntent that reloads the playlist JSON, and is passed to the cache
            // service to fire after downloading.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Fresh request codes keep these PendingIntents apart; with equal intents
                        // and equal codes the system would hand back an existing PendingIntent
                        // whose extras are not replaced.
                        int requestCode = RequestCodes.next();
                        Playlist pList = playlist;
                        String title = track.title;
                        Intent msgIntent =
                                new Intent("com.mivorio.dev378700.app439881.audio.action.PLAY",
                                        null, this, AudioService.class);
                        msgIntent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", position);
                        msgIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                        if (pList != null) {
                            msgIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_ID", pList.id);
                        }
                        msgIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio55652_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            msgIntent.putExtra("com.mivorio.dev378700.app439881.extra.TITLE", title);
                        }
                        Intent playlistIntent = Audio55652_PlaylistManager.buildLoadIntent(this, "Audio55652_playlist.json");
                        msgIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                        PendingIntent intent = PendingIntent.getService(this, requestCode, msgIntent, 0);
                        if (intent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the PendingIntent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, intent);
                            } else {
                                cacheIntent =
                                        new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY_INTENT", intent);
                                startService(cacheIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio55652");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same eligibility check, with AUTOPLAY false on the intent path.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri);
                        } else {
                            cacheIntent =
                                    new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancel has no intent path, so it needs a bound cache service and a playlist.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track and log a Play event.
            case 14:
            case 15:
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio55652");
                break;
            // Pause acts only when the service holds this playlist and the chosen row is its
            // current track; other rows are ignored.
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean showingTrack = false;
                        boolean isPlaying = playlist.matches(audioService.getPlaylist());
                        if (isPlaying) {
                            showingTrack = playlist.isCurrentIndex(position);
                        } else {
                            showingTrack = false;
                        }
                        if (showingTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            // Stop follows the same current-track rule as pause.
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean showingTrack = false;
                        boolean isPlaying = playlist.matches(audioService.getPlaylist());
                        if (isPlaying) {
                            showingTrack = playlist.isCurrentIndex(position);
                        } else {
                            showingTrack = false;
                        }
                        if (showingTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            // Restart: for the current track, the service seeks to 0 and the cache's stored
            // progress resets when that service is bound; for any other row only the stored
            // progress resets. The list is redrawn afterwards.
            case 18:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean showingTrack = false;
                        boolean isPlaying = playlist.matches(audioService.getPlaylist());
                        if (isPlaying) {
                            showingTrack = playlist.isCurrentIndex(position);
                        } else {
                            showingTrack = false;
                        }
                        if (showingTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(track.uri);
                        } else {
                            cacheIntent =
                                    new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DELETE",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the controls and list, restores dialog and refresh state after rotation, then gets a
     * playlist in one of three ways: wait for a load already running, ask the manager to load the
     * JSON file, or build it directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio55652_activity_title);

        // The controls live in a ViewStub; if inflation yields nothing the stub is hidden.
        ViewStub s = (ViewStub) findViewById(R.id.music_controls);
        if (s != null) {
            s.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout rather than
            // receiving a new one.
            s.setInflatedId(-1);
            if (s.inflate() == null) {
                s.setVisibility(View.GONE);
            }
        }

        // Clicks on all six controls go to onClick, which tells them apart by view id.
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

        // A fixed-size RecyclerView lets changes to the adapter skip re-measuring the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeResId == -1) {
            themeResId = ActivityTitleHelper.getTitleResId(this);
        }

        // Show track info after rotate screen instead from dismissing it
        boolean showingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; the keys on both sides must match exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a fetch was in progress, which counts as showing track info for
            // the load age chosen below.
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // The title view is refilled at once so rotation does not blank it before the service
            // reconnects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play extra is read only on a fresh creation, so rotating does not restart a
            // track.
            pendingAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Load playlist if this is initial run.
        // Don't do if we're relaunching from notification, since that will cause it to play a song
        initialLoad = savedInstanceState == null && !fromNotification;

        // A load already running is not started again. On fresh creation the expandable flag is
        // computed and the refresh action enabled for it; a running expansion also shows the
        // refresh spinner.
        if (Audio55652_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio55652_track_types, R.array.Audio55652_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio55652_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio55652_track_types, R.array.Audio55652_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 is sent normally; 0 is sent while track info is
                // shown or being fetched.
                long maxAgeMillis = (!this.showingTrackInfo && !showingTrackInfo) ? (24 * 60 * 60 * 1000) : 0;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable tracks build a playlist at once from the files, titles,
                // descriptions and types arrays under the key "Audio55652/playlist_10", with the
                // saved shuffle and repeat modes; refreshPlaylistView may auto-play if the service
                // is already connected.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio55652/playlist_10";
                Playlist.PlaylistExpander arraysExpander = playlistExpander
                        .addTracks(this, R.array.Audio55652_track_files, R.array.Audio55652_track_titles,
                                R.array.Audio55652_track_descriptions, R.array.Audio55652_track_types);
                arraysExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                arraysExpander.playbackOrder = getShuffleMode();
                arraysExpander.repeatMode = getRepeatMode();
                arraysExpander.ownerClassName = this.getClass().getName();
                playlist = arraysExpander.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no override, so colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * With -1 the accent comes from the toolbar theme's primary color, if that theme is set; any
     * other value is used as given. Because -1 is the signal, an accent equal to -1, which as an
     * int is opaque white, also takes the theme path.
     */
    private void applyThemeColors(int overrideAccentColor) {

        if (overrideAccentColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            accentColor = overrideAccentColor;
        }

        // The tint starts as the accent and becomes the theme's secondary color, with the accent
        // passed in as its fallback; it marks shuffle and repeat when off.
        tintColor = accentColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, theme), accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog, while onPrepareDialog runs on
     * every showDialog. Id 2 holds the track info view, id 3 the progress dialog shown while info
     * is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a fetch runs stops the task and removes the dialog so a new
                // instance is built next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
     * Builds the options menu: the share item is kept in the action bar or removed by
     * shareMenuEnabled, and the refresh item kept or removed by refreshNeeded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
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

        // If a refresh was requested before the menu existed, its spinner is expanded now that the
        // item is available.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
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
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and stops the blinker; unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items and otherwise defers to the superclass; the shuffle items
     * leave changed false, and the repeat items set it only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean changed = false;

        switch (item.getItemId()) {

            case R.id.share: {
                String msg = "";
                // Prefers the service's now-playing text, skipping the no_track string, and
                // appends the URI of a remote current item. Example: now-playing "X" on a remote
                // item gives listening_to("X"), a space and the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackName);
                    }
                    AudioItem uriItem = audioService.getCurrentItem();
                    if (uriItem != null) {
                        if (uriItem.isRemote()) {
                            if (msg.length() > 0) {
                                msg += ' ';
                            }
                            msg += uriItem.uri;
                        }
                    }
                } else {
                    // Without a service track, the local current item is described, provided the
                    // playlist has a current index.
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem track = playlist.getCurrentItem();
                            msg = describeTrack(track);
                        }
                    }
                }

                // Nothing to describe yields "listening to" the activity title.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            ActivityTitleHelper.getTitle(this, themeResId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                changed = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                changed = true;
                break;
            }

            // Expansion answers with PLAYLIST_EXPANDED, which replaces the playlist and hides the
            // spinner that expandPlaylist shows.
            case R.id.refresh: {
                // Refresh playlist
                // Attempt to keep the position, then expand the playlist
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio55652");
                changed = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                changed = true;
                break;
            }

            // Menu shuffle changes show no toast, unlike the indicator button.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    changed = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    changed = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    changed = true;
                }
                break;
            }

        }

        return changed || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position, player state and current index are written each time the activity
     * pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog from the trackInfo fields set by showTrackInfo or restored after
     * rotation, or starts a fetch for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Nothing is filled while the flag is off or before the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleText != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        trackInfoTitleText.setText(title);
                    }

                    View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section hides its heading, line and text together when its value is
                    // null or empty; artist, album, year, stream details and description follow
                    // the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistText != null) {
                            trackInfoArtistText.setText(trackInfoArtist);
                            trackInfoArtistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistText != null) {
                            trackInfoArtistText.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumText != null) {
                            trackInfoAlbumText.setText(trackInfoAlbum);
                            trackInfoAlbumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumText != null) {
                            trackInfoAlbumText.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearText != null) {
                            trackInfoYearText.setText(trackInfoYear);
                            trackInfoYearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.GONE);
                        }
                        if (trackInfoYearText != null) {
                            trackInfoYearText.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastText != null) {
                            trackInfoShoutcastText.setText(trackInfoShoutcast);
                            trackInfoShoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastText != null) {
                            trackInfoShoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoDescriptionHeading != null) {
                            trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionText != null) {
                            trackInfoDescriptionText.setText(trackInfoDescription);
                            trackInfoDescriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the text is laid out;
                                // trackInfoScrollY is the position saved across rotation, 0 for a
                                // new dialog.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoDescriptionHeading != null) {
                            trackInfoDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionText != null) {
                            trackInfoDescriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Starts the info fetch for trackInfoItem, choosing a remote, asset or local task; a
            // missing item posts the error runnable.
            case 3: {
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams are fetched only when their URI differs from lastBadHtml; a
                        // repeat of that URI shows empty info at once.
                        if (this.isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            Callbacks.AudioSelectionListener callback = new Audio55652TrackInfoListener(this, item);
                            RemoteInfoTask streamInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback aCallback =
                                new Audio55652TrackInfoCallback(this, item);
                        // Asset tracks open a file descriptor inside the playlist folder, e.g.
                        // folder "music" and URI "a.mp3" open "music/a.mp3".
                        if (item.isAsset()) {
                            // Asset track
                            AssetInfoTask assetInfoTask = new AssetInfoTask(aCallback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetPath = item.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + '/' + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio55652TrackInfoErrorRunnable(this));
                                }
                            }
                        } else {
                            // Any other track is read by URI with LocalInfoTask.
                            LocalInfoTask fetchTrackTask = new LocalInfoTask(aCallback);
                            trackInfoTask = fetchTrackTask;
                            fetchTrackTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio55652TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }

        }
    }

    /**
     * Checks the submenu entry that matches the current shuffle mode and repeat mode before the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaybackOrder mode = getShuffleMode();
                int id = (mode == Playlist.PlaybackOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pending sound kinds from setRingtoneWithPermission; a grant
     * sets that kind for pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, denied or unknown ones included.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, the manager's status decides: EXPANDED expands again, SAVED
     * reloads with a 24-hour age, any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio55652_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = (24 * 60 * 60 * 1000);
                loadPlaylist(maxAgeMillis);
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

    /**
     * Flags a configuration-change restart so the instance is marked as retained until onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves fetch and dialog state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured from the live dialog view only while it is showing;
        // otherwise only the fields are saved.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the four receivers, each only if not already done, then
     * draws the seek bar, usually in its disabled state because the service connection arrives
     * later.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerPreference = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bindService while the first connection has not arrived.
        // onStop unbinds and clears both flags, also while the connection has not arrived.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Create and bind to service
            Intent intent = new Intent("com.mivorio.dev378700.app439881.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // A failed bind leaves the flag false, so the next onStart tries again.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev378700.app439881.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null; onStop unregisters and nulls them, which keeps
        // registration to one per start.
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

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is running, cancels the cache sync task, unbinds,
     * unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio55652_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (this.serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so they are found again on the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A primary of -1 leaves the controls' background alone; the accent goes to applyThemeColors,
     * where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        if (primary != -1) {
            toolbarSwatchColor = primary;

            // Use toolbar color for control background
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Row taps play that track; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio55652");
    }

    /**
     * Builds the per-track menu only for a valid index; each entry carries the action as its group
     * and the position as its item id, matching onContextItemSelected.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry appears only on devices with telephony.
                if (ringtoneActionEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationActionEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmActionEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareActionEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Checks that the cache service is bound and that the cached file of that name exists.
    private boolean cachedFileExists(String fileName) {
        // A null or empty name returns false without touching the file system.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Stores the pending request and asks to open the system write-settings screen;
     * onActivityResult with code 50 resumes the request when the permission is granted.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        // alert user: w/o this, can't set as ringtone
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the settings screen for this app's own package.
                                intent.setData(Uri.parse("package:com.mivorio.dev378700.app439881"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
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
     * Before API 23 there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * calls the cancel listener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this))
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and the service holds
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean playlistIsPlaying = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * telephony for the ringtone kind; each failure shows its own toast.
     */
    private void setRingtone(int trackIndex, int type) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The track, playlist folder and RingtoneManager type go to
                        // SetRingtoneService, which reports back through the RINGTONE_SET or ERROR
                        // broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        // Can't set ringtone in wifi-only version
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps only the alarm, ringtone and notification types to names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resource = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resource);
    }

    /**
     * Clears the fetch state at once, then posts the dialog update to the handler: the progress
     * dialog is removed, the info fields are filled and dialog 2 is shown, whose onPrepareDialog
     * renders them.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // TrackInfo2.empty() is compared by identity; that value or null gives just
                    // the item title and no stream details.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // A song title is placed below the item title after two line separators.
                        if (!info.getSongTitle().isEmpty()) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String statusText;
                        // A non-zero online value reads as online; the status is followed by
                        // current and unique listeners, peak, maximum and bitrate lines.
                        if (info.online != 0) {
                            statusText = getString(R.string.metadata_status_online);
                        } else {
                            statusText = getString(R.string.metadata_status_offline);
                        }
                        shoutcast = statusText + lineSep
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners)
                                + lineSep
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + lineSep
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + lineSep
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are blanked, the description comes from the item, and
                    // the dialog opens scrolled to the top.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Track info dialog state, written by showTrackInfo and carried across rotation by
     * onSaveInstanceState and onCreate.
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
     * Compared by isNewHtml; volatile so a value written on another thread is seen by the next
     * read.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * The stored preference wins; getSavedRepeatMode supplies OFF when nothing is stored, so the
     * playlist and service fallbacks are reached only when it returns null, which needs getPrefs
     * to return null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                mode = audioService != null
                        ? audioService.getRepeatMode()
                        : Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackOrder;
            } else {
                mode = audioService != null ? audioService.getPlaybackOrder()
                        : Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String val = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(val);
        }
        return mode;
    }

    private Playlist.PlaybackOrder getSavedShuffleMode() {
        Playlist.PlaybackOrder mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playmodeStr = prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaybackOrder.SEQUENTIAL.name());
            mode = Playlist.PlaybackOrder.valueOf(playmodeStr);
        }
        return mode;
    }

    /**
     * One fixed file name, so any code reading that file sees the modes written by setShuffleMode
     * and setRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev378700.app439881.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the activity's own preferences, separate from getPrefs, and scrolls to the saved row,
     * 0 when none was saved.
     */
    private void restoreListPosition() {
        String key = "listIndex";
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(key, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, with -1 (none fully visible) stored as 0, plus the
     * playlist's player state name and current index; commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            final String key = "listIndex";
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(key, index);
                    if (playlist != null) {
                        String playerStateKey = "playerState";
                        editor.putString(playerStateKey, playlist.playerState.name());
                        String trackIndexKey = "currentTrack";
                        editor.putInt(trackIndexKey, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * scroll position.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio55652));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Mirrors the auto-play step in onServiceConnected; whichever runs first with both a
        // playlist and a service consumes pendingAutoPlayTrack or initialLoad.
        if (playlist != null) {
            if (audioService != null) {
                // Initial load of playlist
                if (pendingAutoPlayTrack >= 0) {
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isPlaying)) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    initialLoad = false;
                } else if (initialLoad) {
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isPlaying)) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the four track arrays and save it to
     * the JSON file; the answer is PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio55652_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio55652/playlist_10";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.playbackOrder = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // The new builder's playlist, with current modes and this class as owner, is placed in the
        // manager's static shared slot for the service to read.
        Audio55652_PlaylistManager.setSharedPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio55652_track_files);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio55652_track_titles);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio55652_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio55652_track_types);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55652_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * True when the service holds a playlist matching this one, whether or not audio is actually
     * playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only in the MEDIA_MOUNTED state; read-only storage does not count.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view, or remembers the request for onCreateOptionsMenu
     * when the item does not exist yet.
     */
    private void showRefreshAction() {
        startProgressWhenReady = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the spinner if present and drops any remembered request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Brings the service's playlist in line with the given one, keeping the track that is playing.
    private void syncWithService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. If the service has no playlist, the
        // new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                // Index reconciliation is skipped when the service already holds a playlist
                // identical to the field playlist, which the receivers shown pass as newPlaylist.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // A service playlist that does not match the new one is left in place and
                        // nothing is handed over.
                        return;
                    }
                    // The service's index carries over when its item there is the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item, then by URI; e.g. finding it at 6 sets index 6. An index outside
                    // the new list leaves its current index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied before handing the list over.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Looks the seek bar up again on every call. It is enabled only while the service holds this
     * playlist; then its range, position, times, title and play/pause buttons follow the service,
     * and otherwise everything resets to 0:00 and no_track.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service when the view must be found again,
                    // no title was set, or the title is still no_track; a set title from a
                    // broadcast is kept.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    seekPos = audioService.getDuration();
                    setTotalTimeText((seekPos != -1) ? TimeFormatter.format(seekPos) : "0:00");

                    // Starts the progress chain only while playing; a paused track shows a fixed
                    // position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is the service's; the time
                // text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {

                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * These setters look their view up on first use and skip quietly when the layout lacks it.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * statusText is kept even if the view is missing, so the text still reaches the saved state.
     */
    private void setTrackTitle(String msg) {
        this.statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    /**
     * The playlist goes to the manager through its static shared slot, then the SAVE action writes
     * it to the JSON file.
     */
    private void savePlaylist() {
        String playlistFilename = "Audio55652_playlist.json";
        Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.action.SAVE",
                null, this, Audio55652_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", playlistFilename);
        Audio55652_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinker and forces the time visible so it is not left hidden mid-blink; nothing
     * happens before the time view exists.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the local cursor first, then plays the adapter's item at that index through the
     * service; without a service only the cursor moves.
     */
    private void playTrack(int i) {

        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(i) : null;

        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", i);
                startService(intent);
                // Clearing the view makes the next updateSeekBar refresh the title from the
                // service.
                trackTitleView = null;
                // If not yet bound, binds with the play intent, and onServiceConnected updates the
                // seek bar; otherwise the seek bar updates now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Applies the order to the local playlist and the service's, shuffling when switching to
     * shuffle, then stores it under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.playbackOrder = shuffleMode;
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.playbackOrder = shuffleMode;
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the local one;
                // if both are one object, the shuffle above already applied.
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffle on keeps the current icon in the accent color; sequential and any other order show
     * the shuffle icon in the tint.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service first, then the local playlist and the indicator, and stores the mode
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                // One-track repeat uses a distinct icon; OFF uses the plain icon in the tint.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the manager service's results: a loaded or expanded playlist replaces the current
     * one and is synced to the service, a missing file triggers expansion, and expansion errors
     * hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist is valid, so we will use it
                Playlist tempPlaylist;
                // Decided before the playlist is replaced: true when the service has no playlist
                // or holds one matching the current list. It is set only with a service, which is
                // why the block below calls the service without checking.
                boolean refresh = false;
                if (audioService != null) {
                    tempPlaylist = audioService.getPlaylist();
                    if (tempPlaylist != null) {
                        if (tempPlaylist.matches(playlist)) {
                            refresh = true;
                        }
                    } else {
                        refresh = true;
                    }
                }

                Playlist.RepeatMode repeatModeSave = getRepeatMode();
                Playlist.PlaybackOrder playModeSave = getShuffleMode();

                // The loaded list keeps the user's current repeat and shuffle modes rather than
                // those stored in the file.
                tempPlaylist = Audio55652_PlaylistManager.getSharedPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatModeSave;
                    playlist.playbackOrder = playModeSave;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back to the JSON file through the manager service.
                    savePlaylist();
                    if (refresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved file could be used, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as the loaded case, except nothing is saved here; expandPlaylist's intent
                // asks the manager to save after expanding.
                Playlist tempPlaylist;
                boolean refresh = false;
                if (audioService != null) {
                    tempPlaylist = audioService.getPlaylist();
                    if (tempPlaylist != null) {
                        if (tempPlaylist.matches(playlist)) {
                            refresh = true;
                        }
                    } else {
                        refresh = true;
                    }
                }

                Playlist.RepeatMode repeatModeSave = getRepeatMode();
                Playlist.PlaybackOrder playModeSave = getShuffleMode();
                tempPlaylist = Audio55652_PlaylistManager.getSharedPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatModeSave;
                    playlist.playbackOrder = playModeSave;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (refresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name goes through PlaylistStatus.valueOf; only ERROR_EXPANDING
                // changes anything, by hiding the spinner.
                String statusStr = intent.getStringExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates controls from playback broadcasts, but only while the service holds this playlist;
     * all others are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateStr = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is parsed with valueOf.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateStr);
                switch (playerState) {
                    // Stopped resets the bar, time and buttons and blanks the title unless it
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs updateSeekBar, which also restarts the once-a-second progress
                    // chain.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    // Paused starts the time blinking, which Playing, Preparing or Stopped reset.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // Preparing shows the service's now-playing text with the pause button and a
                    // zeroed position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                // The list is redrawn after any state change so the current row's appearance
                // follows the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates come in milliseconds, the same unit the seek bar is given by
                // getCurrentPosition and getDuration.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.mivorio.dev378700.app439881.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text arriving while stopped blanks the
                // title unless it reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev378700.app439881.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev378700.app439881.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title text.
                String errorMsg = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Created by the cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Aligns each playlist track's cache entry with settings and the player on a worker thread,
     * returning whether any entry changed so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio55652 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService player = activity.audioService;
            boolean result = false;
            // Without a playlist or a cache service it changes nothing and returns false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean keepDownloads = NetworkUtils.isCacheEnabled();
                boolean downloadQueued = NetworkUtils.isAutoDownloadEnabled();
                if (player != null) {
                    // isPlaying here means the service holds this playlist; when it does not, each
                    // track is compared with AudioItem.empty() instead of the service's current
                    // item.
                    boolean isPlaying = currentPlaylist.matches(player.getPlaylist());
                    AudioItem currentTrack = isPlaying ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentTrack);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                // A kept entry loses its keep flag unless caching is enabled and
                                // its file exists. A downloaded, unkept entry becomes kept under
                                // those conditions and otherwise returns to NONE. Example: caching
                                // on, file present, DOWNLOADED gives keep true and result true.
                                if (item.keep) {
                                    if (!(keepDownloads && activity.cachedFileExists(item.fileName))) {
                                        activity.audioCacheService.setItemKeep(uri, false);
                                        result = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemKeep(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // Queued entries are downloaded when auto-download is on and the
                                // track qualifies; PLAYING or STREAMING entries that are not the
                                // service's current track become STOPPED.
                                CacheItem.CacheState state = item.state;
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a player doing neither leaves it
                            // unchanged.
                            if (isPlaying && isCurrent) {
                                CacheItem.CacheState newState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, newState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // With no player, only the keep and downloaded rules apply, and every entry
                    // those rules change marks the result.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.keep) {
                                    if (keepDownloads && activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemKeep(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepDownloads && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemKeep(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            Boolean changed = (Boolean) resultObject;
            // The redraw is skipped after cancellation, when nothing changed, or when the list
            // view is gone.
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
