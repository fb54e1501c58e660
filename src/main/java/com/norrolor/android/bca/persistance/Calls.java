/*
 * Stores call records in the SQLite calls table and answers queries that join it with the notes,
 * numbers, contacts, activity and sms tables. Setup runs createTable before createTriggers; the
 * two triggers copy each inserted call into activity and remove it again on delete. Writers build
 * rows from a VRActivity through insertOrThrow or replaceOrThrow, and state updates by callId
 * raise syncParams to 3 so fetchModifiedMessages can collect them until resetSyncParam clears the
 * flag by msgId. Fetch methods hand back open cursors that the caller must close. Most methods log
 * SQL errors rather than throw, returning null, false, -1 or an empty result when the database is
 * missing, closed or the statement fails.
 */
package com.norrolor.android.bca.persistance;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.norrolor.android.bca.util.DBUtils;
import com.norrolor.api.vr.VRActivity;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * All members are static. DATABASE_CREATE declares UNIQUE(callId), so the table holds at most one
 * row per callId; createCall's duplicate check and replaceCall's REPLACE both depend on that
 * constraint.
 */
public class Calls implements BaseColumns, CallsColumns {
	private static final String TAG = "Calls";

	public static final String DATABASE_TABLE = "calls";
	/**
	 * Same text as SORT_BY_DATE; startEpoch holds seconds, so descending order puts the newest
	 * call first.
	 */
	public static final String DEFAULT_SORT_ORDER = "startEpoch DESC";
	/**
	 * Appended after the ORDER BY clause in fetchJoinedByNumber, so it keeps only the newest row.
	 * The surrounding spaces let it be concatenated without further padding.
	 */
	static final String LIMIT_1 = " limit 1 ";
	
	static final String ORDER_BY_START_EPOCH_DESC = " order by C.startEpoch desc ";
	static final String ORDER_BY_UPDATED_CONTACT_DESC =   " order by CNCT.updated desc ";
	static final String WHERE_CALLID = " where C.callid = ? ";
	/**
	 * Selection strings for SQLiteDatabase.query and delete; each ? is filled from the
	 * selection-argument array in order, so the argument arrays built below must have one entry
	 * per ?.
	 */
	public static final String FILTER_BY_CALL_ID = "callId=?";
	public static final String FILTER_BY_NUMBER = "number=?";
	/**
	 * length(location) > 0 excludes empty strings and also NULL locations, because length(NULL) is
	 * NULL and a NULL comparison is never true.
	 */
	public static final String FILTER_BY_NUMBER_AND_HASLOCATION = "number=? and length(location) > 0";
	/**
	 * Raw-query form of the same filter, written against the C alias used by the joined queries.
	 */
	public static final String WHERE_NUMBER_HAS_LOCATION = " where C.number = ? and length(C.location) > 0 ";
	static final String WHERE_NUMBER = " where C.number = ? ";
	/**
	 * The 19 names follow the column order of DATABASE_CREATE, so position 1 is callId here and in
	 * any select * over calls.
	 */
	static final String[] ALL_COLUMNS = new String[] { "_id", "callId", "number", "numberType", "startEpoch", "startTime", 
									  "duration", "callType", "callResult", "extension", "msgId", "audioUrl", "abId", 
									  "name", "location", "noteId", "state", "lastMod", "syncParams" };


    /**
     * Qualifies every name in ALL_COLUMNS with the given table alias and joins them with commas,
     * for example getColumns("C") gives "C._id,C.callId,...,C.syncParams".
     */
    static public String getColumns(String sBase) {

    	StringBuffer sColumns = new StringBuffer("");

    	String s = sBase + ".";

    	int nIdx = 0;
    	int nLen = ALL_COLUMNS.length;

    	for (String sCol : ALL_COLUMNS) {
    		
    		sColumns.append(s).append(sCol);
    		
    		// The comma is skipped only for the last index, nLen - 1 = 18, so the result has no
    		// trailing separator.
    		if (nIdx != (nLen - 1)) {
    	    	sColumns.append(",");
    		}
    		nIdx++;
    	}

    	return sColumns.toString();
    }

    
    /**
     * The left outer joins keep a call even when it has no note, number or contact. A call with
     * several matching notes or contacts yields one row per combination, so callers may see more
     * than one row for a callId.
     */
    static String JOINED_RAW_QUERY_BY_CALLID = "select C._id,C.callId,C.number,C.startEpoch,C.duration,C.callType,C.callResult,C.extension,C.msgId,C.audioUrl,C.location,C.state,N.noteId,N.color,N.txt,CNCT.addrBkId,CNCT.displayName,CNCT.firstName,CNCT.lastName,CNCT.favorite from calls as C left outer join notes as N on C.callId=N.actId left outer join numbers as NUM on C.number=NUM.number left outer join contacts CNCT on NUM.contactId=CNCT._ID  where C.callid = ? ";

	/**
	 * The single ? is the number, used inside the sub-select to pick the one contact owning that
	 * number with the latest updated value. The condition C.number=CNCT.number then ties the calls
	 * to that contact's number. Rows come newest first, and fetchJoinedByNumber may append
	 * LIMIT_1.
	 */
	static String JOINED_RAW_QUERY_BY_NUMBER = "select C._id,C.callId,C.number,C.startEpoch,C.duration,C.callType,C.callResult,C.extension,C.msgId,C.audioUrl,C.location,C.state,N.noteId,N.color,N.txt,CNCT.addrBkId,CNCT.displayName,CNCT.firstName,CNCT.lastName,CNCT.favorite from calls as C left outer join notes as N on C.callId=N.actId left outer join numbers as NUM on C.number=NUM.number left outer join (select * from contacts CTT, numbers NMM where  NMM.contactId=CTT._ID and NMM.number=? order by CTT.updated desc limit 1) as CNCT where C.number=CNCT.number  order by C.startEpoch desc ";
	
	/**
	 * Same joins as the callId query, but it binds a number and keeps only calls with a non-empty
	 * location.
	 */
	static String JOINED_RAW_QUERY_BY_NUMBER_HAS_LOCATION = "select C._id,C.callId,C.number,C.startEpoch,C.duration,C.callType,C.callResult,C.extension,C.msgId,C.audioUrl,C.location,C.state,N.noteId,N.color,N.txt,CNCT.addrBkId,CNCT.displayName,CNCT.firstName,CNCT.lastName,CNCT.favorite from calls as C left outer join notes as N on C.callId=N.actId left outer join numbers as NUM on C.number=NUM.number left outer join contacts CNCT on NUM.contactId=CNCT._ID  where C.number = ? and length(C.location) > 0 ";

	public static final String SORT_BY_DATE = "startEpoch DESC";

	/**
	 * Deleting by callId also fires the before-delete trigger, so the matching activity row goes
	 * with the call.
	 */
	public static final String DELETE_PASSED_CALLS = "DELETE from calls where callId=?";
	  
	  /**
	   * Create the table
	   */
	  static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS calls (_id INTEGER PRIMARY KEY,callId TEXT NOT NULL,number TEXT NOT NULL,numberType TEXT,startEpoch INTEGER,startTime DATE DEFAULT CURRENT_TIMESTAMP,duration INTEGER,callType TEXT,callResult TEXT,extension TEXT,msgId TEXT,audioUrl TEXT,abId TEXT,name TEXT,location TEXT,noteId INTEGER,state INTEGER DEFAULT 0,lastMod DATE DEFAULT CURRENT_TIMESTAMP,syncParams TEXT,UNIQUE(callId));";
	
	/**
	 * After each insert into calls, writes an activity row of type 1 that carries the call's
	 * callId and startEpoch, with startTime derived by treating startEpoch as Unix seconds. For
	 * example, startEpoch 0 gives '1970-01-01 00:00:00'.
	 */
	private static final String CREATE_TRIGGER_INSERT_ACTIVITY_AFTER_INSERT =
	"CREATE TRIGGER insert_activity_after_insert_calls AFTER INSERT ON calls BEGIN  REPLACE INTO activity(type, callId, startepoch, startTime) VALUES(1, new.callId, new.startEpoch, datetime(new.startEpoch,'unixepoch')); END ;";
	
	/**
	 * DROP TRIGGER here has no IF EXISTS, so dropping a trigger that is absent throws; dropTrigger
	 * catches that and only logs a warning.
	 */
	private static final String DROP_TRIGGER_INSERT_ACTIVITY_AFTER_INSERT = "DROP TRIGGER insert_activity_after_insert_calls";
	
	/**
	 * Runs for each row before it leaves calls, removing every activity row that shares the
	 * callId, so activity never keeps entries for deleted calls.
	 */
	private static final String CREATE_TRIGGER_DELETE_ACTIVITY_BEFORE_DELETE =
	"CREATE TRIGGER delete_activity_before_delete_calls BEFORE DELETE ON calls FOR EACH ROW  BEGIN DELETE FROM activity WHERE callId=old.callId; END ;";

	private static final String DROP_TRIGGER_DELETE_ACTIVITY_BEFORE_DELETE = "DROP TRIGGER delete_activity_before_delete_calls";
	  
	
	  /**
	   * Drop the table
	   */
	  private static final String DATABASE_DROP = "DROP TABLE IF EXISTS calls";
	
    /**
     * Create the database
     * @param db instance to create db on
     */
	public static void createTable(SQLiteDatabase db) {
		// CREATE TABLE IF NOT EXISTS lets this run on every open without error. Any other failure
		// is only logged, so callers cannot tell whether the table exists afterwards.
		if (MyLog.DEBUG) MyLog.d(TAG, "createTable:" + Calls.DATABASE_CREATE);
		try {
			db.execSQL(Calls.DATABASE_CREATE);
		} catch (Exception e) {
			if (MyLog.ERROR) MyLog.e(TAG, "createTable failed:" + Calls.DATABASE_CREATE );
		}
	}	  
	
	/**
	 * Executes whatever statement it receives. CREATE TRIGGER has no IF NOT EXISTS, so running it
	 * for a trigger that already exists throws; the error is logged and swallowed.
	 */
	public static void createTrigger(SQLiteDatabase db, String sTrigger) {
		if (MyLog.DEBUG) MyLog.d(TAG, "createTrigger:" + sTrigger);
		try {
		db.execSQL(sTrigger);
		} catch (Exception e) {
			if (MyLog.ERROR) MyLog.e(TAG, "createTrigger failed:" + sTrigger );
		}
	}
	
	public static void dropTrigger(SQLiteDatabase db, String sTrigger) {
		if (MyLog.DEBUG) MyLog.d(TAG, "dropTrigger:" + sTrigger);
		try {
			db.execSQL(sTrigger);
		} catch (Exception e) {
			if (MyLog.WARNING) MyLog.w(TAG, "dropTrigger:" + sTrigger );
		}
	}

	/**
	 * Both triggers are declared ON calls, so this must run after createTable, or SQLite rejects
	 * them because the table does not exist yet.
	 */
	public static void createTriggers(SQLiteDatabase db) {
	    createTrigger(db, CREATE_TRIGGER_INSERT_ACTIVITY_AFTER_INSERT);
		createTrigger(db, CREATE_TRIGGER_DELETE_ACTIVITY_BEFORE_DELETE);
	}
	
    /**
     * Drop the table if it exists
     */
	public static void dropTable(SQLiteDatabase db) {
		if (MyLog.DEBUG) MyLog.d(TAG, "createTable:" + Calls.DATABASE_DROP);
		try {
			// Dropping the table also drops the triggers defined on it, so a later dropTriggers
			// call only produces logged warnings.
			db.execSQL(Calls.DATABASE_DROP);
		} catch (Exception e) {
			if (MyLog.ERROR) MyLog.e(TAG, "dropTable failed:" + Calls.DATABASE_DROP);
		}
	}
	
	/**
	 * Drops the insert trigger first and then the delete trigger; each failure is logged on its
	 * own, so one missing trigger does not stop the other drop.
	 */
	public static void dropTriggers(SQLiteDatabase db) {
		dropTrigger(db, DROP_TRIGGER_INSERT_ACTIVITY_AFTER_INSERT);
		dropTrigger(db, DROP_TRIGGER_DELETE_ACTIVITY_BEFORE_DELETE);
	}


	/**
	 * Create a new Call using the data provided.  Returns true if the row
	 * was inserted, false if it already exists or the insert failed.
	 */
	protected static boolean createCall(SQLiteDatabase db, VRActivity vrAct, int iState) {
		// Stays false unless the database is open, no row has this callId, and insertOrThrow
		// returns a positive row id.
		boolean bCreated = false;
		
		if (MyLog.DEBUG) MyLog.d(TAG, "createCall");

		if (db != null && db.isOpen()) {
			long nId = -1;
			int messageState = vrAct.getMessageState();
			String sNumber = vrAct.getTNum();
			String sExt = vrAct.getStringExtension();
			String sCallId = vrAct.getActId();
			
			if (MyLog.WARNING) MyLog.w(TAG, "createCall: num=" + MyUtils.STR(sNumber) + " ext=" + MyUtils.STR(sExt) + " callid=" + MyUtils.STR(sCallId));

			try {
				ContentValues initialValues = new ContentValues();
				initialValues.clear();
				
				// An over-long callId is only logged; the insert still goes ahead with it.
				if (sCallId != null && sCallId.length() > 14) {
					if (MyLog.WARNING) MyLog.w(TAG, "createCall:INVALID CALLID=" + MyUtils.STR(sCallId));
				}
					
                // getMessageState returns -1 when no row exists for the callId, and only a stored
                // value of 1 replaces the activity's state.
                int refState = getMessageState(db, sCallId);
                if (refState == 1) {
                    messageState = refState;
                }

				// An existing row is left untouched and the method returns false. hasCallByCallId
				// reports an empty callId as absent, so a null callId reaches the insert, where
				// the NOT NULL constraint rejects it and the catch below returns false.
				if (hasCallByCallId(db, sCallId)) {
					if (MyLog.ERROR) MyLog.e(TAG, "Call ID already exists, replacing callid: " + MyUtils.STR(sCallId));
					return bCreated;
				}					
				
				initialValues.put("callId", sCallId);
				// The cleaned number is what gets stored, so FILTER_BY_NUMBER lookups match only
				// that cleaned text.
				sNumber = MyUtils.cleanPhoneNumber(sNumber);
	        	DBUtils.putValue(initialValues, "number", sNumber);
				
				if (MyLog.DEBUG) MyLog.d(TAG, "createCall:Creating CallId=" + MyUtils.STR(sCallId) + " number=" + MyUtils.STR(sNumber));

		        DBUtils.putValue(initialValues, "extension", vrAct.getStringExtension());
		        DBUtils.putValue(initialValues, "startEpoch", vrAct.getStart());
		        DBUtils.putValue(initialValues, "callType", vrAct.getType());
		        DBUtils.putValue(initialValues, "callResult", vrAct.getResult());
		        DBUtils.putValue(initialValues, "startTime", vrAct.getStartTime());
		        DBUtils.putValue(initialValues, "duration", vrAct.getDuration());
				DBUtils.putValue(initialValues, "name", vrAct.getCustomerName());
				DBUtils.putValue(initialValues, "location", vrAct.getCallerLocation());
				DBUtils.putValue(initialValues, "audioUrl", vrAct.getAudioURL());
				DBUtils.putValue(initialValues, "msgId", vrAct.getMsgId());
				DBUtils.putValue(initialValues, "noteId", vrAct.getNoteId());
				DBUtils.putValue(initialValues, "abId", vrAct.getAddrBkId());
				DBUtils.putValue(initialValues, "state", messageState);

				// insertOrThrow raises on a constraint violation, such as a NOT NULL callId or
				// number or a duplicate callId, and the catch turns that into false. A successful
				// insert fires the activity trigger in the same statement.
				nId = db.insertOrThrow(DATABASE_TABLE, null, initialValues);

				if (MyLog.INFO) MyLog.i(TAG, "createCall:Id=" + nId + " | initialValues:" + initialValues);
			} catch (Exception ex) {
				if (MyLog.WARNING) MyLog.w(TAG, "createCall:Failed to create Call with callid=" + MyUtils.STR(sCallId) + " nid=" + nId + " ex:" + ex);
				return bCreated;
			}
			
			// A non-positive id without an exception is logged here, and bCreated below still
			// comes out false.
			if (nId <= 0) {
				if (MyLog.WARNING) MyLog.w(TAG, "createCall:Failed to create Call with callid=" + MyUtils.STR(sCallId) + " number=" + MyUtils.STR(sNumber));
			}
			bCreated = (nId > 0);
		} else {
			if (MyLog.WARNING) MyLog.w(TAG, "createCall:DB isn't open");
		}
		
		return bCreated;
	}

	

	
    /**
     * Writes a whole row through SQLite REPLACE, so a row with the same callId is replaced rather
     * than rejected. Returns true when a positive row id comes back. It returns false when the
     * database is closed, when the call was abandoned, or when the statement throws.
     */
    protected static boolean replaceCall(SQLiteDatabase db, VRActivity vrAct, int iState) {
        boolean bInserted = false;
        
        if (MyLog.DEBUG) MyLog.d(TAG, "replaceCall");

        if (db != null && db.isOpen()) {
            long nId = -1;
            String sCallId = null;
            int messageState = vrAct.getMessageState();


            try {
                ContentValues initialValues = new ContentValues();
                initialValues.clear();
                
                sCallId = vrAct.getActId();
                
                if (sCallId != null && sCallId.length() > 14) {
                    if (MyLog.WARNING) MyLog.w(TAG, "replaceCall:INVALID CALLID=" + MyUtils.STR(sCallId));
                }
                    
                // Keeps a stored state of 1 across the replace. For example, stored 1 and incoming
                // 0 write 1, while stored 2 and incoming 0 write 0.
                int refState = getMessageState(db, sCallId);
                if (refState == 1) {
                    messageState = refState;
                }
                
                String sCallResult = vrAct.getResult();
                // Abandoned calls are matched case-insensitively and skipped before any write. Any
                // existing row for that callId keeps its old values, and the method returns false.
                if (MyUtils.notEmpty(sCallResult) && sCallResult.equalsIgnoreCase("abandoned")) {
                    if (MyLog.INFO) MyLog.i(TAG, "replaceCall:SKIPPING ABANDONED CALLS=" + MyUtils.STR(sCallId));
                    return bInserted;
                }
                    
                initialValues.put("callId", sCallId);
                DBUtils.putValue(initialValues, "state", messageState);
                
                // The number is stored as the activity supplies it, without the cleanPhoneNumber
                // step that createCall applies.
                String sNumber = vrAct.getTNum();
                DBUtils.putValue(initialValues, "number", sNumber);
                
                String sExt = vrAct.getStringExtension();
                DBUtils.putValue(initialValues, "extension", sExt);

                if (MyLog.DEBUG) MyLog.d(TAG, "replaceCall:Creating CallId=" + MyUtils.STR(sCallId) + " number=" + MyUtils.STR(sNumber) + " ext=" + MyUtils.STR(sExt));

                DBUtils.putValue(initialValues, "startEpoch", vrAct.getStart());
                DBUtils.putValue(initialValues, "callType", vrAct.getType());
                DBUtils.putValue(initialValues, "callResult", vrAct.getResult());
                DBUtils.putValue(initialValues, "startTime", vrAct.getStartTime());
                DBUtils.putValue(initialValues, "duration", vrAct.getDuration());
                DBUtils.putValue(initialValues, "name", vrAct.getCustomerName());
                DBUtils.putValue(initialValues, "location", vrAct.getCallerLocation());
                DBUtils.putValue(initialValues, "msgId", vrAct.getMsgId());
                DBUtils.putValue(initialValues, "audioUrl", vrAct.getAudioURL());
                DBUtils.putValue(initialValues, "noteId", vrAct.getNoteId());
                DBUtils.putValue(initialValues, "abId", vrAct.getAddrBkId());

                // REPLACE deletes the conflicting row and inserts a new one. Columns not put here
                // take their defaults: numberType and syncParams become NULL, and lastMod becomes
                // the current timestamp.
                nId = db.replaceOrThrow(DATABASE_TABLE, null, initialValues);

                if (MyLog.DEBUG) MyLog.d(TAG, "replaceCall:Id=" + nId + " callid=" + MyUtils.STR(sCallId) + " ext=" + MyUtils.STR(sExt));
            } catch (Exception ex) {
                if (MyLog.WARNING) MyLog.w(TAG, "replaceCall:Failed to create Call with callid=" + MyUtils.STR(sCallId) + " nid=" + nId + " ex:" + ex);
                return bInserted;
            }
            
            bInserted = (nId > 0);
        } else {
            if (MyLog.WARNING) MyLog.w(TAG, "replaceCall:DB isn't open");
        }
        
        return bInserted;
    }	

	
    /**
     * Sets noteId on the row with this callId. Because callId is unique, at most one row changes,
     * and the result is true only when one did.
     */
    protected static boolean updateCallNoteId_REMOVE_THIS_ROUTINE(SQLiteDatabase db, String sCallId, int iNoteId) {
        boolean bUpdated = false;
        long rowsChanged = -1;

        if (MyLog.DEBUG) MyLog.d(TAG, "updateCallNoteId callId=" + sCallId + " noteId=" + iNoteId);

        

        if (db != null && db.isOpen()) {
            // sqlEscapeString wraps the value in single quotes and doubles any embedded quote, so
            // O'x becomes 'O''x' in the filter text.
            String sFilter = "callId=" + DatabaseUtils.sqlEscapeString(sCallId);
            
            try {
                ContentValues args = new ContentValues();
                args.clear();
                args.put("noteId", iNoteId);

                rowsChanged = db.update(DATABASE_TABLE, args, sFilter, null);

                if (MyLog.INFO) MyLog.i(TAG, "updateCallNoteId: rowsChanged=" + rowsChanged);
            } catch (Exception ex) {
                if (MyLog.WARNING) MyLog.w(TAG, "updateCallNoteId:Failed to create Call with callid=" + MyUtils.STR(sCallId) + " noteId=" + iNoteId + " ex:" + ex);
                return bUpdated;
            }
            
            bUpdated = (rowsChanged > 0);
        } else {
            if (MyLog.WARNING) MyLog.w(TAG, "updateCallNoteId:DB isn't open");
        }
        
        return bUpdated;
    }	

    /**
     * Changes only the extension column of the row with this callId. It returns true when a row
     * changed, and false when no row matched, the update threw, or the database is closed.
     */
    protected static boolean updateCallExtension(SQLiteDatabase db, String sCallId, String sExtension) {
        boolean bUpdated = false;
        long rowsChanged = -1;

        if (MyLog.DEBUG) MyLog.d(TAG, "updateCall callId=" + sCallId + " ext=" + sExtension);

        

        if (db != null && db.isOpen()) {
            String sFilter = "callId=" + DatabaseUtils.sqlEscapeString(sCallId);
            
            try {
                ContentValues args = new ContentValues();
                args.clear();
                args.put("extension", sExtension);

                rowsChanged = db.update(DATABASE_TABLE, args, sFilter, null);

                if (MyLog.INFO) MyLog.i(TAG, "updateCallExt rowsChanged=" + rowsChanged);
            } catch (Exception ex) {
                if (MyLog.WARNING) MyLog.w(TAG, "updateCallExt:Failed to create Call with callid=" + MyUtils.STR(sCallId) + " ext=" + MyUtils.STR(sExtension) + " ex:" + ex);
                return bUpdated;
            }
            
            bUpdated = (rowsChanged > 0);
        } else {
            if (MyLog.WARNING) MyLog.w(TAG, "updateCallExt:DB isn't open");
        }
        
        return bUpdated;
    }	
 
	/**
	 * Return whether a call with the given call ID already exists
	 * in the Database
	 */
	protected static boolean hasCallByCallId(SQLiteDatabase db, String sCallId) {
		// Counts the rows that have this callId and closes its own cursor. It returns false for an
		// empty id, a closed database or a failed query.
		boolean bHasCall = false;

		if (MyLog.DEBUG) MyLog.d(TAG, "hasCall:CallId=" + MyUtils.STR(sCallId));

		String[] asArgs = new String[] { (String)sCallId};

		if (MyUtils.isEmpty(sCallId)) {
			if (MyLog.WARNING) MyLog.w(TAG, "hasCall:Missing CallId");
			return bHasCall;
		}
		
		if (db != null && db.isOpen()) {
			Cursor cCall = null;
			
			try {
	        	// A query that throws leaves cCall null, so the count stays 0 and the call is
	        	// reported as absent.
	        	cCall = db.query(DATABASE_TABLE, ALL_COLUMNS, FILTER_BY_CALL_ID, asArgs, null, null, SORT_BY_DATE);
	        } catch (Exception ex) {
				if (MyLog.WARNING) MyLog.w(TAG, "hasCall:Trouble with Query" + ex);
			}
			
			int nCount = 0;
			
			if (cCall != null) {
				nCount = cCall.getCount();
				cCall.close();
			}

			if (MyLog.DEBUG) MyLog.d(TAG, "hasCall:CallId=" + sCallId + " Count=" + nCount);
			bHasCall = (nCount > 0);
		} else {
			if (MyLog.WARNING) MyLog.w(TAG, "hasCall:DB isn't open");
		}
		
		return bHasCall;
	}

	/**
	 * Returns the open cursor from JOINED_RAW_QUERY_BY_CALLID, which the caller must close. It
	 * returns null for an empty callId, a closed database or a query that threw.
	 */
	public static Cursor fetchJoinedByCallId(SQLiteDatabase db, String sCallId) {
		Cursor cCall = null;

		if (MyLog.DEBUG) MyLog.d(TAG, "fetchCall:CallId=" + MyUtils.STR(sCallId));
		if (MyLog.DEBUG) MyLog.d(TAG, "fetchCall:rawQuery=" + JOINED_RAW_QUERY_BY_CALLID);

		String[] asArgs = new String[] { (String)sCallId};

		if (MyUtils.isEmpty(sCallId)) {
			if (MyLog.WARNING) MyLog.w(TAG, "fetchCall:Missing CallId");
			return cCall;
		}
		
		if (db != null && db.isOpen()) {
			cCall = null;
			
			try {
	        	cCall = db.rawQuery(JOINED_RAW_QUERY_BY_CALLID, asArgs);
	        	
	        } catch (Exception ex) {
				if (MyLog.WARNING) MyLog.w(TAG, "fetchCall:Trouble with Query" + ex);
			}
			
			int nCount = 0;
			
			if (cCall != null) {
				nCount = cCall.getCount();
			}
			
			if (MyLog.DEBUG) MyLog.d(TAG, "fetchCall:CallId=" + sCallId + " Count=" + nCount);
		} else {
			if (MyLog.WARNING) MyLog.w(TAG, "fetchCall:DB isn't open");
		}
		
		return cCall;
	}
	
	/**
	 * Like fetchJoinedByCallId but reads only the calls table with select *, so every column comes
	 * back under its own name with no joined note or contact fields.
	 */
	public static Cursor fetchByCallId(SQLiteDatabase db, String sCallId) {
		Cursor cCall = null;

		if (MyLog.DEBUG) MyLog.d(TAG, "fetchCall:CallId=" + MyUtils.STR(sCallId));
		if (MyLog.DEBUG) MyLog.d(TAG, "fetchCall:rawQuery=" + Calls.CALLS_RAW_QUERY);

		String[] asArgs = new String[] { (String)sCallId};

		if (MyUtils.isEmpty(sCallId)) {
			if (MyLog.WARNING) MyLog.w(TAG, "fetchCall:Missing CallId");
			return cCall;
		}
		
		if (db != null && db.isOpen()) {
			cCall = null;
			
			try {
	        	cCall = db.rawQuery(Calls.CALLS_RAW_QUERY, asArgs);
	        	
	        } catch (Exception ex) {
				if (MyLog.WARNING) MyLog.w(TAG, "fetchCall:Trouble with Query" + ex);
			}
			
			int nCount = 0;
			
			if (cCall != null) {
				nCount = cCall.getCount();
			}
			
			if (MyLog.DEBUG) MyLog.d(TAG, "fetchCall:CallId=" + sCallId + " Count=" + nCount);
		} else {
			if (MyLog.WARNING) MyLog.w(TAG, "fetchCall:DB isn't open");
		}
		
		return cCall;
	}	

	/**
	 * With bLimit1 the query ends in ORDER BY startEpoch DESC LIMIT 1, so only the newest call for
	 * the number is returned. Without it, all matching calls are returned newest first. The caller
	 * must close the returned cursor.
	 */
	public static Cursor fetchJoinedByNumber(SQLiteDatabase db, String sNumber, boolean bLimit1) {
		Cursor cJoined = null;

		if (MyLog.DEBUG) MyLog.d(TAG, "fetchJoinedByNumber:num=" + MyUtils.STR(sNumber) + " limit1?=" + bLimit1);

		String sQuery = JOINED_RAW_QUERY_BY_NUMBER;
		
		if (bLimit1) {
			// The query text ends in a space, so the result reads "... desc  limit 1 ".
			sQuery += LIMIT_1;
		}
		
		if (MyLog.DEBUG) MyLog.d(TAG, "fetchCall:rawQuery=" + sQuery);

		String[] asArgs = new String[] { (String)sNumber};

		if (MyUtils.isEmpty(sNumber)) {
			if (MyLog.WARNING) MyLog.w(TAG, "fetchJoinedByNumber:Missing num");
			return cJoined;
		}
		
		if (db != null && db.isOpen()) {
			cJoined = null;
			
			try {
				cJoined = db.rawQuery(sQuery, asArgs);
	        } catch (Exception ex) {
				if (MyLog.WARNING) MyLog.w(TAG, "fetchJoinedByNumber:Trouble with Query" + ex);
			}
			
			int nCount = 0;
			
			if (cJoined != null) {
				nCount = cJoined.getCount();
			}
			
			if (MyLog.DEBUG) MyLog.d(TAG, "fetchJoinedByNumber:Num=" + sNumber + " Count=" + nCount);
		} else {
			if (MyLog.WARNING) MyLog.w(TAG, "fetchJoinedByNum:DB isn't open");
		}
		
		return cJoined;
	}	
	
	/**
	 * Returns null when the DB is closed or the query fails; otherwise a table keyed by callId,
	 * which may be empty. With bNewOnly only rows in state 3 are read, otherwise all rows. The
	 * cursor is closed here.
	 */
	public static Hashtable<String, Integer> fetchCallStates(SQLiteDatabase db, boolean bNewOnly) {
		// When bNewOnly is false the selection and its arguments are both null, so the query reads
		// every row of calls.
		Hashtable<String, Integer> htCallStates = null;

		if (MyLog.DEBUG) MyLog.d(TAG, "fetchCallIds");

		String[] asColumns = new String[] {"callId", "state", "startEpoch"};
		String[] asArgs = new String[] { "3" };
		String sWhere = "state=?";
		
		if (!bNewOnly) {
			asArgs = null;
			sWhere = null;
		}

		if (db != null && db.isOpen()) {
			Cursor cCalls = null;
			
			try {
				cCalls = db.query(DATABASE_TABLE, asColumns, sWhere, asArgs, null, null, null);
			} catch (Exception ex) {
				if (MyLog.WARNING) MyLog.w(TAG, "fetchAllCalls:Trouble with Query" + ex);
			}

			// Seconds, to match startEpoch, which the activity trigger also reads as Unix seconds.
			long lNow = System.currentTimeMillis() / 1000;
			if (cCalls != null) {
				// On an empty cursor moveToFirst fails and isAfterLast is true, so the loop is
				// skipped and an empty table is returned.
				cCalls.moveToFirst();
				htCallStates =  new Hashtable<String, Integer>();

				while (!cCalls.isAfterLast()) {
					String sCallId = cCalls.getString(0);
					int iState = cCalls.getInt(1);
					
					// A call still in state 0 that is less than 24 hours old is reported as state 6
					int iStartEpoch = cCalls.getInt(2);
					// The window is 24*60*60 = 86,400 seconds, compared against lNow in seconds
					// from System.currentTimeMillis().
					if (iState == 0 && (lNow - iStartEpoch) < (24*60*60)) {
						// Example: state 0 with startEpoch equal to lNow minus 3,600 gives 3,600 <
						// 86,400, so 6 is stored. The same call two days old keeps 0.
						iState = 6;
					}

					// callId is unique and NOT NULL, so each row adds its own key and never meets
					// the null key that Hashtable rejects.
					htCallStates.put(sCallId, iState);
					cCalls.moveToNext();
				}
				cCalls.close();
			}

			int iCount = 0;			
			if (htCallStates != null) {
				iCount = htCallStates.size();
			}
			
			if (MyLog.DEBUG) MyLog.d(TAG, "fetchAllCalls Count=" + iCount);
		} else {
			if (MyLog.WARNING) MyLog.w(TAG, "fetchAllCalls:DB isn't open");
		}
		
		return htCallStates;
	}		

	/**
	 * Returns an open cursor over the joined rows for this number with a non-empty location, which
	 * the caller must close. It returns null for an empty number, a closed database or a failed
	 * query.
	 */
	public static Cursor fetchJoinedByNumberHasLocation(SQLiteDatabase db, String sNumber) {
		Cursor cJoined = null;

		if (MyLog.DEBUG) MyLog.d(TAG, "fetchJoinedByNumber:num=" + MyUtils.STR(sNumber));
		if (MyLog.DEBUG) MyLog.d(TAG, "fetchJoinedByNumber:rawQuery=" + JOINED_RAW_QUERY_BY_NUMBER_HAS_LOCATION);

		String[] asArgs = new String[] { (String)sNumber};

		if (MyUtils.isEmpty(sNumber)) {
			if (MyLog.WARNING) MyLog.w(TAG, "fetchJoinedByNumber:Missing num");
			return cJoined;
		}
		
		if (db != null && db.isOpen()) {
			cJoined = null;
			
			try {
	        	cJoined = db.rawQuery(JOINED_RAW_QUERY_BY_NUMBER_HAS_LOCATION, asArgs);
	        	
	        } catch (Exception ex) {
				if (MyLog.WARNING) MyLog.w(TAG, "fetchJoinedByNumber:Trouble with Query" + ex);
			}
			
			int nCount = 0;
			
			if (cJoined != null) {
				nCount = cJoined.getCount();
			}
			
			if (MyLog.DEBUG) MyLog.d(TAG, "fetchJoinedByNumber:Num=" + sNumber + " Count=" + nCount);
		} else {
			if (MyLog.WARNING) MyLog.w(TAG, "fetchJoinedByNum:DB isn't open");
		}
		
		return cJoined;
	}	
	
	/**
	 * Returns calls-table rows for the number whose location is non-empty, newest first. Despite
	 * the log text, the argument is a phone number. The caller closes the cursor.
	 */
	protected static Cursor fetchLocation(SQLiteDatabase db, String sNumber) {
		Cursor cCall = null;

		if (MyLog.DEBUG) MyLog.d(TAG, "fetchLocation:CallId=" + MyUtils.STR(sNumber));

		String[] asArgs = new String[] { (String)sNumber };

		if (MyUtils.isEmpty(sNumber)) {
			if (MyLog.WARNING) MyLog.w(TAG, "fetchLocation:Missing CallId");
			return cCall;
		}
		
		if (db != null && db.isOpen()) {
			cCall = null;
			
			try {
	        	cCall = db.query(DATABASE_TABLE, ALL_COLUMNS, Calls.FILTER_BY_NUMBER_AND_HASLOCATION, asArgs, null, null, SORT_BY_DATE);
	        	
	        } catch (Exception ex) {
				if (MyLog.WARNING) MyLog.w(TAG, "fetchLocation:Trouble with Query" + ex);
			}
			
			int nCount = 0;
			
			if (cCall != null) {
				nCount = cCall.getCount();
			}			

			if (MyLog.DEBUG) MyLog.d(TAG, "fetchLocation:Number =" + sNumber + " Count=" + nCount);
		} else {
			if (MyLog.WARNING) MyLog.w(TAG, "fetchLocation:DB isn't open");
		}
		
		return cCall;
	}	
	
	/**
	 * Returns every calls-table row for the number, newest first, with all columns in ALL_COLUMNS
	 * order. The match is exact text, so the number must be in the stored cleaned form.
	 */
	protected static Cursor fetchByNumber(SQLiteDatabase db, String sNumber) {
		Cursor cCall = null;

		if (MyLog.DEBUG) MyLog.d(TAG, "fetchByNum:num=" + MyUtils.STR(sNumber));

		String[] asArgs = new String[] { (String)sNumber };

		if (MyUtils.isEmpty(sNumber)) {
			if (MyLog.WARNING) MyLog.w(TAG, "fetchByNum:Missing CallId");
			return cCall;
		}
		
		if (db != null && db.isOpen()) {
			cCall = null;
			
			try {
	        	cCall = db.query(DATABASE_TABLE, ALL_COLUMNS, FILTER_BY_NUMBER, asArgs, null, null, SORT_BY_DATE);
	        	
	        } catch (Exception ex) {
				if (MyLog.WARNING) MyLog.w(TAG, "fetchByNum:Trouble with Query" + ex);
			}
			
			int nCount = 0;
			
			if (cCall != null) {
				nCount = cCall.getCount();
			}			

			if (MyLog.DEBUG) MyLog.d(TAG, "fetchByNum:Number =" + sNumber + " Count=" + nCount);
		} else {
			if (MyLog.WARNING) MyLog.w(TAG, "fetchByNum:DB isn't open");
		}
		
		return cCall;
	}		
	
	/**
	 * Inserts sample calls through createCall, reusing one VRActivity and changing only its id and
	 * start between inserts.
	 */
	public static void dbgSeedTestData(SQLiteDatabase db) {
		if (MyLog.ERROR) MyLog.e(TAG, "dbgSeedTestData");

		if (MyLog.DEBUG) {
			if (MyLog.ERROR) MyLog.e(TAG, "dbgSeedTestData:Not Seeding");
		} else {
			VRActivity vrAct = new VRActivity();

	        String sAID = "M1XBXQ0000";
	        String sType = "callin";
	        String sTNUM = "5555550100";
	        int iStart = 1333476206;
	        String sStartTime = "2120403180326";
	        int iDuration = 20;
	        int iAddrBkId = 154343;
	    	int iDaysAgo = 3;
	    	int iDayOfWeek = 2;
	    	String sResult = "vmail";
	    	String sExt = "1";
	    	String sMsgId = "41943296.66560";
	    	String sAudioURL = "http://www.voicemail.example/cgi-bin/auplay.mp3?func=mp&m=419";
	    	String sName = "Test Caller";
	    	String sLocation = "Keyport, NJ";
	    	int msgState = 0;
	    	boolean bFavorite = true;
	    	int iNID = 14343;
	    	String sNote = "This is my note";

	    	int iStack = 0;

	        vrAct.init(sAID, 1, sType, sTNUM, iStart, sStartTime, iDuration, iAddrBkId, iDaysAgo, iDayOfWeek, sResult, 
	        		sExt, sMsgId, sAudioURL, sName, sLocation, bFavorite, iNID, sNote, msgState, iStack);

	        // Ten calls share the same start and get ids formed by appending 0 through 9 to the
	        // base id.
	        for (int i = 0 ; i < 10 ; i++) {
	        	vrAct.setAID(sAID + i);
				// createCall skips ids that already exist, so running the seeding again adds no
				// rows.
				createCall(db, vrAct, 0);
			}

	        // Ten more calls get the suffixes 100 through 109, and their starts step by i*10, from
	        // iStart+0 to iStart+90 seconds.
	        for (int i = 0 ; i < 10 ; i++) {
	        	vrAct.setAID(sAID + (i + 100));
	        	vrAct.setStart(iStart + i*10);
				createCall(db, vrAct, 0);
			}
	        
			if (MyLog.ERROR) MyLog.e(TAG, "dbgSeedTestData:Done Seeding");
		}
	}
	
	/**
	 * Returns the location of the first row the lookup yields, preferring the call's location over
	 * the joined sms one. It returns "" when nothing matches, the database is closed, or the query
	 * fails. The query has no ORDER BY, so which matching row comes first is not fixed.
	 */
	protected static String getLocationFromNumber(SQLiteDatabase db, String number) {
		String retval = "";
		Cursor c = null;
		
		if (MyLog.DEBUG) MyLog.d(TAG, "getLocationFromNumber num is: " + number);		
		
		if (db != null && db.isOpen()) {
			try {
				// SELECT_LOCATION_FOR_NUMBER has two placeholders, and both take the same number.
				String[] args = new String[] {number, number};
				c = db.rawQuery(SELECT_LOCATION_FOR_NUMBER, args);
				
				if (MyLog.INFO) MyLog.i(TAG, "getLocationFromNumber rowsChanged=" + ((c != null) ? c.getCount() : "cursor null"));

				if ( (c != null) && c.moveToFirst() ) {
					retval = DBUtils.getString(c, "location");
				}
			} catch (Exception ex) {
				if (MyLog.WARNING) MyLog.w(TAG, "getLocationFromNumber:Failed to get loc for number " + number + " ex:" + ex);
			}
			
			if (c != null) { try { c.close(); } catch (Exception e) {if (MyLog.ERROR) MyLog.e(TAG, "exception closing cursor: " + e.toString());}}
		}else {
			if (MyLog.WARNING) MyLog.w(TAG, "getLocationFromNumber DB isn't open");
		}
		
		return retval;
	}

	
	/**
	 * Returns every non-empty callId in calls, or an empty list when the query fails. A null db
	 * makes rawQuery throw, and that is caught here too.
	 */
	protected static ArrayList<String> fetchAllCallIDs(SQLiteDatabase db) {
		Cursor cNote = null;

		try {
			cNote = db.rawQuery(Calls.SELECT_ALL_CALLS, null);
		} catch (Exception ex) {
			if (MyLog.WARNING) MyLog.w(TAG, "fetchAllCallIDs:Trouble with Query:" + Calls.SELECT_ALL_CALLS + " e=" + ex);
		}

		ArrayList<String> retval = new ArrayList<String>();
		if ( (cNote != null) && (cNote.getCount() > 0) && cNote.moveToFirst() ) {
			while ( !cNote.isAfterLast() ) {
				try{
					// Index 1 is callId because select * follows the column order of
					// DATABASE_CREATE.
					String s_noteid = cNote.getString(1);
					if (!MyUtils.isEmpty(s_noteid))
						retval.add(s_noteid);
				} catch (Exception e) {}
				cNote.moveToNext();
			}
		}
		if (cNote != null) { try { cNote.close(); } catch (Exception e) {if (MyLog.ERROR) MyLog.e(TAG, "exception closing cursor: " + e.toString());}}
		return retval;
	}
	
	/**
	 * Deletes each listed callId, and each delete also removes its activity row through the
	 * trigger. The list must not be null, and an empty list returns false. It returns true only if
	 * every delete removed exactly one row.
	 */
	protected static boolean deleteCallsInternal(SQLiteDatabase db, ArrayList<String> calls) {
		boolean retval = true;
		
		if (MyLog.DEBUG) MyLog.d(TAG, "deleteCallsInternal");
		
		if (db != null && db.isOpen()) {
			if (calls.size() < 1) {
				if (MyLog.WARNING) MyLog.w(TAG, "deleteCallsInternal: Array passed is empty");
				return false;
			}
			for (String n: calls) {
				String[] args = new String[1];
				args[0] = n;
				
				try {
					// Non-short-circuit &= lets every delete run. For example, ids a and b where b
					// is absent give true & false = false, and a is still deleted. A delete that
					// throws is logged and leaves the result unchanged.
					retval &= (db.delete(Calls.DATABASE_TABLE, FILTER_BY_CALL_ID, args) == 1);
				} catch (Exception ex) {
					if (MyLog.WARNING) MyLog.w(TAG, "deleteCallsInternal: trouble with Query" + ex);
				}
			}
		}else {
			if (MyLog.WARNING) MyLog.w(TAG, "deleteCallsInternal: DB isn't open");
			retval = false;
		}
		
		return retval;
	}
	
    /**
     * callId is unique, so grouping by it still gives one row per call.
     */
    public static final String SELECT_ALL_CALLS = "select * from  calls  group by callId";
	
	/**
	 * Sets state on the row with this callId and raises syncParams to 3, which queues the row for
	 * fetchModifiedMessages. It returns true when a row changed.
	 */
	protected static boolean setMessageState(SQLiteDatabase db, String act, int state) {
		boolean bUpdated = false;

		if (MyLog.DEBUG) MyLog.d(TAG, "setMessageState");

		
		if (db != null && db.isOpen()) {
			String sFilter = "callId=" + DatabaseUtils.sqlEscapeString(act);
			
			try {
        		ContentValues args = new ContentValues();
				args.clear();
        		args.put("state", state);
        		args.put("syncParams", 3);

        		int nRowsChanged = db.update(DATABASE_TABLE, args, sFilter, null);
        		
				if (MyLog.INFO) MyLog.i(TAG, "setMessageState: rowsChanged=" + nRowsChanged);

				if (nRowsChanged > 0) {
					bUpdated = (nRowsChanged > 0);
				}
			} catch (Exception ex) {
				if (MyLog.WARNING) MyLog.w(TAG, "setMessageState:Failed to create Call with callid=" + MyUtils.STR(act) + " state=" + state + " ex:" + ex);
			}
		} else {
			if (MyLog.WARNING) MyLog.w(TAG, "setMessageState: DB isn't open");
		}
		
		return bUpdated;
	}
	
	/**
	 * Matches on msgId rather than callId, so every row sharing the msgId changes. It updates only
	 * state and leaves syncParams as it was.
	 */
	protected static boolean setMessageState(SQLiteDatabase db, String msgid, int state, boolean resync) {
		boolean bUpdated = false;

		if (MyLog.DEBUG) MyLog.d(TAG, "setMessageState");

		
		if (db != null && db.isOpen()) {
			String sFilter = "msgId=" + DatabaseUtils.sqlEscapeString(msgid);
			
			try {
        		ContentValues args = new ContentValues();
				args.clear();
        		args.put("state", state);

        		int nRowsChanged = db.update(DATABASE_TABLE, args, sFilter, null);
        		
				if (MyLog.INFO) MyLog.i(TAG, "setMessageState: rowsChanged=" + nRowsChanged);

				if (nRowsChanged > 0) {
					bUpdated = (nRowsChanged > 0);
				}
			} catch (Exception ex) {
				if (MyLog.WARNING) MyLog.w(TAG, "setMessageState:Failed to create Call with callid=" + MyUtils.STR(msgid) + " state=" + state + " ex:" + ex);
			}
		} else {
			if (MyLog.WARNING) MyLog.w(TAG, "setMessageState: DB isn't open");
		}
		
		return bUpdated;
	}
	
	/**
	 * Returns the stored state for the callId, or -1 when no row exists, the database is closed,
	 * or the query fails. It closes its own cursor.
	 */
	protected static int getMessageState(SQLiteDatabase db, String act) {
		int retval = -1;

		if (MyLog.DEBUG) MyLog.d(TAG, "getMessageState");

		
		if (db != null && db.isOpen()) {
			String s = "callId='" + act + "'";
			Cursor retCursor = null;

			try {
				String[] args = new String[1];
	        	args[0] = act;
        		
        		// The callId is bound as a parameter, so quotes inside it need no escaping.
        		retCursor = db.rawQuery("select state from calls where  callId=?", args);
        		if (retCursor != null) {
            		if (MyLog.INFO) MyLog.i(TAG, "setMessageState: rowsChanged=" + retCursor.getCount());
            		if (retCursor.moveToFirst() ) {
            			retval = DBUtils.getInt(retCursor, "state");
            		}
        		}
			} catch (Exception ex) {
				if (MyLog.WARNING) MyLog.w(TAG, "setMessageState:Failed to create Call with callid=" + MyUtils.STR(act) + " ex:" + ex);
			}
			
			if (retCursor != null) { try { retCursor.close(); } catch (Exception e) {if (MyLog.ERROR) MyLog.e(TAG, "exception closing cursor: " + e.toString());}}
		} else {
			if (MyLog.WARNING) MyLog.w(TAG, "getMessageState: DB isn't open");
		}
		
		return retval;
	}
	
	/**
	 * Selects the rows that setMessageState flagged with syncParams 3. They stay flagged until
	 * resetSyncParam sets the flag to 0 for their msgId.
	 */
	static final String CALLS_FIND_MODIFIED_MESSAGES = "select * from calls where syncParams=3";
	
	/**
	 * Builds one VRActivity per flagged row, filling only id, extension, type, number, msgId,
	 * audio URL, name, location and state. It returns an empty list when nothing is flagged or the
	 * query fails.
	 */
	public static ArrayList<VRActivity> fetchModifiedMessages(SQLiteDatabase db) {
		ArrayList<VRActivity> retval = new ArrayList<VRActivity>();
		Cursor cCall = null;

		try {
			cCall = db.rawQuery(CALLS_FIND_MODIFIED_MESSAGES, null);
		} catch (Exception ex) {
			if (MyLog.WARNING) MyLog.w(TAG, "fetchDeletedNotes:Trouble with Query:" + CALLS_FIND_MODIFIED_MESSAGES + " e=" + ex);
		}

		if ( (cCall != null) && (cCall.getCount() > 0) && cCall.moveToFirst() ) {
			while ( !cCall.isAfterLast() ) {
				VRActivity vrAct = new VRActivity();
				try{
					vrAct.setAID(DBUtils.getString(cCall, "callId"));
					vrAct.setExtension(DBUtils.getString(cCall, "extension"));
					vrAct.setType(DBUtils.getString(cCall, "callType"));
					vrAct.setTNUM(DBUtils.getString(cCall, "number"));
					vrAct.setMsgId(DBUtils.getString(cCall, "msgId"));
					vrAct.setAudioURL(DBUtils.getString(cCall, "audioUrl"));
					vrAct.setCustomerName(DBUtils.getString(cCall, "name"));
					vrAct.setCallerLocation(DBUtils.getString(cCall, "location"));
					vrAct.setMessageState(DBUtils.getInt(cCall, "state"));
				} catch (Exception e) {
					if (MyLog.ERROR) MyLog.e(TAG, "exception in fetch message modifiedL: " + e.toString());}

				// The activity is added even when a setter threw, so a row can come back partly
				// filled.
				retval.add(vrAct);
				cCall.moveToNext();
			}
		}
		if (cCall != null) { try { cCall.close(); } catch (Exception e) {if (MyLog.ERROR) MyLog.e(TAG, "exception closing cursor: " + e.toString());}}
		return retval;
	}
	
	/**
	 * Clears the sync flag on every row with this msgId, typically after it has been handled. It
	 * returns true when at least one row changed.
	 */
	public static boolean resetSyncParam(SQLiteDatabase db, String msgid) {
		boolean bUpdated = false;

		if (MyLog.DEBUG) MyLog.d(TAG, "resetSyncParam");

		
		if (db != null && db.isOpen()) {
			String sFilter = "msgId=" + DatabaseUtils.sqlEscapeString(msgid);
			
			try {
        		ContentValues args = new ContentValues();
				args.clear();
        		args.put("syncParams", 0);

        		int nRowsChanged = db.update(DATABASE_TABLE, args, sFilter, null);
        		
				if (MyLog.INFO) MyLog.i(TAG, "resetSyncParam: rowsChanged=" + nRowsChanged);

				if (nRowsChanged > 0) {
					bUpdated = (nRowsChanged > 0);
				}
			} catch (Exception ex) {
				if (MyLog.WARNING) MyLog.w(TAG, "resetSyncParam:Failed to create Call with callid=" + MyUtils.STR(msgid) + " synchstate=0 ex:" + ex);
			}
		} else {
			if (MyLog.WARNING) MyLog.w(TAG, "resetSyncParam: DB isn't open");
		}
		
		return bUpdated;
	}

	/**
	 * One placeholder, the callId, which fetchByCallId binds.
	 */
	static final String CALLS_RAW_QUERY = "select * from calls where callId= ?";
	  
	/**
	 * Same joins as JOINED_RAW_QUERY_BY_CALLID but with no filter, returning every call newest
	 * first.
	 */
	static final String CALLS_NOTES_CONTACTS_RAW_QUERY = "select C._id,C.callId,C.number,C.startEpoch,C.duration,C.callType,C.callResult,C.extension,C.msgId,C.audioUrl,C.location,C.state,N.noteId,N.color,N.txt,CNCT.addrBkId,CNCT.displayName,CNCT.firstName,CNCT.lastName,CNCT.favorite from calls as C left outer join notes as N on C.callId=N.actId left outer join numbers as NUM on C.number=NUM.number left outer join contacts CNCT on NUM.contactId=CNCT._ID  order by C.startEpoch desc ";

	/**
	 * Ends after the joins with no WHERE or ORDER BY, so a condition and ordering can be appended
	 * to it.
	 */
	static final String CALLS_NOTES_CONTACTS_RAW_QUERY_SELECT = "select C._id,C.callId,C.number,C.startEpoch,C.duration,C.callType,C.callResult,C.extension,C.msgId,C.audioUrl,C.location,C.state,N.noteId,N.color,N.txt,CNCT.addrBkId,CNCT.displayName,CNCT.firstName,CNCT.lastName,CNCT.favorite from calls as C left outer join notes as N on C.callId=N.actId left outer join numbers as NUM on C.number=NUM.number left outer join contacts CNCT on NUM.contactId=CNCT._ID ";

	/**
	 * Expects one ? bound to a number, like JOINED_RAW_QUERY_BY_NUMBER, but stops before the ORDER
	 * BY clause.
	 */
	static final String CALLS_NOTES_CONTACTS_RAW_QUERY_SUB_SELECT_WHERE = "select C._id,C.callId,C.number,C.startEpoch,C.duration,C.callType,C.callResult,C.extension,C.msgId,C.audioUrl,C.location,C.state,N.noteId,N.color,N.txt,CNCT.addrBkId,CNCT.displayName,CNCT.firstName,CNCT.lastName,CNCT.favorite from calls as C left outer join notes as N on C.callId=N.actId left outer join numbers as NUM on C.number=NUM.number left outer join (select * from contacts CTT, numbers NMM where  NMM.contactId=CTT._ID and NMM.number=? order by CTT.updated desc limit 1) as CNCT where C.number=CNCT.number ";
	
    /**
     * Lists calls and sms messages for one number through activity, newest first. Both
     * placeholders take the same number.
     */
    public static String SELECT_ACTIVITY_FOR_NUMBER_ALL_INFO =
            "select ac._id, ac.type, ac.callId, ac.smsId, ac.startEpoch, ac.startTime, " +
            "c.number, c.extension, c.msgId,c.location, c.callType, c.callResult, c.audioUrl,c.duration, " +
            "sm.smsId, sm.dateEpoch as smsdateEpoch, sm.dir as smsdir, sm.txt as smstxt, sm.number as smsnumber, sm.lastMod as smslastMod " +
            "from  activity as ac left join  calls as c on c.callId=ac.callId left join  sms as sm on sm.smsId=ac.smsId " +
            "where " +
            " c.number=? or sm.number=?" +
            " order by  ac.startEpoch desc";
    
    /**
     * Finds the contact's number through numbers and contacts by addrBkId, which is bound to both
     * placeholders, then lists matching calls and sms through activity. group by ac._id keeps one
     * row per activity entry.
     */
    public static String SELECT_ACTIVITY_FOR_ABID_ALL_INFO =
            "select ac._id, ac.type, ac.callId, ac.smsId, ac.startEpoch, ac.startTime, " +
            "c.number, c.extension, c.msgId,c.location, c.callType, c.callResult, c.audioUrl,c.duration,c.state, " +
            "sm.smsId, sm.dateEpoch as smsdateEpoch, sm.dir as smsdir, sm.txt as smstxt, sm.number as smsnumber, sm.lastMod as smslastMod " +
            "from  activity as ac left join  calls as c on c.callId=ac.callId left join  sms as sm on sm.smsId=ac.smsId " +
            "where " +
            " c.number=(select number from numbers nn, contacts cc where nn.contactId=cc._id and cc.addrBkId=?) or " +
            "sm.number=(select number from numbers nn, contacts cc where nn.contactId=cc._id and cc.addrBkId=?)" +
            " group by ac._id " +
            " order by  ac.startEpoch desc";
	
	/**
	 * coalesce returns the call's location when it is non-NULL, and otherwise the sms location
	 * from the joined row.
	 */
	public static String SELECT_LOCATION_FOR_NUMBER = 
			"select coalesce(c.location, s.location) location from calls c left join sms as s on s.number=c.number where c.number=? or s.number=? limit 1";

    /**
     * The address book id comes from C.abId unless it is empty, and otherwise from the most recent
     * contact that owns the number. Rows in state 5 or with abandoned results are excluded. Inner
     * groups merge activity by newCallType, number, week and weekday; a voicemail gets newCallType
     * 'vmail' plus its _id, so each voicemail stays separate, while two missed incoming calls from
     * one number on one day merge into one group. The outer query keeps one row per contact _id
     * and returns the three newest by maa.
     */
    public static final String MODIFIED_SELECT_LAST_UNIQUE =
            "select* from (select '0' as queryid,CNCT._id,coalesce(case when length(C.abId)=0 then null else C.abId end, (select  addrBkId  from numbers as nm, contacts as cot where nm.number=coalesce(C.number,S.Number) and nm.contactID = cot._id order by cot.lastMod desc limit 1)) as addrBkId, coalesce(case when length(C.abId)=0 then null else C.abId end, (select  addrBkId  from numbers as nm, contacts as cot where nm.number=coalesce(C.number,S.Number) and nm.contactID = cot._id order by cot.lastMod desc limit 1)) as uqAddrBkId,CNCT.displayName,CNCT.firstName,CNCT.lastName,CNCT.favorite,coalesce(C.location, (select location from calls as css where css.number = S.Number)) as location,0 as numberType,coalesce(C.number,S.Number) number, N.txt,A.type,coalesce(A.callID,A.smsId) actId,max(A.startEpoch) as maa,max(A.startTime),strftime('%w',datetime(A.startEpoch,'unixepoch','localtime'))+0 dayOfWeek, strftime('%W',datetime(A.startEpoch,'unixepoch','localtime'))+0 weekOfYear,C.duration, case when C.callResult='vmail' then 'vmail'||C._id when C.callType='callin' and C.callResult='missed' then 'missed' else C.callType end as newCallType, C.callResult,C.extension,C.msgId,C.audioUrl, C.name, C.state,C.syncParams, S.smsId,S.dir,S.state, N.noteId,N.color from activity as A left outer join calls C on A.callId=C.callId left outer join sms S on A.smsId=S.smsId left outer join contacts CNCT on coalesce(case when length(C.abId)=0 then null else C.abId end, (select  addrBkId  from numbers as nm, contacts as cot where nm.number=coalesce(C.number,S.Number) and nm.contactID = cot._id order by cot.updated desc limit 1))=CNCT.addrBkId left outer join (select * from notes as nt order by nt.lastMod asc) as N on CNCT.addrBkId=N.addrBkId where (C.state<>5 or C.state is NULL) and (C.callResult<>'abandoned' or C.callResult is NULL) group by newCallType,number,weekOfYear,dayOfWeek order by max(A.startEpoch) asc) group by _id order by maa desc limit 3";


    /**
     * Lists every contact whose state is not 5. Each gets one preferred number ranked by
     * numberType 2, 3, 1, 4, 0, then any other; for example, types 1 and 3 give type 3. Each also
     * gets its latest note and one non-empty call location. Sorting uses the upper-cased display
     * name; an empty name sorts as '~' followed by the number, which places it after names that
     * start with letters or digits.
     */
    public static final String SELECT_ALL_CONTACTS_NOTES_NUMBERS_UNIQUE_LAST =
            "select * from (select '1' as queryid,  fcnct._id,  fcnct.addrBkId, fcnct.addrBkId as uqAddrBkId, fcnct.displayName, fcnct.state, fcnct.firstName, fcnct.lastName, fcnct.favorite, contact_call_table.location, contact_num_table.numberType, contact_num_table.number, contact_note_table.txt from contacts as fcnct left join (select  * from numbers as NUM, contacts as CNCT where NUM.contactId=CNCT._ID  and NUM.number<>'' and NUM.number is not null and NUM.numberType =(select numberType from numbers as nums where nums.contactId=NUM.contactId order by case numberType when 2 then 0 when 3 then 1 when 1 then 2 when 4 then 3 when 0 then 4 else 5 END asc limit 1) group by CNCT._Id ) as contact_num_table ON fcnct.addrBkId=contact_num_table.addrBkId left join (select * from (select * from (select nt.addrBkID,nt.noteId, nt.lastmod, nt.txt, nt.actId, 0 as callId from notes as nt, contacts as ct where nt.addrBkId=ct.addrBkId union select case when nt1.addrBkID=0 or nt1.addrBkID='' or nt1.addrBkID is NULL then cls1.abId else nt1.addrBkID end as addrBkId, nt1.noteId, nt1.lastmod, nt1.txt, nt1.actId,  cls1.callId from notes as nt1, calls as cls1 where nt1.actId=cls1.callId) as sn where lastMod=(select MAX(ntt1.lastmod) from (select nt.addrBkID, nt.lastmod, nt.txt, nt.actId, 0 as callId from notes as nt) as ntt1  where ntt1.addrBkId=sn.addrBkId or ntt1.actId=sn.callId) group by noteId) group by addrBkId) as contact_note_table ON fcnct.addrBkId=contact_note_table.addrBkId left join (select distinct cl.abId, cl.location from calls as cl, contacts as ct where cl.abId=ct.addrBkId and cl.location is not null and cl.location<>'' group by  cl.abId) as contact_call_table ON fcnct.addrBkId=contact_call_table.abId order by case when fcnct.displayName='' then '~'||contact_num_table.number else UPPER(fcnct.displayName) end asc ) where state<>5";

    /**
     * For each contact, takes the call whose startEpoch equals the contact's maximum and joins the
     * latest note. It drops contacts in state 5 and returns the three with the newest calls. Rows
     * carry queryid '0', while the contact list above uses '1'.
     */
    public static final String SELECT_LAST_3_UNIQUE =
            "select * from (select '0' as queryid, CLS._id as _id, CLS.addrBkId, CLS.addrBkId as uqAddrBkId,CLS.displayname as displayname, CLS.state as state, CLS.firstName as firstName, CLS.lastName as lastName,CLS.favorite as favorite,CLS.location as location, 0 as numberType, CLS.number as number, NTS.txt as txt from (select ct.addrBkId,c._id, c.callId, c.number,c.startEpoch,c.extension,c.msgId,c.location,ct.firstName,ct.lastName,ct.displayname,ct.state,ct.favorite from calls as c, contacts as ct where c.abId=ct.addrBkId and c.startEpoch=(select Max(startEpoch) from calls as ca where ca.abId=c.abId) order by c.startEpoch desc) as CLS left join (select * from (select * from (select nt.addrBkID,nt.noteId, nt.lastmod, nt.txt, nt.actId, 0 as callId from notes as nt, contacts as ct where nt.addrBkId=ct.addrBkId union select case when nt1.addrBkID=0 or nt1.addrBkID='' or nt1.addrBkID is NULL then cls1.abId else nt1.addrBkID end as addrBkId, nt1.noteId, nt1.lastmod, nt1.txt, nt1.actId,  cls1.callId from notes as nt1, calls as cls1 where nt1.actId=cls1.callId) as sn where lastMod=(select MAX(ntt1.lastmod) from (select nt.addrBkID, nt.lastmod, nt.txt, nt.actId, 0 as callId from notes as nt) as ntt1  where ntt1.addrBkId=sn.addrBkId or ntt1.actId=sn.callId) group by noteId) group by addrBkId) as NTS on CLS.addrBkId=NTS.addrBkId group by CLS.addrBkId order by CLS.startEpoch desc) where state<>5 limit 3";

	
	/**
	 * The private constructor prevents instances, so the class is used only through its static
	 * members.
	 */
	private Calls ( ) {
	}
}
