package com.norrolor.api.vr;

import org.json.JSONObject;

/**
 * Reply of deleteActivities: {"success": true}.
 */
public class VRDeleteActResponse extends VRResponse {

	public VRDeleteActResponse(JSONObject joResp) {
		super(joResp);
	}
}
