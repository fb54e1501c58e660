/*
 * Holds one address-book customer and converts it to and from the server's JSON. fromJSON reads a
 * reply record into init, turning the favorite flag into 0/1 and the number arrays into lists
 * through toList. toJSONString writes the same keys back, so a customer read from the server can
 * be posted again. The local row id, sync state and phone-book index are set only through init,
 * the copy constructor and the setters, and are never sent.
 */
package com.norrolor.api.vr;

import com.norrolor.utils.MyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A customer of the business address book kept by the REST server. JSON keys: abid, fileas,
 * firstname, lastname, favorite (0/1), mobile, home, work, other (arrays of numbers), created,
 * updated, touched (epoch seconds). The row id, the local sync state (0 synced, 2 update,
 * 3 create, 5 delete) and the phone-book index stay on the device.
 */
public class VRCustomer {

	private static final String TAG = "VRCustomer";

	/**
	 * Local row id; 0 for a customer built by fromJSON.
	 */
	private int m_iId = 0;
	private int m_iAbId = 0;
	private String m_sFileAs = null;
	private String m_sFirstName = null;
	private String m_sLastName = null;
	private int m_iFavorite = 0;
	/**
	 * Local sync state; 0 by default, which is the synced state.
	 */
	private int m_iState = 0;
	private String m_sPbookindex = null;
	private ArrayList<String> m_alMobile = new ArrayList<String>();
	private ArrayList<String> m_alHome = new ArrayList<String>();
	private ArrayList<String> m_alWork = new ArrayList<String>();
	private ArrayList<String> m_alOther = new ArrayList<String>();
	/**
	 * Epoch seconds, stored as int.
	 */
	private int m_iCreated = 0;
	private int m_iUpdated = 0;
	private int m_iTouched = 0;

	public VRCustomer() {
	}

	/**
	 * Numbers are copied into new lists, so adding to or clearing the copy's numbers leaves the
	 * original's lists alone.
	 */
	public VRCustomer(VRCustomer copy) {
		m_iId = copy.m_iId;
		m_iAbId = copy.m_iAbId;
		m_sFileAs = copy.m_sFileAs;
		m_sFirstName = copy.m_sFirstName;
		m_sLastName = copy.m_sLastName;
		m_iFavorite = copy.m_iFavorite;
		m_iState = copy.m_iState;
		m_sPbookindex = copy.m_sPbookindex;
		m_alMobile = new ArrayList<String>(copy.m_alMobile);
		m_alHome = new ArrayList<String>(copy.m_alHome);
		m_alWork = new ArrayList<String>(copy.m_alWork);
		m_alOther = new ArrayList<String>(copy.m_alOther);
		m_iCreated = copy.m_iCreated;
		m_iUpdated = copy.m_iUpdated;
		m_iTouched = copy.m_iTouched;
	}

	public void init(int iId, int iAbId, String sFileAs, String sFirstName, String sLastName, int iFavorite,
			ArrayList<String> alMobile, ArrayList<String> alHome, ArrayList<String> alWork, ArrayList<String> alOther,
			int iCreated, int iUpdated, int iTouched) {
		// init leaves m_iState and m_sPbookindex as they were.
		m_iId = iId;
		m_iAbId = iAbId;
		m_sFileAs = sFileAs;
		m_sFirstName = sFirstName;
		m_sLastName = sLastName;
		m_iFavorite = iFavorite;
		// The given lists are kept, not copied, so later add or clear calls here change the
		// caller's list too. Null becomes an empty list, so the list getters never hand out null.
		m_alMobile = alMobile != null ? alMobile : new ArrayList<String>();
		m_alHome = alHome != null ? alHome : new ArrayList<String>();
		m_alWork = alWork != null ? alWork : new ArrayList<String>();
		m_alOther = alOther != null ? alOther : new ArrayList<String>();
		m_iCreated = iCreated;
		m_iUpdated = iUpdated;
		m_iTouched = iTouched;
	}

	/**
	 * From one record of a customers reply.
	 */
	static VRCustomer fromJSON(JSONObject jo) {
		VRCustomer vrCust = new VRCustomer();
		// Server records carry no local row id, so 0 is passed; favorite is read through optBool
		// and stored as 1 or 0.
		vrCust.init(0, jo.optInt("abid", 0), jo.optString("fileas", ""), jo.optString("firstname", ""),
				jo.optString("lastname", ""), VRResponse.optBool(jo, "favorite") ? 1 : 0,
				toList(jo.optJSONArray("mobile")), toList(jo.optJSONArray("home")), toList(jo.optJSONArray("work")),
				toList(jo.optJSONArray("other")), jo.optInt("created", 0), jo.optInt("updated", 0), jo.optInt("touched", 0));
		return vrCust;
	}

	private static ArrayList<String> toList(JSONArray ja) {
		ArrayList<String> al = new ArrayList<String>();
		if (ja != null) {
			for (int i = 0; i < ja.length(); i++) {
				// Entries that read as null or empty are skipped: ["555", ""] gives a one-element
				// list.
				String s = ja.optString(i, null);
				if (s != null && s.length() > 0) {
					al.add(s);
				}
			}
		}
		return al;
	}

	/** the local row id */
	public int getiId() { return m_iId; }
	public int getAbId() { return m_iAbId; }
	public void setAbId(int iAbId) { m_iAbId = iAbId; }
	public String getFileAs() { return m_sFileAs; }
	public void setFileAs(String sFileAs) { m_sFileAs = sFileAs; }
	public String getFirstName() { return m_sFirstName; }
	public void setFirstName(String sFirstName) { m_sFirstName = sFirstName; }
	public String getLastName() { return m_sLastName; }
	public void setLastName(String sLastName) { m_sLastName = sLastName; }
	/** 0 or 1 */
	public int getFavorite() { return m_iFavorite; }
	public void setFavorite(int iFavorite) { m_iFavorite = iFavorite; }
	public int getState() { return m_iState; }
	public void setState(int iState) { m_iState = iState; }
	public String getPbookindex() { return m_sPbookindex; }
	public void setPbookindex(String sPbookindex) { m_sPbookindex = sPbookindex; }
	public int getCreatedEpoch() { return m_iCreated; }
	public int getUpdatedEpoch() { return m_iUpdated; }
	public int getTouchedEpoch() { return m_iTouched; }

	public ArrayList<String> getMobile() { return m_alMobile; }
	public ArrayList<String> getHome() { return m_alHome; }
	public ArrayList<String> getWork() { return m_alWork; }
	public ArrayList<String> getOther() { return m_alOther; }

	public void addMobile(String sNumber) { m_alMobile.add(sNumber); }
	public void addHome(String sNumber) { m_alHome.add(sNumber); }
	public void addWork(String sNumber) { m_alWork.add(sNumber); }
	public void addOther(String sNumber) { m_alOther.add(sNumber); }

	/**
	 * Mobile, home, work and other numbers in one new list.
	 */
	public ArrayList<String> getAllNumbers() {
		// Order is mobile, home, work, other. Duplicates across lists are kept, and the result is
		// a new list, so changing it doesn't touch the customer.
		ArrayList<String> al = new ArrayList<String>(m_alMobile);
		al.addAll(m_alHome);
		al.addAll(m_alWork);
		al.addAll(m_alOther);
		return al;
	}

	/**
	 * Clears the lists in place, so a list that came in through init is emptied for its caller as
	 * well.
	 */
	public void removeAllNumbers() {
		m_alMobile.clear();
		m_alHome.clear();
		m_alWork.clear();
		m_alOther.clear();
	}

	/**
	 * The customer as the JSON the server takes.
	 */
	public String toJSONString() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("abid", m_iAbId);
			// Null names go out as "", so the three name keys are always present.
			jo.put("fileas", m_sFileAs == null ? "" : m_sFileAs);
			jo.put("firstname", m_sFirstName == null ? "" : m_sFirstName);
			jo.put("lastname", m_sLastName == null ? "" : m_sLastName);
			jo.put("favorite", m_iFavorite);
			// Each list becomes a JSON array of strings; an empty list still sends [].
			jo.put("mobile", new JSONArray(m_alMobile));
			jo.put("home", new JSONArray(m_alHome));
			jo.put("work", new JSONArray(m_alWork));
			jo.put("other", new JSONArray(m_alOther));
			jo.put("created", m_iCreated);
			jo.put("updated", m_iUpdated);
			jo.put("touched", m_iTouched);
		} catch (JSONException je) {
			// Errors are only logged in debug builds; the object built so far is returned.
			if (MyLog.DEBUG) MyLog.d(TAG, "toJSONString:" + je);
		}
		return jo.toString();
	}
}
