/*
 * Lets the user view and change the account time zone and daylight-saving flag. Each resume starts
 * a BcmRunAsyncTask that fetches the current setting, and the save menu item starts another that
 * stores the selected zone. runAsync and done form the two halves of that task work; inSaveProcess
 * decides which request runAsync makes and which branch done takes, so it is set before the save
 * task starts. currentTimeZone and isDstOpened carry fetched values into refresh, which updates
 * the switch and the list.
 */
package com.norrolor.android.bca.ui.screen;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.BCARequest;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.IRunAsync;
import com.norrolor.android.bca.ui.component.TimeZoneListAdapter;
import com.norrolor.android.bca.util.BCAConstants;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.api.vr.VRRequest;
import com.norrolor.api.vr.VRStatusResponse;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;

public class TimeZoneActivity extends AuthenticatedActivity implements IRunAsync {
	private static final String TAG = "TimeZoneActivity";
	private TimeZoneListAdapter timeZoneListAdapter;
	private String currentTimeZone;
	private SwitchCompat daylightSavingSwitch;
	private RecyclerView timezonesRecyclerView;

	private boolean isDstOpened;

	private boolean inSaveProcess;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.time_zone_picker);
		setActionBar();
		findViews();

	}

	private void setActionBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayShowTitleEnabled(true);
		actionbar.setHomeAsUpIndicator(R.drawable.arrow_left);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.account_timezone_save_button:
			processSave();
			break;
		default:
			// Unhandled items return false so other handlers can process them.
			result = false;
			break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing first keeps repeated calls from adding the action items twice.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.account_timezone_action_bar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private void findViews() {

		timezonesRecyclerView = (RecyclerView) findViewById(R.id.account_timezones_list);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
		timezonesRecyclerView.setLayoutManager(layoutManager);
		timezonesRecyclerView.setItemAnimator(new DefaultItemAnimator());
		DividerItemDecoration itemDecor = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
		timezonesRecyclerView.addItemDecoration(itemDecor);
		// On a fresh create currentTimeZone is still null, so the adapter is built later in done,
		// after a successful fetch.
		if (currentTimeZone != null)
			prepareTimezoneList();

		daylightSavingSwitch = (SwitchCompat) findViewById(R.id.account_timezone_daylight_saving_switch);
	}

	private void prepareTimezoneList() {
		timeZoneListAdapter = new TimeZoneListAdapter(BCAConstants.TIMEZONES);
		timezonesRecyclerView.setAdapter(timeZoneListAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so the setting is reloaded and the adapter rebuilt each time the
		// screen comes back.
		BcmSyncUtils sy = new BcmSyncUtils();
		BcmSyncUtils.BcmRunAsyncTask rt = sy.new BcmRunAsyncTask(this, true, false);
		rt.execute((Void[]) null);

	}

	@Override
	public boolean runAsync() {
		boolean res = false;
		// when saving or updating values
		if (inSaveProcess) {
			// Sends the offset currently marked in the adapter together with the switch value
			// captured in processSave.
			String selectedTimezone = timeZoneListAdapter.getSelectedTimezoneOffset();
			res = BCARequest.setTimeZone(this, selectedTimezone, isDstOpened);
		} else {
			// when first initializing
			VRStatusResponse resp = BCARequest.getTimeZone(this);
			// A null or unsuccessful response leaves both fields unchanged and reports false.
			if (resp != null && resp.isSuccess()) {
				currentTimeZone = resp.getTimezone();
				isDstOpened = resp.isDst();
				res = true;
			}
		}
		return res;
	}

	@Override
	public void done(boolean result) {
		if (inSaveProcess){
			inSaveProcess = false;
			// A failed save shows the last server response code as an error and keeps the screen
			// open; a successful one closes it.
			if (!result) {
				BCAUtils.showErrorDialog(this, AndroidUtils.interpretLastResponseCode(VRRequest.getLastResponseCode()),
						"TimeZone");
			}else
				finish();
		} else {
			if (!result) {
				BCAUtils.showErrorDialog(this, AndroidUtils.interpretLastResponseCode(VRRequest.getLastResponseCode()),
						"TimeZone");
			}else{
				prepareTimezoneList();
			}
			// refresh runs even after a failed load, so the switch then shows the previous
			// isDstOpened, which is false on a first load.
			refresh();
		}
	}
	
	private void refresh(){
		daylightSavingSwitch.setChecked(isDstOpened);
		if (timeZoneListAdapter != null)
			timeZoneListAdapter.markSelectedTimezone(currentTimeZone);		
	}

	private void processSave() {
			inSaveProcess = true;
			// The switch state is copied before the task starts because runAsync reads
			// isDstOpened, not the switch.
			isDstOpened = daylightSavingSwitch.isChecked();
			BcmSyncUtils sy = new BcmSyncUtils();
			BcmSyncUtils.BcmRunAsyncTask rt = sy.new BcmRunAsyncTask(this, true, false);
			rt.execute((Void[]) null);
	}

	@Override
	public void onStart() {
		super.onStart();
		BcmApp bcmapp = (BcmApp) getApplication();
		GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), getClass().getSimpleName());
	}

	/**
	 * Stop Google analytics activity tracking
	 */
	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalyticsUtils.activityStop(this);
	}

}
