/*
 * Checks the sync engine from SyncService down to BcmSyncUtils. The startup sync pushes a note
 * saved locally, then fetches calls, texts and notes into the screen and the database. Queued
 * requests that repeat are merged, and a queued FETCH of ALL absorbs the other fetches. A delayed
 * request runs only when its alarm fires. Work done is counted through the "DATASET CHANGED
 * INTENT" broadcasts the app sends.
 */
package com.norrolor.android.bca.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.SyncService;
import com.norrolor.android.bca.ui.screen.StartupActivity;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.api.vr.VRNote;
import com.norrolor.api.vr.VRRequest;
import com.norrolor.misc.SyncConstants.SyncElement;
import com.norrolor.misc.SyncConstants.SyncOperation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sync engine (SyncService through BcmSyncUtils). */
@RunWith(RobolectricTestRunner.class)
public class SyncEngineTest {
	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void startupSyncPushesTheLocalNoteThenFetchesCallsTextsAndNotes() throws Exception {
		String sLogin = Host.signUp("2015550701");
		Host.admin("POST", "/admin/call?login=" + sLogin + "&from=7325550701&result=vmail&name=Ada+Customer");
		String sSmsId = Host.admin("POST", "/admin/sms?login=" + sLogin + "&from=7325550702&txt=Hello+there").get("smsid").getAsString();
		// a note written while the app was offline, waiting to be pushed
		BcmSyncUtils.createNote(Host.app(), new VRNote(0, 0, "Order%20paper", null, 1), false);

		// Launching the startup screen is what triggers the full sync.
		Activity a = Host.launch(StartupActivity.class);

		String sShown = Host.texts(a.getWindow().getDecorView());
		// The text's sender is shown formatted, 7325550702 as (732) 555-0702.
		assertTrue(sShown, sShown.contains("Ada Customer") && sShown.contains("(732) 555-0702"));
		assertEquals("Hello there", BCMDB.getInstance(a).fetchSms(sSmsId).getTxt());
		// The server's first note is the one pushed from the phone, its text still URL-encoded.
		VRNote onServer = VRRequest.getNotes(sLogin, BCAPreference.getPIN(a)).getNotes().get(0);
		assertEquals("Order%20paper", onServer.getTxt());
		// The local database now holds the note under the server's id, so the push and the refetch
		// agree.
		assertTrue(BCMDB.getInstance(a).hasNote(onServer.getNoteId()));
		assertTrue(changedBroadcasts() > 0);
	}

	@Test
	public void duplicateRequestsMergeAndAQueuedFullFetchAbsorbsOtherFetches() throws Exception {
		Host.signUp("2015550702");
		Context ctx = Host.app();
		// Six requests are queued before anything settles. The FETCH of SMS, the FETCH_RECENT of
		// CONTACTS and the second FETCH of ALL fold into the first FETCH of ALL, and the two
		// UPDATEs of NOTES merge into one, so two broadcasts result.
		SyncService.startSyncService(ctx, SyncOperation.FETCH, SyncElement.ALL, "test");
		SyncService.startSyncService(ctx, SyncOperation.FETCH, SyncElement.SMS, "test");
		SyncService.startSyncService(ctx, SyncOperation.FETCH_RECENT, SyncElement.CONTACTS, "test");
		SyncService.startSyncService(ctx, SyncOperation.UPDATE, SyncElement.NOTES, "test");
		SyncService.startSyncService(ctx, SyncOperation.UPDATE, SyncElement.NOTES, "test");
		SyncService.startSyncService(ctx, SyncOperation.FETCH, SyncElement.ALL, "test");
		Host.settle();
		assertEquals(2, changedBroadcasts()); // FETCH ALL and one UPDATE NOTES ran
	}

	@Test
	public void delayedSyncRunsWhenItsAlarmFires() throws Exception {
		String sLogin = Host.signUp("2015550703");
		// the trial is cancelled on the web
		Host.admin("POST", "/admin/state?login=" + sLogin + "&state=cancelled");
		// Asks for the configuration fetch 8000 ms later, which is what picks up the cancelled
		// state.
		SyncService.startSyncServiceDelayed(Host.app(), SyncOperation.FETCH, SyncElement.APP_CONFIGS, "test", 8000);
		Host.settle();
		// 0 is the stored account state before the delayed fetch has run.
		assertEquals(0, BCAPreference.getIntPref(Host.app(), "intAccountstate")); // still in the trial until the alarm
		// Once the alarm fires, the fetch runs and the cancelled state puts the account on hold.
		Host.fireAlarms(8000);
		assertTrue(BCAUtils.isAccountStateOnHold());
	}

	private static int changedBroadcasts() {
		int iCount = 0;
		// Counts only broadcasts with this action, over everything sent since the test began.
		for (Intent i : shadowOf(Host.app()).getBroadcastIntents())
			if ("DATASET CHANGED INTENT".equals(i.getAction()))
				iCount++;
		return iCount;
	}
}
