/*
 * Holds artist, title and album for a playing song, built by splitting a Shoutcast title at its
 * first " - ".
 */
package com.renratia.newsongssinhala;

/**
 * What a station says of the song it sends.
 */
public class TrackInfo {
	public String artist;
	public String title;
	public String album;

	/**
	 * Reads a Shoutcast song title, "artist - title" (or only a title).
	 */
	static TrackInfo fromSongTitle(String songTitle) {
		TrackInfo info = new TrackInfo();
		// Example: "A - Song - Remix" gives artist "A" and title "Song - Remix". Without a dash,
		// artist is "".
		int dash = songTitle.indexOf(" - ");
		info.artist = dash < 0 ? "" : songTitle.substring(0, dash).trim();
		info.title = dash < 0 ? songTitle.trim() : songTitle.substring(dash + 3).trim();
		info.album = "";
		return info;
	}
}
