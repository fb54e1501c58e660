/*
 * Manages the SQLite table of activities, where each row points at one call or one SMS through
 * callId or smsId, and holds the SQL that reads that table joined with calls, sms, notes and
 * contacts. The list queries group rows by number, call kind and local day and count each group.
 * getRawQuery builds the detail query for one such group, and fetchActivity turns a row from
 * either kind of query into a VRActivity by column position. Deletion happens in two steps:
 * markDeleteActId sets syncState to 5, which hides the rows from the list queries and makes
 * fetchDeletedAct return their ids, and then removePushedDeletes deletes the rows with those ids.
 */
package com.norrolor.android.bca.persistance;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.norrolor.api.vr.VRActivity;
import com.norrolor.android.bca.util.DBUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;

public class Activity implements BaseColumns, ActivityColumns{
	private static final String TAG = "Act";
	public static final String DATABASE_TABLE = "activity";
	public static final String SORT_BY_DATE = "startTime DESC";
	
	static final String[] ALL_COLUMNS = new String[] { "_id", "type", "callId", "smsId", "startTime"};
	/**
	 * UNIQUE(callId) and UNIQUE(smsId) allow at most one activity row per call or SMS. SQLite lets
	 * many rows hold NULL in a unique column, so SMS rows with no callId do not clash with each
	 * other.
	 */
	static final String DATABASE_CREATE =
	    "CREATE TABLE IF NOT EXISTS activity ("
	    + "_id INTEGER PRIMARY KEY,"
	    + "type INTEGER,"
	    + "callId TEXT REFERENCES calls(callId),"
	    + "smsId TEXT REFERENCES sms(smsId),"
	    + "startEpoch INTEGER DEFAULT 0,"
	    + "startTime DATE DEFAULT CURRENT_TIMESTAMP,"
	    + "syncState INTEGER DEFAULT 0, "
	    + "UNIQUE(callId)," 
	    + "UNIQUE(smsId)"
	    + ");";
	private static final String DATABASE_DROP =
		"DROP TABLE IF EXISTS activity";

	
	private static final String DELETE_ACTS = "delete from activity where callId=? or smsId=?";
	
	/**
	 * Rows with syncState 5 are the ones markDeleteActId marked. coalesce returns the callId, or
	 * the smsId when the row has no call.
	 */
	private static final String ALL_DELETED_ACTS = "select coalesce(callId, smsId) myid from activity where syncState=5";
	
	private static final String DELETE_CALL_ACTIVITIES = "callId = (select callId from calls where date(startEpoch, 'unixepoch', 'localtime')=date((select startEpoch from calls where callId=?), 'unixepoch', 'localtime') and number=(select number from calls where callId=?))";
	
	private static final String DELETE_SMS_ACTIVITIES = "smsId = (select smsId from sms where date(dateEpoch, 'unixepoch', 'localtime')=date((select dateEpoch from sms where smsId=?), 'unixepoch', 'localtime') and number=(select number from sms where smsId=?))";
	
	/**
	 * Detail query with a literal -1 in the count column; fetchActivity replaces that -1 with the
	 * cursor's row count. Empty abId values count as NULL, so the contact falls back to the most
	 * recently modified contact that has the same number. The notes subquery is grouped by actId,
	 * which yields one note per activity.
	 */
	static final String BY_NUMBER_RAW_QUERY_FROM = "select A._id,-1,A.type,coalesce(A.callID,A.smsId) actId,A.startEpoch,A.startTime,strftime('%w',datetime(A.startEpoch,'unixepoch','localtime'))+0 dayOfWeek,strftime('%W',datetime(A.startEpoch,'unixepoch','localtime'))+0 weekOfYear,coalesce(C.number,S.Number) myNumber,C.duration,case when C.callResult='vmail' then 'vmail'||C._id when C.callType='callin' and C.callResult='missed' then 'missed' else C.callType end as newCallType,C.callResult,C.extension,C.msgId,C.audioUrl,coalesce(case when length(C.abId)=0 then null else C.abId end, (select  addrBkId  from numbers as nm, contacts as cot where nm.number=coalesce(C.number,S.Number) and nm.contactID = cot._id order by cot.lastMod desc limit 1)) as abId, C.name,C.location,C.state,C.syncParams,S.smsId,S.dir,S.txt txt,S.state,N.noteId,N.color,N.txt,CNCT.displayName,CNCT.firstName,CNCT.lastName,CNCT.favorite from activity as A left outer join calls C on A.callId=C.callId left outer join sms S on A.smsId=S.smsId left outer join (select noteId,color,txt,actId from notes group by actId) N on C.callId=N.actId or S.smsId=N.actId left outer join contacts CNCT on coalesce(case when length(C.abId)=0 then null else C.abId end, (select  addrBkId  from numbers as nm, contacts as cot where nm.number=coalesce(C.number,S.Number) and nm.contactID = cot._id order by cot.lastMod desc limit 1))=CNCT.addrBkId ";
	static final String BY_NUMBER_RAW_QUERY_ORDER = " order by A.startEpoch desc";
	/**
	 * List query with one row per newCallType, number and local day, where weekOfYear together
	 * with dayOfWeek picks the day. Each voicemail becomes 'vmail' followed by the call's _id, so
	 * every voicemail stays its own row. For example, two missed incoming calls from one number on
	 * one day come back as a single row with cnt 2. Rows with state 5, syncState 5 or the
	 * 'abandoned' result are left out.
	 */
	static final String ALL_RAW_QUERY = "select A._id,Count(A.type) cnt,A.type,coalesce(A.callID,A.smsId) actId,max(A.startEpoch),max(A.startTime),strftime('%w',datetime(A.startEpoch,'unixepoch','localtime'))+0 dayOfWeek,strftime('%W',datetime(A.startEpoch,'unixepoch','localtime'))+0 weekOfYear,coalesce(C.number,S.Number) myNumber,C.duration,case when C.callResult='vmail' then 'vmail'||C._id when C.callType='callin' and C.callResult='missed' then 'missed' else C.callType end as newCallType,C.callResult,C.extension,C.msgId,C.audioUrl,coalesce(case when length(C.abId)=0 then null else C.abId end, (select  addrBkId  from numbers as nm, contacts as cot where nm.number=coalesce(C.number,S.Number) and nm.contactID = cot._id order by cot.lastMod desc limit 1)) as abId, C.name,coalesce(C.location, S.location) as location,C.state,C.syncParams,S.smsId,S.dir,S.txt txt,S.state,N.noteId,N.color,N.txt,CNCT.displayName,CNCT.firstName,CNCT.lastName,CNCT.favorite from activity as A left outer join calls C on A.callId=C.callId left outer join sms S on A.smsId=S.smsId left outer join (select noteId,color,txt,actId from notes group by actId) N on C.callId=N.actId or S.smsId=N.actId left outer join contacts CNCT on coalesce(case when length(C.abId)=0 then null else C.abId end, (select  addrBkId  from numbers as nm, contacts as cot where nm.number=coalesce(C.number,S.Number) and nm.contactID = cot._id order by cot.lastMod desc limit 1))=CNCT.addrBkId where (C.state<>5 or C.state is NULL) and (C.callResult<>'abandoned' or C.callResult is NULL) and (A.syncState<>5 or A.syncState is NULL) group by newCallType,myNumber,weekOfYear,dayOfWeek order by max(A.startEpoch) desc";
	
	/**
	 * Same grouped rows as ALL_RAW_QUERY, with the outer select keeping only voicemails.
	 */
	static final String ALL_VMS_QUERY = "select * from (select A._id,Count(A.type) cnt,A.type,coalesce(A.callID,A.smsId) actId,max(A.startEpoch),max(A.startTime),strftime('%w',datetime(A.startEpoch,'unixepoch','localtime'))+0 dayOfWeek,strftime('%W',datetime(A.startEpoch,'unixepoch','localtime'))+0 weekOfYear,coalesce(C.number,S.Number) myNumber,C.duration,case when C.callResult='vmail' then 'vmail'||C._id when C.callType='callin' and C.callResult='missed' then 'missed' else C.callType end as newCallType,C.callResult,C.extension,C.msgId,C.audioUrl,coalesce(case when length(C.abId)=0 then null else C.abId end, (select  addrBkId  from numbers as nm, contacts as cot where nm.number=coalesce(C.number,S.Number) and nm.contactID = cot._id order by cot.lastMod desc limit 1)) as abId, C.name,coalesce(C.location, S.location) as location,C.state,C.syncParams,S.smsId,S.dir,S.txt txt,S.state,N.noteId,N.color,N.txt,CNCT.displayName,CNCT.firstName,CNCT.lastName,CNCT.favorite from activity as A left outer join calls C on A.callId=C.callId left outer join sms S on A.smsId=S.smsId left outer join (select noteId,color,txt,actId from notes group by actId) N on C.callId=N.actId or S.smsId=N.actId left outer join contacts CNCT on coalesce(case when length(C.abId)=0 then null else C.abId end, (select  addrBkId  from numbers as nm, contacts as cot where nm.number=coalesce(C.number,S.Number) and nm.contactID = cot._id order by cot.lastMod desc limit 1))=CNCT.addrBkId where (C.state<>5 or C.state is NULL) and (C.callResult<>'abandoned' or C.callResult is NULL)  and (A.syncState<>5 or A.syncState is NULL) group by newCallType,myNumber,weekOfYear,dayOfWeek order by max(A.startEpoch) desc  ) where callResult='vmail'";
	
	/**
	 * Keeps non-voicemail call groups. In SQL, a NULL callResult or a NULL cllid makes the
	 * comparison false, so SMS-only rows drop out as well.
	 */
	public static final String ALL_CALL_QUERY = "select * from (select A._id,Count(A.type) cnt,A.type,coalesce(A.callID,A.smsId) actId,max(A.startEpoch),max(A.startTime),strftime('%w',datetime(A.startEpoch,'unixepoch','localtime'))+0 dayOfWeek,strftime('%W',datetime(A.startEpoch,'unixepoch','localtime'))+0 weekOfYear,coalesce(C.number,S.Number) myNumber,C.duration,case when C.callResult='vmail' then 'vmail'||C._id when C.callType='callin' and C.callResult='missed' then 'missed' else C.callType end as newCallType,C.callResult,C.extension,C.msgId,C.audioUrl,coalesce(case when length(C.abId)=0 then null else C.abId end, (select  addrBkId  from numbers as nm, contacts as cot where nm.number=coalesce(C.number,S.Number) and nm.contactID = cot._id order by cot.lastMod desc limit 1)) as abId, C.name,coalesce(C.location, S.location) as location,C.state,C.syncParams,S.smsId,S.dir,S.txt txt,S.state,N.noteId,N.color,N.txt,CNCT.displayName,CNCT.firstName,CNCT.lastName,CNCT.favorite, A.callId as cllid from activity as A left outer join calls C on A.callId=C.callId left outer join sms S on A.smsId=S.smsId left outer join (select noteId,color,txt,actId from notes group by actId) N on C.callId=N.actId or S.smsId=N.actId left outer join contacts CNCT on coalesce(case when length(C.abId)=0 then null else C.abId end, (select  addrBkId  from numbers as nm, contacts as cot where nm.number=coalesce(C.number,S.Number) and nm.contactID = cot._id order by cot.lastMod desc limit 1))=CNCT.addrBkId where (C.state<>5 or C.state is NULL) and (C.callResult<>'abandoned' or C.callResult is NULL)  and (A.syncState<>5 or A.syncState is NULL) group by newCallType,myNumber,weekOfYear,dayOfWeek order by max(A.startEpoch) desc  ) where callResult<>'vmail' and cllid<>''";
	
	/**
	 * Keeps only groups whose row has a non-empty smsId.
	 */
	static final String ALL_SMS_QUERY = "select * from (select A._id,Count(A.type) cnt,A.type,coalesce(A.callID,A.smsId) actId,max(A.startEpoch),max(A.startTime),strftime('%w',datetime(A.startEpoch,'unixepoch','localtime'))+0 dayOfWeek,strftime('%W',datetime(A.startEpoch,'unixepoch','localtime'))+0 weekOfYear,coalesce(C.number,S.Number) myNumber,C.duration,case when C.callResult='vmail' then 'vmail'||C._id when C.callType='callin' and C.callResult='missed' then 'missed' else C.callType end as newCallType,C.callResult,C.extension,C.msgId,C.audioUrl,coalesce(case when length(C.abId)=0 then null else C.abId end, (select  addrBkId  from numbers as nm, contacts as cot where nm.number=coalesce(C.number,S.Number) and nm.contactID = cot._id order by cot.lastMod desc limit 1)) as abId, C.name,coalesce(C.location, S.location) as location,C.state,C.syncParams,S.smsId,S.dir,S.txt txt,S.state,N.noteId,N.color,N.txt,CNCT.displayName,CNCT.firstName,CNCT.lastName,CNCT.favorite from activity as A left outer join calls C on A.callId=C.callId left outer join sms S on A.smsId=S.smsId left outer join (select noteId,color,txt,actId from notes group by actId) N on C.callId=N.actId or S.smsId=N.actId left outer join contacts CNCT on coalesce(case when length(C.abId)=0 then null else C.abId end, (select  addrBkId  from numbers as nm, contacts as cot where nm.number=coalesce(C.number,S.Number) and nm.contactID = cot._id order by cot.lastMod desc limit 1))=CNCT.addrBkId where (C.state<>5 or C.state is NULL) and (C.callResult<>'abandoned' or C.callResult is NULL)  and (A.syncState<>5 or A.syncState is NULL) group by newCallType,myNumber,weekOfYear,dayOfWeek order by max(A.startEpoch) desc ) where smsId<>''";
	
	static final String NOT_USED_____BY_NUMBER_WEEK_DAY_RAW_QUERY = "select A._id, -1, A.type, " +
			"coalesce(A.callID, A.smsId) actId, " +
			"A.startEpoch, A.startTime, " +
			"strftime(\"%w\",datetime(A.startEpoch,'unixepoch','localtime'))+0 dayOfWeek, " +
			"strftime(\"%W\", datetime(A.startEpoch,'unixepoch','localtime'))+0 weekOfYear, " +
			"coalesce(C.number,S.Number) myNumber," +
			"C.duration,C.callType,C.callResult,C.extension,C.msgId,C.audioUrl," +
			"C.abId,C.name,C.location,C.noteId,C.State,C.synched,C.favorite," +
			"S.smsId,S.dir, S.txt txt,S.state " +
			"from activity as A " +
			"left outer join calls C on A.callId=C.callId " +
			"left outer join sms S on A.smsId=S.smsId " +
			"where type=?, callType=? and myNumber=? and weekOfYear=? and dayOfWeek=? " +
			"order by A.startTime desc";
	
	private Activity() {
	}
	
	/**
	 * Builds the detail query for one group of the list queries, placing the values in the SQL
	 * text. WHERE may name the aliases newCallType, myNumber, weekOfYear and dayOfWeek because
	 * SQLite resolves select-list aliases there. A null number is turned into the text null by
	 * String.valueOf.
	 */
	public static String getRawQuery(int iType,String sCallType,String sNumber,int iWeekOfYear,int iDayOfWeek,int iLimit){
		String sWhere;
		String sRet;
		// quotes inside the values are doubled so they stay SQL string literals
		if ( iType == 1 ){
			// For type 1 the group's newCallType must match too, and abandoned calls are dropped,
			// as in the list queries. For example, sCallType "missed", number "555", week 12 and
			// day 3 keep only that day's missed calls from 555.
			sWhere = " where A.type="+iType+" and newCallType='"+String.valueOf(sCallType).replace("'", "''")
			+ "' and (C.callResult <> 'abandoned' or C.callResult is null)" 
			+" and myNumber='"+String.valueOf(sNumber).replace("'", "''")+"'" +
				" and weekOfYear="+iWeekOfYear
				+" and dayOfWeek="+iDayOfWeek;
			sRet = Activity.BY_NUMBER_RAW_QUERY_FROM
			+ sWhere + Activity.BY_NUMBER_RAW_QUERY_ORDER;
		}
		else{
			// Any other type filters only by number, week and day.
			sWhere = " where A.type="+iType+" and myNumber='"+String.valueOf(sNumber).replace("'", "''")+"'" +
			" and weekOfYear="+iWeekOfYear
			+" and dayOfWeek="+iDayOfWeek;
			sRet = Activity.BY_NUMBER_RAW_QUERY_FROM
			+ sWhere + Activity.BY_NUMBER_RAW_QUERY_ORDER;
		}
		
		
		return sRet;
	}
	
	/**
	 * Prefixes each name in ALL_COLUMNS with the given alias and joins them with commas. For
	 * example, "A" gives "A._id,A.type,A.callId,A.smsId,A.startTime".
	 */
	public static String getColumns(String sBase){
		 StringBuffer sColumns = new StringBuffer("");
		 String s = sBase+".";
		 int nIdx = 0;
		 int nLen = ALL_COLUMNS.length;
		 for(String sCol : ALL_COLUMNS){
			 sColumns.append(s).append(sCol);
			 // The comma is skipped after the last column only, so the list has no trailing comma.
			 if ( nIdx != (nLen-1) ){
				 sColumns.append(",");
			 }
			 nIdx++;
		 }
		 
		 return sColumns.toString();
	}
	
	/**
	 * IF NOT EXISTS makes repeated calls harmless. A failure is only logged, never thrown.
	 */
	public static void createTable(SQLiteDatabase db) {
		if (MyLog.DEBUG) MyLog.d(TAG, "createTable");
		try {
			db.execSQL(DATABASE_CREATE);
		}catch(Exception e) {
			if (MyLog.ERROR) MyLog.e(TAG, "createTable failed:" + DATABASE_CREATE);
		}
	}
	
	/**
	 * Runs whatever SQL text it is given and only logs when that fails.
	 */
	public static void createTrigger(SQLiteDatabase db, String sTrigger) {
		if (MyLog.DEBUG) MyLog.d(TAG, "createTrigger:" + sTrigger);
		try {
			db.execSQL(sTrigger);
		}catch(Exception e) {
			if (MyLog.ERROR) MyLog.e(TAG, "createTrigger failed:" + sTrigger);
		}
	}
	
	/**
	 * Runs the given statement and logs only a warning on failure.
	 */
	public static void dropTrigger(SQLiteDatabase db, String sTrigger) {
		if (MyLog.DEBUG) MyLog.d(TAG, "dropTrigger:" + sTrigger);
		try {
			db.execSQL(sTrigger);
		}catch(Exception e) {
			if (MyLog.WARNING) MyLog.w(TAG, "dropTrigger:" + sTrigger);
		}
			
	}
	public static void createTriggers(SQLiteDatabase db) {
		if (MyLog.DEBUG) MyLog.d(TAG, "createTriggers:Nothing to create");
	}
	
	/**
	 * IF EXISTS lets this run on a database that lacks the table.
	 */
	public static void dropTable(SQLiteDatabase db) {
		if (MyLog.DEBUG) MyLog.d(TAG, "dropTable");
		try {
			db.execSQL(DATABASE_DROP);
		}catch(Exception e) {
			if (MyLog.ERROR) MyLog.e(TAG, "dropTable failed:" + DATABASE_DROP);
		}
	}
	
	public static void dropTriggers(SQLiteDatabase db) {
		if (MyLog.DEBUG) MyLog.d(TAG, "dropTriggers:Nothing to drop");
	}
	
	/**
	 * Reads a row by position, so it works for both the grouped and the detail queries. Their
	 * select lists agree up to column 30. Any exception while reading leaves the VRActivity partly
	 * or wholly uninitialized instead of being thrown.
	 */
	public static VRActivity fetchActivity(Cursor cActivity) {
		
		// column indexes follow the select lists of the activity queries above
		VRActivity vrAct = new VRActivity();
		String sTxt = null;
		try{
			int i_id = cActivity.getInt(0);
			
			int iCount = cActivity.getInt(1);
			int iType = cActivity.getInt(2);
			String sActId = MyUtils.STR(cActivity.getString(3));
			String sNumber=MyUtils.STR(cActivity.getString(8));
			// A count of -1 comes from BY_NUMBER_RAW_QUERY_FROM. In that case the count becomes
			// the number of rows the detail cursor holds, for example 3 when the group had three
			// calls.
			if ( iCount == -1 ){
				int iNewCnt = cActivity.getCount();
				if ( MyLog.INFO ) MyLog.i(TAG, "fetchActivity: override cnt"+iCount+" newcnt="+iNewCnt
						+" Id="+MyUtils.STR(sActId)+" num="+MyUtils.STR(sNumber));
				iCount=iNewCnt;
			}
			int iDate = cActivity.getInt(4);
			String sDate = MyUtils.STR(cActivity.getString(5));

			int iDayOfWeek = cActivity.getInt(6);
			
			
			int iWeekOfYear = cActivity.getInt(7);
			
			int iDuration = cActivity.getInt(9);
			// Column 10 is newCallType, the derived kind such as 'missed' or 'vmail' followed by
			// an id, not the raw callType.
			String sCallType =  MyUtils.STR(cActivity.getString(10));
			// For type 2 the call columns come from an unmatched join and are NULL, so the kind is
			// set to "sms".
			if ( iType == 2 ){
				sCallType = "sms";
			}
			String sCallResult=MyUtils.STR(cActivity.getString(11));
			String sExtension=MyUtils.STR(cActivity.getString(12));
			String sMsgId=MyUtils.STR(cActivity.getString(13));
			String sAudioUrl=MyUtils.STR(cActivity.getString(14));
			int iAddrBkId= cActivity.getInt(15);
			String sName=MyUtils.STR(cActivity.getString(16));
			// Column 27 is the contact's displayName. It is read before the name so that the empty
			// case below can fall back to it.
			String sDisplayName=MyUtils.STR(cActivity.getString(27));
			String sLocation=MyUtils.STR(cActivity.getString(17));
			@SuppressWarnings("unused")
			int iCallState = cActivity.getInt(18);
			@SuppressWarnings("unused")
			String sSyncParams = MyUtils.STR(cActivity.getString(19));
			
			@SuppressWarnings("unused")
			String sFavorite= MyUtils.STR(cActivity.getString(20));
			int iSmsDir = cActivity.getInt(21);
			
			String sSmsText = MyUtils.STR(cActivity.getString(22));
			@SuppressWarnings("unused")
			String sSmsState = MyUtils.STR(cActivity.getString(23));
			int iNoteId = cActivity.getInt(24);
			int iNoteColor = cActivity.getInt(25);
			String sNoteTxt = cActivity.getString(26);
			// Column 18 is the call's state, which is passed on as the message state.
			int messageState = cActivity.getInt(18);
			int iFavorite = cActivity.getInt(30);
			// Any favorite value of 0 or less, including the 0 that getInt gives for NULL, counts
			// as not favorite.
			boolean bFavorite = iFavorite <=0?false:true;
			int iDaysAgo = 0;
			// if my local display name is empty then use sname instead
			if ( MyUtils.isEmpty(sDisplayName) ){
				sDisplayName = sName;
			}
			vrAct.init(sActId, iType, sCallType, sNumber, iDate, sDate, iDuration, iAddrBkId, iDaysAgo, iDayOfWeek, sCallResult, sExtension, sMsgId, sAudioUrl, sDisplayName, sLocation, bFavorite, iNoteId, sNoteTxt, messageState, 0);
			vrAct.initLocalVars(iNoteColor, iSmsDir, sSmsText);
			if ( MyLog.INFO ){
				MyLog.i(TAG, "fetchActivity: _id="+i_id+" type:"+iType+" cnt:"+iCount+" actId:"+sActId+" start:"+sDate+" dayOfWeek:"+iDayOfWeek
			+" weekOfYear:"+iWeekOfYear+" number:"+sNumber+" duration:"+iDuration+" callType:"+sCallType
			+" callResult:"+sCallResult
			+" loc:"+sLocation+" fav:"+bFavorite+" noteId:"+iNoteId+" txt:"+ sTxt
			+" msgState:"+messageState);
			}
			
		}catch (Exception e) {
		}

		return vrAct;
	}

	/**
	 * Marks as deleted the activity with the given id together with all other
	 * activities for the same number on the same day; for calls only those
	 * with the same call type (so two missed calls on the same day are both marked).
	 */
	public static boolean markDeleteActId(SQLiteDatabase db, String sActId, int type) {
		boolean rv=false;
		try{
			String[] args = new String[] { sActId, sActId };
			String[] call_args = new String[] { sActId, sActId, sActId };
			// For SMS, marks every activity from the same number on the same local day as the
			// given smsId. Both placeholders take that smsId.
			String sqlsms = "update activity set syncState=5"
					+" where smsId IN (select smsId from activity"
					+" a1 where date(startEpoch, 'unixepoch', 'localtime')=" + 
					"date((select dateEpoch from sms where smsId=?), 'unixepoch', 'localtime') and " + 
					"(select number from sms where smsId=a1.smsId)=(select number from sms where smsId=?)"
					+")";
			// For calls, the number, the local day and the derived kind must all match. Here any
			// voicemail counts as plain 'vmail', so all voicemails from the number that day are
			// marked together. For example, a missed call at 9:00 and another at 17:00 from one
			// number are both marked, but an outgoing call that day is not.
			String sqlcall = "update activity set syncState=5"
					+" where callId IN (select callId from " +
					"activity a1 where date(startEpoch, 'unixepoch', 'localtime')="+
					"date((select startEpoch from calls where callId=?), 'unixepoch', 'localtime')"+
					" and (select number from calls where callId=a1.callId)"+
					"=(select number from calls where callId=?) and (select case when callResult='vmail' then 'vmail' when callType" +
					"='callin' and callResult='missed' then 'missed' else callType" +
					" end as newCallType from calls where callId = a1.callId)"+
					"=(select case when callResult='vmail' then 'vmail' when callType" +
					"='callin' and callResult='missed' then 'missed' else callType" +
					" end as newCallType from calls where callId =?)"
					+")";
					
			try{
				// Type 1 selects the call statement with its three arguments; any other type
				// selects the SMS statement with two. The method returns true whenever the
				// statement runs, even if it matched no row, and an SQLException leaves it false.
				db.execSQL(type!=1?sqlsms:sqlcall, type!=1?args:call_args);
				rv=true;
			}catch(SQLException sqlE){
			}
		}catch (Exception e) {
			if ( MyLog.ERROR ) MyLog.e(TAG, "Mark delete activity failed: "+MyUtils.getStackTrace(e, true));
		}
		
		return rv;
	}
	
	/**
	 * Returns the call or SMS id of every row marked by markDeleteActId, or an empty list if the
	 * query fails.
	 */
	public static ArrayList<String> fetchDeletedAct(SQLiteDatabase db){
		Cursor cNote = null;

		try {
			cNote = db.rawQuery(ALL_DELETED_ACTS, null);
		} catch (Exception ex) {
			if (MyLog.WARNING) MyLog.w(TAG, "fetchDeletedNotes:Trouble with Query:" + ALL_DELETED_ACTS + " e=" + ex);
		}
		
		ArrayList<String> retval = new ArrayList<String>();
		if (cNote != null && cNote.getCount() > 0 && cNote.moveToFirst()) {
			while(!cNote.isAfterLast()) {
				String vrNote = "";
				try {
					// A row whose id cannot be read still adds an empty string, so the list keeps
					// one entry per marked row.
					vrNote = DBUtils.getString(cNote, "myid");
				}catch (Exception e) {
				}
				retval.add(vrNote);
				cNote.moveToNext();
			}//while
		}//if
		
		try {
			// The cursor is closed here on every path, including when it held no rows.
			if ( cNote != null ) cNote.close();
		}catch (Exception e) {
			if ( MyLog.ERROR ) MyLog.e(TAG, "exception closing cursor: "+e.toString());
		}
		
		return retval;
	}

	/**
	 * Deletes activity rows whose callId or smsId equals each given id. sqlEscapeString quotes
	 * each id. An empty list returns true.
	 */
	public static boolean removePushedDeletes(SQLiteDatabase db, ArrayList<String> notes){
		boolean retval = true;
		for (String n : notes){
			final String whereclause = "callId=" + DatabaseUtils.sqlEscapeString(n) + " or smsId=" + DatabaseUtils.sqlEscapeString(n);
			int ret = db.delete(DATABASE_TABLE, whereclause, null);
			// One id that deletes nothing makes the result false, but the loop still goes on with
			// the remaining ids.
			retval &= (ret > 0 ) ? true : false;
		}
		return retval;
	}
	
}//Act
