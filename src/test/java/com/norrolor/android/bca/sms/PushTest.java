/*
 * Tests how the app handles GCM pushes. Each test signs up an account, launches the app, creates a
 * server-side event through the admin endpoint and delivers a matching push bundle with Sms.push,
 * which sends an ordered broadcast and settles. Results are checked in the BCMDB database, in
 * preferences, in the address book, in posted notifications and in the intents sent outside the
 * app (Host.OUTSIDE). The static helpers notifications and shown are also used by C2dmTest to
 * check its own notifications.
 */
package com.norrolor.android.bca.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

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

import java.util.List;

/** GCM push messages through BcmGcmBroadcastReceiver and BcmGcmIntentService. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	/**
	 * Reads every notification the app posted from Robolectric's shadow NotificationManager; the
	 * tests read index 0 right after a push.
	 */
	static List<Notification> notifications() {
		return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Joins the title and text with " / ", for example "(732) 555-0402 / New Business Text
	 * Messages"; a missing extra appears as the word null, since string concatenation turns a null
	 * CharSequence into "null".
	 */
	static String shown(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	/**
	 * Looks the number up through PhoneLookup and returns the first match's display name, or null
	 * when the cursor is null or empty; try-with-resources closes the cursor.
	 */
	static String addressBookName(String sNumber) {
		try (Cursor c = Host.app().getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, sNumber),
				new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null)) {
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/**
	 * The start registers for push with the server; a new-call push stores the call (its id cut to 14 characters) and adds the caller
	 * to the BusinessCall contact; a text push stores the text with its attachment and notifies,
	 * and the notification opens the conversation;
	 * a new-voicemail push fetches the voicemail and notifies.
	 */
	@Test
	public void newCallTextAndVoicemail() throws Exception {
		Host.signUp("2015550341");
		Sms.launch();
		BCMDB db = BCMDB.getInstance(Host.app());
		// The launch must already have registered for push: the server's stored regid is non-empty
		// and equals the id saved in preferences.
		String sRegId = Host.admin("GET", "/admin/account?login=" + Sms.login()).get("regid").getAsString();
		assertEquals(BCAPreference.getRegistrationId(Host.app()), sRegId);
		assertFalse(sRegId.isEmpty());

		JsonObject call = Host.admin("POST", "/admin/call?login=" + Sms.login() + "&from=7325550401&name=Cy+Doe");
		String sAid = call.get("aid").getAsString();
		// The push's ci is the server aid with "B01" appended, so the lookup by the bare aid below
		// depends on the app trimming the id.
		Sms.push(Sms.extras("mt", "newcall", "ci", sAid + "B01", "ti", "" + System.currentTimeMillis() / 1000, "ani", "7325550401",
				"dnis", BCAPreference.getAANUM(Host.app()), "name", "Cy Doe", "abid", call.get("abid").getAsString(), "loc", "Keyport, NJ"));
		MyCall myCall = db.fetchCallByCallId(sAid);
		assertEquals("7325550401", myCall.getNumber());
		// The app files the caller under an address-book contact named BusinessCall rather than
		// under the pushed name.
		assertEquals("BusinessCall", addressBookName("7325550401"));

		String sSmsId = Sms.mms("7325550402", "See the photo", "door.png", "image/png", SmsSendTest.PNG).get("smsid").getAsString();
		// The thread field is "number,epoch seconds,smsid"; the app uses the smsid to fetch the
		// text and its attachment.
		Sms.push(Sms.extras("mt", "sms", "thread", "7325550402," + System.currentTimeMillis() / 1000 + "," + sSmsId, "txt", "See the photo", "na", "1"));
		// The attachment arrives on another thread, so this polls with Sms.until, settling up to
		// 40 more times until a row exists.
		Sms.until(() -> db.fetchAttachByActArray(sSmsId) != null && !db.fetchAttachByActArray(sSmsId).isEmpty());
		assertEquals("See the photo", db.fetchSms(sSmsId).getTxt());
		assertEquals("door.png", db.fetchAttachByActArray(sSmsId).get(0).name);
		assertEquals("(732) 555-0402 / New Business Text Messages", shown(notifications().get(0)));
		// getSavedIntent recovers the intent wrapped in the notification's PendingIntent, and
		// launching it stands in for the user tapping the notification.
		Activity a = Host.launch(shadowOf(notifications().get(0).contentIntent).getSavedIntent());
		assertTrue(a instanceof SmsThreadListActivity);
		// A message row shows its text, then the attachment's file name on the next line.
		assertTrue(Host.texts(a.findViewById(R.id.listViewMessages)).contains("See the photo\ndoor.png"));
		a.onBackPressed();
		Host.settle();

		JsonObject vmail = Host.admin("POST", "/admin/call?login=" + Sms.login() + "&from=7325550403&result=vmail");
		Sms.push(Sms.extras("mt", "newmsg", "aid", vmail.get("aid").getAsString(), "id", vmail.get("msgid").getAsString(), "ca", "7325550403"));
		// The voicemail push makes the app fetch the message and store its msgid on the call row
		// for that aid.
		assertEquals(vmail.get("msgid").getAsString(), db.fetchCallByCallId(vmail.get("aid").getAsString()).getMsgId());
		assertEquals("(732) 555-0403 / New Business Voice Message", shown(notifications().get(0)));
	}

	/**
	 * The other types: sync fetches only the part its mode names, alert notifies, fwdoff dials
	 * the unforward digits, debug stores the level; a push without a type does nothing.
	 */
	@Test
	public void syncAlertForwardOffAndDebug() throws Exception {
		Host.signUp("2015550342");
		Sms.launch();
		BCMDB db = BCMDB.getInstance(Host.app());
		Host.admin("POST", "/admin/call?login=" + Sms.login() + "&from=7325550411&name=Eve+Poe");
		String sSmsId = Sms.text("7325550412", "Ping").get("smsid").getAsString();

		// Mode cust fetches customers only, so the customer's name is present while the text stays
		// absent until the sms mode is pushed.
		Sms.push(Sms.extras("mt", "sync", "mode", "cust"));
		assertEquals("Eve Poe", db.fetchContactByNumber("7325550411").getDisplayName());
		assertNull(db.fetchSms(sSmsId));
		Sms.push(Sms.extras("mt", "sync", "mode", "sms"));
		assertEquals("Ping", db.fetchSms(sSmsId).getTxt());

		Sms.push(Sms.extras("mt", "alert", "ntitle", "Notice", "ctitle", "Plan change", "ctxt", "Your plan renews tomorrow"));
		assertEquals("Plan change / Your plan renews tomorrow", shown(notifications().get(0)));

		Sms.push(Sms.extras("mt", "fwdoff", "un", "*73"));
		// The dial is the last intent the app sent outside itself.
		Intent dial = Host.OUTSIDE.get(Host.OUTSIDE.size() - 1);
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		// The data is decoded before comparing, since the '*' may be percent-encoded in the tel
		// Uri.
		assertEquals("tel:*73", Uri.decode(dial.getData().toString()));

		Sms.push(Sms.extras("mt", "debug", "loglevel", "3"));
		assertEquals(3, BCAPreference.getDebugLevel(Host.app()));

		// A push without mt must start nothing outside, even with an un field, so the count of
		// outside intents stays the same.
		int iOutside = Host.OUTSIDE.size();
		Sms.push(Sms.extras("un", "*74"));
		assertEquals(iOutside, Host.OUTSIDE.size());
	}
}
