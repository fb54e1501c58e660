/*
 * Drives the Account screen under Robolectric against the local server that Host runs. Each test
 * signs up its own login, opens Account from the navigation drawer and clicks through plans,
 * purchases, cancelling or the time zone. It then checks the texts on screen and the account
 * record that Host.admin reads back from the server. The PostingWebView shadow keeps the URL and
 * body of a web view's POST in static fields, and postedPage() sends that body to the local server
 * to read the page the app would have shown. endProcess is also used by AccountWallTest to tear
 * everything down between two launches in one test.
 */
package com.norrolor.android.bca.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.screen.ActivityFragment;
import com.norrolor.android.bca.ui.screen.FlexMainActivity;
import com.norrolor.android.bca.ui.screen.StartupActivity;
import com.norrolor.android.bca.ui.screen.UpgradeIntroActivity;
import com.norrolor.android.bca.ui.screen.UpgradeOptionActivity;
import com.norrolor.android.bca.ui.screen.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The drawer's Account screen, its plans, purchases, cancel and time zone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountTest.PostingWebView.class)
public class AccountTest {

	/** Records the web view's POST (Robolectric loads no page), so that postedPage() can send it. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Static, so the shadow and the tests read the same values. They outlive a test: setUp
		 * clears only s_sUrl, so s_sData keeps an earlier test's body until the next POST.
		 */
		static String s_sUrl, s_sData;

		/**
		 * Replaces WebView.postUrl. Nothing is loaded; the two arguments are only stored for the
		 * test to inspect or replay.
		 */
		@Implementation
		protected void postUrl(String sUrl, byte[] abData) {
			s_sUrl = sUrl;
			// The body is decoded as UTF-8 so that tests can search it as text, for example for
			// "&ws=buy&".
			s_sData = new String(abData, StandardCharsets.UTF_8);
		}
	}

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		// Clearing the URL keeps a POST captured in an earlier test from being replayed by
		// postedPage() in this one.
		PostingWebView.s_sUrl = null;
	}

	/** the app started and the drawer's Account chosen */
	private static Activity openAccount() {
		// The drawer item is triggered through its menu, without opening the drawer; the result is
		// whatever activity settle() reports afterwards.
		Activity a = Host.launch(StartupActivity.class);
		((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_account, 0);
		return Host.settle();
	}

	/** the app's process ends: its activities go */
	static void endProcess() {
		// Settling first lets pending work finish before the activities are torn down.
		Host.settle();
		// Walks the stack from its last entry to its first, so the most recently started activity
		// ends first. Each activity not already destroyed goes through pause, stop and destroy in
		// lifecycle order.
		for (int i = Host.STACK.size() - 1; i >= 0; i--)
			if (!Host.STACK.get(i).get().isDestroyed())
				Host.STACK.get(i).pause().stop().destroy();
		// With the list empty, the next launch starts with no activities left over, as in a fresh
		// process.
		Host.STACK.clear();
	}

	/**
	 * Returns the settled activity, which is a new one when the click starts a screen and the same
	 * one when it does not.
	 */
	private static Activity click(Activity a, int iId) {
		a.findViewById(iId).performClick();
		return Host.settle();
	}

	/**
	 * getChildAt counts laid-out children, so iRow is a position among the rows on screen, not an
	 * adapter position.
	 */
	private static Activity clickRow(Activity a, int iList, int iRow) {
		((RecyclerView) a.findViewById(iList)).getChildAt(iRow).performClick();
		return Host.settle();
	}

	private static String texts(Activity a) {
		return Host.texts(a.getWindow().getDecorView());
	}

	private static String dialogTexts() {
		return Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/** the checkout page the stand-in answers to the web view's POST */
	private static String postedPage() throws Exception {
		// Only the path of the captured URL is used. Host and port become localhost and Host.PORT,
		// so the page comes from the local server whatever host the app posted to.
		URL url = new URL(PostingWebView.s_sUrl);
		HttpURLConnection c = (HttpURLConnection) new URL("http", "localhost", Host.PORT, url.getPath()).openConnection();
		// With output enabled, HttpURLConnection sends the request as a POST, carrying the same
		// body the app gave the web view.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(PostingWebView.s_sData.getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws on an HTTP error status, so an error answer from the server fails
		// the test instead of returning a page.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static JsonObject account(String sLogin) throws Exception {
		// The login goes into the query string unencoded; the logins used here are digits only.
		return Host.admin("GET", "/admin/account?login=" + sLogin);
	}

	// 42
	@Test
	public void accountShowsTrialNumberAndBalance() throws Exception {
		String sLogin = Host.signUp("2015550601");
		Activity a = openAccount();
		String s = texts(a);
		assertTrue(s, s.contains("(201) 555-0101"));
		assertTrue(s, s.contains("100 Minutes or 100 Texts Expiring "));
		assertTrue(s, s.contains("Cancel trial"));
		// the Unlimited plan has no balance: no Minutes row
		Host.server().setPaid(sLogin, "bcaplanunl");
		((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_account, 0);
		// Choosing Account again after setPaid rebuilds the screen from the changed plan.
		// Unlimited has no balance, so the Minutes row is GONE.
		assertEquals(View.GONE, Host.settle().findViewById(R.id.buyflow_minutes_layout).getVisibility());
	}

	// 43
	@Test
	public void upgradeFromTrialAnswersUnpaid() throws Exception {
		String sLogin = Host.signUp("2015550602");
		Activity a = click(openAccount(), R.id.buyflow_buynow_layout_upgrade);
		assertTrue(a instanceof UpgradeIntroActivity);
		assertTrue(texts(a), texts(a).contains("Business Line Unlimited"));
		// Row 0 is the first offer listed, and the next screen shows it as Business Line.
		a = clickRow(a, R.id.recylerViewOffers, 0);
		assertTrue(a instanceof UpgradeOptionActivity);
		assertTrue(texts(a), texts(a).contains("Business Line"));
		a = click(a, R.id.btnKeepNumber);
		assertTrue(a instanceof WebViewActivity);
		// The POST body names the chosen plan, its price and ws=buy. The surrounding "&" makes
		// each field match whole.
		assertTrue(PostingWebView.s_sData, PostingWebView.s_sData.contains("&planid=bcaplan300&price=9.99&ws=buy&"));
		// The server's checkout page reports the purchase as unpaid. The record still says unpaid,
		// with the trial as its only offer, and the app's preferences still show the trial state.
		assertTrue(postedPage().contains("(unpaid)"));
		JsonObject jo = account(sLogin);
		assertFalse(jo.get("paid").getAsBoolean());
		assertEquals("[\"trial\"]", jo.getAsJsonObject("offers").get("hasoffers").toString());
		assertEquals(0, BCAPreference.getIntPref(a, "intAccountstate"));
		assertTrue(BCAPreference.isInTrial(a));
	}

	// 44
	@Test
	public void changePlanThenUndoThePendingChange() throws Exception {
		String sLogin = Host.signUp("2015550603");
		Host.server().setPaid(sLogin, "bcaplan300");
		Activity a = openAccount();
		assertTrue(texts(a), texts(a).contains("Current Subscription Business Line\n300 minutes and 500 texts a month\nRenews on "));
		assertTrue(texts(a), texts(a).contains("300 Minutes or 300 Texts left"));
		a = click(a, R.id.upgrade_plan);
		assertTrue(texts(a), texts(a).contains("Business Line Unlimited"));
		// Row 0 of the available subscriptions is the Unlimited plan, as the confirmation text
		// below shows.
		clickRow(a, R.id.recylerViewAvailableSubscriptions, 0);
		assertTrue(dialogTexts(), dialogTexts().contains("Change your subscription to Unlimited minutes and texts?"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		a = Host.settle();
		assertEquals("Your subscription will be upgraded shortly.", ShadowToast.getTextOfLatestToast());
		assertEquals("[\"bcaplanunl\"]", account(sLogin).getAsJsonObject("offers").get("pendingoffers").toString());
		// After the confirmed change the app goes back to the main activity, and its content frame
		// holds ActivityFragment.
		assertTrue(((FlexMainActivity) a).getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ActivityFragment);

		((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_account, 0);
		a = Host.settle();
		assertTrue(texts(a), texts(a).contains("Subscription renewal set to Business Line Unlimited"));
		// While a change is pending, the same button offers to undo it instead of listing plans.
		// Confirming empties pendingoffers, and the screen again offers a change.
		a = click(a, R.id.upgrade_plan);
		assertTrue(dialogTexts(), dialogTexts().contains("You have a pending subscription change to Business Line Unlimited"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		a = Host.settle();
		assertEquals("[]", account(sLogin).getAsJsonObject("offers").get("pendingoffers").toString());
		assertTrue(texts(a), texts(a).contains("Click here to change subscription"));
	}

	// 45
	@Test
	public void buyExtraMinutes() throws Exception {
		String sLogin = Host.signUp("2015550604");
		Host.server().setPaid(sLogin, "bcaplan300");
		Activity a = click(openAccount(), R.id.buy_mins);
		assertTrue(texts(a), texts(a).contains("500 minutes"));
		clickRow(a, R.id.recylerViewMinutesOffers, 0);
		assertTrue(dialogTexts(), dialogTexts().contains("Add 100 more minutes, kept until used to your plan?"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		a = Host.settle();
		assertEquals("Purchase successful. The minutes will be added to your account momentarily.", ShadowToast.getTextOfLatestToast());
		assertEquals(6000, account(sLogin).getAsJsonObject("status").get("balance").getAsInt());
		assertTrue(texts(a), texts(a).contains("100 Forever Minutes or 100 Forever Texts"));
	}

	@Test
	public void unpaidPlanChangeAndMinutesAreRefused() throws Exception {
		String sLogin = Host.signUp("2015550608");
		Host.server().setPaid(sLogin, "bcaplan300");
		Activity a = click(openAccount(), R.id.upgrade_plan);
		// The payment lapses after the plan list is open, so the app still offers the change and
		// the server must refuse it.
		Host.admin("POST", "/admin/state?login=" + sLogin + "&state=trial"); // the payment lapses meanwhile
		clickRow(a, R.id.recylerViewAvailableSubscriptions, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		// The refusal keeps the user on the same activity, with an error dialog and no pending
		// change.
		assertTrue(Host.settle() == a && dialogTexts().contains("Could not complete the transaction, please try again later."));
		assertEquals("[]", account(sLogin).getAsJsonObject("offers").get("pendingoffers").toString());

		Host.server().setPaid(sLogin, "bcaplan300");
		// Finishing the plan list returns to Account, where the extra-minutes list is opened next
		// under a paid plan again.
		a.finish();
		a = click(Host.settle(), R.id.buy_mins);
		Host.admin("POST", "/admin/state?login=" + sLogin + "&state=trial");
		clickRow(a, R.id.recylerViewMinutesOffers, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.settle() == a && dialogTexts().contains("Could not complete the purchase, please try again later."));
		assertEquals(6000, account(sLogin).getAsJsonObject("status").get("balance").getAsInt()); // the trial's 100 minutes only
	}

	// 46
	@Test
	public void updateAccountInfoOnTheWeb() throws Exception {
		String sLogin = Host.signUp("2015550605");
		Host.server().setPaid(sLogin, "bcaplan300");
		Activity a = click(openAccount(), R.id.buyflow_updateaccntinfo_layout);
		assertTrue(a instanceof WebViewActivity);
		String sPin = account(sLogin).get("pin").getAsString();
		// The POST body carries the login and the account's pin as passwd, and the server's page
		// accepts them.
		assertTrue(PostingWebView.s_sData, PostingWebView.s_sData.contains("&login=" + sLogin + "&passwd=" + sPin));
		assertFalse(postedPage().contains("Incorrect Password"));
	}

	// 47
	@Test
	public void cancelTrialPutsAccountOnHoldAndRestartsIntoTheWall() throws Exception {
		String sLogin = Host.signUp("2015550606");
		click(openAccount(), R.id.buyflow_canceltrial_layout);
		assertTrue(dialogTexts(), dialogTexts().contains("Cancel your service? Your business number will be released."));
		// the app ends its process after setting the restart alarm: the exit is refused here
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission p) {
			}

			@Override
			public void checkExit(int iStatus) {
				// The message carries the exit status, so the test can check that the app asked
				// for status 2.
				throw new SecurityException("exit " + iStatus);
			}
		});
		String sExit = null;
		try {
			ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
			Host.settle();
		} catch (SecurityException e) {
			sExit = e.getMessage();
		} finally {
			// Removed in finally so that the exit check cannot outlive this test, even if the
			// click fails some other way.
			System.setSecurityManager(null);
		}
		assertEquals("exit 2", sExit);
		assertEquals("[\"onhold\"]", account(sLogin).getAsJsonObject("offers").get("hasoffers").toString());
		// Looks for the alarm whose saved intent targets StartupActivity. If several match, the
		// last one wins; if none does, restart stays null and the launch below fails.
		PendingIntent restart = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(Host.app().getSystemService(AlarmManager.class)).getScheduledAlarms())
			if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(StartupActivity.class.getName()))
				restart = alarm.operation;
		// the alarm starts the app again in a new process
		endProcess();
		// Launching the alarm's saved intent after endProcess plays the restart in a new process.
		// The app then shows that the trial was canceled.
		Host.launch(shadowOf(restart).getSavedIntent());
		assertTrue(dialogTexts(), dialogTexts().contains("Your trial has been canceled."));
	}

	// 48
	@Test
	public void setTheAccountTimeZone() throws Exception {
		String sLogin = Host.signUp("2015550607");
		Activity a = click(openAccount(), R.id.timezone_change);
		RecyclerView rv = a.findViewById(R.id.account_timezones_list);
		// Row 1 is checked when the screen opens, which marks the account's current time zone.
		assertEquals(View.VISIBLE, rv.getChildAt(1).findViewById(R.id.simple_select_item_check_image).getVisibility());
		rv.getChildAt(4).performClick();
		((SwitchCompat) a.findViewById(R.id.account_timezone_daylight_saving_switch)).setChecked(true);
		// Saving goes through the options menu item, after row 4 is chosen and daylight saving
		// switched on. The server then records tz "-0800" and dst true, and the app returns to
		// FlexMainActivity.
		shadowOf(a).clickMenuItem(R.id.account_timezone_save_button);
		a = Host.settle();
		assertTrue(a instanceof FlexMainActivity);
		JsonObject joStatus = account(sLogin).getAsJsonObject("status");
		assertEquals("-0800", joStatus.get("tz").getAsString());
		assertTrue(joStatus.get("dst").getAsBoolean());
	}
}
