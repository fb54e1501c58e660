package com.norrolor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.norrolor.android.bca.MyGcmConstants;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.api.csf.CSFRegistrationIdResponse;
import com.norrolor.api.csf.CSFRequest;

/**
 * Push registration: gets a GCM registration id and reports it to the server for the account,
 * as C2DMReceiver.onRegistered does. The id is kept with the app version it was made for, so a
 * later call re-registers only when forced, after an upgrade, for another login, or after a
 * failed report.
 */
public class GcmUtils {
	private static final String TAG = "GcmUtils";

	private static final String PREFS_NAME = "GcmUtils";
	private static final String PREF_REG_ID = "reg_id";
	private static final String PREF_APP_VERSION = "app_version";
	private static final String PREF_LOGIN = "login";

	/**
	 * Registers on a background thread; bForce registers again even when an id is kept.
	 */
	public static void initPush(Context context, final boolean bForce, final String sLogin, final String sPassword) {
		if (MyUtils.isEmpty(sLogin) || MyUtils.isEmpty(sPassword)) {
			if (MyLog.WARNING) MyLog.w(TAG, "initPush:missing login or pin");
			return;
		}
		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				registerInBackground(appContext, bForce, sLogin, sPassword);
			}
		}, TAG).start();
	}

	private static void registerInBackground(Context context, boolean bForce, String sLogin, String sPassword) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int iAppVersion = AndroidUtils.getAppVersionCode(context);
		String sRegId = prefs.getString(PREF_REG_ID, "");
		if (!bForce && MyUtils.notEmpty(sRegId) && prefs.getInt(PREF_APP_VERSION, Integer.MIN_VALUE) == iAppVersion
				&& MyUtils.isEqual(prefs.getString(PREF_LOGIN, ""), sLogin)) {
			if (MyLog.DEBUG) MyLog.d(TAG, "initPush:already registered regId=" + sRegId);
			return;
		}
		try {
			sRegId = GoogleCloudMessaging.getInstance(context).register(MyGcmConstants.SENDER_ID);
		} catch (Exception e) {
			if (MyLog.ERROR) MyLog.e(TAG, "initPush:register failed " + e);
			return;
		}
		if (MyLog.INFO) MyLog.i(TAG, "initPush:regId=" + sRegId);

		String sClientVersion = AndroidUtils.getClientVersion(context);
		CSFRegistrationIdResponse oRegIdResp = CSFRequest.setRegistrationId(sLogin, sPassword, sRegId, sClientVersion);
		if (oRegIdResp == null) {
			if (MyLog.ERROR) MyLog.e(TAG, "initPush:failed to set RegistrationId:" + CSFRequest.getLastHttpResponseCode());
		} else if (!oRegIdResp.isSuccess()) {
			if (MyLog.ERROR) MyLog.e(TAG, "initPush:regIdResp errcode:" + oRegIdResp.getErrorCode() + " errmsg:" + oRegIdResp.getErrorMessage());
		} else if (!sRegId.equals(oRegIdResp.getRegistrationId())) {
			if (MyLog.ERROR) MyLog.e(TAG, "initPush:RegId [" + sRegId + "]!=[" + oRegIdResp.getRegistrationId() + "]");
		} else {
			BCAPreference.setRegistrationId(context, sRegId);
			prefs.edit().putString(PREF_REG_ID, sRegId).putInt(PREF_APP_VERSION, iAppVersion).putString(PREF_LOGIN, sLogin).commit();
		}
	}
}
