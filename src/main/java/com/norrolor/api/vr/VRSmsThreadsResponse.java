/*
 * Turns a successful getSmsThreads reply into a list of VRSmsThread wrappers; on failure, or when
 * the payload is not an array, the list stays empty but is never null.
 */
package com.norrolor.api.vr;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reply of getSmsThreads: an array of thread records (see VRSmsThread).
 */
public class VRSmsThreadsResponse extends VRResponse {

	private ArrayList<VRSmsThread> m_alThreads = new ArrayList<VRSmsThread>();

	public VRSmsThreadsResponse(JSONObject joResp) {
		super(joResp);
		if (m_bSuccess) {
			JSONArray ja = getSuccessArray();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.optJSONObject(i);
				// Items that are not objects are skipped, so the list can be shorter than the
				// array.
				if (jo != null) {
					m_alThreads.add(new VRSmsThread(jo));
				}
			}
		}
	}

	public ArrayList<VRSmsThread> getThreads() { return m_alThreads; }
}
