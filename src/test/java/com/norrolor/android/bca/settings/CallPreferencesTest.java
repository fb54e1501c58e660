package com.norrolor.android.bca.settings;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CompoundButton;

import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How calls to customers are placed and where the caller-ID popup shows, in the preference blob. */
@RunWith(RobolectricTestRunner.class)
public class CallPreferencesTest {

	@Test
	public void makingCallsAndCallerIdPositionAreSavedApart() throws Exception {
		String sMobile = "2015550561";
		Activity a = Screens.drawer(Screens.start(sMobile), R.id.nav_preferences);
		a = Screens.tap(a, R.id.making_calls_layout);
		((CompoundButton) a.findViewById(R.id.radioAlwaysMobileNumber)).setChecked(true);
		a = Screens.menu(a, R.id.action_bar_making_call_settings_done);
		assertTrue(Screens.prefs(sMobile), Screens.prefs(sMobile).contains("\"makeCallOpt\":2"));

		a = Screens.tap(a, R.id.callerid_layout);
		((CompoundButton) a.findViewById(R.id.radioBottom)).setChecked(true);
		a = Screens.tap(a, R.id.btnShowMe);
		a = Screens.menu(a, R.id.caller_id_settings_save_button);
		String sRows = Screens.texts(a);
		assertTrue(sRows, sRows.contains("Making calls\nDo not use the business number\n"));
		assertTrue(sRows, sRows.contains("Caller ID popup position\nBottom\n"));
		assertTrue(Screens.prefs(sMobile), Screens.prefs(sMobile).contains("\"callerid_location\":3"));

		// the next save of the blob still carries the making-calls choice
		a = Screens.tap(a, R.id.callerid_layout);
		a = Screens.menu(a, R.id.caller_id_settings_save_button);
		assertTrue(Screens.prefs(sMobile), Screens.prefs(sMobile).contains("\"makeCallOpt\":2"));

		// a choice left with Back is not saved by a later Done that changes nothing
		a = Screens.tap(a, R.id.making_calls_layout);
		((CompoundButton) a.findViewById(R.id.radioAlwaysBusinessNumber)).setChecked(true);
		a.onBackPressed();
		a = Screens.tap(Host.settle(), R.id.making_calls_layout);
		Screens.menu(a, R.id.action_bar_making_call_settings_done);
		assertTrue(Screens.prefs(sMobile), Screens.prefs(sMobile).contains("\"makeCallOpt\":2"));
	}
}
