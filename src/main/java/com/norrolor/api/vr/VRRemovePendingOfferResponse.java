package com.norrolor.api.vr;

import org.json.JSONObject;

/**
 * Reply of removePendingOffer: the offers object after the change ({"personid", "hasoffers",
 * "pendingoffers"}), read as VROfferResponse reads it.
 */
public class VRRemovePendingOfferResponse extends VROfferResponse {

	public VRRemovePendingOfferResponse(JSONObject joResp) {
		super(joResp);
	}
}
