/*
 * Records greetings through the Microphone shadow and checks each greeting's version and byte
 * count in the account's "greetings" object on the server. The welcome greeting test also removes
 * the app's local files, plays the greeting fetched again from the server, and deletes it with a
 * confirmation. The play button's tag shows the screen's mode: waitingToRecord, waitingToPlay or
 * waitingToStopPlaying.
 */
package com.norrolor.android.bca.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.google.gson.JsonObject;
import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.ui.screen.FlexMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The welcome greeting and the personal voicemail greeting. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.Microphone.class)
public class GreetingTest {

	/**
	 * Reads one greeting entry, such as "extended" or "personal1", from the server's account
	 * state.
	 */
	private static JsonObject greeting(String sMobile, String sId) throws Exception {
		return Screens.account(sMobile).getAsJsonObject("greetings").getAsJsonObject(sId);
	}

	@Test
	public void welcomeGreetingIsRecordedPlayedAndDeleted() throws Exception {
		String sMobile = "2015550501";
		Activity a = Screens.drawer(Screens.start(sMobile), R.id.nav_business_settings);
		a = Screens.tap(a, R.id.settings_welcome_greeting_item);
		assertTrue(Screens.texts(a).contains("Welcome Greeting"));
		Screens.record(a);
		a = Screens.menu(a, R.id.action_bar_greeting_activity_done);
		assertEquals(FlexMainActivity.class, a.getClass());
		// After one recording the welcome greeting is at version 2 and holds exactly the bytes the
		// shadow microphone wrote.
		assertEquals(2, greeting(sMobile, "extended").get("version").getAsInt());
		assertEquals(Screens.VOICE.length, greeting(sMobile, "extended").get("bytes").getAsInt());

		// the phone loses its files: the screen fetches the greeting from the server and plays it
		for (File f : a.getFilesDir().listFiles())
			for (File g : f.isDirectory() ? f.listFiles() : new File[] { f })
				g.delete();
		// The loop deleted each top-level file and every entry directly inside a top-level
		// directory, so no local copy is left and the screen must get the audio from the server.
		a = Screens.tap(a, R.id.settings_welcome_greeting_item);
		View button = a.findViewById(R.id.ButtonPlayPause);
		// Playback can start because Screens.start gives every media source a 2000 ms duration
		// with no preparation delay.
		assertEquals("waitingToPlay", button.getTag());
		button.performClick();
		assertEquals("waitingToStopPlaying", button.getTag());
		button.performClick();

		// delete, confirm: the server keeps no audio for it
		a.findViewById(R.id.btnDelete).performClick();
		// Delete puts the screen back in record mode at once, before anything is saved.
		assertEquals("waitingToRecord", button.getTag());
		a = Screens.menu(a, R.id.action_bar_greeting_activity_done);
		// Done after a delete asks for confirmation; the server changes only after the positive
		// button is clicked.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		a = Host.settle();
		assertEquals(FlexMainActivity.class, a.getClass());
		assertEquals(3, greeting(sMobile, "extended").get("version").getAsInt());
		// The delete is saved as a new version, 3, with zero bytes.
		assertEquals(0, greeting(sMobile, "extended").get("bytes").getAsInt());
	}

	@Test
	public void personalVoicemailGreetingIsRecorded() throws Exception {
		String sMobile = "2015550502";
		Activity a = Screens.drawer(Screens.start(sMobile), R.id.nav_preferences);
		a = Screens.tap(a, R.id.vgreet);
		assertTrue(Screens.texts(a).contains("Voicemail Greeting"));
		Screens.record(a);
		a = Screens.menu(a, R.id.action_bar_greeting_activity_done);
		assertEquals(FlexMainActivity.class, a.getClass());
		assertEquals(2, greeting(sMobile, "personal1").get("version").getAsInt());
		assertEquals(Screens.VOICE.length, greeting(sMobile, "personal1").get("bytes").getAsInt());
		// The voicemail greeting is stored as "personal1" and leaves the welcome greeting empty.
		assertEquals(0, greeting(sMobile, "extended").get("bytes").getAsInt());
	}
}
