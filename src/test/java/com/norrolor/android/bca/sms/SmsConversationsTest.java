package com.norrolor.android.bca.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.ui.screen.SmsThreadListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Browse the conversations, read one live, delete one. */
@RunWith(RobolectricTestRunner.class)
public class SmsConversationsTest {
	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	/** The conversation list names the customer, shows the last text and the unread dot. */
	@Test
	public void browseConversations() throws Exception {
		Host.signUp("2015550301");
		Host.admin("POST", "/admin/call?login=" + Sms.login() + "&from=7325550111&name=Jane+Roe");
		Sms.text("7325550111", "Is the shop open today?");
		Sms.text("7325550122", "Thanks!");
		Activity a = Sms.threads(Sms.launch());

		ListView lv = a.findViewById(R.id.listViewSms);
		assertEquals(2, lv.getCount());
		View jane = Sms.row(a, "Jane Roe");
		assertTrue(Host.texts(jane).contains("Is the shop open today?"));
		assertEquals(View.VISIBLE, jane.findViewById(R.id.imgUnreadMessageCircle).getVisibility());
		assertTrue(Host.texts(Sms.row(a, "7325550122")).contains("Thanks!"));

		a = Sms.open(a, "Jane Roe");
		assertTrue(a instanceof SmsThreadListActivity);
		assertEquals("(732) 555-0111", a.getTitle().toString());
		assertTrue(Host.texts(a.findViewById(R.id.listViewMessages)).contains("Is the shop open today?"));
	}

	/**
	 * The open conversation shows a new text from the event feed, and once read the
	 * conversation loses its unread dot.
	 */
	@Test
	public void readConversationLive() throws Exception {
		Host.signUp("2015550302");
		Sms.text("7325550133", "Hello there");
		Activity a = Sms.open(Sms.threads(Sms.launch()), "Hello there");
		ListView lm = a.findViewById(R.id.listViewMessages);
		assertEquals(1, lm.getCount());

		Sms.text("7325550133", "Are you there?");
		// the screen's event reader, still on the feed, shows it within seconds (its timer ticks once a minute)
		Sms.until(() -> lm.getCount() == 2);
		assertTrue(Host.texts(lm).contains("Are you there?"));

		a.onBackPressed();
		a = Host.settle();
		assertEquals(View.INVISIBLE, Sms.row(a, "Are you there?").findViewById(R.id.imgUnreadMessageCircle).getVisibility());
	}

	/** A conversation's delete button asks first; OK removes it here and on the server. */
	@Test
	public void deleteConversation() throws Exception {
		Host.signUp("2015550303");
		Sms.text("7325550144", "Keep me");
		Sms.text("7325550155", "Delete me");
		Activity a = Sms.threads(Sms.launch());

		Sms.row(a, "Delete me").findViewById(R.id.btn_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		a = Host.settle();
		assertEquals(2, ((ListView) a.findViewById(R.id.listViewSms)).getCount());

		Sms.row(a, "Delete me").findViewById(R.id.btn_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		a = Host.settle();
		String sList = Host.texts(a.findViewById(R.id.listViewSms));
		assertFalse(sList, sList.contains("Delete me"));
		assertTrue(sList.contains("Keep me"));
		assertEquals(1, Sms.serverThreads().size());
		assertEquals("7325550144", Sms.serverThreads().get(0).getAsJsonObject().get("thread").getAsString());
	}
}
