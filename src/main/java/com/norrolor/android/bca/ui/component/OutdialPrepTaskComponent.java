/*
 * Runs an outdial preparation call off the UI thread and, if it succeeds, places a phone call to
 * the given number from the calling activity. The constructor starts the task at once, and a
 * loading dialog covers the wait. On success the activity is finished after the call intent is
 * sent; on failure only a toast appears.
 */
package com.norrolor.android.bca.ui.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.MyLog;

public class OutdialPrepTaskComponent {
	private static final String TAG = "OutDialPrepTaskComp";
	private Activity m_Activity;
	private String m_sNumber;
	
	public OutdialPrepTaskComponent(Context context, String sNumber) {
		MyLog.d(TAG, "starting outdialprep api call");
		
		// The context must be an Activity or this cast throws; the dialog, the toast and the
		// intents all need it.
		m_Activity = (Activity)context;
		m_sNumber = sNumber;
		new OutdialTask().execute();
	}
	
	/************************************
	 * Prepare the outdial, then place the call
	 ************************************/
	private class OutdialTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			BCAUtils.showLoadingDialog(m_Activity.getFragmentManager(), "Please wait...");
		}
		
		@Override
		protected void onPostExecute(Boolean bOutdialResult) {
			MyLog.d(TAG, "OutdialTask: onPostExecute: bOutdialResult=" + bOutdialResult);
			BCAUtils.dismissLoadingDialog();
			
			if (bOutdialResult) {
				MyLog.d(TAG, "OutdialTask: onPostExecute: Success");
				
				BCAUtils.addCustomerToAddressBook(m_Activity, m_sNumber);
				
				// ACTION_CALL dials directly instead of opening the dialer, and it needs the
				// CALL_PHONE permission.
				Uri number = Uri.parse("tel:" + m_sNumber);
                Intent callIntent = new Intent(Intent.ACTION_CALL, number);
                m_Activity.startActivity(callIntent);
                m_Activity.finish();
			}
	        else {
	        	MyLog.e(TAG, "OutdialTask: onPostExecute: Error");
	            AndroidUtils.showToastMsg(m_Activity, "There was a problem.  Please try again later.");
	        }
		}

		@Override
		protected Boolean doInBackground(Void... result) {
			boolean bOutdialResult = BCAUtils.outdial(m_Activity, m_sNumber);
			MyLog.d(TAG, "OutdialTask: doInBackground: bOutdialResult=" + bOutdialResult);
			return bOutdialResult;
		}
	}
}
