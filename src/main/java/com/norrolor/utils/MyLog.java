package com.norrolor.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logging front end over android.util.Log. Callers test the level flags themselves
 * (if (MyLog.DEBUG) MyLog.d(...)); the methods log whatever they are given. v/d/i/w/e also go
 * to the app log while it is enabled (enableAppLogs); the local variants le/lw/li go to logcat
 * only. AppLogIntentService uploads the app log.
 */
public class MyLog {
	private static final String TAG = "MyLog";

	public static boolean VERBOSE = false;
	public static boolean DEBUG = true;
	public static boolean INFO = true;
	public static boolean WARNING = true;
	public static boolean ERROR = true;
	public static boolean ERROR_LOCAL = true;
	public static boolean WARNING_LOCAL = true;

	/**
	 * The app log keeps at most this many characters; the oldest lines go first.
	 */
	private static final int MAX_APP_LOG_CHARS = 256 * 1024;

	private static boolean m_bAppLogsEnabled = false;
	private static long m_lTrimmedSinceGet = 0;
	private static final StringBuilder m_sbAppLog = new StringBuilder();
	private static final SimpleDateFormat m_dateFmt = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

	/**
	 * Marks the caller's source location: the frame that created it is appended to the message
	 * as (File.java:line).
	 */
	public static class SrcLoc {
		private final StackTraceElement m_frame;

		public SrcLoc() {
			StackTraceElement[] aFrames = new Throwable().getStackTrace();
			m_frame = (aFrames.length > 1) ? aFrames[1] : null;
		}

		@Override
		public String toString() {
			if (m_frame == null) {
				return "";
			}
			return m_frame.getMethodName() + "(" + m_frame.getFileName() + ":" + m_frame.getLineNumber() + ")";
		}
	}

	public static void v(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
		appLog("V", tag, msg);
	}

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
		appLog("D", tag, msg);
	}

	public static void d(String tag, String msg, SrcLoc loc) {
		d(tag, msg + " " + loc);
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
		appLog("I", tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
		appLog("W", tag, msg);
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
		appLog("E", tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, String.valueOf(msg), t);
		appLog("E", tag, msg + "\n" + Log.getStackTraceString(t));
	}

	public static void e(String tag, String msg, SrcLoc loc) {
		e(tag, msg + " " + loc);
	}

	// local variants: logcat only, never the app log
	public static void le(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void lw(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void li(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	/**
	 * Starts capturing v/d/i/w/e lines into the app log.
	 */
	public static void enableAppLogs() {
		synchronized (m_sbAppLog) {
			m_bAppLogsEnabled = true;
		}
	}

	/**
	 * Stops capturing. Lines already captured stay until they are uploaded.
	 */
	public static void disableAppLogs() {
		synchronized (m_sbAppLog) {
			m_bAppLogsEnabled = false;
		}
	}

	/**
	 * The captured app log, oldest line first ("" when nothing was captured).
	 */
	public static String getAppLog() {
		synchronized (m_sbAppLog) {
			m_lTrimmedSinceGet = 0;
			return m_sbAppLog.toString();
		}
	}

	/**
	 * Drops the first iChars characters of the log as last returned by getAppLog, i.e. the part
	 * that has been uploaded; characters trimmed from the front since then are counted off.
	 */
	public static void clearAppLog(int iChars) {
		synchronized (m_sbAppLog) {
			int iLeft = (int) Math.max(0L, iChars - m_lTrimmedSinceGet);
			m_sbAppLog.delete(0, Math.min(iLeft, m_sbAppLog.length()));
			m_lTrimmedSinceGet = 0;
		}
	}

	private static void appLog(String sLevel, String tag, String msg) {
		synchronized (m_sbAppLog) {
			if (!m_bAppLogsEnabled) {
				return;
			}
			m_sbAppLog.append(m_dateFmt.format(new Date())).append(' ').append(sLevel).append('/')
					.append(tag).append(": ").append(msg).append('\n');
			if (m_sbAppLog.length() > MAX_APP_LOG_CHARS) {
				int iCut = m_sbAppLog.indexOf("\n", m_sbAppLog.length() - MAX_APP_LOG_CHARS);
				m_sbAppLog.delete(0, iCut + 1);
				m_lTrimmedSinceGet += iCut + 1;
			}
		}
	}
}
