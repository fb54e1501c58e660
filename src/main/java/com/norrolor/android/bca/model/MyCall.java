/*
 * Holds one call-log row, optionally joined with address-book data, loaded from SQLite cursors.
 * The four static fetchers each run one query through Calls, turn its first row into an object
 * with get (joined layout) or getFromCallQuery (plain calls layout), and then close the cursor.
 * They return null when the query gives no cursor, the cursor has no rows, or the mapping throws
 * before an object is created. The setters are what the mappers use to fill the fields.
 * setExtension keeps both the raw comma list and its parsed integers. isExpired compares the start
 * time with the current clock.
 */
package com.norrolor.android.bca.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrolor.android.bca.persistance.Calls;
import com.norrolor.android.bca.util.DBUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

public class MyCall
{
    private final static String TAG = "MyCall";

    // call data
    private String m_sCallId = null;
    private String m_sNumber = null;
    /**
     * -1 until a row sets it; isExpired treats it as seconds since the epoch.
     */
    private int    m_iStartEpoch = -1;
    private int    m_iDuration = -1;
    private String m_sCallType = null;
    private String m_sCallResult = null;
    /**
     * Parsed form of m_sExtension, filled only by setExtension; stays null while no non-empty
     * extension string has been set.
     */
    private int[]  m_aiExtension = null;
    private String m_sExtension = null;
    private String m_sMsgId = null;
    private String m_sAudioUrl = null;
    private String m_sLocation = null;
    /**
     * Defaults to 0, unlike the other numeric fields, which start at -1.
     */
    private int    m_iState = 0;
    private int    m_iNoteId = -1;
    private int    m_iColor = -1;
    private String m_sText = null;

    // addrbk data
    private int    m_iAddrBkId = -1;
    /**
     * Address-book names start as empty strings rather than null, but cursor mapping overwrites
     * them with whatever DBUtils returns for the column.
     */
    private String m_sDisplayName = "";
    private String m_sFirstName = "";
    private String m_sLastName = "";
    private boolean m_bFavorite = false;

    // >= this many secs --> new call log item
    private int MIN_TIME_DELTA_SECS_FOR_NEW_CALL = 60;

    public MyCall() {}

    /**
     * Uses the joined query, so the result also carries note and address-book fields. Only the
     * first row of the cursor is read. The cursor is closed here because get does not close it,
     * and a failure while closing is only logged.
     */
    public static MyCall fetchByCallId(SQLiteDatabase db, String sCallId) {
        MyCall myCall = null;
        Cursor cMyCall = Calls.fetchJoinedByCallId(db, sCallId);
        // check for null
        if (cMyCall == null) {
            if (MyLog.WARNING) MyLog.w(TAG, "fetch:callId=" + sCallId + " Cursor null");
        }
        else {
            if (MyLog.DEBUG) MyLog.d(TAG, "fetch:callId=" + sCallId);
            // convert to MyCall object
            myCall = MyCall.get(cMyCall);
             // tidy up
            if (cMyCall != null) {
                try { cMyCall.close(); }
                catch (Exception e) {
                    if (MyLog.ERROR) MyLog.e(TAG, "exception closing cursor: " + e.toString());
                }
            }
        }
        return myCall;
    }

    /**
     * The plain calls query has a different column layout from the joined one, so this must map
     * with getFromCallQuery; passing its cursor to get would put values into the wrong fields.
     */
    public static MyCall fetchByCallId_NoJoin(SQLiteDatabase db, String sCallId) {
        MyCall myCall = null;
        Cursor cMyCall = Calls.fetchByCallId(db, sCallId);
        // check for null
        if (cMyCall == null) {
            if (MyLog.WARNING) MyLog.w(TAG, "fetch:callIdNOJOIN=" + sCallId + " Cursor null");
        }
        else {
            if (MyLog.DEBUG) MyLog.d(TAG, "fetch:callIdNOJOIN=" + sCallId);
            // convert to MyCall object
            myCall = MyCall.getFromCallQuery(cMyCall);
             // tidy up
            if (cMyCall != null) {
                try { cMyCall.close(); }
                catch (Exception e) {
                    if (MyLog.ERROR) MyLog.e(TAG, "exception closing cursor: " + e.toString());
                }
            }
        }
        return myCall;
    }

    /**
     * Same flow as fetchByCallId, with a number lookup. If the query returns several rows, only
     * the first becomes the result.
     */
    public static MyCall fetchByNumber(SQLiteDatabase db, String sNumber) {
        MyCall myCall = null;
        Cursor cMyCall = Calls.fetchJoinedByNumber(db, sNumber, true);
        // check for null
        if (cMyCall == null) {
            if (MyLog.WARNING)
                MyLog.w(TAG, "fetch:num=" + MyUtils.STR(sNumber) + " Cursor null");
        }
        else {
            if (MyLog.DEBUG)
                MyLog.d(TAG, "fetch:num=" + MyUtils.STR(sNumber));
            // convert to MyCall object
            myCall = MyCall.get(cMyCall);
             // tidy up
            if (cMyCall != null) {
                try { cMyCall.close(); }
                catch (Exception e) {
                    if (MyLog.ERROR) MyLog.e(TAG, "exception closing cursor: " +
                        e.toString());
                }
            }
        }
        return myCall;
    }

    /**
     * Same flow as fetchByNumber, but the rows come from the query that restricts matches to calls
     * with a location. The first row is mapped through the joined layout.
     */
    public static MyCall fetchByNumberHasLocation(SQLiteDatabase db, String sNumber) {
        MyCall myCall = null;
        Cursor cMyCall = Calls.fetchJoinedByNumberHasLocation(db, sNumber);
        // check for null
        if (cMyCall == null) {
            if (MyLog.WARNING)
                MyLog.w(TAG, "fetch:num=" + MyUtils.STR(sNumber) + " Cursor null");
        }
        else {
            if (MyLog.DEBUG)
                MyLog.d(TAG, "fetch:num=" + MyUtils.STR(sNumber));
            // convert to MyCall object
            myCall = MyCall.get(cMyCall);
             // tidy up
            if (cMyCall != null) {
                try { cMyCall.close(); }
                catch (Exception e) {
                    if (MyLog.ERROR) MyLog.e(TAG, "exception closing cursor: " + e.toString());
                }
            }
        }
        return myCall;
    }

    /**
     * Maps the first row by fixed column positions 1 to 19, skipping column 0, so the order must
     * match the joined query exactly. The object is created before the setters run, so an
     * exception part way through returns a partly filled object instead of null. The cursor is not
     * closed here; the caller owns it.
     */
    public static MyCall get(Cursor cMyCall) {
        MyCall myCall = null;
        if (cMyCall == null) {
            if (MyLog.WARNING) MyLog.w(TAG, "get:invalid cursor");
        }
        else {
            try {
                // move to first
                if (cMyCall.moveToFirst()) {
                    // pick up all columns
                    myCall = new MyCall();
                    myCall.setCallId(DBUtils.getString(cMyCall, 1));
                    myCall.setNumber(DBUtils.getString(cMyCall, 2));
                    myCall.setStartEpoch(DBUtils.getInt(cMyCall, 3));
                    myCall.setDuration(DBUtils.getInt(cMyCall, 4));
                    myCall.setCallType(DBUtils.getString(cMyCall, 5));
                    myCall.setCallResult(DBUtils.getString(cMyCall, 6));
                    myCall.setExtension(DBUtils.getString(cMyCall, 7));
                    myCall.setMsgId(DBUtils.getString(cMyCall, 8));
                    myCall.setAudioUrl(DBUtils.getString(cMyCall, 9));
                    myCall.setLocation(DBUtils.getString(cMyCall, 10));
                    myCall.setState(DBUtils.getInt(cMyCall, 11));
                    myCall.setNoteId(DBUtils.getInt(cMyCall, 12));
                    myCall.setColor(DBUtils.getInt(cMyCall, 13));
                    myCall.setText(DBUtils.getString(cMyCall, 14));
                    myCall.setAddrBkId(DBUtils.getInt(cMyCall, 15));
                    myCall.setDisplayName(DBUtils.getString(cMyCall, 16));
                    myCall.setFirstName(DBUtils.getString(cMyCall, 17));
                    myCall.setLastName(DBUtils.getString(cMyCall, 18));
                    myCall.setFavorite(DBUtils.getBoolean(cMyCall, 19));
                    if (MyLog.DEBUG)
                        MyLog.d(TAG, "get: callId=" + myCall.getCallId() + " num=" + myCall.getNumber());
                }
            }
            catch(Exception e) {
                if (MyLog.WARNING)
                    MyLog.w(TAG, "fetchVRActivity:failed e=" + e);
            }
        }
        return myCall;
    }

    /**
     * The plain calls layout is read at the positions shown, skipping 3 and 5 and reading 12 to 16
     * out of order. Color, text, first and last name and favorite are not read, so they keep their
     * defaults of -1, null, "", "" and false.
     */
    public static MyCall getFromCallQuery(Cursor cMyCall) {
        MyCall myCall = null;
        if (cMyCall == null) {
            if (MyLog.WARNING) MyLog.w(TAG, "get:invalid cursor");
        }
        else {
            try {
                // move to first
                if (cMyCall.moveToFirst()) {
                    // pick up the columns of the plain calls query
                    myCall = new MyCall();
                    myCall.setCallId(DBUtils.getString(cMyCall, 1));
                    myCall.setNumber(DBUtils.getString(cMyCall, 2));
                    myCall.setStartEpoch(DBUtils.getInt(cMyCall, 4));
                    myCall.setDuration(DBUtils.getInt(cMyCall, 6));
                    myCall.setCallType(DBUtils.getString(cMyCall, 7));
                    myCall.setCallResult(DBUtils.getString(cMyCall, 8));
                    myCall.setExtension(DBUtils.getString(cMyCall, 9));
                    myCall.setMsgId(DBUtils.getString(cMyCall, 10));
                    myCall.setAudioUrl(DBUtils.getString(cMyCall, 11));
                    myCall.setLocation(DBUtils.getString(cMyCall, 14));
                    myCall.setState(DBUtils.getInt(cMyCall, 16));
                    myCall.setNoteId(DBUtils.getInt(cMyCall, 15));
                    myCall.setAddrBkId(DBUtils.getInt(cMyCall, 12));
                    myCall.setDisplayName(DBUtils.getString(cMyCall, 13));
                    if (MyLog.DEBUG)
                        MyLog.d(TAG, "get: callId=" + myCall.getCallId() + " num=" + myCall.getNumber());
                }
            }
            catch(Exception e) {
                if (MyLog.WARNING)
                    MyLog.w(TAG, "fetchVRActivity:failed e=" + e);
            }
        }
        return myCall;
    }

    // SETTERS

    public void setCallId(String sCallId) {
        m_sCallId = sCallId;
    }

    public void setNumber(String sNumber) {
        m_sNumber = sNumber;
    }

    public void setStartEpoch(int iStartEpoch) {
        m_iStartEpoch = iStartEpoch;
    }

    public void setDuration(int iDuration) {
        m_iDuration = iDuration;
    }

    public void setCallType(String sCallType) {
        m_sCallType = sCallType;
    }

    public void setCallResult(String sCallResult) {
        m_sCallResult = sCallResult;
    }

    public void setExtension(String sExtension) {
        // An empty input leaves both the raw string and the parsed array as they were, so an
        // earlier value survives. For example, "12,34" gives m_aiExtension [12, 34] and
        // m_sExtension "12,34". Each piece goes through MyUtils.getLong and is then narrowed to
        // int.
        if (!MyUtils.isEmpty(sExtension)) {
            String[] asExt = sExtension.split(",");
            if (asExt != null) {
                m_aiExtension = new int[asExt.length];
                for (int i=0; i<asExt.length; i++) {
                    m_aiExtension[i] = (int) MyUtils.getLong(asExt[i]);
                }
            }
            m_sExtension = sExtension;
        }
    }

    public void setMsgId(String sMsgId) {
        m_sMsgId = sMsgId;
    }

    public void setAudioUrl(String sAudioUrl) {
        m_sAudioUrl = sAudioUrl;
    }

    public void setLocation(String sLocation) {
        m_sLocation = sLocation;
    }

    public void setState(int iState) {
        m_iState = iState;
    }

    public void setNoteId(int iNoteId) {
        m_iNoteId = iNoteId;
    }

    public void setColor(int iColor) {
        m_iColor = iColor;
    }

    public void setText(String sText) {
        m_sText = sText;
    }

    public void setAddrBkId(int iAddrBkId) {
        m_iAddrBkId = iAddrBkId;
    }

    public void setDisplayName(String sDisplayName) {
        m_sDisplayName = sDisplayName;
    }

    public void setFirstName(String sFirstName) {
        m_sFirstName = sFirstName;
    }

    public void setLastName(String sLastName) {
        m_sLastName = sLastName;
    }

    public void setFavorite(boolean bFavorite) {
        m_bFavorite = bFavorite;
    }

    //////////////////////////////////////////////////////////////

    // GETTERS

    public String getCallId() {
        return m_sCallId;
    }

    public String getNumber() {
        return m_sNumber;
    }

    public int getStartEpoch() {
        return m_iStartEpoch;
    }

    public int getDuration() {
        return m_iDuration;
    }

    public String getCallType() {
        return m_sCallType;
    }

    public String getCallResult() {
        return m_sCallResult;
    }

    public String getStringExtension() {
        return m_sExtension;
    }

    /**
     * Returns the internal array itself, so a caller that changes its elements changes this
     * object.
     */
    public int[] getExtension() {
        return m_aiExtension;
    }

    public String getMsgId() {
        return m_sMsgId;
    }

    public String getAudioUrl() {
        return m_sAudioUrl;
    }

    public String getLocation() {
        return m_sLocation;
    }

    public int getState() {
        return m_iState;
    }

    public int getNoteId() {
        return m_iNoteId;
    }

    public int getColor() {
        return m_iColor;
    }

    public String getText() {
        return m_sText;
    }

    public int getAddrBkId() {
        return m_iAddrBkId;
    }

    public String getDisplayName() {
        return m_sDisplayName;
    }

    public String getFirstName() {
        return m_sFirstName;
    }

    public String getLastName() {
        return m_sLastName;
    }

    public boolean getFavorite() {
        return m_bFavorite;
    }

    // "first last" when both are set, otherwise the display name
    public String getRelevantName() {
        // With first "Ann" and last "Lee" the result is "Ann Lee". With only "Ann" set, the
        // display name is used, and an empty display name gives "" rather than null.
        return (!MyUtils.isEmpty(m_sFirstName) && !MyUtils.isEmpty(m_sLastName)) ?
            (!MyUtils.isEmpty(m_sFirstName) ? m_sFirstName : "") +
            (!MyUtils.isEmpty(m_sLastName) ? " " + m_sLastName : "") :
            (!MyUtils.isEmpty(m_sDisplayName) ? m_sDisplayName : "");
    }

    /**
     * A call counts as expired once at least MIN_TIME_DELTA_SECS_FOR_NEW_CALL seconds have passed
     * since its start. For example, a start of 1000 and a now of 1060 gives a difference of 60, so
     * the result is true. An unset start of -1 always gives true, and a start in the future gives
     * a negative difference and false.
     */
    public boolean isExpired() {
        long lStartTimeEpoch = getStartEpoch();
        // Milliseconds are divided by 1000 to put now into the same seconds unit as the stored
        // start epoch. The int start is widened to long, so the subtraction cannot overflow.
        long lNowEpoch = System.currentTimeMillis() / 1000;
        long lDiff = lNowEpoch - lStartTimeEpoch;
        return (lDiff >= MIN_TIME_DELTA_SECS_FOR_NEW_CALL);
    }

}
