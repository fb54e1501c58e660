/*
 * Stores contacts in a SQLite "contacts" table and keeps related tables (numbers, notes, calls,
 * sms) in step with it, partly through SQL triggers and partly from Java. createContact and
 * updateContact write a VRCustomer into a contacts row, then write its phone numbers through
 * Numbers under that row's _id. getCustomer turns a contacts cursor row back into a VRCustomer and
 * loads its numbers with four further queries, and the fetch* methods loop over whole cursors with
 * it. The state column drives sync: rows with state 3 are selected as new, any nonzero state as
 * modified, and state 5 rows are left out of lookups while their notes and calls are removed.
 * createTable must run before createTriggers, because every trigger is declared ON contacts.
 */
package com.norrolor.android.bca.persistance;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.model.MyContact;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.api.csf.MyNumber;
import com.norrolor.api.vr.VRCustomer;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class Contacts implements BaseColumns, ContactsColumns {
	/**
	 * Tag passed to every MyLog call here, so all log lines from this table share one prefix.
	 */
	private static final String TAG = "Cntcts";
	public static final String DATABASE_TABLE = "contacts";

	/**
	 * Used by fetchContact, so rows that share an addrBkId-free lookup come back ordered by first
	 * name.
	 */
	public static final String DEFAULT_SORT_ORDER = "firstName ASC";
	public static final String SORT_BY_FIRSTNAME_ASC = "firstName ASC";
	public static final String SORT_BY_LASTNAME_ASC = "lastName ASC";
	/**
	 * Takes a single bound argument, the addrBkId, and leaves out rows in state 5, which the
	 * triggers and the other queries here treat as removed.
	 */
	public static final String FILTER_BY_ADDRBKID = "addrBkId=? and state<>5";

	// 1 = Business 2 = Personal
	public static final int TYPE_BUSINESS = 1;
	/**
	 * Number lookups by phone number only match rows with type 1 (CT.type=1 in the raw queries
	 * below).
	 */
	public static final int TYPE_PERSONAL = 2;

	// column positions in the CONTACT_BY_NUMBER_..._LIMIT1_RAW_QUERY_1 results
	static final int RAW_QUERY_1_TYPE_INDEX = 0;
	static final int RAW_QUERY_1_ADDRBKID_INDEX = 1;
	static final int RAW_QUERY_1_DISPLAYNAME_INDEX = 2;
	static final int RAW_QUERY_1_FIRSTNAME_INDEX = 3;
	static final int RAW_QUERY_1_MIDDLENAME_INDEX = 4;
	static final int RAW_QUERY_1_LASTNAME_INDEX = 5;
	static final int RAW_QUERY_1_FAVORITE_INDEX = 6;
	static final int RAW_QUERY_1_NUMBERTYPE_INDEX = 7;
	static final int RAW_QUERY_1_NUMBERLABEL_INDEX = 8;
	/**
	 * updateContact reads the matched phone number through this index from a
	 * fetchContactByNumberIgnoreAddrBkId cursor.
	 */
	static final int RAW_QUERY_1_NUMBER_INDEX = 9;
	static final int RAW_QUERY_1_LOCATION_INDEX = 10;

	/**
	 * UNIQUE(addrBkId) allows at most one row per non-null address book id, while SQLite still
	 * lets several rows hold NULL there; createContact leaves the column NULL when the id is not
	 * positive. The created, updated and touched columns hold epoch seconds, and IF NOT EXISTS
	 * lets createTable run again on an existing database.
	 */
	static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "type INTEGER,"
			+ "addrBkId INTEGER DEFAULT NULL,"
			+ "displayName TEXT,firstName TEXT,"
			+ "middleName TEXT,"
			+ "lastName TEXT,favorite INTEGER DEFAULT 0,"
			+ "state INTEGER DEFAULT 0,"
			+ "created INTEGER DEFAULT 0,"
			+ "updated INTEGER DEFAULT 0,"
			+ "touched INTEGER DEFAULT 0,"
			+ "lastMod DATE DEFAULT CURRENT_TIMESTAMP,"
			+ "synchparams TEXT,"
			+ "UNIQUE(addrBkId));";

	private static final String DATABASE_DROP = "DROP TABLE IF EXISTS "
			+ DATABASE_TABLE;

	/**
	 * There is no IF EXISTS, so this fails when the trigger is absent; dropTrigger catches that
	 * and only logs a warning.
	 */
	private static final String DROP_TRIGGER_DELETE_NOTES_BEFORE_CONTACT = "DROP TRIGGER delete_notes_before_delete_contacts";
	/**
	 * Before each contact row is deleted, removes the notes that share its addrBkId.
	 */
	private static final String CREATE_TRIGGER_DELETE_NOTES_BEFORE_CONTACT = "CREATE TRIGGER delete_notes_before_delete_contacts BEFORE DELETE ON contacts"
			+ " FOR EACH ROW "
			+ " BEGIN DELETE FROM notes"
			+ " WHERE addrBkId=old.addrBkId; END ;";
	
	
	private static final String DROP_TRIGGER_DELETE_NUMBERS_BEFORE_CONTACT = "DROP TRIGGER delete_numbers_before_delete_contacts";
	
	/**
	 * Numbers are tied to a contact by contactId=_id rather than by addrBkId, so deleting a
	 * contact row by either key also clears its numbers.
	 */
	private static final String CREATE_TRIGGER_DELETE_NUMBERS_BEFORE_CONTACT = "CREATE TRIGGER delete_numbers_before_delete_contacts BEFORE DELETE ON contacts"
			+ " FOR EACH ROW "
			+ " BEGIN DELETE FROM numbers"
			+ " WHERE contactId=old._id; END ;";
	
	/**
	 * Fires on every update of a contact row, not only when addrBkId changes; notes follow the row
	 * to its new addrBkId, and when the id is unchanged they are rewritten with the same value.
	 */
	private static final String UPDATE_TRIGGER_ASSIGN_ABID_TO_NOTES = "CREATE TRIGGER update_abid_in_notes_with_contact BEFORE UPDATE ON contacts"
		+ " FOR EACH ROW "
		+ " BEGIN UPDATE notes"
		+ " SET addrBkId=new.addrBkId"
		+ " WHERE addrBkId=old.addrBkId ; END ;";

		private static final String DROP_TRIGGER_ASSIGN_ABID_TO_NOTES = "DROP TRIGGER update_abid_in_notes_with_contact";
	
		/**
		 * Turning a row into state 5 through an update deletes its notes; the row itself stays in
		 * the table.
		 */
		private static final String UPDATE_TRIGGER_ASSIGN_CONTACT_STATE_TO_NOTES = "CREATE TRIGGER update_state_in_notes_with_contact BEFORE UPDATE ON contacts"
			+ " FOR EACH ROW "
			+ " BEGIN DELETE FROM notes"
			+ " WHERE addrBkId=old.addrBkId"
			+ " AND new.state=5 ; END ;";
	
	private static final String DROP_TRIGGER_ASSIGN_CONTACT_STATE_TO_NOTES = "DROP TRIGGER update_state_in_notes_with_contact";

	
	/**
	 * Same state 5 rule for calls, whose link column is abId. updateContact runs limitedTrigger
	 * first, so calls already moved to another contact's abId are not caught by this delete.
	 */
	private static final String UPDATE_TRIGGER_ASSIGN_CONTACT_STATE_TO_CALLS = "CREATE TRIGGER update_state_in_calls_with_contact BEFORE UPDATE ON contacts"
		+ " FOR EACH ROW "
		+ " BEGIN DELETE FROM calls"
		+ " WHERE abId=old.addrBkId"
		+ " AND new.state=5 ; END ;";

private static final String DROP_TRIGGER_ASSIGN_CONTACT_STATE_TO_CALLS = "DROP TRIGGER update_state_in_calls_with_contact";


/**
 * Deleting a contact row also deletes the calls that still carry its addrBkId.
 */
private static final String UPDATE_TRIGGER_DELETE_CALLS_IF_CONTACT_DELETE = "CREATE TRIGGER delete_calls_before_contact BEFORE DELETE ON contacts"
	+ " FOR EACH ROW "
	+ " BEGIN DELETE FROM calls"
	+ " WHERE abId=old.addrBkId"
	+ " ; END ;";

private static final String DROP_TRIGGER_DELETE_CALLS_IF_CONTACT_DELETE = "DROP TRIGGER delete_calls_before_contact";

	/**
	 * All members are static, so the class is never instantiated.
	 */
	private Contacts() {}
	
	/**
	 * Builds a comma-separated list of every column, each prefixed with the given table alias.
	 * Example: getColumns("ct") gives "ct._id,ct.type,...,ct.synchparams". The post-incremented
	 * nIdx reaches nLen-1 only on the last column, which skips the trailing comma there.
	 */
	public static String getColumns(String sBase) {
		StringBuffer sColumns = new StringBuffer("");
		String s = sBase + "." ;
		int nIdx = 0;
		int nLen = ALL_COLUMNS.length;
		for (String sCol : ALL_COLUMNS) {
			sColumns.append(s).append(sCol);
			if (nIdx++ == (nLen-1)) {
				continue;
			}
			sColumns.append(",");
		}
		return sColumns.toString();
	}
	

	// physical columns order when in sqldb
	public enum COLUMN_INDEX {
		/**
		 * Ordinals 0 to 13 must match both ALL_COLUMNS and the column order in DATABASE_CREATE,
		 * because getCustomer and the debug logs read columns by ordinal. They hold only for
		 * cursors whose columns start with _id in table order, such as select * from contacts or
		 * CT.*.
		 */
		_ID, TYPE, ADDRBKID, DISPLAYNAME, FIRSTNAME, MIDDLENAME, LASTNAME,
		FAVORITE, STATE, 
		CREATEDEPOCH, UPDATEDEPOCH, TOUCHEDEPOCH,
		LASTMOD,
		SYNCHPARAMS 
	};

	/**
	 * Passed as the projection in fetchContact, which makes that cursor readable with COLUMN_INDEX
	 * ordinals.
	 */
	static final String[] ALL_COLUMNS = { "_id", "type", "addrBkId", "displayName",
			"firstName", "middleName", "lastName", "favorite",
			"state", 
			"created", "updated",	"touched",
			"lastMod", "synchparams" };

	static final String ALL_RAW_QUERY_FIRSTSORT = "select * from "
			+ DATABASE_TABLE + " order by " + SORT_BY_FIRSTNAME_ASC;
	/**
	 * Both joins are inner joins, so a contact appears only if it has at least one note and at
	 * least one call, once for each pair of them.
	 */
	static final String ALL_RAW_QUERY_FIRSTSORT_ALLCOLS = "select * from contacts"
			+ " JOIN notes ON notes.addrBkId=contacts.addrBkId"
			+ " JOIN calls ON calls.abId=contacts.addrBkId"
			+ " order by " + SORT_BY_FIRSTNAME_ASC;

	/**
	 * addrBkId is selected ahead of *, so every table column sits one place to the right of its
	 * COLUMN_INDEX ordinal.
	 */
	static final String ALL_RAW_QUERY_FIRSTSORT_ALLCOLS_UNIQUE = "select distinct addrBkId , * from contacts";
	/**
	 * A bare ORDER BY suffix, meant to be appended to another select.
	 */
	static final String ALL_RAW_QUERY_FILTER_BY_FIRST = " order by "
			+ SORT_BY_FIRSTNAME_ASC;
	
	/**
	 * Returns at most one row: the type 1, non-state-5 contact with the given number and the
	 * largest updated epoch. Its columns are read through the RAW_QUERY_1_* indexes. Example: two
	 * contacts holding the number with updated 200 and 100 give the one with 200.
	 */
	static String CONTACT_BY_NUMBER_ORDERBY_LASTUPDATE_LIMIT1_RAW_QUERY_1 = "select CT.type, CT.addrBkId, CT.displayName, CT.firstName,"
			+ " CT.middleName, CT.lastName, CT.favorite, N.numberType, N.numberLabel, N.number, N.location "
			+ " from numbers as N, contacts as CT "
			+ " where N.number=? and N.contactId=CT._id and CT.type=1 and CT.state<>5 order by CT.updated desc limit 1";
	
	/**
	 * Returns every match, newest first, as CT.* so that COLUMN_INDEX ordinals apply instead of
	 * the RAW_QUERY_1 indexes.
	 */
	static String CONTACT_BY_NUMBER_ORDERBY_LASTUPDATE_RAW_QUERY_1 = "select CT.* "
					+ " from numbers as N, contacts as CT "
					+ " where N.number=? and N.contactId=CT._id and CT.type=1 and CT.state<>5 order by CT.updated desc ";
	
	/**
	 * Binds the number first and then the addrBkId to skip, so the contact being deleted is never
	 * returned as its own match.
	 */
	static String CONTACT_BY_NUMBER_IGNORE_ADDRBKID_ORDERBY_LASTUPDATE_LIMIT1_RAW_QUERY_1 = "select CT.type, CT.addrBkId, CT.displayName, CT.firstName,"
			+ " CT.middleName, CT.lastName, CT.favorite, N.numberType, N.numberLabel, N.number, N.location "
			+ " from numbers as N, contacts as CT "
			+ " where N.number=? and N.contactId=CT._id and CT.addrBkId!=? and CT.type=1 and CT.state<>5 order by CT.updated desc limit 1";
	
	/**
	 * The left join yields one row per number, or a single row with null number fields when the
	 * contact has none; lastModforNumber keeps the number's lastMod apart from the contact's.
	 */
	static String ALL_CONTACT_INFO_FROM_ADDRBKID = "select ct.firstName, ct.lastName, ct.favorite, ct.middleName, ct.lastMod, ct.displayName,"
			+ " nu.number, nu.numberType, nu.numberLabel, nu.lastMod as lastModforNumber"
			+ " from contacts as ct"
			+ " left join (select * from numbers) as nu on ct._id=nu.contactId"
			+ " where ct.addrBkId=?";
	
	/**
	 * All three placeholders are bound to the same addrBkId X by limitedTrigger. For calls with
	 * abId X, it takes the first number of contact X and picks an addrBkId of any contact holding
	 * that number. The CASE ranks X as 5 and every other contact as 1, so another contact wins if
	 * one exists. Example: if contact 9 shares the number, calls move from X to 9; if nobody else
	 * has it, they keep X.
	 */
	static final String UPDATE_CALLS_WHEN_DELETE = "update calls set abId= (select  addrBkId  from numbers as nm, contacts as cot "
			+ "where nm.number=( select number from numbers as num, contacts as ct "
			+ "where num.contactID = ct._id and ct.addrBkId=?) and nm.contactId=cot._id order by case addrBkId "
			+ "when ? then 5 else 1 end limit 1) where abId=?";

	/**
	 * The outer CASE yields the number only when exactly one numbers row holds it; otherwise it
	 * yields NULL, and number=NULL matches no sms row. So sms are kept for a number that another
	 * contact still has.
	 */
	static final String DELETE_SMS_WHEN_UNIQUE_NUMBER = "delete from sms where number=(select case "
			+ "when count(*)=1 then nm.number else null end "
			+ "as number from numbers as nm where nm.number=( select number"
			+ " from numbers as num, contacts as ct "
			+ "where num.contactID = ct._id and ct.addrBkId=?) and nm."
			+ "contactId )";
	
	static String ID_FROM_ADDRBKID = "select _id from contacts where addrBkId=?";
	
	/**
	 * Placeholder order is the new state, then the addrBkId.
	 */
	static final String UPDATE_CONTACT_STATE  = "update contacts set state=? where addrBkId=?";
	
	
	static final String CONTACTS_NEW_PUSHED_STATE_CHANGE = "update contacts set state=? where _id=?";
	/**
	 * Same filter as ALL_NEW_CONTACTS; state 3 marks rows that fetchNewContacts reports as new.
	 */
	static final String ALL_NEW_LOCAL_CONTACTS  =  "select * from contacts where state=3";
	
	static final String ALL_NEW_CONTACTS  =  "select * from contacts where state=3";
	
	/**
	 * Any nonzero state, state 5 included; ALL_CHANGED_CONTACTS below leaves 5 out.
	 */
	static final String ALL_MODIFIED_CONTACTS  =  "select * from contacts where state<>0";
	
	static final String ALL_CHANGED_CONTACTS  =  "select * from contacts where state<>0 and state<>5";
	
	static final String ALL_DELETED_CONTACTS  =  "select * from contacts where state=5";
	
	static final String ALL_CONTACTS  =  "select * from contacts where state<>5";

	/**
	 * A failure is logged and swallowed, so a caller cannot tell whether the table exists
	 * afterward.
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
	 * CREATE TRIGGER is used without IF NOT EXISTS, so a trigger that already exists makes execSQL
	 * throw; that is only logged, which lets createTriggers run again harmlessly.
	 */
	public static void createTrigger(SQLiteDatabase db, String sTrigger) {
		if (MyLog.DEBUG) {
			MyLog.d(TAG, "createTrigger:" + sTrigger);
		}
		try {
			db.execSQL(sTrigger);
		} catch (Exception e) {
			if (MyLog.ERROR) {
				MyLog.e(TAG, "createTrigger failed:" + sTrigger );
			}
		}
	}

	/**
	 * Takes the full DROP statement, not a trigger name; it fails when the trigger is missing and
	 * only logs a warning.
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
	 * Each trigger is created in its own try, so one failure does not stop the rest; contacts must
	 * already exist.
	 */
	public static void createTriggers(SQLiteDatabase db) {
		createTrigger(db, CREATE_TRIGGER_DELETE_NUMBERS_BEFORE_CONTACT);
		createTrigger(db, CREATE_TRIGGER_DELETE_NOTES_BEFORE_CONTACT);
		createTrigger(db, UPDATE_TRIGGER_ASSIGN_ABID_TO_NOTES);
		createTrigger(db, UPDATE_TRIGGER_ASSIGN_CONTACT_STATE_TO_NOTES);
		createTrigger(db, UPDATE_TRIGGER_ASSIGN_CONTACT_STATE_TO_CALLS);
		createTrigger(db, UPDATE_TRIGGER_DELETE_CALLS_IF_CONTACT_DELETE);
		
	}

	/**
	 * In SQLite, dropping the table also drops the triggers declared on it.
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
	 * Like createTriggers, each drop is attempted even when an earlier one failed.
	 */
	public static void dropTriggers(SQLiteDatabase db) {
		dropTrigger(db, DROP_TRIGGER_DELETE_NUMBERS_BEFORE_CONTACT);
		dropTrigger(db, DROP_TRIGGER_DELETE_NOTES_BEFORE_CONTACT);
		dropTrigger(db, DROP_TRIGGER_ASSIGN_ABID_TO_NOTES);
		dropTrigger(db, DROP_TRIGGER_ASSIGN_CONTACT_STATE_TO_NOTES);
		dropTrigger(db, DROP_TRIGGER_ASSIGN_CONTACT_STATE_TO_CALLS);
		dropTrigger(db, DROP_TRIGGER_DELETE_CALLS_IF_CONTACT_DELETE);
		
		
	}

	/**
	 * Inserts one contact row from the customer and then adds its home, mobile, work and other
	 * numbers as types 1 to 4 under the new row id. Numbers are written only after the insert
	 * succeeds, because they need that id. Returns false when the database is null or closed or
	 * the insert fails. The middle name is not written. Each number list must be non-null, or the
	 * for-each throws after the row is already inserted.
	 */
	protected static boolean createContact(SQLiteDatabase db,VRCustomer vrCustomer,
			int iType) {
		if (MyLog.DEBUG) {
			MyLog.d(TAG, "createContact");
		}
		boolean bRet = false;
		long lId = 0;
		if (db == null || !db.isOpen()) {
            if (MyLog.WARNING) {
                    MyLog.w(TAG, "createContact:DB isn't open");
            }
            return bRet;
		}
		
		ContentValues initialValues = new ContentValues();
		// The object was just created, so this clear has no effect.
		initialValues.clear();
		initialValues.put("type", iType);
		
		int iAddrBkId = vrCustomer.getAbId();
		// A zero or negative id leaves addrBkId NULL, so several such rows do not collide on
		// UNIQUE(addrBkId).
		if (iAddrBkId > 0) {
			initialValues.put("addrBkId", iAddrBkId);
		} 
		
		String sDisplayName = vrCustomer.getFileAs();
		initialValues.put("displayName", sDisplayName);
		
		String sFirstName = vrCustomer.getFirstName();
		initialValues.put("firstName", sFirstName);

		String sLastName = vrCustomer.getLastName();
		initialValues.put("lastName", sLastName );
		
		int nState = vrCustomer.getState();
		initialValues.put("state", nState);
		
		
		int iFavorite = vrCustomer.getFavorite();
		boolean bFavorite = false;
		// Any positive favorite value is stored as true; zero or a negative value is stored as
		// false.
		if (iFavorite > 0 ) {
			bFavorite = true;
		}
		initialValues.put("favorite", bFavorite);
		// Converts milliseconds to whole seconds, the unit of the epoch columns; for example
		// 12345678 ms becomes 12345.
		long stime = System.currentTimeMillis()/1000;
		int iUpdated = vrCustomer.getUpdatedEpoch();
		// A zero or negative epoch from the customer is replaced by the current time; created,
		// updated and touched all follow this rule.
		if (iUpdated > 0) {
			initialValues.put("updated", iUpdated);
		} else {
			initialValues.put("updated", stime);
		} 
		 
		 
		int iTouched = vrCustomer.getTouchedEpoch();
		if (iTouched > 0) {
			initialValues.put("touched", iTouched);
		} else {
			initialValues.put("touched", stime);
		}
		 
		int iCreated = vrCustomer.getCreatedEpoch();
		if (iCreated > 0) {
			initialValues.put("created", iCreated);
		} else {
			initialValues.put("created", stime);
		} 
		 
		 
		ArrayList<String> sHome = vrCustomer.getHome();
		ArrayList<String> sMobile = vrCustomer.getMobile();
		ArrayList<String> sWork = vrCustomer.getWork();
		ArrayList<String> sOther = vrCustomer.getOther();
		
		// SQLiteDatabase.insert returns -1 on failure, for instance when the addrBkId is already
		// taken; then no numbers are added and the method returns false.
		lId = db.insert(Contacts.DATABASE_TABLE, null, initialValues);
		
		// These strings only collect the written numbers for the log line below.
		String sDbgHome = null;
		String sDbgMobile = null;
		String sDbgWork = null;
		String sDbgOther = null;
		
		if (lId > 0)
		{
			// One MyNumber is re-initialized with init before each addNumber call.
			MyNumber myNumber = new MyNumber();
			String sNumberLabel = null;
			for (String sNumber : sHome) {
				if (MyUtils.notEmpty(sNumber)) {
					int iNumberType = 1;
					// The row id is cast to int for MyNumber, and empty entries in the list are
					// skipped.
					myNumber.init((int)lId, iNumberType, sNumberLabel, sNumber);	
					Numbers.addNumber(db, myNumber);
					
					if (MyUtils.isEmpty(sDbgHome)) {
						sDbgHome = sNumber;
					} else {
						sDbgHome = sDbgHome + "," + sNumber;
					}
				} 
				
			}

			for (String sNumber : sMobile) {
				if (MyUtils.notEmpty(sNumber)) {
					int iNumberType = 2;
					myNumber.init((int)lId, iNumberType, sNumberLabel, sNumber);	
					Numbers.addNumber(db, myNumber);
					
					if (MyUtils.isEmpty(sDbgMobile)) {
						sDbgMobile = sNumber;
					} else {
						sDbgMobile = sDbgMobile + "," + sNumber;
					}
				} 
			}
			for (String sNumber : sWork) {
				if (MyUtils.notEmpty(sNumber)) {
					int iNumberType = 3;
					myNumber.init((int)lId, iNumberType, sNumberLabel, sNumber);	
					Numbers.addNumber(db, myNumber);
					
					if (MyUtils.isEmpty(sDbgWork)) {
						sDbgWork = sNumber;
					} else {
						sDbgWork = sDbgWork + "," + sNumber;
					}
				} 
			}
			for (String sNumber : sOther) {
				if (MyUtils.notEmpty(sNumber)) {
					// Only type 4 numbers get a label; the other three types pass the null
					// sNumberLabel.
					String sLabel = "Other";
					int iNumberType = 4;
					myNumber.init((int)lId, iNumberType, sLabel, sNumber);	
					Numbers.addNumber(db, myNumber);
					
					if (MyUtils.isEmpty(sDbgOther)) {
						sDbgOther = sNumber;
					} else {
						sDbgOther = sDbgOther + "," + sNumber;
					}
				} 
			}
		}
		if (MyLog.WARNING) {
			MyLog.w(TAG, "create:" + "abid=" + iAddrBkId + " First=" + MyUtils.STR(sFirstName) + " Last=" + MyUtils.STR(sLastName) + " FileAs=" + MyUtils.STR(sDisplayName) + " home=" + MyUtils.STR(sDbgHome) + " mobile=" + MyUtils.STR(sDbgMobile) + " work=" + MyUtils.STR(sDbgWork) + " other=" + MyUtils.STR(sDbgOther) + " contactId=" + lId );
		}
		bRet = (lId > 0);
		return bRet;

	}
	

	
	/**
	 * Updates the contact row that matches the customer's addrBkId and brings its numbers in line
	 * with the customer. When the state is 5, it first moves calls and sms away, then removes from
	 * the address book each number that no other live business contact holds. If the row is still
	 * a state 3 entry, the row is deleted outright instead of updated. Otherwise the row is
	 * updated; when the state is not 5, numbers that are gone are deleted and the current ones are
	 * added again. Returns true when the update touched a row.
	 */
	protected static boolean updateContact(SQLiteDatabase db, VRCustomer vrCustomer,
		
			int iType) {
		if (MyLog.DEBUG) {
			MyLog.d(TAG, "updateContact");
		}
		boolean bRet = false;
		long lId = 0;
		if (db == null || !db.isOpen()) {
            if (MyLog.WARNING) {
                    MyLog.w(TAG, "update:DB isn't open");
            }
            return bRet;
		}
		
		
		ContentValues initialValues = new ContentValues();
		initialValues.clear();
		initialValues.put("type", iType);
		
		int iAddrBkId = vrCustomer.getAbId();
		int state = vrCustomer.getState();
		// limitedTrigger has to run before db.update, because the update triggers on state 5
		// delete calls and notes that still carry this addrBkId.
		if (state == 5) {
			limitedTrigger(db, vrCustomer);
		}
		
		String sDisplayName = vrCustomer.getFileAs();
		initialValues.put("displayName", sDisplayName);
		
		String sFirstName = vrCustomer.getFirstName();
		initialValues.put("firstName", sFirstName);

		String sLastName = vrCustomer.getLastName();
		initialValues.put("lastName", sLastName );
		
		
		int nState = vrCustomer.getState();
		initialValues.put("state", nState);
		
		
		int iFavorite = vrCustomer.getFavorite();
		boolean bFavorite = false;
		if (iFavorite > 0 ) {
			bFavorite = true;
		}
		initialValues.put("favorite", bFavorite);
		
		long stime = System.currentTimeMillis()/1000;
		int iUpdated = vrCustomer.getUpdatedEpoch();
		if (iUpdated > 0) {
			initialValues.put("updated", iUpdated);
		} else {
			initialValues.put("updated", stime);
		}
		int iTouched = vrCustomer.getTouchedEpoch();
		if (iTouched > 0) {
			initialValues.put("touched", iTouched);
		} else {
			initialValues.put("touched", stime);
		}
		 
		int iCreated = vrCustomer.getCreatedEpoch();
		if (iCreated > 0) {
			initialValues.put("created", iCreated);
		} else {
			initialValues.put("created", stime);
		} 
		 
		 
		ArrayList<String> sHome = vrCustomer.getHome();
		ArrayList<String> sMobile = vrCustomer.getMobile();
		ArrayList<String> sWork = vrCustomer.getWork();
		ArrayList<String> sOther = vrCustomer.getOther();
		
		
		// The pooled list is used only to work out which stored numbers are now stale.
		ArrayList<String> newNumbers = poolNumbers(sHome, sMobile, sWork,
				sOther);

		lId = vrCustomer.getiId();
		
		// An id of 0 means the caller did not supply the row's _id, so it is looked up by
		// addrBkId; if the query fails or finds nothing, lId stays 0.
		if (lId == 0) {
			Cursor c = null;
			String sAbId = vrCustomer.getAbId()+"";
			String[] as = { sAbId };
			try {
				c = db.rawQuery(ID_FROM_ADDRBKID, as);
			} catch (Exception ex) {
				if (MyLog.WARNING) {
					MyLog.w(TAG, "fetchIdfromAddrbk:Trouble with Query:select * from contacts where state<>0" + " e=" + ex);
				};
			}
			if ( c != null) {
				if (c.moveToFirst()) {
					lId = c.getInt(0);
				}
			}
			if ((c != null) && (!c.isClosed())) {
				try { c.close(); } catch (Exception e) { if (MyLog.ERROR) { MyLog.e(TAG, "exception closing cursor: " + e.toString());}};
				c = null;		
			}
		}
		// Read before the update, so this holds the numbers as they were stored.
		ArrayList<String> existingNumbers = Numbers.getNumbersForID(db, lId);
		// addrBkId is not in the values, so the row keeps its key and the notes trigger rewrites
		// the same id.
		String sWhere = "addrBkId=?";
		String[] sWhereids = new String[1];
		sWhereids[0] = Integer.toString(iAddrBkId);
		
		if (state == 5) {
			if (existingNumbers.size() > 0) {
				Cursor cContact = null;
				int i = 0;
				MyContact contact = null;
				for (String sNumber : existingNumbers) {
					boolean bFoundContact = false;
					// The query skips the contact being deleted, so a hit means another live type
					// 1 contact still has this number.
					cContact = fetchContactByNumberIgnoreAddrBkId(db, sNumber, iAddrBkId);
					if (cContact != null) {
						
						if (cContact.moveToFirst()) {
							bFoundContact = true;
							 if (MyLog.INFO) {
								 cContact.getInt(Contacts.COLUMN_INDEX.TYPE.ordinal());
								 String sNewNumber = cContact.getString(RAW_QUERY_1_NUMBER_INDEX);
								 int iNewAddrBkId = 0;
								 if (i != 0) {
									 iAddrBkId = contact.getAddrBkId();
								 }
								 MyLog.i(TAG, "update:STATE_Delete OLD:abid=" + iAddrBkId + " number=" + MyUtils.STR(sNumber));
								 MyLog.i(TAG, "update:STATE_Delete NEW:abid=" + iNewAddrBkId + " number=" + MyUtils.STR(sNewNumber));
							 }
						}
						cContact.close();
					} if (!bFoundContact){
						MyLog.i(TAG, "update:STATE_Delete didn't find abid=" + iAddrBkId + " number=" + MyUtils.STR(sNumber) + " remove from BCAContact");
						BCAUtils.removeCustomerFromAddressBook(BcmApp.getMyContext(), sNumber);
					}
				}
			}

			// When the same addrBkId is still in state 3, the row is deleted by _id, which
			// cascades through the delete triggers, and the method returns that result without
			// running the update.
			ArrayList<VRCustomer> currentNew = fetchNewContacts(db);
			if (currentNew != null) {
				for (VRCustomer vc: currentNew) {
					if (vc.getAbId() == iAddrBkId) {
						return deleteContactEntry(db, vc);
					}
				}
			}
		}
		// Returns the number of rows changed, which is 0 when no row has this addrBkId.
		long rlId = db.update(Contacts.DATABASE_TABLE, initialValues,
				sWhere, sWhereids);
		
		// fetchContact skips state 5 rows, so after a delete-state update vc stays null and lId
		// keeps the value found earlier.
		Cursor cCursor = fetchContact(db, iAddrBkId);
		VRCustomer vc = null;
		if (cCursor != null) {
			if (cCursor.getCount() > 0) {

				if (cCursor.moveToFirst()) {
					vc = Contacts.getCustomer(cCursor, db);
				}
			}
			cCursor.close();
			cCursor = null;
		}
		if (vc != null) {
			lId = vc.getiId();
		} 
		
		String sDbgHome = null;
		String sDbgMobile = null;
		String sDbgWork = null;
		String sDbgOther = null;

		// Numbers are rewritten only for a successful update that is not a delete.
		if (rlId > 0 && state != 5)
		{
			// ArrayList.remove drops only the first equal entry. Example: stored [A,B,C] and new
			// [A,C,D] leave [B], so B is deleted; then A, C and D are all passed to addNumber.
			for (String number: newNumbers) {
				if (existingNumbers.contains(number)) {
					existingNumbers.remove(number);
				}
			}
			if (existingNumbers.size() > 0) {
				for (String number: existingNumbers) {
					boolean result = Numbers.deleteNumberForID(db, lId, number);
					if (MyLog.DEBUG) { MyLog.e(TAG, "Deleting some stale numbers: " + number + " id: " + lId + " result: " + result);}
				}
				
			}
			
			
			MyNumber myNumber = new MyNumber();
			String sNumberLabel = null;
			for (String sNumber : sHome) {
				if (MyUtils.notEmpty(sNumber)) {
					int iNumberType = 1;
					myNumber.init((int)lId, iNumberType, sNumberLabel, sNumber);	
					Numbers.addNumber(db, myNumber);

					
					if (MyUtils.isEmpty(sDbgHome)) {
						sDbgHome = sNumber;
					} else {
						sDbgHome = sDbgHome + "," + sNumber;
					}
				} 
			}				
			for (String sNumber : sMobile) {
				if (MyUtils.notEmpty(sNumber)) {
					int iNumberType = 2;
					myNumber.init((int)lId, iNumberType, sNumberLabel, sNumber);	
					Numbers.addNumber(db, myNumber);
					
					if (MyUtils.isEmpty(sDbgMobile)) {
						sDbgMobile = sNumber;
					} else {
						sDbgMobile = sDbgMobile + "," + sNumber;
					}
				} 
			}
			for (String sNumber : sWork) {
				if (MyUtils.notEmpty(sNumber)) {
					int iNumberType = 3;
					myNumber.init((int)lId, iNumberType, sNumberLabel, sNumber);	
					Numbers.addNumber(db, myNumber);
					
					if (MyUtils.isEmpty(sDbgWork)) {
						sDbgWork = sNumber;
					} else {
						sDbgWork = sDbgWork + "," + sNumber;
					}
				} 
			}
			for (String sNumber : sOther) {
				if (MyUtils.notEmpty(sNumber)) {
					String sLabel = "Other";
					int iNumberType = 4;
					myNumber.init((int)lId, iNumberType, sLabel, sNumber);	
					Numbers.addNumber(db, myNumber);
					
					if (MyUtils.isEmpty(sDbgOther)) {
						sDbgOther = sNumber;
					} else {
						sDbgOther = sDbgOther + "," + sNumber;
					}
				} 
			}
		}
		// Logged at INFO level after the number rewrite, so the number fields stay null for
		// deletes and failed updates.
		if (MyLog.INFO) {
			MyLog.i(TAG, "Creating abid=" + iAddrBkId + " First=" + MyUtils.STR(sFirstName) + " Last=" + MyUtils.STR(sLastName) + " FileAs=" + MyUtils.STR(sDisplayName) + " home=" + MyUtils.STR(sDbgHome) + " mobile=" + MyUtils.STR(sDbgMobile) + " work=" + MyUtils.STR(sDbgWork) + " other=" + MyUtils.STR(sDbgOther) + " Id=" + lId );
		}

		if (MyLog.DEBUG) {
			MyLog.d(TAG, "update:" + "RetVal=" + rlId);
		}
		bRet = (rlId > 0);
		return bRet;

	}

	/**
	 * Runs UPDATE_CALLS_WHEN_DELETE with the addrBkId bound to all three placeholders, then
	 * DELETE_SMS_WHEN_UNIQUE_NUMBER with it bound once. Each statement fails on its own and is
	 * only logged, so the second still runs when the first fails.
	 */
	private static void limitedTrigger(SQLiteDatabase db, VRCustomer vrCustomer)  {
		int addrBkId = vrCustomer.getAbId();
		if (MyLog.DEBUG) {
			MyLog.d(TAG, "preparing calls before contact delete.. query: "	+ UPDATE_CALLS_WHEN_DELETE);
		}
		String[] sargs = { addrBkId+"" , addrBkId+"", addrBkId+"" };
		try {
			db.execSQL(UPDATE_CALLS_WHEN_DELETE, sargs);
		} catch (Exception e) {
			if (MyLog.INFO) {
				MyLog.i(TAG, "Exception preparing act -contact deletion.." + e.toString());
			}
		}
		String[] sargs2 = {addrBkId+""};
		try {
			db.execSQL(DELETE_SMS_WHEN_UNIQUE_NUMBER, sargs2);
		} catch (Exception e) {
			if (MyLog.INFO) {
				MyLog.i(TAG, "Exception preparing sms -contact deletion.." + e.toString());
			}
		}
		
	}
		
	/**
	 * Concatenates the four lists in home, mobile, work, other order, keeping duplicates and empty
	 * strings; a null list makes addAll throw.
	 */
	private static ArrayList<String> poolNumbers(ArrayList<String> home, ArrayList<String> mobile, ArrayList<String> work, ArrayList<String> other) {
		ArrayList<String> retval = new ArrayList<String>();
		
		retval.addAll(home);
		retval.addAll(mobile);
		retval.addAll(work);
		retval.addAll(other);
		
		return retval;
	}


	/**
	 * Sets favorite, state and lastMod on the row with this addrBkId. The id is an int joined into
	 * the filter, so no binding is needed. sLastMod is stored exactly as given. Passing state 5
	 * here fires the triggers that delete the row's notes and calls. Returns true only if a row
	 * changed; an exception is logged and yields false.
	 */
	protected static boolean updateCustomerFavorite(SQLiteDatabase db, int iAddrbkId,
			int iState,
			boolean bFavorite, String sLastMod) {
		if (MyLog.DEBUG) { MyLog.d(TAG, "updateCustomerFavorite addrbkId=" + iAddrbkId + " favorite=" + bFavorite);	}
		boolean bRet = false;
		if (db == null || !db.isOpen()) {
			if (MyLog.WARNING) { MyLog.w(TAG, "updateCustomerFavorite:DB isn't open");	}
			return bRet;
		}
		String sFilter = "addrBkId=" + iAddrbkId;
		ContentValues args;
		
		try {
			args = new ContentValues();
			args.clear();
			args.put("favorite", bFavorite);
			args.put("state", iState);
			args.put("lastMod", sLastMod);
			
			long nRowsChanged = db.update(Contacts.DATABASE_TABLE, args, sFilter, null);
			if (MyLog.INFO) { MyLog.i(TAG, "updateCustomerFavorite: rowsChanged=" + nRowsChanged); }
			bRet = (nRowsChanged > 0);
		} catch (Exception e) {
			if (MyLog.WARNING) { MyLog.w(TAG, "updateCustomerFavorite:Failed to update Contact with addrbkId=" + iAddrbkId + " favorite=" + bFavorite ); }
		}
		
		return bRet;
	}

	/**
	 * Returns null for an id below 1, a null or closed database, or a failed query. Otherwise it
	 * returns a cursor in ALL_COLUMNS order, possibly empty, that leaves out state 5 rows; the
	 * caller must close it. With DEBUG on, the cursor is already moved to its first row.
	 */
	protected static Cursor fetchContact(SQLiteDatabase db, int iAbId) {
		Cursor cContact = null;
		if (MyLog.DEBUG) { MyLog.d(TAG, "fetchContact:abid=" + iAbId); }

		String[] asArgs = { iAbId+"" };
		if (iAbId < 1 ) {
			if (MyLog.WARNING) { MyLog.w(TAG, "fetchContact:invalid abid=" + iAbId); }
			return cContact;
		}
		if (db == null || !db.isOpen()) {
			if (MyLog.WARNING) { MyLog.w(TAG, "fetchContact:DB isn't open");	}
			return cContact;
		}
		try {
			String sTable = Contacts.DATABASE_TABLE;
			String[] sColumns = Contacts.ALL_COLUMNS;
			String sWhere = Contacts.FILTER_BY_ADDRBKID;
			String sGroupBy = null;
			String sHaving = null;
			String sOrderBy = Contacts.DEFAULT_SORT_ORDER;
			cContact = null;
			cContact = db.query(sTable, sColumns, sWhere, asArgs, sGroupBy, sHaving, sOrderBy);
		} catch (Exception e) {
			if (MyLog.WARNING) { MyLog.w(TAG, "fetchContact:trouble with query ex=" + e ); }
		}
		if (null != cContact) {
			int iCount = cContact.getCount();
			if (MyLog.DEBUG && iCount>0) {
				if (cContact.moveToFirst()){
					int iAddrBkId = cContact.getInt(Contacts.COLUMN_INDEX._ID
						.ordinal());
					String sFileAs = cContact.getString(Contacts.COLUMN_INDEX.DISPLAYNAME
					.ordinal());
					MyLog.d(TAG, "fetchContact:addrbkId=" + iAddrBkId + " displayname=" + sFileAs);
				}
			}
		}
		return cContact;
	}
	
	
	/**
	 * Wraps CONTACT_BY_NUMBER_ORDERBY_LASTUPDATE_LIMIT1_RAW_QUERY_1, so the cursor holds at most
	 * one row laid out by the RAW_QUERY_1_* indexes. It returns null for an empty number, a closed
	 * database or a failed query, and the caller closes the cursor.
	 */
	protected static Cursor fetchContactByNumber(SQLiteDatabase db, String sNumber) {
		Cursor cContact = null;
		if (MyLog.DEBUG) { MyLog.d(TAG, "fetchContactByNum:number=" + MyUtils.STR(sNumber)); }

		if (MyUtils.isEmpty(sNumber)) {
			if (MyLog.INFO) { MyLog.w(TAG, "fetchContactByNum:missing number"); }
			return cContact;
		}
		
		String[] asArgs = {sNumber};

		if (db == null || !db.isOpen()) {
			if (MyLog.WARNING) { MyLog.w(TAG, "fetchContactByNum:DB isn't open");	}
			return cContact;
		}
		try {
			cContact = null;
			cContact = db.rawQuery(Contacts.CONTACT_BY_NUMBER_ORDERBY_LASTUPDATE_LIMIT1_RAW_QUERY_1, asArgs);
		} catch (Exception e) {
			if (MyLog.WARNING) { MyLog.w(TAG, "fetchContactByNum:trouble with query ex=" + e); }
		}
		if (MyLog.DEBUG && (cContact != null) && (cContact.getCount()>0)) {
			if (cContact.moveToFirst()) {
				int iAddrBkId = cContact.getInt(RAW_QUERY_1_ADDRBKID_INDEX);
				String sFileAs = cContact.getString(RAW_QUERY_1_DISPLAYNAME_INDEX);
				MyLog.d(TAG, "fetchContact:addrbkId=" + iAddrBkId + " displayname=" + sFileAs);
			}
		}
		return cContact;
	}
	
	/**
	 * Same checks as fetchContactByNumber, but returns every matching contact newest first in
	 * table column order, so getCustomer can read it.
	 */
	protected static Cursor fetchContactByNumber_SPECIAL(SQLiteDatabase db, String sNumber) {
		Cursor cContact = null;
		if (MyLog.DEBUG) { MyLog.d(TAG, "fetchContactByNum:number=" + MyUtils.STR(sNumber)); }

		if (MyUtils.isEmpty(sNumber)) {
			if (MyLog.INFO) { MyLog.w(TAG, "fetchContactByNum:missing number"); }
			return cContact;
		}
		
		String[] asArgs = {sNumber};

		if (db == null || !db.isOpen()) {
			if (MyLog.WARNING) { MyLog.w(TAG, "fetchContactByNum:DB isn't open");	}
			return cContact;
		}
		try {
			cContact = null;
			cContact = db.rawQuery(Contacts.CONTACT_BY_NUMBER_ORDERBY_LASTUPDATE_RAW_QUERY_1, asArgs);
		} catch (Exception e) {
			if (MyLog.WARNING) { MyLog.w(TAG, "fetchContactByNum_SPECIAL:trouble with query ex=" + e); }
		}
		if (MyLog.DEBUG && (cContact != null) && (cContact.getCount()>0)) {
			if (cContact.moveToFirst()) {
				int iAddrBkId = cContact.getInt(Contacts.COLUMN_INDEX._ID
						.ordinal());
				String sFileAs = cContact.getString(Contacts.COLUMN_INDEX.DISPLAYNAME
						.ordinal());
				MyLog.d(TAG, "fetchContact:addrbkId=" + iAddrBkId + " displayname=" + sFileAs);
			}
		}
		return cContact;
	}
	
	/**
	 * Like fetchContactByNumber, with a second bound argument that skips one addrBkId; the cursor
	 * uses the RAW_QUERY_1_* layout.
	 */
	protected static Cursor fetchContactByNumberIgnoreAddrBkId(SQLiteDatabase db, String sNumber, int iIgnoreAddrBkId) {
		Cursor cContact = null;
		if (MyLog.DEBUG) { MyLog.d(TAG, "fetchContactByNum:number=" + MyUtils.STR(sNumber)); }

		if (MyUtils.isEmpty(sNumber)) {
			if (MyLog.INFO) { MyLog.w(TAG, "fetchContactByNum:missing number"); }
			return cContact;
		}
		
		String[] asArgs = {sNumber, iIgnoreAddrBkId + ""};

		if (db == null || !db.isOpen()) {
			if (MyLog.WARNING) { MyLog.w(TAG, "fetchContactByNum:DB isn't open");	}
			return cContact;
		}
		try {
			cContact = null;
			cContact = db.rawQuery(Contacts.CONTACT_BY_NUMBER_IGNORE_ADDRBKID_ORDERBY_LASTUPDATE_LIMIT1_RAW_QUERY_1, asArgs);
		} catch (Exception e) {
			if (MyLog.WARNING) { MyLog.w(TAG, "fetchContactByNum:trouble with query ex=" + e); }
		}
		if (MyLog.DEBUG && (cContact != null) && (cContact.getCount()>0)) {
			if (cContact.moveToFirst()) {
				int iAddrBkId = cContact.getInt(Contacts.COLUMN_INDEX._ID
						.ordinal());
				String sFileAs = cContact.getString(Contacts.COLUMN_INDEX.DISPLAYNAME
						.ordinal());
				MyLog.d(TAG, "fetchContact:addrbkId=" + iAddrBkId + " displayname=" + sFileAs);
			}
		}
		return cContact;
	}
	
	/**
	 * Builds a VRCustomer from the cursor's current row, which must already be positioned and laid
	 * out as COLUMN_INDEX. It runs four Numbers queries per row, for types 2, 1, 3 and 4. The
	 * touched epoch is always passed as 0, and the middle name is not read. An exception is logged
	 * and the new VRCustomer is returned as it stands, so the result is never null.
	 */
	public static VRCustomer getCustomer(Cursor cCust, SQLiteDatabase db) {
		VRCustomer vrCust = new VRCustomer();
		try {
		int iId;
		int iAbId;
		String sFileAs;
		 
		String sFirstName;
		String sLastName;
		int iFavorite;
		ArrayList<String> sWork;
		ArrayList<String> sMobile;
		ArrayList<String> sHome;
		ArrayList<String> sOther; 
		int iCreatedEpoch;
		int iUpdatedEpoch;
		int iTouchedEpoch = 0;
		int state;
		
		sHome = new ArrayList<String>();
		sMobile = new ArrayList<String>();
		sWork = new ArrayList<String>();
		sOther= new ArrayList<String>();
		
		iId = cCust.getInt(Contacts.COLUMN_INDEX._ID.ordinal());
		iAbId = cCust.getInt(Contacts.COLUMN_INDEX.ADDRBKID.ordinal());
		sFileAs = cCust.getString(Contacts.COLUMN_INDEX.DISPLAYNAME
				.ordinal());


		sFirstName = cCust.getString(Contacts.COLUMN_INDEX.FIRSTNAME
				.ordinal());
		sLastName = cCust.getString(Contacts.COLUMN_INDEX.LASTNAME
				.ordinal());
		iFavorite = cCust.getInt(Contacts.COLUMN_INDEX.FAVORITE.ordinal());
		sMobile = Numbers.getNumbersForIDandType(db, iId, 2);
		sHome = Numbers.getNumbersForIDandType(db, iId, 1);
		sWork = Numbers.getNumbersForIDandType(db, iId, 3);
		sOther = Numbers.getNumbersForIDandType(db, iId, 4);
		
		iCreatedEpoch = cCust.getInt(Contacts.COLUMN_INDEX.CREATEDEPOCH.ordinal());
		iUpdatedEpoch = cCust.getInt(Contacts.COLUMN_INDEX.UPDATEDEPOCH.ordinal());
		state = cCust.getInt(Contacts.COLUMN_INDEX.STATE.ordinal());
		
		vrCust.init(iId, iAbId, sFileAs, sFirstName, sLastName, iFavorite, sMobile, sHome,
				sWork, sOther, iCreatedEpoch, iUpdatedEpoch, iTouchedEpoch);
		
		vrCust.setState(state);
		} catch (Exception e) {
			if (MyLog.ERROR) {MyLog.e(TAG, "Exception in fetchCustomers: " + e.toString());}
		}
		
		return vrCust;
	}
	

	
	/**
	 * Walks every row whose state is nonzero, state 5 included. A row that throws is skipped
	 * silently, the cursor is always closed, and a failed query gives an empty list.
	 */
	protected static ArrayList<VRCustomer> fetchModifiedContacts(SQLiteDatabase db) {
		Cursor c = null;
		try {
			c = db.rawQuery(ALL_MODIFIED_CONTACTS, null);
		} catch (Exception ex) {
			if (MyLog.WARNING) {
				MyLog.w(TAG, "fetchModifiedContacts:Trouble with Query:" + ALL_MODIFIED_CONTACTS + " e=" + ex);
			};
		}
		ArrayList<VRCustomer> retval = new ArrayList<VRCustomer>();
		if ( c != null && c.getCount() > 0)
		{
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					try {
						VRCustomer vc = getCustomer(c, db);
						if (vc!= null) {
							retval.add(vc);
						}
					} catch (Exception e) {
						
					}
					c.moveToNext();
				}
			}
		}
		if ((c != null) && (!c.isClosed())) {
			try { c.close(); } catch (Exception e) { if (MyLog.ERROR) { MyLog.e(TAG, "exception closing cursor: " + e.toString());}};
			c = null;		
		}
		return retval;
	}
	
	
	
	/**
	 * Collects the addrBkId of every row, state 5 included, ordered by touched with the most
	 * recent first.
	 */
	protected static ArrayList<Integer> fetchAllContactIDs(SQLiteDatabase db) {
		Cursor c = null;
		try {
			c = db.rawQuery("select * from contacts ORDER BY touched DESC", null);
		} catch (Exception ex) {
			if (MyLog.WARNING) {
				MyLog.w(TAG, "fetchAllContactIDs:Trouble with Query:" + ALL_RAW_QUERY_FIRSTSORT_ALLCOLS_UNIQUE + " e=" + ex);
			};
		}
		ArrayList<Integer> retval = new ArrayList<Integer>();
		if ( c != null && c.getCount() > 0)
		{
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					try {
						int iAbId = c.getInt(Contacts.COLUMN_INDEX.ADDRBKID.ordinal());
						retval.add(iAbId);
						
					} catch (Exception e) {
						if (MyLog.ERROR) { MyLog.e(TAG, "Exception while getting customer"); }
					}
					c.moveToNext();
				}
			}
		}
		if ((c != null) && (!c.isClosed())) {
			try { c.close(); } catch (Exception e) { if (MyLog.ERROR) { MyLog.e(TAG, "exception closing cursor: " + e.toString());}};
			c = null;		
		}
		return retval;
	}
	
	/**
	 * Same walk as fetchModifiedContacts, but without state 0 and state 5 rows.
	 */
	protected static ArrayList<VRCustomer> fetchChangedContacts(SQLiteDatabase db) {
		Cursor c = null;
		try {
			c = db.rawQuery(ALL_CHANGED_CONTACTS, null);
		} catch (Exception ex) {
			if (MyLog.WARNING) {
				MyLog.w(TAG, "fetchModifiedContacts:Trouble with Query:" + ALL_CHANGED_CONTACTS + " e=" + ex);
			};
		}
		ArrayList<VRCustomer> retval = new ArrayList<VRCustomer>();
		if ( c != null && c.getCount() > 0)
		{
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					try {
						VRCustomer vc = getCustomer(c, db);
						if (vc!= null) {
							retval.add(vc);
						}
					} catch (Exception e) {
						
					}
					c.moveToNext();
				}
			}
		}
		if ((c != null) && (!c.isClosed())) {
			try { c.close(); } catch (Exception e) { if (MyLog.ERROR) { MyLog.e(TAG, "exception closing cursor: " + e.toString());}};
			c = null;		
		}
		return retval;
	}
	
	/**
	 * Returns the state 3 rows; updateContact uses this to tell whether a contact it is deleting
	 * is still new.
	 */
	protected static ArrayList<VRCustomer> fetchNewContacts(SQLiteDatabase db) {
		Cursor c = null;
		try {
			c = db.rawQuery(ALL_NEW_CONTACTS, null);
		} catch (Exception ex) {
			if (MyLog.WARNING) {
				MyLog.w(TAG, "fetchModifiedContacts:Trouble with Query:" + ALL_NEW_CONTACTS + " e=" + ex);
			};
		}
		ArrayList<VRCustomer> retval = new ArrayList<VRCustomer>();
		if ( c != null && c.getCount() > 0)
		{
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					try {
						VRCustomer vc = getCustomer(c, db);
						if (vc!= null) {
							retval.add(vc);
						}
					} catch (Exception e) {
						
					}
					c.moveToNext();
				}
			}
		}
		if ((c != null) && (!c.isClosed())) {
			c.close();
			c = null;		
		}
		return retval;
	}
	
	/**
	 * Returns the state 5 rows.
	 */
	protected static ArrayList<VRCustomer> fetchDeletedContacts(SQLiteDatabase db) {
		Cursor c = null;
		try {
			c = db.rawQuery(ALL_DELETED_CONTACTS, null);
		} catch (Exception ex) {
			if (MyLog.WARNING) {
				MyLog.w(TAG, "fetchModifiedContacts:Trouble with Query:" + ALL_DELETED_CONTACTS + " e=" + ex);
			};
		}
		ArrayList<VRCustomer> retval = new ArrayList<VRCustomer>();
		if ( c != null && c.getCount() > 0)
		{
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					try {
						VRCustomer vc = getCustomer(c, db);
						if (vc!= null) {
							retval.add(vc);
						}
					} catch (Exception e) {
						
					}
					c.moveToNext();
				}
			}
		}
		if ((c != null) && (!c.isClosed())) {
			try { c.close(); } catch (Exception e) { if (MyLog.ERROR) { MyLog.e(TAG, "exception closing cursor: " + e.toString());}};
			c = null;		
		}
		return retval;
	}
	
	
	
	/**
	 * Gathers the numbers of every live contact; the HashSet keeps a number shared by several
	 * contacts only once. Each row still costs a full getCustomer call with its four number
	 * queries.
	 */
	protected static HashSet<String> fetchAllContactNumbers(SQLiteDatabase db) {
		Cursor c = null;
		
		try {
			c = db.rawQuery(ALL_CONTACTS, null);
		} catch (Exception ex) {
			if (MyLog.WARNING) {
				MyLog.w(TAG, "fetchModifiedContacts:Trouble with Query:" + ALL_DELETED_CONTACTS + " e=" + ex);
			};
		}
		HashSet<String> hsAllNumbers = new HashSet<String>();
		if ( c != null && c.getCount() > 0)
		{
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					try {
						VRCustomer vc = getCustomer(c, db);
						if (vc!= null) {
							ArrayList<String> arNums = vc.getAllNumbers();
							hsAllNumbers.addAll(arNums);
						}
					} catch (Exception e) {
						
					}
					c.moveToNext();
				}
			}
		}
		if ((c != null) && (!c.isClosed())) {
			try { c.close(); } catch (Exception e) { if (MyLog.ERROR) { MyLog.e(TAG, "exception closing cursor: " + e.toString());}};
			c = null;		
		}
		return hsAllNumbers;
	}
	
	
	/**
	 * Returns every contact not in state 5, as built by getCustomer.
	 */
	protected static ArrayList<VRCustomer> fetchAllContacts(SQLiteDatabase db) {
		Cursor c = null;
		
		try {
			c = db.rawQuery(ALL_CONTACTS, null);
		} catch (Exception ex) {
			if (MyLog.WARNING) {
				MyLog.w(TAG, "fetchAllContacts:Trouble with Query:" + ALL_CONTACTS + " e=" + ex);
			};
		}
		ArrayList<VRCustomer> hsAllNumbers = new ArrayList<VRCustomer>();
		if ( c != null && c.getCount() > 0)
		{
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					try {
						VRCustomer vc = getCustomer(c, db);
						if (vc!= null) {
							hsAllNumbers.add(vc);
						}
					} catch (Exception e) {
						
					}
					c.moveToNext();
				}
			}
		}
		if ((c != null) && (!c.isClosed())) {
			try { c.close(); } catch (Exception e) { if (MyLog.ERROR) { MyLog.e(TAG, "exception closing cursor: " + e.toString());}};
			c = null;		
		}
		return hsAllNumbers;
	}
	
	/**
	 * Keyed by each customer's _id, this sets state 0 and, when present, a nonzero addrBkId and a
	 * non-empty display name. A changed addrBkId fires the update trigger that moves notes to the
	 * new id. With CONFLICT_REPLACE, SQLite deletes any other row that already holds that addrBkId
	 * instead of failing. Returns true only if every update changed a row, and true for an empty
	 * list.
	 */
	public static boolean handlePushedNewContacts(SQLiteDatabase db,
			ArrayList<VRCustomer> cust) {
		boolean retval = true;
		for (VRCustomer c: cust) {
			ContentValues initialValues = new ContentValues();
			initialValues.clear();
			
			int iAbid = c.getAbId();
			String fileas = c.getFileAs();
			  if (iAbid != 0) {
				  initialValues.put("addrBkId", iAbid);
			  }
			  if (!MyUtils.isEmpty(fileas)) {
				  initialValues.put("displayName", fileas);
			  }
			  initialValues.put("state", 0);
			  // The id is a number joined into the clause, so no selection arguments are passed.
			  String whereclause = "_id=" + c.getiId(); 
			int res = db.updateWithOnConflict(Contacts.DATABASE_TABLE,
					  initialValues,
					  whereclause,null,SQLiteDatabase.CONFLICT_REPLACE);
			retval &= (res > 0);
		}
		return retval;
	}
	
	/**
	 * Sets state to 0 (pushed) for each customer's addrBkId; the first argument is the state, the
	 * second the addrBkId. The result is false if any query returned no cursor.
	 */
	public static boolean resetContactsPushState(SQLiteDatabase db,	ArrayList<VRCustomer> cust) {
		boolean retval = true;
		for (VRCustomer c: cust) {
			String abid = Integer.toString(c.getAbId());
			// The order matches the placeholders of UPDATE_CONTACT_STATE: state first, then
			// addrBkId.
			String[] selectionArgs = {"0", abid};
			Cursor cs = db.rawQuery(UPDATE_CONTACT_STATE, selectionArgs);
			retval &= (cs != null);
			if (cs != null) {
				cs.getCount(); // reading the cursor is what runs the update
				try { cs.close(); } catch (Exception e) { if (MyLog.ERROR) { MyLog.e(TAG, "exception closing cursor: " + e.toString());}};
				cs = null;		
			}
		}
		return retval;
		
	}
	
	/**
	 * The &= operator always evaluates its right side, so every entry is deleted even after one
	 * fails; the result is true only when all deletions removed a row.
	 */
	public static boolean removePushedDeleteContacts(SQLiteDatabase db,	ArrayList<VRCustomer> cust) {
		boolean retval = true;
		for (VRCustomer c: cust) {
			retval &= deleteContactEntry(db, c);	
		}
		return retval;
	}
	
	/**
	 * Deletes by _id, which fires the delete triggers for numbers, notes and calls. An id of 0
	 * matches no AUTOINCREMENT row and gives false.
	 */
	private static boolean deleteContactEntry(SQLiteDatabase db,
			VRCustomer c) {
		String whereclause = "_id=" + c.getiId(); 
		int ret = db.delete(Contacts.DATABASE_TABLE, whereclause, null);
		return ret > 0;
	}


	/**
	 * Deletes contacts by addrBkId, counting a success only when exactly one row goes, which
	 * UNIQUE(addrBkId) makes the most it can be. Unlike the other batch methods, an empty list
	 * returns false. An exception is logged without clearing retval.
	 */
	public static boolean deleteContactsInternal (SQLiteDatabase db,
			ArrayList<Integer> cust) {
		
		boolean retval = true;
		if (MyLog.DEBUG) { MyLog.d(TAG, "deleteContactsInternal");}
		
        if (db == null || !db.isOpen()) {
            if (MyLog.WARNING) { MyLog.w(TAG, "deleteContactsInternal: DB isn't open"); }
            return false;
        } 
		if (cust.size() < 1) {
			if (MyLog.WARNING) { MyLog.w(TAG, "deleteContactsInternal: Array passed is empty");}
			return false;
		}

		for (Integer c: cust) {
			String[] whereid = new String[1];
			whereid[0] = Integer.toString(c);
			String where = "addrBkId=" + Integer.toString(c);
			try {
				
				retval &= (db.delete(Contacts.DATABASE_TABLE, where, null)==1);
				
			} catch (Exception ex) {
				if (MyLog.WARNING) {
					MyLog.w(TAG, "deleteNotesInternal: trouble with Query" + ex);
				};
			}
		}
		return retval;
		
	}


	public static void dbgSeedTestData(SQLiteDatabase db) {
		if (MyLog.ERROR) { MyLog.e(TAG, "dbgSeedTestData");}
		if(MyLog.DEBUG) {
			if (MyLog.ERROR) { MyLog.e(TAG, "dbgSeedTestData:Not Seeding");}
			return;
		}
		
		if (MyLog.ERROR) { MyLog.e(TAG, "dbgSeedTestData:Done Seeding");}
		return;

	}
}
