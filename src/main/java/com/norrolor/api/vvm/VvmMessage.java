package com.norrolor.api.vvm;

import org.json.JSONObject;

/**
 * One voicemail message: {"id" (the msgid of its call activity), "state" ("new" or "read"),
 * "annotation"}.
 */
public class VvmMessage {

	private String m_sId;
	private String m_sState;
	private String m_sAnnotation;

	VvmMessage(JSONObject jo) {
		m_sId = jo.optString("id", "");
		m_sState = jo.optString("state", "");
		m_sAnnotation = jo.optString("annotation", "");
	}

	public String getID() { return m_sId; }
	public String getState() { return m_sState; }
	public String getAnnotation() { return m_sAnnotation; }
}
