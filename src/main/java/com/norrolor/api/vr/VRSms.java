/*
 * Holds one sms, either built by fromJSON from a thread reply (VRSmsThreadResponse calls it for
 * each record) or filled on the device through the constructor, init and the setters. fromJSON
 * sets only the server fields and marks the sms as state 3 and SYNCED; thread and location stay
 * null until set. toJSONString writes every field back as a flat object, with the attachments
 * reduced to a count.
 */
package com.norrolor.api.vr;

import com.norrolor.misc.SyncConstants.SyncState;
import com.norrolor.utils.MyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One sms of a thread as the REST server lists it. JSON keys: id, date (epoch seconds), dir
 * (1 outgoing, 0 incoming), txt, attach (array of VRAttachment records). The thread id (the other
 * party's number), location, local state and sync state stay on the device.
 */
public class VRSms {

	private static final String TAG = "VRSms";

	private String m_sId = null;
	private long m_lDateEpoch = 0;
	private int m_iDirection = 0;
	private String m_sTxt = null;
	private String m_sThreadId = null;
	private String m_sLocation = null;
	private int m_iState = 0;
	/**
	 * Defaults to SYNCED, so an sms made with the no-argument constructor counts as synced until
	 * init or setSyncState changes it.
	 */
	private SyncState m_eSyncState = SyncState.SYNCED;
	/**
	 * Null unless fromJSON found a non-empty attach array.
	 */
	private ArrayList<VRAttachment> m_alAttachments = null;

	public VRSms() {
	}

	public VRSms(String sId, long lDateEpoch, int iDirection, String sTxt, String sThreadId, String sLocation, int iState,
			SyncState eSyncState) {
		init(sId, lDateEpoch, iDirection, sTxt, sThreadId, sLocation, iState, eSyncState);
	}

	/**
	 * Overwrites every field but the attachment list, which only fromJSON fills.
	 */
	public void init(String sId, long lDateEpoch, int iDirection, String sTxt, String sThreadId, String sLocation, int iState,
			SyncState eSyncState) {
		m_sId = sId;
		m_lDateEpoch = lDateEpoch;
		m_iDirection = iDirection;
		m_sTxt = sTxt;
		m_sThreadId = sThreadId;
		m_sLocation = sLocation;
		m_iState = iState;
		m_eSyncState = eSyncState;
	}

	/**
	 * From one record of a thread reply; the state is 3 and the sync state SYNCED.
	 */
	static VRSms fromJSON(JSONObject jo) {
		// A missing id stays null, a missing date or dir becomes 0 (so the sms reads as incoming),
		// and missing text becomes an empty string.
		VRSms vrSms = new VRSms(jo.optString("id", null), jo.optLong("date", 0), jo.optInt("dir", 0),
				jo.optString("txt", ""), null, null, 3, SyncState.SYNCED);
		JSONArray jaAttach = jo.optJSONArray("attach");
		if (jaAttach != null && jaAttach.length() > 0) {
			vrSms.m_alAttachments = new ArrayList<VRAttachment>();
			for (int i = 0; i < jaAttach.length(); i++) {
				// Entries that are not objects are skipped: [{...}, 5] yields one attachment.
				JSONObject joAtt = jaAttach.optJSONObject(i);
				if (joAtt != null) {
					vrSms.m_alAttachments.add(VRAttachment.fromJSON(joAtt));
				}
			}
		}
		return vrSms;
	}

	public String getId() { return m_sId; }
	public void setId(String sId) { m_sId = sId; }
	/** epoch seconds */
	public long getDateEpoch() { return m_lDateEpoch; }
	public void setDateEpoch(long lDateEpoch) { m_lDateEpoch = lDateEpoch; }
	/** 1 outgoing, 0 incoming */
	public int getDirection() { return m_iDirection; }
	public void setDirection(int iDirection) { m_iDirection = iDirection; }
	public String getTxt() { return m_sTxt; }
	public void setTxt(String sTxt) { m_sTxt = sTxt; }
	public String getThreadId() { return m_sThreadId; }
	public void setThreadId(String sThreadId) { m_sThreadId = sThreadId; }
	public String getLocation() { return m_sLocation; }
	public void setLocation(String sLocation) { m_sLocation = sLocation; }
	public int getState() { return m_iState; }
	public void setState(int iState) { m_iState = iState; }
	public SyncState getSyncState() { return m_eSyncState; }
	public void setSyncState(SyncState eSyncState) { m_eSyncState = eSyncState; }

	public boolean isIncoming() {
		return m_iDirection == 0;
	}

	public boolean hasSyncState(SyncState eSyncState) {
		return m_eSyncState == eSyncState;
	}

	/** may be null */
	public ArrayList<VRAttachment> getAttachments() {
		return m_alAttachments;
	}

	public int numAttachments() {
		return m_alAttachments == null ? 0 : m_alAttachments.size();
	}

	public String toJSONString() {
		JSONObject jo = new JSONObject();
		try {
			// In org.json a null value removes the key, so a null id, text or thread is left out
			// of the output.
			jo.put("id", m_sId);
			jo.put("date", m_lDateEpoch);
			jo.put("dir", m_iDirection);
			jo.put("txt", m_sTxt);
			jo.put("thread", m_sThreadId);
			jo.put("state", m_iState);
			// String.valueOf writes the enum's name, or "null" when no sync state is set.
			jo.put("sync", String.valueOf(m_eSyncState));
			// Only the count is written, so fromJSON on this string would find no attach array and
			// build no attachments.
			jo.put("attach", numAttachments());
		} catch (JSONException je) {
			if (MyLog.DEBUG) MyLog.d(TAG, "toJSONString:" + je);
		}
		return jo.toString();
	}
}
