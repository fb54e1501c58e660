package com.norrolor.api.vr;

import org.json.JSONObject;

/**
 * Reply of sendSms: {"smsid": the server's id of the sent sms}.
 */
public class VRSendSmsResponse extends VRResponse {

	private String m_sSmsId = null;

	public VRSendSmsResponse(JSONObject joResp) {
		super(joResp);
		if (m_bSuccess) {
			m_sSmsId = getSuccessObject().optString("smsid", null);
			if (m_sSmsId == null) {
				setParseError("smsid");
			}
		}
	}

	public String getSmsId() { return m_sSmsId; }
}
