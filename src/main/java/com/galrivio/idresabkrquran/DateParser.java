/*
 * Tries each pattern in order with a fresh, strict, US-locale SimpleDateFormat and returns the
 * first match; if none matches, it returns the epoch.
 */
package com.galrivio.idresabkrquran;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates that podcast feeds carry (RFC 822 with or without the day name, ISO 8601).
 * A date in no known form gives the epoch, so callers always get a Date.
 */
public final class DateParser {
    /**
     * Longer forms come first because parse(String) may stop before the end of the text. A full
     * timestamp would otherwise match "EEE, dd MMM yyyy" and lose its time.
     */
    private static final String[] PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm Z",
            "EEE, dd MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd"
    };

    private DateParser() {
    }

    public static Date parse(String text) {
        if (text != null) {
            String trimmed = text.trim();
            for (String pattern : PATTERNS) {
                // A new format is made each time because SimpleDateFormat is not thread-safe.
                // Strict mode rejects out-of-range fields such as month 13.
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                // A quoted 'Z' is only literal text, so the zone is set to UTC here; otherwise the
                // device's zone would be used.
                if (pattern.endsWith("'Z'")) format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                try {
                    return format.parse(trimmed);
                } catch (ParseException e) {
                    // try the next form
                }
            }
        }
        return new Date(0L);
    }
}
