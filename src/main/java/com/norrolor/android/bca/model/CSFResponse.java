/*
 * Wraps a parsed JSON reply and decides success in the constructor. It reads the "success" member
 * as an object, array or boolean, depending on the chosen response type. When that read fails, it
 * takes "code" and "human" from the "error" object instead. Callers then use only the getters, and
 * nothing in this class changes the fields after construction.
 */
package com.norrolor.android.bca.model;

import com.norrolor.utils.MyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSFResponse {
	
	private static final String TAG = "CSFResp";
	
	public static final int RESPONSE_TYPE_OBJECT = 1;
	public static final int RESPONSE_TYPE_ARRAY = 2;
	public static final int RESPONSE_TYPE_BOOL = 3;

	public static final int RESPONSE_SUCCESS_CODE = 0;
	public static final int RESPONSE_GENERIC_ERROR_CODE = 1;
	public static final int RESPONSE_PARSE_ERROR_CODE = 2;


	public static final String RESPONSE_REG_PARSE_ERROR_MSG = "Failed to Parse Register Response";
	public static final String RESPONSE_MSGLIST_PARSE_ERROR_MSG = "Failed to Parse MessageList Response";
	public static final String RESPONSE_MSG_PARSE_ERROR_MSG = "Failed to Parse Message Response";
	public static final String RESPONSE_REGID_PARSE_ERROR_MSG = "Failed to Parse Registration ID Response";
	public static final String RESPONSE_STATUS_PARSE_ERROR_MSG = "Failed to Parse Status Response";

	protected boolean m_bSuccess = false;
	protected String m_sErrMsg = null;
	protected int m_nErrCode = 0;
  protected JSONObject m_joResp = null;
  protected JSONObject m_joSuccess = null;
  protected JSONArray m_jaSuccess = null;
	/**
	 * Selects which "success" shape the constructor expects; any value other than ARRAY or BOOL is
	 * handled as OBJECT.
	 */
	protected int m_nRespType = RESPONSE_TYPE_OBJECT;

	CSFResponse(JSONObject joResp)
	{
		this(joResp, CSFResponse.RESPONSE_TYPE_OBJECT);
	}
	
	CSFResponse(JSONObject joResp, int nRespType)
	{
		m_nRespType = nRespType;
				
		m_joResp = joResp;
		m_joSuccess = null;
		m_jaSuccess = null;
		m_bSuccess = false;
		// With these defaults, a reply that has neither a usable "success" nor a readable "error"
		// ends as a failure with code 0 and an empty message, so the code alone does not tell it
		// apart from success.
		m_nErrCode = RESPONSE_SUCCESS_CODE;
		m_sErrMsg = "";

		if (m_joResp == null)
		{
			if (MyLog.INFO) MyLog.i(TAG, ":constructor failed null param");
			return;
		}

		if (m_nRespType == RESPONSE_TYPE_ARRAY)
		{
			try{
  		    JSONArray jaSuccess = m_joResp.getJSONArray("success");
  		    if (jaSuccess != null)
  		    {
  		    	m_jaSuccess = jaSuccess;
  		    	m_bSuccess = true;
  				  return;
  		    }
  		}
  		catch(JSONException je)
  		{
  		  if (MyLog.INFO) MyLog.i(TAG,":Failed to find array:success in JSON Response:"+je.toString());
  		}
		}
		else if (m_nRespType == RESPONSE_TYPE_BOOL)
		{
			try{
  		    // A boolean that is present returns at once, even when it is false, so BOOL replies
  		    // that carry "success" never have their error object read.
  		    m_bSuccess = m_joResp.getBoolean("success");
  			  return;
  		}
  		catch(JSONException je)
  		{
  		  if (MyLog.INFO) MyLog.i(TAG,":Failed to find array:success in JSON Response:"+je.toString());
  		}			
		}
		else {
		    try{
        		  JSONObject joSuccess = m_joResp.getJSONObject("success");
        		  if (joSuccess != null)
        		  {
	        	    m_joSuccess = joSuccess;
	        	    m_bSuccess = true;
	                return;
        		  }
    		  }
    		  catch(JSONException je)
    		  {
    		    if (MyLog.INFO) MyLog.i(TAG,":Failed to find success in JSON Response:"+je.toString());
    		  }		
		    
		}

  	try
  	{
  		// Reached only when the expected success member is missing or has the wrong type.
  		JSONObject joError = m_joResp.getJSONObject("error");
  		if (joError != null)
  		{
  		    // The code is stored before the message is read, so a missing "human" leaves the new
  		    // code with the empty message.
  		    m_nErrCode = joError.getInt("code");
  		    m_sErrMsg = joError.getString("human");
  		}
  	}
  	catch(JSONException je)
  	{
		  if (MyLog.DEBUG) MyLog.d(TAG,":Failed to find error in JSON Response:"+je.toString());
  	}	

	}
	
	public boolean getSuccess()
	{
		return m_bSuccess;
	}
	
	public boolean isSuccess()
	{
		return m_bSuccess;
	}
	
	public String getErrorMessage()
	{
		return m_sErrMsg;
	}
	
	public int getErrorCode()
	{
		return m_nErrCode;
	}
		
	
	
	
	
}
