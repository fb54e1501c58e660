/*
 * Shows a filterable list of recent activity rows from the app database and keeps it current while
 * the screen is visible. runQuery starts a BcmSyncUtils.RunQueryTask with this activity.
 * setupQuery opens BCMDB and stores a cursor for the current mFilter in m_cActivity, and
 * finishedQuery then syncs the filter buttons and binds that cursor through a new
 * ActivityListCursorAdapter, so setupQuery must run before finishedQuery. A broadcast receiver,
 * registered in onResume and unregistered in onPause, requeries on new-item, SMS, call and message
 * actions and drives the parent tab screen's progress bar around dataset changes.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.IRunQuery;
import com.norrolor.android.bca.ui.component.ActivityListCursorAdapter;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;

public class RecentListActivity extends ListActivity implements android.view.View.OnClickListener, IRunQuery {

	private static final String TAG = "RcntListAct";
    private ActivityListCursorAdapter m_ActivityListCursorAdapter = null;
    Intent m_intent;
   
    Button m_btnRecent = null;
    Button m_btnCustomers = null;
    Button m_btnNotes = null;
    
    private View fAll;
    private View fVm;
    private View fSms;
    
    BCMDB m_bcmDb = null;
    /**
     * Cursor stored by setupQuery for the current filter and bound in finishedQuery; it stays null
     * until a query has run, and finishedQuery checks for null in case the fetch returns none.
     */
    Cursor m_cActivity = null;
    
    TextView m_tvCaller = null;
    TextView m_tvNumber = null;
    TextView m_tvNote = null;
    
    /**
     * Host screen set through registerParentActivity; the progress-bar helpers cast it to
     * TabLayoutActivity, and onBackPressed forwards to it.
     */
    Activity m_ParentActivity = null;
    
    BcmSyncUtils syncUtils = null;
    /**
     * Most recent query task; runQuery checks its status so that a new task is not started while
     * this one is still running.
     */
    BcmSyncUtils.RunQueryTask runQueryTask = null;
    
    /**
     * Filter read by setupQuery; it is reset to ALL in onCreate and otherwise changed only by the
     * filter buttons.
     */
    private FILTER mFilter = FILTER.ALL;

    public enum FILTER {  // Types of filters
        ALL, VM, SMS
    }
	/**
	 * Instance field initializers, including intent_filter's, run before this body even though
	 * intent_filter is declared further down, so the filter already holds "DATASET CHANGED INTENT"
	 * here and gains the five further actions the receiver handles.
	 */
	public RecentListActivity() {
		super();
		intent_filter.addAction("DATASET CHANGING INTENT RECENT");
        intent_filter.addAction("com.norrolor.NEW_ITEM");
        intent_filter.addAction("com.norrolor.android.bca.intent.NEW_SMS"); 
        intent_filter.addAction("com.norrolor.android.bca.intent.NEW_CALL");
        intent_filter.addAction("com.norrolor.android.bca.intent.NEW_MESSAGE");
	} 
   
    private ArrayList<String> mVisibleActivities = new ArrayList<String>();

    public ArrayList<String> getVisibleActivities() {
        return mVisibleActivities;
    }
    
    /**
     * Appends the name only when it is absent, so the list never holds duplicates.
     */
    public void setVisibleActivities(String activity) {
        if (mVisibleActivities != null && !mVisibleActivities.contains(activity)) {
            mVisibleActivities.add(activity);
        }
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		MyLog.d(TAG, "onCreate");    
		MyLog.d(TAG, "Let's fetch the recent calls/notes/customers/sms");
		setContentView(R.layout.recent_list_view);
		mFilter = FILTER.ALL;
		// The query starts before findViews; refocusFilterButton, run from finishedQuery, does
		// nothing while any filter view is still null.
		runQuery();
	 	findViews();		 		
		// Opens with the Recent button marked selected and every other nav button cleared.
		selectNavItem(true, m_btnRecent); 
    }
    
    public void requeryCursor(){
    	MyLog.i(TAG, "requeryCursor");
    	runQuery();
    }

    private void runQuery(){
    	if(syncUtils == null){ syncUtils = new BcmSyncUtils();}
    	// A request that arrives while a task is RUNNING is dropped rather than queued. A new task
    	// object is built each time because an AsyncTask can execute only once.
    	if(runQueryTask == null ||(runQueryTask.getStatus() != AsyncTask.Status.RUNNING) ){   
    		runQueryTask = syncUtils.new RunQueryTask(this, false); 
    		runQueryTask.execute((Void[]) null);
    	}
    }
    
    public void onResume() {
        super.onResume();
        MyLog.i(TAG, "onResume");
		// Refreshes on every return to the screen, which covers changes made while the receiver
		// was unregistered.
		requeryCursor();
	    cancelNotifications();

        // Paired with unregisterReceiver in onPause, so broadcasts update the list only while the
        // screen is in the foreground.
        if (m_broadcastReceiver != null) {
            registerReceiver(m_broadcastReceiver, intent_filter);
        }
        
        // Check to see if we have an outstanding alert dialog that we need to inform the user about.
        String sDialogTitle = BCAPreference.getAlertDialogTitle(this);
        String sDialogText = BCAPreference.getAlertDialogText(this);
        
        // Both parts must be non-empty. The stored info is cleared right after showing, so the
        // dialog appears only once.
        if (MyUtils.notEmpty(sDialogTitle) && MyUtils.notEmpty(sDialogText)) {
            final AlertDialog alertDialog = new AlertDialog.Builder(this)
            .create();
            alertDialog.setTitle(sDialogTitle);
            alertDialog.setMessage(sDialogText);
            alertDialog.setIcon(R.drawable.custom_popup_icon);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.cancel();
                }
            });

            alertDialog.show();
            BCAPreference.clearAlertDialogInfo(this);
        }
    }
    
    private void findViews(){
		m_btnRecent = (Button)findViewById(R.id.btn_recent);					
		if(m_btnRecent != null){ m_btnRecent.setOnClickListener(this); } 
		m_btnCustomers = (Button)findViewById(R.id.btn_customers);						
		if(m_btnCustomers != null){ m_btnCustomers.setOnClickListener(this); }
		m_btnNotes = (Button)findViewById(R.id.btn_notes); 
		if(m_btnNotes != null){ m_btnNotes.setOnClickListener(this); }

		fAll = findViewById(R.id.filter_all);
		fVm = findViewById(R.id.filter_vms);	
		fSms = findViewById(R.id.filter_sms);
		if(fAll != null){ fAll.setOnClickListener(this);}
		if(fVm != null){ fVm.setOnClickListener(this);  }
		if(fSms != null){fSms.setOnClickListener(this);}

		m_tvCaller = (TextView)findViewById(R.id.tv_title); 
		m_tvNumber = (TextView)findViewById(R.id.tv_number); 
		m_tvNote = (TextView)findViewById(R.id.tv_note);
    }
        
    /**
     * With bReset true, every nav button is cleared first and then btnRequested is selected.
     * bReset is unboxed, so it must not be null. Example: selectNavItem(true, m_btnNotes) leaves
     * only Notes selected.
     */
    public void selectNavItem(Boolean bReset, Button btnRequested){    
        if (bReset){ 
        	if(m_btnRecent != null){
        		m_btnRecent.setSelected(false);
        	}if(m_btnCustomers != null){
        		m_btnCustomers.setSelected(false);
        	}if(m_btnNotes != null){
        		m_btnNotes.setSelected(false);        		 
        	} 
        }
        if (btnRequested != null && !btnRequested.isSelected()){
        	btnRequested.setSelected(true);        	 
        }
    } 

	/**
	 * Customers replaces this screen with CustomerListActivity and finishes it. Notes and Recent
	 * only change which nav button looks selected. Each filter button stores its filter and
	 * re-runs the query.
	 */
	public void onClick(View v) {
		switch (v.getId()){
    		case R.id.btn_customers: { 
    			m_intent = new Intent();
    			m_intent.setClass(this,CustomerListActivity.class);
    			startActivity(m_intent);
    			finish();				
    			break;} 
    		case R.id.btn_notes: {
    			selectNavItem(true, m_btnNotes); 
    			break;} 
    		case R.id.btn_recent: {
        		selectNavItem(true, m_btnRecent);	  
    			break;} 
    		case R.id.filter_all: {      

            	mFilter = FILTER.ALL;
	            MyLog.e(TAG, "onClick:actListCurAdapter == null");        	
	            // The button highlight is not changed here; it updates only when finishedQuery
	            // calls refocusFilterButton.
	            runQuery();
	            break;} 
    		case R.id.filter_vms: {   

            	mFilter = FILTER.VM;
	            MyLog.e(TAG, "onClick:actListCurAdapter == null");        	
	            runQuery();
	            break;} 
    		case R.id.filter_sms: {  

            	mFilter = FILTER.SMS;
	            MyLog.e(TAG, "onClick:actListCurAdapter == null");        	
	            runQuery();
	            break;}  
    	} 
	}

	/**
	 * Highlights exactly the one filter view that matches mFilter, and does nothing unless all
	 * three views were found.
	 */
	private void refocusFilterButton(){
 		if(mFilter != null){
			if(fAll != null && fVm != null && fSms != null){
		    	if(mFilter == FILTER.ALL){
		    		fAll.setSelected(true);  
		    		fVm.setSelected(false);
		    		fSms.setSelected(false);		    		 
		    	}else if(mFilter == FILTER.VM){
		    		fAll.setSelected(false);
		    		fVm.setSelected(true);
		    		fSms.setSelected(false);		    		 
		    	}else if(mFilter == FILTER.SMS){
		    		fAll.setSelected(false);
		    		fVm.setSelected(false);
		    		fSms.setSelected(true);		    		 
		    	}
			}
		}
	}
	
	/**
	 * The registered parent must be a TabLayoutActivity or the cast throws; with no parent
	 * registered the call does nothing.
	 */
	private void showProgressBar(){
		if(m_ParentActivity != null){
			((TabLayoutActivity) m_ParentActivity).showProgressBar();
		}
	}
	
	/**
	 * Counterpart of showProgressBar, reached through updateUIData when the dataset-changed
	 * broadcast arrives.
	 */
	private void hideProgressBar(){
		if(m_ParentActivity != null){
			((TabLayoutActivity) m_ParentActivity).hideProgressBar();
		}
	}
	
	public void registerParentActivity(Activity parentActivity){
		//init this to register with parent activity
		if(MyLog.INFO) MyLog.i(TAG, "registerParentActivity");
		m_ParentActivity = parentActivity;
	}

	public void cancelNotifications(){
	}

	IntentFilter intent_filter = new IntentFilter("DATASET CHANGED INTENT");      
    /**
     * Dispatches on the broadcast action. "DATASET CHANGING INTENT RECENT" shows the parent's
     * progress bar, "DATASET CHANGED INTENT" requeries and hides it, and the new-item, SMS,
     * message and call actions requery the list. A null intent or action is ignored.
     */
    private BroadcastReceiver m_broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MyLog.i(TAG, "onReceive");
            String sAction = null;
            if (intent != null){
                sAction = intent.getAction();
            }
            MyLog.i(TAG, "onReceive:action=" + MyUtils.STR(sAction));
            if (sAction != null) {
            	if(sAction.equals("DATASET CHANGED INTENT")) {
                    updateUIData();	            		
            	}else if(sAction.equals("DATASET CHANGING INTENT RECENT")){
                	showProgressBar();           		
            	}else if(sAction.equalsIgnoreCase("com.norrolor.NEW_ITEM")){
                	requeryCursor();     
                	cancelNotifications();             	    
            	}else if(sAction.equals("com.norrolor.android.bca.intent.NEW_SMS")){
                	requeryCursor();                 	
                	cancelNotifications();
            	}else if(sAction.equals("com.norrolor.android.bca.intent.NEW_MESSAGE")){
                	requeryCursor();                 	

                	cancelNotifications();
            	}else if(sAction.equals("com.norrolor.android.bca.intent.NEW_CALL")){
                	requeryCursor();                 	

                	cancelNotifications();
                }else{
                	MyLog.i(TAG, "onReceive:Ignore action=" + MyUtils.STR(sAction));
                	requeryCursor();
                }
            }
        }
    };
        
    /**
     * Re-runs the query so the view is up-to-date with any DB changes, then hides the progress bar.
     */
    private void updateUIData(){
    	requeryCursor();
    	hideProgressBar();    	    	   
    }
    
   @Override
    public void onStart() {
        super.onStart();
        // Reports a screen view under the runtime simple class name, so a subclass reports its own
        // name.
        BcmApp baseApp = (BcmApp) getApplication();
        GoogleAnalyticsUtils.sendScreenView(baseApp.getTracker(), this.getClass().getSimpleName());
    }
   
    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        if (m_broadcastReceiver != null) {
            this.unregisterReceiver(m_broadcastReceiver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        
        GoogleAnalyticsUtils.activityStop(this);
    }
    
    @Override
    public void onBackPressed() { 
        // Back is handed to the parent. Without a registered parent the press does nothing,
        // because super is not called.
        if (m_ParentActivity != null) {
        	m_ParentActivity.onBackPressed();
        } 
    } 
    
    
	@Override
	public void setupQuery() {
		// Opens the shared BCMDB instance and fetches rows for the filter in effect at this
		// moment, keeping the cursor for finishedQuery.
		m_bcmDb = BCMDB.getInstance(this);            
        m_bcmDb.open(); 
        m_cActivity = m_bcmDb.fetchFilteredActivity_not_used(mFilter);
	}
	
    @Override
	public void finishedQuery(String msg) {
		// The filter highlight is refreshed even when no cursor came back. Otherwise the cursor is
		// handed to the activity's lifecycle management, and a fresh adapter replaces the previous
		// list adapter on each query.
		refocusFilterButton();
		if (m_cActivity == null) {
			MyLog.e(TAG, "onCreate:Unable to create a cursor for recent activies"); 
		} else {
			startManagingCursor(m_cActivity);

			// create the adapter and bind the cursor
			m_ActivityListCursorAdapter = new ActivityListCursorAdapter(this, m_cActivity);
			m_ActivityListCursorAdapter.setListView(getListView());
			setListAdapter(m_ActivityListCursorAdapter);           	
		}

	} 
}
