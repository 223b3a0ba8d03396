/*
 * Single-method callback that receives each TrackInfo a station reports.
 */
package com.renratia.newsongssinhala;

/**
 * Hears the track info of a station, on the UI thread.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
