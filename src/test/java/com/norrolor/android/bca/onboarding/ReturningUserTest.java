package com.norrolor.android.bca.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.screen.FlexMainActivity;
import com.norrolor.android.bca.ui.screen.StartupActivity;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.api.vr.VRRequest;
import com.norrolor.utils.AndroidUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An account that exists already is picked up, re-authorized on a new device, or logged in again. */
@RunWith(RobolectricTestRunner.class)
public class ReturningUserTest {
	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	/** The app's data is gone but the account is there: "Welcome back", the main screen, the preferences restored. */
	@Test
	public void pickUpExistingAccount() throws Exception {
		String sMobile = "2015550131";
		Host.signUp(sMobile);
		BCAPreference.setMakingCallOption(Host.app(), 2);
		BCAPreference.setBusinessRingtone(Host.app(), false);
		BCAPreference.setCalleridLocation(Host.app(), 2);
		BCAUtils.saveBcmPrefs(Host.app());
		Host.settle();
		BCAPreference.removeAll(Host.app());

		Steps.startAndVerify(sMobile);
		Dialog d = Steps.dialog("NoticeDialogFragment");
		assertTrue(Host.texts(d.getWindow().getDecorView()).contains("Welcome back! Your business number is (201) 555-0101."));
		Steps.tap(d, R.id.btnOk);
		assertTrue(Host.top() instanceof FlexMainActivity);
		assertEquals(1, Host.STACK.size()); // nothing of the sign-up flow is left under the main screen
		assertEquals(2, BCAPreference.getMakingCallOption(Host.app()));
		assertEquals(false, BCAPreference.getBusinessRingtone(Host.app()));
		assertEquals(2, BCAPreference.getCalleridLocation(Host.app(), 1));
	}

	/** The account is bound to another device: the texted PIN (a wrong one refused) moves it to this one. */
	@Test
	public void reauthorizeChangedDevice() throws Exception {
		String sMobile = "2015550132";
		// the account was made on another phone
		VRRequest.verifyNumber("", "", sMobile);
		VRRequest.checkCode("", "", sMobile, Steps.texted(sMobile, "code"));
		VRRequest.register("bca", "gp", sMobile, "1.0", "other-phone", "Android 15", "", null);

		Steps.startAndVerify(sMobile);
		Dialog d = Steps.dialog("DeviceHasChangedDialogFragment");
		assertTrue(Host.texts(d.getWindow().getDecorView()).contains("PIN has been sent to you."));
		String sPin = Steps.texted(sMobile, "pin");
		((EditText) d.findViewById(R.id.etPin)).setText(sPin.equals("0000") ? "1111" : "0000");
		Steps.tap(d, R.id.btnConfirmCode);
		assertTrue(d.isShowing());
		assertEquals("other-phone", Host.admin("GET", "/admin/account?login=" + sMobile).get("cid").getAsString());

		((EditText) d.findViewById(R.id.etPin)).setText(sPin);
		Steps.tap(d, R.id.btnConfirmCode);
		assertEquals(AndroidUtils.getClientId(Host.app()), Host.admin("GET", "/admin/account?login=" + sMobile).get("cid").getAsString());
		assertTrue(Host.top() instanceof StartupActivity);
		// the next start picks the account up
		Host.launch(StartupActivity.class);
		Steps.tap(Steps.dialog("NoticeDialogFragment"), R.id.btnOk);
		assertTrue(Host.top() instanceof FlexMainActivity);
	}

	/** A 401 marks the PIN changed; the start registers again, stores the new PIN and opens the main screen. */
	@Test
	public void recoverFromChangedPin() throws Exception {
		String sMobile = "2015550133";
		Host.signUp(sMobile);
		String sPin = BCAPreference.getPIN(Host.app());
		BCAPreference.setPIN(Host.app(), sPin.equals("0000") ? "1111" : "0000");

		FlexMainActivity main = (FlexMainActivity) Host.launch(StartupActivity.class);
		assertTrue(main.getIntent().getBooleanExtra("pickup", false));
		assertEquals(sPin, BCAPreference.getPIN(Host.app()));
		assertEquals("", BCAPreference.getPINstate(Host.app()));
	}
}
