package com.norrolor.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.norrolor.interfaces.IRunASyncTask;

/**
 * Base of the app's sync helpers: the new-item broadcast and an AsyncTask that hands its steps to
 * an IRunASyncTask.
 */
public class SyncUtils {
	private static final String TAG = "SyncUtils";

	private static final String ACTION_NEW_ITEM = "com.norrolor.NEW_ITEM";
	private static final String EXTRA_ELEMENT = "ELEMENT";

	/**
	 * Broadcasts "com.norrolor.NEW_ITEM" with the sync element name in the "ELEMENT" extra.
	 */
	public static void BroadcastNewItem(Context ctx, String sElement) {
		Intent intent = new Intent(ACTION_NEW_ITEM);
		intent.putExtra(EXTRA_ELEMENT, sElement);
		if (MyLog.DEBUG) MyLog.d(TAG, "BroadcastNewItem:" + MyUtils.STR(sElement));
		ctx.sendBroadcast(intent);
	}

	/**
	 * Runs the listener's IRunASyncTask_* steps as an AsyncTask. With isBlocking a
	 * "Please wait..." dialog shows until the task ends.
	 */
	public static class RunASyncTask extends AsyncTask<Void, Integer, Boolean> {
		private final Context m_ctx;
		private final IRunASyncTask m_listener;
		private final boolean m_bIsBlocking;
		private ProgressDialog m_dialog = null;

		public RunASyncTask(Context ctx, IRunASyncTask listener, boolean isBlocking) {
			m_ctx = ctx;
			m_listener = listener;
			m_bIsBlocking = isBlocking;
		}

		@Override
		protected void onPreExecute() {
			if (m_bIsBlocking) {
				m_dialog = ProgressDialog.show(m_ctx, null, "Please wait...", true, false);
			}
			m_listener.IRunASyncTask_onPreExcecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return m_listener.IRunASyncTask_doInBackground();
			} catch (Exception e) {
				MyLog.e(TAG, "RunASyncTask:doInBackground failed: " + MyUtils.getStackTrace(e, true));
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			m_listener.IRunASyncTask_onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean bResult) {
			dismissDialog();
			m_listener.IRunASyncTask_onPostExcecute(bResult != null && bResult);
		}

		@Override
		protected void onCancelled() {
			dismissDialog();
			m_listener.IRunASyncTask_onCancelled(true);
		}

		private void dismissDialog() {
			try {
				if (m_dialog != null && m_dialog.isShowing()) {
					m_dialog.dismiss();
				}
			} catch (Exception e) {
				// the activity may be gone already
			}
			m_dialog = null;
		}
	}
}
