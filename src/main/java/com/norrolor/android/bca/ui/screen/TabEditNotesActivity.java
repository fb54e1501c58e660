/*
 * Hosts a tab screen with a single notes tab whose content is a NoteListActivity, sized and styled
 * from screen metrics. onCreate reads the edit-customer-notes flag and address book id from the
 * launch intent, hands both to the child activity, and registers this activity as the child's
 * parent. Layout happens in stages: tab heights and colours right after creation, the main layout
 * height 500 ms later once views have been measured, and the border underlines on window focus,
 * when tab widths are known. In edit mode, leaving the screen returns result code 2 with an
 * "updated" flag.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.ui.component.OptionsMenu;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

public class TabEditNotesActivity extends TabActivity implements TabHost.OnTabChangeListener, View.OnClickListener
{
	private static final String TAG = "TabEditNotesAct";

	private TabHost m_tabHost;
	private TabWidget m_tabWidget;
	NoteListActivity m_NotesActivity = null;
	/**
	 * Static so the static setTabHeight can read colour resources; onCreate assigns it before
	 * setTabHeight runs.
	 */
	private static Resources res;
	/**
	 * Tab heights in pixels, 67 on screens narrower than 720 pixels and 90 otherwise;
	 * TAB_TEXT_SIZE is in scaled pixels because TextView.setTextSize(float) takes sp.
	 */
	private static int TAB_HEIGHT = 67;
	private static int TAB_HEIGHT_2 = 90;
	/**
	 * Screen size in pixels, filled in onCreate and read by the static layout helpers.
	 */
	private static int SCREEN_HEIGHT = 0;
	private static int SCREEN_WIDTH = 0;
	private static int TAB_TEXT_SIZE = 11;
	private boolean m_bEditCustomerNotes = false;
	
	/**
	 * Static border underline views shared with the static getTabWidth; onDestroy clears them only
	 * while they still point at this instance's views.
	 */
	private static View m_vBorderRecent = null;
	private static View m_vBorderCustomers = null;
	private static View m_vBorderNotes = null;
	
	private OptionsMenu m_optionsMenu;
	
	ProgressBar m_progressBar = null;
	ImageView m_ivRefresh = null;
	ImageView m_ivCall = null;
	ImageView m_ivSMS = null;
	View m_llTrialInGrace = null;
	
	/**
	 * When true, setLayoutHeight also subtracts the trial-in-grace ticker height plus 35 pixels;
	 * onCreate sets it to false.
	 */
	private boolean m_bBuyFlowTickerVisible = false;
	/**
	 * Set after the first resize so later setLayoutHeight runs leave the layout params alone.
	 */
	private boolean m_bViewResized = false;	

	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.tab_layout);
        
        Intent intent = getIntent();
        if(intent != null)
        {
            Bundle extras = intent.getExtras();
            if (extras != null)
            {
            	try
                {
            		// getBoolean returns false when the key is missing, so a plain launch runs in
            		// non-edit mode; the address book id is read only in edit mode and otherwise
            		// keeps its field initializer value.
            		m_bEditCustomerNotes = extras.getBoolean("editcustomernotes");
            		
            		if(m_bEditCustomerNotes)
                    {
            			setAddrbkId(extras.getString("addrbkid"));
            			if(MyLog.DEBUG) MyLog.d(TAG, "onCreate intent extra: Editing Customer Notes for addrbkId=" + MyUtils.STR(getAddrbkId()));
                    }
                }
            	catch(Exception e)
                {
            		if(MyLog.INFO) MyLog.i(TAG, "onCreate: we are not editing customer notes - show all notes");
                }
            }
        }
        // res and the screen metrics must be set before setTabHeight, which reads both.
        res = getResources();
        findViews();
        
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	SCREEN_HEIGHT = metrics.heightPixels;
    	SCREEN_WIDTH = metrics.widthPixels;
        
        // Get the TabWidget
        m_tabWidget = getTabWidget();
        m_tabHost = getTabHost();
        if(m_tabHost != null)
        {
        	m_tabHost.getTabWidget().setStripEnabled(false);
        	// Handle Tab Changes
        	m_tabHost.setOnTabChangedListener(this);
        }

        // doing this to create a Note under the Addrbkid specified
        intent = new Intent().setClass(this, NoteListActivity.class);
        // The child always receives the edit flag as true, together with whatever address book id
        // was read above.
        intent.putExtra("editcustomernotes", true);
        intent.putExtra("addrbkid", getAddrbkId());
        
        TabHost.TabSpec spec = m_tabHost.newTabSpec("notes").setIndicator("Notes",res.getDrawable(R.drawable.tab_notes))
        		
        		.setContent(intent);
        m_tabHost.addTab(spec);
        
        // addTab makes the first tab current, which starts its activity, so it can be looked up by
        // the tag "notes" and given a back reference to this host.
        m_NotesActivity = (NoteListActivity) getLocalActivityManager().getActivity("notes");
		m_NotesActivity.registerParentActivity(this);

        setTabHeight(m_tabWidget);
        setTabColor(m_tabHost);
        
        m_bBuyFlowTickerVisible = false;
        // The ticker starts hidden, matching m_bBuyFlowTickerVisible being false, so its height is
        // not subtracted in setLayoutHeight.
        m_llTrialInGrace.setVisibility(View.GONE);
        setLayoutHeight();
    }
	
	/**
	 * Sizes the tabhost layout to fill the screen below the action bar. Measured heights are zero
	 * until a layout pass has run, so the work is posted 500 ms later on a Handler bound to the
	 * calling thread's looper, the UI thread when called from onCreate. Example: screen 1280,
	 * action bar 112, ticker hidden gives 1168; with the ticker visible at 60 it gives 1280 - (112
	 * + 60 + 35) = 1073.
	 */
	public void setLayoutHeight()
	{
		if(MyLog.DEBUG) MyLog.d(TAG, "setLayoutHeight(): setting layout height");
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() 
		{
		    public void run() 
		    {
		    	// the trial in grace ticker height is only counted if the buy flow ticker is visible
		    	int iTrialInGraceHeight = 0;
		    	if(m_bBuyFlowTickerVisible)
		    	{
		    		iTrialInGraceHeight = m_llTrialInGrace.getMeasuredHeight();
		    	}
				
		    	int iToolbarHeight = 0;
		    	RelativeLayout actionbar = (RelativeLayout)findViewById(R.id.actionbar);
		    	iToolbarHeight = actionbar.getMeasuredHeight();

		    	// set the main layout view to a computed height
		    	RelativeLayout m_lvLayouView = (RelativeLayout)findViewById(R.id.tabhost_layout);
		    	int LAYOUT_VIEW_HEIGHT;
		    	if(m_bBuyFlowTickerVisible)
		    	{
		    		LAYOUT_VIEW_HEIGHT = SCREEN_HEIGHT - (iToolbarHeight + iTrialInGraceHeight + 35);
		    	}
		    	else
		    	{
		    		LAYOUT_VIEW_HEIGHT = SCREEN_HEIGHT - iToolbarHeight;
		    	}
		    	
		    	int iLeftMargin = 0;
		    	int iTopMargin = 0;
		    	int iRightMargin = 0;
		    	int iBottomMargin = 0;
		    	
		    	// Only the first run applies: margins are zeroed and the height is fixed to the
		    	// computed value.
		    	if(!m_bViewResized)
		    	{
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)m_lvLayouView.getLayoutParams();
			        params.setMargins(iLeftMargin, iTopMargin, iRightMargin, iBottomMargin);
			        // the height is set explicitly so the view fits between the action bar and the bottom
			        params.height = LAYOUT_VIEW_HEIGHT;
			        m_lvLayouView.setLayoutParams(params);
			        m_bViewResized = true;
		    	}
		    }
		}, 500);		
	}
	
	private void setAddrbkId(String sAddrbkId)
	{
		m_sAddrbkId = sAddrbkId;
	}
	
	private String getAddrbkId()
	{
		return m_sAddrbkId;
	}
	
	/**
	 * For each tab indicator, sets its height by screen width (67 px below 720, 90 px otherwise)
	 * and styles its title text. Heights are changed on the existing LayoutParams objects, so the
	 * requestLayout call at the end is what makes them take effect, with the widget itself set to
	 * wrap its tabs.
	 */
	private static void setTabHeight(final TabWidget tabWidget)
	{
		if(MyLog.DEBUG) MyLog.d(TAG, "setTabHeight:");
		int tabChildrenCount = tabWidget.getChildCount();
		if(MyLog.DEBUG) MyLog.d(TAG, "tabChildrenCount=" + tabChildrenCount);
		for (int i = 0; i < tabChildrenCount; ++i) {
            // Get the tab view
            View currentTab = tabWidget.getChildAt(i);
            if(SCREEN_WIDTH < 720)
            {
            	currentTab.getLayoutParams().height = TAB_HEIGHT;
            }
            else
            {
            	currentTab.getLayoutParams().height = TAB_HEIGHT_2;
            }
            // Set the color here (from xml)
            TextView tv = (TextView) currentTab.findViewById(android.R.id.title);
            tv.setTextSize(TAB_TEXT_SIZE);
            // A colour state list loaded from a drawable resource, so the title colour can vary
            // with the tab's state.
            tv.setTextColor(res.getColorStateList(R.drawable.tab_text_color));
        }
		tabWidget.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		tabWidget.requestLayout();
	}
	
	/**
	 * Gives every tab indicator the tab_selected background drawable.
	 */
	private static void setTabColor(TabHost tabhost) {
        
		for(int i=0;i<tabhost.getTabWidget().getChildCount();i++)
        {
            tabhost.getTabWidget().getChildAt(i).setBackgroundDrawable(tabhost.getResources().getDrawable(R.drawable.tab_selected));
        }
    }
	
	/**
	 * Must run after setContentView; the static border fields are overwritten by the newest
	 * instance.
	 */
	private void findViews() 
	{
		m_vBorderRecent = findViewById(R.id.border_recent);
		m_vBorderCustomers = findViewById(R.id.border_customers);
		m_vBorderNotes = findViewById(R.id.border_notes);
		m_progressBar = (ProgressBar) findViewById(R.id.progress_spinner);
		m_ivRefresh = (ImageView) findViewById(R.id.act_bar_refresh);
		m_ivCall = (ImageView) findViewById(R.id.act_bar_call);
		m_ivSMS = (ImageView) findViewById(R.id.act_bar_sms);
		m_llTrialInGrace = findViewById(R.id.ll_trial_in_grace);
	}
	
	/**
	 * Swaps the refresh icon for the spinner; hideProgressBar swaps them back.
	 */
	public void showProgressBar() 
	{
		if(MyLog.DEBUG) MyLog.d(TAG, "showProgressBar()");
		// if you want some kind of progress bar to be visible on the screen
		m_progressBar.setVisibility(View.VISIBLE);
		m_ivRefresh.setVisibility(View.GONE);
	}
	
	public void hideProgressBar() 
	{
		if(MyLog.DEBUG) MyLog.d(TAG, "hideProgressBar()");
		// hide the progress bar
		m_progressBar.setVisibility(View.GONE);
		m_ivRefresh.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns nothing: it sizes and positions the three border underline views from tab widths,
	 * which exist only after layout, so it is called from onWindowFocusChanged.
	 */
	private static void getTabWidth(final TabWidget tabWidget)
	{
		int tabChildrenCount = tabWidget.getChildCount();
		for (int i = 0; i < tabChildrenCount; ++i) {
            // Get the tab view
            View currentTab = tabWidget.getChildAt(i);
            
            int iTabWidthDX = 0;
            // Tabs wider than 160 px lose 8 px: a 240 px tab gives a 232 px border, a 150 px tab
            // keeps 150.
            if (currentTab.getWidth() > 160)
            	iTabWidthDX = 8;
            
            int iTabWidth = currentTab.getWidth() - iTabWidthDX;
            if(MyLog.INFO) MyLog.i(TAG, "getTabWidth: tab [" + i + "] width=" + iTabWidth);
            
            int iLeftMargin = 0;
            int iTopMargin = 0;
        	int iRightMargin = 0;
        	int iBottomMargin = 0;        	
        	// Borders are 5 px tall and sit 3 px from the top on screens narrower than 720 px, 5
        	// px otherwise.
        	int iBorderHeight = 5;
        	
        	// top space of the border underline, smaller on narrow screens
        	int iSpace = 5;
        	
        	if(SCREEN_WIDTH < 720)
            {
        		iSpace = 3;
            }
            
            // The recent border sits at left margin 0. Every loop pass rewrites the same three
            // views, so the last tab's width decides the final layout.
            if(m_vBorderRecent != null)
            {
            	m_vBorderRecent.setLayoutParams(new RelativeLayout.LayoutParams(
	                    iTabWidth, iBorderHeight));
		    	
		        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)m_vBorderRecent.getLayoutParams();
		        iTopMargin = iSpace;
		        params.setMargins(iLeftMargin, iTopMargin, iRightMargin, iBottomMargin);
		        m_vBorderRecent.setLayoutParams(params);
			    
            	// default border
            	m_vBorderCustomers.setVisibility(View.VISIBLE);
            }
            
            // The customers border starts one border width in; when it exists it ends up GONE
            // here, after the block above made it visible.
            if(m_vBorderCustomers != null)
            {
            	m_vBorderCustomers.setLayoutParams(new RelativeLayout.LayoutParams(
	                    iTabWidth, iBorderHeight));
		        
		        iLeftMargin = iLeftMargin + (iTabWidth);
		        if(MyLog.DEBUG) MyLog.d(TAG, "Customers Tab border: " + iLeftMargin);
		        iTopMargin = iSpace;
		        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)m_vBorderCustomers.getLayoutParams();
		        params1.setMargins(iLeftMargin, iTopMargin, iRightMargin, iBottomMargin);
		        m_vBorderCustomers.setLayoutParams(params1);
			    
            	m_vBorderCustomers.setVisibility(View.GONE);
            }
            if(m_vBorderNotes != null)
            {
            	m_vBorderNotes.setLayoutParams(new RelativeLayout.LayoutParams(
	                    iTabWidth, iBorderHeight));
		        
		        // The notes border starts two border widths in, e.g. 464 px for 232 px borders,
		        // and stays hidden until showTabBorder shows it.
		        iLeftMargin = iTabWidth * 2;
		        if(MyLog.DEBUG) MyLog.d(TAG, "Notes Tab border: " + iLeftMargin);
		        iTopMargin = iSpace;
		        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)m_vBorderNotes.getLayoutParams();
		        params2.setMargins(iLeftMargin, iTopMargin, iRightMargin, iBottomMargin);
		        m_vBorderNotes.setLayoutParams(params2);
			    
            	m_vBorderNotes.setVisibility(View.GONE);
            }
        }
	}
	
	/**
	 * Acts only when the notes tab is current, which holds after onCreate since it is the only tab
	 * added. It re-fetches the child activity and re-registers this host, logging instead of
	 * propagating any failure, then shows the notes border either way.
	 */
	public void showTabBorder()
	{
		if(MyLog.DEBUG) MyLog.d(TAG, "showTabBorder()");
		if (m_tabHost.getCurrentTabTag().equals("notes"))
		{
			try
			{
				m_NotesActivity = (NoteListActivity) getLocalActivityManager().getActivity("notes");
				m_NotesActivity.registerParentActivity(this);
				if(MyLog.INFO) MyLog.i(TAG,	"Notes Activity registered as a parent activity");
			}
			catch (Exception e)
			{
				if(MyLog.ERROR) MyLog.e(TAG, "Failed to register Notes Activity as a parent activity");
			}
			m_vBorderNotes.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Result code given to setResult when editing ends, alongside an updated=true extra.
	 */
	private int ACTIVITY_RESULT_EDIT_NOTES = 2;
	private String m_sAddrbkId = "";

	/**
	 * Only in edit mode: reports updated=true with result code 2 and closes; otherwise does
	 * nothing.
	 */
	public void setCustDetailResult()
	{
		// Pass back the updated flag to the parent activity
		if(m_bEditCustomerNotes)
		{
			Intent result = new Intent();
	        Bundle b = new Bundle();
	        b.putBoolean("updated", true);
	        result.putExtras(b);
	        setResult(ACTIVITY_RESULT_EDIT_NOTES, result);
	        finish();
		}
	}
	
	@Override
	public void onClick(View v)
	{
		// just putting dummy implementation of onClick activity here to support any onclick
		// actions on the views by the parent class or siblings appropriately
	}
	
    @Override
    public void onTabChanged(String tag)
    {
    	// just putting dummy implementation of onTabchanged activity here to support any
    	// tab change actions by the parent class or siblings appropriately
    }
    
    @Override    
	public void onBackPressed() 
    {
    	if(MyLog.DEBUG) MyLog.d(TAG, "onBackPressed:");
    	// In edit mode the back key returns the same result as setCustDetailResult instead of
    	// default handling; otherwise default handling runs, followed by finish.
    	if(m_bEditCustomerNotes)
		{
    		Intent result = new Intent();
            Bundle b = new Bundle();
            b.putBoolean("updated", true);
            result.putExtras(b);
            setResult(ACTIVITY_RESULT_EDIT_NOTES, result);
            finish();
		}
		else
		{
			super.onBackPressed();
			finish();
		}
	}	

    /**
     * Static views outlive this instance; comparing against this instance's own views keeps
     * references that a newer instance has already set.
     */
    @Override
    protected void onDestroy()
    {
    	// release the static border views only if they belong to this instance
    	if (m_vBorderRecent == findViewById(R.id.border_recent)) m_vBorderRecent = null;
    	if (m_vBorderCustomers == findViewById(R.id.border_customers)) m_vBorderCustomers = null;
    	if (m_vBorderNotes == findViewById(R.id.border_notes)) m_vBorderNotes = null;
    	super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean bHasFocus)
    {
    	super.onWindowFocusChanged(bHasFocus);
    	// Runs on every focus gain, not only the first, so the borders are laid out and the notes
    	// border shown again each time; exceptions here are discarded.
    	if (bHasFocus)
    	{
    		try
    		{
    			getTabWidth(m_tabWidget);
    			showTabBorder();
    		}
    		catch (Exception e){}
    	}
    }
}
