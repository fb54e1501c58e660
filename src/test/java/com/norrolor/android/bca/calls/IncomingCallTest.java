package com.norrolor.android.bca.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.ui.component.CustomToast;
import com.norrolor.android.bca.ui.screen.FlexMainActivity;
import com.norrolor.android.bca.ui.screen.NewNoteActivity;
import com.norrolor.android.bca.ui.screen.StartupActivity;
import com.norrolor.api.vr.VRRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

/** An incoming business call through the phone-state receiver and the note prompt after it. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void customerCallShowsCallerIdReportsAcceptAndPromptsForNote() throws Exception {
		String sLogin = Host.signUp("2015550281");
		Host.admin("POST", "/admin/call?login=" + sLogin + "&from=7325550291&result=answered&name=Carl+Customer&ext=2");
		Host.launch(StartupActivity.class);

		// the customer calls again: the popup names him and his last choice
		Phone.state(TelephonyManager.EXTRA_STATE_RINGING, "7325550291");
		String sShown = Host.texts(popups().get(popups().size() - 1).getView());
		assertTrue(sShown, sShown.contains("Carl Customer") && sShown.contains("(732) 555-0291"));
		assertTrue(sShown, sShown.contains("Selected Extension:2")); // his last caller choice

		// answered: accept is reported, the popup goes
		Phone.state(TelephonyManager.EXTRA_STATE_OFFHOOK, "7325550291");
		JsonArray ja = Host.admin("GET", "/admin/account?login=" + sLogin).getAsJsonArray("screening");
		assertEquals(1, ja.size());
		assertTrue(ja.toString(), ja.toString().contains("accept") && ja.toString().contains("7325550291"));

		// hung up: the note prompt counts down and closes itself
		Activity note = Phone.state(TelephonyManager.EXTRA_STATE_IDLE, "7325550291");
		assertTrue(note instanceof NewNoteActivity);
		assertTrue(Host.settle(11000) instanceof FlexMainActivity);
		String sPin = Host.admin("GET", "/admin/account?login=" + sLogin).get("pin").getAsString();
		assertEquals(0, VRRequest.getNotes(sLogin, sPin).getNotes().size());
	}

	@Test
	public void unknownOrRejectedCallsAndTheNoteOptOut() throws Exception {
		String sLogin = Host.signUp("2015550282");
		Host.admin("POST", "/admin/call?login=" + sLogin + "&from=7325550292&result=answered&name=Cleo+Customer");
		Activity main = Host.launch(StartupActivity.class);

		// a number that is no customer: no popup, nothing reported
		Phone.state(TelephonyManager.EXTRA_STATE_RINGING, "7325550299");
		Phone.state(TelephonyManager.EXTRA_STATE_IDLE, "7325550299");
		assertEquals(0, popups().size());

		// the customer's call is not answered: reject is reported, the popup goes, no prompt
		Phone.state(TelephonyManager.EXTRA_STATE_RINGING, "7325550292");
		Toast toast = popups().get(popups().size() - 1);
		assertTrue(Phone.state(TelephonyManager.EXTRA_STATE_IDLE, "7325550292") == main);
		assertTrue(shadowOf(toast).isCancelled());
		String sScreening = Host.admin("GET", "/admin/account?login=" + sLogin).getAsJsonArray("screening").toString();
		assertTrue(sScreening, sScreening.contains("reject") && !sScreening.contains("accept"));

		// answered, then "never show" on the prompt: the next call prompts no more
		Phone.state(TelephonyManager.EXTRA_STATE_RINGING, "7325550292");
		Phone.state(TelephonyManager.EXTRA_STATE_OFFHOOK, "7325550292");
		Activity note = Phone.state(TelephonyManager.EXTRA_STATE_IDLE, "7325550292");
		note.findViewById(R.id.new_note_never_show_text_view).performClick();
		assertTrue(Host.settle() == main);
		Phone.state(TelephonyManager.EXTRA_STATE_RINGING, "7325550292");
		Phone.state(TelephonyManager.EXTRA_STATE_OFFHOOK, "7325550292");
		assertTrue(Phone.state(TelephonyManager.EXTRA_STATE_IDLE, "7325550292") == main);

		// an account on hold (the account page fetches the offers) gets no popup
		Host.admin("POST", "/admin/state?login=" + sLogin + "&state=cancelled");
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_account, 0);
		Host.settle();
		int iShown = popups().size();
		Phone.state(TelephonyManager.EXTRA_STATE_RINGING, "7325550292");
		Phone.state(TelephonyManager.EXTRA_STATE_IDLE, "7325550292");
		assertEquals(iShown, popups().size());
	}

	/** The caller-ID popups shown (the event feed's own notices are toasts too). */
	private static List<Toast> popups() {
		return shadowOf(Host.app()).getShownToasts().stream().filter(t -> t instanceof CustomToast).collect(Collectors.toList());
	}
}
