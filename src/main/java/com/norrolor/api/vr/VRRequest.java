package com.norrolor.api.vr;

import com.norrolor.android.bca.model.VRConstants;
import com.norrolor.api.ApiConnection;
import com.norrolor.api.MySettings;
import com.norrolor.utils.MyLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * The calls to the REST server's vr API (paths under /urest1.0/vr, see VRConstants and
 * stubs/README.md). Every call but register, verifyNumber, checkCode, sendPIN and
 * isAccountRegistered carries the account's login and pin. A call returns its reply object, or
 * null when no JSON reply came back (no connection, or an HTTP status other than 200, such as
 * 401 for a wrong pin); getLastResponseCode() then tells why (see ApiConnection).
 */
public class VRRequest {

	private static final String TAG = "VRReq";

	private static final String REST_SENDPIN_URI = "/urest1.0/vr/sendpin";
	private static final String REST_SETCID_URI = "/urest1.0/vr/setcid";
	private static final String REST_ISREGISTERED_URI = "/urest1.0/vr/isregistered";
	private static final String REST_ACTIVITY_DELETE_URI = "/urest1.0/vr/activity/delete";
	private static final String REST_SMS_DELETE_URI = "/urest1.0/vr/sms/delete";
	private static final String REST_UPLOAD_URI = "/urest1.0/vr/upload";
	private static final String REST_CUSTOMER_DELETE_URI = "/urest1.0/vr/customer/delete";
	private static final String REST_CUSTOMER_MERGE_URI = "/urest1.0/vr/customer/merge";
	private static final String REST_NOTE_UPDATE_URI = "/urest1.0/vr/note/update";
	private static final String REST_OFFERS_URI = "/urest1.0/vr/offers";
	private static final String REST_OFFERS_ACCEPT_URI = "/urest1.0/vr/offers/accept";
	private static final String REST_OFFERS_REMOVEPENDING_URI = "/urest1.0/vr/offers/removepending";
	private static final String REST_APPLOG_URI = "/urest1.0/vr/applog";

	private static int m_nLastResponseCode = 0;
	private static int m_nLastHttpResponseCode = 0;

	protected VRRequest() {
	}

	//--------------------------------------------------------------------------------------------
	// plumbing
	//--------------------------------------------------------------------------------------------
	private static JSONObject get(String sPath, String sQuery) {
		ApiConnection oConn = new ApiConnection();
		JSONObject jo = oConn.get(sPath, sQuery);
		setLastCodes(oConn);
		return jo;
	}

	private static JSONObject post(String sPath, String sForm) {
		ApiConnection oConn = new ApiConnection();
		JSONObject jo = oConn.post(sPath, sForm);
		setLastCodes(oConn);
		return jo;
	}

	private static void setLastCodes(ApiConnection oConn) {
		m_nLastResponseCode = oConn.getResponseCode();
		m_nLastHttpResponseCode = oConn.getHttpResponseCode();
	}

	private static String auth(String sLogin, String sPin) {
		return ApiConnection.query("login", sLogin, "pin", sPin);
	}

	/**
	 * "&name=value" when the value is not empty, "" otherwise.
	 */
	private static String opt(String sName, String sValue) {
		return (sValue == null || sValue.length() == 0) ? "" : "&" + ApiConnection.query(sName, sValue);
	}

	/**
	 * The HTTP-like status of the last call: 200 OK, the HTTP status of a failed call (401 = wrong
	 * login or pin), the "error" code of an error reply, -1 when no reply came.
	 */
	public static int getLastResponseCode() {
		return m_nLastResponseCode;
	}

	/**
	 * The HTTP status of the last call, 0 when no reply came.
	 */
	public static int getLastHttpResponseCode() {
		return m_nLastHttpResponseCode;
	}

	//--------------------------------------------------------------------------------------------
	// account
	//--------------------------------------------------------------------------------------------
	public static VRRegisterResponse register(String sAppDomain, String sAppStore, String sNumber, String sClientVersion,
			String sClientId, String sOs, String sPrefNum, String sAppId) {
		if (MyLog.DEBUG) MyLog.d(TAG, "register:number=" + sNumber + " prefnum=" + sPrefNum);
		JSONObject jo = post(VRConstants.REST_REGISTER_URI, ApiConnection.query("appdomain", sAppDomain, "as", sAppStore,
				"number", sNumber, "client", sClientVersion, "cid", sClientId, "os", sOs, "prefnum", sPrefNum, "appid", sAppId));
		return jo == null ? null : new VRRegisterResponse(jo);
	}

	/**
	 * Has the server text a verification code to sNumber. sLogin and sPin are not sent.
	 */
	public static VRVerifyNumberResponse verifyNumber(String sLogin, String sPin, String sNumber) {
		JSONObject jo = post(VRConstants.REST_VERIFY_URI, ApiConnection.query("number", sNumber));
		return jo == null ? null : new VRVerifyNumberResponse(jo);
	}

	/**
	 * Checks the code texted to sNumber. sLogin and sPin are not sent.
	 */
	public static VRCheckCodeResponse checkCode(String sLogin, String sPin, String sNumber, String sCode) {
		JSONObject jo = post(VRConstants.REST_CODEVERIFY_URI, ApiConnection.query("number", sNumber, "code", sCode));
		return jo == null ? null : new VRCheckCodeResponse(jo);
	}

	/**
	 * Has the server text the account's pin to sNumber.
	 */
	public static VRSendPinResponse sendPIN(String sNumber) {
		JSONObject jo = post(REST_SENDPIN_URI, ApiConnection.query("number", sNumber));
		return jo == null ? null : new VRSendPinResponse(jo);
	}

	/**
	 * Binds this device's client id to the account.
	 */
	public static VRSetClientIdResponse setCID(String sLogin, String sPin, String sClientId) {
		JSONObject jo = post(REST_SETCID_URI, auth(sLogin, sPin) + opt("cid", sClientId));
		return jo == null ? null : new VRSetClientIdResponse(jo);
	}

	/**
	 * Whether an account exists for the number sLogin; false also when the call failed. sPin and
	 * sUnused are not sent.
	 */
	public static boolean isAccountRegistered(String sLogin, String sPin, String sAppDomain, String sUnused) {
		JSONObject jo = get(REST_ISREGISTERED_URI, ApiConnection.query("login", sLogin, "appdomain", sAppDomain));
		if (jo == null) {
			return false;
		}
		JSONObject joSuccess = jo.optJSONObject("success");
		boolean bRegistered = joSuccess != null && VRResponse.optBool(joSuccess, "registered");
		if (MyLog.DEBUG) MyLog.d(TAG, "isAccountRegistered:" + sLogin + "=" + bRegistered);
		return bRegistered;
	}

	//--------------------------------------------------------------------------------------------
	// activities
	//--------------------------------------------------------------------------------------------
	/**
	 * sSince (ISO 8601) limits the list to activities changed since then; sArgs is a ready query
	 * fragment such as "type=callin&type=callout&fmt=amr". Both may be null.
	 */
	public static VRActivityListResponse getActivityList(String sLogin, String sPin, String sSince, String sArgs) {
		String sQuery = auth(sLogin, sPin) + opt("since", sSince);
		if (sArgs != null && sArgs.length() > 0) {
			sQuery += "&" + sArgs;
		}
		JSONObject jo = get(VRConstants.REST_ACTIVITY_URI, sQuery);
		return jo == null ? null : new VRActivityListResponse(jo);
	}

	/**
	 * One activity with the entries stacked under it.
	 */
	public static VRActivityListResponse getActivity(String sLogin, String sPin, String sActivityId) {
		JSONObject jo = get(VRConstants.REST_ACTIVITY_URI, auth(sLogin, sPin) + opt("aid", sActivityId));
		return jo == null ? null : new VRActivityListResponse(jo);
	}

	public static VRDeleteActResponse deleteActivities(String sLogin, String sPin, ArrayList<String> alActivityIds) {
		StringBuilder sbForm = new StringBuilder(auth(sLogin, sPin));
		if (alActivityIds != null) {
			for (String sId : alActivityIds) {
				sbForm.append(opt("aid", sId));
			}
		}
		JSONObject jo = post(REST_ACTIVITY_DELETE_URI, sbForm.toString());
		return jo == null ? null : new VRDeleteActResponse(jo);
	}

	public static VRTestCallResponse testCall(String sLogin, String sPin) {
		JSONObject jo = post(VRConstants.REST_TESTCALL_URI, auth(sLogin, sPin));
		return jo == null ? null : new VRTestCallResponse(jo);
	}

	/**
	 * Prepares the next call from the account's mobile to the business number to be bridged to
	 * sTarget.
	 */
	public static VROutdialResponse outdial(String sLogin, String sPin, String sTarget) {
		JSONObject jo = post(VRConstants.REST_OUTDIAL_URI, auth(sLogin, sPin) + opt(VRConstants.CSF_OUTDIAL_DIAL, sTarget));
		return jo == null ? null : new VROutdialResponse(jo);
	}

	//--------------------------------------------------------------------------------------------
	// sms
	//--------------------------------------------------------------------------------------------
	public static VRSmsThreadsResponse getSmsThreads(String sLogin, String sPin, String sSince) {
		JSONObject jo = get(VRConstants.REST_SMS_THREADS_URI, auth(sLogin, sPin) + opt("since", sSince));
		return jo == null ? null : new VRSmsThreadsResponse(jo);
	}

	public static VRSmsThreadResponse getSmsThread(String sLogin, String sPin, String sThread) {
		JSONObject jo = get(VRConstants.REST_SMS_THREAD_URI + ApiConnection.encode(sThread), auth(sLogin, sPin));
		return jo == null ? null : new VRSmsThreadResponse(jo);
	}

	/**
	 * The thread limited to its iCount newest sms (-1 = all) and, when sSmsId is given, to that
	 * sms. sUnused is not sent.
	 */
	public static VRSmsThreadResponse getSmsThread(String sLogin, String sPin, String sThread, int iCount, String sSmsId,
			String sUnused) {
		String sQuery = auth(sLogin, sPin) + opt("smsid", sSmsId);
		if (iCount >= 0) {
			sQuery += "&count=" + iCount;
		}
		JSONObject jo = get(VRConstants.REST_SMS_THREAD_URI + ApiConnection.encode(sThread), sQuery);
		return jo == null ? null : new VRSmsThreadResponse(jo);
	}

	/**
	 * Sends an sms (an mms when alAttachHandles holds uploadFile handles) from sFrom to sTo.
	 */
	public static VRSendSmsResponse sendSms(String sLogin, String sPin, String sTo, String sFrom, String sTxt,
			ArrayList<String> alAttachHandles) {
		StringBuilder sbForm = new StringBuilder(auth(sLogin, sPin));
		sbForm.append('&').append(ApiConnection.query("to", sTo, "from", sFrom, "txt", sTxt == null ? "" : sTxt));
		if (alAttachHandles != null) {
			for (String sHandle : alAttachHandles) {
				sbForm.append(opt("attach", sHandle));
			}
		}
		JSONObject jo = post(VRConstants.REST_SMS_SEND_URI, sbForm.toString());
		return jo == null ? null : new VRSendSmsResponse(jo);
	}

	/**
	 * Deletes the whole thread with the number sThread.
	 */
	public static VRSMSThreadDeleteResponse deleteSMS(String sLogin, String sPin, String sThread) {
		JSONObject jo = post(REST_SMS_DELETE_URI, auth(sLogin, sPin) + opt("thread", sThread));
		return jo == null ? null : new VRSMSThreadDeleteResponse(jo);
	}

	/**
	 * Uploads the local file oFile.uri as a multipart part; the reply's handle goes to sendSms.
	 */
	public static VRUploadFileResponse uploadFile(String sLogin, String sPin, VRUploadFile oFile) {
		byte[] abData;
		String sPath = oFile.uri.getPath();
		try {
			abData = ApiConnection.readBytes(new FileInputStream(sPath));
		} catch (Exception e) {
			if (MyLog.ERROR) MyLog.e(TAG, "uploadFile:can't read " + sPath + " e=" + e);
			m_nLastResponseCode = -1;
			m_nLastHttpResponseCode = 0;
			return null;
		}
		String sName = (oFile.name == null || oFile.name.length() == 0) ? oFile.uri.getLastPathSegment() : oFile.name;
		String sType = (oFile.type == null || oFile.type.length() == 0) ? "application/octet-stream" : oFile.type;
		String sPart = (oFile.partname == null || oFile.partname.length() == 0) ? "attach" : oFile.partname;
		ApiConnection oConn = new ApiConnection();
		JSONObject jo = oConn.postFile(REST_UPLOAD_URI, auth(sLogin, sPin), sPart, sName, sType, abData);
		setLastCodes(oConn);
		return jo == null ? null : new VRUploadFileResponse(jo);
	}

	//--------------------------------------------------------------------------------------------
	// settings and status
	//--------------------------------------------------------------------------------------------
	public static VRSettingsResponse getSettings(String sLogin, String sPin) {
		JSONObject jo = get(VRConstants.REST_SETTINGS_URI, auth(sLogin, sPin));
		return jo == null ? null : new VRSettingsResponse(jo);
	}

	/**
	 * Stores the settings (MySettings.compileSettingsJson()); true when the server took them.
	 */
	public static boolean saveSettings(String sLogin, String sPin, MySettings oSettings) {
		JSONObject jo = post(VRConstants.REST_SETTINGS_URI, auth(sLogin, sPin) + opt("settings", oSettings.compileSettingsJson()));
		return jo != null && new VRSettingsResponse(jo).isSuccess();
	}

	static VRStatusResponse fetchStatus(String sLogin, String sPin) {
		JSONObject jo = get(VRConstants.REST_STATUS_URI, auth(sLogin, sPin));
		return jo == null ? null : new VRStatusResponse(jo);
	}

	private static VRStatusResponse postStatus(String sLogin, String sPin, String sFields) {
		JSONObject jo = post(VRConstants.REST_STATUS_URI, auth(sLogin, sPin) + sFields);
		return jo == null ? null : new VRStatusResponse(jo);
	}

	/**
	 * Stores the time zone offset ("-0500") and whether daylight saving time applies.
	 */
	public static VRStatusResponse setTimezone(String sLogin, String sPin, String sTimezone, boolean bDst) {
		return postStatus(sLogin, sPin, opt("tz", sTimezone) + "&dst=" + bDst);
	}

	/**
	 * Stores the email address voicemail is delivered to.
	 */
	public static VRStatusResponse serviceSettingsStatus(String sLogin, String sPin, String sEmail) {
		return postStatus(sLogin, sPin, "&" + ApiConnection.query("email", sEmail == null ? "" : sEmail));
	}

	public static VRStatusResponse setAltEmail(String sLogin, String sPin, String sEmail) {
		return postStatus(sLogin, sPin, "&" + ApiConnection.query("altemail", sEmail == null ? "" : sEmail));
	}

	/**
	 * Stores the quick-note texts, sent as one JSON array.
	 */
	public static VRStatusResponse setPreNotes(String sLogin, String sPin, String[] asNotes) {
		JSONArray ja = new JSONArray();
		if (asNotes != null) {
			for (String sNote : asNotes) {
				ja.put(sNote);
			}
		}
		return postStatus(sLogin, sPin, "&" + ApiConnection.query("prenotes", ja.toString()));
	}

	//--------------------------------------------------------------------------------------------
	// customers
	//--------------------------------------------------------------------------------------------
	/**
	 * The customers; iOffset below 0 and empty sAbId / sSince are not sent.
	 */
	public static VRCustomersResponse getCustomers(String sLogin, String sPin, int iOffset, String sAbId, String sSince) {
		String sQuery = auth(sLogin, sPin) + opt("abid", sAbId) + opt("since", sSince);
		if (iOffset >= 0) {
			sQuery += "&offset=" + iOffset;
		}
		JSONObject jo = get(VRConstants.REST_CUSTOMERS_URI, sQuery);
		return jo == null ? null : new VRCustomersResponse(jo);
	}

	/**
	 * Creates the customer (an abid of 0 or one the server doesn't know) or updates it.
	 */
	public static VRCreateUpdateCustomerResponse createUpdateCustomer(String sLogin, String sPin, VRCustomer oCust) {
		JSONObject jo = post(VRConstants.REST_CUSTOMER_URI, auth(sLogin, sPin) + opt("customer", oCust.toJSONString()));
		return jo == null ? null : new VRCreateUpdateCustomerResponse(jo);
	}

	public static VRCreateUpdateCustomerResponse updateCustomerFavorite(String sLogin, String sPin, int iAbId, boolean bFavorite) {
		JSONObject jo = post(VRConstants.REST_CUSTOMER_URI, auth(sLogin, sPin) + "&abid=" + iAbId + "&favorite=" + (bFavorite ? 1 : 0));
		return jo == null ? null : new VRCreateUpdateCustomerResponse(jo);
	}

	public static boolean deleteCustomer(String sLogin, String sPin, VRCustomer oCust) {
		JSONObject jo = post(REST_CUSTOMER_DELETE_URI, auth(sLogin, sPin) + "&abid=" + oCust.getAbId());
		return jo != null && new VRResponse(jo).isSuccess();
	}

	/**
	 * Merges customer sFromAbId into sToAbId.
	 */
	public static VRCreateUpdateCustomerResponse mergeCustomers(String sLogin, String sPin, String sToAbId, String sFromAbId) {
		JSONObject jo = post(REST_CUSTOMER_MERGE_URI, auth(sLogin, sPin) + opt("to", sToAbId) + opt("from", sFromAbId));
		return jo == null ? null : new VRCreateUpdateCustomerResponse(jo);
	}

	//--------------------------------------------------------------------------------------------
	// notes (txt is the note text URL-encoded, as the app keeps it)
	//--------------------------------------------------------------------------------------------
	public static VRNotesResponse getNotes(String sLogin, String sPin) {
		JSONObject jo = get(VRConstants.REST_NOTES_URI, auth(sLogin, sPin));
		return jo == null ? null : new VRNotesResponse(jo);
	}

	private static VRCreateUpdateNoteResponse postNote(String sLogin, String sPin, String sTxt, String sActivityId,
			int iAbId, int iColor, String sTNum) {
		String sForm = auth(sLogin, sPin) + "&" + ApiConnection.query("txt", sTxt == null ? "" : sTxt) + opt("aid", sActivityId)
				+ (iAbId > 0 ? "&abid=" + iAbId : "") + "&color=" + iColor + opt("tnum", sTNum);
		JSONObject jo = post(VRConstants.REST_CREATE_UPDATE_NOTE_URI, sForm);
		return jo == null ? null : new VRCreateUpdateNoteResponse(jo);
	}

	/**
	 * A note on the activity sActivityId.
	 */
	public static VRCreateUpdateNoteResponse createNote(String sLogin, String sPin, String sTxt, String sActivityId, int iColor) {
		return postNote(sLogin, sPin, sTxt, sActivityId, 0, iColor, null);
	}

	/**
	 * A note on the activity sActivityId or, without one, on the latest activity with sTNum.
	 */
	public static VRCreateUpdateNoteResponse createNote(String sLogin, String sPin, String sTxt, String sActivityId, int iColor,
			String sTNum) {
		return postNote(sLogin, sPin, sTxt, sActivityId, 0, iColor, sTNum);
	}

	/**
	 * A note on the customer iAbId (and the call sCallId when given).
	 */
	public static VRCreateUpdateNoteResponse createNote(String sLogin, String sPin, String sTxt, String sCallId, int iAbId,
			int iColor) {
		return postNote(sLogin, sPin, sTxt, sCallId, iAbId, iColor, null);
	}

	public static VRCreateUpdateNoteResponse createNote(String sLogin, String sPin, VRNote oNote) {
		return postNote(sLogin, sPin, oNote.getTxt(), oNote.getActivityId(), oNote.getAddrBkId(), oNote.getColor(),
				oNote.getTNum());
	}

	/**
	 * Applies a query fragment of note changes built by the app: "&nid=7&txt=" deletes note 7,
	 * "&nid=7&color=1" recolours it; fragments may be joined and several nids may share one change.
	 */
	public static VRCreateUpdateNoteResponse deleteNote(String sLogin, String sPin, String sChanges) {
		JSONObject jo = post(REST_NOTE_UPDATE_URI, auth(sLogin, sPin) + (sChanges == null ? "" : sChanges));
		return jo == null ? null : new VRCreateUpdateNoteResponse(jo);
	}

	//--------------------------------------------------------------------------------------------
	// offers
	//--------------------------------------------------------------------------------------------
	public static VROfferResponse getOffers(String sLogin, String sPin, String sAppDomain) {
		JSONObject jo = get(REST_OFFERS_URI, auth(sLogin, sPin) + opt("appdomain", sAppDomain));
		return jo == null ? null : new VROfferResponse(jo);
	}

	/**
	 * Subscribes to the offer sOffer ("onhold" cancels the plan); sNumberId is the pool id of a
	 * chosen number, or null.
	 */
	public static VRAcceptOfferResponse acceptOffer(String sLogin, String sPin, String sOffer, String sNumberId) {
		JSONObject jo = post(REST_OFFERS_ACCEPT_URI, auth(sLogin, sPin) + opt("offer", sOffer) + opt("numberid", sNumberId));
		return jo == null ? null : new VRAcceptOfferResponse(jo);
	}

	public static VRRemovePendingOfferResponse removePendingOffer(String sLogin, String sPin, String sOffer) {
		JSONObject jo = post(REST_OFFERS_REMOVEPENDING_URI, auth(sLogin, sPin) + opt("offer", sOffer));
		return jo == null ? null : new VRRemovePendingOfferResponse(jo);
	}

	//--------------------------------------------------------------------------------------------
	// events and logs
	//--------------------------------------------------------------------------------------------
	/**
	 * The URL of the account's event stream.
	 */
	public static VREventFeedResponse getEventFeed(String sLogin, String sPin) {
		JSONObject jo = get(VRConstants.REST_EVENT_FEED_URI, auth(sLogin, sPin));
		return jo == null ? null : new VREventFeedResponse(jo);
	}

	/**
	 * Uploads the app's captured log text; true when the server took it.
	 */
	public static boolean uploadAppLog(String sLogin, String sPin, String sLog) {
		JSONObject jo = post(REST_APPLOG_URI, auth(sLogin, sPin) + "&" + ApiConnection.query("log", sLog == null ? "" : sLog));
		return jo != null && new VRResponse(jo).isSuccess();
	}
}
