package com.mivorio.dev378700.app439881;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current index, the repeat mode and the playback order. The
 * screens and AudioService share it in-process; PlaylistLoader keeps it in a JSON file in the app's
 * files folder and PlaylistExpander builds it from the screen's four resource arrays.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

	public enum ExpandMode { AUTOMATIC }

	/** Why the current track moves on: a user's next, or the end of a track (which ONE_TRACK repeats). */
	public enum AdvanceReason { MANUAL, COMPLETION }

	/** The key "AudioNNNNN/playlist_N"; playlists with the same id are the same list. */
	public String id;
	public String title;
	/** The assets folder of the asset tracks; empty or null when their uri is the whole path. */
	public String folder;
	/** The class name of the screen that shows this list; AudioService's notification reopens it. */
	public String ownerClassName;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	// Template metadata that the playlist managers copy into their expanders.
	public String description, imageUrl, author, link, genre, defaultArtist, defaultAlbum, defaultYear,
			defaultImage, creator, image, annotation, info, subfolder, fileExtension, options, artwork,
			prefix, extension, suffix, directory, artist, album, baseDir, resourcePrefix, rootPath,
			mediaType, sortOrder, copyright, artworkUrl, defaultPath, path, year, imageUri;
	public long timestamp;
	public boolean cacheFlag, ownsMedia, reconcile;
	public Bundle bundle;
	public String[] fileNames, titles, descriptions, trackTypes;

	private final List<AudioItem> items = new ArrayList<>();
	/** The shuffled play order, as indexes into items; used while playbackOrder is SHUFFLE. */
	private List<Integer> shuffleOrder;
	private int currentIndex = -1;

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/** True when the screen's arrays hold tracks, so its playlist manager expands and saves them. */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		try {
			Resources resources = context.getResources();
			int count = resources.getStringArray(filesArrayId).length;
			return count > 0 && resources.getStringArray(typesArrayId).length == count;
		} catch (Resources.NotFoundException e) {
			return false;
		}
	}

	/** Called before a screen syncs its list with the service; nothing needs checking. */
	public static void verifyState() {
	}

	public void add(AudioItem item) {
		items.add(item);
		shuffleOrder = null;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at index, or null for an invalid index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The uri of the item at index (the cache key), or null. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** The current index, -1 for none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same list: same id. Accepts null. */
	public boolean matches(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/** The very same object. */
	public boolean isIdenticalTo(Object other) {
		return this == other;
	}

	/** The same tracks, played in the same order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		List<Integer> order = playOrder();
		List<Integer> otherOrder = other.playOrder();
		for (int i = 0; i < order.size(); i++) {
			if (!items.get(order.get(i)).isSameAs(other.items.get(otherOrder.get(i)))) {
				return false;
			}
		}
		return true;
	}

	/** Makes a new shuffled order that starts with the current track. */
	public void shuffle() {
		shuffleOrder = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			shuffleOrder.add(i);
		}
		Collections.shuffle(shuffleOrder);
		if (isValidIndex(currentIndex)) {
			shuffleOrder.remove(Integer.valueOf(currentIndex));
			shuffleOrder.add(0, currentIndex);
		}
	}

	/**
	 * Moves to the next track in the playback order. At the end of a track ONE_TRACK stays on it;
	 * past the last track only ALL_TRACKS wraps around. Returns false when there is no next track.
	 */
	public boolean advance(AdvanceReason reason) {
		if (reason == AdvanceReason.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		return move(1);
	}

	/** Moves to the previous track in the playback order; only ALL_TRACKS wraps around. */
	public boolean previous() {
		return move(-1);
	}

	private boolean move(int step) {
		List<Integer> order = playOrder();
		if (order.isEmpty()) {
			return false;
		}
		int position = isValidIndex(currentIndex) ? order.indexOf(currentIndex) + step : 0;
		if (position < 0 || position >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = (position + order.size()) % order.size();
		}
		currentIndex = order.get(position);
		return true;
	}

	private List<Integer> playOrder() {
		if (playbackOrder == PlaybackOrder.SHUFFLE) {
			if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		return order;
	}

	/**
	 * Reads and writes a playlist as JSON in the app's files folder. The time of the file is
	 * kept in timestamp so that the managers can tell a fresh file from a stale one.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** The file's lastModified in ms, set by load. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; FileNotFoundException when there is none, IOException when it is unreadable. */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			timestamp = context.getFileStreamPath(filename).lastModified();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(filename);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0 && state != LoaderState.CANCELLED) {
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			if (state == LoaderState.CANCELLED) {
				return;
			}
			try {
				playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}

		/** The playlist that load read, or null. */
		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(toJson(playlist).toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("title", playlist.title);
			json.put("folder", playlist.folder);
			json.put("ownerClassName", playlist.ownerClassName);
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("playbackOrder", playlist.playbackOrder.name());
			json.put("currentIndex", playlist.currentIndex);
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject track = new JSONObject();
				track.put("uri", item.uri);
				track.put("title", item.title);
				track.put("description", item.description);
				track.put("type", item.type.name());
				track.put("album", item.album);
				track.put("artist", item.artist);
				track.put("year", item.year);
				tracks.put(track);
			}
			json.put("tracks", tracks);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null));
			playlist.folder = json.optString("folder", null);
			playlist.ownerClassName = json.optString("ownerClassName", null);
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
						track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
				item.album = track.optString("album");
				item.artist = track.optString("artist");
				item.year = track.optString("year");
				playlist.add(item);
			}
			playlist.setCurrentIndex(json.optInt("currentIndex", -1));
			return playlist;
		}
	}

	/**
	 * Builds a playlist from the four parallel arrays of track files, titles, descriptions and
	 * track types. The screens set the key, owner and modes; the managers copy the template's
	 * metadata. cancel() may come from another thread while tracks are added, and wins over a
	 * built result.
	 */
	public static class PlaylistExpander {

		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		/** The playlist key, which becomes the playlist's id. */
		public String key;
		public String title;
		public String ownerClassName;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;

		// Template metadata, copied from the source playlist by the managers.
		public String folder, description, imageUrl, author, link, genre, defaultArtist, defaultAlbum, defaultYear,
				defaultImage, creator, image, annotation, info, subfolder, fileExtension, options, artwork,
				prefix, extension, suffix, directory, artist, album, baseDir, resourcePrefix, rootPath,
				mediaType, sortOrder, copyright, artworkUrl, defaultPath, path, year, imageUri;
		public long timestamp;
		public boolean cacheFlag, ownsMedia, reconcile;
		public Bundle bundle;
		public String[] sourceFileNames, sourceTitles, sourceDescriptions, sourceTrackTypes;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile State state = State.PENDING;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.key = id;
			this.title = title;
		}

		/** Adds the tracks of the screen's resource arrays. */
		public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
					resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
		}

		/** Adds track i from files[i], titles[i], descriptions[i] and types[i]. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
				items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
						i < descriptions.length ? descriptions[i] : null,
						AudioItem.TrackType.fromName(i < types.length ? types[i] : null)));
			}
			return this;
		}

		/** The playlist built so far; an empty one when no tracks were added. */
		public Playlist build() {
			Playlist playlist = new Playlist(key, title);
			playlist.ownerClassName = ownerClassName;
			playlist.repeatMode = repeatMode;
			playlist.playbackOrder = playbackOrder;
			playlist.folder = folder;
			for (AudioItem item : items) {
				playlist.add(item);
			}
			if (state != State.CANCELLED) {
				state = State.DONE;
			}
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}
	}
}
