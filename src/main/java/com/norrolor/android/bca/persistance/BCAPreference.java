/*
 * Stores and reads the app's persistent settings through static methods, some opening the private
 * SharedPreferences file "BCA" directly and others going through the getPref/setPref helpers
 * inherited from PersistentPreference. Flags, strings, numbers and timestamps are saved under the
 * key constants declared at the top. Structured data is saved as JSON text, Gson output or the
 * inherited serialize/deserialize encoding. The account logic is the one multi-step path: offer
 * lists written by setOffersInfo or the single-value setters are read back by
 * setAccountState(Context), which reduces them to an integer code stored under
 * PREF_INT_ACCOUNT_STATE. Getters fall back to hard-coded defaults, null or empty values when a
 * key is missing or its stored text cannot be parsed.
 */
package com.norrolor.android.bca.persistance;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.BCMAppConfigsResponse;
import com.norrolor.android.bca.model.CSFGreetings;
import com.norrolor.android.bca.model.VRSettings;
import com.norrolor.android.bca.ui.component.ContactIndexer;
import com.norrolor.android.bca.ui.screen.UpgradeIntroActivity;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A utility class for accessing and setting preferences.
 */
public class BCAPreference extends PersistentPreference
{
   private static final String TAG = "BCAPref";
   /**
    * Key names under which values are saved. Renaming any of these strings leaves values already
    * stored on a device under the old name unreadable, so the literal text is part of the stored
    * format.
    */
   public static final String PREF_STRING_AANUM = "aanum";
   public static final String PREF_STRING_PIN = "pin";
   private static final String PREF_PRIVACY_POLICY_AGREEMENT = "privacy_policy_agreement";
   private static final String PREF_SHOW_CALL_WARNING_DIALOG = "show_call_warning_dialog";
   public static final String PREF_STRING_FWD_DIGITS = "fwd_digits";
   public static final String PREF_STRING_UNFWD_DIGITS = "unfwd_digits";
   public static final String PREF_STR_PRICE = "ap_price";
   public static final String PREF_STR_NUMBER_WELCOME = "ap_welnum";
   public static final String PREF_STR_URL_AVATAR = "ap_avurl";
   public static final String PREF_STR_ONBOARDING_TXT = "onboarding_txt";
   /**
    * These JSON keys hold text: settings and greetings store JSONObject text, and the contact
    * index stores Gson output of a ContactIndexer.
    */
   public static final String PREF_JSON_SETTINGS = "json_settings";
   public static final String PREF_JSON_GREETINGS = "json_greetings";
   public static final String PREF_JSON_CONTACTINDEX = "json_cindex";

   public static final String PREF_WALKTHROUGH_STATUS = "walkthroughstatus";
   public static final String PREF_ISINTRIAL = "isintrial";
   public static final String PREF_TRIAL_SELECTION_STATUS = "trialnumberselected";
   public static final String PREF_NOTE_OPTIONS = "noteoptions";
   public static final String PREF_NOTE_TOGGLE = "notetoggle";
   public static final String PREF_WALKTHROUGH_IMPORT_CONTACTS = "importedcontacts";
   public static final String PREF_ALTERNATE_MOBILE_NUMBER = "alternatemobnum";
   public static final String PREF_MESSAGE_ANNOTATION_OBJECT = "messageannot";
   public static final String PREF_MESSAGE_TRANSCRIBE_STATE = "transcribestate";
   public static final String PREF_BOOL_NEW_BOOTUP = "newbootup";
   public static final String PREF_DEFAULT_CALL_ORIGIN = "default_call_origin";
   public static final String PREF_STRING_VERIFY_PNUM = "verify";
   public static final String PREF_BOOL_BUSINESS_RINGTONE = "busRt";

   public static final String PREF_BOOL_TAPJOY_ISEMAIL = "tapjoy_email_pref";
   public static final String PREF_BOOL_TAPJOY_ISNUMBERPICKED = "tapjoy_numberpicked_pref";

   // Alert Dialog Title/Text
   public static final String PREF_STR_ALERT_DIALOG_TITLE = "adt";
   public static final String PREF_STR_ALERT_DIALOG_TEXT = "adtxt";

   // Features State
   public static final String PREF_OFFER_CAPABILITIES  = "offercapabilities";

   // Account State
   public static final String PREF_STRING_HAD_OFFERS  = "hadoffers";
   public static final String PREF_STRING_HAS_OFFERS  = "hasoffers";
   public static final String PREF_STRING_AVAILABLE_OFFERS  = "availableoffers";
   public static final String PREF_STRING_PENDING_OFFERS  = "pendingoffers";
   public static final String PREF_STRING_OFFER = "offer";
   /**
    * Person id, written by both setOffersInfo and setRegInfo as well as setPersonId, so whichever
    * runs last wins.
    */
   public static final String PREF_INT_PID  = "pid";
   public static final String PREF_BOOLEAN_INJEOPARDY = "injeopardy";
   /**
    * Raw account state text. setAccountState compares the whole text against "suspended" and
    * "active", and also compares the part before the first comma against "active".
    */
   public static final String PREF_STRING_ACCOUNT_STATE = "stringAccountstate";
   /**
    * Holds the integer code chosen by setAccountState: -1 when no rule matches, otherwise one of
    * the codes 0 to 11 assigned in its branches.
    */
   public static final String PREF_INT_ACCOUNT_STATE = "intAccountstate";
   public static final String PREF_ALACARTE= "alacarte";
   public static final String PREF_CREDITS= "plan_credits";
   /**
    * Days left as last stored by setOffersInfo. getEstimatedDaysLeft reduces it by the whole days
    * elapsed since PREF_GET_OFFERS_TIME_STAMP.
    */
   public static final String PREF_INT_DAYS_LEFT = "daysleft";
   /**
    * Millisecond time read by getEstimatedDaysLeft. A value that is not positive turns off the
    * elapsed-days adjustment.
    */
   public static final String PREF_GET_OFFERS_TIME_STAMP = "getofferstimestamp";
   public static final String PREF_GET_OFFERS_FORCE_REFRESH_DELAY = "gofrd";
   /**
    * Balances read with a default of -1, so an unknown balance stays distinct from a real zero.
    */
   public static final String PREF_MINUTE_BALANCE = "minutesbalance";
   public static final String PREF_SMS_BALANCE = "smsbalance";
   public static final String PREF_ISEMAIL_ALERT_SHOWN = "isemailalertshown";
   public static final String PREF_STRING_PIN_STATE = "pin_changed";
   public static final String PREF_STRING_CHANGE_AANUM_FLAG = "change_aanum";
   public static final String PREF_STRING_CID_STATE = "badcid";
   // Initial Configs from backend
   public static final String PREF_STRING_REACHME = "reachme";
   public static final String PREF_STRING_NUMBER  = "number";
   public static final String PREF_BOOL_REGISTERED = "registered";
   public static final String PREF_BOOL_ACCEPTED_TOS = "accepted_tos";
   public static final String PREF_BOOL_SERVICE_ENABLED = "service_enabled";
   public static final String PREF_BOOL_FORWARDING_ENABLED = "forwarding_enabled";
   public static final String PREF_BOOL_FETCHED_GROUPS = "fetched_groups";
   public static final String PREF_BOOL_FETCHED_STATUS = "fetched_status";
   public static final String PREF_BOOL_FOUND_LOCAL_STATUS = "local_status";
   public static final String PREF_LONG_LAST_STATUS = "last_status_check";
   public static final String PREF_BOOL_SYNCED_PERSONAL_GREETING = "synced_per_greeting";
   public static final String PREF_BOOL_NEED_REFRESH = "refresh";
   public static final String PREF_BOOL_IS_NEW_CUSTOMER = "isnewcustomer";
   public static final String PREF_BOOL_CFBNA_CONFIRMED = "cfbna_conf";
   public static final String PREF_BOOL_IGNORE_WELCOME = "ign_wel";
   public static final String PREF_BOOL_FACEBOOK_INITIALIZED = "fb_init";
   public static final String PREF_STRING_FACEBOOK_ACCESS_TOKEN = "access_token";
   public static final String PREF_LONG_FACEBOOK_EXPIRES = "expires_in";
   public static final String PREF_STRING_APPSTORE_REFERRER = "appstore_referrer";
   public static final String PREF_STRING_EMAIL_ADDRESS  = "emailaddr";
   public static final String PREF_STRING_EMAIL = "email";
   public static final String PREF_STR_AUDIO_OUT  = "audioout";
   public static final String PREF_INT_MEDIA_QUALITY = "media_quality";
   public static final String PREF_INT_CALLERID_LOCATION = "callerid_location";
   /**
    * The default equals CALLERID_LOCATION_TOP (1). Both the getter and the setter for caller id
    * location replace any value other than 1, 2 or 3 with it.
    */
   public static final int CALLERID_LOCATION_DEFAULT = 1;  // top
   public static final int CALLERID_LOCATION_TOP = 1;
   public static final int CALLERID_LOCATION_CENTER = 2;
   public static final int CALLERID_LOCATION_BOTTOM = 3;
   public  static final String PREF_SPEAKER_STATUS  = "speaker_status";
   public  static final String PREF_CUSTOMER_SUPPORT_NUMBER  = "customer_support_number";

   // App Configs from backend
   public static final String PREF_STR_VERSION_SUPPORTED = "ap_supver";
   public static final String PREF_STR_VERSION_MINIMUM = "ap_minver";
   public static final String PREF_STR_URL_NEW = "ap_newurl";
   public static final String PREF_STR_VERSION_NEW = "ap_newver";
   public static final String PREF_ARR_HELP_VID_TXT = "helpvideo_url";
   public static final String PREF_ARR_PLANINFO_TXT = "planinfo";
   public static final String PREF_ARR_MININFO_TXT = "mininfo";
   public static final String PREF_STR_TRIAL_DAYS = "app_trial_days";
   public static final String PREF_STR_TRIAL_MINUTES = "app_trial_minutes";
   public static final String PREF_STR_CALL_MIN_SURCHARGE = "app_call_min_surcharge";
   public static final String PREF_STR_TERMS_URL = "terms_url";
   public static final String PREF_STR_FAQ_URL = "faq_url";
   public static final String PREF_BOOL_UNLIMITED_MINUTES = "unlim_min";
   /**
    * Last-sync timestamps in milliseconds. resetLastSync zeroes five of them in one call.
    */
   public static final String PREF_LAST_SYNC_SMS_RECENT = "last_sync_sms_recent";
   public static final String PREF_LAST_SYNC_SMS_FULL = "last_sync_sms_full";
   public static final String PREF_FORCE_SYNC_SMS = "force_sync_sms";
   public static final String PREF_LAST_SYNC_CALLS = "last_sync_calls";
   public static final String PREF_LAST_SYNC_CUSTOMERS = "last_sync_customers";
   public static final String PREF_LAST_SYNC_ACTIVITIES = "last_sync_activities";
   public static final String PREF_LAST_SYNC_NOTES = "last_sync_notes";
   public static final String PREF_CLEANUP    = "cleanupcache";
   /**
    * The four _MS values are millisecond durations written by setAppRes. Their getters supply
    * defaults, and three of them also apply lower limits.
    */
   public static final String PREF_LONG_MAX_AGE_NEW_SMS_MS = "ap_max_age_new_sms_ms";
   public static final String PREF_LONG_POLLING_RETRY_INTERVAL_MS = "ap_poll_int_retry_ms";
   public static final String PREF_LONG_POLLING_INTERVAL_RECENT_MS = "ap_poll_int_recent_ms";
   public static final String PREF_LONG_POLLING_INTERVAL_FULL_MS = "ap_poll_int_full_ms";
   public static final String PREF_INT_DEBUG_LEVEL = "debug_level";
   public static final String PREF_LONG_STARTUP_TIME_MS = "startup_time";
   public static final String PREF_INT_MAX_CACHE_SIZE = "max_cache_size_mb";
   /**
    * Backend default for the calling option, saved by setAppRes. getMakingCallOption uses it only
    * when PREF_STRING_MAKING_CALLS has no stored value.
    */
   public static final String PREF_STRING_MAKING_CALLS_DEFAULT="making_calls_default";
   public static final String PREF_STRING_MAKING_CALLS="making_calls";
   // Call Incoming Settings
   public static final String PREF_INT_ADDRBKID = "evt_addrBkId";
   public static final String PREF_STRING_GREETING = "greeting";
   /**
    * Named as a string key but holds a boolean: setRegInfo writes the already-registered flag
    * here, and isPickup reads it with default true.
    */
   public static final String PREF_STRING_PICKUP = "pickup";
   public static final String PREF_STR_GREETING_FOLDER = "greetingfolder";
   public static final String PREF_STRING_CALLER_LOCATION = "evt_callerLoc";
   public static final String PREF_STRING_CALLER_NAME = "evt_callerName";
   public static final String PREF_STRING_TEST_CALL_ANI = "test_call_ani";
   // AudioMessaging
   public static final String PREF_STRING_SMS_SRC_NUM = "src";
   public static final String PREF_STRING_REGISTRATION_ID = "registration_id";
   public static final String PREF_STRING_GCM_REG_ID = "gcm_reg_id";
   public static final String PREF_STR_AUDIO_FOLDER = "audiomsgfolder";
   public static final String PREF_STR_ANNOUNCE_FOLDER = "announcementfolder";
   /**
    * Holds the list of one-time messages in the inherited serialize encoding, written by setOTM
    * and read by getOTM.
    */
   public static final String PREF_LIST_ONETIME_MESSAGES = "onetimemessages";

   // Event values
   public static final String PREF_STRING_EVENT_TYPE = "evt_type";
   public static final String PREF_STRING_EVENT_DATA = "evt_data";
   public static final String PREF_STRING_EVENT_ANI = "evt_ani";
   public static final String PREF_STRING_EVENT_FEED = "evt_feed";
   public static final String PREF_STRING_EVENT_DNIS = "evt_dnis";
   public static final String PREF_STRING_EVENT_EXPIRE = "evt_expire";
   public static final String PREF_STRING_EVENT_EXTENSION = "evt_extension";
   public static final String PREF_STRING_EVENT_CALLID_GUY = "evt_callId";

   // Hint bubbles
   public static final String PREF_HB_GRP_DET_ENABLED = "hb_gd_ena";
   public static final String PREF_HB_GRP_DET_NEXT_INDEX = "hb_gd_idx";
   public static final String PREF_HB_GRP_DET_0_COUNT = "hb_gd_0_cnt";
   public static final String PREF_HB_GRP_DET_0_ENABLED = "hb_gd_0_ena";
   public static final String PREF_HB_GRP_DET_1_COUNT = "hb_gd_1_cnt";
   public static final String PREF_HB_GRP_DET_1_ENABLED = "hb_gd_1_ena";
   public static final String PREF_HB_GRP_DET_2_COUNT = "hb_gd_2_cnt";
   public static final String PREF_HB_GRP_DET_2_ENABLED = "hb_gd_2_ena";
   public static final String PREF_HB_GRP_FRI_ENABLED = "hb_gf_ena";
   public static final String PREF_HB_GRP_FRI_NEXT_INDEX = "hb_gf_idx";
   public static final String PREF_HB_GRP_FRI_0_COUNT = "hb_gf_0_cnt";
   public static final String PREF_HB_GRP_FRI_0_ENABLED = "hb_gf_0_ena";
   public static final String PREF_HB_GRP_FRI_1_COUNT = "hb_gf_1_cnt";
   public static final String PREF_HB_GRP_FRI_1_ENABLED = "hb_gf_1_ena";
   public static final String PREF_HB_GRP_FRI_2_COUNT = "hb_gf_2_cnt";
   public static final String PREF_HB_GRP_FRI_2_ENABLED = "hb_gf_2_ena";
   public static final String PREF_HB_GRP_LIST_ENABLED = "hb_gl_ena";
   public static final String PREF_HB_GRP_LIST_0_COUNT = "hb_gl_0_cnt";
   public static final String PREF_HB_GRP_LIST_0_ENABLED = "hb_gl_0_ena";
   public static final String PREF_HB_MSG_DET_ENABLED = "hb_md_ena";
   public static final String PREF_HB_MSG_DET_0_COUNT = "hb_md_0_cnt";
   public static final String PREF_HB_MSG_DET_0_ENABLED = "hb_md_0_ena";
   public static final String PREF_HB_MSG_LIST_ENABLED = "hb_ml_ena";
   public static final String PREF_HB_MSG_LIST_0_COUNT = "hb_ml_0_cnt";
   public static final String PREF_HB_MSG_LIST_0_ENABLED = "hb_ml_0_ena";

   /**
    * Writes title and text in a single editor commit, so both keys change together. commit blocks
    * the calling thread until the write finishes.
    */
   public static void setAlertDialogInfo(Context context, String sDialogTitle, String sDialogText) {
      if (MyLog.DEBUG) {
         MyLog.d(TAG, "setAlertDialogInfo: title=" + MyUtils.STR(sDialogTitle) + " text=" + MyUtils.STR(sDialogText));
      }
      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(PREF_STR_ALERT_DIALOG_TITLE, sDialogTitle);
      editor.putString(PREF_STR_ALERT_DIALOG_TEXT, sDialogText);
      editor.commit();
   }

   /**
    * Reads through the inherited getPref, so a missing key yields whatever that helper returns for
    * absent values.
    */
   public static String getAlertDialogTitle(Context context) {
      return getPref(context, PREF_STR_ALERT_DIALOG_TITLE);
   }

   public static String getAlertDialogText(Context context) {
      return getPref(context, PREF_STR_ALERT_DIALOG_TEXT);
   }

   /**
    * Removes the two keys in two separate commits through removePref, unlike setAlertDialogInfo,
    * which writes them together.
    */
   public static void clearAlertDialogInfo(Context context) {
      removePref(context, PREF_STR_ALERT_DIALOG_TITLE);
      removePref(context, PREF_STR_ALERT_DIALOG_TEXT);
   }

   /**
    * Defaults to false, so a fresh install or a file wiped by removeAll reads as not accepted.
    */
   public static boolean hasAcceptedTos(Context context) {
      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
      boolean bAcceptedTos = settings.getBoolean(PREF_BOOL_ACCEPTED_TOS, false);
      if (MyLog.DEBUG) MyLog.d(TAG, "Calling hasAcceptedTerms:" + bAcceptedTos);
      return bAcceptedTos;
   }

   /**
    * Stored with commit, which writes to disk before returning and so keeps the value even if the
    * process dies right after.
    */
   public static void setAcceptedTos(Context context, boolean bTrueOrFalse) {
      if (MyLog.DEBUG) MyLog.d(TAG, "Calling setAcceptedTOS:" + bTrueOrFalse);
      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putBoolean(PREF_BOOL_ACCEPTED_TOS, bTrueOrFalse);
      editor.commit();
   }

   public static void setRegistrationId(Context context, String sRegId) {
      setPref(context, PREF_STRING_REGISTRATION_ID, sRegId);
   }

   public static String getRegistrationId(Context context) {
      return getPref(context, PREF_STRING_REGISTRATION_ID);
   }

   /**
    * Defaults to false when the flag was never written or was cleared by removeAll.
    */
   public static boolean isRegistered(Context context) {
      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
      boolean bRegistered = settings.getBoolean(PREF_BOOL_REGISTERED, false);
      MyLog.d(TAG, "Calling isRegistered:" + bRegistered);
      return bRegistered;
   }

   public static void setRegistered(Context context, boolean bTrueOrFalse) {
      if (MyLog.DEBUG) MyLog.d(TAG, "Calling setRegistered:" + bTrueOrFalse);
      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putBoolean(PREF_BOOL_REGISTERED, bTrueOrFalse);
      editor.commit();
   }

   public static void setServiceEnabled(Context context, boolean bEnabled) {
      if (MyLog.DEBUG) MyLog.d(TAG, "Calling setServiceEnabled:" + bEnabled);
      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putBoolean(PREF_BOOL_SERVICE_ENABLED, bEnabled);
      editor.commit();
   }

   /**
    * Defaults to false when never set.
    */
   public static boolean getServiceEnabled(Context context) {
      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
      boolean isenabled = settings.getBoolean(PREF_BOOL_SERVICE_ENABLED, false);
      if (MyLog.DEBUG) MyLog.d(TAG, "Calling setServiceEnabled:" + isenabled);
      return isenabled;
   }

   /**
    * Writes an empty string instead of removing the key, so getNumber afterwards returns "".
    * setOffersInfo and setRegInfo later overwrite it with a real number.
    */
   public static void clearNumber(Context context) {
      if (MyLog.DEBUG) MyLog.d(TAG, "Calling clearNumber");
      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(PREF_STRING_NUMBER, "");
      editor.commit();
   }

   public static String getNumber(Context context) {
      return getPref(context, PREF_STRING_NUMBER);
   }

   /**
    * Null is turned into "" before storing, so after this call the key always holds a string.
    */
   public static void setReachMe(Context context, String sReachMe) {
      if (sReachMe == null) sReachMe = "";
      if (MyLog.DEBUG) MyLog.d(TAG, "Calling setReachMe:" + sReachMe);
      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(PREF_STRING_REACHME, sReachMe);
      editor.commit();
   }

   public static String getReachMe(Context context) {
      return getPref(context, PREF_STRING_REACHME);
   }

   /**
    * Stored as an int under PREF_STRING_MAKING_CALLS and read back by getMakingCallOption.
    */
   public static void setMakingCallOption(Context context, int iSelectedChoice) {
      if (MyLog.DEBUG) MyLog.d(TAG, "setMakingCallOption to:" + iSelectedChoice);
      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putInt(PREF_STRING_MAKING_CALLS, iSelectedChoice);
      editor.commit();
   }
   /**
    * Falls back in two steps. It returns the user's stored choice; failing that, the backend
    * default saved by setAppRes; failing that, 3. Example: nothing chosen and a config default of
    * 2 gives 2, and with neither stored the result is 3.
    */
   public static int getMakingCallOption(Context context) {
       return getIntPref(context, PREF_STRING_MAKING_CALLS, getIntPref(context, PREF_STRING_MAKING_CALLS_DEFAULT, 3));
   }
   /**
    * Null becomes "" before storing, as in setReachMe.
    */
   public static void setTestCallANI(Context context, String sAni) {
      if( sAni == null ) sAni = "";
      if( MyLog.DEBUG ) MyLog.d(TAG, "Calling setANI:" + sAni );
      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString( PREF_STRING_TEST_CALL_ANI, sAni );
      editor.commit();
   }
   
   public static String getTestCallANI(Context context) {
      return getPref(context, PREF_STRING_TEST_CALL_ANI);
   }

   /**
    * Null becomes "" before storing, so getEmailAddr then returns "" rather than a missing-key
    * result.
    */
   public static void setEmailAddr(Context context, String sEmailAddr) {
      if (sEmailAddr == null) sEmailAddr = "";
      if (MyLog.DEBUG) MyLog.d(TAG, "Calling setEmailAddr:" + sEmailAddr);
      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(PREF_STRING_EMAIL_ADDRESS, sEmailAddr);
      editor.commit();
   }

   public static String getEmailAddr(Context context) {
      return getPref(context, PREF_STRING_EMAIL_ADDRESS);
   }
   /**
    * Unlike setReachMe and setEmailAddr, no null normalisation is applied before putString.
    */
   public static void setSMSFromNumber(Context context, String sNumber) {
      if (MyLog.DEBUG) MyLog.d(TAG, "setSMSFromNumber:" + sNumber);
      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(PREF_STRING_SMS_SRC_NUM, sNumber);
      editor.commit();
   }

   public static String getSMSFromNumber(Context context) {
      return getPref(context, PREF_STRING_SMS_SRC_NUM);
   }

   public static void setForwardingEnabled(Context context, boolean bEnabled) {
      if (MyLog.DEBUG) MyLog.d(TAG, "Calling setForwardingEnabled:" + bEnabled);
      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putBoolean(PREF_BOOL_FORWARDING_ENABLED, bEnabled);
      editor.commit();
   }

   /**
    * Defaults to false when never set.
    */
   public static boolean getForwardingEnabled(Context context) {
      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
      boolean bEnabled = settings.getBoolean(PREF_BOOL_FORWARDING_ENABLED, false);
      if (MyLog.DEBUG) MyLog.d(TAG, "Calling getForwardingEnabled:" + bEnabled);
      return bEnabled;
   }
   /**
    * Replaces only the stored has and pending offer arrays, as JSON text, in one commit. The had
    * and available lists and the account code stay as they were, so setAccountState must run
    * afterwards to reclassify. Both arrays must be non-null, or toString throws before anything is
    * written.
    */
   public static void acceptOfferInfo(Context context, String sNumber, String sPIN, int iPersonID,JSONArray jaHasOffers, JSONArray jaPendingOffers) {
      if (MyLog.DEBUG) MyLog.d(TAG, "Calling acceptOfferInfo");
      String sHasOffers = jaHasOffers.toString();
      String sPendingOffers = jaPendingOffers.toString();
      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(PREF_STRING_HAS_OFFERS, sHasOffers);
      editor.putString(PREF_STRING_PENDING_OFFERS, sPendingOffers);
      editor.commit();
   }
   
   /**
    * Performs the same writes as acceptOfferInfo: the has and pending arrays replace the stored
    * ones in a single commit.
    */
   public static void removePendingOfferInfo(Context context, String sNumber, String sPIN, int iPersonID, JSONArray jaHasOffers, JSONArray jaPendingOffers) {
      if (MyLog.DEBUG) MyLog.d(TAG, "Calling acceptOfferInfo");
      String sHasOffers = jaHasOffers.toString();
      String sPendingOffers = jaPendingOffers.toString();
      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(PREF_STRING_HAS_OFFERS, sHasOffers);
      editor.putString(PREF_STRING_PENDING_OFFERS, sPendingOffers);
      editor.commit();
   }   
   
   /**
    * Saves a full offer snapshot in one commit: number, PIN, person id, four offer lists as JSON
    * text, days left, jeopardy flag and account state text. The a la carte and credits lists are
    * written only when non-null, so a null keeps their previous value, while the other four arrays
    * must be non-null. It neither sets PREF_GET_OFFERS_TIME_STAMP nor recomputes the account code.
    */
   public static void setOffersInfo(Context context, String sNumber, String sPIN, int iPersonId, JSONArray jaHasOffers, JSONArray jaHadOffers, JSONArray jaAvailableOffers, JSONArray jaPendingOffers, JSONArray jalacarte, JSONArray jcredits, int iDaysLeft, boolean bInJeopardy, String sAccount ) {
      if (MyLog.DEBUG) MyLog.d(TAG, "Calling setOffersInfo");
      String sHasOffers = jaHasOffers.toString();
      String sHadOffers = jaHadOffers.toString();
      String sAvailableOffers = jaAvailableOffers.toString();
      String sPendingOffers = jaPendingOffers.toString();
      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(PREF_STRING_NUMBER, sNumber);
      editor.putString(PREF_STRING_PIN, sPIN);
      editor.putInt(PREF_INT_PID, iPersonId);
      editor.putString(PREF_STRING_HAS_OFFERS, sHasOffers);
      editor.putString(PREF_STRING_HAD_OFFERS, sHadOffers);
      editor.putString(PREF_STRING_AVAILABLE_OFFERS, sAvailableOffers);
      editor.putString(PREF_STRING_PENDING_OFFERS, sPendingOffers);
      if(jalacarte!=null)  editor.putString(PREF_ALACARTE, jalacarte.toString());
      if(jcredits!=null)  editor.putString(PREF_CREDITS, jcredits.toString());
      editor.putInt(PREF_INT_DAYS_LEFT, iDaysLeft);
      editor.putBoolean(PREF_BOOLEAN_INJEOPARDY, bInJeopardy);
      editor.putString(PREF_STRING_ACCOUNT_STATE, sAccount);
      editor.commit();
   }

   /**
    * Stores single-value offers through the small setters, each wrapping its value into a
    * one-element JSON array text. Each setter performs its own write rather than sharing one
    * commit. setAccountStateToPaid and setAccountStateToOnHold call this before recomputing the
    * code.
    */
   public static void setOffersInfo(Context context, String sHasOffers, String sHadOffers, String sAvailableOffers, Boolean bInJeopardy, String sAccountStateOffer) {
      setHasOffers(context, sHasOffers);
      setHadOffers(context, sHadOffers);
      setAvailableOffers(context, sAvailableOffers);
      setInJeopardyOffers(context, bInJeopardy);
      setAccountStateOffers(context, sAccountStateOffer);
   }

   /**
    * Stores the array as JSON text. getOfferCapabilities returns that text unparsed, so callers
    * must parse it themselves.
    */
   public static void setOfferCapabilities(Context context, JSONArray jaCapabilities) {
      String sCapabilities = jaCapabilities.toString();
      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(PREF_OFFER_CAPABILITIES, sCapabilities);
      editor.commit();
   }

   public static String getOfferCapabilities(Context context) {
      return getPref(context, PREF_OFFER_CAPABILITIES);
   }

   /**
    * Rebuilds the account code from stored values: the has, had and available lists, the estimated
    * days left, the jeopardy flag and the state text. If any of the three lists fails to parse, so
    * that its getter returns null, or the state text is empty, nothing is written and the previous
    * PREF_INT_ACCOUNT_STATE remains.
    */
   public static void setAccountState(Context context) {

      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);

      JSONArray jaHasOffers = BCAPreference.getHasOffers(context);
      JSONArray jaHadOffers = BCAPreference.getHadOffers(context);
      JSONArray jaAvailableOffers = BCAPreference.getAvailableOffers(context);
      int iDaysLeft = BCAPreference.getEstimatedDaysLeft(context);
      boolean bInJeopardy = BCAPreference.getInJeopardy(context);
      String sAccountState = BCAPreference.getAccountState(context);

      //all offers should contain some data.  if they are all null, then there was an error calling setOfferInfo
      if ((jaHasOffers != null) && (jaHadOffers != null) && (jaAvailableOffers != null) && (!MyUtils.isEmpty( sAccountState))) {
         setAccountState(context, jaHasOffers, jaHadOffers, jaAvailableOffers, iDaysLeft, bInJeopardy, sAccountState);
      }
   }


   /**
    * Reduces the offer lists to eight flags, then picks the first matching rule in an if/else
    * chain and stores its code. An offer id counts as paid when it equals the id of any PlanInfo
    * parsed from getPlanInfo, so without parsable plan info no offer is ever paid. The three
    * arrays must be non-null, since each is dereferenced by length(); the state text is
    * dereferenced by the later rules.
    */
   public static void setAccountState( Context context, JSONArray jaHasOffers, JSONArray jaHadOffers, JSONArray jaAvailableOffers, int iDaysLeft, boolean bInJeopardy, String sAccountState) {

      boolean bHasOfferTPSVM = false;
      boolean bHasOfferTrial = false;
      boolean bHasOfferPaid = false;
      boolean bHasOfferOnHold = false;
      boolean bHadOfferPaid = false;
      boolean bAvailableOfferPaid = false;
      boolean bAvailableOfferOnHold = false;
      boolean bAvailableOfferBlank = false;


      // The split runs before the index access, so text without a comma still leaves a one-element
      // array; only the lookup of element 1 fails, and that is logged. Example: "active" gives
      // ["active"], and the later check on element 0 still works, while "active,x" logs the
      // sub-state x.
      String[] aAccountSubState = null;
      try{
         aAccountSubState = sAccountState.split(",");
         String sAccountSubState = aAccountSubState[1];
         if (MyLog.DEBUG) MyLog.d(TAG, "account sub-state: " +sAccountSubState );
      }
      catch(Exception e) {
         if(MyLog.INFO) MyLog.i(TAG, "account sub-state doesn't exist.  Account State = " + sAccountState );
      }


      // Starts as an empty list and is replaced by Gson's result. If parsing throws, the empty
      // list stays; if Gson returns null, the null checks below skip plan matching.
      ArrayList<UpgradeIntroActivity.PlanInfo> plan = new ArrayList<UpgradeIntroActivity.PlanInfo>();
      try {
         Gson gson = new Gson();
         plan = gson.fromJson(getPlanInfo(context), new TypeToken<ArrayList<UpgradeIntroActivity.PlanInfo>>() {
         }.getType());


      } catch (Exception e) {
         if (MyLog.ERROR) MyLog.e(TAG, "Error marking had plans..." + e.toString());
      }
      // Scans current offers. The exact texts "trial", "onhold" and "bca" set their own flags, and
      // any id equal to a plan id sets bHasOfferPaid, so one element can set more than one flag. A
      // JSONException on one element is logged and the scan goes on to the next.
      for (int i = 0; i < jaHasOffers.length(); i++) {
         try {
            String sVal = MyUtils.STR(jaHasOffers.getString(i));
            MyLog.i(TAG, "iterating jaHasOffers: " + sVal);
            if (sVal.equals("trial")) {
               bHasOfferTrial = true;
            }
            if (plan != null) {
               try {
                  for (UpgradeIntroActivity.PlanInfo p : plan) {
                     if (p != null && p.id.equals(sVal)) {
                        bHasOfferPaid = true; // Any plan should set to paid
                     }
                  }
               } catch (Exception e) {
                  if (MyLog.ERROR)
                     MyLog.e(TAG, " failed parsing planinfo :" + MyUtils.getStackTrace(e, true));
               }
            }
            if (sVal.equals("onhold")) {
               bHasOfferOnHold = true;
            }
            if (sVal.equals("bca")) {
               bHasOfferTPSVM = true;
            }

         } catch (JSONException e) {
            if (MyLog.INFO) MyLog.i(TAG, "iterating jaHasOffers: found no matches");
         }
      }

      // Past offers contribute only bHadOfferPaid, which is set when any element equals a plan id.
      // It separates the trial-cancelled rule from the subscription-cancelled rule below.
      for (int i = 0; i < jaHadOffers.length(); i++) {
         try {
            MyLog.i(TAG, "iterating jaHadOffers: " + jaHadOffers.getString(i));
            if (jaHadOffers.getString(i).equals(MyUtils.STR("trial"))) {
            }
            try {
               String ssVal = MyUtils.STR(jaHadOffers.getString(i));
               if (plan != null) {
                  for (UpgradeIntroActivity.PlanInfo p : plan) {
                     if (p != null && p.id.equals(ssVal)) {
                        bHadOfferPaid = true;
                     }
                  }
               }
            } catch (Exception e) {
               if (MyLog.ERROR)
                  MyLog.e(TAG, " failed parsing planinfo :" + MyUtils.getStackTrace(e, true));
            }
            if (jaHadOffers.getString(i).equals(MyUtils.STR("onhold"))) {
            }

         } catch (JSONException e) {
            if (MyLog.INFO) MyLog.i(TAG, "iterating jaHadOffers: found no matches");
         }
      }

      // Available offers set bAvailableOfferPaid for plan ids and bAvailableOfferOnHold for
      // "onhold". An array with no elements instead sets bAvailableOfferBlank below.
      for (int i = 0; i < jaAvailableOffers.length(); i++) {
         try {
            MyLog.i(TAG, "iterating jaAvailableOffers: " + jaAvailableOffers.getString(i));
            if (jaAvailableOffers.getString(i).equals(MyUtils.STR("trial"))) {
            }
            try {
               String sssVal = MyUtils.STR(jaAvailableOffers.getString(i));
               if (plan != null) {
                  for (UpgradeIntroActivity.PlanInfo p : plan) {
                     if (p != null && p.id.equals(sssVal)) {
                        bAvailableOfferPaid = true;
                     }
                  }
               }
            } catch (Exception e) {
               if (MyLog.ERROR)
                  MyLog.e(TAG, " failed parsing planinfo :" + MyUtils.getStackTrace(e, true));
            }
            if (jaAvailableOffers.getString(i).equals(MyUtils.STR("onhold"))) {
               bAvailableOfferOnHold = true;
            }

         } catch (JSONException e) {
            if (MyLog.INFO) MyLog.i(TAG, "iterating jaAvailableOffers: found no matches");
         }
      }

      if (MyLog.INFO)
         MyLog.i(TAG, "jaAvailableOffers.length = " + jaAvailableOffers.length());
      // Blank means no available offers at all. The cancel and disable rules for on-hold accounts
      // use this flag.
      if (jaAvailableOffers.length() == 0) {
         bAvailableOfferBlank = true;
      }


      // state handlers take first match

      //Trial responses
      if ((bHasOfferTrial) && (bAvailableOfferPaid) && (bAvailableOfferOnHold) && ((iDaysLeft > 0) && (iDaysLeft <= 30))) {

         // Trial rules need a trial among current offers plus both a paid plan and "onhold" among
         // available offers, then split on estimated days: 1 to 30 gives 0, above 30 gives 11, and
         // zero or less gives 1. Example: has ["trial"], available [plan id, "onhold"] and 12 days
         // left gives 0.
         if (MyLog.INFO) MyLog.i(TAG, "setAcctState:TRIAL_ACTIVE");
         setIntPref(context, PREF_INT_ACCOUNT_STATE, 0);

      } else if ((bHasOfferTrial) && (bAvailableOfferPaid) && (bAvailableOfferOnHold) && (iDaysLeft > 30)) {

         if (MyLog.INFO) MyLog.i(TAG, "setAcctState:TRIAL_UNLIM_DAYS");
         setIntPref(context, PREF_INT_ACCOUNT_STATE, 11);

      } else if ((bHasOfferTrial) && (bAvailableOfferPaid) && (bAvailableOfferOnHold) && (iDaysLeft <= 0)) {

         // Reached with iDaysLeft at 0 or below, still only when the trial, paid-available and
         // onhold-available flags all hold.
         if (MyLog.INFO) MyLog.i(TAG, "setAcctState:TRIAL_IN_GRACE");
         setIntPref(context, PREF_INT_ACCOUNT_STATE, 1 );

      } else if ((bHasOfferOnHold) && (bAvailableOfferPaid) && (!bHadOfferPaid) && (!bInJeopardy)) {

         // An on-hold account with a paid plan available, no past paid plan and no jeopardy gives
         // 2.
         if (MyLog.INFO) MyLog.i(TAG, "setAcctState:TRIAL_CANCELED");
         setIntPref(context, PREF_INT_ACCOUNT_STATE, 2);

      } else if ((bHasOfferOnHold) && (bAvailableOfferPaid) && (!bHadOfferPaid) && (!bInJeopardy)) {

         if (MyLog.INFO) MyLog.i(TAG, "setAcctState:TRIAL_EXPIRED");
         setIntPref(context, PREF_INT_ACCOUNT_STATE, 3);

         //Subscription responses
      } else if ((bHasOfferOnHold) && (bAvailableOfferPaid) && (bHadOfferPaid) && (!bInJeopardy)) {

         // Same flags as the rule before, except that a past paid plan exists; gives 5. The trial
         // rules above take precedence when a trial is current.
         if (MyLog.INFO) MyLog.i(TAG, "setAcctState:SUBSCR_CANCELED");
         setIntPref(context, PREF_INT_ACCOUNT_STATE, 5);

      } else if (sAccountState.equals("suspended")) {

         // Tested before the active-subscription rule, so state text exactly "suspended" gives 6
         // whatever the offer flags, unless an earlier rule matched. It compares the whole text,
         // so "suspended,x" does not match here.
         if (MyLog.INFO) MyLog.i(TAG, "setAcctState:SUBSCR_SUSP");
         setIntPref(context, PREF_INT_ACCOUNT_STATE, 6);

      } else if ((bHasOfferPaid) && (bAvailableOfferOnHold) && (!bInJeopardy) && ((sAccountState.equals("active")) || ( aAccountSubState[0].equals("active")) ) ) {

         // A current paid plan with "onhold" available, no jeopardy, and state "active" either as
         // the whole text or as the part before the first comma gives 4. Example:
         // "active,renewing" matches through element 0 of the split.
         if (MyLog.INFO) MyLog.i(TAG, "setAcctState:SUBSCR_ACTIVE");
         setIntPref(context, PREF_INT_ACCOUNT_STATE, 4);

      } else if ((bHasOfferOnHold) && (bAvailableOfferPaid) && (!bInJeopardy)) {

         if (MyLog.INFO) MyLog.i(TAG, "setAcctState:SUBSCR_CANCELED");
         setIntPref(context, PREF_INT_ACCOUNT_STATE, 5);

      } else if ((bHasOfferOnHold) && (bAvailableOfferBlank) && (!bInJeopardy)) {

         // On hold with no available offers at all and not in jeopardy also gives 5.
         if (MyLog.INFO) MyLog.i(TAG, "setAcctState:SUBSCR_CANCELED");
         setIntPref(context, PREF_INT_ACCOUNT_STATE, 5);

      } else if ((bHasOfferPaid) && (bAvailableOfferOnHold) && (bInJeopardy)) {

         // A current paid plan with "onhold" available while in jeopardy gives 7. Without
         // jeopardy, the same offers reach the active rule above only when the state text says
         // active.
         if (MyLog.INFO) MyLog.i(TAG, "setAcctState:SUBSCR_JEOPARDY");
         setIntPref(context, PREF_INT_ACCOUNT_STATE, 7);

      } else if ((bHasOfferOnHold) && (bAvailableOfferPaid) && (bInJeopardy)) {

         // On hold, with a paid plan available and in jeopardy, gives 8.
         if (MyLog.INFO) MyLog.i(TAG, "setAcctState:SUBSCR_SUSP_JEOPARDY");
         setIntPref(context, PREF_INT_ACCOUNT_STATE, 8);

      } else if ((bHasOfferOnHold) && (bAvailableOfferBlank)  ) {

         // On hold with no available offers arrives here only when in jeopardy, because the
         // non-jeopardy case matched above; gives 9.
         if (MyLog.INFO) MyLog.i(TAG, "setAcctState:SUBSCR_DISABLED");
         setIntPref(context, PREF_INT_ACCOUNT_STATE, 9);

      } else if ((bHasOfferTPSVM)) {

         // Any current "bca" offer that matched no earlier rule gives 10.
         if (MyLog.INFO) MyLog.i(TAG, "setAcctState:SERVICE_TPSVM");
         setIntPref(context, PREF_INT_ACCOUNT_STATE, 10);

      } else {

         // No rule matched, and -1 is stored as the unknown marker.
         if (MyLog.INFO) MyLog.i(TAG, "setAcctState:STATE_UKNOWN");
         setIntPref(context, PREF_INT_ACCOUNT_STATE, -1);
      }

   }

   

   /**
    * Replaces the stored offers with a paid snapshot — has [id], had ["trial"], available
    * ["onhold"], no jeopardy, state "active" — and recomputes. When id equals a plan id from the
    * stored plan info, the rules land on code 4. An id matching no plan leaves every flag needed
    * by the rules false, so -1 is stored.
    */
   public static void setAccountStateToPaid(Context context, String id) {

      setOffersInfo(context, id,"trial", "onhold", false, "active");
      setAccountState(context);
   }
   
   
	  /**
	   * Stores has ["onhold"], had ["trial"], available ["paid"], no jeopardy, state "active",
	   * then recomputes. The resulting code depends on plan info. If "paid" is a plan id and
	   * "trial" is not, the on-hold rule gives 2; if both are plan ids, 5. If "paid" matches no
	   * plan, no rule fits and -1 is stored.
	   */
	  public static void setAccountStateToOnHold(Context context) {
		  setOffersInfo(context, "onhold","trial", "paid", false, "active");
		  setAccountState(context);
	  }
   
    
   
   
   /**
    * Wraps one value as JSON array text by adding brackets and quotes, e.g. bca becomes ["bca"],
    * which getHasOffers parses back into a one-element array.
    */
   public static void setHasOffers( Context context, String sHasOffer) {
      setPref(context, PREF_STRING_HAS_OFFERS, "[\""+sHasOffer+"\"]");
   }
   
   public static void setHadOffers( Context context, String sHadOffer) {
      setPref(context, PREF_STRING_HAD_OFFERS, "[\""+sHadOffer+"\"]");
   }
   
   public static void setAvailableOffers( Context context, String sAvailableOffer) {
      setPref(context, PREF_STRING_AVAILABLE_OFFERS, "[\""+sAvailableOffer+"\"]");
   }
   
   public static void setInJeopardyOffers( Context context, Boolean bInJeopardyOffer) {
	      setBoolPref(context, PREF_BOOLEAN_INJEOPARDY, bInJeopardyOffer);
	   }
   // account state string for the status of the account
   public static void setAccountStateOffers( Context context, String sAccountStateOffer) {
	   setPref(context, PREF_STRING_ACCOUNT_STATE, sAccountStateOffer);
   }
   
   /**
    * Returns null when the stored text does not parse as a JSON array, which makes
    * setAccountState(Context) skip recomputing.
    */
   public static JSONArray getHasOffers(Context context) {
      JSONArray jaHasOffer = null;
      try {
         jaHasOffer = new JSONArray(getPref(context, PREF_STRING_HAS_OFFERS));
      } catch (JSONException e) {
         if (MyLog.DEBUG) MyLog.d(TAG, "getHasOffers(): Failed to convert string to JSONArray");
      }
      return jaHasOffer;
   }
   
   /**
    * Returns the raw stored text without parsing, so malformed content comes back unchanged.
    */
   public static  String getHasOffersStr(Context context) {
	      String jaHasOffer = "";
	      try {
	         jaHasOffer = getPref(context, PREF_STRING_HAS_OFFERS);
	      } catch (Exception e) {
	         if (MyLog.DEBUG) MyLog.d(TAG, "getHasOffers(): Failed to convert string to JSONArray");
	      }
	      return jaHasOffer;
	   }
   /**
    * Returns null on a parse failure, like getHasOffers.
    */
   public static JSONArray getHadOffers(Context context) {
      JSONArray jaHadOffer = null;
      try {
    	  jaHadOffer = new JSONArray(getPref(context, PREF_STRING_HAD_OFFERS)); 
      } catch  ( JSONException e ) {
          if (MyLog.DEBUG) MyLog.d(TAG, "getHadOffers(): Failed to convert string to JSONArray");        
      }
    	 return jaHadOffer;  
   }
   
   /**
    * Returns null on a parse failure; an empty array parses fine and marks the available list as
    * blank in setAccountState.
    */
   public static JSONArray getAvailableOffers(Context context) {
      JSONArray jaAvailableOffer = null;
      try {
    	  jaAvailableOffer = new JSONArray(getPref(context, PREF_STRING_AVAILABLE_OFFERS)); 
      } catch  ( JSONException e ) {
          if (MyLog.DEBUG) MyLog.d(TAG, "getAvailableOffers(): Failed to convert string to JSONArray");        
      }
    	 return jaAvailableOffer;  
   }
   
   /**
    * Parses and then re-serialises, so only valid array text is returned. On a parse failure it
    * returns "" rather than null.
    */
   public static String getAlacarteOffers(Context context)
   {
      JSONArray jaAvailableOffer = null;
      try {
         jaAvailableOffer = new JSONArray(getPref(context, PREF_ALACARTE));
      } catch  ( JSONException e ) {
         if (MyLog.DEBUG) MyLog.d(TAG, "getAlacarteOffers(): Failed to convert string to JSONArray");
      }
      return   jaAvailableOffer != null ? jaAvailableOffer.toString() : "";
   }

   /**
    * Returns null when the stored credits text does not parse as a JSON array.
    */
   public static JSONArray getCredits(Context context)
   {
      JSONArray jaAvailableOffer = null;
      try {
         jaAvailableOffer = new JSONArray(getPref(context, PREF_CREDITS));
      } catch  ( JSONException e ) {
         if (MyLog.DEBUG) MyLog.d(TAG, "getCredits(): Failed to convert string to JSONArray");
      }
      return jaAvailableOffer;
   }

   /**
    * Returns the raw stored text without parsing, in contrast to getAvailableOffers.
    */
   public static String getAvailableOffersStr(Context context) {
	      String jaAvailableOffer = "";
	      try {
	         jaAvailableOffer = getPref(context, PREF_STRING_AVAILABLE_OFFERS);
	      } catch (Exception e) {
	         if (MyLog.DEBUG) MyLog.d(TAG, "getAvailableOffers(): Failed to convert string to JSONArray");
	      }
	      return jaAvailableOffer;
	   }
   /**
    * Returns null on a parse failure.
    */
   public static JSONArray getPendingOffers(Context context) {
	      JSONArray jaAvailableOffer = null;
	      try {
	         jaAvailableOffer = new JSONArray(getPref(context, PREF_STRING_PENDING_OFFERS));
	      } catch (JSONException e) {
	         if (MyLog.DEBUG) MyLog.d(TAG, "getPendingOffers(): Failed to convert string to JSONArray");
	      }
	      return jaAvailableOffer;
	   }
   /**
    * Returns "" rather than null on a parse failure, like getAlacarteOffers.
    */
   public static String getPendingOffersStr(Context context) {
	      JSONArray jaAvailableOffer = null;
	      try {
	         jaAvailableOffer = new JSONArray(getPref(context, PREF_STRING_PENDING_OFFERS));
	      } catch (JSONException e) {
	         if (MyLog.DEBUG) MyLog.d(TAG, "getPendingOffers(): Failed to convert string to JSONArray");
	      }
	      return jaAvailableOffer != null ? jaAvailableOffer.toString() : "";
	   }


   /**
    * Estimates the remaining days by subtracting the whole days elapsed since the offers timestamp
    * from the stored days left. Example: 10 days stored and offers fetched 3.5 days ago gives a
    * delta of 3, so 7 is returned. Integer division drops partial days.
    */
   public static int getEstimatedDaysLeft(Context context) {
      int nDaysLeft = getIntPref( context, PREF_INT_DAYS_LEFT);
      long lOfferTimeStamp = getLongPref(context, PREF_GET_OFFERS_TIME_STAMP);
      long lCurrTimeStamp = System.currentTimeMillis();
      if( MyLog.INFO ) MyLog.i( TAG, "getEstDaysLeft daysLeft=" + nDaysLeft + " OfferTimeStamp=" + lOfferTimeStamp + " CurrTimeStamp=" + lCurrTimeStamp );
      // Both timestamps must be positive, so a fetch time that was never recorded skips the
      // adjustment entirely.
      if( lOfferTimeStamp > 0  && lCurrTimeStamp > 0 ) {
         // elapsed whole days since the offers were fetched
         long lDeltaInDays = ( lCurrTimeStamp - lOfferTimeStamp ) / 86400000L;
         // Subtracts only when the delta fits, so a non-negative count never drops below zero
         // here; 10 stored with 12 days elapsed still returns 10. The long delta narrows to int in
         // the compound assignment.
         if( lDeltaInDays <= nDaysLeft ) {
            if( MyLog.INFO ) MyLog.i( TAG, "getEstDaysLeft Modifying DaysLeft daysLeft=" + nDaysLeft + " lDelta=" + lDeltaInDays );
            nDaysLeft -= lDeltaInDays;
         }
      }
      return nDaysLeft;
   }

   /**
    * Unadjusted stored value. setAccountState uses getEstimatedDaysLeft instead.
    */
   public static int getDaysLeft(Context context) {
      return getIntPref( context, PREF_INT_DAYS_LEFT);
   }

   /**
    * Defaults to false when never set.
    */
   public static boolean getInJeopardy(Context context) {
      boolean bDefault = false;
      return getBoolPref( context, PREF_BOOLEAN_INJEOPARDY, bDefault);
   }

   public static String getAccountState(Context context) {
    return  getPref(context, PREF_STRING_ACCOUNT_STATE);
   }



   /**
    * Keeps only the text before the first comma of sAanum, e.g. "123,456" is stored as "123". A
    * null sAanum throws inside the try, the exception is swallowed, and null goes on to putString.
    * Number, person id, PIN, that first part and the pickup flag are written in one commit.
    */
   public static void setRegInfo(Context context, String sNumber, int sPersonId, String sPIN, String sAanum, boolean bAlreadyRegistered) {
      try{
         String sArrayAanum[] = sAanum.split(",");
         if( sArrayAanum.length > 0 ){
            sAanum = sArrayAanum[0];	
         }
      }
      catch(Exception e) {}
      if (MyLog.DEBUG) MyLog.d(TAG, "Calling setRegInfo");
      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(PREF_STRING_NUMBER, sNumber);
      editor.putInt(PREF_INT_PID, sPersonId);
      editor.putString(PREF_STRING_PIN, sPIN);
      editor.putString(PREF_STRING_AANUM, sAanum);
      editor.putBoolean(PREF_STRING_PICKUP, bAlreadyRegistered);
      editor.commit();
   }

   /**
    * Copies every config field into preferences in one commit. The onboarding line dereferences
    * getOnBoardingJATxt, so a config with that value null throws before anything is written. Max
    * cache size and the calling default stored here are read back by getMaxCacheSizeMb and
    * getMakingCallOption, not by getAppRes.
    */
   public static void setAppRes(Context context, BCMAppConfigsResponse oCfg) {
      if (MyLog.DEBUG) MyLog.d(TAG, "Calling setAppRes");
      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(PREF_STR_NUMBER_WELCOME, oCfg.getWelcomeNumber());
      editor.putString(PREF_STR_URL_AVATAR, oCfg.getAppAvatarUrl());
      editor.putString(PREF_STR_PRICE, oCfg.getAppPrice());
      editor.putString(PREF_STR_TRIAL_DAYS, oCfg.getTrialDays());
      editor.putString(PREF_STR_TRIAL_MINUTES, oCfg.getTrialMinutes());
      editor.putString(PREF_STR_CALL_MIN_SURCHARGE, oCfg.getCallMinSurcharge());
      editor.putString(PREF_STR_TERMS_URL, oCfg.getTermsURL());
      editor.putString(PREF_STR_FAQ_URL, oCfg.getFaqURL());
      editor.putBoolean(PREF_BOOL_UNLIMITED_MINUTES, oCfg.getUnlimitedMinutes());
      editor.putString(PREF_STR_ONBOARDING_TXT, oCfg.getOnBoardingJATxt().toString());
      editor.putString(PREF_STR_VERSION_MINIMUM, oCfg.getMinVerString());
      editor.putString(PREF_STR_VERSION_SUPPORTED, oCfg.getSupVerString());
      editor.putString(PREF_STR_VERSION_NEW, oCfg.getNewVerString());
      editor.putString(PREF_STR_URL_NEW, oCfg.getNewUrl());
      editor.putString(PREF_ARR_HELP_VID_TXT, oCfg.getHelpUrls());
      editor.putString(PREF_ARR_PLANINFO_TXT, oCfg.getM_sPlanInfo());
      editor.putString(PREF_ARR_MININFO_TXT, oCfg.getM_sMinInfo());
      editor.putInt(PREF_INT_MAX_CACHE_SIZE, oCfg.getMaxCacheSizeMb());
      editor.putLong(PREF_LONG_MAX_AGE_NEW_SMS_MS, oCfg.getMaxAgeNewSmsMs());
      editor.putLong(PREF_LONG_POLLING_RETRY_INTERVAL_MS, oCfg.getPollingRetryIntervalMs());
      editor.putLong(PREF_LONG_POLLING_INTERVAL_RECENT_MS, oCfg.getPollingIntervalRecentMs());
      editor.putLong(PREF_LONG_POLLING_INTERVAL_FULL_MS, oCfg.getPollingIntervalFullMs());
      editor.putInt(PREF_INT_DEBUG_LEVEL, oCfg.getDebugLevel());
      editor.putInt(PREF_STRING_MAKING_CALLS_DEFAULT, oCfg.getM_callingdefault());
      editor.putString(PREF_CUSTOMER_SUPPORT_NUMBER, oCfg.getCustomerSupportNumber());
      editor.commit();
   }

   /**
    * Rebuilds a config object from stored values, substituting a hard-coded default for each
    * missing key, so it also works before setAppRes has ever run. Returns null if the constructor
    * throws.
    */
   public static BCMAppConfigsResponse getAppRes(Context context) {
      if (MyLog.DEBUG) MyLog.d(TAG, "Calling getAppRes");

      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
      String sWelcomeNumber = getPref(settings, PREF_STR_NUMBER_WELCOME, "5550100000");
      String sAppAvatarUrl = getPref(settings, PREF_STR_URL_AVATAR, "http://m.vendorlabs.example/images/splash_logo.png");
      String sAppPrice = getPref(settings, PREF_STR_PRICE, "12.99");
      String sAppTrialDays = getPref(settings, PREF_STR_TRIAL_DAYS, "7");
      String sAppTrialMinutes = getPref(settings, PREF_STR_TRIAL_MINUTES, "100");
      String sAppTrialMinutesSurcharge = getPref(settings, PREF_STR_CALL_MIN_SURCHARGE, "0.05");
      String sAppTermsUrl = getPref(settings, PREF_STR_TERMS_URL, "http://www.vendor.example/BusinessCall/terms.html?device=android");
      String sAppFAQUrl = getPref(settings, PREF_STR_FAQ_URL, "http://www.vendor.example/BusinessCall/android/FAQ.html?device=android");
      boolean bUnlimitedMinutes = getBoolPref(settings, PREF_BOOL_UNLIMITED_MINUTES, true);
      String sAppOnboardingTxt = getPref(settings, PREF_STR_ONBOARDING_TXT, "[\"Includes free minutes of calling and text messages\",\"Surcharge apply for additional calling minutes and text messages\",\"Free forwarding of business calls to your mobile\"]");
      String sMinVer = getPref(settings, PREF_STR_VERSION_MINIMUM, "1.0.23");
      String sSupVer = getPref(settings, PREF_STR_VERSION_SUPPORTED, "1.0.23");
      String sNewVer = getPref(settings, PREF_STR_VERSION_NEW, "1.0.25");
      String sNewUrl = getPref(settings, PREF_STR_URL_NEW, "");
      String sHelpUrl = getPref(settings, PREF_ARR_HELP_VID_TXT, "");
      String sPlanInfo = getPref(settings, PREF_ARR_PLANINFO_TXT, "");
      String sMinInfo= getPref(settings, PREF_ARR_MININFO_TXT, "");
      // Default durations: 86400000 ms is one day, 43200000 ms twelve hours and 64800000 ms
      // eighteen hours, the same defaults the interval getters further down use.
      Long lMaxAgeNewSmsMs = getLongPref(settings, PREF_LONG_MAX_AGE_NEW_SMS_MS, 86400000L);
      Long lPollingRetryIntervalMs = getLongPref(settings, PREF_LONG_POLLING_RETRY_INTERVAL_MS, 43200000L);
      Long lPollingIntervalRecentMs = getLongPref(settings, PREF_LONG_POLLING_INTERVAL_RECENT_MS, 64800000L);
      Long lPollingIntervalFullMs = getLongPref(settings, PREF_LONG_POLLING_INTERVAL_FULL_MS, 86400000L);
      int iDebugLevel = getIntPref(settings, PREF_INT_DEBUG_LEVEL, 1);
      String sCustomerSupportNumber = getPref(settings, PREF_CUSTOMER_SUPPORT_NUMBER, "1-800-555-0100");
      BCMAppConfigsResponse cfgs = null;
      try {
	      cfgs = new BCMAppConfigsResponse( sWelcomeNumber, sAppAvatarUrl, sAppPrice, sAppTrialDays, sAppTrialMinutes,sAppTrialMinutesSurcharge
	              , sAppTermsUrl, sAppFAQUrl, bUnlimitedMinutes, sAppOnboardingTxt, sMinVer, sSupVer, sNewVer, sNewUrl, sHelpUrl, sPlanInfo, sMinInfo, lMaxAgeNewSmsMs
	              , lPollingRetryIntervalMs, lPollingIntervalRecentMs, lPollingIntervalFullMs, iDebugLevel, sCustomerSupportNumber);
      } catch (Exception e) {
         if( MyLog.ERROR ) MyLog.e( TAG , "TPPREF:getAppRes:failed to construct response object");
      }
      return cfgs;
   }
   
   /**
    * No default is supplied, so a missing key yields getPref's absent-value result.
    */
   public static String getCustomerSupportNumber(Context context) {
     return getPref( context, PREF_CUSTOMER_SUPPORT_NUMBER);
   }

   public static void setAppPrice(Context context, String sAppPrice) {
	      setPref(context, PREF_STR_PRICE, sAppPrice);
   }
  	
	/**
	 * Uses the same default text as getAppRes, so both paths agree when nothing is stored. The
	 * trial, surcharge, URL and onboarding getters below follow the same pattern.
	 */
	public static String getAppPrice(Context context) {
	      return getPref(context, PREF_STR_PRICE, "12.99");
	}

   public static void setAppTrialDays(Context context, String sAppTrialDays) {
	      setPref(context, PREF_STR_TRIAL_DAYS, sAppTrialDays);
   }
  	
	public static String getAppTrialDays(Context context) {
	      return getPref(context, PREF_STR_TRIAL_DAYS, "7");
	}

   public static void setAppTrialMinutes(Context context, String sAppTrialMins) {
	      setPref(context, PREF_STR_TRIAL_MINUTES, sAppTrialMins);
   }
  	
	public static String getAppTrialMinutes(Context context) {
	      return getPref(context, PREF_STR_TRIAL_MINUTES, "100");
	}

   public static void setAppTrialMinutesSurcharge(Context context, String sAppTrialMinSurcharge) {
	      setPref(context, PREF_STR_CALL_MIN_SURCHARGE, sAppTrialMinSurcharge);
   }

	public static String getAppTrialMinutesSurcharge(Context context) {
	      return getPref(context, PREF_STR_CALL_MIN_SURCHARGE, "0.05");
	}

   public static void setAppTermsUrl(Context context, String sTermsUrl) {
	      setPref(context, PREF_STR_TERMS_URL, sTermsUrl);
   }
  	
	public static String getAppTermsUrl(Context context) {
	      return getPref(context, PREF_STR_TERMS_URL, "http://www.vendor.example/BusinessCall/terms.html?device=android");
	}

   public static void setAppFAQUrl(Context context, String sTermsUrl) {
	      setPref(context, PREF_STR_FAQ_URL, sTermsUrl);
   }

	public static String getAppFAQUrl(Context context) {
	      return getPref(context, PREF_STR_FAQ_URL, "http://www.vendor.example/BusinessCall/android/FAQ.html?device=android");
	}

   public static void setUnlimitedMinutes(Context context, boolean bUnlimitedMinutes) {
	      setBoolPref( context, PREF_BOOL_UNLIMITED_MINUTES, bUnlimitedMinutes );
	}
  	
	/**
	 * Defaults to true, matching getAppRes.
	 */
	public static boolean getUnlimitedMinutes(Context context) {
	      return getBoolPref(context, PREF_BOOL_UNLIMITED_MINUTES, true);
	}

	public static void setOnBoardingTxt(Context context, String sOnboardingTxt) {
	      setPref(context, PREF_STR_ONBOARDING_TXT, sOnboardingTxt);
   }
  	
	public static String getOnBoardingTxt(Context context) {
	      return getPref(context, PREF_STR_ONBOARDING_TXT, "[\"Includes free minutes of calling and text messages\",\"Surcharge apply for additional calling minutes and text messages\",\"Free forwarding of business calls to your mobile\"]");
	}


   
   
   public static void setPersonId(Context context, int nPersonId) {
      setIntPref( context, PREF_INT_PID, nPersonId );
   }

   public static int getPersonId(Context context) {
      return getIntPref( context, PREF_INT_PID );
   }

   public static String getRegOffer(Context context) {
      return getPref(context, PREF_STRING_OFFER);
   }
   
   public static void setPIN(Context context, String sPIN) {
       setPref(context, PREF_STRING_PIN, sPIN);
	}
	   
   public static String getPIN(Context context) {
	   return getPref(context, PREF_STRING_PIN);
   }
   
   public static void setPINstate(Context context, String sPINstate) {
	      if( MyLog.INFO ) MyLog.i( TAG, "setPINState:[" + MyUtils.STR( sPINstate ) + "]" );
	      setPref(context, PREF_STRING_PIN_STATE, sPINstate);
   }
	   
   public static String getPINstate(Context context) {
	   return getPref(context, PREF_STRING_PIN_STATE);
   }
   
   public static void setAANUM(Context context, String sAANUM) {
	      setPref(context, PREF_STRING_AANUM, sAANUM);
   }
	   
   public static String getAANUM(Context context) {
	   return getPref(context, PREF_STRING_AANUM);
   }
   
   public static void setChangeAANUMFlag(Context context, boolean bFlag) {
	   setBoolPref(context, PREF_STRING_CHANGE_AANUM_FLAG, bFlag);
   }
		   
   /**
    * Defaults to false when never set.
    */
   public static boolean getChangeAANUMFlag(Context context) {
		   boolean bDefault = false;
		   return getBoolPref( context, PREF_STRING_CHANGE_AANUM_FLAG, bDefault);
   }

   public static void setCIDstate(Context context, String sCIDstate) {
	   setPref(context, PREF_STRING_CID_STATE, sCIDstate);
   }

	public static String getCIDstate(Context context) {
	   return getPref(context, PREF_STRING_CID_STATE);
	}
   
	public static void setVerifyPNum(Context context, String sVerify) {
	   setPref(context, PREF_STRING_VERIFY_PNUM, sVerify);
	}
	
	public static String getVerifyPNum(Context context) {
		return getPref(context, PREF_STRING_VERIFY_PNUM);
	}

	public static void setFwdDigits(Context context, String sFwdDigits) {
		setPref(context, PREF_STRING_FWD_DIGITS, sFwdDigits);
	}
	
	public static String getFwdDigits(Context context) {
		return getPref(context, PREF_STRING_FWD_DIGITS);
	}
	
	public static void setUnFwdDigits(Context context, String sUnFwdDigits) {
		setPref(context, PREF_STRING_UNFWD_DIGITS, sUnFwdDigits);
	}
	
	public static String getUnFwdDigits(Context context) {
		return getPref(context, PREF_STRING_UNFWD_DIGITS);
	}

	public static void setAudioOut(Context context, String sAudioOut) {
	      setPref(context, PREF_STR_AUDIO_OUT, sAudioOut);
	}
		
	public static String getAudioOut(Context context) {
	      return getPref(context, PREF_STR_AUDIO_OUT);
	}

	/**
	 * Defaults to false, so a fresh install or a removeAll reports that groups were never fetched.
	 */
	public static boolean hasFetchedGroups(Context context) {
	      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
	      boolean bHasFetchedGroups = settings.getBoolean(PREF_BOOL_FETCHED_GROUPS, false);
	      if (MyLog.DEBUG) MyLog.d(TAG, "Calling hasFetchGroups:" + bHasFetchedGroups);
	      return bHasFetchedGroups;
	  }

	public static void setFetchedGroups(Context context, boolean bTrueOrFalse) {
	      if (MyLog.DEBUG) MyLog.d(TAG, "Calling setFetchGroups:" + bTrueOrFalse);
	      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
	      SharedPreferences.Editor editor = settings.edit();
	      editor.putBoolean(PREF_BOOL_FETCHED_GROUPS, bTrueOrFalse);
	      editor.commit();
	}
	
	/**
	 * Defaults to false when never set.
	 */
	public static boolean hasFetchedStatus(Context context) {
	      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
	      boolean bFetchedStatus = settings.getBoolean(PREF_BOOL_FETCHED_STATUS, false);
	      if (MyLog.DEBUG) MyLog.d(TAG, "Calling hasFetchedStatus:" + bFetchedStatus);
	      return bFetchedStatus;
	}

	public static void setFetchedStatus(Context context, boolean bTrueOrFalse) {
	      if (MyLog.DEBUG) MyLog.d(TAG, "Calling setFetchedStatus:" + bTrueOrFalse);
	      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
	      SharedPreferences.Editor editor = settings.edit();
	      editor.putBoolean(PREF_BOOL_FETCHED_STATUS, bTrueOrFalse);
	      editor.commit();
	}
	
	/**
	 * Defaults to false when never set.
	 */
	public static boolean hasSyncedPersonalGreeting(Context context) {
	      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
	      boolean bSynced = settings.getBoolean(PREF_BOOL_SYNCED_PERSONAL_GREETING, false);
	      if (MyLog.DEBUG) MyLog.d(TAG, "Calling hasSyncedPerGreet:" + bSynced);
	      return bSynced;
	}
	
	public static void setHasSyncedPersonalGreeting(Context context, boolean bTrueOrFalse) {
	      if (MyLog.DEBUG) MyLog.d(TAG, "Calling setSyncedPerGreet:" + bTrueOrFalse);
	      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
	      SharedPreferences.Editor editor = settings.edit();
	      editor.putBoolean(PREF_BOOL_SYNCED_PERSONAL_GREETING, bTrueOrFalse);
	      editor.commit();
	}
	
   /**
    * Removes a single key in its own commit. Any key name is accepted, including names not
    * declared here.
    */
   public static void removePref(Context context, String sName) {
      if (MyLog.DEBUG) MyLog.d(TAG, "Calling remove");
      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.remove(sName);
      editor.commit();
   }

   /**
    * Clears every key in the "BCA" file in one commit, so all flags return to their defaults; for
    * example, hasAcceptedTos and isRegistered read false afterwards.
    */
   public static void removeAll(Context context) {
      if (MyLog.DEBUG) MyLog.d(TAG, "Calling removeAll");
      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.clear();
      editor.commit();
   }

   /**
    * Defaults to false when never set.
    */
   public static boolean getNeedRefresh(Context context) {
      boolean bDefault = false;
      return getBoolPref( context, PREF_BOOL_NEED_REFRESH, bDefault);
   }

   public static void setNeedRefresh(Context context, boolean bValue) {
      setBoolPref(context, PREF_BOOL_NEED_REFRESH, bValue);
   }
   
   public static void asetBCAEventExtension ( Context context, String sExtension) {
	      setPref(context, PREF_STRING_EVENT_EXTENSION, sExtension);
   }
   
   public static String agetBCAEventExtension ( Context context) {
	     String value = "";
	     value = getPref(context, PREF_STRING_EVENT_EXTENSION);
	     return value;
   }
   
   /**
    * Zeroes the recent and full SMS, calls, activities and customers sync times. The notes sync
    * time and the cleanup time are left as they are.
    */
   public static void resetLastSync(Context context) {
      setLastSyncSmsRecent( context , 0);
      setLastSyncSmsFull( context , 0);
      setLastSyncCalls( context, 0 );
      setLastSyncActivities( context, 0 );
      setLastSyncCustomers( context, 0 );
   }
   
   public static void setLastSyncSmsRecent( Context context, long lLastSyncMillis ) {
      setLongPref( context, PREF_LAST_SYNC_SMS_RECENT, lLastSyncMillis );
   }

   public static long getLastSyncSmsRecent( Context context ) {
      return getLongPref( context, PREF_LAST_SYNC_SMS_RECENT );
   }

   public static void setLastSyncSmsFull( Context context, long lLastSyncMillis ) {
      setLongPref( context, PREF_LAST_SYNC_SMS_FULL, lLastSyncMillis );
   }

   public static long getLastSyncSmsFull( Context context ) {
      return getLongPref( context, PREF_LAST_SYNC_SMS_FULL );
   }

   public static void setForceSyncSms(Context context, boolean bForce) {
      setBoolPref( context, PREF_FORCE_SYNC_SMS, bForce );
   }
   
   public static boolean getForceSyncSms(Context context) {
      boolean bDefault = false;
      return getBoolPref( context, PREF_FORCE_SYNC_SMS, bDefault);
   }


   public static void setMaxAgeSmsMs_NOT_USED( Context context, long lMaxAgeSmsMs ) {
      setLongPref( context, PREF_LONG_MAX_AGE_NEW_SMS_MS, lMaxAgeSmsMs );
   }

   /**
    * Values under 300000 ms (five minutes) become 0, which the log describes as treating every SMS
    * as new and notifying. Example: 120000 stored returns 0, 600000 returns 600000, and a missing
    * value returns the one-day default.
    */
   public static long getMaxAgeSmsMs( Context context ) {
      long lMaxAgeSmsMs = getLongPref( context, PREF_LONG_MAX_AGE_NEW_SMS_MS, 86400000L);
      // below five minutes every SMS counts as new
      if( lMaxAgeSmsMs < 300000L ) {
         if( MyLog.INFO ) MyLog.i( TAG, "getMaxAgeSmsMs value to low,all Sms considered new, so put up notification" );
         lMaxAgeSmsMs = 0;
      }
      return lMaxAgeSmsMs;
   }

   public static void setPollingIntervalRecentMs_NOT_USED( Context context, long lPollingIntervalRecentMs ) {
      setLongPref( context, PREF_LONG_POLLING_INTERVAL_RECENT_MS, lPollingIntervalRecentMs );
   }

   /**
    * Intervals under 60000 ms become 0, which the log describes as disabling polling. A missing
    * value gives 64800000 ms, and 30000 stored returns 0.
    */
   public static long getPollingIntervalRecentMs( Context context ) {
      long lPollingIntervalRecentMs = getLongPref( context, PREF_LONG_POLLING_INTERVAL_RECENT_MS, 64800000L);
      if( lPollingIntervalRecentMs < 60000L ) {
         if( MyLog.WARNING ) MyLog.w( TAG, "getPollRecent:disabling polling:" + lPollingIntervalRecentMs + "<60000" );
         lPollingIntervalRecentMs = 0;
      }
      return lPollingIntervalRecentMs;
   }

   public static void setPollingIntervalFullMs_NOT_USED( Context context, long lPollingIntervalFullMs ) {
      setLongPref( context, PREF_LONG_POLLING_INTERVAL_FULL_MS, lPollingIntervalFullMs );
   }

   /**
    * Unlike the recent and retry intervals, no lower limit is applied, so any stored value,
    * including 0, is returned as is.
    */
   public static long getPollingIntervalFullMs( Context context ) {
      return getLongPref( context, PREF_LONG_POLLING_INTERVAL_FULL_MS, 86400000L);
   }

   public static void setPollingRetryIntervalMs_NOT_USED( Context context, long lPollingRetryIntervalMs ) {
      setLongPref( context, PREF_LONG_POLLING_RETRY_INTERVAL_MS, lPollingRetryIntervalMs );
   }

   /**
    * Intervals under 60000 ms become 0 and the log reports polling as disabled. A missing value
    * gives 43200000 ms.
    */
   public static long getPollingRetryIntervalMs( Context context ) {
      long lPollingRetryIntervalMs =  getLongPref( context, PREF_LONG_POLLING_RETRY_INTERVAL_MS, 43200000L);
      if( lPollingRetryIntervalMs < 60000L ) {
         if( MyLog.WARNING ) MyLog.w( TAG, "getRetryInterval:disabling polling:" + lPollingRetryIntervalMs + "<60000" );
         lPollingRetryIntervalMs = 0;
      }
      return lPollingRetryIntervalMs;
   }

   /**
    * No default is passed, so a missing value yields getIntPref's absent-value result.
    */
   public static int getMaxCacheSizeMb( Context context ) {
      return getIntPref( context, PREF_INT_MAX_CACHE_SIZE );
   }


   public static void setLastSyncCalls( Context context, long lLastSyncMillis ) {
      setLongPref( context, PREF_LAST_SYNC_CALLS, lLastSyncMillis );
   }

   public static long getLastSyncCalls( Context context ) {
      return getLongPref( context, PREF_LAST_SYNC_CALLS );
   }

	public static void setLastCleanup(Context context, long lLastSyncMillis) {
		setLongPref(context, PREF_CLEANUP, lLastSyncMillis);
	}
	
	public static long getLastCleanup(Context context) {
		return getLongPref(context, PREF_CLEANUP);
	}

   public static void setLastSyncCustomers( Context context, long lLastSyncMillis ) {
      setLongPref( context, PREF_LAST_SYNC_CUSTOMERS, lLastSyncMillis );
   }

   public static long getLastSyncCustomers( Context context ) {
      return getLongPref( context, PREF_LAST_SYNC_CUSTOMERS );
   }

   public static void setLastSyncActivities( Context context, long lLastSyncMillis ) {
      setLongPref( context, PREF_LAST_SYNC_ACTIVITIES, lLastSyncMillis );
   }

   public static long getLastSyncActivities( Context context ) {
      return getLongPref( context, PREF_LAST_SYNC_ACTIVITIES );
   }


   public static void setLastSyncNotes( Context context, long lLastSyncMillis ) {
      setLongPref( context, PREF_LAST_SYNC_NOTES, lLastSyncMillis );
   }

   public static long getLastSyncNotes( Context context ) {
      return getLongPref( context, PREF_LAST_SYNC_NOTES );
   }
   /**
    * Stores the object as JSON text; joSettings must be non-null.
    */
   public static void setSettings(Context context, JSONObject joSettings) {
	   String sJSONSettings = joSettings.toString();
	   setPref(context, PREF_JSON_SETTINGS, sJSONSettings);
   }
   
   /**
    * Returns null when the stored text does not parse as a JSON object. Otherwise it wraps the
    * object in a new VRSettings on every call.
    */
   public static VRSettings getSettings(Context context) {
		 JSONObject joSettings;
	      try {
	         joSettings = new JSONObject(getPref(context, PREF_JSON_SETTINGS));
	      } catch (JSONException e) {
	         if( MyLog.DEBUG )MyLog.d(TAG, "getSettings(): Failed to convert string to JSONObject");
	         return null;
	      }
	      VRSettings oVrSettings = new VRSettings(joSettings);
	      return (oVrSettings);
   }
   /**
    * Stores the object as JSON text; joSettings must be non-null, and the whole text is logged at
    * debug level.
    */
   public static void setGreetings(Context context, JSONObject joSettings) {
	   String sJSONSettings = joSettings.toString();
	   if( MyLog.DEBUG )MyLog.d(TAG, "sETTING GREETINGS IN PREF: "+sJSONSettings);
	   setPref(context, PREF_JSON_GREETINGS, sJSONSettings);
   }
   /**
    * Returns null on a parse failure. Otherwise it builds a new CSFGreetings from the context and
    * the parsed object on every call.
    */
   public static CSFGreetings getGreetings(Context context) {
		 JSONObject jaSettings;
	      try {
	    	  jaSettings = new JSONObject(getPref(context, PREF_JSON_GREETINGS));
	      } catch (JSONException e) {
	         if( MyLog.DEBUG )MyLog.d(TAG, "getGreetings(): Failed to convert string to JSONObject");
	         return null;
	      }
	         CSFGreetings aSettings = new CSFGreetings(context,jaSettings);
	         return (aSettings);
  }
   
   /**
    * Serialises the indexer with Gson into JSON text, and an empty result is stored as "". The
    * whole object is written as one preference value.
    */
   public static void setContactIndex(Context context, ContactIndexer cIdx) {
		Gson gson =  new GsonBuilder().create();
		String json = "";
		if(gson!=null)
		{
			json = gson.toJson(cIdx, ContactIndexer.class);
		}
		if( MyUtils.isEmpty(json) ) json = "";
	   if( MyLog.DEBUG )MyLog.d(TAG, "sETTING Contacts Index IN PREF: "+json);
	   setPref(context, PREF_JSON_CONTACTINDEX, json);
   }
   
   /**
    * Never returns null. Missing, empty or unparseable JSON, or any Gson exception, yields a new
    * ContactIndexer from its no-argument constructor.
    */
   public static ContactIndexer getContactIndex(Context context) {
	      ContactIndexer indexer = null;
	      try {
	    	  Gson gson =  new GsonBuilder().create();
	    	  String json = getPref(context, PREF_JSON_CONTACTINDEX);
	    	  indexer = gson.fromJson(json, ContactIndexer.class);
	      } catch (Exception e) {
	         if( MyLog.DEBUG ) MyLog.d(TAG, "getContactIndex(): Failed " + e.toString());
	      }
	      if( indexer == null ) indexer = new ContactIndexer();
	      return indexer;
   }
   public static void setWalkthroughState(Context context, String state) {
	   if( MyLog.DEBUG )MyLog.d(TAG, "sETTING setWalkthroughState IN PREF: "+state);
	   setPref(context, PREF_WALKTHROUGH_STATUS, state);
   }
   public static String getWalkthroughState(Context context) {
	   String json = "";
	   try
	    {
	    	json = getPref(context, PREF_WALKTHROUGH_STATUS);
	    }
	    catch(Exception e)
	    {
	    	if( MyLog.DEBUG ) MyLog.d(TAG, "getWalkthroughState: Failed " + e.toString());
	    }
	   return json;
   }
   
   public static void setTrialSelectionState(Context context, String state) {
	   if( MyLog.DEBUG )MyLog.d(TAG, "sETTING getTrialSelectionState IN PREF: "+state);
	   setPref(context, PREF_TRIAL_SELECTION_STATUS, state);
   }
   /**
    * Reads the flag as a boolean with default false. Any exception from the read is logged and
    * false is returned.
    */
   public static boolean getTrialSelectionState(Context context) {
	   boolean state = false;
	   try
	    {
	    	state = getBoolPref(context, PREF_TRIAL_SELECTION_STATUS, false);
	    }
	    catch(Exception e)
	    {
	    	if( MyLog.DEBUG ) MyLog.d(TAG, "getTrialSelectionState: Failed " + e.toString());
	    }
	   return state;
   }
   
   /**
    * Keeps only the first three entries, e.g. five options are cut to the first three, then stores
    * them with the inherited serialize. If serialisation throws, "" is stored and getNoteOptions
    * falls back to the resource defaults.
    */
   public static void setNoteOptions(Context context, String[] state) {
	   String[] opt;
	   // keep at most three options
	   if(state.length>3)
	   {
		   opt = new String[3];
		   for(int i=0;i<opt.length;i++)
		   {
			   opt[i]=state[i];
		   }
		   state = opt;
	   }
	   if( MyLog.DEBUG )MyLog.d(TAG, "sETTING setNoteOptions IN PREF: "+state.toString());
	   String tostore = "";
	   try {tostore = BCAPreference.serialize(state);} 
	   catch(Exception e){if( MyLog.ERROR ) MyLog.e( TAG, "setnoteoptions serialize failed.." + e.toString());}
	   setPref(context, PREF_NOTE_OPTIONS, tostore);
   }
   /**
    * Builds a default by serialising the resource array, passes it as getPref's fallback, then
    * deserialises whatever comes back. When nothing usable is stored or deserialisation throws,
    * the resource array itself is returned.
    */
   public static String[] getNoteOptions(Context context) {
	   String[] def= context.getResources().getStringArray(R.array.notes_option_strings);
	   String state ="";
	   if(def!=null)
	   {
	   try
	    {
		   // Serialised so the default has the same encoding as a stored value and can pass
		   // through the same deserialize step.
		   state = serialize(def);
	    }
		catch(IOException e){ if( MyLog.ERROR ) MyLog.e( TAG, "getnoteoptions serialize failed.." + e.toString()); }
	   }
	  
	   try
	    {
		  state = getPref(context, PREF_NOTE_OPTIONS, state);
	    }
	    catch(Exception e)
	    {
	    	if( MyLog.DEBUG ) MyLog.d(TAG, "getTrialSelectionState: Failed " + e.toString());
	    }
	   try {
	   // An empty result skips deserialize and leaves the resource array as the answer.
	   if(!MyUtils.isEmpty(state))
	   def =  (String[]) BCAPreference.deserialize(state);
	   }
	    catch(Exception e)
	    {
	    	if( MyLog.ERROR ) MyLog.e( TAG, "getnoteoptions deserialize failed.." + e.toString());
	    } 
	   return def;
   }
   
   public static void setNoteToggleState(Context context, boolean state) {
	   if( MyLog.DEBUG )MyLog.d(TAG, "sETTING setNoteToggleState IN PREF: "+state);
	   setBoolPref(context, PREF_NOTE_TOGGLE, state);
   }
   /**
    * Defaults to true when unset, but an exception during the read returns the initial false.
    */
   public static boolean getNoteToggleState(Context context) {
	   boolean state = false;
	   try
	    {
	    	state = getBoolPref(context, PREF_NOTE_TOGGLE, true);
	    }
	    catch(Exception e)
	    {
	    	if( MyLog.DEBUG ) MyLog.d(TAG, "getNoteToggleState: Failed " + e.toString());
	    }
	   return state;
   }
   
   public static void setDefaultCallOriginator(Context context, boolean state) {
	   if( MyLog.DEBUG )MyLog.d(TAG, "sETTING setDefaultCallOriginator IN PREF: "+state);
	   setBoolPref(context, PREF_DEFAULT_CALL_ORIGIN, state);
   }
   /**
    * Defaults to true when unset; an exception during the read returns false.
    */
   public static boolean getDefaultCallOriginator(Context context) {
	   boolean state = false;
	   try
	    {
	    	state = getBoolPref(context, PREF_DEFAULT_CALL_ORIGIN, true);
	    }
	    catch(Exception e)
	    {
	    	if( MyLog.DEBUG ) MyLog.d(TAG, "getDefaultCallOriginator: Failed " + e.toString());
	    }
	   return state;
   }
   
   public static void setWalkthroughContactImports(Context context, String state) {
	   if( MyLog.DEBUG )MyLog.d(TAG, "sETTING setWalkthroughContactImports IN PREF: "+state);
	   setPref(context, PREF_WALKTHROUGH_IMPORT_CONTACTS, state);
   }
   /**
    * Returns "" if the read throws; otherwise it returns the stored text as is.
    */
   public static String getWalkthroughContactImports(Context context) {
	   String json = "";
	   try
	    {
	    	json = getPref(context, PREF_WALKTHROUGH_IMPORT_CONTACTS);
	    }
	    catch(Exception e)
	    {
	    	if( MyLog.DEBUG ) MyLog.d(TAG, "getWalkthroughContactImports: Failed " + e.toString());
	    }
	   return json;
   }
   
   public static void setAlternateMobileNumber(Context context, String state) {
	   if( MyLog.DEBUG )MyLog.d(TAG, "sETTING setAlternateMobileNumber IN PREF: "+state);
	   setPref(context, PREF_ALTERNATE_MOBILE_NUMBER, state);
   }
   /**
    * Returns "" if the read throws; otherwise it returns the stored text.
    */
   public static String getAlternateMobileNumber(Context context) {
	   String json = "";
	   try
	    {
	    	json = getPref(context, PREF_ALTERNATE_MOBILE_NUMBER);
	    }
	    catch(Exception e)
	    {
	    	if( MyLog.DEBUG ) MyLog.d(TAG, "getAlternateMobileNumber: Failed " + e.toString());
	    }
	   return json;
   }

    /**
     * Null becomes an empty map, so something is always stored. If serialize throws, "" is stored,
     * and getMessageAnnotation reads that back as an empty map.
     */
    public static void setMessageAnnotation(Context context, HashMap<String, String> hm) {
	 String data = "";
	 if(hm==null)hm = new HashMap<String, String>();
	 try
	   {
		   data = serialize(hm);
	   }
	 catch( java.io.IOException e) { if( MyLog.ERROR ) MyLog.e( TAG, "saving msg annot failed: " + e.toString()); }
	   if( MyLog.DEBUG )MyLog.d(TAG, "sETTING setMessageAnnotation IN PREF: "+data);
	   setPref(context, PREF_MESSAGE_ANNOTATION_OBJECT, data);
   }

    /**
     * Raw JSON list of plans. setAccountState parses it with Gson into PlanInfo objects and uses
     * their ids to decide which offers count as paid.
     */
    public static String getPlanInfo(Context context) {
        String json = "";
        try
        {
            json = getPref(context, PREF_ARR_PLANINFO_TXT);
        }
        catch(Exception e)
        {
            if( MyLog.DEBUG ) MyLog.d(TAG, "getPlanInfo: Failed " + e.toString());
        }
        return json;
    }

    public static String getMinInfo(Context context) {
        String json = "";
        try
        {
            json = getPref(context, PREF_ARR_MININFO_TXT);
        }
        catch(Exception e)
        {
            if( MyLog.DEBUG ) MyLog.d(TAG, "getMinInfo: Failed " + e.toString());
        }
        return json;
    }

   /**
    * Always returns a map. It is empty when nothing is stored, when deserialisation throws, or
    * when the stored object is not a HashMap, since the cast exception lands in the outer catch.
    */
   public static HashMap<String, String> getMessageAnnotation(Context context) {
	   HashMap<String, String> retval = new HashMap<String, String>();
	      try
		    {
		      String json = getPref(context, PREF_MESSAGE_ANNOTATION_OBJECT);
		      if(!MyUtils.isEmpty(json))
		      {
		    	  try
		    	  {
		    		  retval = (HashMap<String, String>) BCAPreference.deserialize(json);
		    	  }
		    	  catch( java.io.IOException e) { if( MyLog.ERROR ) MyLog.e( TAG, "retrieving msg annot failed: " + e.toString()); }
		      }
		    }
		    catch(Exception e)
		    {
		    	if( MyLog.DEBUG ) MyLog.d(TAG, "getMessageAnnotation: Failed " + e.toString());
		    }
		   return retval;
	   
   }

   
   public static void setTranscribeState(Context context, boolean state) {
	   if( MyLog.DEBUG )MyLog.d(TAG, "sETTING setTranscribeState IN PREF: "+state);
	   setBoolPref(context, PREF_MESSAGE_TRANSCRIBE_STATE, state);
   }
   /**
    * Defaults to false when never set or when the read throws.
    */
   public static boolean getTranscribeState(Context context) {
	   boolean state = false;
	   try
	    {
	    	state = getBoolPref(context, PREF_MESSAGE_TRANSCRIBE_STATE, false);
	    }
	    catch(Exception e)
	    {
	    	if( MyLog.DEBUG ) MyLog.d(TAG, "getTranscribeState: Failed " + e.toString());
	    }
	   return state;
   }
   public static void setAppStoreReferrer( Context context, String sAppStoreReferrer ) {
	   setPref( context, PREF_STRING_APPSTORE_REFERRER, sAppStoreReferrer );
   }
   public static String getAppStoreReferrer( Context context ) {
     return getPref( context, PREF_STRING_APPSTORE_REFERRER );
   }
   public static void setTAPJOY_EmailAction(Context context, boolean state) {
	   if( MyLog.DEBUG )MyLog.d(TAG, "sETTING setTAPJOY_EmailAction IN PREF: "+state);
	   setBoolPref(context, PREF_BOOL_TAPJOY_ISEMAIL, state);
   }
   
   /**
    * Defaults to false when never set or when the read throws.
    */
   public static boolean getTAPJOY_EmailAction(Context context) {
	   boolean state = false;
	   try
	    {
	    	state = getBoolPref(context, PREF_BOOL_TAPJOY_ISEMAIL, false);
	    }
	    catch(Exception e)
	    {
	    	if( MyLog.DEBUG ) MyLog.d(TAG, "getTAPJOY_EmailAction: Failed " + e.toString());
	    }
	   return state;
   }
   
   public static void setTAPJOY_NumberAction(Context context, boolean state) {
	   if( MyLog.DEBUG )MyLog.d(TAG, "sETTING setTAPJOY_NumberAction IN PREF: "+state);
	   setBoolPref(context, PREF_BOOL_TAPJOY_ISNUMBERPICKED, state);
   }
   
   /**
    * Defaults to false when never set or when the read throws.
    */
   public static boolean getTAPJOY_NumberAction(Context context) {
	   boolean state = false;
	   try
	    {
	    	state = getBoolPref(context, PREF_BOOL_TAPJOY_ISNUMBERPICKED, false);
	    }
	    catch(Exception e)
	    {
	    	if( MyLog.DEBUG ) MyLog.d(TAG, "getTAPJOY_NumberAction: Failed " + e.toString());
	    }
	   return state;
   }
   
   public static void setDebugLevel(Context context, int iLevel) {
	   if( MyLog.DEBUG )MyLog.d(TAG, "setDebugLevel:"+iLevel);
	   setIntPref(context, PREF_INT_DEBUG_LEVEL, iLevel);
   }
   /**
    * Defaults to 1 when never set, the same default getAppRes uses.
    */
   public static int getDebugLevel(Context context) {
		   int iDefaultDebugLevel = 1;
	       return getIntPref( context, PREF_INT_DEBUG_LEVEL, iDefaultDebugLevel);
   }

   /**
    * Null becomes an empty list before serialising. A serialisation failure stores "", which
    * getOTM reads back as an empty list.
    */
   public static void setOTM(Context context, ArrayList<String> hm) {
	 String data = "";
	 if(hm==null)hm = new ArrayList<String>();
	 try
	   {
		   data = serialize(hm);
	   }
	 catch( java.io.IOException e) { if( MyLog.ERROR ) MyLog.e( TAG, "saving otm failed: " + e.toString()); }
	   if( MyLog.DEBUG )MyLog.d(TAG, "sETTING setOTM IN PREF: "+data);
	   setPref(context, PREF_LIST_ONETIME_MESSAGES, data);
   }

   /**
    * Always returns a list: empty when nothing is stored, on deserialisation failure, or when the
    * stored object is not an ArrayList.
    */
   public static ArrayList<String> getOTM(Context context) {
	   ArrayList<String> retval = new ArrayList<String>();
	      try
		    {
		      String json = getPref(context, PREF_LIST_ONETIME_MESSAGES);
		      if(!MyUtils.isEmpty(json))
		      {
		    	  try
		    	  {
		    		  retval = (ArrayList<String>) BCAPreference.deserialize(json);
		    	  }
		    	  catch( java.io.IOException e) { if( MyLog.ERROR ) MyLog.e( TAG, "retrieving getOTM failed: " + e.toString()); }
		      }
		    }
		    catch(Exception e)
		    {
		    	if( MyLog.DEBUG ) MyLog.d(TAG, "getOTM: Failed " + e.toString());
		    }
		   return retval;
   }

   /**
    * Records the current wall-clock time in milliseconds through the two-argument overload.
    */
   public static void setStartupTimeMs(Context context) {
      setStartupTimeMs(context, System.currentTimeMillis());
   }

   public static void setStartupTimeMs(Context context, long lLoginTimeMs) {
      setLongPref(context, PREF_LONG_STARTUP_TIME_MS, lLoginTimeMs);
   }

   /**
    * Returns 0 when never set.
    */
   public static long getStartupTimeMs(Context context) {
      return getLongPref(context, PREF_LONG_STARTUP_TIME_MS, 0);
   }
   public static void setNewBoot(Context context, boolean state) {
	   if( MyLog.DEBUG )MyLog.d(TAG, "PREF_BOOL_NEW_BOOTUP IN PREF: "+state);
	   setBoolPref(context, PREF_BOOL_NEW_BOOTUP, state);
}
	/**
	 * Defaults to true when never set, so the first read after install or removeAll reports a new
	 * boot until setNewBoot(false) is stored.
	 */
	public static boolean isNewBoot(Context context) {
		boolean state = false;
	   try
	    {
		   state = getBoolPref(context, PREF_BOOL_NEW_BOOTUP, true);
	    }
	    catch(Exception e)
	    {
	    	if( MyLog.DEBUG ) MyLog.d(TAG, "PREF_BOOL_NEW_BOOTUP: Failed " + e.toString());
	    }
	   return state;
	}
   public static void setNewCust(Context context, boolean state) {
	   if( MyLog.DEBUG )MyLog.d(TAG, "PREF_BOOL_IS_NEW_CUSTOMER IN PREF: "+state);
	   setBoolPref(context, PREF_BOOL_IS_NEW_CUSTOMER, state);
}
	/**
	 * Defaults to true when never set, so the customer counts as new until setNewCust(false) is
	 * stored.
	 */
	public static boolean isNewCust(Context context) {
		boolean state = false;
	   try
	    {
		   state = getBoolPref(context, PREF_BOOL_IS_NEW_CUSTOMER, true);
	    }
	    catch(Exception e)
	    {
	    	if( MyLog.DEBUG ) MyLog.d(TAG, "PREF_BOOL_IS_NEW_CUSTOMER: Failed " + e.toString());
	    }
	   return state;
	}
	/**
	 * Reads the already-registered flag written by setRegInfo, and returns true when setRegInfo
	 * has never run.
	 */
	public static boolean isPickup(Context context) {
		boolean state = false;
	   try
	    {
		   state = getBoolPref(context, PREF_STRING_PICKUP, true);
	    }
	    catch(Exception e)
	    {
	    	if( MyLog.DEBUG ) MyLog.d(TAG, "PREF_STRING_PICKUP: Failed " + e.toString());
	    }
	   return state;
	}
   public static void setMinBalance(Context context, int nPersonId) {
	      setIntPref( context, PREF_MINUTE_BALANCE, nPersonId );
	   }

	   /**
	    * Returns -1 when never set, keeping an unknown minute balance apart from a real zero.
	    */
	   public static int getMinBalance(Context context) {
	      return getIntPref( context, PREF_MINUTE_BALANCE ,-1);
	   }
	   public static void setSMSBalance(Context context, int nPersonId) {
			      setIntPref( context, PREF_SMS_BALANCE, nPersonId );
   }

   /**
    * Returns -1 when never set, as with the minute balance.
    */
   public static int getSMSBalance(Context context) {
	      return getIntPref( context, PREF_SMS_BALANCE ,-1);
	   }
   
   public static void setInTrial(Context context, boolean state) {
	   if( MyLog.DEBUG )MyLog.d(TAG, "PREF_ISINTRIAL IN PREF: "+state);
	   setBoolPref(context, PREF_ISINTRIAL, state);
}
	/**
	 * Defaults to false when never set or when the read throws.
	 */
	public static boolean isInTrial(Context context) {
		boolean state = false;
	   try
	    {
		   state = getBoolPref(context, PREF_ISINTRIAL, false);
	    }
	    catch(Exception e)
	    {
	    	if( MyLog.DEBUG ) MyLog.d(TAG, "PREF_ISINTRIAL: Failed " + e.toString());
	    }
	   return state;
	}
	public static void setisEmailAlertShown(Context context, boolean state) {
		if( MyLog.DEBUG )MyLog.d(TAG, "PREF_ISEMAIL_ALERT_SHOWN IN PREF: "+state);
		setBoolPref(context, PREF_ISEMAIL_ALERT_SHOWN, state);
	}
	/**
	 * Defaults to false, so the alert counts as not yet shown after install or removeAll.
	 */
	public static boolean isEmailAlertShown(Context context) {
			boolean state = false;
		   try
		    {
			   state = getBoolPref(context, PREF_ISEMAIL_ALERT_SHOWN, false);
		    }
		    catch(Exception e)
		    {
		    	if( MyLog.DEBUG ) MyLog.d(TAG, "PREF_ISEMAIL_ALERT_SHOWN: Failed " + e.toString());
		    }
		   return state;
		}
   
   /**
    * Defaults to true when never set.
    */
   public static boolean getBusinessRingtone(Context context) {
	      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
	      boolean bBusinessRingtone = settings.getBoolean(PREF_BOOL_BUSINESS_RINGTONE, true);
	      if (MyLog.DEBUG) MyLog.d(TAG, "Calling getBusinessRingtone:" + bBusinessRingtone);
	      return bBusinessRingtone;
	  }

	public static void setBusinessRingtone(Context context, boolean bTrueOrFalse) {
	      if (MyLog.DEBUG) MyLog.d(TAG, "Calling setAcceptedTOS:" + bTrueOrFalse);
	      SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
	      SharedPreferences.Editor editor = settings.edit();
	      editor.putBoolean(PREF_BOOL_BUSINESS_RINGTONE, bTrueOrFalse);
	      editor.commit();
    }

    /**
     * The caller supplies the default, which is returned when nothing is stored.
     */
    public static int getMediaQuality(Context context, int iDefaultQuality) {
        int iMediaQuality = getIntPref( context, PREF_INT_MEDIA_QUALITY, iDefaultQuality);
        return iMediaQuality;
    }

    public static void setMediaQuality(Context context, int iMediaQuality ) {
        setIntPref(context, PREF_INT_MEDIA_QUALITY, iMediaQuality);
    }
    /**
     * Any stored or default value other than 1, 2 or 3 comes back as 1. Example: a default of 0
     * with nothing stored returns 1, and a stored 2 returns 2.
     */
    public static int getCalleridLocation(Context context, int iDefaultLocation) {
        int iLocation = getIntPref(context, PREF_INT_CALLERID_LOCATION, iDefaultLocation);
        if (iLocation != CALLERID_LOCATION_TOP && iLocation != CALLERID_LOCATION_CENTER && iLocation != CALLERID_LOCATION_BOTTOM) {
            iLocation = CALLERID_LOCATION_DEFAULT;
        }
        return iLocation;
    }

    /**
     * Normalises before storing, so an out-of-range argument such as 5 is saved as 1.
     */
    public static void setCalleridLocation(Context context, int iLocation ) {
        if (iLocation != CALLERID_LOCATION_TOP && iLocation != CALLERID_LOCATION_CENTER && iLocation != CALLERID_LOCATION_BOTTOM) {
            iLocation = CALLERID_LOCATION_DEFAULT;
        }

        setIntPref(context, PREF_INT_CALLERID_LOCATION, iLocation);
    }

    /**
     * Uses apply instead of commit, so the in-memory value changes at once while the disk write
     * happens in the background.
     */
    public static void confirmPrefPrivacyPolicyAgreement(Context context) {
        SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_PRIVACY_POLICY_AGREEMENT, true);
        editor.apply();
    }

    /**
     * Defaults to false, so agreement must be stored explicitly before this reads true.
     */
    public static boolean getPrefPrivacyPolicyAgreement(Context context) {
        SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
        return settings.getBoolean(PREF_PRIVACY_POLICY_AGREEMENT, false);
    }

    public static void setPrefPrivacyPolicyAgreement(Context context, boolean agreed) {
        SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_PRIVACY_POLICY_AGREEMENT, agreed);
        editor.commit();
    }

    // persist whether we should show info dialog when attempting non-business outgoing call
    public static void setPrefShowCallWarningDialog(Context context, boolean show) {
        SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_SHOW_CALL_WARNING_DIALOG, show);
        editor.commit();
    }

    /**
     * Defaults to false, so the dialog is not shown until the flag is set to true.
     */
    public static boolean getPrefShowCallWarningDialog(Context context) {
        SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
        return (settings.getBoolean(PREF_SHOW_CALL_WARNING_DIALOG, false));
    }

    public static void setSpeakerStatus(Context context, boolean speakerStatus) {
        SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_SPEAKER_STATUS, speakerStatus);
        editor.commit();
    }

    /**
     * Defaults to false when never set.
     */
    public static boolean getSpeakerStatus(Context context) {
        SharedPreferences settings = context.getSharedPreferences("BCA", Context.MODE_PRIVATE);
        return (settings.getBoolean(PREF_SPEAKER_STATUS, false));
    }
}
