package com.norrolor.api.csf;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Area codes or available numbers of the service's number pool, as the csf pool calls list them.
 */
public class MyNumberPool {

	private ArrayList<AreaCodes> m_alAreaCodes = new ArrayList<AreaCodes>();
	private ArrayList<AvailableNumbers> m_alNumbers = new ArrayList<AvailableNumbers>();
	private String m_sNpa = null;

	public ArrayList<AreaCodes> getmAreaCodes() {
		return m_alAreaCodes;
	}

	public ArrayList<AvailableNumbers> getmAvailNumbers() {
		return m_alNumbers;
	}

	/** the area code the numbers were asked for */
	public void setNpa(String sNpa) {
		m_sNpa = sNpa;
	}

	/**
	 * Orders the area codes by state name, then by area code, so those of one state follow each
	 * other.
	 */
	public void sort() {
		Collections.sort(m_alAreaCodes, new Comparator<AreaCodes>() {
			@Override
			public int compare(AreaCodes a, AreaCodes b) {
				int iCmp = String.valueOf(a.statelong).compareTo(String.valueOf(b.statelong));
				if (iCmp == 0) {
					iCmp = String.valueOf(a.state).compareTo(String.valueOf(b.state));
				}
				return iCmp != 0 ? iCmp : String.valueOf(a.npa).compareTo(String.valueOf(b.npa));
			}
		});
	}

	public static class AreaCodes {
		public String npa;
		public String state;
		public String statelong;
		public ArrayList<String> cities = new ArrayList<String>();

		static AreaCodes fromJSON(JSONObject jo) {
			AreaCodes oArea = new AreaCodes();
			oArea.npa = jo.optString("npa", "");
			oArea.state = jo.optString("state", "");
			oArea.statelong = jo.optString("statelong", oArea.state);
			JSONArray ja = jo.optJSONArray("cities");
			if (ja != null) {
				for (int i = 0; i < ja.length(); i++) {
					oArea.cities.add(ja.optString(i, ""));
				}
			}
			return oArea;
		}
	}

	public static class AvailableNumbers {
		public String id;
		public String number;
		public String loc;

		static AvailableNumbers fromJSON(JSONObject jo) {
			AvailableNumbers oNumber = new AvailableNumbers();
			oNumber.id = jo.optString("id", "");
			oNumber.number = jo.optString("number", "");
			oNumber.loc = jo.optString("loc", "");
			return oNumber;
		}
	}
}
