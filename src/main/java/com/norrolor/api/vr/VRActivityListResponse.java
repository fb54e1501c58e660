package com.norrolor.api.vr;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reply of getActivityList and getActivity: an array of activity records (see VRActivity).
 * Records without an "aid" are skipped.
 */
public class VRActivityListResponse extends VRResponse {

	private ArrayList<VRActivity> m_alActivities = new ArrayList<VRActivity>();

	public VRActivityListResponse(JSONObject joResp) {
		super(joResp);
		if (m_bSuccess) {
			JSONArray ja = getSuccessArray();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.optJSONObject(i);
				if (jo != null && jo.has("aid")) {
					m_alActivities.add(VRActivity.fromJSON(jo));
				}
			}
		}
	}

	public ArrayList<VRActivity> getActivityList() { return m_alActivities; }
}
