/*
 * Keeps one writable SQLite connection behind a lazily created singleton and offers task-sized
 * reads and writes over calls, SMS, notes, contacts, numbers, attachments and a grouped activity
 * view. Almost every public method follows the same path: it calls open(), which fetches the
 * writable database once and then reuses it, checks that m_sqldb is non-null and open, and then
 * either runs raw SQL kept in this class or passes m_sqldb to a table helper such as Calls, Sms,
 * Notes, Contacts, Numbers, Attachments or Activity. When no database can be had, these methods
 * log and return null, false, an empty string or -1 instead of throwing. close() is empty, so the
 * shared connection stays open for as long as the instance lives. Callers own every Cursor handed
 * back and must close it.
 */
package com.norrolor.android.bca.persistance;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrolor.android.bca.model.AttachEntry;
import com.norrolor.android.bca.model.CustomerDetailsProcessor;
import com.norrolor.android.bca.model.MyCall;
import com.norrolor.android.bca.model.MyContact;
import com.norrolor.android.bca.ui.screen.ActivityFragment;
import com.norrolor.android.bca.ui.screen.RecentListActivity;
import com.norrolor.android.bca.util.DBUtils;
import com.norrolor.api.vr.VRActivity;
import com.norrolor.api.vr.VRCustomer;
import com.norrolor.api.vr.VRNote;
import com.norrolor.api.vr.VRSms;
import com.norrolor.misc.SyncConstants;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Random;

// singleton DB accessor class
public class BCMDB extends BCMdbOpenHelper
{
    /**
     * Log tag shared by every MyLog call in this class, including the static decoders getNote(),
     * getSms() and dbgLogCursorColumns().
     */
    private final static String TAG = "BCMDB";

    // grouped activity view: calls and sms joined with notes and contacts
    private final static String ACTIVITY_ALL_COLUMNS = "select A._id,Count(A.type) cnt,A.type,coalesce(A.callID,A.smsId) actId,max(A.startEpoch),max(A.startTime),strftime('%w',datetime(A.startEpoch,'unixepoch','localtime'))+0 dayOfWeek,strftime('%W',datetime(A.startEpoch,'unixepoch','localtime'))+0 weekOfYear,coalesce(C.number,S.Number) myNumber,C.duration,case when C.callResult='vmail' then 'vmail'||C._id when C.callType='callin' and C.callResult='missed' then 'missed' else C.callType end as newCallType,C.callResult,C.extension,C.msgId,C.audioUrl,coalesce(case when length(C.abId)=0 then null else C.abId end, (select  addrBkId  from numbers as nm, contacts as cot where nm.number=coalesce(C.number,S.Number) and nm.contactID = cot._id order by cot.lastMod desc limit 1)) as abId, C.name,coalesce(C.location, S.location) as location,C.state,C.syncParams,S.smsId,S.dir,S.txt txt,S.state,N.noteId,N.color,N.txt,CNCT.displayName,CNCT.firstName,CNCT.lastName,CNCT.favorite from activity as A left outer join calls C on A.callId=C.callId left outer join sms S on A.smsId=S.smsId left outer join (select noteId,color,txt,actId from notes group by actId) N on C.callId=N.actId or S.smsId=N.actId left outer join contacts CNCT on coalesce(case when length(C.abId)=0 then null else C.abId end, (select  addrBkId  from numbers as nm, contacts as cot where nm.number=coalesce(C.number,S.Number) and nm.contactID = cot._id order by cot.lastMod desc limit 1))=CNCT.addrBkId where (C.state<>5 or C.state is NULL) and (C.callResult<>'abandoned' or C.callResult is NULL) and (A.syncState<>5 or A.syncState is NULL) group by newCallType,myNumber,weekOfYear,dayOfWeek order by max(A.startEpoch) desc";

    // activity view limited to voice mails
    private final static String ACTIVITY_FILTER_VM = "select * from (select A._id,Count(A.type) cnt,A.type,coalesce(A.callID,A.smsId) actId,max(A.startEpoch),max(A.startTime),strftime('%w',datetime(A.startEpoch,'unixepoch','localtime'))+0 dayOfWeek,strftime('%W',datetime(A.startEpoch,'unixepoch','localtime'))+0 weekOfYear,coalesce(C.number,S.Number) myNumber,C.duration,case when C.callResult='vmail' then 'vmail'||C._id when C.callType='callin' and C.callResult='missed' then 'missed' else C.callType end as newCallType,C.callResult,C.extension,C.msgId,C.audioUrl,coalesce(case when length(C.abId)=0 then null else C.abId end, (select  addrBkId  from numbers as nm, contacts as cot where nm.number=coalesce(C.number,S.Number) and nm.contactID = cot._id order by cot.lastMod desc limit 1)) as abId, C.name,coalesce(C.location, S.location) as location,C.state,C.syncParams,S.smsId,S.dir,S.txt txt,S.state,N.noteId,N.color,N.txt,CNCT.displayName,CNCT.firstName,CNCT.lastName,CNCT.favorite from activity as A left outer join calls C on A.callId=C.callId left outer join sms S on A.smsId=S.smsId left outer join (select noteId,color,txt,actId from notes group by actId) N on C.callId=N.actId or S.smsId=N.actId left outer join contacts CNCT on coalesce(case when length(C.abId)=0 then null else C.abId end, (select  addrBkId  from numbers as nm, contacts as cot where nm.number=coalesce(C.number,S.Number) and nm.contactID = cot._id order by cot.lastMod desc limit 1))=CNCT.addrBkId where (C.state<>5 or C.state is NULL) and (C.callResult<>'abandoned' or C.callResult is NULL)  and (A.syncState<>5 or A.syncState is NULL) group by newCallType,myNumber,weekOfYear,dayOfWeek order by max(A.startEpoch) desc  ) where callResult='vmail'";

    // activity view limited to calls that aren't voice mails
    private final static String ACTIVITY_FILTER_CALLS = "select * from (select A._id,Count(A.type) cnt,A.type,coalesce(A.callID,A.smsId) actId,max(A.startEpoch),max(A.startTime),strftime('%w',datetime(A.startEpoch,'unixepoch','localtime'))+0 dayOfWeek,strftime('%W',datetime(A.startEpoch,'unixepoch','localtime'))+0 weekOfYear,coalesce(C.number,S.Number) myNumber,C.duration,case when C.callResult='vmail' then 'vmail'||C._id when C.callType='callin' and C.callResult='missed' then 'missed' else C.callType end as newCallType,C.callResult,C.extension,C.msgId,C.audioUrl,coalesce(case when length(C.abId)=0 then null else C.abId end, (select  addrBkId  from numbers as nm, contacts as cot where nm.number=coalesce(C.number,S.Number) and nm.contactID = cot._id order by cot.lastMod desc limit 1)) as abId, C.name,coalesce(C.location, S.location) as location,C.state,C.syncParams,S.smsId,S.dir,S.txt txt,S.state,N.noteId,N.color,N.txt,CNCT.displayName,CNCT.firstName,CNCT.lastName,CNCT.favorite, A.callId as cllid from activity as A left outer join calls C on A.callId=C.callId left outer join sms S on A.smsId=S.smsId left outer join (select noteId,color,txt,actId from notes group by actId) N on C.callId=N.actId or S.smsId=N.actId left outer join contacts CNCT on coalesce(case when length(C.abId)=0 then null else C.abId end, (select  addrBkId  from numbers as nm, contacts as cot where nm.number=coalesce(C.number,S.Number) and nm.contactID = cot._id order by cot.lastMod desc limit 1))=CNCT.addrBkId where (C.state<>5 or C.state is NULL) and (C.callResult<>'abandoned' or C.callResult is NULL)  and (A.syncState<>5 or A.syncState is NULL) group by newCallType,myNumber,weekOfYear,dayOfWeek order by max(A.startEpoch) desc  ) where callResult<>'vmail' and cllid<>''";

    // activity view limited to sms
    private final static String ACTIVITY_FILTER_SMS = "select * from (select A._id,Count(A.type) cnt,A.type,coalesce(A.callID,A.smsId) actId,max(A.startEpoch),max(A.startTime),strftime('%w',datetime(A.startEpoch,'unixepoch','localtime'))+0 dayOfWeek,strftime('%W',datetime(A.startEpoch,'unixepoch','localtime'))+0 weekOfYear,coalesce(C.number,S.Number) myNumber,C.duration,case when C.callResult='vmail' then 'vmail'||C._id when C.callType='callin' and C.callResult='missed' then 'missed' else C.callType end as newCallType,C.callResult,C.extension,C.msgId,C.audioUrl,coalesce(case when length(C.abId)=0 then null else C.abId end, (select  addrBkId  from numbers as nm, contacts as cot where nm.number=coalesce(C.number,S.Number) and nm.contactID = cot._id order by cot.lastMod desc limit 1)) as abId, C.name,coalesce(C.location, S.location) as location,C.state,C.syncParams,S.smsId,S.dir,S.txt txt,S.state,N.noteId,N.color,N.txt,CNCT.displayName,CNCT.firstName,CNCT.lastName,CNCT.favorite from activity as A left outer join calls C on A.callId=C.callId left outer join sms S on A.smsId=S.smsId left outer join (select noteId,color,txt,actId from notes group by actId) N on C.callId=N.actId or S.smsId=N.actId left outer join contacts CNCT on coalesce(case when length(C.abId)=0 then null else C.abId end, (select  addrBkId  from numbers as nm, contacts as cot where nm.number=coalesce(C.number,S.Number) and nm.contactID = cot._id order by cot.lastMod desc limit 1))=CNCT.addrBkId where (C.state<>5 or C.state is NULL) and (C.callResult<>'abandoned' or C.callResult is NULL)  and (A.syncState<>5 or A.syncState is NULL) group by newCallType,myNumber,weekOfYear,dayOfWeek order by max(A.startEpoch) desc ) where smsId<>''";

    /**
     * The single connection all methods use. Only open() assigns it, and nothing sets it back to
     * null, so once a database has been obtained every later open() call reuses it.
     */
    private SQLiteDatabase m_sqldb;

    /**
     * Created on the first getInstance() call. Later calls return this same object whatever
     * Context they pass, so the context from the first call is the one kept.
     */
    private static BCMDB mInstance;
	/**
	 * Always an application context, because getInstance() is the only caller of the constructor
	 * and it passes ctx.getApplicationContext().
	 */
	Context m_context;

    /**
     * Private so that instances come only from getInstance(). The context is handed to the
     * BCMdbOpenHelper constructor, and open() later calls that helper's getWritableDatabase().
     */
    private BCMDB(Context ctx)
    {
        super(ctx);
        m_context = ctx;
    }

    /**
     * A null mInstance means first use, so the helper is built then. It is built from the
     * application context because the singleton lives as long as the process, and holding a
     * caller's Activity or Service context for that long would keep that component reachable.
     */
    public static BCMDB getInstance(Context ctx)
    {
        if (mInstance == null) {
            mInstance = new BCMDB(ctx.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * open the database
     * @return true if opened or already open. false on any failures.
     */
    public boolean open()
    {
        // Passes bForce false, so an existing connection is reused and getWritableDatabase() runs
        // only when m_sqldb is still null.
        return open(false);
    }

    /**
     * open the database, optionally getting a writable database again
     * even if we already hold one.
     *
     * @return true if opened or already open. false on any failures.
     */
    public boolean open(boolean bForce)
    {
        if(MyLog.VERBOSE) MyLog.v(TAG, "open:get a writeable DB");
        // With a stored connection and no force, nothing is fetched and true is returned straight
        // away. With bForce true, the writable database is fetched again and replaces m_sqldb even
        // though one is already held.
        if (m_sqldb != null && bForce == false)
        {
            if(MyLog.VERBOSE) MyLog.v(TAG, "open:Already Open");
        }
        else
        {
            try
            {
                if(MyLog.VERBOSE) MyLog.v(TAG, "open:Opening");
                // On an exception m_sqldb keeps its previous value, which is null on a first
                // failed attempt. That is why the fetch methods ignore open()'s boolean and test
                // m_sqldb != null and isOpen() themselves.
                m_sqldb = super.getWritableDatabase();
            }
            catch(Exception e)
            {
                if(MyLog.ERROR) MyLog.d(TAG, "open:failed to open db:ex=" + e);
                return false;
            }
        }
        return true;
    }

    // the database stays open for the life of the singleton
    @Override
    public void close()
    {
    }


    /**
     * fetch all in the activity view.
     */
    public Cursor fetchActivity()
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "fetchActivity");

        // open() costs little after the first call, so each public method calls it rather than
        // relying on an earlier caller having done so.
        open();

        Cursor cActivity = null;
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            try
            {
                // The activity SQL has no ? placeholders, so no selection arguments are bound.
                String[] asSelectionArgs = null;
                // ACTIVITY_ALL_COLUMNS joins each activity row to its call or SMS, one note per
                // activity (the notes subquery groups by actId) and the matching contact. It then
                // groups by newCallType, number, week of year and day of week in local time,
                // newest group first. cnt is the group size, so two missed incoming calls from one
                // number on the same day come back as one row with cnt 2. Each voice mail gets
                // newCallType 'vmail' followed by its call _id, so every voice mail stays a group
                // of its own.
                String q = ACTIVITY_ALL_COLUMNS;

                // The abId column prefers the call's own abId. When that is NULL or empty, it
                // falls back to the addrBkId of a contact that owns the call's or SMS's number,
                // taking the contact with the latest lastMod. The same expression is the join key
                // that supplies displayName, first and last name and favorite. Rows with call
                // state 5, callResult 'abandoned' or activity syncState 5 are left out of the
                // view.
                cActivity = m_sqldb.rawQuery(q, asSelectionArgs);

                // Debug only. getCount() makes the cursor run its query, so with DEBUG on the
                // query runs here rather than when the caller first reads the cursor.
                if(MyLog.DEBUG)
                {
                    int nCount = 0;
                    MyLog.d(TAG, "fetchActivity:ALL_COLUMNS=" + ACTIVITY_ALL_COLUMNS);

                    if(cActivity != null)
                    {
                        try
                        {
                            nCount = cActivity.getCount();
                            MyLog.d(TAG, "fetchActivity:COUNT=" + nCount);
                        }
                        catch(Exception e)
                        {
                            MyLog.d(TAG, "fetchActivity:getcount Error " + e);
                        }
                    }
                    MyLog.d(TAG, "fetchActivity:COUNT=" + nCount);
                }
            }
            catch(Exception ex)
            {
                if(MyLog.ERROR) MyLog.e(TAG, "fetchActivity:Query failed:" + ex);
            }

            // This debug dump walks every row and leaves the cursor after its last row. A caller
            // must move the cursor, for example with moveToFirst(), before reading from it.
            if(MyLog.DEBUG && cActivity != null)
            {
            	int i_id=0;
                int i_cnt = 0;
                int iType = 0;
                String sId = null;
                String sStartTime = null;
                int iDayOfWeek = 0;
                int iWeekOfYear = 0;
                String sNumber = null;
                String sCallType = null;
                String sCallResult = null;
                String sExtension = null;
                String sLocation = null;
                String sNoteCallId = null;
                String sTxt = null;
                int iDuration = 0;
                int iFavorite = 0;
                try
                {
                    // columns are read either by name or by position
                    cActivity.moveToFirst();
                    boolean bFindByName = false;
                    while (!cActivity.isAfterLast())
                    {
                        if(bFindByName)
                        {
                            iType = DBUtils.getInt(cActivity, "A.type");
                            i_cnt = DBUtils.getInt(cActivity, "Count(A.type)");
                            sId = MyUtils.STR(DBUtils.getString(cActivity, "ID"));
                            sStartTime = MyUtils.STR(DBUtils.getString(cActivity, "A.startTime"));
                            iDayOfWeek = DBUtils.getInt(cActivity, "dayOfWeek");
                            iWeekOfYear = DBUtils.getInt(cActivity, "weekOfYear");
                            sNumber = MyUtils.STR(DBUtils.getString(cActivity, "number"));
                            iDuration = DBUtils.getInt(cActivity, "C.duration");
                            sNoteCallId = MyUtils.STR(DBUtils.getString(cActivity, "noteCallId"));
                            sTxt = MyUtils.STR(DBUtils.getString(cActivity, "body"));
                        }
                        else
                        {
                        	// Values read here feed only the log line below. Any exception while
                        	// reading ends the dump through the catch that follows and does not
                        	// affect the returned cursor, apart from where it is positioned.
                        	i_id = cActivity.getInt(0);
                            i_cnt = cActivity.getInt(1);
                            iType = cActivity.getInt(2);
                            sId = MyUtils.STR(cActivity.getString(3));
                            sStartTime = MyUtils.STR(cActivity.getString(4));
                            iDayOfWeek = cActivity.getInt(5);
                            iWeekOfYear = cActivity.getInt(6);
                            sNumber = MyUtils.STR(cActivity.getString(7));
                            iDuration = cActivity.getInt(8);
                            sCallType = MyUtils.STR(cActivity.getString(9));
                            sCallResult = MyUtils.STR(cActivity.getString(10));
                            sExtension = MyUtils.STR(cActivity.getString(11));
                            MyUtils.STR(cActivity.getString(12));
                            MyUtils.STR(cActivity.getString(13));
                            MyUtils.STR(cActivity.getString(14));
                            MyUtils.STR(cActivity.getString(15));
                            sLocation = MyUtils.STR(cActivity.getString(16));
                            sNoteCallId = MyUtils.STR(cActivity.getString(17));
                            sTxt = MyUtils.STR(cActivity.getString(18));
                            iFavorite = cActivity.getInt(19);
                        }

                        if(MyLog.INFO) MyLog.i(TAG, "fetchActivity: _id=" + i_id + " aid=" + sId + " ext=" + sExtension + " type:" + iType + " cnt:" + i_cnt + " id:" + sId + " start:" + sStartTime + " dayOfWeek:" + iDayOfWeek + " weekOfYear:" + iWeekOfYear +" number:" + sNumber + " duration:" + iDuration + " callType:" + sCallType + " callResult:" + sCallResult + " loc:" + sLocation + " noteCallId:" + sNoteCallId + " txt:" + sTxt + " fav:" + iFavorite);
                        // The loop ends when isAfterLast() turns true. An empty cursor reports
                        // isAfterLast() true right after moveToFirst(), so the body never runs for
                        // it.
                        cActivity.moveToNext();
                    }
                }
                catch(Exception e)
                {
                    MyLog.d(TAG, "fetchActivity:iterate Error " + e);
                }
            }
        }
        else
        {
            // Reached only when open() could not supply an open database. It returns null without
            // trying any query.
            if(MyLog.INFO) MyLog.i(TAG, "fetchActivity:DB isn't open");
            return null;
        }
        return cActivity;
    }

    /**
     * fetch the activity view filtered.
     */
    public Cursor fetchFilteredActivity_not_used(RecentListActivity.FILTER f)
    {
        // Same flow as fetchActivity(), except the SQL depends on a RecentListActivity.FILTER
        // value.
        if(MyLog.DEBUG) MyLog.d(TAG, "fetchActivity");

        open();

        Cursor cActivity = null;
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            try
            {
                String[] asSelectionArgs = null;
                String q;
                // ALL maps to the full view and VM to voice mails only. Every other value of this
                // filter type runs the SMS-only query.
                if(f == RecentListActivity.FILTER.ALL)
                {
                    q = ACTIVITY_ALL_COLUMNS;
                }
                else if(f == RecentListActivity.FILTER.VM)
                {
                    q = ACTIVITY_FILTER_VM;
                }
                else
                {
                    q = ACTIVITY_FILTER_SMS;
                }

                // The cursor is returned to the caller unclosed, and with DEBUG on it is left
                // after the last row by the dump below.
                cActivity = m_sqldb.rawQuery(q, asSelectionArgs);

                if(MyLog.DEBUG)
                {
                    int nCount = 0;
                    MyLog.d(TAG, "fetchActivity:ALL_COLUMNS=" + ACTIVITY_ALL_COLUMNS);

                    if(cActivity != null)
                    {
                        try
                        {
                            nCount = cActivity.getCount();
                            MyLog.d(TAG, "fetchActivity:COUNT=" + nCount);
                        }
                        catch(Exception e)
                        {
                            MyLog.d(TAG, "fetchActivity:getcount Error " + e);
                        }
                    }
                    MyLog.d(TAG, "fetchActivity:COUNT=" + nCount);
                }
            }
            catch(Exception ex)
            {
                if(MyLog.ERROR) MyLog.e(TAG, "fetchActivity:Query failed:" + ex);
            }

            // Same positional debug dump as in fetchActivity(). Exceptions from it are only
            // logged.
            if(MyLog.DEBUG && cActivity != null)
            {
            	int i_id=0;
                int i_cnt = 0;
                int iType = 0;
                String sId = null;
                String sStartTime = null;
                int iDayOfWeek = 0;
                int iWeekOfYear = 0;
                String sNumber = null;
                String sCallType = null;
                String sCallResult = null;
                String sExtension = null;
                String sLocation = null;
                String sNoteCallId = null;
                String sTxt = null;
                int iDuration = 0;
                int iFavorite = 0;
                try
                {
                    // columns are read either by name or by position
                    cActivity.moveToFirst();
                    boolean bFindByName = false;
                    while (!cActivity.isAfterLast())
                    {
                        if(bFindByName)
                        {
                            iType = DBUtils.getInt(cActivity, "A.type");
                            i_cnt = DBUtils.getInt(cActivity, "Count(A.type)");
                            sId = MyUtils.STR(DBUtils.getString(cActivity, "ID"));
                            sStartTime = MyUtils.STR(DBUtils.getString(cActivity, "A.startTime"));
                            iDayOfWeek = DBUtils.getInt(cActivity, "dayOfWeek");
                            iWeekOfYear = DBUtils.getInt(cActivity, "weekOfYear");
                            sNumber = MyUtils.STR(DBUtils.getString(cActivity, "number"));
                            iDuration = DBUtils.getInt(cActivity, "C.duration");
                            sNoteCallId = MyUtils.STR(DBUtils.getString(cActivity, "noteCallId"));
                            sTxt = MyUtils.STR(DBUtils.getString(cActivity, "body"));
                        }
                        else
                        {
                        	i_id = cActivity.getInt(0);
                            i_cnt = cActivity.getInt(1);
                            iType = cActivity.getInt(2);
                            sId = MyUtils.STR(cActivity.getString(3));
                            sStartTime = MyUtils.STR(cActivity.getString(4));
                            iDayOfWeek = cActivity.getInt(5);
                            iWeekOfYear = cActivity.getInt(6);
                            sNumber = MyUtils.STR(cActivity.getString(7));
                            iDuration = cActivity.getInt(8);
                            sCallType = MyUtils.STR(cActivity.getString(9));
                            sCallResult = MyUtils.STR(cActivity.getString(10));
                            sExtension = MyUtils.STR(cActivity.getString(11));
                            MyUtils.STR(cActivity.getString(12));
                            MyUtils.STR(cActivity.getString(13));
                            MyUtils.STR(cActivity.getString(14));
                            MyUtils.STR(cActivity.getString(15));
                            sLocation = MyUtils.STR(cActivity.getString(16));
                            sNoteCallId = MyUtils.STR(cActivity.getString(17));
                            sTxt = MyUtils.STR(cActivity.getString(18));
                            iFavorite = cActivity.getInt(19);
                        }

                        if(MyLog.INFO) MyLog.i(TAG, "fetchActivity: _id=" + i_id + " aid=" + sId + " ext=" + sExtension + " type:" + iType + " cnt:" + i_cnt + " id:" + sId + " start:" + sStartTime + " dayOfWeek:" + iDayOfWeek + " weekOfYear:" + iWeekOfYear +" number:" + sNumber + " duration:" + iDuration + " callType:" + sCallType + " callResult:" + sCallResult + " loc:" + sLocation + " noteCallId:" + sNoteCallId + " txt:" + sTxt + " fav:" + iFavorite);
                        cActivity.moveToNext();
                    }
                }
                catch(Exception e)
                {
                    MyLog.d(TAG, "fetchActivity:iterate Error " + e);
                }
            }
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchActivity:DB isn't open");
            return null;
        }
        return cActivity;
    }

    /**
     * fetch the activity view filtered.
     */
    public Cursor fetchFilteredActivity(ActivityFragment.FILTER f)
    {
        // Same flow as the two methods above, taking an ActivityFragment.FILTER that adds a
        // calls-only choice.
        if(MyLog.DEBUG) MyLog.d(TAG, "fetchActivity");

        open();

        Cursor cActivity = null;
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            try
            {
                String[] asSelectionArgs = null;
                String q;
                // ALL runs ACTIVITY_ALL_COLUMNS unchanged. VM wraps the grouped view and keeps
                // rows whose callResult is 'vmail'. Because each filter is applied outside the
                // grouped subquery, the cnt values and group boundaries are the same as in the ALL
                // view; filtering only drops whole groups.
                if(f == ActivityFragment.FILTER.ALL)
                {
                    q = ACTIVITY_ALL_COLUMNS;
                }
                else if(f == ActivityFragment.FILTER.VM)
                {
                    q = ACTIVITY_FILTER_VM;
                }
                else if(f == ActivityFragment.FILTER.CALLS)
                {
                    // CALLS keeps groups whose callResult isn't 'vmail' and whose activity callId
                    // (exposed as cllid) is non-empty. In SQL, comparing NULL with <> gives NULL
                    // rather than true, so groups with no joined call, such as SMS rows, are
                    // dropped as well.
                    q = ACTIVITY_FILTER_CALLS;
                }
                else
                {
                    // Any other value, including the SMS choice, keeps groups whose smsId is
                    // non-empty. Call-only groups have a NULL smsId, which fails smsId<>'', so
                    // only SMS groups remain.
                    q = ACTIVITY_FILTER_SMS;
                }

                // No placeholders are bound. The caller owns the returned cursor and must close
                // it.
                cActivity = m_sqldb.rawQuery(q, asSelectionArgs);

                if(MyLog.DEBUG)
                {
                    int nCount = 0;
                    MyLog.d(TAG, "fetchActivity:ALL_COLUMNS=" + ACTIVITY_ALL_COLUMNS);

                    if(cActivity != null)
                    {
                        try
                        {
                            nCount = cActivity.getCount();
                            MyLog.d(TAG, "fetchActivity:COUNT=" + nCount);
                        }
                        catch(Exception e)
                        {
                            MyLog.d(TAG, "fetchActivity:getcount Error " + e);
                        }
                    }
                    MyLog.d(TAG, "fetchActivity:COUNT=" + nCount);
                }
            }
            catch(Exception ex)
            {
                if(MyLog.ERROR) MyLog.e(TAG, "fetchActivity:Query failed:" + ex);
            }

            // Debug dump identical to the one in fetchActivity(). It too leaves the cursor after
            // the last row when it completes.
            if(MyLog.DEBUG && cActivity != null)
            {
            	int i_id=0;
                int i_cnt = 0;
                int iType = 0;
                String sId = null;
                String sStartTime = null;
                int iDayOfWeek = 0;
                int iWeekOfYear = 0;
                String sNumber = null;
                String sCallType = null;
                String sCallResult = null;
                String sExtension = null;
                String sLocation = null;
                String sNoteCallId = null;
                String sTxt = null;
                int iDuration = 0;
                int iFavorite = 0;
                try
                {
                    // columns are read either by name or by position
                    cActivity.moveToFirst();
                    boolean bFindByName = false;
                    while (!cActivity.isAfterLast())
                    {
                        if(bFindByName)
                        {
                            iType = DBUtils.getInt(cActivity, "A.type");
                            i_cnt = DBUtils.getInt(cActivity, "Count(A.type)");
                            sId = MyUtils.STR(DBUtils.getString(cActivity, "ID"));
                            sStartTime = MyUtils.STR(DBUtils.getString(cActivity, "A.startTime"));
                            iDayOfWeek = DBUtils.getInt(cActivity, "dayOfWeek");
                            iWeekOfYear = DBUtils.getInt(cActivity, "weekOfYear");
                            sNumber = MyUtils.STR(DBUtils.getString(cActivity, "number"));
                            iDuration = DBUtils.getInt(cActivity, "C.duration");
                            sNoteCallId = MyUtils.STR(DBUtils.getString(cActivity, "noteCallId"));
                            sTxt = MyUtils.STR(DBUtils.getString(cActivity, "body"));
                        }
                        else
                        {
                        	i_id = cActivity.getInt(0);
                            i_cnt = cActivity.getInt(1);
                            iType = cActivity.getInt(2);
                            sId = MyUtils.STR(cActivity.getString(3));
                            sStartTime = MyUtils.STR(cActivity.getString(4));
                            iDayOfWeek = cActivity.getInt(5);
                            iWeekOfYear = cActivity.getInt(6);
                            sNumber = MyUtils.STR(cActivity.getString(7));
                            iDuration = cActivity.getInt(8);
                            sCallType = MyUtils.STR(cActivity.getString(9));
                            sCallResult = MyUtils.STR(cActivity.getString(10));
                            sExtension = MyUtils.STR(cActivity.getString(11));
                            MyUtils.STR(cActivity.getString(12));
                            MyUtils.STR(cActivity.getString(13));
                            MyUtils.STR(cActivity.getString(14));
                            MyUtils.STR(cActivity.getString(15));
                            sLocation = MyUtils.STR(cActivity.getString(16));
                            sNoteCallId = MyUtils.STR(cActivity.getString(17));
                            sTxt = MyUtils.STR(cActivity.getString(18));
                            iFavorite = cActivity.getInt(19);
                        }

                        if(MyLog.INFO) MyLog.i(TAG, "fetchActivity: _id=" + i_id + " aid=" + sId + " ext=" + sExtension + " type:" + iType + " cnt:" + i_cnt + " id:" + sId + " start:" + sStartTime + " dayOfWeek:" + iDayOfWeek + " weekOfYear:" + iWeekOfYear +" number:" + sNumber + " duration:" + iDuration + " callType:" + sCallType + " callResult:" + sCallResult + " loc:" + sLocation + " noteCallId:" + sNoteCallId + " txt:" + sTxt + " fav:" + iFavorite);
                        cActivity.moveToNext();
                    }
                }
                catch(Exception e)
                {
                    MyLog.d(TAG, "fetchActivity:iterate Error " + e);
                }
            }
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchActivity:DB isn't open");
            return null;
        }
        return cActivity;
    }

    /**
     *	 fetchActivity - Query for rows based on the type of interval and matching value for a specific number
     * @param iType - interval calculation type, DAY_OF_WEEK or WEEK_OF_YEAR
     * @param sCallType - indicate source CALLIN, CALLOUT, VM or SMS
     * @param sNumber - number to query
     * @param iWeekOfYear - the defined interval of the year containing the data
     * @param iDayOfWeek - used when query is narrowed to the DAY_OF_WEEK interval type
     * @return - Cursor record in activity view of the latest date/time occurrence of match
     */
    public Cursor fetchActivity(int iType, String sCallType, String sNumber, int iWeekOfYear, int iDayOfWeek)
    {
        // Logs all five lookup inputs. MyUtils.STR wraps the strings before they are concatenated
        // into the message.
        if(MyLog.DEBUG) MyLog.d(TAG, "FeActByNum type=" + iType + " callType=" + MyUtils.STR(sCallType) + " num=" + MyUtils.STR(sNumber) + " week=" + iWeekOfYear + " day=" + iDayOfWeek);

        open();

        Cursor cActivity = null;
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            String[] asSelectionArgs = null;
            // A limit of 1 is handed to Activity.getRawQuery(), so at most one activity row is
            // expected back.
            int iLimit = 1;
            try
            {
                // Activity.getRawQuery() places the five values into the SQL text itself, so
                // asSelectionArgs stays null here.
                String sRawQuery = Activity.getRawQuery(iType, sCallType, sNumber, iWeekOfYear, iDayOfWeek, iLimit);

                cActivity = m_sqldb.rawQuery(sRawQuery, asSelectionArgs);

                if(MyLog.DEBUG)
                {
                    int nCount = 0;
                    MyLog.d(TAG, "FeActByNum:ALL_COLUMNS=" + sRawQuery);

                    if(cActivity != null)
                    {
                        try
                        {
                            nCount = cActivity.getCount();
                            MyLog.d(TAG, "FeActByNum:COUNT=" + nCount);
                        }
                        catch(Exception e)
                        {
                            MyLog.d(TAG, "FeActByNum:getcount Error " + e);
                        }
                    }
                    MyLog.d(TAG, "FeActByNum:COUNT=" + nCount);
                }
            }
            catch(Exception ex)
            {
                // Unlike the other activity fetches, a query failure is logged at warning level.
                // cActivity stays null, and the caller then receives null.
                if(MyLog.WARNING) MyLog.w(TAG, "FeActByNum:Query failed:" + ex);
            }

            if(MyLog.DEBUG && cActivity != null)
            {
            	int i_id=0;
            	int i_cnt=0;
                int iRowType = 0;
                String sId = null;
                String sStartTime = null;
                int iRowDayOfWeek = 0;
                int iRowWeekOfYear = 0;
                String sRowNumber = null;
                String sRowCallType = null;
                String sName = null;
                String sDisplayName = null;
                String sLocation = null;
                String sNoteId = null;
                String sNoteTxt = null;
                String sCallResult = null;
                int iDuration = 0;
                int iNoteColor = 0;
                try
                {
                    cActivity.moveToFirst();
                    while (!cActivity.isAfterLast())
                    {

                        // These positions follow the column order written out in
                        // ACTIVITY_ALL_COLUMNS: 3 actId, 4 max(startEpoch), 5 max(startTime), 6
                        // and 7 day and week, 8 number, 10 newCallType, 16 name, 17 location, 24
                        // to 26 note id, color and text, and 27 displayName.
                        i_id = cActivity.getInt(0);
                        i_cnt = cActivity.getInt(1);
                        iRowType = cActivity.getInt(2);
                        sId = MyUtils.STR(cActivity.getString(3));
                        sStartTime = MyUtils.STR(cActivity.getString(5));
                        iRowDayOfWeek = cActivity.getInt(6);
                        iRowWeekOfYear = cActivity.getInt(7);
                        sRowNumber = MyUtils.STR(cActivity.getString(8));
                        iDuration = cActivity.getInt(9);
                        sRowCallType = MyUtils.STR(cActivity.getString(10));
                        sCallResult = MyUtils.STR(cActivity.getString(11));
                        MyUtils.STR(cActivity.getString(12));
                        MyUtils.STR(cActivity.getString(13));
                        MyUtils.STR(cActivity.getString(14));
                        MyUtils.STR(cActivity.getString(15));
                        sName = MyUtils.STR(cActivity.getString(16));
                        sDisplayName = MyUtils.STR(cActivity.getString(27));
                    	sLocation = MyUtils.STR(cActivity.getString(17));
                        sNoteId = MyUtils.STR(cActivity.getString(24));
                        iNoteColor = cActivity.getInt(25);
                        sNoteTxt = MyUtils.STR(cActivity.getString(26));

                        if(MyLog.DEBUG) MyLog.d(TAG, "FeActByNum: _id=" + i_id + " type:" + iRowType + " cnt:" + i_cnt + " id:" + sId + " start:" + sStartTime + " dayOfWeek:" + iRowDayOfWeek + " weekOfYear:" + iRowWeekOfYear + " number:" + sRowNumber + " duration:" + iDuration + " callType:" + sRowCallType + " callResult:" + sCallResult + " name:" + sName + " displayName:" + sDisplayName + " loc:" + sLocation + " noteId:" + sNoteId + " noteColor:" + iNoteColor + " noteTxt:" + sNoteTxt);
                        cActivity.moveToNext();
                    }
                    // Rewinds after the dump so the caller starts on the first row, just as it
                    // does when DEBUG is off.
                    cActivity.moveToFirst();
                }
                catch(Exception e)
                {
                	// If the dump failed partway through, the cursor is still rewound. An error
                	// from that rewind is ignored so that the original exception is the one
                	// logged.
                	try
                	{
                		cActivity.moveToFirst();
                	}
                	catch(Exception e2)
                	{}
                    MyLog.d(TAG, "FeActByNum:iterate Error " + e);
                }
            }

            // Without debug logging this is the only positioning done. The caller receives the
            // cursor on its first row, or past the end when nothing matched, or null when the
            // query failed.
            if(cActivity != null)
                cActivity.moveToFirst();
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "FeActByNum:DB isn't open");
            return null;
        }

        return cActivity;
    }
    /**
     * fetch call states for all calls in memory.
     *
     */
    public Hashtable<String, Integer> fetchCallStates(boolean bNewOnly)
    {
        // Logs whether only new calls were requested. bNewOnly is passed unchanged to
        // Calls.fetchCallStates().
        if(MyLog.DEBUG) MyLog.d(TAG, "fCallStates newonly=" + bNewOnly);

        open();

        Hashtable<String, Integer> hRows = null;
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // The map of call states comes entirely from Calls.fetchCallStates(). This method adds
            // no null of its own except when the database isn't open.
            hRows = Calls.fetchCallStates(m_sqldb, bNewOnly);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fCalls:DB isn't open");
        }
        return hRows;
    }

    /*
     * fetch all in the calls table.
     */
    public Cursor fetchCalls_old()
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "fCalls");

        open();

        if(m_sqldb != null && m_sqldb.isOpen())
        {
            Cursor cCalls = null;

            try
            {
                String sTable = "calls";
                // Reads every calls row with the Calls.ALL_COLUMNS projection, with no WHERE
                // clause, newest startEpoch first.
                String[] asColumns = Calls.ALL_COLUMNS;
                String sSelection = null;
                String[] asSelectionArgs = null;
                String sGroupBy = null;
                String sHaving = null;

                String sSortBy = "startEpoch DESC";

                cCalls = m_sqldb.query(sTable, asColumns, sSelection, asSelectionArgs, sGroupBy, sHaving, sSortBy);
            }
            catch(Exception ex)
            {
                if(MyLog.ERROR) MyLog.e(TAG, "fCalls:Query failed:" + ex);
            }

            // If the query threw, cCalls is null and the first moveToFirst() throws. The catch
            // below only logs that, and the method returns null.
            if(MyLog.DEBUG)
            {
                try
                {
                    cCalls.moveToFirst();
                    while(cCalls.isAfterLast() == false)
                    {
                        String sCallId = DBUtils.getString(cCalls, "callId");
                        String sExt = DBUtils.getString(cCalls, "extension");
                        int iId = DBUtils.getInt(cCalls, "_id");

                        if(MyLog.DEBUG) MyLog.d(TAG, "fcalls:AID=" + MyUtils.STR(sCallId) + " ID=" + iId + " ext=" + MyUtils.STR(sExt));
                        cCalls.moveToNext();
                    }
                }
                catch(Exception e)
                {
                    MyLog.d(TAG, "fCalls:iterate Error " + e);
                }
            }

            // With DEBUG on, the cursor returned here is positioned after its last row because of
            // the loop above.
            return cCalls;
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fCalls:DB isn't open");
            return null;
        }

    }

    /**
     * fetch the call with this call id
     */
    public MyCall fetchMyCallByCallId(String sCallId)
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "fetchMyCallByCallId:callid=" + MyUtils.STR(sCallId));

        MyCall vrCall = null;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Uses the joined lookup MyCall.fetchByCallId(). fetchCallByCallId() below uses
            // fetchByCallId_NoJoin() for the same id.
            vrCall = MyCall.fetchByCallId(m_sqldb, sCallId);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchMyCallByCallId:DB isn't open");
        }
        return vrCall;
    }

    /**
     * fetch the call with this call id without joining other tables
     */
    public MyCall fetchCallByCallId(String sCallId)
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "fetchCallByCallId:callid=" + MyUtils.STR(sCallId));

        MyCall vrCall = null;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // No-join variant. Its failure log reuses the fetchMyCallByCallId label, so log lines
            // from the two methods look alike.
            vrCall = MyCall.fetchByCallId_NoJoin(m_sqldb, sCallId);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchMyCallByCallId:DB isn't open");
        }
        return vrCall;
    }

    /**
     * fetch the call that our number matches
     */
    public MyCall fetchMyCallByNumber(String sNumber)
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "fetchMyCallByNumber:num=" + MyUtils.STR(sNumber));

        MyCall vrCall = null;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Returns the MyCall that MyCall.fetchByNumber() chooses for this number, or null when
            // the database is closed.
            vrCall = MyCall.fetchByNumber(m_sqldb, sNumber);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchMyCallByNumber:DB isn't open");
        }
        return vrCall;
    }

    /**
     * fetch the call that our number matches and that has a location
     */
    public MyCall fetchMyCallByNumberHasLocation(String sNumber)
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "fetchMyCallByNumber:num=" + MyUtils.STR(sNumber));

        MyCall vrCall = null;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Same as fetchMyCallByNumber(), except MyCall.fetchByNumberHasLocation() limits the
            // match to calls that carry a location.
            vrCall = MyCall.fetchByNumberHasLocation(m_sqldb, sNumber);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchMyCallByNumber:DB isn't open");
        }
        return vrCall;
    }

	/**
	 * An empty call id returns false before the database is touched. Otherwise
	 * Calls.hasCallByCallId() answers. False is also returned for a closed database, so a false
	 * result does not separate "absent" from "unavailable".
	 */
	public boolean hasCall(String sCallId)
	{
		boolean bHasCall = false;
        if(MyLog.DEBUG) MyLog.d(TAG, "hasCall");

        if(MyUtils.isEmpty(sCallId))
        {
            if(MyLog.INFO) MyLog.i(TAG, "hasCall:missing valid callId");
            return bHasCall;
        }

        open();

        if(m_sqldb != null && m_sqldb.isOpen())
        {
        	bHasCall = Calls.hasCallByCallId(m_sqldb, sCallId);
        	if(MyLog.DEBUG) MyLog.d(TAG, "hasCall:callId = " + sCallId + " found=" + bHasCall);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "hasCall:DB isn't open");
        }
        return bHasCall;
	}

    /**
     * fetch all notes that aren't deleted, ordered by color and last modification.
     */
    public Cursor fetchNote()
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "fetchNote");

        open();

        if(m_sqldb != null && m_sqldb.isOpen())
        {
            Cursor cNote = null;

            try
            {
                String[] asSelectionArgs = null;

                // Notes with state 5 are skipped. Ordering groups notes by color ascending and
                // puts the newest lastMod first within each color. There are no bound values.
                String q = "select * from notes where state<>5 order by color asc, lastMod desc";
                cNote = m_sqldb.rawQuery(q, asSelectionArgs);

                if(MyLog.DEBUG)
                {
                    int nCount = 0;
                    MyLog.d(TAG, "fetchNote:ALL_COLUMNS=" + q);

                    if(cNote != null)
                    {
                        try
                        {
                            nCount = cNote.getCount();
                            MyLog.d(TAG, "fetchNote:COUNT=" + nCount);
                        }
                        catch(Exception e)
                        {
                            MyLog.d(TAG, "fetchNote:getcount Error " + e);
                        }
                    }
                    MyLog.d(TAG, "fetchNote:COUNT=" + nCount);
                }
            }
            catch(Exception ex)
            {
                if(MyLog.ERROR) MyLog.e(TAG, "fetchNote:Query failed:" + ex);
            }

            // Only this debug block reads by position. It expects select * to return the notes
            // columns as _id, noteId, txt, actId, addrBkId, color, lastMod, state and the sync
            // column, which is the table's declared order.
            if(MyLog.DEBUG)
            {
            	int iId=0;
                int iNoteId=0;
                String sTxt = null;
                String sMyCallId = null;
                String sAddrbkId = null;
                int iColor=0;
                int iLastMod=0;
                int iState=0;
                int iSynched=0;
                try
                {
                    // If the query failed, cNote is null and this call throws into the catch,
                    // which only logs. The method then returns null.
                    cNote.moveToFirst();
                    while (cNote.isAfterLast() == false)
                    {
                    	iId = cNote.getInt(0);
                    	iNoteId = cNote.getInt(1);
                    	sTxt = MyUtils.STR(cNote.getString(2));
                    	sMyCallId = MyUtils.STR(cNote.getString(3));
                    	sAddrbkId = MyUtils.STR(cNote.getString(4));
                    	iColor = cNote.getInt(5);
                    	iLastMod = cNote.getInt(6);
                    	iState = cNote.getInt(7);
                    	iSynched = cNote.getInt(8);

                    	if(MyLog.WARNING) MyLog.w(TAG, "fetchNote:" + 
                                                      " _id=" + iId +
                                                      " noteid=" + iNoteId +
                                                      " txt=" + sTxt + 
                                                      " callid=" + sMyCallId +
                                                      " sAddrbkId=" + sAddrbkId +
                                                      " color=" + iColor +
                                                      " iLastMod=" + iLastMod +
                                                      " iState=" + iState +
                                                      " iSynched=" + iSynched);
                        cNote.moveToNext();
                    }
                    // After the loop the variables hold the values of the last row, so this info
                    // line repeats only the final note.
                    if(MyLog.INFO) MyLog.i(TAG, "fetchNote: _id=" + iId + " noteid=" + iNoteId + " txt=" + sTxt + " callid=" + sMyCallId + " sAddrbkId=" + sAddrbkId + " color=" + iColor + " iLastMod=" + iLastMod + " iState=" + iState + " iSynched=" + iSynched);
                }
                catch(Exception e)
                {
                    MyLog.d(TAG, "fetchNote:iterate Error " + e);
                }
            }

            return cNote;
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchNote isn't open");
            return null;
        }

    }

    /**
     * Same ordering and state filter as fetchNote(), but each note row also carries the linked
     * contact's names and one phone number.
     */
    public Cursor fetchNoteCusomerNameCallNumber()
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "fetchNote");

        open();

        if(m_sqldb != null && m_sqldb.isOpen())
        {
            Cursor cNote = null;

            try
            {
                String[] asSelectionArgs = null;

                // LEFT JOINs keep notes that have no contact, call or SMS. A contact with several
                // numbers produces several joined rows, and GROUP BY notes.noteId reduces them to
                // one per note. number is then one of that contact's numbers, or the SMS number
                // when no contact number joined. The state filter is applied outside the grouping.
                String q = "select * from (SELECT notes._id, notes.noteId, notes.txt, notes.actId, notes.addrBkId, notes.color, notes.lastMod, notes.state, notes.synchparams, contacts.addrBkId, contacts.displayName, contacts.firstName, contacts.lastName, calls.callId,  coalesce(numbers.number , sms.number) as number  FROM notes LEFT JOIN contacts on notes.addrBkId=contacts.addrBkId LEFT JOIN calls on (notes.actId=calls.callId) LEFT JOIN sms on notes.actId=sms.smsId  LEFT JOIN numbers on contacts._id=numbers.contactId GROUP BY notes.noteId ) where state<>5 ORDER BY color asc, lastMod desc";
                cNote = m_sqldb.rawQuery(q, asSelectionArgs);

                if(MyLog.DEBUG)
                {
                    int nCount = 0;
                    MyLog.d(TAG, "fetchNote:ALL_NOTES_CUSTOMER_NAME_CALL_NUMBER=" + q);

                    if(cNote != null)
                    {
                        try
                        {
                            nCount = cNote.getCount();
                            MyLog.d(TAG, "fetchNote:COUNT=" + nCount);
                        }
                        catch(Exception e)
                        {
                            MyLog.d(TAG, "fetchNote:getcount Error " + e);
                        }
                    }
                    MyLog.d(TAG, "fetchNote:COUNT=" + nCount);
                }
            }
            catch(Exception ex)
            {
                if(MyLog.ERROR) MyLog.e(TAG, "fetchNote:Query failed:" + ex);
            }

            if(MyLog.DEBUG)
            {
            	int iId=0;
                int iNoteId=0;
                String sTxt = null;
                String sMyCallId = null;
                String sAddrbkId = null;
                int iColor=0;
                int iLastMod=0;
                int iState=0;
                int iSynched=0;
                int iContactId=0;
                String sDisplayName = null;
                String sFirstName = null;
                String sLastName = null;
                String sCallId = null;
                String sNumber = null;
                try
                {
                    cNote.moveToFirst();
                    while (cNote.isAfterLast() == false)
                    {
                    	iId = cNote.getInt(0);
                    	iNoteId = cNote.getInt(1);
                    	sTxt = MyUtils.STR(cNote.getString(2));
                    	sMyCallId = MyUtils.STR(cNote.getString(3));
                    	sAddrbkId = MyUtils.STR(cNote.getString(4));
                    	iColor = cNote.getInt(5);
                    	iLastMod = cNote.getInt(6);
                    	iState = cNote.getInt(7);
                    	iSynched = cNote.getInt(8);
                    	// Index 9 is contacts.addrBkId, logged under the name iContactId. Index 14
                    	// is the coalesced number column.
                    	iContactId = cNote.getInt(9);
                    	sDisplayName = MyUtils.STR(cNote.getString(10));
                    	sFirstName = MyUtils.STR(cNote.getString(11));
                    	sLastName = MyUtils.STR(cNote.getString(12));
                    	sCallId = MyUtils.STR(cNote.getString(13));
                    	sNumber = MyUtils.STR(cNote.getString(14));

                    	if(MyLog.WARNING) MyLog.w(TAG, "fetchNote:" + 
                                                      " _id=" + iId +
                                                      " noteid=" + iNoteId +
                                                      " txt=" + sTxt + 
                                                      " callid=" + sMyCallId +
                                                      " sAddrbkId=" + sAddrbkId +
                                                      " color=" + iColor +
                                                      " iLastMod=" + iLastMod +
                                                      " iState=" + iState +
                                                      " iSynched=" + iSynched +
                                                      " iContactId=" + iContactId +
                                                      " sDisplayName=" + sDisplayName +
                                                      " sFirstName=" + sFirstName +
                                                      " sLastName=" + sLastName +
                                                      " sCallId=" + sCallId +
                                                      " sNumber=" + sNumber);
                        cNote.moveToNext();
                    }
                    if(MyLog.INFO) MyLog.i(TAG, "fetchNote: _id=" + iId + " noteid=" + iNoteId + " txt=" + sTxt + " callid=" + sMyCallId + " sAddrbkId=" + sAddrbkId + " color=" + iColor + " iLastMod=" + iLastMod + " iState=" + iState + " iSynched=" + iSynched + " iContactId=" + iContactId + " sDisplayName=" + sDisplayName + " sFirstName=" + sFirstName + " sLastName=" + sLastName + " sCallId=" + sCallId + " sNumber=" + sNumber);
                }
                catch(Exception e)
                {
                    MyLog.d(TAG, "fetchNote:iterate Error " + e);
                }
            }

            return cNote;
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchNote isn't open");
            return null;
        }

    }

    /**
     * Same query as fetchNoteCusomerNameCallNumber(), narrowed to one address book id. The id is
     * bound through the ? placeholder rather than concatenated into the SQL.
     */
    public Cursor fetchNoteCusomerNameCallNumberByContactId(String sAbId)
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "fetchNote");

        open();

        if(m_sqldb != null && m_sqldb.isOpen())
        {
            Cursor cNote = null;

            try
            {
                String[] asSelectionArgs = {sAbId};

                // The WHERE test on contacts.addrbkId fails whenever the contact side of the LEFT
                // JOIN is NULL. As a result, only notes linked to this contact come back, and
                // notes reachable only through a call or SMS do not.
                String q = "select * from (SELECT notes._id, notes.noteId, notes.txt, notes.actId, notes.addrBkId, notes.color, notes.lastMod, notes.state, notes.synchparams, contacts.addrBkId, contacts.displayName, contacts.firstName, contacts.lastName, calls.callId,  coalesce(numbers.number , sms.number) as number  FROM notes LEFT JOIN contacts on notes.addrBkId=contacts.addrBkId LEFT JOIN calls on (notes.actId=calls.callId) LEFT JOIN sms on notes.actId=sms.smsId  LEFT JOIN numbers on contacts._id=numbers.contactId WHERE contacts.addrbkId=? GROUP BY notes.noteId ) where state<>5 ORDER BY color asc, lastMod desc";
                cNote = m_sqldb.rawQuery(q, asSelectionArgs);

                if(MyLog.DEBUG)
                {
                    int nCount = 0;
                    MyLog.d(TAG, "fetchNote:ALL_NOTES_CUSTOMER_NAME_CALL_NUMBER_FILTER_ADDRBKID=" + q);

                    if(cNote != null)
                    {
                        try
                        {
                            nCount = cNote.getCount();
                            MyLog.d(TAG, "fetchNote:COUNT=" + nCount);
                        }
                        catch(Exception e)
                        {
                            MyLog.d(TAG, "fetchNote:getcount Error " + e);
                        }
                    }
                    MyLog.d(TAG, "fetchNote:COUNT=" + nCount);
                }
            }
            catch(Exception ex)
            {
                if(MyLog.ERROR) MyLog.e(TAG, "fetchNote:Query failed:" + ex);
            }

            if(MyLog.DEBUG)
            {
            	int iId=0;
                int iNoteId=0;
                String sTxt = null;
                String sMyCallId = null;
                String sAddrbkId = null;
                int iColor=0;
                int iLastMod=0;
                int iState=0;
                int iSynched=0;
                int iContactId=0;
                String sDisplayName = null;
                String sFirstName = null;
                String sLastName = null;
                String sCallId = null;
                String sNumber = null;
                try
                {
                    cNote.moveToFirst();
                    while (cNote.isAfterLast() == false)
                    {
                    	iId = cNote.getInt(0);
                    	iNoteId = cNote.getInt(1);
                    	sTxt = MyUtils.STR(cNote.getString(2));
                    	sMyCallId = MyUtils.STR(cNote.getString(3));
                    	sAddrbkId = MyUtils.STR(cNote.getString(4));
                    	iColor = cNote.getInt(5);
                    	iLastMod = cNote.getInt(6);
                    	iState = cNote.getInt(7);
                    	iSynched = cNote.getInt(8);
                    	iContactId = cNote.getInt(9);
                    	sDisplayName = MyUtils.STR(cNote.getString(10));
                    	sFirstName = MyUtils.STR(cNote.getString(11));
                    	sLastName = MyUtils.STR(cNote.getString(12));
                    	sCallId = MyUtils.STR(cNote.getString(13));
                    	sNumber = MyUtils.STR(cNote.getString(14));

                    	if(MyLog.WARNING) MyLog.w(TAG, "fetchNote:" + 
                                                      " _id=" + iId +
                                                      " noteid=" + iNoteId +
                                                      " txt=" + sTxt + 
                                                      " callid=" + sMyCallId +
                                                      " sAddrbkId=" + sAddrbkId +
                                                      " color=" + iColor +
                                                      " iLastMod=" + iLastMod +
                                                      " iState=" + iState +
                                                      " iSynched=" + iSynched +
                                                      " iContactId=" + iContactId +
                                                      " sDisplayName=" + sDisplayName +
                                                      " sFirstName=" + sFirstName +
                                                      " sLastName=" + sLastName +
                                                      " sCallId=" + sCallId +
                                                      " sNumber=" + sNumber);
                        cNote.moveToNext();
                    }
                    if(MyLog.INFO) MyLog.i(TAG, "fetchNote: _id=" + iId + " noteid=" + iNoteId + " txt=" + sTxt + " callid=" + sMyCallId + " sAddrbkId=" + sAddrbkId + " color=" + iColor + " iLastMod=" + iLastMod + " iState=" + iState + " iSynched=" + iSynched + " iContactId=" + iContactId + " sDisplayName=" + sDisplayName + " sFirstName=" + sFirstName + " sLastName=" + sLastName + " sCallId=" + sCallId + " sNumber=" + sNumber);
                }
                catch(Exception e)
                {
                    MyLog.d(TAG, "fetchNote:iterate Error " + e);
                }
            }

            return cNote;
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchNote isn't open");
            return null;
        }

    }

    /**
     * Static, so it can decode any note cursor. It moves to the first row itself and reads noteId,
     * actId, addrBkId, txt and color by column name through DBUtils. It returns null for a null or
     * empty cursor. Only the first row is used, and the cursor is left open for the caller to
     * close.
     */
    public static VRNote getNote(Cursor cNote)
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "getNote");

        VRNote vrNote = null;

        if(cNote != null && cNote.moveToFirst() == true)
        {
            if(MyLog.DEBUG) MyLog.d(TAG, "getNote cursor count = " + cNote.getCount());
            vrNote = new VRNote();

            int iNoteId = DBUtils.getInt(cNote, "noteId");
            vrNote.setNoteId(iNoteId);
            String sActivityId = DBUtils.getString(cNote, "actId");
            vrNote.setActivityId(sActivityId);
            int iAddrBkId = DBUtils.getInt(cNote, "addrBkId");
            vrNote.setAddrBkId(iAddrBkId);
            String sTxt = DBUtils.getString(cNote, "txt");
            vrNote.setTxt(sTxt);
            int iColor = DBUtils.getInt(cNote, "color");
            vrNote.setColor(iColor);

            if(MyLog.DEBUG) MyLog.d(TAG, "getNote cursor count = " + cNote.getCount() + " id=" + iNoteId + " actId=" + sActivityId + " abid=" + iAddrBkId + " color=" + iColor + " txt=" + MyUtils.STR(sTxt));
        }

        return vrNote;
    }

    /**
     * see if we have a message already saved
     * <p>
     * returns true if the message is in our DB
     *
     * @param sSmsId id of the message to check for
     * @return
     */
    public boolean hasSms(String sSmsId)
    {
    	boolean bFound = false;
        if(MyLog.DEBUG) MyLog.d(TAG, "hasSms:id=" + MyUtils.STR(sSmsId));

        open();

        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Counts the rows returned for this id. The cursor is closed before the count is
            // tested, so it is released whether or not a row was found. A null cursor or a closed
            // database both read as not found.
            Cursor cSms = Sms.fetchSms(m_sqldb, sSmsId);
            if(cSms != null)
            {
                int iCount = cSms.getCount();
                cSms.close();
                if (iCount > 0)
                {
                	bFound = true;
                }
            }
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "hasSms:DB isn't open");
        }
        return bFound;
    }

    /**
     * Decodes the first matching row with getSms() and closes the cursor. Returns null when
     * nothing matches, when the helper returns no cursor, or when the database is closed.
     */
    public VRSms fetchSms(String sSmsId)
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "fetchSms:id=" + MyUtils.STR(sSmsId));

        VRSms vrSms = null;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            Cursor cSms = Sms.fetchSms(m_sqldb, sSmsId);
            if(cSms != null)
            {
                vrSms = getSms(cSms);
                cSms.close();
            }
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchSms:DB isn't open");
        }
        return vrSms;
    }

    /**
     * Hands Sms.fetchSmsByNumber()'s cursor back unchanged. The caller must close it and is
     * responsible for positioning it.
     */
    public Cursor fetchSmsByNumber(String sNumber)
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "fetchSmsByNum");

        Cursor cursor = null;
        open();

        if(m_sqldb != null && m_sqldb.isOpen())
        {
            cursor = Sms.fetchSmsByNumber(m_sqldb, sNumber);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchSmsByNum:DB isn't open");
        }
        return cursor;
    }

    /**
     * Returns the cursor from Sms.fetchSmsThreads() unopened and unpositioned. Its failure log
     * reuses the fetchSmsByNum label.
     */
    public Cursor fetchSmsThreads()
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "fetchSmsThreads");

        Cursor cursor = null;
        open();

        if(m_sqldb != null && m_sqldb.isOpen())
        {
            cursor = Sms.fetchSmsThreads(m_sqldb);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchSmsByNum:DB isn't open");
        }
        return cursor;
    }

    /**
     * Static decoder that reads the first row by column name. The stored synchparams string is
     * turned into a SyncState by SyncConstants.getSyncState() before VRSms.init() receives all the
     * fields.
     */
    public static VRSms getSms(Cursor cSms)
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "getSms");

        VRSms vrSms = null;

        if(cSms != null && cSms.moveToFirst() == true)
        {
            if(MyLog.DEBUG) MyLog.d(TAG, "getSms cursor count = " + cSms.getCount());
            vrSms = new VRSms();

            String sSmsId = DBUtils.getString(cSms, "smsId");
            int iDateEpoch = DBUtils.getInt(cSms, "dateEpoch");
            int iDirection = DBUtils.getInt(cSms, "dir");
            String sTxt = DBUtils.getString(cSms, "txt");
            String sNumber = DBUtils.getString(cSms, "number");
            String sLocation = DBUtils.getString(cSms, "location");
            int state = DBUtils.getInt(cSms, "state");
            String sSyncParams = DBUtils.getString(cSms, "synchparams");
            SyncConstants.SyncState syncState = SyncConstants.getSyncState(sSyncParams);

            vrSms.init(sSmsId, iDateEpoch, iDirection, sTxt, sNumber, sLocation, state, syncState);
        }

        return vrSms;
    }

    /**
     * Verbose-only listing of a cursor's column names, useful when checking positional reads such
     * as those in getMyContact(). After an exception it logs the index it had reached.
     */
    public static void dbgLogCursorColumns(Cursor c)
    {
        int i = 0;
        try
        {
            int num = c.getColumnCount();
            String sColname = null;
            for(i = 0; i < num; i++)
            {
                sColname = c.getColumnName(i);
                if(MyLog.VERBOSE) MyLog.v(TAG, "dbgColumnName(" + sColname + ")");
            }
        }
        catch(Exception e)
        {
            if(MyLog.VERBOSE) MyLog.v(TAG, "dbgColumnName() error getting index i=" + i);
        }
    }

    /*
     * create a call with the default state.
     *
     * @return true if created
     */
    public boolean createCall(VRActivity vrAct)
    {
    	// State 0 is the default passed to createCall(VRActivity, int). Callers that need a
    	// different state call that overload directly.
    	int iState = 0;
        return createCall(vrAct, iState);
    }

    /**
     * createCall - add a call to our DB with the given state
     *
     * @return true if created
     */
    public boolean createCall(VRActivity vrAct, int iState)
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "createCall");

        boolean bCreated = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Calls.createCall() performs the insert. replaceCall() below goes through
            // Calls.replaceCall() instead, for the overwrite-by-callId case its javadoc describes.
            bCreated = Calls.createCall(m_sqldb, vrAct, iState);
            if(MyLog.INFO) MyLog.i(TAG, "createCall:created = " + bCreated);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "createCall:DB isn't open");
        }
        return bCreated;
    }

    /**
     * replaceCall - add a call to our DB by overwriting based on callId
     */
    public boolean replaceCall(VRActivity vrAct, int iState)
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "replaceCall");

        boolean bCreated = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // The variable keeps the name bCreated, but it holds the result of Calls.replaceCall()
            // for this activity and state.
            bCreated = Calls.replaceCall(m_sqldb, vrAct, iState);
            if(MyLog.DEBUG) MyLog.d(TAG, "replaceCall:created = " + bCreated);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "replaceCall:DB isn't open");
        }
        return bCreated;
    }


    public boolean createSms(VRSms vrSms)
    {
        // In debug builds every SMS insert logs the caller's stack trace. A failed insert logs the
        // stack again through the local error channel, so the code path behind a failed save can
        // be read from the log.
        if(MyLog.DEBUG) MyLog.d(TAG, "createSms:vrSms stack" + MyUtils.getStackTrace());

        boolean bCreated = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            bCreated = Sms.createSms(m_sqldb, vrSms);
            if(bCreated == false)
            {
            	if(MyLog.ERROR_LOCAL) MyLog.le(TAG, "createSms:vrSms failed stack" + MyUtils.getStackTrace());
            }
            if(MyLog.INFO) MyLog.i(TAG, "createSms:created = " + bCreated);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "createsms:DB isn't open");
        }
        return bCreated;
    }

    /**
     * sLocalSmsId names the stored row, and vrSms supplies the replacement values, which may carry
     * a different id. On failure, both ids are logged, and a null vrSms is tolerated in that log.
     */
    public boolean updateSms(String sLocalSmsId, VRSms vrSms)
    {
        boolean bUpdated = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            bUpdated = Sms.updateSms(m_sqldb, sLocalSmsId, vrSms);
            if(bUpdated == false && MyLog.INFO)
            {
            	String sNewSmsId = null;
            	if(vrSms != null)
            	{
            		sNewSmsId = MyUtils.STR(vrSms.getId());
            	}
            	MyLog.i(TAG, "updateSms:failed to update sLocalSmsId=" + sLocalSmsId + " newSmsId=" + MyUtils.STR(sNewSmsId));
            }
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "updateSms:DB isn't open");
        }
        return bUpdated;
    }

    /**
     * Inserts a note exactly as the caller built it. createNote(VRActivity) further down first
     * builds the VRNote from an activity.
     */
    public boolean createNote(VRNote vrNote)
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "createNote");

        boolean bCreated = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            bCreated = Notes.createNote(m_sqldb, vrNote);
            if(MyLog.INFO) MyLog.i(TAG, "createNote:created = " + bCreated);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "createNote:DB isn't open");
        }
        return bCreated;
    }
    /**
     * Update counterpart of createNote(VRNote). The result variable is named bCreated but holds
     * the outcome of Notes.updateNote().
     */
    public boolean updateNote(VRNote vrNote)
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "updateNote");

        boolean bCreated = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
        	bCreated = Notes.updateNote(m_sqldb, vrNote);
	        if(MyLog.INFO) MyLog.i(TAG, "updateNote:created = " + bCreated);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "updateNote:DB isn't open");
        }
        return bCreated;
    }

    /**
     * Writes iNoteId onto the call row identified by sCallId through the Calls helper, and returns
     * that helper's result.
     */
    public boolean updateCallNoteId(String sCallId, int iNoteId)
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "updateCallNoteId callId=" + sCallId + " noteId=" + iNoteId);

        boolean bUpdated = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
        	bUpdated = Calls.updateCallNoteId_REMOVE_THIS_ROUTINE(m_sqldb, sCallId, iNoteId);
        	if(MyLog.INFO) MyLog.i(TAG, "updateCallNoteId:updated = " + bUpdated);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "updateCallNoteId:DB isn't open");
        }
        return bUpdated;
    }

    /**
     * Replaces the extension stored for the call sCallId. The Calls helper performs the write and
     * decides what counts as updated.
     */
    public boolean updateCallExtension(String sCallId, String sExtension)
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "updateCallExt callId=" + sCallId + " ext=" + sExtension);

        boolean bUpdated = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
        	bUpdated = Calls.updateCallExtension(m_sqldb, sCallId, sExtension);
        	if(MyLog.INFO) MyLog.i(TAG, "updateCallExt:updated = " + bUpdated);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "updateCallExt:DB isn't open");
        }
        return bUpdated;
    }


    /**
     * sSortOrder is forwarded to Notes.fetchNoteByActivityId(). When several notes share one
     * activity, that order decides which note getNote() returns, since getNote() reads only the
     * first row.
     */
    public VRNote fetchNoteByActivityId(String sActivityId, String sSortOrder)
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "fetchNote sortOrder=" + MyUtils.STR(sSortOrder));

        VRNote vrNote = null;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            Cursor cNote = Notes.fetchNoteByActivityId(m_sqldb, sActivityId, sSortOrder);
            if(cNote != null)
            {
                vrNote = getNote(cNote);
                cNote.close();
            }
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchNote:DB isn't open");
        }
        return vrNote;
    }

	/**
	 * True when Notes.fetchNoteByNoteId() returns at least one row. The cursor is closed before
	 * the count is tested.
	 */
	public boolean hasNote(int iNoteId)
	{
		boolean bFound=false;
        if(MyLog.DEBUG) MyLog.d(TAG, "hasNote:noteId=" + iNoteId);

        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            Cursor cNote = Notes.fetchNoteByNoteId(m_sqldb, iNoteId);
            if(cNote != null)
            {
                int iCount = cNote.getCount();
                cNote.close();
                if (iCount > 0)
                	bFound = true;
            }
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "hasNote:DB isn't open");
        }
        return bFound;
	}

    /**
     * Uses the same lookup as hasNote(), but decodes the first row into a VRNote with getNote()
     * and then closes the cursor.
     */
    public VRNote fetchNoteByNoteId(int iNoteId)
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "fetchNotebyNoteId:noteId=" + iNoteId);

        VRNote vrNote = null;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            Cursor cNote = Notes.fetchNoteByNoteId(m_sqldb, iNoteId);
            if(cNote != null)
            {
                vrNote = getNote(cNote);
                cNote.close();
            }
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchNotebyNoteId:DB isn't open");
        }
        return vrNote;
    }

    // Get the last note for the contact
    public VRNote fetchLastNoteByAddrBkId(int iAddrBkId)
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "fetchNoteByAddrBkId:abid=" + iAddrBkId);

        VRNote vrNote = null;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // getNote() takes the first row only, so which note counts as the contact's last
            // depends on the ordering inside Notes.fetchLastNoteByAddrBkId().
            Cursor cNote = Notes.fetchLastNoteByAddrBkId(m_sqldb, iAddrBkId);
            if(cNote != null)
            {
                vrNote = getNote(cNote);
                cNote.close();
            }
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchNoteByAddrBkId:DB isn't open");
        }
        return vrNote;
    }

    /**
     * create a note for the specified activity
     *
     * @param vrAct the activity the note is bound to
     * @return true if the note was created. false otherwise.
     */
    public boolean createNote(VRActivity vrAct)
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "createNote");

        boolean bCreated = false;

        String sActId = MyUtils.STR(vrAct.getActId());
        int iNoteId = vrAct.getNoteId();
        int iAddrBkId = vrAct.getAddrBkId();
        String sNoteTxt = vrAct.getNote();

        // Nothing is written for a negative note id, an empty activity id or empty note text, and
        // false is returned before the database is even opened. Example: note id 0 with activity
        // id "a1" and text "hi" passes, while note id -1 with the same values returns false.
        if(iNoteId < 0 || MyUtils.isEmpty(sActId) || MyUtils.isEmpty(sNoteTxt))
        {
            return bCreated;
        }

        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // UNIQ_ID 0 is the first argument of the VRNote constructor. It is followed by the
            // note id, address book id, text and activity id taken from vrAct.
            final int UNIQ_ID = 0;
            VRNote vrNote = new VRNote(UNIQ_ID, iNoteId, iAddrBkId, sNoteTxt, sActId);
            bCreated = Notes.createNote(m_sqldb, vrNote);
            if(MyLog.INFO) MyLog.i(TAG, "createNote:created = " + bCreated);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "createNote:DB isn't open");
        }
        return bCreated;
    }

    /**
     * hasContact - return true if we have this contact
     *
     * @param iAbId - abook id of the contact
     * @return - true if we have the contact, false otherwise
     */
	public boolean hasContact(int iAbId, int iType)
	{
		boolean bFound = false;
        if(MyLog.DEBUG) MyLog.d(TAG, "hasContact:id=" + iAbId);

        open();

        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // The contact is found when Contacts.fetchContact() returns at least one row for
            // iAbId. The cursor is closed whether or not a row was found.
            Cursor cContact = Contacts.fetchContact(m_sqldb, iAbId);
            if(cContact != null)
            {
                int iCount = cContact.getCount();
                if(iCount > 0)
                {
                    cContact.moveToFirst();
                    bFound = true;
                }
                cContact.close();
            }
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "hasContact:DB isn't open");
        }
        return bFound;
	}

    /**
     * create a contact
     *
     * @return true if created. False otherwise.
     */
    public boolean createContact(VRCustomer vrCustomer, int iType)
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "createContact");

        boolean bCreated = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Insert through Contacts.createContact(). iType is passed along unchanged with the
            // customer.
            bCreated = Contacts.createContact(m_sqldb, vrCustomer, iType);
            if(MyLog.INFO) MyLog.i(TAG, "createContact:created = " + bCreated);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "createContact:DB isn't open");
        }
        return(bCreated);
    }

    public boolean updateContact(VRCustomer vrCustomer, int iType)
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "updateContact");

        boolean bCreated = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Update counterpart of createContact(), with the same arguments. The log wording says
            // created, but it reports the update result.
            bCreated = Contacts.updateContact(m_sqldb, vrCustomer, iType);
            if(MyLog.INFO) MyLog.i(TAG, "updateContact:created = " + bCreated);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "updateContact:DB isn't open");
        }
        return(bCreated);
    }

    public boolean updateCustomerFavorite(int iAddrbkId, int iState, boolean bFavorite, String sLastMod)
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "updateCustomerFavorite addrbkId=" + iAddrbkId + " favorite=" + bFavorite + " lastmod=" + MyUtils.STR(sLastMod));

        boolean bUpdated = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // State, favorite flag and the caller's lastMod string go straight to
            // Contacts.updateCustomerFavorite(). This method validates none of them.
            bUpdated = Contacts.updateCustomerFavorite(m_sqldb, iAddrbkId, iState, bFavorite, sLastMod);
            if(MyLog.INFO) MyLog.i(TAG, "updateCustomerFavorite:updated = " + bUpdated);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "updateCustomerFavorite isn't open");
        }
        return bUpdated;
    }

    /**
     * fetch all customers in the contacts table.
     *
     */
    public Cursor fetchCustomer()
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "fetchCustomer");

        open();

        if(m_sqldb != null && m_sqldb.isOpen())
        {
            Cursor cCust = null;

            try
            {
                // Returns one row per contacts row whose state isn't 5, tagged with queryid '1'
                // where fetchRecentCustomers() tags its rows '0'. Each row carries the contact's
                // preferred number, latest note text and one call location.
                String[] asSelectionArgs = null;

                // Preferred number: among a contact's non-empty numbers, numberType is ranked 2,
                // 3, 1, 4, 0 and then any other value, and the first rank present wins, one row
                // per contact. Example: a contact holding types 1 and 3 gets its type 3 number.
                // Location comes from a call whose abId matches the contact and whose location is
                // non-empty.
                final String q = "select * from (select '1' as queryid,  fcnct._id,  fcnct.addrBkId, fcnct.addrBkId as uqAddrBkId, fcnct.displayName, fcnct.state, fcnct.firstName, fcnct.lastName, fcnct.favorite, contact_call_table.location, contact_num_table.numberType, contact_num_table.number, contact_note_table.txt from contacts as fcnct left join (select  * from numbers as NUM, contacts as CNCT where NUM.contactId=CNCT._ID  and NUM.number<>'' and NUM.number is not null and NUM.numberType =(select numberType from numbers as nums where nums.contactId=NUM.contactId order by case numberType when 2 then 0 when 3 then 1 when 1 then 2 when 4 then 3 when 0 then 4 else 5 END asc limit 1) group by CNCT._Id ) as contact_num_table ON fcnct.addrBkId=contact_num_table.addrBkId left join (select * from (select * from (select nt.addrBkID,nt.noteId, nt.lastmod, nt.txt, nt.actId, 0 as callId from notes as nt, contacts as ct where nt.addrBkId=ct.addrBkId union select case when nt1.addrBkID=0 or nt1.addrBkID='' or nt1.addrBkID is NULL then cls1.abId else nt1.addrBkID end as addrBkId, nt1.noteId, nt1.lastmod, nt1.txt, nt1.actId,  cls1.callId from notes as nt1, calls as cls1 where nt1.actId=cls1.callId) as sn where lastMod=(select MAX(ntt1.lastmod) from (select nt.addrBkID, nt.lastmod, nt.txt, nt.actId, 0 as callId from notes as nt) as ntt1  where ntt1.addrBkId=sn.addrBkId or ntt1.actId=sn.callId) group by noteId) group by addrBkId) as contact_note_table ON fcnct.addrBkId=contact_note_table.addrBkId left join (select distinct cl.abId, cl.location from calls as cl, contacts as ct where cl.abId=ct.addrBkId and cl.location is not null and cl.location<>'' group by  cl.abId) as contact_call_table ON fcnct.addrBkId=contact_call_table.abId order by case when fcnct.displayName='' then '~'||contact_num_table.number else UPPER(fcnct.displayName) end asc ) where state<>5";
                // Notes tied to the contact are unioned with notes tied to a call. A note whose
                // addrBkId is 0, empty or NULL borrows the call's abId. Rows whose lastMod equals
                // the newest are kept, then one row per addrBkId. The sort uses
                // UPPER(displayName); contacts with an empty displayName sort by '~' plus their
                // number, which places them after names starting with an ASCII letter or digit.
                cCust = m_sqldb.rawQuery(q, asSelectionArgs);

                if(MyLog.DEBUG)
                {
                    int nCount = 0;
                    MyLog.d(TAG, "fetchcCust:ALL_COLUMNS=" + q);

                    if(cCust != null)
                    {
                        try
                        {
                            nCount = cCust.getCount();
                            MyLog.d(TAG, "fetchcCust:COUNT=" + nCount);
                        }
                        catch(Exception e)
                        {
                            MyLog.d(TAG, "fetchcCust:getcount Error " + e);
                        }
                    }
                    MyLog.d(TAG, "fetchcCust:COUNT=" + nCount);
                }
            }
            catch(Exception ex)
            {
                if(MyLog.ERROR) MyLog.e(TAG, "fetchcCust:Query failed:" + ex);
            }

            // If the query failed, cCust is null and this loop throws into the catch. With DEBUG
            // on, the cursor is returned positioned after its last row.
            if(MyLog.DEBUG)
            {
                try
                {
                    cCust.moveToFirst();
                    while(cCust.isAfterLast() == false)
                    {
                        String sCallId = DBUtils.getString(cCust, "addrBkId");
                        String sExt1 = DBUtils.getString(cCust, "txt");
                        String sExt2 = DBUtils.getString(cCust, "firstName");
                        String sExt3 = DBUtils.getString(cCust, "lastName");
                        String sExt4 = DBUtils.getString(cCust, "number");
                        String sExt5 = DBUtils.getString(cCust, "favorite");
                        DBUtils.getInt(cCust, "_id");

                        if(MyLog.INFO) MyLog.i(TAG, "fetchCustomers:AID=" + MyUtils.STR(sCallId) + " note=" + sExt1 + " ext= first=" + sExt2 + " ext= last=" + sExt3 + " ext= num=" + sExt4 + " ext= fav=" + sExt5 + " ext=");
                        cCust.moveToNext();
                    }
                }
                catch(Exception e)
                {
                    MyLog.d(TAG, "fetchCustomers:iterate Error " + e);
                }
            }

            return cCust;
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchCustomer isn't open");
            return null;
        }

    }

    // get the contact with this address book id
    public VRCustomer fetchContactByAddrbkId(int iAddrbkId)
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "fetchContactByAddrbkId:noteId=" + iAddrbkId);

        VRCustomer vrCust = null;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Contacts.getCustomer() is given m_sqldb as well as the cursor, so it can run further
            // lookups while it decodes the current row.
            Cursor cContact = Contacts.fetchContact(m_sqldb, iAddrbkId);
            if(cContact != null && cContact.moveToFirst() == true)
            {
                vrCust = Contacts.getCustomer(cContact, m_sqldb);
                cContact.close();
            }
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchContactByAddrbkId:DB isn't open");
        }
        return vrCust;
    }

    /**
     * Returns whatever list Contacts.fetchAllContacts() builds, or null when the database is
     * closed.
     */
    public ArrayList<VRCustomer> getAllContacts()
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "getAllContacts");

        ArrayList<VRCustomer> rarrValues = null;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            rarrValues = Contacts.fetchAllContacts(m_sqldb);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "getAllContacts:DB isn't open");
        }
        return rarrValues;
    }

    /**
     * Returns false both when the number isn't marked personal and when the database can't be
     * opened.
     */
    public boolean isPersonalNumber(String num)
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "isPersonalNumber");

        boolean personal = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            personal = Numbers.isNumberPersonal(m_sqldb, num);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "isPersonalNumber :DB isn't open");
        }
        return personal;
    }

    /**
     * fetchContactByNumber
     *
     * Fetches the first contact when multiple contacts are matched
     *
     * @param sNumber
     * @return
     */
    public MyContact fetchContactByNumber(String sNumber)
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "fetchContactByAddrbkId:num=" + MyUtils.STR(sNumber));

        MyContact vrCont = null;

        // An empty number returns null before the database is opened. When several contacts match,
        // only the first row is decoded, by getMyContact(), which rewinds to that row itself.
        if(MyUtils.isEmpty(sNumber))
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchContactByNum:missing number");
            return vrCont;
        }

        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            Cursor cContact = Contacts.fetchContactByNumber(m_sqldb, sNumber);
            if(cContact != null && cContact.moveToFirst() == true)
            {
            	vrCont = this.getMyContact(cContact);
                cContact.close();
            }
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchContactByNum:DB isn't open");
        }
        return vrCont;
    }
    
    /**
     * <h1> fetchCustomerByNumber </h1>
     * <p> Returns all customers that have this number.
     * </p>
     * @param sNumber
     * @return
     */
    public ArrayList<VRCustomer> fetchCustomerByNumber(String sNumber)
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "fetchContactByAddrbkId:num=" + MyUtils.STR(sNumber));

        ArrayList<VRCustomer> cust = null;

        if(MyUtils.isEmpty(sNumber))
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchContactByNum:missing number");
            return cust;
        }

        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Uses the _SPECIAL contact query and decodes every row rather than just the first.
            // The list is created as soon as the database is open, so callers get an empty list
            // when nothing matches and null only for an empty number or a closed database.
            Cursor cContact = Contacts.fetchContactByNumber_SPECIAL(m_sqldb, sNumber);
            cust = new ArrayList<VRCustomer>();
            if(cContact != null && cContact.moveToFirst() == true)
            {
            	while(cContact.isAfterLast() == false)
            	{
	                VRCustomer vc = Contacts.getCustomer(cContact, m_sqldb);
	                cust.add(vc);
	                cContact.moveToNext();
            	}
	            if(cContact != null)
					cContact.close();
            }
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchContactByNum:DB isn't open");
        }
        return cust;
    }

    /**
     * Reads by position, so it depends on the column order of the cursor from
     * Contacts.fetchContactByNumber(): 0 type, 1 addrBkId, 2 displayName, 3 first, 4 middle, 5
     * last, 6 favorite, 7 number type and 9 number. Index 8 isn't read.
     */
    public MyContact getMyContact(Cursor cContact)
    {
        MyContact myContact = null;
        if(MyLog.DEBUG) MyLog.d(TAG, "getMyContact");

        if(cContact != null && cContact.moveToFirst() == true)
        {
            myContact = new MyContact();

            int iValue = cContact.getInt(0);
            myContact.setType(iValue);

            iValue = cContact.getInt(1);
            myContact.setAddrBkId(iValue);

            String sValue = cContact.getString(2);
            myContact.setDisplayName(sValue);

            sValue = cContact.getString(3);
            myContact.setFirstName(sValue);

            sValue = cContact.getString(4);
            myContact.setMiddleName(sValue);

            sValue = cContact.getString(5);
            myContact.setLastName(sValue);

            // Only the value 1 counts as favorite. 0, any other number, or NULL (which getInt
            // reads as 0) gives false.
            final boolean favorite = (cContact.getInt(6) == 1);
            myContact.setFavorite(favorite);

            // number type and number are stored on the contact
            int iType = cContact.getInt(7);
            String sNumber = cContact.getString(9);
            myContact.addNumber(iType, sNumber);
        }

        return myContact;
    }

    /**
     * fetch the most recent customers from the activity.
     *
     */
    public Cursor fetchRecentCustomers()
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "fetchRecentCustomers");

        open();

        if(m_sqldb != null && m_sqldb.isOpen())
        {
            Cursor cRecCust = null;

            try
            {
                // The inner query rebuilds the grouped activity view with the same grouping, state
                // and abandoned exclusions as ACTIVITY_ALL_COLUMNS, but without the syncState
                // test. It attaches contact names, number, note text and location. A call without
                // a location borrows one from a call to the SMS's number.
                String[] asSelectionArgs = null;
                // The outer query keeps one row per contact _id, orders by maa, each group's
                // latest startEpoch, newest first, and stops at 3 rows. Activity with no matching
                // contact has a NULL _id, and GROUP BY puts all NULLs in one group, so such
                // activity adds at most one row.
                final String q = "select* from (select '0' as queryid,CNCT._id,coalesce(case when length(C.abId)=0 then null else C.abId end, (select  addrBkId  from numbers as nm, contacts as cot where nm.number=coalesce(C.number,S.Number) and nm.contactID = cot._id order by cot.lastMod desc limit 1)) as addrBkId, coalesce(case when length(C.abId)=0 then null else C.abId end, (select  addrBkId  from numbers as nm, contacts as cot where nm.number=coalesce(C.number,S.Number) and nm.contactID = cot._id order by cot.lastMod desc limit 1)) as uqAddrBkId,CNCT.displayName,CNCT.firstName,CNCT.lastName,CNCT.favorite,coalesce(C.location, (select location from calls as css where css.number = S.Number)) as location,0 as numberType,coalesce(C.number,S.Number) number, N.txt,A.type,coalesce(A.callID,A.smsId) actId,max(A.startEpoch) as maa,max(A.startTime),strftime('%w',datetime(A.startEpoch,'unixepoch','localtime'))+0 dayOfWeek, strftime('%W',datetime(A.startEpoch,'unixepoch','localtime'))+0 weekOfYear,C.duration, case when C.callResult='vmail' then 'vmail'||C._id when C.callType='callin' and C.callResult='missed' then 'missed' else C.callType end as newCallType, C.callResult,C.extension,C.msgId,C.audioUrl, C.name, C.state,C.syncParams, S.smsId,S.dir,S.state, N.noteId,N.color from activity as A left outer join calls C on A.callId=C.callId left outer join sms S on A.smsId=S.smsId left outer join contacts CNCT on coalesce(case when length(C.abId)=0 then null else C.abId end, (select  addrBkId  from numbers as nm, contacts as cot where nm.number=coalesce(C.number,S.Number) and nm.contactID = cot._id order by cot.updated desc limit 1))=CNCT.addrBkId left outer join (select * from notes as nt order by nt.lastMod asc) as N on CNCT.addrBkId=N.addrBkId where (C.state<>5 or C.state is NULL) and (C.callResult<>'abandoned' or C.callResult is NULL) group by newCallType,number,weekOfYear,dayOfWeek order by max(A.startEpoch) asc) group by _id order by maa desc limit 3";
                cRecCust = m_sqldb.rawQuery(q, asSelectionArgs);
            }
            catch(Exception ex)
            {
                if(MyLog.ERROR) MyLog.e(TAG, "fCalls:Query failed:" + ex);
            }

            // Debug listing only. If the query failed, cRecCust is null and the loop throws into
            // the catch. With DEBUG on, the returned cursor sits after its last row.
            if(MyLog.DEBUG)
            {
                try
                {
                    cRecCust.moveToFirst();
                    while(cRecCust.isAfterLast() == false)
                    {
                        String sCallId = DBUtils.getString(cRecCust, "abId");
                        int iTime = 0;
                        String sExt1 = DBUtils.getString(cRecCust, "txt");
                        String sExt2 = DBUtils.getString(cRecCust, "firstName");
                        String sExt3 = DBUtils.getString(cRecCust, "lastName");
                        String sExt4 = DBUtils.getString(cRecCust, "number");
                        String sExt5 = DBUtils.getString(cRecCust, "favorite");
                        DBUtils.getInt(cRecCust, "_id");

                        if(MyLog.INFO) MyLog.i(TAG, "fetchRecentCustomers:AID=" + MyUtils.STR(sCallId) + " time=" + iTime + " ext= note=" + sExt1 + " ext= first=" + sExt2 + " ext= last=" + sExt3 + " ext= num=" + sExt4 + " ext= fav=" + sExt5 + " ext=");
                        cRecCust.moveToNext();
                    }
                }
                catch(Exception e)
                {
                    MyLog.d(TAG, "fetchRecentCustomers:iterate Error " + e);
                }
            }

            return cRecCust;
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchRecentCustomers:DB isn't open");
            return null;
        }
    }

    /**
     * fetch the contact details, activity and notes for an address book id
     *
     * @param  sFetchingAddrbkId address book id of the customer
     * @param  sFetchingCustomerNumber customer number, only logged
     * @param  sLimitActivityRet activity limit, the activity query runs if > 0
     * @param sLimitNoteRet note limit, the notes query runs if > 0
     * @return the processed customer details, null if the id is empty or the DB isn't open
     */
    public CustomerDetailsProcessor.CustomerDetails fetchCustomerDetails(String sFetchingAddrbkId, String sFetchingCustomerNumber, int sLimitActivityRet, int sLimitNoteRet)
    {
        if(MyLog.DEBUG) MyLog.d(TAG, "fetchCustomerDetails");

        open();

        if(m_sqldb != null && m_sqldb.isOpen())
        {
            Cursor cContactDetails = null, cRecAct = null, cNotesAct = null;
            try
            {
                // An empty address book id returns null after open() but before any query has run,
                // so there is no cursor to close yet. An empty customer number only logs, because
                // the queries below are keyed by the address book id.
                if(MyUtils.isEmpty(sFetchingAddrbkId))
                {
                    if(MyLog.ERROR) MyLog.e(TAG, "fetchCustomerDetails: Passed param empty or null!! returning without results");
                    return null;
                }
                if(MyUtils.isEmpty(sFetchingCustomerNumber))
                {
                    if(MyLog.ERROR) MyLog.d(TAG, "fetchCustomerDetails: Customer Number is empty or null. Customer Detailed Activity will not return");
                }
                // Each array repeats the id once per ? in its query: once for the contact query,
                // twice for the activity query, and twice for the notes query, whose WHERE clause
                // tests nt.addrbkid and cl.abid.
                String[] asSelectionArgs = {sFetchingAddrbkId};
                String[] asSelectionArgsNotes = {sFetchingAddrbkId, sFetchingAddrbkId};
                String[] asSelectionArgsPhoneNum = {sFetchingAddrbkId, sFetchingAddrbkId};

                // Contact details always load. Activity and notes load only when their limit is
                // positive, and the same limits are passed on to CustomerDetailsProcessor.
                cContactDetails = m_sqldb.rawQuery(Contacts.ALL_CONTACT_INFO_FROM_ADDRBKID, asSelectionArgs);

                //if activity limit > 0 run the query
                if(sLimitActivityRet > 0)
                {
                    if(MyLog.DEBUG) MyLog.d(TAG, "ACTIVITY THREAD QUERY base on customer number:" + MyUtils.STR(sFetchingCustomerNumber));

                    cRecAct = m_sqldb.rawQuery(Calls.SELECT_ACTIVITY_FOR_ABID_ALL_INFO, asSelectionArgsPhoneNum);
                    if(MyLog.DEBUG) MyLog.d(TAG, "fetchCustomerDetails:SELECT_ACTIVITY_FOR_NUMBER_ALL_INFO=" + Calls.SELECT_ACTIVITY_FOR_ABID_ALL_INFO);
                    if(MyLog.DEBUG && cRecAct != null)
                    {

                        MyLog.d(TAG, "cRecAct count:" + cRecAct.getCount() + " | column count:" + cRecAct.getColumnCount());
                        if(cRecAct != null && cRecAct.getCount() > 0 && cRecAct.moveToFirst() == true)
                        {
                            while(cRecAct.isAfterLast() == false)
                            {
                                int iActType = cRecAct.getInt(1);
                                String sCallId = cRecAct.getString(2);
                                String sSmsId = cRecAct.getString(3);

                                if(MyLog.DEBUG) MyLog.d(TAG, "fetchCustomerDetails Query result: " + " iActType=" + iActType + " sCallId=" + sCallId + " sSmsId=" + sSmsId);
                                cRecAct.moveToNext();
                            }
                        }
                    }
                }
                //if note limit > 0 run cNotesAct Query
                if(sLimitNoteRet > 0)
                {
                    // A note belongs to the customer when its addrbkid matches, or when it hangs
                    // off a call whose abid matches and whose callid equals the note's actid.
                    // Calls and SMS are joined by noteid to supply number, call type, result,
                    // location and SMS direction and text. GROUP BY noteid gives one row per note,
                    // ordered by color and then newest lastmod.
                    cNotesAct = m_sqldb.rawQuery("SELECT nt.actid, \n       nt.addrbkid, \n       nt.txt, \n       nt.lastmod, \n       nt.color, \n       nt.noteid, \n       cl.number, \n       cl.calltype, \n       cl.callresult, \n       cl.location, \n       sm.dir                     AS smsdir, \n       sm.txt                     AS smstxt, \n       (SELECT smsid \n        FROM   sms \n        WHERE  smsid = nt.actid \n        LIMIT  1)                 AS smsId, \n       (SELECT callid \n        FROM   calls \n        WHERE  callid = nt.actid) AS callId \nFROM   notes AS nt, \n       contacts AS ct \n       LEFT JOIN (SELECT * \n                  FROM   calls) AS cl \n              ON nt.noteid = cl.noteid\n      LEFT JOIN (SELECT * \n                  FROM   sms) AS sm \n              ON nt.noteid = sm.noteid  \n       LEFT JOIN (SELECT * \n                  FROM   activity) AS ac \n              ON ac.callid = cl.callid or ac.smsid = sm.smsid\nWHERE  nt.addrbkid =? \n       OR ( cl.abid =? \n            AND cl.callid = nt.actid ) \nGROUP  BY nt.noteid \nORDER  BY nt.color, \n          nt.lastmod DESC ", asSelectionArgsNotes);
                }
            }
            catch(Exception ex)
            {
                // An exception stops the remaining queries and leaves their cursors null.
                // Processing below still runs with whatever did load.
                if(MyLog.ERROR) MyLog.e(TAG, "fetchCustomerDetails:Query failed:" + ex);
            }

            CustomerDetailsProcessor cp;
            // Both limits 0 means a contact-only load. A mix such as an activity limit of 5 and a
            // note limit of 0 takes the full constructor with a null notes cursor.
            if(sLimitActivityRet == 0 && sLimitNoteRet == 0)
            {//this call is for loading contact only
                cp = new CustomerDetailsProcessor(cContactDetails);
            }
            else
            {
                cp = new CustomerDetailsProcessor(cContactDetails, cRecAct, cNotesAct, sLimitNoteRet, sLimitActivityRet);
            }
            // process() has to finish before the cursors are closed below, because the processor
            // reads from them. The debug block after it only logs the result.
            cp.process();
            if(MyLog.DEBUG)
            {

                CustomerDetailsProcessor.CustomerDetails cust = cp.getCustomerDetails();
                MyLog.d(TAG, " heading: " + cust.getCustDisplayName());
                for(int i = 0;i < cust.getNumbers().size();i++)
                {
                    MyLog.d(TAG, "Numbers found: " + cust.getNumbers().get(i).getNum() + "  num type: " + cust.getNumbers().get(i).getNumType());
                }
                for(int i = 0;i < cust.getActivities().size();i++)
                {
                    MyLog.d(TAG, "Activities found: Heading: " + cust.getActivities().get(i).getHeading() + " icon: " + cust.getActivities().get(i).getHeadingIcon() + " subheading: " + cust.getActivities().get(i).getSubHeading() + " subicon: " + cust.getActivities().get(i).getSubHeadingIcon());
                }
                for(int i = 0;i < cust.getNotesInfo().size();i++)
                {
                    MyLog.d(TAG, "Notes found: Heading: " + cust.getNotesInfo().get(i).getHeading() + " subheading: " + cust.getNotesInfo().get(i).getSubHeading());
                }
            }

            // Each close has its own try, so a failure closing one cursor doesn't stop the others
            // from being closed.
            if(cContactDetails != null)
            {
                try
                {
                    cContactDetails.close();
                }
                catch(Exception e)
                {
                    if(MyLog.ERROR) MyLog.e(TAG, "exception closing cursor: " + e.toString());
                }
            }
            if(cRecAct != null)
            {
                try
                {
                    cRecAct.close();
                }
                catch(Exception e)
                {
                    if(MyLog.ERROR) MyLog.e(TAG, "exception closing cursor: " + e.toString());
                }
            }
            if(cNotesAct != null)
            {
                try
                {
                    cNotesAct.close();
                }
                catch(Exception e)
                {
                    if(MyLog.ERROR) MyLog.e(TAG, "exception closing cursor: " + e.toString());
                }
            }

            return cp.getCustomerDetails();
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchCustomerDetails:DB isn't open");
            return null;
        }
    }

    /**
     * fetch an array of modified notes
     *
     * @return an array of notes, null if the DB isn't open.
     *
     */
    public ArrayList<VRNote> fetchModifiedNotes()
    {
        ArrayList<VRNote> results = null;
        open();

        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Returns Notes.fetchModifiedNotes()'s list unchanged. Only a closed database makes
            // this method itself return null.
            results = Notes.fetchModifiedNotes(m_sqldb);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchModifiedNotes:DB isn't open");
        }

        return results;
    }

    public ArrayList<VRNote> fetchChangedNotes(String color)
    {
        ArrayList<VRNote> results = null;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // The color filter is passed as a string to Notes.fetchChangedNotes(), which decides
            // how it is matched.
            results = Notes.fetchChangedNotes(m_sqldb, color);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchChangedNotes:DB isn't open");
        }

        return results;
    }

    /**
     * fetch an array of new notes
     *
     * @return an array of notes, null if the DB isn't open.
     *
     */
    public ArrayList<VRNote> fetchNewNotes()
    {
        ArrayList<VRNote> results = null;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // The new-notes list from Notes.fetchNewNotes(). Null is returned when the database
            // isn't open.
            results = Notes.fetchNewNotes(m_sqldb);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchNewNotes:DB isn't open");
        }

        return results;
    }


    public ArrayList<VRNote> fetchDeletedNotes()
    {
        ArrayList<VRNote> results = null;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Returns the notes that Notes.fetchDeletedNotes() reports. Null means the database
            // couldn't be opened.
            results = Notes.fetchDeletedNotes(m_sqldb);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchDeletedNotes:DB isn't open");
        }

        return results;
    }

    // fetch the ids of activities marked deleted
    public ArrayList<String> fetchDeletedActivities()
    {
        ArrayList<String> results = null;

        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Ids come from Activity.fetchDeletedAct(). markActivityDeleted() further down is the
            // method in this class that sets a deleted sync state.
            results = Activity.fetchDeletedAct(m_sqldb);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchDeletedActivities isn't open");
        }

        return results;
    }

    public boolean removeDeletedActivities(ArrayList<String> callId)
    {
        boolean bOpOK = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
        	// The list of ids goes to Activity.removePushedDeletes(), and its boolean is returned.
        	// False is also returned when the database is closed.
        	bOpOK = Activity.removePushedDeletes(m_sqldb, callId);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "removeDeletedActivities isn't open");
        }
        return bOpOK;
    }

    public ArrayList<Integer> fetchAllNoteIDs()
    {
        ArrayList<Integer> results = null;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Every note id known to the Notes helper, used alongside deleteNotesInternal() for
            // local cleanup. Null when the database is closed.
            results = Notes.fetchAllNoteIDs(m_sqldb);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchAllNoteIDs:DB isn't open");
        }
        return results;
    }

    // delete the notes with these ids from our local DB
    public boolean deleteNotesInternal(ArrayList<Integer> ids)
    {
        boolean rc = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // The removal is done by Notes.deleteNotesInternal() for exactly the ids given. False
            // is also returned when the database isn't open.
            rc = Notes.deleteNotesInternal(m_sqldb, ids);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "deleteNotesInternal:DB isn't open");
        }

        return rc;
    }

    /**
     * reset the push state of these notes
     *
     * @param results
     * @return true if all were reset, false otherwise
     */
    public boolean resetNotesPushState(ArrayList<VRNote> results)
    {
        boolean rc = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // True only when Notes.resetNotesPushState() reports success for the whole list. A
            // closed database returns false without touching any note.
            rc = Notes.resetNotesPushState(m_sqldb, results);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "resetNotesPushState:DB isn't open");
        }

        return rc;
    }

    public boolean removePushedDeletes(ArrayList<VRNote> results)
    {
        boolean rc = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Passes the notes to Notes.removePushedDeletes() and returns its result. False is
            // also returned when the database can't be opened.
            rc = Notes.removePushedDeletes(m_sqldb, results);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "removePushedDeletes:DB isn't open");
        }

        return rc;
    }


    public boolean handlePushedNewNotes(ArrayList<VRNote> results)
    {
        boolean rc = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Hands the list to Notes.handlePushedNewNotes() and returns its result. False is also
            // returned when the database is closed.
            rc = Notes.handlePushedNewNotes(m_sqldb, results);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "handlePushedNewNotes:DB isn't open");
        }

        return rc;
    }



    public ArrayList<VRCustomer> fetchModifiedContacts()
    {
        ArrayList<VRCustomer> results = null;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Contact counterpart of fetchModifiedNotes(), built by
            // Contacts.fetchModifiedContacts().
            results = Contacts.fetchModifiedContacts(m_sqldb);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchModifiedContacts:DB isn't open");
        }

        return results;
    }

    public ArrayList<VRCustomer> fetchChangedContacts()
    {
        ArrayList<VRCustomer> results = null;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Contact counterpart of fetchChangedNotes(). Unlike it, this one takes no filter
            // argument.
            results = Contacts.fetchChangedContacts(m_sqldb);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchChangedContacts:DB isn't open");
        }

        return results;
    }

    public ArrayList<VRCustomer> fetchNewContacts()
    {
        ArrayList<VRCustomer> results = null;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // New contacts as listed by Contacts.fetchNewContacts(). Null only when the database
            // is closed.
            results = Contacts.fetchNewContacts(m_sqldb);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchNewContacts:DB isn't open");
        }

        return results;
    }

    public ArrayList<VRCustomer> fetchDeletedContacts()
    {
        ArrayList<VRCustomer> results = null;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Deleted contacts from Contacts.fetchDeletedContacts(). They are handed back to
            // removePushedDeleteContacts() through its list argument.
            results = Contacts.fetchDeletedContacts(m_sqldb);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchDeletedContacts:DB isn't open");
        }

        return results;
    }


    public HashSet<String> fetchAllContactNumbers()
    {
        HashSet<String> results = null;

        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Returned as a HashSet, so each number appears once however many contacts share it.
            results = Contacts.fetchAllContactNumbers(m_sqldb);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchAllNumbers:DB isn't open");
        }

        return results;
    }

    public ArrayList<String> fetchAllNumbers()
    {
        ArrayList<String> results = null;

        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Unlike fetchAllContactNumbers(), this reads through the Numbers helper and returns
            // an ArrayList, which may repeat values if the helper yields duplicates.
            results = Numbers.getAllNumbers(m_sqldb);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchAllNumbers:DB isn't open");
        }

        return results;
    }

    // mark each number in this array as personal
    public boolean markPersonalNumbers(ArrayList<String> numbers)
    {
        boolean rc = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // The whole list goes to Numbers.markPersonal() in one call. The single-number
            // overload below uses the same helper name.
            rc = Numbers.markPersonal(m_sqldb, numbers);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "markPersonalNumbers isn't open");
        }

        return rc;
    }
    // mark this number as personal
    public boolean markPersonalNumber(String number)
    {
        boolean rc = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Single-number form of markPersonalNumbers(). isPersonalNumber() reads this flag back
            // through Numbers.isNumberPersonal().
            rc = Numbers.markPersonal(m_sqldb, number);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "markPersonalNumber isn't open");
        }
        return rc;
    }

    public ArrayList<Integer> fetchAllContactIDs()
    {
        ArrayList<Integer> results = null;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Every contact id from the Contacts helper, the contact counterpart of
            // fetchAllNoteIDs().
            results = Contacts.fetchAllContactIDs(m_sqldb);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchAllContactIDs:DB isn't open");
        }
        return results;
    }

    // delete the contacts with these ids from our local DB
    public boolean deleteContactsInternal(ArrayList<Integer> ids)
    {
        boolean rc = false;

        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Contacts.deleteContactsInternal() removes exactly the ids given. False is also
            // returned when the database isn't open.
            rc = Contacts.deleteContactsInternal(m_sqldb, ids);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "deleteContactsInternal:DB isn't open");
        }

        return rc;
    }

    /**
     * reset the push state of these contacts
     *
     * @param results
     * @return true if all were reset, false otherwise
     */
    public boolean resetContactPushState(ArrayList<VRCustomer> results)
    {
        boolean rc = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // True only when Contacts.resetContactsPushState() reports success. Note that the
            // helper's name is plural while this method's is singular.
            rc = Contacts.resetContactsPushState(m_sqldb, results);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "resetContactPushState:DB isn't open");
        }

        return rc;
    }

    public boolean removePushedDeleteContacts(ArrayList<VRCustomer> results)
    {
        boolean rc = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Passes the list to Contacts.removePushedDeleteContacts() and returns its result.
            rc = Contacts.removePushedDeleteContacts(m_sqldb, results);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "removePushedDeleteContacts:DB isn't open");
        }

        return rc;
    }

    public boolean handlePushedNewContacts(ArrayList<VRCustomer> results)
    {
        boolean rc = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Passes the list to Contacts.handlePushedNewContacts(). False is also returned when
            // the database is closed.
            rc = Contacts.handlePushedNewContacts(m_sqldb, results);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "handlePushedNewContacts:DB isn't open");
        }

        return rc;
    }

    /*
	 * lookup location in the calls table for this number, empty if none.
	 */
    public String getLocationFromNumber(String tnum)
    {
    	// Starts as the empty string, so callers receive "" rather than null when the helper finds
    	// nothing or the database is closed.
    	String retval = "";
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // A null result from Calls.getLocationFromNumber() is turned into "" by the check
            // below.
            String s = Calls.getLocationFromNumber(m_sqldb, tnum);
            if(s != null)
            {
            	retval = s;
            }

        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "getLocationFromActivityorNumber:DB isn't open");
        }
        return retval;
    }

    /*
     * fetch the ids of all calls in the calls table
     */
    public ArrayList<String> fetchAllCallIDs()
    {
        ArrayList<String> results = null;

        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Ids of every call from Calls.fetchAllCallIDs(), as strings. Null when the database
            // is closed.
            results = Calls.fetchAllCallIDs(m_sqldb);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchAllCallIDs:DB isn't open");
        }
        return results;

    }

    // delete the calls with these ids from our local DB
    public boolean deleteCallsInternal(ArrayList<String> ids)
    {
        boolean rc = false;

        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Calls.deleteCallsInternal() removes the listed ids. The boolean reports that
            // helper's result.
            rc = Calls.deleteCallsInternal(m_sqldb, ids);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "deleteCallsInternal:DB isn't open");
        }

        return rc;
    }

    public ArrayList<String> fetchAllSMSIDs()
    {
        ArrayList<String> results = null;

        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Ids of every stored SMS from Sms.fetchAllSMSIDs(). The log label is shared with
            // fetchAllDeletedSMSThreads().
            results = Sms.fetchAllSMSIDs(m_sqldb);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchAllSMSIDs:DB isn't open");
        }

        return results;
    }

    public ArrayList<String> fetchAllDeletedSMSThreads()
    {
        ArrayList<String> results = null;

        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Delegates to Sms.fetchAllDeletedSMS(). Its failure log uses the fetchAllSMSIDs
            // label.
            results = Sms.fetchAllDeletedSMS(m_sqldb);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchAllSMSIDs:DB isn't open");
        }

        return results;
    }

    public boolean deleteSmsInternal(String sSms)
    {
        boolean rc = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Single-id removal. The overload further down takes a list and calls the list form of
            // Sms.deleteSMSInternal().
            rc = Sms.deleteSMSInternal(m_sqldb, sSms);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "deleteSmsInternal:DB isn't open");
        }
        return rc;
    }

    public boolean deleteSmsThread(String sSms)
    {
        boolean rc = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Passes the string to Sms.deleteSMSThread(), which decides which rows form the
            // thread.
            rc = Sms.deleteSMSThread(m_sqldb, sSms);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "deleteSmsThread isn't open");
        }
        return rc;
    }

    public boolean markSMSread(String sSms)
    {
        boolean rc = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Marks the SMS read through Sms.markSMSRead(). False is also returned for a closed
            // database.
            rc = Sms.markSMSRead(m_sqldb, sSms);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "marksmsRead:DB isn't open");
        }
        return rc;
    }
    public boolean markSMSdeleted(String sSms)
    {
        boolean rc = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Routes to Sms.markSMSDeleted(), whose result is returned. A closed database gives
            // false.
            rc = Sms.markSMSDeleted(m_sqldb, sSms);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "markSmsDeleted:DB isn't open");
        }
        return rc;
    }

    public boolean deleteSmsInternal(ArrayList<String> ids)
    {
        boolean rc = false;

        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // List form of deleteSmsInternal(String). It calls Sms.deleteSMSInternal() once with
            // every id.
            rc = Sms.deleteSMSInternal(m_sqldb, ids);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "deleteSmsInternal:DB isn't open");
        }

        return rc;
    }


    // tag the state of the looked up call
    public boolean setMessageState(String act, int state)
    {
        boolean rc = false;

        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Two-argument form. The call lookup value act and the state go to
            // Calls.setMessageState().
            rc = Calls.setMessageState(m_sqldb, act, state);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "setMessageState:DB isn't open");
        }

        return rc;
    }
    // tag the state of the looked up call
    public boolean setMessageState(String msgid, int state, boolean resync)
    {
        boolean rc = false;

        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Three-argument form. It adds the resync flag, which is passed unchanged to the Calls
            // helper together with the message id and state.
            rc = Calls.setMessageState(m_sqldb, msgid, state, resync);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "setMessageState:DB isn't open");
        }

        return rc;
    }

    // tag the state of the looked up sms
    public boolean setSMSState(String act, int state)
    {
        boolean rc = false;

        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // SMS counterpart of setMessageState(String, int), handled by Sms.setSMSState().
            rc = Sms.setSMSState(m_sqldb, act, state);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "setSMSState:DB isn't open");
        }

        return rc;
    }

    // tag the sync state of the looked up sms
    public boolean setSmsSyncParam(String sSmsId, SyncConstants.SyncState syncState)
    {
        boolean rc = false;

        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Stores a SyncConstants.SyncState for one SMS. getSms() reads it back from
            // synchparams through SyncConstants.getSyncState().
            rc = Sms.setSyncState(m_sqldb, sSmsId, syncState);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "setSmsSyncParam:DB isn't open");
        }

        return rc;
    }
    // tag the sync state and date of the looked up sms
    public boolean setSmsSyncParamAndDate(String sSmsId, SyncConstants.SyncState syncState, long lEpochDate)
    {
        boolean rc = false;

        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Same as setSmsSyncParam(), but also passes a long epoch date to
            // Sms.setSyncStateAndDate(). Both changes go through a single helper call.
            rc = Sms.setSyncStateAndDate(m_sqldb, sSmsId, syncState, lEpochDate);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "setSmsSyncParam:DB isn't open");
        }

        return rc;
    }

    public ArrayList<VRActivity> fetchChangedMessages()
    {
    	ArrayList<VRActivity> arrValues = null;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
        	// Calls.fetchModifiedMessages() builds the list of changed messages as VRActivity
        	// objects. Null when the database is closed.
        	arrValues = Calls.fetchModifiedMessages(m_sqldb);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchChangedMessages:DB isn't open");
        }

        return arrValues;
    }
    public boolean resetSyncParam(String msgid)
    {
        boolean rc = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
        	// Calls.resetSyncParam() is given the message id. The boolean reports that helper's
        	// result.
        	rc = Calls.resetSyncParam(m_sqldb, msgid);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "resetSyncParam:DB isn't open");
        }

        return rc;
    }


    public ArrayList<VRSms> fetchAllLocalSms()
    {
        ArrayList<VRSms> vValues = null;

        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Every locally stored SMS as VRSms objects from Sms.fetchAllLocalSms().
            vValues = Sms.fetchAllLocalSms(m_sqldb);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchLocalSmss:DB isn't open");
        }

        return vValues;
    }

    public String getUniqueSmsId()
    {
        boolean bIsUnique = false;
        String sId = null;
        int id = -1;
        Random rand = new Random();

        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            while(bIsUnique == false)
            {
                // nextInt(150000) yields a value from 0 to 149999. Each candidate is checked with
                // hasSms(), and the first value not already stored wins. Example: a draw of 4821
                // with no SMS "4821" stored returns "4821"; if "4821" exists, another number is
                // drawn.
                id = rand.nextInt(150000);
                if(id < 0)
                {
                    id = id * (-1);
                }
                // hasSms() calls open() again, which only reuses m_sqldb, and closes its own
                // cursor, so each loop pass costs a single query.
                if(hasSms("" + id) == false)
                {
                    bIsUnique = true;
                    break;
                }
            }
            sId = "" + id;
        }
        else
        {
            // Returns null when the database isn't open, so callers must check before using the
            // id.
            if(MyLog.INFO) MyLog.i(TAG, "getUniqSmsId:DB isn't open");
        }

        return sId;
    }

    public boolean createAttach(AttachEntry dc)
    {
        boolean rc = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Inserts the entry through Attachments.create(). getUniqueAttachmentId() is this
            // class's way of picking an id not yet in use.
            rc = Attachments.create(m_sqldb, dc);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "createAttach:DB isn't open");
        }

        return rc;
    }

    public boolean updateAttach(AttachEntry dc)
    {
        boolean rc = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Passes the whole entry to Attachments.update(). The narrower methods below change
            // only one or two fields.
            rc = Attachments.update(m_sqldb, dc);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "updateAttach:DB isn't open");
        }

        return rc;
    }

    public boolean updateHandleAndState(int iAttachId, String sHandle, int iState)
    {
        boolean rc = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Sets the handle and state of one attachment in a single helper call.
            rc = Attachments.updateHandleAndState(m_sqldb, iAttachId, sHandle, iState);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "updateHandleAndState:DB isn't open");
        }

        return rc;
    }
    public boolean updateHandle(int iAttachId, String sHandle)
    {
        boolean rc = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Changes only the handle. updateHandleAndState() sets the state along with it.
            rc = Attachments.updateHandle(m_sqldb, iAttachId, sHandle);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "updateHandle:DB isn't open");
        }

        return rc;
    }

    // update the url
    public boolean updateAttachmentUrl(int iAttachId, String sUrl)
    {
        boolean rc = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Writes sUrl onto the attachment iAttachId through Attachments.updateUrl().
            rc = Attachments.updateUrl(m_sqldb, iAttachId, sUrl);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "updateUrl:DB isn't open");
        }
        return rc;
    }

    // update the state of the attachment
    public boolean updateAttachState(int iAttachId, int iState)
    {
        boolean rc = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // The int id is converted to a String because Attachments.updateState() takes it in
            // that form.
            rc = Attachments.updateState(m_sqldb, "" + iAttachId, iState);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "updateAttachState:DB isn't open");
        }
        return rc;
    }

    // move attachments from the old parent activity id to the new one
    public boolean updateActId(String sOldActId, String sNewActId)
    {
        boolean rc = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Passes the old and new activity ids to Attachments.updateActId(), which re-points
            // the attachments.
            rc = Attachments.updateActId(m_sqldb, sOldActId, sNewActId);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "updateActId:DB isn't open");
        }
        return rc;
    }

    public AttachEntry fetchAttach(int Attachid)
    {
        AttachEntry rEntry = null;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Returns whatever Attachments.fetchById() produces. getUniqueAttachmentId() treats
            // null, or an entry with _id -1, as "no such attachment".
            rEntry = Attachments.fetchById(m_sqldb, Attachid);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchAttach:DB isn't open");
        }

        return rEntry;
    }

    public Cursor fetchAttachByAct(String feedid)
    {
        Cursor aCursor = null;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Returns the attachments cursor for this activity. The caller owns it and must close
            // it.
            aCursor = Attachments.fetchByAct(m_sqldb, feedid);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchAttach:DB isn't open");
        }
        return aCursor;
    }

    /**
     * Returns -1 for a closed database so callers can tell it apart from 0 attachments. Otherwise
     * the count of rows for sActId, with the counting cursor closed afterwards.
     */
    public int numAttachments(String sActId)
    {
        int numAtt = 0;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            Cursor aCursor = Attachments.fetchByAct(m_sqldb, sActId);
            if(aCursor != null)
            {
                numAtt = aCursor.getCount();
                try
                {
                    // An error while closing the counting cursor is ignored, because the count has
                    // already been taken.
                    aCursor.close();
                }
                catch(Exception e)
                {}
            }
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchAttach:DB isn't open");
            numAtt = -1;
        }
        return numAtt;
    }

    public Cursor fetchAttachByAct(String feedid, String type)
    {
        Cursor aCursor = null;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Same as fetchAttachByAct(String), with the type string passed through to
            // Attachments.fetchByAct() as well.
            aCursor = Attachments.fetchByAct(m_sqldb, feedid, type);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchAttach:DB isn't open");
        }
        return aCursor;
    }

    public ArrayList<AttachEntry> fetchAttachByActArray(String feedid)
    {
        ArrayList<AttachEntry> attachmentArray = null;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // List form of fetchAttachByAct(String), decoded by the Attachments helper so that no
            // cursor reaches the caller.
            attachmentArray = Attachments.fetchByActArray(m_sqldb, feedid);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchAttach:DB isn't open");
        }
        return attachmentArray;
    }

    public Cursor fetchAllAttachments()
    {
        Cursor aCursor = null;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Passes true to Attachments.fetchAll(). The caller owns the returned cursor.
            aCursor = Attachments.fetchAll(m_sqldb, true);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchAttach:DB isn't open");
        }
        return aCursor;
    }

    public ArrayList<AttachEntry> fetchAttachmentsToUpload()
    {
        ArrayList<AttachEntry> attachmentArray = null;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Entries chosen by Attachments.fetchAttachmentsToUpload(). Null only when the
            // database is closed.
            attachmentArray = Attachments.fetchAttachmentsToUpload(m_sqldb);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchAttach:DB isn't open");
        }
        return attachmentArray;
    }

    public ArrayList<AttachEntry> fetchAttachmentsToDownload()
    {
        ArrayList<AttachEntry> attachmentArray = null;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Download counterpart of fetchAttachmentsToUpload(), selected by the Attachments
            // helper.
            attachmentArray = Attachments.fetchAttachmentsToDownload(m_sqldb);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchAttach:DB isn't open");
        }
        return attachmentArray;
    }

    // delete by entry
    public boolean deleteEntry(AttachEntry entry)
    {
        boolean wasDeleted = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Deletes using the whole entry. The two methods below delete by attachment id or by
            // activity id.
            wasDeleted = Attachments.deleteEntry(m_sqldb, entry);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchAttach:DB isn't open");
        }
        return wasDeleted;
    }
    // delete by attachment ID
    public boolean deleteEntryByAttachID(int lid)
    {
        boolean wasDeleted = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Removes the attachment whose id is lid through Attachments.deleteEntryByID().
            wasDeleted = Attachments.deleteEntryByID(m_sqldb, lid);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchAttach:DB isn't open");
        }
        return wasDeleted;
    }

    // delete by activity ID
    public boolean deleteAttachmentsByActId(String sActId)
    {
        boolean wasDeleted = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
            // Removes every attachment whose parent activity is sActId.
            wasDeleted = Attachments.deleteEntryByActId(m_sqldb, sActId);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "fetchAttach:DB isn't open");
        }
        return wasDeleted;
    }

    // pick a random attachment id not yet in use
    public int getUniqueAttachmentId()
    {
        boolean isUnique = false;
        int id = -1;

        Random rand = new Random();

        // Returns -1 when the database isn't open, which is also the value id starts with.
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {

            while(isUnique == false)
            {
                // Draws ids from 0 to 149999. fetchAttach() reuses the open connection, and an id
                // counts as free when it returns null or an entry whose _id is -1. Example: a draw
                // of 77 with no attachment 77 stored returns 77.
                id = rand.nextInt(150000);
                if(id < 0)
                {
                    id = id * (-1);
                }
                AttachEntry entry = fetchAttach(id);
                if(entry == null || entry._id == -1)
                {
                    isUnique = true;
                    break;
                }
            }
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "getUQAttachmentID:DB isn't open");
            id = -1;
        }
        return id;
    }
    
    public boolean markActivityDeleted(String sCallId, int iSyncState)
    {
        boolean rc = false;
        open();
        if(m_sqldb != null && m_sqldb.isOpen())
        {
        	// Passes the activity id and sync state to Activity.markDeleteActId(). The activity
        	// view queries above leave out rows whose syncState is 5.
        	rc = Activity.markDeleteActId(m_sqldb, sCallId, iSyncState);
        }
        else
        {
            if(MyLog.INFO) MyLog.i(TAG, "markActivityDeleted:DB isn't open");
        }
        return rc;
    }

}
