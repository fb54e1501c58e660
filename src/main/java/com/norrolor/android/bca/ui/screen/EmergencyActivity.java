/*
 * Edits the after-hours emergency forwarding number. One IRunAsync implementation serves two jobs,
 * chosen by the onViewCreated flag. The sync task started in onCreate loads the settings and this
 * device's own number, and its done fills the switch and the number field. A later task started
 * from the done menu item saves the edited settings to the server, and the earlier list is put
 * back into the settings if that save fails.
 */
package com.norrolor.android.bca.ui.screen;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.VRSettings;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.IRunAsync;
import com.norrolor.android.bca.ui.component.ErrorDialog;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.api.MySettings;
import com.norrolor.api.csf.CSFRequest;
import com.norrolor.api.vr.VRRequest;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;

public class EmergencyActivity extends AuthenticatedActivity implements TextWatcher, IRunAsync {

	private static final String TAG = "EmergencyActivity";

	private EditText editedNumber = null;
	
	private MySettings settings = null;
	/**
	 * Working copy of the emergency numbers; backupEmergencyArray holds the list as it was before
	 * the latest save attempt.
	 */
	private ArrayList<String> emergencyArray = null;
	private ArrayList<String> backupEmergencyArray = null;
	private TextView nameText = null;
	private String myNumber = "";
	private Switch onoffbtn = null;
	private View afterHoursEnabledView;

	/**
	 * True from onCreate until the first done call; while it is set, runAsync and done perform the
	 * initial load rather than a save, so a save started before that load completes would take the
	 * load path.
	 */
	private boolean onViewCreated;  

	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.emergency_view);
		setActionBar();
		findViews();
		onViewCreated = true;
		// The flag is set before the task starts so that its runAsync and done take the load path.
		BcmSyncUtils sy = new BcmSyncUtils();
		BcmSyncUtils.BcmRunAsyncTask rt = sy.new BcmRunAsyncTask(this, true, false);
		rt.execute((Void[]) null);
	}
	
	private void setActionBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setHomeAsUpIndicator(R.drawable.arrow_left);		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.business_hours_action_bar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean consumed = true;
	    switch (item.getItemId()) {
	        case R.id.business_hours_greeting_activity_done:
	        	processDone();
	            break;
	        case android.R.id.home:
	        	onBackPressed();
	        	break;
	        default:
	        	consumed = false;
	    }
	    return consumed;
	}

	private void createViews() {
		settings = VRSettings.getSettings(this);
		if (null != settings && null != settings.getEmergency()) {
			// The list is copied, so edits made before saving leave the settings object's own list
			// alone.
			emergencyArray = new ArrayList<String>(settings.getEmergency());
		} else {
			ErrorDialog.getInstance(this, AndroidUtils.interpretLastResponseCode(CSFRequest.getLastResponseCode()), null, null);
		}
		myNumber = BCAUtils.getMyNumber(this);
		// The device number is cleaned so that populateViews can compare it with cleaned stored
		// numbers; a missing number becomes an empty string.
		myNumber = (!MyUtils.isEmpty(myNumber)) ? MyUtils.cleanPhoneNumber(myNumber) : "";
	}
	
	private void findViews() {
		editedNumber = (EditText) findViewById(R.id.editNumber);
		editedNumber.addTextChangedListener(this);
		onoffbtn = (Switch) findViewById(R.id.onoffbutton);
		onoffbtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning the switch on only reveals the number panel; turning it off also empties
				// the working list, so saving with the switch off stores an empty list.
				if (isChecked) {
					if ((emergencyArray != null)
							&& (editedNumber != null)) {
						afterHoursEnabledView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != emergencyArray) {
						emergencyArray.clear();
						if (editedNumber != null) {
							afterHoursEnabledView.setVisibility(View.GONE);
						}
					}
				}
			}
		});
		
		// The listener above runs only on later changes, so the panel's initial visibility is set
		// here from the switch's current state.
		afterHoursEnabledView = findViewById(R.id.after_hours_enabled_view);
		afterHoursEnabledView.setVisibility(onoffbtn.isChecked() ? View.VISIBLE : View.GONE);
	}

	private void populateViews() {
		onoffbtn.setChecked(false);
		if (emergencyArray == null) {
			emergencyArray = new ArrayList<String>();
		} else {
			// Any stored entry turns the switch on. Entries other than the device's own number are
			// placed in the field, so for a list of A followed by the own number the field shows
			// A; if several entries differ, the last one wins.
			for (String s : emergencyArray) {
				if (!MyUtils.isEqual(MyUtils.cleanPhoneNumber(s), myNumber)) {
					String preloadNumber = MyUtils.cleanPhoneNumber(s);
					editedNumber.setText(preloadNumber);
					onoffbtn.setChecked(true);
				} else {
					onoffbtn.setChecked(true);
				}
			}
		}
	}


	private void processDone() {

		Editable enteredtext = editedNumber.getText();
		String etext = "";
		if (enteredtext != null) {
			etext = enteredtext.toString();
		}
		// An empty field also passes this check.
		if (MyUtils.isValidPhoneNumber(etext) || etext.length() == 0) {
			if (emergencyArray != null) {
				// A copy of the stored list is kept so done can restore it if the server save
				// fails.
				backupEmergencyArray = new ArrayList<String>((null != settings && null != settings.getEmergency()) ? settings.getEmergency() : emergencyArray); 
				emergencyArray.clear();
			} else {
				emergencyArray = new ArrayList<String>();
				}
			if (onoffbtn.isChecked()) {
				// The entered number is stored before the device's own number; populateViews skips
				// whichever entry equals the device number when filling the field.
				emergencyArray.add(MyUtils.cleanPhoneNumber(etext, true));
				emergencyArray.add(MyUtils.cleanPhoneNumber(myNumber, true));
			}
			if (null != settings) {
				settings.setEmergency(emergencyArray);
			} else {
				MyLog.e(TAG,"processDone:VRSettings is missing. can't set Emergency");
			}
			BcmSyncUtils sync = new BcmSyncUtils();
			// By this point the load's done has cleared onViewCreated, so this task runs the save
			// branch of runAsync.
			BcmSyncUtils.BcmRunAsyncTask stask = sync.new BcmRunAsyncTask(this, true, true);
			stask.execute((Void[]) null);

		} else { // Invalid phone number
			AndroidUtils.showToastMsg(this, "Entered Phone Number is not valid, please try again.");
		}
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (s != null) {
			// Colour feedback starts at ten characters. At ten or more the text turns to the
			// warning colour when isValidPhoneNumber rejects it; below ten it always shows the
			// normal colour, so a nine-digit partial entry is never flagged.
			if (s.length() == 10) {
				if (!MyUtils.isValidPhoneNumber(s.toString())) {
					if (editedNumber != null) {
						editedNumber.setTextColor(getResources().getColor(
								R.color.warningTextColor));
					}
				} else // valid phone Number
				{
					if (editedNumber != null) {
						editedNumber.setTextColor(getResources().getColor(
								R.color.textViewTextColor));
					}
				}
			} else if (s.length() > 10) {
				if (editedNumber != null) {
					if (!MyUtils.isValidPhoneNumber(s.toString())) {
						editedNumber.setTextColor(getResources().getColor(
								R.color.warningTextColor));
					} else {
						editedNumber.setTextColor(getResources().getColor(
								R.color.textViewTextColor));
					}
				}
			} else {
				if (editedNumber != null) {
					editedNumber.setTextColor(getResources().getColor(R.color.textViewTextColor));
				}
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public boolean runAsync() {
		boolean saved;
		
		if (onViewCreated) {
			createViews();
			// Loading reports success, so done always populates the views, even when no settings
			// were found.
			saved = true;
		} else {
			// Save mode sends the whole settings object, whose emergency list processDone has just
			// replaced.
			saved =  BCAUtils.saveSettingsOnServer(this, settings);
		}
		return saved;
	}

	@Override
	public void done(boolean result) {
		
		if (onViewCreated) {
			populateViews();
			onViewCreated = false;
		} else {
			if (!result) {
				if (null != settings) {
					// A failed save puts the pre-save list back into the settings, or an empty
					// list when no backup was taken.
					settings.setEmergency((backupEmergencyArray != null) ? backupEmergencyArray : new ArrayList<String>());
				}
			}
			
			if (result == false) {
				BCAUtils.showErrorDialog(this, AndroidUtils.interpretLastResponseCode(VRRequest.getLastResponseCode()), "SaveSettings");
			} else {
				finish();
			}
		}
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    BcmApp bcmapp = (BcmApp)getApplication();
	    GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), getClass().getSimpleName());
	}
}
