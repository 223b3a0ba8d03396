/*
 * Chooses between streaming and download-then-play for episodes without a local file.
 */
package com.renratia.newsongssinhala;

/**
 * How the podcast screens play an episode that is not downloaded: stream it, or download it first
 * and then play the file.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
