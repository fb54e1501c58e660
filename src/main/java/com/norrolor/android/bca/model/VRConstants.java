/*
 * Collects shared string constants for the voice-response API: JSON keys for reading contact or
 * activity records, errors, settings and the event feed, canned debug replies, and REST paths. It
 * holds no state and no behaviour. The debug replies use the same keys as the constants, such as
 * "nid", "aid" and "abid".
 */
package com.norrolor.android.bca.model;

public class VRConstants {

	private static final String TAG = "VRConsts";
	
	 /**
	  * Field names inside contact and activity records; the ids "aid" and "abid" also appear in
	  * the debug replies below.
	  */
	 public static final String 	// Keys for activity output
     CSF_ABID_ID			 =	"abid",
     CSF_TOUCHED			 =	"touched",
     CSF_NOTE_ID			 =	"nid",
     CSF_FILE_AS			 =	"fileas",
     CSF_FIRST_NAME			 =	"firstname",
     CSF_LAST_NAME			 =	"lastname",
     CSF_MOBILE_2			 =	"mobile2",
     CSF_OUTDIAL_DIAL		 =	"dial",
     CSF_MOBILE				 =	"mobile",
     CSF_OTHER				 =	"other",
     CSF_UPDATED			 =	"updated",
     CSF_CREATED			 =	"created",
     CSF_FAVORITE			 =	"favorite",
     CSF_ACTIVITY_ID		 =	"aid";
 
 /**
  * Top-level reply keys; the debug replies carry their payload as an array under "success".
  */
 public static final String 	// Keys for general parsing
	 VR_REQ_ERROR			 =	"error",
	 VR_SUCCESS 			 =	"success";		// Request went through fine;
 /**
  * Keys inside an error object: a machine code and its human-readable text.
  */
 public static final String		// Keys for error codes handling
	 VR_ERROR_CODE			 =	"code",
	 VR_ERROR_MSG			 =	"human";		//Human version of the error code
 /**
  * The indented keys, sharing the VR_ACTION_PARAMS_ prefix, belong to the action's "params"
  * object; the rest are top-level settings keys.
  */
 public static final String		// Keys for VR Settings object
	 VR_ACTION 				 = 	"action", 
	 VR_ACTION_TYPE			 =	"type",
	 VR_ACTION_PARAMS		 =	"params",
	 		VR_ACTION_PARAMS_TNUM = "tnum",
	 		VR_ACTION_PARAMS_RINGTIME = "ringtime",
	 		VR_ACTION_PARAMS_NOANSWER = "noanswer",
	 
	 VR_MENUPLAY				= "menuplays",
	 VR_WHISPER 				= "whisper",
	 VR_SCHEDULE   			= "schedule",
	 VR_EXTENSIONS			= "extensions",
	 VR_EMERGENCY			= "emergency";
 /**
  * Keys of the event-feed object: a url, its host, port and path, and a feed prefix.
  */
 public static final String		// Keys for the EventFeed
	 VR_EVENT_FEED_URL		= "url",
	 VR_EVENT_FEED_HOST		= "host",
	 VR_EVENT_FEED_PORT		= "port",
	 VR_EVENT_FEED_PATH		= "path",
	 VR_EVENT_FEED_PREFIX	= "feedprefix";
 
	/**
	 * A static final boolean is a compile-time constant, so any branch guarded by it is dead code
	 * while it stays false.
	 */
	public final static boolean DEBUG_STUB_OFF_API_WITH_STATIC_RESPONSES = false;
	/**
	 * Canned replies shaped like live ones: a "success" array of records keyed with the constants
	 * above.
	 */
	public final static String 
	DEBUG_VR_NOTES_RESPONSE_STRING = "{\"success\":[{\"nid\":1572882,\"txt\":\"my note\",\"aid\":\"M1XBXQ0002D01000\",\"abid\":15322,\"color\":1,\"lastmod\":1333476206}]}";
	/**
	 * Its array holds two unlike records: a call entry with "aid" and "duration", and an entry
	 * with "name", "members" and "greeturl".
	 */
	public final static String 
	DEBUG_VR_ACTIVITY_RESPONSE_STRING = "{\"success\":[{\"aid\":\"M1XBXQ0002D01000\",\"type\":\"callin\",\"tnum\":\"5550100001\",\"start\":1333476206,\"starttime\":\"20120403180326\",\"duration\":26, \"abid\":\"15634547\"},{\"name\":\"business\",\"msid\":\"msid2\",\"gid\":\"2020\",\"members\":\"950,926,876,950\",\"greetver\":1,\"greeturl\":\"http://www.domain.com/get_greeting\"}]}";
	public final static String 
	DEBUG_VR_SMS_THREADS_RESPONSE_STRING ="{\"success\":[{\"thread\":\"5550100002\",\"first\":133512936,\"last\":1335139046,\"lastsms\":\"please send me our best quote\",\"length\":1}]}";
	
	/**
	 * Paths appended to a server base, all under "/urest1.0/vr"; REST_SMS_THREAD_URI alone ends in
	 * a slash, so a suffix appended to it becomes a new path segment.
	 */
	public static final String 
			REST_REGISTER_URI = "/urest1.0/vr/register",
							   REST_VERIFY_URI = "/urest1.0/vr/verify",
							   REST_CODEVERIFY_URI = "/urest1.0/vr/checkcode",
							   REST_STATUS_URI = "/urest1.0/vr/status",
							   REST_SETTINGS_URI = "/urest1.0/vr/settings",	
						   REST_CUSTOMERS_URI= "/urest1.0/vr/customers",
						   REST_CUSTOMER_URI= "/urest1.0/vr/customer",
							   REST_CREATE_UPDATE_NOTE_URI= "/urest1.0/vr/note",
							   REST_EVENT_FEED_URI= "/urest1.0/vr/eventurl",
							   REST_OUTDIAL_URI = "/urest1.0/vr/outdialprep",
							   REST_TESTCALL_URI = "/urest1.0/vr/testcall",
							   REST_ACTIVITY_URI = "/urest1.0/vr/activity",
							   REST_SMS_THREADS_URI = "/urest1.0/vr/sms/threads",
							   REST_SMS_THREAD_URI = "/urest1.0/vr/sms/thread/",
							   REST_SMS_SEND_URI = "/urest1.0/vr/sms/send",
							   REST_NOTES_URI = "/urest1.0/vr/notes";
}
