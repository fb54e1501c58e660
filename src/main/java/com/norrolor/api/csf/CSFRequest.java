package com.norrolor.api.csf;

import com.norrolor.api.ApiConnection;
import com.norrolor.api.vr.VRResponse;
import com.norrolor.utils.MyLog;

import org.json.JSONObject;

/**
 * The calls to the REST server's csf API (paths under /urest1.0/csf, see stubs/README.md):
 * greetings, the number pool, per-user preferences, the push registration id and injected
 * events. Like VRRequest, a call returns null when no JSON reply came back, and
 * getLastResponseCode() tells why.
 */
public class CSFRequest {

	private static final String TAG = "CSFReq";

	private static final String REST_GREETINGS_URI = "/urest1.0/csf/greetings";
	private static final String REST_GREETING_URI = "/urest1.0/csf/greeting";
	private static final String REST_GREETING_URL_URI = "/urest1.0/csf/greetingurl";
	private static final String REST_POOL_AREACODES_URI = "/urest1.0/csf/pool/areacodes";
	private static final String REST_POOL_NUMBERS_URI = "/urest1.0/csf/pool/numbers";
	private static final String REST_PREMIUM_AREACODES_URI = "/urest1.0/csf/premium/areacodes";
	private static final String REST_PREMIUM_NUMBERS_URI = "/urest1.0/csf/premium/numbers";
	private static final String REST_PREFERENCE_URI = "/urest1.0/csf/preference";
	private static final String REST_REGISTRATIONID_URI = "/urest1.0/csf/registrationid";
	private static final String REST_EVENT_URI = "/urest1.0/csf/event";

	private static final String PERSONAL_GREETING_ID = "personal1";

	private static int m_nLastResponseCode = 0;
	private static int m_nLastHttpResponseCode = 0;

	private CSFRequest() {
	}

	private static JSONObject get(String sPath, String sQuery) {
		ApiConnection oConn = new ApiConnection();
		JSONObject jo = oConn.get(sPath, sQuery);
		m_nLastResponseCode = oConn.getResponseCode();
		m_nLastHttpResponseCode = oConn.getHttpResponseCode();
		return jo;
	}

	private static JSONObject post(String sPath, String sForm) {
		ApiConnection oConn = new ApiConnection();
		JSONObject jo = oConn.post(sPath, sForm);
		m_nLastResponseCode = oConn.getResponseCode();
		m_nLastHttpResponseCode = oConn.getHttpResponseCode();
		return jo;
	}

	private static String auth(String sLogin, String sPin) {
		return ApiConnection.query("login", sLogin, "pin", sPin);
	}

	/** as VRRequest.getLastResponseCode() */
	public static int getLastResponseCode() {
		return m_nLastResponseCode;
	}

	/** the HTTP status of the last call, 0 when no reply came */
	public static int getLastHttpResponseCode() {
		return m_nLastHttpResponseCode;
	}

	//--------------------------------------------------------------------------------------------
	// greetings
	//--------------------------------------------------------------------------------------------
	/**
	 * The greetings as [[id, version, has audio], ...].
	 */
	public static CSFGreetingListResponse greetings(String sLogin, String sPin) {
		JSONObject jo = get(REST_GREETINGS_URI, auth(sLogin, sPin));
		return jo == null ? null : new CSFGreetingListResponse(jo);
	}

	/**
	 * Stores abAudio as the greeting sId (no audio clears it); the server bumps its version.
	 */
	public static CSFCreateUpdateGreetingResponse createUpdateGreeting(String sLogin, String sPin, byte[] abAudio, String sId) {
		ApiConnection oConn = new ApiConnection();
		JSONObject jo = oConn.postBytes(REST_GREETING_URI, auth(sLogin, sPin) + "&" + ApiConnection.query("id", sId),
				"application/octet-stream", abAudio);
		m_nLastResponseCode = oConn.getResponseCode();
		m_nLastHttpResponseCode = oConn.getHttpResponseCode();
		if (MyLog.DEBUG) MyLog.d(TAG, "createUpdateGreeting:id=" + sId + " bytes=" + (abAudio == null ? 0 : abAudio.length));
		return jo == null ? null : new CSFCreateUpdateGreetingResponse(jo);
	}

	/**
	 * The download URL of the greeting sId; getPlayUrl() is null when it has no audio.
	 */
	public static CSFPlayPersonalGreetingResponse getGreetingUrl(String sLogin, String sPin, String sId) {
		JSONObject jo = get(REST_GREETING_URL_URI, auth(sLogin, sPin) + "&" + ApiConnection.query("id", sId));
		return jo == null ? null : new CSFPlayPersonalGreetingResponse(jo);
	}

	public static CSFPlayPersonalGreetingResponse getPersonalGreetingUrl(String sLogin, String sPin) {
		return getGreetingUrl(sLogin, sPin, PERSONAL_GREETING_ID);
	}

	//--------------------------------------------------------------------------------------------
	// number pool
	//--------------------------------------------------------------------------------------------
	public static CSFFetchAreaCodesResponse getPoolAreaCodes(String sLogin, String sPin) {
		JSONObject jo = get(REST_POOL_AREACODES_URI, auth(sLogin, sPin));
		return jo == null ? null : new CSFFetchAreaCodesResponse(jo);
	}

	public static CSFFetchAreaCodesResponse getPremiumAreaCodes(String sLogin, String sPin) {
		JSONObject jo = get(REST_PREMIUM_AREACODES_URI, auth(sLogin, sPin));
		return jo == null ? null : new CSFFetchAreaCodesResponse(jo);
	}

	/**
	 * Up to iLimit free numbers of the area code sNpa.
	 */
	public static CSFFetchNumbersResponse getPoolNumbers(String sLogin, String sPin, String sNpa, int iLimit) {
		JSONObject jo = get(REST_POOL_NUMBERS_URI, auth(sLogin, sPin) + "&" + ApiConnection.query("npa", sNpa) + "&limit=" + iLimit);
		return jo == null ? null : new CSFFetchNumbersResponse(jo);
	}

	public static CSFFetchNumbersResponse getPremiumNumbers(String sLogin, String sPin, String sNpa, int iLimit) {
		JSONObject jo = get(REST_PREMIUM_NUMBERS_URI, auth(sLogin, sPin) + "&" + ApiConnection.query("npa", sNpa) + "&limit=" + iLimit);
		return jo == null ? null : new CSFFetchNumbersResponse(jo);
	}

	//--------------------------------------------------------------------------------------------
	// preferences, push, events
	//--------------------------------------------------------------------------------------------
	public static CsfGetPreferenceResponse getPreference(String sLogin, String sPin, String sName) {
		JSONObject jo = get(REST_PREFERENCE_URI, auth(sLogin, sPin) + "&" + ApiConnection.query("name", sName));
		return jo == null ? null : new CsfGetPreferenceResponse(jo);
	}

	/**
	 * Stores the text sValue under sName for the user; true when the server took it.
	 */
	public static boolean setPreference(String sLogin, String sPin, String sName, String sValue) {
		JSONObject jo = post(REST_PREFERENCE_URI, auth(sLogin, sPin) + "&" + ApiConnection.query("name", sName, "value", sValue == null ? "" : sValue));
		return jo != null && new VRResponse(jo).isSuccess();
	}

	/**
	 * Registers the device's push id; the reply echoes it.
	 */
	public static CSFRegistrationIdResponse setRegistrationId(String sLogin, String sPin, String sRegId, String sClientVersion) {
		JSONObject jo = post(REST_REGISTRATIONID_URI, auth(sLogin, sPin) + "&"
				+ ApiConnection.query("regid", sRegId == null ? "" : sRegId, "client", sClientVersion));
		return jo == null ? null : new CSFRegistrationIdResponse(jo);
	}

	/**
	 * Hands the server an event as "Name: value" lines, e.g. the accept or reject of a screened
	 * call.
	 */
	public static CSFInjectEventResponse injectEvent(String sLogin, String sPin, String sEvent) {
		JSONObject jo = post(REST_EVENT_URI, auth(sLogin, sPin) + "&" + ApiConnection.query("event", sEvent == null ? "" : sEvent));
		return jo == null ? null : new CSFInjectEventResponse(jo);
	}
}
