package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

/**
 * Stand-in for the base class of Google's C2DM client library (com.google.android.c2dm), which
 * no registry here serves. An IntentService that routes the C2DM intents it is started with:
 * REGISTRATION with "registration_id" to onRegistered, with "error" to onError; RECEIVE to
 * onMessage.
 */
public abstract class C2DMBaseReceiver extends IntentService {
	private static final String TAG = "C2DMStandIn";

	private static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	private static final String EXTRA_REGISTRATION_ID = "registration_id";
	private static final String EXTRA_ERROR = "error";

	public C2DMBaseReceiver(String sSenderId) {
		super(sSenderId);
	}

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String sErrorId);

	public void onRegistered(Context context, String sRegistrationId) throws IOException {
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Context context = getApplicationContext();
		if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
			String sRegId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			String sError = intent.getStringExtra(EXTRA_ERROR);
			if (sError != null) {
				onError(context, sError);
			} else if (sRegId != null) {
				try {
					onRegistered(context, sRegId);
				} catch (IOException e) {
					Log.e(TAG, "onRegistered failed", e);
				}
			}
		} else if (C2DM_INTENT.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}
}
