package com.norrolor.api.vr;

import org.json.JSONObject;

/**
 * Reply of outdial: {"dial": the number the phone calls to be bridged to the target}.
 */
public class VROutdialResponse extends VRResponse {

	private String m_sDial = null;

	public VROutdialResponse(JSONObject joResp) {
		super(joResp);
		if (m_bSuccess) {
			m_sDial = getSuccessObject().optString("dial", null);
		}
	}

	public String getDialPhoneNumber() { return m_sDial; }
}
