/*
 * Holds the string constants shared with the push server: the sender account, the names of the
 * extras read from each message, the values of the mt extra that C2DMReceiver.onMessage dispatches
 * on, and the mode values that choose which sync to run. All values are matched with equals, so
 * they must match the server's strings exactly, including case.
 */
package com.norrolor.android.bca;

//
// class Config - C2DM configuration constants
//
public class Config {
        
    // The sender account that is used as the C2DM sender.
    public static final String C2DM_SENDER = "c2dm-sender@mail.example";

    /**
     * Key of the account extra, which the receiver only writes to the debug log.
     */
    public static final String C2DM_ACCOUNT_EXTRA = "TotalPlay";
    public static final String C2DM_MESSAGE_EXTRA = "message";
    /**
     * Message value that triggers the sync debug log line; it is separate from the sync message
     * type below.
     */
    public static final String C2DM_MESSAGE_SYNC = "sync";

    /**
     * Values of the mode extra for sync messages. A missing mode is treated like full.
     */
    public static final String C2DM_MODE_EXTRA = "mode";
    public static final String C2DM_MODE_FULL     = "full";
    public static final String C2DM_MODE_SETTINGS = "set";
    public static final String C2DM_MODE_STATUS   = "stat";
    public static final String C2DM_MODE_GREETING = "gre";
    public static final String C2DM_MODE_CALL     = "call";
    public static final String C2DM_MODE_SMS      = "sms";
    public static final String C2DM_MODE_NOTE     = "note";
    public static final String C2DM_MODE_CUST     = "cust";
    
    /**
     * Alert extras: the notification needs ntitle, ctitle and ctxt, and the in-app dialog needs
     * atitle and atxt.
     */
    public static final String C2DM_ALERT_TEXT = "txt";
    public static final String C2DM_ALERT_NOTIFICATION_TEXT = "ntitle";
    public static final String C2DM_ALERT_CONTENT_TITLE = "ctitle";
    public static final String C2DM_ALERT_CONTENT_TEXT = "ctxt";
    public static final String C2DM_ALERT_APP_DIALOG_TITLE = "atitle";
    public static final String C2DM_ALERT_APP_DIALOG_TEXT = "atxt";

    /**
     * Extras of a newcall message: time, call id, ani, dnis, event feed, caller name, address book
     * id and location.
     */
    public static final String C2DM_MESSAGE_TIME_EXTRA   = "ti";
    public static final String C2DM_CALL_ID_EXTRA        = "ci";
    public static final String C2DM_ANI_EXTRA            = "ani";
    public static final String C2DM_DNIS_EXTRA           = "dnis";
    /**
     * Number dialed for fwdoff when present; otherwise the stored unforward digits are used.
     */
    public static final String C2DM_UNFWD_EXTRA          = "un"; 
    public static final String C2DM_FWD_EXTRA            = "fn"; 
    public static final String C2DM_TXT_EXTRA            = "txt"; 
    /**
     * Thread extra of an sms message, read as comma-separated phone, epoch date and message id.
     */
    public static final String C2DM_THREAD_EXTRA         = "thread"; 
    public static final String C2DM_EVENT_FEED_EXTRA     = "feed";
    public static final String C2DM_NAME_EXTRA           = "name";
    public static final String C2DM_ADDRBKID_EXTRA       = "abid";
    public static final String C2DM_LOCATION_EXTRA       = "loc";

    
    public static final String C2DM_CALLER_ID_EXTRA      = "ca";
    
    public static final String C2DM_DEBUG_LEVEL_EXTRA_INT = "level";
    
    
    /**
     * Key whose value selects the branch in onMessage.
     */
    public static final String C2DM_MESSAGE_TYPE_EXTRA       = "mt";
    
    public static final String C2DM_MESSAGE_TYPE_NEW_CALL    = "newcall";
    public static final String C2DM_MESSAGE_TYPE_NEW_NUMBER  = "newnum";
    public static final String C2DM_MESSAGE_TYPE_NEWFWD      = "newfwd";
    public static final String C2DM_MESSAGE_TYPE_PING        = "ping";
    public static final String C2DM_MESSAGE_TYPE_REPORT      = "report";
    public static final String C2DM_MESSAGE_TYPE_STAT        = "acctstat";
    public static final String C2DM_MESSAGE_TYPE_ALERT        = "alert";
    public static final String C2DM_MESSAGE_TYPE_FWDOFF      = "fwdoff";
    public static final String C2DM_MESSAGE_TYPE_SMS         = "sms";
    public static final String C2DM_MESSAGE_TYPE_SYNC        = "sync";
    public static final String C2DM_MESSAGE_TYPE_NEW_MESSAGE = "newmsg";
    public static final String C2DM_MESSAGE_TYPE_TRANSCRIPT  = "transc";
    public static final String C2DM_MESSAGE_TYPE_DEBUG       = "debug";
    
    public static final String C2DM_MESSAGE_TRANSCRIPT_EXTRA = "tr";
    public static final String C2DM_MESSAGE_COUNT_EXTRA      = "mc";
    /**
     * The id and aid keys carry the message id and activity id of a newmsg push.
     */
    public static final String C2DM_MESSAGE_ID_EXTRA         = "id";
    public static final String C2DM_MESSAGE_ACTIVITY_ID_EXTRA = "aid";
          
}
