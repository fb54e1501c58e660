package com.norrolor.android.bca.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaRecorder;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.ui.screen.StartupActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Steps the settings tests share: start the app, open a drawer item, tap, record, read the server. */
final class Screens {
	/** What the microphone hears: a few bytes of AMR. */
	static final byte[] VOICE = { '#', '!', 'A', 'M', 'R', '\n', 0x3c, 0x48, 0x77, 0x10 };

	/** The outside world's microphone: the recorder writes VOICE to its output file when it starts. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void start() {
			super.start();
			try {
				Files.write(Paths.get(getOutputPath()), VOICE);
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private Screens() {
	}

	/** A fresh stand-in server, a signed-up account for sMobile and the app started to its main screen. */
	static Activity start(String sMobile) throws Exception {
		return start(sMobile, null);
	}

	/**
	 * The same for an account paid (from test code) on the plan sPlan, whose capabilities the start's
	 * offers bring (the stand-in's bcaplan300 has P1, bcaplanunl P1 and P2).
	 */
	static Activity start(String sMobile, String sPlan) throws Exception {
		Host.setUp();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		Host.signUp(sMobile);
		if (sPlan != null)
			Host.server().setPaid(sMobile, sPlan);
		return Host.launch(StartupActivity.class);
	}

	/** Opens a drawer item (R.id.nav_...) of the main screen. */
	static Activity drawer(Activity main, int iItem) {
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(iItem, 0);
		return Host.settle();
	}

	static Activity tap(Activity a, int iView) {
		a.findViewById(iView).performClick();
		return Host.settle();
	}

	static Activity menu(Activity a, int iItem) {
		shadowOf(a).clickMenuItem(iItem);
		return Host.settle();
	}

	/** On a greeting screen in record mode: record, then stop. */
	static void record(Activity a) {
		View button = a.findViewById(R.id.ButtonPlayPause);
		assertEquals("waitingToRecord", button.getTag());
		button.performClick();
		button.performClick();
		assertEquals("waitingToPlay", button.getTag());
	}

	/** Picks the entry of a spinner that reads sLabel. */
	static void choose(Spinner spinner, String sLabel) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (sLabel.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
				spinner.setSelection(i);
				Host.settle();
				return;
			}
		}
		throw new AssertionError(sLabel + " is not offered");
	}

	/** The server's state of the account of sMobile (stubs/README.md §7). */
	static JsonObject account(String sMobile) throws Exception {
		return Host.admin("GET", "/admin/account?login=" + sMobile);
	}

	static JsonObject settings(String sMobile) throws Exception {
		return account(sMobile).getAsJsonObject("settings");
	}

	/** The preference blob the app saved on the server ("app_prefs"). */
	static String prefs(String sMobile) throws Exception {
		return URLDecoder.decode(account(sMobile).getAsJsonObject("prefs").get("app_prefs").getAsString(), StandardCharsets.UTF_8);
	}

	static String texts(Activity a) {
		return Host.texts(a.getWindow().getDecorView());
	}
}
