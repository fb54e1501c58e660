package com.norrolor.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import com.norrolor.interfaces.IAlarmListener;
import com.norrolor.utils.MyLog;

/**
 * An IntentService for alarm-driven work. runIntentInService takes a wake lock and starts the
 * service; doWork runs on the worker thread while the lock is held and the lock is released
 * afterwards. setLastAlarm records when an alarm fired, and checkAndscheduleAlarms schedules the
 * alarms again when none has fired within the listener's maximum interval.
 */
public abstract class WakeLockAlarmIntentService extends IntentService {
	private static final String TAG = "WakeLockAlarmSvc";

	private static final String PREFS_NAME = "WakeLockAlarmIntentService";
	private static final String PREF_LAST_ALARM_MS = "last_alarm_ms";

	private static PowerManager.WakeLock s_wakeLock = null;

	public WakeLockAlarmIntentService(String sName) {
		super(sName);
	}

	/**
	 * The work for one intent; runs while the wake lock is held.
	 */
	protected abstract void doWork(Intent intent);

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			doWork(intent);
		} finally {
			synchronized (WakeLockAlarmIntentService.class) {
				if (s_wakeLock != null && s_wakeLock.isHeld()) {
					s_wakeLock.release();
				}
			}
		}
	}

	/**
	 * Holds a wake lock (tagged with sLockTag) and starts the service named by the intent.
	 */
	public static void runIntentInService(Context context, String sLockTag, Intent intent) {
		synchronized (WakeLockAlarmIntentService.class) {
			if (s_wakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				s_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ":" + sLockTag);
			}
			s_wakeLock.acquire();
		}
		if (MyLog.DEBUG) MyLog.d(TAG, "runIntentInService:" + sLockTag);
		context.startService(intent);
	}

	/**
	 * Records when an alarm fired (epoch milliseconds).
	 */
	public static void setLastAlarm(Context context, long lEpochMs) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong(PREF_LAST_ALARM_MS, lEpochMs).commit();
	}

	private static long getLastAlarm(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getLong(PREF_LAST_ALARM_MS, 0L);
	}

	/**
	 * Has the listener schedule its alarms when bForce is set, when no alarm has fired yet, or
	 * when the last one is older than the listener's maximum interval (the alarms have stopped).
	 */
	public static void checkAndscheduleAlarms(IAlarmListener listener, Context context, boolean bForce) {
		long lLastAlarmMs = getLastAlarm(context);
		long lNow = System.currentTimeMillis();
		long lMaxIntervalMs = listener.IAlarm_getMaxIntervalMs(context);
		boolean bStale = lLastAlarmMs <= 0L || (lNow - lLastAlarmMs) > lMaxIntervalMs;
		if (MyLog.DEBUG) MyLog.d(TAG, "checkAndscheduleAlarms:force=" + bForce + " lastAlarm=" + lLastAlarmMs + " maxIntervalMs=" + lMaxIntervalMs + " stale=" + bStale);
		if (bForce || bStale) {
			listener.IAlarm_scheduleAlarm(context);
		}
	}
}
