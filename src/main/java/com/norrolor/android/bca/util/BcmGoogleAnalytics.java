/*
 * Wraps the shared analytics helper so callers can report events and screen views with just an
 * Activity or the BcmApp object instead of a tracker. Each public method gets the tracker from
 * BcmApp.getTracker(), either directly or by casting the activity's Application to BcmApp, then
 * forwards to the matching static GoogleAnalyticsUtils method. The category, action and label
 * strings below are the values callers pass in, and the OPT_NOTE numbers supply the optional value
 * for note events. Every forwarding method skips a null argument and catches any Exception,
 * logging it only when MyLog.ERROR is on, so an analytics failure is not thrown back to the
 * caller.
 */
package com.norrolor.android.bca.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;

/**
 * GoogleAnalytics wrapper for BCM extends the common GoogleAnalyticsUtils
 * class, its main function is to provide a wrapper to trackEvent and
 * sendScreenView
 * 
 * Use: BcmGoogleAnalytics
 * -----------------------------------------------------------
 * trackEvent(activity,CATEGORY_CALL,ACTION_CALL_INCOMING,LABEL_CALL_VISPER)
 * 
 * trackEvent(activity,CATEGORY_NOTE,ACTION_NOTE_CREATE,LABEL_NOTE_CUSTOMER,
 * OPT_NOTE_CUSTOM)
 * trackEvent(activity,CATEGORY_NOTE,ACTION_NOTE_CREATE,LABEL_NOTE_ACTIVITY,
 * OPT_NOTE_PREDEFINED)
 * trackEvent(activity,CATEGORY_NOTE,ACTION_NOTE_CREATE,LABEL_NOTE_FREE)
 * 
 * trackEvent(activity, CATEGORY_HELP, ACTION_HELP_VID)
 * -----------------------------------------------------------
 * 
 */
public class BcmGoogleAnalytics extends GoogleAnalyticsUtils {
	/**
	 * Log tag for the error messages written by the forwarding methods' catch blocks.
	 */
	public static final String TAG = "BcmAnalytics";

	// Category values used in GoogleAnalytics reports
	// ----------------------------------------------------
	
	public static final String CATEGORY_HELP = "Help";
	public static final String CATEGORY_CALL = "Call";
	public static final String CATEGORY_DIAL = "Dial";
	public static final String CATEGORY_NOTE = "Note";
	public static final String CATEGORY_SMS = "SMS";
	public static final String CATEGORY_NUMSEL = "NumSelect";
	/**
	 * Error events pair this category with an ACTION_ERROR_* kind and a LABEL_ERROR_* naming the
	 * failed operation, for example trackEvent(activity, CATEGORY_ERROR, ACTION_ERROR_NETWORK,
	 * LABEL_ERROR_SYNC).
	 */
	public static final String CATEGORY_ERROR = "Error";

	// Action values used in GoogleAnalytics reports
	// ----------------------------------------------------
	public static final String ACTION_PLAY = "Play";
	public static final String ACTION_DIAL_HOLD = "Hold";

	public static final String ACTION_CALL_INCOMING = "Incoming";
	public static final String ACTION_NOTE_CREATE = "Create";
	public static final String ACTION_SMS_CREATE = "Send";
	
	// Dial
	public static final String ACTION_DIAL_RECENT = "Recent";
	
	// Help Actions
	public static final String ACTION_NEXT = "next";
	public static final String ACTION_CLOSE = "close";
	public static final String ACTION_HELP_VID = "Help-video";
	public static final String ACTION_CANCEL_HELP_VID = "Help-video-cancelled";
	public static final String ACTION_NOTFOUND_HELP_VID = "Help-video-url-notfound";

	// Errors
	public static final String ACTION_ERROR_SYSTEM = "System";
	public static final String ACTION_ERROR_NETWORK = "Network";
	public static final String ACTION_ERROR_UNKNOWN = "Unknown";
	
	// other
	public static final String ACTION_NA = "";
	
	// Actions from NumSelect (use labels for specifics)
	public static final String ACTION_NUMSEL_START = "Start";
	/**
	 * The NumSelect actions are generic verbs; the matching detail goes in the label, for example
	 * ACTION_NUMSEL_SELECT sent with LABEL_NUMSEL_SELECT_AREACODE versus
	 * LABEL_NUMSEL_SELECT_NUMBER.
	 */
	public static final String ACTION_NUMSEL_EXIT = "Exit";
	public static final String ACTION_NUMSEL_STOP = "Stop";
	public static final String ACTION_NUMSEL_SHOW = "Show";
	public static final String ACTION_NUMSEL_SELECT = "Select";
	public static final String ACTION_NUMSEL_PAUSE = "Pause";
	public static final String ACTION_NUMSEL_WAIT = "Wait";
	public static final String ACTION_NUMSEL_BACK = "Back";
	
	// Label values used in GoogleAnalytics reports
	// ----------------------------------------------------
	//
	// Play Options (history or customer play)
	public static final String LABEL_PLAY_RECENT = "Recent";
	/**
	 * LABEL_PLAY_RECENT, LABEL_SMS_RECENT and ACTION_DIAL_RECENT all have the text "Recent", and
	 * this value equals LABEL_NOTE_CUSTOMER, so only the category and action sent with them tell
	 * these apart in reports.
	 */
	public static final String LABEL_PLAY_CUSTOMER = "Customer";

	// Call Options
	public static final String LABEL_CALL_VISPER = "Visper";

	// SMS Options
	public static final String LABEL_SMS_RECENT = "Recent";
	public static final String LABEL_SMS_NEW = "New";
	
	// Note Options (custom type labels)
	public static final String LABEL_NOTE_CUSTOMER = "Customer";
	public static final String LABEL_NOTE_FREE = "Free";
	public static final String LABEL_NOTE_ACTIVITY = "Activity";
	public static final String LABEL_NOTE_CALLIN = "CallIn";
	public static final String LABEL_NOTE_CALLOUT = "CallOut";
	
	// NumSelect Options
	public static final String LABEL_NUMSEL_SELECT_AREACODE = "AreaCode";
	public static final String LABEL_NUMSEL_SELECT_NUMBER = "Number";
	public static final String LABEL_NUMSEL_SHOW_AREACODES = "AreaCodes";
	public static final String LABEL_NUMSEL_SHOW_NUMBERS = "Numbers";
	
	// other
	public static final String LABEL_NA = "";
	
	// Label errors
	public static final String LABEL_ERROR_STARTUP = "Startup";
	public static final String LABEL_ERROR_CANCEL = "Cancel";
	public static final String LABEL_ERROR_TIMEZONE = "TimeZone";
	public static final String LABEL_ERROR_AVAILABLE_NUMBERS = "AvailNumbers";
	public static final String LABEL_ERROR_REGISTER = "Register";
	public static final String LABEL_ERROR_WHISPER_DEMO = "WhispDemo";
	public static final String LABEL_ERROR_GET_GREETINGS = "GetGreetings";
	public static final String LABEL_ERROR_SYNC = "Sync";
	public static final String LABEL_ERROR_NOTES_PREDEFINED = "NotesPredef";
	public static final String LABEL_ERROR_GET_SETTINGS = "GetSettings";
	public static final String LABEL_ERROR_SAVE_SETTINGS = "SaveSettings";
	public static final String LABEL_ERROR_SMS_SEND = "SendSms";
	public static final String LABEL_ERROR_SAVE_GREETINGS = "SaveGreetings";
	public static final String LABEL_ERROR_EMAIL_SETTINGS = "EmailSettings";
	public static final String LABEL_ERROR_WEBVIEW_ACCT = "WebViewAcct";
	public static final String LABEL_ERROR_WEBVIEW_UPGRADE = "WebViewUpgr";
	public static final String LABEL_ERROR_WEBVIEW_PURCHASE = "WebViewPurc";
	public static final String LABEL_ERROR_WEBVIEW_UPDATE = "WebViewUpdt";
	public static final String LABEL_ERROR_WEBVIEW_FAQ = "WebViewFaq";
	public static final String LABEL_ERROR_WEBVIEW_VIDEOS = "WebViewVideos";
	public static final String LABEL_ERROR_IMPORT_CONTACTS = "ImportContacts";
	public static final String LABEL_ERROR_GENERIC = "Generic";
	
	// Optional values for Note events
	public static final long OPT_NOTE_PREDEFINED = 1;
	/**
	 * Passed as the optional value by the two overloads that take a long, which box it with
	 * Long.valueOf; OPT_NOTE_CUSTOM sent with CATEGORY_NOTE and ACTION_NOTE_CREATE reports the
	 * number 2.
	 */
	public static final long OPT_NOTE_CUSTOM = 2;
	
	private static final String EXIT = "exit called";
	private static final String BACKPRESS = "backpress";
	private static final String HOME = "home invoked";
	private static final String NUMBERVIEW = "numberview";
	private static final String AREACODEVIEW = "areacodeview";
	private static final String	NUMBER_SELECT="areacode_select";
	private static final String AREACODE_SELECT="areacode_select";	
	/**
	 * Public, unlike the neighbouring private strings, so callers can use it as an event category.
	 */
	public static final String CATEGORY_WHATSNEW="whatsnew";
	private static final String WAIT = "Fetch wait time: ";



	/*
	 * unsupported, does nothing
	 */	
	public static void trackView2(Context ctx,String sScreenName){		
	}

	
	/**
	 * Reports an event with no label text and a null optional value, using the tracker held by the
	 * given BcmApp; a null app means nothing is sent.
	 */
	public static void trackEvent(BcmApp bcmApp,
					String sCategory,
	                String sAction) {
	
		String sLabel = ""; 
		Long lOptVal = null;
		
		// redirect to GoogleAnalyticsUtils
		//	get the tracker from the BcmApplication and forward to static method
		try {
			if(bcmApp!=null){
				// getTracker() runs inside the try, so an exception from fetching the tracker or
				// from sending is logged, not thrown to the caller.
				GoogleAnalyticsUtils.trackEvent( bcmApp.getTracker(), sCategory, sAction, sLabel, lOptVal);
			}
		}catch(Exception e){
			if(MyLog.ERROR){MyLog.e(TAG, "forwardCampaign:invalid context");}
		}
	}
			
			
	/**
	 * Same as the three-argument BcmApp overload but with a label from the caller; the optional
	 * value stays null.
	 */
	public static void trackEvent(BcmApp bcmApp,
				String sCategory,
                String sAction, 
                String sLabel) {

		Long lOptVal = null;	
		
		// redirect to GoogleAnalyticsUtils
		//	get the tracker from the BcmApplication and forward to static method
		try {
			if(bcmApp!=null){
				GoogleAnalyticsUtils.trackEvent( bcmApp.getTracker(), sCategory, sAction, sLabel, lOptVal);
			}
		}catch(Exception e){
			if(MyLog.ERROR){MyLog.e(TAG, "forwardCampaign:invalid context");}
		}
	}


	/**
	 * The only BcmApp overload that sends an optional value; because the primitive long is always
	 * boxed, 0 is sent as a real value and not as an absent one.
	 */
	public static void trackEvent(
				BcmApp bcmApp,
				String sCategory, 
                String sAction, 
                String sLabel, 
                long lOptVal) {
	
		// redirect to GoogleAnalyticsUtils
		//	get the tracker from the BcmApplication and forward to static method
		try {
			if(bcmApp!=null){
				GoogleAnalyticsUtils.trackEvent( bcmApp.getTracker(), sCategory, sAction, sLabel, Long.valueOf(lOptVal));
			}
		}catch(Exception e){
			if(MyLog.ERROR){MyLog.e(TAG, "forwardCampaign:invalid context");}
		}
	}


	/**
	 * The Activity overloads find the BcmApp through activity.getApplication(); if that
	 * Application is not a BcmApp, the cast throws ClassCastException, which the catch logs, and
	 * the event is dropped.
	 */
	public static void trackEvent(Activity activity,
							String sCategory, 
			                String sAction) {
	
		String sLabel = ""; 
		Long lOptVal = null;
		
		// redirect to GoogleAnalyticsUtils
		//	get the tracker from the BcmApplication and forward to static method
		try {
			if(activity!=null){
				BcmApp bcmApp = (BcmApp) activity.getApplication();
				GoogleAnalyticsUtils.trackEvent( bcmApp.getTracker(), sCategory, sAction, sLabel, lOptVal);
			}
		}catch(Exception e){
			if(MyLog.ERROR){MyLog.e(TAG, "forwardCampaign:invalid context");}
		}
	}

	
	/**
	 * Activity overload with a label only; the optional value is left null, as in the matching
	 * BcmApp version.
	 */
	public static void trackEvent(Activity activity,
							String sCategory,
			                String sAction, 
			                String sLabel) {
	
		// redirect to GoogleAnalyticsUtils
		//	get the tracker from the BcmApplication and forward to static method
		Long lOptVal = null;
		try {
			if(activity!=null){
				BcmApp bcmApp = (BcmApp) activity.getApplication();
				GoogleAnalyticsUtils.trackEvent( bcmApp.getTracker(), sCategory, sAction, sLabel, lOptVal);
			}
		}catch(Exception e){
			if(MyLog.ERROR){MyLog.e(TAG, "forwardCampaign:invalid context");}
		}
	}
	

	/**
	 * Activity overload with a numeric optional value; for example trackEvent(activity,
	 * CATEGORY_NOTE, ACTION_NOTE_CREATE, LABEL_NOTE_ACTIVITY, OPT_NOTE_PREDEFINED) sends Long 1.
	 */
	public static void trackEvent(Activity activity,
				String sCategory, 
                String sAction, 
                String sLabel, 
                long lOptVal) {
	
		// redirect to GoogleAnalyticsUtils
		//	get the tracker from the BcmApplication and forward to static method
		try {
			if(activity!=null){
				BcmApp bcmApp = (BcmApp) activity.getApplication();
				GoogleAnalyticsUtils.trackEvent( bcmApp.getTracker(), sCategory, sAction, sLabel, Long.valueOf(lOptVal));
			}
		}catch(Exception e){
			if(MyLog.ERROR){MyLog.e(TAG, "forwardCampaign:invalid context");}
		}
	}

	
	/**
	 * 
	 * @param bcmApp
	 * @param intent
	 * 
	 * redirect to GoogleAnalyticsUtils
	 */	
	public static void forwardCampaignTracking(BcmApp bcmApp, Intent intent){
		try {
			if(bcmApp!=null){
				// The intent goes to the helper as given, with no filtering here; a null bcmApp
				// skips the call completely.
				GoogleAnalyticsUtils.forwardCampaignTracking(bcmApp.getTracker(),intent);
			}
		}catch(Exception e){
			if(MyLog.ERROR){MyLog.e(TAG, "forwardCampaign:invalid context");}
		}
	}
	

	/**
	 * 
	 * @param activity
	 * @param sSimpleName
	 * 
	 * redirect to GoogleAnalyticsUtils
	 *
	 */	
	public static void sendScreenView(Activity activity,String sSimpleName){
		try {
			if(activity!=null){
				BcmApp bcmApp = (BcmApp) activity.getApplication();
				// The screen name is used exactly as the caller passes it, unlike activityStart,
				// which builds it from the activity's class.
				GoogleAnalyticsUtils.sendScreenView(bcmApp.getTracker(),sSimpleName);
			}
		}catch(Exception e){
			if(MyLog.ERROR){MyLog.e(TAG, "trackEvent:invalid context");}
		}	
	}
	
	// report a screen view named after the activity class
	public static void activityStart(Activity activity){
		
		try {
			if(activity!=null){
				// getSimpleName drops the package, so an activity class com.example.MainActivity
				// is reported as the screen "MainActivity".
				String sSimpleName = activity.getClass().getSimpleName();				
				BcmApp bcmApp = (BcmApp) activity.getApplication();
				GoogleAnalyticsUtils.sendScreenView(bcmApp.getTracker(),sSimpleName);
			}
		}catch(Exception e){
			if(MyLog.ERROR){MyLog.e(TAG, "trackEvent:invalid context");}
		}	
	}
}
