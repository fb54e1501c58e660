package com.norrolor.android.bca.calls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.ui.screen.StartupActivity;
import com.norrolor.api.vr.VRActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

/** Playing a voicemail from the feed. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailTest {
	@Before
	public void setUp() throws Exception {
		Host.setUp();
		// the platform's decoder: every clip lasts 3 s
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	@Test
	public void listenDownloadsPlaysAndMarksHeard() throws Exception {
		String sLogin = Host.signUp("2015550221");
		JsonObject call = Host.admin("POST", "/admin/call?login=" + sLogin + "&from=7325550231&result=vmail&name=Vera+Mail");
		Activity a = Host.launch(StartupActivity.class);
		View row = Feed.row(a, "Vera Mail");
		assertEquals(View.VISIBLE, row.findViewById(R.id.recent_activity_new_voicemail_imageview).getVisibility());

		listen(a, "Vera Mail");

		// the audio the server serves is on the phone, the bar shows its length and plays it
		String sMsgId = call.get("msgid").getAsString();
		VRActivity act = Feed.serverActs(sLogin).get(0);
		byte[] abServed;
		try (InputStream in = new URL(act.getAudioURL()).openStream()) {
			abServed = in.readAllBytes();
		}
		assertArrayEquals(abServed, Files.readAllBytes(new File(a.getFilesDir(), "audiomsgfolder/" + sMsgId).toPath()));
		assertEquals(View.VISIBLE, a.findViewById(R.id.recent_activities_voicemail_player_container).getVisibility());
		assertEquals("0:03", ((TextView) a.findViewById(R.id.voicemail_player_bar_total_time_tv)).getText().toString());
		a.findViewById(R.id.voicemail_player_bar_play_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // a second of playing
		assertTrue(((SeekBar) a.findViewById(R.id.voicemail_player_bar_slider)).getProgress() > 0);

		// heard on the server, and no longer marked new in the feed
		assertEquals(1, act.getMessageState());
		assertEquals(View.INVISIBLE, Feed.row(a, "Vera Mail").findViewById(R.id.recent_activity_new_voicemail_imageview).getVisibility());
	}

	/** Listen while the service can't be reached: the loading dialog goes away; once back online Listen plays the voicemail. */
	@Test
	public void listenUnreachableClosesLoadingDialog() throws Exception {
		String sLogin = Host.signUp("2015550222");
		Host.admin("POST", "/admin/call?login=" + sLogin + "&from=7325550232&result=vmail&name=Vic+Voice");
		Activity a = Host.launch(StartupActivity.class);
		Host.server().setReachable(false);
		listen(a, "Vic Voice");
		Dialog loading = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog)
				loading = d;
		assertFalse("Loading media dialog still shown", loading.isShowing());

		Host.server().setReachable(true);
		listen(a, "Vic Voice");
		assertEquals("0:03", ((TextView) a.findViewById(R.id.voicemail_player_bar_total_time_tv)).getText().toString());
	}

	/** Taps the caller's row in the feed, then Listen in its popup. */
	private static void listen(Activity a, String sName) {
		Feed.row(a, sName).findViewById(R.id.recent_activity_item_container).performClick();
		Host.settle();
		Feed.inWindows(a, R.id.voicemailActionsPopupListenButton).performClick();
		Host.settle();
	}
}
