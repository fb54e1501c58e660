package com.norrolor.android.bca.sms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.screen.StartupActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Steps the sms tests share: the app's screens as a user reaches them, and the outside world. */
final class Sms {
	static final String SEND = "com.google.android.c2dm.permission.SEND";

	private Sms() {
	}

	/** The app started from the launcher: a signed-up account reaches its main screen. */
	static Activity launch() {
		return Host.launch(StartupActivity.class);
	}

	static String login() {
		return BCAPreference.getNumber(Host.app());
	}

	/** The drawer header's SMS button: the conversation list. */
	static Activity threads(Activity main) {
		NavigationView nv = main.findViewById(R.id.nav_view);
		nv.getHeaderView(0).findViewById(R.id.action_sms).performClick();
		return Host.settle();
	}

	/** The row of the conversation list that shows sText. */
	static View row(Activity a, String sText) {
		ListView lv = a.findViewById(R.id.listViewSms);
		for (int i = 0; i < lv.getChildCount(); i++)
			if (Host.texts(lv.getChildAt(i)).contains(sText))
				return lv.getChildAt(i);
		throw new AssertionError("no row with " + sText + " in:\n" + Host.texts(lv));
	}

	static Activity open(Activity a, String sText) {
		ListView lv = a.findViewById(R.id.listViewSms);
		View v = row(a, sText);
		shadowOf(lv).performItemClick(lv.getPositionForView(v));
		return Host.settle();
	}

	/** A customer texts the business number. */
	static JsonObject text(String sFrom, String sTxt) throws Exception {
		return Host.admin("POST", "/admin/sms?login=" + login() + "&from=" + sFrom + "&txt=" + URLEncoder.encode(sTxt, "UTF-8"));
	}

	/** A customer texts the business number a file (an MMS). */
	static JsonObject mms(String sFrom, String sTxt, String sName, String sMime, byte[] abData) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + Host.PORT + "/admin/sms?login=" + login() + "&from="
				+ sFrom + "&txt=" + URLEncoder.encode(sTxt, "UTF-8") + "&name=" + sName + "&mime=" + sMime).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", sMime);
		try (OutputStream out = c.getOutputStream()) {
			out.write(abData);
		}
		try (InputStream in = c.getInputStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	/** The texts the business sent out to the phone network. */
	static JsonArray sent() throws Exception {
		return Host.admin("GET", "/admin/account?login=" + login()).getAsJsonArray("networkout");
	}

	/** The server's conversations, as the app's client would list them. */
	static JsonArray serverThreads() throws Exception {
		return Host.admin("GET", "/urest1.0/vr/sms/threads?login=" + login() + "&pin=" + BCAPreference.getPIN(Host.app()))
				.getAsJsonArray("success");
	}

	/**
	 * Delivers a push as GCM does: an ordered broadcast of the RECEIVE intent for the app's
	 * category, from a sender holding the SEND permission the receiver asks for (under Robolectric
	 * the sender is the app itself).
	 */
	static void push(Bundle extras) {
		shadowOf(Host.app()).grantPermissions(SEND);
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(Host.app().getPackageName());
		i.putExtras(extras);
		Host.app().sendOrderedBroadcast(i, SEND);
		Host.settle();
	}

	static Bundle extras(String... asKeyValues) {
		Bundle b = new Bundle();
		for (int i = 0; i < asKeyValues.length; i += 2)
			b.putString(asKeyValues[i], asKeyValues[i + 1]);
		return b;
	}

	/** Settles until the condition holds (work that other threads finish, such as the event feed). */
	static Activity until(BooleanSupplier condition) {
		Activity a = Host.settle();
		for (int i = 0; i < 40 && !condition.getAsBoolean(); i++)
			a = Host.settle();
		return a;
	}
}
