package com.norrolor.api.vr;

import org.json.JSONObject;

/**
 * Reply of verifyNumber: {"pinlen": the length of the code texted to the number, as a string}.
 */
public class VRVerifyNumberResponse extends VRResponse {

	private String m_sPinLen = null;

	public VRVerifyNumberResponse(JSONObject joResp) {
		super(joResp);
		if (m_bSuccess) {
			m_sPinLen = getSuccessObject().optString("pinlen", null);
		}
	}

	public String getPinLen() { return m_sPinLen; }
}
