package com.norrolor.api.vr;

import org.json.JSONObject;

/**
 * Reply of sendPIN: {"phonesrc": the number the PIN is texted from}.
 */
public class VRSendPinResponse extends VRResponse {

	private String m_sPhoneSrc = null;

	public VRSendPinResponse(JSONObject joResp) {
		super(joResp);
		if (m_bSuccess) {
			m_sPhoneSrc = getSuccessObject().optString("phonesrc", "");
		}
	}

	public String getPhoneSrc() { return m_sPhoneSrc; }
}
