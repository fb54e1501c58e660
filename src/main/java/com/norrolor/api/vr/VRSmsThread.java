package com.norrolor.api.vr;

import org.json.JSONObject;

/**
 * One sms thread as the REST server lists it. JSON keys: thread (the other party's number),
 * first and last (epoch seconds of the first and last sms), lastsms (its text), length (count).
 */
public class VRSmsThread {
	private JSONObject m_joThread;

	VRSmsThread(JSONObject joThread) {
		m_joThread = joThread;
	}

	public String getNumber() {
		return m_joThread.optString("thread", null);
	}

	public int getLength() {
		return m_joThread.optInt("length", 0);
	}

	public String toJSONString() {
		return m_joThread.toString();
	}
}
