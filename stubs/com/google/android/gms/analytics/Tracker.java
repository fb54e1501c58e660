package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker (play-services-analytics),
 * which no registry here serves. It records each hit, with the screen name set at the time, and
 * logs it; nothing is sent anywhere.
 */
public class Tracker {
	private static final String TAG = "GATrackerStandIn";

	private String m_sScreenName = null;
	private final List<Map<String, String>> m_alHits = new ArrayList<Map<String, String>>();

	public Tracker() {
	}

	public synchronized void setScreenName(String sScreenName) {
		m_sScreenName = sScreenName;
	}

	/**
	 * Records the hit; "&cd" carries the current screen name.
	 */
	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		if (m_sScreenName != null && !hit.containsKey("&cd")) {
			hit.put("&cd", m_sScreenName);
		}
		m_alHits.add(hit);
		Log.d(TAG, "hit:" + hit);
	}

	/**
	 * Stand-in only: the hits recorded so far, oldest first.
	 */
	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(m_alHits);
	}
}
