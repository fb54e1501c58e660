package com.norrolor.api.vr;

import org.json.JSONObject;

/**
 * Reply of getSettings: the settings object (see MySettings).
 */
public class VRSettingsResponse extends VRResponse {

	public VRSettingsResponse(JSONObject joResp) {
		super(joResp);
		if (m_bSuccess && !(joResp.opt("success") instanceof JSONObject)) {
			setParseError("settings");
		}
	}

	public JSONObject getSettings() { return m_bSuccess ? getSuccessObject() : null; }
}
