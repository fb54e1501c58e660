package com.norrolor.utils;

/**
 * A stopwatch that starts when it is made. touch() sets the reference point of the delta
 * methods; the getElapsedTime methods measure from the start. The statics format durations.
 */
public class ElapsedTime {
	private final long m_lStartMs;
	private long m_lTouchMs;

	public ElapsedTime() {
		m_lStartMs = System.currentTimeMillis();
		m_lTouchMs = m_lStartMs;
	}

	public void touch() {
		m_lTouchMs = System.currentTimeMillis();
	}

	/**
	 * Whole seconds since the last touch (or the start).
	 */
	public long getDeltaSeconds() {
		return (System.currentTimeMillis() - m_lTouchMs) / 1000L;
	}

	/**
	 * Time since the last touch (or the start), e.g. "1m 05.250s".
	 */
	public String getDeltaElapsedTime() {
		return getElapsedTime(null, m_lTouchMs, System.currentTimeMillis(), true);
	}

	/**
	 * Time since the start, e.g. "1m 05.250s".
	 */
	public String getElapsedTime() {
		return getElapsedTime(null, m_lStartMs, System.currentTimeMillis(), true);
	}

	/**
	 * The time from lStartMs to lEndMs as "[tag ]2d 3h 4m 05s", with the milliseconds
	 * ("05.250s") when bShowMillis is set. Leading zero units are left out.
	 */
	public static String getElapsedTime(String sTag, long lStartMs, long lEndMs, boolean bShowMillis) {
		long lDiff = lEndMs - lStartMs;
		String sSign = "";
		if (lDiff < 0) {
			sSign = "-";
			lDiff = -lDiff;
		}
		long lMillis = lDiff % 1000L;
		long lSecs = (lDiff / 1000L) % 60L;
		long lMins = (lDiff / 60000L) % 60L;
		long lHours = (lDiff / 3600000L) % 24L;
		long lDays = lDiff / 86400000L;
		StringBuilder sb = new StringBuilder();
		if (sTag != null) {
			sb.append(sTag).append(' ');
		}
		sb.append(sSign);
		if (lDays > 0) {
			sb.append(lDays).append("d ");
		}
		if (lDays > 0 || lHours > 0) {
			sb.append(lHours).append("h ");
		}
		if (lDays > 0 || lHours > 0 || lMins > 0) {
			sb.append(lMins).append("m ");
		}
		sb.append(String.format(java.util.Locale.US, "%02d", lSecs));
		if (bShowMillis) {
			sb.append(String.format(java.util.Locale.US, ".%03d", lMillis));
		}
		sb.append('s');
		return sb.toString();
	}

	/**
	 * The time from lStartMs to lEndMs in whole seconds, e.g. "1h 2m 03s".
	 */
	public static String getTimestamp(long lStartMs, long lEndMs) {
		return getElapsedTime(null, lStartMs, lEndMs, false);
	}
}
