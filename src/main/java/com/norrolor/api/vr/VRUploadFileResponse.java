package com.norrolor.api.vr;

import org.json.JSONObject;

/**
 * Reply of uploadFile: {"handle": the id sendSms takes for the file}.
 */
public class VRUploadFileResponse extends VRResponse {

	private VRUploadFileResult m_oResult = null;

	public VRUploadFileResponse(JSONObject joResp) {
		super(joResp);
		if (m_bSuccess) {
			String sHandle = getSuccessObject().optString("handle", null);
			if (sHandle == null) {
				setParseError("handle");
				return;
			}
			m_oResult = new VRUploadFileResult();
			m_oResult.handle = sHandle;
		}
	}

	/** null unless the upload succeeded */
	public VRUploadFileResult getResponse() { return m_oResult; }

	public static class VRUploadFileResult {
		public String handle = null;
	}
}
