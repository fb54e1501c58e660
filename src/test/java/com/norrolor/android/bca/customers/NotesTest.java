/*
 * Robolectric tests for notes: written from a call row, from a customer page and from the notes
 * tab, refused when incomplete, listed by day, refiled or deleted, and set up as quick notes in
 * Settings. Notes are seeded by REST posts of txt, an optional abid and a color, and are read back
 * by their URL-encoded text. In these tests color 0 is shown under Today, 1 under Tomorrow and 2
 * under Later. write() drives the note screen for a single note, and title() reads the title of an
 * AppCompat dialog.
 */
package com.norrolor.android.bca.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.screen.FlexMainActivity;
import com.norrolor.android.bca.ui.screen.NewNoteActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Notes. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
	@Before
	public void setUp() throws Exception {
		// Each test signs up its own login, from 2015550421 through 2015550427.
		Host.setUp();
	}

	/** A note written on its own, on a customer and on a call reaches the server with what it is on. */
	@Test
	public void writeNote() throws Exception {
		Host.signUp("2015550421");
		JsonObject call = Host.admin("POST", "/admin/call?login=2015550421&from=7325550211&name=Ann+Lee&result=answered");
		FlexMainActivity main = Ui.start(R.id.nav_recent_activities);
		// The add-note button on the call's row opens the note screen; choosing Later gives color
		// 2.
		Activity a = write(Ui.inRow(main, "Ann Lee", R.id.recent_activity_add_note_button), "Called back", R.id.new_note_later_radio_button);
		JsonObject note = Ui.note("Called%20back");
		// A note written from a call carries both the call's aid and its customer's abid.
		assertEquals(call.get("aid"), note.get("aid"));
		assertEquals(call.get("abid"), note.get("abid"));
		assertEquals(2, note.get("color").getAsInt());

		main.loadFragmentById(R.id.nav_customers);
		a = Ui.tap(Host.settle(), "Ann Lee");
		a = write(a.findViewById(R.id.btnNote), "Send quote", R.id.new_note_tomorrow_radio_button);
		assertEquals(call.get("abid"), Ui.note("Send%20quote").get("abid"));
		// A note from the customer page has the abid but no aid property at all, so get returns
		// null.
		assertNull(Ui.note("Send%20quote").get("aid"));
		assertTrue(Ui.texts(a), Ui.texts(a).contains("Notes\nEdit Notes\nSend quote\nTomorrow\n"));

		a.onBackPressed();
		main.loadFragmentById(R.id.nav_notes);
		a = write(Host.settle().findViewById(R.id.notes_main_screen_fab), "Order paper", R.id.new_note_today_radio_button);
		// A note from the notes tab is on no customer, which the server records as abid 0; the
		// three notes are all there.
		assertEquals(0, Ui.note("Order%20paper").get("abid").getAsInt());
		assertEquals(3, Ui.notes().size());
		assertTrue(Ui.texts(a), Ui.texts(a).contains("Today\nOrder paper\n"));
	}

	/**
	 * Checks: a note needs a choice of text and of when, and typed text; nothing else is
	 * sent. Back from the note screen goes through the old tab screen to the main screen.
	 */
	@Test
	public void emptyNoteRefused() throws Exception {
		Activity main = Ui.open("2015550422", R.id.nav_notes);
		Activity a = Ui.click(main, R.id.notes_main_screen_fab);
		((RadioButton) a.findViewById(R.id.new_note_today_radio_button)).setChecked(true);
		// With only a day chosen, saving is refused for the lack of a note choice.
		a = Ui.click(a, R.id.new_note_save_button);
		assertEquals("Pick a note before you save.", ShadowToast.getTextOfLatestToast());
		((RadioButton) a.findViewById(R.id.new_note_add_own_checkbox)).setChecked(true);
		// Choosing to type one's own note with the text left empty gets a different refusal, and
		// the note screen stays in front.
		a = Ui.click(a, R.id.new_note_save_button);
		assertEquals("Type a note before you save.", ShadowToast.getTextOfLatestToast());
		assertTrue(a instanceof NewNoteActivity);

		a.onBackPressed();
		a = Host.settle();
		assertTrue(a instanceof FlexMainActivity);
		// Back leads to a new main activity rather than the one that was opened, with only one
		// screen left on Host.STACK.
		assertNotSame(main, a);
		assertEquals(1, Host.STACK.size());
		assertEquals(0, Ui.notes().size());
	}

	/** The notes list shows the server's notes under Today, Tomorrow and Later, with the customer they are on. */
	@Test
	public void browseNotes() throws Exception {
		Host.signUp("2015550423");
		String sAbid = Host.admin("POST", "/admin/call?login=2015550423&from=7325550231&name=Ann+Lee").get("abid").getAsString();
		Ui.rest("POST", "/urest1.0/vr/note", "txt", "Ship%20order", "color", "2");
		Ui.rest("POST", "/urest1.0/vr/note", "txt", "Send%20quote", "abid", sAbid, "color", "0");
		Ui.rest("POST", "/urest1.0/vr/note", "txt", "Pay%20rent", "color", "1");
		Activity a = Ui.start(R.id.nav_notes);
		// Today comes first and shows the customer's name under its note; notes without a customer
		// have no name line.
		assertTrue(Ui.texts(a), Ui.texts(a).matches("(?s)Notes\nToday\nSend quote\nAnn Lee\n.*\nTomorrow\nPay rent\n.*\nLater\nShip order\n.*"));

		Ui.rest("POST", "/urest1.0/vr/note", "txt", "Call%20bank", "color", "0");
		a = Ui.pull(a, R.id.swipeRefreshNotes);
		assertTrue(Ui.texts(a), Ui.texts(a).startsWith("Notes\nToday\nCall bank\n"));
		// The list's count equals the four notes.
		assertEquals(4, ((ListView) a.findViewById(R.id.listViewNotes)).getCount());
	}

	/**
	 * Notes picked in the notes list move to another day or go, and so do notes picked in
	 * one customer's notes; the server follows.
	 */
	@Test
	public void refileAndDeleteNotes() throws Exception {
		Host.signUp("2015550424");
		String sAbid = Host.admin("POST", "/admin/call?login=2015550424&from=7325550241&name=Ann+Lee").get("abid").getAsString();
		Ui.rest("POST", "/urest1.0/vr/note", "txt", "Pay%20rent", "color", "0");
		Ui.rest("POST", "/urest1.0/vr/note", "txt", "Call%20bank", "color", "0");
		Ui.rest("POST", "/urest1.0/vr/note", "txt", "Send%20quote", "abid", sAbid, "color", "0");
		FlexMainActivity main = Ui.start(R.id.nav_notes);
		Activity a = main;
		Ui.inRow(a, "Pay rent", R.id.notes_checkbox).performClick();
		a = Ui.click(a, R.id.id_btn_later);
		// Checking a note and pressing Later refiles it to color 2 on the server.
		assertEquals(2, Ui.note("Pay%20rent").get("color").getAsInt());
		Ui.inRow(a, "Call bank", R.id.notes_checkbox).performClick();
		// With a note checked, the FAB asks for confirmation and deletes once the positive button
		// is pressed.
		a = Ui.click(a, R.id.notes_main_screen_fab);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		a = Host.settle();
		// Ui.note gives null for a note the server no longer has.
		assertNull(Ui.note("Call%20bank"));
		assertTrue(Ui.texts(a), Ui.texts(a).matches("(?s)Notes\nToday\nSend quote\n.*\nLater\nPay rent\n.*"));

		main.loadFragmentById(R.id.nav_customers);
		a = Ui.click(Ui.tap(Host.settle(), "Ann Lee"), R.id.btnEditNotes);
		Ui.inRow(a, "Send quote", R.id.notes_checkbox).performClick();
		a = Ui.click(a, R.id.notes_edit_screen_fab);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The home button goes up from the edit-notes screen to the customer page, which then
		// shows "No notes".
		a = Ui.menu(Host.settle(), android.R.id.home);
		assertNull(Ui.note("Send%20quote"));
		// Only Pay rent, which is on no customer, is left.
		assertEquals(1, Ui.notes().size());
		assertTrue(Ui.texts(a), Ui.texts(a).contains("Notes\nEdit Notes\nNo notes"));
	}

	/** A customer's note deleted while the screen is away until the sync ends: back on it, the wait dialog is gone. */
	@Test
	public void deleteNoteWhilePaused() throws Exception {
		Host.signUp("2015550427");
		String sAbid = Host.admin("POST", "/admin/call?login=2015550427&from=7325550271&name=Ann+Lee").get("abid").getAsString();
		Ui.rest("POST", "/urest1.0/vr/note", "txt", "Send%20quote", "abid", sAbid, "color", "0");
		Ui.start(R.id.nav_customers);
		Activity a = Ui.click(Ui.tap(Host.settle(), "Ann Lee"), R.id.btnEditNotes);
		Ui.inRow(a, "Send quote", R.id.notes_checkbox).performClick();
		a = Ui.click(a, R.id.notes_edit_screen_fab);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the delete starts; its sync has not run yet
		// The latest dialog at this point is the wait dialog of the running delete.
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof ProgressDialog && wait.isShowing());
		// The last controller on Host.STACK is the screen in front, the edit-notes screen, which
		// is paused while the sync runs and then resumed.
		ActivityController<? extends Activity> c = Host.STACK.get(Host.STACK.size() - 1);
		c.pause();
		Host.settle();
		c.resume();
		assertNull(Ui.note("Send%20quote"));
		// The wait dialog is closed after the resume, even though the sync finished while the
		// screen was paused.
		assertFalse(wait.isShowing());
	}

	/**
	 * Settings' note options show the server's quick notes; one added there reaches the
	 * server and the note screen; the after-call switch is kept on the phone.
	 */
	@Test
	public void quickNoteOptions() throws Exception {
		Host.signUp("2015550425");
		// The prenotes value is a JSON array sent as a string.
		Ui.rest("POST", "/urest1.0/vr/status", "prenotes", "[\"Call back\"]");
		FlexMainActivity main = Ui.start(R.id.nav_preferences);
		Activity a = Ui.click(main, R.id.note_option);
		assertTrue(Ui.texts(a), Ui.texts(a).contains("Call back"));
		a = Ui.menu(a, R.id.action_bar_edit_quick_notes);
		((EditText) a.findViewById(R.id.etNewNote)).setText("Send quote");
		// The second tap on the edit menu item closes the edit; the server then holds both quick
		// notes in the order they were added.
		a = Ui.menu(Ui.click(a, R.id.btnAddNote), R.id.action_bar_edit_quick_notes);
		assertEquals("[\"Call back\",\"Send quote\"]", Ui.rest("GET", "/urest1.0/vr/status").getAsJsonObject().get("prenotes").toString());
		// The after-call switch starts on, and turning it off is stored on the phone right away.
		assertTrue(BCAPreference.getNoteToggleState(a));
		((SwitchCompat) a.findViewById(R.id.switchNoteAfterCall)).setChecked(false);
		assertFalse(BCAPreference.getNoteToggleState(a));

		a.onBackPressed();
		main.loadFragmentById(R.id.nav_notes);
		a = Ui.click(Host.settle(), R.id.notes_main_screen_fab);
		// The note screen lists the quick notes in server order, followed by the own-note option.
		assertTrue(Ui.texts(a), Ui.texts(a).contains("Choose a note\nCall back\nSend quote\nType your own note\n"));
		((RadioButton) a.findViewById(R.id.new_notes_second_quicknote_radio_button)).setChecked(true);
		((RadioButton) a.findViewById(R.id.new_note_today_radio_button)).setChecked(true);
		Ui.click(a, R.id.new_note_save_button);
		// The second quick note, saved with Today, reaches the server as color 0.
		assertEquals(0, Ui.note("Send%20quote").get("color").getAsInt());
	}

	/** Checks: an empty quick note and a fourth one are refused. */
	@Test
	public void quickNoteLimits() throws Exception {
		Host.signUp("2015550426");
		Ui.rest("POST", "/urest1.0/vr/status", "prenotes", "[\"Call back\",\"Send quote\"]");
		Activity a = Ui.menu(Ui.click(Ui.start(R.id.nav_preferences), R.id.note_option), R.id.action_bar_edit_quick_notes);
		// Adding with the field empty opens a dialog titled "Empty note".
		a = Ui.click(a, R.id.btnAddNote);
		assertEquals("Empty note", title(ShadowDialog.getLatestDialog()));
		((EditText) a.findViewById(R.id.etNewNote)).setText("Pay rent");
		a = Ui.click(a, R.id.btnAddNote);
		((EditText) a.findViewById(R.id.etNewNote)).setText("Order paper");
		// A third note is accepted, but a fourth is refused with "Too many notes".
		a = Ui.click(a, R.id.btnAddNote);
		assertEquals("Too many notes", title(ShadowDialog.getLatestDialog()));
		Ui.menu(a, R.id.action_bar_edit_quick_notes);
		// Only the first three quick notes reach the server.
		assertEquals("[\"Call back\",\"Send quote\",\"Pay rent\"]", Ui.rest("GET", "/urest1.0/vr/status").getAsJsonObject().get("prenotes").toString());
	}

	private static String title(Dialog d) {
		// The title is read from AppCompat's alertTitle view, which matches the support
		// AlertDialog used in these tests.
		return ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
	}

	/** Taps the view that opens the note screen, types the note, picks when, saves; returns the screen in front. */
	private static Activity write(View opener, String sText, int iWhen) {
		opener.performClick();
		Activity a = Host.settle();
		// This checks that the opener led to the note screen before anything is typed.
		assertTrue(a instanceof NewNoteActivity);
		((EditText) a.findViewById(R.id.new_note_add_own_edittext)).setText(sText);
		((RadioButton) a.findViewById(iWhen)).setChecked(true);
		// The screen that is in front after the save is returned for the caller's own checks.
		return Ui.click(a, R.id.new_note_save_button);
	}
}
