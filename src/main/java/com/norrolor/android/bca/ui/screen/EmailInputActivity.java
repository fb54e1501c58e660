/*
 * Popup that asks for an email address, prefilled with an address found on the device when that
 * address passes validation. OK validates the typed text and starts a BcmRunAsyncTask, which calls
 * runAsync to send the address to the server as both the main and the alternate email, then calls
 * done to close the popup or show an error dialog. Skip and the back key close the popup without
 * sending anything.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.BCARequest;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.IRunAsync;
import com.norrolor.android.bca.ui.component.ErrorDialog;
import com.norrolor.android.bca.ui.component.UserEmailExtractor;
import com.norrolor.api.vr.VRRequest;
import com.norrolor.api.vr.VRStatusResponse;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

/**
 * @description Popup for entering the user's email address.
 */
public class EmailInputActivity extends Activity implements OnClickListener, TextWatcher, IRunAsync {
	
	private static final String TAG = "EmailInputActivity";
	private Button ok = null;
	private Button skip = null;
	private EditText email = null;
	private BcmSyncUtils sy = null;
	private BcmSyncUtils.BcmRunAsyncTask atask = null;
	public EmailInputActivity() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.email_input_popup);
	    findViews();
	    populateViews();
	}

	private void findViews() {
		ok = (Button) findViewById(R.id.ok);
		if (null != ok) {
			ok.setOnClickListener(this);
		}
		skip = (Button) findViewById(R.id.skip);
		if (null != skip) {
			skip.setOnClickListener(this);
		}
		email = (EditText) findViewById(R.id.email);		
		if (null != email) {
			email.addTextChangedListener(this);
		}
	}


	private void populateViews() {
		String eaddr = UserEmailExtractor.getEmail(this);
		// The extracted address is used only when it is non-empty and valid; otherwise the field
		// keeps whatever the layout gives it.
		if (!MyUtils.isEmpty(eaddr) && MyUtils.isValidEmail(eaddr)) {
			email.setText(eaddr);
		}
	}
	
	private void closeScreen() {
		finish();
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Back closes the popup the same way skip does, without saving.
	 */
	@Override
	public void onBackPressed()
	{
		closeScreen();
	}
	
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.ok:
			saveEmail();
			break;
		case R.id.skip:
			if (MyLog.DEBUG) {
				MyLog.d(TAG, "Skipped email");
			}
			closeScreen();
			break;
			
		}
		
	}
	
	private void saveEmail() {
		if (null != email) {
			String addr = email.getText().toString();
			// Invalid text only shows a toast; no request is made and the popup stays open.
			if (!MyUtils.isValidEmail(addr)) {
				AndroidUtils.showToastMsg(this, "Please enter a valid Email Address");
			} else {
				sy = new BcmSyncUtils();
				atask = sy.new BcmRunAsyncTask(this, true, false);
				atask.execute((Void[]) null);
			}
		}
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}


	@Override
	public boolean runAsync() 
	{
		boolean retval =false;
		// The main address is set first, and the alternate address is set only if that call
		// reports success.
		VRStatusResponse status = BCARequest.setEmailAddress(this, email.getText().toString());
		if (status != null) {
			retval = status.getSuccess();
		} else {
			retval = false;
		}
		
		if (retval) {
			status = BCARequest.setAltEmailAddress(this, email.getText().toString());
		}
		
		// retval ends as the success of the last request made. If the first call fails, status
		// still holds that failed response and retval stays false, and a null response at either
		// step also gives false.
		if (status != null) {
			retval = status.getSuccess();
		} else {
			retval = false;
		}
		
		return retval;
	}

	@Override
	public void done(boolean result) 
	{	
		if (MyLog.DEBUG) {
			MyLog.d(TAG, "async email save complete state: " + result);
		}
		if (result) {
			finish();
		} else {
			// On failure the popup stays open and shows an ErrorDialog built from the last
			// response code recorded by VRRequest.
			ErrorDialog.getInstance(this, AndroidUtils.interpretLastResponseCode(VRRequest.getLastResponseCode()), null, null).show(getFragmentManager(), EmailInputActivity.TAG);
		}
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    BcmApp bcmapp = (BcmApp)getApplication();
	    GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), getClass().getSimpleName());
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
