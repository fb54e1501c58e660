/*
 * Turns on the business ringtone for an account that already has a logged customer call, and
 * answers the system ringtone picker from the test. It then checks the ringtone and numbers that
 * BCAUtils reports, the saved preference blob and the row text. Turning the ringtone off must
 * leave no numbers and store false.
 */
package com.norrolor.android.bca.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.CompoundButton;

import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.util.BCAUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

/** Customer calls ring with the business ringtone. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	@Test
	public void businessRingtoneCoversTheCustomersUntilTurnedOff() throws Exception {
		String sMobile = "2015550571";
		Activity main = Screens.start(sMobile);
		// The admin call logs a call from 7325550144 before the screen opens; that is the one
		// number expected in the contact later.
		Host.admin("POST", "/admin/call?login=" + sMobile + "&from=7325550144&name=Ann+Lee");
		Activity a = Screens.tap(Screens.drawer(main, R.id.nav_preferences), R.id.ringtone_layout);
		((CompoundButton) a.findViewById(R.id.switchRingtoneState)).setChecked(true);
		a = Screens.tap(a, R.id.btnChangeRingtone);
		Intent picker = Host.OUTSIDE.get(Host.OUTSIDE.size() - 1);
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/17");
		// receiveResult hands the screen the picker's answer as if the user had chosen the tone,
		// and the app settles before Save.
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		a = Screens.menu(Host.settle(), R.id.ringtone_settings_save_button);

		// the BusinessCall contact rings with the tone and holds the customer's number
		assertEquals(tone, BCAUtils.getCurrentRingtone(a));
		// After the save, the contact holds only the number of the logged caller.
		assertEquals(Set.of("7325550144"), BCAUtils.getAllAddressBookContacts(a));
		assertTrue(Screens.prefs(sMobile), Screens.prefs(sMobile).contains("\"busRingtone\":true"));
		// The row shows 17, the last segment of the picked URI.
		assertTrue(Screens.texts(a).contains("Business call ringtone\n17\n"));

		a = Screens.tap(a, R.id.ringtone_layout);
		((CompoundButton) a.findViewById(R.id.switchRingtoneState)).setChecked(false);
		a = Screens.menu(a, R.id.ringtone_settings_save_button);
		// Turning the ringtone off empties the contact's numbers, not just the flag in the
		// preference blob.
		assertEquals(Set.of(), BCAUtils.getAllAddressBookContacts(a));
		assertTrue(Screens.prefs(sMobile), Screens.prefs(sMobile).contains("\"busRingtone\":false"));
	}
}
