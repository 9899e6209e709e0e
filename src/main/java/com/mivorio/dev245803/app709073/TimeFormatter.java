package com.mivorio.dev245803.app709073;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for playing times and download sizes.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** A position or length in milliseconds as "m:ss" ("h:mm:ss" from an hour on). */
    public static String formatTime(int ms) {
        return formatSeconds(ms / 1000);
    }

    /** A length in seconds as "m:ss" ("h:mm:ss" from an hour on). */
    public static String formatSeconds(int s) {
        int hours = s / 3600;
        int minutes = s / 60 % 60;
        int seconds = s % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /** Bytes in the units of a download's progress bar (KiB, so that files up to 2 TiB fit an int). */
    public static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }

    /** format ("Downloading %1$s of %2$s") with both sizes filled in. */
    public static String formatProgress(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }

    /** format ("Downloading %1$s") with the size filled in. */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }
}
