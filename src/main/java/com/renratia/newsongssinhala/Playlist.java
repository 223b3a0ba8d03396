/*
 * Holds an ordered list of AudioItems with a current index and moves through them by its repeat
 * mode. PlaylistExpander builds a Playlist from resource arrays, fetching RSS feeds and .pls or
 * .m3u files over HTTP for entries of those types, and build() copies its settings onto the
 * result. PlaylistStore writes a Playlist to the app's private files as JSON through AtomicFile
 * and reads it back into a new Playlist; its state field can be set to CANCELLED from another
 * thread. Playlists are identified by id, while matches also compares tracks and the current
 * index.
 */
package com.renratia.newsongssinhala;

import android.content.Context;
import android.content.res.Resources;
import android.util.AtomicFile;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracks of one screen, with the track being played and how playing goes on.
 */
public class Playlist {
	public enum OrderMode { MANUAL }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the current track changes. */
	public enum ChangeReason { MANUAL, COMPLETED }

	private static final String TAG = "Playlist";
	/**
	 * Counts the playlists constructed across the process; only logState reads it.
	 */
	private static int built;

	public String id;
	/** Class name of the activity that shows one item of this playlist. */
	public String contentId;
	/** Asset folder of the embedded items. */
	public String folder;
	/** Same as contentId; classSimpleName is its simple name. */
	public String className;
	public String classSimpleName;
	public long timestamp;
	public long timeToLive;
	public String contentType;
	public int audioFlags;
	public OrderMode orderMode = OrderMode.MANUAL;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The playback state of the service while it plays this playlist. */
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
	private final List<AudioItem> items;
	/**
	 * The methods here keep it at -1 or at a valid index.
	 */
	private int currentIndex = -1;

	Playlist(List<AudioItem> items) {
		this.items = items;
		built++;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at the index, or null when there is none. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** -1 when no track is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An out-of-range index clears the selection: 5 on a 3-track list sets -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// -1 never matches, even when no track is current.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the next track. At the end it starts over only with ALL_TRACKS; a finished track
	 * plays again with ONE_TRACK.
	 *
	 * @return false when there is no next track
	 */
	public boolean moveToNext(ChangeReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Only a completed track repeats under ONE_TRACK; a manual next still moves on.
		if (reason == ChangeReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		// With 3 tracks at index 2, ALL_TRACKS wraps to 0, while OFF returns false and leaves the
		// index at 2. From -1 the first track becomes current.
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Moves to the previous track; before the first one only ALL_TRACKS goes round to the last.
	 */
	public void moveToPrevious() {
		// At index 0 with OFF nothing changes. From -1 with ALL_TRACKS the last track becomes
		// current.
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = items.size() - 1;
		}
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// The first matching position wins; -1 when none matches.
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The same playlist, in whatever version.
	 */
	public boolean isSameAs(Playlist other) {
		// A null id never matches, so two playlists without ids are not the same.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * The same playlist with the same tracks in the same order, on the same current track.
	 */
	public boolean matches(Object other) {
		if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
			return false;
		}
		Playlist playlist = (Playlist) other;
		// Size and current index are compared first, then each item by position.
		if (playlist.size() != size() || playlist.currentIndex != currentIndex) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(playlist.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the entries hold a podcast feed or a playlist file, which must be fetched.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		// Only entries that have a file are checked, up to the length of the shorter array.
		for (int i = 0; i < types.length && i < resources.getStringArray(filesRes).length; i++) {
			AudioItem.TrackType type = AudioItem.TrackType.fromValue(types[i]);
			if (type == AudioItem.TrackType.PODCAST || type == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	public static void logState() {
		Log.d(TAG, "playlists built so far: " + built);
	}

	/**
	 * Keeps a playlist in the app's private files as JSON, with the time of the save.
	 */
	public static class PlaylistStore {
		public enum State { IDLE, LOADING, SAVING, DONE, ERROR, CANCELLED }

		/** Set to CANCELLED from another thread, it stops a running load. */
		public volatile State state = State.IDLE;
		/** When the playlist was saved, in milliseconds. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return state == State.LOADING;
		}

		public boolean isSaving() {
			return state == State.SAVING;
		}

		public boolean hasError() {
			return state == State.ERROR;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String fileName) throws IOException {
			state = State.SAVING;
			// AtomicFile writes a new copy and replaces the saved one only at finishWrite.
			// failWrite drops the copy and leaves the previous save in place.
			AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
			FileOutputStream out = file.startWrite();
			try {
				// The time of this save is stored as savedAt, beside the playlist's own timestamp.
				timestamp = System.currentTimeMillis();
				JSONObject json = toJson(playlist).put("savedAt", timestamp);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				file.finishWrite(out);
				state = State.DONE;
			} catch (IOException | JSONException e) {
				file.failWrite(out);
				state = State.ERROR;
				// A JSONException is wrapped so callers handle one exception type; state is ERROR
				// either way.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		/**
		 * @throws FileNotFoundException when no playlist was saved under the name
		 */
		public void load(Context context, String fileName) throws IOException {
			// A store cancelled before loading returns without touching the playlist or its state.
			if (state == State.CANCELLED) {
				return;
			}
			state = State.LOADING;
			File path = context.getFileStreamPath(fileName);
			// A missing file sets ERROR and throws FileNotFoundException.
			if (!path.exists()) {
				state = State.ERROR;
				throw new FileNotFoundException(path.getPath());
			}
			try (FileInputStream in = new AtomicFile(path).openRead()) {
				JSONObject json = new JSONObject(new String(AudioCacheMap.readFully(in), StandardCharsets.UTF_8));
				JSONArray entries = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < entries.length(); i++) {
					// Cancelling between items returns with state CANCELLED and keeps the previous
					// playlist.
					if (state == State.CANCELLED) {
						return;
					}
					items.add(itemFromJson(entries.getJSONObject(i)));
				}
				// Keys read with getLong, getInt or getString are required. A missing one throws
				// JSONException and an unknown enum name throws IllegalArgumentException; both are
				// rethrown as IOException with state ERROR.
				Playlist loaded = new Playlist(items);
				loaded.id = json.optString("id", null);
				loaded.contentId = json.optString("contentId", null);
				loaded.folder = json.optString("folder", null);
				// className repeats contentId and classSimpleName is derived from it, the same way
				// build() does.
				loaded.className = loaded.contentId;
				loaded.classSimpleName = simpleName(loaded.contentId);
				loaded.timestamp = json.getLong("timestamp");
				loaded.timeToLive = json.getLong("timeToLive");
				loaded.contentType = json.optString("contentType", null);
				loaded.audioFlags = json.getInt("audioFlags");
				loaded.orderMode = OrderMode.valueOf(json.getString("orderMode"));
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				// A saved index that no longer fits the items becomes -1.
				loaded.setCurrentIndex(json.getInt("currentIndex"));
				timestamp = json.getLong("savedAt");
				// The playlist is replaced only after every field has been read, so a failed load
				// keeps the previous one.
				playlist = loaded;
				state = State.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				state = State.ERROR;
				throw new IOException(e);
			}
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray items = new JSONArray();
			// trackType is saved by enum name so itemFromJson can read it back with valueOf.
			for (AudioItem item : playlist.items) {
				items.put(new JSONObject()
						.put("uri", item.uri)
						.put("title", item.title)
						.put("artist", item.artist)
						.put("album", item.album)
						.put("dateText", item.dateText)
						.put("description", item.description)
						.put("duration", item.duration)
						.put("trackType", item.trackType.name()));
			}
			// Null fields are left out, because org.json's put with a null value removes the key.
			// load reads those keys with optString and a null fallback.
			return new JSONObject()
					.put("id", playlist.id)
					.put("contentId", playlist.contentId)
					.put("folder", playlist.folder)
					.put("timestamp", playlist.timestamp)
					.put("timeToLive", playlist.timeToLive)
					.put("contentType", playlist.contentType)
					.put("audioFlags", playlist.audioFlags)
					.put("orderMode", playlist.orderMode.name())
					.put("shuffleMode", playlist.shuffleMode.name())
					.put("repeatMode", playlist.repeatMode.name())
					.put("currentIndex", playlist.currentIndex)
					.put("items", items);
		}

		private static AudioItem itemFromJson(JSONObject json) throws JSONException {
			// uri, trackType and duration are required; the other text fields fall back to null.
			AudioItem item = new AudioItem(json.getString("uri"), json.optString("title", null),
					AudioItem.TrackType.valueOf(json.getString("trackType")));
			item.artist = json.optString("artist", null);
			item.album = json.optString("album", null);
			item.dateText = json.optString("dateText", null);
			item.description = json.optString("description", null);
			item.duration = json.getInt("duration");
			return item;
		}
	}

	static String simpleName(String className) {
		// Cuts at the last dot: "a.b.SongActivity" gives "SongActivity", and a name without a dot
		// is returned whole.
		return className == null ? null : className.substring(className.lastIndexOf('.') + 1);
	}

	/**
	 * Builds a playlist from the entries of the *_track_* arrays. expand() fetches the podcast
	 * feeds and playlist files among them; addTracks() takes the entries as they are.
	 */
	public static class PlaylistExpander {
		private static final int CONNECT_TIMEOUT = 30000;
		private static final int READ_TIMEOUT = 60000;

		public String id;
		public OrderMode orderMode = OrderMode.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** The activity that shows one item of the playlist. */
		public String activityClassName;
		public long timestamp;
		public long timeToLive;
		public String contentType;
		public int audioFlags;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile so other threads can poll progress and set cancelled while expand runs.
		 */
		private volatile boolean started, running, cancelled, failed;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String contentId) {
			this.id = id;
			this.activityClassName = contentId;
		}

		/**
		 * True until expand starts; addTracks does not change it.
		 */
		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Stops an expansion between two entries. */
		public void cancel() {
			cancelled = true;
		}

		/**
		 * Adds one item per entry, without fetching anything.
		 */
		public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesRes);
			String[] titles = resources.getStringArray(titlesRes);
			String[] descriptions = resources.getStringArray(descriptionsRes);
			String[] types = resources.getStringArray(typesRes);
			// The files array sets the count. Titles, descriptions and types need at least as many
			// entries, or the lookup throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length; i++) {
				items.add(entry(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromValue(types[i])));
			}
			return this;
		}

		private static AudioItem entry(String uri, String title, String description, AudioItem.TrackType type) {
			AudioItem item = new AudioItem(uri, title, type);
			item.description = description;
			return item;
		}

		/**
		 * Adds the items of each entry: a podcast feed's episodes, a playlist file's streams, or
		 * the entry itself. When a feed or file cannot be read, build() gives null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			running = true;
			try {
				// cancelled is checked before each entry. Items added so far stay, and since
				// cancelling does not set failed, build() still returns them.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.fromValue(types[i]);
					if (type == AudioItem.TrackType.PODCAST) {
						readFeed(files[i]);
					} else if (type == AudioItem.TrackType.PLAYLIST) {
						readPlaylistFile(files[i], titles[i], descriptions[i]);
					} else {
						items.add(entry(files[i], titles[i], descriptions[i], type));
					}
				}
			} catch (IOException | XmlPullParserException | IllegalArgumentException e) {
				Log.w(TAG, "Unable to expand " + id, e);
				failed = true;
			} finally {
				running = false;
			}
			return this;
		}

		private InputStream open(String url) throws IOException {
			HttpURLConnection connection = HttpUtils.openConnection(url, null, null, CONNECT_TIMEOUT, READ_TIMEOUT);
			// An error status becomes an IOException before any body is read.
			if (connection.getResponseCode() >= 400) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			return connection.getInputStream();
		}

		/**
		 * Each item of an RSS feed with an enclosure becomes a remote item.
		 */
		private void readFeed(String url) throws IOException, XmlPullParserException {
			try (InputStream in = open(url)) {
				XmlPullParser parser = Xml.newPullParser();
				// With namespaces off, prefixed tags arrive under names such as "itunes:author",
				// which the checks below compare against.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in, null);
				parser.nextTag();
				// A root element other than rss throws XmlPullParserException.
				parser.require(XmlPullParser.START_TAG, null, "rss");
				String album = null;
				AudioItem item = null;
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					// getName is null for text events, which fall through to the continue below.
					String name = parser.getName();
					// An item is kept only once its enclosure has given a URI, and it takes the
					// album known at that point.
					if (event == XmlPullParser.END_TAG && "item".equals(name)) {
						if (item != null && item.uri != null) {
							item.album = album;
							items.add(item);
						}
						item = null;
					} else if (event != XmlPullParser.START_TAG) {
						continue;
					} else if ("item".equals(name)) {
						item = new AudioItem(null, null, AudioItem.TrackType.REMOTE);
					} else if (item == null) {
						// Outside items, the first title met (the channel's) becomes the album.
						if ("title".equals(name) && album == null) {
							album = parser.nextText();
						}
					} else if ("enclosure".equals(name)) {
						// A later enclosure in the same item replaces the URI.
						item.uri = parser.getAttributeValue(null, "url");
					} else if ("title".equals(name)) {
						item.title = parser.nextText();
					} else if ("description".equals(name)) {
						item.description = parser.nextText();
					} else if ("pubDate".equals(name)) {
						item.dateText = parser.nextText();
					} else if ("itunes:author".equals(name) || "author".equals(name)) {
						item.artist = parser.nextText();
					} else if ("itunes:duration".equals(name)) {
						item.duration = seconds(parser.nextText());
					}
				}
			}
		}

		/** "1:02:03", "2:03" or "123" in seconds. */
		private static int seconds(String text) {
			int seconds = 0;
			// "1:02:03" runs 1, then 1*60+2 = 62, then 62*60+3 = 3723 seconds.
			for (String part : text.trim().split(":")) {
				seconds = seconds * 60 + Integer.parseInt(part.trim());
			}
			return seconds;
		}

		/**
		 * Each URL of a .pls or .m3u file becomes a stream under the entry's title.
		 */
		private void readPlaylistFile(String url, String title, String description) throws IOException {
			String text;
			try (InputStream in = open(url)) {
				text = new String(AudioCacheMap.readFully(in), StandardCharsets.UTF_8);
			}
			int found = 0;
			// A .pls line such as "File1=<url>" (matched case-insensitively) keeps the text after
			// '=' without a "://" check. Other lines count only when they contain "://" and do not
			// start with '#', so "[playlist]", "NumberOfEntries=1" and "#EXTM3U" are skipped.
			for (String line : text.split("\r?\n")) {
				line = line.trim();
				if (line.regionMatches(true, 0, "File", 0, 4) && line.indexOf('=') > 0) {
					line = line.substring(line.indexOf('=') + 1).trim();
				} else if (line.startsWith("#") || !line.contains("://")) {
					continue;
				}
				items.add(entry(line, title, description, AudioItem.TrackType.STREAM));
				found++;
			}
			// A file with no usable line fails the whole expansion.
			if (found == 0) {
				throw new IOException("No streams in " + url);
			}
		}

		/**
		 * The playlist, or null when an expansion failed.
		 */
		public Playlist build() {
			// A failed expansion gives null, whatever items were added before the failure.
			if (failed) {
				return null;
			}
			// The items are copied, so later addTracks or expand calls do not change a playlist
			// that is already built.
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = id;
			playlist.contentId = activityClassName;
			playlist.className = activityClassName;
			playlist.classSimpleName = simpleName(activityClassName);
			playlist.orderMode = orderMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.timestamp = timestamp;
			playlist.timeToLive = timeToLive;
			playlist.contentType = contentType;
			playlist.audioFlags = audioFlags;
			return playlist;
		}
	}
}
