/*
 * Opens HTTP GET connections that follow redirects by hand, checks a response's media type, and
 * streams a response body into a file. download takes a connection from openConnection and writes
 * to a .part file beside the target. It reports progress to a ProgressListener that may stop it,
 * and renames the part file into place once the body is complete. The connection is disconnected
 * when download ends, whatever the outcome.
 */
package com.renratia.newsongssinhala;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP requests and file downloads.
 */
public class HttpUtils {
	/**
	 * The most redirects followed for one request; the next one makes openConnection throw.
	 */
	private static final int MAX_REDIRECTS = 5;

	/**
	 * Told how a download goes.
	 */
	public interface ProgressListener {
		/** Number of bytes between two onProgress calls. */
		int getUpdateInterval();

		/** The size the server announced, or -1 when it gave none. */
		void setTotalLength(long totalLength);

		/** Returns true to stop the download. */
		boolean onProgress(long currentLength);
	}

	/**
	 * Opens a GET request and follows its redirects, also between http and https.
	 *
	 * @param headers extra request headers, or null
	 * @return the connection to the final address, with its response ready to read
	 */
	public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
			int connectTimeout, int readTimeout) throws IOException {
		URL address = new URL(url);
		for (int redirects = 0; ; redirects++) {
			HttpURLConnection connection = (HttpURLConnection) address.openConnection();
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			// Redirects are followed here because HttpURLConnection's own following does not cross
			// between http and https. Each hop gets the same timeouts and headers.
			connection.setInstanceFollowRedirects(false);
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			int code = connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			// A non-3xx code, or a 3xx without Location such as 304, ends the loop with this
			// connection.
			if (code < 300 || code >= 400 || location == null) {
				return connection;
			}
			connection.disconnect();
			// Counting from 0, five redirects are followed over six requests; a sixth redirect
			// throws.
			if (redirects == MAX_REDIRECTS) {
				throw new IOException("Too many redirects: " + url);
			}
			// A relative Location is resolved against the current address, so a path-only value
			// keeps the current scheme and host.
			address = new URL(address, location);
		}
	}

	/**
	 * True when the media type of the response is one of the given types.
	 */
	public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		int parameters = contentType.indexOf(';');
		// Parameters after ';' are cut off and the rest is lower-cased: "Audio/MPEG; charset=x" is
		// checked as "audio/mpeg". The collection must therefore hold lower-case types.
		String mediaType = (parameters < 0 ? contentType : contentType.substring(0, parameters)).trim();
		return types.contains(mediaType.toLowerCase(Locale.US));
	}

	/**
	 * Name of the file a download writes until it is complete.
	 */
	static File partFile(File file) {
		return new File(file.getPath() + ".part");
	}

	/**
	 * Writes the response body to the file. The body goes to a part file first, which replaces the
	 * file only once it is complete; a stopped or failed download leaves neither behind.
	 */
	public static void download(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
		File part = partFile(file);
		try {
			int code = connection.getResponseCode();
			if (code >= 400) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			// The content length is -1 when the server gives none, and the listener receives it as
			// is.
			listener.setTotalLength(connection.getContentLengthLong());
			long length = 0;
			long nextReport = listener.getUpdateInterval();
			byte[] buffer = new byte[16384];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					length += n;
					// With an interval of 65536, the first report comes at the first read that
					// passes 65536 bytes. The next comes an interval after that exact length, not
					// at fixed multiples.
					if (length >= nextReport) {
						nextReport = length + listener.getUpdateInterval();
						if (listener.onProgress(length)) {
							// Returning here still runs the finally block, which deletes the part
							// file and disconnects.
							return;
						}
					}
				}
			}
			// A last report with the full length lets the listener stop before the file is moved
			// into place.
			if (listener.onProgress(length)) {
				return;
			}
			if (!part.renameTo(file)) {
				throw new IOException("Unable to write " + file);
			}
		} finally {
			// After a successful rename the part file no longer exists, so this delete only clears
			// a partial or stopped download.
			part.delete();
			connection.disconnect();
		}
	}
}
