package com.norrolor.android.bca.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.norrolor.android.bca.C2DMReceiver;
import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.persistance.BCAPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The legacy C2DM receiver. The manifest routes the C2DM intents to the GCM receiver, so
 * nothing in the app starts C2DMReceiver; these tests start the service as the C2DM client
 * library's broadcast receiver would, with the intent it was handed.
 */
@RunWith(RobolectricTestRunner.class)
public class C2dmTest {
	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	static Activity c2dm(String sAction, Bundle extras) {
		Host.app().startService(new Intent(sAction).setClass(Host.app(), C2DMReceiver.class).putExtras(extras));
		return Host.settle();
	}

	/**
	 * The registration id goes to the server; a text message is stored, notified and
	 * listed; a voicemail message notifies only once its audio is found.
	 */
	@Test
	public void registrationAndMessages() throws Exception {
		Host.signUp("2015550351");
		Activity a = Sms.launch();

		c2dm("com.google.android.c2dm.intent.REGISTRATION", Sms.extras("registration_id", "c2dm-0351"));
		assertEquals("c2dm-0351", Host.admin("GET", "/admin/account?login=" + Sms.login()).get("regid").getAsString());
		assertEquals("c2dm-0351", BCAPreference.getRegistrationId(a));

		String sSmsId = Sms.text("7325550501", "Running late").get("smsid").getAsString();
		c2dm("com.google.android.c2dm.intent.RECEIVE", Sms.extras("mt", "sms", "txt", "Running late",
				"thread", "7325550501," + System.currentTimeMillis() / 1000 + "," + sSmsId));
		assertEquals("(732) 555-0501 / New Business Text Messages", PushTest.shown(PushTest.notifications().get(0)));
		a = Sms.threads(a);
		assertTrue(Host.texts(Sms.row(a, "Running late")).contains("7325550501"));

		JsonObject vmail = Host.admin("POST", "/admin/call?login=" + Sms.login() + "&from=7325550502&result=vmail");
		c2dm("com.google.android.c2dm.intent.RECEIVE", Sms.extras("mt", "newmsg", "aid", vmail.get("aid").getAsString(),
				"id", vmail.get("msgid").getAsString(), "ca", "7325550502"));
		assertEquals("(732) 555-0502 / New Business Voice Message", PushTest.shown(PushTest.notifications().get(0)));

		JsonObject missed = Host.admin("POST", "/admin/call?login=" + Sms.login() + "&from=7325550503");
		c2dm("com.google.android.c2dm.intent.RECEIVE", Sms.extras("mt", "newmsg", "aid", missed.get("aid").getAsString(), "ca", "7325550503"));
		assertEquals("(732) 555-0502 / New Business Voice Message", PushTest.shown(PushTest.notifications().get(0)));
	}
}
