package com.norrolor.api.vvm;

import com.norrolor.api.vr.VRResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reply of getMessageList: an array of message records (see VvmMessage).
 */
public class VvmMessageListResponse extends VRResponse {

	private ArrayList<VvmMessage> m_alMessages = new ArrayList<VvmMessage>();

	public VvmMessageListResponse(JSONObject jo) {
		super(jo);
		if (m_bSuccess) {
			JSONArray ja = getSuccessArray();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject joMsg = ja.optJSONObject(i);
				if (joMsg != null) {
					m_alMessages.add(new VvmMessage(joMsg));
				}
			}
		}
	}

	/**
	 * The messages; sState ("new" or "read") keeps only those, null keeps all.
	 */
	public ArrayList<VvmMessage> getMsgList(String sState) {
		if (sState == null) {
			return m_alMessages;
		}
		ArrayList<VvmMessage> al = new ArrayList<VvmMessage>();
		for (VvmMessage m : m_alMessages) {
			if (sState.equalsIgnoreCase(m.getState())) {
				al.add(m);
			}
		}
		return al;
	}
}
