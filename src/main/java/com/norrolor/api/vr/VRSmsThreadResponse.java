package com.norrolor.api.vr;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reply of getSmsThread: an array of sms records (see VRSms), oldest first. getThread() is never
 * null.
 */
public class VRSmsThreadResponse extends VRResponse {

	private ArrayList<VRSms> m_alSms = new ArrayList<VRSms>();

	public VRSmsThreadResponse(JSONObject joResp) {
		super(joResp);
		if (m_bSuccess) {
			JSONArray ja = getSuccessArray();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.optJSONObject(i);
				if (jo != null) {
					m_alSms.add(VRSms.fromJSON(jo));
				}
			}
		}
	}

	public ArrayList<VRSms> getThread() { return m_alSms; }
}
