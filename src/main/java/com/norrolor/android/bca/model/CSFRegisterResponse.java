/*
 * Parses a registration reply on top of CSFResponse, which supplies the success flag, the success
 * object and the error fields. When the base class marks success, it reads optional "offer" and
 * "pickup" values, then required "personid", "pin" and "aanum" values. A missing required value
 * turns the response into a failure. The parsed values are static, so every instance's getters
 * return the latest ones.
 */
package com.norrolor.android.bca.model;

import com.norrolor.utils.JsonUtils;
import com.norrolor.utils.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

public class CSFRegisterResponse extends CSFResponse {

	private static final String TAG = "CSFRegResp";
 
	private static        int     m_nPersonId         = 0;
	private static        String  m_sPIN              = "";
	private static        String  m_sAanum            = "";
	private static        boolean m_bAlreadyRegistered  = false;
	private static        String  m_sOffer            = "";
	
	/**
	 * Optional keys only log on failure, while required keys downgrade the whole response.
	 */
	CSFRegisterResponse(JSONObject joResp) {
		super(joResp);
		if(m_bSuccess == true) {
	        JsonUtils.debugPrintJSONObjects(joResp);

			try {
				m_sOffer = m_joSuccess.getString("offer");
			} catch(JSONException je) {
				if (MyLog.DEBUG) { MyLog.d(TAG,":Failed to find offer in JSON Response:" + je.toString()); }
			}

			try {
				m_bAlreadyRegistered = m_joSuccess.getBoolean("pickup");
			} catch(JSONException je) {
				if (MyLog.DEBUG) { MyLog.d(TAG,":Failed to find pickup in JSON Response:" + je.toString()); }
			}

			try {
				// Assigned in order, so if "pin" is missing, the new person id is already stored
				// while the PIN and number keep their old values.
				m_nPersonId = m_joSuccess.getInt("personid");
				m_sPIN      = m_joSuccess.getString("pin");
				m_sAanum    = m_joSuccess.getString("aanum");
			} catch(JSONException je) {
				if (MyLog.ERROR) { MyLog.e(TAG,":Failed to parse JSON Response:" + je.toString()); }
				m_bSuccess = false;
				// Error code 2 and this message replace whatever the base class set.
				m_nErrCode = 2;
				m_sErrMsg  = "Failed to Parse Register Response";
			}		
		}
	}
	
	public int getPersonId()     { return(m_nPersonId);     }
	public String getPIN()       { return(m_sPIN);          }
	public String getAanum()     { return(m_sAanum);        }
	public boolean isAlreadyRegistered() { return(m_bAlreadyRegistered);   }
	public String getOffer()     { return(m_sOffer); }
	@Override
	public int getErrorCode()    { return m_nErrCode;       }
}
