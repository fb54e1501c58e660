package com.norrolor.api.vvm;

import com.norrolor.api.vr.VRResponse;

import org.json.JSONObject;

/**
 * Reply of updateMessage: {"id", "state"} as stored.
 */
public class VvmUpdateMessageResponse extends VRResponse {

	public VvmUpdateMessageResponse(JSONObject jo) {
		super(jo);
	}
}
