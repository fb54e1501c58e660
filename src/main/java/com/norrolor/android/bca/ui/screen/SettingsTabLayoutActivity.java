/*
 * Hosts a three-tab settings screen whose tabs each run an embedded activity (business setup,
 * preferences, account), opening on the preferences tab. A thin border strip under the selected
 * tab is sized from the measured tab width when the window gains focus, and it is switched on for
 * the current tab on every tab change. Each tab change is pushed onto a history list that the back
 * key pops, so back walks through earlier tabs before the screen closes. Toolbar image buttons
 * open the dialer or swap this screen for the main tabbed screen, and menu handling goes to a
 * shared options menu.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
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

import java.util.ArrayList;

public class SettingsTabLayoutActivity extends TabActivity implements TabHost.OnTabChangeListener, View.OnClickListener {
	private static final String TAG = "SettingsTabAct";

	/**
	 * Tab positions match the order in which onCreate adds the tabs; the preferences position
	 * selects the opening tab.
	 */
	private static int BUSINESS_TAB_SELECTED = 0;		// position of the business tab
	private static int PREFERENCES_TAB_SELECTED = 1;		// position of the preferences tab
	private static int ACCOUNT_TAB_SELECTED = 2;
	private static int TAB_HEIGHT = 67;					// new height for updated tabs.
	private static int TAB_HEIGHT_2 = 90;					// new height for updated tabs for devices with 720 width
	private static int TAB_TEXT_SIZE = 11;					// new size for updated tabs.

	/**
	 * Held statically together with the border views; onDestroy drops these references only when
	 * they still point at this instance's views.
	 */
	private static Resources res;

	/**
	 * Border strips under each tab, static because the static getTabWidth reads them; getTabWidth
	 * sizes and places them, and showTabBorder and resetTabBottomBorder toggle them.
	 */
	private static View m_vBorderBusiness = null;
	private static View m_vBorderPreferences = null;
	private static View m_vBorderAccount = null;

	private static int SCREEN_HEIGHT = 0;   				//px
	private static int SCREEN_WIDTH = 0;  					//px

	private OptionsMenu m_optionsMenu;
	private TabHost m_tabHost;
	private TabWidget m_tabWidget;
	/**
	 * Stack of tab tags in visiting order: the last entry is the current tab and the one before it
	 * is where back goes.
	 */
	private ArrayList<String> m_tabHistory = new ArrayList<String>();
	/**
	 * Set by onBackPressed just before it switches tab, so that the next addToTabHistory pops the
	 * stack instead of pushing onto it.
	 */
	private boolean m_backflag = false;

	ProgressBar m_progressBar = null;
	ImageView m_ivRefresh   = null;
	ImageView m_ivCall      = null;
	ImageView m_ivSMS       = null;
	ImageView m_ivSettings  = null;

	AccountActivity m_AccountActivity = null;

	private int ACTIVITY_RESULT_CREATE_CUSTOMER = 1;

	//---------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (MyLog.DEBUG) MyLog.d(TAG, "onCreate");

		// set options menu
		m_optionsMenu = new OptionsMenu(this);

		// set layout
		setContentView(R.layout.settings_tab_layout2);

		res = getResources();

		// The lookups must come after setContentView or they find nothing; the toolbar listeners
		// below are attached only to views the layout actually has.
		findViews();

		if (m_ivRefresh  != null)   m_ivRefresh.setOnClickListener(this);
		if (m_ivCall     != null)   m_ivCall.setOnClickListener(this);
		if (m_ivSMS      != null)   m_ivSMS.setOnClickListener(this);
		if (m_ivSettings != null)   m_ivSettings.setOnClickListener(this);

		// find the screen size
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		SCREEN_HEIGHT = dm.heightPixels;
		SCREEN_WIDTH  = dm.widthPixels;
		if (MyLog.INFO) MyLog.i(TAG, "onCreate: height=" + SCREEN_HEIGHT + " | width=" + SCREEN_WIDTH );

		Intent intent        = null;
		TabHost.TabSpec spec = null;

		m_tabWidget = getTabWidget();
		m_tabHost = getTabHost();
		if (m_tabHost != null) {
			m_tabHost.getTabWidget().setStripEnabled(false);
			// From here on every addTab and tab switch reports to onTabChanged, so history and
			// borders are updated even during setup.
			m_tabHost.setOnTabChangedListener(this);
		}

		View tlay;
		TextView laytv;
		ImageView layiv;

		/** Create an Intent to launch an Activity for the tab (to be reused) */
		// create BUSINESS tab
		intent = new Intent().setClass(this, BusinessSetupActivity.class);
		// Each tab uses a custom indicator inflated from the same layout; if that layout has no
		// textView1, the tab falls back to a plain text-and-icon indicator.
		tlay = getLayoutInflater().inflate(R.layout.tabcontent_customers, null);
		laytv = (TextView)tlay.findViewById(R.id.textView1);
		layiv = (ImageView)tlay.findViewById(R.id.imageView1);
		if (laytv != null) {
			if (tlay != null) laytv.setText("Business");
			if (layiv != null) layiv.setImageDrawable(res.getDrawable(R.drawable.tab_business));
			spec = m_tabHost.newTabSpec("business").setIndicator(tlay).setContent(intent);
		} 
		else {
			spec = m_tabHost.newTabSpec("business").setIndicator("Business", res.getDrawable(R.drawable.tab_business)).setContent(intent);
		}
		m_tabHost.addTab(spec);

		// create PREFERENCES tab
		intent = new Intent().setClass(this, SettingsActivity.class);
		tlay = getLayoutInflater().inflate(R.layout.tabcontent_customers, null);
		laytv = (TextView)tlay.findViewById(R.id.textView1);
		layiv = (ImageView)tlay.findViewById(R.id.imageView1);
		if (laytv != null) {
			if (tlay != null) laytv.setText("Preferences");
			if (layiv != null) layiv.setImageDrawable(res.getDrawable(R.drawable.tab_preferences));
			spec = m_tabHost.newTabSpec("preferences").setIndicator(tlay).setContent(intent);
		} 
		else {
			spec = m_tabHost.newTabSpec("preferences").setIndicator("Preferences", res.getDrawable(R.drawable.tab_preferences)).setContent(intent);
		}
		m_tabHost.addTab(spec);

		// create ACCOUNT tab
		intent = new Intent().setClass(this, AccountActivity.class);
		tlay = getLayoutInflater().inflate(R.layout.tabcontent_customers, null);
		laytv = (TextView)tlay.findViewById(R.id.textView1);
		layiv = (ImageView)tlay.findViewById(R.id.imageView1);
		if (laytv != null) {
			if (tlay != null) laytv.setText("Account");
			if (layiv != null) layiv.setImageDrawable(res.getDrawable(R.drawable.tab_account));
			spec = m_tabHost.newTabSpec("account").setIndicator(tlay).setContent(intent);
		} 
		else {
			spec = m_tabHost.newTabSpec("account").setIndicator("Account", res.getDrawable(R.drawable.tab_account)).setContent(intent);
		}
		m_tabHost.addTab(spec);

		/** Make preferences the default active tab */
		m_tabHost.setCurrentTab(PREFERENCES_TAB_SELECTED);
		// Discard whatever onTabChanged recorded while the tabs were added and the default tab was
		// selected, so history starts with only preferences and back from there closes the screen.
		m_tabHistory.clear();
		m_tabHistory.add(m_tabHost.getCurrentTabTag());

		// set the height of the tabs
		setTabHeight(m_tabWidget);

		// Set the tab colors:
		setTabColor(m_tabHost);
		// END TABS CREATION
	}

	/**
	 * The border views and resources are static, so an older instance destroyed after a newer one
	 * was created must not wipe the newer one's references; comparing the stored business border
	 * with this instance's view tells the two apart.
	 */
	@Override
	protected void onDestroy() {
		// Clear the shared references only while they still belong to this instance.
		if (m_vBorderBusiness == findViewById(R.id.border_business)) {
			res = null;
			m_vBorderBusiness = null;
			m_vBorderPreferences = null;
			m_vBorderAccount = null;
		}
		super.onDestroy();
	}

	private void findViews() {

		m_vBorderBusiness     = (View) findViewById(R.id.border_business);
		m_vBorderPreferences  = (View) findViewById(R.id.border_preference);
		m_vBorderAccount      = (View) findViewById(R.id.border_account);

		m_progressBar  = (ProgressBar) findViewById(R.id.progress_spinner);
		m_ivRefresh    = (ImageView) findViewById(R.id.act_bar_refresh);
		m_ivCall       = (ImageView) findViewById(R.id.act_bar_call);
		m_ivSMS        = (ImageView) findViewById(R.id.act_bar_sms);
		m_ivSettings   = (ImageView) findViewById(R.id.act_bar_main_app);
	}

	/**
	 * Lets the tab strip take the height of its indicators by switching the widget's layout height
	 * to wrap content and requesting a new layout pass.
	 */
	private static void setTabHeight(TabWidget tabWidget) {
		int size = tabWidget.getChildCount();
		for (int i = 0; i<size; i++) {
			View v = tabWidget.getChildAt(i);
		}

		android.view.ViewGroup.LayoutParams lp = tabWidget.getLayoutParams();
		lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
		tabWidget.requestLayout();
	}

	/**
	 * Places the three border strips side by side under the tabs from the measured indicator
	 * width, so it only gives useful results after layout. Each loop pass resizes all three
	 * strips, so the last tab's width decides: a 240px tab is trimmed to 232, giving 232x5px
	 * strips at left margins 0, 232 and 464. The preferences and account strips end hidden, and
	 * showTabBorder reveals the current one.
	 */
	private static void getTabWidth(TabWidget tabWidget) {
		if (MyLog.DEBUG) MyLog.d(TAG, "getTabWidth");

		int tabWidth = 0;
		int setWidth = 0;
		int setWidthDX = 0;
		int setHeight = 5;
		int leftMargin = 0;
		int topMargin = 0;
		int rightMargin = 0;
		int bottomMargin = 0; 

		int size = tabWidget.getChildCount();

		for (int i = 0; i<size; i++) {
			View v = tabWidget.getChildAt(i);

			setWidthDX = 0;
			// Tabs wider than 160px lose 8px so the strip is a little narrower than the tab;
			// narrower tabs keep their full width.
			if (v.getWidth() > 160) setWidthDX = 8;
			tabWidth = v.getWidth();
			setWidth = tabWidth - setWidthDX;

			if (MyLog.INFO) MyLog.i(TAG, "getTabWidth: tab [" + i + "] width=" + setWidth);

			topMargin = 5;
			if (SCREEN_WIDTH < 720) topMargin = 3; 

			if (m_vBorderBusiness != null) {
				m_vBorderBusiness.setLayoutParams(new RelativeLayout.LayoutParams (setWidth, setHeight));
				leftMargin = 0;
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m_vBorderBusiness.getLayoutParams();
				params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
				m_vBorderBusiness.setLayoutParams(params);
				m_vBorderPreferences.setVisibility(View.VISIBLE);
			}

			if (m_vBorderPreferences != null) {
				m_vBorderPreferences.setLayoutParams(new RelativeLayout.LayoutParams(setWidth, setHeight));
				leftMargin = 1*setWidth;
				if (MyLog.DEBUG) MyLog.d(TAG, "Preferences Tab border: " + leftMargin);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m_vBorderPreferences.getLayoutParams();
				params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
				m_vBorderPreferences.setLayoutParams(params);
				m_vBorderPreferences.setVisibility(View.GONE);
			}
			if (m_vBorderAccount != null) {
				m_vBorderAccount.setLayoutParams(new RelativeLayout.LayoutParams(setWidth, setHeight));
				leftMargin = 2*setWidth;
				if (MyLog.DEBUG) MyLog.d(TAG, "Account Tab border: " + leftMargin);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m_vBorderAccount.getLayoutParams();
				params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
				m_vBorderAccount.setLayoutParams(params);
				m_vBorderAccount.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Gives every tab indicator the same tab_selected background drawable; it runs once, after all
	 * tabs exist.
	 */
	private static void setTabColor(TabHost tabhost) {
		for(int i=0;i<tabhost.getTabWidget().getChildCount();i++)  
		{ 
			tabhost.getTabWidget().getChildAt(i).setBackgroundDrawable(tabhost.getResources().getDrawable(R.drawable.tab_selected));
		}
	}

	//---------------------------------------------------------------------
	// Menu functionality for tabs
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The shared options menu builds its items from a key picked by the current tab's tag:
		// "customers" or "notes" on a match, "tabs" otherwise.
		return ( m_tabHost.getCurrentTabTag().equals("customers")
				? m_optionsMenu.onCreateOptionsMenu(menu, "customers" )
						: (m_tabHost.getCurrentTabTag().equals("notes")
								? m_optionsMenu.onCreateOptionsMenu(menu, "notes")
										: m_optionsMenu.onCreateOptionsMenu(menu, "tabs")));
	}

	/**
	 * Item 2 only logs, and item 3 starts a create screen chosen by the current tab's tag. In
	 * every case the item is then passed to the shared options menu, whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (MyLog.DEBUG) MyLog.d(TAG, "onOptionsItemSelected: " + item.getItemId());
		// check if it's the "Refresh" option from the menu that has been pressed
		if (item.getItemId() == 2) {
			if (MyLog.DEBUG) MyLog.d(TAG, "onOptionsItemSelected: no refresh supported yet.");
		} 
		// check if it's "Create New" option from the menu that has been pressed...
		else if (item.getItemId() == 3) {
			if(m_tabHost.getCurrentTabTag().equals("customers")) {
				if (MyLog.DEBUG) MyLog.d(TAG, "Create New Customer...");

				// launch the create new customer activity..
				Intent i = null;
				if (MyLog.DEBUG) MyLog.d(TAG, "create new customer: starting activity for result");
				i = new Intent(this, CustomerEditActivity.class);
				startActivityForResult(i, ACTIVITY_RESULT_CREATE_CUSTOMER);
			}
			else if(m_tabHost.getCurrentTabTag().equals("notes")) {
				if (MyLog.DEBUG) MyLog.d(TAG, "Create New Note...");

				// launch the create new note activity..
				Intent i = null;
				i = new Intent(this, NewNoteActivity.class);  
				i.putExtra("autoclosetimer", false);
				i.putExtra("createnewnote", true);
				startActivity(i);
			}
		}
		return m_optionsMenu.onOptionsItemSelected(item);
	}

	//---------------------------------------------------------------------
	// Called when the current tab changes.
	//---------------------------------------------------------------------
	@Override
	public void onTabChanged(String tabId) {
		// History is updated first, then all strips are hidden before the new tab's strip is
		// shown, so only the new tab's strip stays visible.
		addToTabHistory(tabId);
		resetTabBottomBorder();
		showTabBorder();
	}

	//---------------------------------------------------------------------
	// Show the border at the bottom of the current tab..
	//---------------------------------------------------------------------
	public void showTabBorder() {
		if (MyLog.DEBUG) MyLog.d(TAG, "showTabBorder()");
		if(m_tabHost.getCurrentTabTag().equals("business")) {
			if (MyLog.INFO) MyLog.i(TAG, "showTabBorder: current tab is Business");
			m_vBorderBusiness.setVisibility(View.VISIBLE);
		}
		else if(m_tabHost.getCurrentTabTag().equals("preferences")) {
			m_vBorderPreferences.setVisibility(View.VISIBLE);
		}
		else if(m_tabHost.getCurrentTabTag().equals("account")) {
			// The account tab's embedded activity is fetched by its tag and handed a reference to
			// this activity; this repeats every time the account strip is shown, including on each
			// focus gain.
			m_AccountActivity = (AccountActivity)getLocalActivityManager().getActivity("account");
			m_AccountActivity.registerParentActivity(this);
			m_vBorderAccount.setVisibility(View.VISIBLE);
		}
	}

	//---------------------------------------------------------------------
	// Method to clear the border when the tab is not displayed
	//---------------------------------------------------------------------
	public void resetTabBottomBorder() {
		m_vBorderBusiness.setVisibility(View.GONE);
		m_vBorderPreferences.setVisibility(View.GONE);
		m_vBorderAccount.setVisibility(View.GONE);
	}

	//---------------------------------------------------------------------
	// Show/Hide progress bar - used as external call.
	//---------------------------------------------------------------------
	public void showProgressBar() {
		if (MyLog.DEBUG) MyLog.d(TAG, "showProgressBar()");
		m_progressBar.setVisibility(View.VISIBLE);     
	}

	public void hideProgressBar() {
		if (MyLog.DEBUG) MyLog.d(TAG, "hideProgressBar()");
		m_progressBar.setVisibility(View.GONE);     
	}

	//---------------------------------------------------------------------
	// Method for buttons in the common Toolbar.
	@Override
	public void onClick(View v) {
		if (MyLog.DEBUG) MyLog.d(TAG, "onClick:");
		if (m_tabHost.getCurrentTabTag().equals("business")) {
			if (MyLog.INFO) MyLog.i(TAG, "onClick: current tab is BUSINESS");
		}
		else if (m_tabHost.getCurrentTabTag().equals("preferences")) {
			if (MyLog.INFO) MyLog.i(TAG, "onClick: current tab is PREFERENCES");
		}
		else if (m_tabHost.getCurrentTabTag().equals("account")) {
			if (MyLog.INFO) MyLog.i(TAG, "onClick: current tab is ACCOUNT");
		}

		Intent intentDial  = null;
		Intent intentSett  = null;

		// Refresh and SMS only log. Call opens the dialer with no number filled in. The main-app
		// button starts the main tabbed screen and finishes this one, so back does not return
		// here.
		switch (v.getId()) {
		case R.id.act_bar_refresh:
			if (MyLog.DEBUG) MyLog.d(TAG, "refresh button pressed | Current tab is:" + this.m_tabHost.getCurrentTab() );
			break;
		case R.id.act_bar_call:
			if (MyLog.DEBUG) MyLog.d(TAG, "call button pressed");
			intentDial = new Intent(Intent.ACTION_DIAL);
			startActivity(intentDial);
			break;
		case R.id.act_bar_sms:
			if (MyLog.DEBUG) MyLog.d(TAG, "sms button pressed");
			break;
		case R.id.act_bar_main_app:
			intentSett = new Intent().setClass(this, TabLayoutActivity.class);
			startActivity(intentSett);
			finish();             // stop calling activity.
			break;
		}
	}

	//---------------------------------------------------------------------
	// Record tab history so back navigates between tabs.
	//---------------------------------------------------------------------
	private void addToTabHistory(String tag) {
		if (m_tabHistory != null) {
			// if we are back from older screen don't let us get to current screen again
			if ((m_tabHistory.size()>1)  && (m_tabHistory.get(m_tabHistory.size()-2).equals(tag)) && (m_backflag)) {
				m_tabHistory.remove(m_tabHistory.size()-1);
				m_backflag = false;
			}
			else m_tabHistory.add(tag);
		}
	}

	@Override
	public void onBackPressed() {
		// go back to the previous tab, or close when there is none.
		if (m_tabHistory != null)
		{
			// With only the current tab on the stack there is nowhere to go back to, so the screen
			// closes; otherwise the previous tab is selected and onTabChanged pops the top.
			if (m_tabHistory.size() > 1)
			{
				String lasttab = m_tabHistory.get(m_tabHistory.size()-1);
				String newtab  = m_tabHistory.get(m_tabHistory.size()-2);
				m_backflag = true;
				if( MyUtils.isEqual(lasttab, "recent")) finish();  // close
				else m_tabHost.setCurrentTabByTag(newtab);         // go back
			}
			else
				finish();
		}
	}

	//---------------------------------------------------------------------
	// this event is sent when a window moves on focus.
	@Override
	public void onWindowFocusChanged(boolean bHasFocus) 
	{
		super.onWindowFocusChanged(bHasFocus);
		// The strip layout is redone on each focus gain because tab widths are only measured once
		// the window is laid out. Any exception is swallowed, so a failure leaves the strips as
		// they were without closing the screen.
		if (bHasFocus) 
		{
			try
			{
				if (MyLog.DEBUG) MyLog.d(TAG, "OnWindowFocusCh");
				getTabWidth(m_tabWidget);
				showTabBorder();
			}
			catch (Exception ex)
			{
			}
		}
	}

	//---------------------------------------------------------------------
	// Catch return from Create New Customer
	//---------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (MyLog.DEBUG) MyLog.d(TAG, "OnActivityResult:reqCode="+requestCode+" resCode="+resultCode);

		Bundle extras = null;
		if (data != null) extras = data.getExtras();

		// comeback from CustomerEditActivity
		if (extras != null &&  requestCode == ACTIVITY_RESULT_CREATE_CUSTOMER) {
			try
			{
				if (extras.getBoolean("created", false)) {
					if (MyLog.DEBUG) MyLog.d(TAG, "onActivityResult: customer created successfully" );
				}
			}
			catch (Exception ex)
			{
				if (MyLog.ERROR) MyLog.e(TAG, "OnActivityResult:failed to get created from bundle");
			}
		}
		// Any result other than OK is logged, whatever the request code.
		if (resultCode != RESULT_OK) 
			if (MyLog.ERROR) MyLog.e(TAG, "OnActivityResult:RESULT != OK");  
	}
}
