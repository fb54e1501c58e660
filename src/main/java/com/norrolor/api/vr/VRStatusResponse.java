/*
 * Exposes the fields of a status reply's success object through typed getters; VRStatus caches
 * instances of this class. Missing keys yield defaults: empty strings, 0, false, or null for the
 * two arrays.
 */
package com.norrolor.api.vr;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reply of the status calls: {"email", "altemail", "balance", "overage", "subbalance" (minutes),
 * "aanums" (the business numbers), "prenotes" (quick-note texts), "transcribe", "tz" ("-0500"),
 * "dst"}.
 */
public class VRStatusResponse extends VRResponse {

	/**
	 * Starts empty so that on a failed reply every getter still returns its default.
	 */
	private JSONObject m_joStatus = new JSONObject();

	public VRStatusResponse(JSONObject joResp) {
		super(joResp);
		if (m_bSuccess) {
			m_joStatus = getSuccessObject();
		}
	}

	public String getEmail() { return m_joStatus.optString("email", ""); }
	public int getBalanceMinutes() { return m_joStatus.optInt("balance", 0); }
	public int getOverageMinutes() { return m_joStatus.optInt("overage", 0); }
	public int getM_subbalance() { return m_joStatus.optInt("subbalance", 0); }
	public JSONArray getAANums() { return m_joStatus.optJSONArray("aanums"); }
	public JSONArray getPreNotes() { return m_joStatus.optJSONArray("prenotes"); }
	/**
	 * optBool accepts true, a nonzero number, "true" or "1"; for example "yes" reads as false.
	 */
	public boolean isTranscribe() { return optBool(m_joStatus, "transcribe"); }
	public String getTimezone() { return m_joStatus.optString("tz", ""); }
	public boolean isDst() { return optBool(m_joStatus, "dst"); }
}
