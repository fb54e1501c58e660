/*
 * Adds caller choices on the list screen and its edit screen, then moves and deletes them,
 * checking both the list text and the "extensions" array the server stores. The class uses
 * Screens.Microphone as the MediaRecorder shadow, so a recording writes Screens.VOICE to the
 * output file, and the uploaded size can be compared with VOICE.length. The third test takes the
 * app offline before saving.
 */
package com.norrolor.android.bca.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonParser;
import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.ui.screen.CallerChoiceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Caller choices: a key that dials a number, a key that plays a recorded message; moving and deleting a choice. */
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
		// Screens.choose selects the spinner entry by its label and throws an AssertionError if
		// the label is not offered, so a renamed action fails here.
		Screens.choose((Spinner) a.findViewById(R.id.spinnerAction), "Dial number");
		((EditText) a.findViewById(R.id.etNumber)).setText("7325550111");
		a = Screens.menu(a, R.id.caller_choice_edit_save_button);

		a = Screens.menu(a, R.id.action_bar_caller_choice_add_button);
		((EditText) a.findViewById(R.id.etTypeInChoice)).setText("Hours");
		Screens.choose((Spinner) a.findViewById(R.id.spinnerAction), "Play recorded message");
		// A recorded-message choice needs audio: the manage button opens a greeting screen,
		// Screens.record records and stops, and Done returns to the edit screen before the choice
		// is saved.
		a = Screens.tap(a, R.id.btnManageRecordedMessage);
		Screens.record(a);
		a = Screens.menu(a, R.id.action_bar_greeting_activity_done);
		a = Screens.menu(a, R.id.caller_choice_edit_save_button);

		assertEquals(CallerChoiceActivity.class, a.getClass());
		String sList = Screens.texts(a);
		// Keys follow the order in which choices are added (first 1, then 2), and the dial number
		// is shown formatted.
		assertTrue(sList, sList.contains("Sales (press 1)\nAction set\nDial number (732) 555-0111"));
		assertTrue(sList, sList.contains("Hours (press 2)\nAction set\nPlay recorded message"));
		// Each entry lists the key, a flag, the name and the action with its parameters, compared
		// as parsed JSON.
		assertEquals(JsonParser.parseString("[[1,true,\"Sales\",{\"type\":\"dial\",\"params\":{\"tnum\":\"7325550111\"}}],"
				+ "[2,true,\"Hours\",{\"type\":\"ann\",\"params\":{}}]]"), Screens.settings(sMobile).get("extensions"));
		// The greeting "aaext2" holds as many bytes as the shadow microphone wrote.
		assertEquals(Screens.VOICE.length, Screens.account(sMobile).getAsJsonObject("greetings").getAsJsonObject("aaext2").get("bytes").getAsInt());
	}

	@Test
	public void movedChoiceFreesItsKeyAndDeletedChoiceIsGone() throws Exception {
		String sMobile = "2015550512";
		Activity a = Screens.drawer(Screens.start(sMobile), R.id.nav_business_settings);
		a = Screens.tap(a, R.id.settings_caller_choices_item);
		// Both choices take the same action, so they differ only in name and take keys 1 and 2.
		for (String sName : new String[] { "Sales", "Support" }) {
			a = Screens.menu(a, R.id.action_bar_caller_choice_add_button);
			((EditText) a.findViewById(R.id.etTypeInChoice)).setText(sName);
			Screens.choose((Spinner) a.findViewById(R.id.spinnerAction), "Take a message");
			a = Screens.menu(a, R.id.caller_choice_edit_save_button);
		}
		// Sales moves from key 1 to key 5
		RecyclerView list = a.findViewById(R.id.recyclerViewCallerChoices);
		list.getChildAt(0).performClick();
		a = Host.settle();
		Screens.choose((Spinner) a.findViewById(R.id.spinnerButton), "5");
		// The menu item is clicked directly rather than through Screens.menu, so that the list can
		// be laid out before the app settles.
		shadowOf(a).clickMenuItem(R.id.caller_choice_edit_save_button);
		Host.layOut(list); // as on a phone, the list below lays out again while the save goes on
		a = Host.settle();
		// A second layout after the settle makes the rows show the saved state before their text
		// is read.
		Host.layOut(list);
		String sList = Screens.texts(a);
		// Moving Sales to key 5 must free key 1, so no row may still read "(press 1)".
		assertFalse(sList, sList.contains("(press 1)"));
		assertTrue(sList, sList.contains("Press 5\nSales (press 5)\nAction set\nTake a message"));

		// Support (key 2, now the first row) is deleted
		list.getChildAt(0).performClick();
		a = Screens.tap(Host.settle(), R.id.btnDelete);
		// Delete asks for confirmation; only the positive button carries the deletion out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		a = Host.settle();
		sList = Screens.texts(a);
		assertFalse(sList, sList.contains("Support"));
		assertTrue(sList, sList.contains("Sales (press 5)"));
		// The deleted choice stays in the server's array with its key 2 and its flag false, while
		// Sales is listed first with key 5.
		assertEquals(JsonParser.parseString("[[5,true,\"Sales\",{\"type\":\"vm\",\"params\":{}}],"
				+ "[2,false,\"Support\",{\"type\":\"vm\",\"params\":{}}]]"), Screens.settings(sMobile).get("extensions"));
	}

	/** The user adds a choice while the phone is offline; the save fails, and the caller choices do not list it. */
	@Test
	public void failedSaveDoesNotListTheChoice() throws Exception {
		Activity a = Screens.drawer(Screens.start("2015550513"), R.id.nav_business_settings);
		a = Screens.tap(a, R.id.settings_caller_choices_item);
		a = Screens.menu(a, R.id.action_bar_caller_choice_add_button);
		((EditText) a.findViewById(R.id.etTypeInChoice)).setText("Sales");
		Screens.choose((Spinner) a.findViewById(R.id.spinnerAction), "Take a message");
		// The app is set offline only after the entries are filled in, so just the save meets the
		// offline state.
		Host.setOnline(false);
		a = Screens.menu(a, R.id.caller_choice_edit_save_button);
		assertEquals(CallerChoiceActivity.class, a.getClass());
		// The list is laid out by hand so its rows exist before their text is read.
		Host.layOut(a.findViewById(R.id.recyclerViewCallerChoices));
		String sList = Screens.texts(a);
		assertFalse(sList, sList.contains("Sales"));
	}
}
