package com.norrolor.api.vr;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reply of getOffers: {"personid", "hasoffers", "hadoffers", "availableoffers", "pendingoffers"
 * (arrays of offer ids), "alacarte", "credits" (arrays of objects, e.g. {"sms": 1.0}), "daysleft",
 * "injeopardy", "accountstate" ("active", "suspended" or "deleted", with ",substate" added)}.
 * A missing array reads as an empty one.
 */
public class VROfferResponse extends VRResponse {

	protected JSONObject m_joOffers = new JSONObject();

	public VROfferResponse(JSONObject joResp) {
		super(joResp);
		if (m_bSuccess) {
			m_joOffers = getSuccessObject();
		}
	}

	protected JSONArray optArray(String sKey) {
		JSONArray ja = m_joOffers.optJSONArray(sKey);
		return ja != null ? ja : new JSONArray();
	}

	public int getPersonID() { return m_joOffers.optInt("personid", 0); }
	public JSONArray getHasOffers() { return optArray("hasoffers"); }
	public JSONArray getHadOffers() { return optArray("hadoffers"); }
	public JSONArray getAvailableOffers() { return optArray("availableoffers"); }
	public JSONArray getPendingOffers() { return optArray("pendingoffers"); }
	public JSONArray getM_alacarte() { return optArray("alacarte"); }
	public JSONArray getM_credits() { return optArray("credits"); }
	public int getDaysLeft() { return m_joOffers.optInt("daysleft", 0); }
	public boolean getInJeopardy() { return optBool(m_joOffers, "injeopardy"); }
	public String getAccountState() { return m_joOffers.optString("accountstate", ""); }
	public JSONArray getCapabilities() { return optArray("capabilities"); }
}
