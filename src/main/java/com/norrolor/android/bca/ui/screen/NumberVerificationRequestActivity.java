/*
 * Asks for a mobile number, validates it, and requests a verification code for it. While the user
 * types, afterTextChanged colours the field red or black by length and validity. Next cleans the
 * number and checks it through runAsync and done, which store the pin length from the response. On
 * success done opens NumberVerificationCodeActivity with the walled flag, the number and the pin
 * length, then finishes this screen; on failure it shows an error dialog.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.IRunAsync;
import com.norrolor.android.bca.ui.component.ErrorDialog;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.api.vr.VRRequest;
import com.norrolor.api.vr.VRVerifyNumberResponse;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyUtils;

public class NumberVerificationRequestActivity extends Activity implements View.OnClickListener, IRunAsync, TextWatcher
{

	private static final String TAG = "NumberVerificationRequestActivity";
	
	/**
	 * Read from the launching intent and passed on to the code screen, which uses it for the same
	 * back handling.
	 */
	private boolean isWalled = false;
	private Button next;
	private EditText edit;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.number_verification_enter_mobile);
		configureParams();
		findViews();
	}

	private void configureParams() {
		Intent itt = getIntent();
		if(itt != null)
		{
			isWalled = itt.getBooleanExtra("isnumberverifywalled", false);
		}
	}

	private void findViews()
	{
		next = (Button) findViewById(R.id.loginScreenNextButton);
		if (next != null)
		{
			next.setOnClickListener(this);
		}
		edit = (EditText) findViewById(R.id.loginScreenPhoneNumberEditText);
		if (edit != null)
			edit.addTextChangedListener(this);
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
			if (v.getId() == R.id.loginScreenNextButton)
			{
				handleSave();
			}
		}
	}

	private void handleSave()
	{
		editMob = edit.getText().toString();
		// The number is cleaned before it is validated and sent, so the stored value is the
		// cleaned form.
		editMob = MyUtils.cleanPhoneNumber(editMob);
		if( MyUtils.isValidPhoneNumber(editMob))
		{
			BcmSyncUtils sy = new BcmSyncUtils();
	        BcmSyncUtils.BcmRunAsyncTask rt = sy.new BcmRunAsyncTask(this, true, false);
	        rt.execute((Void[]) null);
		}
		else
		{
			AndroidUtils.showToastMsg(this, "Please enter a valid mobile number");
		}
	}
	
	/**
	 * Filled by handleSave, sent by runAsync, and passed to the code screen by done.
	 */
	String editMob = "";
	/**
	 * Set only when the response is non-null; a pin length that is not a decimal integer makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private int pinLength;

	@Override
	public boolean runAsync()
	{
		boolean retval = false;
		
	
		VRVerifyNumberResponse resp = VRRequest.verifyNumber("", "", editMob);
		
		if(resp != null)
		{
			retval = resp.getSuccess();
			pinLength = Integer.parseInt(resp.getPinLen());
			
		}
		return retval;
	}
	@Override
	public void done(boolean result)
	{
		if (!result)
		{
			ErrorDialog.getInstance(this, AndroidUtils.interpretLastResponseCode(VRRequest.getLastResponseCode()), null, null).show(getFragmentManager(), TAG);
		}
		else
		{
			// The extra keys must match the ones NumberVerificationCodeActivity.configureParams
			// reads.
			Intent intent = new Intent().setClass(NumberVerificationRequestActivity.this, NumberVerificationCodeActivity.class);
			intent.putExtra("isnumberverifywalled", isWalled);
			intent.putExtra("claimednumber", this.editMob);
			intent.putExtra("pinLength", pinLength);
			startActivity(intent);
			// Finishing here means back from the code screen does not return to this screen.
			finish();
		}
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

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		if(s != null)
		{
			// Checks the raw typed text, not the cleaned form: 10 or 11 characters are coloured by
			// validity, 12 or more turn red, and fewer than 10, such as "12345", stay black.
			if(s.length() == 10 || s.length() == 11)
			{
				if(!MyUtils.isValidPhoneNumber(s.toString()))
				{
					if(edit != null)
						edit.setTextColor(Color.RED);
				}
				else
				{
					if(edit != null)
						edit.setTextColor(Color.BLACK);
				}
			}
			else if(s.length() > 10)
			{
				if(edit != null)
					edit.setTextColor(Color.RED);
			}
			else
			{
				if(edit != null)
					edit.setTextColor(Color.BLACK);
			}
				
		}
		
	}

}
