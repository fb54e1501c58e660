package com.norrolor.api.csf;

import com.norrolor.api.vr.VRResponse;

import org.json.JSONObject;

/**
 * Reply of getPreference: {"name", "value" (the stored text, "" when none)}.
 */
public class CsfGetPreferenceResponse extends VRResponse {

	private String m_sValue = null;

	public CsfGetPreferenceResponse(JSONObject jo) {
		super(jo);
		if (m_bSuccess) {
			m_sValue = getSuccessObject().optString("value", "");
		}
	}

	/** null unless the call succeeded */
	public String getPreference() { return m_sValue; }
}
