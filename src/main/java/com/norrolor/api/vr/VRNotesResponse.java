/*
 * Collects the notes of a successful getNotes reply in array order, skipping entries that aren't
 * JSON objects; on a failed reply the list stays empty.
 */
package com.norrolor.api.vr;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reply of getNotes: an array of note records (see VRNote).
 */
public class VRNotesResponse extends VRResponse {

	private ArrayList<VRNote> m_alNotes = new ArrayList<VRNote>();

	public VRNotesResponse(JSONObject joResp) {
		super(joResp);
		if (m_bSuccess) {
			JSONArray ja = getSuccessArray();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.optJSONObject(i);
				if (jo != null) {
					m_alNotes.add(VRNote.fromJSON(jo));
				}
			}
		}
	}

	public ArrayList<VRNote> getNotes() { return m_alNotes; }
}
