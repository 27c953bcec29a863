/*
 * Drives an audio playlist screen: it shows a track list, play controls and a seek bar, and lets
 * the user play, pause, shuffle, repeat, share, download and set tracks as ringtones. The activity
 * binds to AudioService and AudioCacheService in onStart and unbinds in onStop. It listens to
 * local broadcasts from the audio service, the cache service and the playlist manager, so screen
 * state follows what those services report. The playlist comes from one of three places: it is
 * built directly from resource arrays, loaded or expanded by Audio55653_PlaylistManager, or taken
 * over from the audio service when that service's list matches. Shuffle and repeat modes are
 * stored in shared preferences and pushed to both the activity's list and the service's list.
 * Setting a ringtone runs through a chain of permission checks before SetRingtoneService is
 * started.
 */
package com.mivorio.dev378700.app439881;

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

import com.mivorio.dev378700.app439881.Playlist.PlaybackOrder;
import com.mivorio.dev378700.app439881.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 Audio activity for app, using the Material toolbar.
 */
public class Audio55653 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean autoStart = true;

    /**
     * One ParentChecker is shared by every instance of the activity, so whatever it records is
     * kept across recreations.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names come from a resource array, so the set of parent screens is set in
        // resources, not in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker whether a parent can be reached, passing the fixed key
        // "material".
        return navigationHelper.isReachable(this, "material");
    }

    // Whether we're holding on to this object while it's going away and coming back (e.g. rotation)
    private boolean retainingInstance;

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
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Each receiver is created and registered in onStart and is unregistered and set back to null
     * in onStop. A null field means "not registered", and onStart uses that to avoid registering
     * the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created in onCreate and assumed non-null afterwards; several methods call getAdapter on it
     * without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh action item only while the options menu keeps that item. It is null before
     * the menu exists, which is why startRefreshSpinner may have to defer its work through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner start was requested before the menu existed. onCreateOptionsMenu checks
     * it and starts the spinner once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and is saved across configuration changes.
     */
    private boolean needRefreshAction;

    /**
     * A value of -1 means "not resolved yet". onCreate fills it from ActivityTitleHelper, and the
     * share actions use it to get a fallback title.
     */
    int themeColor = -1;
    private int toolbarColor;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding is true from the moment
     * a bind is requested until onStop, so onStart does not bind a second time while a connection
     * is still pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheServiceBound;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Together with pendingRingtoneType, this carries a ringtone request across permission dialogs
     * and the settings screen. pendingRequestCode holds 1, 2 or 3, and pendingRingtoneType holds
     * the track position. A value of -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Both colours start from a fixed value and are replaced in applyThemeColors. The controls use
     * primaryColor as their tint, and the shuffle and repeat indicators use secondaryColor when
     * those modes are off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private CacheListener trackInfoLoader;
    private CacheSyncTask cacheSyncTask;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which selections
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls whether the share item stays in the options menu and is shown as an action.
     */
    private boolean shareMenuEnabled = true;
    /**
     * The activity's own list. It can be replaced by the service's matching list when the service
     * connects, or by the list the playlist manager broadcasts after loading or expanding.
     */
    private Playlist playlist;
    /**
     * Mirrors the text last passed to setTrackTitle. It is saved in the instance state and
     * compared against the no_track string to decide whether a title is currently shown.
     */
    private String statusText;
    /**
     * True when the resource arrays describe a list that needs expanding through the playlist
     * manager. It controls saving in onStop and refreshing in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification. The first auto-play
     * attempt clears it, either in onServiceConnected or in updateAdapter.
     */
    private boolean autoPlayOnLoad;

    /**
     * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog flow.
     * DIALOG_TRACK_WAIT_INFO starts the lookup, and DIALOG_TRACK_INFO shows the result.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_TRACK_WAIT_INFO = 3;

    /**
     * Inflated in onCreateDialog. onPrepareDialog reads it to fill the fields, and
     * onSaveInstanceState reads it to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields below are written to the instance state, so an open info dialog can be
     * rebuilt with the same content after a configuration change.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info lookup is pending or about to start. It is cleared when the
     * result is shown, when the lookup is cancelled, or when the asset cannot be opened.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Marked volatile so a write from another thread is seen here. isNewHtml compares stream URIs
     * against this value.
     */
    volatile String lastBadHtml;

    private static String getAnalyticsEventName()
    {
        // Builds "audio_event" from the lowercased word "Audio" and a fixed suffix.
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted()
    {
        // Only the plain mounted state counts. A read-only mount or any other state returns false,
        // and startSetRingtone then refuses with a toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio55653_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the files on
     * storage and with the player's state. It is started from cacheServiceConnection and cancelled
     * in onStop. When it reports a change, onPostExecute refreshes the list rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute. doInBackground reads the activity's playlist,
         * audioService and cacheService fields from the worker thread, with no locking.
         */
        Audio55653 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            // Becomes true whenever a cache record is written, so the adapter refresh happens only
            // when something changed.
            boolean cacheModified = false;
            final Playlist list = activity.playlist;
            final AudioService player = activity.audioService;

            if ((list != null)
                    && (activity.cacheService != null))
            {
                // When the cache is disabled, checkSdAvail is false and mp3Exists stays false
                // below. Every kept item then loses its keep flag, and every downloaded item is
                // reset to NONE.
                final boolean checkSdAvail = NetworkUtils.isCacheEnabled();
                final boolean doAutoDownload = NetworkUtils.isAutoDownloadEnabled();

                if (player != null)
                {
                    // Only when the service's list matches this one does the player's current item
                    // count as a track on this screen.
                    final boolean onThisPlaylist = list.matches(player.getPlaylist());

                    AudioItem currentTrack;
                    if (onThisPlaylist)
                    {
                        currentTrack = player.getCurrentItem();
                    }
                    else
                    {
                        // Used in place of the player's item when the service is playing another
                        // list, so the isSameAs checks below compare against a placeholder.
                        currentTrack = AudioItem.empty();
                    }

                    final int trackCount = list.size();
                    // isCancelled is checked on every pass, so the cancel(true) call in onStop
                    // ends the scan early. Tracks that were not reached keep their old cache
                    // state.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++)
                    {
                        final AudioItem track = list.getItem(i);
                        // A null slot in the list is skipped rather than treated as an error.
                        if (track == null)
                        {
                            continue;
                        }

                        final String uri = track.uri;
                        final boolean isCurrentTrack = track.isSameAs(currentTrack);

                        if (activity.cacheService.hasItem(uri))
                        {
                            final CacheItem item = activity.cacheService.getItem(uri);
                            // A kept item must still have its file. A missing file name, an empty
                            // file name, a missing file or a disabled cache all clear the keep
                            // flag.
                            if (item.keep)
                            {
                                // Make sure mp3 file still exists
                                boolean mp3Exists = false;
                                if (checkSdAvail)
                                {
                                    if ((activity.cacheService != null)
                                            && (item.fileName != null)
                                            && (item.fileName.length() > 0))
                                    {
                                        final String path = activity.cacheService.getFilePath(uri);
                                        final File file = new File(path);
                                        mp3Exists = file.exists();
                                    }
                                }

                                if (!mp3Exists)
                                {
                                    activity.cacheService.setItemKeep(uri, false);
                                    cacheModified = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Make sure mp3 file still exists
                                boolean mp3Exists = false;
                                if (checkSdAvail)
                                {
                                    if ((activity.cacheService != null)
                                            && (item.fileName != null)
                                            && (item.fileName.length() > 0))
                                    {
                                        final String path = activity.cacheService.getFilePath(uri);
                                        final File file = new File(path);
                                        mp3Exists = file.exists();
                                    }
                                }

                                // A downloaded item whose file still exists is promoted to kept.
                                // One whose file is gone is reset to NONE. Both paths count as a
                                // change.
                                if (mp3Exists)
                                {
                                    activity.cacheService.setItemKeep(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                cacheModified = true;
                            }

                            // Start queued downloads
                            final CacheItem.CacheState state = item.state;
                            // Downloads are started here only when auto download is on, and only
                            // for queued items that are downloadable and not live streams.
                            if (doAutoDownload
                                    && (state == CacheItem.CacheState.QUEUED))
                            {
                                if (track.isDownloadable())
                                {
                                    if (!track.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                }
                            }

                            // Make sure cache matches audio state.
                            else if ((state == CacheItem.CacheState.PLAYING)
                                    || (state == CacheItem.CacheState.STREAMING))
                            {
                                // A cache record left as PLAYING or STREAMING is reset to STOPPED
                                // unless it belongs to the track the service is playing on this
                                // list. This clears stale states left after playback moved
                                // elsewhere.
                                if (!onThisPlaylist
                                        || !isCurrentTrack)
                                {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    cacheModified = true;
                                }
                            }
                        }

                        // Check to see if this is the track that's playing
                        // since it may not use the cache.
                        if (onThisPlaylist
                                && isCurrentTrack)
                        {
                            // The state is written from the player even when the cache had no
                            // record for the track. For example, a streamed track that is playing
                            // becomes STREAMING, and a paused track becomes PAUSED.
                            if (player.isPlaying())
                            {
                                if (player.isStreaming())
                                {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                cacheModified = true;
                            }
                            else if (player.isPaused())
                            {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                cacheModified = true;
                            }
                        }
                    }
                }
                else
                {
                    // Go through play list and make sure cache state is up to date.
                    final int trackCount = list.size();
                    // With no bound player, only the file checks run. Queued downloads and
                    // playback states are left untouched until the audio service is available.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++)
                    {
                        final AudioItem track = list.getItem(i);
                        if (track == null)
                        {
                            continue;
                        }

                        final String uri = track.uri;

                        if (activity.cacheService.hasItem(uri))
                        {
                            final CacheItem item = activity.cacheService.getItem(uri);
                            if (item.keep)
                            {
                                // Make sure mp3 file still exists
                                boolean mp3Exists = false;
                                if (checkSdAvail)
                                {
                                    if ((activity.cacheService != null)
                                            && (item.fileName != null)
                                            && (item.fileName.length() > 0))
                                    {
                                        final String path = activity.cacheService.getFilePath(uri);
                                        final File file = new File(path);
                                        mp3Exists = file.exists();
                                    }
                                }

                                if (!mp3Exists)
                                {
                                    activity.cacheService.setItemKeep(uri, false);
                                    cacheModified = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Make sure mp3 file still exists
                                boolean mp3Exists = false;
                                if (checkSdAvail)
                                {
                                    if ((activity.cacheService != null)
                                            && (item.fileName != null)
                                            && (item.fileName.length() > 0))
                                    {
                                        final String path = activity.cacheService.getFilePath(uri);
                                        final File file = new File(path);
                                        mp3Exists = file.exists();
                                    }
                                }

                                if (mp3Exists)
                                {
                                    activity.cacheService.setItemKeep(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                cacheModified = true;
                            }
                        }
                    }
                }
            }
            else if (list != null)
            {
                if (activity.cacheService == null)
                {
                    // Service isn't bound yet.
                }
            }

            // The boolean is autoboxed, and onPostExecute casts it back to Boolean before unboxing
            // it.
            return cacheModified;
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            final Boolean cacheModified = (Boolean)result;

            // If the task was cancelled, the rows are not refreshed, even when records were
            // changed before the cancel.
            if (!isCancelled())
            {
                if (cacheModified)
                {
                    // The adapter reads cache state when it binds rows, so notifyDataSetChanged is
                    // enough to show the new states.
                    if (activity.recyclerView != null)
                    {
                        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     Receiver for local broadcasts from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     Receiver for local broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Events from the audio service only matter when the service is playing this
            // activity's list. Otherwise the whole broadcast is ignored, including errors and the
            // position.
            if (!(isPlayingCurrentPlaylist()))
            {
                // This activity isn't affected by these events
                return;
            }

            if ("com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must be the name of a PlaybackState constant. Enum.valueOf
                // throws when the name is null or unknown.
                String stateName = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Preparing:
                    {
                        // Preparing resets the bar and the time to zero, shows the service's
                        // now-playing text, and shows the pause button.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing:
                    {
                        // Playing re-reads the duration and position and starts the once-a-second
                        // progress loop through updateSeekBar.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                    {
                        // Paused shows the play button and makes the current time blink until
                        // another state stops it.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }

                    case Stopped:
                    {
                        // onStop sets seekBar to null, so a Stopped event arriving after a restart
                        // looks the view up again before resetting it.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A title other than the no_track text is blanked to an empty string. The
                        // no_track text itself is left as it is.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                // Rows show per-track playback state, so every state change redraws the list.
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
                    // The position extra feeds both the bar and the time label, and it defaults to
                    // 0 when the extra is absent.
                    final int flags = intent.getIntExtra("com.mivorio.dev378700.app439881.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(flags);
                    setCurrentTime(TimeFormatter.format(flags));
                }
            }
            else if ("com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no_track string. Any other text is
                // blanked while the service is stopped and the screen already shows a title other
                // than no_track.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev378700.app439881.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev378700.app439881.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.ERROR_MESSAGE");
                // Only a non-null error message replaces the title; an error broadcast without a
                // message changes nothing.
                if (msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app439881.Audio55653.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Must be computed before playlist is replaced. It records whether the service has
                // no list, or holds a list matching the old one, so the new list can be handed
                // over below.
                boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                // The repeat and shuffle modes in effect before the update are copied onto the new
                // list, so a load does not change the modes the user chose.
                RepeatMode oldRepeat = getRepeatMode();
                PlaybackOrder oldShuffle = getShuffleMode();
                Playlist updatedList = Audio55653_PlaylistManager.getCurrentPlaylist();
                if (updatedList != null)
                {
                    playlist = updatedList;
                    playlist.repeatMode = oldRepeat;
                    playlist.playbackOrder = oldShuffle;

                    // Runs before updateAdapter so the service's current position is carried into
                    // the new list before rows are drawn.
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded list is saved back through the playlist manager.
                    savePlaylist();

                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Refreshes the seek bar and controls, because the new list may or may not
                    // match the service's list.
                    updateSeekBar();

                    if ((audioService != null)
                            && isPlayingCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev378700.app439881.Audio55653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // If no saved list could be loaded, the list is expanded again from the resource
                // arrays.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev378700.app439881.Audio55653.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as for a loaded list, except that nothing is saved here;
                // refreshPlaylist asks the manager to save after expanding.
                boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                RepeatMode oldRepeat = getRepeatMode();
                PlaybackOrder oldShuffle = getShuffleMode();
                Playlist updatedList = Audio55653_PlaylistManager.getCurrentPlaylist();
                if ((updatedList != null))
                {
                    playlist = updatedList;
                    playlist.repeatMode = oldRepeat;
                    playlist.playbackOrder = oldShuffle;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not the manager produced a list.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev378700.app439881.Audio55653.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev378700.app439881.Audio55653.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The STATUS extra must be a PlaylistStatus constant name. Only
                    // ERROR_EXPANDING is handled, and it only stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands the updated playlist to the service, keeping the service's current track position.
    private void syncServicePlaylist(Playlist updatedList)
    {
        // Both callers assign the field playlist to updatedList before calling, so the
        // isIdenticalTo check below compares the service's list with the new one.
        if ((audioService != null)
                && (updatedList != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.verifyState();
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    // If the service holds a different, non-matching list, the method returns
                    // before setPlaylist, so the service keeps its own list.
                    if (!servicePlaylist.matches(updatedList))
                    {
                        return;
                    }

                    // Playlist manager loaded an updated list of the same ID. Set to correct position.
                    int targetIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3, but the item at index 3 is no longer the
                    // playing item. The playing item is then looked up in the new list, first by
                    // item and then by URI; if it is found at 5, the new list's index becomes 5.
                    if ((targetIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(targetIndex), audioService.getCurrentItem()))
                    {
                        // Unable to determine by index. Find the track in the new list.
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null)
                        {
                            targetIndex = updatedList.indexOf(track);
                            if (targetIndex == -1)
                            {
                                targetIndex = updatedList.indexOf(track.uri);
                            }
                        }
                        else
                        {
                            // With no current item, the index stays -1, and the isValidIndex check
                            // below leaves the new list's position unchanged.
                            targetIndex = -1;
                        }
                    }
                    if (updatedList.isValidIndex(targetIndex))
                    {
                        updatedList.setCurrentIndex(targetIndex);
                    }
                }

                // The new list takes over the service's playback state, which saveScrollPosition
                // later stores in preferences.
                updatedList.playerState = audioService.getPlaybackState();
            }

            // Reached when the lists match, when they are identical, or when the service has no
            // list at all. startPosition is reset to 0 each time the list is handed over.
            audioService.setPlaylist(updatedList);
            audioService.startPosition = 0;
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder. serviceRef.get may return null, which
            // is why audioService is checked below before use.
            ServiceBinder localBinder = (ServiceBinder)binder;
            audioService = (AudioService)localBinder.serviceRef.get();
            serviceBound = true;
            // Refreshes the controls first, so the seek bar reflects the service's current track
            // as soon as binding finishes.
            updateSeekBar();
            if ((audioService != null)
                    && isPlayingCurrentPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // Make sure service and activity have same list.
            if ((playlist != null)
                    && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already has a non-empty list matching this one, the activity
                // adopts the service's list object so both share one current index. A non-matching
                // list is left as it is.
                if ((servicePlaylist != null)
                    && (servicePlaylist.size() != 0))
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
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
                    // An empty service list, or a missing one, is replaced by the activity's list,
                    // with auto-play turned off.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack from the launch intent wins over autoPlayOnLoad. Both
                // are cleared afterwards, so auto-play happens once, whether it is triggered here
                // or in updateAdapter. It starts only if the service is stopped, or paused on
                // another list.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // With the AutoPlayTrack extra set to 2, for example, and the service stopped,
                // track 2 starts here and both auto-play triggers are cleared.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                }
                else if (autoPlayOnLoad)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayOnLoad = false;
                }
            }

            // Catch up on indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder calcBinder = (ServiceBinder)service;
            // Assigned before the sync task is created, because the task reads cacheService from
            // the worker thread.
            cacheService = (AudioCacheService)calcBinder.serviceRef.get();
            cacheServiceBound = true;

            // Load cache info for this app.
            cacheService.setCurrentFile("audio_cache.dat");
            // The shared cache file is selected first, and this activity's own cache file is
            // merged into it afterwards.
            cacheService.mergeCacheFile("Audio55653_cache.dat");

            // A new sync task is started on every cache connection. onStop cancels the task that
            // is current at that point.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio55653.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            // The loader reference is dropped along with the connection.
            trackInfoLoader = null;
        }
    };

    /**
     * Each run flips the current time label between visible and invisible, so repeated runs make
     * it blink. stopBlinking leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // The blink is skipped until setCurrentTime has looked up the label.
            if (currentTimeView != null)
            {
                if (labelVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                labelVisible = !labelVisible;
            }
        }
    });
    private boolean labelVisible = false;

    /**
     * Copies the service position into the bar and label, then posts itself again after 1000 ms
     * while the service is playing. The loop ends on the first run that finds playback stopped.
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
                    // A position of -1 shows "0:00" rather than a formatted time.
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
                        // Continuous progress bar update loop
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created during field initialisation on the main thread, so everything posted to it runs on
     * the UI thread, including the track info callbacks.
     */
    private final Handler handler = new Handler();

    @Override
    protected void setContentView()
    {
        // Supplies the layout to the base activity's content setup.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private int lastRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Runs the base setup first, because the views looked up below come from the layout it
        // installs.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean showingInfoConfigChange = false;

        setToolbarTitle(R.string.Audio55653_activity_title);

        // The controls are inflated from a ViewStub. Passing NO_ID to setInflatedId keeps the
        // inflated root's own id, because the stub replaces an id only when the inflated id is not
        // NO_ID.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(ViewStub.NO_ID);
            View playControlsView = controls.inflate();
            // If inflation produced no view, the stub is hidden instead.
            if (playControlsView == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The row count can change while the list's size on screen stays fixed, so the
        // RecyclerView skips re-measuring itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; a value set earlier is kept.
        if (themeColor == -1)
        {
            themeColor = ActivityTitleHelper.getTitleResId(this);
        }

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restores the stream URI that isNewHtml compares against.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A track info request still in flight before the configuration change. Its presence
            // makes the playlist load below ignore the usual maximum age.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                showingInfoConfigChange = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the services reconnect.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for auto play. Only on a fresh start that wasn't launched from the notification.
        Intent activityIntent = getIntent();
        boolean launchedFromNotification = false;
        if (activityIntent != null)
        {
            // -1 when the launch intent has no AutoPlayTrack extra.
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }

        // A restored instance, or a launch from the notification, must not start playback again.
        // Both auto-play triggers are therefore cleared in that case.
        if ((savedInstanceState == null) && !launchedFromNotification)
        {
            autoPlayOnLoad = true;
        }
        else
        {
            autoPlayTrack = -1;
        }

        // Check for media manager
        if (Audio55653_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The manager is already busy, so no new request is sent; the receiver registered in
            // onStart picks up its result.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio55653_track_types, R.array.Audio55653_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expand in progress shows the spinner; a plain load does not.
            if (Audio55653_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }
        else
        {
            // If it is still expandable, wait for receiver. Some playlists do not need expanding.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio55653_track_types, R.array.Audio55653_track_files);
            // An expandable list is first filled from the saved JSON file, and the expanded list
            // replaces it when the manager broadcasts.
            if (playlistExpandable)
            {
                // Update display right away from saved playlist until expanding completes.
                boolean ignorePlaylistSaveTime = (trackInfoItem != null) || showingTrackInfo || showingInfoConfigChange;

                // 1000 × 60 × 60 × 24 = 86,400,000 ms, so a saved list older than one day is
                // passed with that age limit to the manager.
                long maxPlaylistAgeMs = 1000L * 60 * 60 * 24;
                if (ignorePlaylistSaveTime)
                {
                    // When track info state was restored, 0 is passed instead of the one-day
                    // limit.
                    maxPlaylistAgeMs = 0;
                }

                loadPlaylist(maxPlaylistAgeMs);
                needRefreshAction = true;
            }
            else
            {
                // Static list
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key is used in refreshPlaylist, so both paths build a list with the
                // same identity.
                expander.key = "Audio55653/playlist_11";

                Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Audio55653_track_files,
                        R.array.Audio55653_track_titles, R.array.Audio55653_track_descriptions, R.array.Audio55653_track_types);
                // Shuffle and repeat come from getShuffleMode and getRepeatMode, so a static list
                // starts with the modes stored in preferences.
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // A static list is ready at once, so the adapter is set here instead of waiting
                // for a broadcast.
                updateAdapter();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Records the rotation at creation; nothing else shown here reads it.
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the ad again into the same container after the base class's delayed load.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int computedRgb)
    {
        // A swatch of -1 means none was found; the controls background is then left as it is.
        if (swatchRgb != -1)
        {
            toolbarColor = swatchRgb;
            // The stub was inflated with NO_ID, so this lookup finds the controls only if the
            // inflated layout's root carries this id and is a LinearLayout.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // The computed colour is passed on even when no swatch was found, and applyThemeColors
        // handles a computed value of -1.
        applyThemeColors(computedRgb);
    }

    /**
     * Sets primaryColor and secondaryColor, then tints the transport buttons and time labels with
     * the primary colour and the shuffle and repeat icons with the secondary one.
     */
    private void applyThemeColors(int computedRgb)
    {
        // With -1, the primary colour is read from the toolbar_theme attribute's theme. If that
        // attribute is missing (id 0), the previous primaryColor is kept.
        if (computedRgb == -1)
        {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                computedRgb = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
                primaryColor = computedRgb;
            }
        }
        else
        {
            primaryColor = computedRgb;
        }

        // The secondary colour defaults to the primary one and is derived from the theme only when
        // toolbar_theme resolves.
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId), primaryColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null)
        {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null)
        {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(primaryColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(primaryColor);
        }

        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null)
        {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null)
        {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // These tints are the initial ones. updateShuffleIndicator and updateRepeatIndicator
        // switch to primaryColor when a mode is on.
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null)
        {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(primaryColor);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills this same view each time the
                // dialog is shown, and onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        showingTrackInfo = false;
                    }
                };

                // Both OK and cancel clear showingTrackInfo, so a closed dialog is not rebuilt
                // after a configuration change.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, buttonListener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            case DIALOG_TRACK_WAIT_INFO:
            {
                // An indeterminate wait dialog; onPrepareDialog starts the actual lookup when the
                // dialog is shown.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running task, drops the request and removes the
                        // dialog, so the next request creates a fresh one. Nothing happens when no
                        // task is running.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_WAIT_INFO);
                        }
                    }
                });
                dialog = progressDialog;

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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Update info that can change after dialog is created
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Fields are filled only while showingTrackInfo is set. A dialog prepared with the
                // flag cleared keeps whatever text it had before.
                if (showingTrackInfo
                        && (trackInfoView != null))
                {
                    TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null)
                    {
                        // An empty or missing title shows the track_has_no_title string instead.
                        text.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each optional section has a heading, a separator line and a text view. All
                    // three are shown when the value is non-empty and set to GONE otherwise.
                    // Artist, album, year, shoutcast and description follow the same pattern.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Show scrolled down to where user was last looking
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout. Scrolling earlier
                            // would be clamped, because the content has no height yet.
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
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_TRACK_WAIT_INFO:
            {
                // Preparing the wait dialog is what starts the lookup. Callers set trackInfoItem
                // and then call showDialog.
                final AudioItem trackInfoRequest = trackInfoItem;

                if (trackInfoRequest != null)
                {
                    // Live streams are queried remotely, while files go through asset or local
                    // metadata readers.
                    if (trackInfoRequest.type.isLiveStream())
                    {
                        // Remote stream
                        boolean downloadNeeded = isNewHtml(trackInfoRequest.uri);

                        // A stream whose URI equals lastBadHtml skips the network request and
                        // shows the info with an empty result.
                        if (downloadNeeded)
                        {
                            trackInfoItem = trackInfoRequest;
                            Callbacks.AudioSelectionListener result = new Audio55653TrackInfoListener(this, trackInfoRequest);
                            RemoteInfoTask task = new RemoteInfoTask(result);
                            trackInfoTask = task;
                            task.execute(trackInfoRequest.uri);
                        }
                        else
                        {
                            showTrackInfo(trackInfoRequest, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = trackInfoRequest;
                        TrackInfoCallback result = new Audio55653TrackInfoCallback(this, trackInfoRequest);
                        // Asset tracks are opened through the asset manager; every other kind is
                        // read by URI through LocalInfoTask.
                        if (trackInfoRequest.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(result);
                            trackInfoTask = task;
                            try
                            {
                                String fileUri = trackInfoRequest.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // With a folder of "audio" and a URI of "a.mp3", for example, the
                                // asset opened is "audio/a.mp3". A null or empty folder leaves the
                                // URI unchanged.
                                if ((folder != null) && !"".equals(folder))
                                {
                                    fileUri = folder + "/" + fileUri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileUri);
                                task.execute(afd);
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the request is dropped and a
                                // runnable is posted that shows the dialog for the track, so the
                                // wait dialog does not stay open.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio55653ShowTrackInfoRunnable(this, trackInfoRequest));
                                }
                            }
                        }
                        else
                        {
                            LocalInfoTask task = new LocalInfoTask(result);
                            trackInfoTask = task;
                            task.execute(trackInfoRequest.uri);
                        }
                    }
                }
                else
                {
                    // A wait dialog prepared with no request posts the error runnable instead.
                    if (handler != null)
                    {
                        handler.post(new Audio55653TrackInfoErrorRunnable(this));
                    }
                }

                break;
            }
        }
    }

    /**
     * Attaches the list to the adapter, restores the saved scroll position, and runs the pending
     * auto-play once the list and the service are both available.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter, passing this activity as the click and context
            // menu listener. Later calls only swap in the list.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio55653));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Each list update jumps back to the position stored under "listIndex".
        restoreScrollPosition();

        // Without a bound service the auto-play flags stay set, and onServiceConnected performs
        // the auto-play later.
        if ((playlist != null)
                && (audioService != null))
        {
            // Kick start playing of current track.
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.matches(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    // Service is stopped, or paused on another playlist, so start playing
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnLoad = false;
            }
            else if (autoPlayOnLoad)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.matches(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    // Service is stopped, or paused on another playlist, so start playing
                    playTrack(0);
                }
                autoPlayOnLoad = false;
            }
        }
    }

    /**
     * Stores the text in statusText before showing it, so the saved state and the no_track
     * comparisons see the same text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * The label is looked up lazily and cached. onStop clears no reference to it, but
     * setTrackTitle and onStop reset the title and seek bar references.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * The blinker is stopped only once the label has been looked up, and the label is left
     * visible.
     */
    private void stopBlinking()
    {
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A track index from the launch intent, or -1. It is cleared after its single auto-play
     * attempt.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onItemClick(final int position)
    {
        // Negative positions, such as an adapter's "no position", are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);

        String s1 = getAnalyticsEventName();
        String s2 = getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio55653");
    }

    /**
     * Selects the position in the activity's list, hands that list to the service and sends a play
     * command with the index. If the service is not bound, it also binds to the service.
     */
    private void playTrack(final int position)
    {
        if (playlist != null)
        {
            // The index moves even when the service is unavailable, so the selection follows the
            // tap.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null)
        {
            // The track is read from the adapter, so a position past the end gives whatever the
            // adapter returns. Without a track nothing is sent.
            track = (AudioItem)adapter.getItem(position);
        }

        if ((track != null)
                && (audioService != null))
        {
            // Make sure service has correct playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The play action and the class both come from the service object, and startService
            // delivers the command through onStartCommand.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // When the service is not bound, the same play intent is used for binding. The seek
            // bar is then updated in onServiceConnected rather than here.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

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
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the list's current index, or index 0 when there is no list.
                    intent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String s1 = getAnalyticsEventName();
                    String s2 = getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio55653");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this list, the service moves the track. Otherwise only
                // the highlighted selection moves, and nothing plays.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Move current track selection, but don't start playing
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
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Move current track selection, but don't start playing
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
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE. Any order other than
                // SEQUENTIAL counts as on, so a tap turns it off.
                PlaybackOrder order = getShuffleMode();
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
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast naming each new mode.
                RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds a per-track context menu. The group id selects the action and the item id carries the
     * list position, which onContextItemSelected relies on.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);

                // Track info (group 6) is offered only when the list has an item at the position;
                // the other entries are added even when the item is null.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled)
            {
                // The ringtone entry needs a device with a phone radio; notification and alarm
                // entries do not.
                if (hasPhone())
                {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled)
            {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The list is placed in the manager's static slot before the save command is sent, so the
     * service saves the current list.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55653.PlaylistManager.action.SAVE", null, this, Audio55653_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55653_playlist.json");
        Audio55653_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON file. The age limit goes along with the request, and
     * the result arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxPlaylistAgeMs)
    {
        Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55653.PlaylistManager.action.LOAD", null, this, Audio55653_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55653_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMs);
        startService(intent);
    }

    /**
     * Starts a rebuild of the list from the resource arrays through the manager. An empty list
     * with the same key and the current modes is placed in the manager first, and the manager
     * saves the result once expanding finishes.
     */
    private void refreshPlaylist()
    {
        // The application context is used for the intent, so the command does not hold a reference
        // to this activity.
        Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55653.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio55653_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio55653/playlist_11";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio55653_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55653_track_files);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55653_track_titles);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55653_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55653_track_types);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", "Audio55653_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the spinner now, or defers it until the menu exists. The EXPANDED or ERROR
        // broadcast stops it.
        startRefreshSpinner();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem menuItem;
        // setShowAsAction and the icon are applied to the share item; with sharing off the item is
        // removed entirely.
        if (shareMenuEnabled)
        {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for lists that can be refreshed. A spinner requested
        // before this point starts here.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshSpinner();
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
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Ticks the submenu entry that matches the current shuffle and repeat modes each time the
        // menu opens.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode mode = getRepeatMode();
                // Starts from OFF, so any repeat mode other than ONE_TRACK or ALL_TRACKS ticks the
                // off entry.
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the "listening to" share text for a track, or an empty string. Example: title "Song",
     * artist "A", no album and year "1999" gives "Song (A, 1999)". A remote track then gets a
     * space and its URI appended, and the whole text goes through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String trackName = item.title;
            if ((trackName != null) && (trackName.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                String title = trackName;

                // Include artist, album, year (if available)
                if (hasArtist || hasAlbum || hasYear)
                {
                    // The parentheses are added only when at least one of artist, album or year is
                    // non-empty, and the values are joined with ", " in that order.
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                            if (hasYear)
                            {
                                title += (", " + year);
                            }
                        }
                        else if (hasYear)
                        {
                            title += (", " + year);
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += (", " + year);
                        }
                    }
                    else
                    {
                        if (hasYear)
                        {
                            title += year;
                        }
                    }
                    title += ")";
                }

                // Append the track's URI
                if (item.isRemote())
                {
                    // title is non-empty here, so the URI is always separated from it by a space.
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
            else
            {
                // A track without a title falls back to its URI. If both are empty, the result
                // stays empty.
                String desc = item.uri;
                if ((desc != null) && (desc.length() > 0))
                {
                    text = item.uri;
                }
            }
        }

        // Only a non-empty result goes through the listening_to format. An empty one is returned
        // as it is.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";

        return text;
    }

    /**
     * Handles options menu actions. Anything not marked consumed is passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This action shows a toast and does nothing else.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before the refresh so that updateAdapter can
                // restore it once the new list arrives.
                saveScrollPosition();
                refreshPlaylist();

                String s1 = getAnalyticsEventName();
                String s2 = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio55653");
                consumed = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }

            // Both shuffle menu cases leave consumed false, so the item is also passed to the base
            // class after the mode changes.
            case R.id.shuffle_mode_off:
            {
                PlaybackOrder order = PlaybackOrder.SEQUENTIAL;
                setShuffleMode(order, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                PlaybackOrder order = PlaybackOrder.SHUFFLE;
                setShuffleMode(order, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat menu choices apply only when a list exists; otherwise the item is passed
                // to the base class.
                if (playlist != null)
                {
                    RepeatMode mode = RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    RepeatMode mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    RepeatMode mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
                break;
            }

            case R.id.share:
            {
                String message = "";

                // While the service has a track, the share text comes from the service: its
                // now-playing text, plus the URI of the item it is playing now when that item is
                // remote.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String text = audioService.getNowPlayingText();
                    if ((text != null) && (text.length() > 0) && !text.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, text);
                    }

                    // Use most current track rather than track that was selected when play started.
                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && track.isRemote())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += track.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // With no service track, the list's current selection is described instead.
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Make sure there's always something (even if track is unknown)
                if (message.length() == 0)
                {
                    // Falls back to the screen title, so the shared text is never empty.
                    message = getString(R.string.listening_to,
                            ActivityTitleHelper.getTitle(this, themeColor));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                consumed = true;
                break;
            }
        }

        if (!consumed)
        {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * Clears the pending lookup and posts the dialog update to the main-thread handler, so callers
     * on worker threads can report results. The wait dialog is removed and the info dialog is
     * filled and shown.
     */
    void showTrackInfo(final AudioItem requestingTrack, final TrackInfo2 info)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_WAIT_INFO);

                    final String delim = System.getProperty("line.separator");
                    // The comparison with TrackInfo2.empty is by reference. Only a real result
                    // builds the stream block; anything else shows just the title and the
                    // description.
                    if ((info != null) && (info != TrackInfo2.empty()))
                    {
                        trackInfoTitle = requestingTrack.title;
                        // The song title from the stream is added after two line separators, below
                        // the track's own title.
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle += delim + delim + info.getSongTitle();
                        }
                        // Five lines: online status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        trackInfoShoutcast = ((info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + delim +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + delim +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + delim +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + delim +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = requestingTrack.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are not filled for this lookup, so their sections are
                    // hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = requestingTrack.description;
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The result of this call is not used.
                    isNewHtml(requestingTrack.uri);
                }
            });
        }
    }

    /**
     * Returns false for a null URI, and true when the URI differs from lastBadHtml. Example: with
     * lastBadHtml null, any non-null URI returns true.
     */
    private boolean isNewHtml(String htmlToCheck)
    {
        if (htmlToCheck == null) { return false; }
        return !htmlToCheck.equals(lastBadHtml);
    }

    /**
     * Binds both services and registers all four receivers, guarded so repeated starts do not bind
     * or register twice, then brings the controls up to date.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so a second onStart during a pending bind does
        // nothing.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev378700.app439881.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            // The bound flag takes bindService's return value, so a failed bind is retried on the
            // next start.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev378700.app439881.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app439881.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.Audio55653.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55653.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55653.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs even before binding completes; with no service it shows the idle state with the
        // no_track title.
        updateSeekBar();
    }

    /**
     * Re-reads every control from the service. Without the service, or when the service plays
     * another list, the bar is disabled and reset to the idle state. Otherwise it copies the
     * duration, position and title and starts the progress loop.
     */
    private void updateSeekBar()
    {
        // The bar is looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    int totalTime = audioService.getDuration();
                    seekBar.setMax(totalTime);

                    // Use the service's now-playing text if no track title is shown yet
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                    }

                    // -1 from the service means "no position" and shows "0:00". Likewise a
                    // duration of -1 shows "0:00" as the total.
                    int currentTime = audioService.getCurrentPosition();
                    String timeString = "0:00";
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        timeString = TimeFormatter.format(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeString);

                    totalTime = audioService.getDuration();
                    timeString = "0:00";
                    if (totalTime != -1)
                    {
                        timeString = TimeFormatter.format(totalTime);
                    }
                    setTotalTime(timeString);

                    // Each call while playing posts another progress update one second out.
                    boolean playing = audioService.isPlaying();
                    if (playing)
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Only changes made by the user
                // seek, and seeking applies only while the service still plays this list.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    // Only seek if we're still the current playlist.
                                    audioService.seekTo(progress);
                                }
                                // The label follows the drag even when the seek was skipped
                                // because another list is playing.
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Undoes everything onStart set up: it saves an expandable list, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops the cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save playlist
        if (playlistExpandable)
        {
            // The list is not saved while the manager is saving or expanding; the expand path
            // saves on its own.
            if (!Audio55653_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are checked so a bind that has not connected yet is also released;
        // unbindService ends it.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Leaves the spinner stopped; a pending start request is also cleared.
        stopRefreshSpinner();
    }

    /**
     * On return to an expandable list, an expanded list is rebuilt and a saved one is reloaded
     * with the one-day age limit. Other statuses trigger nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();

            // Refresh as best we can
            PlaylistStatus status = Audio55653_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saving on pause means updateAdapter can restore the spot after the list is reloaded.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        // Cancelling the lookup keeps the task from reporting into a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        if (blinker != null)
        {
            blinker.stop();
        }

        // Clears the service reference; the binding itself was released in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Configuration is changing and the activity is being retained.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A pending lookup is saved only when one exists; onCreate treats its presence as a
        // restored request.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored offset is kept.
        if (showingTrackInfo
                && (trackInfoView != null))
        {
            // Save track info scroll position
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save previously grabbed info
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Checks storage, the list, the position, the track type and the phone radio in that order.
     * Each failure shows a toast, and only a request that passes every check is sent to
     * SetRingtoneService.
     */
    private void startSetRingtone(int position, int ringtoneType)
    {
        // The storage check comes first, even before the list is checked.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (playlist != null)
        {
            AudioItem track = null;
            if (playlist.isValidIndex(position))
            {
                track = playlist.getItem(position);
            }
            if (track != null)
            {
                if (track.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // are allowed on any device.
                    if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service gets the track, the list's folder and the ringtone type, and
                        // reports back through the RINGTONE_SET and ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts.
     */
    private String getRingtoneTypeName(int type)
    {
        String name;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                name = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                // Any other type throws, so callers must pass one of the three ringtone types.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return name;
    }

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Applies the order to the activity's list and to the service's list, shuffles as needed,
     * updates the indicator and stores the order by name in preferences. A toast is shown only for
     * a non-empty message; the menu path passes null.
     */
    private void setShuffleMode(PlaybackOrder order, String message)
    {
        if (playlist != null)
        {
            playlist.playbackOrder = order;
            // Turning shuffle on reshuffles the activity's list each time, even when it was
            // already shuffled.
            if (order == PlaybackOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (audioService != null)
        {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null)
        {
            currentPlaylist.playbackOrder = order;
            if (order == PlaybackOrder.SHUFFLE)
            {
                // Shuffle only if playlist isn't the one still used by activity.
                boolean differentPlaylist = false;
                // When the service's list does not have the same order as the activity's, it is
                // shuffled on its own; with no activity list it is always shuffled.
                if (playlist != null)
                {
                    differentPlaylist = !currentPlaylist.hasSameOrder(playlist);
                }
                else
                {
                    differentPlaylist = true;
                }
                if (differentPlaylist)
                {
                    currentPlaylist.shuffle();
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
                editor.putString(PLAYLIST_MODE_KEY, order.name());
                // commit writes synchronously, so the stored mode is in place before
                // getShuffleMode reads it again.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Preference keys read back by loadSavedShuffleMode and loadSavedRepeatMode.
     */
    private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private final static String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Pushes the mode to the service and to the activity's list, updates the icon and stores the
     * mode by name in preferences.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * The codes 1, 2 and 3 are also passed as the runtime permission request code, so
     * onRequestPermissionsResult can map each back to ringtone, notification or alarm. Code 50
     * identifies the system settings screen result.
     */
    private static final int REQUEST_CODE_WRITE_PERMISSION = 1;
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    private static final int REQUEST_CODE_WRITE_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_CODE_WRITE_ALARM_PERMISSION = 3;

    /**
     * Stores the pending request, then asks the user to open the system screen where the app can
     * be allowed to modify settings. The result returns to onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int pos)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = pos;
        int messageId = R.string.write_settings_permission_request;
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen for this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev378700.app439881"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        // The negative button and any other button value clear the pending
                        // request.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Also remove any pending call selection since user didn't accept
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showPermissionDialog(getString(messageId), positiveListener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
            {
                // Permission is re-checked after returning from settings rather than trusting the
                // result code.
                boolean havePermission = canWriteSettings();

                if (havePermission)
                {
                    // Initiate the pending request
                    if ((pendingRequestCode != -1) && (pendingRingtoneType != -1))
                    {
                        // With permission granted, the stored request resumes at the storage
                        // permission step.
                        setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                    }
                }
                else
                {
                    // Remove any pending call selection so user will have to manually initiate the
                    // process again.
                    pendingRequestCode = -1;
                    // Without permission, the pending request is dropped and the user has to
                    // choose the menu entry again.
                    pendingRingtoneType = -1;
                }
            }
        }

        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_PERMISSION: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingRingtoneType holds the track position, which becomes the position
                    // argument here.
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case REQUEST_CODE_WRITE_NOTIFICATION_PERMISSION: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case REQUEST_CODE_WRITE_ALARM_PERMISSION: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        // Runs for every request code, so a pending request is used only once.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * The same click listener serves both buttons, and it tells them apart through the which
     * argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positive, DialogInterface.OnCancelListener cancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(android.R.string.cancel, positive)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    private boolean canWriteSettings()
    {
        boolean havePermission = true;

        // Before API 23 (M), writing settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            havePermission = Settings.System.canWrite(this);
        }

        return havePermission;
    }

    /**
     * Stores the request, makes sure external storage can be written, and once it can, starts the
     * ringtone request of the matching type. When the permission is missing, the request continues
     * in onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int ringtoneType, int pos)
    {
        pendingRequestCode = ringtoneType;
        pendingRingtoneType = pos;
        // Checked first; without it, a rationale dialog or the system permission prompt is shown,
        // and nothing is started here.
        boolean havePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!havePermission)
        {
            // Explain why the permission is needed before asking again
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                int messageId = R.string.file_save_permission_request;
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The stored request code is passed through, so the grant result
                                // comes back with code 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio55653.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Also remove any pending call selection since user didn't accept
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Remove any pending call selection so user will have to manually initiate the
                        // process again.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(getString(messageId), positiveListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }

        if (havePermission)
        {
            switch (ringtoneType)
            {
                case REQUEST_CODE_WRITE_PERMISSION:
                {
                    startSetRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_WRITE_NOTIFICATION_PERMISSION:
                {
                    startSetRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_WRITE_ALARM_PERMISSION:
                {
                    startSetRingtone(pos, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared after the direct path, so a later permission result cannot repeat this
            // request.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Runs the per-track action chosen from a context menu. The group id picks the action and the
     * item id is the list position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An item id of -1 carries no position and is passed to the base class.
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // Groups 1 to 3 go through the write-settings check, then through
                // setRingtoneWithPermission with codes 1, 2 and 3.
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(REQUEST_CODE_WRITE_PERMISSION, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_PERMISSION, itemId);
                        }
                    }
                    break;
                }

                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(REQUEST_CODE_WRITE_NOTIFICATION_PERMISSION, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_NOTIFICATION_PERMISSION, itemId);
                        }
                    }
                    break;
                }

                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(REQUEST_CODE_WRITE_ALARM_PERMISSION, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_ALARM_PERMISSION, itemId);
                        }
                    }
                    break;
                }

                // Shares the chosen track's description, falling back to the screen title when the
                // description is empty.
                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null)
                            {
                                String message = buildNowPlayingText(track);
                                if (message.length() == 0)
                                {
                                    message = getString(R.string.listening_to,
                                            ActivityTitleHelper.getTitle(this, themeColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }

                // Group 11 downloads a file track and plays it once the download completes. A
                // PendingIntent with the play command, the list id, the manager prefix, the title
                // and a playlist load intent goes along with the download.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if ((track != null) && (track.isDownloadable()))
                        {
                            if (!track.type.isLiveStream())
                            {
                                // Both PendingIntents get their own request code from
                                // RequestCodes.next.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = track.title;

                                final Intent playIntent = new Intent("com.mivorio.dev378700.app439881.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null)
                                {
                                    playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_MANAGER_PREFIX", Audio55653_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty())
                                {
                                    playIntent.putExtra("com.mivorio.dev378700.app439881.extra.TITLE", title);
                                }

                                // The nested load intent lets the service reload this list from
                                // its JSON file before playing.
                                Intent playlistLoadIntent = Audio55653_PlaylistManager.createLoadIntent(this, "Audio55653_playlist.json");
                                playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                                PendingIntent intent = PendingIntent.getService(this, requestCode,
                                        playIntent, 0);
                                if (intent != null)
                                {
                                    // A bound cache service gets the call directly. Otherwise a
                                    // DOWNLOAD command with auto-play and the play intent is sent
                                    // to the service.
                                    if (cacheService != null)
                                    {
                                        cacheService.download(track.uri, false, true, intent);
                                    }
                                    else
                                    {
                                        Intent cacheIntent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", track.uri);
                                        cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY_INTENT", intent);
                                        startService(cacheIntent);
                                    }

                                    String s1 = getAnalyticsEventName();
                                    String s2 = getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio55653");
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }

                // Group 12 downloads without playing. Live streams and tracks that are not
                // downloadable are skipped.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if ((track != null) && (track.isDownloadable()))
                        {
                            if (!track.type.isLiveStream())
                            {
                                if (cacheService == null)
                                {
                                    Intent cacheIntent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", track.uri);
                                    cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                                else
                                {
                                    cacheService.downloadFile(track.uri);
                                }
                            }
                        }
                    }
                    break;
                }

                // Group 13 cancels a download only when the cache service is bound; otherwise
                // nothing happens.
                case 13:
                {
                    if (playlist != null)
                    {
                        if (cacheService != null)
                        {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null)
                            {
                                cacheService.cancelDownload(track.uri);
                            }
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                {
                    playTrack(itemId);

                    String s1 = getAnalyticsEventName();
                    String s2 = getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio55653");
                    break;
                }

                // Group 16 pauses, and group 17 stops, only when the chosen row is the current
                // index of a list matching the service's.
                case 16:
                {
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17:
                {
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Group 18 restarts from zero. For the playing track it seeks to 0 and resets the
                // stored progress; for any other track it only resets the stored progress, and
                // only when the cache service is bound.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean isPlaying = currentPlaylist && playlist.isCurrentIndex(itemId);
                        if (isPlaying)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Group 19 deletes the cached file, sending a DELETE command when the cache
                // service is not bound.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null)
                        {
                            if (cacheService == null)
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", track.uri);
                                startService(cacheIntent);
                            }
                            else
                            {
                                cacheService.deleteCached(track.uri);
                            }
                        }
                    }
                    break;
                }

                // Group 6 stores the track and shows the wait dialog; onPrepareDialog then starts
                // the lookup.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null)
                        {
                            trackInfoItem = track;
                            showDialog(DIALOG_TRACK_WAIT_INFO);
                        }
                    }
                    break;
                }

                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            // Every handled group, including ones where nothing applied, reports the item as
            // consumed.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    private void showToast(String toastText)
    {
        // Null or empty text shows nothing.
        if ((toastText != null) && (toastText.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Chooses the repeat icon and tint: the plain icon in the secondary colour for OFF or an
     * unknown mode, the repeat-one icon for ONE_TRACK and the plain icon for ALL_TRACKS, both in
     * the primary colour.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Defaults to true when the telephony service is unavailable; only PHONE_TYPE_NONE counts as
     * having no phone.
     */
    private boolean hasPhone()
    {
        boolean hasPhone = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    /**
     * Sequential order shows the shuffle icon in the secondary colour, and shuffle tints it with
     * the primary colour.
     */
    private void updateShuffleIndicator(PlaybackOrder order)
    {
        ImageButton icon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (icon != null)
        {
            switch (order)
            {
                case SEQUENTIAL:
                {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    // SHUFFLE changes only the tint and keeps whatever drawable the button already
                    // has.
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preference file that holds the shuffle and repeat modes. It is separate from
        // getPreferences(0), which holds the scroll and track state.
        return getSharedPreferences("com.mivorio.dev378700.app439881.AudioActivity", Context.MODE_PRIVATE);
    }


    private void stopRefreshSpinner()
    {
        // Collapsing the action view stops the spinner, and clearing the flag drops any deferred
        // start.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startRefreshSpinner()
    {
        // Expanding the action view shows the spinner. Without the menu item, the request is
        // remembered and onCreateOptionsMenu performs it later.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            // Not in a state that the menu can handle this yet.
            startProgressWhenReady = true;
        }
    }

    /**
     * The stored mode comes first. The list's mode, the service's mode and OFF are used only when
     * loadSavedRepeatMode returns null.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = loadSavedRepeatMode();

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
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The same precedence applies to shuffle: the stored order first, then the list, then the
     * service, then SEQUENTIAL.
     */
    private PlaybackOrder getShuffleMode()
    {
        PlaybackOrder order = loadSavedShuffleMode();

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
                order = PlaybackOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    private RepeatMode loadSavedRepeatMode()
    {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Use mode from previous session
            String modeName = prefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name());
            // With no stored value, the OFF name is read back, so a null comes only from missing
            // preferences. An unknown stored name makes valueOf throw.
            mode = RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    private PlaybackOrder loadSavedShuffleMode()
    {
        PlaybackOrder order = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Use mode from previous session
            String modeName = prefs.getString(PLAYLIST_MODE_KEY, PlaybackOrder.SEQUENTIAL.name());
            // With no stored value this gives SEQUENTIAL, so the fallbacks in getShuffleMode apply
            // only when prefs is null.
            order = PlaybackOrder.valueOf(modeName);
        }

        return order;
    }

    private void restoreScrollPosition()
    {
        // The activity's private preferences; "listIndex" defaults to 0, the top of the list.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            // Get position of previous session
            int index = prefs.getInt("listIndex", 0);

            // Scroll to the saved track
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    // Also save playlist state for this list.
                    if (playlist != null)
                    {
                        // The list's player state and current index are stored next to the scroll
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when the service and the list both exist and the activity's list matches the
        // service's list.
        return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of the two buttons is visible. Pause shows only while playing this
        // activity's list; in every other case play shows.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
}
