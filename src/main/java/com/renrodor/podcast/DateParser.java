package com.renrodor.podcast;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates feeds give: RFC 822 (an RSS pubDate such as "Tue, 01 Dec 2026 10:00:00 GMT",
 * with or without the weekday and seconds, with a named or numeric zone) and ISO 8601
 * ("2026-12-01T10:00:00Z", "2026-12-01T10:00:00+01:00", local "2026-12-01T10:00:00",
 * "2026-12-01").
 */
public final class DateParser {
	private static final String[] PATTERNS = {
			"EEE, d MMM yyyy HH:mm:ss z",
			"EEE, d MMM yyyy HH:mm z",
			"d MMM yyyy HH:mm:ss z",
			"d MMM yyyy HH:mm z",
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
			"yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mmXXX",
			"yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd",
	};

	private DateParser() {
	}

	/** The date, or null when the text is in none of the formats. */
	public static Date parse(String text) {
		if (text == null)
			return null;
		String s = text.trim();
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(s, position);
			// The whole text must be read, so "2026-12-01T10:00:00Z" is not taken as a bare day
			if (date != null && position.getIndex() == s.length())
				return date;
		}
		return null;
	}
}
