package com.norrolor.android.bca.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;

import com.norrolor.android.bca.AttachmentProvider;
import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.ui.screen.util.AttachDownloadHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

/** Open, save or share a received attachment (native graphics, as the start command runs the app). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmsAttachmentTest {
	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	/** A viewer app installed on the phone for the action and type. */
	static void install(String sApp, String sAction, String sType) throws Exception {
		ShadowPackageManager pm = shadowOf(Host.app().getPackageManager());
		ComponentName viewer = new ComponentName("com.example." + sApp, "com.example." + sApp + ".Main");
		pm.addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(sAction);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType(sType);
		pm.addIntentFilterForActivity(viewer, filter);
	}

	static Intent lastOutside(String sAction) {
		for (int i = Host.OUTSIDE.size() - 1; i >= 0; i--)
			if (sAction.equals(Host.OUTSIDE.get(i).getAction()))
				return Host.OUTSIDE.get(i);
		return null;
	}

	/** What the other app reads through the content Uri it was handed. */
	static byte[] read(Uri uri) throws Exception {
		assertEquals(AttachmentProvider.AUTHORITY, uri.getAuthority());
		// not closed: under Robolectric on Java 17 closing a provider's ParcelFileDescriptor throws
		InputStream in = Host.app().getContentResolver().openInputStream(uri);
		return in.readAllBytes();
	}

	/**
	 * A tap on the picture of a received MMS downloads (saves) the file and opens it in a
	 * viewer through the app's provider; a long press shares the saved file, once an app takes it.
	 */
	@Test
	public void openAndShareAttachment() throws Exception {
		View slot = receivedPicture("2015550321");

		slot.performClick();
		Sms.until(() -> lastOutside(Intent.ACTION_VIEW) != null);
		Intent view = lastOutside(Intent.ACTION_VIEW);
		assertEquals("image/png", view.getType());
		assertEquals("receipt.png", view.getData().getLastPathSegment());
		assertArrayEquals(SmsSendTest.PNG, read(view.getData()));

		slot.performLongClick();
		Host.settle();
		assertEquals("Cannot find a suitable application to share this file with", ShadowToast.getTextOfLatestToast());
		install("mail", Intent.ACTION_SEND, "image/*");
		slot.performLongClick();
		Host.settle();
		Intent share = lastOutside(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/png", share.getType());
		assertArrayEquals(SmsSendTest.PNG, read((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)));
	}

	/** A tap on the picture fails while the server cannot be reached, the picture can be tapped again, and once it answers a tap opens the viewer. */
	@Test
	public void failedDownloadCanBeTappedAgain() throws Exception {
		View slot = receivedPicture("2015550322");

		Host.server().setReachable(false);
		slot.performClick();
		// the downloader's retries are over too
		Sms.until(() -> slot.hasOnClickListeners() && AttachDownloadHelper.getQueueSize(Host.app()) == 0);
		assertTrue("the picture can be tapped again", slot.hasOnClickListeners());
		assertNull(lastOutside(Intent.ACTION_VIEW));

		Host.server().setReachable(true);
		slot.performClick();
		Sms.until(() -> lastOutside(Intent.ACTION_VIEW) != null);
		assertArrayEquals(SmsSendTest.PNG, read(lastOutside(Intent.ACTION_VIEW).getData()));
	}

	/** A new user with a viewer installed receives an MMS with a picture and opens it a second time; returns the picture's slot. */
	private static View receivedPicture(String sMobile) throws Exception {
		Host.signUp(sMobile);
		Sms.mms("7325550211", "Here is the receipt", "receipt.png", "image/png", SmsSendTest.PNG);
		install("gallery", Intent.ACTION_VIEW, "image/*");
		Activity a = Sms.threads(Sms.launch());
		assertFalse(Host.texts(a.findViewById(R.id.listViewSms)).contains("receipt.png")); // the file names no customer
		Sms.open(a, "Here is the receipt").onBackPressed(); // the first look fetches the thumbnail
		a = Sms.open(Host.settle(), "Here is the receipt");
		View slot = a.findViewById(R.id.listViewMessages).findViewById(R.id.att1);
		assertTrue(Host.texts(slot).contains("receipt.png"));
		return slot;
	}
}
