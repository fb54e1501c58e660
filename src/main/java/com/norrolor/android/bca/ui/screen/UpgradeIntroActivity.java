/*
 * Shows plan offers in a vertical list with dividers backed by an OffersAdapter, records itself in
 * a named history stack, and reports screen start and stop to analytics.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.ui.component.OffersAdapter;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;

public class UpgradeIntroActivity extends Activity{
/**
 * Holds plan fields; as a non-static inner class, creating one needs an enclosing
 * UpgradeIntroActivity instance.
 */
public class PlanInfo{
	public String title = "";
	public String type = "";
	public String id="";
	public double price = 0;
	public String pricestring;
	public String desc;
	public int text;
	public int minutes;
	public String disc;
	public int minver;
	}
	OffersAdapter offersAdapter;
	RecyclerView recyclerViewOffers;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade_intropage);
		configureClose();
		setTitle(R.string.title_choose_plan);
		offersAdapter=new OffersAdapter(this);
		recyclerViewOffers = (RecyclerView) findViewById(R.id.recylerViewOffers);
		recyclerViewOffers.addItemDecoration(new DividerItemDecoration(this,DividerItemDecoration.VERTICAL));
		recyclerViewOffers.setLayoutManager(new LinearLayoutManager(this));
		recyclerViewOffers.setAdapter(offersAdapter);
	}
	
	private void configureClose()
	{
		// Registers this activity in the BCAUtils history under the key "upgWalkThroughHistStack".
		BCAUtils.addToHistory("upgWalkThroughHistStack", this);
	}
	
	@Override
	public void onStart()
	{
		BcmApp bcmapp = (BcmApp)getApplication();
		// The screen view is sent before super.onStart, while onStop stops tracking before
		// super.onStop.
		GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(),
				getClass().getSimpleName());
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		GoogleAnalyticsUtils.activityStop(this);
		super.onStop();
	}
}
