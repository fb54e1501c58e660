/*
 * Builds the business settings screen as a fragment. onCreateView inflates the layout, and
 * findViews wires the welcome greeting, caller choices, business hours and after hours rows to
 * open their activities. The offer capabilities stored in BCAPreference then decide whether the
 * greeting and caller choice rows are shown. onResume sets the action bar title, and onStart
 * reports a screen view.
 */
package com.norrolor.android.bca.ui.screen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.LinkedHashMap;

import org.json.JSONArray;

public class AssistantFragment extends Fragment
{
	// ************************************
	// Constants and Pre-defined Vars
	// ************************************
	private static final String TAG = "AssistantFragment (Business Settings View)";

	/**
	 * Insertion-ordered and filled once when the class loads. Putting an existing key again
	 * replaces its value but keeps its original position.
	 */
	private static final LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

	static {
		// Note: Much like a dictionary, don't add duplicate keys as values will be overwritten.
		map.put("", "Business Settings");
	}

	// ************************************
	// Variables
	// ************************************

	// UI Screen nodes.
	private View rootView;
	private View welcomeGreetingItem;
	private View callerChoicesItem;
	private View businessHoursItem;
	private View afterHoursItem;

	/**
	 * Starts false and is only ever set to true, by the capability scan in onCreateView.
	 */
	private boolean P1_CAPABILITY_EXISTS = false;

	// ****************************************************
	// Methods
	// ****************************************************
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.assistant_fragment_layout, container, false);
		findViews();

		// Tells the host that this fragment takes part in the options menu callbacks.
		setHasOptionsMenu(true);

		// Greeting and caller choices are hidden when the offer has the P1 capability.
		String sCapabilities = BCAPreference.getOfferCapabilities(getActivity());
		// Null or empty capabilities skip the scan entirely, so both rows keep the visibility they
		// have in the layout.
		if (sCapabilities != null && sCapabilities.length() > 0) {
			// Parse the String of Capabilities into JSON format for each checking.
			try {
				JSONArray jaCapabilities = new JSONArray(sCapabilities);
				// Every element is checked with no early exit, each after passing through
				// MyUtils.STR. For example, ["X","P1"] sets the flag at index 1.
				for (int i = 0; i < jaCapabilities.length(); i++) {
					if (MyUtils.STR(jaCapabilities.getString(i)).equals("P1")) {
						P1_CAPABILITY_EXISTS = true;
					}
				}

				// Showing/Hiding options depending on Capability.
				if (P1_CAPABILITY_EXISTS) {
					welcomeGreetingItem.setVisibility(View.GONE);
					callerChoicesItem.setVisibility(View.GONE);
				} else {
					welcomeGreetingItem.setVisibility(View.VISIBLE);
					callerChoicesItem.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				// If parsing or reading an element fails, the visibility lines are skipped and
				// both rows keep their layout visibility; the error is only logged.
				MyLog.e(TAG, "Failed to convert String capabilities to JSON Array");
			}

		} else {
			MyLog.d(TAG, "onCreate: this offer doesn't have capabilities...");
		}

		return rootView;
	}

	/**
	 * Must run after rootView is inflated, because every lookup goes through it. Each row gets a
	 * listener that starts its activity from the host activity.
	 */
	private void findViews() {
		welcomeGreetingItem = rootView.findViewById(R.id.settings_welcome_greeting_item);
		welcomeGreetingItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyLog.d(TAG, "onClick: Welcome Greeting...");

				Intent intent = new Intent(getActivity(), GreetingActivity.class);
				// GreetingActivity receives the fixed greetingext value -7.
				intent.putExtra("greetingext", -7);
				startActivity(intent);
			}
		});

		callerChoicesItem = rootView.findViewById(R.id.settings_caller_choices_item);
		callerChoicesItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyLog.d(TAG, "onClick: Caller Choices ...");
				
				Intent intent = new Intent(getActivity(), CallerChoiceActivity.class);
				startActivity(intent);
			}
		});
		
		businessHoursItem = rootView.findViewById(R.id.settings_business_hours_item);
		businessHoursItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyLog.d(TAG, "onClick: Business Hours...");
				
				Intent intent = new Intent(getActivity(), BusinessHoursActivity.class);
				startActivity(intent);
			}
		});

		afterHoursItem = rootView.findViewById(R.id.settings_after_hours_item);
		afterHoursItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyLog.d(TAG, "onClick: Setting Emergency Breakthrough...");

				Intent intent = new Intent(getActivity(), EmergencyActivity.class);
				startActivity(intent);
			}
		});
}

	@Override
	public void onResume() {
		// The title is set again on every resume. The cast requires the host to be an
		// AppCompatActivity that has a support action bar.
		super.onResume();

		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.business_settings_fragment_title);

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Needs the fragment to be attached, since the tracker is reached through the host
		// activity's Application cast to BcmApp.
		BcmApp bcmapp = (BcmApp) getActivity().getApplication();
		GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), getClass().getSimpleName());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLog.e(TAG, "DESTROY");

	}


}
