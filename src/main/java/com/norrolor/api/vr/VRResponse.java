package com.norrolor.api.vr;

import com.norrolor.utils.MyLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A reply of the service's REST server: {"success": payload} or {"error": {"code", "human"}}.
 * It is a success when "success" is present and not false. The reply classes of the vr, csf and
 * vvm calls read their payload from getSuccessObject() or getSuccessArray(); a payload they cannot
 * read turns the reply into a failure with code 2.
 */
public class VRResponse {

	private static final String TAG = "VRResp";

	public static final int RESPONSE_PARSE_ERROR_CODE = 2;

	protected boolean m_bSuccess = false;
	protected int m_nErrCode = 0;
	protected String m_sErrMsg = "";
	protected JSONObject m_joResp = null;
	private Object m_oSuccess = null;

	public VRResponse(JSONObject joResp) {
		m_joResp = joResp;
		if (joResp == null) {
			return;
		}
		m_oSuccess = joResp.opt("success");
		if (m_oSuccess != null && !Boolean.FALSE.equals(m_oSuccess) && m_oSuccess != JSONObject.NULL) {
			m_bSuccess = true;
			return;
		}
		JSONObject joError = joResp.optJSONObject("error");
		if (joError != null) {
			m_nErrCode = joError.optInt("code", 0);
			m_sErrMsg = joError.optString("human", "");
		}
		if (MyLog.INFO) MyLog.i(TAG, "error code=" + m_nErrCode + " msg=" + m_sErrMsg);
	}

	/**
	 * The "success" payload as an object, or an empty object when it is not one.
	 */
	protected JSONObject getSuccessObject() {
		return (m_oSuccess instanceof JSONObject) ? (JSONObject) m_oSuccess : new JSONObject();
	}

	/**
	 * The "success" payload as an array, or an empty array when it is not one.
	 */
	protected JSONArray getSuccessArray() {
		return (m_oSuccess instanceof JSONArray) ? (JSONArray) m_oSuccess : new JSONArray();
	}

	protected void setParseError(String sWhat) {
		if (MyLog.ERROR) MyLog.e(TAG, "failed to parse " + sWhat + " in " + m_joResp);
		m_bSuccess = false;
		m_nErrCode = RESPONSE_PARSE_ERROR_CODE;
		m_sErrMsg = "Failed to parse " + sWhat;
	}

	/**
	 * A flag sent as true/false, 1/0 or "true"/"1"; missing is false.
	 */
	protected static boolean optBool(JSONObject jo, String sKey) {
		Object o = jo.opt(sKey);
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		if (o instanceof Number) {
			return ((Number) o).intValue() != 0;
		}
		return o != null && ("true".equalsIgnoreCase(o.toString()) || "1".equals(o.toString()));
	}

	public boolean isSuccess() {
		return m_bSuccess;
	}

	public boolean getSuccess() {
		return m_bSuccess;
	}

	public int getErrorCode() {
		return m_nErrCode;
	}

	public String getErrorMessage() {
		return m_sErrMsg;
	}
}
