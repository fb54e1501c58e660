/*
 * Demonstrates the whisper feature: one button runs a test call and reports the result, another
 * closes the demo. The test call shows a loading dialog, calls the server in the background, and
 * then shows either a success message that closes itself after START_COUNT_DOWN_TIMER seconds or
 * an error dialog built from the last response code. When the change-number flag is set, the test
 * button is hidden and a message text is shown instead; the flag is cleared only when the demo is
 * closed with the done button.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.BCARequest;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.component.ErrorDialog;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.api.vr.VRRequest;
import com.norrolor.api.vr.VRTestCallResponse;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

public class WhisperDemoActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "WhisperDemoActivity";

	private Button next;
	private Button done;
	private TextView m_tvMessageTxt = null;

	/**
	 * Seconds the success dialog stays open; it is counted down in one-second steps by
	 * dismissDialogCountDown().
	 */
	private int START_COUNT_DOWN_TIMER = 16; // in seconds
	private AlertDialog m_alertDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whisper_demo);
		configureParams();
		findViews();

		// Change BCM Number Flag
		boolean bChangedBCMNum = BCAPreference.getChangeAANUMFlag(this);
		if (bChangedBCMNum && next != null) {
			next.setVisibility(View.GONE);
			if (m_tvMessageTxt != null) {
				m_tvMessageTxt.setVisibility(View.VISIBLE);
			}
		}
	}

	private void findViews() {
		// The field next holds the button with id show, which runs the test call, and done holds
		// the button with id next, which closes the demo; onClick() dispatches on these ids.
		next = (Button) findViewById(R.id.show);
		if (next != null) {
			next.setOnClickListener(this);
		}
		done = (Button) findViewById(R.id.next);
		if (done != null) {
			done.setOnClickListener(this);
		}
		m_tvMessageTxt = (TextView) findViewById(R.id.tv_message_txt);
	}

	/**
	 * A utility method to show dialog to view the message with count down timer to dismiss.
	 * 
	 * @param sMessage the message to show
	 */
	private void showDialog(final String sMessage) {
		m_alertDialog = new AlertDialog.Builder(WhisperDemoActivity.this).create();
		m_alertDialog.setMessage(MyUtils.STR(sMessage));
		m_alertDialog.setCancelable(true);

		m_alertDialog.show();

		dismissDialogCountDown(START_COUNT_DOWN_TIMER);
	}

	/**
	 * Dismiss the current dialog in a selected/computed seconds
	 * 
	 * @param iCountDown seconds left before the dialog is dismissed
	 */
	public void dismissDialogCountDown(final int iCountDown) {
		if (MyLog.DEBUG) {
			MyLog.d(TAG, "dismissDialogCountDown in: " + iCountDown + " seconds");
		}
		final Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			public void run() {
				if (iCountDown <= 1) {
					if (m_alertDialog != null && m_alertDialog.isShowing()) {
						try {
							m_alertDialog.dismiss();
						} catch (Exception e) {
							if (MyLog.ERROR) {
								MyLog.e(TAG, "Whisper demo dialog terminate exception: " + e.toString());
							}
						}
					}
					mHandler.removeCallbacks(this);
				} else {
					dismissDialogCountDown(iCountDown - 1);
					mHandler.removeCallbacks(this);
				}
			}
		}, 1000); // wait for a sec (1000 milliseconds) then call the method again with one second less
	}

	private void configureParams() {
	}

	private void setWhisper() {
		if (MyLog.DEBUG) {
			MyLog.d(TAG, "setWhisper: invoke test call");
		}
		//Test call API
		new TestCall(this).execute();
	}

	/**
	 * Runs BCARequest.testCall() off the main thread, between showing and dismissing a loading
	 * dialog.
	 */
	private class TestCall extends AsyncTask<Void, Void, Boolean> {
		Context mCtx = null;

		public TestCall(Context ctx) {
			super();
			mCtx = ctx;
		}

		@Override
		protected void onPreExecute() {
			BCAUtils.showLoadingDialog(((Activity) mCtx).getFragmentManager(), "Please wait...");
		}

		@SuppressWarnings("null")
		@Override
		protected void onPostExecute(Boolean bSuccess) {
			BCAUtils.dismissLoadingDialog();
			if (bSuccess) {
				String sMsg = getResources().getString(R.string.testcall_success_message);
				showDialog(sMsg);
			} else {
				// The error text comes from the last response code recorded by VRRequest,
				// interpreted by AndroidUtils.
				ErrorDialog.getInstance(mCtx,
						AndroidUtils.interpretLastResponseCode(VRRequest.getLastResponseCode()), null,
						null).show(getFragmentManager(), TAG);
			}

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean bResult = false;
			VRTestCallResponse oTestCall = BCARequest.testCall(WhisperDemoActivity.this);
			// A null response counts as a failure, just like an unsuccessful one.
			if (oTestCall != null && oTestCall.isSuccess()) {
				bResult = true;
			}
			return bResult;
		}

	}

	private void closeDemo() {
		// RESULT_OK and the cleared change-number flag mark the demo as completed; onBackPressed()
		// returns RESULT_CANCELED and leaves the flag set.
		setResult(RESULT_OK);
		// reset the flag, it's used for the WhisperDemo features
		BCAPreference.setChangeAANUMFlag(this, false);
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.show) {
			setWhisper();
		} else if (v.getId() == R.id.next) {
			closeDemo();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Google Analytics - start
		BcmApp bcmapp = (BcmApp) getApplication();
		GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), getClass().getSimpleName());
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalyticsUtils.activityStop(this);
	}
}
