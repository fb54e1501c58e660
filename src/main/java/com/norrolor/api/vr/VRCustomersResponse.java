/*
 * Collects the customers of a successful getCustomers reply in array order; entries that aren't
 * JSON objects are skipped, and a failed reply leaves the list empty.
 */
package com.norrolor.api.vr;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reply of getCustomers: an array of customer records (see VRCustomer).
 */
public class VRCustomersResponse extends VRResponse {

	private ArrayList<VRCustomer> m_alCustomers = new ArrayList<VRCustomer>();

	public VRCustomersResponse(JSONObject joResp) {
		super(joResp);
		if (m_bSuccess) {
			JSONArray ja = getSuccessArray();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.optJSONObject(i);
				if (jo != null) {
					m_alCustomers.add(VRCustomer.fromJSON(jo));
				}
			}
		}
	}

	public ArrayList<VRCustomer> getCustomers() { return m_alCustomers; }
}
