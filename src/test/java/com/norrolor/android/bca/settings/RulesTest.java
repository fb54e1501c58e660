/*
 * Checks that the caller choice, emergency and email screens refuse bad entries with a toast, stay
 * in front and send nothing to the server. It also checks that the settings screens show or hide
 * items by the account's capabilities. The second test starts without a plan, then marks the
 * account paid on bcaplanunl and runs a SyncService fetch of the offers, so the same main screen
 * shows the P1 and P2 effects.
 */
package com.norrolor.android.bca.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonParser;
import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.service.SyncService;
import com.norrolor.android.bca.ui.screen.CallerChoiceEditActivity;
import com.norrolor.android.bca.ui.screen.EmailDeliverySetting;
import com.norrolor.android.bca.ui.screen.EmergencyActivity;
import com.norrolor.misc.SyncConstants.SyncElement;
import com.norrolor.misc.SyncConstants.SyncOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules that the settings screens rest on: wrong entries refused, and the P1 / P2 gates. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * A refused save is one where the screen class is unchanged after the menu click and the
	 * latest toast reads exactly sToast; it returns the activity so the test can go on editing.
	 */
	private static Activity save(Activity a, int iItem, Class<?> stays, String sToast) {
		a = Screens.menu(a, iItem);
		assertEquals(stays, a.getClass());
		assertEquals(sToast, ShadowToast.getTextOfLatestToast());
		return a;
	}

	@Test
	public void wrongEntriesAreRefusedAndNothingIsSaved() throws Exception {
		String sMobile = "2015550581";
		Activity a = Screens.drawer(Screens.start(sMobile), R.id.nav_business_settings);
		a = Screens.menu(Screens.tap(a, R.id.settings_caller_choices_item), R.id.action_bar_caller_choice_add_button);
		// The first save has no name at all, and the name check comes first.
		a = save(a, R.id.caller_choice_edit_save_button, CallerChoiceEditActivity.class, "Enter a name for the caller choice.");
		((EditText) a.findViewById(R.id.etTypeInChoice)).setText("Sales");
		Screens.choose((Spinner) a.findViewById(R.id.spinnerAction), "Dial number");
		((EditText) a.findViewById(R.id.etNumber)).setText("73255501");
		a = save(a, R.id.caller_choice_edit_save_button, CallerChoiceEditActivity.class, "Enter a valid phone number to forward the call to.");
		// Switching to a recorded message without recording one gives a third refusal on the same
		// edit screen.
		Screens.choose((Spinner) a.findViewById(R.id.spinnerAction), "Play recorded message");
		a = save(a, R.id.caller_choice_edit_save_button, CallerChoiceEditActivity.class, "Record a message before you save this caller choice.");
		// Two Backs leave the edit screen and then the choice list, returning to business
		// settings.
		a.onBackPressed();
		Host.settle().onBackPressed();

		a = Screens.tap(Host.settle(), R.id.settings_after_hours_item);
		((CompoundButton) a.findViewById(R.id.onoffbutton)).setChecked(true);
		((EditText) a.findViewById(R.id.editNumber)).setText("73255");
		// A five-digit emergency number keeps the emergency screen open.
		a = save(a, R.id.business_hours_greeting_activity_done, EmergencyActivity.class, "Entered Phone Number is not valid, please try again.");
		a.onBackPressed();

		a = Screens.tap(Screens.drawer(Host.settle(), R.id.nav_preferences), R.id.email_layout);
		((EditText) a.findViewById(R.id.et_email_address)).setText("ann@example");
		a = save(a, R.id.done, EmailDeliverySetting.class, "Please enter a valid email address.");
		// After an invalid address the field is emptied, not left holding the rejected text.
		assertEquals("", ((EditText) a.findViewById(R.id.et_email_address)).getText().toString());

		// None of the refused entries reached the server: both arrays are empty and the email is
		// empty.
		assertEquals(JsonParser.parseString("[]"), Screens.settings(sMobile).get("extensions"));
		assertEquals(JsonParser.parseString("[]"), Screens.settings(sMobile).get("emergency"));
		assertEquals("", Screens.account(sMobile).getAsJsonObject("status").get("email").getAsString());
	}

	@Test
	public void p1HidesGreetingAndChoicesAndShowsVoicemailAndP2OffersDialAll() throws Exception {
		String sMobile = "2015550582";
		Activity main = Screens.start(sMobile);
		Activity a = Screens.drawer(main, R.id.nav_business_settings);
		assertEquals(View.VISIBLE, a.findViewById(R.id.settings_welcome_greeting_item).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.settings_caller_choices_item).getVisibility());
		a = Screens.drawer(main, R.id.nav_preferences);
		// Without the paid plan, the welcome greeting and caller choices are shown and the
		// voicemail item is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.voicemail).getVisibility());
		a = Screens.menu(Screens.tap(a, R.id.callerchoices_layout), R.id.action_bar_caller_choice_add_button);
		Spinner actions = a.findViewById(R.id.spinnerAction);
		// Every entry of the action spinner is checked, so Dial All must be missing from the whole
		// list.
		for (int i = 0; i < actions.getCount(); i++)
			assertFalse("Dial All".equals(actions.getItemAtPosition(i)));
		// Two Backs close the edit screen and the choice list, and the final settle leaves the
		// main screen in front.
		a.onBackPressed();
		Host.settle().onBackPressed();
		Host.settle();

		// the plan bought now has P1 and P2; the app fetches the offers
		Host.server().setPaid(sMobile, "bcaplanunl");
		// The offers fetch brings the new plan's capabilities to the app without starting it
		// again.
		SyncService.startSyncService(Host.app(), SyncOperation.FETCH, SyncElement.OFFERS, "test");
		Host.settle();
		// The same main activity is used, so the drawer items must change in place.
		a = Screens.drawer(main, R.id.nav_business_settings);
		assertEquals(View.GONE, a.findViewById(R.id.settings_welcome_greeting_item).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.settings_caller_choices_item).getVisibility());
		a = Screens.drawer(main, R.id.nav_preferences);
		assertEquals(View.VISIBLE, a.findViewById(R.id.voicemail).getVisibility());
		a = Screens.menu(Screens.tap(a, R.id.callerchoices_layout), R.id.action_bar_caller_choice_add_button);
		((EditText) a.findViewById(R.id.etTypeInChoice)).setText("Everyone");
		Screens.choose((Spinner) a.findViewById(R.id.spinnerAction), "Dial All");
		a = Screens.menu(a, R.id.caller_choice_edit_save_button);
		assertTrue(Screens.texts(a).contains("Everyone (press 1)\nAction set\nDial All"));
		// The Dial All action is stored with type "dialall" and no parameters, on key 1 as the
		// account's only choice.
		assertEquals(JsonParser.parseString("[[1,true,\"Everyone\",{\"type\":\"dialall\",\"params\":{}}]]"),
				Screens.settings(sMobile).get("extensions"));
	}
}
