package com.norrolor.api.vr;

import org.json.JSONObject;

/**
 * Reply of testCall: {"jobid", "ani": the caller id the test call shows}.
 */
public class VRTestCallResponse extends VRResponse {

	private String m_sJobId = null;
	private String m_sAni = null;

	public VRTestCallResponse(JSONObject joResp) {
		super(joResp);
		if (m_bSuccess) {
			JSONObject jo = getSuccessObject();
			m_sJobId = jo.optString("jobid", null);
			m_sAni = jo.optString("ani", null);
		}
	}

	public String getJobId() { return m_sJobId; }
	public String getAni() { return m_sAni; }
}
