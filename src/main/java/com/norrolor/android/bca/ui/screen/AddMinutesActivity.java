/*
 * Shows the minutes offers screen. onCreate inflates the add_minutes layout and gives a
 * MinutesOffersAdapter built on this activity to a RecyclerView laid out as a vertical list with
 * dividers. onStart reports a screen view to the app's analytics tracker under the simple class
 * name.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.ui.component.MinutesOffersAdapter;
import com.norrolor.utils.GoogleAnalyticsUtils;

public class AddMinutesActivity extends Activity
{
	private static final String TAG = "AddMinutesActivity";

	MinutesOffersAdapter minutesOffersAdapter;
	RecyclerView recyclerViewMinutesOffers;

	/**
	 * Plain holder for one offer's fields. As a non-static inner class, each instance is tied to
	 * an AddMinutesActivity instance.
	 */
	public class MinInfo {
		public String title = "";
		public String id = "";
		public int minutes;
		public int minver;
		public int text;
        public double price = 0.0;
        public String pricestring;
		public String desc;
		public String disc;
	}

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_minutes);

		minutesOffersAdapter = new MinutesOffersAdapter(this);


		recyclerViewMinutesOffers = (RecyclerView) findViewById(R.id.recylerViewMinutesOffers);
		recyclerViewMinutesOffers.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
		recyclerViewMinutesOffers.setLayoutManager(new LinearLayoutManager(this));
		recyclerViewMinutesOffers.setAdapter(minutesOffersAdapter);
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();

		// Get tracker.
		BcmApp bcmapp = (BcmApp) getApplication();

		// This runs on every start, including a return to the screen, so each visit counts as one
		// screen view.
		GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), getClass().getSimpleName());
	}

}
