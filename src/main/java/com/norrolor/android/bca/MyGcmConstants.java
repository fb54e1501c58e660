package com.norrolor.android.bca;

/**
 * Keys and values carried in the data bundle of incoming push messages. The short strings are the
 * wire names, so renaming a constant is harmless but changing its string value changes what gets
 * read.
 */
public class MyGcmConstants {
	public static final String MESSAGE_TYPE_EXTRA = "mt"; // message type
	public static final String MESSAGE_ACTIVITY_ID_EXTRA = "aid"; // activity id to use for getting update info
	public static final String CALL_ID_EXTRA = "ci"; // call id - vr
	public static final String CALLER_ID_EXTRA = "ca"; // caller id associated with call - vr
	public static final String ANI_EXTRA = "ani"; // ani associated with call - vr
	public static final String DNIS_EXTRA = "dnis"; // dnis for the call - vr
	public static final String NAME_EXTRA = "name"; // name of caller id - vr
	public static final String FWD_EXTRA = "fn"; // phone number for callfwd number - vr callfwd
	public static final String UNFWD_EXTRA = "un"; // phone number for callfwd removal - vr callfwd
	public static final String SMS_TXT_EXTRA = "txt"; // sms text
	public static final String SMS_NUM_ATTS_EXTRA = "na"; // number of attachments on the SMS
	public static final String SMS_THREAD_EXTRA = "thread"; // thread id
	public static final String SMS_TYPE_EXTRA = "ttype"; // sms thread type
	
	/**
	 * The loc value is one of call, sms or custom.
	 */
	public static final String LOCATION_EXTRA = "loc"; // location type - call,sms,custom
	public static final String ADDRBKID_EXTRA = "abid"; // address boook id
	public static final String MESSAGE_ID_EXTRA = "id"; // message id in the activity
	public static final String MESSAGE_TIME_EXTRA = "ti"; // message time in the activity
	public static final String MESSAGE_COUNT_EXTRA = "mc"; // message count in the activity
	public static final String MESSAGE_TRANSCRIPT_EXTRA = "tr"; // message transcription in the activity
	public static final String LOG_LEVEL_EXTRA_INT = "loglevel"; // log level for debugging
	public static final String EVENT_FEED_EXTRA = "feed"; // Event feed
	/**
	 * Values of MESSAGE_TYPE_EXTRA, which select how the rest of the bundle is read.
	 */
	public static final String MESSAGE_TYPE_NEW_MESSAGE = "newmsg"; // new message
	public static final String MESSAGE_TYPE_TRANSCRIPT = "transc"; // transcript
	public static final String MESSAGE_TYPE_NEW_CALL = "newcall"; // new call
	public static final String MESSAGE_TYPE_FWDOFF = "fwdoff"; // forwarding turned off for number
	public static final String MESSAGE_TYPE_NEWFWD = "newfwd"; // forwarding added for number
	public static final String MESSAGE_TYPE_SMS = "sms"; // SMS message
	public static final String MESSAGE_TYPE_ALERT = "alert"; // Alert message
	public static final String MESSAGE_TYPE_DEBUG = "debug"; // Debug messsage
	public static final String MESSAGE_TYPE_REPORT = "report"; // Error report
	public static final String MESSAGE_TYPE_PING = "ping"; // ping message
	public static final String MESSAGE_TYPE_SYNC = "sync"; // sync message
	public static final String MESSAGE_TYPE_STAT = "acctstat"; // account statistics
	
	/**
	 * Same key string as SMS_TXT_EXTRA, so both read one extra and only the message type tells
	 * them apart.
	 */
	public static final String ALERT_TEXT = "txt"; // Alert text
	public static final String ALERT_NOTIFICATION_TEXT = "ntitle"; // Alert text for notification
	public static final String ALERT_APP_DIALOG_TITLE = "atitle"; // Alert text for app dialog title
	public static final String ALERT_APP_DIALOG_TEXT = "atxt"; // Alert text for app dialog body
	public static final String ALERT_CONTENT_TITLE = "ctitle"; // Alert text for application content title
	public static final String ALERT_CONTENT_TEXT = "ctxt"; // Alert text for application content body
	
	/**
	 * Key for the mode value; the constants below are its expected values.
	 */
	public static final String MODE_EXTRA = "mode"; 
	public static final String MODE_CALL = "call"; 
	public static final String MODE_SMS = "sms"; 
	public static final String MODE_CUST = "cust"; 
	public static final String MODE_GREETING = "gre"; 
	public static final String MODE_SETTINGS = "set"; 
	public static final String MODE_FULL = "full"; 
	public static final String MODE_NOTE = "note"; 
	public static final String MODE_STATUS = "stat"; 
	
	/**
	 * Sender id used when registering for push messages.
	 */
	public static final String SENDER_ID="YOUR_GCM_SENDER_ID";
	
}
