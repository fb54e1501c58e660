/*
 * Parses a dotted version string into major, minor and revision integers and compares two versions
 * field by field. Major decides first, then minor, then revision, and any part not given stays at
 * 0.
 */
package com.norrolor.android.bca.model;

import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

public class AppVersion {
	
	private static final String TAG = "AppVer";
	private int m_nMajor;
	private int m_nMinor;
	private int m_nRevision;
	
	/**
	 * The fields start at 0, so parts missing from sVersion, or an empty string, leave 0 in place.
	 */
	public AppVersion(String sVersion) {
		m_nMajor = 0;
		m_nMinor = 0;
		m_nRevision = 0;
		parse(sVersion);
	}
	
	public boolean parse (String sVersion) {
		boolean bRetVal = false;
		if (MyUtils.isEmpty(sVersion)) {
			if (MyLog.DEBUG) {
				MyLog.d(TAG, "AppVersion:version string is empty");
			}
		} else {
			if (MyLog.DEBUG) {
				MyLog.d(TAG, "AppVersion:Parsing version string=" + sVersion);
			}
			// The dot is escaped because split takes a regex. For example, "2.5" gives two parts:
			// case 2 sets minor to 5, then falls into case 1 to set major to 2, and revision stays
			// 0, so toString gives "2.5.0".
			String[] asVersions = sVersion.split("\\.");
			int nNum = asVersions.length;
			// each case falls through to fill in the lower parts
			switch (nNum) {
			case 3:
				m_nRevision = MyUtils.INT(asVersions[2], 0);
			case 2:
				m_nMinor = MyUtils.INT(asVersions[1], 0);
			case 1:
				m_nMajor = MyUtils.INT(asVersions[0], 0);
				break;
			// Four or more parts match no case, so the fields keep the values they already had.
			default:
				;
			}
		}
		return bRetVal;
	}
	
	int getMajor(){
		return m_nMajor;
	}
	
	int getMinor(){
		return m_nMinor;
	}
	
	int getRevision(){
		return m_nRevision;
	}
	
	@Override
	public String toString() {
		return getVersion();
	}
	
	String getVersion() {
		return m_nMajor + "." + m_nMinor + "." + m_nRevision;
	}
	
	public boolean isGreater(AppVersion vCompare) {
		boolean bGreater = true;
		// Equal versions reach the final branch and return false; 1.3.0 against 1.2.9 returns true
		// at the minor step.
		if (m_nMajor > vCompare.getMajor()) {
			bGreater = true;
		} else if (m_nMajor < vCompare.getMajor()){
			bGreater = false;
		} else if (m_nMinor > vCompare.getMinor()){
			bGreater = true;
		} else if (m_nMinor < vCompare.getMinor()){
			bGreater = false;
		} else if (m_nRevision > vCompare.getRevision()){
			bGreater = true;
		} else {
			bGreater = false;
		}
		return bGreater;
	}
	
	public boolean isLessThan(AppVersion vCompare) {
		boolean bLess = true;
		if (m_nMajor < vCompare.getMajor()) {
			bLess = true;
		} else if (m_nMajor > vCompare.getMajor()){
			bLess = false;
		} else if (m_nMinor < vCompare.getMinor()){
			bLess = true;
		} else if (m_nMinor > vCompare.getMinor()){
			bLess = false;
		} else if (m_nRevision < vCompare.getRevision()){
			bLess = true;
		} else {
			bLess = false;
		}
		return bLess;
	}
}
