package com.norrolor.android.bca.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonParser;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.ui.screen.CallerChoiceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 35: caller choices, a key that dials a number and a key that plays a recorded message. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.Microphone.class)
public class CallerChoiceTest {

	@Test
	public void choicesDialANumberAndPlayARecordedMessage() throws Exception {
		String sMobile = "2015550511";
		Activity a = Screens.drawer(Screens.start(sMobile), R.id.nav_business_settings);
		a = Screens.tap(a, R.id.settings_caller_choices_item);
		assertEquals(View.VISIBLE, a.findViewById(R.id.llCallerChoicePlayer).getVisibility());

		a = Screens.menu(a, R.id.action_bar_caller_choice_add_button);
		((EditText) a.findViewById(R.id.etTypeInChoice)).setText("Sales");
		Screens.choose((Spinner) a.findViewById(R.id.spinnerAction), "Dial number");
		((EditText) a.findViewById(R.id.etNumber)).setText("7325550111");
		a = Screens.menu(a, R.id.caller_choice_edit_save_button);

		a = Screens.menu(a, R.id.action_bar_caller_choice_add_button);
		((EditText) a.findViewById(R.id.etTypeInChoice)).setText("Hours");
		Screens.choose((Spinner) a.findViewById(R.id.spinnerAction), "Play recorded message");
		a = Screens.tap(a, R.id.btnManageRecordedMessage);
		Screens.record(a);
		a = Screens.menu(a, R.id.action_bar_greeting_activity_done);
		a = Screens.menu(a, R.id.caller_choice_edit_save_button);

		assertEquals(CallerChoiceActivity.class, a.getClass());
		String sList = Screens.texts(a);
		assertTrue(sList, sList.contains("Sales (press 1)\nAction set\nDial number (732) 555-0111"));
		assertTrue(sList, sList.contains("Hours (press 2)\nAction set\nPlay recorded message"));
		assertEquals(JsonParser.parseString("[[1,true,\"Sales\",{\"type\":\"dial\",\"params\":{\"tnum\":\"7325550111\"}}],"
				+ "[2,true,\"Hours\",{\"type\":\"ann\",\"params\":{}}]]"), Screens.settings(sMobile).get("extensions"));
		assertEquals(Screens.VOICE.length, Screens.account(sMobile).getAsJsonObject("greetings").getAsJsonObject("aaext2").get("bytes").getAsInt());
	}
}
