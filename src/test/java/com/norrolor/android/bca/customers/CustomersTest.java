/*
 * Robolectric tests that drive the customer screens from end to end and check both the text on
 * screen and the customer records the server returns. Each test signs up its own login and seeds
 * customers either through admin calls, which create a customer from a caller number and name, or
 * through REST posts of JSON records built by customer(). It then walks the screens by taps,
 * clicks and menu items. Failed text checks pass the whole screen text as the assertion message.
 * Phone numbers are typed or imported in several formats and asserted back as bare ten-digit
 * strings.
 */
package com.norrolor.android.bca.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.ui.screen.CustomerDetailActivity;
import com.norrolor.android.bca.ui.screen.CustomerEditActivity;
import com.norrolor.android.bca.ui.screen.FlexMainActivity;
import com.norrolor.android.bca.ui.screen.MergeListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Customers. */
@RunWith(RobolectricTestRunner.class)
public class CustomersTest {
	@Before
	public void setUp() throws Exception {
		// Each test signs up a different login number, 2015550401 through 2015550410, so the
		// server records of one test never show up in another.
		Host.setUp();
	}

	/** The list shows the server's customers; their numbers go into the BusinessCall contact. */
	@Test
	public void browseCustomers() throws Exception {
		Host.signUp("2015550401");
		// The admin call from 7325550111 named Jane+Doe is what makes Jane Doe a customer; the
		// list renders her number as (732) 555-0111.
		Host.admin("POST", "/admin/call?login=2015550401&from=7325550111&name=Jane+Doe&result=answered");
		Activity a = Ui.start(R.id.nav_customers);
		assertTrue(Ui.texts(a), Ui.texts(a).contains("Jane Doe\n(732) 555-0111"));
		// The BusinessCall contact keeps the bare digits, and the whole list is compared as one
		// string, so order and the ", " separator both count.
		assertEquals("[7325550111]", Ui.businessCallNumbers().toString());

		// This call passes no result parameter, unlike the first, and its caller still appears
		// after the list is pulled to refresh.
		Host.admin("POST", "/admin/call?login=2015550401&from=7325550112&name=Max+Roe");
		a = Ui.pull(a, R.id.swipeRefreshCustomers);
		assertTrue(Ui.texts(a), Ui.texts(a).contains("Max Roe\n(732) 555-0112"));
		assertEquals("[7325550111, 7325550112]", Ui.businessCallNumbers().toString());

		// a customer listed first now: still one "All Customers" header
		Host.admin("POST", "/admin/call?login=2015550401&from=7325550113&name=Al+Adams");
		a = Ui.pull(a, R.id.swipeRefreshCustomers);
		// A split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// exact number of headers even if the text ends with one; a single header gives 2 pieces,
		// and 2 - 1 = 1.
		assertEquals(Ui.texts(a), 1, Ui.texts(a).split("All Customers", -1).length - 1);
	}

	/** A customer's page shows its numbers, recent calls and notes. */
	@Test
	public void viewCustomerDetails() throws Exception {
		Host.signUp("2015550402");
		// The abid returned for the call identifies the customer, so the note posted next is
		// attached to Ann Lee.
		String sAbid = Host.admin("POST", "/admin/call?login=2015550402&from=7325550121&name=Ann+Lee&result=vmail").get("abid").getAsString();
		// Color 1 is the value that the page renders under "Tomorrow" in the expected text below.
		Ui.rest("POST", "/urest1.0/vr/note", "txt", "Send%20quote", "abid", sAbid, "color", "1");
		Activity a = Ui.tap(Ui.start(R.id.nav_customers), "Ann Lee");
		assertTrue(a instanceof CustomerDetailActivity);
		// (?s) lets .* cross newlines, and the literal parentheses of the formatted number are
		// escaped as \\( and \\).
		assertTrue(Ui.texts(a), Ui.texts(a).matches("(?s).*\nAnn Lee\n\\(732\\) 555-0121\n.*"
				+ "\nPhone numbers\n\\(732\\) 555-0121\nMobile\nNotes\nEdit Notes\nSend quote\nTomorrow\n.*\nActivity\nIncoming Call\n.*"));
	}

	/** A customer added here reaches the server and takes its abid and file-as name; an edit follows it there. */
	@Test
	public void addAndEditCustomer() throws Exception {
		Activity a = Ui.click(Ui.open("2015550403", R.id.nav_customers), R.id.addCustomerFAB);
		((EditText) a.findViewById(R.id.et_customer_fn)).setText("Ann");
		((EditText) a.findViewById(R.id.et_customer_ln)).setText("Lee");
		((EditText) a.findViewById(R.id.et_num)).setText("(732) 555-0131");
		a = Ui.menu(a, R.id.customer_edit_screen_save_button);
		JsonObject c = Ui.customer("Lee, Ann");
		// The number typed as (732) 555-0131 is stored as digits only under mobile, and the record
		// is filed as "Lee, Ann", last name first.
		assertEquals("[\"7325550131\"]", c.get("mobile").toString());

		a = Ui.tap(a, "Lee, Ann");
		// The detail screen is opened with the server's abid in the addrbkid extra; the default of
		// 0 would fail this match.
		assertEquals(c.get("abid").getAsInt(), a.getIntent().getIntExtra("addrbkid", 0));
		a = Ui.menu(a, R.id.action_bar_edit_customer);
		((EditText) a.findViewById(R.id.et_customer_fn)).setText("Anne");
		a = Ui.menu(a, R.id.customer_edit_screen_save_button);
		assertTrue(a instanceof CustomerDetailActivity);
		assertTrue(Ui.texts(a), Ui.texts(a).startsWith("BusinessCall\nEdit\nAnne Lee\n"));
		// The same abid under the new file-as name, together with a count of one, shows that the
		// edit updated the record instead of adding a second one.
		assertEquals(c.get("abid"), Ui.customer("Lee, Anne").get("abid"));
		assertEquals(1, Ui.customers().size());
	}

	/** Checks: neither a name nor a number is refused; a name alone or a number alone is saved. */
	@Test
	public void addCustomerNeedsNameOrNumber() throws Exception {
		Activity main = Ui.open("2015550404", R.id.nav_customers);
		// Saving with both name and number empty leaves the edit screen open and shows only a
		// toast.
		Activity a = Ui.menu(Ui.click(main, R.id.addCustomerFAB), R.id.customer_edit_screen_save_button);
		assertTrue(a instanceof CustomerEditActivity);
		assertEquals("Please enter name or phone number", ShadowToast.getTextOfLatestToast());

		((EditText) a.findViewById(R.id.et_num)).setText("732-555-0141");
		// A number typed with dashes and no name is enough to save, and the save returns to the
		// same main activity instance.
		a = Ui.menu(a, R.id.customer_edit_screen_save_button);
		assertEquals(main, a);
		a = Ui.click(a, R.id.addCustomerFAB);
		((EditText) a.findViewById(R.id.et_customer_ln)).setText("Roe");
		Ui.menu(a, R.id.customer_edit_screen_save_button);
		assertEquals("[\"7325550141\"]", Ui.customer("7325550141").get("mobile").toString());
		// The name-only customer is found by its last name, and its mobile list is present but
		// empty.
		assertEquals("[]", Ui.customer("Roe").get("mobile").toString());
		assertEquals(2, Ui.customers().size());
	}

	/** Deleting a customer removes it here, on the server and from the BusinessCall contact. */
	@Test
	public void deleteCustomer() throws Exception {
		Host.signUp("2015550405");
		Host.admin("POST", "/admin/call?login=2015550405&from=7325550151&name=Ann+Lee");
		Host.admin("POST", "/admin/call?login=2015550405&from=7325550152&name=Max+Roe");
		Activity main = Ui.start(R.id.nav_customers);
		Activity a = Ui.menu(Ui.tap(main, "Ann Lee"), R.id.action_bar_edit_customer);
		a = Ui.click(a, R.id.customer_delete_fab);
		// The positive button confirms the delete dialog; Host.settle then returns the screen in
		// front, which must be the original main activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		a = Host.settle();
		assertEquals(main, a);
		assertFalse(Ui.texts(a), Ui.texts(a).contains("Ann Lee"));
		assertTrue(Ui.texts(a), Ui.texts(a).contains("Max Roe"));
		assertNull(Ui.customer("Ann Lee"));
		assertEquals(1, Ui.customers().size());
		// Only Max Roe's number is left in the BusinessCall contact after Ann Lee's is removed.
		assertEquals("[7325550152]", Ui.businessCallNumbers().toString());
	}

	/**
	 * The star on a customer's row and the detail page's Favorite button set and clear the
	 * flag on the server; editing the customer keeps it.
	 */
	@Test
	public void markFavorite() throws Exception {
		Host.signUp("2015550406");
		Host.admin("POST", "/admin/call?login=2015550406&from=7325550161&name=Ann+Lee");
		Activity a = Ui.start(R.id.nav_customers);
		Ui.inRow(a, "Ann Lee", R.id.star).performClick();
		a = Host.settle();
		assertEquals(1, Ui.customer("Ann Lee").get("favorite").getAsInt());
		// star() gives the resource the drawable was created from, which tells the filled icon
		// from the empty one.
		assertEquals(R.drawable.filled_star_icon, star((ImageView) Ui.inRow(a, "Ann Lee", R.id.star)));

		a = Ui.menu(Ui.tap(a, "Ann Lee"), R.id.action_bar_edit_customer);
		((EditText) a.findViewById(R.id.et_customer_fn)).setText("Anne");
		a = Ui.menu(a, R.id.customer_edit_screen_save_button);
		// The record is found under its new file-as name and still has favorite 1, so a save from
		// the edit screen keeps the flag.
		assertEquals(1, Ui.customer("Lee, Anne").get("favorite").getAsInt());
		assertEquals(R.drawable.filled_star_icon, star((ImageView) a.findViewById(R.id.btnFav)));
		// On the detail page btnFav clears the flag that the row's star set, and the icon changes
		// with it.
		a = Ui.click(a, R.id.btnFav);
		assertEquals(0, Ui.customer("Lee, Anne").get("favorite").getAsInt());
		assertEquals(R.drawable.empty_star_icon, star((ImageView) a.findViewById(R.id.btnFav)));
	}

	/** Merge on a customer's page joins a customer picked from the list into it, here and on the server. */
	@Test
	public void mergeCustomers() throws Exception {
		Host.signUp("2015550407");
		// Records posted this way have abid 0 and file-as "First Last", so the list shows them as
		// "Ann Lee" and "Annie Lee".
		Ui.rest("POST", "/urest1.0/vr/customer", "customer", customer("Ann", "Lee", "7325550171", "7325550172"));
		Ui.rest("POST", "/urest1.0/vr/customer", "customer", customer("Annie", "Lee", "7325550173"));
		Activity a = Ui.start(R.id.nav_customers);
		Ui.inRow(a, "Annie Lee", R.id.star).performClick(); // a change pushed before does not bring it back
		a = Ui.click(Ui.tap(Host.settle(), "Ann Lee"), R.id.btnJoin);
		// The merge list writes the picked customer as "Annie, Lee", with a comma, and taps use
		// that exact text.
		assertTrue(Ui.texts(a), Ui.texts(a).contains("Suggested Contacts\nAnnie, Lee\nMobile: "));
		a = Ui.tap(a, "Annie, Lee");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		a = Host.settle();
		assertTrue(a instanceof FlexMainActivity);
		assertEquals(1, Ui.customers().size());
		// The merged record keeps Ann's two numbers followed by Annie's one, three in all and in
		// that order.
		assertEquals("[\"7325550171\",\"7325550172\",\"7325550173\"]", Ui.customer("Ann Lee").get("mobile").toString());
		a = Ui.tap(a, "Ann Lee");
		assertTrue(Ui.texts(a), Ui.texts(a).contains("(732) 555-0173"));
	}

	/** Limit: a merge that would give the customer more than five numbers is refused. */
	@Test
	public void mergeRefusedOverFiveNumbers() throws Exception {
		Host.signUp("2015550408");
		Ui.rest("POST", "/urest1.0/vr/customer", "customer", customer("Ann", "Lee", "7325550181", "7325550182", "7325550183"));
		// Max has four numbers, and one of them repeats Ann's 7325550181; three plus three new
		// numbers is six, which is over five even with the repeat counted once.
		Ui.rest("POST", "/urest1.0/vr/customer", "customer", customer("Max", "Roe", "7325550184", "7325550185", "7325550181", "7325550186"));
		Activity a = Ui.tap(Ui.click(Ui.tap(Ui.start(R.id.nav_customers), "Ann Lee"), R.id.btnJoin), "Max, Roe");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		a = Host.settle();
		// After the refusal the merge list stays in front with an alert, and both customers are
		// still on the server.
		assertTrue(a instanceof MergeListActivity);
		assertTrue(Ui.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
				.contains("Selected customer cannot be merged as there are more than 5 phone numbers to merge."));
		assertEquals(2, Ui.customers().size());
	}

	/** Phone contacts picked in Settings' import become customers. */
	@Test
	public void importPhoneContacts() throws Exception {
		Host.signUp("2015550409");
		// Three formats and three phone types are given; the number is normalised to digits, and
		// the type chooses the record's array.
		Ui.phoneContact("Ann", "Lee", "(732) 555-0191", Phone.TYPE_MOBILE);
		Ui.phoneContact("Bob", "Ray", "732-555-0192", Phone.TYPE_WORK);
		Ui.phoneContact("Cy", "Poe", "7325550193", Phone.TYPE_HOME);
		Activity a = Ui.click(Ui.start(R.id.nav_preferences), R.id.contact_import);
		assertTrue(Ui.texts(a), Ui.texts(a).contains("Ann Lee\nBob Ray\nCy Poe\n"));
		Ui.tap(a, "Ann Lee");
		// Only Ann and Bob are picked, so Cy Poe is not imported and the count is two.
		Ui.tap(a, "Bob Ray");
		a = Ui.click(a, R.id.btnNext);
		assertTrue(a instanceof FlexMainActivity);
		assertEquals(2, Ui.customers().size());
		assertEquals("[\"7325550191\"]", Ui.customer("Ann Lee").get("mobile").toString());
		// The contact added as TYPE_WORK lands in the work array, not in mobile.
		assertEquals("[\"7325550192\"]", Ui.customer("Bob Ray").get("work").toString());
		((FlexMainActivity) a).loadFragmentById(R.id.nav_customers);
		a = Host.settle();
		assertTrue(Ui.texts(a), Ui.texts(a).contains("Ann Lee\n(732) 555-0191\nBob Ray\n(732) 555-0192\n"));
	}

	/** Matching: importing a phone contact again updates the customer it became instead of adding one. */
	@Test
	public void reimportUpdatesCustomer() throws Exception {
		Host.signUp("2015550410");
		// The raw contact id is kept so the number on that same phone contact can be changed in
		// place before the second import.
		long lId = Ui.phoneContact("Ann", "Lee", "7325550195", Phone.TYPE_MOBILE);
		Activity a = Ui.click(Ui.tap(Ui.click(Ui.start(R.id.nav_preferences), R.id.contact_import), "Ann Lee"), R.id.btnNext);
		int iAbid = Ui.customer("Ann Lee").get("abid").getAsInt();
		ContentValues cv = new ContentValues();
		cv.put(Phone.NUMBER, "7325550196");
		// Only the phone-type data row of that raw contact is rewritten, so the contact keeps its
		// identity and gets 7325550196.
		Host.app().getContentResolver().update(ContactsContract.Data.CONTENT_URI, cv,
				ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
				new String[] { String.valueOf(lId), Phone.CONTENT_ITEM_TYPE });
		Ui.click(Ui.tap(Ui.click(a, R.id.contact_import), "Ann Lee"), R.id.btnNext);
		assertEquals(1, Ui.customers().size());
		// The abid did not change and there is still only one customer, so the second import
		// updated the customer made by the first.
		assertEquals(iAbid, Ui.customer("Ann Lee").get("abid").getAsInt());
		assertEquals("[\"7325550196\"]", Ui.customer("Ann Lee").get("mobile").toString());
	}

	private static int star(ImageView iv) {
		// This returns the resource id the ImageView's drawable was built from, for comparison
		// with R.drawable ids.
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	/** A customer record as another device of the account sends it. */
	private static String customer(String sFirst, String sLast, String... asMobile) {
		// The customer is returned as a JSON string for the "customer" REST parameter; numbers go
		// only into mobile, and home, work and other are sent as empty arrays.
		JsonObject jo = new JsonObject();
		jo.addProperty("abid", 0);
		jo.addProperty("fileas", sFirst + " " + sLast);
		jo.addProperty("firstname", sFirst);
		jo.addProperty("lastname", sLast);
		JsonArray ja = new JsonArray();
		for (String s : asMobile)
			ja.add(s);
		jo.add("mobile", ja);
		jo.add("home", new JsonArray());
		jo.add("work", new JsonArray());
		jo.add("other", new JsonArray());
		return jo.toString();
	}
}
