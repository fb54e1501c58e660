package com.norrolor.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norrolor.utils.MyLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The call-routing settings of the account, read by Gson (with ExcludeSettings) from the settings
 * object of the REST server and written back by compileSettingsJson(). The lower-case fields are
 * the JSON keys. "extensions" is an array of [ext, enabled, name, action] arrays; processExt()
 * turns it into the list of Extensions the screens edit and commit() writes that list back.
 * "schedule" is an array of ["yyyyyyy" (Sunday first), "HHMM" open, "HHMM" close] entries;
 * processSchedule() turns it into a day-name map and deprocessSchedule() rebuilds it from that map.
 */
public class MySettings {

	private static final String TAG = "MySettings";

	private static final String NO_DAYS = "nnnnnnn";

	// JSON fields
	private Action action = null;
	private int menuplays = 0;
	private int whisper = 0;
	private ArrayList<ArrayList<String>> schedule = null;
	private ArrayList<ArrayList<Object>> extensions = null;
	private ArrayList<String> emergency = null;
	private String usevm = null;

	// local state, skipped by ExcludeSettings
	private ArrayList<Extensions> m_alExt = null;
	private BusinessHours m_oBusinessHours = null;

	public MySettings() {
	}

	//--------------------------------------------------------------------------------------------
	// caller choices
	//--------------------------------------------------------------------------------------------
	/**
	 * Builds getExt() from the "extensions" JSON. Only enabled entries are listed; an entry
	 * without an action gets an empty one. getExt() stays null when the JSON has no extensions.
	 */
	public void processExt() {
		m_alExt = null;
		if (extensions == null) {
			return;
		}
		m_alExt = new ArrayList<Extensions>();
		Gson gson = new Gson();
		for (ArrayList<Object> aoExt : extensions) {
			if (aoExt == null || aoExt.size() < 3) {
				if (MyLog.INFO) MyLog.i(TAG, "processExt:skipping invalid ext " + aoExt);
				continue;
			}
			Extensions oExt = new Extensions();
			try {
				oExt.ext = (int) Double.parseDouble(String.valueOf(aoExt.get(0)));
			} catch (NumberFormatException e) {
				if (MyLog.INFO) MyLog.i(TAG, "processExt:bad ext " + aoExt.get(0));
				continue;
			}
			String sEnabled = String.valueOf(aoExt.get(1));
			oExt.enabled = "true".equalsIgnoreCase(sEnabled) || "1".equals(sEnabled) || "1.0".equals(sEnabled);
			oExt.name = aoExt.get(2) == null ? "" : String.valueOf(aoExt.get(2));
			if (aoExt.size() > 3 && aoExt.get(3) != null) {
				oExt.action = gson.fromJson(gson.toJsonTree(aoExt.get(3)), Action.class);
			}
			if (oExt.action.type == null) {
				oExt.action.type = "";
			}
			if (oExt.action.params == null) {
				oExt.action.params = new Params();
			}
			if (oExt.enabled) {
				m_alExt.add(oExt);
			}
		}
	}

	/**
	 * Writes the caller-choice list back into the "extensions" JSON field.
	 */
	public void commit() {
		if (m_alExt == null) {
			return;
		}
		ArrayList<ArrayList<Object>> alRaw = new ArrayList<ArrayList<Object>>();
		for (Extensions oExt : m_alExt) {
			if (oExt == null) {
				continue;
			}
			ArrayList<Object> aoExt = new ArrayList<Object>();
			aoExt.add(oExt.ext);
			aoExt.add(oExt.enabled);
			aoExt.add(oExt.name == null ? "" : oExt.name);
			if (oExt.action != null) {
				aoExt.add(oExt.action);
			}
			alRaw.add(aoExt);
		}
		extensions = alRaw;
	}

	public ArrayList<Extensions> getExt() {
		return m_alExt;
	}

	public void setExt(ArrayList<Extensions> alExt) {
		m_alExt = alExt;
	}

	/**
	 * A copy of the list (same elements), kept to restore after a failed save.
	 */
	public ArrayList<Extensions> getCopyExt() {
		return m_alExt == null ? null : new ArrayList<Extensions>(m_alExt);
	}

	/**
	 * A new enabled caller choice; it is not added to the list.
	 */
	public Extensions getNewExtension() {
		return new Extensions();
	}

	//--------------------------------------------------------------------------------------------
	// business hours
	//--------------------------------------------------------------------------------------------
	/**
	 * Builds getBusinessHours() from "schedule", taking alDefault when there is none.
	 */
	public void processSchedule(ArrayList<ArrayList<String>> alDefault, String[] asDayNames) {
		if (schedule == null || schedule.isEmpty()) {
			schedule = copySchedule(alDefault);
		}
		HashMap<String, BusHourObject> hmDays = new HashMap<String, BusHourObject>();
		for (ArrayList<String> alEntry : schedule) {
			if (alEntry == null || alEntry.size() < 3 || alEntry.get(0) == null) {
				if (MyLog.INFO) MyLog.i(TAG, "processSchedule:skipping invalid entry " + alEntry);
				continue;
			}
			String sDays = alEntry.get(0);
			Date dStart = toDate(alEntry.get(1));
			Date dEnd = toDate(alEntry.get(2));
			for (int i = 0; i < asDayNames.length && i < sDays.length(); i++) {
				if (sDays.charAt(i) == 'y' || sDays.charAt(i) == 'Y') {
					hmDays.put(asDayNames[i], new BusHourObject(i, asDayNames[i], dStart, dEnd));
				}
			}
		}
		m_oBusinessHours = new BusinessHours(hmDays);
	}

	/**
	 * Rebuilds "schedule" from the map of getBusinessHours() (days with the same hours share one
	 * entry), or sets it to alClosed when the business is closed all week or no day is open.
	 */
	public void deprocessSchedule(boolean bClosedAllWeek, ArrayList<ArrayList<String>> alClosed, String[] asDayNames) {
		HashMap<String, BusHourObject> hmDays = (m_oBusinessHours == null) ? null : m_oBusinessHours.getMap();
		ArrayList<ArrayList<String>> alSchedule = new ArrayList<ArrayList<String>>();
		if (!bClosedAllWeek && hmDays != null) {
			LinkedHashMap<String, char[]> lhmHours = new LinkedHashMap<String, char[]>();
			for (int i = 0; i < asDayNames.length && i < NO_DAYS.length(); i++) {
				BusHourObject oDay = hmDays.get(asDayNames[i]);
				if (oDay == null || oDay.stime == null || oDay.etime == null) {
					continue;
				}
				String sKey = toHHMM(oDay.stime) + "," + toHHMM(oDay.etime);
				char[] acDays = lhmHours.get(sKey);
				if (acDays == null) {
					acDays = NO_DAYS.toCharArray();
					lhmHours.put(sKey, acDays);
				}
				acDays[i] = 'y';
			}
			for (Map.Entry<String, char[]> entry : lhmHours.entrySet()) {
				String[] asHours = entry.getKey().split(",");
				ArrayList<String> alEntry = new ArrayList<String>();
				alEntry.add(new String(entry.getValue()));
				alEntry.add(asHours[0]);
				alEntry.add(asHours[1]);
				alSchedule.add(alEntry);
			}
		}
		if (alSchedule.isEmpty()) {
			alSchedule = copySchedule(alClosed);
		}
		schedule = alSchedule;
		if (MyLog.DEBUG) MyLog.d(TAG, "deprocessSchedule:schedule=" + schedule);
	}

	public BusinessHours getBusinessHours() {
		return m_oBusinessHours;
	}

	public ArrayList<ArrayList<String>> getSchedule() {
		return schedule;
	}

	public void setSchedule(ArrayList<ArrayList<String>> alSchedule) {
		schedule = alSchedule;
	}

	private static ArrayList<ArrayList<String>> copySchedule(ArrayList<ArrayList<String>> alFrom) {
		ArrayList<ArrayList<String>> alCopy = new ArrayList<ArrayList<String>>();
		if (alFrom != null) {
			for (ArrayList<String> alEntry : alFrom) {
				alCopy.add(new ArrayList<String>(alEntry));
			}
		}
		return alCopy;
	}

	/**
	 * "HHMM" to a Date of today at that time; a bad value gives 00:00.
	 */
	@SuppressWarnings("deprecation")
	private static Date toDate(String sHHMM) {
		int iHours = 0;
		int iMinutes = 0;
		try {
			iHours = Integer.parseInt(sHHMM.substring(0, 2));
			iMinutes = Integer.parseInt(sHHMM.substring(2, 4));
		} catch (Exception e) {
			if (MyLog.INFO) MyLog.i(TAG, "toDate:bad time " + sHHMM);
		}
		Date d = new Date();
		d.setHours(iHours);
		d.setMinutes(iMinutes);
		d.setSeconds(0);
		return d;
	}

	@SuppressWarnings("deprecation")
	private static String toHHMM(Date d) {
		return String.format(java.util.Locale.US, "%02d%02d", d.getHours(), d.getMinutes());
	}

	//--------------------------------------------------------------------------------------------
	// the other settings
	//--------------------------------------------------------------------------------------------
	public ArrayList<String> getEmergency() {
		return emergency;
	}

	public void setEmergency(ArrayList<String> alEmergency) {
		emergency = alEmergency;
	}

	public int getWhisper() {
		return whisper;
	}

	public void setWhisper(int iWhisper) {
		whisper = iWhisper;
	}

	/**
	 * usevm as the JSON holds it: "true" or "false".
	 */
	public String getUsevm() {
		return usevm;
	}

	public boolean getUseVM() {
		return "true".equalsIgnoreCase(usevm);
	}

	/**
	 * Takes "y"/"n" (or "true"/"false") and stores "true"/"false".
	 */
	public void setUseVM(String sUseVm) {
		usevm = ("y".equalsIgnoreCase(sUseVm) || "true".equalsIgnoreCase(sUseVm)) ? "true" : "false";
	}

	/**
	 * The settings object as the JSON text the server takes, with the caller choices committed.
	 */
	public String compileSettingsJson() {
		commit();
		Gson gson = new GsonBuilder().setExclusionStrategies(new ExcludeSettings()).create();
		String sJson = gson.toJson(this);
		if (MyLog.DEBUG) MyLog.d(TAG, "compileSettingsJson:" + sJson);
		return sJson;
	}

	//--------------------------------------------------------------------------------------------
	// nested types
	//--------------------------------------------------------------------------------------------
	/**
	 * The open hours of one day. Only the hour and minute of stime and etime count.
	 */
	public class BusHourObject {
		public int day;
		public String dayname;
		public Date stime;
		public Date etime;

		public BusHourObject(int iDay, String sDayName, Date dStart, Date dEnd) {
			day = iDay;
			dayname = sDayName;
			stime = dStart;
			etime = dEnd;
		}
	}

	/**
	 * The open days, keyed by day name; getMap() is the live map deprocessSchedule() reads.
	 */
	public class BusinessHours {
		private HashMap<String, BusHourObject> m_hmDays;

		BusinessHours(HashMap<String, BusHourObject> hmDays) {
			m_hmDays = hmDays;
		}

		public HashMap<String, BusHourObject> getMap() {
			return m_hmDays;
		}
	}

	/**
	 * One caller choice: keypad digit ext (1-9), whether it is on, its name and its action.
	 */
	public static class Extensions {
		private int ext = 0;
		private boolean enabled = true;
		private String name = "";
		private Action action = new Action();

		public int getExt() {
			return ext;
		}

		public void setExt(int iExt) {
			ext = iExt;
		}

		public String getName() {
			return name;
		}

		public void setName(String sName) {
			name = sName;
		}

		/**
		 * "0" or "false" turns the choice off, anything else on.
		 */
		public void setBool(String sEnabled) {
			enabled = !("0".equals(sEnabled) || "false".equalsIgnoreCase(sEnabled));
		}

		public Action getAction() {
			return action;
		}

		public void setAction(Action oAction) {
			action = oAction;
		}

		public Action getNewAction() {
			return new Action();
		}
	}

	/**
	 * What a call does: type "dial" (params.tnum), "ann" (play the recorded message), "vm" (take a
	 * message). The settings' own action also uses params.ringtime and params.noanswer.
	 */
	public static class Action {
		private String type = "";
		private Params params = null;

		public String getType() {
			return type;
		}

		public void setType(String sType) {
			type = sType;
		}

		public Params getParams() {
			return params;
		}

		public void setParams(Params oParams) {
			params = oParams;
		}

		public Params getNewParams() {
			return new Params();
		}
	}

	public static class Params {
		private String tnum = null;
		private Integer ringtime = null;
		private String noanswer = null;

		public String getTnum() {
			return tnum;
		}

		public void setTnum(String sTnum) {
			tnum = sTnum;
		}
	}
}
