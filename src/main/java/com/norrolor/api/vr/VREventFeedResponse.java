package com.norrolor.api.vr;

import org.json.JSONObject;

/**
 * Reply of getEventFeed: {"url" (the full feed URL, already holding a "?"), "host", "port",
 * "path", "feedprefix"}; only url is read.
 */
public class VREventFeedResponse extends VRResponse {

	private String m_sUrl = null;

	public VREventFeedResponse(JSONObject joResp) {
		super(joResp);
		if (m_bSuccess) {
			m_sUrl = getSuccessObject().optString("url", null);
			if (m_sUrl == null) {
				setParseError("url");
			}
		}
	}

	public String getUrl() { return m_sUrl; }
}
