package com.norrolor.api.vvm;

import com.norrolor.api.ApiConnection;
import com.norrolor.utils.MyLog;

import org.json.JSONObject;

/**
 * The calls to the REST server's visual-voicemail API (paths under /urest1.0/vvm, see
 * stubs/README.md): list the voicemail messages with their heard state and annotation, and set a
 * message's state. A call returns null when no JSON reply came back.
 */
public class VvmRequest {

	private static final String TAG = "VvmReq";

	private static final String REST_MESSAGES_URI = "/urest1.0/vvm/messages";
	private static final String REST_MESSAGE_URI = "/urest1.0/vvm/message";

	private VvmRequest() {
	}

	/**
	 * The messages of sFolder between sFrom and sTo (ISO 8601), at most iCount (-1 = all); empty
	 * values are not sent, so "", "", "", -1 lists every message.
	 */
	public static VvmMessageListResponse getMessageList(String sLogin, String sPin, String sFolder, String sFrom, String sTo,
			int iCount) {
		String sQuery = ApiConnection.query("login", sLogin, "pin", sPin, "folder", empty(sFolder), "from", empty(sFrom), "to",
				empty(sTo), "count", iCount >= 0 ? String.valueOf(iCount) : null);
		ApiConnection oConn = new ApiConnection();
		JSONObject jo = oConn.get(REST_MESSAGES_URI, sQuery);
		if (jo == null && MyLog.WARNING) MyLog.w(TAG, "getMessageList:failed code=" + oConn.getResponseCode());
		return jo == null ? null : new VvmMessageListResponse(jo);
	}

	/**
	 * Sets the state of message sMsgId to "New" or "Read". bUnused is not sent.
	 */
	public static VvmUpdateMessageResponse updateMessage(String sLogin, String sPin, String sMsgId, String sState,
			boolean bUnused) {
		ApiConnection oConn = new ApiConnection();
		JSONObject jo = oConn.post(REST_MESSAGE_URI, ApiConnection.query("login", sLogin, "pin", sPin, "id", sMsgId, "state", sState));
		if (jo == null && MyLog.WARNING) MyLog.w(TAG, "updateMessage:failed code=" + oConn.getResponseCode());
		return jo == null ? null : new VvmUpdateMessageResponse(jo);
	}

	private static String empty(String s) {
		return (s == null || s.length() == 0) ? null : s;
	}
}
