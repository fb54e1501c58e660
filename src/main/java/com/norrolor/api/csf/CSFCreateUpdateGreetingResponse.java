package com.norrolor.api.csf;

import com.norrolor.api.vr.VRResponse;

import org.json.JSONObject;

/**
 * Reply of createUpdateGreeting: {"id", "version" (the new version)}.
 */
public class CSFCreateUpdateGreetingResponse extends VRResponse {

	public CSFCreateUpdateGreetingResponse(JSONObject jo) {
		super(jo);
	}
}
