package com.norrolor.interfaces;

import android.content.Context;

/**
 * An alarm-driven job, as WakeLockAlarmIntentService.checkAndscheduleAlarms uses it.
 */
public interface IAlarmListener {
	/**
	 * The longest time between two alarms before they count as stopped.
	 */
	long IAlarm_getMaxIntervalMs(Context ctx);

	/**
	 * Does the work of one alarm.
	 */
	void IAlarm_processAlarm(Context ctx);

	/**
	 * Schedules (or cancels) the repeating alarm.
	 */
	void IAlarm_scheduleAlarm(Context ctx);
}
