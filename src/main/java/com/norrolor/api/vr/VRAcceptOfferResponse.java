package com.norrolor.api.vr;

import org.json.JSONObject;

/**
 * Reply of acceptOffer: the offers object after the change ({"personid", "hasoffers",
 * "pendingoffers"}), read as VROfferResponse reads it.
 */
public class VRAcceptOfferResponse extends VROfferResponse {

	public VRAcceptOfferResponse(JSONObject joResp) {
		super(joResp);
	}
}
