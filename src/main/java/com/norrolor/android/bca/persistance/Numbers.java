package com.norrolor.android.bca.persistance;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrolor.api.csf.MyNumber;
import com.norrolor.utils.MyLog;

import java.util.ArrayList;

/**
 * Static helpers for the numbers table: the phone numbers of the contacts. contactId holds the
 * contact's _id; numberType is 1 home, 2 mobile, 3 work, 4 other, 0 custom with numberLabel.
 * personal is 1 for a number that also belongs to a personal address book entry. The trigger that
 * removes a contact's numbers lives in Contacts.
 */
public class Numbers implements BaseColumns {

	private static final String TAG = "Numbers";

	public static final String DATABASE_TABLE = "numbers";

	static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS numbers (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "contactId INTEGER,"
			+ "number TEXT,"
			+ "numberType INTEGER DEFAULT 0,"
			+ "numberLabel TEXT,"
			+ "location TEXT,"
			+ "personal INTEGER DEFAULT 0,"
			+ "lastMod DATE DEFAULT CURRENT_TIMESTAMP,"
			+ "UNIQUE(contactId, number));";

	private static final String DATABASE_DROP = "DROP TABLE IF EXISTS " + DATABASE_TABLE;

	static final String FILTER_BY_CONTACTID_AND_NUMBER = "contactId=? and number=?";
	static final String NUMBERS_FOR_ID = "select number from numbers where contactId=?";
	static final String NUMBERS_FOR_ID_AND_TYPE = "select number from numbers where contactId=? and numberType=?";
	static final String ALL_NUMBERS = "select distinct number from numbers";
	static final String PERSONAL_NUMBER = "select _id from numbers where number=? and personal=1 limit 1";

	private Numbers() {
	}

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
	 * The numbers table has no triggers of its own; the open helper calls this with the others.
	 */
	public static void createTriggers(SQLiteDatabase db) {
	}

	public static void dropTriggers(SQLiteDatabase db) {
	}

	/**
	 * Writes type and label of a number the contact already has, keeping its personal flag, or
	 * inserts it. True when a row was written.
	 */
	public static boolean addNumber(SQLiteDatabase db, MyNumber myNumber) {
		boolean bResult = false;
		ContentValues values = new ContentValues();
		values.put("numberType", myNumber.getType());
		values.put("numberLabel", myNumber.getLabel());
		String[] args = new String[] { Integer.toString(myNumber.getId()), myNumber.getNumber() };
		try {
			bResult = db.update(DATABASE_TABLE, values, FILTER_BY_CONTACTID_AND_NUMBER, args) > 0;
			if (!bResult) {
				values.put("contactId", myNumber.getId());
				values.put("number", myNumber.getNumber());
				bResult = db.insert(DATABASE_TABLE, null, values) != -1;
			}
		} catch (Exception e) {
			if (MyLog.ERROR) {
				MyLog.e(TAG, "addNumber failed:contactId=" + myNumber.getId() + " e=" + e);
			}
		}
		return bResult;
	}

	private static ArrayList<String> getStrings(SQLiteDatabase db, String sQuery, String[] args) {
		ArrayList<String> alResult = new ArrayList<String>();
		Cursor c = null;
		try {
			c = db.rawQuery(sQuery, args);
			while (c.moveToNext()) {
				alResult.add(c.getString(0));
			}
		} catch (Exception e) {
			if (MyLog.ERROR) {
				MyLog.e(TAG, "query failed:" + sQuery + " e=" + e);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return alResult;
	}

	public static ArrayList<String> getNumbersForID(SQLiteDatabase db, long lContactId) {
		return getStrings(db, NUMBERS_FOR_ID, new String[] { Long.toString(lContactId) });
	}

	public static ArrayList<String> getNumbersForIDandType(SQLiteDatabase db, int iContactId, int iType) {
		return getStrings(db, NUMBERS_FOR_ID_AND_TYPE, new String[] { Integer.toString(iContactId), Integer.toString(iType) });
	}

	public static ArrayList<String> getAllNumbers(SQLiteDatabase db) {
		return getStrings(db, ALL_NUMBERS, null);
	}

	public static boolean deleteNumberForID(SQLiteDatabase db, long lContactId, String sNumber) {
		boolean bResult = false;
		try {
			bResult = db.delete(DATABASE_TABLE, FILTER_BY_CONTACTID_AND_NUMBER, new String[] { Long.toString(lContactId), sNumber }) > 0;
		} catch (Exception e) {
			if (MyLog.ERROR) {
				MyLog.e(TAG, "deleteNumberForID failed:contactId=" + lContactId + " e=" + e);
			}
		}
		return bResult;
	}

	public static boolean isNumberPersonal(SQLiteDatabase db, String sNumber) {
		return sNumber != null && !getStrings(db, PERSONAL_NUMBER, new String[] { sNumber }).isEmpty();
	}

	/**
	 * Marks every row with this number, whichever contact holds it. True when a row was marked.
	 */
	public static boolean markPersonal(SQLiteDatabase db, String sNumber) {
		boolean bResult = false;
		ContentValues values = new ContentValues();
		values.put("personal", 1);
		try {
			bResult = db.update(DATABASE_TABLE, values, "number=?", new String[] { sNumber }) > 0;
		} catch (Exception e) {
			if (MyLog.ERROR) {
				MyLog.e(TAG, "markPersonal failed:" + sNumber + " e=" + e);
			}
		}
		return bResult;
	}

	/**
	 * True when every number was marked.
	 */
	public static boolean markPersonal(SQLiteDatabase db, ArrayList<String> alNumbers) {
		boolean bResult = true;
		for (String sNumber : alNumbers) {
			bResult &= markPersonal(db, sNumber);
		}
		return bResult;
	}
}
