/*
 * Schedules the alarm on whatever broadcast this receiver is registered for, using a freshly
 * constructed NewSyncService instance rather than a running service.
 */
package com.norrolor.android.bca.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrolor.android.bca.service.NewSyncService;

/***
 * SyncBootBroadcastReceiver schedules the sync alarm of the NewSyncService.
 */
public class SyncBootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
			NewSyncService syncService = new NewSyncService();
			syncService.IAlarm_scheduleAlarm(context);
	}
}
