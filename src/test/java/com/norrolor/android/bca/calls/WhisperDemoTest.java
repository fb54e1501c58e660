package com.norrolor.android.bca.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.gson.JsonObject;
import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.screen.WalkThroughActivity;
import com.norrolor.android.bca.ui.screen.WhisperDemoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The whisper demo of the walkthrough. */
@RunWith(RobolectricTestRunner.class)
public class WhisperDemoTest {
	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void testCallRingsThePhoneWithTheWhisper() throws Exception {
		String sLogin = Host.signUp("2015550211");
		// the walkthrough after sign-up, resumed at its whisper step (the contact import comes before it)
		BCAPreference.setWalkthroughState(Host.app(), "WHISPER");
		Activity a = Host.launch(WalkThroughActivity.class);
		assertTrue(a instanceof WhisperDemoActivity);

		a.findViewById(R.id.show).performClick();
		Host.settle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(a.getString(R.string.testcall_success_message), Host.texts(d.getWindow().getDecorView()).trim());
		JsonObject acct = Host.admin("GET", "/admin/account?login=" + sLogin);
		assertEquals(1, acct.getAsJsonArray("testcalls").size());
		// the whisper call shows the business number, which the app keeps to skip the note prompt
		assertEquals(acct.get("aanum").getAsString(), BCAPreference.getTestCallANI(a));

		Host.settle(17000);
		assertFalse(d.isShowing());
	}
}
