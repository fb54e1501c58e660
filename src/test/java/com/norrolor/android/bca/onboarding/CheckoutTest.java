/*
 * Drives a premium-number purchase from the account drawer item through the offer, area-code and
 * number lists to the mobile confirmation. It then checks that the web checkout posted the plan
 * details to the local server and that the account stayed unpaid. The WebView shadow replaces
 * postUrl, so the checkout request really reaches the server, and it keeps the request and the
 * answer in static fields that the test reads once confirmMobile returns. The page's script bridge
 * is then called by reflection to show its toast and close the web screen.
 */
package com.norrolor.android.bca.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.screen.FlexMainActivity;
import com.norrolor.android.bca.ui.screen.NumberSelectionWelcomePremiumActivity;
import com.norrolor.android.bca.ui.screen.StartupActivity;
import com.norrolor.android.bca.ui.screen.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Claiming a premium number goes through the web checkout, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CheckoutTest.PostingWebView.class)
public class CheckoutTest {
	/** The WebView's network: a page posted to is fetched from the server it names. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * The page the last post returned; as a static field it holds across WebView instances
		 * until the next post.
		 */
		static String s_sPage;
		static String s_sPosted;

		@Implementation
		protected void postUrl(String sUrl, byte[] abData) throws Exception {
			s_sPosted = sUrl + "?" + new String(abData, StandardCharsets.UTF_8);
			// setDoOutput switches HttpURLConnection to POST; the body is written and closed
			// before the response is read.
			HttpURLConnection c = (HttpURLConnection) new URL(sUrl).openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(abData);
			}
			try (InputStream in = c.getInputStream()) {
				s_sPage = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
	}

	@Test
	public void premiumNumberCheckoutAnswersUnpaid() throws Exception {
		String sMobile = "2015550121";
		Host.setUp();
		Host.signUp(sMobile);
		String sAanum = BCAPreference.getAANUM(Host.app());
		FlexMainActivity main = (FlexMainActivity) Host.launch(StartupActivity.class);
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_account, 0);
		Host.settle();
		Steps.tap(R.id.buyflow_buynow_layout);
		Steps.row(R.id.recylerViewOffers, 0);
		Steps.tap(R.id.btnChangeNumber);
		assertTrue(Steps.shown().contains("New York\n212"));
		Steps.row(R.id.recyclerViewAreaCodes, 0);
		assertTrue(Steps.row(R.id.recyclerViewNumbers, 0) instanceof NumberSelectionWelcomePremiumActivity);
		WebViewActivity web = (WebViewActivity) Steps.confirmMobile(sMobile, null);

		assertTrue(PostingWebView.s_sPosted, PostingWebView.s_sPosted.startsWith("http://localhost:18080/cgi-bin/login?"));
		assertTrue(PostingWebView.s_sPosted, PostingWebView.s_sPosted.contains("&planid=bcaplan300&price=9.99&ws=buy&brandover=5&login=" + sMobile));
		assertTrue(PostingWebView.s_sPage, PostingWebView.s_sPage.contains("(unpaid)"));
		// the page's script: a toast on load, and its Back button
		Object bridge = shadowOf((WebView) web.findViewById(R.id.webview)).getJavascriptInterface("AndroidApp");
		Method toast = bridge.getClass().getMethod("showToast", String.class);
		toast.setAccessible(true);
		toast.invoke(bridge, "unpaid");
		assertEquals("unpaid", Steps.toast());
		Method close = bridge.getClass().getMethod("closeWebViewActivity", int.class);
		close.setAccessible(true);
		close.invoke(bridge, 0);
		assertTrue(Host.settle() instanceof FlexMainActivity);

		// After the checkout the account is still unpaid: the business number stays the one from
		// sign-up, the account state preference is 0 and the trial offer remains.
		JsonObject account = Host.admin("GET", "/admin/account?login=" + sMobile);
		assertFalse(account.get("paid").getAsBoolean());
		assertEquals(sAanum, account.get("aanum").getAsString());
		assertEquals(sAanum, BCAPreference.getAANUM(Host.app()));
		assertEquals(0, BCAPreference.getIntPref(Host.app(), "intAccountstate"));
		assertTrue(account.getAsJsonObject("offers").getAsJsonArray("hasoffers").toString().contains("trial"));
	}
}
