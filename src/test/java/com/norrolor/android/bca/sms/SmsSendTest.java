/*
 * Drives the SMS screens under Robolectric to check sending, covering plain text and a single
 * picture, a send made offline and then retried, the input checks that stop a send, and the
 * refusals for a spent trial or an account on hold. Each test signs up with its own number and
 * then works through the UI with the helpers type, send and attach. send and attach return the
 * activity that Host.settle() hands back, so a test keeps using the latest screen. What went out
 * is read from Sms.sent() by index in sending order, and a test that expects nothing sent checks
 * that its size is 0.
 */
package com.norrolor.android.bca.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.ui.screen.UpgradeIntroActivity;
import com.norrolor.misc.SyncConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

/** Send an SMS and an MMS with one attachment, the rules and refusals on the way. */
@RunWith(RobolectricTestRunner.class)
public class SmsSendTest {
	/** A 1x1 PNG. */
	static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0);

	/**
	 * Runs before each test: Host.setUp() first, then PickerProvider is registered under its
	 * authority so that content Uris made by PickerProvider.put resolve in this test's resolver.
	 */
	@Before
	public void setUp() throws Exception {
		Host.setUp();
		Robolectric.setupContentProvider(PickerProvider.class, PickerProvider.AUTHORITY);
	}

	/**
	 * A null recipient leaves the To field as it is, which suits a conversation opened from the
	 * list. The message field is always replaced, so passing "" clears it.
	 */
	static Activity type(Activity a, String sTo, String sMessage) {
		if (sTo != null)
			((EditText) a.findViewById(R.id.etTo)).setText(sTo);
		((EditText) a.findViewById(R.id.message)).setText(sMessage);
		return a;
	}

	static Activity send(Activity a) {
		a.findViewById(R.id.btnSendSms).performClick();
		// The settled activity is returned because the click can change which screen is on top.
		return Host.settle();
	}

	/** The attach button, the picture choice of its sheet, and the picker's answer. */
	static Activity attach(Activity a, int iChoice, String sName, byte[] abData) throws Exception {
		// Opens the attachment sheet; iChoice is the id of the button on that sheet that is
		// clicked next, for example R.id.btnPict or R.id.btnVideo.
		a.findViewById(R.id.ibAttach).performClick();
		Host.settle();
		// Counts the intents already in Host.OUTSIDE, so the following assertion proves the choice
		// added exactly one intent, the chooser at index iOutside.
		int iOutside = Host.OUTSIDE.size();
		ShadowDialog.getLatestDialog().findViewById(iChoice).performClick();
		Host.settle();
		assertEquals("one picker", iOutside + 1, Host.OUTSIDE.size());
		Intent chooser = Host.OUTSIDE.get(iOutside);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Answers the chooser as if a file were picked: the result Intent carries the Uri that
		// PickerProvider.put returns for this name and these bytes.
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(PickerProvider.put(sName, abData)));
		return Host.settle();
	}

	/**
	 * A new conversation's text goes out from the business number; then a picture alone
	 * goes out as an MMS whose file the server holds.
	 */
	@Test
	public void sendTextThenPicture() throws Exception {
		Host.signUp("2015550311");
		Activity a = Sms.threads(Sms.launch());
		a.findViewById(R.id.fabNewMessage).performClick();
		// The new-message screen is the activity settled after the floating button's click, and
		// its To field gets the recipient.
		a = send(type(Host.settle(), "7325550166", "Your order is ready"));

		// Index 0 is the first and only send so far in this test.
		JsonObject sent = Sms.sent().get(0).getAsJsonObject();
		assertEquals(BCAPreference.getAANUM(a), sent.get("from").getAsString());
		assertEquals("7325550166", sent.get("to").getAsString());
		assertEquals("Your order is ready", sent.get("txt").getAsString());
		// The compose field is expected to be empty after a successful send.
		assertEquals("", ((EditText) a.findViewById(R.id.message)).getText().toString());
		assertTrue(Host.texts(a.findViewById(R.id.listViewMessages)).contains("Your order is ready"));

		// A picture with no text typed.
		a = attach(a, R.id.btnPict, "shop.png", PNG);
		assertTrue(Host.texts(a.findViewById(R.id.llAttachments)).contains("shop.png"));
		a = send(a);

		sent = Sms.sent().get(1).getAsJsonObject();
		// With no text, the sent record carries attach 1 and the text "1 attachment".
		assertEquals(1, sent.get("attach").getAsInt());
		assertEquals("1 attachment", sent.get("txt").getAsString());
		// Reads the thread back from the server using the account's login and PIN. The picture is
		// entry 1, after the text at entry 0.
		JsonArray thread = Host.admin("GET", "/urest1.0/vr/sms/thread/7325550166?login=" + Sms.login() + "&pin="
				+ BCAPreference.getPIN(a)).getAsJsonArray("success");
		JsonObject file = thread.get(1).getAsJsonObject().getAsJsonArray("attach").get(0).getAsJsonObject();
		assertEquals("shop.png", file.get("name").getAsString());
		assertEquals("image/png", file.get("mime").getAsString());
		// The url the server gives for the file must serve exactly the bytes of PNG.
		try (InputStream in = new URL(file.get("url").getAsString()).openStream()) {
			assertArrayEquals(PNG, in.readAllBytes());
		}
		String sBubbles = Host.texts(a.findViewById(R.id.listViewMessages));
		assertTrue(sBubbles, sBubbles.contains("shop.png"));
	}

	/**
	 * A failed send: composed offline the text waits as "Sending…"; still unsent five
	 * minutes on, it is marked not delivered when the network is back, and its retry button sends
	 * it.
	 */
	@Test
	public void failedSendKeptAndRetried() throws Exception {
		Host.signUp("2015550312");
		Sms.text("7325550177", "Can I order?");
		Activity a = Sms.open(Sms.threads(Sms.launch()), "Can I order?");
		// Going offline before the send keeps the text local.
		Host.setOnline(false);
		a = send(type(a, null, "Yes, call me"));
		assertTrue(Host.texts(a.findViewById(R.id.listViewMessages)).contains("Yes, call me\nSending…"));
		assertEquals(0, Sms.sent().size());

		// six minutes pass before the network comes back: the text was composed that long ago
		BCMDB db = BCMDB.getInstance(a);
		// Backdates the local message by 360 seconds (six minutes) while keeping it LOCAL, so that
		// it is older than the five-minute mark when the network returns.
		db.setSmsSyncParamAndDate(db.fetchAllLocalSms().get(0).getId(), SyncConstants.SyncState.LOCAL,
				System.currentTimeMillis() / 1000 - 360);
		a = Host.setOnline(true);
		ListView lm = a.findViewById(R.id.listViewMessages);
		// The test expects the failed bubble at child 0 of the list.
		View failed = lm.getChildAt(0);
		assertTrue(Host.texts(failed).contains("Yes, call me\nNot delivered"));
		// Coming back online does not send it by itself; only the retry below does.
		assertEquals(0, Sms.sent().size());

		failed.findViewById(R.id.btnRetry).performClick();
		a = Host.settle();
		assertEquals("Yes, call me", Sms.sent().get(0).getAsJsonObject().get("txt").getAsString());
		String sBubbles = Host.texts(lm);
		// After the retry, neither status label remains in any bubble.
		assertTrue(sBubbles, sBubbles.contains("Yes, call me") && !sBubbles.contains("Not delivered") && !sBubbles.contains("Sending"));
	}

	/** A new conversation's only text fails offline and is retried: once sent, its bubble shows no retry button. */
	@Test
	public void retriedTextLosesItsRetryButton() throws Exception {
		Host.signUp("2015550315");
		Activity a = Sms.threads(Sms.launch());
		a.findViewById(R.id.fabNewMessage).performClick();
		// Offline is set after the new-message screen opens but before the send.
		Host.setOnline(false);
		a = send(type(Host.settle(), "7325550178", "Open at nine?"));
		BCMDB db = BCMDB.getInstance(a);
		db.setSmsSyncParamAndDate(db.fetchAllLocalSms().get(0).getId(), SyncConstants.SyncState.LOCAL,
				System.currentTimeMillis() / 1000 - 360);
		a = Host.setOnline(true);
		ListView lm = a.findViewById(R.id.listViewMessages);
		assertTrue(Host.texts(lm).contains("Open at nine?\nNot delivered"));

		lm.getChildAt(0).findViewById(R.id.btnRetry).performClick();
		Host.settle();
		assertEquals("Open at nine?", Sms.sent().get(0).getAsJsonObject().get("txt").getAsString());
		String sBubbles = Host.texts(lm);
		assertTrue(sBubbles, sBubbles.contains("Open at nine?") && !sBubbles.contains("Not delivered"));
		// Once the message is sent, the row keeps its retry button hidden as View.GONE.
		assertEquals(View.GONE, lm.getChildAt(0).findViewById(R.id.btnRetry).getVisibility());
	}

	/** The entries sendSms checks: a recipient, a text or an attachment, and one attachment at most. */
	@Test
	public void sendNeedsRecipientTextAndOneAttachment() throws Exception {
		Host.signUp("2015550313");
		Activity a = Sms.threads(Sms.launch());
		a.findViewById(R.id.fabNewMessage).performClick();
		a = Host.settle();

		send(type(a, "", "Hello"));
		assertEquals("Enter valid recipient to send a message", ShadowToast.getTextOfLatestToast());
		// A five-digit number is refused with the same toast as an empty recipient.
		send(type(a, "12345", "Hello"));
		assertEquals("Enter valid recipient to send a message", ShadowToast.getTextOfLatestToast());
		// A valid recipient with neither text nor attachment.
		send(type(a, "7325550188", ""));
		assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast());

		// With a video attached, the empty text passes the check; the second attach below is then
		// refused.
		a = attach(type(a, "7325550188", ""), R.id.btnVideo, "visit.mp4", new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		assertTrue(Host.texts(a.findViewById(R.id.llAttachments)).contains("visit.mp4"));
		a.findViewById(R.id.ibAttach).performClick();
		Host.settle();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnPict).performClick();
		Host.settle();
		// This refusal shows in the latest dialog's view rather than in a toast.
		assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Maximum of 1 attachment allowed"));
		// None of the attempts in this test sent anything.
		assertEquals(0, Sms.sent().size());
	}

	/**
	 * The refusals: with the trial's minutes used up the send offers an upgrade instead, and on an
	 * account put on hold it says so; nothing goes out.
	 */
	@Test
	public void sendRefusedWithoutBalanceOrOnHold() throws Exception {
		Host.signUp("2015550314");
		Sms.text("7325550199", "Open Sunday?");
		Activity a = Sms.open(Sms.threads(Sms.launch()), "Open Sunday?");

		// Records a 6000-second answered call from the customer through the admin interface. The
		// full-sync push that follows comes before the send that is expected to be refused.
		Host.admin("POST", "/admin/call?login=" + Sms.login() + "&from=7325550199&result=answered&duration=6000");
		Sms.push(Sms.extras("mt", "sync", "mode", "full"));
		a = send(type(a, null, "Yes"));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your trial plan balance is 0. Please upgrade service to use BusinessCall.", shadowOf(d).getMessage().toString());
		// The dialog's positive button leads to UpgradeIntroActivity.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.settle() instanceof UpgradeIntroActivity);
		// Goes back from the upgrade screen to the conversation for the second refusal.
		Host.top().onBackPressed();
		a = Host.settle();

		// A cancelled account state is what the app then reports as on hold.
		Host.admin("POST", "/admin/state?login=" + Sms.login() + "&state=cancelled");
		Sms.push(Sms.extras("mt", "sync", "mode", "full"));
		send(a);
		assertEquals("Your account is on hold. Business calls and texts are not available right now.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, Sms.sent().size());
	}
}
