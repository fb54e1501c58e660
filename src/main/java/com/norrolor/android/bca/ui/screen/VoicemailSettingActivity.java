/*
 * Edits the voicemail on/off setting and saves it to the server. Each onResume binds the views
 * again, reloads the settings from VRSettings and sets the switch from them, so an unsaved toggle
 * is reset on return. Save copies the switch into the settings object, keeps the old value, and
 * runs a BcmRunAsyncTask over this activity. runAsync uploads the settings, and done either
 * finishes or restores the old value and shows an error.
 */
package com.norrolor.android.bca.ui.screen;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.VRSettings;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.IRunAsync;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.api.MySettings;
import com.norrolor.api.vr.VRRequest;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;

public class VoicemailSettingActivity extends AuthenticatedActivity
		implements View.OnClickListener,CompoundButton.OnCheckedChangeListener, IRunAsync {
	private static final String TAG = "VoicemailSettingActivity";
	/**
	 * Any of these views may be missing from the layout; findViews checks each one before use.
	 */
	private View done = null;
	private View cancel = null;
	private MySettings settings = null;
	private TextView nameText = null;
	private String myNumber = "";
	private Switch onoffbtn=null;
	private boolean backupsetting=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.voicemail_setting_view);
	}

	@Override
	public void onResume() {
		super.onResume();
		this.findViews();
		// Reloaded on every resume. If it is null, the switch keeps its layout state and save does
		// nothing.
		settings  = VRSettings.getSettings(this);
		
		myNumber= BCAUtils.getMyNumber(this);
		myNumber = !com.norrolor.utils.MyUtils.isEmpty(myNumber)? com.norrolor.utils.MyUtils.cleanPhoneNumber(myNumber):"";
		populateViews();
	}

	private void findViews() {
		done = findViewById(R.id.btn_save);
		if (done != null) {
			done.setOnClickListener(this);
		}
		cancel = findViewById(R.id.btn_cancel);
		if (cancel != null) {
			cancel.setOnClickListener(this);
		}
		nameText = (TextView) findViewById(R.id.header_title);
		if (nameText != null) {
			nameText.setText(R.string.voicemail_settings_tag);
			nameText.setBackgroundColor(Color.WHITE);
		}
		onoffbtn = (Switch) findViewById(R.id.onoffbutton);
		if (onoffbtn != null) {
			onoffbtn.setOnCheckedChangeListener(this);
		}
	}

	private void populateViews() {
		if(onoffbtn!=null) {
			if (MyLog.DEBUG) {
					MyLog.d(TAG, "populateViews: settings="+settings);
			}
			if (settings!=null) {
				boolean bUseVm= false;
				// The switch is checked only when getUsevm returns exactly "true". Any other
				// value, including null, unchecks it.
				if ("true".equals(settings.getUsevm())) {
					bUseVm = true;
				}
				if (MyLog.DEBUG) {
					MyLog.d(TAG, "populateViews: bUseVm="+bUseVm);
				}
				if(bUseVm) {
					onoffbtn.setChecked(true);
	        	}
				else {
					onoffbtn.setChecked(false);
				}
			}
			
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:
			processDone();
			break;
		case R.id.btn_cancel:
			finish();
			break;
		}
	}

	private void processDone() {
		
		if (settings != null) {
			if (onoffbtn != null){
				// The previous value is kept so done can restore it if the upload fails.
				backupsetting=settings.getUseVM();
				settings.setUseVM(onoffbtn.isChecked()?"y":"n");
			}
			BcmSyncUtils sy = new BcmSyncUtils();
			// This activity is the task's IRunAsync, supplying runAsync and done.
			BcmSyncUtils.BcmRunAsyncTask stask = sy.new BcmRunAsyncTask(this, true, true);
			stask.execute((Void[]) null);
		}
	}

	
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}
	@Override
	public boolean runAsync() {
		
		// Sends the settings object as changed by processDone, and the result decides which branch
		// done takes.
		return BCAUtils.saveSettingsOnServer(this,settings);
	}
	@Override
	public void done(boolean result) {
		
		// Restores the value from before the save: true becomes "y" and false becomes "n".
		if (!result && settings!=null) {
			String sUseVm= "n";
			if (backupsetting) {
				sUseVm = "y";
			}
			settings.setUseVM(sUseVm);
		}
		if(!result) {
			// The error message comes from the last response code VRRequest recorded, and the
			// screen stays open for another try.
			BCAUtils.showErrorDialog(this,
					AndroidUtils.interpretLastResponseCode(VRRequest.getLastResponseCode()),
			"SaveSettings");
		} else {
			finish();
		}
		
	}
	@Override
	public void onStart() {
		super.onStart();

		final BcmApp bcmapp = ((BcmApp) getApplication());

		GoogleAnalyticsUtils.sendScreenView(
				bcmapp.getTracker(), getClass().getSimpleName());
	}
	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalyticsUtils.activityStop(this);
	}
}
