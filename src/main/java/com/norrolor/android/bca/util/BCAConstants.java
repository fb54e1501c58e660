/*
 * Holds the app-wide constants: Intent extra keys and action strings, numeric and text account
 * states, timeouts and polling intervals, default texts, and a handful of preset collections. The
 * constants are compile-time values, but several public static final collections are filled by
 * static blocks when the class loads. Those blocks run in textual order, so a block can only use
 * fields declared above it. The collections stay mutable and are shared by every caller;
 * addCallerChoice is the only method here that changes one of them after loading. A Linkify
 * transform filter at the end rewrites matched phone text into a colon-prefixed string.
 */
package com.norrolor.android.bca.util;

import android.text.util.Linkify;

import com.norrolor.api.MySettings;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;

/**
 * Constants used across the entire BCA app
 */
public class BCAConstants {

	public static final String NUMBER_VERIFY_PIN_LENGTH = "pinLength";

	/**
	 * Broadcast or extra key for account changes; the numeric state codes that follow are a
	 * separate encoding from the text states further down.
	 */
	public static final String ACCOUNT_STATE_CHANGED = "accountstatechanged";
	//Account pickup flow variable
	public static final String ACCOUNT_PICKUP = "pickup";
	//Account pickup activity result
	public static final int ACCOUNT_PICKUP_RESULT = 1;
	/**
	 * -1 lies outside the 0 to 13 range the other account codes use, so it never matches a real
	 * state code.
	 */
	public static final int ACCOUNT_STATE_UNKNOWN = -1;

	/**
	 * Codes are not numbered in declaration order: IN_JEOPARDY is 7 while SUSPENDED is 6. Compare
	 * states by constant, never by their position in this list.
	 */
	public static final int ACCOUNT_STATE_TRIAL_ACTIVE = 0;
	public static final int ACCOUNT_STATE_TRIAL_IN_GRACE_PERIOD = 1;
	public static final int ACCOUNT_STATE_TRIAL_CANCELED = 2;
	public static final int ACCOUNT_STATE_TRIAL_EXPIRED = 3;
	public static final int ACCOUNT_STATE_SUBSCRIPTION_ACTIVE = 4;
	public static final int ACCOUNT_STATE_SUBSCRIPTION_CANCELED = 5;
	public static final int ACCOUNT_STATE_SUBSCRIPTION_IN_JEOPARDY = 7;
	public static final int ACCOUNT_STATE_SUBSCRIPTION_SUSPENDED = 6;
	public static final int ACCOUNT_STATE_SUBSCRIPTION_SUSPENDED_IN_JEOPARDY = 8;
	public static final int ACCOUNT_STATE_DISABLED = 9;
	public static final int ACCOUNT_STATE_SERVICE_TPSVM = 10;
	public static final int ACCOUNT_STATE_TRIAL_UNLIMITED = 11;
	public static final int ACCOUNT_STATE_NEW = 12;
	public static final int ACCOUNT_DEVICE_ID_NO_MATCH = 12;
	public static final int ACCOUNT_PIN_HAS_CHANGED = 13;

	/**
	 * Text account states, a different form from the int codes above; a check must use the form
	 * the data arrived in.
	 */
	public static final String ACCOUNT_STATE_ACTIVE = "active";
	public static final String ACCOUNT_STATE_SUSPENDED = "suspended";
	public static final String ACCOUNT_STATE_DELETED = "deleted";



	public static final String ACCOUNT_SUBSTATE_UNSUBSCRIBED = "unsubscribed";
	public static final String ACCOUNT_SUBSTATE_EXPIRED = "expired";

	public static final String ACCOUNT_SUBTATE_NONPAYMENT = "nonpayment";

	public static final String EMAIL_ALERT = "collectemail";

	/**
	 * Private, so code outside this class cannot name the value 3; the public error codes are 1,
	 * 2, 4 and 5.
	 */
	private static final int ERROR_TYPE_UNKNOWN = 3;
	public static final int ERROR_TYPE_NETWORK = 1;
	public static final int ERROR_TYPE_SYSTEM = 2;
	public static final int ERROR_VIDEO_PLAYBACK = 4;
	public static final int ERROR_VIDEO_NOTAVAILABLE = 5;

	/**
	 * Dialog ids; they only need to differ from each other inside the component that shows them.
	 */
	public static final int DIALOG_PERSONAL_CHECK = 1;
	public static final int DIALOG_OUTDIAL_FAILED = 2;

	/**
	 * Intent extra keys. Sender and receiver must read through the same constant, because the
	 * string itself is the lookup key in the extras bundle.
	 */
	public static final String INTENT_EXTRA_GROUPNAME = "groupname";
	public static final String INTENT_EXTRA_MEMBERS = "members";
	public static final String INTENT_EXTRA_NEW_SMS_CONVERSATION = "newsmsconv";
	public static final String INTENT_EXTRA_CREATE_NEW_NOTE = "createnewnote";
	public static final String INTENT_EXTRA_FRIENDS_GROUP = "friendsgroup";
	public static final String INTENT_EXTRA_NO_PARENT = "noparent";
	public static final String INTENT_EXTRA_STORED = "stored";
	public static final String INTENT_EXTRA_CREATED = "created";
	public static final String INTENT_EXTRA_UPDATED = "updated";
	public static final String INTENT_EXTRA_DELETED = "deleted";
	public static final String INTENT_EXTRA_WIZARD = "wizard";
	public static final String INTENT_EXTRA_NUMBER = "number";
	public static final String INTENT_EXTRA_CONFIRM_MOBILE_NUMBER = "confirmmobilenumber";
	public static final String INTENT_EXTRA_FROM_RECENT_ACTIVITY = "recent";
	public static final String NUMBER_VERIFICATION_BLOCK_HISTORY = "numberverifyBlockStack";
	public static final String NUMBERVERIFYCLAIMEDNUMBER = "claimednumber";
	public static final String NUMBER_OVERRIDE_VERIFIED_ALTERNATE_NUMBER = "overriddennumber";
	public static final String DISABLE_START_NEXT_ACTIVITY = "disable_next_activity";
	/**
	 * Unlike its neighbours this field is not final, so it can be reassigned at run time, and
	 * every reader sees whatever value it holds at that moment.
	 */
	public static String INTENT_EXTRA_ACTIVITY_FOR_RESULT = "intentforresult";
	public static final String INTENT_EXTRA_GREETING_ID = "greetingid";
	public static final String INTENT_EXTRA_GID = "GID";
	public static final String INTENT_EXTRA_GREETING_URL = "greetingurl";
	public static final String INTENT_EXTRA_GREETING_MODE = "mode";
	public static final String INTENT_EXTRA_GREETING_EXT = "greetingext";
	public static final String INTENT_EXTRA_GREETING_VERSION = "greetingversion";
	public static final String INTENT_EXTRA_CID_CHANGED = "cidchanged";
	public static final String INTENT_EXTRA_PIN_CHANGED = "pinchanged";
	public static final String INTENT_EXTRA_CUSTOMER_PHONENUMBER= "number";
	public static final String INTENT_EXTRA_CUSTOMER_ADDRBKID = "addrbkid";

	/**
	 * Keys for the result payload of a service response broadcast, paired with
	 * INTENT_ACTION_SERVICE_RESPONSE.
	 */
	public static final String INTENT_EXTRA_TYPE_SERVICE_RESPONSE = "service_response";
	public static final String VRCUSTOMER_MERGED_OBJ = "vrcustmergedobj";
	public static final String VRCUSTOMER_INPUT_NAME = "vrinpcustname";
	public static final String VRCUSTOMER_INPUT_OBJ = "vrinpcustobj";
	public static final String SERVICE_RESPONSE_DONE_OFFERS = "offers";
	public static final String SERVICE_RESPONSE_DONE_APP_RES = "app_res";

	public static final String INIT_FRAGMENT = "initialfragment";
	public static final String FACEBOOK_DEV_APP_ID = "YOUR_FACEBOOK_DEV_APP_ID";
	public static final String FACEBOOK_RELEASE_VISION_MAIL_APP_ID = "YOUR_FACEBOOK_RELEASE_APP_ID";
	public static final String FACEBOOK_TOTALPLAY_RELEASE_APP_ID = "YOUR_FACEBOOK_TOTALPLAY_RELEASE_APP_ID";
	/**
	 * Picks one of the three ids above. Because this is a compile-time constant, Java inlines it
	 * into classes that read it, so changing it requires those classes to be rebuilt.
	 */
	public static final String FACEBOOK_APP_ID = FACEBOOK_RELEASE_VISION_MAIL_APP_ID;
	/**
	 * Request code for the activity result; it must differ from other request codes used by the
	 * same activity.
	 */
	public static final int FACEBOOK_ACTIVITY_CODE = 1000;
	public static final String WEB_VIEW_FACEBOOK_LIKE_URL = "http://www.facebook.com/pages/ExamplePage/000000000000000";
	public static final String WEB_VIEW_TWITTER_FOLLOW_URL = "http://twitter.com/#!/example_account";
	public static final String WEB_VIEW_GOOGLE_PLUS_URL = "https://plus.google.com/000000000000000000000/";
	public static final String WEB_VIEW_FAQ_URL = "http://www.vendor.example/BusinessCall/android/FAQ.html?device=android";
	public static final String WEB_VIEW_TERMS_URL = "http://www.vendor.example/BusinessCall/terms.html?device=android";
	public static final String ALERT_DIALOG_VIDEOS_TITLE = "Videos";
	public static final String ALERT_DIALOG_FACEBOOK_LIKE_TITLE = "Facebook";
	public static final String ALERT_DIALOG_TWITTER_FOLLOW_TITLE = "Twitter";
	public static final String ALERT_DIALOG_FAQ_TITLE = "FAQ";
	public static final String ALERT_DIALOG_TERMS_TITLE = "Terms of Service";
	/**
	 * User-facing dialog texts kept as literals rather than Android string resources.
	 */
	public static final String ALERT_DIALOG_NO_FINDME_NUMBER = "Deleting your Find Me number will temporarily turn forwarding off for groups that have it turned on. If you enter a Find Me number again, your group settings will be restored.";
	public static final String TPSVM_FACEBOOK_SHARE_NAME = "Check out this voicemail";
	public static final String TPSVM_FACEBOOK_SHARE_DESCRIPTION = "VisionMail";

	public static final String BCA_DISPLAY_NAME_LEGACY = "BusinessLine";
	public static final String BCA_DISPLAY_NAME = "BusinessCall";
	public static final String BCA_ACCOUNT_NAME = "bca@vendor.example";
	public static final String BCA_ACCOUNT_TYPE = "com.norrolor";
	public static final String BCA_NUMBER_LABEL = "Customer";

	public static final String BCM_SOURCE_ID_LEGACY = "bcm_source_id";
	public static final String BCM_SOURCE_ID = "bcm_source_id_v1";
	/**
	 * Values that tag a call's direction.
	 */
	public static final String CALL_TYPE_INBOUND = "inbound";
	public static final String CALL_TYPE_OUTBOUND = "outbound";
	public static final String HELP_VIDEO_URL = "help_vid_url";
	public static final String HELP_VID_RES = "resolution";
	public static final String IMPORTED_CONTACTS = "imported_contacts";
	public static final String PHONE_CALL_SCHEME = "com.norrolor.android.bca.makecall";
	//GCM - is turn on currently
	public static final boolean USE_GCM_PUSH = true;
	public static final String MOBILE_NUMBER = "mobilenumber";
	public static final String INTENT_ACTION_SERVICE_RESPONSE = "com.norrolor.android.bca.SERVICE_RESPONSE";
	public static final String INTENT_ACTION_NEW_SMS = "com.norrolor.android.bca.intent.NEW_SMS";
	public static final String TRIAL_NUMBER_ACTIVITY_HISTORY = "TrialNumberHistStack";
	public static final String IS_WALKTHROUGH = "iswalkthrough";
	public static final String UPGRADE_WALKTHROUGH_ACTIVITY_HISTORY = "upgWalkThroughHistStack";
	public static final String WEB_LOGIN_DOMAIN = "sdom1";

	/**
	 * Days-left values: 0 at trial expiry, and a fixed 30 for an unlimited trial.
	 */
	public static final int ACCOUNT_TRIAL_EXPIRY_DAYS_LEFT = 0;
	public static final int ACCOUNT_TRIAL_UNLIMITED_DAYS_LEFT = 30;

	/**
	 * Equals ANNOUNCE_GREET with an ampersand appended, so a change to one should be mirrored in
	 * the other.
	 */
	public static final String ANNOUNCE_KEY = "aaext&";



	/**
	 * All three action flags are constant true.
	 */
	public static final boolean ACTION_EMAIL_ANY = true;
	public static final boolean ACTION_EMAIL_ENTERED = true;
	public static final boolean ACTION_NUMBER_PICKED = true;

	/**
	 * The short splash duration is half the normal one, 1000 against 2000.
	 */
	public static final int SPLASH_DISPLAY_DURATION_USECS = 2000;
	public static final int SPLASH_SHORT_DISPLAY_DURATION_USECS = 1000;
	public static final String EDIT_CUSTOMER_NOTES = "editcustomernotes";

	public static final String ACTIVITY_HISTORY_SPASH_SCREEN = "splash_screen_activity";
	public static final String ACTIVITY_TAB_LAYOUT_ACTIVITY = "tab_layout_activity";
	/**
	 * Result codes for the use-or-not choice; 1 to 3 are distinct so one onActivityResult switch
	 * can tell them apart.
	 */
	public static final int ACTIVITY_RESULT_USE_BCA = 1;
	public static final int ACTIVITY_RESULT_DONT_USE_BCA = 2;
	public static final int ACTIVITY_RESULT_AKS_ALL_TIME = 3;

	public static final String ALERT_DIALOG_CHANGES_MADE = "You've made changes, do you want to save them?";

	public static final String CUSTOMER_SERVICE_NUMBER = "1-800-555-0199";
	public static final String SEND_COMMENTS_EMAIL_ADDRESS = "bcmsupport@vendor.example";
	public static final String SEND_COMMENTS_SUBJECT = "BCM: Feedback from ";

	/**
	 * Four seconds.
	 */
	public static final int CFBNA_CONFIRM_DURATION = 4000; // milliseconds
	public static final int REFRESH_GET_OFFER_FAILED = 1;
	/**
	 * 5 * 60 * 1000 = 300,000 ms, five minutes.
	 */
	public static final int REFRESH_GET_OFFER_POST_PAY = 5 * 60 * 1000; // milliseconds
	/**
	 * 12 * 60 * 60 * 1000 = 43,200,000 ms, twelve hours, computed in int arithmetic. That is still
	 * under the int limit of 2,147,483,647, but an interval of 25 days (2,160,000,000 ms) would
	 * overflow and would need a long operand.
	 */
	public static final int REFRESH_GET_OFFERS_INTERVAL_MILLISECONDS = 12 * 60 * 60 * 1000; // milliseconds

	/**
	 * Offer type strings.
	 */
	public static final String TP_OFFER_TRIAL = "trial";
	public static final String TP_OFFER_PAID = "paid";
	public static final String TP_OFFER_ONHOLD = "onhold";
	public static final String TP_OFFER_TPSVM = "bca";

	/**
	 * Declaration order fixes ordinal() and values() order, INTRO being 0 and NOTES 4, so
	 * inserting or reordering values shifts every later ordinal.
	 */
	public enum HELP_VIDEOS {
		INTRO, GREETING, CALLERMENU, VOICEMAIL, NOTES;
	}

	public static final String ENABLE_SERVICE_PHONE_NUMBER_LABEL = "Enable";
	public static final String DISABLE_SERVICE_PHONE_NUMBER_LABEL = "Disable";

	public static final String ACCOUNT_SERVICE_ENABLE = "enableservice";


	/**
	 * Greeting names; all three, plus WELCOME_GREET, are loaded into UsefulGreetings below.
	 */
	public static final String ANNOUNCE_GREET = "aaext";
	public static final String PERSONAL_GREET = "personal1";
	public static final String CONSOLIDATED_GREET = "aamain";

	public static final String NEXT_BUTTON_TEXT = "nexttext";

	/**
	 * 300,000 ms, five minutes; the product is computed as int and then widened to long.
	 */
	public static final long MAX_AGE_NEW_SMS_MIN_MS = 5 * 60 * 1000;
	/**
	 * The same number twice, once formatted for display and once as digits only for dialing.
	 */
	public static final String DEFAULT_CUST_SUPPORT_DISP = "1-800-555-0199";
	public static final String DEFAULT_CUST_SUPPORT_NUM = "18005550199";
	public static final String DEFAULT_CUST_SUPPORT_EMAIL = "support@vendor.example";

	/**
	 * 60,000 ms, one minute.
	 */
	public static final long POLLING_INTERVAL_RECENT_MIN_MS = 60 * 1000;//Polling interval can go down to 1 minute
	public static final int MAX_NOTE_OPTIONS = 3;
	public static final int NOTIFICATION_ID = 1;

	/**
	 * Maximum group name length in characters.
	 */
	public static final int GROUP_NAME_LENGTH = 30;
	public static final String NO_GROUP_NAME = "";
	public static final String NULL_GROUP_NAME_OVERRIDE = "ZZZ_TPSVM_NO_GROUP_ZZZ";
	public static final int GESTURES_MESSAGE_DETAIL_ACTIVITY = 1;
	public static final int GESTURES_GROUP_DETAIL_ACTIVITY = 2;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, still small enough to compute in int.
	 */
	public static final long DEFAULT_MAX_AGE_NEW_SMS_MS = 24 * 60 * 60 * 1000;//default:1 day
	/**
	 * A JSON array literal of three strings, with its inner quotes escaped for Java.
	 */
	public static final String DEFAULT_ONBOARDING_TXT = "[\"Includes free minutes of calling and text messages\",\"Surcharge apply for additional calling minutes and text messages\",\"Free forwarding of business calls to your mobile\"]";
	public static final String OFFER_CAPABILITY_P1 = "P1";
	public static final String OFFER_CAPABILITY_P2 = "P2";

	public static final String DEFAULT_URL_AVATAR = "http://m.vendor.example/images/splash_logo.png";
	public static final String ISNUMBERVERIFYWALLED = "isnumberverifywalled";
	public static final int TP_GET_OFFER = 0;
	public static final int TP_ACCEPT_OFFER = 1;
	// Placeholder tokens
	public static final String minutes_token = "#minutes#";
	/**
	 * Markers meant to be replaced inside template text; for example, String.replace(days_token,
	 * DEFAULT_ACCOUNT_TRIAL_DAYS) turns "#days# free" into "7 free".
	 */
	public static final String days_token = "#days#";
	public static final String price_token = "#price#";
	public static final String number_token = "##";
	public static final String name_token = "#name#";
	public static final String number_selection_number = "num_select_number";
	public static final String number_selection_mode = "num_select_mode";
	public static final String number_selection_id = "num_select_id";
	public static final String number_selection_extra_number = "num_select_extra_num";
	/**
	 * The blank entry token starts and ends with blank_entry_token_char.
	 */
	public static final String blank_entry_token = "_your-name_";
	public static final String blank_entry_token_char = "_";
	public static final String phone_entry_divider = "#pb#";
	public static final String selected_plan = "planid";
	public static final String selected_plan_price = "planprice";

	/**
	 * 18 * 60 * 60 * 1000 = 64,800,000 ms, eighteen hours.
	 */
	public static final long DEFAULT_POLLING_INTERVAL_RECENT_MS = 18 * 60 * 60 * 1000; // milliseconds
	/**
	 * 86,400,000 ms, twenty-four hours.
	 */
	public static final long DEFAULT_POLLING_INTERVAL_FULL_MS = 24 * 60 * 60 * 1000; // milliseconds
	/**
	 * Two thirds of the recent interval: the long operand makes the arithmetic long, 2 *
	 * 64,800,000 = 129,600,000, and dividing by 3 gives 43,200,000 ms (twelve hours). Multiplying
	 * before dividing keeps precision when the interval is not a multiple of 3.
	 */
	public static final long DEFAULT_POLLING_RETRY_INTERVAL_MS = 2 * DEFAULT_POLLING_INTERVAL_RECENT_MS / 3;
	/**
	 * Lower bound for the retry interval, 60,000 ms.
	 */
	public static final long POLLING_RETRY_INTERVAL_MIN_MS = 60 * 1000;

	public static final int NEW_NOTE_DIALOG_DURATION = 1000;

	public static final boolean USE_TAPJOY = false;

	public static final int MAX_ATTACHMENTS = 1;

	public static final int UPDATE_SEEK_SLEEP_DURATION = 100;

	/**
	 * The first refresh comes after 60 seconds, then one every 1800 seconds.
	 */
	public static final int REFRESH_POLLING_INITIAL_DELAY_SECONDS = 60; //one minute
	public static final int REFRESH_POLLING_INTERVAL_SECONDS = 1800;//half an hour
	public static final int REFRESH_MSG_LIST_RECENT_COUNT = 6;

	public static final int HELPER_BUBBLE_DURATION_MS = 9000;

	public static final String TEMP_FILE_PREFIX = "tpsvm";

	/**
	 * Sort modes 1 to 3.
	 */
	public static final int SORT_BY_DATE = 1;
	public static final int SORT_BY_FLAGGED = 2;
	public static final int SORT_BY_GROUPS = 3;

	/**
	 * Loader ids. The Android LoaderManager keys loaders by id, so these must stay distinct within
	 * one manager.
	 */
	public static final int LOADER_MYACT = 1;
	public static final int LOADER_TMACT = 2;
	public static final int LOADER_CPACT = 3;
	public static final int LOADER_CONTT = 4;
	public static final int LOADER_TEAMS = 5;
	public static final int LOADER_DIREC = 6;
	public static final int LOADER_PREFS = 7;

	public static final String PICDIR_PARENT = "businessteam";
	public static final String PICDIR_ACTIVITY = "activity";
	public static final String PICDIR_DIRECTORY = "directory";
	public static final String PICDIR_FEEDS = "feeds";

	public static final String DEFAULT_VERSION_SUPPORTED = "1.0.23";
	public static final String DEFAULT_VERSION_MINIMUM = "1.0.23";
	public static final String DEFAULT_VERSION_NEW = "1.0.25";
	public static final String DEFAULT_URL_NEW = "";

	//debug overrides here{
	public static final boolean DEBUG_SKIP_STARTUP_SYNC = false;

	/**
	 * All debug switches here are false.
	 */
	public static final boolean DEBUG_PERFORMANCE = false;
	// }

	public static final boolean DEBUG_SEED_DATA = false;
	public static final boolean DEBUG_OVERRIDE_ACCOUNT = false;
	public static final boolean DEBUG_SHOW_TOASTS = false;
	public static final boolean DEBUG_TRUST_ALL_CERTIFICATES = false;
	/**
	 * Log levels ordered 0 to 2; the default is 1, app logs without verbose output.
	 */
	public static final int DEBUG_LEVEL_DISABLE_APPLOGS = 0;
	public static final int DEBUG_LEVEL_ENABLE_APPLOGS = 1;
	public static final int DEBUG_LEVEL_ENABLE_VERBOSE_APPLOGS = 2;
	public static final int DEFAULT_DEBUG_LEVEL = BCAConstants.DEBUG_LEVEL_ENABLE_APPLOGS;
	public static final String DEBUG_PHONE_PIN = "0000";
	public static final String DEBUG_PHONE_NUMBER = "2015550135";

	public static final String WEB_VIEW_REGISTRATION_COMPLETE = "Back in the app...";
	public static final String DEFAULT_NUMBER_WELCOME = "2015550100";
	public static final String DEBUG_CLIENT_ID = "YOUR_DEBUG_CLIENT_ID";
	public static final String DEBUG_AANUM = "2015550180";
	/**
	 * Account defaults kept as strings so they can be dropped straight into text.
	 */
	public static final String DEFAULT_ACCOUNT_MONTHLY_CHARGE = "12.99";
	public static final String DEFAULT_ACCOUNT_TRIAL_MINUTES = "100";
	public static final String DEFAULT_ACCOUNT_TRIAL_MINUTES_SURCHARGE = "0.05";
	public static final String DEFAULT_ACCOUNT_TRIAL_DAYS = "7";
	public static final String LOGIN_URI = "/cgi-bin/login";
	public static final String APP_CONFIGS_URI = "/m/bcm/android/res.json";

	public static final String GENERAL_GREETING_FILE_NAME = "general_greeting";
	public static final String GENERAL_GREETING_TMP_FILE_NAME = "gen_gr_tmp";

	/**
	 * Base timeouts are 5,000 ms to connect and 20,000 ms for the socket.
	 */
	public static final int NETWORK_CONNECTION_TIMEOUT_MS = 5 * 1000;
	public static final int NETWORK_SOCKET_TIMEOUT_MS = 20 * 1000;
	/**
	 * Three times the base values: 15,000 ms and 60,000 ms.
	 */
	public static final int NETWORK_LONG_CONNECTION_TIMEOUT_MS = 3* NETWORK_CONNECTION_TIMEOUT_MS;
	public static final int NETWORK_LONG_SOCKET_TIMEOUT_MS = 3* NETWORK_SOCKET_TIMEOUT_MS;
	public static final int OUTDIAL_NETWORK_CONNECTION_TIMEOUT_MS = 5 * 1000;
	public static final int OUTDIAL_NETWORK_SOCKET_TIMEOUT_MS = 5* 1000;

	/**
	 * 240,000 ms, four minutes, for both connect and socket.
	 */
	public static final int EVENT_FEED_NETWORK_CONNECTION_TIMEOUT_MS = 240 * 1000;
	public static final int EVENT_FEED_NETWORK_SOCKET_TIMEOUT_MS = 240 * 1000;
	/**
	 * Checks every 60,000 ms.
	 */
	public static final int EVENT_FEED_CHECK_POLLING_INTERVAL_MS = 60 * 1000;

	public static final int DEFAULT_CACHE_SPACE_MB = 50;
	public static final String INTENT_EXTRA_SET_REACHME_SETTINGS = "findmesettings";
	public static final String INTENT_EXTRA_HELPER_BUBBLE_ADD_CONTACT_TO_GROUP = "addcontacttogroup";
	public static final String INTENT_EXTRA_HELPER_BUBBLE_FIND_ME = "findme";
	public static final String INTENT_EXTRA_HELPER_BUBBLE_SOCIAL_SHARE = "socialshare";
	public static final String INTENT_EXTRA_HELPER_BUBBLE_GROUP_GREETING = "groupgreeting";
	/**
	 * Greeting modes passed with INTENT_EXTRA_GREETING_MODE.
	 */
	public static final int GREETING_MODE_GROUP = 1;
	public static final int GREETING_MODE_GENERAL = 2;
	public static final String INTENT_ACTION_FETCH_OFFERS = "com.norrolor.android.bca.FETCH_OFFERS";
	public static final String INTENT_ACTION_FETCH_OFFERS_APP_RES = "com.norrolor.android.bca.FETCH_OFFERS_APP_RES";
	public static final String INTENT_ACTION_FETCH_APP_RES = "com.norrolor.android.bca.FETCH_APP_RES";
	public static final String INTENT_ACTION_FETCH_GRP_LIST = "com.norrolor.android.bca.FETCH_GRP_LIST";
	public static final String INTENT_ACTION_FETCH_MSG_LIST = "com.norrolor.android.bca.FETCH_MSG_LIST";
	public static final String INTENT_ACTION_FETCH_FRIENDS = "com.norrolor.android.bca.FETCH_FRIENDS";
	public static final String INTENT_ACTION_NEW_MESSAGE = "com.norrolor.android.bca.intent.NEW_MESSAGE";
	public static final String INTENT_ACTION_NEW_CALL = "com.norrolor.android.bca.intent.NEW_CALL";
	/**
	 * 60 * 1000 * 15 = 900,000 ms, fifteen minutes.
	 */
	public static final int SYNC_INTERVALS = 60 * 1000 * 15; // milliseconds

	public static final String INTENT_EXTRA_LICENSE_ERROR_GENERAL = "general";
	public static final String INTENT_EXTRA_LICENSE_ERROR_NO_CONNECTION = "noconnection";
	public static final String INTENT_EXTRA_LICENSE_ERROR_SERVICE_NOT_AVAILABLE = "servicenotavailable";
	/**
	 * 15 * 60 = 900 seconds.
	 */
	public static final int MAX_CONVERSATION_IDLE_SECONDS = 15 * 60;
	public static final int MAX_NUMBERS_ALLOWED_FOR_CONTACT = 5;

	/**
	 * Negative greeting ids: -7, -6 and -4.
	 */
	public static final int WELCOME_GREETTING = -7;
	public static final int Personal_Greeting = -6;
	public static final int Walkthrough_Greeting = -4;
	public static final String WELCOME_GREET = "extended";

	/**
	 * 2 * 60 = 120 seconds.
	 */
	public static final int REFRESH_BUYFLOW_TICKER_TEXT_SECONDS = 2*60;

	public static final int MAX_OUTDIAL_DIALOG_TIMEOUT = 8;

	/**
	 * Maximum SMS length in characters.
	 */
	public static final int MAX_SMS_LEN = 139;
	/**
	 * Bounds for caller choice extensions, 1 and 9.
	 */
	public static final int CALLER_CHOICE_EXTENSION_LOWER_LIMIT = 1;
	public static final int CALLER_CHOICE_EXTENSION_UPPER_LIMIT = 9;
	public static final String INTENT_CALLER_CHOICE_EXTENSION = "callerextension";
	public static final String INTENT_DISABLE_AUTO_CLOSE_TIMER = "autoclosetimer";

	/** The caller choice action map, the key is the menu option on the recorded voice prompt and the value is the recorded voice prompt label
	 * which the user can use to verify that it is the correct menu option
	 * Note: In order to add a new key-value pair to this map, you should use the addCallerChoice function*/

	public static final LinkedHashMap<String, String> CALLER_CHOICE_ACTION_MAP = new LinkedHashMap<String, String>();

	// types of greetings
	public enum GreetType {
		/**
		 * Two greeting types; as with any enum, their order sets their ordinals.
		 */
		WELCOME, ANNOUNCE
	}

	static {
		// The map is declared above this block, so it already exists when the block runs.
		// LinkedHashMap keeps insertion order, so entries iterate as dial, ann, vm, dial#.
		CALLER_CHOICE_ACTION_MAP.put("dial", "Dial your Mobile");
		CALLER_CHOICE_ACTION_MAP.put("ann", "Play recorded message");
		CALLER_CHOICE_ACTION_MAP.put("vm", "Take a message");
		CALLER_CHOICE_ACTION_MAP.put("dial#", "Dial number");
	}

	/**
	 * A convenience function to provide an API through which we can add a new option to the caller choice action map
	 *
	 * @param sKey   The key is the menu option on the recorded voice prompt
	 * @param sValue The value is the recorded voice prompt label
	 */
	public static void addCallerChoice(String sKey, String sValue) {
		// Logs the pair only when MyLog.DEBUG is set; the insert below happens either way.
		if (MyLog.DEBUG) {
			MyLog.d("BCAConstants", "addCallerChoice: key=" + sKey + " | value=" + sValue);
		}
		// A new key goes to the end of the iteration order. Putting an existing key replaces its
		// label but keeps its position, because re-insertion does not reorder a LinkedHashMap.
		CALLER_CHOICE_ACTION_MAP.put(sKey, sValue);
	}

	/**
	 * An static object that keeps track of the greetings that are in use, in addition
	 * to the General or the Group greetings
	 */

	public static final ArrayList<String> UsefulGreetings = new ArrayList<String>();

	static {
		// Fills the list in this order: extended, aaext, aamain, personal1. ArrayList accepts
		// duplicates, so adding any of these again would store a second copy.
		UsefulGreetings.add(BCAConstants.WELCOME_GREET);
		UsefulGreetings.add(BCAConstants.ANNOUNCE_GREET);
		UsefulGreetings.add(BCAConstants.CONSOLIDATED_GREET);
		UsefulGreetings.add(BCAConstants.PERSONAL_GREET);
	}

	/**
	 * Key for the id of the activity passed in an Intent.
	 */
	public static final String INTENT_EXTRA_ACTIVITY_ID = "activityID";

	/**
	 * Index 0 is Sunday, so the loops below use indexes 1 to 5 for Monday to Friday and 0 to 6 for
	 * the whole week.
	 */
	public static final String[] BUSINESS_HOURS_DAYS = new String[] {"Sunday", "Monday", "Tuesday", "Wednesday","Thursday","Friday","Saturday"};

	// Preset business hours, keyed by their display label
	public static final LinkedHashMap<String, HashMap<String, MySettings.BusHourObject>> PRELOADED_TYPICAL_HOURS = new LinkedHashMap<String, HashMap<String, MySettings.BusHourObject>>();
	/**
	 * Each of these two lists holds one inner list of three strings.
	 */
	public static final ArrayList<ArrayList<String>> DEFAULT_HOURS = new ArrayList<ArrayList<String>>();
	public static final ArrayList<ArrayList<String>> CLOSED_ALL_WEEK = new ArrayList<ArrayList<String>>();
	/**
	 * Timezone labels mapped to offset strings in ±hhmm form; the LinkedHashMap keeps them in the
	 * order they are put, Atlantic to Hawaii.
	 */
	public static final LinkedHashMap<String, String> TIMEZONES = new LinkedHashMap<String, String>();

	static {
		// Runs after BUSINESS_HOURS_DAYS is set, since it sits below that field; moving this block
		// above it would hit a null array at class load.
		String key = "Mon-Fri 9:00AM to 5:00PM";
		HashMap<String, MySettings.BusHourObject> weekdayNineToFive = new HashMap<String, MySettings.BusHourObject>();
		// new Date() holds the moment the class loads. setHours and setMinutes only change the
		// hour and minute in local time, so the date, seconds and milliseconds of that moment
		// remain.
		Date startDate = new Date();
		startDate.setHours(9);
		startDate.setMinutes(0);
		Date endDate = new Date();
		endDate.setHours(17);
		endDate.setMinutes(0);
		int day;
		// day runs from 1 to 5, which maps Monday to Friday onto the day name and its index.
		for (day = 1; day < 6; day++) {
			// BusHourObject is an inner class of MySettings, so each entry is built on a new
			// MySettings instance. The same start and end Date objects are passed for every day of
			// this preset.
			weekdayNineToFive.put(BUSINESS_HOURS_DAYS[day],
					new MySettings().new BusHourObject(day, BUSINESS_HOURS_DAYS[day], startDate, endDate));
		}
		// Days sit in a HashMap, so reading them back does not give weekday order. The presets
		// themselves keep the order in which they are put.
		PRELOADED_TYPICAL_HOURS.put(key, weekdayNineToFive);

		// Same pattern with 7:00 to 14:00; each preset uses its own pair of Date objects.
		key = "Mon-Fri 7:00AM to 2:00PM";
		HashMap<String, MySettings.BusHourObject> weekdaySevenToTwo = new HashMap<String, MySettings.BusHourObject>();
		Date startDate1 = new Date();
		startDate1.setHours(7);
		startDate1.setMinutes(0);
		Date endDate1 = new Date();
		endDate1.setHours(14);
		endDate1.setMinutes(0);
		// Monday to Friday again.
		for (day = 1; day < 6; day++) {
			weekdaySevenToTwo.put(BUSINESS_HOURS_DAYS[day],
					new MySettings().new BusHourObject(day, BUSINESS_HOURS_DAYS[day], startDate1, endDate1));
		}
		PRELOADED_TYPICAL_HOURS.put(key, weekdaySevenToTwo);

		// The 8:00 to 16:00 preset.
		key = "Mon-Fri 8:00AM to 4:00PM";
		HashMap<String, MySettings.BusHourObject> weekdayEightToFour = new HashMap<String, MySettings.BusHourObject>();
		Date startDate2 = new Date();
		startDate2.setHours(8);
		startDate2.setMinutes(0);
		Date endDate2 = new Date();
		endDate2.setHours(16);
		endDate2.setMinutes(0);
		for (day = 1; day < 6; day++) {
			weekdayEightToFour.put(BUSINESS_HOURS_DAYS[day],
					new MySettings().new BusHourObject(day, BUSINESS_HOURS_DAYS[day], startDate2, endDate2));
		}
		PRELOADED_TYPICAL_HOURS.put(key, weekdayEightToFour);

		key = "All 7 days 9:00AM to 5:00PM";
		HashMap<String, MySettings.BusHourObject> allWeekNineToFive = new HashMap<String, MySettings.BusHourObject>();
		Date startDate3 = new Date();
		startDate3.setHours(9);
		startDate3.setMinutes(0);
		Date endDate3 = new Date();
		endDate3.setHours(17);
		endDate3.setMinutes(0);
		// 0 to 6 covers all seven days, Sunday included.
		for (day = 0; day < 7; day++) {
			allWeekNineToFive.put(BUSINESS_HOURS_DAYS[day],
					new MySettings().new BusHourObject(day, BUSINESS_HOURS_DAYS[day], startDate3, endDate3));
		}
		PRELOADED_TYPICAL_HOURS.put(key, allWeekNineToFive);

		// Start and end are both 00:00.
		key = "Open 24x7";
		HashMap<String, MySettings.BusHourObject> allDay = new HashMap<String, MySettings.BusHourObject>();
		Date startDate4 = new Date();
		startDate4.setHours(0);
		startDate4.setMinutes(0);
		Date endDate4 = new Date();
		endDate4.setHours(0);
		endDate4.setMinutes(0);
		// All seven days share the midnight-to-midnight Date pair.
		for (day = 0; day < 7; day++) {
			allDay.put(BUSINESS_HOURS_DAYS[day],
					new MySettings().new BusHourObject(day, BUSINESS_HOURS_DAYS[day], startDate4, endDate4));
		}
		PRELOADED_TYPICAL_HOURS.put(key, allDay);

		// A seven-character string followed by two four-digit strings.
		ArrayList<String> defaultHours = new ArrayList<String>();
		defaultHours.add("yyyyyyy");
		defaultHours.add("0000");
		defaultHours.add("0000");
		DEFAULT_HOURS.add(defaultHours);

		// Same shape as the default entry, with a different character string and an end value of
		// 0100.
		ArrayList<String> closedDaily = new ArrayList<String>();
		closedDaily.add("nnnnnnn");
		closedDaily.add("0000");
		closedDaily.add("0100");
		CLOSED_ALL_WEEK.add(closedDaily);

		// Offsets run from -0400 to -1000 in one-hour steps.
		TIMEZONES.put("Atlantic Time", "-0400");
		TIMEZONES.put("Eastern Time", "-0500");
		TIMEZONES.put("Central Time", "-0600");
		TIMEZONES.put("Mountain Time", "-0700");
		TIMEZONES.put("Pacific Time", "-0800");
		TIMEZONES.put("Alaska Time", "-0900");
		TIMEZONES.put("Hawaii Time", "-1000");
	}

	/**
	 * Two dialer options; their order gives their index in a choice list.
	 */
	public static final String[] OUTDIAL_CHOICES = new String[] {"Use BusinessCall Mobile to make calls", "Use the default dialer to make calls"};

	// Turns a linkified phone number into ":" followed by its alphanumeric characters
	public static final Linkify.TransformFilter PHONE_TRANSFORM_FILTER = new Linkify.TransformFilter() {
		// Linkify calls this on each match; url is the matched text.
		@Override
		public final String transformUrl(Matcher match, String url) {
			// Reduces the match with MyUtils.cleanAlphaNumString before it is prefixed.
			String num = MyUtils.cleanAlphaNumString(url);
			StringBuilder builder = new StringBuilder().append(":");
			// When MyUtils.isEmpty reports the cleaned value empty, it becomes an empty string.
			// The result is then just a colon, and a null never reaches StringBuilder.append,
			// which would write it as the letters null.
			if (MyUtils.isEmpty(num)) {
				num = "";
			}
			// Output is always a colon followed by the cleaned value.
			return builder.append(num).toString();
		}
	};

	/**
	 * Call event codes 1 to 3 for ringing, offhook and idle. Accept and reject use 10 and 11, so
	 * they stay apart from these.
	 */
	public static final int EVENT_RINGING = 1;
	public static final int EVENT_OFFHOOK = 2;
	public static final int EVENT_IDLE = 3;

	public static final int EVENT_ACCEPT = 10;

	public static final int EVENT_REJECT = 11;

	/**
	 * 60,000 ms, one minute.
	 */
	public static final int MAX_GREETING_DURATION_MS = 60000;

	/**
	 * Extra keys for shared messages; all three share one prefix.
	 */
	public static final String INTENT_EXTRA_SHARE_MESSAGE_ID = "tpsvm.content.intent.extra_id";

	public static final String INTENT_EXTRA_SHARE_MESSAGE_TYPE = "tpsvm.content.intent.extra_msgtype";

	public static final String INTENT_EXTRA_SHARE_AUDIO_URL = "tpsvm.content.intent.extra_url";

	/**
	 * Constant true.
	 */
	public static final boolean DEFAULT_UNLIMITED_MINUTES = true;

}
