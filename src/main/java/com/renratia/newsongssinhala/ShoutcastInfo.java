/*
 * Holds the listener counts, status and bitrate of a server, with a song title that is never null.
 */
package com.renratia.newsongssinhala;

/**
 * The status of a Shoutcast server and the title of the song it sends.
 */
public class ShoutcastInfo {
	/**
	 * A single instance with an empty title, so none() always returns the same object.
	 */
	private static final ShoutcastInfo NONE = new ShoutcastInfo("");

	public int currentListeners;
	/** 1 when the server is on the air, 0 when not. */
	public int serverStatus;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	/** Kilobits per second. */
	public int bitrate;
	private final String songTitle;

	public ShoutcastInfo(String songTitle) {
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/** The info of no server, compared by identity. */
	public static ShoutcastInfo none() {
		return NONE;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
