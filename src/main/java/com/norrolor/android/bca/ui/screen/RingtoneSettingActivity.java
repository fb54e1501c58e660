/*
 * Lets the user turn the business ringtone on or off and choose which ringtone it uses, applying
 * the choices only when the toolbar save item is tapped. onCreate wires the switch and picker
 * button, then populateViews and getRingtoneState load the stored switch state and current
 * ringtone title. pickRingtone opens the system ringtone picker, and onActivityResult keeps the
 * chosen URI in m_uriRingtone and shows its title. processDone applies that URI, saves the switch
 * state, then either starts a contact fetch sync and closes, or runs a SyncUtils.RunASyncTask
 * built with this activity, whose IRunASyncTask callbacks remove customers from the address book
 * and then finish.
 */
package com.norrolor.android.bca.ui.screen;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.VRSettings;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.service.SyncService;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.interfaces.IRunASyncLoadTask;
import com.norrolor.interfaces.IRunASyncTask;
import com.norrolor.misc.SyncConstants;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;
import com.norrolor.utils.SyncUtils;

public class RingtoneSettingActivity extends AuthenticatedActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, IRunASyncTask, IRunASyncLoadTask {
	private static final String TAG = "RingtoneSettingActivity";
	private String myNumber = "";
	/**
	 * Ringtone picked during this visit; only processDone applies it, and null means the current
	 * ringtone is kept.
	 */
	private Uri m_uriRingtone = null;

	/**
	 * Copy of the stored preference, taken by getRingtoneState.
	 */
	private boolean m_bEnableRingtone = false;

	/**
	 * Request code that onActivityResult matches to recognise the picker's result.
	 */
	public static final int ACTIVITY_RESULT_RINGTONE_PICKER = 999;

    SwitchCompat switchRingtoneState;
    Button btnChangeRingtone;
    LinearLayout llRingtones;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.ringtone_setting_view);

        setActionBar();

        // The listener is attached before populateViews sets the stored state, so that setChecked
        // can already toggle the ringtone panel.
        switchRingtoneState = (SwitchCompat) findViewById(R.id.switchRingtoneState);
        switchRingtoneState.setOnCheckedChangeListener(this);

        btnChangeRingtone = (Button)findViewById(R.id.btnChangeRingtone);
        btnChangeRingtone.setOnClickListener(this);

        llRingtones = (LinearLayout) findViewById(R.id.llRingtones);

        populateViews();

	}

    private void setActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setSubtitle(null);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        // The home arrow arrives as android.R.id.home, which onOptionsItemSelected treats as back.
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setHomeAsUpIndicator(R.drawable.arrow_left);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ringtone_settings_action_bar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.ringtone_settings_save_button) {
            processDone();
            return true;
        }

        // Unhandled items return false so that other handlers can process them.
        return false;
    }


    @Override
	public void onResume() {
		super.onResume();
		
		// myNumber ends up as the cleaned number or an empty string, never null.
		myNumber = BCAUtils.getMyNumber(this);
		
		if (!MyUtils.isEmpty(myNumber)) {
			myNumber = MyUtils.cleanPhoneNumber(myNumber);
		} else {
			myNumber = "";
		}
	}

	private void populateViews() {
	    if (switchRingtoneState != null) {
            switchRingtoneState.setChecked(BCAPreference.getBusinessRingtone(this));
        }

        getRingtoneState();
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnChangeRingtone:
                pickRingtone();
                break;

            default:
                break;
        }
    }

	private void processDone() {
		// A freshly picked ringtone is applied before the switch state is saved; with no pick the
		// current ringtone stays as it is.
		if (m_uriRingtone != null) {
			BCAUtils.setCustomRingtone(this, m_uriRingtone);
		}
		
		if (switchRingtoneState != null) {
			boolean bEnableBusinessRingtone = switchRingtoneState.isChecked();
			
			BCAPreference.setBusinessRingtone(this, bEnableBusinessRingtone);

            BCAUtils.saveBcmPrefs(this);

			// When the business ringtone is disabled, remove all the customers from the address book
			//   in the background; otherwise fetch the contacts again.
			if (!bEnableBusinessRingtone) {
				// Unlike the enabled branch, this one does not call finish();
				// IRunASyncTask_onPostExcecute does.
				SyncUtils.RunASyncTask stask = new SyncUtils.RunASyncTask(this, this, true);
				stask.execute((Void[]) null);
			} else {
				SyncService.startSyncService(this, SyncConstants.SyncOperation.FETCH, SyncConstants.SyncElement.CONTACTS, "SyncUtils:RingtoneSettingActivity");
				finish();
			}
		} else {
            // Without the switch only the preferences are saved, and the screen stays open.
            BCAUtils.saveBcmPrefs(this);
        }
	}

	@Override
	public void onBackPressed() { 
		// Finishes without calling processDone, so a picked ringtone or a switch change is
		// discarded.
		this.finish();
		return;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // INVISIBLE hides the panel but keeps its space in the layout, so the rest of the screen
        // does not shift.
        if (isChecked) {
            if (llRingtones != null) {
                llRingtones.setVisibility(View.VISIBLE);
            }
        } else {
            if (llRingtones != null) {
                llRingtones.setVisibility(View.INVISIBLE);
            }
        }
    }

   @Override
    public void onStart() {
        super.onStart();
        BcmApp baseApp = (BcmApp) getApplication();
        GoogleAnalyticsUtils.sendScreenView(baseApp.getTracker(), this.getClass().getSimpleName());
    }

   @Override
    public void onStop() {
        super.onStop();
        
        GoogleAnalyticsUtils.activityStop(this);
    }
    
   /**
    * Retrieves the current ringtone title and updates the UI accordingly
    */
   public void getRingtoneState() {
       
		// A null title blanks the button text.
		String sRingtoneTitle = BCAUtils.getCurrentRingtoneTitle(this);
		if (sRingtoneTitle != null) {
            if (MyLog.DEBUG) {
                MyLog.d(TAG, "onCreate:ringtone title=" + sRingtoneTitle);
            }
            if (btnChangeRingtone != null) {
                btnChangeRingtone.setText(sRingtoneTitle);
            }
		} else {
            if (MyLog.ERROR) {
                MyLog.e(TAG, "onCreate: ringtone title is null");
            }
            if (btnChangeRingtone != null) {
                btnChangeRingtone.setText("");
            }
		}

		// Panel visibility follows the stored preference rather than the switch; after this, the
		// switch listener keeps the two in step.
		m_bEnableRingtone = BCAPreference.getBusinessRingtone(this);
		
		if (m_bEnableRingtone) {
    	    // The panel is shown only if the button was found as well.
    	    if (btnChangeRingtone != null && llRingtones != null) {
    	        llRingtones.setVisibility(View.VISIBLE);
    	    }
		} else {
		    if (llRingtones != null) {
		    	llRingtones.setVisibility(View.INVISIBLE);
	    	}	
		}

   }

   
   private void pickRingtone() {
       // Asks the system picker for ringtones only, hiding Silent and offering Default. The
       // current custom ringtone is preselected when one is known.
       Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
       intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Business Call Ringtone:");
       intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
       intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
	   intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
       
       // Get the current custom ringtone.
       Uri fallbackRingtoneUri = BCAUtils.getCurrentRingtone(this);

       if (fallbackRingtoneUri != null) {
    	   intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, fallbackRingtoneUri);
       }
       // The choice comes back through onActivityResult under ACTIVITY_RESULT_RINGTONE_PICKER.
       startActivityForResult(intent, ACTIVITY_RESULT_RINGTONE_PICKER);

   }

   @Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		if (MyLog.DEBUG) {
            MyLog.d(TAG, "OnActivityResult:reqCode=" + reqCode + " resCode=" + resCode);
        }
		// The result code is not checked; a null data intent is only logged.
		switch (reqCode) {
		 case ACTIVITY_RESULT_RINGTONE_PICKER:
	            if (data != null) {
	                // Overwrites any earlier pick, and becomes null if the extra is absent, in
	                // which case processDone leaves the ringtone unchanged. Nothing is stored
	                // until save.
	                m_uriRingtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
	                if (m_uriRingtone != null) {
		                // The Ringtone is looked up only to label the button with its title.
		                Ringtone ringtone = RingtoneManager.getRingtone(this, m_uriRingtone);
	                    if (MyLog.DEBUG) {
                            MyLog.d(TAG, "onActRes:ringtone=" + m_uriRingtone);
                        }
		                if (ringtone != null) {
				        	String sRingtoneTitle = ringtone.getTitle(this);
				        	if (sRingtoneTitle != null) {
	                            if (MyLog.DEBUG) {
	                                MyLog.d(TAG, "onActRes:ringtone title=" + sRingtoneTitle);
	                            }
	                            if (btnChangeRingtone != null) {
	                                btnChangeRingtone.setText(sRingtoneTitle);
	                            }
				        	} else {
	                            if (MyLog.WARNING) {
	                                MyLog.w(TAG, "onActRes: ringtone title is null");
                                }
				        		if (btnChangeRingtone != null) {
				        		    btnChangeRingtone.setText("");
				        		}
				        	}
		                } else {
	                        if (MyLog.WARNING) {
                                MyLog.w(TAG, "onActRes: ringtone is null");
                            }
		                }
	                }
	            } else {
                    if (MyLog.ERROR) {
                        MyLog.e(TAG, "onActRes RINGTONE_PICKER: intent data is null");
                    }
	            }
	            break;
		}
	}

	@Override
	public void IRunASyncTask_onPreExcecute() {
	}

	@Override
	public void IRunASyncTask_onCancelled(boolean bNormal) {
	}

	@Override
	public void IRunASyncTask_onProgressUpdate(Integer... n) {		
	}

	@Override
	public boolean IRunASyncTask_doInBackground() {
		// Removes every customer from the address book and returns that call's success flag.
		return BCAUtils.removeAllCustomersfromAddressBook(this);
	}

	@Override
	public void IRunASyncTask_onPostExcecute(boolean bResult) {
		// Closes the screen whatever bResult is.
		finish();
	}

	@Override
	public void IRunASyncLoadTask_onPreExcecute() {
	}

	@Override
	public boolean IRunASyncLoadTask_doInBackground() {		
		// Loads VRSettings for its side effects; the method always returns false.
		VRSettings.getSettings(this);
		return false;
	}

	@Override
	public void IRunASyncLoadTask_onPostExcecute(boolean bVoid) {
	}
}
