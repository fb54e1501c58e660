package com.norrolor.android.bca.util;

import java.util.Locale;

/**
 * Formatting for the media player labels.
 */
public class PlayerHelper {

	/**
	 * Milliseconds as a clock, "m:ss": 65000 gives "1:05".
	 */
	public static String getFormattedTime(int iMillis) {
		int iSeconds = iMillis / 1000;
		return String.format(Locale.US, "%d:%02d", iSeconds / 60, iSeconds % 60);
	}
}
