/*
 * Maps VRNote objects to and from a SQLite notes table, and holds the SQL text that creates,
 * indexes, queries and drops that table. Schema methods run fixed statements and log their
 * failures. createNote and updateNote copy VRNote fields into ContentValues. Query methods either
 * return an open Cursor that the caller must close, or read all rows into a list and close the
 * cursor themselves. Rows carry an integer state: list readers pick rows by state value, and after
 * a push the handlers write state 0 back or delete rows by the _id the readers stored with
 * setColId. Most readers take columns by position in the DATABASE_CREATE order.
 */
package com.norrolor.android.bca.persistance;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrolor.api.vr.VRNote;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;

/**
 * Has only static members and a private constructor; the database methods take the SQLiteDatabase
 * as an argument, so opening and closing it stays with the caller.
 */
public class Notes implements BaseColumns, NotesColumns {

	/**
	 * Log tag for every MyLog call in this class.
	 */
	private static final String		TAG							= "Notes";

	/**
	 * Table name used by DATABASE_DROP, the query builders and the insert, update and delete
	 * calls; most raw SQL strings below spell notes out themselves, so a rename has to touch both.
	 */
	public static final String		DATABASE_TABLE				= "notes";

	/** The default sort order for this table */
	public static final String		DEFAULT_SORT_ORDER			= "color DESC";
	/**
	 * Same text as DEFAULT_SORT_ORDER, so this order also puts the highest color value first and
	 * leaves ties in no set order.
	 */
	public static final String		SORT_BY_DUE_DATE			= "color DESC";
	/**
	 * Newest lastMod first; createNote and updateNote store lastMod in seconds when they fill a
	 * zero value from System.currentTimeMillis() / 1000.
	 */
	public static final String		SORT_BY_DATE				= "lastMod DESC";

	/**
	 * Each filter has one ? placeholder and must be given a one-element selectionArgs array;
	 * FILTER_BY_NOTE_ID is used by fetchNoteByNoteId, fetchNote_fixme and resetNotesPushState.
	 */
	public static final String		FILTER_BY_ADDRBK_ID			= "addrBkId=?";
	public static final String		FILTER_BY_NOTE_ID			= "noteId=?";
	public static final String		FILTER_BY_ACTIVITY_ID		= "actId=?";

	/** Table Create statement */
	static final String				DATABASE_CREATE				= "CREATE TABLE IF NOT EXISTS notes (_id INTEGER PRIMARY KEY AUTOINCREMENT,noteId INTEGER,txt TEXT NOT NULL,actId TEXT,addrBkId TEXT,"
																				+ "color INTEGER DEFAULT 0,lastMod BIGINTEGER DEFAULT 0,state INTEGER DEFAULT 0,synchparams TEXT, UNIQUE(noteId));";

	/** Drop Table Statement */
	private static final String		DATABASE_DROP				= "DROP TABLE IF EXISTS " + DATABASE_TABLE;

	// ----------------------------------------------------------------------------------------------
	// INDEX
	private static final String		CREATE_INDEX_ON_NOTES_ACTID	= "CREATE INDEX IF NOT EXISTS notes_actid on Notes(actId)";
	/**
	 * Unlike CREATE_INDEX_ON_NOTES_ACTID it has no IF EXISTS, so if notes_actid is absent execSQL
	 * throws, and dropIndexes passes that exception on to its caller.
	 */
	private static final String		DROP_INDEX_ON_NOTES_ACTID	= "DROP INDEX notes_actid";

	/**
	 * The leading space lets it be appended straight after the table name; it hides rows in state
	 * 5, the state fetchDeletedNotes collects.
	 */
	static final String				ALL_QUERY_CHECK_FOR_DELETED	= " where state<>5";

	/**
	 * Lowest color first, then newest lastMod within each color, which is the reverse color
	 * direction of DEFAULT_SORT_ORDER.
	 */
	static final String				ALL_RAW_QUERY_FILTER_BY_DUEDATE	= " order by color asc, lastMod desc";
	static final String				ALL_RAW_QUERY_FILTER_BY_LASTMOD	= " order by lastMod desc";

	/**
	 * Concatenates to: select * from notes where state<>5 order by color asc, lastMod desc.
	 */
	final static String				ALL_RAW_QUERY				= "select * from " + DATABASE_TABLE + ALL_QUERY_CHECK_FOR_DELETED + ALL_RAW_QUERY_FILTER_BY_DUEDATE;
	/**
	 * Leaves out states 2, 3 and 5 and is read by fetchAllNoteIDs, so rows in those states never
	 * contribute an id there.
	 */
	final static String				ALL_NOTES_IN_TABLE_UNMODIFIED	= "select * from notes where state<>3 and state<>5 and state<>2";

	/**
	 * Matches every row not in state 0, including the state 3 and state 5 rows that fetchNewNotes
	 * and fetchDeletedNotes also return, so a note can appear in more than one of those lists.
	 */
	final static String				ALL_MODIFIED_NOTES			= "select * from notes where state<>0";
	/**
	 * State 3 rows; fetchNewNotes reads these, and handlePushedNewNotes later sets such rows to
	 * state 0.
	 */
	final static String				ALL_NEW_LOCAL_NOTES			= "select * from notes where state=3";

	/**
	 * State 5 rows; fetchDeletedNotes reads these, and removePushedDeletes later deletes them by
	 * _id.
	 */
	final static String				ALL_DELETED_NOTES			= "select * from notes where state=5";
	/**
	 * Both deletes key on noteId, so a row stored with a NULL noteId is never removed by them; the
	 * second also leaves the row in place unless its state is 5.
	 */
	final static String				NOTES_DELETE_BY_NOTEID		= "DELETE from notes where noteId=?";
	final static String				NOTES_DELETE_BY_NOTEID_CHECK_STATE		= "DELETE from notes where noteId=? and state=5";

	/**
	 * Parameter order matters: in the two updates the first ? is the new state and the second the
	 * row key, _id in one and noteId in the other.
	 */
	final static String				NOTES_FIND_MODIFIED_NOTES	= "select * from notes where state=?";
	final static String				NOTES_NEW_PUSHED_STATE_CHANGE	= "update notes set state=? where _id=?";
	final static String				UPDATE_NOTE_STATE			= "update notes set state=? where noteId=?";

	/**
	 * Binds two arguments in order, the first to nt.addrbkid and the second to cl.abid. contacts
	 * is listed after a comma with no join condition, so each note row is paired with every
	 * contact row, and GROUP BY nt.noteid folds the result back to one row per note. Its column
	 * order (actid, addrbkid, txt, lastmod, color, noteid, then call and sms fields) differs from
	 * the table's, so fetchNote and fetchNoteJoinContactCall cannot read it by position.
	 */
	final static String				NOTES_FOR_ADDRBKID_WITH_ALL_INFO = "SELECT nt.actid, \n"
			+ "       nt.addrbkid, \n"
			+ "       nt.txt, \n"
			+ "       nt.lastmod, \n"
			+ "       nt.color, \n"
			+ "       nt.noteid, \n"
			+ "       cl.number, \n"
			+ "       cl.calltype, \n"
			+ "       cl.callresult, \n"
			+ "       cl.location, \n"
			+ "       sm.dir                     AS smsdir, \n"
			+ "       sm.txt                     AS smstxt, \n"
			+ "       (SELECT smsid \n"
			+ "        FROM   sms \n"
			+ "        WHERE  smsid = nt.actid \n"
			+ "        LIMIT  1)                 AS smsId, \n"
			+ "       (SELECT callid \n"
			+ "        FROM   calls \n"
			+ "        WHERE  callid = nt.actid) AS callId \n"
			+ "FROM   notes AS nt, \n"
			+ "       contacts AS ct \n"
			+ "       LEFT JOIN (SELECT * \n"
			+ "                  FROM   calls) AS cl \n"
			+ "              ON nt.noteid = cl.noteid\n"
			+ "      LEFT JOIN (SELECT * \n"
			+ "                  FROM   sms) AS sm \n"
			+ "              ON nt.noteid = sm.noteid  \n" + "       LEFT JOIN (SELECT * \n" + "                  FROM   activity) AS ac \n" + "              ON ac.callid = cl.callid or ac.smsid = sm.smsid\n" + "WHERE  nt.addrbkid =? \n"
			+ "       OR ( cl.abid =? \n" + "            AND cl.callid = nt.actid ) \n" + "GROUP  BY nt.noteid \n" + "ORDER  BY nt.color, \n" + "          nt.lastmod DESC ";

	/**
	 * The inner select yields fifteen columns in the positions fetchNoteJoinContactCall reads:
	 * notes columns 0 to 8, then contacts.addrBkId, displayName, firstName, lastName, calls.callId
	 * and number at 9 to 14. number is numbers.number when the note's contact has a numbers row,
	 * and otherwise the number of the sms whose smsId equals actId. GROUP BY keeps one row per
	 * noteId when a contact has several numbers, and notes with a NULL noteId all fall into a
	 * single group. The outer select applies the state<>5 filter and the color, lastMod order.
	 */
	static final String				ALL_NOTES_CUSTOMER_NAME_CALL_NUMBER	= "select * from ("
			+ "SELECT notes._id, "
			+ "notes.noteId, "
			+ "notes.txt, "
			+ "notes.actId, "
			+ "notes.addrBkId, "
			+ "notes.color, "
			+ "notes.lastMod, "
			+ "notes.state, "
			+ "notes.synchparams, "
			+ "contacts.addrBkId, "
			+ "contacts.displayName, "
			+ "contacts.firstName, "
			+ "contacts.lastName, "
			+ "calls.callId,  "
			+ "coalesce(numbers.number , sms.number) as number  "
			+ "FROM notes "
			+ "LEFT JOIN contacts on notes.addrBkId=contacts.addrBkId "
			+ "LEFT JOIN calls on (notes.actId=calls.callId) "
			+ "LEFT JOIN sms on notes.actId=sms.smsId  "
			+ "LEFT JOIN numbers on contacts._id=numbers.contactId "
			+ "GROUP BY notes.noteId "
			+ ") "
			+ "where state<>5"
			+ " ORDER BY color asc, lastMod desc";

	/**
	 * Same as ALL_NOTES_CUSTOMER_NAME_CALL_NUMBER plus one ? bound to contacts.addrbkId; because
	 * that test sits in WHERE on the left-joined contacts table, notes without a matching contact
	 * row are dropped rather than kept with NULL contact fields.
	 */
	static final String				ALL_NOTES_CUSTOMER_NAME_CALL_NUMBER_FILTER_ADDRBKID	= "select * from ("
			+ "SELECT notes._id, "
			+ "notes.noteId, "
			+ "notes.txt, "
			+ "notes.actId, "
			+ "notes.addrBkId, "
			+ "notes.color, "
			+ "notes.lastMod, "
			+ "notes.state, "
			+ "notes.synchparams, "
			+ "contacts.addrBkId, "
			+ "contacts.displayName, "
			+ "contacts.firstName, "
			+ "contacts.lastName, "
			+ "calls.callId,  "
			+ "coalesce(numbers.number , sms.number) as number  "
			+ "FROM notes "
			+ "LEFT JOIN contacts on notes.addrBkId=contacts.addrBkId "
			+ "LEFT JOIN calls on (notes.actId=calls.callId) "
			+ "LEFT JOIN sms on notes.actId=sms.smsId  "
			+ "LEFT JOIN numbers on contacts._id=numbers.contactId "
			+ "WHERE contacts.addrbkId=? "
			+ "GROUP BY notes.noteId "
			+ ") "
			+ "where state<>5"
			+ " ORDER BY color asc, lastMod desc";

	/**
	 * Takes one row from the whole table with no address book or state filter: the lowest color,
	 * and among those the newest lastMod.
	 */
	static final String				ADDRBK_SELECT_LAST_NOTE_QUERY	= "select * from "
			+ DATABASE_TABLE
			+ " order by color asc, lastMod desc"
			+ " limit 1";

	/**
	 * Rows not in states 0, 3 or 5 whose color equals the bound argument. fetchChangedNotes binds
	 * the color as text; because color has INTEGER affinity, SQLite converts a numeric string such
	 * as "2" before comparing, so it matches a stored 2.
	 */
	final static String				ALL_CHANGED_NOTES			= "select * from notes where state<>0 and state<>5 and state<>3 and color=?";

	/**
	 * Eight columns, leaving out state, so in cursors queried with this list index 7 holds
	 * synchparams; code that reads state at index 7, such as fetchNote, needs a select * cursor
	 * instead.
	 */
	static final String[] ALL_COLUMNS = {
			"_id",
			"noteId",
			"txt",
			"actId",
			"addrBkId",
			"color",
			"lastMod",
			"synchparams"
													};

	/*
	 * private Constructor to block instantiation
	 */
	private Notes() {
	}

	/**
	 * Prefixes each name in ALL_COLUMNS with the alias and joins them with commas; for alias n it
	 * returns n._id,n.noteId,n.txt,n.actId,n.addrBkId,n.color,n.lastMod,n.synchparams, without
	 * state.
	 */
	static public String getColumns(String tableAlias) {
		StringBuffer sColumns = new StringBuffer("");
		String sTable = tableAlias + ".";
		int nIdx = 0;
		final int nLen = ALL_COLUMNS.length;
		for (String sCol : ALL_COLUMNS) {
			sColumns.append(sTable).append(sCol);
			// The comma is skipped only after the last column, so the list can be dropped into a
			// SELECT without trimming.
			if (nIdx != nLen - 1) {
				sColumns.append(",");
			}
			nIdx++;
		}
		return sColumns.toString();
	}

	/**
	 * IF NOT EXISTS makes repeat calls do nothing; any failure is only logged, so the caller gets
	 * no sign that the table is missing.
	 */
	static public void createTable(SQLiteDatabase db) {
		if (MyLog.DEBUG)
			MyLog.d(TAG, "createTable");
		try {
			db.execSQL(DATABASE_CREATE);
		} catch (Exception e) {
			if (MyLog.ERROR)
				MyLog.e(TAG, "createTable failed:" + DATABASE_CREATE);
		}
	}

	/**
	 * Runs whatever SQL it is given, not just CREATE TRIGGER, and logs rather than rethrows on
	 * failure.
	 */
	static public void createTrigger(SQLiteDatabase db, String sTrigger) {
		if (MyLog.DEBUG)
			MyLog.d(TAG, "createTrigger:" + sTrigger);
		try {
			db.execSQL(sTrigger);
		} catch (Exception e) {
			if (MyLog.ERROR)
				MyLog.e(TAG, "createTrigger failed:" + sTrigger);
		}
	}

	/**
	 * Same as createTrigger, but a failure is logged at warning level and never reaches the
	 * caller.
	 */
	static public void dropTrigger(SQLiteDatabase db, String sTrigger) {
		if (MyLog.DEBUG)
			MyLog.d(TAG, "dropTrigger:" + sTrigger);
		try {
			db.execSQL(sTrigger);
		} catch (Exception e) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "dropTrigger:" + sTrigger);
		}
	}

	/**
	 * The notes table has no triggers, so this method and dropTriggers only log.
	 */
	static public void createTriggers(SQLiteDatabase db) {
		if (MyLog.DEBUG)
			MyLog.d(TAG, "createTriggers:No Triggers to create");
	}

	/**
	 * Unlike the table methods it does not catch, so an execSQL failure propagates to the caller;
	 * IF NOT EXISTS makes repeated calls harmless.
	 */
	static public void createIndexes(SQLiteDatabase db) {
		if (MyLog.DEBUG)
			MyLog.d(TAG, "createIndexes:" + CREATE_INDEX_ON_NOTES_ACTID);
		db.execSQL(CREATE_INDEX_ON_NOTES_ACTID);
	}

	/**
	 * DROP TABLE IF EXISTS also removes the table's notes_actid index, and failures are only
	 * logged.
	 */
	static public void dropTable(SQLiteDatabase db) {
		if (MyLog.DEBUG)
			MyLog.d(TAG, "dropTable");
		try {
			db.execSQL(DATABASE_DROP);
		} catch (Exception e) {
			if (MyLog.ERROR)
				MyLog.e(TAG, "dropTable failed:" + DATABASE_DROP);
		}
	}

	static public void dropTriggers(SQLiteDatabase db) {
		if (MyLog.DEBUG)
			MyLog.d(TAG, "dropTriggers:No Triggers to drop");
	}

	/**
	 * Has no try block, as DROP_INDEX_ON_NOTES_ACTID notes: calling it after dropTable has already
	 * removed the index throws.
	 */
	static public void dropIndexes(SQLiteDatabase db) {
		if (MyLog.DEBUG)
			MyLog.d(TAG, "dropIndexes:" + DROP_INDEX_ON_NOTES_ACTID);
		db.execSQL(DROP_INDEX_ON_NOTES_ACTID);
	}

	/**
	 * Inserts one row built from vrNote and returns true when SQLite gives back a row id. A null
	 * or closed database, an insert exception, or an insert that returns -1 (for instance when a
	 * non-zero noteId already exists under UNIQUE(noteId)) all give false.
	 */
	static protected boolean createNote(SQLiteDatabase db, VRNote vrNote) {
		if (MyLog.DEBUG)
			MyLog.d(TAG, "createNote");
		boolean retVal = false;
		if (db == null || !db.isOpen()) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "createNote:DB isn't open");
			return false;
		}

		ContentValues initialValues = new ContentValues();
		initialValues.clear();

		String sSynchParams = null;

		// a zero note id lets the row go in without one
		int iNoteId = vrNote.getNoteId();
		// Leaving noteId out stores NULL, and SQLite's UNIQUE constraint allows any number of
		// NULLs, so several notes without an id can be inserted.
		if (iNoteId != 0) {
			initialValues.put("noteId", iNoteId);
		}
		String sTxt = vrNote.getTxt();
		initialValues.put("txt", sTxt);
		int iState = vrNote.getState();
		retVal = initialValues.containsKey("state");
		if (retVal == false) {
			initialValues.put("state", iState);
		}

		String sActId = vrNote.getActivityId();
		if (MyLog.DEBUG)
			MyLog.d(TAG, "createNote: sActId=" + MyUtils.STR(sActId));
		// Empty activity ids are left out so that actId stays NULL; actId is also the
		// nullColumnHack passed to insert.
		if (MyUtils.notEmpty(sActId)) {
			initialValues.put("actId", MyUtils.STR(sActId));
		}
		int iAddrbkId = vrNote.getAddrBkId();
		if (MyLog.DEBUG)
			MyLog.d(TAG, "createNote: iAddrbkId=" + iAddrbkId);
		initialValues.put("addrBkId", iAddrbkId);

		int iColor = vrNote.getColor();
		initialValues.put("color", iColor);

		int iLastMod = vrNote.getLastMod();
		// A zero lastMod is replaced by the current time in whole seconds; for example
		// 1,234,567,890,123 ms becomes 1,234,567,890, which still fits in an int.
		if (iLastMod == 0) {
			iLastMod = (int) (System.currentTimeMillis() / 1000);
		}
		initialValues.put("lastMod", iLastMod);

		String sCallType = vrNote.getCallType();
		String sTNum = vrNote.getTNum();
		sSynchParams = null;
		// synchparams is written only when both parts are non-empty, in the form
		// type=<callType>;tnum=<tNum>; a call type of in and a number of 555 give
		// type=in;tnum=555.
		if (MyUtils.notEmpty(sCallType) && MyUtils.notEmpty(sTNum)) {
			sSynchParams = "type=" + sCallType + ";" + "tnum" + "=" + sTNum;
			initialValues.put("synchparams", sSynchParams);
		}

		iState = vrNote.getState();
		initialValues.put("state", iState);

		long nId = -1;
		if (MyLog.WARNING)
			MyLog.w(TAG, "create:NoteId=" + iNoteId + " abid=" + iAddrbkId + " txt=" + MyUtils.STR(sTxt) + " ActId=" + MyUtils.STR(sActId) + " syncParam="
					+ MyUtils.STR(sSynchParams));
		try {
			nId = db.insert(DATABASE_TABLE, "actId", initialValues);
		} catch (Exception e) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "createNote:failed e=" + e);
		}
		// Debug-only read-back: counts the rows now holding this noteId and closes the cursor
		// itself, because fetchNoteByNoteId leaves closing to its caller; it is skipped for zero
		// ids, which fetchNoteByNoteId would reject anyway.
		if (MyLog.DEBUG && iNoteId != 0) {
			Cursor c = null;
			int iCount = 0;
			c = fetchNoteByNoteId(db, iNoteId);
			if (c != null)
				iCount = c.getCount();
			if (c != null) {
				try {
					c.close();
				} catch (Exception x) {
					if (MyLog.ERROR)
						MyLog.e(TAG, "exception closing cursor: " + x.toString());
				}

			}
			MyLog.d(TAG, "createNote:count created=" + iCount);
		}
		// AUTOINCREMENT row ids start at 1, so any positive id means the insert took place.
		retVal = nId > 0;
		return (retVal);
	}

	/**
	 * Overwrites the row whose noteId matches vrNote's and returns true when at least one row
	 * changed. A note inserted with a zero id has NULL stored, so noteId=0 never finds it and the
	 * call returns false. synchparams is not touched here.
	 */
	static protected boolean updateNote(SQLiteDatabase db, VRNote vrNote) {
		if (MyLog.DEBUG)
			MyLog.d(TAG, "updateNote");
		boolean retval = false;
		if (db == null || !db.isOpen()) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "updateNote: DB isn't open");
			return false;
		}

		ContentValues initialValues = new ContentValues();
		initialValues.clear();
		int iNoteId = vrNote.getNoteId();
		// The id is written into the where text instead of being bound, so the update's whereArgs
		// stay null.
		String sFilter = "noteId=" + iNoteId;

		initialValues.put("noteId", iNoteId);
		String sTxt = vrNote.getTxt();
		initialValues.put("txt", sTxt);
		initialValues.put("state", vrNote.getState());

		String sActId = vrNote.getActivityId();
		if (MyLog.DEBUG)
			MyLog.d(TAG, "createNote: sActId=" + MyUtils.STR(sActId));
		// An empty activity id leaves the stored actId as it was rather than clearing it.
		if (MyUtils.notEmpty(sActId)) {
			initialValues.put("actId", MyUtils.STR(sActId));
		}
		int iAddrBkId = vrNote.getAddrBkId();
		if (MyLog.DEBUG)
			MyLog.d(TAG, "createNote: iAddrbkId=" + iAddrBkId);
		initialValues.put("addrBkId", iAddrBkId);

		int iColor = vrNote.getColor();
		initialValues.put("color", iColor);

		int iLastMod = vrNote.getLastMod();
		// Same rule as createNote: zero becomes the current time in seconds.
		if (iLastMod == 0) {
			iLastMod = (int) (System.currentTimeMillis() / 1000);
		}
		initialValues.put("lastMod", iLastMod);

		long nId = -1;
		if (MyLog.DEBUG)
			MyLog.d(TAG, "createNote:Updating NoteId=" + iNoteId + " abid=" + iAddrBkId + " txt=" + MyUtils.STR(sTxt) + " ActId=" + MyUtils.STR(sActId));
		try {
			// update returns the number of rows changed, and UNIQUE(noteId) keeps that at no more
			// than one.
			nId = db.update(DATABASE_TABLE, initialValues, sFilter, null);
		} catch (Exception e1) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "createNote:failed e=" + e1);
		}
		retval = nId > 0;
		return retval;
	}

	/**
	 * Delete notes with corresponding notesId in Notes table
	 * 
	 * @param db
	 *            local data base
	 * @param notes
	 *            notes with corresponding noteIds
	 * @return true if deleted all, false otherwise
	 */
	static protected boolean deleteNotesInternal(SQLiteDatabase db, ArrayList<Integer> notes) {
		int n;
		boolean retval = true;
		if (MyLog.DEBUG)
			MyLog.d(TAG, "deleteNotesInternal");

		if (db == null || !db.isOpen()) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "deleteNotesInternal: DB isn't open");
			return false;
		}
		// An empty list returns false rather than a trivial true; a null list throws from size().
		if (notes.size() < 1) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "deleteNotesInternal: Array passed is empty");
			return false;
		}

		for (Integer noteObj : notes) {
			n = (noteObj).intValue();
			String[] selectionArgs = { Integer.toString(n) };
			String where = "noteId=" + Integer.toString(n);
			try {
				// retval can only turn false, never back to true: for ids [4, 9] where 9 has no
				// row, true & true & false leaves false, and 4 is still deleted. A query exception
				// skips the &=, so it does not turn the result false.
				retval &= db.delete(DATABASE_TABLE, where, null) == 1;
			} catch (Exception ex) {
				if (MyLog.WARNING)
					MyLog.w(TAG, "deleteNotesInternal: trouble with Query" + ex);
			}
		}
		return retval;
	}

	/**
	 * Binds the given string to the noteId=? filter with ALL_COLUMNS and color order, and returns
	 * null for an empty string or a closed database; a returned cursor is open and the caller must
	 * close it.
	 */
	static protected Cursor fetchNote_fixme(SQLiteDatabase db, String sActId) {
		if (MyLog.DEBUG)
			MyLog.d(TAG, "fetchNote:NoteId=" + MyUtils.STR(sActId));

		String[] selectionArgs = { sActId };
		Cursor cNote = null;
		if (MyUtils.isEmpty(sActId)) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "fetchNote:Missing ActId");
			return cNote;
		}
		if (db == null || !db.isOpen()) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "fetchNote:DB isn't open");
			return cNote;
		}
		int nCount = 0;
		cNote = null;

		try {
			cNote = db.query(DATABASE_TABLE, ALL_COLUMNS, FILTER_BY_NOTE_ID, selectionArgs, null, null, DEFAULT_SORT_ORDER);
		} catch (Exception ex) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "fetchNote:Trouble with Query" + ex);
		}
		if (cNote != null)
			nCount = cNote.getCount();

		if (MyLog.DEBUG)
			MyLog.d(TAG, "fetchNote:ActId=" + sActId + " Count=" + nCount);

		return cNote;
	}

	/**
	 * Retrieve the first note of an activity from local DB
	 * 
	 * @param db
	 * @param sActivityId
	 * @param sSortOrder
	 * @return Database cursor to result, may be null
	 */
	static protected Cursor fetchNoteByActivityId(SQLiteDatabase db, String sActivityId, String sSortOrder) {
		if (MyLog.DEBUG)
			MyLog.d(TAG, "fetchNote:ActId=" + MyUtils.STR(sActivityId) + " sortorder=" + MyUtils.STR(sSortOrder));

		String[] selectionArgs = { sActivityId };
		// Both arguments are required because sSortOrder is passed straight in as the ORDER BY
		// clause, for example DEFAULT_SORT_ORDER or SORT_BY_DATE.
		if (MyUtils.isEmpty(sActivityId) || MyUtils.isEmpty(sSortOrder)) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "fetchNote:Missing ActivityId(" + MyUtils.STR(sActivityId) + ")" + " or SortOrder(" + MyUtils.STR(sSortOrder) + ")");
			return null;
		}
		if (db == null || !db.isOpen()) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "fetchNote:DB isn't open");
			return null;
		}
		int nCount = 0;
		Cursor cNote = null;
		// limits the cursor to one row
		String sLimit = " 1 ";
		try {
			// With the one-row limit, the row returned is the first under sSortOrder, so the sort
			// order decides which of an activity's notes is picked.
			cNote = db.query(DATABASE_TABLE, ALL_COLUMNS, FILTER_BY_ACTIVITY_ID, selectionArgs, null, null, sSortOrder, sLimit);
		} catch (Exception ex) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "fetchNote:Trouble with Query:" + ex);
		}
		if (cNote != null) {
			nCount = cNote.getCount();
			// In debug builds moveToFirst leaves the returned cursor on its row, while in other
			// builds it comes back before the first row; a caller that only calls moveToNext
			// therefore reads the row in one case and runs past it in the other.
			if (MyLog.DEBUG) {
				if (nCount > 0 && cNote.moveToFirst()) {
					final int iId = cNote.getInt(0);
					final int iNoteId = cNote.getInt(1);
					String sTxt = cNote.getString(2);
					String sMyActivityId = cNote.getString(3);
					int iColor = cNote.getInt(5);
					int iLastMod = cNote.getInt(6);
					if (MyLog.WARNING)
						MyLog.w(TAG, "fetchNote: id=" + iId + " noteid=" + iNoteId + " " + "txt=" + sTxt + " " + "actId=" + sMyActivityId + " " + "color=" + iColor + " " + "lastmod=" + iLastMod);
				}
			}
		}

		if (MyLog.DEBUG)
			MyLog.d(TAG, "fetchNote:ActId=" + sActivityId + " Count=" + nCount);
		return cNote;
	}

	/**
	 * Returns an open cursor over the rows with this noteId (at most one, given UNIQUE(noteId)),
	 * or null for ids of zero or below or for a closed database; the caller owns the cursor and
	 * must close it.
	 */
	static protected Cursor fetchNoteByNoteId(SQLiteDatabase db, int iNoteId) {
		if (MyLog.DEBUG)
			MyLog.d(TAG, "fetchNote:NoteId=" + iNoteId);

		String[] selectionArgs = { iNoteId + "" };

		if (iNoteId <= 0) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "fetchNote:Missing NoteId:noteId=" + iNoteId);
			return null;
		}
		if (db == null || !db.isOpen()) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "fetchNote:DB isn't open");
			return null;
		}

		int nCount = 0;
		Cursor cNote = null;
		try {
			cNote = db.query(DATABASE_TABLE, ALL_COLUMNS, FILTER_BY_NOTE_ID, selectionArgs, null, null, DEFAULT_SORT_ORDER);
		} catch (Exception ex) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "fetchNote:Trouble with Query" + ex);
		}
		if (cNote != null) {
			nCount = cNote.getCount();
			// As in fetchNoteByActivityId, debug builds return the cursor already moved to its
			// first row.
			if (MyLog.DEBUG) {
				if (nCount > 0 && cNote.moveToFirst()) {
					final int iId = cNote.getInt(0);
					String sTxt = cNote.getString(2);
					String sMyActId = cNote.getString(3);
					int iColor = cNote.getInt(5);
					int iLastMod = cNote.getInt(6);
					if (MyLog.DEBUG)
						MyLog.d(TAG, "fetchNote: id=" + iId + " noteid=" + iNoteId + " " + "txt=" + sTxt + " " + "actId=" + sMyActId + " " + "color=" + iColor + " " + "lastmod=" + iLastMod);
				}
			}
		}
		if (MyLog.DEBUG)
			MyLog.d(TAG, "fetchNote:NoteId=" + iNoteId + " Count=" + nCount);
		return cNote;
	}

	/**
	 * Returns every note of the address book, sorted newest lastMod first, with no limit and
	 * ALL_COLUMNS, and moves to the first row in all builds, not only in debug; ids below 1 and a
	 * closed database give null.
	 */
	@SuppressWarnings("unused")
	static protected Cursor fetchLastNoteByAddrBkId_old_not_working(SQLiteDatabase db, int iAddrBkId) {
		if (MyLog.DEBUG)
			MyLog.d(TAG, "fetchNote:addrBkId=" + iAddrBkId);

		String[] selectionArgs = { iAddrBkId + "" };
		if (iAddrBkId < 1) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "fetchNoteByAddrBkId:invalid addrbkId=" + iAddrBkId);
			return null;
		}
		if (db == null || !db.isOpen()) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "fetchNoteByAddrBkId:DB isn't open");
			return null;
		}

		int nCount = 0;
		Cursor cNote = null;
		try {
			cNote = db.query(DATABASE_TABLE, ALL_COLUMNS, FILTER_BY_ADDRBK_ID, selectionArgs, null, null, SORT_BY_DATE);
		} catch (Exception ex) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "fetchNoteByAddrBkId:Trouble with Query" + ex);
		}
		if (cNote != null) {
			nCount = cNote.getCount();
			if (nCount > 0 && cNote.moveToFirst()) {
				final int iId = cNote.getInt(0);
				final int iNoteId = cNote.getInt(1);
				String sTxt = cNote.getString(2);
				String sMyActId = cNote.getString(3);
				int iMyAddrBkId = cNote.getInt(4);
				int iColor = cNote.getInt(5);
				int iLastMod = cNote.getInt(6);
				if (MyLog.WARNING)
					MyLog.w(TAG, "fetchNote: id=" + iId + " noteid=" + iNoteId + " " + "txt=" + sTxt + " " + "addrBkId=" + iMyAddrBkId + " " + "actId=" + sMyActId + " " + "color=" + iColor + " " + "lastmod=" + iLastMod);
			}
		}
		if (MyLog.DEBUG)
			MyLog.d(TAG, "fetchNote:addrBkId=" + iAddrBkId + " Count=" + nCount);
		return cNote;
	}

	/**
	 * Method that fetches a cursor with the most recent note for the given iAddrBkId
	 * 
	 * @param db
	 * @param iAddrBkId
	 * @return
	 */
	static protected Cursor fetchLastNoteByAddrBkId(SQLiteDatabase db, int iAddrBkId) {
		// Returns a select * cursor, so state is at index 7 and synchparams at 8. It holds at most
		// the one row with the newest lastMod for this address book, and rows in state 5 are not
		// filtered out. Ids below 1 or a closed database give null, and the caller closes the
		// cursor.
		if (MyLog.DEBUG)
			MyLog.d(TAG, "fetchNote:addrBkId=" + iAddrBkId);

		String[] selectionArgs = { iAddrBkId + "" };
		if (iAddrBkId < 1) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "fetchNoteByAddrBkId:invalid addrbkId=" + iAddrBkId);
			return null;
		}
		if (db == null || !db.isOpen()) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "fetchNoteByAddrBkId:DB isn't open");
			return null;
		}

		int nCount = 0;
		Cursor cNote = null;
		// The id is an int, so concatenating it into the SQL can only add digits and a minus sign,
		// and ids below 1 were already turned away.
		String sRawQuery = "select * from Notes where addrBkId=" + iAddrBkId + " order by lastMod desc limit 1";
		if (MyLog.DEBUG)
			MyLog.d(TAG, "fetchLastNoteByAddrBkId: iAddrBkId=" + iAddrBkId + " | sRawQuery= " + MyUtils.STR(sRawQuery));

		try {
			cNote = db.rawQuery(sRawQuery, null);
		} catch (Exception ex) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "fetchNoteByAddrBkId:Trouble with Query:" + sRawQuery + " e=" + ex);
		}
		// Debug builds leave the cursor on its first row.
		if (MyLog.DEBUG && cNote != null) {
			nCount = cNote.getCount();
			if (nCount > 0 && cNote.moveToFirst()) {
				final int iId = cNote.getInt(0);
				final int iNoteId = cNote.getInt(1);
				String sTxt = cNote.getString(2);
				String sMyActId = cNote.getString(3);
				int iMyAddrBkId = cNote.getInt(4);
				int iColor = cNote.getInt(5);
				int iLastMod = cNote.getInt(6);
				if (MyLog.WARNING)
					MyLog.w(TAG, "fetchNote: id=" + iId + " noteid=" + iNoteId + " " + "txt=" + sTxt + " " + "addrBkId=" + iMyAddrBkId + " " + "actId=" + sMyActId + " " + "color=" + iColor + " " + "lastmod="
							+ iLastMod);
			}
		}
		if (MyLog.DEBUG)
			MyLog.d(TAG, "fetchNote:addrBkId=" + iAddrBkId + " Count=" + nCount);
		return cNote;
	}

	/**
	 * retrieve all new notes in the local DB
	 * 
	 * @return ArrayList<VRNote>
	 */
	static public ArrayList<VRNote> fetchNewNotes(SQLiteDatabase db) {
		// Reads every state 3 row into a new list, which is empty rather than null when the query
		// fails or finds nothing; a null db throws inside the try and so also yields an empty
		// list. Of the list readers, only this one passes synchparams into init.
		String sRawQuery = ALL_NEW_LOCAL_NOTES;
		Cursor cNote = null;

		try {
			cNote = db.rawQuery(sRawQuery, null);
		} catch (Exception ex) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "fetchDeletedNotes:Trouble with Query:" + ALL_DELETED_NOTES + " e=" + ex);
		}

		ArrayList<VRNote> retval = new ArrayList<VRNote>();
		if (cNote != null && cNote.getCount() > 0 && cNote.moveToFirst()) {
			while (cNote.isAfterLast() == false) {
				VRNote vrNote = new VRNote();
				try {
					int i_id = cNote.getInt(0);
					int i_noteid = cNote.getInt(1);
					String sTxt = MyUtils.STR(cNote.getString(2));
					String sActId = MyUtils.STR(cNote.getString(3));
					int iAddrBkId = cNote.getInt(4);
					int iColor = cNote.getInt(5);
					int iLastMod = cNote.getInt(6);
					int iState = cNote.getInt(7);
					String sSynchParams = cNote.getString(8);
					vrNote.init(i_id, i_noteid, sTxt, sActId, iAddrBkId, iColor, iLastMod, iState, sSynchParams);
					// _id is kept as the column id so that removePushedDeletes and
					// handlePushedNewNotes can later address this exact row, even when its noteId
					// is NULL.
					vrNote.setColId(i_id);
				} catch (Exception ex1) {
				}
				// The note is added even if the read above threw, so the list has one entry per
				// cursor row, though a failed row may hold default values.
				retval.add(vrNote);
				cNote.moveToNext();
			}
		}
		// The cursor is closed here whenever it was opened, since the list, not the cursor, is
		// returned.
		if (cNote != null){
			try {
				cNote.close();	
			} catch (Exception x) {
				if (MyLog.ERROR)
					MyLog.e(TAG, "exception closing cursor: "+x.toString());
			}
		}
		
		return retval;
	}

	/**
	 * retrieve all notes to be deleted on server, they are in Notes table, flaged as deleted
	 * 
	 * @return ArrayList<VRNote>
	 */
	static public ArrayList<VRNote> fetchDeletedNotes(SQLiteDatabase db) {
		// Collects the state 5 rows that removePushedDeletes later deletes by their stored _id;
		// synchparams is not read.
		String sRawQuery = ALL_DELETED_NOTES;
		Cursor cNote = null;

		try {
			cNote = db.rawQuery(sRawQuery, null);
		} catch (Exception ex) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "fetchDeletedNotes:Trouble with Query:" + sRawQuery + " e=" + ex);
		}

		ArrayList<VRNote> retval = new ArrayList<VRNote>();
		if (cNote != null && cNote.getCount() > 0 && cNote.moveToFirst()) {
			while (cNote.isAfterLast() == false) {
				VRNote vrNote = new VRNote();
				try {
					int i_id = cNote.getInt(0);
					int i_noteid = cNote.getInt(1);
					String sTxt = MyUtils.STR(cNote.getString(2));
					String sActId = MyUtils.STR(cNote.getString(3));
					int iAddrBkId = cNote.getInt(4);
					int iColor = cNote.getInt(5);
					int iLastMod = cNote.getInt(6);
					int iState = cNote.getInt(7);
					vrNote.init(i_id, i_noteid, sTxt, sActId, iAddrBkId, iColor, iLastMod, iState);
					vrNote.setColId(i_id);
				} catch (Exception ex1) {
				}
				retval.add(vrNote);
				cNote.moveToNext();
			}
		}
		if (cNote != null){
			try {
				cNote.close();	
			} catch (Exception x) {
				if (MyLog.ERROR)
					MyLog.e(TAG, "exception closing cursor: "+x.toString());
			}
		}
		
		return retval;
	}

	/**
	 * get Modified Notes from local DB
	 * 
	 * @return ArrayList<VRNote>
	 */
	static public ArrayList<VRNote> fetchModifiedNotes(SQLiteDatabase db) {
		// Collects every row whose state is not 0, new and state 5 rows included, using the same
		// row-reading and closing steps as fetchDeletedNotes.
		String sRawQuery = ALL_MODIFIED_NOTES;
		Cursor cNote = null;

		try {
			cNote = db.rawQuery(sRawQuery, null);
		} catch (Exception ex) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "fetchDeletedNotes:Trouble with Query:" + sRawQuery + " e=" + ex);
		}

		ArrayList<VRNote> retval = new ArrayList<VRNote>();
		if (cNote != null && cNote.getCount() > 0 && cNote.moveToFirst()) {
			while (cNote.isAfterLast() == false) {
				VRNote vrNote = new VRNote();
				try {
					int i_id = cNote.getInt(0);
					int i_noteid = cNote.getInt(1);
					String sTxt = MyUtils.STR(cNote.getString(2));
					String sActId = MyUtils.STR(cNote.getString(3));
					int iAddrBkId = cNote.getInt(4);
					int iColor = cNote.getInt(5);
					int iLastMod = cNote.getInt(6);
					int iState = cNote.getInt(7);
					vrNote.init(i_id, i_noteid, sTxt, sActId, iAddrBkId, iColor, iLastMod, iState);
					vrNote.setColId(i_id);
				} catch (Exception ex1) {
				}
				retval.add(vrNote);
				cNote.moveToNext();
			}
		}
		if (cNote != null){
			try {
				cNote.close();	
			} catch (Exception x) {
				if (MyLog.ERROR)
					MyLog.e(TAG, "exception closing cursor: "+x.toString());
			}
		}
		
		return retval;
	}

	/**
	 * color is bound as the single argument of ALL_CHANGED_NOTES, so the list holds rows of that
	 * color in any state other than 0, 3 or 5.
	 */
	public static ArrayList<VRNote> fetchChangedNotes(SQLiteDatabase db, String color) {
		String sRawQuery = ALL_CHANGED_NOTES;
		Cursor cNote = null;

		try {
			String[] selectionArgs = { color };
			cNote = db.rawQuery(sRawQuery, selectionArgs);
		} catch (Exception ex) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "fetchDeletedNotes:Trouble with Query:" + sRawQuery + " e=" + ex);
		}

		ArrayList<VRNote> retval = new ArrayList<VRNote>();
		if (cNote != null && cNote.getCount() > 0 && cNote.moveToFirst()) {
			while (cNote.isAfterLast() == false) {
				VRNote vrNote = new VRNote();
				try {
					int i_id = cNote.getInt(0);
					int i_noteid = cNote.getInt(1);
					String sTxt = MyUtils.STR(cNote.getString(2));
					String sActId = MyUtils.STR(cNote.getString(3));
					int iAddrBkId = cNote.getInt(4);
					int iColor = cNote.getInt(5);
					int iLastMod = cNote.getInt(6);
					int iState = cNote.getInt(7);
					vrNote.init(i_id, i_noteid, sTxt, sActId, iAddrBkId, iColor, iLastMod, iState);
					vrNote.setColId(i_id);
				} catch (Exception ex1) {
				}
				retval.add(vrNote);
				cNote.moveToNext();
			}
		}
		if (cNote != null){
			try {
				cNote.close();	
			} catch (Exception x) {
				if (MyLog.ERROR)
					MyLog.e(TAG, "exception closing cursor: "+x.toString());
			}
		}
		
		return retval;
	}

	/**
	 * get all Notes already on the server
	 * 
	 * @return ArraList<Integer> with all Notes IDs
	 */
	public static ArrayList<Integer> fetchAllNoteIDs(SQLiteDatabase db) {
		// Returns the noteIds of rows outside states 2, 3 and 5 and skips zeros; getInt reads a
		// NULL noteId as 0, so rows stored without an id never appear.
		String sRawQuery = ALL_NOTES_IN_TABLE_UNMODIFIED;
		Cursor cNote = null;

		try {
			cNote = db.rawQuery(sRawQuery, null);
		} catch (Exception ex) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "fetchAllNoteIDs:Trouble with Query:" + sRawQuery + " e=" + ex);
		}
		ArrayList<Integer> retval = new ArrayList<Integer>();
		if (cNote != null && cNote.getCount() > 0 && cNote.moveToFirst()) {
			while (cNote.isAfterLast() == false) {
				try {
					int i_noteid = cNote.getInt(1);
					if (i_noteid != 0)
						retval.add(i_noteid);
				} catch (Exception ex1) {
				}
				cNote.moveToNext();
			}
		}
		if (cNote != null){
			try {
				cNote.close();	
			} catch (Exception x) {
				if (MyLog.ERROR)
					MyLog.e(TAG, "exception closing cursor: "+x.toString());
			}
		}
		
		return retval;
	}

	/**
	 * Update db to reset the state of the given notes to unmodified
	 * 
	 * @param db
	 *            database we're using
	 * @param notes
	 *            ArrayList<VRNote> of all notes changed
	 * @return true if succeeds.
	 */
	public static boolean resetNotesPushState(SQLiteDatabase db, ArrayList<VRNote> notes) {
		// Sets state 0 on the row with each note's noteId. The result is false if any note matched
		// no row, such as one whose noteId is 0, but every note is still tried. An update
		// exception is not caught here and propagates to the caller.
		boolean retval = true;
		for (VRNote n : notes) {
			// Only the second element, the note id, is bound to FILTER_BY_NOTE_ID; the new state
			// comes from values.
			String[] selectionArgs = { "0", Integer.toString(n.getNoteId()) };
			Cursor c = null;
			ContentValues values = new ContentValues();
			values.put("state", 0);
			retval &= db.update(DATABASE_TABLE, values, FILTER_BY_NOTE_ID, new String[] { selectionArgs[1] }) > 0;
			if (c != null){
				try {
					c.close();	
				} catch (Exception x) {
					if (MyLog.ERROR)
						MyLog.e(TAG, "exception closing cursor: "+x.toString());
				}
			}
		}
		return retval;
	}

	/**
	 * finish local DB by removing deleted notes that were pushed
	 * 
	 * @param db
	 * @param notes
	 * @return
	 */
	public static boolean removePushedDeletes(SQLiteDatabase db, ArrayList<VRNote> notes) {
		// Deletes by the _id stored in each note's colId, so it works for notes with a NULL
		// noteId; a note whose colId matches no row makes the result false, and the loop carries
		// on.
		boolean retval = true;
		for (VRNote n : notes) {
			String whereclause = "_id=" + n.getColId();
			int ret = db.delete(Notes.DATABASE_TABLE, whereclause, null);
			retval &= ret > 0;
		}
		return retval;
	}

	/**
	 * marks pushed new notes as unmodified and stores their server assigned ids
	 * 
	 * @param db
	 * @param notes
	 */
	public static boolean handlePushedNewNotes(SQLiteDatabase db, ArrayList<VRNote> notes) {
		// For each note, updates the row at its stored _id to state 0, copying in a non-zero
		// noteId and a non-empty actId. With CONFLICT_REPLACE, if that noteId already belongs to
		// another row, SQLite deletes the other row so that UNIQUE(noteId) holds and the update
		// goes through. Returns false if any note's _id matched no row.
		boolean retval = true;
		for (VRNote vrNote : notes) {
			ContentValues initialValues = new ContentValues();
			initialValues.clear();

			int iNoteId = vrNote.getNoteId();
			// A zero noteId leaves the stored one unchanged rather than writing 0.
			if (iNoteId != 0) {
				initialValues.put("noteId", iNoteId);
			}
			initialValues.put("state", 0);

			String sActId = vrNote.getActivityId();
			if (MyLog.DEBUG)
				MyLog.d(TAG, "createNote: sActId=" + MyUtils.STR(sActId));
			if (MyUtils.notEmpty(sActId)) {
				initialValues.put("actId", MyUtils.STR(sActId));
			}
			String whereclause = "_id=" + vrNote.getColId();
			int res = db.updateWithOnConflict(Notes.DATABASE_TABLE, initialValues, whereclause, null, SQLiteDatabase.CONFLICT_REPLACE);
			retval &= res > 0;
		}
		return retval;
	}

	/**
	 * builds a VRNote from the current row of a notes cursor
	 * 
	 * @param cActivity
	 * @return
	 */
	static public VRNote fetchNote(Cursor cActivity) {
		// Reads the cursor's current row without moving it, so the caller positions the cursor
		// first. It expects the select * column order, with state at index 7; on any read error it
		// returns the VRNote as constructed, without a column id.
		VRNote vrNote = new VRNote();
		try {
			int i_id = cActivity.getInt(0);
			int i_noteid = cActivity.getInt(1);
			String sTxt = MyUtils.STR(cActivity.getString(2));
			String sActId = MyUtils.STR(cActivity.getString(3));
			int iAddrBkId = cActivity.getInt(4);
			int iColor = cActivity.getInt(5);
			int iLastMod = cActivity.getInt(6);
			int iState = cActivity.getInt(7);
			vrNote.init(i_id, i_noteid, sTxt, sActId, iAddrBkId, iColor, iLastMod, iState);
			vrNote.setColId(i_id);
			if (MyLog.INFO)
				MyLog.i(TAG, "fetchNote: _id=" + i_id + "noteid=" + i_noteid + " txt:" + sTxt + " aid:" + sActId + " abid:" + iAddrBkId + " color:" + iColor + " lastmod:" + iLastMod + " state:" + iState);
		} catch (Exception ex1) {

		}
		return vrNote;
	}

	/**
	 * 
	 * @param cNote
	 * @return VRNote with contact information
	 */
	static public VRNote fetchNoteJoinContactCall(Cursor cNote) {
		// Reads one row in the ALL_NOTES_CUSTOMER_NAME_CALL_NUMBER column layout from the current
		// position, and on any read error returns a bare VRNote. Unlike fetchNote, it does not
		// call setColId.
		VRNote vrNote = new VRNote();
		try { 
			int i_id = cNote.getInt(0);
			int i_noteid = cNote.getInt(1);
			String sTxt = MyUtils.STR(cNote.getString(2));
			String sActId = MyUtils.STR(cNote.getString(3));
			int iAddrBkId = cNote.getInt(4); 
			int iColor = cNote.getInt(5);
			int iLastMod = cNote.getInt(6);
			int iState = cNote.getInt(7);
			// 8 = snychparams
			int iContactId = cNote.getInt(9);
			String sDisplayName = MyUtils.STR(cNote.getString(10));
			String sFirstName = MyUtils.STR(cNote.getString(11));
			String sLastName = MyUtils.STR(cNote.getString(12));
			String sCallId = MyUtils.STR(cNote.getString(13));
			
			// Index 14, the coalesced number, is read twice and passed as both number arguments.
			String sNumber = MyUtils.STR(cNote.getString(14));
			String sNumberNum = MyUtils.STR(cNote.getString(14));
			
			vrNote.initJoinContactCall(i_id, i_noteid, sTxt, sActId, iAddrBkId, iColor, iLastMod, iState, iContactId, sDisplayName, sFirstName, sLastName, sCallId, sNumber, sNumberNum);
			if (MyLog.INFO)
				MyLog.i(TAG, "fetchNote: _id=" + i_id + "noteid=" + i_noteid + " txt:" + sTxt + " aid:" + sActId + " abid:" + iAddrBkId + " color:" + iColor + " lastmod:" + iLastMod + " state:" + iState + " iContactId=" + iContactId + " sDisplayName=" + sDisplayName + " sFirstName=" + sFirstName + " sLastName="
						+ sLastName + " sCallId=" + sCallId + " sNumber=" + sNumber);
		} catch (Exception ex1) {

		}
		return vrNote;
	}
		

	/**
	 * When MyLog.DEBUG is true it logs and returns; otherwise it builds one VRNote and discards
	 * it, so neither path writes to db.
	 */
	public static void dbgSeedTestData(SQLiteDatabase db) {
		if (MyLog.ERROR)
			MyLog.e(TAG, "dbgSeedTestData");
		if (MyLog.DEBUG) {
			if (MyLog.ERROR)
				MyLog.e(TAG, "dbgSeedTestData:Not Seeding");
			return;
		}

		new VRNote();

		if (MyLog.ERROR)
			MyLog.e(TAG, "dbgSeedTestData:Done Seeding");
	}
}
