/*
 * Describes one cached audio source: whether its downloaded file can be played, where that file
 * lies, its current status and the saved playback position. Every key that is not cached maps to
 * one shared empty item.
 */
package com.renratia.newsongssinhala;

import android.content.Context;

/**
 * One entry of the audio cache: the state of a source URI, its downloaded file and the playback
 * position saved for it.
 */
public class CacheItem {
	/**
	 * What is happening to a cached item; the label is the word the screens show for it.
	 */
	public enum CacheStatus {
		NONE(R.string.status_none),
		READY(R.string.status_ready),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		STREAMING(R.string.status_streaming),
		PLAYING(R.string.status_playing),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error);

		/**
		 * A string resource id; getLabel resolves it through the given Context each time it is
		 * asked.
		 */
		private final int label;

		CacheStatus(int label) {
			this.label = label;
		}

		public String getLabel(Context context) {
			return context.getString(label);
		}
	}

	/**
	 * Built once with the defaults (status NONE, no local copy, progress 0) and returned for every
	 * missing key, so any change to it would show for all of them.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	/** The downloaded file is present and accepted for playback. */
	boolean hasLocalCopy;
	/** Path of the downloaded file, or null before a download has been placed. */
	String localFileName;
	/**
	 * Starts at NONE, so a new item reads as not cached until its status is set.
	 */
	CacheStatus status = CacheStatus.NONE;
	/** Saved playback position in milliseconds. */
	int progress;

	/**
	 * The item that stands for a key that is not cached; it is shared, so it must not be changed.
	 */
	static CacheItem empty() {
		return EMPTY;
	}
}
