/*
 * Lets the user choose where a caller ID display appears among three positions, preview it, and
 * save the choice. onCreate reads the stored position (default 1) and checks the matching radio
 * button. It then attaches a group listener that keeps m_iSelectedChoice in step with the checked
 * button. The preview button passes that value to CustomToast, and the save menu item writes it to
 * preferences, returns it to the caller as the "callerid_location" extra with RESULT_OK, and
 * finishes. onStart and onStop report the screen to analytics.
 */
package com.norrolor.android.bca.ui.screen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.component.CustomToast;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;

public class CalleridSettingActivity extends AuthenticatedActivity implements View.OnClickListener {
	private static final String TAG = "CalleridSetAct";
	/**
	 * Static, so every instance of this activity in the same process shares the choice, and it
	 * outlives any one instance; per the switch in onCreate, 1 is top, 2 center and 3 bottom.
	 */
	private static int m_iSelectedChoice = 1;
	CustomToast ctoast;
	
	RadioButton radioTop = null;
	RadioButton radioCenter = null;
	RadioButton radioBottom = null;
	Button btnShowMe = null;

	private RadioGroup m_RADIO_GROUP = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.callerid_settings_view);
		setActionBar();
		MyLog.i(TAG, "onCreate:");
		findViews();

		ctoast = new CustomToast(this);
		
		// If reading the preference throws, m_iSelectedChoice keeps whatever value it already had
		// and no radio button is checked here.
		try{
			m_iSelectedChoice = BCAPreference.getCalleridLocation(this,1); 
			MyLog.d(TAG, "calleridLoc=" + m_iSelectedChoice);
			switch(m_iSelectedChoice){
			case 1:
				radioTop.setChecked(true);
				break;
			case 2:
				radioCenter.setChecked(true);
				break;
			case 3:
				radioBottom.setChecked(true);
				break;
			// A stored value outside 1 to 3 shows top as checked, but m_iSelectedChoice keeps the
			// stored value until the user picks a button.
			default:
				radioTop.setChecked(true);
				break;
			}
						
		} catch(Exception e){
			MyLog.e(TAG,"failed to get the preference for callerid location");
		}
		// The listener is attached only after the initial setChecked, so restoring the saved
		// choice does not run it; it runs only on later changes.
		if(m_RADIO_GROUP != null){
			m_RADIO_GROUP.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {		

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if(checkedId != -1){
						RadioButton rb = (RadioButton)findViewById(checkedId);
						// The value is the checked button's position within the group plus one, so
						// the second child gives 2; this matches the switch above only while the
						// layout lists top, center, bottom in that order.
						m_iSelectedChoice = m_RADIO_GROUP.indexOfChild(rb) + 1;
						if(rb != null){
							MyLog.d(TAG,"selected option:" + rb.getText() + " | index=" + m_iSelectedChoice);
						}
					}
				}
			});

		}	
	}
	private void setActionBar(){

    	Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setSubtitle(null);
		setSupportActionBar(toolbar);
		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayShowTitleEnabled(true);
    
		actionbar.setHomeAsUpIndicator(R.drawable.arrow_left);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.caller_id_settings_action_bar_menu, menu);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Leaves without saving; no result is set, so the caller gets RESULT_CANCELED.
                onBackPressed();
                break;

            case R.id.caller_id_settings_save_button:
                MyLog.d(TAG, "button done pressed");
                Intent result = new Intent();
    
                Bundle b = new Bundle();
                b.putInt("callerid_location", m_iSelectedChoice);
    
                result.putExtras(b);
                // The result is set before finish() so it reaches the caller, and the same value
                // is stored in preferences so the next onCreate restores it.
                setResult(RESULT_OK, result);
                BCAPreference.setCalleridLocation(this, m_iSelectedChoice);
                BCAUtils.saveBcmPrefs(this);
                finish();
                break;

            default:
                returnVal = false;
        }

        return returnVal;
    }

	public void findViews() {
		m_RADIO_GROUP = (RadioGroup) findViewById(R.id.RadioGroup1); 
		radioTop = (RadioButton) findViewById(R.id.radioTop);
		radioCenter = (RadioButton) findViewById(R.id.radioCenter);
		radioBottom = (RadioButton) findViewById(R.id.radioBottom);
		btnShowMe = (Button)findViewById(R.id.btnShowMe);
		// The listener is attached only when the layout provides the button.
		if(btnShowMe != null)
			btnShowMe.setOnClickListener(this);
	}
	
	// shows a sample caller ID at the selected location
	public void showCallerId(){
		String sName = getString(R.string.caller_id_example_name);
		String sNumber = getString(R.string.caller_id_example_number);
		String sExtension = getString(R.string.caller_id_example_extension); 
		String sLocation = null;
		String sNote = getString(R.string.caller_id_example_note); 
		boolean bFavorite = true;

		// Passes the current m_iSelectedChoice, so the preview shows the unsaved pick; the
		// location string is passed as null.
		ctoast.init(sName, sNumber, sExtension, sLocation, sNote, bFavorite, m_iSelectedChoice);
		
		ctoast.setDuration(2);				
		ctoast.show();
	}
	@Override
	protected void onDestroy() {
		ctoast.cancel();
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnShowMe:
			showCallerId();
			break;
		}
	}
	
	@Override
	public void onStart(){	
		super.onStart();
		// Report the screen view to Analytics
		BcmApp bcmapp = (BcmApp) getApplication();
		GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), this.getClass().getSimpleName());		
	}
	
	@Override
	public void onStop(){
		super.onStop();
		GoogleAnalyticsUtils.activityStop(this);
	}
}
