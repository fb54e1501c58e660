/*
 * Collects the verification code for the claimed number, typed one digit per box into up to eight
 * boxes, and checks it with the server. Intent extras from the request screen supply the claimed
 * number and how many boxes to use, defaulting to 4. Text, key and focus listeners keep
 * currentDigit on the focused box, moving focus forward after input and back when delete is
 * pressed on an empty box. Verify joins the digits and, when the length is right, checks them
 * through runAsync and done; a match leads to the permission check and then to
 * runRegisterOnNumber. Start-again asks the server to send a new code through RetryTask.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.IRunAsync;
import com.norrolor.android.bca.ui.component.ErrorDialog;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.android.bca.util.PermissionUtils;
import com.norrolor.api.vr.VRCheckCodeResponse;
import com.norrolor.api.vr.VRRequest;
import com.norrolor.api.vr.VRVerifyNumberResponse;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

public class NumberVerificationCodeActivity extends Activity implements View.OnClickListener, IRunAsync
{

	private static final String TAG = "NumberVerificationRequestActivity";
	
	/**
	 * True when the launching intent set "isnumberverifywalled"; back then also finishes the
	 * activities recorded under "numberverifyBlockStack".
	 */
	private boolean isWalled = false;
	private Button next;
	private EditText edit;
	private Button again;
	private TextView showNumber;
	
	private String mobile = "";
	private String claimedNumber = "";
	/**
	 * Always eight boxes, but only the first requiredCodeLength are shown, wired and read.
	 */
	private EditText[] activationCodeDigits;
	/**
	 * Index of the focused code box; the focus listener sets it, and the text and key listeners
	 * read it to decide where focus moves.
	 */
	private int currentDigit;
	/**
	 * Comes from the "pinLength" extra, default 4, and must not exceed 8 because every loop
	 * indexes activationCodeDigits up to it.
	 */
	private int requiredCodeLength;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.number_verification_enter_code);
		BCAUtils.addToHistory("upgWalkThroughHistStack", this);
		// configureParams must run before findViews, which formats claimedNumber and sizes the
		// digit boxes by requiredCodeLength.
		configureParams();
		findViews();
		// Created here and used later by done, onRequestPermissionsResult and the permission
		// alert.
		permissionUtils = new PermissionUtils(this);
	}

	private void configureParams() {
		Intent itt = getIntent();
		if(itt != null)
		{
			isWalled = itt.getBooleanExtra("isnumberverifywalled", false);
			claimedNumber = 
				itt.getStringExtra("claimednumber");
			requiredCodeLength = 
				itt.getIntExtra("pinLength", 4); 
		}
		
		mobile = BCAPreference.getNumber(this);
	}

	private void findViews()
	{
		next = (Button) findViewById(R.id.codeActivationScreenVerifyButton);
		if (next != null)
		{
			next.setOnClickListener(this);
		}
		edit = (EditText) findViewById(R.id.edit);
		if (edit != null)
;
		again = (Button) findViewById(R.id.codeActivationScreenStartAgainButton);
		if (again != null)
			again.setOnClickListener(this);
		
		showNumber = (TextView) findViewById(R.id.codeActivationScreenPhoneNumberTextView);
		if(showNumber != null)
		{
			showNumber.setText(MyUtils.formatPhoneNumber2(claimedNumber, true));
		}
		
		createActivationCodeDigits();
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

	private String getEnteredCode()
	{
		// Joins the first requiredCodeLength boxes in order; empty boxes add nothing, so boxes
		// "1","2","","4" give "124", which handleSave rejects when four digits are needed.
		String code = "";
		for(int i = 0; i < requiredCodeLength; i++)
		{
			code += activationCodeDigits[i].getText();
		}
		
		return code;
	}
	
	private void createActivationCodeDigits()
	{
		activationCodeDigits = new EditText[8];
		activationCodeDigits[0] = (EditText)findViewById(R.id.activationCodeDigit0);
		activationCodeDigits[1] = (EditText)findViewById(R.id.activationCodeDigit1);
		activationCodeDigits[2] = (EditText)findViewById(R.id.activationCodeDigit2);
		activationCodeDigits[3] = (EditText)findViewById(R.id.activationCodeDigit3);
		activationCodeDigits[4] = (EditText)findViewById(R.id.activationCodeDigit4);
		activationCodeDigits[5] = (EditText)findViewById(R.id.activationCodeDigit5);
		activationCodeDigits[6] = (EditText)findViewById(R.id.activationCodeDigit6);
		activationCodeDigits[7] = (EditText)findViewById(R.id.activationCodeDigit7);
		
		// Boxes past requiredCodeLength keep whatever visibility the layout gives them and get no
		// listeners.
		for (int i = 0; i < requiredCodeLength; i++) {
			activationCodeDigits[i].setVisibility(View.VISIBLE);
			activationCodeDigits[i].addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Uses currentDigit, not this box's index, so it relies on the focus listener
					// having already marked this box; with a length of 4, text in box 3 stays put
					// because there is no box 4.
					if (!TextUtils.isEmpty(s.toString()) && currentDigit + 1 < requiredCodeLength) {
						activationCodeDigits[currentDigit + 1].requestFocus();
					}
				}
			});
			activationCodeDigits[i].setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only a delete key-down on an empty box steps back; returning true consumes
					// the key, while false lets the box delete its own character, and at box 0
					// nothing moves.
					if (event.getAction() == KeyEvent.ACTION_DOWN && TextUtils.isEmpty(activationCodeDigits[currentDigit].getText()) && keyCode == KeyEvent.KEYCODE_DEL) {
						if (currentDigit - 1 >= 0) {
							activationCodeDigits[currentDigit - 1].requestFocus();
							return true;
						}
					}

					return false;
				}
			});
			activationCodeDigits[i].setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						// Finds which visible box gained focus by comparing each one with v.
						for (int i = 0; i < requiredCodeLength; i++) {
							if (activationCodeDigits[i].equals(v)) {
								currentDigit = i;
							}
						}
					}
				}
			});
		}

		currentDigit = 0;
	}
	
	@Override
	public void onBackPressed()
	{
		if(isWalled)
		{
			BCAUtils.finishActivity("numberverifyBlockStack");
		}
		finish();
	}


	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			if (v.getId() == R.id.codeActivationScreenVerifyButton)
			{
				handleSave();
			} 
			else if (v.getId() == R.id.codeActivationScreenStartAgainButton)
			{
				// Re-requests a code for the same claimed number without leaving this screen.
				new RetryTask(this).execute();
			}
		}
	}

	private class RetryTask extends AsyncTask<Void, Void, Integer>
	{
		/**
		 * Kept for the toast and error dialog shown in onPostExecute.
		 */
		Activity mActivity = null;
		
		public RetryTask(Activity ctx)
		{
			mActivity = ctx;
		}
		@Override
		protected void onPreExecute()
		{
			try
			{
				// A failure to show the loading dialog is logged only when MyLog.ERROR is set, and
				// the request still runs.
				BCAUtils.showLoadingDialog(NumberVerificationCodeActivity.this.getFragmentManager(), "Please wait...");
			}
			catch(Exception e)
			{
				if(MyLog.ERROR)
				{
					MyLog.e(TAG, "Couldn't create dialog e:" + e);
				}	
			}
		}

		@Override
		protected void onPostExecute(Integer nRegResult)
		{
			BCAUtils.dismissLoadingDialog();
			// 1 means verifyNumber reported success; 0 covers both a null response and a failed
			// one, and the error text then comes from the last response code.
			if(nRegResult == 1)
			{
				AndroidUtils.showToastMsg(mActivity, "Another code sent, please check again.");
			}
			else
			{
				ErrorDialog.getInstance(mActivity, AndroidUtils.interpretLastResponseCode(VRRequest.getLastResponseCode()), null, null)
				.show(getFragmentManager(), TAG);
			}
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			boolean retval = false;
			
			VRVerifyNumberResponse resp = VRRequest.verifyNumber("", "", claimedNumber);
			
			if(resp != null)
			{
				retval = resp.getSuccess();
			
			}
			return retval ? 1 : 0;
		}
	}

	private void handleSave()
	{
		editMob = getEnteredCode();
		// Any empty box makes the joined code too short, so the check never starts.
		if(editMob.length() == requiredCodeLength)
		{
			BcmSyncUtils sy = new BcmSyncUtils();
	        // This activity is passed as the task's IRunAsync, which carries its runAsync and
	        // done.
	        BcmSyncUtils.BcmRunAsyncTask rt = sy.new BcmRunAsyncTask(this, true, false);
	        rt.execute((Void[]) null);
		}
		else
		{
			AndroidUtils.showToastMsg(this, "Please enter a valid code");
		}
	}
	/**
	 * Holds the joined code from handleSave so runAsync can send it.
	 */
	private String editMob = "";
	/**
	 * Set by runAsync and read by done, so done depends on runAsync having run first.
	 */
	private boolean codeInvalid = false;

	@Override
	public boolean runAsync()
	{
		boolean retval = false;
		// Reset on every check so an earlier mismatch does not carry over.
		codeInvalid = false;
	
		VRCheckCodeResponse resp = VRRequest.checkCode("", "", claimedNumber, editMob);
		
		if(resp != null)
		{
			retval = resp.getSuccess();
			// Passes only when the request succeeded and the code matched.
			retval = retval & resp.getMatch();
			// Success with no match sets the flag, so done shows a retry toast; a null response or
			// a failed request leaves it false and done shows the server error dialog.
			codeInvalid = !resp.getMatch() && resp.getSuccess();
		}
		return retval;
	}
	@Override
	public void done(boolean result)
	{
		if (!result)
		{
			if(codeInvalid)
			{
				AndroidUtils.showToastMsg(this, "Failed to match the code, please try again");
			}
			else
			{
				ErrorDialog.getInstance(this, AndroidUtils.interpretLastResponseCode(VRRequest.getLastResponseCode()), null, null)
				.show(getFragmentManager(), TAG);
			}	
		}
		else
		{
			// Registration needs the contact and phone permissions; if they are missing, it waits
			// for onRequestPermissionsResult.
			if (permissionUtils.isContactAndPhonePermissionsAllowed())
			{
				runRegisterOnNumber(this.claimedNumber);
			}
			else
			{
				permissionUtils.requestPermissions();
			}

		}
	}

	private void runRegisterOnNumber(String claimedNumber)
	{

		// Saves the verified number as the alternate mobile number before fetching offers.
		BCAPreference.setAlternateMobileNumber(this, claimedNumber);
		
		
		BcmSyncUtils sy = new BcmSyncUtils();
        BcmSyncUtils.GetOffersTask gtask = sy.new GetOffersTask(this);
        gtask.execute((Void[]) null);
		
	}
	@Override
	public void onStart()
	{
		super.onStart();
		// Get tracker.
	    BcmApp bcmapp = (BcmApp)getApplication();
	    GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), getClass().getSimpleName());
	}
	
	@Override
    public void onStop() {
      super.onStop();
      GoogleAnalyticsUtils.activityStop(this);
    }

	private PermissionUtils permissionUtils;

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		boolean allPermissionsAllowed = true;
		switch (requestCode) {
			// request code used by PermissionUtils.requestPermissions()
			case 2018:
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allPermissionsAllowed = false;
						break;
					}
				}

				if (allPermissionsAllowed) {
					runRegisterOnNumber(this.claimedNumber);
				} else {
					showPermissionsAlert();
				}
				break;
		}
	}

	private void showPermissionsAlert() {
		AlertDialog.Builder permissionAlert = new AlertDialog.Builder(this);
		permissionAlert.setMessage("BusinessPhone needs to Contacts and Phone permissions.");
		// Not cancelable, so the user must pick one of the two buttons, and both end with
		// closeApp.
		permissionAlert.setCancelable(false);
		permissionAlert.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				permissionUtils.closeApp();
				dialog.cancel();
			}
		});
		permissionAlert.setNegativeButton("Go to Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Opens this package's app details page in system settings so the user can grant
				// the permissions, then closes the app.
				Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
				myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
				myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(myAppSettings);
				dialog.cancel();
				permissionUtils.closeApp();
			}
		});
		AlertDialog alert = permissionAlert.create();
		alert.show();
	}
}
