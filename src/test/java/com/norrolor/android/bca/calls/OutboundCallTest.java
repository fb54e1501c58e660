/*
 * Checks outbound business calls. Dialing a number records it as the account's outdial on the
 * server and sends ACTION_CALL to the business access number (aanum), which the server then
 * bridges to the customer. A hang-up after a business call opens a note prompt whose note is saved
 * on that call. The tests also cover calling back from a feed row or a customer page, refusals for
 * a short number, a missing access number, no minutes left or an account on hold, and a failed
 * outdial that offers a personal call. Host.OUTSIDE holds the intents that leave the app, and the
 * Dialer and Feed helpers drive the keypad and read the screen.
 */
package com.norrolor.android.bca.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.screen.CustomerDetailActivity;
import com.norrolor.android.bca.ui.screen.NewNoteActivity;
import com.norrolor.android.bca.ui.screen.StartupActivity;
import com.norrolor.android.bca.ui.screen.UpgradeIntroActivity;
import com.norrolor.api.vr.VRNote;
import com.norrolor.api.vr.VRRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Outbound business calls and their hang-up. */
@RunWith(RobolectricTestRunner.class)
public class OutboundCallTest {
	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void dialerPlacesBusinessCallThroughAccessNumber() throws Exception {
		String sLogin = Host.signUp("2015550261");
		// Cora Cust is a known customer so that the keypad's letter search can find her later.
		Host.admin("POST", "/admin/call?login=" + sLogin + "&from=7325550270&result=answered&name=Cora+Cust");
		Activity a = Host.launch(StartupActivity.class);
		Dialer.open(a);
		Dialer.type(a, "7325550271");
		a.findViewById(R.id.ButtonCall).performClick();
		Host.settle();
		// the outgoing-call warning, then the outdial
		Feed.inWindows(a, R.id.outgoingCallWarningPopupDismissButton).performClick();
		// The outdial runs only after the warning popup is dismissed.
		Host.settle();

		JsonObject acct = Host.admin("GET", "/admin/account?login=" + sLogin);
		// The server holds the customer number, while the phone itself calls aanum.
		assertEquals("7325550271", acct.get("outdial").getAsString());
		// The newest intent sent out of the app is the call.
		Intent call = Host.OUTSIDE.get(Host.OUTSIDE.size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + acct.get("aanum").getAsString(), call.getDataString());
		// the phone's call reaches the business number: the server bridges it to the customer
		assertEquals("7325550271", Host.admin("POST", "/admin/call?login=" + sLogin + "&from=" + sLogin + "&result=answered").get("bridged").getAsString());
		// The bridged call is now one of the server's activities.
		assertTrue(Feed.serverNumbers(sLogin).contains("7325550271"));

		// the keypad's letters find a customer: C-O-R-A, tap the match, call
		Dialer.open(a);
		// On the keypad C, O, R, A sit on 2, 6, 7 and 2, so "2672" matches "Cora".
		Dialer.type(a, "2672");
		assertEquals("Cora Cust", ((TextView) a.findViewById(R.id.tvMatchName)).getText().toString());
		// Tapping the match sets her stored number, so the outdial is 7325550270 and not the typed
		// digits.
		a.findViewById(R.id.llMatch).performClick();
		a.findViewById(R.id.ButtonCall).performClick();
		Host.settle();
		Feed.inWindows(a, R.id.outgoingCallWarningPopupDismissButton).performClick();
		Host.settle();
		assertEquals("7325550270", Host.admin("GET", "/admin/account?login=" + sLogin).get("outdial").getAsString());
	}

	@Test
	public void hangUpOfBusinessCallPromptsForNoteOnThatCall() throws Exception {
		String sLogin = Host.signUp("2015550262");
		Activity a = Host.launch(StartupActivity.class);
		Dialer.open(a);
		Dialer.type(a, "7325550272");
		a.findViewById(R.id.ButtonCall).performClick();
		Host.settle();
		Feed.inWindows(a, R.id.outgoingCallWarningPopupDismissButton).performClick();
		Host.settle();
		// Server side of the call: the business number answers and bridges.
		Host.admin("POST", "/admin/call?login=" + sLogin + "&from=" + sLogin + "&result=answered");

		// the phone's own call states (an outgoing call carries no incoming number)
		Phone.state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		// IDLE after OFFHOOK ends the call, and the activity returned is the one on top
		// afterwards.
		Activity note = Phone.state(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertTrue(note instanceof NewNoteActivity);
		// The prompt counts down to closing itself.
		assertTrue(((TextView) note.findViewById(R.id.new_note_countdown_timer_textview)).getText().toString().startsWith("This window will close in "));
		((EditText) note.findViewById(R.id.new_note_add_own_edittext)).setText("Send the quote");
		((RadioButton) note.findViewById(R.id.new_note_tomorrow_radio_button)).setChecked(true);
		note.findViewById(R.id.new_note_save_button).performClick();
		Host.settle();

		// the note is on the server, on the call just made
		String sPin = Host.admin("GET", "/admin/account?login=" + sLogin).get("pin").getAsString();
		VRNote vrNote = VRRequest.getNotes(sLogin, sPin).getNotes().get(0);
		// The note text is stored URL-encoded, with spaces as %20.
		assertEquals("Send%20the%20quote", vrNote.getTxt());
		// Choosing the tomorrow button gives the note color 1.
		assertEquals(1, vrNote.getColor());
		// The note is tied to the first of the server's activities, the call just bridged.
		assertEquals(Feed.serverActs(sLogin).get(0).getActId(), vrNote.getActivityId());
	}

	@Test
	public void callBackFromFeedRowAndFromCustomer() throws Exception {
		String sLogin = Host.signUp("2015550263");
		// No result given, so this row is a missed call.
		Host.admin("POST", "/admin/call?login=" + sLogin + "&from=7325550273&name=Rita+Row");
		Host.admin("POST", "/admin/call?login=" + sLogin + "&from=7325550274&result=answered&name=Cora+Cust");
		Activity a = Host.launch(StartupActivity.class);
		String sAanum = Host.admin("GET", "/admin/account?login=" + sLogin).get("aanum").getAsString();

		// a missed call's row: the warning, then the outdial
		Feed.row(a, "Rita Row").findViewById(R.id.recent_activity_item_container).performClick();
		Host.settle();
		Feed.inWindows(a, R.id.outgoingCallWarningPopupDismissButton).performClick();
		Host.settle();
		assertEquals("7325550273", Host.admin("GET", "/admin/account?login=" + sLogin).get("outdial").getAsString());
		assertEquals("tel:" + sAanum, Host.OUTSIDE.get(Host.OUTSIDE.size() - 1).getDataString());

		// the customer's page: a number row
		Feed.row(a, "Cora Cust").findViewById(R.id.recent_activity_customer_detail_button).performClick();
		// settle returns the activity now on top, here the customer's page.
		Activity detail = Host.settle();
		assertTrue(detail instanceof CustomerDetailActivity);
		((RecyclerView) detail.findViewById(R.id.recyclerViewNumbers)).getChildAt(0).performClick();
		Host.settle();
		assertEquals("7325550274", Host.admin("GET", "/admin/account?login=" + sLogin).get("outdial").getAsString());
		// Both call-backs dialed aanum, the row's and the customer page's, which makes two.
		assertEquals(2, Host.OUTSIDE.stream().filter(i -> ("tel:" + sAanum).equals(i.getDataString())).count());
	}

	@Test
	public void dialRefusals() throws Exception {
		String sLogin = Host.signUp("2015550264");
		// the trial's 100 minutes are used up
		Host.admin("POST", "/admin/call?login=" + sLogin + "&from=7325550275&result=answered&duration=6000");
		Activity a = Host.launch(StartupActivity.class);
		BCAPreference.setPrefShowCallWarningDialog(a, true); // "do not show" the warning again
		Dialer.open(a);

		// a number too short
		Dialer.type(a, "55512");
		a.findViewById(R.id.ButtonCall).performClick();
		assertTrue(dialog().contains(a.getString(R.string.dial_invalid_number)));
		// Five deletes clear the five digits typed before.
		for (int i = 0; i < 5; i++)
			a.findViewById(R.id.ButtonDelete).performClick();

		// no business number on the phone (the dialer reads it when it opens)
		String sAanum = BCAPreference.getAANUM(a);
		// With aanum empty the call cannot go out.
		BCAPreference.setAANUM(a, "");
		Dialer.open(a);
		Dialer.type(a, "7325550276");
		a.findViewById(R.id.ButtonCall).performClick();
		assertTrue(dialog().contains(a.getString(R.string.dial_generic_error)));
		BCAPreference.setAANUM(a, sAanum);
		// Reopened after restoring aanum so the dialer reads it again.
		Dialer.open(a);

		// no minutes left: the trial is offered an upgrade
		Dialer.type(a, "7325550276");
		a.findViewById(R.id.ButtonCall).performClick();
		Host.settle();
		// Minutes are the only thing missing now, so the balance message shows.
		assertTrue(dialog().contains("Your trial plan balance is 0."));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button opens the upgrade screen.
		assertTrue(Host.settle() instanceof UpgradeIntroActivity);
		// Closing it returns to the main screen for the next refusal.
		Host.top().finish();
		Host.settle();

		// the account is cancelled meanwhile; the account page fetches the offers
		Host.admin("POST", "/admin/state?login=" + sLogin + "&state=cancelled");
		((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_account, 0);
		// Opening the account page fetches the offers, which carries the cancelled state to the
		// app.
		Host.settle();
		Dialer.open(a);
		Dialer.type(a, "7325550276");
		a.findViewById(R.id.ButtonCall).performClick();
		Host.settle();
		assertTrue(dialog().contains(a.getString(R.string.account_state_on_hold_dial)));
		// Every dial in this test was refused, so the server never received an outdial.
		assertFalse(Host.admin("GET", "/admin/account?login=" + sLogin).has("outdial"));
	}

	@Test
	public void outdialRefusedOffersPersonalCall() throws Exception {
		Host.signUp("2015550265");
		Activity a = Host.launch(StartupActivity.class);
		Dialer.open(a);
		Dialer.type(a, "7325550277");
		// Going offline after typing and before Call makes the outdial request fail.
		Host.setOnline(false); // no data connection: the service cannot be reached
		a.findViewById(R.id.ButtonCall).performClick();
		Host.settle();
		Feed.inWindows(a, R.id.outgoingCallWarningPopupDismissButton).performClick();
		Host.settle();
		assertTrue(dialog().contains("Would you like to make a personal call?"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The personal call goes straight to the customer number and not to aanum.
		Host.settle();
		// dialled straight from the mobile
		assertEquals("tel:7325550277", Host.OUTSIDE.get(Host.OUTSIDE.size() - 1).getDataString());
	}

	/** The texts of the newest dialog. */
	private static String dialog() {
		// Gathers the text of every view in the newest dialog's window.
		return Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}
}
