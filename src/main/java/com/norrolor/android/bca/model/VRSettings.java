/*
 * Parses the voice-response settings reply in two ways: Gson builds a MySettings into a static
 * field shared by every caller, while the extension list is read into a table, kept per instance,
 * that is keyed by extension number. Each construction therefore replaces the shared settings.
 * getSettings returns them and starts a fetch through BcmSyncUtils when none are held;
 * getSettingsCopy hands out an independent copy. isValid tells whether an extension number is
 * present and enabled.
 */
package com.norrolor.android.bca.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.util.BCAConstants;
import com.norrolor.api.MySettings;
import com.norrolor.api.ExcludeSettings;
import com.norrolor.api.vr.Extension;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VRSettings {

	private static final String TAG = "VRSettings";
	
	/**
	 * Shared by all instances and static methods; replaced by each constructor run and by
	 * setSettings.
	 */
	private static MySettings settings = null;
	
	private int m_iMenuPlays = 0;
	private int m_iWhisper = 0;
	private JSONObject m_joAction = null;
	private JSONArray m_jaExtensions = null;
	
	/**
	 * Keyed by extension number; a later entry with the same number replaces the earlier one.
	 */
	Hashtable <Integer, Extension> m_htExts = new Hashtable	<Integer, Extension>();
	
	private VRSettings(){ 	}
	
	public VRSettings (JSONObject joSuccess){
		
		try{
			String sJsonResp =  joSuccess.toString();
			if ( MyLog.INFO ) MyLog.i(TAG, "json settings = " + sJsonResp);
			
			Gson gson = new GsonBuilder()
			.setExclusionStrategies(new ExcludeSettings())
			.create();
			if (gson != null) {					
				// Fields that ExcludeSettings rejects are skipped; processExt then runs, and
				// processSchedule runs with the BCAConstants default hours and business days.
				settings = gson.fromJson(joSuccess.toString(), MySettings.class);
				settings.processExt();
				settings.processSchedule(BCAConstants.DEFAULT_HOURS, BCAConstants.BUSINESS_HOURS_DAYS);
			}		
		// This is a substring test on the serialised object; if the "extensions" key itself is
		// missing, getJSONArray throws and the catch below ends parsing.
		if(sJsonResp.contains("extensions")){
			m_jaExtensions = joSuccess. getJSONArray( VRConstants.VR_EXTENSIONS );
			if ( m_jaExtensions != null ) {
				int iNumExts = m_jaExtensions.length ();
				for ( int i = 0; i < iNumExts; i ++ ) {
					// Each extension is an array [number, enabled, name]; for example, [101, true,
					// "Sales"] yields extension 101, named Sales and enabled.
					JSONArray jaExt = m_jaExtensions.getJSONArray ( i );
					if ( jaExt == null ) {
						if ( MyLog.INFO ) MyLog.i ( TAG, "ext " + i + " out of " + iNumExts + " is invalid skipping" );
						continue;
					}
					int iExt = jaExt.getInt ( 0 );
					boolean bIsEnabled = jaExt.getBoolean ( 1 );
					String sName = jaExt.getString ( 2 );
					// Negative numbers and empty names are logged and dropped.
					if ( iExt >= 0 && MyUtils.notEmpty( sName ) ) {
						Extension oExt = new Extension ( iExt, sName, bIsEnabled );
						m_htExts.put ( iExt, oExt );
					} else {
						if ( MyLog.INFO ) MyLog.i ( TAG, "invalid extension ext=" + iExt + " name=" + MyUtils.STR( sName ) );
					}
					
				}
				
			}
		}
					
						
		} catch ( JSONException je ) {
			 // Parsing stops at the first malformed value; shared settings and extensions stored
			 // before it stay in place.
			 if ( MyLog.DEBUG ) MyLog.d ( TAG, "VRSettings:failed to parse:" + je );
		}
		
	}
	
	public Hashtable <Integer, Extension> getExtensions () { return m_htExts; }
	
	/**
	 * Returns the shared settings, calling refreshSettings first when none are held.
	 */
	public static MySettings getSettings(Context context){

		if (settings == null) {
			refreshSettings(context, false); 
		}
		return settings;
	}
	
	public static void refreshSettings(Context context, boolean forceupdate){
		BcmSyncUtils.fetchSettings_NO_UI(context,
				true);

	}
	public static void refresh(Context context) {
		BCAPreference.getSettings(context);
	}
	
	/**
	 * Copies by serialising the shared settings with compileSettingsJson and parsing the text
	 * back, so edits to the copy don't reach the shared object; settings must already be set, and
	 * only processExt runs on the copy, not processSchedule.
	 */
	public static MySettings getSettingsCopy(){
		MySettings retval = null;
		Gson gson = new GsonBuilder()
		.setExclusionStrategies(new ExcludeSettings())
		.create();
		if (gson != null) {
			retval = gson.fromJson(settings.compileSettingsJson(), MySettings.class);
			retval.processExt();
		}
		return retval;
	}
	
	/**
	 * For example, with the table {7: enabled, 9: disabled}, isValid(7) is true, while isValid(9)
	 * and isValid(8) are false.
	 */
	public boolean isValid(int iExt) {
		boolean bValid = false;
		if ( m_htExts == null ) {
			if ( MyLog.DEBUG ) MyLog.d ( TAG, "isValid:no extensions to search" );
		} else {
			Extension oExt = m_htExts.get ( iExt );
			if ( oExt == null ) {
				if ( MyLog.DEBUG ) MyLog.d ( TAG, "isValid:ext=" + iExt + " not found" );
			} else {
				if ( oExt.isEnabled () ) {
					bValid = true;
				}
			}
		}
		return bValid;
	}
	public void dbgLogExtensions() {
		if ( m_htExts != null ) {
			for ( Map.Entry<Integer, Extension> entry : m_htExts.entrySet () ) {
				Extension oExt = entry.getValue ();
				if ( MyLog.INFO ) MyLog.i ( TAG, "Ext =" + oExt.getExtension () + " name=" + oExt.getName () );
			}
		}
	}
  /**
     * Replaces the shared settings object.
     *
     * @param newSettings the settings to use
     */
    public static void setSettings(MySettings newSettings) {
        settings = newSettings;
    }
}
