/*
 * Holds app configuration sent by the server: the minimum, supported and newest app versions with
 * a link for the new one, plus a welcome phone number, an avatar link and a price. Every field is
 * static, so each new instance overwrites what earlier instances exposed, and the getters report
 * whichever constructor ran last. One constructor fills the fields from a JSON response and the
 * other from plain strings. The version-string getters turn a missing version into an empty
 * string.
 */
package com.norrolor.android.bca.model;

import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import org.json.JSONObject;

public class TPSVMAppConfigsResponse {
	private static final String TAG = "CSFRegResp";

    //
    // constants for communicating with CSF server
    //

    //TPSVMAppConfigsResponse
    private static final String APP_CONFIGS_VERSION      = "version";
    private static final String APP_CONFIGS_MIN_VERSION  = "minVer";
    private static final String APP_CONFIGS_SUP_VERSION  = "supVer";
    private static final String APP_CONFIGS_NEW_VERSION  = "newVer";
    private static final String APP_CONFIGS_NEW_URL  = "newUrl";
    private static final String APP_CONFIGS_PARAMS       = "params";
    private static final String APP_CONFIGS_WELCOME_PHONE= "welcomePhone";
    private static final String APP_CONFIGS_APP_AVATAR_URL= "appAvatarUrl";
    private static final String APP_CONFIGS_APP_PRICE= "appprice";

    /**
     * These stay null until a constructor runs; getNewUrl can then return null, while the
     * version-string getters return "".
     */
    private static AppVersion m_vMinimum 	= null;
    private static AppVersion m_vSupported	= null;
    private static AppVersion m_vNew		= null;
	private static String m_sNewVersionUrl  = null;

    /**
     * These start empty rather than null, so their getters return "" before any response is
     * parsed.
     */
    private static String m_sWelcomeNumber  = "";
    private static String m_sAppAvatarUrl  = "";
    private static String m_sAppPrice       = "";
	
    /**
     * Parses a reply shaped like {"version":{...},"params":{...}}, where either object may be
     * absent; if one is missing, the fields it feeds keep whatever values the statics already
     * held.
     */
    TPSVMAppConfigsResponse(JSONObject joResp)
    {
    	String sMinVer, sSupVer, sNewVer;
    	
        JSONObject joVersion = joResp.optJSONObject ( APP_CONFIGS_VERSION );
        if ( ( joVersion != null ) )
        {
           // optString gives "" for a missing key, so an absent "minVer" still produces an
           // AppVersion, built from the empty string.
           sMinVer = joVersion.optString ( APP_CONFIGS_MIN_VERSION );    	
           m_vMinimum = new AppVersion(sMinVer);
           if ( MyLog.DEBUG ) MyLog.d ( TAG, "TPSVMAppCfgResp:minVers=" + MyUtils.STR( sMinVer) ); 
           
           sSupVer = joVersion.optString ( APP_CONFIGS_SUP_VERSION ); 
           m_vSupported = new AppVersion(sSupVer);
           if ( MyLog.DEBUG ) MyLog.d ( TAG, "TPSVMAppCfgResp:minVers=" + MyUtils.STR( sSupVer) ); 
           
           sNewVer = joVersion.optString ( APP_CONFIGS_NEW_VERSION ); 
           m_vNew = new AppVersion(sNewVer);
           if ( MyLog.DEBUG ) MyLog.d ( TAG, "TPSVMAppCfgResp:minVers=" + MyUtils.STR( sNewVer) ); 
           
           m_sNewVersionUrl = joVersion.optString ( APP_CONFIGS_NEW_URL ); 
           if ( MyLog.DEBUG ) MyLog.d ( TAG, "TPSVMAppCfgResp:minVers=" + MyUtils.STR( m_sNewVersionUrl) ); 
        }

        JSONObject joParams = joResp.optJSONObject ( APP_CONFIGS_PARAMS );
        if ( ( joParams != null ) )
        {
            // A missing key here sets the field to "", wiping any earlier value instead of keeping
            // it.
            m_sWelcomeNumber = joParams.optString ( APP_CONFIGS_WELCOME_PHONE );
            if ( MyLog.DEBUG ) MyLog.d ( TAG, "TPSVMAppCfgResp:welcomeNumber=" + MyUtils.STR(m_sWelcomeNumber) );
            m_sAppAvatarUrl = joParams.optString ( APP_CONFIGS_APP_AVATAR_URL );
            if ( MyLog.DEBUG ) MyLog.d ( TAG, "TPSVMAppCfgResp:welcomeNumber=" + MyUtils.STR(m_sAppAvatarUrl) );
            m_sAppPrice = joParams.optString ( APP_CONFIGS_APP_PRICE );
            if ( MyLog.DEBUG ) MyLog.d ( TAG, "TPSVMAppCfgResp:welcomeNumber=" + MyUtils.STR(m_sAppPrice) );
        }
    }

    /**
     * Sets every field directly with no null checks; a null version string goes straight into
     * AppVersion.
     */
    public TPSVMAppConfigsResponse(String sWelcomeNumber, String sAppAvatarUrl, String sAppPrice, String sMinVer, String sSupVer, String sNewVer, String sNewUrl)
    {
        m_sWelcomeNumber = sWelcomeNumber;
        m_sAppAvatarUrl = sAppAvatarUrl;
        m_sAppPrice = sAppPrice;

        m_vMinimum = new AppVersion(sMinVer);
        m_vSupported = new AppVersion(sSupVer);
        m_vNew = new AppVersion(sNewVer);
        m_sNewVersionUrl = sNewUrl;
    }

    public String getWelcomeNumber() { return m_sWelcomeNumber;	}
    public String getAppAvatarUrl() { return m_sAppAvatarUrl;	}
    public String getAppPrice() { return m_sAppPrice;	}
    public AppVersion getMinVer() { return m_vMinimum;	}
   
    /**
     * Returns "" while no minimum version is held, otherwise the AppVersion's own text.
     */
    public String getMinVerString() { 
    	return m_vMinimum != null ? m_vMinimum.toString() : ""; 
    }

    public AppVersion getSupVer() { return m_vSupported;	}
  
    public String getSupVerString() {
    	return m_vSupported != null ? m_vSupported.toString() : "" ;
    }

    public AppVersion getNewVer() { return m_vNew; }
  
    public String getNewVerString() {
    	return m_vNew != null ? m_vNew.toString() : "" ;
    }

    public String getNewUrl() { return m_sNewVersionUrl; }
}
