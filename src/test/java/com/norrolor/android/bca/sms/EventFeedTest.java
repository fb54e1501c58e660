package com.norrolor.android.bca.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.MyCall;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.ui.screen.SmsThreadListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

/** The real-time event feed (EventIntentService, BCAUtils.readEvents, BCAEvent). */
@RunWith(RobolectricTestRunner.class)
public class EventFeedTest {
	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	/**
	 * While a conversation screen is open its event reader waits on the feed; a customer
	 * calls and presses caller choices 1 then 3: the call, the last choice pressed and the
	 * customer reach the database, and the activity feed shows the call with that choice. A
	 * file texted next arrives with its attachment.
	 */
	@Test
	public void callAndCallerChoiceFromFeed() throws Exception {
		Host.signUp("2015550361");
		String sSettings = "{\"action\":{\"type\":\"dial\",\"params\":{\"tnum\":\"2015550361\",\"ringtime\":20,\"noanswer\":\"vm\"}},"
				+ "\"menuplays\":1,\"whisper\":0,\"schedule\":[[\"yyyyyyy\",\"0000\",\"0000\"]],\"extensions\":[[1,true,\"Hours\","
				+ "{\"type\":\"ann\",\"params\":{}}],[3,true,\"Sales\",{\"type\":\"vm\",\"params\":{}}]],\"emergency\":[],\"usevm\":\"true\"}";
		Host.admin("POST", "/urest1.0/vr/settings?login=" + Sms.login() + "&pin=" + BCAPreference.getPIN(Host.app()) + "&settings="
				+ URLEncoder.encode(sSettings, "UTF-8"));
		Activity main = Sms.launch();
		Activity a = Sms.threads(main);
		a.findViewById(R.id.fabNewMessage).performClick();
		assertTrue(Host.settle() instanceof SmsThreadListActivity);

		JsonObject call = Host.admin("POST", "/admin/call?login=" + Sms.login() + "&from=7325550601&result=answered&ext=13");
		String sAid = call.get("aid").getAsString();
		BCMDB db = BCMDB.getInstance(a);
		Sms.until(() -> db.fetchCallByCallId(sAid) != null && "3".equals(db.fetchCallByCallId(sAid).getStringExtension()));
		MyCall myCall = db.fetchCallByCallId(sAid);
		assertEquals("7325550601", myCall.getNumber());
		assertEquals("3", myCall.getStringExtension());
		assertEquals(call.get("abid").getAsInt(), db.fetchContactByNumber("7325550601").getAddrBkId());

		String sSmsId = Sms.mms("7325550601", "Here it is", "form.pdf", "application/pdf", "%PDF-1.4".getBytes()).get("smsid").getAsString();
		Sms.until(() -> !db.fetchAttachByActArray(sSmsId).isEmpty());
		assertEquals("Here it is", db.fetchSms(sSmsId).getTxt());
		assertEquals("form.pdf", db.fetchAttachByActArray(sSmsId).get(0).name);

		Host.top().onBackPressed();
		Host.settle();
		Host.top().onBackPressed();
		a = Host.settle();
		assertEquals(main, a);
		String sFeed = Host.texts(a.findViewById(R.id.content_frame));
		assertTrue(sFeed, sFeed.contains("(732) 555-0601") && sFeed.contains("Selected Sales"));
		// the feed's debug notices reach no user
		assertFalse(ShadowToast.showedToast("NewExt:" + sAid + ":3") || ShadowToast.showedToast("NewSms:" + sSmsId));
	}
}
