package com.mivorio.dev546104.app982002;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
final class TimeFormat {
	private TimeFormat() {
	}

	/** "m:ss", or "h:mm:ss" from one hour; zero or less gives "0:00". */
	static String format(int millis) {
		// Negatives clamp to 0 and milliseconds truncate: 59,999 gives "0:59", and 3,725,000 gives
		// "1:02:05". Locale.US keeps ASCII digits.
		final int seconds = Math.max(millis, 0) / 1000;
		final int hours = seconds / 3600;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
