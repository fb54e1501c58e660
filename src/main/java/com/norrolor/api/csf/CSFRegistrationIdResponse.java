/*
 * Keeps the push id echoed in a setRegistrationId reply, read only when the reply counts as a
 * success.
 */
package com.norrolor.api.csf;

import com.norrolor.api.vr.VRResponse;

import org.json.JSONObject;

/**
 * Reply of setRegistrationId: {"regid": the id now registered}.
 */
public class CSFRegistrationIdResponse extends VRResponse {

	private String m_sRegId = null;

	public CSFRegistrationIdResponse(JSONObject jo) {
		super(jo);
		if (m_bSuccess) {
			// The null fallback leaves getRegistrationId() null when the success object has no
			// "regid".
			m_sRegId = getSuccessObject().optString("regid", null);
		}
	}

	public String getRegistrationId() { return m_sRegId; }
}
