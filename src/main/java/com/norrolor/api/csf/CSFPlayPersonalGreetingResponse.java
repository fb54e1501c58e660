package com.norrolor.api.csf;

import com.norrolor.api.vr.VRResponse;

import org.json.JSONObject;

/**
 * Reply of getGreetingUrl: {"id", "url"}; url is left out when the greeting has no audio.
 */
public class CSFPlayPersonalGreetingResponse extends VRResponse {

	private String m_sPlayUrl = null;

	public CSFPlayPersonalGreetingResponse(JSONObject jo) {
		super(jo);
		if (m_bSuccess) {
			String sUrl = getSuccessObject().optString("url", "");
			m_sPlayUrl = sUrl.length() > 0 ? sUrl : null;
		}
	}

	public String getPlayUrl() { return m_sPlayUrl; }
}
