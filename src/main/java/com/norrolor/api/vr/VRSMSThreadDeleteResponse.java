package com.norrolor.api.vr;

import org.json.JSONObject;

/**
 * Reply of deleteSMS: {"success": true}.
 */
public class VRSMSThreadDeleteResponse extends VRResponse {

	public VRSMSThreadDeleteResponse(JSONObject joResp) {
		super(joResp);
	}
}
