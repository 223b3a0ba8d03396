/*
 * Turns a feed date string into a Date. It tries each pattern in order with a strict US-locale
 * parser and accepts the first one that reads the whole trimmed text.
 */
package com.renratia.newsongssinhala;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of feeds: RFC 822 (RSS pubDate) and ISO 8601.
 */
public class DateParser {
	private static final String[] FORMATS = {
		"EEE, d MMM yyyy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm:ss zzz",
		"EEE, d MMM yyyy HH:mm Z",
		"d MMM yyyy HH:mm:ss Z",
		"d MMM yyyy HH:mm:ss zzz",
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mmXXX",
		"yyyy-MM-dd",
	};

	/**
	 * @return the date, or null when the text is in none of the formats
	 */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		text = text.trim();
		for (String format : FORMATS) {
			// A new parser is made for every attempt, so no SimpleDateFormat instance is shared
			// between calls.
			SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
			parser.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = parser.parse(text, position);
			// A parse that stops early is refused: for "2020-05-01 extra", yyyy-MM-dd stops at
			// index 10 of 16, so the result is null.
			if (date != null && position.getIndex() == text.length()) {
				return date;
			}
		}
		return null;
	}
}
