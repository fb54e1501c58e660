package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for Google Analytics' com.google.android.gms.analytics.CampaignTrackingReceiver
 * (play-services-analytics), which no registry here serves. It logs the install referrer of the
 * INSTALL_REFERRER intent; nothing is sent anywhere.
 */
public class CampaignTrackingReceiver extends BroadcastReceiver {
	private static final String TAG = "GACampaignStandIn";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "referrer:" + ((intent == null) ? null : intent.getStringExtra("referrer")));
	}
}
