/*
 * Turns milliseconds, seconds and byte counts into display strings or ProgressBar values;
 * Android's Formatter gives sizes in the device's units.
 */
package com.galrivio.idresabkrquran;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats times, durations and download progress for display.
 */
public final class FormatUtils {
    private FormatUtils() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. A negative value gives "0:00".
     */
    public static String formatTime(int millis) {
        // Clamps values below zero, then drops the milliseconds: 61999 gives 61 seconds, shown as
        // "1:01".
        return formatDuration(Math.max(millis, 0) / 1000);
    }

    /**
     * Seconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatDuration(int seconds) {
        // 3725 seconds gives 1 hour, 2 minutes and 5 seconds, "1:02:05"; 125 seconds gives "2:05".
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /**
     * A byte count in kilobytes, small enough for a ProgressBar's int range.
     */
    public static int formatBytes(long bytes) {
        // Truncates to whole kilobytes, so 1536 bytes gives 1, and caps at Integer.MAX_VALUE so
        // the cast cannot wrap.
        return (int) Math.min(bytes / 1024L, Integer.MAX_VALUE);
    }

    /**
     * Fills a format with one argument ("%1$s") with the byte count as a readable size.
     */
    public static String formatProgress(Context context, long bytes, String format) {
        // The format comes from the caller and is filled in the default locale.
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /**
     * Fills a format with two arguments ("%1$s of %2$s") with the byte counts as readable sizes.
     */
    public static String formatProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes),
                Formatter.formatFileSize(context, totalBytes));
    }
}
