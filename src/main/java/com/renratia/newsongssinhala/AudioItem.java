/*
 * A track is a Parcelable value whose TrackType decides how it is played: from assets, from the
 * network or as a stream. Two items count as the same only by URI and type, never by title or
 * other text.
 */
package com.renratia.newsongssinhala;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kinds of entry of the *_track_types arrays.
	 */
	public enum TrackType {
		/** A file in the app's assets, under the playlist's folder. */
		EMBEDDED("embedded"),
		/** A file on the network that can be downloaded. */
		REMOTE("remote"),
		/** A live Shoutcast stream. */
		STREAM("stream"),
		/** An RSS feed, which expands into its episodes. */
		PODCAST("podcast"),
		/** A .pls or .m3u playlist, which expands into its streams. */
		PLAYLIST("playlist");

		/**
		 * The text used in the track type arrays; fromValue matches it exactly, including case.
		 */
		final String value;

		TrackType(String value) {
			this.value = value;
		}

		static TrackType fromValue(String value) {
			for (TrackType type : values()) {
				if (type.value.equals(value)) {
					return type;
				}
			}
			// An unknown value throws instead of falling back to a default type.
			throw new IllegalArgumentException("Unknown track type: " + value);
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	/**
	 * Its empty URI makes isSameAs false for it, even against itself.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", TrackType.REMOTE);

	public String uri;
	public String title;
	public String artist;
	public String album;
	public String dateText;
	public String description;
	/** Length in seconds, 0 when unknown. */
	public int duration;
	public TrackType trackType;

	public AudioItem(String uri, String title, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.trackType = trackType;
	}

	/**
	 * A placeholder that is the same as no item.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isRemote() {
		// A live stream counts as remote but is not downloadable; PODCAST and PLAYLIST are
		// neither.
		return trackType == TrackType.REMOTE || trackType == TrackType.STREAM;
	}

	public boolean isStreamOnly() {
		return trackType == TrackType.STREAM;
	}

	public boolean isDownloadable() {
		return trackType == TrackType.REMOTE;
	}

	public boolean isAsset() {
		return trackType == TrackType.EMBEDDED;
	}

	public boolean isEmbedded() {
		return isAsset();
	}

	/**
	 * Plays from the app itself, with no network.
	 */
	public boolean isLocal() {
		return isAsset();
	}

	/**
	 * Plays from a file on the device.
	 */
	public boolean isOffline() {
		// Looks only at the URI, not at the track type; for example "/sdcard/a.mp3" and
		// "file:a.mp3" are offline.
		return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
	}

	/**
	 * The name of an embedded item's file in the assets, under the playlist's folder (if any).
	 */
	public String assetPath(String folder) {
		// Folder "pop" with URI "a.mp3" gives "pop/a.mp3"; a null or empty folder gives "a.mp3".
		return folder != null && !folder.isEmpty() ? folder + "/" + uri : uri;
	}

	public boolean isSameAs(AudioItem other) {
		// A null or empty URI is never the same as anything; a match needs both the URI and the
		// type to agree.
		return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri)
				&& trackType == other.trackType;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// A null first item is never the same, even when the second is also null.
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(dateText);
		out.writeString(description);
		out.writeInt(duration);
		// The type goes out by its enum name, not by value, and CREATOR reads it back with
		// valueOf; the fields must be read in this exact order.
		out.writeString(trackType.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String uri = in.readString();
			String title = in.readString();
			String artist = in.readString();
			String album = in.readString();
			String dateText = in.readString();
			String description = in.readString();
			// Every field is read before the constructor runs, because a Parcel can only be read
			// in order.
			int duration = in.readInt();
			AudioItem item = new AudioItem(uri, title, TrackType.valueOf(in.readString()));
			item.artist = artist;
			item.album = album;
			item.dateText = dateText;
			item.description = description;
			item.duration = duration;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
