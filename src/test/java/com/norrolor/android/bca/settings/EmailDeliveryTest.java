/*
 * Saves a voicemail delivery address on the preferences email screen. It then checks that the
 * account status on the server holds the address and that the screen shows it again when reopened.
 */
package com.norrolor.android.bca.settings;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.ui.screen.FlexMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The address voicemail is delivered to by email. */
@RunWith(RobolectricTestRunner.class)
public class EmailDeliveryTest {

	@Test
	public void deliveryAddressIsSavedAndShownAgain() throws Exception {
		String sMobile = "2015550541";
		Activity a = Screens.drawer(Screens.start(sMobile), R.id.nav_preferences);
		a = Screens.tap(a, R.id.email_layout);
		((EditText) a.findViewById(R.id.et_email_address)).setText("ann@example.com");
		a = Screens.menu(a, R.id.done);
		assertEquals(FlexMainActivity.class, a.getClass());
		// The address is read from "email" inside the account's "status" object, not from
		// "settings".
		assertEquals("ann@example.com", Screens.account(sMobile).getAsJsonObject("status").get("email").getAsString());

		a = Screens.tap(a, R.id.email_layout);
		// Reopening fills the field from stored data, so a match shows that the value survived the
		// round trip.
		assertEquals("ann@example.com", ((EditText) a.findViewById(R.id.et_email_address)).getText().toString());
	}
}
