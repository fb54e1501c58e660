/*
 * Opens the Info screen from the navigation drawer and follows its rows: FAQ and privacy pages,
 * help videos, the support call, feedback and tell-a-friend mails, and the diagnostics behind the
 * version text. Robolectric loads no page, so shownPage reads the web view's last loaded URL and
 * fetches that page itself. Intents that leave the app are read from Host.OUTSIDE in the order
 * they were sent. The support-call test also checks that an ill-formed support number or a denied
 * call permission sends nothing out.
 */
package com.norrolor.android.bca.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.screen.FAQsActivity;
import com.norrolor.android.bca.ui.screen.HelpVideoActivity;
import com.norrolor.android.bca.ui.screen.PrivacyPolicyActivity;
import com.norrolor.android.bca.ui.screen.StartupActivity;
import com.norrolor.android.bca.ui.screen.VideoPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The drawer's Info screen: help, support, about. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	private static Activity openInfo() {
		Activity a = Host.launch(StartupActivity.class);
		((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_info, 0);
		return Host.settle();
	}

	private static Activity click(Activity a, int iId) {
		a.findViewById(iId).performClick();
		return Host.settle();
	}

	private static String get(String sUrl) throws Exception {
		try (InputStream in = new URL(sUrl).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Only the URL the web view was asked to load is known; the page text comes from fetching it
	 * again.
	 */
	private static String shownPage(Activity a, int iWebView) throws Exception {
		return get(shadowOf((WebView) a.findViewById(iWebView)).getLastLoadedUrl());
	}

	// 50
	@Test
	@Config(qualifiers = "w400dp-h700dp-xhdpi") // wide enough for the high-resolution video, played in the app
	public void readFaqsAndWatchHelpVideos() throws Exception {
		Host.signUp("2015550621");
		Activity a = click(openInfo(), R.id.help_layout);
		assertTrue(a instanceof FAQsActivity);
		assertTrue(shownPage(a, R.id.faqs_webview).contains("Frequently asked questions"));
		a.finish();
		a = click(Host.settle(), R.id.videos_layout);
		assertTrue(a instanceof HelpVideoActivity);
		// The list's children alternate titles and descriptions in the texts, and child 1 is the
		// second video, caller choices.
		ListView lv = ((HelpVideoActivity) a).getListView();
		assertTrue(Host.texts(lv), Host.texts(lv).contains("getting started\nHow to: getting started\ncaller choices"));
		lv.getChildAt(1).performClick();
		a = Host.settle();
		assertTrue(a instanceof VideoPlayerActivity);
		// The player gets the video's URL as the help_vid_url extra. Fetching it shows which help
		// page it points to.
		assertTrue(get(a.getIntent().getStringExtra("help_vid_url")).contains("Help: caller choices"));
	}

	// 51
	@Test
	public void callSupportSendACommentTellAFriend() throws Exception {
		Host.signUp("2015550622");
		Activity a = click(openInfo(), R.id.customer_service_layout);
		// The first outside intent is a direct call to the support number.
		assertEquals(Intent.ACTION_CALL, Host.OUTSIDE.get(0).getAction());
		assertEquals("tel:8885550199", Host.OUTSIDE.get(0).getDataString());
		a = click(a, R.id.send_comment_layout);
		// The mail intents are wrapped in a chooser, so the mail itself is read from EXTRA_INTENT.
		// Its data's scheme-specific part is the recipient address.
		Intent mail = Host.OUTSIDE.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@example.com", mail.getData().getSchemeSpecificPart());
		assertEquals("App feedback from 2015550622", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		click(a, R.id.email_layout);
		mail = Host.OUTSIDE.get(2).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("Have a look at this business phone app", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void supportCallRefusedWithoutAValidNumberOrPermission() throws Exception {
		Host.signUp("2015550623");
		Activity a = openInfo();
		// The support number is replaced with one the app does not accept, so it shows a dialog
		// instead of calling.
		BCAPreference.setPref(a, BCAPreference.PREF_CUSTOMER_SUPPORT_NUMBER, "555-0199");
		click(a, R.id.customer_service_layout);
		assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("The customer support number is not available."));
		// With the call permission denied, the app shows its permissions warning as a toast. In
		// neither case does an intent leave the app.
		shadowOf(Host.app()).denyPermissions(permission.CALL_PHONE);
		click(a, R.id.customer_service_layout);
		assertEquals(a.getString(R.string.contacts_and_phone_permissions_warning_text), ShadowToast.getTextOfLatestToast());
		assertEquals(0, Host.OUTSIDE.size());
	}

	// 52
	@Test
	public void aboutPrivacyAndDiagnostics() throws Exception {
		String sLogin = Host.signUp("2015550624");
		Activity a = openInfo();
		String sPin = Host.admin("GET", "/admin/account?login=" + sLogin).get("pin").getAsString();
		String s = Host.texts(a.getWindow().getDecorView());
		// The screen shows the business number, the account's pin and the number used to sign up.
		assertTrue(s, s.contains("(201) 555-01") && s.contains(sPin) && s.contains("(201) 555-0624"));
		a = click(a, R.id.privacy_policy_layout);
		assertTrue(a instanceof PrivacyPolicyActivity);
		assertTrue(shownPage(a, R.id.privacy_policy_webview).contains("Privacy policy"));
		a.finish();
		a = click(Host.settle(), R.id.application_configs_layout);
		assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Application Configurations"));
		TextView tvVersion = a.findViewById(R.id.appversion);
		// Six taps on the version text turn it into a Build: line.
		for (int i = 0; i < 6; i++)
			tvVersion.performClick();
		assertTrue(tvVersion.getText().toString(), tvVersion.getText().toString().startsWith("Build: "));
		for (int i = 6; i < 20; i++)
			tvVersion.performClick();
		// The toast count is taken just before the 21st tap, so the three toasts it shows are
		// counted exactly.
		int iToasts = ShadowToast.shownToastCount();
		tvVersion.performClick(); // the 21st: usage, cleanup, usage again
		Host.settle();
		assertEquals(iToasts + 3, ShadowToast.shownToastCount());
	}
}
