package com.norrolor.api.vr;

import org.json.JSONObject;

/**
 * Reply of setCID: {"cid": the client id now bound to the account}.
 */
public class VRSetClientIdResponse extends VRResponse {

	public VRSetClientIdResponse(JSONObject joResp) {
		super(joResp);
	}
}
