/*
 * Lets the user choose how calls are made from three radio options: the business number, the
 * mobile number, or a prompt each time. onCreate checks the button for the stored option, and a
 * radio listener tracks later changes in m_iSelectedChoice. The Done action returns that choice to
 * the caller, stores it and saves the preferences before closing. The Up arrow and Back close the
 * screen without saving anything.
 */
package com.norrolor.android.bca.ui.screen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;

public class MakingCallSettings extends AppCompatActivity
{
	private static final String TAG = "MkngCallStngsAct";
	/**
	 * This is static, but it is set from the stored option each time the screen is created, and is
	 * -1 if that read fails. A radio change updates it. Done saves whatever it holds.
	 */
	private static int m_iSelectedChoice = -1;
	
	/**
	 * The switch in onCreate maps these three buttons to stored values 1, 2 and 3.
	 */
	RadioButton radioAlwaysBusinessNumber = null;
	RadioButton radioAlwaysMobileNumber = null;
	RadioButton radioPromptSelection = null;
	private RadioGroup radioGroup = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MyLog.i(TAG, "onCreate:");
		setContentView(R.layout.making_call_settings_view);   
		setActionBar();


		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radioAlwaysBusinessNumber = (RadioButton)findViewById(R.id.radioAlwaysBusinessNumber);
		radioAlwaysMobileNumber = (RadioButton)findViewById(R.id.radioAlwaysMobileNumber);
		radioPromptSelection = (RadioButton) findViewById(R.id.radioPromptSelection);
		
		// -- Display the preference setting
		m_iSelectedChoice = -1;
		try
		{
			// Stored values 1 and 2 are kept; any other value, including 3 or an unknown one,
			// becomes 3 and checks the prompt button. If the read throws, the choice stays -1 and
			// no button is checked.
			int iMkngCallsOptions = BCAPreference.getMakingCallOption(MakingCallSettings.this);
			
			MyLog.d(TAG, "iMkngCallsOptions=" + iMkngCallsOptions);
			m_iSelectedChoice = (iMkngCallsOptions == 1 || iMkngCallsOptions == 2) ? iMkngCallsOptions : 3;
			
			switch(iMkngCallsOptions)
			{
				case 1:
					radioAlwaysBusinessNumber.setChecked(true);
					break;
					
				case 2:
					radioAlwaysMobileNumber.setChecked(true);
					break;
										
				case 3:
					radioPromptSelection.setChecked(true);
					break;
					
				default:
					radioPromptSelection.setChecked(true);
					break;
			}
		}
		catch(Exception e)
		{
			MyLog.e(TAG, "failed to get the preference setting for how to use BCA when making calls");
		}
		
		if(radioGroup != null)
		{
			// The button is checked in code before this listener is attached, so that check does
			// not reach the listener; only changes the user makes afterwards update
			// m_iSelectedChoice.
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
			{
		        @Override
		        public void onCheckedChanged(RadioGroup group, int checkedId)
		        {
		            if (checkedId != -1)
		            {
		                RadioButton rb = (RadioButton) findViewById(checkedId);
		                // The choice is the button's position in the group plus one, so the third
		                // child gives 3. It matches the 1, 2, 3 codes read in onCreate only while
		                // the layout keeps business, mobile and prompt in that order.
		                m_iSelectedChoice = radioGroup.indexOfChild(rb) + 1;
		                    
		                if (rb != null)
		                {                    
		                	MyLog.d(TAG, "selected option:" + rb.getText() + " | index=" + m_iSelectedChoice);
		                }

		            }
		        }
		    });
		}
	}
	
	private void setActionBar()
	{
	    // Uses the layout's toolbar as the action bar, with an Up arrow and the title shown.
	    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	    toolbar.setSubtitle(null);

	    setSupportActionBar(toolbar);
	    ActionBar actionbar = getSupportActionBar();

	    actionbar.setDisplayHomeAsUpEnabled(true);
	    actionbar.setDisplayShowTitleEnabled(true);
	    actionbar.setHomeAsUpIndicator(R.drawable.arrow_left);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.making_call_settings_actionbar_menu, menu);

	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
	        case android.R.id.home:
	            onBackPressed();
	            return true;
	            
	        // Done puts the choice in the result bundle under make_call_settings and sets
	        // RESULT_OK before finish, so the caller receives it. It then writes the choice to
	        // BCAPreference and saves all preferences. A -1 left by a failed read is passed on
	        // unchanged.
	        case R.id.action_bar_making_call_settings_done:
	        	MyLog.d(TAG, "button done pressed");	        	
				
	            Intent result = new Intent();
				Bundle b = new Bundle();
				
				b.putInt("make_call_settings", m_iSelectedChoice);				
				result.putExtras(b);
				setResult(RESULT_OK, result);
				setMakingTheCallPref(m_iSelectedChoice);				
				
				BCAUtils.saveBcmPrefs(this);
	            finish();
	            return true;
	            
	        default:
	            // Returning false leaves any other menu item to default handling.
	            return false;
	    }
	}	
	
	private void setMakingTheCallPref(int iChoice)
	{
		BCAPreference.setMakingCallOption(this, iChoice);		
	}
	

    @Override
    public void onBackPressed() 
    {
        super.onBackPressed();
        finish();
    }
    
    @Override
	public void onStart()
	{
    	super.onStart();
		
		BcmApp bcmapp = (BcmApp) getApplication();		
		GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), this.getClass().getSimpleName());				
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		GoogleAnalyticsUtils.activityStop(this);
	}	       
	       
}
