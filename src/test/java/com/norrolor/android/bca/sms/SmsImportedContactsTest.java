/*
 * Tests texting newly imported contacts. Two contacts are written into Robolectric's contacts
 * provider, then the user goes from preferences to the import screen, selects every row, turns on
 * sending a message and taps Next to reach SendSMSToImportedContactsActivity. A send with the
 * _your-name_ placeholder still in the text asks for the user's name and sends nothing. After the
 * placeholder is replaced, one text goes to each contact with #name# filled in; this is checked
 * against the server's networkout list, and the app returns to FlexMainActivity.
 */
package com.norrolor.android.bca.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.ui.screen.FlexMainActivity;
import com.norrolor.android.bca.ui.screen.SendSMSToImportedContactsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

/** Text the business number to the contacts just imported. */
@RunWith(RobolectricTestRunner.class)
public class SmsImportedContactsTest {
	/**
	 * Appended after the name is filled in; both expected texts end with it, so the app must send
	 * the long message whole.
	 */
	static final String LONGER = " Calls and texts to it come straight to this phone, so save it today.";

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	/** A contact in the phone's address book. */
	static void contact(String sGiven, String sFamily, String sNumber, int iType) {
		// Creates a raw contact under account name "phone"; its id, parsed from the last segment
		// of the returned Uri, links the name row and the phone row to it.
		ContentValues account = new ContentValues();
		account.put(ContactsContract.RawContacts.ACCOUNT_NAME, "phone");
		Uri raw = Host.app().getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, account);
		long lId = Long.parseLong(raw.getLastPathSegment());
		ContentValues name = new ContentValues();
		name.put(ContactsContract.Data.RAW_CONTACT_ID, lId);
		name.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		// Given and family names are stored as well as the display name; the sent texts expect the
		// given name alone in place of #name#.
		name.put(StructuredName.DISPLAY_NAME, sGiven + " " + sFamily);
		name.put(StructuredName.GIVEN_NAME, sGiven);
		name.put(StructuredName.FAMILY_NAME, sFamily);
		Host.app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, name);
		ContentValues phone = new ContentValues();
		phone.put(ContactsContract.Data.RAW_CONTACT_ID, lId);
		phone.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		phone.put(Phone.NUMBER, sNumber);
		phone.put(Phone.TYPE, iType);
		Host.app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
	}

	/**
	 * After importing two contacts with "send a message" on, the prefilled text goes out
	 * only once the user's name replaces the placeholder, to each contact's mobile with the
	 * contact's name filled in.
	 */
	@Test
	public void textImportedContacts() throws Exception {
		Host.signUp("2015550331");
		contact("Ann", "Lee", "7325550301", Phone.TYPE_MOBILE);
		contact("Bob", "Ray", "7325550302", Phone.TYPE_MOBILE);
		Activity a = Sms.launch();
		((FlexMainActivity) a).onNavigationItemSelected(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_preferences));
		a = Host.settle();
		a.findViewById(R.id.contact_import).performClick();
		a = Host.settle();
		RecyclerView rv = a.findViewById(R.id.recyclerViewContacts);
		// Clicks every visible row so that each imported contact is selected; the test expects
		// exactly two messages to result.
		for (int i = 0; i < rv.getChildCount(); i++)
			rv.getChildAt(i).performClick();
		// With this switch on, Next leads to the texting screen instead of finishing the import.
		a.findViewById(R.id.switchSendMessage).performClick();
		a.findViewById(R.id.btnNext).performClick();
		a = Host.settle();

		assertTrue(a instanceof SendSMSToImportedContactsActivity);
		EditText et = a.findViewById(R.id.etMessage);
		// #name# is filled per contact by the app, while _your-name_ must be replaced by the user
		// before anything is sent.
		assertEquals("Hi #name#, this is _your-name_. You can now reach my business at (201) 555-0101.", et.getText().toString());
		a.onOptionsItemSelected(new RoboMenuItem(R.id.sms_contacts_send_button));
		Host.settle();
		// Sending with the placeholder still present opens the "Your name" dialog, and nothing
		// reaches the network.
		assertEquals("Your name", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(0, Sms.sent().size());
		// a long text (142 characters with the placeholder) still leaves room for the names
		et.setText(et.getText().toString().replace("_your-name_", "Dana") + LONGER);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.sms_contacts_send_button));
		a = Host.settle();

		// Keyed by recipient so the assertions do not depend on the order the texts were sent.
		HashMap<String, String> hmSent = new HashMap<>();
		JsonArray ja = Sms.sent();
		for (JsonElement je : ja)
			hmSent.put(je.getAsJsonObject().get("to").getAsString(), je.getAsJsonObject().get("txt").getAsString());
		assertEquals(2, ja.size());
		assertEquals("Hi Ann, this is Dana. You can now reach my business at (201) 555-0101." + LONGER, hmSent.get("7325550301"));
		assertEquals("Hi Bob, this is Dana. You can now reach my business at (201) 555-0101." + LONGER, hmSent.get("7325550302"));
		// After sending, the screen closes back to the main activity.
		assertTrue(a instanceof FlexMainActivity);
	}
}
