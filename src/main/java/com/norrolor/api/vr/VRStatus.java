package com.norrolor.api.vr;

import com.norrolor.utils.MyLog;

/**
 * The account status (GET /urest1.0/vr/status), cached for one login for up to five minutes.
 * refreshStatus() and a forced getStatus() fetch it again.
 */
public class VRStatus {

	private static final String TAG = "VRStatus";

	private static final long MAX_AGE_MS = 5L * 60L * 1000L;

	private static VRStatusResponse m_oStatus = null;
	private static String m_sLogin = null;
	private static long m_lFetchedMs = 0;

	private VRStatus() {
	}

	/**
	 * The cached status, fetched when there is none for sLogin or it is too old. sUnused is not
	 * used.
	 */
	public static VRStatusResponse getStatus(String sLogin, String sPin, String sUnused) {
		return getStatus(sLogin, sPin, sUnused, false);
	}

	public static synchronized VRStatusResponse getStatus(String sLogin, String sPin, String sUnused, boolean bForce) {
		long lNow = System.currentTimeMillis();
		if (!bForce && m_oStatus != null && sLogin != null && sLogin.equals(m_sLogin) && lNow - m_lFetchedMs < MAX_AGE_MS) {
			return m_oStatus;
		}
		VRStatusResponse oStatus = VRRequest.fetchStatus(sLogin, sPin);
		if (oStatus != null && oStatus.isSuccess()) {
			m_oStatus = oStatus;
			m_sLogin = sLogin;
			m_lFetchedMs = lNow;
		} else if (MyLog.INFO) {
			MyLog.i(TAG, "getStatus:failed code=" + VRRequest.getLastResponseCode());
		}
		return oStatus;
	}

	public static void refreshStatus(String sLogin, String sPin) {
		getStatus(sLogin, sPin, null, true);
	}
}
