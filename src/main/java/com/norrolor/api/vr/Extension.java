package com.norrolor.api.vr;

/**
 * A caller choice as VRSettings reads it from the settings' "extensions" entries
 * [ext, enabled, name, ...]: the keypad digit, its name and whether it is on.
 */
public class Extension {
	private int m_iExt;
	private String m_sName;
	private boolean m_bEnabled;

	public Extension(int iExt, String sName, boolean bEnabled) {
		m_iExt = iExt;
		m_sName = sName;
		m_bEnabled = bEnabled;
	}

	public int getExtension() {
		return m_iExt;
	}

	public String getName() {
		return m_sName;
	}

	public boolean isEnabled() {
		return m_bEnabled;
	}
}
