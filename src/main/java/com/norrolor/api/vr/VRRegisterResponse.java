package com.norrolor.api.vr;

import org.json.JSONObject;

/**
 * Reply of register: {"personid", "pin", "aanum" (the business number, or a comma list of them),
 * "pickup" (true when an existing account was picked up), "offer"}. personid, pin and aanum are
 * required.
 */
public class VRRegisterResponse extends VRResponse {

	private int m_nPersonId = 0;
	private String m_sPIN = null;
	private String m_sAanum = null;
	private boolean m_bAlreadyRegistered = false;

	public VRRegisterResponse(JSONObject joResp) {
		super(joResp);
		if (m_bSuccess) {
			JSONObject jo = getSuccessObject();
			m_bAlreadyRegistered = optBool(jo, "pickup");
			if (!jo.has("personid") || !jo.has("pin") || !jo.has("aanum")) {
				setParseError("register reply");
				return;
			}
			m_nPersonId = jo.optInt("personid", 0);
			m_sPIN = jo.optString("pin", "");
			m_sAanum = jo.optString("aanum", "");
		}
	}

	public int getPersonId() { return m_nPersonId; }
	public String getPIN() { return m_sPIN; }
	public String getAanum() { return m_sAanum; }
	public boolean isAlreadyRegistered() { return m_bAlreadyRegistered; }
}
