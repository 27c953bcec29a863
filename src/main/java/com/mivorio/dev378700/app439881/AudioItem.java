package com.mivorio.dev378700.app439881;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is a path in the APK's assets (below the playlist's folder), a
 * local file path, or the URL of a remote file or a live stream, as its type says. It is
 * Parcelable because it travels in saved-state Bundles and in SetRingtoneService's intent.
 */
public class AudioItem implements Parcelable {

	/**
	 * The track kinds. Their names in lower case are the values of the screens'
	 * R.array.AudioNNNNN_track_types.
	 */
	public enum TrackType {
		ASSET, LOCAL_FILE, REMOTE_FILE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** The type for a track-types array value; unknown values are assets. */
		public static TrackType fromName(String name) {
			for (TrackType type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			return ASSET;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String album = "";
	public String artist = "";
	public String year = "";
	public TrackType type = TrackType.ASSET;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A placeholder that is the same as no real item. */
	public static AudioItem empty() {
		return new AudioItem(null, "", "", TrackType.ASSET);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A remote file, which AudioCacheService can download. */
	public boolean isDownloadable() {
		return type == TrackType.REMOTE_FILE;
	}

	/** Remote items (files and streams) have a URL worth sharing. */
	public boolean isRemote() {
		return type == TrackType.REMOTE_FILE || type == TrackType.LIVE_STREAM;
	}

	/** The same track: same kind and same uri. Accepts null. */
	public boolean isSameAs(AudioItem other) {
		return other != null && type == other.type && TextUtils.equals(uri, other.uri);
	}

	/** Null-safe form of isSameAs: two nulls are the same. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.ASSET);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
