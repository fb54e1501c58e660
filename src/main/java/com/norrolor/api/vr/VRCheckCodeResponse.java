package com.norrolor.api.vr;

import org.json.JSONObject;

/**
 * Reply of checkCode: {"match": whether the code is the one texted to the number}.
 */
public class VRCheckCodeResponse extends VRResponse {

	private boolean m_bMatch = false;

	public VRCheckCodeResponse(JSONObject joResp) {
		super(joResp);
		if (m_bSuccess) {
			m_bMatch = optBool(getSuccessObject(), "match");
		}
	}

	public boolean getMatch() { return m_bMatch; }
}
