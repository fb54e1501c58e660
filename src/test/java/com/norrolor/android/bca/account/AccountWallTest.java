/*
 * Checks the dialog that StartupActivity puts up at launch for each account state set on the
 * server, and where its buttons lead. startIn moves the account to a state through the admin
 * endpoint, launches the app and returns the texts of the latest dialog. press clicks a button on
 * that dialog and returns the settled activity. Between two launches in one test,
 * AccountTest.endProcess tears the activities down so that each startIn begins as in a new
 * process.
 */
package com.norrolor.android.bca.account;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.ui.screen.FlexMainActivity;
import com.norrolor.android.bca.ui.screen.StartupActivity;
import com.norrolor.android.bca.ui.screen.UpgradeIntroActivity;
import com.norrolor.android.bca.ui.screen.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The wall that the account state puts up at the app's start, and where its buttons lead. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountTest.PostingWebView.class)
public class AccountWallTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	/** the account moved to a state by the service, then the app started; the wall's texts */
	private static String startIn(String sLogin, String sState) throws Exception {
		// The state is set before the launch because StartupActivity chooses the wall when it
		// starts.
		Host.admin("POST", "/admin/state?login=" + sLogin + "&state=" + sState);
		Host.launch(StartupActivity.class);
		return Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	private static Activity press(int iButton) {
		ShadowDialog.getLatestDialog().findViewById(iButton).performClick();
		return Host.settle();
	}

	@Test
	public void graceWallLeadsToUpgradeOrIntoTheApp() throws Exception {
		String sLogin = Host.signUp("2015550611");
		String s = startIn(sLogin, "grace");
		assertTrue(s, s.contains("Your free trial has ended. Upgrade soon to keep your number."));
		assertTrue(press(R.id.btnAccountInfo) instanceof UpgradeIntroActivity);
		AccountTest.endProcess();
		startIn(sLogin, "grace");
		assertTrue(press(R.id.btnNotNow) instanceof FlexMainActivity);
	}

	@Test
	public void paymentInJeopardyLeadsToTheWebOrIntoTheApp() throws Exception {
		String sLogin = Host.signUp("2015550612");
		Host.server().setPaid(sLogin, "bcaplan300");
		String s = startIn(sLogin, "jeopardy");
		assertTrue(s, s.contains("Your payment did not go through. Please update your payment details.\nUpdate Payment"));
		assertTrue(press(R.id.btnAccountInfo) instanceof WebViewActivity);
		assertTrue(AccountTest.PostingWebView.s_sData, AccountTest.PostingWebView.s_sData.contains("&ws=update&"));
		AccountTest.endProcess();
		startIn(sLogin, "jeopardy");
		assertTrue(press(R.id.btnNotNow) instanceof FlexMainActivity);
	}

	@Test
	public void closedAccountsGetTheirMessageAndExit() throws Exception {
		String sLogin = Host.signUp("2015550613");
		// The array holds pairs: a state, then the text its wall must contain. The loop steps by
		// two.
		String[] as = { "jeopardy", "Your service is suspended because your payment did not go through.",
				"cancelled", "Your subscription has been canceled.", "suspended", "Your service is suspended.",
				"disabled", "The service is not available right now." };
		for (int i = 0; i < as.length; i += 2) {
			// From the second pair on, the account is paid. The first "jeopardy" therefore runs on
			// a trial account and expects the suspended message, not the update-payment wall of a
			// paid account.
			if (i == 2)
				Host.server().setPaid(sLogin, "bcaplan300");
			String s = startIn(sLogin, as[i]);
			assertTrue(as[i] + ": " + s, s.contains(as[i + 1]));
			Activity a = Host.top();
			Dialog d = ShadowDialog.getLatestDialog();
			// Some of these walls have a Not now button and others only OK; whichever exists is
			// pressed, and the activity must then be finishing.
			d.findViewById(d.findViewById(R.id.btnNotNow) != null ? R.id.btnNotNow : R.id.btnOk).performClick();
			assertTrue(as[i], a.isFinishing());
			AccountTest.endProcess();
		}
	}
}
