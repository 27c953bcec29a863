package com.mivorio.dev378700.app439881;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of a Playlist with the framework MediaPlayer: asset tracks from their file
 * descriptor, local files from their path, remote files and live streams from their URL. It is
 * started with the actions below and bound by the screens through ServiceBinder, reports through
 * local broadcasts, moves on by the playlist's order and repeat mode at the end of a track, and
 * shows a notification that reopens the owning screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PACKAGE = "com.mivorio.dev378700.app439881.";
	public static final String ACTION_START = PACKAGE + "audio.action.START";
	public static final String ACTION_PLAY = PACKAGE + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PACKAGE + "audio.action.PAUSE";
	public static final String ACTION_STOP = PACKAGE + "audio.action.STOP";
	public static final String ACTION_NEXT = PACKAGE + "audio.action.NEXT";
	public static final String ACTION_PREVIOUS = PACKAGE + "audio.action.PREVIOUS";

	public static final String EXTRA_PLAYER_TYPE = PACKAGE + "extra.PLAYER_TYPE";
	public static final String EXTRA_TRACK_INDEX = PACKAGE + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE + "extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE + "extra.PLAYLIST_MANAGER_PREFIX";
	public static final String EXTRA_TITLE = PACKAGE + "extra.TITLE";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + "extra.PLAYLIST_LOAD_INTENT";

	public static final String BROADCAST_STATE_CHANGED = PACKAGE + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PACKAGE + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PACKAGE + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = PACKAGE + "broadcast.ERROR";
	public static final String EXTRA_STATE = PACKAGE + "extra.STATE";
	public static final String EXTRA_SEEK_POSITION = PACKAGE + "extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = PACKAGE + "extra.ERROR_MESSAGE";
	/** The launch extra of the notification's content intent. */
	public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/** The playlist managers' extra that names the loaded playlist. */
	private static final String EXTRA_MANAGER_PLAYLIST_ID = PACKAGE + "PlaylistManager.extra.PLAYLIST_ID";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 0x5A0D10;
	private static final long POSITION_INTERVAL_MS = 1000;

	/** Fresh playlists loaded by the managers, by id, for PLAY intents that name a playlist. */
	private static final Map<String, Playlist> playlists = new HashMap<>();

	/** Start offset in ms for the next track started; reset after use. */
	public int startPosition;

	private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean prepared;
	private boolean streaming;
	private boolean autoPlay;
	private String nowPlayingText = "";
	private BroadcastReceiver loadReceiver;

	private final Runnable positionUpdate = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getCurrentPosition()));
				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	/** A playlist manager loaded a fresh playlist: keep it for PLAY intents that name it. */
	public static void onPlaylistLoaded(Playlist playlist) {
		if (playlist != null && playlist.id != null) {
			synchronized (playlists) {
				playlists.put(playlist.id, playlist);
			}
		}
	}

	/** A playlist manager expanded source again: its kept copy is out of date. */
	public static void onPlaylistExpanded(Playlist source) {
		if (source != null && source.id != null) {
			synchronized (playlists) {
				playlists.remove(source.id);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				playTrack(playlist.getCurrentIndex());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) {
				playTrack(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		handler.removeCallbacksAndMessages(null);
		if (loadReceiver != null) {
			broadcastManager.unregisterReceiver(loadReceiver);
		}
		stopForeground(true);
		super.onDestroy();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Replaces the list without interrupting the current track. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			repeatMode = playlist.repeatMode;
			playlist.playerState = state;
			if (autoPlay && state == PlaybackState.Stopped && playlist.isValidIndex(playlist.getCurrentIndex())) {
				playTrack(playlist.getCurrentIndex());
			}
		}
	}

	/** Whether setPlaylist starts the list's current track when nothing plays. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	/** The position in ms, -1 when no track is prepared. */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** The duration in ms, -1 when unknown. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	/** The title of the track being played; empty when nothing plays. */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** A track is prepared, so its duration and position can be read. */
	public boolean hasTrack() {
		return prepared;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/** Playing from the network rather than from the APK or a local file. */
	public boolean isStreaming() {
		return streaming && state != PlaybackState.Stopped;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.PlaybackOrder getPlaybackOrder() {
		return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
	}

	/**
	 * PLAY resumes a paused track, or leaves a playing one, when it names no other track, else
	 * plays TRACK_INDEX (or the list's current track). With PLAYLIST_ID naming a list the service doesn't hold, the kept
	 * copy is used, or PLAYLIST_LOAD_INTENT is fired and the track plays once the manager reports
	 * that list loaded.
	 */
	private void play(final Intent intent) {
		final String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			Playlist kept;
			synchronized (playlists) {
				kept = playlists.get(id);
			}
			if (kept != null) {
				setPlaylist(kept);
			} else {
				loadAndPlay(intent, id, index);
				return;
			}
		}
		if (playlist == null) {
			return;
		}
		int current = playlist.getCurrentIndex();
		if (state == PlaybackState.Paused && (index < 0 || index == current)
				&& AudioItem.areSame(currentItem, playlist.getItem(current))) {
			if (prepared) {
				player.start();
				setState(PlaybackState.Playing);
			} else {
				setState(PlaybackState.Preparing);
			}
		} else if (state == PlaybackState.Playing && (index < 0 || index == current)
				&& AudioItem.areSame(currentItem, playlist.getItem(current))) {
			return;
		} else {
			playTrack(index >= 0 ? index : Math.max(current, 0));
		}
	}

	private void loadAndPlay(Intent intent, final String id, final int index) {
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		if (loadIntent == null || prefix == null) {
			return;
		}
		if (loadReceiver != null) {
			broadcastManager.unregisterReceiver(loadReceiver);
		}
		loadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent loaded) {
				if (!id.equals(loaded.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID))) {
					return;
				}
				broadcastManager.unregisterReceiver(this);
				loadReceiver = null;
				Playlist kept;
				synchronized (playlists) {
					kept = playlists.get(id);
				}
				if (kept != null) {
					setPlaylist(kept);
					playTrack(index >= 0 ? index : 0);
				}
			}
		};
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(loadReceiver, filter);
		String title = intent.getStringExtra(EXTRA_TITLE);
		if (!TextUtils.isEmpty(title)) {
			setNowPlayingText(title);
		}
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			broadcastManager.unregisterReceiver(loadReceiver);
			loadReceiver = null;
			broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
					getString(R.string.playback_error, title != null ? title : "")));
			setNowPlayingText(currentItem != null ? currentItem.title : "");
		}
	}

	/** Starts preparing the track at index of the current playlist. */
	private void playTrack(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		releasePlayer();
		currentItem = item;
		streaming = item.isRemote();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else {
				// A downloaded copy plays from the cache.
				String cached = item.isDownloadable() ? AudioCacheService.getCachedFile(item.uri) : null;
				if (cached != null) {
					streaming = false;
					player.setDataSource(cached);
				} else {
					player.setDataSource(item.uri);
				}
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(item);
			return;
		}
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		setNowPlayingText(item.title);
		setState(PlaybackState.Preparing);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		if (startPosition > 0) {
			mediaPlayer.seekTo(startPosition);
			startPosition = 0;
		}
		if (state != PlaybackState.Paused) {
			mediaPlayer.start();
			setState(PlaybackState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETION)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail(currentItem);
		return true;
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		} else if (state == PlaybackState.Preparing) {
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setNowPlayingText("");
		setState(PlaybackState.Stopped);
		// Bound screens keep it alive; otherwise nothing is left to do.
		stopSelf();
	}

	private void fail(AudioItem item) {
		String title = item != null ? item.title : "";
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.playback_error, title)));
		stop();
	}

	private void releasePlayer() {
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text != null ? text : "";
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
	}

	private void setState(PlaybackState state) {
		this.state = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
		handler.removeCallbacks(positionUpdate);
		if (state == PlaybackState.Playing) {
			handler.post(positionUpdate);
		}
		updateNotification();
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Shows the playback notification while a track is loaded, in the foreground while it plays.
	 * Its content intent reopens the owning screen with fromNotification, and its button pauses
	 * or plays.
	 */
	private void updateNotification() {
		if (state == PlaybackState.Stopped) {
			stopForeground(true);
			return;
		}
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
		}
		Intent content = new Intent().setClassName(this, getOwnerClassName());
		content.putExtra(EXTRA_FROM_NOTIFICATION, true);
		content.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		boolean playing = state != PlaybackState.Paused;
		Intent button = new Intent(playing ? ACTION_PAUSE : ACTION_PLAY, null, this, AudioService.class);
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
				.setContentTitle(nowPlayingText)
				.setContentText(playlist != null ? playlist.title : null)
				.setContentIntent(PendingIntent.getActivity(this, 0, content, PendingIntent.FLAG_UPDATE_CURRENT))
				.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
						getString(playing ? R.string.playback_pause : R.string.playback_play),
						PendingIntent.getService(this, 0, button, PendingIntent.FLAG_UPDATE_CURRENT))
				.setOngoing(playing)
				.build();
		if (playing) {
			startForeground(NOTIFICATION_ID, notification);
		} else {
			stopForeground(false);
			manager.notify(NOTIFICATION_ID, notification);
		}
	}

	/** The playlist's owner, else the screen named by the id "AudioNNNNN/playlist_N". */
	private String getOwnerClassName() {
		if (playlist != null && playlist.ownerClassName != null) {
			return playlist.ownerClassName;
		}
		String id = playlist != null && playlist.id != null ? playlist.id : "";
		int slash = id.indexOf('/');
		return PACKAGE + (slash > 0 ? id.substring(0, slash) : id);
	}
}
