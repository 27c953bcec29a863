/*
 * Drives a music screen. A RecyclerView lists the tracks of a Playlist, which is either built
 * straight from string-array resources or loaded and expanded by Audio55640_PlaylistManager. The
 * play, pause, previous, next, shuffle and repeat controls act on that playlist through a bound
 * AudioService. onStart binds AudioService and AudioCacheService and registers four local
 * broadcast receivers, and onStop unbinds and unregisters them, so the screen follows the service
 * only while it is started. Playback changes come back through AudioServiceReceiver, and once the
 * cache service connects a CacheSyncTask reconciles each track's cache entry with the player state
 * off the UI thread. Row context menus show track info, set ringtones after a write-settings and
 * storage permission chain, share a "listening to" text and start, cancel or delete downloads.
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

public class Audio55640 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it whether the
     * parent screen can be reached, passing the key "material".
     */
    private static MivorioActivity.ParentChecker parentNavigator = new MivorioActivity.ParentChecker();

    /**
     * File name handed to the playlist manager for every load, save and expand request, and to
     * createLoadIntent for the download-then-play follow-up, so all of them read and write the
     * same saved playlist.
     */
    private static final String PLAYLIST_FILE = "Audio55640_playlist.json";
    /**
     * Becomes the cache service's current file when it connects; CACHE_FILE_TO_KEEP is merged into
     * the service first, so entries from that file are present before this file is selected.
     */
    private static final String CACHE_FILE = "Audio55640_cache.dat";
    private static final String CACHE_FILE_TO_KEEP = "audio_cache.dat";

    /**
     * Runs doInBackground off the UI thread against a snapshot of the activity's playlist and
     * services. It returns a boxed boolean that is true when any cache entry was changed, and
     * onPostExecute then redraws the list. The audio field must be set before execute(), as
     * cacheServiceConnection does, or doInBackground fails on its first line.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity; its playlist, audioCacheService, audioService and recyclerView are
         * read from here rather than through the enclosing instance.
         */
        Audio55640 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The three fields are copied into locals so the whole pass works on the same objects
            // even if the activity replaces or clears a field while the task runs, as onStop does
            // with audioCacheService.
            Playlist playlist = audio.playlist;
            boolean result = false;
            AudioCacheService cacheService = audio.audioCacheService;
            AudioService audioService = audio.audioService;
            // Without both a playlist and a cache service nothing is reconciled and false is
            // returned, so onPostExecute leaves the list alone.
            if (playlist != null && cacheService != null) {
                // wifi holds NetworkUtils.isCacheEnabled() and decides whether downloaded files
                // may be kept; cachingAllowed holds isAutoDownloadEnabled() and decides whether
                // queued entries start downloading. Both are read once for the whole pass.
                boolean wifi = NetworkUtils.isCacheEnabled();
                boolean cachingAllowed = NetworkUtils.isAutoDownloadEnabled();
                // With a bound player the pass also starts queued downloads, stops stale playback
                // states and copies the player's state into the cache; without one, the else
                // branch below only does the keep and downloaded checks.
                if (audioService != null) {
                    // When the service plays some other playlist, AudioItem.empty() is used as the
                    // comparison target, and the player-state update further down also requires
                    // audioServiceHasPlaylist, so no row of this playlist is given the player's
                    // state.
                    boolean audioServiceHasPlaylist = playlist.matches(audioService.getPlaylist());
                    AudioItem player = audioServiceHasPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = playlist.size();
                    // isCancelled() is checked before each item so onStop's cancel(true) ends the
                    // loop early; after a cancel AsyncTask calls onCancelled instead of
                    // onPostExecute, so a partial pass never redraws the list.
                    for (int ix = 0; ix < numItems && !isCancelled(); ix++) {
                        AudioItem item = playlist.getItem(ix);
                        if (item != null) {
                            String streamUri = item.uri;
                            boolean isPlaying = item.isSameAs(player);
                            // Only tracks that already have a cache entry are reconciled here; a
                            // track without one can still get its player state written below.
                            if (cacheService.hasItem(streamUri)) {
                                CacheItem cacheItem = cacheService.getItem(streamUri);
                                // A kept entry loses its keep flag when wifi is off, its file name
                                // is null or empty, or the file no longer exists on disk.
                                if (cacheItem.keep) {
                                    // cacheService was checked for null before the loop and the
                                    // local is never reassigned, so that part of the test holds
                                    // here; the file test hits the disk once per kept item.
                                    boolean keepItem = wifi && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheItem.fileName).exists();
                                    if (!keepItem) {
                                        // Clearing the flag sets result so the list row is redrawn
                                        // in onPostExecute.
                                        cacheService.setItemKeep(streamUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepItem = wifi && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheItem.fileName).exists();
                                    if (keepItem) {
                                        cacheService.setItemKeep(streamUri, true);
                                    } else {
                                        cacheService.setItemState(streamUri, CacheItem.CacheState.NONE);
                                    }
                                    // Set in both branches, since either one changes what the row
                                    // shows.
                                    result = true;
                                }

                                // If the item should be cached but isn't, queue it up for caching
                                CacheItem.CacheState currentState = cacheItem.state;
                                // Example: with cachingAllowed true, a QUEUED entry for a
                                // downloadable, non-live track calls downloadFile; a live stream
                                // or a non-downloadable item stays queued.
                                if (cachingAllowed && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                }
                                // If the stream is playing back in the cache but shouldn't be,
                                // stop the playback
                                else if (currentState == CacheItem.CacheState.PLAYING ||
                                        currentState == CacheItem.CacheState.STREAMING) {
                                    // An entry marked PLAYING or STREAMING is set to STOPPED
                                    // unless the service holds this playlist and this item is its
                                    // current one.
                                    if (!(audioServiceHasPlaylist && isPlaying)) {
                                        cacheService.setItemState(streamUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // Update the cache state from the player state
                            if (audioServiceHasPlaylist && isPlaying) {
                                // cacheState stays null when the player is neither playing nor
                                // paused, for example while stopped, and then the entry is left as
                                // it is.
                                CacheItem.CacheState cacheState = null;
                                if (audioService.isPlaying()) {
                                    // Example: the current item of a matching playlist plays as a
                                    // stream, so its entry becomes STREAMING; played from a file
                                    // it becomes PLAYING.
                                    if (audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                if (cacheState != null) {
                                    cacheService.setItemState(streamUri, cacheState);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // The same keep and downloaded reconciliation as above, used while no
                    // AudioService is bound; no downloads are started and no player state is
                    // copied.
                    int numItems = playlist.size();
                    for (int ix = 0; ix < numItems && !isCancelled(); ix++) {
                        AudioItem item = playlist.getItem(ix);
                        if (item != null) {
                            String streamUri = item.uri;
                            if (cacheService.hasItem(streamUri)) {
                                CacheItem cacheItem = cacheService.getItem(streamUri);
                                if (cacheItem.keep) {
                                    boolean keepItem = wifi && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheItem.fileName).exists();
                                    if (!keepItem) {
                                        cacheService.setItemKeep(streamUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepItem = wifi && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheItem.fileName).exists();
                                    if (keepItem) {
                                        cacheService.setItemKeep(streamUri, true);
                                    } else {
                                        cacheService.setItemState(streamUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            // Boxed to Boolean by the raw AsyncTask and cast back in onPostExecute.
            return result;
        }

        /**
         * Left empty so that a cancelled pass leaves the list untouched.
         */
        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object data) {
            // doInBackground always returns a boolean, so the cast holds; the value is unboxed in
            // the test below.
            Boolean result = (Boolean) data;

            // isCancelled() is checked again because a cancel can arrive after the background work
            // finished, and recyclerView must exist before its adapter is asked for.
            if (!isCancelled() && result && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Inflated each time onCreateDialog builds DIALOG_TRACK_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView, saved and restored with the instance state
     * and reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled by showTrackInfo and saved and restored in the bundle, so
     * the info dialog can be rebuilt with the same text after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Ids for the managed dialogs opened with showDialog and dropped with removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The item whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown,
     * read by onPrepareDialog to start the task, cleared when the result arrives or the wait is
     * cancelled, and saved as a parcelable so a restored activity shows the dialog again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A URL equal to this value skips the remote query and shows empty info instead; volatile
     * because info tasks and the UI thread can both reach it. It is saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Set when the cache service connects and cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Activity state
    private String statusText;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance; // true when retaining instance for configuration change
    /**
     * True from the moment showTrackInfo opens the info dialog until its OK button or cancel
     * clears it; it is saved, so onPrepareDialog only fills the view while it holds.
     */
    boolean showingTrackInfo;

    /**
     * Handles the playlist manager's broadcasts. It is an inner class, so it reads and replaces
     * the activity's playlist and talks to the bound audioService directly.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A saved playlist was loaded, so it replaces the current one and is handed to the
            // service when the service was on this playlist.
            if ("com.mivorio.dev378700.app439881.Audio55640.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced: true when the service is bound and either
                // has no playlist or holds one matching the old playlist.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The shuffle and repeat modes are read before the swap so the loaded playlist
                // keeps the user's current choices rather than whatever it was saved with.
                Playlist.RepeatMode playlistMode = getRepeatMode();
                Playlist.PlaybackOrder currentOrder = getShuffleMode();
                Playlist loadedPlaylist = Audio55640_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager changes nothing on screen.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistMode;
                    playlist.playbackOrder = currentOrder;
                    // Must run after playlist is assigned, because applyLoadedPlaylist reads the
                    // field rather than taking an argument.
                    applyLoadedPlaylist();
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted playlist back through the manager, with the current modes
                    // applied.
                    savePlaylist();

                    // The service is told about the new playlist even when applyLoadedPlaylist
                    // returned early because the service held a non-matching playlist;
                    // startPosition is reset to 0 with it.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isPlayingRefreshEnabled();
                    refreshPlaybackUi();
                    isProgressDebugEnabled();
                    // As in onServiceConnected, the elapsed-time text blinks again when the
                    // service is paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev378700.app439881.Audio55640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the playlist is rebuilt from resources; the result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app439881.Audio55640.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for PLAYLIST_LOADED but without a save here, since
                // expandPlaylist asks the manager to save after expanding, and without the
                // playback refresh.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode playlistMode = getRepeatMode();
                Playlist.PlaybackOrder currentOrder = getShuffleMode();
                Playlist loadedPlaylist = Audio55640_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistMode;
                    playlist.playbackOrder = currentOrder;
                    applyLoadedPlaylist();
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCachingEnabled();
                }

                // The refresh progress is collapsed even when the manager returned no playlist, so
                // the spinner never stays up after an expand finishes.
                hideRefreshButton();
            } else if ("com.mivorio.dev378700.app439881.Audio55640.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev378700.app439881.Audio55640.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name it does not know.
                String statusName = intent.getStringExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only a failed expand needs the refresh progress hidden; other error
                        // statuses are ignored.
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Hands the adopted playlist to the service, first carrying over the service's current
         * track index and playback state when the two playlists match.
         */
        private void applyLoadedPlaylist() {
            Playlist loaded = playlist;
            // Without a bound service nothing happens here; onServiceConnected hands the playlist
            // over later.
            if (audioService == null || loaded == null) {
                return;
            }
            Playlist current = audioService.getPlaylist();
            // With no playlist in the service the loaded one is handed over as it is.
            if (current != null) {
                Playlist.verifyState();
                // An identical playlist only has the playback state copied; a playlist that is
                // neither identical nor matching is not handed over, so the service keeps the one
                // it has.
                if (!current.isIdenticalTo(playlist)) {
                    if (!current.matches(loaded)) {
                        return;
                    }
                    // The old index is kept if its item is still the service's current item;
                    // otherwise the service's current item is searched in the loaded playlist,
                    // first as an item and then by URI. With no current item the index is -1.
                    int currentTrackIx = current.getCurrentIndex();
                    if (currentTrackIx == -1 || !AudioItem.areSame(current.getItem(currentTrackIx), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentTrackIx = loaded.indexOf(currentTrack);
                            if (currentTrackIx == -1) {
                                currentTrackIx = loaded.indexOf(currentTrack.uri);
                            }
                        } else {
                            currentTrackIx = -1;
                        }
                    }
                    // Example: the service's track sits at index 3 of a loaded playlist with 10
                    // tracks, so index 3 becomes current; -1 or an index past the end leaves the
                    // loaded playlist's own index as it is.
                    if (loaded.isValidIndex(currentTrackIx)) {
                        loaded.setCurrentIndex(currentTrackIx);
                    }
                }
                // Copies the service's state so rows of the loaded playlist show the same playing
                // or paused state.
                loaded.playerState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist or the two match; startPosition 0 makes the
            // service start tracks from their beginning.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Follows the AudioService's local broadcasts. Every action is ignored unless the service
     * plays this screen's playlist, so another playlist's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev378700.app439881.broadcast.STATE_CHANGED".equals(action)) {
                    // The state arrives as an enum name; valueOf throws NullPointerException when
                    // the extra is missing and IllegalArgumentException for an unknown name.
                    String stateName = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // A new track is loading: its title is shown, the controls switch to the
                        // pause button, and the progress and elapsed time go back to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            stopBlinking();
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Once playing, refreshPlaybackUi sets the bar's maximum and time texts
                        // and starts the one-second progress loop.
                        case Playing:
                            isPlayingRefreshEnabled();
                            refreshPlaybackUi();
                            updateControls(true);
                            stopBlinking();
                            break;
                        // Paused: the play button returns and the elapsed time starts blinking.
                        case Paused:
                            updateControls(false);
                            startBlinking();
                            break;
                        // onStop clears progressBar, so it is looked up again here before being
                        // reset.
                        case Stopped:
                            if (progressBar == null) {
                                progressBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updateControls(false);
                            stopBlinking();
                            // Example: when statusText still shows a track name the title is
                            // blanked on stop; when it already shows the no_track text it stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Redrawn after every state change so each row can show its play state;
                    // recyclerView is set in onCreate and used here without a null check.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev378700.app439881.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressBar != null) {
                        // The position extra defaults to 0 and is shown both on the bar and as
                        // text through TimeFormatter.
                        int position = intent.getIntExtra("com.mivorio.dev378700.app439881.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        isProgressDebugEnabled();
                    }
                } else if ("com.mivorio.dev378700.app439881.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingDebugEnabled();
                    String newText = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track string; while the service is
                    // stopped a real text is blanked instead, unless the title already shows
                    // no_track.
                    if (newText == null || newText.length() == 0) {
                        newText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                newText = "";
                            }
                        }
                    }
                    setTrackTitle(newText);
                } else if ("com.mivorio.dev378700.app439881.broadcast.TRACK_CHANGED".equals(action)) {
                    // Do nothing
                } else if ("com.mivorio.dev378700.app439881.broadcast.ERROR".equals(action)) {
                    // The service's error message replaces the track title; a missing message
                    // leaves the title as it is.
                    String error = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Receives the cache service's STATUS_CHANGE, DOWNLOADED and DELETED broadcasts registered in
     * onStart.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Registered for both outcomes of SetRingtoneService; neither one shows anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Keep it quiet
            } else if ("com.mivorio.dev378700.app439881.SetRingtoneService.ERROR".equals(action)) {
                // Keep it quiet
            }
        }
    }

    // Timers and handlers
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * run on the UI thread, as the info dialogs and toasts require.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Each tick toggles the elapsed-time view between visible and invisible; startBlinking runs it
     * while paused and stopBlinking ends it with the view visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipped after use, so the ticks alternate; example: with blinkVisible false the
                // view hides and the next tick shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and elapsed time to the service's position, then posts itself again one
     * second later only while the service is playing, so the loop ends on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position, and the elapsed text then reads 0:00.
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        progressBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so the next update runs on the UI thread;
                        // refreshPlaybackUi starts the loop again when playback resumes.
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isProgressDebugEnabled();
            }
        }
    };

    /**
     * These three values are the context-menu group ids for the ringtone, notification and alarm
     * items and also the permission request codes, so onRequestPermissionsResult can tell which
     * sound type to set.
     */
    private static final int RINGTONE_ID = 1;
    private static final int NOTIFICATION_ID = 2;
    private static final int ALARM_ID = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when showRefreshButton ran before the refresh menu item existed; onCreateOptionsMenu
     * then shows the progress. It is saved with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is true whenever the playlist can be
     * expanded.
     */
    private boolean refreshNeeded;
    /**
     * Whether the playlist comes from the playlist manager, which then loads, expands and saves
     * it; otherwise it is built once from resources in onCreate.
     */
    private boolean playlistExpandable;
    private int lastRotation = -1;
    /**
     * One-shot auto-play request: autoPlayTrack holds the AutoPlayTrack extra and autoPlayPending
     * asks for track 0. Both are consumed by whichever of refreshList and onServiceConnected first
     * finds both a playlist and a service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * The playlist this screen shows; it can be replaced by the manager's result or by the
     * service's matching copy.
     */
    private Playlist playlist;
    private PlaylistAdapter playlistAdapter;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds the string resource of the screen's manifest label from
     * ActivityTitleHelper.getTitleResId; -1 until onCreate sets it. The share actions use it as
     * their fallback text.
     */
    int themeId = -1;
    /**
     * Last background color given by onToolbarSwatchReady, also painted onto the music controls.
     */
    private int toolbarSwatch;

    // Context and options menu entries
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio55640_activity_title);

        // The controls stub is inflated with inflated id NO_ID, so the inflated view keeps the id
        // from its own layout rather than one given by the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View contentView = stub.inflate();
            if (contentView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields; updateControls looks them up again if
        // they are still null.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Later code such as refreshPlaybackUi and AudioServiceReceiver calls
        // recyclerView.getAdapter() without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only looked up once per instance, while the field still holds -1.
        if (themeId == -1) {
            themeId = ActivityTitleHelper.getTitleResId(this);
        }

        // showingDialog makes the playlist load below use a maximum age of 0 instead of one day
        // while a track-info dialog was open or pending.
        boolean showingDialog = false;
        if (savedInstanceState != null) {
            showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingDialog;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item counts as a showing dialog, so the fetch is resumed when the
            // dialog is shown again.
            if (pendingTrackInfoItem != null) {
                showingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once and kept in statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If there is an auto-play track specified, use it
        Intent callingIntent = getIntent();
        boolean fromNotification = false;
        if (callingIntent != null) {
            // The AutoPlayTrack extra is read only on a fresh start, so a rotation does not start
            // the track again.
            if (savedInstanceState == null) {
                autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = callingIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch from the launcher asks for auto-play; the same launch from the
        // notification, or any restore, does not.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the playlist manager is loading the playlist, its result
        // arrives through the playlist manager receiver.
        if (!Audio55640_PlaylistManager.isLoading(this)) {
            // Check whether the playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio55640_track_types, R.array.Audio55640_track_files);

            // An expandable playlist shows the refresh item and asks the manager for a saved copy
            // no older than 86,400,000 ms (one day), or of age 0 while a dialog was open; the
            // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Check whether a playlist has been saved recently
                loadPlaylist(showingDialog ? 0 : 1000 * 60 * 60 * 24); // one day
            } else {
                // A fixed playlist is built straight from the resource arrays with the stored
                // modes and shown at once, with no manager involved.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same key as in expandPlaylist, so both ways of building give the playlist
                // the same key.
                builder.key = "Audio55640/playlist_4";
                builder = builder.addTracks(this, R.array.Audio55640_track_files, R.array.Audio55640_track_titles,
                        R.array.Audio55640_track_descriptions, R.array.Audio55640_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the flags are only derived on a fresh start; after a
            // restore they come from the bundle.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this, R.array.Audio55640_track_types, R.array.Audio55640_track_files);
                playlistExpandable = refreshNeeded;
            }
            // If there's a playlist manager expanding the playlist, make sure
            // the refresh progress is visible
            if (Audio55640_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ads
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentLayout);

        // Rotation at creation time, stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced onto the action bar with its own icon; when sharing is disabled
        // the item is removed instead.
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

        // refreshMenuItem is kept so showRefreshButton and hideRefreshButton can expand and
        // collapse it; a progress request made before the menu existed is replayed here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshButton();
            }
        } else {
            // Set to null so show and hide treat the item as absent.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and menu as well.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item that matches the stored shuffle mode; example: SHUFFLE checks
        // shuffle_mode_on, SEQUENTIAL checks shuffle_mode_off.
        MenuItem shuffleRootItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleRootItem != null) {
            SubMenu shuffleSubMenu = shuffleRootItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                int checkedId = playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleSubMenu.findItem(checkedId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatRootItem = menu.findItem(R.id.repeat_mode);
        if (repeatRootItem != null) {
            SubMenu repeatSubMenu = repeatRootItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to the off item, so any repeat mode other than ONE_TRACK and ALL_TRACKS
                // shows repeat as off.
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
                MenuItem repeatItem = repeatSubMenu.findItem(checkedId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The ad is loaded again into the same layout as in onCreate.
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentLayout);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog theDialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                theDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cleared on OK and on cancel so the dialog is not reopened after
                                // a configuration change.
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

            case DIALOG_GETTING_TRACK_INFO: {
                // An indeterminate progress dialog shown while track info is fetched.
                ProgressDialog progressDialog = new ProgressDialog(this);
                theDialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait cancels the task and drops the dialog, so the next
                        // request builds a fresh one; nothing happens when no task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                // Other ids are left to the base class.
                theDialog = super.onCreateDialog(id);
                break;
        }

        return theDialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Fills the info view from the trackInfo* fields; nothing is filled while
            // showingTrackInfo is false.
            case DIALOG_TRACK_INFO: {
                // Update the dialog with the latest info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title shows the track_has_no_title string.
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    // Each section, here the artist, has a heading, a line and a text; all three
                    // are shown when the value is non-empty and GONE otherwise. The album, year,
                    // shoutcast and description sections below follow the same rule.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the pending layout, when the
                            // description has height to scroll to; trackInfoScrollY comes from the
                            // bundle or is 0 for new info.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // The fetch starts here, each time the progress dialog is shown, so a dialog
                // restored after rotation restarts it from the saved item.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // Live streams are queried remotely by URL; other tracks are read from their
                    // own data.
                    if (audioItem.type.isLiveStream()) {
                        // Only query the stream if it hasn't failed before
                        String url = audioItem.uri;

                        // A URL equal to lastBadHtml gets empty info straight away instead of
                        // another remote query.
                        if (isDifferentFromLastBad(url)) {
                            pendingTrackInfoItem = audioItem;
                            RemoteInfoTask task =
                                    new RemoteInfoTask(new Audio55640TrackInfoListener(this, audioItem));
                            trackInfoTask = task;
                            task.execute(url);
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        // The result handler gets the same item, so the shown info belongs to the
                        // row that was picked.
                        final AudioItem metadataAudioItem = audioItem;
                        pendingTrackInfoItem = metadataAudioItem;
                        TrackInfoCallback listener = new Audio55640TrackInfoResultHandler(this, metadataAudioItem);

                        // Get the info for the metadata
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String filename = audioItem.uri;
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    filename = playlist.folder + "/" + filename;
                                }
                                // openFd throws an IOException when the asset cannot be opened as
                                // a file descriptor, for example a compressed asset.
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(filename);
                                task.execute(fileDescriptor);
                            } catch (IOException e) {
                                // On failure the fetch state is cleared and
                                // Audio55640ResetTrackInfoTask is posted with the item.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio55640ResetTrackInfoTask(this, metadataAudioItem));
                                }
                            }
                        } else {
                            // Other local files are read by LocalInfoTask from their URI.
                            LocalInfoTask task = new LocalInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no pending item the error toast is posted instead of fetching anything.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio55640TrackInfoErrorToast(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Example: url equal to lastBadHtml gives false, any other non-null url gives true, and a null
     * url gives false, so a stream without a URL also skips the remote query.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean canWriteSettings() {
        // From Android M on, changing the system sounds needs the separate write-settings grant;
        // older versions return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        // Backwards compatibility for older OS versions
        return true;
    }

    /**
     * The same click listener gets both buttons and tells them apart by the which argument; the
     * cancel listener covers back and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
          DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The request code says which sound to set, and pendingRingtoneType holds the list position
     * passed on from onContextItemSelected.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_ID: {
                // An empty grantResults, as when the request is interrupted, counts as denied and
                // nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared on every path, including other request codes handed to
        // the base class.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Keeps the request, then explains and, on OK, opens the system write-settings screen for this
     * package with request code 50; onActivityResult continues with the storage permission.
     */
    private void handleWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this app, or the system screen opens
                                // for some other package.
                                intent.setData(Uri.parse("package:com.mivorio.dev378700.app439881"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Assumes the write-settings grant is already present. It stores the request, then either asks
     * for external-storage write access, with an explanation dialog first when Android wants one,
     * or sets the sound at once when access is already granted.
     */
    private void handleStoragePermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is the request code, so
                                        // onRequestPermissionsResult can map the answer back to
                                        // the sound type.
                                        ActivityCompat.requestPermissions(Audio55640.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Already have permission
            switch (requestCode) {
                case RINGTONE_ID:
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_ID:
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_ID:
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names the parent check may navigate to, read from resources.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        // -1 means no swatch color; the controls then keep their previous background.
        if (backgroundColor != -1) {
            toolbarSwatch = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatch);
            }
        }
        // The title text color becomes the primary color of all controls.
        applyThemeColors(titleTextColor);
    }

    /**
     * Works out primaryColor and accentColor and paints the controls: play, pause, previous, next
     * and the time and title texts in the primary color, shuffle and repeat in the accent color.
     * When the toolbar theme attribute is missing and textColor is -1, primaryColor keeps its
     * earlier value.
     */
    private void applyThemeColors(int textColor) {
        // -1 means "use the toolbar theme's text color"
        if (textColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, theme));
                primaryColor = defaultColor;
            }
        } else {
            primaryColor = textColor;
        }
        // The accent starts equal to the primary color and is replaced by the theme's secondary
        // color when the attribute resolves.
        accentColor = primaryColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, theme), primaryColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending, so a restore shows the waiting dialog again.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing and its view exists.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloaded on each start, so a change made elsewhere in the app applies when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first connection is still pending; playTrack
        // can set it as well.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioStartIntent = new Intent("com.mivorio.dev378700.app439881.audio.action.START", null, this, AudioService.class);
            // The start intent carries player type 0.
            audioStartIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
            bindService(audioStartIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound holds bindService's result, so a failed bind is retried on the next
            // onStart.
            cacheBound = bindService(new Intent("com.mivorio.dev378700.app439881.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null and onStop nulls it after
        // unregistering, so one start-stop cycle never registers twice.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DELETED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app439881.Audio55640.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55640.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app439881.Audio55640.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Without a bound service this shows disabled controls and no_track until
        // onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are reloaded on return: an EXPANDED status is expanded
        // again and a SAVED one is loaded with a one-day age limit; any other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            // If a previous playlist was saved and is loadable, load it
            PlaylistStatus status = Audio55640_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);  // one day
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position and the playlist's state and current track are written to preferences
        // before the screen can go away.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Manager-backed playlists are saved unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio55640_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // Cancelling stops the background loop early and prevents its redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when a bind was only requested too, since bindService was already called for it;
        // audioService itself keeps its reference until onDestroy.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            // The cache service reference is dropped so nothing calls it while unbound.
            audioCacheService = null;
        }

        // Unregister for broadcasts
        if (audioCacheServiceReceiver != null) {
            // All four receivers are unregistered and nulled so onStart registers them fresh.
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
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

        // Clear views
        titleView = null;
        progressBar = null;
        hideRefreshButton();
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled so its result does not arrive after the activity is
        // destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        // The blinker is stopped so it does not keep toggling the time view of a destroyed screen.
        if (blinkTimer != null) blinkTimer.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();

        switch (id) {
            // Saves the list position, starts a new expand through the manager and logs a Refresh
            // event.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio55640");

                handled = true;
                break;

            case R.id.goto_current_track:
                // Always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            // The shuffle entries leave handled false, so super.onOptionsItemSelected also sees
            // the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries are only handled while a playlist exists; otherwise the base
                // class gets them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;

            case R.id.stop:
                // Stop goes to the service as an intent built from its stop action.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            case R.id.share:
                // The text comes from the service's now-playing title and, for a remote item, its
                // URI; without a track it uses the playlist's current item, and as a last resort
                // the screen's label. Example: title "X" and remote uri "u" give listening_to
                // formatted with "X", followed by " u".
                String listeningText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
                // Every path ends with some text, since the screen label fills in for an empty
                // one.
                if (listeningText.length() == 0) {
                    String activityTitle = ActivityTitleHelper.getTitle(this, themeId);
                    listeningText = getString(R.string.listening_to, activityTitle);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // 50 is the request code used by handleWriteSettingsPermission. With the grant and a
            // pending request the flow continues with the storage permission; otherwise the
            // request is dropped.
            case 50: // Write settings request
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        handleStoragePermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }

        // The base class sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Because the read has SEQUENTIAL as its default, res is null only when getPrefs returns null;
     * valueOf throws for a stored name that is not an enum constant.
     */
    private Playlist.PlaybackOrder loadShufflePref() {
        Playlist.PlaybackOrder res = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
            res = Playlist.PlaybackOrder.valueOf(modeName);
        }
        return res;
    }

    /**
     * Same pattern as loadShufflePref, with OFF as the default repeat mode.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode res = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            res = Playlist.RepeatMode.valueOf(modeName);
        }
        return res;
    }

    /**
     * The stored preference wins; the playlist's own order, then the service's, then SEQUENTIAL
     * are used only when no preference could be read.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder res = loadShufflePref();
        if (res == null) {
            if (playlist != null) {
                res = playlist.playbackOrder;
            } else if (audioService != null) {
                res = audioService.getPlaybackOrder();
            } else {
                res = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return res;
    }

    /**
     * Same order of sources as getShuffleMode: preference, playlist, service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode res = loadRepeatPref();
        if (res == null) {
            if (playlist != null) {
                res = playlist.repeatMode;
            } else if (audioService != null) {
                res = audioService.getRepeatMode();
            } else {
                res = Playlist.RepeatMode.OFF;
            }
        }
        return res;
    }

    /**
     * PLAYLIST_MODE and REPEAT_MODE live in this shared file and not in the activity's own
     * preferences used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        // The preferences file name isn't tied to Audio55640.
        return getSharedPreferences("com.mivorio.dev378700.app439881.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads listIndex from this activity's private preferences, defaulting to 0, so the list opens
     * where it was left.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; with none visible NO_POSITION becomes 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playlist's playback state and current index are stored next to the
                        // list position; commit writes them synchronously.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, stores it under
     * PLAYLIST_MODE and shows the optional toast text.
     */
    private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String shuffleText) {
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
                // The service's playlist is shuffled only when its order differs from the local
                // one or there is no local playlist; example: when the service holds this same
                // playlist, already shuffled above, hasSameOrder is true and it is not shuffled
                // again.
                boolean notSamePlaylist = playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true;
                if (notSamePlaylist) {
                    audioPlaylist.shuffle();
                }
            }
        }

        // The indicator is updated before the preference is written.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (shuffleText != null && shuffleText.length() > 0) {
            showToast(shuffleText);
        }
    }

    /**
     * The service, the local playlist, the indicator and the REPEAT_MODE preference all get the
     * new mode; the toast appears only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatText) {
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
        if (repeatText != null && repeatText.length() > 0) {
            showToast(repeatText);
        }
    }

    /**
     * SHUFFLE tints the current icon with the primary color; SEQUENTIAL resets the shuffle icon
     * and tints it with the accent color.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder playbackOrder) {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color = 0;
            switch (playbackOrder) {
                case SHUFFLE:
                    color = primaryColor;
                    break;
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS show the plain repeat icon. Active
     * modes use the primary color and OFF the accent color, set by the final setColorFilter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color = 0;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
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
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void expandPlaylist() {
        // Built on the application context, so the request does not hold on to this activity.
        Intent expandIntent = new Intent("com.mivorio.dev378700.app439881.Audio55640.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio55640_PlaylistManager.class);

        // The manager is seeded with an empty playlist carrying the same key and the current
        // modes; the receiver's PLAYLIST_EXPANDED branch later adopts getCurrentPlaylist().
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio55640/playlist_4";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio55640_PlaylistManager.setCurrentPlaylist(newPlaylist);

        // The manager gets the resource ids of the four track arrays and the file name, and is
        // asked to save the result once expanded.
        expandIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55640_track_files);
        expandIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55640_track_titles);
        expandIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55640_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55640_track_types);
        expandIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        expandIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh progress stays shown until the receiver hides it on PLAYLIST_EXPANDED or
        // ERROR_EXPANDING, or onStop runs.
        showRefreshButton();
    }

    /**
     * One Toast is reused, so quick toggles replace its text instead of stacking toasts; empty
     * text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }


    // Instance variables
    private AudioService audioService;
    /**
     * serviceBound is true after the connection arrives; bindRequested is true from bindService
     * until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private AudioCacheService audioCacheService;
    /**
     * Holds bindService's result for the cache service.
     */
    private boolean cacheBound;

    private Toast statusToast = null;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * applyThemeColors replaces both values when the toolbar theme attribute resolves or a text
     * color is given.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is taken from the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed now that the service can report state, and the time
            // blinks again when it is paused on this playlist.
            refreshPlaybackUi();
            isProgressDebugEnabled();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // When the service already holds a non-empty playlist matching this one, its copy is
            // adopted so both share one object; an empty or missing service playlist is replaced
            // by the local one. A non-matching one is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy of this playlist
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(isCachingEnabled());
                }
                isCachingEnabled();
                // As in refreshList, auto-play only starts when the service is stopped, or paused
                // on another playlist. Whichever of the two runs second, once both a playlist and
                // a service exist, consumes the pending request.
                boolean wasPlaying = playlist.matches(audioService.getPlaylist());
                // Example: the service is paused on another playlist, so canAutoPlay is true and a
                // pending AutoPlayTrack of 2 starts track 2; when it plays or is paused on this
                // playlist the request is dropped without playing.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !wasPlaying);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // The request is consumed whether or not it played, so a later connection or
                    // refresh cannot replay it.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The indicators are drawn again with the stored modes now that the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Merges CACHE_FILE_TO_KEEP into the service before making CACHE_FILE current, so the
            // kept entries are already present for this screen's cache file.
            audioCacheService.mergeCacheFile(CACHE_FILE_TO_KEEP);
            audioCacheService.setCurrentFile(CACHE_FILE);
            isCachingEnabled();

            // A new reconcile pass runs on every connection, reading the activity's fields through
            // its audio field.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = Audio55640.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Marks the cache as unbound and drops playlistAdapter.
            cacheBound = false;
            playlistAdapter = null;
            isCachingEnabled();
        }
    };

    /**
     * The view is looked up on first use, since onStop and the stub inflation can leave the field
     * empty.
     */
    private void setCurrentTime(String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    private void setTotalTime(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void refreshPlaybackUi() {
        // Looked up on every call because onStop clears the field.
        progressBar = (SeekBar)findViewById(R.id.seekbar);

        if (progressBar != null) {
            // With no service, or a service playing another playlist, the bar is disabled, the
            // times read 0:00, the title shows no_track, blinking stops and the rows are redrawn.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);

                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when the title view is not
                    // cached, no text is stored or the text is still no_track, so other shown text
                    // is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    String durationText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(durationText);
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop, which ends itself once playback
                        // stops.
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // A new listener is set on each refresh; seeks reach the service only for user
                // drags while it still plays this playlist, and the elapsed text follows the drag
                // either way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
                // Picks the play or pause button from the service's current state.
                updateControls(audioService.isPlaying());
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void updateControls(boolean isPlaying) {
        // The pause button only shows when the service is playing and on this playlist; otherwise
        // the play button shows.
        boolean active = isPlaying && isPlayingCurrentPlaylist();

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

    private void startBlinking() {
        // startBlinking is safe to call repeatedly; the blinker itself decides what happens when
        // it is already running.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            // Only stops once the time view has been looked up, and then leaves it visible so a
            // stop mid-blink does not leave it hidden.
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void refreshList() {
        if (recyclerView == null) return;
        // The adapter is created once with this activity as its click and context-menu listener;
        // later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio55640);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Consumes the auto-play request the same way as onServiceConnected. Example:
        // AutoPlayTrack 3 with the service stopped plays track 3; with the service paused on this
        // playlist nothing plays, but the request is still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean wasPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean wasPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void loadPlaylist(long numMilliseconds) {
        // Asks the manager for the playlist saved in PLAYLIST_FILE, accepting it only within the
        // given age in milliseconds; the answer arrives in PlaylistManagerReceiver.
        Intent loadIntent = new Intent("com.mivorio.dev378700.app439881.Audio55640.PlaylistManager.action.LOAD", null, this, Audio55640_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        loadIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS", numMilliseconds);
        startService(loadIntent);
    }

    private void savePlaylist() {
        // The intent only names the file; the playlist itself is handed over through
        // setCurrentPlaylist before the service is started.
        Intent saveIntent = new Intent("com.mivorio.dev378700.app439881.Audio55640.PlaylistManager.action.SAVE", null, this, Audio55640_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio55640_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void playTrack(int position) {
        // The index is set even when no item or service is available, so the list marks the chosen
        // row.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter at the same position; with no item or no bound service
        // nothing is sent.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Auto-play is turned off, since an explicit play intent with the track index follows.
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Cleared so the title view is looked up again by the next setTrackTitle.
            titleView = null;
            // Without a bound service the play intent is also used to bind, and onServiceConnected
            // refreshes the controls; with one bound they refresh at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * adapterPosition is the list row and selectedRingtone a RingtoneManager type. It refuses with
     * a toast when external storage is not mounted, the row is invalid, the track is a live stream
     * or a ringtone is asked for on a device without a phone; otherwise SetRingtoneService gets
     * the item, the playlist folder and the type.
     */
    private void setRingtone(int adapterPosition, int selectedRingtone) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(selectedRingtone)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(adapterPosition)) {
                audioItem = playlist.getItem(adapterPosition);
            }
            if (audioItem != null) {
                // Can't set streams as ringtone
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(selectedRingtone)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Can't set ringtones without a cell phone
                else if (!hasCellularPhone() && selectedRingtone == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent settingIntent = new Intent(this, SetRingtoneService.class);
                settingIntent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_ITEM", audioItem);
                settingIntent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                settingIntent.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_TYPE", selectedRingtone);
                startService(settingIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // The ringtone settings provided through the context menu
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Names the sound type for the error toasts; any type other than the three RingtoneManager
     * constants throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int selectedRingtone) {
        int title;
        switch (selectedRingtone) {
            case RingtoneManager.TYPE_RINGTONE:
                title = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                title = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                title = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + selectedRingtone);
        }
        return getString(title);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // UI controls
                case R.id.play:
                    // Play hands this playlist to the service and starts its current index, or 0
                    // when there is no playlist, then logs a Play event.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio55640");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // When the service plays this playlist, previous and next go to it; otherwise
                    // only the local selection moves and the list is redrawn.
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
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
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            // A manual advance, marked with AdvanceReason.MANUAL.
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle: {
                    // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                    // for the new state.
                    Playlist.PlaybackOrder shuffle = getShuffleMode();
                    if (shuffle == Playlist.PlaybackOrder.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
                    // again, with a toast for each.
                    Playlist.RepeatMode repeat = getRepeatMode();
                    switch (repeat) {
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
                    break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio55640");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id and the action as its group id: 6 for
        // track info, RINGTONE_ID, NOTIFICATION_ID and ALARM_ID for the sounds, and 4 for sharing.
        // Invalid positions get no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is only offered on a device with a phone.
            if (ringtoneMenuEnabled && hasCellularPhone()) {
                menu.add(RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row position, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        boolean trackPlay = false;
        switch (item.getGroupId()) {
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // The item is stored first because onPrepareDialog for
                        // DIALOG_GETTING_TRACK_INFO starts the fetch from this field.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case RINGTONE_ID:
                if (ringtoneMenuEnabled) {
                    // The write-settings grant is checked first; the storage permission follows
                    // from handleStoragePermission. itemId, the row position, is passed as the
                    // pending value.
                    if (canWriteSettings()) {
                        handleStoragePermission(RINGTONE_ID, itemId);
                    } else {
                        handleWriteSettingsPermission(RINGTONE_ID, itemId);
                    }
                }
                break;
            case NOTIFICATION_ID:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(NOTIFICATION_ID, itemId);
                    } else {
                        handleWriteSettingsPermission(NOTIFICATION_ID, itemId);
                    }
                }
                break;
            case ALARM_ID:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(ALARM_ID, itemId);
                    } else {
                        handleWriteSettingsPermission(ALARM_ID, itemId);
                    }
                }
                break;
            case 4: {
                // Share
                if (shareContextMenuEnabled) {
                    // Shares the row's listening text, or the listening_to text built from the
                    // screen label when that is empty; failures show a toast and nothing is
                    // started.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String listeningText = buildListeningText(audioItem);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, ActivityTitleHelper.getTitle(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 11: {
                // Download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only downloadable, non-live tracks can be downloaded and then played.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own RequestCodes.next() code so the
                        // auto-play and follow-up intents are not merged with each other or with
                        // earlier ones.
                        int autoPlayRequestCode = RequestCodes.next();
                        String title = audioItem.title;

                        // The auto-play intent names the track index, player type 0, playlist id,
                        // the manager's action prefix and, when non-empty, the title, so
                        // AudioService can start the track after the download.
                        Intent autoPlayIntent = new Intent("com.mivorio.dev378700.app439881.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev378700.app439881.extra.TRACK_INDEX", itemId);
                        autoPlayIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_MANAGER_PREFIX", Audio55640_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev378700.app439881.extra.TITLE", title);
                        }
                        // A follow-up load of PLAYLIST_FILE is attached as a PendingIntent.
                        Intent followupIntent = Audio55640_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        autoPlayIntent.putExtra("com.mivorio.dev378700.app439881.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), followupIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayRequestCode, autoPlayIntent, 0);
                        if (pendingIntent != null) {
                            // The bound cache service gets the download directly; otherwise a
                            // DOWNLOAD intent carries the same URI and auto-play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            // Counted as a play for analytics.
                            trackPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the download is started through an intent
                        // with auto-play off.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
                // Both groups play the row and count as a play.
                playTrack(itemId);
                trackPlay = true;
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18: {
                // Play from the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the row the service is on, playback seeks to 0 and the cached progress
                    // is reset; for other rows only the cached progress is reset, which needs the
                    // cache service. The list is redrawn when anything changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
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
            }
            case 19: {
                // Delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletes the cached file through the bound service, or through a DELETE
                        // intent when unbound.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev378700.app439881.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Groups that started playback log a Play event.
        if (trackPlay) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio55640");
        }
        // Every group matched above reports the item as handled.
        return true;
    }

    // Events

    private static String getEventName() {
        String activityTag = "Audio";
        return activityTag.toLowerCase() + "_event";
    }

    private static boolean isPlayingRefreshEnabled() {
        return true;
    }

    private static boolean isProgressDebugEnabled() {
        return false;
    }

    private static boolean isNowPlayingDebugEnabled() {
        return true;
    }

    /**
     * Its false value is what onServiceConnected passes to setAutoPlay.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same label resource that onCreate shows in the toolbar.
        return getString(R.string.Audio55640_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // Called with a fetched result; the fetch state is cleared at once, and the dialog work is
        // posted to the UI thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Stop waiting
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Show the info
                    String ln = System.getProperty("line.separator");
                    String titles = "";
                    String shoutcast = "";
                    // Empty info, by null or by identity with TrackInfo2.empty(), shows only the
                    // item title and no shoutcast section.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        titles = audioItem.title;
                    } else {
                        // Example: item title "Station" and song title "Song" give "Station", two
                        // line separators, then "Song"; an empty song title leaves just "Station".
                        // The shoutcast text lists online state, listeners, peak, maximum and
                        // bitrate, one per line.
                        titles = trackInfo.getSongTitle().length() > 0 ? audioItem.title + ln + ln + trackInfo.getSongTitle() : audioItem.title;
                        shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + ln +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + ln +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + ln +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + ln +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoTitle = titles;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so their sections stay hidden; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the view.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    private void showRefreshButton() {
        // With the refresh item present its action view is expanded now; otherwise
        // progressWhenReady makes onCreateOptionsMenu show it once the menu exists.
        boolean needImmediateProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needImmediateProgress = false;
        }
        progressWhenReady = needImmediateProgress;
    }

    private void hideRefreshButton() {
        // Collapses the item if present and drops any deferred request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Example: title "T", album "A", artist "B" and no year give "T (A, B)". A shareable item also
     * gets " " plus its URI. Without a title only the URI is used, and with neither the text is
     * empty. A non-empty result is wrapped in the listening_to string, and an empty one is
     * returned as "".
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                if (showAlbum || showArtist || showYear) {
                    String extras = " (";
                    if (showAlbum) {
                        extras += album;
                        if (showArtist) {
                            extras += ", " + artist;
                        }
                        if (showYear) {
                            extras += ", " + year;
                        }
                    } else if (showArtist) {
                        extras += artist;
                        if (showYear) {
                            extras += ", " + year;
                        }
                    } else {
                        extras += year;
                    }
                    extras += ")";
                    title += extras;
                }

                // The URI is added only for remote items.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title += audioItem.uri;
                }

                text = title;
            } else {
                // An untitled item falls back to its bare URI, whether or not it is remote.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        // Only non-empty text is wrapped in listening_to, so callers can test for "" to choose a
        // fallback.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return text;
    }

}
