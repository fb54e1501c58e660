/*
 * Shows the account screen: the business number, a minutes-left line, and rows for buy, upgrade,
 * update info, cancel and timezone. onCreate reads a stored account-state integer and shows or
 * hides rows by it, and onClick sends each row's tap to another screen, a web view or a cancel
 * dialog. After the host calls registerParentActivity, GetMinutesLeftTask fetches a
 * "balance:overage" string off the UI thread into m_iSecondsLeft and m_iOverage, which
 * displayMinutesLeft then renders. Confirming a cancel runs CancelServiceTask, which on success
 * marks the account on hold and closes the screen.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.BCARequest;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.component.ErrorDialog;
import com.norrolor.android.bca.ui.component.OptionsMenu;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.net.NetworkUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

/**
 * AccountActivity.java
 *  This activity implements:
 *  a) buy, upgrade, upgrade incentive flow
 *  b) show minutes left
 *  c) show state of account
 *  It is embedded within a tab activity.
 */
public class AccountActivity extends Activity implements View.OnClickListener
{
    /**
     * Used as the log tag and as the fragment tag of the no-network error dialog.
     */
    private final static String TAG = "AccntAct";
    
    /**
     * Menu creation and item handling are passed straight to this helper.
     */
    private OptionsMenu m_optionsMenu;
    
    /**
     * Each row is paired with a border view, and onCreate shows or hides both together. All stay
     * null until findViews runs.
     */
    View            m_rlBuyNow = null;
    View            m_vBuyNowBorder = null;
    
    View            m_rlMinutes = null;
    View            m_vMinutesBorder = null;
    
    View            m_rlUpgrade = null;
    View            m_vUpgradeBorder = null;
    
    View            m_rlUpdateInfo = null;
    View            m_vUpdateInfoBorder = null;
    
    /**
     * Despite its name, in account state 4 onCreate relabels this row to cancel the paid service.
     */
    View            m_rlCancelTrial = null;
    View            m_rlCancelTrialBorder = null;
    
    /**
     * Tapping this row opens TimeZoneActivity through changeTimezone.
     */
    View            account_timezone = null;
    
    TextView       	m_tvCancel = null;
    TextView       	m_tvCancelDescription = null;
    TextView        m_tvBCMNum = null;
    TextView        m_tvMinutesLeft = null;
    
    //Plan balance and overage in seconds, retrieved from the backend.
    //-1 means not known yet.
    private int      m_iSecondsLeft = -1;
    /**
     * Derived in displayMinutesLeft by integer division of m_iSecondsLeft by 60.
     */
    private int      m_iMinutesLeft = -1;
    /**
     * Stays -1 until a fetch parses an overage of 0 or more, and -1 makes displayMinutesLeft show
     * a placeholder.
     */
    private int      m_iOverage = -1;
    
    //Parent activity where this activity is embedded in.
    Activity  m_ParentActivity = null;
    
    /**
     * Chooses one of three texts from the fetched balance and overage, so it must run after
     * GetMinutesLeftTask has stored them, as onPostExecute does.
     */
    public void displayMinutesLeft()
    {
      try
      {    
        if (m_tvMinutesLeft != null)
        {
            // The balance text is used only when the overage is exactly 0. E.g. 150 seconds gives
            // 150/60 = 2 minutes, since integer division drops the remaining 30.
            if (m_iSecondsLeft > -1 && m_iOverage == 0)
            {
                m_iMinutesLeft = m_iSecondsLeft/60;
                m_tvMinutesLeft.setText("You have " + m_iMinutesLeft + " minute(s) left");
            }
            else if (m_iOverage == -1)
            {
                m_tvMinutesLeft.setText("You have ... minute(s) left");
            }
            else
            {
                // Reached when the overage is above 0, or 0 with no known balance. E.g. 125
                // seconds over gives 125/60 = 2 minutes.
                int iOverageMin = m_iOverage/60;
                
                m_tvMinutesLeft.setText("You have used " + iOverageMin + " minute(s) over your limit");
            }
        }
        
      } catch(Exception e)
      {
          // Any failure while setting the text is logged and the previous text stays.
          MyLog.e(TAG,"displayMinutesLeft: Failed to set display - total minutes left");
      }
    }
      
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_view);

        m_optionsMenu = new OptionsMenu(this);
        findViews();
        
        // The number is set only when one is stored and the label exists, otherwise the layout's
        // default text stays.
        String aaNum = BCAPreference.getAANUM(this);
        if(!MyUtils.isEmpty(aaNum) && m_tvBCMNum != null){
        	m_tvBCMNum.setText(MyUtils.formatPhoneNumber2(aaNum,true));
        }
        
        // This one stored value drives both switches below and the message in cancelService.
        int iAccountState = BCAPreference.getIntPref(this,"intAccountstate");
        
        // Decides the minutes row alone: states 0, 1 and 11 always show it, and any other state
        // hides it only when the stored unlimited-minutes flag is set.
        switch (iAccountState)
        {
            case 0:
            case 1: 
            case 11:
                      if (m_rlMinutes != null)
                      {
                          m_rlMinutes.setVisibility(View.VISIBLE);
                      }
                      
                      if (m_vMinutesBorder != null)
                      {
                          m_vMinutesBorder.setVisibility(View.VISIBLE);
                      }
                      break;
                      
            default: boolean bUnlimitedMinutes = BCAPreference.getUnlimitedMinutes(this);
                     if (bUnlimitedMinutes)
                     {
                         if (m_rlMinutes != null)
                         {
                             m_rlMinutes.setVisibility(View.GONE);
                         }
                         
                         if (m_vMinutesBorder != null)
                         {
                             m_vMinutesBorder.setVisibility(View.GONE);
                         }
                     }
                     else
                     {
                         if (m_rlMinutes != null)
                         {
                             m_rlMinutes.setVisibility(View.VISIBLE);
                         }
                         
                         if (m_vMinutesBorder != null)
                         {
                             m_vMinutesBorder.setVisibility(View.VISIBLE);
                         }
                     }
        }
        
        //Account State machine
        switch (iAccountState)
        {
           // Unlike the first switch, these calls don't check for null, so the layout must contain
           // every view they touch or onCreate throws.
           case 0:  
           case 1:                	   
        	   //Hide the Update button, show the Upgrade button.
        	   m_rlUpdateInfo.setVisibility(View.GONE);
               m_vUpdateInfoBorder.setVisibility(View.GONE);
               
               m_rlUpgrade.setVisibility(View.VISIBLE);
               m_vUpgradeBorder.setVisibility(View.VISIBLE);
               
           break;
           // These states hide the update, buy and cancel rows and leave only upgrade among the
           // action rows.
           case 2:
           case 5:
           case 11: 
               m_rlUpdateInfo.setVisibility(View.GONE);
               m_vUpdateInfoBorder.setVisibility(View.GONE);
               m_rlBuyNow.setVisibility(View.GONE);
               m_vBuyNowBorder.setVisibility(View.GONE);
               
               m_rlUpgrade.setVisibility(View.VISIBLE);
               m_vUpgradeBorder.setVisibility(View.VISIBLE);
               
               m_rlCancelTrial.setVisibility(View.GONE);
               m_rlCancelTrialBorder.setVisibility(View.GONE);
           break;   
           // Only the buy row is hidden here. The cancel row stays and gets paid-service wording,
           // which pairs with the paid message in cancelService.
           case 4:
               //Can't buy but can still cancel the paid service.
               m_rlBuyNow.setVisibility(View.GONE);
               m_vBuyNowBorder.setVisibility(View.GONE);
               
               m_tvCancel.setText("Cancel Service");
               m_tvCancelDescription.setText("Cancel my BusinessCall subscription");
               
               break;
           // Other states keep the visibility set in the layout.
           default:
        	   break;
        }
    }
    
    /**
     * Registers this activity as the click listener only on the four action rows and the timezone
     * row, so onClick can tell them apart by id. Borders and labels get no listener.
     */
    public void findViews() {
    	m_tvBCMNum = (TextView) findViewById(R.id.bca_number_txt_lbl);
        
        m_rlBuyNow = findViewById(R.id.buyflow_buynow_layout);
        if (m_rlBuyNow != null)
        {
        	m_rlBuyNow.setOnClickListener(this);
        }
        
        m_vBuyNowBorder = findViewById(R.id.border_buynow);
        
        
        m_rlUpgrade = findViewById(R.id.buyflow_buynow_layout_upgrade);
        if (m_rlUpgrade != null)
        {
        	m_rlUpgrade.setOnClickListener(this);
        }
        
        m_vUpgradeBorder = findViewById(R.id.border_buynow_upgrade);
        
        m_rlUpdateInfo = findViewById(R.id.buyflow_updateaccntinfo_layout);
        if (m_rlUpdateInfo != null)
        {
        	m_rlUpdateInfo.setOnClickListener(this);
        }
        
        m_vUpdateInfoBorder = findViewById(R.id.border_update);
        
        m_rlCancelTrial = findViewById(R.id.buyflow_canceltrial_layout);
        if (m_rlCancelTrial != null)
        {
        	m_rlCancelTrial.setOnClickListener(this);
        }
        
        m_rlMinutes = findViewById(R.id.buyflow_minutes_layout);
        m_vMinutesBorder = findViewById(R.id.border_minutes);
        
        m_tvCancel = (TextView) findViewById(R.id.cancel_txt_lbl);
        m_tvCancelDescription = (TextView) findViewById(R.id.cancel_txt_desc);
    	m_rlCancelTrialBorder = findViewById(R.id.border_cancel);

        m_tvMinutesLeft = (TextView) findViewById(R.id.minutes_txt_desc);        
        
        account_timezone = findViewById(R.id.timezone_change);
        if (account_timezone != null) {
        	account_timezone.setOnClickListener(this);
        }
        
    }	
    
    /**
     * Builds the confirmation dialog each time the cancel row is tapped. State 4 gets the
     * paid-service message and every other state the trial message.
     */
    public void cancelService()
    {
    	
    	AlertDialog alertDialog = new AlertDialog.Builder(AccountActivity.this).create();
    	// Setting Dialog Title
    	alertDialog.setTitle("Cancel Service");
    	// Setting Dialog Message
    	
    	int iAccountState = BCAPreference.getIntPref(this,"intAccountstate");
    	if (iAccountState == 4)
    	{	
    		alertDialog.setMessage(getResources().getString(R.string.cancel_service_paid_text));
    		
    	}
    	else
    	{	
    		alertDialog.setMessage(getResources().getString(R.string.cancel_service_text));
    	}

    	// Setting Positive "OK" Button
    	alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK",new DialogInterface.OnClickListener() {
    		@Override
            public void onClick(DialogInterface dialog, int which) {
    			//check network
    			if(NetworkUtils.isOnline(AccountActivity.this)){
    				// Network is checked when OK is tapped, not when the dialog opens, so the task
    				// starts only if the device is online at that moment.
    				new CancelServiceTask().execute();
    			}
    			else{
    				showNoNetworkErrorDialog("Cancel");
    			}
            }
        });
    	// Setting Negative "Cancel" Button
    	alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel",new DialogInterface.OnClickListener() {
    		@Override
            public void onClick(DialogInterface dialog, int which) {
    		   alertDialog.cancel();
    		}
        });
    	// Showing Alert Message
    	alertDialog.show();
    }
    
    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            //Go to the upgrade screens.
            case R.id.buyflow_buynow_layout:                  
            case R.id.buyflow_buynow_layout_upgrade:
            {   
            	
                //Call out to the upgrade incentive screens
                Intent intent = new Intent().setClass(this,UpgradeIntroActivity.class);
                intent.putExtra("num_select_mode", false);
                intent.putExtra("num_select_number",BCAPreference.getAANUM(this));
                startActivity(intent);
                //disable current activity.
                finish();
            }
            break;
            // With no network, the error dialog is shown and the break skips the web view.
            case R.id.buyflow_updateaccntinfo_layout:
            	//check network connectivity
            	if(!NetworkUtils.isOnline(this)){
            		//show no net error
            		showNoNetworkErrorDialog("WebViewUpdt");
            		break;
            	}
            	// FLAG_ACTIVITY_CLEAR_TOP reuses a WebViewActivity already in the task and removes
            	// the activities above it, instead of stacking a second copy.
            	Intent intent = new Intent().setClass(this,WebViewActivity.class)
								 .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
            
            break;
            case R.id.buyflow_canceltrial_layout: 
            	cancelService();
            break;
            case R.id.timezone_change: 
                changeTimezone();
            break;
        }
    }
                      
    private void showNoNetworkErrorDialog(String sActionLabel){
    	
    	MyLog.e("AccntAct","showNoNetworkDialog():no network");
    	
    	// The dialog is added through the fragment manager under TAG.
    	ErrorDialog.getInstance(this,1,null,null).show(getFragmentManager(),TAG);
		
		
    }
                            
    private void changeTimezone()
    {
        Intent intent = new Intent().setClass(this,TimeZoneActivity.class);
        startActivity(intent);
    }
    
    /**
     * Does nothing until registerParentActivity has run. The cast requires the parent to be a
     * SettingsTabLayoutActivity, and the task catches the exception if it isn't.
     */
    private void showProgressBar()
    {
      if (m_ParentActivity != null)
      {
        ((SettingsTabLayoutActivity)m_ParentActivity).showProgressBar(); 
      }
    }
    
    private void hideProgressBar()
    {
      if (m_ParentActivity != null)
      {
        ((SettingsTabLayoutActivity)m_ParentActivity).hideProgressBar(); 
      }
    }
    
    /**
     * The host calls this after the screen is created. m_tvMinutesLeft is set only by findViews,
     * so a call before onCreate stores the parent but starts no fetch. Each call starts a new
     * fetch.
     */
    public void registerParentActivity(Activity parent)
    {
        MyLog.i(TAG,"registerParentActivity");
        m_ParentActivity = parent;    
        
        //Refresh plan balance
        if (m_tvMinutesLeft != null) 
        {
           //async call into backend for minutes left
           new GetMinutesLeftTask().execute();
        }
        
    }
    /**
     * Fetches the plan balance off the UI thread and renders it on the UI thread, with the
     * parent's progress bar shown in between.
     */
    private class GetMinutesLeftTask extends AsyncTask<Void, Void, Void>
    {  
        @Override
        protected void onPreExecute()
        {
          try  
          {
              showProgressBar();
          }       
          catch(Exception e)
          {
             MyLog.e(TAG,"GetMinutesLeftTask: onPreExecute - failed to showProgressBar");
          } 
        }
        
        @Override
        protected void onPostExecute(Void param) 
        { 
          try
          {
            hideProgressBar();
          }
          catch (Exception e)
          {
              if (MyLog.ERROR) MyLog.e(TAG,"GetMinutesLeftTask: onPostExcecute - failed to hideProgressBar");   
          }
          
          // Runs whether or not the fetch succeeded, so a failed fetch shows the placeholder or
          // the values stored earlier.
          displayMinutesLeft();
        }

        @Override
        protected Void doInBackground(Void... param) 
        {  
           // response has the form "balance:overage"
          try
          {
            // The backend call runs here on the background thread, so the UI thread is not
            // blocked.
            String plan_balance_overage = MyUtils.STR(BCARequest.getMinPlanBalance(AccountActivity.this));
            
            // E.g. "150:0" gives 150 seconds left and no overage. A response without ':' fails at
            // index 1, and a non-number fails in parseInt; such failures are logged and the
            // fields not yet set keep their values.
            String[] arPlanBalance = plan_balance_overage.split(":");
            
            // A negative balance is ignored and keeps the previous value. The overage below is
            // handled the same way.
            int iBalance = Integer.parseInt(arPlanBalance[0]);
            if (iBalance > -1)
            {
                m_iSecondsLeft = iBalance;
            }
            
            int iOverage = Integer.parseInt(arPlanBalance[1]);
            if (iOverage > -1)
            {
                m_iOverage = iOverage;
            }
          }
          catch (Exception e)
          {
              MyLog.e(TAG,"GetMinutesLeftTask: doInBackground - failed to get plan balance");
          }
            
            return null;
        }
    }
    
    //Return button pressed
    @Override
    public void onBackPressed() {
        // Closes the screen instead of the default back behavior.
        finish();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Passes "settings" so the helper builds the menu for this screen.
        return m_optionsMenu.onCreateOptionsMenu(menu, "settings");
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return m_optionsMenu.onOptionsItemSelected(item);
    }
                            
                            	
    /**
     * Runs the cancel request in the background and handles the result on the UI thread.
     */
    public class CancelServiceTask extends AsyncTask<Void, Void, Boolean>
    {
    	String m_sUnFwdNum;
    
    	
        @Override
        protected void onPreExecute()
        {
          MyLog.d(TAG,"cancelServiceTask:pre execute");
          // This loading dialog stays up for the whole request and is dismissed in onPostExecute
          // on both success and failure.
          BCAUtils.showLoadingDialog(getFragmentManager(), "Please wait ...");
        }
        
    	@Override
        protected void onPostExecute(Boolean bSuccess) 
        { 
        	MyLog.d(TAG,"cancelService:post execute");
            BCAUtils.dismissLoadingDialog();
            if(bSuccess){
            	// On success the on-hold state is saved locally before the screen closes, so later
            	// screens can read it without a new fetch.
            	BCAPreference.setAccountStateToOnHold(AccountActivity.this);
            	finish();
            }
            else{
            	// On failure the screen stays open, so the user can tap cancel again.
            	Toast.makeText(AccountActivity.this, "We were unable to Cancel you account at this time.  Please try again later.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... param) 
        {
            boolean bValue = false;
        	MyLog.d(TAG,"cancelService:background");
            String sBCMNumId = null;
            //then cancel the account
            
            
        	bValue = BCAUtils.acceptOffer(AccountActivity.this, "onhold",sBCMNumId);
            if(bValue){
            	return true;
            }
            else{
            	return false;
            }
        }
    }
                            
	@Override
    public void onStart()
    {
	    super.onStart();
    	BcmApp bcmapp = (BcmApp) getApplication(); 
    	// Reports the screen view under the class's simple name, "AccountActivity".
    	GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), getClass().getSimpleName());
    }

    @Override
    public void onStop()
    {
    	super.onStop();
    }
}
