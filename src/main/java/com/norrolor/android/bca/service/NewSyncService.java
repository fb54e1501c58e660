/*
 * Polls for sync work on a timer. IAlarm_scheduleAlarm arms or cancels a repeating alarm aimed at
 * SyncAlarmReceiver, and IAlarm_processAlarm hands a NewSyncService intent to runIntentInService.
 * doWork then reads the last sync times, the polling intervals and the registration state from
 * BCAPreference. From these it chooses a full fetch, a recent fetch or no fetch, and starts the
 * chosen fetch for both SMS and contacts through SyncService.
 */
package com.norrolor.android.bca.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.receiver.SyncAlarmReceiver;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.interfaces.IAlarmListener;
import com.norrolor.misc.SyncConstants;
import com.norrolor.service.WakeLockAlarmIntentService;
import com.norrolor.utils.ElapsedTime;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

public class NewSyncService extends WakeLockAlarmIntentService implements IAlarmListener
{
	public static final String TAG = "NewSyncSvc";

	public NewSyncService()
	{
		super("NewSyncService");

		if( MyLog.DEBUG )
			MyLog.d(TAG, "NewSyncService");
	}

	@Override
	protected void doWork(Intent intent)
	{
		Context context = getApplicationContext();

		// from BCAPreference
		long lLastSyncSmsRecent = BCAPreference.getLastSyncSmsRecent(context);
		long lLastSyncSmsFull = BCAPreference.getLastSyncSmsFull(context);
		boolean bForceSyncSms = BCAPreference.getForceSyncSms(context);

		long lNow = System.currentTimeMillis();
		long lPollingIntervalRecentMs = BCAPreference.getPollingIntervalRecentMs(context);
		long lPollingIntervalFullMs = BCAPreference.getPollingIntervalFullMs(context);

		boolean bRegistered = BCAPreference.isRegistered(context);
		String sPIN = BCAPreference.getPIN(context);

		// Polling needs both a non-empty PIN and registration; without them only the log sync at
		// the end runs.
		if( !MyUtils.isEmpty(sPIN) && bRegistered )
		{
			// run the full sync once the full polling interval has passed
			if( lLastSyncSmsFull>0L && (lNow-lLastSyncSmsFull) > lPollingIntervalFullMs )
			{
				if( MyLog.INFO )
					MyLog.i(TAG, "doWork:Polling:full fetch");
				if( MyLog.WARNING )
					MyLog.w(TAG, "doWork:Polling:full fetch lastSync="+ElapsedTime.getTimestamp(lLastSyncSmsFull,lNow)+" pollIntFullMs="+ElapsedTime.getTimestamp(0,lPollingIntervalFullMs) );

				// A full fetch needs a positive last full sync time, so zero or below falls
				// through to the recent checks. Example: last full sync at 1000 ms, interval
				// 3600000 and now 3601001 give a gap of 3600001, which exceeds the interval, so a
				// full fetch runs.
				SyncService.startSyncService(context,SyncConstants.SyncOperation.FETCH, SyncConstants.SyncElement.SMS, TAG);
				SyncService.startSyncService(context,SyncConstants.SyncOperation.FETCH, SyncConstants.SyncElement.CONTACTS, TAG);
			}
			// otherwise run the recent sync when forced or when the recent polling interval has passed
			else if( bForceSyncSms || (lLastSyncSmsRecent>0 && (lNow-lLastSyncSmsRecent) > lPollingIntervalRecentMs) )
			{
				if( MyLog.INFO )
				{
					if( bForceSyncSms )
						MyLog.i(TAG, "doWork:Polling:forcing recent fetch");
					else
						MyLog.i(TAG, "doWork:Polling:recent fetch");
				}
				if( MyLog.WARNING )
					MyLog.w(TAG, "doWork:Polling:Recent fetch force="+bForceSyncSms+" lastSync="+ElapsedTime.getTimestamp(lLastSyncSmsRecent,lNow)+" pollIntFullMs="+ElapsedTime.getTimestamp(0,lPollingIntervalRecentMs) );

				// Forcing skips the time check. Without force, a last recent sync of zero or below
				// is never due and falls to the skip branch.
				SyncService.startSyncService(context,SyncConstants.SyncOperation.FETCH_RECENT, SyncConstants.SyncElement.SMS, TAG);
				SyncService.startSyncService(context,SyncConstants.SyncOperation.FETCH_RECENT, SyncConstants.SyncElement.CONTACTS, TAG);
			}
			// lastSync us -1 meaning user has seet updates on throu app so normal sync of FETCH_RECENT will take care of it
			else
			{
				// Elapsed minutes are whole minutes from integer division, so 119999 ms logs as
				// 1min.
				if( MyLog.INFO )
					MyLog.i(TAG, "doWork:Polling:skip lastSync="+lLastSyncSmsRecent+" "+((lNow-lLastSyncSmsRecent)/1000/60)+"min");
			}
		}
		else if( MyLog.INFO )
			MyLog.i(TAG, "doWork:!registered skip poll");

		// Runs whether or not polling happened.
		BCAUtils.syncAppLogs(this);
	}

	@Override
	public long IAlarm_getMaxIntervalMs(Context ctx)
	{
		// The maximum interval reported to the alarm framework is the recent polling interval.
		long lPollingIntervalRecentMs = BCAPreference.getPollingIntervalRecentMs(ctx);
		return lPollingIntervalRecentMs;
	}

	@Override
	public void IAlarm_processAlarm(Context ctx)
	{
		// do the work in the intent service
		runIntentInService(ctx, "NewSyncService", new Intent(ctx,NewSyncService.class) );
	}


	@Override
	public void IAlarm_scheduleAlarm(Context ctx)
	{
		boolean bAccountOnHold = BCAUtils.isAccountStateOnHold();

		long lPollingIntervalRecentMs = BCAPreference.getPollingIntervalRecentMs(ctx);
		long lPollingRetryIntervalMs = BCAPreference.getPollingRetryIntervalMs(ctx);

		AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(ctx,SyncAlarmReceiver.class);
		// Request code 0 and flags 0 give an equal PendingIntent on every call, so the cancel
		// calls below remove an alarm armed by an earlier call.
		PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, i, 0);

		if( bAccountOnHold )
		{
			if( MyLog.WARNING )
				MyLog.w(TAG,"schedAlrm:acct on hold:polling disabled");
			mgr.cancel(pi);
		}
		else if( lPollingIntervalRecentMs<=0 || lPollingRetryIntervalMs<=0 )
		{
			// A zero or negative interval in either preference disables polling.
			mgr.cancel(pi);
			if( MyLog.INFO )
				MyLog.i(TAG,"schedAlrm:polling is disabled");
		}
		else
		{
			// The first alarm is due at once, and repeats follow at the retry interval rather than
			// the recent interval. doWork still checks its own intervals, so frequent alarms fetch
			// only when a sync is due.
			mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), lPollingRetryIntervalMs, pi);
			if( MyLog.WARNING )
				MyLog.w(TAG, "schedAlrm:interval="+ ElapsedTime.getTimestamp(0,lPollingRetryIntervalMs));
		}
	}

}
