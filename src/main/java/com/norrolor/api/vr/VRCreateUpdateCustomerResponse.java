package com.norrolor.api.vr;

import org.json.JSONObject;

/**
 * Reply of the customer writes: the customer record as stored (see VRCustomer); abid, fileas,
 * favorite and updated are read.
 */
public class VRCreateUpdateCustomerResponse extends VRResponse {

	private int m_iAbId = 0;
	private String m_sFileAs = null;
	private boolean m_bFavorite = false;
	private String m_sUpdated = null;

	public VRCreateUpdateCustomerResponse(JSONObject joResp) {
		super(joResp);
		if (m_bSuccess) {
			JSONObject jo = getSuccessObject();
			m_iAbId = jo.optInt("abid", 0);
			m_sFileAs = jo.optString("fileas", "");
			m_bFavorite = optBool(jo, "favorite");
			m_sUpdated = jo.optString("updated", "");
		}
	}

	public int getAbId() { return m_iAbId; }
	public String getFileAs() { return m_sFileAs; }
	public boolean getFavorite() { return m_bFavorite; }
	public String getUpdated() { return m_sUpdated; }
}
