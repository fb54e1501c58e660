/*
 * When the alarm broadcast arrives, queues a NewSyncService run through runIntentInService, tagged
 * with this receiver's name, then stores the current time as the last alarm.
 */
package com.norrolor.android.bca.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrolor.android.bca.service.NewSyncService;

public class SyncAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		NewSyncService.runIntentInService(context, "SyncAlarmReceiver", new Intent(context, NewSyncService.class));
		NewSyncService.setLastAlarm(context, System.currentTimeMillis());
	}
}
