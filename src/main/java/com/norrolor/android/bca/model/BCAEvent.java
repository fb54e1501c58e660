/*
 * Holds one call or SMS event, either parsed from a line-based text record or filled in directly
 * by newC2DMCallEvent, and then stores it through process(). parseLine is fed one line at a time:
 * an empty line starts a record, "Name: value" lines fill the fields, and "---" marks the record
 * complete. After that, isComplete() reports true and process() can run. process() sorts the event
 * into a new call, an extension status or a new SMS, and writes it to BCMDB, the address book and
 * the sync helpers. All methods share the mutable fields, which clear() resets, so one instance
 * can be reused record after record. A separate wall-clock deadline, set by initEventTime and
 * checked by isExpired, gives each event a one-minute lifetime.
 */
package com.norrolor.android.bca.model;

import android.content.Context;
import android.content.Intent;

import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.api.vr.VRActivity;
import com.norrolor.api.vr.VRCustomer;
import com.norrolor.api.vr.VRSms;
import com.norrolor.misc.SyncConstants;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.net.URLDecoder;

//------------------------------------------------------------------------------
public class BCAEvent {
    private static final String TAG = "BCAEvt";
    
    public static final String BROADCAST_READ_TIMEOUT = "com.norrolor.android.bca.model.BCAEvent.EVENT_READ_TIMEOUT";

    /**
     * 1000 * 60 = 60,000 ms. initEventTime adds this to System.currentTimeMillis() to build the
     * deadline that isExpired checks.
     */
    private static final long EVENT_EXPIRATION_MILLIS = (1000 * 60); // 1 minute
    
    private static final int EVENT_TYPE_C2DM_NEW_CALL = 1;
    
    /**
     * Call id kept to at most 14 characters by setCallId. process uses it as the activity id and
     * the database key of the call.
     */
    private String m_sCallId14  = null;
    
    private String m_sMsgType = null;
    private String m_sOpType = null;
    private String m_sKey = null;
    private String m_sKeyApp = null;
    private String m_sKeyPartnerId = null;
    private String m_sKeyPersonId = null;
    /**
     * Fourth slash-separated part of the key, cut to 14 characters. The extension branch of
     * process falls back to it when no CallId was received.
     */
    private String m_sKeyId14 = null;
    private String m_sAni = null;
    private String m_sDnis = null;
    private String m_sEventFeed = null;
    private String m_sEventType = null;
    private String m_sEventData = null;
    private String m_sCallerName = null;
    private String m_sCallerLocation = null;
    /**
     * Start time in seconds, from the setter docs. It is copied unchanged into the VRActivity
     * start.
     */
    private long m_lStartTimeEpoch = 0; // Epoch

    /**
     * "now" value in seconds. process uses it as the SMS date, and it stays 0 when the record had
     * no "now" line.
     */
    private long   m_lNowEpoch = 0; // Epoch
    
    // Sms Stuff
    private String m_sESeq = null;
    private String m_sId = null;
    private String m_sText = null;
    private String m_sEncodedText = null;
    private String m_sFrom = null;
    private String m_sTo = null;
    /**
     * Direction from the "Dir" field, with -1 when it is unset. In process it is passed to VRSms
     * first, and then replaced by the direction worked out from From and To.
     */
    private int    m_iDirection = -1;
    /**
     * Attachment count, -1 when unset. process only treats values above 0 as having attachments.
     */
    private int    m_iAttachCnt = -1;

    // Contact resolution
    private int m_iAddrBkId = 0;
    private boolean m_bFavorite = false;
    
    /**
     * True between beginEvent and endEvent. While it is false, a MsgType line starts a new record
     * and a "---" line discards the fields.
     */
    boolean m_bParsing = false;
    /**
     * Set by endEvent. It stays true until the next clear().
     */
    boolean m_bIsComplete = false;
    boolean m_bIsError = false;

    /**
     * Absolute deadline in epoch milliseconds, not a duration. After clear() it is 0, so any real
     * current time is past it and isExpired returns true.
     */
    private long   m_lExpireMillis = 0;
	//--------------------------------------------------------------------------
    public void clear() {
    	// Resets every parsed field and both parse flags to their start values. beginEvent and
    	// newC2DMCallEvent call this first, so no value from an earlier record carries into the
    	// next one when the instance is reused.
    	m_sMsgType = null;
    	m_sOpType = null;
    	m_sKey = null;
    	m_sKeyApp = null;
    	m_sKeyPartnerId = null;
    	m_sKeyPersonId = null;
        m_sKeyId14 = null;
        m_sCallId14 = null;
    	m_sAni = null;
        m_sDnis = null;
    	m_sEventFeed = null;
    	m_sEventType = null;
        m_sEventData = null;
        m_sCallerName = null;
        m_sCallerLocation = null;
        m_iAddrBkId = 0;
        m_bFavorite = false;
        m_lStartTimeEpoch = 0;

        m_lNowEpoch = 0;

        // Sms
        m_sESeq = null;
        m_sId = null;
        m_sText = null;
        m_sEncodedText = null;
        m_sFrom = null;
        m_sTo = null;
        m_iDirection = -1;
        m_iAttachCnt = -1;
        
        m_lExpireMillis = 0;
        m_bParsing = false;
        m_bIsComplete = false;
    } // clear
    //--------------------------------------------------------------------------
    public void newC2DMCallEvent (
        String sStartTimeEpoch,
        String sCallId,
        String sAni, 
        String sDnis, 
        String sEventFeed,
        String sName, 
        String sLocation, 
        int iAddrBkId) {
        // clear() must run before initEventTime, because clear() zeroes the expiry deadline; the
        // other order would leave the event expired at once. Message and op types are not set
        // here, so isNewCall, isExtension and isNewSms all return false until setMsgType and
        // setOpType are called.
        clear();
        
        // We want this to expire whenever we create it
        initEventTime();
        
        // Start time in seconds, parsed from the string form.
        m_lStartTimeEpoch = MyUtils.getLong(sStartTimeEpoch);
        // Goes through setCallId so the 14-character limit applies here as well.
        setCallId(sCallId);
        m_sAni = sAni;
        m_sDnis = sDnis;     
        m_sEventFeed = sEventFeed;
        m_sCallerName = sName;
        m_sCallerLocation = sLocation;
        m_iAddrBkId = iAddrBkId;
    }
    //--------------------------------------------------------------------------
    // Properties (getters and setters)
    //--------------------------------------------------------------------------
    public void setOpType(String sOpType) {
        m_sOpType = sOpType;
    }
    //--------------------------------------------------------------------------
    public String getOpType() {
        return m_sOpType;
    }
    //--------------------------------------------------------------------------
    public void setMsgType(String sMsgType) {
        m_sMsgType = sMsgType;
    }
    //--------------------------------------------------------------------------
    public String getMsgType() {
        return m_sMsgType;
    }
    //--------------------------------------------------------------------------
    public void setKey(String sKey) {
        // An empty key is ignored. The earlier key and its parts stay as they were.
        if (MyUtils.isEmpty(sKey)) {
            if (MyLog.INFO) {MyLog.i(TAG, "setKey:invalid key");}
            return;
        }
        
        m_sKey = sKey;
        // Split the key into app / partnerid / personid / id
        String[] asKey = m_sKey.split("/");
        if (asKey.length > 0) {
            m_sKeyApp = asKey[0];
        }
        if (asKey.length > 1) {
            m_sKeyPartnerId = asKey[1];
        }
        if (asKey.length > 2) {
            m_sKeyPersonId = asKey[2];
        }
        if (asKey.length > 3) {
            m_sKeyId14 = asKey[3];
            
            // Cut to the same 14-character length that setCallId applies, because process uses
            // this key id in place of a missing call id.
            if (asKey[3].length() > 14) {
                m_sKeyId14 = asKey[3].substring(0, 14);
                if (MyLog.DEBUG) {MyLog.d(TAG, "setKeyId:length="+asKey[3].length()+" before="+asKey[3]+" after="+m_sKeyId14);}
            }
        }
        
        if (MyLog.INFO) {MyLog.i(TAG, "setKey:App="+MyUtils.STR(m_sKeyApp)+" partnerid="+MyUtils.STR(m_sKeyPartnerId)+" personid="+MyUtils.STR(m_sKeyPersonId)+" id="+MyUtils.STR(m_sKeyId14));}
    }
    //--------------------------------------------------------------------------
    public String getKey() {
        return m_sKey;
    }
    //--------------------------------------------------------------------------
    /**
     * we use keyId to tie a call together
     */
    public String getKeyId() {
        return m_sKeyId14;
    }
    //--------------------------------------------------------------------------
    public void setAni(String sAni) {
        m_sAni = sAni;
    }
    //--------------------------------------------------------------------------
    public String getAni() {return m_sAni;}
    //--------------------------------------------------------------------------
    public void setDnis(String sDnis) {m_sDnis = sDnis;}
    //--------------------------------------------------------------------------
    public String getDnis() {return m_sDnis;}
    //--------------------------------------------------------------------------
    public void setCallId(String sCallId) {
        m_sCallId14 = sCallId;
        
        // A null id stays null, and ids of 14 characters or fewer are kept whole. A 20-character
        // id keeps only its first 14.
        if (sCallId != null && sCallId.length() > 14) {
            m_sCallId14 = sCallId.substring(0, 14);
            if (MyLog.INFO) {MyLog.i(TAG, "setCallId:length="+sCallId.length()+" before="+sCallId+" after="+m_sCallId14);}
        }
    }
    //--------------------------------------------------------------------------
    public String getCallId() {
        return m_sCallId14;
    }
    //--------------------------------------------------------------------------
    /**
     * setStartTime
     * @param sStartTimeEpoch - in SECONDS
     */
    public void setStartTime(String sStartTimeEpoch) {
        // Parses the string to a long and passes it to the long overload, so both paths store the
        // same field.
        long lStartTimeEpoch = MyUtils.getLong(sStartTimeEpoch);
        setStartTime(lStartTimeEpoch);
    }
    //--------------------------------------------------------------------------
    /**
     * setStartTime
     * 
     * @param lStartTimeEpoch - in seconds
     */
    public void setStartTime(long lStartTimeEpoch) {
        m_lStartTimeEpoch = lStartTimeEpoch;
    }
    //--------------------------------------------------------------------------
    /**
     * getStartTime
     * @return Epoch start time in SECONDS
     */
    //--------------------------------------------------------------------------
    public long getStartTime() {
        return m_lStartTimeEpoch;
    }
    //--------------------------------------------------------------------------
    /**
     * setNowEpoch
     * @param sNowEpoch - in SECONDS
     */
    public void setNowEpoch(String sNowEpoch) {
        // Parses the string to a long and passes it to the long overload.
        long lNowEpoch = MyUtils.getLong(sNowEpoch);
        setNowEpoch(lNowEpoch);
    }
    //--------------------------------------------------------------------------
    /**
     * setNowEpoch
     * 
     * @param lNowEpoch - in seconds
     */
    public void setNowEpoch(long lNowEpoch) {
        m_lNowEpoch = lNowEpoch;
    }
    //--------------------------------------------------------------------------
    /**
     * getNow
     * @return Epoch "now" time in SECONDS
     */
    //--------------------------------------------------------------------------
    public long getNow() {
        return m_lNowEpoch;
    }
    //--------------------------------------------------------------------------
    public void setESeq(String sESeq) {
        m_sESeq = sESeq;
    }
    //--------------------------------------------------------------------------
    public String getESeq() {
        return m_sESeq;
    }
    //--------------------------------------------------------------------------
    public void setId(String sId) {
        m_sId = sId;
    }
    //--------------------------------------------------------------------------
    public String getId() {
        return m_sId;
    }
    //--------------------------------------------------------------------------
    public void setText(String sText) {
        m_sText = sText;
    }
    //--------------------------------------------------------------------------
    public String getText() {
        return m_sText;
    }
    //--------------------------------------------------------------------------
    public void setEncodedText(String sEncodedText) {
        m_sEncodedText = sEncodedText;
    }
    //--------------------------------------------------------------------------
    public String getEncodedText() {
        return m_sEncodedText;
    }
    //--------------------------------------------------------------------------
    public void setFrom(String sFrom) {
        m_sFrom = sFrom;
    }
    //--------------------------------------------------------------------------
    public String getFrom() {
        return m_sFrom;
    }
    //--------------------------------------------------------------------------
    public void setTo(String sTo) {
        m_sTo = sTo;
    }
    //--------------------------------------------------------------------------
    public String getTo() {
        return m_sTo;
    }
    //--------------------------------------------------------------------------
    public void setDirection(String sDirection) {
        // -1 is given as the fallback, the same as the field's unset value that process passes to
        // VRSms.
        m_iDirection = MyUtils.getInt(sDirection, -1);
    }
    //--------------------------------------------------------------------------
    public int getDirection() {
        return m_iDirection;
    }
    //--------------------------------------------------------------------------
    public void setAttachCnt(String sAttachCnt) {
        m_iAttachCnt = MyUtils.getInt(sAttachCnt, -1);
    }
    //--------------------------------------------------------------------------
    public int getAttachCnt() {
        return m_iAttachCnt;
    }
    //--------------------------------------------------------------------------
    public void setEventFeed(String sEventFeed) {
        m_sEventFeed = sEventFeed;
    }
    //--------------------------------------------------------------------------
    public void setCallerName(String sCallerName) {
    	m_sCallerName = sCallerName;
    }
    //--------------------------------------------------------------------------
    public void setCallerLocation(String sCallerLocation) {m_sCallerLocation = sCallerLocation;}
    //--------------------------------------------------------------------------
    public void setAddrBkId(String sAddrBkId) {
    	// Parses the string and passes it to the int overload. Only a result above 0 leads to
    	// contact creation in process.
    	int iAddrBkId = MyUtils.getInt(sAddrBkId);
    	setAddrBkId(iAddrBkId);
    }
    //--------------------------------------------------------------------------
    public void setAddrBkId(int iAddrBkId) {m_iAddrBkId = iAddrBkId;}
    //--------------------------------------------------------------------------
    public void setFavorite(boolean bFavorite) {m_bFavorite = bFavorite;}
    //--------------------------------------------------------------------------
    public String getEventFeed() {return m_sEventFeed;}
    //--------------------------------------------------------------------------
    public String getCallerName() {return m_sCallerName;}
    //--------------------------------------------------------------------------
    public String getCallerLocation() {return m_sCallerLocation;}
    //--------------------------------------------------------------------------
    
    public long getAddrBkId() {return m_iAddrBkId;}
    //--------------------------------------------------------------------------
    public boolean getFavorite() {return m_bFavorite;}
    //--------------------------------------------------------------------------
    public void setEventType(String sEventType) {m_sEventType = sEventType;}
    //--------------------------------------------------------------------------
    public String getEventType() {return m_sEventType;}
    //--------------------------------------------------------------------------
    public void setEventData(String sEventData) {m_sEventData = sEventData;}
    //--------------------------------------------------------------------------
    public String getEventData() {return m_sEventData;}
    //--------------------------------------------------------------------------
    /**
     * set the expire millis (see EVENT_EXPIRATION_MILLIS)
     * @param lExpireMillis
     */
    public void setExpireMillis(long lExpireMillis) {
        // The value must be an absolute epoch time in ms, because isExpired compares it with
        // System.currentTimeMillis().
        if (MyLog.INFO) {MyLog.i(TAG, "bcaEvt:setExpMill="+lExpireMillis);}
        m_lExpireMillis = lExpireMillis;
        logExpireInfo("setExp");
    }
    //--------------------------------------------------------------------------
    public long getExpireMillis() {
        // Each call also logs how far the deadline is from the current time.
        if (MyLog.INFO) {MyLog.i(TAG, "bcaEvt:getExpMill="+m_lExpireMillis);}
        logExpireInfo("getExp");
        return m_lExpireMillis;
    }
    //--------------------------------------------------------------------------
    public void initEventTime() {
        long lNow = System.currentTimeMillis();
        // Example: at now = 1,000,000 ms the deadline becomes 1,060,000 ms.
        m_lExpireMillis = lNow + EVENT_EXPIRATION_MILLIS;
        logExpireInfo("EXPIRED", lNow);
    }
    //--------------------------------------------------------------------------
    /**
     * @return true if event expired false otherwise
     */
    //--------------------------------------------------------------------------
    public boolean isExpired() {
        boolean bExpired;
        long lNow = System.currentTimeMillis();
        // The comparison is strict, so at exactly the deadline the event is not yet expired. With
        // a deadline of 1,060,000, now = 1,060,000 gives false and now = 1,060,001 gives true.
        if (lNow > m_lExpireMillis) {
            // Too long :: Timeout expired
            logExpireInfo("EXPIRED", lNow);
            bExpired = true;
        }
        else {
            if (MyLog.DEBUG) {MyLog.d(TAG,"NOT_EXPIRED:expire="+m_lExpireMillis+" now="+lNow);}
            
            // Not too long
            logExpireInfo("NOT_EXPIRED", lNow);
            bExpired = false;
        }
        return bExpired;
    }
    //--------------------------------------------------------------------------
    public void logExpireInfo(String sTag) {
        // Uses the current time for callers that have none, then passes it to the two-argument
        // form.
        long lNow = System.currentTimeMillis();
        logExpireInfo(sTag, lNow);
    }
    //--------------------------------------------------------------------------
    public void logExpireInfo(String sTag, long lNow) {
    	// The difference is worked out only when INFO logging is on, so with logging off this
    	// method does nothing.
    	if (MyLog.INFO) {
	        // Example: deadline 1,060,000 and now 1,030,000 give 30,000 ms still remaining. With
	        // now 1,090,000 the else branch logs 30,000 ms since expiry. A difference of exactly 0
	        // takes the else branch.
	        long lDiff = m_lExpireMillis - lNow; // If positive then not expired
	        if (lDiff > 0) {
	            // Not expired
	            String sTimeString = MyUtils.getTimeStringMinSec((int)lDiff);
	            MyLog.i(TAG, MyUtils.STR(sTag)+" diff=["+lDiff+"]: Will expire "+sTimeString+" from now");
	        }
	        else {
	            lDiff = lNow - m_lExpireMillis;
	            String sTimeString = MyUtils.getTimeStringMinSec((int)lDiff);
	            MyLog.i(TAG,MyUtils.STR(sTag)+" diff=["+lDiff+"]: Expired "+sTimeString+" ago");
	        }
    	}
    }
    //--------------------------------------------------------------------------
    /**
     * Parses line and returns true if we handled (and parsed) the line
     * @param sLine
     * @return
     */
    //--------------------------------------------------------------------------
    public boolean parseLine(String sLine) {
        // Returns false for a null line, for a "---" that ends no record, and for a non-empty line
        // with no colon. Any other line returns true, unknown names included. A typical record is
        // an empty line, then "MsgType: Event", "OpType: NewCall", "CallId: ...", then "---".
        boolean bHandled = false;
        
        if (sLine == null) {
            if (MyLog.INFO) {MyLog.i(TAG,"parseLine:line=NULL");}
            return bHandled;
        }
        
        // A blank line clears any record in progress, even one not yet ended, before starting the
        // next.
        if (sLine.length() == 0) {
            // separator line -> new event is beginning
            bHandled = beginEvent();
        }
        else if (sLine.equals("---")) {
            // End of a record (if we had one being parsed)
            bHandled = endEvent();
        }
        // else not a sep line so it's a name / value pair
        else {
            // The limit of 2 keeps colons inside the value. "Text: see you at 5:30" gives the name
            // "Text" and the value "see you at 5:30", and both are trimmed.
            String[] asNameValue = sLine.split(":", 2);
            if (asNameValue != null && asNameValue.length == 2) {
                String sName = asNameValue[0].trim();
                String sValue = asNameValue[1].trim();
                if (MyLog.INFO) {MyLog.i(TAG,"parseLine:name="+sName+" value="+sValue);}

                // Names are matched without regard to case. Only MsgType checks the parse state:
                // outside a record it calls beginEvent, which clears any fields set before it, so
                // MsgType has to come first.
                if (sName.equalsIgnoreCase("MsgType")) {
                    if (!m_bParsing) {
                        // weren't parsing
                        if (MyLog.WARNING) {MyLog.w(TAG,"parseLine:Got MsgType but we weren't parsing");}
                        beginEvent();
                    }
                    setMsgType(sValue);
                    bHandled = true;
                }
                else if (sName.equalsIgnoreCase("OpType")) {
                    setOpType(sValue);
                    bHandled = true;
                }
                else if (sName.equalsIgnoreCase("OptType")) {
                    setOpType(sValue);
                    bHandled = true;
                }
                else if (sName.equalsIgnoreCase("Key")) {
                    setKey(sValue);
                    bHandled = true;
                }
                // sms stuff
                else if (sName.equalsIgnoreCase("ESeq")) {
                    setESeq(sValue);
                    bHandled = true;
                }
                else if (sName.equalsIgnoreCase("Dnis")) {
                    setDnis(sValue);
                    bHandled = true;
                }
                else if (sName.equalsIgnoreCase("Ani")) {
                    setAni(sValue);
                    bHandled = true;
                }
                // end sms stuff
                
                else if (sName.equalsIgnoreCase("Key")) {
                    setKey(sValue);
                    bHandled = true;
                }
                else if (sName.equalsIgnoreCase("CallId")) {
                    setCallId(sValue);
                    bHandled = true;
                }
                else if (sName.equalsIgnoreCase("Starttime")) {
                    setStartTime(sValue);
                    bHandled = true;
                }
                // sms stuff
                else if (sName.equalsIgnoreCase("ID")) {
                    setId(sValue);
                    bHandled = true;
                }
                else if (sName.equalsIgnoreCase("Text")) {
                    setText(sValue);
                    bHandled = true;
                }
                else if (sName.equalsIgnoreCase("eText")) {
                    setEncodedText(sValue);
                    bHandled = true;
                }
                else if (sName.equalsIgnoreCase("From")) {
                    setFrom(sValue);
                    bHandled = true;
                }
                else if (sName.equalsIgnoreCase("To")) {
                    setTo(sValue);
                    bHandled = true;
                }
                else if (sName.equalsIgnoreCase("Dir")) {
                    setDirection(sValue);
                    bHandled = true;
                }
                else if (sName.equalsIgnoreCase("Attach")) {
                    setAttachCnt(sValue);
                    bHandled = true;
                }
                else if (sName.equalsIgnoreCase("abid")) {
                    setAddrBkId(sValue);
                    bHandled = true;
                }
                else if (sName.equalsIgnoreCase("now")) {
                    setNowEpoch(sValue);
                    bHandled = true;
                }
                // end sms stuff
                
                else if (sName.equalsIgnoreCase("EventType")) {
                    setEventType(sValue);
                    bHandled = true;
                }
                else if (sName.equalsIgnoreCase("EventData")) {
                    setEventData(sValue);
                    bHandled = true;
                }
                
                // ---------------- naming conflicts ------------------------------
                else if (sName.equalsIgnoreCase("ESeq")) {
                    // Unreachable: ESeq is already matched above
                    bHandled = true;
                }
                else {
                    // Unknown names are logged but still reported as handled, so the method
                    // returns true for them.
                    if (MyLog.INFO) {MyLog.i(TAG,"Ignoring line="+sLine);}
                    bHandled = true;
                }
            }
            else if (MyLog.WARNING) {MyLog.w(TAG, "Err couldn't parse line="+sLine);}
            // Doesn't look in anyway like a name-value pair
            // do something with the line? ignore for now
        }
        return bHandled;
    } // parseLine
    //--------------------------------------------------------------------------
    private boolean beginEvent() {
        if (MyLog.INFO) {MyLog.i(TAG, "beginEvent");}
        // Clearing here means each record starts from defaults. Only endEvent can then set the
        // complete flag.
        clear();
        m_bParsing = true;
        m_bIsComplete = false;
        return true;
    } // beginEvent
    //--------------------------------------------------------------------------
    /**
     * signifies end of received event
     * @return true means end; false for error;
     */
    //--------------------------------------------------------------------------
    private boolean endEvent() {
        boolean bEnded = false;
        if (MyLog.INFO) {MyLog.i(TAG, "endEvent");}
        // A "---" outside a record discards whatever fields were set and returns false. A second
        // "---" right after a completed record therefore wipes that completed event.
        if (!m_bParsing) {
            // Unexpected
            if (MyLog.WARNING) {MyLog.w(TAG, "endEvent:Got event sep but we werren't parsing");}
            clear();
        }
        else {
            // set this sucker as complete
            m_bIsComplete = true;
            m_bParsing = false; // no more parsing to do
            bEnded = true;
        }
        return bEnded;
    } // endEvent
    //--------------------------------------------------------------------------
    public boolean isComplete() {
        // Logs a summary of the key fields only when the event is complete and INFO logging is on.
        if (m_bIsComplete) {
            if (MyLog.INFO) {
                MyLog.i(TAG, "isComplete:true  msgType="+MyUtils.STR(m_sMsgType)+
                             " opType="+MyUtils.STR(m_sOpType)+ 
                             " evtType="+MyUtils.STR(m_sEventType)+
                             " callId="+MyUtils.STR(m_sCallId14)+
                             " keyId="+MyUtils.STR(m_sKeyId14)+ 
                             " ani="+MyUtils.STR(m_sAni)+
                             " To="+MyUtils.STR(m_sTo)+
                             " From="+MyUtils.STR(m_sFrom)+
                             " dir="+m_iDirection+
                             " Ext="+MyUtils.STR(m_sEventData));
            }
        }
        return m_bIsComplete;
    } // isComplete
    //--------------------------------------------------------------------------
    /**
     * Return true if its an event, and new call (NewCall or AugNewCall)
     * @return
     */
    //--------------------------------------------------------------------------
    public boolean isNewCall() {
        boolean bIsNew = true;
        if (MyLog.DEBUG) {MyLog.d(TAG, "isNewCall(Event,NewCall) msgType="+MyUtils.STR(m_sMsgType)+" opType="+MyUtils.STR(m_sOpType));}
        // True only when msgType is "Event" and opType is "NewCall" or "AugNewCall", all compared
        // without regard to case. The notEmpty checks stop equalsIgnoreCase from being called on
        // null. Example: "event"/"augnewcall" gives true, and "Event"/"Status" gives false.
        if (    (!MyUtils.notEmpty(m_sMsgType) || 
                 !m_sMsgType.equalsIgnoreCase("Event") ||
                 !MyUtils.notEmpty(m_sOpType) || 
                 !m_sOpType.equalsIgnoreCase("NewCall")) &&
                (!MyUtils.notEmpty(m_sMsgType) || 
                 !m_sMsgType.equalsIgnoreCase("Event") ||
                 !MyUtils.notEmpty(m_sOpType) || 
                 !m_sOpType.equalsIgnoreCase("AugNewCall"))) {
            bIsNew = false;
        }
        return bIsNew;
    }
    //--------------------------------------------------------------------------
    /**
     * Return true if its an event, status, 102 and is effectively an extension
     * @return
     */
    //--------------------------------------------------------------------------
    public boolean isExtension() {
    	if (MyLog.DEBUG) {
	        MyLog.d(TAG, "isExtension(Event,Status,102)"+
	                " msgType="+MyUtils.STR(m_sMsgType)+
	                " opType="+MyUtils.STR(m_sOpType)+
	                " evtType="+MyUtils.STR(m_sEventType)
	                );
    	}

    	// Msg and op types are compared without regard to case, but the event type must be exactly
    	// "102". parseLine has already trimmed the value, so "EventType: 102" matches.
    	boolean bIsExt = 
    	    MyUtils.notEmpty(m_sMsgType) && 
    	    m_sMsgType.equalsIgnoreCase("Event") &&
    	    MyUtils.notEmpty(m_sOpType) && 
    	    m_sOpType.equalsIgnoreCase("Status") && 
    	    MyUtils.notEmpty(m_sEventType) &&    	    
    	    m_sEventType.equals("102");
    	
        return bIsExt;
    }
    //--------------------------------------------------------------------------
    /**
     * Return true if its an event, and is a new sms
     * @return
     */
    //--------------------------------------------------------------------------
    public boolean isNewSms() {
        if (MyLog.DEBUG) {
            MyLog.d(TAG, "isNewSms(Event,SMS) msgType="+MyUtils.STR(m_sMsgType)+" opType="+MyUtils.STR(m_sOpType));
        }

        // Only the message and op types are checked. SMS id and service number are checked later,
        // in process.
        boolean bIsNew = 
            MyUtils.notEmpty(m_sMsgType) && 
            m_sMsgType.equalsIgnoreCase("Event") &&
            MyUtils.notEmpty(m_sOpType) && 
            m_sOpType.equalsIgnoreCase("SMS");
        
        return bIsNew;
    } // isNewSms
    //--------------------------------------------------------------------------
    public boolean process(Context context, BCMDB bcmDb) 
    {
        // The branches are tested in order (new call, extension, SMS) and the first match wins.
        // The result is true only when the new-call branch created a call, or the extension
        // branch's updateCallExtension returned true. The SMS branch and unmatched events always
        // return false.
        if (MyLog.INFO) {MyLog.i(TAG, "procEvent");}
        
        boolean bAddExtToTable = false;

        getMsgType();
        getOpType();
        getEventType();
        
        if (isNewCall()) {
            if (MyLog.INFO) {MyLog.i(TAG, "procEvent:isNewCall");}

            // Make sure the customer is in the address book
            String  sPhone = getAni();
            // The caller's ANI is added to the address book before any database work.
            BCAUtils.addCustomerToAddressBook(context, sPhone);
            
        	long lStartTimeEpoch = getStartTime();
            
        	// Open the DB
        	bcmDb.open();
        	
        	// The activity takes the start time in seconds, the call id as its AID, the ANI as
        	// TNUM and the type "callin". The extension branch builds the same fields when it has
        	// to create the call.
        	VRActivity vrAct = new VRActivity();
        	vrAct.setStart(lStartTimeEpoch);
        	
        	// The activity id is the call id
        	String sId = getCallId();
        	vrAct.setAID(sId);
        	getDnis();
        	vrAct.setTNUM(sPhone);
        	vrAct.setType("callin");
        	
            if (MyLog.INFO) {MyLog.i(TAG, "procEvt:NewCall callId="+MyUtils.STR(sId)+" ani="+MyUtils.STR(getAni())+" dnis="+MyUtils.STR(getDnis()));}

            // Only create the call if we haven't already created it
            // Otherwise this will kill our state
            int iState = 3;
            boolean bHasCall = bcmDb.hasCall(sId);
            if (MyLog.WARNING) {
                MyLog.w(TAG, "procEvt:NewCall callId="+MyUtils.STR(sId)+" ani="+MyUtils.STR(getAni())+" dnis="+MyUtils.STR(getDnis())+" hasCall="+bHasCall);
            }
            
            boolean bResult = false;
            if (!bHasCall) {
                bResult = bcmDb.createCall(vrAct, iState);
                if (!bResult) {
                	if (MyLog.WARNING) { MyLog.w(TAG, "procEvt:NewCall failed to create callId="+MyUtils.STR(sId)+" ani="+MyUtils.STR(getAni())+" dnis="+MyUtils.STR(getDnis())+" hasCall="+bHasCall); }
                }
            }
            // True only when this event inserted the call. A NewCall for an id that already exists
            // leaves it false.
            bAddExtToTable = bResult;

            // Add the customer to the db if we haven't already
            if (m_iAddrBkId > 0) {
                int iType = 1;
                if (MyLog.INFO) {MyLog.i(TAG, "procEvent:newCall, let's make sure we already have the customer");}
                
                boolean bHasCustomer = bcmDb.hasContact(m_iAddrBkId, iType);
                if (!bHasCustomer) {
                    VRCustomer vrCustomer = new VRCustomer();
                    vrCustomer.setAbId(m_iAddrBkId);
                    vrCustomer.addMobile(sPhone);
                    // The cleaned number decides whether the contact is written. When cleaning
                    // leaves nothing, no contact is created.
                    sPhone = MyUtils.cleanPhoneNumber(sPhone);
								
                    // Create this customer only if they have valid phone info
                    if (MyUtils.notEmpty(sPhone)) {
                        bcmDb.createContact(vrCustomer, iType);
                    }
                    else {
                        if (MyLog.INFO) { MyLog.i(TAG, "procEvent:newCall, couldn't create customer num="+MyUtils.STR(sPhone)); }
                    }
                }
            } else {
                if (MyLog.INFO) {MyLog.i(TAG, "procEvent:newCall, but we don't have an addrbkid");}
            }
        }            
        else if (isExtension()) {
            if (MyLog.INFO) {MyLog.i(TAG, "procEvent:isExtension");}
            // When no CallId was received, the key id is used instead. Both are at most 14
            // characters, so either matches ids stored by the new-call branch.
            String sCallId = getCallId();
            if (MyUtils.isEmpty(sCallId)) {
            	sCallId = getKeyId();
            	if (MyLog.DEBUG) {MyLog.d(TAG, "procEvt:missing callId so using KeyId="+MyUtils.STR(sCallId));}
            }
            
            String sDnis = getDnis();
            String sAni = getAni();
            
        	// With neither a call id nor a key id nothing is written, and process returns false.
        	if (MyUtils.notEmpty(sCallId)) {
        		String sExtension = getEventData();
        		
                if (MyLog.WARNING) { 
                    AndroidUtils.showWarningMsg(context, "NewExt:"+MyUtils.STR(sCallId)+":"+MyUtils.STR(sExtension), 0);                    
                }
        		bcmDb.open();
        		
        		// If the call hasn't come through yet, add it now so the
        		// extension has a call to attach to
        		boolean bHasCall = bcmDb.hasCall(sCallId);
        		if (MyLog.WARNING) {MyLog.w(TAG, "procEvt:isExt:hasCall="+bHasCall+" callId="+MyUtils.STR(sCallId)+" ext="+MyUtils.STR(getEventData())+" dnis="+MyUtils.STR(sDnis)+" ani="+MyUtils.STR(sAni));}
        		// When a status event arrives before its NewCall, a call is created with the same
        		// fields and state 3. A later NewCall for that id then finds it through hasCall
        		// and does not create it again.
        		if (!bHasCall) {
        	    	long lStartTimeEpoch = getStartTime();
        			VRActivity vrAct = new VRActivity();
        			vrAct.setStart(lStartTimeEpoch);
        			vrAct.setAID(sCallId);
        			vrAct.setTNUM(sAni);
        			vrAct.setType("callin");
        			
        			int iState = 3;
        			boolean bCreated = bcmDb.createCall(vrAct, iState);
        			if (MyLog.INFO) {MyLog.i(TAG, "procEvt:NewCall callId="+MyUtils.STR(sCallId)+" ani="+MyUtils.STR(getAni())+" dnis="+MyUtils.STR(getDnis())+" created = "+bCreated);}

        			if (bCreated) {
	        			// We'll need to tickle the UI to let them know to update
	        			Intent newCallIntent = new Intent("com.norrolor.android.bca.intent.NEW_CALL");
	        			// Only this branch sends the NEW_CALL broadcast. The new-call branch
	        			// creates calls without one.
	        			context.sendBroadcast(newCallIntent);
        			}
        			else if (MyLog.WARNING) {
        				MyLog.w(TAG, "procEvt:isExt:failed to create call ... maybe it exists now? hasCall="+bHasCall+" callId="+MyUtils.STR(sCallId)+" ext="+MyUtils.STR(getEventData())+" dnis="+MyUtils.STR(sDnis)+" ani="+MyUtils.STR(sAni));
        			}
        		}
        		// The extension update runs even if createCall just failed, and its result becomes
        		// the return value of process.
        		bAddExtToTable = bcmDb.updateCallExtension(sCallId, sExtension);
            }
            else {
                if (MyLog.WARNING) {MyLog.w(TAG, "procEvt:isExtension:missing callId ani="+MyUtils.STR(getAni())+" dnis="+MyUtils.STR(getDnis()));}

            	// weird, we didn't have a callId
            }
        }
        // sms processing
        else if (isNewSms()) {
            VRSms vrSms = new VRSms();
            
            // The service number from preferences. It is compared with From and To to decide the
            // direction and the other party.
            String sAANum = BCAPreference.getAANUM(context);
            vrSms.setDirection(m_iDirection);
            
            String sId = getId();
            vrSms.setId(sId);
            String sText;
            String sTextEnc = this.getEncodedText();
            // eText takes priority over Text. URLDecoder.decode turns "%XX" escapes into
            // characters and "+" into a space, so "hi%20there+you" becomes "hi there you".
            if(MyUtils.notEmpty(sTextEnc)) {
            	sText = URLDecoder.decode(sTextEnc);
            }else {
            	sText = this.getText();
            }
            vrSms.setTxt(sText);
            
            String sFrom = this.getFrom();
            String sTo = this.getTo();

            if (MyLog.WARNING) {
                AndroidUtils.showWarningMsg(context, "NewSms:"+MyUtils.STR(sId), 0);                    
            }

            // These checks come after the text is built but before any database write. An SMS with
            // no id or no service number is dropped, and process returns false.
            if (MyUtils.isEmpty(sId)) {
                if (MyLog.INFO) {MyLog.i(TAG, "procEvt:newsms:Invalid smsId="+MyUtils.STR(sId));}
                return false;
            }

            if (MyUtils.isEmpty(sAANum)) {
                if (MyLog.INFO) {MyLog.i(TAG, "procEvt:newsms:missing svc num");}
            	return false;
            }

            String sThreadId = null;
            int iDirection = -1;
            if (MyLog.INFO) {MyLog.i(TAG, "procEvt:newsms:From:"+MyUtils.STR(sFrom)+
          		  " To:"+MyUtils.STR(sTo)+
          		  " svcNum:"+MyUtils.STR(sAANum));}
        
        	if(MyLog.ERROR_LOCAL){
        		MyLog.le(TAG, "procEvt:newsms:VALIDATE newSMS is working");
        	}
        
            // The match is exact String equality, so a number written differently from the stored
            // service number is treated as the other party.
            if (MyUtils.notEmpty(sFrom)) {
                if (sAANum.equals(sFrom)) {
                    // Me
                    iDirection = 1; // outgoing
                }
                else  {
                    sThreadId = sFrom;
                }
            } 

            // To is checked after From. When both differ from the service number, the thread id
            // ends up as To. Example: with service "5551000", From "5551000" and To "5552000" give
            // direction 1 with thread "5552000". From "5552000" and To "5551000" give direction 0
            // with the same thread.
            if (MyUtils.notEmpty(sTo)) {
                if (sAANum.equals(sTo)) {
                    // Me
                    iDirection = 0; // incoming 
                }
                else {
                    sThreadId = sTo;
                }
            }

            // set the date
            long lNow = getNow();
            // The date is in seconds from the "now" line, and it is 0 when that line was missing.
            vrSms.setDateEpoch(lNow);
            
            // either way (to or from) the other guy is the threadId while we are me
            if (MyUtils.notEmpty(sThreadId)) {
                vrSms.setThreadId(sThreadId);
            }

            // This replaces the direction taken from the Dir field. It stays -1 when neither From
            // nor To equals the service number.
            vrSms.setDirection(iDirection);
            
            // The thread id can be null here when neither From nor To names another party.
            String sLocationForThread = BcmSyncUtils.getLocationForSMS(sId, sThreadId, context);

    		int iNumAtts = getAttachCnt();
    		// With attachments, the SMS is marked PARTIAL before processSms stores it. The
    		// single-SMS fetch is started only after processSms has run.
    		if (iNumAtts > 0) {
    			// We will get the attachment, so indicate we're not completely done "syncing" this sms
    			vrSms.setSyncState(SyncConstants.SyncState.PARTIAL);
    		}
    		
            BcmSyncUtils.processSms(context, bcmDb, vrSms, sLocationForThread);
    		if (iNumAtts > 0) {
    			// The fetch task gets the thread id and the SMS id, and execute is called with a
    			// null Void array.
    			BcmSyncUtils.FetchSingleSMSTask smtask = new BcmSyncUtils.FetchSingleSMSTask(context, sThreadId, sId);
    			if (smtask != null) {
    				// Do this in the background
    				smtask.execute((Void[])null);
    			}
    		}
    		
            // If the customer is not already in the db and we have a customer
            // then add the customer
            if (m_iAddrBkId > 0) {
                if (MyLog.INFO) {MyLog.i(TAG, "procEvent:newSms:let's make sure we already have the customer");}
                int iType = 1;
                boolean bHasCustomer = bcmDb.hasContact(m_iAddrBkId, iType);
                if (!bHasCustomer) {
                    VRCustomer vrCustomer = new VRCustomer();
                    vrCustomer.setAbId(m_iAddrBkId);
                    
                    String sNumber = vrSms.getThreadId(); // the other number
                    sNumber = MyUtils.cleanPhoneNumber(sNumber);
                    
                    // Create this customer only if they have valid phone info
                    if (MyUtils.notEmpty(sNumber)) {
                        vrCustomer.addMobile(sNumber);
                        bcmDb.createContact(vrCustomer, iType);
                    }
                    else {
                        if (MyLog.INFO) { MyLog.i(TAG, "procEvent:newSms:couldn't create customer num="+MyUtils.STR(sNumber)); }
                    }
                }
            }
            else {
                if (MyLog.INFO) {MyLog.i(TAG, "procEvent:newsms:no addrbkid");}
            }            
            // The broadcast is sent with the SMS sync element's name as the caller after each SMS
            // that passes the id and service-number checks.
            String msgCaller = SyncConstants.SyncElement.SMS.toString();
            BcmSyncUtils.Broadcast(context, false, msgCaller);
        }
        // end processing sms

    	return bAddExtToTable;
    } // process

} // BCAEvent
//------------------------------------------------------------------------------
