/*
 * Checks that regaining the data connection fetches a text, and then its photo, that a sync missed
 * while offline, and that switching the connection off and on with no failed sync fetches nothing.
 * Each test starts from Host.setUp, signs up its own number, posts texts through the admin
 * endpoint and reads the result from the local BCMDB through smsText. The order matters: the
 * connection goes down before the text is posted and synced, so the sync fails, and only then
 * comes back.
 */
package com.norrolor.android.bca.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonParser;
import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.model.AttachEntry;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.service.SyncService;
import com.norrolor.api.vr.VRSms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Connectivity regained. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {
	/**
	 * Image bytes sent as the text's photo body, decoded once when the class loads.
	 */
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void regainedConnectionFetchesTheTextMissedOfflineWithItsPhoto() throws Exception {
		String sLogin = Host.signUp("2015550720");
		Context ctx = Host.app();
		// Going offline before the text is posted and synced makes the sync fail rather than fetch
		// it.
		Host.setOnline(false);
		String sSmsId = textPhoto(sLogin, "7325550721", "Photo+of+the+leak");
		SyncService.syncRecentSms(ctx, "test"); // the texts screen refreshes while offline
		Host.settle();
		// The failed sync leaves the force-sync flag set, and the reconnection acts on that flag;
		// the second test shows that a reconnection without it fetches nothing.
		assertTrue(BCAPreference.getForceSyncSms(ctx));
		assertNull(smsText(sSmsId));

		Host.setOnline(true);
		// The text is read right after reconnecting with no settle, while the photo arrives later
		// on its own thread and is polled for below.
		assertEquals("Photo of the leak", smsText(sSmsId));
		AttachEntry photo = BCMDB.getInstance(ctx).fetchAttachByActArray(sSmsId).get(0);
		for (int i = 0; i < 500 && BCMDB.getInstance(ctx).fetchAttach(photo.attachid).state != 12; i++)
			Thread.sleep(20); // waits up to 10 s for the app's download thread
		assertEquals(12, BCMDB.getInstance(ctx).fetchAttach(photo.attachid).state); // downloaded
	}

	@Test
	public void connectionChangesWithoutAFailedSyncFetchNothing() throws Exception {
		String sLogin = Host.signUp("2015550721");
		// The text waits on the server, but nothing has tried to sync it, so no force-sync flag is
		// set.
		String sSmsId = Host.admin("POST", "/admin/sms?login=" + sLogin + "&from=7325550722&txt=Hi").get("smsid").getAsString();
		Host.setOnline(false);
		Host.setOnline(true);
		assertNull(smsText(sSmsId));
	}

	/** A customer texts a photo to the business number. */
	private static String textPhoto(String sLogin, String sFrom, String sTxt) throws Exception {
		// Posts with HttpURLConnection instead of Host.admin because the photo travels as the
		// request body with an image content type. sTxt must already be URL-encoded:
		// "Photo+of+the+leak" is stored as "Photo of the leak".
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + Host.PORT + "/admin/sms?login=" + sLogin + "&from="
				+ sFrom + "&txt=" + sTxt + "&name=leak.png").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "image/png");
		try (OutputStream out = c.getOutputStream()) {
			out.write(PNG);
		}
		return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("smsid").getAsString();
	}

	private static String smsText(String sSmsId) {
		VRSms sms = BCMDB.getInstance(Host.app()).fetchSms(sSmsId);
		// Null when the text is not in the local database, so assertNull means "not fetched yet".
		return sms == null ? null : sms.getTxt();
	}
}
