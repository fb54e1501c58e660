/*
 * Builds a screen-specific set of options menu items and handles their selection for another
 * activity held in a field. onCreateOptionsMenu takes a screen key and adds items whose ids are
 * the MENU_* constants. onOptionsItemSelected handles Settings, Info and Recent itself by starting
 * another screen and finishing the held activity, and it passes every other id to the base
 * Activity handling. The activity must be set, by the constructor or setActivity, before any
 * navigation method runs, because each method starts from and finishes that activity.
 */
package com.norrolor.android.bca.ui.component;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.ui.screen.InfoActivity;
import com.norrolor.android.bca.ui.screen.SettingsTabLayoutActivity;
import com.norrolor.android.bca.ui.screen.TabLayoutActivity;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

public class OptionsMenu extends Activity {
	private static final String TAG = "OptionsMenu";
	/**
	 * Item ids given to Menu.add; onOptionsItemSelected switches on the same values, so each must
	 * stay distinct.
	 */
	private static final int MENU_ITEM_SETTINGS = 0; 
	private static final int MENU_ITEM_INFO = 1; 
	public static final int MENU_ITEM_REFRESH = 2;
	public static final int MENU_ITEM_ADD_NEW = 3;
	public static final int MENU_EDIT_CUSTOMER = 4;
	public static final int MENU_EDIT_NOTES = 5;
	public static final int MENU_ITEM_RECENT = 6;
    public static final int MENU_ITEM_JOIN = 7;

	/**
	 * Screen keys passed as ACTIVITY_NAME to choose which items are added.
	 */
	public static final String INFO_ACTIVITY = "info";
	public static final String SETTINGS_ACTIVITY = "settings";
	public static final String TAB_LAYOUT_ACTIVITY = "tabs";
	public static final String CUSTOMER_DETAIL_ACTIVITY = "custdetails";
	public static final String CUSTOMERS_LIST_ACTIVITY = "customers";
	public static final String RECENT_LIST_ACTIVITY = "recent";
	public static final String NOTES_LIST_ACTIVITY = "notes";
	public static final String BUSINESS_SETTINGS_ACTIVITY = "BSettings";
	private Activity m_RecentTabActivity;
	
	private Activity activity;
	
	/**
	 * Constructor
	 * @param act - activity that needs to use the options menu
	 */
	public OptionsMenu(Activity act){
		setActivity(act);
	}
	
	/**
	 * A null key adds Settings and Info, and an unknown key adds nothing. Items are added in the
	 * order written, and with Menu.NONE as order that is the order they are shown. Example: the
	 * customers key adds New Customer, Refresh, Settings, Info.
	 */
	public boolean onCreateOptionsMenu(Menu menu, String ACTIVITY_NAME){
		if(ACTIVITY_NAME == null){
			menu.add(Menu.NONE, MENU_ITEM_SETTINGS, Menu.NONE, "Settings").setIcon(R.drawable.menu_ico_settings_gears);
			menu.add(Menu.NONE, MENU_ITEM_INFO, Menu.NONE, "Info").setIcon(R.drawable.menu_ico_info);
		}else if(MyUtils.isEqual(ACTIVITY_NAME, TAB_LAYOUT_ACTIVITY)){
			menu.add(Menu.NONE, MENU_ITEM_REFRESH, Menu.NONE, "Refresh").setIcon(R.drawable.menu_ico_refresh);
			menu.add(Menu.NONE, MENU_ITEM_SETTINGS, Menu.NONE, "Settings").setIcon(R.drawable.menu_ico_settings_gears);
			menu.add(Menu.NONE, MENU_ITEM_INFO, Menu.NONE, "Info").setIcon(R.drawable.menu_ico_info);
		}
		else if(MyUtils.isEqual(ACTIVITY_NAME, CUSTOMERS_LIST_ACTIVITY)){
			menu.add(Menu.NONE, MENU_ITEM_ADD_NEW, Menu.NONE, "New Customer").setIcon(R.drawable.menu_ico_plus);
			menu.add(Menu.NONE, MENU_ITEM_REFRESH, Menu.NONE, "Refresh").setIcon(R.drawable.menu_ico_refresh);
			menu.add(Menu.NONE, MENU_ITEM_SETTINGS, Menu.NONE, "Settings").setIcon(R.drawable.menu_ico_settings_gears);
			menu.add(Menu.NONE, MENU_ITEM_INFO, Menu.NONE, "Info").setIcon(R.drawable.menu_ico_info);
		}
		else if(MyUtils.isEqual(ACTIVITY_NAME, NOTES_LIST_ACTIVITY)){
			menu.add(Menu.NONE, MENU_ITEM_ADD_NEW, Menu.NONE, "New Note").setIcon(R.drawable.menu_ico_plus);
			menu.add(Menu.NONE, MENU_ITEM_REFRESH, Menu.NONE, "Refresh").setIcon(R.drawable.menu_ico_refresh);
			menu.add(Menu.NONE, MENU_ITEM_SETTINGS, Menu.NONE, "Settings").setIcon(R.drawable.menu_ico_settings_gears);
			menu.add(Menu.NONE, MENU_ITEM_INFO, Menu.NONE, "Info").setIcon(R.drawable.menu_ico_info);
		}
		else if(ACTIVITY_NAME == SETTINGS_ACTIVITY){
			menu.add(Menu.NONE, MENU_ITEM_INFO, Menu.NONE, "Info").setIcon(R.drawable.menu_ico_info);
		}
		else if(ACTIVITY_NAME == CUSTOMER_DETAIL_ACTIVITY){
			menu.add(Menu.NONE, MENU_ITEM_ADD_NEW, Menu.NONE, "New Note").setIcon(R.drawable.menu_ico_plus);
			menu.add(Menu.NONE, MENU_EDIT_CUSTOMER, Menu.NONE, "Edit Info").setIcon(R.drawable.ico_ics_edit);
			menu.add(Menu.NONE, MENU_EDIT_NOTES, Menu.NONE, "Edit Notes").setIcon(R.drawable.notes_off);
            menu.add(Menu.NONE, MENU_ITEM_JOIN, Menu.NONE, "Join").setIcon(R.drawable.join_grey_lite);
		}
        else if(ACTIVITY_NAME == INFO_ACTIVITY){
            menu.add(Menu.NONE, MENU_ITEM_SETTINGS, Menu.NONE, "Settings").setIcon(R.drawable.menu_ico_settings_gears);
        }
        else if(ACTIVITY_NAME == RECENT_LIST_ACTIVITY){
            menu.add(Menu.NONE, MENU_ITEM_SETTINGS, Menu.NONE, "Settings").setIcon(R.drawable.menu_ico_settings_gears);
            menu.add(Menu.NONE, MENU_ITEM_INFO, Menu.NONE, "Info").setIcon(R.drawable.menu_ico_info);
            menu.add(Menu.NONE, MENU_ITEM_REFRESH, Menu.NONE, "Refresh").setIcon(R.drawable.menu_ico_refresh);
        }
        else if(ACTIVITY_NAME == BUSINESS_SETTINGS_ACTIVITY){
            menu.add(Menu.NONE, MENU_ITEM_RECENT, Menu.NONE, "Recent").setIcon(R.drawable.recents_off);
            menu.add(Menu.NONE, MENU_ITEM_INFO, Menu.NONE, "Info").setIcon(R.drawable.menu_ico_info);
        }
		// The returned value comes from the base Activity implementation, whatever items were
		// added above.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the items handled here; for the others it becomes whatever the base
		// Activity returns.
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_ITEM_SETTINGS:
			if(MyLog.DEBUG ) MyLog.d(TAG, "MENU_ITEM_SETTINGS pressed");
			goToSettings();
			break;
		case MENU_ITEM_INFO:
			if(MyLog.DEBUG ) MyLog.d(TAG, "MENU_ITEM_INFO pressed");
			goToInfo();
			break;
		// Refresh, add and the two edit items are not acted on here; like unknown ids, they go to
		// the base Activity handling.
		case MENU_ITEM_REFRESH:
			if(MyLog.DEBUG ) MyLog.d(TAG, "MENU_ITEM_REFRESH pressed");
			result = super.onOptionsItemSelected(item);
			break;
		case MENU_ITEM_ADD_NEW:
			if(MyLog.DEBUG ) MyLog.d(TAG, "MENU_ITEM: add new pressed");
			result = super.onOptionsItemSelected(item);
			break;
		case MENU_EDIT_CUSTOMER:
			if(MyLog.DEBUG ) MyLog.d(TAG, "MENU_ITEM: edit customer pressed");
			result = super.onOptionsItemSelected(item);
			break;
		case MENU_EDIT_NOTES:
			if(MyLog.DEBUG ) MyLog.d(TAG, "MENU_ITEM: edit customer notes pressed");
			result = super.onOptionsItemSelected(item);
			break;
		case MENU_ITEM_RECENT:
			if(MyLog.DEBUG ) MyLog.d(TAG, "MENU_ITEM_INFO pressed");
			goToRecent();
			break;
		// MENU_ITEM_JOIN has no case of its own, so it ends up here along with any unknown id.
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Starts the settings screen and finishes the held activity so it leaves the back stack. Any
	 * exception is only logged and not rethrown.
	 */
	public void goToSettings(){
		try{
			Intent settingsIntent = new Intent();
				settingsIntent.setClass(activity, SettingsTabLayoutActivity.class);
			activity.startActivity(settingsIntent);
			activity.finish();
			
		}catch(Exception e){
			if(MyLog.ERROR) MyLog.e(TAG, "MENU_ITEM_SETTINGS Exception: " + e);
		}
	}
	
	/**
	 * Follows the same pattern as goToSettings, but targets InfoActivity.
	 */
	public void goToInfo(){
		try{
			Intent infoIntent = new Intent();
				infoIntent.setClass(activity, InfoActivity.class);
			activity.startActivity(infoIntent);
			activity.finish();
			
		}catch(Exception e){
			if(MyLog.ERROR) MyLog.e(TAG, "MENU_ITEM_INFO Exception: " + e);
		}
	}
	
	/**
	 * Opens TabLayoutActivity and, as with the other navigation methods, finishes the held
	 * activity.
	 */
	public void goToRecent(){
		try {
			Intent recentIntent = new Intent();
			recentIntent.setClass(activity, TabLayoutActivity.class);



			activity.startActivity(recentIntent);
			activity.finish();
		}catch (Exception e){
			if(MyLog.ERROR) MyLog.e(TAG, "MENU_ITEM_RECENT Exception: " + e);
		}
	}
	/**
	 * @param activity the activity to set
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * @return the activity
	 */
	public Activity getActivity() {
		return activity;
	}

	

}
