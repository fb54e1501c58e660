/*
 * Test helpers that act for the user, for the phone's contacts app and for another device of the
 * account. start and open launch the app through Host and open a drawer item. find, tap and inRow
 * locate views by the text they show, while click, menu and pull act on view and menu ids; each of
 * these actions ends with Host.settle and returns the activity it gives. phoneContact and
 * businessCallNumbers write and read the contacts provider. rest and its wrappers call the local
 * server with the number and PIN the app stored, so they only work after a sign-up.
 */
package com.norrolor.android.bca.customers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.screen.FlexMainActivity;
import com.norrolor.android.bca.ui.screen.StartupActivity;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** What the customers and notes tests do as the user, the phone's other apps, or another device of the account. */
final class Ui {
	/**
	 * Only static helpers; the private constructor keeps the class from being instantiated.
	 */
	private Ui() {
	}

	/** Starts the app and opens a drawer item; returns the main screen. */
	static FlexMainActivity start(int iNavItem) {
		// The cast assumes the start lands on the main screen; without an account the start goes
		// to the consent screen instead and the cast throws ClassCastException.
		FlexMainActivity main = (FlexMainActivity) Host.launch(StartupActivity.class);
		main.loadFragmentById(iNavItem);
		return (FlexMainActivity) Host.settle();
	}

	/** Signs up, starts the app and opens a drawer item; returns the main screen. */
	static FlexMainActivity open(String sMobile, int iNavItem) throws Exception {
		// The account must exist before the start, because start expects the registered route to
		// the main screen.
		Host.signUp(sMobile);
		return start(iNavItem);
	}

	static String texts(Activity a) {
		return Host.texts(a.getWindow().getDecorView());
	}

	static String texts(View v) {
		return Host.texts(v);
	}

	/**
	 * Depth-first in child order: the first visible TextView whose text equals sText exactly is
	 * returned, or null if there is none. Visibility is tested on the candidate view only, not on
	 * its ancestors.
	 */
	static View find(View v, String sText) {
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView && sText.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), sText);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps the text shown on a screen (the nearest view that takes the tap) and settles. */
	static Activity tap(Activity a, String sText) {
		// The text must be on screen, since a null from find makes the walk below throw.
		View v = find(a.getWindow().getDecorView(), sText);
		// Climbs from the label to the first ancestor with a click listener, for example a row
		// layout whose TextView child has none; past the root view the parent is no View and the
		// cast fails.
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
		return Host.settle();
	}

	/** The view of the given id in the row that shows sText. */
	static View inRow(Activity a, String sText, int iId) {
		View v = find(a.getWindow().getDecorView(), sText);
		// findViewById searches a view and its descendants, so the climb stops at the smallest
		// ancestor holding iId, which in a list is the row of sText rather than another row with
		// the same id.
		while (v.findViewById(iId) == null)
			v = (View) v.getParent();
		return v.findViewById(iId);
	}

	static Activity click(Activity a, int iId) {
		// Throws NullPointerException if iId is not in the activity's layout.
		a.findViewById(iId).performClick();
		return Host.settle();
	}

	static Activity menu(Activity a, int iId) {
		// Goes through the activity's Robolectric shadow, which delivers the item to the activity
		// as a selected options item.
		shadowOf(a).clickMenuItem(iId);
		return Host.settle();
	}

	/** Pulls the list down to refresh it. */
	static Activity pull(Activity a, int iId) throws Exception {
		// The listener is private to SwipeRefreshLayout, so reflection reads it and onRefresh is
		// called directly, the callback a completed pull fires; if the screen set no listener the
		// call throws NullPointerException.
		Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) f.get(a.findViewById(iId))).onRefresh();
		return Host.settle();
	}

	/** A contact saved on the phone by its contacts app; returns its contact id. */
	static long phoneContact(String sGiven, String sFamily, String sNumber, int iType) {
		ContentResolver cr = Host.app().getContentResolver();
		ContentValues cv = new ContentValues();
		// A null account type and name make a raw contact that belongs to no sync account.
		cv.putNull(ContactsContract.RawContacts.ACCOUNT_TYPE);
		cv.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
		// parseId takes the new raw contact's id from the returned URI; both data rows below point
		// at it, and it is the value returned.
		long lRaw = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, cv));
		cv = new ContentValues();
		cv.put(ContactsContract.Data.RAW_CONTACT_ID, lRaw);
		cv.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		// The display name joins given and family name with one space, so Ann and Lee give "Ann
		// Lee".
		cv.put(StructuredName.DISPLAY_NAME, sGiven + " " + sFamily);
		cv.put(StructuredName.GIVEN_NAME, sGiven);
		cv.put(StructuredName.FAMILY_NAME, sFamily);
		cr.insert(ContactsContract.Data.CONTENT_URI, cv);
		cv = new ContentValues();
		cv.put(ContactsContract.Data.RAW_CONTACT_ID, lRaw);
		cv.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		cv.put(Phone.NUMBER, sNumber);
		cv.put(Phone.TYPE, iType);
		cr.insert(ContactsContract.Data.CONTENT_URI, cv);
		return lRaw;
	}

	/** The numbers the "BusinessCall" address-book contact holds. */
	static List<String> businessCallNumbers() {
		ArrayList<String> alNumbers = new ArrayList<String>();
		// Matches data rows by phone MIME type and aggregated display name, one row per stored
		// number, in the provider's default order; an empty list means no such contact or no
		// numbers.
		Cursor c = Host.app().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { Phone.NUMBER },
				ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.DISPLAY_NAME + "=?",
				new String[] { Phone.CONTENT_ITEM_TYPE, "BusinessCall" }, null);
		while (c.moveToNext())
			alNumbers.add(c.getString(0));
		c.close();
		return alNumbers;
	}

	/** A call of the account's REST API as another device of the account would make it; the success payload. */
	static JsonElement rest(String sMethod, String sPath, String... asParams) throws Exception {
		// Every call authenticates with the number and PIN the app stored; these two values are
		// sent without URL encoding.
		StringBuilder sb = new StringBuilder("login=").append(BCAPreference.getNumber(Host.app()))
				.append("&pin=").append(BCAPreference.getPIN(Host.app()));
		// asParams alternates names and values and must have an even length; only the values are
		// encoded, so ("fileas", "Ann Lee") appends &fileas=Ann+Lee.
		for (int i = 0; i < asParams.length; i += 2)
			sb.append('&').append(asParams[i]).append('=').append(URLEncoder.encode(asParams[i + 1], "UTF-8"));
		boolean bGet = sMethod.equals("GET");
		// GET carries the form in the query string; any other method sends it as the request body.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + Host.PORT + sPath + (bGet ? "?" + sb : "")).openConnection();
		c.setRequestMethod(sMethod);
		if (!bGet) {
			c.setDoOutput(true);
			c.getOutputStream().write(sb.toString().getBytes(StandardCharsets.UTF_8));
		}
		// HttpURLConnection throws IOException here when the status is an error, so a refused call
		// fails the test instead of returning null.
		try (InputStream in = c.getInputStream()) {
			// Only the "success" member is returned; JsonObject.get gives null when the answer
			// lacks it.
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("success");
		}
	}

	static JsonArray customers() throws Exception {
		return rest("GET", "/urest1.0/vr/customers").getAsJsonArray();
	}

	static JsonObject customer(String sFileAs) throws Exception {
		// Linear search on "fileas" that fetches the whole list on each call; the first exact
		// match wins, and null means none.
		for (JsonElement e : customers())
			if (e.getAsJsonObject().get("fileas").getAsString().equals(sFileAs))
				return e.getAsJsonObject();
		return null;
	}

	static JsonArray notes() throws Exception {
		return rest("GET", "/urest1.0/vr/notes").getAsJsonArray();
	}

	/**
	 * The same search as customer, matched on a note's "txt" field.
	 */
	static JsonObject note(String sTxt) throws Exception {
		for (JsonElement e : notes())
			if (e.getAsJsonObject().get("txt").getAsString().equals(sTxt))
				return e.getAsJsonObject();
		return null;
	}
}
