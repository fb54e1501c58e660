/*
 * Lets the user pick an area code before choosing a number. onCreate reads the free or premium
 * mode and the plan id from the launching Intent, shows an empty list, and starts a
 * FetchAreaCodesTask with the stored number and PIN behind a loading dialog. The task reports back
 * through onRetrievedAreaCodes, which either fills the adapter or shows an error that closes the
 * screen. A tapped row arrives in onSelectedArea, which opens NumberSelectionActivity. Lifecycle
 * callbacks send NumSelect analytics events.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.FetchAreaCodeTaskListener;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.ui.component.AreaCodeSelectionAdapter;
import com.norrolor.android.bca.ui.component.ErrorDialog;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.android.bca.util.BcmGoogleAnalytics;
import com.norrolor.api.csf.MyNumberPool;
import com.norrolor.utils.GoogleAnalyticsUtils;

import java.util.ArrayList;

public class AreaCodeSelectionActivity extends Activity implements AreaCodeSelectionAdapter.AreaCodeSelectionListener, FetchAreaCodeTaskListener
{
	private static final String TAG = "AreaCodeSelectionActivity";

	private AreaCodeSelectionAdapter areaCodeSelectionAdapter = null;
	/**
	 * This stays false only when there is no Intent. An Intent without num_select_mode sets it to
	 * true, so a missing extra means free mode.
	 */
	private boolean isFree = false;
	private String id;
	private BcmSyncUtils bcmSyncUtils = new BcmSyncUtils();

	TextView tvNote;
	RecyclerView recyclerViewAreaCodes;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayShowHomeEnabled(false);

		// Receiving number selection mode and plan id from the Intent
		Intent itt = getIntent();
		if (itt != null) {
			isFree = itt.getBooleanExtra("num_select_mode", true);
			id = itt.getStringExtra("planid");
		}

		setContentView(R.layout.activity_area_code_selection);

		tvNote = (TextView) findViewById(R.id.tvNote);
		// The footer text follows the mode: number_selection_footer for free,
		// number_selection_footer_prem otherwise.
		tvNote.setText(isFree ? getString(R.string.number_selection_footer) : (getString(R.string.number_selection_footer_prem)));

		recyclerViewAreaCodes = (RecyclerView) findViewById(R.id.recyclerViewAreaCodes);
		recyclerViewAreaCodes.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
		recyclerViewAreaCodes.setLayoutManager(new LinearLayoutManager(this));

		// The list starts empty so the RecyclerView has an adapter at once; rows appear only after
		// setAreaCodes.
		areaCodeSelectionAdapter = new AreaCodeSelectionAdapter(new ArrayList<MyNumberPool.AreaCodes>(), this);
		recyclerViewAreaCodes.setAdapter(areaCodeSelectionAdapter);

		getAreaCodes();

		configureClose();
	}

	private void getAreaCodes()
	{
		BCAUtils.showLoadingDialog(getFragmentManager(), "Please wait...");
		// The task is an inner class of bcmSyncUtils, so it must be created through that instance.
		// isFree is passed on, and this activity is the listener that receives the result.
		bcmSyncUtils.new FetchAreaCodesTask(BCAPreference.getNumber(this), BCAPreference.getPIN(this), isFree, this).execute();
	}

	@Override
	public void onRetrievedAreaCodes(ArrayList<MyNumberPool.AreaCodes> areaCodes)
	{
		BCAUtils.dismissLoadingDialog();

		// Null and empty lists are treated alike. The loading dialog is already dismissed, and the
		// listener given to the error dialog finishes the activity because there is nothing to
		// choose from.
		if(areaCodes == null || areaCodes.size() == 0)
		{
			ErrorDialog.getInstance(AreaCodeSelectionActivity.this, getString(R.string.error_service_title), getString(R.string.error_service_text), null, new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					finish();
				}
			}).show(getFragmentManager(), TAG);
		}
		else
		{
			areaCodeSelectionAdapter.setAreaCodes(areaCodes);
		}
	}

	private void configureClose()
	{
		BCAUtils.addToHistory("upgWalkThroughHistStack", this);
	}

	@Override
	public void onSelectedArea(MyNumberPool.AreaCodes selectedAreaCode)
	{
		BcmApp bcmapp = (BcmApp) getApplication();
		BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "NumSelect", "Select", "AreaCode");

		Intent intent = new Intent(this, NumberSelectionActivity.class);
		intent.putExtra("IS_FREE", isFree);
		// Only the npa of the chosen entry is forwarded, under SELECTED_AREA_CODE. The mode goes
		// under IS_FREE, not num_select_mode, and the plan id is passed through unchanged.
		intent.putExtra("SELECTED_AREA_CODE", selectedAreaCode.npa);
		intent.putExtra("planid", id);
		// This activity is not finished here, so Back from number selection returns to the area
		// code list.
		startActivity(intent);
	}

	@Override
	public void onPause() {
		super.onPause();

		BcmApp bcmapp = (BcmApp) getApplication();

		BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "NumSelect", "Pause");
	}

	@Override
	public void onBackPressed()
	{
		BcmApp bcmapp = (BcmApp) getApplication();
		BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "NumSelect", "Back");


		super.onBackPressed();
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();

		// Get tracker.
		BcmApp bcmapp = (BcmApp) getApplication();

		// Start, Pause, Stop and Back are each sent as separate NumSelect events, alongside the
		// screen view.
		BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "NumSelect", "Start");

		GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), getClass().getSimpleName());
	}

	@Override
	public void onStop() 
	{
		super.onStop();

		// Get tracker.
		BcmApp bcmapp = (BcmApp) getApplication();

		BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "NumSelect", "Stop");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
