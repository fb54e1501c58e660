package com.norrolor.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.util.Linkify;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Static helpers for strings, US phone numbers, numbers and dates. Dates given as long are epoch
 * seconds unless the name says millis.
 */
public class MyUtils {
	private static final String TAG = "MyUtils";

	/**
	 * Switch for the TimeStamp markers.
	 */
	public static boolean TIMESTAMP = false;
	private static long m_lLastTimeStampMs = 0L;

	/**
	 * Phone numbers in free text: 10 digits, optionally with a leading 1 or +1, grouped as
	 * (201) 555-0100, 201-555-0100, 201.555.0100 or 2015550100.
	 */
	public static final Pattern PHONE_NUMBER_PATTERN = Pattern.compile(
			"(\\+?1[ .-]?)?(\\(\\d{3}\\)|\\d{3})[ .-]?\\d{3}[ .-]?\\d{4}");

	/**
	 * Accepts a match only when it holds 10 digits, or 11 starting with 1.
	 */
	public static final Linkify.MatchFilter PHONE_MATCH_FILTER = new Linkify.MatchFilter() {
		@Override
		public boolean acceptMatch(CharSequence s, int start, int end) {
			String sDigits = cleanPhoneNumber(s.subSequence(start, end).toString(), true);
			return sDigits.length() == 10;
		}
	};

	//--------------------------------------------------------------------------------------------
	// strings
	//--------------------------------------------------------------------------------------------
	/**
	 * Never null: null gives "".
	 */
	public static String STR(String s) {
		return (s == null) ? "" : s;
	}

	/**
	 * A label followed by a number, e.g. a progress count: ("Loading...", 40) gives "Loading...40".
	 */
	public static String STR(String s, int n) {
		return STR(s) + n;
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean notEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * Null-safe equals: two nulls are equal.
	 */
	public static boolean isEqual(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	/**
	 * Keeps letters and digits, plus any character of sAllowedExtraChars.
	 */
	public static String cleanAlphaNumString(String s) {
		return cleanAlphaNumString(s, "");
	}

	public static String cleanAlphaNumString(String s, String sAllowedExtraChars) {
		if (s == null) {
			return null;
		}
		String sExtra = STR(sAllowedExtraChars);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isLetterOrDigit(c) || sExtra.indexOf(c) >= 0) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	//--------------------------------------------------------------------------------------------
	// phone numbers
	//--------------------------------------------------------------------------------------------
	/**
	 * Same as cleanPhoneNumber(s, true).
	 */
	public static String cleanPhoneNumber(String s) {
		return cleanPhoneNumber(s, true);
	}

	/**
	 * Drops every character but digits, '*' and '#', so "(201) 555-0100" gives "2015550100".
	 * With bStripLeading1, 11 digits starting with 1 become the 10-digit number. Null gives "".
	 */
	public static String cleanPhoneNumber(String s, boolean bStripLeading1) {
		StringBuilder sb = new StringBuilder();
		String sIn = STR(s);
		for (int i = 0; i < sIn.length(); i++) {
			char c = sIn.charAt(i);
			if ((c >= '0' && c <= '9') || c == '*' || c == '#') {
				sb.append(c);
			}
		}
		String sNumber = sb.toString();
		if (bStripLeading1 && sNumber.length() == 11 && sNumber.charAt(0) == '1' && isDigits(sNumber)) {
			sNumber = sNumber.substring(1);
		}
		return sNumber;
	}

	/**
	 * Display form of a US number: 10 digits give "(201) 555-0100", 11 digits starting with 1 give
	 * "1 (201) 555-0100". Anything else, or bIncludeDelimiters false, comes back cleaned only.
	 */
	public static String formatPhoneNumber2(String sNumber, boolean bIncludeDelimiters) {
		String sDigits = cleanPhoneNumber(sNumber, false);
		if (!bIncludeDelimiters || !isDigits(sDigits)) {
			return sDigits;
		}
		String sPrefix = "";
		if (sDigits.length() == 11 && sDigits.charAt(0) == '1') {
			sPrefix = "1 ";
			sDigits = sDigits.substring(1);
		}
		if (sDigits.length() != 10) {
			return sDigits;
		}
		return sPrefix + "(" + sDigits.substring(0, 3) + ") " + sDigits.substring(3, 6) + "-" + sDigits.substring(6);
	}

	/**
	 * True for 10 digits, or 11 digits starting with 1. The text is not cleaned first.
	 */
	public static boolean isValidPhoneNumber(String s) {
		if (s == null || !isDigits(s)) {
			return false;
		}
		return s.length() == 10 || (s.length() == 11 && s.charAt(0) == '1');
	}

	public static boolean isValidEmail(String s) {
		return s != null && android.util.Patterns.EMAIL_ADDRESS.matcher(s).matches();
	}

	private static boolean isDigits(String s) {
		if (s.length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) < '0' || s.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}

	//--------------------------------------------------------------------------------------------
	// numbers
	//--------------------------------------------------------------------------------------------
	public static long getLong(String s) {
		return getLong(s, 0L);
	}

	public static long getLong(String s, long lDefault) {
		try {
			return Long.parseLong(STR(s).trim());
		} catch (NumberFormatException e) {
			return lDefault;
		}
	}

	public static int getInt(String s) {
		return getInt(s, 0);
	}

	public static int getInt(String s, int iDefault) {
		try {
			return Integer.parseInt(STR(s).trim());
		} catch (NumberFormatException e) {
			return iDefault;
		}
	}

	public static int INT(String s, int iDefault) {
		return getInt(s, iDefault);
	}

	//--------------------------------------------------------------------------------------------
	// stack traces
	//--------------------------------------------------------------------------------------------
	/**
	 * The current thread's stack, for log messages.
	 */
	public static String getStackTrace() {
		return getStackTrace(new Throwable("stack"), true);
	}

	/**
	 * With bFull the whole printed trace (causes included), otherwise only t.toString().
	 */
	public static String getStackTrace(Throwable t, boolean bFull) {
		if (t == null) {
			return "";
		}
		if (!bFull) {
			return t.toString();
		}
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	//--------------------------------------------------------------------------------------------
	// dates (epoch seconds)
	//--------------------------------------------------------------------------------------------
	/**
	 * "MM/dd/yy hh:mm a" in local time; bTimeZone appends the zone, e.g. " EST".
	 */
	public static String getShortDate(long lEpochSec, boolean bTimeZone) {
		return getShortDate(lEpochSec, bTimeZone, new SimpleDateFormat("MM/dd/yy hh:mm a", Locale.US));
	}

	public static String getShortDate(long lEpochSec, boolean bTimeZone, SimpleDateFormat fmt) {
		String sDate;
		synchronized (fmt) {
			sDate = fmt.format(new Date(lEpochSec * 1000L));
		}
		if (bTimeZone) {
			sDate += " " + TimeZone.getDefault().getDisplayName(TimeZone.getDefault().inDaylightTime(new Date(lEpochSec * 1000L)), TimeZone.SHORT);
		}
		return sDate;
	}

	/**
	 * Time of day, e.g. "3:05 PM".
	 */
	public static String getShortTime(long lEpochSec) {
		return new SimpleDateFormat("h:mm a", Locale.US).format(new Date(lEpochSec * 1000L));
	}

	/**
	 * For list rows: the time for today, "Yesterday", the weekday within the last week, otherwise
	 * the date ("Mar 4", with the year when it is not this year).
	 */
	public static String getTimeAsString(long lEpochSec) {
		int iDaysAgo = getDaysAgo(lEpochSec);
		if (iDaysAgo == 0) {
			return getShortTime(lEpochSec);
		}
		if (iDaysAgo == 1) {
			return "Yesterday";
		}
		if (iDaysAgo > 1 && iDaysAgo < 7) {
			return new SimpleDateFormat("EEEE", Locale.US).format(new Date(lEpochSec * 1000L));
		}
		return getDate(lEpochSec);
	}

	/**
	 * The day part only: "Today", "Yesterday", otherwise the date ("Mar 4").
	 */
	public static String getTimeAsString2(long lEpochSec) {
		int iDaysAgo = getDaysAgo(lEpochSec);
		if (iDaysAgo == 0) {
			return "Today";
		}
		if (iDaysAgo == 1) {
			return "Yesterday";
		}
		return getDate(lEpochSec);
	}

	private static String getDate(long lEpochSec) {
		Calendar cal = Calendar.getInstance();
		int iThisYear = cal.get(Calendar.YEAR);
		cal.setTimeInMillis(lEpochSec * 1000L);
		String sFmt = (cal.get(Calendar.YEAR) == iThisYear) ? "MMM d" : "MMM d, yyyy";
		return new SimpleDateFormat(sFmt, Locale.US).format(cal.getTime());
	}

	/**
	 * Calendar days between the date and today in local time (0 = today, negative = future).
	 */
	private static int getDaysAgo(long lEpochSec) {
		Calendar calDay = Calendar.getInstance();
		calDay.setTimeInMillis(lEpochSec * 1000L);
		Calendar calToday = Calendar.getInstance();
		for (Calendar cal : new Calendar[] { calDay, calToday }) {
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
		// rounding absorbs the hour a daylight-saving change adds or takes away
		return (int) Math.round((calToday.getTimeInMillis() - calDay.getTimeInMillis()) / 86400000.0);
	}

	/**
	 * ISO-8601 text of epoch millis: bUTC gives "2012-04-03T18:03:26Z", otherwise local time with
	 * its offset, "2012-04-03T14:03:26-04:00".
	 */
	public static String getISO8601Date(long lEpochMillis, boolean bUTC) {
		SimpleDateFormat fmt;
		if (bUTC) {
			fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		} else {
			fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
		}
		return fmt.format(new Date(lEpochMillis));
	}

	/**
	 * A duration in milliseconds as "m min s sec".
	 */
	public static String getTimeStringMinSec(int iMillis) {
		int iSecs = iMillis / 1000;
		return (iSecs / 60) + " min " + (iSecs % 60) + " sec";
	}

	/**
	 * Logs a timing marker with the time since the previous one, when bEnabled is set.
	 */
	public static void TimeStamp(boolean bEnabled, String sLabel) {
		if (!bEnabled) {
			return;
		}
		long lNow = System.currentTimeMillis();
		long lDelta = (m_lLastTimeStampMs == 0L) ? 0L : lNow - m_lLastTimeStampMs;
		m_lLastTimeStampMs = lNow;
		MyLog.i(TAG, "TimeStamp:" + STR(sLabel) + " at=" + lNow + " delta=" + lDelta + "ms");
	}

	//--------------------------------------------------------------------------------------------
	// encoding
	//--------------------------------------------------------------------------------------------
	/**
	 * URL-encodes as UTF-8 (application/x-www-form-urlencoded).
	 */
	public static String encode(String s) {
		try {
			return URLEncoder.encode(STR(s), "UTF-8");
		} catch (Exception e) {
			return STR(s);
		}
	}

	public static String decode(String s) {
		try {
			return URLDecoder.decode(STR(s), "UTF-8");
		} catch (Exception e) {
			return STR(s);
		}
	}

	/**
	 * Splits "a=1&b=2" into a map. Never null; a pair without the separator maps to "".
	 */
	public static Map<String, String> parseNVPairs(String sPairSep, String sNameValueSep, String s) {
		Map<String, String> map = new HashMap<String, String>();
		if (isEmpty(s)) {
			return map;
		}
		for (String sPair : s.split(Pattern.quote(sPairSep))) {
			if (sPair.length() == 0) {
				continue;
			}
			int iSep = sPair.indexOf(sNameValueSep);
			if (iSep < 0) {
				map.put(sPair, "");
			} else {
				map.put(sPair.substring(0, iSep), sPair.substring(iSep + sNameValueSep.length()));
			}
		}
		return map;
	}

	//--------------------------------------------------------------------------------------------
	// app
	//--------------------------------------------------------------------------------------------
	/**
	 * Relaunches the app: an RTC alarm one second ahead opens startActivity, then the process
	 * exits.
	 */
	public static void restart(Activity activity, Class<?> startActivity) {
		AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		PendingIntent restartIntent = PendingIntent.getActivity(activity.getBaseContext(), 0,
				new Intent(activity, startActivity), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
		System.exit(2);
	}
}
