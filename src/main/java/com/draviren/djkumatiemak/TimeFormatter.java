package com.draviren.djkumatiemak;

import java.util.Locale;

/**
 * Shows a time in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	public static String format(int millis) {
		// Negative times show as 0:00 and fractions of a second are dropped: 65,000 ms gives
		// "1:05", 3,725,000 ms gives "1:02:05".
		int seconds=Math.max(0,millis)/1000;
		if (seconds>=3600) return String.format(Locale.US,"%d:%02d:%02d",seconds/3600,seconds/60%60,seconds%60);
		return String.format(Locale.US,"%d:%02d",seconds/60,seconds%60);
	}
}
