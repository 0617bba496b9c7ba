package com.renrodor.podcast;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Turns times and byte counts into text for the screens.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** "m:ss", or "h:mm:ss" from one hour on; e.g. 125000 gives "2:05". */
	public static String formatMillis(int millis) {
		return formatSeconds(millis / 1000);
	}

	public static String formatSeconds(int seconds) {
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		if(hours > 0)
			return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format("%d:%02d", minutes, seconds % 60);
	}

	/** The format (e.g. "Downloading %1$s of %2$s") filled with the two sizes. */
	public static String formatProgress(Context context, long bytes, long totalBytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes),
			Formatter.formatShortFileSize(context, totalBytes));
	}

	public static String formatSize(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	/** A byte count in KiB, so that file sizes fit a progress bar's int range. */
	public static int toProgressValue(long bytes) {
		return (int) (bytes / 1024);
	}
}
