package com.norrolor.api.csf;

import com.norrolor.api.vr.VRResponse;

import org.json.JSONObject;

/**
 * Reply of greetings: {"success": [[id, version, has audio], ...]}. joResp is the whole reply
 * when it is a success, null otherwise.
 */
public class CSFGreetingListResponse extends VRResponse {

	public JSONObject joResp = null;

	public CSFGreetingListResponse(JSONObject jo) {
		super(jo);
		if (m_bSuccess) {
			joResp = jo;
		}
	}
}
