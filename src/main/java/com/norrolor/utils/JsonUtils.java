package com.norrolor.utils;

import org.json.JSONObject;

/**
 * Static JSON helpers.
 */
public class JsonUtils {
	private static final String TAG = "JsonUtils";

	/**
	 * Logs the object indented, one line per log call.
	 */
	public static void debugPrintJSONObjects(JSONObject json) {
		if (json == null) {
			MyLog.d(TAG, "debugPrintJSONObjects:null");
			return;
		}
		try {
			for (String sLine : json.toString(2).split("\n")) {
				MyLog.d(TAG, sLine);
			}
		} catch (Exception e) {
			MyLog.d(TAG, "debugPrintJSONObjects:" + json);
		}
	}
}
