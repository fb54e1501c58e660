package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google's GCM client com.google.android.gms.gcm.GoogleCloudMessaging
 * (play-services-gcm), which no registry here serves and whose service cannot be reached.
 * register hands out a registration id, made once per install and kept until the app's data is
 * cleared. No push is delivered through it: a run delivers one by broadcasting the intent the
 * app's receiver listens for.
 */
public class GoogleCloudMessaging {
	private static final String PREFS_NAME = "gcm_standin";
	private static final String PREF_REG_ID = "registration_id";

	private static GoogleCloudMessaging s_instance = null;

	private final Context m_context;

	private GoogleCloudMessaging(Context context) {
		m_context = context.getApplicationContext();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (s_instance == null) {
			s_instance = new GoogleCloudMessaging(context);
		}
		return s_instance;
	}

	/**
	 * The registration id for the sender ids; blocking in the real client, so not for the main
	 * thread.
	 */
	public synchronized String register(String... asSenderIds) throws IOException {
		if (asSenderIds == null || asSenderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		SharedPreferences prefs = m_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String sRegId = prefs.getString(PREF_REG_ID, null);
		if (sRegId == null) {
			sRegId = "standin-" + UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(PREF_REG_ID, sRegId).commit();
		}
		return sRegId;
	}
}
