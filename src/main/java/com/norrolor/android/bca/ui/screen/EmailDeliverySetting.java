/*
 * Lets the user view and change the email address used for voicemail delivery. On create it shows
 * the locally stored address at once and starts GetEmailTask, which asks the server for settings
 * and then shows the stored address again. Pressing done checks the typed text and, if it passes,
 * runs a BcmRunAsyncTask. That task calls back into runAsync, which sends the address and stores
 * it locally on success, and then into done, which closes the screen or shows an error. The field
 * m_sEmailAddr carries the address from ValidateEmailAddress to runAsync.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.BCARequest;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.IRunAsync;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.api.vr.VRRequest;
import com.norrolor.api.vr.VRStatusResponse;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

public class EmailDeliverySetting extends AuthenticatedActivity implements IRunAsync {
	private static final String TAG = "EmailDlvrStng";
	TextView m_tvPageHeading = null;
	EditText m_etEmailAddr = null;
	/**
	 * Last address read from the field or the preference; runAsync sends whatever value it holds,
	 * so it must be set before the sync task starts.
	 */
	String m_sEmailAddr = "";	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.email_delivery_view);
		setActionBar();
		findViews();
		if (null != m_tvPageHeading) {
			m_tvPageHeading.setText(R.string.business_voicemail_delivery_tag);
			m_tvPageHeading
					.setBackgroundColor(Color.WHITE);
		}
		// The task is started before displayEmail, so the field first shows the stored value and
		// is refreshed again from the task's post-execute step.
		GetEmailTask task = new GetEmailTask();
		task.execute();
		displayEmail();
	}

	private void setActionBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setSubtitle(null);
		this.setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setHomeAsUpIndicator(R.drawable.arrow_left);		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.email_delivery_action_bar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean consumed = true;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	super.onBackPressed();
	        	break;
	        case R.id.done:
				ValidateEmailAddress();
				break;
	        default:
	        	consumed = false;
	            break;
	    }
	    return consumed;
	}
	
	private void findViews() {
		m_tvPageHeading = (TextView) findViewById(R.id.header_title);
		m_etEmailAddr = (EditText) findViewById(R.id.et_email_address);
	}

	private void displayEmail() {
		if (null != m_etEmailAddr) {
			// Reading the preference also overwrites m_sEmailAddr, so any unsaved text in the
			// field is replaced by the last saved address.
			m_sEmailAddr = BCAPreference.getEmailAddr(EmailDeliverySetting.this);
			m_etEmailAddr.setText(MyUtils.STR(m_sEmailAddr));
		}
	}

	public boolean ValidateEmailAddress() {
		boolean retval = true;
		if (m_etEmailAddr != null) {
			m_sEmailAddr = m_etEmailAddr.getText().toString();
		}

		// A blank field is accepted as well as a valid address, so the user can submit an empty
		// address; only a non-empty address that isValidEmail rejects is refused here.
		if (MyUtils.isEmpty(m_sEmailAddr) || MyUtils.isValidEmail(m_sEmailAddr)) {
			// cool looks valid
			BcmSyncUtils sy = new BcmSyncUtils();
			// The activity is passed as the IRunAsync, so the task drives runAsync and then done
			// on this screen.
			BcmSyncUtils.BcmRunAsyncTask rt = sy.new BcmRunAsyncTask(this, true, false);
			rt.execute((Void[]) null);
		} else {
			// Invalid Email format
			Toast.makeText(this, "Please enter a valid email address.",
					Toast.LENGTH_LONG).show();
			// After the warning the field is reset, and false is returned so the caller knows
			// nothing was sent.
			m_etEmailAddr.setText(MyUtils.STR(null));
			retval = false;
		}
		return retval;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here means that coming back to the screen shows the last saved address rather
		// than text typed before leaving.
		displayEmail();
	}

	@Override
	public boolean runAsync() {
		boolean success = true;
		VRStatusResponse oSetEmailAddress = BCARequest.setEmailAddress(this, m_sEmailAddr);
		// A null response and an unsuccessful one both count as failure; the preference is written
		// only after the server accepts the address, so it never takes an address the server
		// refused.
		if (oSetEmailAddress == null || !oSetEmailAddress.isSuccess()) {
			success = false;
			MyLog.e(TAG, "EmailTask:failed to update email=" + MyUtils.STR(m_sEmailAddr));
		} else {						
			BCAPreference.setEmailAddr(EmailDeliverySetting.this, m_sEmailAddr);
		}

		return success;
	}

	@Override
	public void done(boolean result) {
		if (!result) {
			// On failure the screen stays open, and the error text is derived from the last
			// response code recorded by VRRequest.
			BCAUtils.showErrorDialog(this, AndroidUtils
					.interpretLastResponseCode(VRRequest
							.getLastResponseCode()), "EmailSettings");
		} else {
			finish();
		}
	}

	private class GetEmailTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Stays null if showing the dialog throws, which also makes onPostExecute skip the
		 * redisplay.
		 */
		ProgressDialog m_dialogProgress = null;

		@Override
		protected void onPreExecute() {
			try {
				m_dialogProgress = ProgressDialog.show(
						EmailDeliverySetting.this, "", // title
						"Getting Email Address ...", true);
			} catch (Exception e) {
				MyLog.e(TAG, "GetEmailTask error saving email addr:" + e);
			}
		}

		@Override
		protected void onPostExecute(Void param) {
			if (null != m_dialogProgress) {
				try {
					m_dialogProgress.dismiss();
				} catch (Exception ex) {
					if (MyLog.ERROR)
						MyLog.e(TAG, "GetEmailTask couldn't dismiss dialog e:" + ex);
				}
				EmailDeliverySetting.this.displayEmail();
			}
		}


		protected Void doInBackground(Void... params) {
			// GET Email Addr
			String sPrevEmailAddress = BCAPreference.getEmailAddr(EmailDeliverySetting.this);
			// Only the success of this request is checked; on failure the address read just before
			// is written back, so the stored preference keeps its previous value.
			VRStatusResponse oGetEmailAddress = BCARequest.getSettingsStatus(EmailDeliverySetting.this);
			if (oGetEmailAddress == null || !oGetEmailAddress.isSuccess()) {
				BCAPreference.setEmailAddr(EmailDeliverySetting.this, sPrevEmailAddress);
				MyLog.e(TAG, "EmailTask:failed to update email="
						+ MyUtils.STR(m_sEmailAddr));
			}
			return null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		BcmApp bcmapp = (BcmApp) getApplication();
		GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), getClass().getSimpleName());
	}	
}
