/*
 * Defines the SQLite sms table, its triggers and the static helpers that insert, update, query,
 * flag and delete its rows. VRSms objects are turned into ContentValues on the way in. Their sync
 * state is stored in synchparams, and that column is NULL when the state is SYNCED. createTable
 * must run before createTriggers, because each trigger is declared ON sms. Those triggers keep
 * rows of the activity and attachments tables keyed to the current smsId. Most helpers catch their
 * own exceptions and report failure as false, null or an empty list. Methods that return a Cursor
 * leave closing it to the caller, while the list-returning fetches close their own cursor.
 */
package com.norrolor.android.bca.persistance;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.api.vr.VRSms;
import com.norrolor.misc.SyncConstants;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;

/**
 * Sms table definitions and SQL support class.
 */
public class Sms implements BaseColumns, SmsColumns {

    /** Name of table that holds sms messages */
    public static final String DATABASE_TABLE = "sms";
    /**
     * Same ordering as SORT_BY_DATE_ASC, oldest message first by its epoch-seconds date.
     */
    public static final String DEFAULT_SORT_ORDER = "dateEpoch ASC";

    /** Used to filter on smsId */
    public static final String FILTER_BY_SMS_ID = "smsId=?";
    /** Used to filter on phone number */
    public static final String FILTER_BY_NUMBER = "number=?";
    /** Used to sort by to ensure message order */
    public static final String SORT_BY_DATE_ASC = "dateEpoch ASC";
    /** Used to sort by to ensure message order */
    public static final String SORT_BY_DATE_DESC = "dateEpoch DESC";
    /* Database creation SQL statement sms table */
    static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS sms (_id INTEGER PRIMARY KEY,smsId TEXT NOT NULL,dateEpoch INTEGER DEFAULT 0,dir INTEGER DEFAULT 0,txt TEXT,noteId INTEGER,state INTEGER DEFAULT 0,number TEXT,location TEXT,lastMod DATE DEFAULT CURRENT_TIMESTAMP,synchparams TEXT,UNIQUE(smsId));";

    /**
     * Takes two bind arguments, the smsId and the state. setSMSState uses it to check whether a
     * row is still in state 3 before changing it.
     */
    public static final String SELECT_SMS_WITH_STATE = "select * from  sms where smsId=? and state =? ";

    /**
     * adds an activity row for every sms inserted
     */
    private static final String CREATE_TRIGGER_INSERT_ACTIVITY_AFTER_INSERT = "CREATE TRIGGER insert_activity_after_insert_sms AFTER INSERT ON sms BEGIN  REPLACE INTO activity(type, smsId, startEpoch, starttime) VALUES(2, new.smsId, new.dateEpoch, datetime(new.dateEpoch,'unixepoch')); END ;";
    /**
     * smsId is UNIQUE in DATABASE_CREATE, so grouping by it still yields one result row per stored
     * row.
     */
    public static final String SELECT_ALL_SMS = "select * from  sms  group by smsId";
    /**
     * State 5 is the value markSMSDeleted writes, so this returns one row for each number that has
     * at least one soft-deleted message.
     */
    public static final String SELECT_ALL_DELETED_SMS = "select * from  sms where state=5  group by number";
    /**
     * fetchAllLocalSms runs this and then keeps only the rows whose parsed sync state is LOCAL, so
     * the Java side decides the final set.
     */
    public static final String SELECT_ALL_LOCAL_SMS = "select * from  sms  where synchparams <> NULL or synchparams <> ''";
    /**
     * dropTable runs this; IF EXISTS makes it a no-op when the table is absent.
     */
    private static final String DATABASE_DROP = "DROP TABLE IF EXISTS sms";
    /**
     * updates the activity table items referencing an sms when the sms is updated
     */
    private static final String UPDATE_ID_TRIGGER = "CREATE TRIGGER insert_activity_before_update_sms  AFTER UPDATE ON sms FOR EACH ROW  BEGIN UPDATE activity   SET  smsId = new.smsId, syncState=new.state   WHERE smsId = old.smsId ;  END";
    /**
     * Drops the trigger that UPDATE_ID_TRIGGER creates; it is passed through dropTrigger by
     * dropTriggers.
     */
    private static final String DROP_UPDATE_ID_TRIGGER = "DROP TRIGGER insert_activity_before_update_sms";
    /**
     * The self-join keeps a row t1 only when no row of the same number has a later dateEpoch,
     * which leaves the newest message per number. For example, rows of number N at dates 10, 20
     * and 30 leave only the row at 30. Soft-deleted rows (state 5) are then excluded, GROUP BY
     * collapses ties on the same latest date to one row, and threads come out newest first.
     */
    public static final String SELECT_ALL_SMS_THREADS = "select t1.* from sms t1 left outer join sms t2 on (t1.number=t2.number and t1.dateEpoch < t2.dateEpoch) where t2.number is NULL and t1.state<>5 group by t1.number order by dateEpoch desc";
    /**
     * Paired with CREATE_TRIGGER_INSERT_ACTIVITY_AFTER_INSERT and run through dropTrigger.
     */
    private static final String DROP_TRIGGER_INSERT_ACTIVITY_AFTER_INSERT = "DROP TRIGGER insert_activity_after_insert_sms";
    /**
     * Log tag used by every MyLog call in this class.
     */
    private static final String TAG = "Sms";
    /**
     * Adds the noteId column to a table that lacks it; DATABASE_CREATE already declares noteId for
     * newly created tables.
     */
    public static final String DATABASE_ALTER_SMS_VERSION_4_1 = "ALTER TABLE sms ADD noteId INTEGER;";
    /**
     * deletes the activity table items referencing a sms entry that has been deleted
     */
    private static final String CREATE_TRIGGER_DELETE_ACTIVITY_BEFORE_DELETE = "CREATE TRIGGER delete_activity_before_delete_sms BEFORE DELETE ON sms FOR EACH ROW  BEGIN DELETE FROM activity WHERE smsId=old.smsId; END ;";
    /**
     * Paired with CREATE_TRIGGER_DELETE_ACTIVITY_BEFORE_DELETE.
     */
    private static final String DROP_TRIGGER_DELETE_ACTIVITY_BEFORE_DELETE = "DROP TRIGGER delete_activity_before_delete_sms";
    /**
     * Lists the columns in the same order as DATABASE_CREATE. The raw "select *" readers below use
     * fixed positions, 1 for smsId and 7 for number, which hold for a table built by that
     * statement.
     */
    static final String[] ALL_COLUMNS = new String[] { //
            "_id", //
            "smsId", //
            "dateEpoch", //
            "dir", //
            "txt", //
            "noteId", //
            "state", //
            "number", //
            "location", //
            "lastMod", //
            "synchparams" };
    /**
     * deletes the attachments referencing a sms entry that has been deleted
     */
    private static final String CREATE_TRIGGER_DELETE_ATTACH = "CREATE TRIGGER delete_attach_before_sms BEFORE DELETE ON sms FOR EACH ROW  BEGIN DELETE FROM attachments WHERE activityid=old.smsId; END ;";
    /**
     * Paired with CREATE_TRIGGER_DELETE_ATTACH.
     */
    private static final String DROP_TRIGGER_DELETE_ATTACH = "DROP TRIGGER delete_attach_before_sms";
    /**
     * updates the attachments referencing an sms when the sms is updated
     */
    private static final String UPDATE_ATTACH_ID_TRIGGER = "CREATE TRIGGER update_attachid_with_smsid  AFTER UPDATE ON sms FOR EACH ROW  BEGIN UPDATE attachments   SET  activityid = new.smsId   WHERE activityid = old.smsId ;  END";
    /**
     * Paired with UPDATE_ATTACH_ID_TRIGGER.
     */
    private static final String DROP_UPDATE_ATTACH_ID_TRIGGER = "DROP TRIGGER update_attachid_with_smsid";

    /**
     * Private so the class is used only through its static constants and methods.
     */
    private Sms() {

    }

    /**
     * Returns all columns prefixed with the given table alias, comma separated
     */
    public static String getColumns(String sBase) {
        // The comma is appended after every column except the last, so alias "s" gives
        // "s._id,s.smsId,...,s.synchparams" with no trailing comma.
        StringBuffer sColumns = new StringBuffer("");
        String s = sBase + ".";
        // nIdx counts the columns already written, so the last column is the one where nIdx equals
        // nLen - 1.
        int nIdx = 0, nLen = ALL_COLUMNS.length;
        for (String sCol : ALL_COLUMNS) {
            sColumns.append(s).append(sCol);
            if (nIdx != nLen - 1) {
                sColumns.append(",");
            }
            nIdx++;
        }

        return sColumns.toString();
    }

    /**
     * Failures are logged and swallowed, so the caller gets no signal; because of IF NOT EXISTS,
     * calling this again on an existing table does nothing.
     */
    public static void createTable(SQLiteDatabase db) {
        if (MyLog.DEBUG) {
            MyLog.d(TAG, "createTable");
        }
        try {
            db.execSQL(DATABASE_CREATE);
        } catch (Exception e) {
            if (MyLog.ERROR) {
                MyLog.e(TAG, "createTable failed:" + DATABASE_CREATE);
            }
        }
    }

    /**
     * The statements carry no IF NOT EXISTS, so running this a second time makes each CREATE
     * TRIGGER fail inside createTrigger, where the failure is only logged. Both AFTER UPDATE
     * triggers fire on every update of a row, including updates that change only state or
     * synchparams.
     */
    public static void createTriggers(SQLiteDatabase db) {
        createTrigger(db, CREATE_TRIGGER_INSERT_ACTIVITY_AFTER_INSERT);
        createTrigger(db, CREATE_TRIGGER_DELETE_ACTIVITY_BEFORE_DELETE);
        createTrigger(db, UPDATE_ID_TRIGGER);
        createTrigger(db, CREATE_TRIGGER_DELETE_ATTACH);
        createTrigger(db, UPDATE_ATTACH_ID_TRIGGER);
    }

    /**
     * Drops only the table; the triggers on it go with it in SQLite, so dropTriggers is not needed
     * first.
     */
    public static void dropTable(SQLiteDatabase db) {
        if (MyLog.DEBUG) {
            MyLog.d(TAG, "dropTable");
        }
        try {
            db.execSQL(DATABASE_DROP);
        } catch (Exception e) {
            if (MyLog.ERROR) {
                MyLog.e(TAG, "dropTable failed:" + DATABASE_DROP);
            }
        }
    }

    /**
     * Executes whatever statement it is handed, so it also serves for the DROP_ strings if called
     * that way; errors are logged at ERROR level.
     */
    public static void createTrigger(SQLiteDatabase db, String sTrigger) {
        if (MyLog.DEBUG) {
            MyLog.d(TAG, "createTrigger:" + sTrigger);
        }
        try {
            db.execSQL(sTrigger);
        } catch (Exception e) {
            if (MyLog.ERROR) {
                MyLog.e(TAG, "createTrigger failed:" + sTrigger);
            }

        }
    }

    /**
     * The DROP TRIGGER statements carry no IF EXISTS, so dropping a trigger that was never created
     * throws here and is logged only as a warning.
     */
    public static void dropTrigger(SQLiteDatabase db, String sTrigger) {
        if (MyLog.DEBUG) {
            MyLog.d(TAG, "dropTrigger:" + sTrigger);
        }
        try {
            db.execSQL(sTrigger);
        } catch (Exception e) {
            if (MyLog.WARNING) {
                MyLog.w(TAG, "dropTrigger:" + sTrigger);
            }

        }
    }

    /**
     * Drops the five triggers in the same order createTriggers adds them; each one succeeds or
     * fails on its own.
     */
    public static void dropTriggers(SQLiteDatabase db) {
        dropTrigger(db, DROP_TRIGGER_INSERT_ACTIVITY_AFTER_INSERT);
        dropTrigger(db, DROP_TRIGGER_DELETE_ACTIVITY_BEFORE_DELETE);
        dropTrigger(db, DROP_UPDATE_ID_TRIGGER);
        dropTrigger(db, DROP_TRIGGER_DELETE_ATTACH);
        dropTrigger(db, DROP_UPDATE_ATTACH_ID_TRIGGER);
    }

    /**
     * Inserts an sms row
     * 
     * @return true if a row was inserted
     */
    protected static boolean createSms(SQLiteDatabase db, VRSms vrSms) {
        // Returns false for a closed or null database, a null sms, an empty smsId or number, a
        // direction other than 0 or 1, or any insert exception. Only a positive row id from the
        // insert yields true.
        if (MyLog.DEBUG) {
            MyLog.d(TAG, "createSms");
        }
        boolean bOk = false;
        if (db == null || !db.isOpen()) {
            if (MyLog.WARNING) {
                MyLog.w(TAG, "createSms:DB isn't open");
            }
            return bOk;
        }
        if (vrSms == null) {
            if (MyLog.WARNING) {
                MyLog.w(TAG, "createSms:missing sms");
            }
            return bOk;
        }
        // Stays -1 unless the insert returns, so the failure log shows -1 when the insert threw.
        long lId = -1;
        String sSmsId = vrSms.getId();
        if (MyUtils.isEmpty(sSmsId)) {
            if (MyLog.WARNING) {
                MyLog.w(TAG, "createSms:smsId is empty");
            }
            return bOk;
        }

        // The thread id of the VRSms is what is stored in the number column.
        String sNumber = vrSms.getThreadId();
        int iDir = vrSms.getDirection();
        if (MyLog.WARNING) {
            MyLog.w(TAG, "createSms:id=" + MyUtils.STR(sSmsId) + " num=" + MyUtils.STR(sNumber) + " dir=" + iDir);
        }

        try {
            ContentValues initialValues = new ContentValues();
            initialValues.clear();
            initialValues.put("smsId", sSmsId);
            // This check happens inside the try after smsId has been put, but it returns before
            // any write, so nothing is inserted.
            if (MyUtils.isEmpty(sNumber)) {
                if (MyLog.WARNING) {
                    MyLog.w(TAG, "createSms:number is empty");
                }
                return bOk;
            }
            // Stored after MyUtils.cleanPhoneNumber, so fetchSmsByNumber and the number-based
            // updates match only when given the same cleaned form.
            initialValues.put("number", MyUtils.cleanPhoneNumber(sNumber));
            String sLocation = vrSms.getLocation();
            // An empty location or text is simply left out of the values, so those columns stay
            // NULL in the new row.
            if (MyUtils.isEmpty(sLocation)) {
                if (MyLog.DEBUG) {
                    MyLog.d(TAG, "createSms:loc is empty");
                }
            }
            else {
                initialValues.put("location", sLocation);
            }
            String sTxt = vrSms.getTxt();
            if (MyUtils.notEmpty(sTxt)) {
                initialValues.put("txt", sTxt);
            }
            // Dates are kept in seconds; a missing or non-positive date is replaced by the current
            // time, so 5,999 ms becomes 5 s after the integer division.
            long lDateEpoch = vrSms.getDateEpoch();
            if (lDateEpoch <= 0) {
                if (MyLog.WARNING) {
                    MyLog.w(TAG, "createSms:invalid date overriding with current time");
                }
                lDateEpoch = System.currentTimeMillis() / 1000L;
            }
            initialValues.put("dateEpoch", lDateEpoch);
            // only directions 0 and 1 are accepted
            if (iDir != 0 && iDir != 1) {
                if (MyLog.WARNING) {
                    MyLog.w(TAG, "createSms:invalid direction=" + iDir + " skipping");
                }
                return bOk;

            }

            SyncConstants.SyncState syncState = vrSms.getSyncState();
            // synced rows carry no sync params
            if (syncState == SyncConstants.SyncState.SYNCED) {
                initialValues.putNull("synchparams");
            }
            else {
                initialValues.put("synchparams", SyncConstants.getSyncState(syncState));
            }            
            initialValues.put("dir", iDir);
            initialValues.put("state", vrSms.getState());

            if (MyLog.DEBUG) {
                MyLog.d(TAG, "createSms:Creating " + "SmsId=" + sSmsId + " num=" + MyUtils.STR(sNumber) + " loc=" + MyUtils.STR(sLocation)
                        + " txt=" + MyUtils.STR(sTxt) + " date=" + lDateEpoch + " dir=" + iDir + " syncparms=" + syncState);
            }
            // A second sms with an existing smsId violates UNIQUE(smsId), throws, and is reported
            // as false by the catch below. A successful insert fires the trigger that REPLACEs an
            // activity row of type 2 with this smsId and date.
            lId = db.insertOrThrow(DATABASE_TABLE, null, initialValues);
            if (MyLog.INFO) {
                MyLog.i(TAG, "createSms:Id=" + lId);
            }
        } catch (Exception ex) {
            if (MyLog.WARNING) {
                MyLog.w(TAG, "createSms:Failed to create sms with " + "smsId=" + MyUtils.STR(sSmsId) + " id=" + lId + " ex:" + ex);
            }
            return bOk;
        }

        // insertOrThrow reports failure by throwing, so this branch is only a guard for a
        // non-positive id.
        if (lId <= 0) {
            if (MyLog.WARNING) {
                MyLog.w(TAG, "createSms:Failed to create Sms with " + "smsId=" + MyUtils.STR(sSmsId) + " num=" + MyUtils.STR(sNumber) + " dir="
                        + iDir);
            }
        }
        bOk = (lId > 0);

        return bOk;
    }

    /**
     * Return a Cursor over the list of smss for a number
     * 
     * @param sNumber
     * @return Cursor over which smss found
     */
    protected static Cursor fetchSmsByNumber(SQLiteDatabase db, String sNumber) {
        // Returns null when the number is empty, the database is closed or the query throws.
        // Otherwise it returns an open cursor ordered oldest first that the caller must close.
        Cursor cSms = null;
        if (MyLog.DEBUG) {
            MyLog.d(TAG, "fetchSmsByNum:Number=" + MyUtils.STR(sNumber));
        }
        // The args array is built before the empty check, but it is used only on the query path.
        String[] asArgs = new String[] { sNumber };

        if (MyUtils.isEmpty(sNumber)) {
            if (MyLog.WARNING) {
                MyLog.w(TAG, "fetchSmsByNum:Missing Number");
            }
        }
        else if (db == null || !db.isOpen()) {
            if (MyLog.WARNING) {
                MyLog.w(TAG, "fetchSmsByNum:DB isn't open");
            }
        }
        else {
            try {
                cSms = db.query(DATABASE_TABLE, ALL_COLUMNS, FILTER_BY_NUMBER, asArgs, null, null, SORT_BY_DATE_ASC);
            } catch (Exception ex) {
                if (MyLog.WARNING) {
                    MyLog.w(TAG, "fetchSmsByNum:Trouble with Query" + ex);
                }
            }
            // getCount runs the query, so the logged count is what the caller will iterate.
            int nCount = 0;
            if (cSms != null) {
                nCount = cSms.getCount();
            }
            if (MyLog.DEBUG) {
                MyLog.d(TAG, "fetchSmsByNum:sSmsId=" + sNumber + " Cnt=" + nCount);
            }
        }

        return cSms;
    }

    /**
     * update the sms row matching sFilterSmsId with the given sms details
     * 
     * @param scSms
     * @return true if any row changed
     */
    protected static boolean updateSms(SQLiteDatabase db, String sFilterSmsId, VRSms scSms) {
        // The row is found by sFilterSmsId, while the smsId column is set from scSms.getId(), so
        // this can rename a message. The AFTER UPDATE triggers then move the activity and
        // attachment rows from the old id to the new one. Renaming to an id that another row
        // already uses breaks UNIQUE(smsId) and returns false.
        if (MyLog.DEBUG) {
            MyLog.d(TAG, "updSms");
        }
        boolean bOk = false;
        if (db == null || !db.isOpen()) {
            if (MyLog.WARNING) {
                MyLog.w(TAG, "updSms:DB isn't open");
            }
            return bOk;
        }
        if (scSms == null) {
            if (MyLog.WARNING) {
                MyLog.w(TAG, "updSms:missing sms");
            }
            return bOk;
        }

        // Every stored column except location, txt, noteId and lastMod is rewritten. An empty
        // location or text is left out, so the row keeps its previous value instead of being
        // cleared.
        ContentValues initialValues = new ContentValues();
        initialValues.clear();
        String sSmsId = scSms.getId();
        if (MyUtils.isEmpty(sSmsId)) {
            if (MyLog.WARNING) {
                MyLog.w(TAG, "updSms:smsId is empty");
            }
            return bOk;
        }
        initialValues.put("smsId", sSmsId);

        String sThreadId = scSms.getThreadId();
        if (MyUtils.isEmpty(sThreadId)) {
            if (MyLog.WARNING) {
                MyLog.w(TAG, "updSms:number is empty");
            }
            return bOk;
        }
        initialValues.put("number", MyUtils.cleanPhoneNumber(sThreadId));

        String sLocation = scSms.getLocation();
        if (MyUtils.isEmpty(sLocation)) {
            if (MyLog.DEBUG) {
                MyLog.d(TAG, "updSms:loc is empty");
            }
        }
        else {
            initialValues.put("location", sLocation);
        }

        String sTxt = scSms.getTxt();
        if (MyUtils.notEmpty(sTxt)) {
            initialValues.put("txt", sTxt);
        }

        // Uses the same seconds-based date and current-time fallback as createSms.
        long lDateEpoch = scSms.getDateEpoch();
        if (lDateEpoch <= 0) {
            if (MyLog.WARNING) {
                MyLog.w(TAG, "updSms:invalid date overriding with current time");
            }
            lDateEpoch = System.currentTimeMillis() / 1000L;
        }
        initialValues.put("dateEpoch", lDateEpoch);

        int iDir = scSms.getDirection();
        // Same 0-or-1 rule as createSms; an invalid direction aborts before any write.
        if (iDir != 0 && iDir != 1) {
            if (MyLog.WARNING) {
                MyLog.w(TAG, "updSms:invalid direction=" + iDir + " skipping");
            }
            return bOk;

        }
        initialValues.put("dir", iDir);
        initialValues.put("state", scSms.getState());
        // synced rows carry no sync params
        SyncConstants.SyncState syncState = scSms.getSyncState();

        if (syncState == SyncConstants.SyncState.SYNCED) {
            initialValues.putNull("synchparams");
        }
        else {
            initialValues.put("synchparams", SyncConstants.getSyncState(syncState));
        }
        if (MyLog.DEBUG) {
            MyLog.d(TAG, "updSms:Creating " + "SmsId=" + sSmsId + " num=" + MyUtils.STR(sThreadId) + " loc=" + MyUtils.STR(sLocation)
                    + " txt=" + MyUtils.STR(sTxt) + " date=" + lDateEpoch + " dir=" + iDir + " syncParam=" + syncState.toString());
        }
        int iRowsChanged = 0;
        try {
            // The filter uses the old id, so a row already renamed by an earlier update is not
            // found and the result is false.
            iRowsChanged = db.update(DATABASE_TABLE, initialValues, FILTER_BY_SMS_ID, new String[]{sFilterSmsId});
         } catch (Exception e) {
             if (MyLog.WARNING) {
                 MyLog.w(TAG, "updSms:Failed to updateSms oldId=" + sFilterSmsId + " newId=" + scSms.getId() + " ex:" + e);
              }
                   
             return false;
         }     
  
        if (MyLog.INFO) {
            MyLog.i(TAG, "updSms:oldId=" + sFilterSmsId + " newId=" + scSms.getId() + " rowsChanged=" + iRowsChanged);
        }

        // Zero changed rows, for example when no row has that smsId, gives false.
        bOk = (iRowsChanged > 0);

        return bOk;
    }

    /**
     * update the sync status
     * 
     * @return true if any row changed
     */
    protected static boolean setSyncState(SQLiteDatabase db, String sFilterSmsId, SyncConstants.SyncState syncState) {
        // Writes only synchparams for the row with sFilterSmsId. The AFTER UPDATE triggers still
        // fire and copy the row's current state into the activity row's syncState.
        if (MyLog.DEBUG) {
            MyLog.d(TAG, "updSyncParams");
        }
        boolean bOk = false;
        if (db == null || !db.isOpen()) {
            if (MyLog.WARNING) {
                MyLog.w(TAG, "updSyncParams:DB isn't open");
            }
            return bOk;
        }

        ContentValues initialValues = new ContentValues();
        initialValues.clear();

        // synced rows carry no sync params
        if (syncState == SyncConstants.SyncState.SYNCED) {
            initialValues.putNull("synchparams");
        }
        else {
            initialValues.put("synchparams", SyncConstants.getSyncState(syncState));
        }

        if (MyLog.DEBUG) {
            MyLog.d(TAG, "updSyncParams:updating " + "SmsId=" + sFilterSmsId + " syncParam=" + syncState.toString());
        }

        int iRowsChanged = 0;
        try {
            iRowsChanged = db.update(DATABASE_TABLE, initialValues, FILTER_BY_SMS_ID, new String[]{sFilterSmsId});
         } catch (Exception e) {
             if (MyLog.WARNING) {
                 MyLog.w(TAG, "updSyncParams:Failed to updateSms oldId=" + sFilterSmsId + " ex:" + e);
             }
                   
             return bOk;
         }     
       
        if (MyLog.INFO) {
            MyLog.i(TAG, "updSyncParms:syncParams smsId=" + sFilterSmsId + " rowsChanged=" + iRowsChanged);
        }

        // True when at least one row matched; because smsId is unique, that means exactly one.
        bOk = (iRowsChanged > 0);

        return bOk;
    }

    /**
     * update the sync status and the date
     * 
     * @return true if any row changed
     */
    protected static boolean setSyncStateAndDate(SQLiteDatabase db, String sFilterSmsId, SyncConstants.SyncState syncState, long lEpochDate) {
        // Like setSyncState, but it also overwrites dateEpoch. The update trigger copies only
        // smsId and state into activity, so the activity start time written on insert does not
        // follow the new date.
        if (MyLog.DEBUG) {
            MyLog.d(TAG, "updSyncParamAndDate: smsId=" + MyUtils.STR(sFilterSmsId) + " date=" + lEpochDate);
        }
        boolean bOk = false;
        if (db == null || !db.isOpen()) {
            if (MyLog.WARNING) {
                MyLog.w(TAG, "updSyncParamAndDate:DB isn't open");
            }
            return bOk;
        }

        ContentValues initialValues = new ContentValues();
        initialValues.clear();

        // synced rows carry no sync params
        if (syncState == SyncConstants.SyncState.SYNCED) {
            initialValues.putNull("synchparams");
        }
        else {
            initialValues.put("synchparams", SyncConstants.getSyncState(syncState));
        }

        // A non-positive date falls back to the current time in seconds, logged through MyLog.le
        // instead of a warning.
        if (lEpochDate <= 0) {
            if (MyLog.ERROR) {
                MyLog.le(TAG, "updSyncParamAndDate:invalid date overriding with current time");
            }
            lEpochDate = System.currentTimeMillis() / 1000L;
        }
        initialValues.put("dateEpoch", lEpochDate);

        if (MyLog.DEBUG) {
            MyLog.d(TAG, "updSyncParamAndDate:updating " + "SmsId=" + sFilterSmsId + " syncParam=" + syncState.toString());
        }

        int iRowsChanged = 0;
        try {
            iRowsChanged = db.update(DATABASE_TABLE, initialValues, FILTER_BY_SMS_ID, new String[]{sFilterSmsId});
       } catch (Exception e) {
           if (MyLog.WARNING) {
               MyLog.w(TAG, "updSyncParamAndDate:Failed to updateSms oldId=" + sFilterSmsId + " ex:" + e);
            }
                 
           return bOk;
       }     
       
        if (MyLog.INFO) {
            MyLog.i(TAG, "updSyncParamAndDate:syncParams smsId=" + sFilterSmsId + " rowsChanged=" + iRowsChanged);
        }

        bOk = (iRowsChanged > 0);

        return bOk;

    }

    /**
     * Return a Cursor over the sms specified by "Sms ID"
     * 
     * @param sSmsId
     *        id of the sms to retrieve
     * @return Cursor over the sms specified by "Sms ID"
     */
    protected static Cursor fetchSms(SQLiteDatabase db, String sSmsId) {
        // smsId is UNIQUE, so the cursor holds zero or one row and the sort has no effect. It
        // returns null on an empty id, a closed database or a query error, and the caller closes
        // the cursor.
        Cursor cSms = null;
        if (MyLog.DEBUG) {
            MyLog.d(TAG, "fetchSms:SmsId=" + MyUtils.STR(sSmsId));
        }
        String[] asArgs = new String[] { sSmsId };

        if (MyUtils.isEmpty(sSmsId)) {
            if (MyLog.WARNING) {
                MyLog.w(TAG, "fetchSms:Missing SmsId");
            }
        }
        else if (db == null || !db.isOpen()) {
            if (MyLog.WARNING) {
                MyLog.w(TAG, "fetchSms:DB isn't open");
            }
        }
        else {
            try {
                cSms = db.query(DATABASE_TABLE, ALL_COLUMNS, FILTER_BY_SMS_ID, asArgs, null, null, SORT_BY_DATE_ASC);
            } catch (Exception ex) {
                if (MyLog.WARNING) {
                    MyLog.w(TAG, "fetchSms:Trouble with Query" + ex);
                }
            }
            int nCount = 0;
            if (cSms != null) {
                nCount = cSms.getCount();
            }
            if (MyLog.DEBUG) {
                MyLog.d(TAG, "fetchSms:sSmsId=" + sSmsId + " Count=" + nCount);
            }
        }

        return cSms;
    }

    /**
     * Retrieves all sms ids
     */
    protected static ArrayList<String> fetchAllSMSIDs(SQLiteDatabase db) {
        // A null database makes rawQuery throw inside this try, so the result is an empty list
        // instead of an exception.
        Cursor cSms = null; 
        try {
            cSms = db.rawQuery(SELECT_ALL_SMS, null);            
        } catch (Exception ex) {
            if (MyLog.WARNING) {
                MyLog.w(TAG, "fetchAllCallIDs:Trouble with Query:" + SELECT_ALL_SMS + " e=" + ex);
            }
        }

        ArrayList<String> retval = new ArrayList<String>();
        
        // The moveToFirst and isAfterLast loop visits each result row once.
        if (cSms != null && cSms.getCount()>0 ) {
              if (cSms.moveToFirst()) {
                  while (!cSms.isAfterLast()) {
                      try {
                          // column 1 is smsId
                          String s_noteid = cSms.getString(1);
                          // Empty ids are skipped, and any exception reading a row is swallowed so
                          // the remaining rows are still read.
                          if (!MyUtils.isEmpty(s_noteid))
                              retval.add(s_noteid);
                      } catch (Exception ex1) {

                      }
                      
                      cSms.moveToNext();
                  }
              }
          }
        
        // The cursor is always closed here, whether or not any rows were read.
        if (cSms != null) {
            try {
                cSms.close();
            } catch (Exception ex) {
                if (MyLog.ERROR)
                    MyLog.e(TAG, "exception closing cursor: " + ex.toString());
            }    
        }
        
        return retval;
    }

    
    /**
     * Retrieves the numbers of all deleted sms threads
     */
    protected static ArrayList<String> fetchAllDeletedSMS(SQLiteDatabase db) {
        // Returns each number that has a soft-deleted (state 5) row once, because the query groups
        // by number.
        Cursor cSms = null;        
        try {
            cSms = db.rawQuery(SELECT_ALL_DELETED_SMS, null);            
        } catch (Exception ex) {
            if (MyLog.WARNING) {
                MyLog.w(TAG, "fetchAllCallIDs:Trouble with Query:" + SELECT_ALL_DELETED_SMS + " e=" + ex);
            }
        }

        ArrayList<String> retval = new ArrayList<String>();
        
        if (cSms != null && cSms.getCount()>0 ) {
              if (cSms.moveToFirst()) {
                  while (!cSms.isAfterLast()) {
                      try {
                          // column 7 is number
                          String s_noteid = cSms.getString(7);
                          if (!MyUtils.isEmpty(s_noteid))
                              retval.add(s_noteid);
                      } catch (Exception ex1) {

                      }
                      
                      cSms.moveToNext();
                  }
              }
          }
        
        if (cSms != null) {
            try {
                cSms.close();
            } catch (Exception ex) {
                if (MyLog.ERROR)
                    MyLog.e(TAG, "exception closing cursor: " + ex.toString());
            }    
        }
        
        return retval;
    }

    /**
     * Retrieves all sms whose sync state is still local
     */
    protected static ArrayList<VRSms> fetchAllLocalSms(SQLiteDatabase db) {
        // Rows are mapped through BCAUtils.getSms, and only those whose sync state is LOCAL are
        // returned. Other rows are logged at the local-error level, and rows that fail to map are
        // skipped silently.
        Cursor cSms = null;
        String[] selectionArgs = null;        
        try {
            cSms = db.rawQuery(SELECT_ALL_LOCAL_SMS, selectionArgs);            
        } catch (Exception ex) {
            if (MyLog.WARNING) {
                MyLog.w(TAG, "fetchAllLocalSms:Trouble with Query:" + SELECT_ALL_LOCAL_SMS + " e=" + ex);
            }
        }

        ArrayList<VRSms> alScSms = new ArrayList<VRSms>();        
        if (cSms != null && cSms.getCount()>0 ) {
              if (cSms.moveToFirst()) {
                  while (!cSms.isAfterLast()) {
                      try {
                          VRSms scSms = BCAUtils.getSms(cSms);
                          if (scSms != null) {
                              SyncConstants.SyncState syncState=scSms.getSyncState();
                              if (syncState == SyncConstants.SyncState.LOCAL) {
                                  alScSms.add(scSms);
                              }
                              else if (MyLog.ERROR_LOCAL) {
                                  MyLog.le(TAG,"fetchAllLocalSms:skipping state="+syncState+ " aid="+scSms.getId());
                              }
                          }
                      } catch (Exception ex1) {

                      }
                      
                      cSms.moveToNext();
                  }
              }
          }
        
        if (cSms != null) {
            try {
                cSms.close();
            } catch (Exception ex) {
                if (MyLog.ERROR)
                    MyLog.e(TAG, "fetchAllLocalSms:exception closing cursor: " + ex.toString());
            }    
        }
        
        return alScSms;
    }

    /**
     * Removes the sms rows whose smsIds are in the list passed
     * 
     * @param sms list of sms ids to delete
     * @return true if every sms was deleted
     */
    protected static boolean deleteSMSInternal(SQLiteDatabase db, ArrayList<String> sms) {
        // bResult stays false for a closed database or an empty list, so an empty list reports
        // false rather than success.
        boolean bResult = false;
        boolean retval = true;
        if (MyLog.DEBUG) {
            MyLog.d(TAG, "deletesmsInternal");
        }
        
        if (db == null || !db.isOpen()) {
            if (MyLog.WARNING)
                MyLog.w(TAG, "deletesmsInternal: DB isn't open");
        }
        else if(sms.size()<1) {
            if (MyLog.INFO) {
                MyLog.i(TAG, "deletesmsInternal: Array passed is empty");
            }            
        }
        else {
            // The &= runs the right side on every pass, so each id is still deleted after an
            // earlier failure. For ids a, b and c where b is missing, a and c are removed and the
            // result is false.
            for (String n: sms) {
                String[] selectionArgs = new String[1];            
                selectionArgs[0] = n;
                String s = "smsId='" + selectionArgs[0] + "'";
                try {
                    retval &= deleteSMSInternal(db, n);
                } catch (Exception ex) {
                    if (MyLog.WARNING) {
                        MyLog.w(TAG, "deletesmsInternal: trouble with Query" + ex);
                    }                    
                }
            }
            bResult = retval;
        }
        
        return bResult;
    }

    /**
     * Removes the sms row with the given smsId
     * 
     * @return true if exactly one row was deleted
     */
    protected static boolean deleteSMSInternal(SQLiteDatabase db, String n) {
        // True only when exactly one row was deleted; with UNIQUE(smsId) that means the id
        // existed. The BEFORE DELETE triggers first remove the activity rows and attachments tied
        // to this smsId.
        boolean bResult = false;
        boolean retval = true;
        if (MyLog.DEBUG) {
            MyLog.d(TAG, "deletesmsInternal");
        }
        
        if (db == null || !db.isOpen()) {
            if (MyLog.WARNING)
                MyLog.w(TAG, "deletesmsInternal: DB isn't open");
        }
        else {
            String[] selectionArgs = new String[1];            
            // The id goes in as a bind argument, not into the SQL text.
            selectionArgs[0] = String.valueOf(n);
            String s = "smsId=?";
            try {
                retval &= db.delete(DATABASE_TABLE, s, selectionArgs) == 1;
            } catch (Exception ex) {
                retval = false;
                if (MyLog.WARNING) {
                    MyLog.w(TAG, "deletesmsInternal: trouble with Query" + ex);
                }                    
            }
            bResult = retval;
        }
        
        return bResult;
    }

    /**
     * Removes the sms rows of the given number
     * 
     * @return true if exactly one row was deleted
     */
    protected static boolean deleteSMSThread(SQLiteDatabase db, String number) {
        // Deletes every row with this number, and each deletion fires the activity and attachment
        // triggers for that row. The result is true only when exactly one row went, so a thread of
        // three messages is fully removed but reports false.
        boolean bResult = false;
        boolean retval = true;
        if (MyLog.DEBUG) {
            MyLog.d(TAG, "deletesmsInternal");
        }
        
        if (db == null || !db.isOpen()) {
            if (MyLog.WARNING)
                MyLog.w(TAG, "deletesmsInternal: DB isn't open");
        }
        else {
            String[] selectionArgs = new String[1];            
            selectionArgs[0] = String.valueOf(number);
            String s = "number=?";
            try {
                retval &= db.delete(DATABASE_TABLE, s, selectionArgs) == 1;
            } catch (Exception ex) {
                retval = false;
                if (MyLog.WARNING) {
                    MyLog.w(TAG, "deletesmsInternal: trouble with Query" + ex);
                }                    
            }
            bResult = retval;
        }
        
        return bResult;
    }

    protected static boolean markSMSDeleted(SQLiteDatabase db, String number) {
        // Soft delete: sets state 5 on every row of the number and returns true if any row
        // changed. Those rows then drop out of SELECT_ALL_SMS_THREADS and show up in
        // fetchAllDeletedSMS. The update trigger also copies 5 into the matching activity rows'
        // syncState.
        boolean bResult = false;
        boolean retval = true;
        if (MyLog.DEBUG) {
            MyLog.d(TAG, "markSMSDeleted");
        }
        
        if (db == null || !db.isOpen()) {
            if (MyLog.WARNING)
                MyLog.w(TAG, "markSMSDeleted: DB isn't open");
        }
        else {
            String[] selectionArgs = new String[1];            
            selectionArgs[0] = String.valueOf(number);
            String s = "number=?";
            try {
                ContentValues cv = new ContentValues();
                cv.put("state", 5);
                retval &= db.update(DATABASE_TABLE, cv, s, selectionArgs) > 0;
            } catch (Exception ex) {
                retval = false;
                if (MyLog.WARNING) {
                    MyLog.w(TAG, "deletesmsInternal: trouble with Query" + ex);
                }                    
            }
            bResult = retval;
        }
        
        return bResult;
    }

    /**
     * Sets state 1 on every row of the number and returns true if any row changed; it logs under
     * the markSMSDeleted tag. The update trigger copies 1 into the matching activity rows'
     * syncState.
     */
    protected static boolean markSMSRead(SQLiteDatabase db, String number) {
        boolean bResult = false;
        boolean retval = true;
        if (MyLog.DEBUG) {
            MyLog.d(TAG, "markSMSDeleted");
        }
        
        if (db == null || !db.isOpen()) {
            if (MyLog.WARNING)
                MyLog.w(TAG, "markSMSDeleted: DB isn't open");
        }
        else {
            String[] selectionArgs = new String[1];            
            selectionArgs[0] = String.valueOf(number);
            String s = "number=?";
            try {
                ContentValues cv = new ContentValues();
                cv.put("state", 1);
                retval &= db.update(DATABASE_TABLE, cv, s, selectionArgs) > 0;
            } catch (Exception ex) {
                retval = false;
                if (MyLog.WARNING) {
                    MyLog.w(TAG, "deletesmsInternal: trouble with Query" + ex);
                }                    
            }
            bResult = retval;
        }
        
        return bResult;
    }

    protected static boolean setSMSState(SQLiteDatabase db, String act, int state) {
       // Starts true, so the skip path below returns true without writing.
       boolean bOk = true;
       ContentValues args = null;
       if (MyLog.DEBUG) {
           MyLog.d(TAG, "setSMSState");
       }
       if (db == null || !db.isOpen()) {
           if (MyLog.WARNING) {
               MyLog.w(TAG, "setSMSState: DB isn't open");
           }
           return false;
       }
       
       Cursor cNote = null;
       // The state column has INTEGER affinity, so SQLite compares the text "3" bound here as the
       // number 3.
       String[] asArgs = new String[] { act, "3"};        
       try {
           cNote = db.rawQuery(SELECT_SMS_WITH_STATE, asArgs);            
       } catch (Exception ex) {
           if (MyLog.WARNING) {
               MyLog.w(TAG, "fetchAllCallIDs:Trouble with Query:" + SELECT_SMS_WITH_STATE + " e=" + ex);
           }
       }
       
       // Update only when row act is still in state 3. A row in any other state, or no row at all,
       // gives a count of 0, and the method returns true with nothing written. If the query itself
       // threw, cNote is null and the code falls through to the update.
       if (cNote != null && cNote.getCount() == 0) {
           if (cNote != null) {
               try {
                   cNote.close();
               } catch (Exception ex) {
                   if (MyLog.ERROR)
                       MyLog.e(TAG, "exception closing cursor: " + ex.toString());
               }
           }
           if (MyLog.DEBUG) {
               MyLog.d(TAG, "setSMSState already marked read.. skipping: " + act + " state: " + state);
           }
       }
       else {
           if (cNote != null) {
               try {
                   cNote.close();
               } catch (Exception ex) {
                   if (MyLog.ERROR)
                       MyLog.e(TAG, "exception closing cursor: " + ex.toString());
               }
           }
           
          String sFilter = "smsId=?";
           try {
               args = new ContentValues();
               args.clear();
               args.put("state", state);
               // Updates by smsId only; the state-3 check above is a separate query, not part of
               // this filter.
               int nRowsChanged = db.update(DATABASE_TABLE, args, sFilter, new String[] { String.valueOf(act) });
               if (MyLog.INFO) {
                   MyLog.i(TAG, "setSMSState: rowsChanged=" + nRowsChanged);
               }
               // False when no row with that smsId exists; an exception returns false directly.
               bOk = (nRowsChanged > 0);
       
           } catch (Exception e) {
               if (MyLog.WARNING) {
                  MyLog.w(TAG, "setSMSState : Failed to create Sms with " + "callid=" + MyUtils.STR(act) + " state=" + state + " ex:"
                          + e);
               }
               return false;
           }
       }
       
       return bOk;
    }

    /**
     * When MyLog.DEBUG is set it logs and returns at once; otherwise it logs the start and end
     * messages. Neither path touches the database.
     */
    public static void dbgSeedTestData(SQLiteDatabase db) {
        if (MyLog.ERROR) {
            MyLog.e(TAG, "dbgSeedTestData");
        }
        if (MyLog.DEBUG) {
            if (MyLog.ERROR) {
                MyLog.e(TAG, "dbgSeedTestData:Not Seeding");
            }
            return;
        }
        if (MyLog.ERROR) {
            MyLog.e(TAG, "dbgSeedTestData:Done Seeding");
        }
    }

    /**
     * @param db
     * @return cursor over the latest sms of each thread
     */
    protected static Cursor fetchSmsThreads(SQLiteDatabase db) {
        // Returns a cursor with the latest non-deleted message of each number, newest first, or
        // null when the database is closed or the query fails. The caller closes the cursor.
        Cursor cSmsThreads = null;
        if (MyLog.DEBUG) {
            MyLog.d(TAG, "fetchSmsThreads");
        }
        if (db == null || !db.isOpen()) {
            if (MyLog.WARNING) {
                MyLog.w(TAG, "fetchSmsByNum:DB isn't open");
            }
        }
        else {
            try {
                cSmsThreads = db.rawQuery(SELECT_ALL_SMS_THREADS, null);
            } catch (Exception ex) {
                if (MyLog.WARNING) {
                    MyLog.w(TAG, "fetchSmsThreads:Trouble with Query:" + SELECT_ALL_SMS_THREADS + " e=" + ex);
                }
            }
            // getCount runs the query, so the log reports the number of threads.
            int nCount = 0;
            if (cSmsThreads != null) {
                nCount = cSmsThreads.getCount();
            }
            if (MyLog.DEBUG) {
                MyLog.d(TAG, "fetchSmsThreads: Cnt=" + nCount);
            }
        }

        return cSmsThreads;
    }

}
