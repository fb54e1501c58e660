/*
 * Parses the server's app-configuration JSON into settings that the rest of the app reads through
 * getters. Every field is static, so each constructor call overwrites shared values, and the
 * getters on any instance return what the latest constructor or setter stored. The JSON
 * constructor handles each section on its own: the "version" object, the "params" object, the
 * "servicetxt" object and several top-level arrays. It skips a section that is absent and leaves
 * the earlier values for that section in place. The public constructor sets most of the same
 * fields straight from its arguments.
 */
package com.norrolor.android.bca.model;

import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BCMAppConfigsResponse {

	private static final String TAG = "CSFRegResp";
 
	/**
	 * Keys read by the JSON constructor: the next four are looked up inside the "version" object,
	 * and the params keys below are looked up inside "params".
	 */
	private static final String APP_CONFIGS_VERSION                 = "version";
	private static final String APP_CONFIGS_MIN_VERSION             = "minVer";
	private static final String APP_CONFIGS_SUP_VERSION             = "supVer";
	private static final String APP_CONFIGS_NEW_VERSION             = "newVer";
	private static final String APP_CONFIGS_NEW_URL                 = "newUrl";
	private static final String APP_CONFIGS_PARAMS                  = "params";
	private static final String APP_CONFIGS_WELCOME_PHONE           = "welcomePhone";
	private static final String APP_CONFIGS_APP_AVATAR_URL			= "appAvatarUrl";
	private static final String APP_CONFIGS_APP_PRICE				= "appprice";
	private static final String APP_CONFIGS_APP_TRIAL_DAYS			= "trialdays";
	private static final String APP_CONFIGS_APP_TRIAL_MINUTES		= "trialminutes";
	private static final String APP_CONFIGS_APP_CALLMIN_SURCHARGE	= "callminsurcharge";
	private static final String APP_CONFIGS_APP_TERMS_URL			= "termsurl";
	private static final String APP_CONFIGS_APP_FAQ_URL				= "faqurl";
	
	private static final String APP_CONFIGS_UNLIMITED_MINUTES				= "unlimitedminutes";
	
	
	//SYNC Params
	private static final String APP_CONFIGS_MAX_AGE_NEW_SMS_MS				= "maxAgeNewSmsMs";
	/**
	 * Polling and SMS-age values are millisecond durations read with optLong.
	 */
	private static final String APP_CONFIGS_POLLING_RETRY_INTERVAL_MS		= "pollingRetryIntervalMs";
	private static final String APP_CONFIGS_POLLING_INTERVAL_RECENT_MS		= "pollingIntervalRecentMs";
	private static final String APP_CONFIGS_POLLING_INTERVAL_FULL_MS		= "pollingIntervalFullMs";
	
	private static final String APP_CONFIGS_DEBUG_LEVEL		= "debugLevel";
	
	private static final String APP_CONFIGS_MAX_CACHE_SIZE_MB		= "maxCacheSizeMb";	
	private static final String APP_CONFIGS_SERVICE_TXT				= "servicetxt";
	private static final String APP_CONFIGS_SERVICE_TXT_ONBOARDING	= "onboarding";
	/**
	 * "servicetxt" is an object holding the "onboarding" array, while "helpvideourl", "planinfo",
	 * "minuteinfo" and "whatsnewmessage" are read as arrays at the top level of the response.
	 */
	private static final String APP_CONFIGS_HELP_VIDEO_URLS		= "helpvideourl";
	private static final String APP_CONFIGS_PLANINFO                   = "planinfo";	
    private static final String APP_CONFIGS_MININFO                   = "minuteinfo";	

    private static final String APP_CONFIGS_CUSTOMER_SUPPORT_NUMBER       = "customersupportNumber";	
	
    private static final String APP_CONFIGS_DEFAULT_CALLING_OPTION   = "defaultcallingopt";	
    private static final String APP_MESSAGES                   = "whatsnewmessage";

    /**
     * Stays null until a constructor runs; the matching string getters return "" in that case.
     */
    private static       AppVersion m_vMinimum       = null;
	private static       AppVersion m_vSupported     = null;
	private static       AppVersion m_vNew           = null;
	
	private static        String m_sNewVersionUrl        = null;
    /**
     * Strings start as "" so their getters return "" before any parse, except m_sNewVersionUrl,
     * which starts null.
     */
    private static        String m_sWelcomeNumber        = "";
	private static        String m_sAppAvatarUrl         = "";
	private static        String m_sAppPrice             = "";
	private static        String m_sTrialDays            = "";
	private static        String m_sTrialMinutes         = "";
	private static        String m_sCallMinSurCharge     = "";
	private static        String m_sTermsURL             = "";
	private static        String m_sFaqURL               = "";
	private static        String m_sHelpVid              = "";
    private static        String m_sPlanInfo             = "";
    private static        String m_sMinInfo             = "";
    private static        String m_messages             = "";
	
	/**
	 * Starts true, the same value that optBoolean falls back to when the key is missing.
	 */
	private static        boolean m_bUnlimitedMinutes    = true;
	
	
	/**
	 * Zero until a params section is parsed; the JSON constructor then substitutes non-zero
	 * defaults for missing keys.
	 */
	private static 		  long m_lMaxAgeNewSmsMs 		    = 0;
	private static 		  long m_lPollingRetryIntervalMs 	= 0;
	private static 		  long m_lPollingIntervalRecentMs   = 0;
	private static 		  long m_lPollingIntervalFullMs  	= 0;
	private static        int  m_iDebugLevel              = 1;
	private static 		  int  m_iMaxCacheSizeMb            = 50;
    private static        String m_sCustomerSupportNumber = "";

    /**
     * Starts at 3, the same fallback optInt uses when "defaultcallingopt" is missing.
     */
    private static        int m_callingdefault = 3;
	
	/**
	 * m_jaServiceTxt is set only by the JSON constructor and m_sOnBoardingTxt only by the public
	 * constructor, so each getter reflects a different construction path.
	 */
	private static         JSONArray m_jaServiceTxt             = null;
    private static         String   m_sOnBoardingTxt            = "";

	
	/**
	 * Package-private constructor that copies values out of a parsed response object into the
	 * static fields, one section after another.
	 */
	BCMAppConfigsResponse(JSONObject joResp) {
		
		// optJSONObject returns null when the key is missing or not an object, so the whole
		// version block is skipped and the previous versions remain.
		JSONObject joVersion = joResp.optJSONObject(APP_CONFIGS_VERSION);
		
		if (joVersion != null) {
			// optString yields "" for a missing key, so AppVersion receives "" rather than null.
			String sMinVer = joVersion.optString(APP_CONFIGS_MIN_VERSION);
			m_vMinimum     = new AppVersion(sMinVer);
			if (MyLog.DEBUG) { MyLog.d(TAG, "BCMAppCfgResp:minVers=" + MyUtils.STR(sMinVer)); }
            String sSupVer = joVersion.optString(APP_CONFIGS_SUP_VERSION);
            m_vSupported   = new AppVersion(sSupVer);
            if (MyLog.DEBUG) { MyLog.d(TAG, "BCMAppCfgResp:minVers=" + MyUtils.STR(sSupVer)); }
            String sNewVer = joVersion.optString(APP_CONFIGS_NEW_VERSION);
            m_vNew         = new AppVersion(sNewVer);
            if (MyLog.DEBUG) { MyLog.d(TAG, "BCMAppCfgResp:minVers=" + MyUtils.STR(sNewVer)); }
			// Becomes "" if "newUrl" is missing inside "version", but keeps its prior value (null
			// at first) when "version" itself is absent.
			m_sNewVersionUrl = joVersion.optString(APP_CONFIGS_NEW_URL);
			if (MyLog.DEBUG) { MyLog.d(TAG, "BCMAppCfgResp:minVers=" + MyUtils.STR(m_sNewVersionUrl)); }
		}
		
		JSONObject joParams = joResp.optJSONObject(APP_CONFIGS_PARAMS);
		if (joParams != null) {
			// Within a present "params" object, each missing string key yields "". A params object
			// that lacks a key therefore clears that earlier value, while an absent params object
			// keeps every earlier value.
			m_sWelcomeNumber = joParams.optString(APP_CONFIGS_WELCOME_PHONE);
			if (MyLog.DEBUG) { MyLog.d(TAG, "BCMAppCfgResp:welcomeNumber=" + MyUtils.STR(m_sWelcomeNumber)); }
            m_sAppAvatarUrl = joParams.optString(APP_CONFIGS_APP_AVATAR_URL);
            if (MyLog.DEBUG) { MyLog.d(TAG, "BCMAppCfgResp:AppAvatarUrl=" + MyUtils.STR(m_sAppAvatarUrl)); }
            m_sAppPrice = joParams.optString(APP_CONFIGS_APP_PRICE);
            if (MyLog.DEBUG) { MyLog.d(TAG, "BCMAppCfgResp:AppPrice=" + MyUtils.STR(m_sAppPrice)); }
            m_sTrialDays = joParams.optString(APP_CONFIGS_APP_TRIAL_DAYS);
            if (MyLog.DEBUG) { MyLog.d(TAG, "BCMAppCfgResp:TrialDays=" + MyUtils.STR(m_sTrialDays)); }
            m_sTrialMinutes = joParams.optString(APP_CONFIGS_APP_TRIAL_MINUTES);
            if (MyLog.DEBUG) { MyLog.d(TAG, "BCMAppCfgResp:TrialMinutes=" + MyUtils.STR(m_sTrialMinutes)); }
            m_sCallMinSurCharge = joParams.optString(APP_CONFIGS_APP_CALLMIN_SURCHARGE);
            if (MyLog.DEBUG) { MyLog.d(TAG, "BCMAppCfgResp:TrialDays=" + MyUtils.STR(m_sCallMinSurCharge)); }
            m_sTermsURL = joParams.optString(APP_CONFIGS_APP_TERMS_URL);
            if (MyLog.DEBUG) { MyLog.d(TAG, "BCMAppCfgResp:TrialDays=" + MyUtils.STR(m_sTermsURL)); }
            m_sFaqURL = joParams.optString(APP_CONFIGS_APP_FAQ_URL);
            if (MyLog.DEBUG) { MyLog.d(TAG, "BCMAppCfgResp:TrialDays=" + MyUtils.STR(m_sFaqURL)); }
            
            // Falls back to true when the key is missing or cannot be read as a boolean.
            m_bUnlimitedMinutes = joParams.optBoolean(APP_CONFIGS_UNLIMITED_MINUTES, true);
            if (MyLog.DEBUG) { MyLog.d(TAG, "BCMAppCfgResp:UnlimtedMinutes=" + m_bUnlimitedMinutes); }
            
            
            // Fallbacks in ms: 86400000 is 24 h for SMS age, 43200000 is 12 h for retry, 64800000
            // is 18 h for the recent poll and 86400000 is 24 h for the full poll.
            m_lMaxAgeNewSmsMs = joParams.optLong(APP_CONFIGS_MAX_AGE_NEW_SMS_MS, 86400000L);
            if (MyLog.DEBUG) { MyLog.d(TAG, "BCMAppCfgResp:MaxAgeNewSms=" + m_lMaxAgeNewSmsMs); }
            m_lPollingRetryIntervalMs = joParams.optLong(APP_CONFIGS_POLLING_RETRY_INTERVAL_MS, 43200000L);
            if (MyLog.DEBUG) { MyLog.d(TAG, "BCMAppCfgResp:PollingRetryInterval=" + m_lPollingRetryIntervalMs); }
            m_lPollingIntervalRecentMs = joParams.optLong(APP_CONFIGS_POLLING_INTERVAL_RECENT_MS, 64800000L);
            if (MyLog.DEBUG) { MyLog.d(TAG, "BCMAppCfgResp:PollingIntervalRecent=" + m_lPollingIntervalRecentMs); }
            m_lPollingIntervalFullMs = joParams.optLong(APP_CONFIGS_POLLING_INTERVAL_FULL_MS, 86400000L);
            if (MyLog.DEBUG) { MyLog.d(TAG, "BCMAppCfgResp:PollingIntervalFull=" + m_lPollingIntervalFullMs);}
            
            // Fallbacks 1, 3 and 50 match the field initializers, so a missing key restores the
            // initial value.
            m_iDebugLevel = joParams.optInt(APP_CONFIGS_DEBUG_LEVEL, 1);
            if (MyLog.DEBUG) { MyLog.d(TAG, "BCMAppCfgResp:debugLevel=" + m_iDebugLevel); }

            m_callingdefault = joParams.optInt(APP_CONFIGS_DEFAULT_CALLING_OPTION, 3);
            if (MyLog.DEBUG) { MyLog.d(TAG, "BCMAppCfgResp:m_callingdefault=" + m_callingdefault); }

            m_iMaxCacheSizeMb = joParams.optInt(APP_CONFIGS_MAX_CACHE_SIZE_MB, 50);
            if (MyLog.DEBUG) { MyLog.d(TAG, "BCMAppCfgResp:m_storagespace=" + m_iMaxCacheSizeMb); }

            m_sCustomerSupportNumber = joParams.optString(APP_CONFIGS_CUSTOMER_SUPPORT_NUMBER);
            if (MyLog.DEBUG) { MyLog.d(TAG, "BCMAppCfgResp:customersupportNumber=" + MyUtils.STR(m_sCustomerSupportNumber)); }

		}
		JSONObject joServiceTxt = joResp.optJSONObject(APP_CONFIGS_SERVICE_TXT);
		if(joServiceTxt!=null) {
			try {
				// getJSONArray throws when "onboarding" is missing or not an array; the catch only
				// logs, so m_jaServiceTxt keeps its earlier value.
				m_jaServiceTxt = joServiceTxt.getJSONArray(APP_CONFIGS_SERVICE_TXT_ONBOARDING);
			} catch(JSONException je) {
				if (MyLog.DEBUG) { MyLog.d(TAG,":Failed to find JSONArray "+APP_CONFIGS_SERVICE_TXT_ONBOARDING +" in JSON Response:" + je.toString()); }
			}
		}
		
		// Arrays are stored as their JSON text, e.g. ["a","b"] becomes the string ["a","b"]; an
		// absent array keeps the earlier text.
		JSONArray joHelpVidTxt = joResp.optJSONArray(APP_CONFIGS_HELP_VIDEO_URLS);
		if(joHelpVidTxt!=null) {
		    m_sHelpVid = joHelpVidTxt.toString();
		}

        JSONArray joPlanInfo = joResp.optJSONArray(APP_CONFIGS_PLANINFO);
        if(joPlanInfo!=null) {
            // The setters write the same static fields, so this matches a direct assignment.
            setM_sPlanInfo(joPlanInfo.toString());
        }
        
        JSONArray joMinInfo = joResp.optJSONArray(APP_CONFIGS_MININFO);
        if(joMinInfo!=null) {
            setM_sMinInfo(joMinInfo.toString());
        }


		if (MyLog.DEBUG) { MyLog.d(TAG, "BCMAppCfgResp:HelpVidUrls=" + MyUtils.STR(m_sHelpVid)); }

        JSONArray joMessages = joResp.optJSONArray(APP_MESSAGES);
        if(joMessages!=null) {
            m_messages = joMessages.toString();
        }

        if (MyLog.DEBUG) { MyLog.d(TAG, "BCMAppCfgResp:messages=" + MyUtils.STR(m_messages)); }

	}
    /**
     * Public constructor that sets fields straight from its arguments. m_callingdefault,
     * m_iMaxCacheSizeMb, m_jaServiceTxt and m_messages are not touched and keep whatever an
     * earlier construction or setter left.
     */
    public BCMAppConfigsResponse(String sWelcomeNumber, String sAppAvatarUrl, String sAppPrice, String sTrialDays,
        String sTrialMinutes, String sTrialMinSurcharge, String sAppTermsUrl, String sAppFAQUrl, boolean bUnlimitedMinutes, String sOnboardingTxt,
        String sMinVer, String sSupVer, String sNewVer, String sNewUrl, String sHelpUrl, String sPlanInfo, String mininfo, long lMaxAgeNewSmsMs, long lPollingRetryIntervalMs,
        long lPollingIntervalRecentMs, long lPollingIntervalFullMs, int iDebugLevel, String sCustomerSupportNumber) {
       m_sWelcomeNumber = sWelcomeNumber;
       m_sAppAvatarUrl = sAppAvatarUrl;
       m_sAppPrice = sAppPrice;
       m_sTrialDays = sTrialDays;
       m_sTrialMinutes = sTrialMinutes;
       m_sTermsURL = sAppTermsUrl;
       m_sFaqURL = sAppFAQUrl;
       m_bUnlimitedMinutes = bUnlimitedMinutes;
       m_sOnBoardingTxt = sOnboardingTxt;
       m_sCallMinSurCharge = sTrialMinSurcharge;
       // The three versions are always rebuilt here, even from empty strings.
       m_vMinimum = new AppVersion(sMinVer);
       m_vSupported = new AppVersion(sSupVer);
       m_vNew = new AppVersion(sNewVer);
       m_sNewVersionUrl = sNewUrl;
       m_sHelpVid = sHelpUrl;
       setM_sPlanInfo(sPlanInfo);
       setM_sMinInfo(mininfo);   
       m_lMaxAgeNewSmsMs = lMaxAgeNewSmsMs;
       m_lPollingRetryIntervalMs = lPollingRetryIntervalMs;
       m_lPollingIntervalRecentMs = lPollingIntervalRecentMs;
       m_lPollingIntervalFullMs = lPollingIntervalFullMs;
       m_iDebugLevel = iDebugLevel;
       m_sCustomerSupportNumber = sCustomerSupportNumber;
    }
	public String getWelcomeNumber() { 
        return(m_sWelcomeNumber);
    } 
	public String getAppAvatarUrl() { 
        return(m_sAppAvatarUrl);
    } 
	public String getAppPrice() { 
        return(m_sAppPrice);
    } 
	public String getTrialDays() { 
        return(m_sTrialDays);
    } 
	public String getTrialMinutes() { 
        return(m_sTrialMinutes);
    }
	public String getCallMinSurcharge() { 
        return(m_sCallMinSurCharge);
    }
	public String getTermsURL() { 
        return(m_sTermsURL);
    }
	public String getFaqURL() { 
        return(m_sFaqURL);
    }
	public boolean getUnlimitedMinutes() { 
        return(m_bUnlimitedMinutes);
    }
	public AppVersion getMinVer()    {
        return m_vMinimum;
    }
	/**
	 * Returns "" when no version has been built yet, instead of null.
	 */
	public String getMinVerString()    {
		return (m_vMinimum != null)?m_vMinimum.toString():"";
	}
	public AppVersion getSupVer()  { 
        return m_vSupported; 
    }
    public String getSupVerString()    {
            return (m_vSupported != null)?m_vSupported.toString():"";
    }
	public AppVersion getNewVer() { 
        return m_vNew; 
    }
    public String getNewVerString()    {
        return (m_vNew != null)?m_vNew.toString():"";
    }
    public String getNewUrl() {
        return(m_sNewVersionUrl);
    }
    /**
     * Returns the JSON array text stored by a constructor, or "" if none was stored.
     */
    public String getHelpUrls() {
        return(m_sHelpVid);
    }
    
    
    /**
     * Null until a JSON constructor finds an "onboarding" array.
     */
    public JSONArray getOnBoardingJATxt() {
    	return(m_jaServiceTxt);
    }
    
    public String getOnBoardingTxt() {
    	return(m_sOnBoardingTxt);
    }
    
	public long getMaxAgeNewSmsMs() {
		return m_lMaxAgeNewSmsMs;
	}
	public long getPollingRetryIntervalMs() {
		return m_lPollingRetryIntervalMs;
	}
	public long getPollingIntervalRecentMs() {
		return m_lPollingIntervalRecentMs;
	}
	public long getPollingIntervalFullMs() {
		return m_lPollingIntervalFullMs;
	}
	public int getDebugLevel() {
		return m_iDebugLevel;
	}

    public int getM_callingdefault() {
        return m_callingdefault;
    }

    /**
     * Writes through the class name because the parameter shadows the static field; the change is
     * seen through every instance.
     */
    public void setM_callingdefault(int m_callingdefault) {
        BCMAppConfigsResponse.m_callingdefault = m_callingdefault;
    }

    public String getM_messages() {
        return m_messages;
    }

    public void setM_messages(String m_messages) {
        BCMAppConfigsResponse.m_messages = m_messages;
    }

    /**
     * Holds JSON array text, not parsed objects; callers must parse it themselves.
     */
    public String getM_sPlanInfo() {
        return m_sPlanInfo;
    }

    public void setM_sPlanInfo(String m_sPlanInfo) {
        BCMAppConfigsResponse.m_sPlanInfo = m_sPlanInfo;
    }

    public String getM_sMinInfo() {
        return m_sMinInfo;
    }

    public void setM_sMinInfo(String m_sMinInfo) {
        BCMAppConfigsResponse.m_sMinInfo = m_sMinInfo;
    }

	public int getMaxCacheSizeMb() {
		return m_iMaxCacheSizeMb;
	}

    public String getCustomerSupportNumber() {
        return m_sCustomerSupportNumber;
    }
}
