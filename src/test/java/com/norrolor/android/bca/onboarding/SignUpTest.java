/*
 * Follows a new user from the first start: consent, the network and permission gates, verifying
 * the mobile by a texted code, picking an area code and a number, confirming the mobile,
 * registering, then the contacts import, the test call and the email prompt. Each test resets
 * through Host.setUp and moves forward with the Steps helpers. It then checks the shown text, the
 * activity on top of Host.STACK, the stored preferences, and the account and texts that the local
 * server reports through Host.admin. Codes are never guessed; they are read back from the server's
 * record of texts sent.
 */
package com.norrolor.android.bca.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.screen.AreaCodeSelectionActivity;
import com.norrolor.android.bca.ui.screen.EmailInputActivity;
import com.norrolor.android.bca.ui.screen.FlexMainActivity;
import com.norrolor.android.bca.ui.screen.NumberSelectionActivity;
import com.norrolor.android.bca.ui.screen.NumberSelectionWelcomeFreeActivity;
import com.norrolor.android.bca.ui.screen.NumberVerificationCodeActivity;
import com.norrolor.android.bca.ui.screen.NumberVerificationRequestActivity;
import com.norrolor.android.bca.ui.screen.SelectExistingContactsActivity;
import com.norrolor.android.bca.ui.screen.StartupActivity;
import com.norrolor.android.bca.ui.screen.WhisperDemoActivity;
import com.norrolor.android.bca.ui.screen.util.PrivacyPolicyConfirmationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executor;

/** A new user from the first start through sign-up and the walkthrough. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
	@Before
	public void setUp() throws Exception {
		// Runs before each test, so every test starts from the state Host.setUp builds.
		Host.setUp();
	}

	/** The first start asks for consent, then the mobile; a registered start opens the main screen. */
	@Test
	public void startRoutesByRegistration() throws Exception {
		// With no account yet the start asks for consent; agreeing leads to the mobile entry and
		// records the agreement.
		assertTrue(Host.launch(StartupActivity.class) instanceof PrivacyPolicyConfirmationActivity);
		assertTrue(Steps.tap(R.id.agreeButton) instanceof NumberVerificationRequestActivity);
		assertTrue(BCAPreference.getPrefPrivacyPolicyAgreement(Host.app()));

		Host.signUp("2015550111");
		assertTrue(Host.launch(StartupActivity.class) instanceof FlexMainActivity);
	}

	/** Gates: offline, the start shows the network error and closes; without permissions it asks to exit. */
	@Test
	public void startNeedsNetworkAndPermissions() {
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored for the second half of the test.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity a = Host.launch(StartupActivity.class);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(Host.texts(d.getWindow().getDecorView()).contains(a.getString(R.string.error_network_text)));
		Steps.tap(d, R.id.btnOk);
		// Tapping OK finishes the activity and leaves none on the stack.
		assertTrue(Host.STACK.isEmpty());

		shadowOf(cm).setActiveNetworkInfo(network);
		// The denial reaches the activity through a direct call to onRequestPermissionsResult, as
		// it would after the system prompt.
		shadowOf(Host.app()).denyPermissions(permission.READ_CONTACTS);
		a = Host.launch(StartupActivity.class);
		a.onRequestPermissionsResult(2018, new String[] { permission.READ_CONTACTS },
				new int[] { PackageManager.PERMISSION_DENIED });
		android.app.AlertDialog alert = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.permission_dialog_exit_button_text),
				alert.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
		// The positive button is labelled as an exit, and clicking it closes the app's activities.
		alert.getButton(Dialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertTrue(Host.STACK.isEmpty());
	}

	/** The code texted to the mobile verifies it, and number selection follows. */
	@Test
	public void verifyMobile() throws Exception {
		Steps.startAndRequestCode("2015550112");
		assertTrue(Steps.shown().contains("(201) 555-0112"));
		// Steps.texted reads the code the server texted to that mobile; a correct code leads to
		// area-code selection and stores the mobile as the alternate number.
		assertTrue(Steps.enterCode(Steps.texted("2015550112", "code")) instanceof AreaCodeSelectionActivity);
		assertEquals("2015550112", BCAPreference.getAlternateMobileNumber(Host.app()));
	}

	/** Checks: a wrong mobile, a short code and a wrong code are refused; "start again" texts a new code. */
	@Test
	public void wrongMobileOrCodeIsRefused() throws Exception {
		Host.launch(StartupActivity.class);
		Steps.tap(R.id.agreeButton);
		// Five digits are not a valid mobile, so the screen stays and a toast explains.
		Steps.type(R.id.loginScreenPhoneNumberEditText, "55501");
		assertTrue(Steps.tap(R.id.loginScreenNextButton) instanceof NumberVerificationRequestActivity);
		assertEquals("Please enter a valid mobile number", Steps.toast());
		Steps.type(R.id.loginScreenPhoneNumberEditText, "2015550113");
		assertTrue(Steps.tap(R.id.loginScreenNextButton) instanceof NumberVerificationCodeActivity);

		String sCode = Steps.texted("2015550113", "code");
		// A two-character prefix of the real code is too short and gets its own toast.
		Steps.enterCode(sCode.substring(0, 2));
		assertEquals("Please enter a valid code", Steps.toast());
		// A wrong code of the same length: the fourth digit goes up by one and 9 wraps to 0, so
		// 4821 becomes 4822 and 4829 becomes 4820; the code needs at least four digits.
		String sWrong = sCode.substring(0, 3) + (char) ('0' + (sCode.charAt(3) - '0' + 1) % 10);
		assertTrue(Steps.enterCode(sWrong) instanceof NumberVerificationCodeActivity);
		assertEquals("Failed to match the code, please try again", Steps.toast());
		// A failed match leaves the alternate mobile unset.
		assertEquals("", BCAPreference.getAlternateMobileNumber(Host.app()));

		Steps.tap(R.id.codeActivationScreenStartAgainButton);
		assertEquals("Another code sent, please check again.", Steps.toast());
		// The server recorded two texts to this mobile: the first code and the one sent on start
		// again.
		assertEquals(2, Host.admin("GET", "/admin/texted?number=2015550113").getAsJsonArray("texts").size());
	}

	/** Area codes and numbers come from the pool; the welcome page shows the number and the trial. */
	@Test
	public void pickNumber() throws Exception {
		Steps.startAndVerify("2015550114");
		assertTrue(Steps.shown().contains("California\n415\nSan Francisco, Sausalito"));
		assertTrue(Steps.row(R.id.recyclerViewAreaCodes, 0) instanceof NumberSelectionActivity);
		assertTrue(Steps.shown().contains("4155550101\nSan Francisco, CA"));
		assertTrue(Steps.row(R.id.recyclerViewNumbers, 0) instanceof NumberSelectionWelcomeFreeActivity);
		// Read once, so that both checks below look at the same screen.
		String sShown = Steps.shown();
		assertTrue(sShown.contains("Your business number is (415) 555-0101"));
		assertTrue(sShown.contains("Try it free for 14 days with 100 minutes."));
	}

	/** The mobile (edited here) confirmed by a texted code, a wrong code refused, the free number is registered. */
	@Test
	public void registerFreeNumber() throws Exception {
		Steps.startAndVerify("2015550115");
		Steps.row(R.id.recyclerViewAreaCodes, 0);
		Steps.row(R.id.recyclerViewNumbers, 0);
		Steps.tap(R.id.btnNext);
		Dialog d = Steps.dialog("ConfirmMobileNumberDialogFragment");
		// The dialog starts with the verified mobile, formatted; the test replaces it with another
		// number to confirm.
		assertEquals("(201) 555-0115", ((EditText) d.findViewById(R.id.etMobileNumber)).getText().toString());
		String sMobile = "2015550117";
		((EditText) d.findViewById(R.id.etMobileNumber)).setText(sMobile);
		Steps.tap(d, R.id.btnNext);
		// The code dialog is found under an upper-case tag that differs from the mobile dialog's.
		d = Steps.dialog("CONFIRMMOBILENUMBERDIALOGFRAGMENT");
		((EditText) d.findViewById(R.id.etPin)).setText("0000".equals(Steps.texted(sMobile, "code")) ? "1111" : "0000");
		Steps.tap(d, R.id.btnConfirmCode);
		assertEquals("The code you entered was incorrect.  Please try again.", Steps.toast());
		// A wrong code creates no account, so the server answers the lookup with error 404.
		assertEquals(404, Host.admin("GET", "/admin/account?login=" + sMobile).getAsJsonObject("error").get("code").getAsInt());

		((EditText) d.findViewById(R.id.etPin)).setText(Steps.texted(sMobile, "code"));
		Steps.tap(d, R.id.btnConfirmCode);
		assertTrue(Host.top() instanceof SelectExistingContactsActivity);
		JsonObject account = Host.admin("GET", "/admin/account?login=" + sMobile);
		// Registration binds the chosen number to the edited mobile, and the app stores the
		// server's PIN, the mobile and the number.
		assertEquals("4155550101", account.get("aanum").getAsString());
		assertEquals(account.get("pin").getAsString(), BCAPreference.getPIN(Host.app()));
		assertEquals(sMobile, BCAPreference.getNumber(Host.app()));
		assertEquals("4155550101", BCAPreference.getAANUM(Host.app()));
		// Registering adds exactly one address-book contact with that name; try-with-resources
		// closes the cursor.
		try (Cursor c = Host.app().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
				"display_name=?", new String[] { "BusinessCall" }, null)) {
			assertEquals(1, c.getCount());
		}
	}

	/** The screen turns while the mobile's code is sent and while the code is checked: the dialog is back each time and the sign-up goes on. */
	@Test
	public void confirmMobileAcrossTurns() throws Exception {
		String sMobile = "2015550118";
		Steps.startAndVerify(sMobile);
		Steps.row(R.id.recyclerViewAreaCodes, 0);
		Steps.row(R.id.recyclerViewNumbers, 0);
		Steps.tap(R.id.btnNext);
		// The answer to the mobile confirmation arrives only after a turn; the welcome screen then
		// stays on top and the confirmation dialog shows again.
		turnDuring(Steps.dialog("ConfirmMobileNumberDialogFragment"), R.id.btnNext);
		assertTrue(Host.top() instanceof NumberSelectionWelcomeFreeActivity);
		Steps.tap(Steps.dialog("ConfirmMobileNumberDialogFragment"), R.id.btnNext);
		Dialog d = Steps.dialog("CONFIRMMOBILENUMBERDIALOGFRAGMENT");
		((EditText) d.findViewById(R.id.etPin)).setText(Steps.texted(sMobile, "code"));
		// A turn during the code check also brings the code dialog back, and the code is entered
		// again in the new dialog.
		turnDuring(d, R.id.btnConfirmCode);
		d = Steps.dialog("CONFIRMMOBILENUMBERDIALOGFRAGMENT");
		((EditText) d.findViewById(R.id.etPin)).setText(Steps.texted(sMobile, "code"));
		Steps.tap(d, R.id.btnConfirmCode);
		assertTrue(Host.top() instanceof SelectExistingContactsActivity);
	}

	/** Taps a view of a dialog; the request it starts comes back only after the screen has turned. */
	private static void turnDuring(Dialog d, int iId) {
		// The current override is read by reflection so it can be put back.
		Executor host = ReflectionHelpers.getStaticField(ShadowPausedAsyncTask.class, "executorOverride");
		// With Runnable::run the task's background work runs inside performClick itself.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the answer waits in the main thread's queue
		try {
			d.findViewById(iId).performClick();
		} finally {
			// Restored in finally, so a throwing click does not leave later tasks running inline.
			ShadowPausedAsyncTask.overrideExecutor(host);
		}
		// The top activity is recreated while the answer is still queued; settling afterwards
		// delivers it to whatever survives the turn.
		Host.STACK.get(Host.STACK.size() - 1).recreate();
		Host.settle();
	}

	/** Import a phone contact, the whisper test call, the one-time email prompt, then the main screen. */
	@Test
	public void walkThroughToTheMainScreen() throws Exception {
		String sMobile = "2015550116";
		// The contact must exist before sign-up so that the import list shows it.
		addPhoneContact("Ann Customer", "9735550142");
		Steps.signUp(sMobile);
		assertTrue(Steps.shown().contains("Ann Customer"));
		Steps.row(R.id.recyclerViewContacts, 0);
		assertTrue(Steps.tap(R.id.btnNext) instanceof WhisperDemoActivity);
		Steps.tap(R.id.show);
		// The result of the test call is shown in a dialog.
		assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("The test call was placed"));
		assertTrue(Steps.tap(R.id.next) instanceof EmailInputActivity);
		Steps.type(R.id.email, "ann");
		// An address without an @ is refused and the screen stays.
		assertTrue(Steps.tap(R.id.ok) instanceof EmailInputActivity);
		assertEquals("Please enter a valid Email Address", Steps.toast());
		Steps.type(R.id.email, "ann@example.com");
		assertTrue(Steps.tap(R.id.ok) instanceof FlexMainActivity);
		assertTrue(Steps.shown().contains("Recent Activity"));
		assertEquals(1, Host.STACK.size()); // nothing of the sign-up flow is left under the main screen
		assertTrue(BCAPreference.isEmailAlertShown(Host.app()));

		JsonObject account = Host.admin("GET", "/admin/account?login=" + sMobile);
		// The server holds the email, one test call and the imported contact with its number.
		assertEquals("ann@example.com", account.getAsJsonObject("status").get("email").getAsString());
		assertEquals(1, account.getAsJsonArray("testcalls").size());
		// Host.admin fetches the customers list with the stored login and PIN as query parameters;
		// the JSON text is the assertion message, so a failure shows it.
		String sCustomers = Host.admin("GET", "/urest1.0/vr/customers?login=" + sMobile + "&pin=" + BCAPreference.getPIN(Host.app()))
				.toString();
		assertTrue(sCustomers, sCustomers.contains("\"fileas\":\"Ann Customer\"") && sCustomers.contains("9735550142"));
		assertEquals("DONE", BCAPreference.getWalkthroughState(Host.app()));
	}

	/** A contact in the phone's address book. */
	private static void addPhoneContact(String sName, String sNumber) {
		// A raw contact with a null account name, then a name row and a mobile phone row, both
		// tied to it through RAW_CONTACT_ID.
		ContentValues cv = new ContentValues();
		cv.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
		long lId = ContentUris.parseId(Host.app().getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, cv));
		cv = new ContentValues();
		cv.put(ContactsContract.Data.RAW_CONTACT_ID, lId);
		cv.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		cv.put(StructuredName.DISPLAY_NAME, sName);
		Host.app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, cv);
		cv = new ContentValues();
		cv.put(ContactsContract.Data.RAW_CONTACT_ID, lId);
		cv.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		cv.put(Phone.NUMBER, sNumber);
		cv.put(Phone.TYPE, Phone.TYPE_MOBILE);
		Host.app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, cv);
	}
}
