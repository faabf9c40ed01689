/*
 * First collapses whitespace and rewrites the ways a zone can be spelled. It then tries each
 * pattern with a new strict US-locale formatter set to UTC and returns the first date whose
 * pattern reads the whole string.
 */
package com.brineno.savvydev;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates that RSS feeds write in pubDate: RFC 822 ("Tue, 10 Jun 2003 04:00:00 GMT",
 * "Tue, 10 Jun 2003 04:00:00 +0000"), the same without the weekday or the seconds, two-digit
 * years, ISO 8601 ("2003-06-10T04:00:00Z") and a bare date or year.
 */
public class DateParser
{
	/**
	 * Tried in order; a pattern counts only when it reads the whole string. "yy" also reads a
	 * four-digit year as it is.
	 */
	private static final String[] PATTERNS =
	{
		"EEE, d MMM yy HH:mm:ss Z",
		"EEE, d MMM yy HH:mm:ss z",
		"EEE, d MMM yy HH:mm Z",
		"EEE, d MMM yy HH:mm z",
		"EEE, d MMM yy HH:mm:ss",
		"EEE, d MMM yy",
		"d MMM yy HH:mm:ss Z",
		"d MMM yy HH:mm:ss z",
		"d MMM yy HH:mm Z",
		"d MMM yy HH:mm z",
		"d MMM yy HH:mm:ss",
		"d MMM yy",
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
		"yyyy-MM-dd'T'HH:mm:ssZ",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd",
		"yyyy"
	};

	/**
	 * Returns null for null, empty or unreadable text. Dates with no zone are read as UTC.
	 */
	public static Date parse(String text)
	{
		if (text == null)
		{
			return null;
		}

		// Collapsing runs of whitespace lets text like "Tue,  10 Jun 2003" match the single spaces
		// in the patterns.
		String normalized = text.trim().replaceAll("\\s+", " ");
		if (normalized.length() == 0)
		{
			return null;
		}

		// RFC 822 allows "UT" and the military "Z" for UTC; ISO 8601 writes offsets as "+hh:mm".
		normalized = normalized.replaceAll("(\\d) (UT|Z)$", "$1 +0000")
			.replaceAll("(\\d)Z$", "$1+0000")
			.replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");

		for (String pattern : PATTERNS)
		{
			// A new SimpleDateFormat is made for every attempt, so no formatter is shared between
			// calls; the class is not thread-safe.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			// Strict parsing rejects fields that are out of range: "31 Feb 2003" gives null
			// instead of rolling over into March.
			format.setLenient(false);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));

			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(normalized, position);
			// parse returns a date as soon as a prefix matches, so the index check is what
			// enforces a full match. For example, "yyyy" reads "2003" from "2003-06" and stops at
			// index 4, not 7, so the text is rejected.
			if (date != null && position.getIndex() == normalized.length())
			{
				return date;
			}
		}

		return null;
	}
}
