/*
 * Checks that an install-referrer broadcast is kept, with a later empty referrer not replacing it,
 * that the first start fetches the app configuration (trial days, support number, FAQ address),
 * and that sign-up sends the kept referrer as the account's appid.
 */
package com.norrolor.android.bca.background;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.screen.StartupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The install referrer and the app configuration. */
@RunWith(RobolectricTestRunner.class)
public class ReferrerConfigTest {
	/**
	 * The install-referrer action; the referrer string travels in the "referrer" extra.
	 */
	private static final String REFERRER = "com.android.vending.INSTALL_REFERRER";

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void referrerGoesOutAtRegistrationAndTheFirstStartFetchesTheAppConfiguration() throws Exception {
		Context ctx = Host.app();
		ctx.sendBroadcast(new Intent(REFERRER).putExtra("referrer", "utm_source=ads&utm_campaign=spring"));
		ctx.sendBroadcast(new Intent(REFERRER).putExtra("referrer", "")); // an empty one keeps the first
		Host.launch(StartupActivity.class);

		// These three values appear only after the launch, through the configuration fetch.
		assertEquals("14", BCAPreference.getAppTrialDays(ctx));
		assertEquals("8885550199", BCAPreference.getCustomerSupportNumber(ctx));
		assertEquals("http://localhost:18080/faq.html", BCAPreference.getAppRes(ctx).getFaqURL());
		// Sign-up comes after both broadcasts, so the server sees whichever referrer was kept.
		String sLogin = Host.signUp("2015550730");
		assertEquals("utm_source=ads&utm_campaign=spring", Host.admin("GET", "/admin/account?login=" + sLogin).get("appid").getAsString());
	}
}
