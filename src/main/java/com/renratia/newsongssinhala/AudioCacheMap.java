/*
 * Every entry is made through item(), which creates a missing key and evicts by insertion order.
 * Getters never create entries and return defaults instead. All access to the entries is
 * synchronized on the map; setStatus is the exception, calling its listener after the lock is
 * released. write() and read() store the map as a JSON array in a private file through AtomicFile.
 * The loader, saver and updater services move maps between that file and AudioCacheService by file
 * name.
 */
package com.renratia.newsongssinhala;

import android.content.Context;
import android.os.Environment;
import android.util.AtomicFile;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache in memory: one CacheItem per source URI, at most {@code capacity} of them. When
 * a new entry passes the capacity, the oldest entry goes and its downloaded file is deleted.
 */
public class AudioCacheMap {
	/**
	 * Told of the files that the map deletes itself.
	 */
	public interface RemovalCallback {
		/**
		 * success is the result of File.delete() for that path.
		 */
		void onFileDeleted(String key, String path, boolean success);
	}

	/**
	 * With capacity 0 any entry that item() makes is evicted at once, so this map stays empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private final int capacity;
	/**
	 * Insertion order: the first key added is the oldest, and updating an entry does not move it.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
	StatusListener statusListener;
	RemovalCallback removalCallback;

	public AudioCacheMap(int capacity, RemovalCallback removalCallback) {
		this.capacity = capacity;
		this.removalCallback = removalCallback;
	}

	/**
	 * The entry of a key, made when it is missing; the oldest entries go while the map is past its
	 * capacity.
	 */
	private CacheItem item(String key) {
		// Only a new key can push the map past capacity, so eviction runs only in that branch.
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
			Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
			// Example with capacity 2 holding A then B: item(C) adds C, the size reaches 3, A is
			// removed and the loop stops at 2. A's file is deleted only if A was marked downloaded
			// and the file exists; the callback hears only of deletions that were tried.
			while (items.size() > capacity && oldest.hasNext()) {
				Map.Entry<String, CacheItem> entry = oldest.next();
				oldest.remove();
				String path = entry.getValue().localFileName;
				if (entry.getValue().hasLocalCopy && path != null && new File(path).exists()) {
					boolean deleted = new File(path).delete();
					if (removalCallback != null) {
						removalCallback.onFileDeleted(entry.getKey(), path, deleted);
					}
				}
			}
		}
		return item;
	}

	/**
	 * Takes in the entries of the other map that this one lacks; its own entries stay as they are.
	 */
	public synchronized void merge(AudioCacheMap other) {
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				if (!items.containsKey(entry.getKey())) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean hasFile(String key) {
		CacheItem item = items.get(key);
		// Checks only the entry, not storage; getExistingFilePath adds the check that the file is
		// really there.
		return item != null && item.hasLocalCopy && item.localFileName != null && item.localFileName.length() > 0;
	}

	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		// Returns "" rather than null when there is no entry or no path.
		return item != null && item.localFileName != null ? item.localFileName : "";
	}

	/**
	 * The path of the key's downloaded file while it is on storage, else null.
	 */
	public synchronized String getExistingFilePath(String key) {
		return hasFile(key) && new File(getFilePath(key)).exists() ? getFilePath(key) : null;
	}

	public synchronized void setFilePath(String key, String path) {
		item(key).localFileName = path;
	}

	/**
	 * A path in the cache folder that no file and no other entry uses, named after the last
	 * segment of the key.
	 */
	public synchronized String createFilePath(String key) {
		// For a key ending in song.mp3 the first try is song.mp3, then 1-song.mp3, 2-song.mp3 and
		// so on. A name is skipped while it exists on disk or is the path of any entry.
		String name = URLUtil.guessFileName(key, null, null);
		File file = new File(getFolder(), name);
		for (int n = 1; file.exists() || isPathUsed(file.getPath()); n++) {
			file = new File(getFolder(), n + "-" + name);
		}
		return file.getPath();
	}

	private boolean isPathUsed(String path) {
		for (CacheItem item : items.values()) {
			if (path.equals(item.localFileName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The app's external files folder for the cache.
	 */
	public String getFolder() {
		// Built from the external storage root rather than a Context, so it needs no lock and
		// always gives the same path.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.renratia.newsongssinhala/files/audio_cache").getPath();
	}

	/**
	 * Where the key's file is written while it downloads.
	 */
	public synchronized String getTempPath(String key) {
		String path = getFilePath(key);
		// The path comes from HttpUtils.partFile applied to the entry's final path; "" when the
		// entry has no path.
		return path.length() > 0 ? HttpUtils.partFile(new File(path)).getPath() : "";
	}

	public synchronized CacheItem.CacheStatus getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.status : CacheItem.CacheStatus.NONE;
	}

	/**
	 * Sets the status, making the entry when it is missing; the listener hears of every change.
	 */
	public void setStatus(String key, CacheItem.CacheStatus status) {
		boolean changed;
		synchronized (this) {
			// Creating the entry here can evict an older one, with the file deletion that eviction
			// brings.
			CacheItem item = item(key);
			changed = item.status != status;
			item.status = status;
		}
		// The field is read once, so the null check and the call use the same listener; the call
		// is made outside the lock.
		StatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	/**
	 * Marks the key's file as present (downloaded and accepted) or not.
	 */
	public synchronized void setDownloaded(String key, boolean downloaded) {
		item(key).hasLocalCopy = downloaded;
	}

	/**
	 * Saved playback position of the key in milliseconds, -1 when the key is not cached.
	 */
	public synchronized int getProgress(String key) {
		CacheItem item = items.get(key);
		// An entry that exists always returns its stored value; -1 means only that there is no
		// entry.
		return item != null ? item.progress : -1;
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	/**
	 * Two separate locked steps; another thread can act on the map between them.
	 */
	public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// CacheItem.empty() is returned in place of null, so callers need no null check.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Writes the map to the app's private file of the given name.
	 */
	synchronized void write(Context context, String fileName) throws IOException {
		JSONArray entries = new JSONArray();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				// A null path is left out of the object by put, and read() treats the missing
				// "file" key as null through isNull.
				entries.put(new JSONObject()
						.put("key", entry.getKey())
						.put("file", item.localFileName)
						.put("downloaded", item.hasLocalCopy)
						.put("status", item.status.name())
						.put("progress", item.progress));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
		FileOutputStream out = file.startWrite();
		try {
			out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
			// AtomicFile writes to a new file and swaps it in on finishWrite; failWrite discards
			// it, so the previous file stays whole after a failure.
			file.finishWrite(out);
		} catch (IOException e) {
			file.failWrite(out);
			throw e;
		}
	}

	/**
	 * Reads a map written by {@link #write}; throws FileNotFoundException when there is none.
	 */
	static AudioCacheMap read(Context context, String fileName) throws IOException {
		File path = context.getFileStreamPath(fileName);
		if (!path.exists()) {
			throw new FileNotFoundException(path.getPath());
		}
		// Entries go back in through item(), so file order becomes insertion order. If the file
		// holds more entries than the default capacity, the first ones are evicted and their
		// downloaded files deleted.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		try (FileInputStream in = new AtomicFile(path).openRead()) {
			JSONArray entries = new JSONArray(new String(readFully(in), StandardCharsets.UTF_8));
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				CacheItem item = map.item(entry.getString("key"));
				item.localFileName = entry.isNull("file") ? null : entry.getString("file");
				item.hasLocalCopy = entry.getBoolean("downloaded");
				item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
				item.progress = entry.getInt("progress");
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}

	static byte[] readFully(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads in 8 KB blocks until read() returns -1 at end of stream.
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
