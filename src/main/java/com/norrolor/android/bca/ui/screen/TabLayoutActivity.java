/*
 * Hosts three tabs (recent, customers, notes), each backed by a child activity, under an action
 * bar with refresh, call, SMS and settings buttons and a buy-flow ticker driven by the stored
 * account state. onCreate builds the tabs and registers the recent child at once, while the
 * customers and notes children are looked up and registered only when showTabBorder runs for their
 * tab. Each time the window gains focus, the underline views are sized, the ticker is re-evaluated
 * and the content height is set. Between onStart and onStop a shared executor runs the periodic
 * offer refresh and the ticker text rotation. Back presses walk m_tabHistory, which onTabChanged
 * appends to and onBackPressed pops through m_backflag.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.SyncService;
import com.norrolor.android.bca.ui.component.ActivitySwitchController;
import com.norrolor.android.bca.ui.component.OptionsMenu;
import com.norrolor.android.bca.ui.component.ShowAlertDialog;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.misc.SyncConstants;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own tab-change listener and as the click listener for every action bar image and the
 * buy-now text, so onTabChanged and onClick receive all of those events.
 */
public class TabLayoutActivity extends TabActivity implements TabHost.OnTabChangeListener, View.OnClickListener {
	private static final String TAG = "TabLayoutActivity";
	
	private TabHost m_tabHost;
    private TabWidget m_tabWidget;	
    /**
     * Static and shared by all instances: onStart creates a new pool and onStop shuts it down and
     * sets it back to null, so it is null before the first start, after a stop, or when creation
     * threw.
     */
    private static ScheduledThreadPoolExecutor m_schedThreadPoolExe = null;
    private OptionsMenu m_optionsMenu;
    /**
     * Ordered tags of the tabs visited, with the current tab last; onBackPressed reads the last
     * two entries and addToTabHistory either appends or pops.
     */
    private ArrayList<String> m_tabHistory = new ArrayList<String>();
    /**
     * Set by onBackPressed just before it switches tab, so that the tab change this causes pops
     * the history instead of adding to it.
     */
    private boolean m_backflag = false;
    
    // Constant Variable
    private static int RECENT_TAB_SELECTED = 0;
    /**
     * These indices match the order in which onCreate adds the tabs (recent 0, customers 1, notes
     * 2), and refreshActivity compares getCurrentTab against them.
     */
    private static int CUSTOMERS_TAB_SELECTED = 1;
    private static int NOTES_TAB_SELECTED = 2;
	
    private static int TAB_HEIGHT = 70;
    private static int TAB_HEIGHT_2 = 90;
    
    private static int TAB_TEXT_SIZE = 11;
    
    // View
    private static View	m_vBorderRecent = null;
    /**
     * Static so the static getTabWidth can reach them; findViews overwrites them on every create,
     * and onDestroy clears them only if they still hold this instance's views.
     */
    private static View	m_vBorderCustomers = null;
    private static View	m_vBorderNotes = null;
    
    // Screen's height and width
    private static int SCREEN_HEIGHT = 0;
    /**
     * Both are filled in onCreate from the display metrics in pixels; the width picks the
     * underline top margin and the height is the base for setLayoutHeight.
     */
    private static int SCREEN_WIDTH = 0;
    
    private static int m_nPreGetOfferAccountState;
    private static int m_nPostGetOfferAccountState;
    
    private static Resources res;
    ProgressBar m_progressBar = null;
    ImageView m_ivRefresh = null;
    ImageView m_ivCall = null;
    ImageView m_ivSMS = null;
    /**
     * The recent child is set in onCreate, and the other two are set by showTabBorder the first
     * time their tab is shown; until then refreshActivity logs an error for that tab instead of
     * refreshing it.
     */
    RecentListActivity m_RecentActivity = null;
    CustomerListActivity m_CustomersActivity = null;
    NoteListActivity m_NotesActivity = null;
    ImageView m_control = null;
    
    // Constants
    private int ACTIVITY_RESULT_CREATE_CUSTOMER = 1;
    
    // Buy Flow Ticker controls
    boolean m_bBuyFlowTickerVisible = true;
    /**
     * Becomes true after the first resize in setLayoutHeight, so later calls on the same instance
     * compute a height but no longer apply it.
     */
    boolean m_bViewResized = false;
    LinearLayout m_llTrialInGrace = null;
    TextView 	 m_tvBuyNow = null;
    TextView 	 tvTrialInGrace = null;
    
    /**
     * Read from the launching intent's disable_next_activity extra; while it is false, onCreate
     * calls ActivitySwitchController.startNextActivity.
     */
    boolean m_bDisableStartNextActivity = false;
    /**
     * checkBuyFlowTicker sets this to true in its default branch and back to false for state 4;
     * onStop finishes the activity while it is true.
     */
    boolean m_bExitApp = false;
    /**
     * After showRandomText has run once, state 0 in checkBuyFlowTicker stops writing the days-left
     * message, so the rotated text stays on screen.
     */
    boolean m_bRandomTextOn = false;
    /**
     * Taken from the collectemail extra; when true, onCreate opens EmailInputActivity once and
     * clears the flag.
     */
    boolean isEmailAlert = false;
    
    // Load View    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView adds content, which is why
        // this call comes before the layout is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(MyLog.DEBUG){
        	MyLog.d(TAG, "onCreate");
        }
        // The options menu helper is built before any tab exists, because onCreateOptionsMenu and
        // onOptionsItemSelected delegate to it.
        m_optionsMenu = new OptionsMenu(this);
        setContentView(R.layout.tab_layout);
        res = getResources();
        //------------------------------------------------------------------------
        //	Safe Get an extra that indicates Activity is launched to Display Alert
        //------------------------------------------------------------------------
        Intent intent = getIntent();
        // Both booleans default to false when their extra is absent, and any exception while
        // reading them is logged without stopping onCreate.
        if(intent != null){
        	Bundle extras = intent.getExtras();
        	if(extras != null){
        		try{
        			m_bDisableStartNextActivity  = extras.getBoolean("disable_next_activity");        			
        			isEmailAlert = extras.getBoolean("collectemail");
        			try{
        				// The extra is removed from the stored intent and from the local bundle,
        				// so a later read of this intent no longer asks for the email screen.
        				getIntent().removeExtra("collectemail");
        				extras.remove("collectemail");
        			}catch(Exception ex){
        				if(MyLog.ERROR)MyLog.e(TAG, "Failed to remove extra email boolean: " + ex.toString());
        			}
        		}catch(Exception ex){
        			if(MyLog.DEBUG)MyLog.e(TAG, "StartNextActivity...");        			
        		}        		
        	}
        }
        // findViews has to run before the listeners are attached, and the null checks skip any
        // action bar image the layout does not provide.
        findViews();       
        if(m_ivRefresh != null){
        	m_ivRefresh.setOnClickListener(this);
        }
        if(m_ivCall != null){
        	m_ivCall.setOnClickListener(this);
        }
        if(m_ivSMS != null){
        	m_ivSMS.setOnClickListener(this);
        }
        if(m_control != null){
        	m_control.setOnClickListener(this);
        }        		
        
        // Get the screens height and width
        final DisplayMetrics metrics = new DisplayMetrics();
        // The values are raw pixels of the default display; getTabWidth and setLayoutHeight read
        // them through the static fields later on.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        SCREEN_HEIGHT = metrics.heightPixels;
        SCREEN_WIDTH = metrics.widthPixels;
        if(MyLog.INFO)MyLog.i(TAG, "onCreate: height="+SCREEN_HEIGHT+" | width="+SCREEN_WIDTH);
        
        m_tabWidget = getTabWidget();
        m_tabHost = getTabHost();

        // The listener is registered before any tab is added, so a tab-change callback raised
        // while tabs are being added reaches onTabChanged, which uses the border views that
        // findViews already looked up.
        if (m_tabHost != null) {
        	m_tabHost.getTabWidget().setStripEnabled(false);
            m_tabHost.setOnTabChangedListener(this);
        }

		
        View tlay;
        TabHost.TabSpec spec;
        
        // recentsphone tab
        intent = new Intent().setClass(this, RecentListActivity.class);
        tlay = getLayoutInflater().inflate(R.layout.tabcontent_recent, null);       
        // The tag "recent" is the id that the menu, border, click and back logic all compare
        // against; each tab's indicator is its own inflated layout, and its content is a child
        // activity started from the intent.
        spec  = m_tabHost.newTabSpec("recent").setIndicator(tlay).setContent(intent);         
        m_tabHost.addTab(spec);
        
        // The recent child is fetched by tag right after its tab is added, then given a reference
        // back to this activity.
        m_RecentActivity = (RecentListActivity) getLocalActivityManager().getActivity("recent");
       	m_RecentActivity.registerParentActivity(this);
        
        intent = new Intent().setClass(this, CustomerListActivity.class);
        tlay = getLayoutInflater().inflate(R.layout.tabcontent_customers, null);		                
        spec  = m_tabHost.newTabSpec("customers").setIndicator(tlay).setContent(intent);
        m_tabHost.addTab(spec);

        // notes
        intent = new Intent().setClass(this, NoteListActivity.class);
        tlay = getLayoutInflater().inflate(R.layout.tabcontent_notes, null);		                
        spec  = m_tabHost.newTabSpec("notes").setIndicator(tlay).setContent(intent);
        m_tabHost.addTab(spec);

        // Index 0 selects the recent tab, matching the order in which the tabs were added.
        m_tabHost.setCurrentTab(RECENT_TAB_SELECTED);

        setTabHeight(m_tabWidget);		// Set the tab height manually
        setTabColor(m_tabHost);			// Set the color manually to the tab selector
                
        // The launching intent can suppress this hand-off by setting disable_next_activity.
        if (!m_bDisableStartNextActivity) {
        	ActivitySwitchController.startNextActivity(this, 4);
        } 
        // The email collection screen starts after the tabs are built, so it opens on top of this
        // activity.
        if(isEmailAlert){
        	isEmailAlert = false;
        	if(MyLog.DEBUG)MyLog.d(TAG,"Email collection screen to be shown");
        	Intent itt = new Intent(this, EmailInputActivity.class);
        	startActivity(itt);
        }
        
        // The WhatsNew object is built with this activity and not kept.
        new WhatsNew(this);
    }
    
    /**
     * Find and view the views
     */
    private void findViews() {
    	// These writes replace static fields, so a newer instance takes over the border views that
    	// the earlier instance set.
    	m_vBorderRecent = (View) findViewById(R.id.border_recent);		// Recent borderline
    	m_vBorderCustomers = (View) findViewById(R.id.border_customers);// Customer borderline
    	m_vBorderNotes = (View) findViewById(R.id.border_notes);		// Notes borderline
    	
    	m_progressBar = (ProgressBar) findViewById(R.id.progress_spinner);
    	
    	// Action bar images
    	m_ivRefresh = (ImageView) findViewById(R.id.act_bar_refresh);
    	m_ivCall = (ImageView) findViewById(R.id.act_bar_call);
    	m_ivSMS = (ImageView) findViewById(R.id.act_bar_sms);
    	m_control = (ImageView) findViewById(R.id.act_bar_settings);
    	
    	// Trial in Grace Period Linear Layout Container and TextView
    	m_llTrialInGrace = (LinearLayout) findViewById(R.id.ll_trial_in_grace);
    	// The buy-now text gets its click listener here instead of in onCreate; onClick handles it
    	// by view id like the action bar images.
    	m_tvBuyNow = (TextView) findViewById(R.id.id_tv_account_info_buy_now);    	
    	if(m_tvBuyNow != null){
    		m_tvBuyNow.setOnClickListener(this);	
    	}    		
    	
    	tvTrialInGrace = (TextView) findViewById(R.id.trial_in_grace_period);
    }
    
    /**
     * Sets the Height of the tabs with minimal code
     */
    private static void setTabHeight(TabWidget tabWidget){
    	final int tabChildrenCount = tabWidget.getChildCount();
    	for (int i = 0; i < tabChildrenCount; i++) 
        {
    		final View currentTab = tabWidget.getChildAt(i);
        }
    	
    	// resize layout to wrap its content
    	tabWidget.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        // Changing the existing params object does not lay the view out again by itself, so
        // requestLayout is needed for the WRAP_CONTENT height to take effect.
        tabWidget.requestLayout();	
    }
    
    /**
     * Get the tab width and display it into the tab bottom border
     * @param tabWidget
     */
    private static void getTabWidth(TabWidget tabWidget){
    	// Child widths are only known after layout, which is why onWindowFocusChanged calls this.
    	// Every pass rewrites all three underline views, so the last tab's width sets the final
    	// sizes. For example, with 240 px tabs on a 720 px wide screen, the recent underline sits
    	// at left 0, customers at 240 and notes at 480, each 240 by 5 px with a top margin of 5.
    	final int tabChildrenCount = tabWidget.getChildCount();
    	for (int i = 0; i < tabChildrenCount; i++) {
    		final View currentTab = tabWidget.getChildAt(i);
      
    		// Get the tab width
    		int iTabWidth = 0;
    		iTabWidth += currentTab.getWidth();
    		if (MyLog.INFO) MyLog.i(TAG, "getTabWidth: tab [" + i + "] width=" + iTabWidth);       
    		//
    		int iLeftMargin = 0;
    		// Screens narrower than 720 px get a 3 px gap above the underline, and wider ones get
    		// 5 px.
    		int iTopMargin = SCREEN_WIDTH < 720 ? 3 : 5;
    		int iRightMargin = 0;
    		int iBottomMargin = 0;
    		
        	// -----------------------------------------------------------------------------------
    		// Get the tab bottom border for recent, customers and notes and display it to the screen
    		// -----------------------------------------------------------------------------------
        	if(m_vBorderRecent != null){
        		// New RelativeLayout params with the tab width and a height of 5 px replace
        		// whatever the layout XML set, and the margins are applied to them next.
        		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(iTabWidth, 5);        		
        		m_vBorderRecent.setLayoutParams(layoutParams);
        		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)m_vBorderRecent.getLayoutParams();
        		params.setMargins(iLeftMargin, iTopMargin, iRightMargin, iBottomMargin);
        		m_vBorderRecent.setLayoutParams(params);
        		m_vBorderCustomers.setVisibility(View.VISIBLE);
        	}
        	if(m_vBorderCustomers != null){
        		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(iTabWidth,5);
        		m_vBorderCustomers.setLayoutParams(layoutParams);
        		// The customers underline is shifted by one tab width, and the notes underline by
        		// two, which assumes every tab is as wide as the one measured in this pass.
        		iLeftMargin = iTabWidth;
        		if(MyLog.DEBUG)MyLog.d(TAG,"Customers Tab border: "+iLeftMargin);
        		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)m_vBorderCustomers.getLayoutParams();
        		params.setMargins(iLeftMargin,iTopMargin,iRightMargin, iBottomMargin);
        		m_vBorderCustomers.setLayoutParams(params);
        		// The customers and notes underlines end up hidden here; showTabBorder then shows
        		// the one for the current tab.
        		m_vBorderCustomers.setVisibility(View.GONE);
        	}
        	if(m_vBorderNotes != null){
        		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(iTabWidth, 5);
        		m_vBorderNotes.setLayoutParams(layoutParams);
        		iLeftMargin = iTabWidth * 2;
        		if(MyLog.DEBUG)MyLog.d(TAG,"Notes Tab border: "+iLeftMargin);
        		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)m_vBorderNotes.getLayoutParams();        		
        		params.setMargins(iLeftMargin,iTopMargin,iRightMargin, iBottomMargin);
        		m_vBorderNotes.setLayoutParams(params);
        		m_vBorderNotes.setVisibility(View.GONE);
        	}       	        	
        }
    }
    
    /**
     * Sets the color of the tabs with minimal code
     */
    private static void setTabColor(TabHost tabhost){
        // Every tab indicator gets the same tab_selected drawable as its background, whether or
        // not it is the current tab.
        for(int i=0;i<tabhost.getTabWidget().getChildCount();i++)
        {
        	tabhost.getTabWidget().getChildAt(i).setBackgroundDrawable(tabhost.getResources().getDrawable(R.drawable.tab_selected));
        }
    }
    
    /**
     * The work is chosen by the current tab index, and each branch needs that tab's child
     * reference to be set. Recent shows the spinner, starts an activities fetch through
     * SyncService and then fetches offers. Customers starts a contacts fetch without the spinner.
     * Notes shows the spinner and asks the notes child to reload its list directly.
     */
    private void refreshActivity(){
    	if(MyLog.DEBUG)MyLog.d(TAG,"refreshActivity:");
    	
    	if (m_tabHost.getCurrentTab() == RECENT_TAB_SELECTED) {
    		if(m_RecentActivity != null){
    			if(MyLog.INFO)MyLog.i(TAG,"Refreshing Recent Activity Tab");
    			// showProgressBar swaps the refresh icon for the spinner, and hideProgressBar is
    			// the public method that swaps them back.
    			showProgressBar();
    			// All activity refresh for this tab now handled via SyncService, so just call it
 			   	// Refresh activities
 			  SyncService.startSyncService(this, SyncConstants.SyncOperation.FETCH, SyncConstants.SyncElement.ACTIVITIES, "TabLayoutAct:RecentTab");
 			  //---------------------------------------------------------
 			  //	Get Offers asynch, after the start of SyncService
 			  //---------------------------------------------------------
 			  new FetchGetOffersTask().execute();
    		}else{
    			if(MyLog.ERROR) MyLog.e(TAG,"Failed to refresh Recent Activity!");
    		}
    	} else if (m_tabHost.getCurrentTab() == CUSTOMERS_TAB_SELECTED) {
    		if(MyLog.INFO)MyLog.i(TAG, "Refreshing Customer Tab");
    		// m_CustomersActivity stays null until the customers tab has been shown once through
    		// showTabBorder.
    		if(m_CustomersActivity != null){
    			if(MyLog.INFO)MyLog.i(TAG,"Refreshing Customers Activity Tab");
    			SyncService.startSyncService(this, SyncConstants.SyncOperation.FETCH, SyncConstants.SyncElement.CONTACTS, "TabLayoutAct:CustTab");
	    	}else{
	    		if(MyLog.ERROR) MyLog.e(TAG,"Failed to refresh Customers Activity!");
	    	}
    	} else if (m_tabHost.getCurrentTab() == NOTES_TAB_SELECTED) {
    		// Unlike the other tabs, notes are reloaded through the child activity itself instead
    		// of SyncService.
    		if (m_NotesActivity != null) {
    			if (MyLog.INFO) MyLog.i(TAG,"Refreshing Notes Activity Tab");
        		showProgressBar();
        		m_NotesActivity.fetchNoteList();
	    	} else {
	    		if(MyLog.ERROR) MyLog.e(TAG,"Failed to refresh Notes Activity!");
	    	}
    	}
    }
  
    
    /**
     * Display the menu options into the tab activity
	 * The menu options is based on which tab activity we are
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
    	// The menu key follows the current tab tag, and the recent tab uses the generic "tabs"
    	// key.
    	if (m_tabHost.getCurrentTabTag().equals("customers")) {
        	return m_optionsMenu.onCreateOptionsMenu(menu, "customers");
    	}else if (m_tabHost.getCurrentTabTag().equals("notes")) {
        	return m_optionsMenu.onCreateOptionsMenu(menu, "notes");
    	}else {
    		return m_optionsMenu.onCreateOptionsMenu(menu, "tabs");
    	}
    }
    
    /**
     * Menu listener 
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	if (MyLog.DEBUG) MyLog.d(TAG, "onOptionsItemSelected: " + item.getItemId());
    	// Items 2 and 3 are handled here first, but every item, these two included, is still
    	// passed to m_optionsMenu and its result is returned.
    	if (item.getItemId() == 2){
    		// Refresh
    		refreshActivity();
    	}else if (item.getItemId() == 3){
    		// New
    		if (m_tabHost.getCurrentTabTag().equals("customers")) {
    			// Go to create customer activity screen
    			if(MyLog.DEBUG)MyLog.d(TAG,"Create New Customer...");
    			
    			if (MyLog.DEBUG) MyLog.d(TAG,"create new customer: starting activity for result");
    			Intent i = new Intent(this, CustomerEditActivity.class);
    			// Request code 1 comes back in onActivityResult, which checks the created extra.
    			startActivityForResult(i, ACTIVITY_RESULT_CREATE_CUSTOMER);
	    	}else if (m_tabHost.getCurrentTabTag().equals("notes")) {
    			// Go to create new note activity
    			if (MyLog.DEBUG) MyLog.d(TAG,"Create New Note...");
    			Intent i = new Intent(this, NewNoteActivity.class);
    			// The new note screen is opened with its auto-close timer off and in create mode.
    			i.putExtra("autoclosetimer", false);
    			i.putExtra("createnewnote", true);
    			startActivity(i);
	    	}
    	}
    	return m_optionsMenu.onOptionsItemSelected(item);
    }

    /**
     * Whenever the tab change, we change the color of the bottom border line
     */
	@Override
	public void onTabChanged(String tabId) {		
		// History is recorded first; then all three underlines are hidden before showTabBorder
		// reveals one, so only the new tab's underline ends up visible.
		addToTabHistory(tabId);		// hold all tabid that are clicked to avoid jumping page
		resetTabBottomBorder();		// Reset all the button border
		showTabBorder();			// change color or border and display it
	}
    
	
	/**
	 * Periodically shows a random buy flow ticker text and starts a full sync
	 */
	private class RefreshBuyFlowTickerTextThread implements Runnable
	{
		/**
		 * Runs on an executor thread. It posts showRandomText through mHandler so the TextView is
		 * changed on the handler's thread, then starts a full sync from the executor thread.
		 * Exceptions are caught because a ScheduledThreadPoolExecutor stops repeating a task after
		 * it throws.
		 */
		private static final String TAG = "MLA:RefByflowTickTxtThr";
		
		public RefreshBuyFlowTickerTextThread() {
		}
		
		public void run() {
			try{				
				// The 500 ms delay only defers the text change; the full sync call that follows
				// does not wait for it.
				mHandler.postDelayed(mWaitRunnableRefreshBuyFlowTicker, 500);
				BcmSyncUtils.startFullSync(TabLayoutActivity.this, "TabLayoutAct:Refresh");
			}catch(Exception ex){
				if (MyLog.DEBUG) MyLog.d(TAG, "RefreshBuyFlowTickerTextThread:run failed exception:" + ex);			
			}
		}
	}
	
    /**
     * Created while the activity object is constructed, which happens on the main thread, so
     * runnables posted to it run on that thread's looper.
     */
    private Handler mHandler = new Handler();
	/**
	 * Posted from RefreshBuyFlowTickerTextThread so that showRandomText touches its views only on
	 * the handler's thread.
	 */
	private Runnable mWaitRunnableRefreshBuyFlowTicker = new Runnable()
    {	
		@Override
		public void run() {
			showRandomText();
		}
    };

	/**
	 * Periodically refreshes the offers
	 */
	private class RefreshThread implements Runnable
	{
		private static final String TAG = "MLA:RefThr";
		boolean m_bRecentMsgListOnly = false;		
		boolean m_bTriggerFacebookUpdate = true;
		
		public RefreshThread(boolean bRecentMsgListOnly, boolean bTriggerFacebookUpdate) {
			if(MyLog.INFO) MyLog.i(TAG, "construct recentOnly="+bRecentMsgListOnly+
					" fbup="+bTriggerFacebookUpdate);
		}
		
		/**
		 * Runs on the executor every 30 minutes and lets refreshOffers decide whether a fetch is
		 * due; exceptions are caught so the fixed-delay schedule keeps repeating.
		 */
		public void run() {
			try{
				refreshOffers("RefreshThread");
			}catch(Exception ex){
				if (MyLog.DEBUG) MyLog.d(TAG, "RefreshThread:run failed exception:" + ex);			
			}
		}
	};

    /**
     * Show the tab border or button of the clicked button
     */
    public void showTabBorder(){
    	// Called from onTabChanged and onWindowFocusChanged. For customers and notes, the child
    	// activity is looked up and registered again each time; a failed lookup or cast is logged,
    	// and the underline is still shown.
    	if (MyLog.DEBUG) MyLog.d(TAG,"showTabBorder()");
    	    	
    	if (m_tabHost.getCurrentTabTag().equals("recent")){
    		if(MyLog.INFO) MyLog.i(TAG,"onTabChanged: current tab is recent");
    		m_vBorderRecent.setVisibility(View.VISIBLE);
    	} else if (m_tabHost.getCurrentTabTag().equals("customers")) {
            try {
			    // If the child has not been started, the lookup yields null, and the registration
			    // call throws into the catch below.
			    m_CustomersActivity = (CustomerListActivity) getLocalActivityManager().getActivity("customers");
			    m_CustomersActivity.registerParentActivity(this);
			    if(MyLog.INFO) MyLog.i(TAG,"CustomerListActivity registered as a parent activity");
		    }catch(Exception ex){
		    	if(MyLog.ERROR) MyLog.e(TAG,"Failed to register CustomerListActivity as a parent activity");
		    }
    		m_vBorderCustomers.setVisibility(View.VISIBLE);
    	} 
    	else if (m_tabHost.getCurrentTabTag().equals("notes")) {
    		try {
			    m_NotesActivity = (NoteListActivity) getLocalActivityManager().getActivity("notes");
			    m_NotesActivity.registerParentActivity(this);
			    if(MyLog.INFO) MyLog.i(TAG,"Notes Activity registered as a parent activity");
		    }catch(Exception ex){
		    	if(MyLog.ERROR) MyLog.e(TAG, "Failed to register Notes Activity as a parent activity");
		    }
    		m_vBorderNotes.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Reset all the tab border to gone
     */
    public void resetTabBottomBorder(){    	    	
    	// Needs all three static border views to be set; all are hidden so the caller can then
    	// show only the current tab's one.
    	m_vBorderRecent.setVisibility(View.GONE);
    	m_vBorderCustomers.setVisibility(View.GONE);
    	m_vBorderNotes.setVisibility(View.GONE);    	
    }
    
    /**
     * Display the progress bar and hide the refresh icon
     */
    public void showProgressBar(){
    	if (MyLog.DEBUG) MyLog.d(TAG,"showProgressBar()");
    	// Needs both views found by findViews; the refresh icon is hidden while the spinner is
    	// visible, so it cannot be tapped again during that time.
    	m_progressBar.setVisibility(View.VISIBLE);
		m_ivRefresh.setVisibility(View.GONE);
    }
    
    /**
     * Hide the progress bar and show the refresh icon
     */
    public void hideProgressBar(){
    	if (MyLog.DEBUG) MyLog.d(TAG,"hideProgressBar()");
    	m_progressBar.setVisibility(View.GONE);
    	m_ivRefresh.setVisibility(View.VISIBLE);
    }
    
    @Override
	public void onClick(View v) {
		// The tab checks below only log which tab is current, and the click is dispatched by view
		// id further down.
		if(MyLog.DEBUG)MyLog.d(TAG,"onClick:");
		
		// Debugging purpose only
		if (m_tabHost.getCurrentTabTag().equals("recent")){
    		if(MyLog.INFO) MyLog.i(TAG,"onTabChanged: current tab is RECENT");
    	} else if (m_tabHost.getCurrentTabTag().equals("customers")) {
    		if(MyLog.INFO)MyLog.i(TAG, "onTabChanged: current tab is CUSTOMERS");
    	} else if (m_tabHost.getCurrentTabTag().equals("notes")) {
    		if(MyLog.INFO) MyLog.i(TAG,"onTabChanged: current tab is NOTES");
    	}
    	
    	// The on-hold state is read once per click, and only the call and SMS branches use it, to
    	// show a dialog instead of opening their screen.
    	boolean bIsAcctOnHold = BCAUtils.isAccountStateOnHold();
		// Refresh event...
		switch (v.getId()) {
			case R.id.act_bar_refresh:
			{
				if(MyLog.DEBUG)MyLog.d(TAG,"refresh button pressed | Current tab is:"+m_tabHost.getCurrentTab());
				refreshActivity();				
			}break;
			// Go to dialer screen
			case R.id.act_bar_call:
			{
				if(MyLog.DEBUG)MyLog.d(TAG,"call button pressed");
				// When the account is on hold, the alert replaces the dialer screen; otherwise
				// DialerActivity opens with no extras.
				if (bIsAcctOnHold){
					showAlertDialog();
				} else {
					Intent intentDial = new Intent(this,DialerActivity.class);
					startActivity(intentDial);
				}
				return;
			}
			// Go to sms activity
			case R.id.act_bar_sms:
			{
				if(MyLog.DEBUG)MyLog.d(TAG,"sms button pressed");
				if (bIsAcctOnHold){
					showAlertDialog();
				} else {
					Intent i = new Intent(this, SmsThreadListActivity.class);							
					i.putExtra("newsmsconv", true);
					startActivity(i);
				}
				return;
			}
			// Go to settings page
			case R.id.act_bar_settings:
			{	
				Intent intentSett = new  Intent().setClass(this, SettingsTabLayoutActivity.class);
				startActivity(intentSett);            	
            	// Finishing after starting the settings screen removes this activity from the back
            	// stack, so backing out of settings does not return here.
            	finish();
            	return;
			}
			case R.id.id_tv_account_info_buy_now:
			{
				// Go to account info activity
				int iAccountState = BCAPreference.getIntPref(this, "intAccountstate");
				Intent intent = null;
				// State 7 opens WebViewActivity and keeps this activity. Any other state opens
				// UpgradeIntroActivity with num_select_mode false and the stored number, and
				// finishes this activity.
				if (iAccountState == 7)
				{
					// Subscription in jeopardy: start the full web version of subscription purchase
	    			intent = new Intent().setClass(this, WebViewActivity.class);
	    			
				} else {
					intent = new Intent().setClass(this, UpgradeIntroActivity.class);
					intent.putExtra("num_select_mode", false);
					intent.putExtra("num_select_number", BCAPreference.getAANUM(this));
				}
				startActivity(intent);
				if (iAccountState != 7)
				{
					finish();
				}
				return;
			}
		}		
	}
    
    private void showAlertDialog(){
		new ShowAlertDialog(this, getResources().getString(R.string.account_state_on_hold_dial));
	}
    
    /**
     * For example, with history [recent, customers, notes], a back press sets m_backflag and
     * switches to customers. The resulting callback finds "customers" second to last, drops
     * "notes" and clears the flag, leaving [recent, customers]. An ordinary tab switch just
     * appends.
     */
    private void addToTabHistory(String tag){
    	if(m_tabHistory != null){
    		// All three conditions must hold to pop; otherwise the tag is added, even when it
    		// equals the last entry.
    		if (m_tabHistory.size() > 1 && m_tabHistory.get(m_tabHistory.size() - 2).equals(tag) && m_backflag) {
    			m_tabHistory.remove(m_tabHistory.size() - 1);
    			m_backflag = false;
    		}else{
    			m_tabHistory.add(tag);
    		}
    	}
    }
    
    // Capture event when the android back key is press
    @Override
    public void onBackPressed() {
    	// Replaces the default back handling, because super is never called: it steps back one
    	// tab, or finishes when there is one entry or fewer or when the current tab is recent.
    	if(m_tabHistory != null){
    		if(m_tabHistory.size() > 1) {
	    		String lasttab = m_tabHistory.get(m_tabHistory.size()-1);
	            String newtab = m_tabHistory.get(m_tabHistory.size()-2);
	            m_backflag = true;
	
	            // close the app if we are in the first tab
	            if (MyUtils.isEqual(lasttab, "recent")) {
					// Leaving from the recent tab closes the activity even if earlier tabs are
					// still in the history.
					finish();
	            }else {
					m_tabHost.setCurrentTabByTag(newtab);
				}
    		}else{
    			finish();
    		}
    	}
    }
    
    /**
     * Runs through mHandler after the ticker thread posts it, and needs tvTrialInGrace to be set.
     */
    public void showRandomText(){
    	List<String> list = new ArrayList<String>();
    	
    	list.add(getString(R.string.buyflow_trial_active_0));
    	list.add(getString(R.string.buyflow_trial_active_1));
    	list.add(getString(R.string.buyflow_trial_active_2));


		Random random = new Random();
		int listSize = list.size();
		// nextInt(3) returns 0, 1 or 2 with equal chance, so each of the three trial strings can
		// be picked on any run.
		String sRandomText = list.get(random.nextInt(listSize));
		tvTrialInGrace.setText(sRandomText);
		m_bRandomTextOn = true;    	
    }
    
    /**
     * Check for Buy Flow Ticker on the notification bar
     */
    public void checkBuyFlowTicker(){		
		// The account state is refreshed into preferences before it is read, and 11 is used when
		// the preference is absent. Each branch sets m_bBuyFlowTickerVisible, which
		// setLayoutHeight then reads to decide whether to subtract the ticker's height.
		int iDaysLeft = BCAPreference.getEstimatedDaysLeft(this);
		BCAPreference.setAccountState(this);
		// onFetchGetOffersTask's success path and onWindowFocusChanged both call this, so the
		// ticker follows the stored state after each successful offer fetch and each focus gain.
		int iAccountState = BCAPreference.getIntPref(this, "intAccountstate", 11);
		
		switch(iAccountState)
		{
			// trial active
			case 0: {
				if(MyLog.INFO)MyLog.i(TAG,"ACCOUNT STATE: TRIAL ACTIVE");
				m_bBuyFlowTickerVisible = true;				// set the Buy Flow Ticker to visible	
				m_llTrialInGrace.setVisibility(View.VISIBLE);
				m_tvBuyNow.setText(getString(R.string.service_textview_button_buy));
				// For example, with 5 estimated days left this shows "Your free trial will expire
				// in 5 days..." until showRandomText has taken over the text.
				if(tvTrialInGrace != null && !m_bRandomTextOn){
					tvTrialInGrace.setText("Your free trial will expire in "+iDaysLeft+" days. It's easy to sign up, no contracts ever");
				}					
            } break;
			
			// trial in grace period
			case 1: {
            	if(MyLog.INFO) MyLog.i(TAG,"ACCOUNT STATE: TRIAL IN GRACE PERIOD");
            	m_bBuyFlowTickerVisible = true;				// set buy flow ticker to visible
            	m_llTrialInGrace.setVisibility(View.VISIBLE);
            	m_tvBuyNow.setText(getString(R.string.service_textview_button_buy));				
            	if(tvTrialInGrace != null){
            		m_llTrialInGrace.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_red_gradient));
    				tvTrialInGrace.setTextColor(getResources().getColor(R.color.bg_white));		// set the color to white.
    				tvTrialInGrace.setText(MyUtils.STR("Your free trial is expiring tomorrow. Sign up now to get full service."));
    			}
            } break;
			
			// trial canceled or expired
			case 2:
			case 3: {
				if(MyLog.INFO) MyLog.i(TAG,"ACCOUNT STATE TRIAL CANCELED||EXPIRED");
				m_bBuyFlowTickerVisible = true;				// Set Buy flow ticker to visibled
				// Set color to RED
				m_llTrialInGrace.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_red_gradient));
				tvTrialInGrace.setTextColor(getResources().getColor(R.color.bg_white));
				m_llTrialInGrace.setVisibility(View.VISIBLE);
				m_tvBuyNow.setText(getString(R.string.service_textview_button_upgrade));
				if(tvTrialInGrace != null){
					tvTrialInGrace.setText(getString(R.string.buyflow_trial_canceled_ticker));
				}
            } break;
            
			// active
			case 4: {
				if(MyLog.INFO)MyLog.i(TAG,"ACCOUNT STATE: IN ACTIVE...Setting Trial Ticker to GONE");
				m_bBuyFlowTickerVisible = false;			// do not display the buy flow ticker				
				m_llTrialInGrace.setVisibility(View.GONE);
				// Clearing the exit flag here lets a later state-4 check undo an earlier
				// default-branch result before onStop acts on it.
				m_bExitApp = false;
            } break;
            
            // trial unlimited
            case 11: {
            	if(MyLog.INFO) MyLog.i(TAG,"ACCOUNT STATE: TRIAL UNLIMITED");
            	m_bBuyFlowTickerVisible = true;				// set the buy flow ticker visible
            	m_llTrialInGrace.setVisibility(View.GONE);
            	m_tvBuyNow.setText(getString(R.string.service_textview_button_upgrade));
            	if(tvTrialInGrace != null){
                    tvTrialInGrace.setText("Your free trial will expire in "+iDaysLeft+" days. It's easy to sign up, no contracts ever");
            	}
            } break;
           
            // subscription in jeopardy
            case 7: {
            	if(MyLog.INFO) MyLog.i(TAG,"ACCOUNT STATE: SUBSCRIPTION IN JEOPARDY");
            	m_bBuyFlowTickerVisible = true;				// set the buy flow ticker visible
            	m_llTrialInGrace.setVisibility(View.VISIBLE);
            	m_tvBuyNow.setText(getString(R.string.service_textview_button_account_info));				
            	if(tvTrialInGrace != null){
					m_llTrialInGrace.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_red_gradient));
					tvTrialInGrace.setTextColor(getResources().getColor(R.color.bg_white));
					tvTrialInGrace.setText(getString(R.string.buyflow_subscription_injeopardy));
				}
            } break;
            
            // subscription canceled or expired
            case 5:
            case 8:{
            	if(MyLog.INFO) MyLog.i(TAG,"ACCOUNT_STATE_SUBSCRIPTION_CANCELED");
            	m_bBuyFlowTickerVisible = true;				// trigger buy flow ticker
        		// Set Color to Color_Red.........
            	m_llTrialInGrace.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_red_gradient));
            	tvTrialInGrace.setTextColor(getResources().getColor(R.color.bg_white));
        		m_llTrialInGrace.setVisibility(View.VISIBLE);
        		m_tvBuyNow.setText(getString(R.string.service_textview_button_upgrade));
        		if(tvTrialInGrace != null){
					tvTrialInGrace.setText(getString(R.string.buyflow_subscription_expired_double_jeopardy));
				}
    		} break;
            
			default:
			{
				if (MyLog.INFO) MyLog.i(TAG, "ACCOUNT STATE: IN DEFAULT...Setting Trial Ticker to GONE");
				// Any state without its own case hides the ticker and marks the activity to finish
				// at its next onStop.
				m_bBuyFlowTickerVisible = false;
      			m_llTrialInGrace.setVisibility(View.GONE);
      			m_bExitApp = true;
			} break;
		}        	
	}
    
    /**
     * Set the height of the application, display all the controls within the phone screen
     */
    public void setLayoutHeight(){
    	// The work is delayed 500 ms so the measured heights of the action bar and ticker are
    	// available. For example, with a screen 1280 px high, a 96 px action bar and a visible 60
    	// px ticker, the content gets 1280 - (96 + 60 + 35) = 1089 px, or 1184 px when the ticker
    	// flag is off.
    	if(MyLog.DEBUG)MyLog.d(TAG, "setLayoutHeight(): setting layout height");
    	Handler mHandler = new Handler();
    	final int duration = 500;
    	
    	// The runnable goes through a handler made on the calling thread; its callers here,
    	// onWindowFocusChanged and onPostExecute, both run on the main thread.
    	mHandler.postDelayed(new Runnable() {
            public void run() {
            	// Check if the buy flow is visible, if it is not visible, the default value will be 0
            	int iTrialInGraceHeight = 0;
            	if(m_bBuyFlowTickerVisible == true)
            		iTrialInGraceHeight = m_llTrialInGrace.getMeasuredHeight();
                RelativeLayout rlActionBar = (RelativeLayout) findViewById(R.id.actionbar);        		
        		int iActBarHeight = rlActionBar.getMeasuredHeight();                        
        		
        		RelativeLayout m_lvLayouView = (RelativeLayout) findViewById(R.id.tabhost_layout);
            	// Set the desired height of the layout. If the trial buy flow ticker is visible then
            	// its height and an extra 35 pixels are subtracted as well.
            	int LAYOUT_VIEW_HEIGHT = 0;
            	// The 35 px is subtracted only in the ticker-visible branch.
            	if(m_bBuyFlowTickerVisible == true)
            		LAYOUT_VIEW_HEIGHT = SCREEN_HEIGHT - (iActBarHeight + iTrialInGraceHeight + 35); 
            	else
            		LAYOUT_VIEW_HEIGHT = SCREEN_HEIGHT - iActBarHeight;
            	
                // Modify the left, top, right and bottom as desired.
                int iLeftMargin = 0;
                int iTopMargin = 0;
                int iRightMargin = 0;
                int iBottomMargin = 0;
         		
         		// Only the first run on an instance applies the height, with zero margins, so a
         		// later change in ticker visibility does not resize the layout again.
         		if (!m_bViewResized){
         			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m_lvLayouView.getLayoutParams();
         			
         			params.setMargins(iLeftMargin, iTopMargin, iRightMargin, iBottomMargin);
         			params.height = LAYOUT_VIEW_HEIGHT;
         			
         			m_lvLayouView.setLayoutParams(params);
         			m_bViewResized = true;
         		}           		
            }
    	},duration);
    }
    
	/**
	 * Fetches the offers in the background and updates the buy flow ticker
	 */
	public class FetchGetOffersTask extends AsyncTask<Void,Void,Boolean> 
	{
		/**
		 * doInBackground fetches offers on a worker thread, and onPostExecute runs on the main
		 * thread to update the ticker and layout. The result also sets the gofrd delay that
		 * refreshOffers checks.
		 */
		@Override
		protected void onPreExecute() {
			if (MyLog.DEBUG) MyLog.d(TAG,"FetchGetOffersTask onPreExecute....");
		}
		
		@Override
		protected void onPostExecute(Boolean bResult) {
			if (MyLog.DEBUG) MyLog.d(TAG,"FetchGetOffersTask onPostExecute result:" + bResult);
			//---------------------------------------------------------
			//	Check and change the buy flow state
			//---------------------------------------------------------
	    	if(bResult){
	    		m_nPostGetOfferAccountState = BCAPreference.getIntPref(TabLayoutActivity.this, "intAccountstate");
	    		checkBuyFlowTicker();
	    		setLayoutHeight();
	    		// After a successful fetch, gofrd goes back to 0, so only the 12-hour rule in
	    		// refreshOffers triggers the next fetch.
	    		BCAPreference.setLongPref(TabLayoutActivity.this, "gofrd", 0);
	    	}else{
	    		//-------------------------------------------------------------------
	    		// Get Offers failed! try after next loop time....
	    		//-------------------------------------------------------------------
	    		long gofrd = 1;	/* may be already at zero !, just give sufficient time for operation to complete */
	    		// A 1 ms delay means the next refreshOffers call fetches as soon as more than 1 ms
	    		// has passed since the stored timestamp, which in practice is the next periodic
	    		// run.
	    		BCAPreference.setLongPref(TabLayoutActivity.this, "gofrd", gofrd);	    		
	    	}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (MyLog.DEBUG) MyLog.d(TAG,"FetchGetOffersTask: gettingOffers in background....");
			// The call is made with the activity as context and its boolean is returned unchanged
			// as the task result.
			boolean bResult = BcmSyncUtils.fetchOffers_NO_UI(TabLayoutActivity.this);
			return bResult;
		}		
	}
	
	/**
	 * Fetches the offers if the forced refresh delay or the minimal interval has passed
	 * @param sTag
	 */
	public void refreshOffers(String sTag){
		// A fetch starts when a forced delay is set and exceeded, or when more than 12 hours have
		// passed since getofferstimestamp.
		long lCurrentTime = System.currentTimeMillis();
    	long lGetOffersLastTime  = BCAPreference.getLongPref(this, "getofferstimestamp");
    	long lForceRefreshDelay = BCAPreference.getLongPref(this, "gofrd");
    	long lDeltaTime = lCurrentTime - lGetOffersLastTime;
    	long min_interval = 12L * 60 * 60 * 1000;	// 12 hours
    	if(MyLog.INFO) MyLog.i(TAG, MyUtils.STR(sTag)+"Offer lForceRefreshDelay="+lForceRefreshDelay+" lDeltaTime="+lDeltaTime+
    			" min_interval="+min_interval);
    	// && binds tighter than ||. For example, gofrd 1 with the last fetch 10 minutes ago
    	// fetches, because 600000 > 1. With gofrd 0, a last fetch 5 hours ago does not fetch, and
    	// one 13 hours ago does.
    	if(lForceRefreshDelay > 0 && lDeltaTime > lForceRefreshDelay ||
    			lDeltaTime > min_interval){
    		if(MyLog.DEBUG)MyLog.d(TAG, MyUtils.STR(sTag)+"GET OFFERS NOW: fDeltaTime="+lDeltaTime);
    		new FetchGetOffersTask().execute();
    	}else{
    		// do not sync
    		if(MyLog.DEBUG)MyLog.i(TAG, MyUtils.STR(sTag)+"NO NEED TO GET OFFERS: fDeltaTime="+lDeltaTime);
    	}	
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		boolean bNeedRefresh = BCAPreference.getNeedRefresh(this);
        
	    if(MyLog.INFO) MyLog.i(TAG, "onResume:needRefresh="+bNeedRefresh);
	    	        	        
		  // Each onStart builds a new two-thread pool in the static field, and the matching onStop
		  // shuts it down.
		  int nCorePoolSize = 2;
		  try{
			  m_schedThreadPoolExe = new ScheduledThreadPoolExecutor(nCorePoolSize);
		  }catch(Exception ex){
			  m_schedThreadPoolExe = null;
		  }
		  
		  	// All delays are in seconds: offers are first checked after 1800 s and then every 1800
		  	// s, and the ticker text first rotates after 120 s and then every 120 s. Fixed delay
		  	// counts from the end of one run to the start of the next.
		  	int nInitialDelay = 30 * 60;	// first only after X min...
		  	int nInitialDelay2 = 2 * 60;	// first only after X min...
		  	int nDelayBetweenRuns = 30 * 60;	// offers refresh every 30 min
		  	int nDelayBetweenRuns2 = 2 * 60;	// ticker text refresh every 2 min
		  	if(bNeedRefresh){
		  		nInitialDelay = 30 * 60;
		  	}
		  	boolean bRecentMsgListOnly = false;
		  	boolean bTriggerFacebookUpdate = true;

		  	if(m_schedThreadPoolExe != null){
				// The flags are passed to the RefreshThread constructor, which logs them.
				m_schedThreadPoolExe.scheduleWithFixedDelay(
						new RefreshThread(bRecentMsgListOnly, bTriggerFacebookUpdate), 
						nInitialDelay, nDelayBetweenRuns, TimeUnit.SECONDS);
			
            	// Rotate the buy flow ticker text while the account is a free trial
            	int iAccountState = BCAPreference.getIntPref(this, "intAccountstate");
            	// The state is read only here, so ticker rotation is added or left out for the
            	// whole start-to-stop period, whatever state changes occur during it.
            	if (iAccountState == 0 
            		|| iAccountState == 11)
            	{
            		m_schedThreadPoolExe.scheduleWithFixedDelay(
            				new RefreshBuyFlowTickerTextThread(),
            				nInitialDelay2, nDelayBetweenRuns2, TimeUnit.SECONDS);
            	}
		  	}
	}
	
	 @Override
     protected void onStop(){
         super.onStop();         
		  if(m_schedThreadPoolExe != null){
			  // With the executor's default policy, periodic tasks are cancelled on shutdown, so
			  // neither the offer refresh nor the ticker rotation fires after onStop.
			  m_schedThreadPoolExe.shutdown();
			  m_schedThreadPoolExe = null;
		  }
              
         // The flag comes from the last checkBuyFlowTicker run, which sets it for account states
         // that have no case of their own.
         if (m_bExitApp == true) {
             finish();
         }
	 }
	    
	@Override
	protected void onPause(){
		super.onPause();
	}

	@Override
	protected void onDestroy(){
		// release the static border views only if they belong to this instance
		if (m_vBorderRecent == findViewById(R.id.border_recent)) m_vBorderRecent = null;
		// Each comparison uses this instance's own view tree, so a newer instance that already
		// overwrote the static fields in findViews keeps its own views.
		if (m_vBorderCustomers == findViewById(R.id.border_customers)) m_vBorderCustomers = null;
		if (m_vBorderNotes == findViewById(R.id.border_notes)) m_vBorderNotes = null;
		super.onDestroy();
	}

	 @Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// Runs on every focus gain, in this order: size the underlines (which hides customers and
		// notes), show the current tab's underline, re-evaluate the ticker, then schedule the
		// layout height, which reads the ticker flag. Any exception is swallowed and skips the
		// remaining steps.
		if(hasFocus){
			try{  
				getTabWidth(m_tabWidget);
				showTabBorder();  
				checkBuyFlowTicker();
				setLayoutHeight();  
	        }  
	        catch(Exception e){			
	        }        
		}
	}

	 // Capture the return code of the create new customer
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (MyLog.DEBUG) MyLog.d(TAG,"OnActivityResult:reqCode=" + requestCode + " resCode=" + resultCode);
		
		Bundle extras = null;
		if(data != null)
			extras = data.getExtras();
		if(extras != null){
			// Only the create-customer request code is examined, and its created extra, defaulting
			// to false, is only logged.
			if(requestCode == ACTIVITY_RESULT_CREATE_CUSTOMER) {
				try {
					boolean created = extras.getBoolean("created",false);
					if (created) {
						if (MyLog.DEBUG) MyLog.d(TAG,"onActivityResult: customer created successfully");
					}
				} catch (Exception e) {
					if(MyLog.ERROR) MyLog.e(TAG,"OnActivityResult:failed to get created from bundle");
				}
			}
		}
		
		// A result other than RESULT_OK is only logged, whatever the request code.
		if(resultCode != RESULT_OK) {
			if(MyLog.ERROR) MyLog.e(TAG,"OnActivityResult:RESULT != OK");
		}
	}
	
}
