package com.norrolor.api.vr;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reply of removePendingOffer: {"personid", "hasoffers", "pendingoffers"} after the change.
 */
public class VRRemovePendingOfferResponse extends VRResponse {

	private JSONObject m_joOffers = new JSONObject();

	public VRRemovePendingOfferResponse(JSONObject joResp) {
		super(joResp);
		if (m_bSuccess) {
			m_joOffers = getSuccessObject();
		}
	}

	public int getPersonID() { return m_joOffers.optInt("personid", 0); }

	public JSONArray getHasOffers() {
		JSONArray ja = m_joOffers.optJSONArray("hasoffers");
		return ja != null ? ja : new JSONArray();
	}

	public JSONArray getPendingOffers() {
		JSONArray ja = m_joOffers.optJSONArray("pendingoffers");
		return ja != null ? ja : new JSONArray();
	}
}
