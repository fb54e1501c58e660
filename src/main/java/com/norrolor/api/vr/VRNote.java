/*
 * Holds one note and converts it to and from the server's JSON. fromJSON builds it from a reply
 * record. The init overloads fill it from the local database; one also splits the stored sync
 * parameters into call type and number, and another adds the joined contact and call columns.
 * toJSONString writes back only the six server keys, so the local row id, state and joined fields
 * stay on the device.
 */
package com.norrolor.api.vr;

import com.norrolor.utils.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A note on a call (aid), on a customer (abid) or on its own, as the REST server lists it. JSON
 * keys: nid, txt (the text URL-encoded, as the app keeps it), aid, abid, color (0..2), lastmod
 * (epoch seconds). The row id, sync state, call type, number and the joined contact and call
 * columns stay on the device.
 */
public class VRNote {

	private static final String TAG = "VRNote";

	private int m_iColId = 0;
	private int m_iNoteId = 0;
	private int m_iAddrBkId = 0;
	private String m_sTxt = null;
	private String m_sActivityId = null;
	private int m_iColor = 0;
	private int m_iLastMod = 0;
	private int m_iState = 0;
	private String m_sSyncParams = null;
	private String m_sCallType = null;
	private String m_sTNum = null;
	private int m_iContactId = 0;
	private String m_sContactDisplayName = null;
	private String m_sFirstName = null;
	private String m_sLastName = null;
	private String m_sCallId = null;
	private String m_sCallNumber = null;
	private String m_sNumberNumber = null;

	public VRNote() {
	}

	/**
	 * Leaves the row id and the last-modified time 0; fromJSON sets the latter afterwards.
	 */
	public VRNote(int iNoteId, int iAddrBkId, String sTxt, String sActivityId, int iColor) {
		m_iNoteId = iNoteId;
		m_iAddrBkId = iAddrBkId;
		m_sTxt = sTxt;
		m_sActivityId = sActivityId;
		m_iColor = iColor;
	}

	/**
	 * Unlike the other constructor, this one leaves the colour 0.
	 */
	public VRNote(int iColId, int iNoteId, int iAddrBkId, String sTxt, String sActivityId) {
		m_iColId = iColId;
		m_iNoteId = iNoteId;
		m_iAddrBkId = iAddrBkId;
		m_sTxt = sTxt;
		m_sActivityId = sActivityId;
	}

	/**
	 * From one record of a notes reply.
	 */
	static VRNote fromJSON(JSONObject jo) {
		// A missing aid stays null, so a note without an activity has no aid rather than an empty
		// one; missing text becomes "".
		VRNote vrNote = new VRNote(jo.optInt("nid", 0), jo.optInt("abid", 0), jo.optString("txt", ""),
				jo.optString("aid", null), jo.optInt("color", 0));
		vrNote.m_iLastMod = jo.optInt("lastmod", 0);
		return vrNote;
	}

	/**
	 * Does not touch the sync parameters, call type, number or joined columns, so these keep any
	 * earlier values.
	 */
	public void init(int iColId, int iNoteId, String sTxt, String sActId, int iAddrBkId, int iColor, int iLastMod, int iState) {
		m_iColId = iColId;
		m_iNoteId = iNoteId;
		m_sTxt = sTxt;
		m_sActivityId = sActId;
		m_iAddrBkId = iAddrBkId;
		m_iColor = iColor;
		m_iLastMod = iLastMod;
		m_iState = iState;
	}

	public void init(int iColId, int iNoteId, String sTxt, String sActId, int iAddrBkId, int iColor, int iLastMod, int iState,
			String sSyncParams) {
		init(iColId, iNoteId, sTxt, sActId, iAddrBkId, iColor, iLastMod, iState);
		m_sSyncParams = sSyncParams;
		// the notes table keeps a call's type and number as "type=<callType>;tnum=<number>"
		if (sSyncParams != null) {
			// Pairs are split on ";" and the 5-character prefix removed:
			// "type=callin;tnum=5551234" gives call type "callin" and number "5551234". Other
			// pairs are ignored and a repeated key keeps its last value; with null params the call
			// type and number stay as they were.
			for (String sPair : sSyncParams.split(";")) {
				if (sPair.startsWith("type="))
					m_sCallType = sPair.substring(5);
				else if (sPair.startsWith("tnum="))
					m_sTNum = sPair.substring(5);
			}
		}
	}

	public void initJoinContactCall(int iColId, int iNoteId, String sTxt, String sActId, int iAddrBkId, int iColor,
			int iLastMod, int iState, int iContactId, String sDisplayName, String sFirstName, String sLastName,
			String sCallId, String sCallNumber, String sNumberNumber) {
		// Goes through the base init, so the sync-parameter fields are untouched here.
		init(iColId, iNoteId, sTxt, sActId, iAddrBkId, iColor, iLastMod, iState);
		m_iContactId = iContactId;
		m_sContactDisplayName = sDisplayName;
		m_sFirstName = sFirstName;
		m_sLastName = sLastName;
		m_sCallId = sCallId;
		m_sCallNumber = sCallNumber;
		m_sNumberNumber = sNumberNumber;
	}

	public int getColId() { return m_iColId; }
	public void setColId(int iColId) { m_iColId = iColId; }
	public int getNoteId() { return m_iNoteId; }
	public void setNoteId(int iNoteId) { m_iNoteId = iNoteId; }
	/** the text, URL-encoded */
	public String getTxt() { return m_sTxt; }
	public void setTxt(String sTxt) { m_sTxt = sTxt; }
	public String getActivityId() { return m_sActivityId; }
	public void setActivityId(String sActivityId) { m_sActivityId = sActivityId; }
	public int getAddrBkId() { return m_iAddrBkId; }
	public void setAddrBkId(int iAddrBkId) { m_iAddrBkId = iAddrBkId; }
	public int getColor() { return m_iColor; }
	public void setColor(int iColor) { m_iColor = iColor; }
	/** local sync state: 2 update, 3 create, 5 delete */
	public int getState() { return m_iState; }
	public void setState(int iState) { m_iState = iState; }
	public String getCallType() { return m_sCallType; }
	public void setCallType(String sCallType) { m_sCallType = sCallType; }
	public String getTNum() { return m_sTNum; }
	public void setTNum(String sTNum) { m_sTNum = sTNum; }
	public int getLastMod() { return m_iLastMod; }
	public String getCallId() { return m_sCallId; }
	public String getCallNumber() { return m_sCallNumber; }
	public String getNumberNumber() { return m_sNumberNumber; }
	public String getContactDisplayName() { return m_sContactDisplayName; }

	/**
	 * JSONObject.put drops a null value, so a note without an activity is sent with no aid key.
	 */
	public String toJSONString() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("nid", m_iNoteId);
			jo.put("txt", m_sTxt);
			jo.put("aid", m_sActivityId);
			jo.put("abid", m_iAddrBkId);
			jo.put("color", m_iColor);
			jo.put("lastmod", m_iLastMod);
		} catch (JSONException je) {
			// Errors are only logged in debug builds; the partial object is still returned.
			if (MyLog.DEBUG) MyLog.d(TAG, "toJSONString:" + je);
		}
		return jo.toString();
	}
}
