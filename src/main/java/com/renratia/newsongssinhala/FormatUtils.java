/*
 * Builds display texts for playback times, durations, download sizes and kilobyte progress values.
 */
package com.renratia.newsongssinhala;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for times and sizes.
 */
public class FormatUtils {
	/**
	 * A time in milliseconds as m:ss, or h:mm:ss from one hour.
	 */
	public static String formatTime(int milliseconds) {
		// Milliseconds are truncated to whole seconds, so 59999 ms shows as 0:59.
		return formatDuration(milliseconds / 1000);
	}

	/**
	 * A length in seconds as m:ss, or h:mm:ss from one hour.
	 */
	public static String formatDuration(int seconds) {
		// 3725 s gives 1 h, 2 min and 5 s, so "1:02:05"; 125 s gives "2:05".
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}

	/**
	 * Fills a format with the received and the total size, as "1.2 MB".
	 */
	public static String formatProgress(Context context, long bytes, long total, String format) {
		// The format must take two string arguments, the received size first and then the total,
		// each shortened by the platform Formatter.
		return String.format(format, Formatter.formatShortFileSize(context, bytes),
				Formatter.formatShortFileSize(context, total));
	}

	/**
	 * Fills a format with the received size, when the total is not known.
	 */
	public static String formatProgress(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	/**
	 * A byte count in kilobytes, which fits the int of a ProgressBar.
	 */
	public static int toKilobytes(long bytes) {
		// Integer division drops the remainder: 5000000 bytes give 4882.
		return (int) (bytes / 1024);
	}
}
