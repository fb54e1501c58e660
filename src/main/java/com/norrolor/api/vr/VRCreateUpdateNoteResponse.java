package com.norrolor.api.vr;

import org.json.JSONObject;

/**
 * Reply of createNote and deleteNote: {"nid", "aid" (the activity the note is on, "" if none),
 * "abid" (its customer, 0 if none)}.
 */
public class VRCreateUpdateNoteResponse extends VRResponse {

	private int m_iNoteId = 0;
	private int m_iAbId = 0;
	private String m_sActivityId = null;

	public VRCreateUpdateNoteResponse(JSONObject joResp) {
		super(joResp);
		if (m_bSuccess) {
			JSONObject jo = getSuccessObject();
			m_iNoteId = jo.optInt("nid", 0);
			m_iAbId = jo.optInt("abid", 0);
			m_sActivityId = jo.optString("aid", "");
		}
	}

	public int getNoteId() { return m_iNoteId; }
	public int getAbId() { return m_iAbId; }
	public String getActivityID() { return m_sActivityId; }
}
