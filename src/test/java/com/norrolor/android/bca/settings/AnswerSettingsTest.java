/*
 * Switches whisper on and business voicemail off through the preferences screens, and after each
 * save reads the account's settings back from the server. The second test makes the server
 * unreachable before saving and then reopens each screen to show that the switch still holds its
 * earlier value. Each test calls Screens.start with its own mobile and the plan bcaplan300, so no
 * two tests share an account.
 */
package com.norrolor.android.bca.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CompoundButton;

import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.ui.screen.FlexMainActivity;
import com.norrolor.android.bca.ui.screen.WhisperSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Whisper and business voicemail on or off; a save that fails keeps the old value. */
@RunWith(RobolectricTestRunner.class)
public class AnswerSettingsTest {

	@Test
	public void whisperOnAndBusinessVoicemailOff() throws Exception {
		String sMobile = "2015550551";
		Activity a = Screens.drawer(Screens.start(sMobile, "bcaplan300"), R.id.nav_preferences);
		a = Screens.tap(a, R.id.whisper_option);
		((CompoundButton) a.findViewById(R.id.onoffbutton)).setChecked(true);
		a = Screens.menu(a, R.id.done);
		assertEquals(FlexMainActivity.class, a.getClass());
		// Done returns to the main screen only after the save; the server keeps whisper as the
		// number 1, which is why it is read with getAsInt.
		assertEquals(1, Screens.settings(sMobile).get("whisper").getAsInt());

		a = Screens.tap(a, R.id.voicemail);
		CompoundButton onOff = a.findViewById(R.id.onoffbutton);
		// The voicemail switch starts on, so turning it off is a real change; the server then
		// holds the string "false" under "usevm".
		assertTrue(onOff.isChecked());
		onOff.setChecked(false);
		a = Screens.tap(a, R.id.btn_save);
		assertEquals(FlexMainActivity.class, a.getClass());
		assertEquals("false", Screens.settings(sMobile).get("usevm").getAsString());
	}

	@Test
	public void saveThatFailsKeepsTheOldValue() throws Exception {
		String sMobile = "2015550552";
		Activity main = Screens.drawer(Screens.start(sMobile, "bcaplan300"), R.id.nav_preferences);
		Activity a = Screens.tap(main, R.id.whisper_option);
		((CompoundButton) a.findViewById(R.id.onoffbutton)).setChecked(true);
		Host.server().setReachable(false); // the service does not answer
		a = Screens.menu(a, R.id.done);
		// Once the save fails, the whisper screen stays in front and shows a dialog instead of
		// returning to the main screen.
		assertEquals(WhisperSettingActivity.class, a.getClass());
		assertNotNull(ShadowDialog.getLatestDialog());
		a.onBackPressed();
		// Reopening builds the screen from the stored value, so an unchecked switch shows that the
		// failed save changed nothing.
		a = Screens.tap(Host.settle(), R.id.whisper_option);
		assertFalse(((CompoundButton) a.findViewById(R.id.onoffbutton)).isChecked());
		a.onBackPressed();

		// The server is still unreachable here, so this voicemail save fails as well, and the
		// reopened screen must still show the switch on.
		a = Screens.tap(Host.settle(), R.id.voicemail);
		((CompoundButton) a.findViewById(R.id.onoffbutton)).setChecked(false);
		a = Screens.tap(a, R.id.btn_save);
		a.onBackPressed();
		a = Screens.tap(Host.settle(), R.id.voicemail);
		assertTrue(((CompoundButton) a.findViewById(R.id.onoffbutton)).isChecked());
	}
}
