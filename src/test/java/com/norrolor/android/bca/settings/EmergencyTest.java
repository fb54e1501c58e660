/*
 * Turns on the after-hours emergency number, saves it, and checks the server's "emergency" array
 * and the reopened screen. Then it switches the number off but leaves with Back, and shows that a
 * later save on the business hours screen leaves the array unchanged.
 */
package com.norrolor.android.bca.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.google.gson.JsonParser;
import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.ui.screen.FlexMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The after-hours emergency breakthrough number. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyTest {

	@Test
	public void emergencyNumberIsSavedAndShownAgain() throws Exception {
		String sMobile = "2015550531";
		Activity a = Screens.drawer(Screens.start(sMobile), R.id.nav_business_settings);
		a = Screens.tap(a, R.id.settings_after_hours_item);
		CompoundButton onOff = a.findViewById(R.id.onoffbutton);
		// On a newly signed-up account the switch starts off.
		assertEquals(false, onOff.isChecked());
		onOff.setChecked(true);
		((EditText) a.findViewById(R.id.editNumber)).setText("7325550123");
		a = Screens.menu(a, R.id.business_hours_greeting_activity_done);
		assertEquals(FlexMainActivity.class, a.getClass());
		// The stored array holds the entered number followed by the account's own mobile.
		assertEquals(JsonParser.parseString("[\"7325550123\",\"" + sMobile + "\"]"), Screens.settings(sMobile).get("emergency"));

		a = Screens.tap(a, R.id.settings_after_hours_item);
		assertTrue(((CompoundButton) a.findViewById(R.id.onoffbutton)).isChecked());
		assertEquals("7325550123", ((EditText) a.findViewById(R.id.editNumber)).getText().toString());

		// switched off but left with Back: the next save of another setting keeps the number
		((CompoundButton) a.findViewById(R.id.onoffbutton)).setChecked(false);
		// Back leaves the screen without saving, so the switch-off should not reach the server.
		a.onBackPressed();
		a = Screens.tap(Host.settle(), R.id.settings_business_hours_item);
		// This screen's Done uses the same menu id as the emergency screen's, and saving it must
		// not carry along the unsaved switch-off.
		Screens.menu(a, R.id.business_hours_greeting_activity_done);
		assertEquals(JsonParser.parseString("[\"7325550123\",\"" + sMobile + "\"]"), Screens.settings(sMobile).get("emergency"));
	}
}
