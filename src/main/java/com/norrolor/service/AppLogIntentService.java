package com.norrolor.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.api.vr.VRRequest;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

/**
 * Uploads the app log MyLog has captured to the service's server for the account, then drops
 * the uploaded part. A failed upload keeps the log for the next start.
 */
public class AppLogIntentService extends IntentService {
	private static final String TAG = "AppLogIntentSvc";

	private static final String EXTRA_LOGIN = "login";

	public AppLogIntentService() {
		super("AppLogIntentService");
	}

	public static void start(Context context, String sLogin) {
		Intent intent = new Intent(context, AppLogIntentService.class);
		intent.putExtra(EXTRA_LOGIN, sLogin);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String sLogin = (intent == null) ? null : intent.getStringExtra(EXTRA_LOGIN);
		String sLog = MyLog.getAppLog();
		if (MyUtils.isEmpty(sLogin) || MyUtils.isEmpty(sLog)) {
			if (MyLog.DEBUG) MyLog.d(TAG, "onHandleIntent:nothing to upload");
			return;
		}
		String sPIN = BCAPreference.getPIN(this);
		boolean bUploaded = VRRequest.uploadAppLog(sLogin, sPIN, sLog);
		if (bUploaded) {
			MyLog.clearAppLog(sLog.length());
		}
		if (MyLog.INFO) MyLog.li(TAG, "onHandleIntent:uploaded=" + bUploaded + " chars=" + sLog.length());
	}
}
