package com.norrolor.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.MyLog;

/**
 * Handles GCM push intents on a worker thread. runIntentInService takes a wake lock and starts
 * the service; each received message goes to onMessage (registration intents and GCM's
 * deleted/error notices are only logged), and the lock is released afterwards.
 */
public abstract class GcmIntentService extends IntentService {
	private static final String TAG = "GcmIntentSvc";

	private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String MESSAGE_TYPE_EXTRA = "message_type";
	private static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static PowerManager.WakeLock s_wakeLock = null;

	public GcmIntentService() {
		this("GcmIntentService");
	}

	public GcmIntentService(String sName) {
		super(sName);
	}

	/**
	 * Holds a wake lock and starts the service named by the intent.
	 */
	public static void runIntentInService(Context context, Intent intent) {
		synchronized (GcmIntentService.class) {
			if (s_wakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				s_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ":push");
			}
			s_wakeLock.acquire();
		}
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			if (intent == null) {
				return;
			}
			// messages carry no message_type or "gcm"; "deleted_messages" and "send_error" only log,
			// and so do registration intents (GcmUtils gets the id itself)
			String sMessageType = intent.getStringExtra(MESSAGE_TYPE_EXTRA);
			if (ACTION_REGISTRATION.equals(intent.getAction())) {
				if (MyLog.INFO) MyLog.i(TAG, "onHandleIntent:registration intent skipped");
			} else if (sMessageType == null || MESSAGE_TYPE_MESSAGE.equals(sMessageType)) {
				onMessage(getApplicationContext(), intent);
			} else {
				if (MyLog.WARNING) MyLog.w(TAG, "onHandleIntent:message_type=" + sMessageType);
			}
		} finally {
			synchronized (GcmIntentService.class) {
				if (s_wakeLock != null && s_wakeLock.isHeld()) {
					s_wakeLock.release();
				}
			}
		}
	}

	/**
	 * Called for each push message. This base logs the message's extras; subclasses call it
	 * first and then handle the message.
	 */
	protected void onMessage(Context context, Intent intent) {
		if (MyLog.DEBUG) AndroidUtils.LogExtras(TAG, intent);
	}
}
