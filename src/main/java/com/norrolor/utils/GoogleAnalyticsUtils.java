package com.norrolor.utils;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Static Google Analytics helpers over a Tracker: screen views, events and campaign referrers.
 * A null tracker sends nothing.
 */
public class GoogleAnalyticsUtils {
	private static final String TAG = "GAUtils";

	/**
	 * utm parameters of an install referrer and the hit parameters they become.
	 */
	private static final String[][] CAMPAIGN_PARAMS = { { "utm_campaign", "&cn" }, { "utm_source", "&cs" },
			{ "utm_medium", "&cm" }, { "utm_term", "&ck" }, { "utm_content", "&cc" } };

	/**
	 * Sets the screen name and sends a screen view.
	 */
	public static void sendScreenView(Tracker tracker, String sScreenName) {
		if (tracker == null) {
			return;
		}
		tracker.setScreenName(sScreenName);
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("&t", "screenview");
		tracker.send(hit);
	}

	/**
	 * Sends an event; a null label or value is left out of the hit.
	 */
	public static void trackEvent(Tracker tracker, String sCategory, String sAction, String sLabel, Long lValue) {
		if (tracker == null) {
			return;
		}
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("&t", "event");
		hit.put("&ec", sCategory);
		hit.put("&ea", sAction);
		if (sLabel != null) {
			hit.put("&el", sLabel);
		}
		if (lValue != null) {
			hit.put("&ev", String.valueOf(lValue));
		}
		tracker.send(hit);
	}

	public static void trackEvent(Tracker tracker, String sCategory, String sAction, String sLabel) {
		trackEvent(tracker, sCategory, sAction, sLabel, null);
	}

	public static void trackEvent(Tracker tracker, String sCategory, String sAction) {
		trackEvent(tracker, sCategory, sAction, null, null);
	}

	/**
	 * An event with the category as its action.
	 */
	public static void trackEvent(Tracker tracker, String sCategory) {
		trackEvent(tracker, sCategory, sCategory, null, null);
	}

	/**
	 * Marks the end of the activity's screen; screen views are sent from onStart, so this only
	 * logs.
	 */
	public static void activityStop(Activity activity) {
		if (MyLog.DEBUG) MyLog.d(TAG, "activityStop:" + ((activity == null) ? "null" : activity.getClass().getSimpleName()));
	}

	/**
	 * Sends a screen view that carries the campaign of the intent's "referrer" extra
	 * (utm_campaign, utm_source, ...).
	 */
	public static void forwardCampaignTracking(Tracker tracker, Intent intent) {
		if (tracker == null || intent == null) {
			return;
		}
		String sReferrer = intent.getStringExtra("referrer");
		if (MyUtils.isEmpty(sReferrer)) {
			return;
		}
		Map<String, String> nvPairs = MyUtils.parseNVPairs("&", "=", MyUtils.decode(sReferrer));
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("&t", "screenview");
		for (String[] asParam : CAMPAIGN_PARAMS) {
			if (nvPairs.containsKey(asParam[0])) {
				hit.put(asParam[1], nvPairs.get(asParam[0]));
			}
		}
		tracker.send(hit);
	}
}
