/*
 * Checks the polling alarm. A boot broadcast schedules exactly one repeating
 * ELAPSED_REALTIME_WAKEUP alarm every 12 hours, and firing it fetches texts once the last full
 * sync is more than a day old. It fetches nothing right after a sync. A later boot removes the
 * alarm while the account is on hold or when the retry interval is under a minute, and restores it
 * once the account is back in trial. Alarms are read from Robolectric's ShadowAlarmManager and
 * texts from the local BCMDB.
 */
package com.norrolor.android.bca.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.service.SyncService;
import com.norrolor.android.bca.ui.screen.StartupActivity;
import com.norrolor.api.vr.VRSms;
import com.norrolor.misc.SyncConstants.SyncElement;
import com.norrolor.misc.SyncConstants.SyncOperation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/** The polling alarm, set at boot, fetching texts by interval. */
@RunWith(RobolectricTestRunner.class)
public class PollingAlarmTest {
	/**
	 * One hour in milliseconds: 25 * HOUR is 90,000,000 ms and 12 * HOUR is 43,200,000 ms.
	 */
	private static final long HOUR = 3600000L;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void bootSetsThePollThatFetchesTextsOnceADayHasPassed() throws Exception {
		String sLogin = Host.signUp("2015550710");
		Context ctx = Host.app();
		// Setting the last full sync 25 hours back puts it past a day, so the fired poll has
		// reason to fetch.
		BCAPreference.setLastSyncSmsFull(ctx, System.currentTimeMillis() - 25 * HOUR); // the last full sync was a day ago
		String sSmsId = Host.admin("POST", "/admin/sms?login=" + sLogin + "&from=7325550711&txt=Are+you+open").get("smsid").getAsString();

		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.settle();
		List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
		assertEquals(1, alarms.size());
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarms.get(0).type);
		assertEquals(12 * HOUR, alarms.get(0).interval);

		// The text was posted before the boot, so only the poll can have brought it in.
		Host.fireAlarms(0);
		assertEquals("Are you open", smsText(sSmsId));
	}

	@Test
	public void pollSkipsRightAfterASyncAndStopsOnHoldOrWithoutAnInterval() throws Exception {
		String sLogin = Host.signUp("2015550711");
		Context ctx = Host.app();
		Host.launch(StartupActivity.class); // the full sync sets the poll
		assertEquals(1, alarms().size());
		String sSmsId = Host.admin("POST", "/admin/sms?login=" + sLogin + "&from=7325550712&txt=Still+there").get("smsid").getAsString();
		// Fired right after the startup's full sync, so the poll has nothing due.
		Host.fireAlarms(0);
		assertNull(smsText(sSmsId)); // neither interval has passed since the sync

		// The account is cancelled on the server, and the OFFERS fetch carries that state to the
		// app before the next boot broadcast.
		Host.admin("POST", "/admin/state?login=" + sLogin + "&state=cancelled");
		SyncService.startSyncService(ctx, SyncOperation.FETCH, SyncElement.OFFERS, "test");
		Host.settle();
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.settle();
		// The count drops from one to zero, so the boot while on hold removes the existing alarm
		// as well as setting none.
		assertEquals(0, alarms().size());

		Host.admin("POST", "/admin/state?login=" + sLogin + "&state=trial");
		SyncService.startSyncService(ctx, SyncOperation.FETCH, SyncElement.OFFERS, "test");
		Host.settle();
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.settle();
		// Back in trial, the same boot path schedules the poll again.
		assertEquals(1, alarms().size());

		BCAPreference.setPollingRetryIntervalMs_NOT_USED(ctx, 30000L); // under a minute: polling off
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.settle();
		// 30,000 ms is below 60,000, so the boot leaves no alarm.
		assertEquals(0, alarms().size());
	}

	private static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		// Reads the schedule from the shadow of the app's own AlarmManager.
		return shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	private static String smsText(String sSmsId) {
		VRSms sms = BCMDB.getInstance(Host.app()).fetchSms(sSmsId);
		return sms == null ? null : sms.getTxt();
	}
}
