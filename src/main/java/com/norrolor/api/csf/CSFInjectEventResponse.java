package com.norrolor.api.csf;

import com.norrolor.api.vr.VRResponse;

import org.json.JSONObject;

/**
 * Reply of injectEvent: {"success": true}.
 */
public class CSFInjectEventResponse extends VRResponse {

	public CSFInjectEventResponse(JSONObject jo) {
		super(jo);
	}
}
