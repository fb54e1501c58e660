/*
 * Stores AttachEntry records in the SQLite table "attachments" and reads them back. All methods
 * are static, take the caller's SQLiteDatabase and share only the SQL strings defined here. The
 * create method first looks the entry up by attachid through fetchById and hands off to update
 * when a row exists, so callers can treat it as insert-or-update. The single-column update methods
 * patch one or two fields of the row matching an attachid. Methods returning a Cursor leave
 * closing it to the caller, while methods returning an ArrayList read every row into AttachEntry
 * objects and close their cursor through closeCursor.
 */
package com.norrolor.android.bca.persistance;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrolor.android.bca.model.AttachEntry;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;

public class Attachments implements BaseColumns, AttachmentsColumns
{
	/**
	 * Log tag used by every log call in this class.
	 */
	private static final String						tag = "attachments";

	public static final String DATABASE_TABLE       = "attachments";
	private static final String						DEFAULT_SORT_ORDER = "";


	/**
	 * Unlike the other query strings, this is only a where clause: it is passed to db.query and
	 * db.update with the attachid bound as its argument.
	 */
	private static final	String					FILTER_BY_ID         = ATTACHID + "=?";
	private static final	String					FILTER_BY_ACTID      = "select * from " + DATABASE_TABLE + " where " + AID + "=?";  
	private static final	String					ALL                  = "select * from " + DATABASE_TABLE;  
	private static final	String					FILTER_BY_ACTID_TYPE = "select * from " + DATABASE_TABLE 
																				+ " where " + AID + "=?"
																				+ " and " + TYPE + "=?";   
	/**
	 * Rows with state 7; this feeds fetchAttachmentsToUpload.
	 */
	private static final	String					ALL_LOCAL =    "select * from " + DATABASE_TABLE 
																				+ " where " + STATE + "=7";
	
	/**
	 * Rows with state 10 or 11; this feeds fetchAttachmentsToDownload.
	 */
	private static final	String					ALL_DOWNLOAD_DOWNLOADING = "select * from " + DATABASE_TABLE 
																				  + " where " + STATE + "=10"
																				  + " or " + STATE + "=11";

	/**
	 * Builds a projection with each column name qualified by a table name or alias. For example,
	 * getColumns("t") gives "t." followed by each ALL_COLUMNS name, joined by commas and ending in
	 * "t.state".
	 */
	public static String getColumns(String sBase)
	{
		StringBuffer sColumns = new StringBuffer("");
		String s = sBase + ".";
		int nIdx = 0;
		int nLen = ALL_COLUMNS.length;
		for (String sCol : ALL_COLUMNS)
		{
			sColumns.append(s).append(sCol);
			// The comma goes after every name except the last, so the list has no trailing
			// separator.
			if (nIdx != (nLen-1))
				sColumns.append(",");
			nIdx++;
		}
		return sColumns.toString();
	}

	/**
	 * The same names appear in the same order in COLUMN_INDEX and in DATABASE_CREATE. A cursor
	 * from db.query with this projection, or from "select *", therefore has matching column
	 * positions; all three must be changed together.
	 */
	static final String[] ALL_COLUMNS = new String[] {
		_ID,
		ATTACHID,
		AID,
		NAME,
		SIZE,
		MIME,
		TYPE,
		URL,
		THUMBURL,
		HANDLE,
		ROTATION,
		STATE
	};
	
	/**
	 * Each ordinal is the position of that column in ALL_COLUMNS, for example
	 * COLUMN_INDEX.STATE.ordinal() is 11.
	 */
	public enum COLUMN_INDEX 
	{
		_ID,
		ATTACHID,
		AID,
		NAME,
		SIZE,
		MIME,
		TYPE,
		URL,
		THUMBURL,
		HANDLE,
		ROTATION,
		STATE
	}
	
	/**
	 * UNIQUE(attachid) allows at most one row per attachid, and SQLite still permits several rows
	 * with a NULL attachid. UNIQUE(activityid, url) rejects a second row with the same url under
	 * the same activity. Rotation is -1 when not given.
	 */
	static final	String					DATABASE_CREATE = 
			"CREATE TABLE IF NOT EXISTS "   + DATABASE_TABLE    + " ("
			+ _ID                           + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ ATTACHID                      + " INTEGER DEFAULT NULL,"
			+ AID                           + " TEXT,"
			+ NAME                          + " TEXT,"
			+ SIZE                          + " INTEGER,"
			+ MIME                          + " TEXT, "
			+ TYPE                          + " TEXT, "     //e.g. file, image or video
			+ URL                           + " TEXT, "
			+ THUMBURL                      + " TEXT, " 
			+ HANDLE                        + " TEXT, " 
			+ ROTATION                      + " INTEGER DEFAULT -1, " 
			+ STATE                         + " INTEGER, " 
			+        "UNIQUE("+ATTACHID+"), "
			+ "UNIQUE(" + AID + ","+ URL+ ")"
			+ ");"; 

	private static final	String					DATABASE_DROP = "DROP TABLE IF EXISTS " + DATABASE_TABLE;


	//=====================================================================
	private Attachments() {}

	/**
	 * Failures are logged and swallowed, so the caller cannot tell whether the table exists
	 * afterward.
	 */
	public static void createTable(SQLiteDatabase db)
	{
		if (MyLog.DEBUG) MyLog.d(tag, "createTable");
		try
		{
			db.execSQL(DATABASE_CREATE);
		}
		catch (Exception e)
		{
			if (MyLog.ERROR) MyLog.e(tag, "createTable failed:" + DATABASE_CREATE); 
		}
	}

	public static void dropTable(SQLiteDatabase db)
	{
		if (MyLog.DEBUG) MyLog.d(tag, "dropTable");
		try
		{
			db.execSQL(DATABASE_DROP);
		}
		catch (Exception e)
		{
			if (MyLog.ERROR) MyLog.e(tag, "dropTable failed:" + DATABASE_DROP); 
		}
	}

	/**
	 * Runs whatever statement is passed in; an error is logged and not rethrown.
	 */
	public static void createTrigger(SQLiteDatabase db, String sTrigger)
	{
		if (MyLog.DEBUG) MyLog.d(tag, "createTrigger:" + sTrigger);
		try
		{
			db.execSQL(sTrigger);
		}
		catch (Exception e)
		{
			if (MyLog.ERROR) MyLog.e(tag, "createTrigger failed:" + sTrigger);
		}
	}

	/**
	 * Runs sTrigger as given, so the caller must pass the full DROP statement; failure is only a
	 * warning.
	 */
	public static void dropTrigger(SQLiteDatabase db, String sTrigger)
	{
		if (MyLog.DEBUG) MyLog.d(tag, "dropTrigger:" + sTrigger);
		try
		{
			db.execSQL(sTrigger);
		}
		catch (Exception e)
		{
			if (MyLog.WARNING) MyLog.w(tag, "dropTrigger:" + sTrigger);
		}
	}

	public static void createTriggers(SQLiteDatabase db)
	{
	}
	
	
	public static void dropTriggers(SQLiteDatabase db)
	{
	}

	/**
	 * Returns false when the database is missing or closed, or when the insert returns no positive
	 * row id. db.insert reports a constraint conflict, such as a repeated activity id and url, as
	 * -1, which also gives false.
	 */
	protected static boolean create(SQLiteDatabase db, AttachEntry dc)
	{
		String token = "create";
		boolean rv = true;   // start assuming the best
		
		if (MyLog.VERBOSE) MyLog.v(tag, token);

		if ((db == null) || (!db.isOpen()))
		{
			if (MyLog.WARNING) MyLog.w(tag, token + ":DB isn't open");
			return false;
		}
		
		// fetchById returns null for an attachid below 1, so such entries always take the insert
		// path.
		AttachEntry chk = fetchById(db, dc.attachid);
		if ((chk != null) && (chk._id != -1))
		{
			//found one, update it
			return update(db, dc);
		}

		ContentValues initialValues = new ContentValues();

		initialValues.clear();
		initialValues.put(ATTACHID                    ,dc.attachid);
		initialValues.put(AID                         ,dc.aid);
		initialValues.put(NAME                        ,dc.name);
		initialValues.put(SIZE                        ,dc.size);
		if (!MyUtils.isEmpty(dc.mime))
		{
			initialValues.put(MIME                        ,dc.mime);
			// The type is derived from the mime only when the entry has no type of its own.
			if (MyUtils.isEmpty(dc.type))
			{
				String[] spl = dc.mime.split("/");
				if (spl.length > 1)
				{
					String tp = spl[0];
					
					// For example, "image/png" gives "image", "video/mp4" gives "video" and
					// "application/pdf" gives "file". A mime with no slash, such as "png", leaves
					// TYPE unset.
					if (!tp.equalsIgnoreCase("image") && !tp.equalsIgnoreCase("video"))
						tp = "file";
					initialValues.put(TYPE                        ,tp);
				}
			}
		}
		// An explicit non-empty type is stored as given; this happens only when no type was
		// derived above.
		if (!MyUtils.isEmpty(dc.type))
			initialValues.put(TYPE                        ,dc.type);
		initialValues.put(URL                         ,dc.url);
		initialValues.put(THUMBURL                    ,dc.thumburl);
		initialValues.put(HANDLE                      ,dc.handle);
		initialValues.put(ROTATION                    ,dc.rotation);
		initialValues.put(STATE                       ,dc.state);

		long lId = db.insert(DATABASE_TABLE, null, initialValues);
		if(MyLog.VERBOSE) MyLog.v(tag, token + ":RetVal=" + lId);
		rv = lId > 0;
		return rv;
	}

	/**
	 * Rewrites every column of the row whose attachid matches. An empty mime or type leaves the
	 * stored value unchanged instead of clearing it, and no type is derived from the mime here.
	 * Returns true when a row changed.
	 */
	protected static boolean update(SQLiteDatabase db, AttachEntry dc)
	{
		String token = "update";
		boolean rv = true;    // start assuming the best
		if (MyLog.VERBOSE) MyLog.v(tag, token);

		if ((db == null) || (!db.isOpen()))
		{
			if (MyLog.WARNING) MyLog.w(tag, token + ":DB isn't open");
			return false;
		}

		ContentValues initialValues = new ContentValues();
		initialValues.clear();
		initialValues.put(ATTACHID                    ,dc.attachid);
		initialValues.put(AID                         ,dc.aid);
		initialValues.put(NAME                        ,dc.name);
		initialValues.put(SIZE                        ,dc.size);
		if (!MyUtils.isEmpty(dc.mime))
			initialValues.put(MIME                        ,dc.mime);
		if (!MyUtils.isEmpty(dc.type))
			initialValues.put(TYPE                        ,dc.type);
		initialValues.put(URL                         ,dc.url);
		initialValues.put(THUMBURL                    ,dc.thumburl);
		initialValues.put(HANDLE                      ,dc.handle);
		initialValues.put(ROTATION                    ,dc.rotation);
		initialValues.put(STATE                       ,dc.state);

		String whereClause = FILTER_BY_ID;
		String[] whereArgs = { Integer.toString(dc.attachid) };
		long rlId = db.update(DATABASE_TABLE, initialValues, whereClause, whereArgs);
		if(MyLog.VERBOSE) MyLog.v(tag, token + ":RetVal=" + rlId);
		rv = rlId > 0;
		return rv;
	}

	
	//=============================================================
	//Update the handle and state of a single attachment.
	//=============================================================
	protected static boolean updateHandleAndState(SQLiteDatabase db, int iAttachId, String sNewHandle, int iState)
	{
		// Only the handle and state columns are written. Returns false when the database is closed
		// or no row has iAttachId.
		String token = "updateIdandState";
		boolean rv = true;    // start assuming the best
		if (MyLog.VERBOSE) MyLog.v(tag, token);

		if ((db == null) || (!db.isOpen()))
		{
			if (MyLog.WARNING) MyLog.w(tag, token + ":DB isn't open");
			return false;
		}

		ContentValues initialValues = new ContentValues();
		initialValues.clear();
		initialValues.put(HANDLE, sNewHandle);
		initialValues.put(STATE, iState);

		String whereClause = FILTER_BY_ID;
		String[] whereArgs = { Integer.toString(iAttachId) };
		long rlId = db.update(DATABASE_TABLE, initialValues, whereClause, whereArgs);
		if(MyLog.VERBOSE) MyLog.v(tag, token + ":RetVal=" + rlId);
		rv = rlId > 0;
		return rv;
	}
	
	/**
	 * Writes only the handle of the row with iAttachId; false when no such row exists or the
	 * database is closed.
	 */
	protected static boolean updateHandle(SQLiteDatabase db, int iAttachId, String sNewHandle)
	{
		String token = "updateHandle";
		boolean rv = true;    // start assuming the best
		if (MyLog.VERBOSE) MyLog.v(tag, token);

		if ((db == null) || (!db.isOpen()))
		{
			if (MyLog.WARNING) MyLog.w(tag, token + ":DB isn't open");
			return false;
		}

		ContentValues initialValues = new ContentValues();
		initialValues.clear();
		initialValues.put(HANDLE, sNewHandle);

		String whereClause = FILTER_BY_ID;
		String[] whereArgs = { Integer.toString(iAttachId) };
		long rlId = db.update(DATABASE_TABLE, initialValues, whereClause, whereArgs);
		if(MyLog.VERBOSE) MyLog.v(tag, token + ":RetVal=" + rlId);
		rv = rlId > 0;
		return rv;
	}
	
	/**
	 * Writes only the url. A url already used by another row of the same activity breaks
	 * UNIQUE(activityid, url); db.update raises that conflict as an exception instead of returning
	 * false as insert does.
	 */
	protected static boolean updateUrl(SQLiteDatabase db, int iAttachId, String sUrl)
	{
		String token = "updateUrl";
		boolean rv = true;    // start assuming the best
		if (MyLog.VERBOSE) MyLog.v(tag, token);

		if ((db == null) || (!db.isOpen()))
		{
			if (MyLog.WARNING) MyLog.w(tag, token + ":DB isn't open");
			return false;
		}

		ContentValues initialValues = new ContentValues();
		initialValues.clear();
		initialValues.put(URL, sUrl);

		String whereClause = FILTER_BY_ID;
		String[] whereArgs = { Integer.toString(iAttachId) };
		long rlId = db.update(DATABASE_TABLE, initialValues, whereClause, whereArgs);
		if(MyLog.VERBOSE) MyLog.v(tag, token + ":RetVal=" + rlId);
		rv = rlId > 0;
		return rv;
	}

	/**
	 * The id string is bound as given and matched against attachid, not the local row key.
	 */
	protected static boolean updateState(SQLiteDatabase db, String id, int state)
	{
		String token = "updateState";
		boolean rv = true;    // start assuming the best
		if (MyLog.VERBOSE) MyLog.v(tag, token);

		if ((db == null) || (!db.isOpen()))
		{
			if (MyLog.WARNING) MyLog.w(tag, token + ":DB isn't open");
			return false;
		}

		ContentValues initialValues = new ContentValues();
		initialValues.clear();
		initialValues.put(STATE, state);

		String whereClause = FILTER_BY_ID;
		String[] whereArgs = { id };
		long rlId = db.update(DATABASE_TABLE, initialValues, whereClause, whereArgs);
		if(MyLog.VERBOSE) MyLog.v(tag, token + ":RetVal=" + rlId);
		rv = rlId > 0;
		return rv;
	}
	
	/**
	 * Moves every attachment of one activity id to another, possibly many rows. Returns true if
	 * any row changed, and false when no row had sOldActId.
	 */
	protected static boolean updateActId(SQLiteDatabase db, String sOldActId, String sNewActId)
	{
		String token = "updateActId";
		boolean rv = true;    // start assuming the best
		if (MyLog.VERBOSE) MyLog.v(tag, token);

		if ((db == null) || (!db.isOpen()))
		{
			if (MyLog.WARNING) MyLog.w(tag, token + ":DB isn't open");
			return false;
		}

		ContentValues initialValues = new ContentValues();
		initialValues.clear();
		initialValues.put(AID, sNewActId);

		String whereClause = AID + "=?";
		String[] whereArgs = { sOldActId };
		long rlId = db.update(DATABASE_TABLE, initialValues, whereClause, whereArgs);
		if(MyLog.VERBOSE) MyLog.v(tag, token + ":RetVal=" + rlId);
		rv = rlId > 0;
		return rv;
	}
	
	/**
	 * Returns null for an id below 1, a closed database, a failed query or no match. Otherwise it
	 * returns an AttachEntry built from the first matching row. The cursor is closed before
	 * returning.
	 */
	protected static AttachEntry fetchById(SQLiteDatabase db, int cmtid)
	{
		String token = "fetch";
		if (MyLog.VERBOSE) MyLog.v(tag, token + ":cmtid=" + cmtid);
		
		String[] asArgs = new String[1];
		asArgs[0] = "" + cmtid;
		if (cmtid < 1)
		{
			if (MyLog.WARNING) MyLog.w(tag, token + ":invalid cmtid=" + cmtid);
			return null;
		}

		if ((db == null) || (!db.isOpen()))
		{
			if (MyLog.WARNING) MyLog.w(tag, token + ":DB isn't open");
			return null;
		}
		
		//do query
		Cursor cContact = null;
		String sGroupBy = null;
		String sHaving = null;
		try
		{
			cContact = db.query(DATABASE_TABLE, ALL_COLUMNS,
					FILTER_BY_ID ,
					asArgs,
					sGroupBy,
					sHaving, 
					DEFAULT_SORT_ORDER);
		}
		catch (Exception e)
		{
			if (MyLog.WARNING) MyLog.w(tag, token + ":trouble with query ex=" + e);
		}

		AttachEntry rv = null;
        if (cContact != null)
		{
			int iCount = cContact.getCount();
			// getCount and moveToFirst both guard against an empty result; with no row, rv stays
			// null.
			if ((iCount > 0) && cContact.moveToFirst())
			{
				rv = new AttachEntry(cContact);
			}
			closeCursor(cContact);
		}
		return rv;
	}
	
	/**
	 * Tolerates a null cursor and logs any close error, so callers may pass whatever their query
	 * produced.
	 */
	private static void closeCursor(Cursor c)
	{
		try
		{
			if(c != null) 
				c.close();
		}
		catch(Exception e)
		{
			if(MyLog.ERROR) MyLog.e(tag, "Errpr closing cursor: " + e.toString());
		}
	}
	
	
	/**
	 * Returns an open cursor over every attachment whose activity id equals sNumber, and the
	 * caller must close it. Returns null for an empty id, a closed database or a failed query.
	 */
	protected static Cursor fetchByAct(SQLiteDatabase db, String sNumber)
	{
		String token = "fetchByAct";
		if (MyLog.VERBOSE) MyLog.v(tag, token + ":number=" + MyUtils.STR(sNumber));
		
		if (MyUtils.isEmpty(sNumber))
		{
			if (MyLog.INFO) MyLog.w(tag, token + ":missing number");
			return null;
		}
		
		String[] asArgs = new String[1];
		asArgs[0] = sNumber;
		
		if ((db == null) || (!db.isOpen()))
		{
			if (MyLog.WARNING) MyLog.w(tag, token + ":DB isn't open");
			return null;
		}

		//do query
		Cursor cuCursor = null;
		try
		{
			cuCursor = db.rawQuery(FILTER_BY_ACTID, asArgs);
		}
		catch (Exception e)
		{
			if (MyLog.WARNING) MyLog.w(tag, token + ":trouble with query ex=" + e);
		}
		return cuCursor;
	}
	
	/**
	 * Like the one-argument version, but also matches the type column. String.valueOf turns a null
	 * type into the text "null", so that call matches only rows whose type is that literal text.
	 */
	protected static Cursor fetchByAct(SQLiteDatabase db, String sActId, String type)
	{
		String token = "fetchByAct";
		
		if (MyUtils.isEmpty(sActId))
		{
			if (MyLog.INFO) MyLog.w(tag, token + ":missing number");
			return null;
		}
		
		String[] asArgs = new String[2];
		asArgs[0] = sActId;
		asArgs[1] = String.valueOf(type);
		
		if ((db == null) || (!db.isOpen()))
		{
			if (MyLog.WARNING) MyLog.w(tag, token + ":DB isn't open");
			return null;
		}

		//do query
		Cursor cuCursor = null;
		try
		{
			cuCursor = db.rawQuery(FILTER_BY_ACTID_TYPE, asArgs);
		}
		catch (Exception e)
		{
			if (MyLog.WARNING) MyLog.w(tag, token + ":trouble with query ex=" + e);
		}
		return cuCursor;
	}
	
	
	/**
	 * Returns an open cursor over the whole table for the caller to close. A null database makes
	 * rawQuery throw, which is caught here and gives null.
	 */
	protected static Cursor fetchAll(SQLiteDatabase db, boolean asc)
	{
		Cursor c = null;
		try
		{
			c = db.rawQuery(ALL, null);
		}
		catch(Exception ex) 
		{
			if(MyLog.WARNING) MyLog.w(tag, "fetchAllPosts:Trouble with Query:" + ALL + " e=" + ex);
		}
		return c;
	}
	
	
	/**
	 * Collects the attachid of every row. Rows whose AttachEntry construction throws are skipped,
	 * and a failed query gives an empty list, never null.
	 */
	protected static ArrayList<Integer>  fetchAllIds(SQLiteDatabase db)
	{
		Cursor c = null;
		ArrayList<Integer> rv = new ArrayList<Integer>();
		try
		{
			c = fetchAll(db, true);
		}
		catch (Exception ex)
		{
			if(MyLog.WARNING) MyLog.w(tag, "fetchModifiedPosts:Trouble with Query: ALL e=" + ex);
		}      
				
		if (c != null) 
		{
			AttachEntry vc = null;
			if ((c.getCount() > 0) && c.moveToFirst()) 
			{
				do 
				{
					try
					{
						vc = new AttachEntry(c);
						if (vc != null) 
						{
							rv.add(vc.attachid);
						}
					} 
					catch (Exception ex1)
					{
						vc = null;
					}
				} 
				while (c.moveToNext());            
			}
		}
		closeCursor(c);
		return rv;
	}
	
	/**
	 * Returns the rows in state 7 as AttachEntry objects, closing the cursor. Rows that fail to
	 * convert are skipped, and a query failure gives an empty list.
	 */
	protected static ArrayList<AttachEntry> fetchAttachmentsToUpload(SQLiteDatabase db)
	{
		Cursor c = null;
		try
		{
			c = db.rawQuery(ALL_LOCAL, null);
		}
		catch(Exception ex) 
		{
			if(MyLog.WARNING) MyLog.w(tag, "fetchModifiedPosts:Trouble with Query:" + ALL_LOCAL + " e=" + ex);
		}      
				
		ArrayList<AttachEntry> hsAllNumbers = new ArrayList<AttachEntry>();
		if (c != null) 
		{
			AttachEntry vc = null;
			if ((c.getCount() > 0) && c.moveToFirst()) 
			{
				do 
				{
					try
					{
						vc = new AttachEntry(c);
						if (vc != null) 
						{
							hsAllNumbers.add(vc);
						}
					} 
					catch (Exception ex1)
					{
						vc = null;
					}
				} 
				while (c.moveToNext());            
			}
		}
		closeCursor(c);
		return hsAllNumbers;
	}
	
	/**
	 * Same pattern as fetchAttachmentsToUpload, but for rows in state 10 or 11.
	 */
	protected static ArrayList<AttachEntry> fetchAttachmentsToDownload(SQLiteDatabase db)
	{
		Cursor c = null;
		try
		{
			c = db.rawQuery(ALL_DOWNLOAD_DOWNLOADING, null);
		}
		catch(Exception ex) 
		{
			if(MyLog.WARNING) MyLog.w(tag, "fetchDownloads:Trouble with Query:" + ALL_DOWNLOAD_DOWNLOADING + " e=" + ex);
		}
				
		ArrayList<AttachEntry> hsAllNumbers = new ArrayList<AttachEntry>();
		if (c != null) 
		{
			AttachEntry vc = null;
			if ((c.getCount() > 0) && c.moveToFirst()) 
			{
				do 
				{
					try
					{
						vc = new AttachEntry(c);
						if (vc != null) 
						{
							hsAllNumbers.add(vc);
						}
					} 
					catch (Exception ex1)
					{
						vc = null;
					}
				} 
				while (c.moveToNext());            
			}
		}
		closeCursor(c);
		return hsAllNumbers;
	}
	
	/**
	 * List form of fetchByAct without its empty-id and open-database checks. Any exception from
	 * the query is caught and yields an empty list.
	 */
	protected static ArrayList<AttachEntry> fetchByActArray(SQLiteDatabase db, String act)
	{
		Cursor c = null;
		String[] asArgs = new String[1];
		asArgs[0] = act;
		
		try
		{
			c = db.rawQuery(FILTER_BY_ACTID, asArgs);
		}
		catch(Exception ex) 
		{
			if(MyLog.WARNING) MyLog.w(tag, "fetchModifiedPosts:Trouble with Query:" + FILTER_BY_ACTID + " e=" + ex);
		}      
				
		ArrayList<AttachEntry> hsAllNumbers = new ArrayList<AttachEntry>();
		if (c != null) 
		{
			AttachEntry vc = null;
			if ((c.getCount() > 0) && c.moveToFirst()) 
			{
				do 
				{
					try
					{
						vc = new AttachEntry(c);
						if (vc != null) 
						{
							hsAllNumbers.add(vc);
						}
					} 
					catch (Exception ex1)
					{
						vc = null;
					}
				} 
				while (c.moveToNext());            
			}
		}
		closeCursor(c);
		return hsAllNumbers;
	}

	/**
	 * Deletes by the local row key of the entry, not by attachid; true when a row was removed.
	 */
	protected static boolean deleteEntry(SQLiteDatabase db, AttachEntry c)
	{
		String whereclause = _ID + "=" + c._id;
		int ret = db.delete(DATABASE_TABLE, whereclause, null);
		boolean rv = (ret > 0);
		return rv;
	}
	
	/**
	 * Deletes the row with the given attachid; at most one can match because of UNIQUE(attachid).
	 */
	protected static boolean deleteEntryByID(SQLiteDatabase db, int postid)
	{
		String whereclause = ATTACHID + "=" + postid;
		int ret = db.delete(DATABASE_TABLE, whereclause, null);
		boolean rv = (ret > 0);
		return rv;
	}
	
	/**
	 * Removes every attachment of one activity; returns false when the activity had none.
	 */
	protected static boolean deleteEntryByActId(SQLiteDatabase db, String sActId)
	{
		String whereClause = AID + "=?";
		String[] whereArgs = { sActId };
		int ret = db.delete(DATABASE_TABLE, whereClause, whereArgs);
		boolean rv = (ret > 0);
		return rv;
	}
}
