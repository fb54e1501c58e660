/*
 * Holds one activity record and moves it between the server's JSON and the app. fromJSON fills it
 * from a reply record and derives the day-of-week and days-ago fields from the start time. init
 * and initLocalVars fill it from values the app already has; initLocalVars sets the colour and sms
 * fields, which never come from or go to JSON. setExtension keeps the comma-list extension and its
 * parsed int array in step, and toJSONString writes back the server keys only.
 */
package com.norrolor.api.vr;

import com.norrolor.utils.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * One activity (a call in or out, or an sms) as the REST server lists it, or as the app rebuilds
 * it from its database. JSON keys: aid, type, tnum, start, starttime, duration, abid, result,
 * ext, msgid, audiourl, name, location, favorite, nid, note, msgstate, stack.
 */
public class VRActivity {

	private static final String TAG = "VRActivity";

	/** the kind of local row the app loaded this from (1 = call) */
	public int itype = 1;

	private String m_sActId = null;
	private String m_sType = null;
	private String m_sTNum = null;
	private long m_lStart = 0;
	private String m_sStartTime = null;
	private int m_iDuration = 0;
	private int m_iAddrBkId = 0;
	/**
	 * Whole days between the start and the moment fromJSON ran; it is not updated afterwards, and
	 * init takes it as given.
	 */
	private int m_iDaysAgo = 0;
	/**
	 * Calendar.DAY_OF_WEEK of the start in the device's time zone (Calendar.SUNDAY = 1 through
	 * SATURDAY = 7); 0 when no start was known.
	 */
	private int m_iDayOfWeek = 0;
	private String m_sResult = null;
	private String m_sExtension = null;
	/**
	 * Parsed from m_sExtension by setExtension; both stay null until a non-empty list is set.
	 */
	private int[] m_aiExtension = null;
	private String m_sMsgId = null;
	private String m_sAudioURL = null;
	private String m_sCustomerName = null;
	private String m_sCallerLocation = null;
	private boolean m_bFavorite = false;
	private int m_iNoteId = 0;
	private String m_sNote = null;
	private int m_iMessageState = 0;
	private int m_iStack = 0;
	/**
	 * Set only through initLocalVars; fromJSON and toJSONString neither read nor write these three
	 * fields.
	 */
	private int m_iNoteColor = 0;
	private int m_iSmsDir = 0;
	private String m_sSmsText = null;

	public VRActivity() {
	}

	/**
	 * From one record of an activity reply.
	 */
	static VRActivity fromJSON(JSONObject jo) {
		VRActivity vrAct = new VRActivity();
		vrAct.m_sActId = jo.optString("aid", null);
		vrAct.m_sType = jo.optString("type", null);
		vrAct.m_sTNum = jo.optString("tnum", null);
		vrAct.m_lStart = jo.optLong("start", 0);
		vrAct.m_sStartTime = jo.optString("starttime", null);
		vrAct.m_iDuration = jo.optInt("duration", 0);
		vrAct.m_iAddrBkId = jo.optInt("abid", 0);
		vrAct.m_sResult = jo.optString("result", null);
		// Goes through setExtension so the string and the int array are filled together; a missing
		// or blank ext leaves both null.
		vrAct.setExtension(jo.optString("ext", null));
		vrAct.m_sMsgId = jo.optString("msgid", null);
		vrAct.m_sAudioURL = jo.optString("audiourl", null);
		vrAct.m_sCustomerName = jo.optString("name", null);
		vrAct.m_sCallerLocation = jo.optString("location", null);
		vrAct.m_bFavorite = VRResponse.optBool(jo, "favorite");
		vrAct.m_iNoteId = jo.optInt("nid", 0);
		vrAct.m_sNote = jo.optString("note", null);
		vrAct.m_iMessageState = jo.optInt("msgstate", 0);
		vrAct.m_iStack = jo.optInt("stack", 0);
		// Both derived fields need a known start; with start 0 or missing they stay 0.
		if (vrAct.m_lStart > 0) {
			Calendar cal = Calendar.getInstance();
			// start is in seconds and Calendar wants milliseconds.
			cal.setTimeInMillis(vrAct.m_lStart * 1000L);
			vrAct.m_iDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			// Integer division truncates: a start 3 days and 5 hours ago gives (3*86400 + 18000) /
			// 86400 = 3.
			vrAct.m_iDaysAgo = (int) ((System.currentTimeMillis() / 1000L - vrAct.m_lStart) / 86400L);
		}
		return vrAct;
	}

	public void init(String sActId, int iType, String sType, String sTNum, long lStart, String sStartTime, int iDuration,
			int iAddrBkId, int iDaysAgo, int iDayOfWeek, String sResult, String sExtension, String sMsgId, String sAudioUrl,
			String sName, String sLocation, boolean bFavorite, int iNoteId, String sNote, int iMessageState, int iStack) {
		m_sActId = sActId;
		itype = iType;
		m_sType = sType;
		m_sTNum = sTNum;
		m_lStart = lStart;
		m_sStartTime = sStartTime;
		m_iDuration = iDuration;
		m_iAddrBkId = iAddrBkId;
		m_iDaysAgo = iDaysAgo;
		m_iDayOfWeek = iDayOfWeek;
		m_sResult = sResult;
		// Cleared first because setExtension ignores an empty value; without this, a reused object
		// would keep the previous activity's extension when sExtension is null or blank.
		m_sExtension = null;
		m_aiExtension = null;
		setExtension(sExtension);
		m_sMsgId = sMsgId;
		m_sAudioURL = sAudioUrl;
		m_sCustomerName = sName;
		m_sCallerLocation = sLocation;
		m_bFavorite = bFavorite;
		m_iNoteId = iNoteId;
		m_sNote = sNote;
		m_iMessageState = iMessageState;
		m_iStack = iStack;
	}

	public void initLocalVars(int iNoteColor, int iSmsDir, String sSmsText) {
		m_iNoteColor = iNoteColor;
		m_iSmsDir = iSmsDir;
		m_sSmsText = sSmsText;
	}

	public String getActId() { return m_sActId; }
	public String getType() { return m_sType; }
	public String getTNum() { return m_sTNum; }
	/** epoch seconds */
	public long getStart() { return m_lStart; }
	/** "yyyyMMddHHmmss" */
	public String getStartTime() { return m_sStartTime; }
	public int getDuration() { return m_iDuration; }
	public int getAddrBkId() { return m_iAddrBkId; }
	public int getDaysAgo() { return m_iDaysAgo; }
	public String getResult() { return m_sResult; }
	public String getMsgId() { return m_sMsgId; }
	public String getAudioURL() { return m_sAudioURL; }
	public String getCustomerName() { return m_sCustomerName; }
	public String getCallerLocation() { return m_sCallerLocation; }
	public boolean getFavorite() { return m_bFavorite; }
	public int getNoteId() { return m_iNoteId; }
	public String getNote() { return m_sNote; }
	/** 3 = new voicemail, 1 = heard */
	public int getMessageState() { return m_iMessageState; }
	/** 0 or less = top of its stack */
	public int getStack() { return m_iStack; }

	/** the caller-choice digits as a list such as "1,3" */
	public String getStringExtension() { return m_sExtension; }
	public int[] getExtension() { return m_aiExtension; }

	/**
	 * Takes a comma list such as "1,3"; an empty value leaves the extension as it was.
	 */
	public void setExtension(String sExtension) {
		// Null or blank returns before anything changes, so both the string and the array keep
		// their old values.
		if (sExtension == null || sExtension.trim().length() == 0) {
			return;
		}
		// Java's split drops trailing empty pieces, so "1,3," gives [1, 3], while "1,,3" gives [1,
		// 0, 3].
		String[] asExt = sExtension.split(",");
		m_aiExtension = new int[asExt.length];
		for (int i = 0; i < asExt.length; i++) {
			try {
				m_aiExtension[i] = Integer.parseInt(asExt[i].trim());
			} catch (NumberFormatException e) {
				// A piece that isn't a number becomes 0 instead of failing the whole list: "1,x"
				// gives [1, 0].
				m_aiExtension[i] = 0;
			}
		}
		// The string is stored as given, untrimmed, after the array is built.
		m_sExtension = sExtension;
	}

	public void setAID(String sActId) { m_sActId = sActId; }
	public void setType(String sType) { m_sType = sType; }
	public void setTNUM(String sTNum) { m_sTNum = sTNum; }
	public void setStart(long lStart) { m_lStart = lStart; }
	public void setAddrBkId(int iAddrBkId) { m_iAddrBkId = iAddrBkId; }
	public void setMsgId(String sMsgId) { m_sMsgId = sMsgId; }
	public void setAudioURL(String sAudioURL) { m_sAudioURL = sAudioURL; }
	public void setCustomerName(String sName) { m_sCustomerName = sName; }
	public void setCallerLocation(String sLocation) { m_sCallerLocation = sLocation; }
	public void setMessageState(int iMessageState) { m_iMessageState = iMessageState; }

	/**
	 * Writes only the keys fromJSON reads; itype, the derived day fields and the local sms and
	 * colour fields are left out. JSONObject.put drops a key whose value is null, so null string
	 * fields are absent rather than empty.
	 */
	public String toJSONString() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("aid", m_sActId);
			jo.put("type", m_sType);
			jo.put("tnum", m_sTNum);
			jo.put("start", m_lStart);
			jo.put("starttime", m_sStartTime);
			jo.put("duration", m_iDuration);
			jo.put("abid", m_iAddrBkId);
			jo.put("result", m_sResult);
			jo.put("ext", m_sExtension);
			jo.put("msgid", m_sMsgId);
			jo.put("audiourl", m_sAudioURL);
			jo.put("name", m_sCustomerName);
			jo.put("location", m_sCallerLocation);
			jo.put("favorite", m_bFavorite);
			jo.put("nid", m_iNoteId);
			jo.put("note", m_sNote);
			jo.put("msgstate", m_iMessageState);
			jo.put("stack", m_iStack);
		} catch (JSONException je) {
			// A failing put is only logged in debug builds, and whatever was put before it is
			// still returned.
			if (MyLog.DEBUG) MyLog.d(TAG, "toJSONString:" + je);
		}
		return jo.toString();
	}
}
