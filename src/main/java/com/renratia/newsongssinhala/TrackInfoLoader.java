/*
 * A background load task that turns a stream URL into its status-page URL and fetches that page
 * with a browser User-Agent and 15-second timeouts. It splits the page into the seven fields and
 * fills a ShoutcastInfo. Every failure goes back through fail() with its code instead of throwing.
 * Only the first argument is read.
 */
package com.renratia.newsongssinhala;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Reads the status page (/7.html) of the Shoutcast v1 server of a stream:
 * currentListeners,serverStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 * Errors: -1 the server cannot be reached, -2 it answers with an error status, -3 the page does
 * not parse.
 */
public class TrackInfoLoader extends LoadTask<String> {
	public TrackInfoLoader(Callback callback) {
		super(callback);
	}

	@Override
	protected ShoutcastInfo doInBackground(String... streams) {
		String body;
		try {
			URL stream = new URL(streams[0]);
			HttpURLConnection connection = HttpUtils.openConnection(
					new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString(), null,
					// Shoutcast servers send the status page only to browsers
					Collections.singletonMap("User-Agent", "Mozilla/5.0"), 15000, 15000);
			try {
				// The status is checked before getInputStream, which throws for error answers;
				// this keeps code -2 apart from -1.
				if (connection.getResponseCode() >= 400) {
					return fail("HTTP " + connection.getResponseCode(), -2);
				}
				try (InputStream in = connection.getInputStream()) {
					// ISO-8859-1 maps every byte to a character, so decoding cannot fail.
					body = new String(AudioCacheMap.readFully(in), StandardCharsets.ISO_8859_1);
				}
			} finally {
				// The connection is released on every path, including the -2 return.
				connection.disconnect();
			}
		} catch (IOException e) {
			return fail(e.toString(), -1);
		}
		// Tags are stripped, and the limit of 7 keeps commas inside the song title. For example,
		// "5,1,9,100,4,128,A - B, C" gives the title "A - B, C". A page with fewer fields throws
		// on fields[6] and becomes -3.
		String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
		try {
			ShoutcastInfo info = new ShoutcastInfo(fields[6]);
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.serverStatus = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			return info;
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			return fail("Not a Shoutcast status page: " + body, -3);
		}
	}
}
