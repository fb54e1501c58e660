package com.norrolor.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.UUID;

/**
 * Static Android helpers: app version and client identity, toasts and simple dialogs, the
 * error type of a last response code, and debug dumps.
 */
public class AndroidUtils {
	private static final String TAG = "AndroidUtils";

	private static final String PREFS_NAME = "AndroidUtils";
	private static final String PREF_CLIENT_ID = "client_id";

	// error types, as ErrorDialog and BCAUtils.showErrorDialog read them
	private static final int ERROR_TYPE_NETWORK = 1;
	private static final int ERROR_TYPE_SYSTEM = 2;
	private static final int ERROR_TYPE_UNKNOWN = 3;

	//--------------------------------------------------------------------------------------------
	// messages
	//--------------------------------------------------------------------------------------------
	/**
	 * Long toast, shown on the main thread.
	 */
	public static void showToastMsg(Context ctx, String sMsg) {
		showToast(ctx, sMsg, Toast.LENGTH_LONG);
	}

	/**
	 * Debug notices for warnings: logged, never shown to the user; iDuration is unused.
	 */
	public static void showWarningMsg(Context ctx, String sMsg, int iDuration) {
		MyLog.w(TAG, sMsg);
	}

	private static void showToast(final Context ctx, final String sMsg, final int iDuration) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(ctx, MyUtils.STR(sMsg), iDuration).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ctx, MyUtils.STR(sMsg), iDuration).show();
				}
			});
		}
	}

	/**
	 * A dialog with a title, a message and an OK button. bCancelable lets back or an outside tap
	 * dismiss it as well.
	 */
	public static void showGenericDialog(Activity activity, String sTitle, String sMsg, boolean bCancelable) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(sTitle)
				.setMessage(sMsg)
				.setCancelable(bCancelable)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * Maps a last response code to an error type: no reply (0 or below, the request failed
	 * before the server answered) is a network error, an HTTP status (100 and up) a system
	 * error, anything else unknown.
	 */
	public static int interpretLastResponseCode(int iResponseCode) {
		int iErrorType;
		if (iResponseCode <= 0) {
			iErrorType = ERROR_TYPE_NETWORK;
		} else if (iResponseCode >= 100) {
			iErrorType = ERROR_TYPE_SYSTEM;
		} else {
			iErrorType = ERROR_TYPE_UNKNOWN;
		}
		if (MyLog.DEBUG) MyLog.d(TAG, "interpretLastResponseCode:" + iResponseCode + " errType=" + iErrorType);
		return iErrorType;
	}

	//--------------------------------------------------------------------------------------------
	// app and device
	//--------------------------------------------------------------------------------------------
	private static PackageInfo getPackageInfo(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (Exception e) {
			if (MyLog.ERROR) MyLog.e(TAG, "getPackageInfo failed:" + e);
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	public static int getAppVersionCode(Context ctx) {
		PackageInfo pi = getPackageInfo(ctx);
		return (pi == null) ? 0 : pi.versionCode;
	}

	public static String getAppVersionName(Context ctx) {
		PackageInfo pi = getPackageInfo(ctx);
		return (pi == null) ? "" : MyUtils.STR(pi.versionName);
	}

	/**
	 * The client version sent to the servers: the dotted version name, e.g. "2.3.1".
	 */
	public static String getClientVersion(Context ctx) {
		return getAppVersionName(ctx);
	}

	/**
	 * A random id made on first use and kept in the app's preferences, so it stays the same for
	 * this install.
	 */
	public static synchronized String getClientId(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String sClientId = prefs.getString(PREF_CLIENT_ID, null);
		if (MyUtils.isEmpty(sClientId)) {
			sClientId = UUID.randomUUID().toString();
			prefs.edit().putString(PREF_CLIENT_ID, sClientId).commit();
		}
		return sClientId;
	}

	/**
	 * "Android " and the release, e.g. "Android 15".
	 */
	public static String getOS(Context ctx) {
		return "Android " + Build.VERSION.RELEASE;
	}

	public static long getAppFirstInstallTime(Context ctx) {
		PackageInfo pi = getPackageInfo(ctx);
		return (pi == null) ? 0L : pi.firstInstallTime;
	}

	public static long getAppLastUpdateTime(Context ctx) {
		PackageInfo pi = getPackageInfo(ctx);
		return (pi == null) ? 0L : pi.lastUpdateTime;
	}

	/**
	 * Whether a service of the given class name is running in this app.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isServiceRunning(Context ctx, String sServiceClassName) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
			if (info.service != null && sServiceClassName.equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The drawable drawn into a bitmap, as PNG bytes (null if it cannot be loaded).
	 */
	public static byte[] getBytes(Context ctx, int iResId) {
		try {
			Drawable d = ctx.getResources().getDrawable(iResId, null);
			int iWidth = Math.max(1, d.getIntrinsicWidth());
			int iHeight = Math.max(1, d.getIntrinsicHeight());
			Bitmap bm = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
			d.setBounds(0, 0, iWidth, iHeight);
			d.draw(new Canvas(bm));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			return out.toByteArray();
		} catch (Exception e) {
			if (MyLog.ERROR) MyLog.e(TAG, "getBytes failed resId=" + iResId + " " + e);
			return null;
		}
	}

	/**
	 * Deletes everything in the app's data directory except lib.
	 */
	public static void clearApplicationData_DONT_USE_ANYMORE(Context ctx) {
		File fAppDir = new File(ctx.getApplicationInfo().dataDir);
		File[] afChildren = fAppDir.listFiles();
		if (afChildren == null) {
			return;
		}
		for (File f : afChildren) {
			if (!f.getName().equals("lib")) {
				boolean bDeleted = FileUtils.deleteDir(f);
				if (MyLog.INFO) MyLog.i(TAG, "clearApplicationData:" + f.getAbsolutePath() + " deleted=" + bDeleted);
			}
		}
	}

	//--------------------------------------------------------------------------------------------
	// debug
	//--------------------------------------------------------------------------------------------
	/**
	 * Logs the intent's action and every extra.
	 */
	public static void LogExtras(String sTag, Intent intent) {
		if (intent == null) {
			MyLog.d(sTag, "LogExtras:null intent");
			return;
		}
		MyLog.d(sTag, "LogExtras:action=" + intent.getAction());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String sKey : extras.keySet()) {
				MyLog.d(sTag, "LogExtras:" + sKey + "=" + extras.get(sKey));
			}
		}
	}

	public static void logDeviceInfo(Context ctx) {
		MyLog.i(TAG, "device: mfg=" + Build.MANUFACTURER + " brand=" + Build.BRAND + " model=" + Build.MODEL
				+ " product=" + Build.PRODUCT + " os=" + getOS(ctx) + " sdk=" + Build.VERSION.SDK_INT
				+ " app=" + getAppVersionName(ctx) + "(" + getAppVersionCode(ctx) + ")");
	}
}
